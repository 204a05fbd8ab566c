/*
 * Applies a parsed ServiceDefinition to a persistent Service. checkUpgrade only reads the service
 * and throws on a forbidden change, while merge writes the definition into it and returns the
 * property metadata it removed. merge first sets the service's identity, then merges the four
 * property sections, then units, usage types and resource types in that order. Each later step
 * rebuilds its name index from the service, so it sees what the step before it added. Units, usage
 * types, resource types, components, scales, discriminators and generated usages are only added or
 * updated here, never removed.
 */
package com.citrix.cpbm.platform.admin.service.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.citrix.cpbm.platform.admin.service.exceptions.ConnectorManagementServiceException;
import com.vmops.model.AccountConfigurationServiceConfigMetadata;
import com.vmops.model.AccountControlServiceConfigMetadata;
import com.vmops.model.ChannelSettingServiceConfigMetadata;
import com.vmops.model.Service;
import com.vmops.model.ServiceConfigurationMetadata;
import com.vmops.model.ServiceResourceComponent;
import com.vmops.model.ServiceResourceType;
import com.vmops.model.ServiceResourceTypeGeneratedUsage;
import com.vmops.model.ServiceUsageType;
import com.vmops.model.ServiceUsageTypeDiscriminator;
import com.vmops.model.ServiceUsageTypeUom;
import com.vmops.model.ServiceUsageTypeUomScale;

/**
 * Brings a service in line with its definition. A new service takes everything the definition
 * holds. An upgrade adds what is new, updates what changed and drops the properties no longer
 * defined (the account configuration editor excepted); units, usage types, resource types and
 * components are never dropped, and the rules of checkUpgrade keep what is already sold and
 * rated meaningful.
 */
final class ServiceDefinitionMerger {

    /** The account configuration property that names the screen fragment editing the account configuration. */
    static final String ACCOUNT_CONFIGURATION_EDITOR = "accountConfigurationEditor";

    /**
     * Holds static methods only and is not instantiated.
     */
    private ServiceDefinitionMerger() {
    }

    /**
     * Refuses an upgrade that would drop a resource type, a component or a usage type, change
     * the category or type of the service, make a countable unit metered, or make a usage type
     * discrete that was metered or the reverse. The units are checked before the usage types.
     */
    static void checkUpgrade(Service service, ServiceDefinition definition)
            throws ConnectorManagementServiceException {
        // Category and type are compared exactly, so a difference in letter case alone is refused.
        if (!service.getCategory().equals(definition.category) || !service.getType().equals(definition.type)) {
            throw new ConnectorManagementServiceException("The category and type of service "
                    + service.getServiceName() + " cannot change");
        }
        // Each resource type the service already has must still be defined, and each of its
        // components must still be listed, grouped or not; a changed group is allowed.
        for (ServiceResourceType resourceType : service.getServiceResourceTypes()) {
            ServiceDefinition.ResourceType defined = definition.resourceTypes.get(resourceType.getResourceTypeName());
            if (defined == null) {
                throw new ConnectorManagementServiceException("Deletion of Service Resource Type "
                        + resourceType.getResourceTypeName() + " is not allowed.");
            }
            for (ServiceResourceComponent component : resourceType.getComponents()) {
                if (!defined.components.containsKey(component.getName())) {
                    throw new ConnectorManagementServiceException(
                            "Deletion of Componenets from Service Resource Type is not allowed. "
                                    + resourceType.getResourceTypeName() + " lacks " + component.getName() + ".");
                }
            }
        }
        // Units that only the definition has are new, so their lookup below gives null and nothing
        // is checked for them.
        Map<String, ServiceUsageTypeUom> units = units(service);
        for (ServiceDefinition.Unit defined : definition.units.values()) {
            ServiceUsageTypeUom unit = units.get(defined.name);
            // Only countable to metered is refused here, with a null flag counting as metered;
            // metered to countable is caught through the usage types below.
            if (unit != null && Boolean.TRUE.equals(unit.getCountable()) && !defined.countable) {
                throw new ConnectorManagementServiceException(
                        "Change of countalble from true to false are not allowed for uom " + defined.name);
            }
        }
        for (ServiceUsageType usageType : service.getServiceUsageTypes()) {
            ServiceDefinition.UsageType defined = definition.usageTypes.get(usageType.getUsageTypeName());
            if (defined == null) {
                throw new ConnectorManagementServiceException("Deletion of usage type "
                        + usageType.getUsageTypeName() + " is not allowed.");
            }
            // A null discrete flag counts as metered.
            boolean wasDiscrete = Boolean.TRUE.equals(usageType.getDiscrete());
            // The lookup cannot miss, since read refused any usage type whose unit is not defined.
            boolean discrete = definition.units.get(defined.unit).countable;
            if (wasDiscrete == discrete) {
                continue;
            }
            // The two messages tell apart a usage type whose unit, already in the service, flipped
            // discreteness from one moved to a unit that is new. For example, a discrete usage
            // type pointed at a new metered unit gets the second message.
            if (units.containsKey(defined.unit)) {
                throw new ConnectorManagementServiceException(
                        "Change of uom from metered to discrete and vice-versa is not allowed for usage type "
                                + defined.name);
            }
            throw new ConnectorManagementServiceException("Non-matching discrete fields for existing UOM and the"
                    + " newly added UOM " + defined.unit + ". Old was " + wasDiscrete + " and new is " + discrete
                    + " for usage type " + defined.name);
        }
    }

    /**
     * Merges the definition into the service and returns the property definitions it dropped
     * (taken out of the service's sets already); their values are the caller's to delete.
     */
    static List<ServiceConfigurationMetadata> merge(Service service, ServiceDefinition definition) {
        service.setServiceName(definition.name);
        service.setCategory(definition.category);
        service.setType(definition.type);
        service.setAdapterRef(definition.adapterRef);
        // Collects the dropped metadata across all four sections.
        List<ServiceConfigurationMetadata> dropped = new ArrayList<ServiceConfigurationMetadata>();
        mergeProperties(service, service.getServiceConfigurationMetadata(), definition.configuration,
                ServiceConfigurationMetadata.class, dropped);
        mergeProperties(service, service.getAccountControlServiceConfigMetadata(), definition.accountControls,
                AccountControlServiceConfigMetadata.class, dropped);
        mergeProperties(service, service.getAccountConfigServiceConfigMetadata(), definition.accountConfiguration,
                AccountConfigurationServiceConfigMetadata.class, dropped);
        mergeProperties(service, service.getChannelSettingServiceConfigMetadata(), definition.channelSettings,
                ChannelSettingServiceConfigMetadata.class, dropped);
        mergeUnits(service, definition);
        mergeUsageTypes(service, definition);
        mergeResourceTypes(service, definition);
        return dropped;
    }

    /**
     * Matches the definition's properties to the existing metadata of one section by name. Each
     * match has every attribute overwritten, and each unmatched definition gets a new instance of
     * kind bound to the service. Metadata left unmatched is removed and reported, except the
     * editor property.
     */
    private static <M extends ServiceConfigurationMetadata> void mergeProperties(Service service, Set<M> existing,
            List<ServiceDefinition.Property> defined, Class<M> kind, List<ServiceConfigurationMetadata> dropped) {
        Map<String, M> byName = new HashMap<String, M>();
        for (M property : existing) {
            byName.put(property.getName(), property);
        }
        for (ServiceDefinition.Property property : defined) {
            // Removing the match from byName is what keeps it out of the leftovers dropped below.
            M metadata = byName.remove(property.name);
            if (metadata == null) {
                // kind needs an accessible no-argument constructor, or the merge fails with
                // IllegalStateException.
                metadata = newInstance(kind);
                metadata.setService(service);
                metadata.setName(property.name);
                existing.add(metadata);
            }
            metadata.setType(property.type);
            metadata.setIsRequired(property.required);
            metadata.setIsUnique(property.unique);
            metadata.setIsEncrypted(property.encrypted);
            metadata.setDefaultValue(property.defaultValue);
            metadata.setValidation(property.validation);
        }
        for (M metadata : byName.values()) {
            // The editor property is kept in any section even though no definition lists it, so
            // its stored value survives the upgrade.
            if (!ACCOUNT_CONFIGURATION_EDITOR.equals(metadata.getName())) {
                existing.remove(metadata);
                dropped.add(metadata);
            }
        }
    }

    private static <M> M newInstance(Class<M> kind) {
        try {
            return kind.newInstance();
        } catch (InstantiationException e) {
            throw new IllegalStateException(e);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Creates missing units, overwrites countable on all defined units, and adds scales by name.
     * Existing scales keep their factor: a stored "KB" of 1024 stays 1024 even if the definition
     * now says 1000.
     */
    private static void mergeUnits(Service service, ServiceDefinition definition) {
        Map<String, ServiceUsageTypeUom> units = units(service);
        for (ServiceDefinition.Unit defined : definition.units.values()) {
            ServiceUsageTypeUom unit = units.get(defined.name);
            if (unit == null) {
                unit = new ServiceUsageTypeUom(service, defined.name);
                // Adding the unit to the service is what lets mergeUsageTypes, which indexes the
                // service's units afresh, find it.
                service.getServiceUsageTypeUoms().add(unit);
            }
            unit.setCountable(defined.countable);
            List<String> scales = new ArrayList<String>();
            for (ServiceUsageTypeUomScale scale : unit.getServiceUsageTypeUomScale()) {
                scales.add(scale.getName());
            }
            for (Map.Entry<String, BigDecimal> scale : defined.scales.entrySet()) {
                if (!scales.contains(scale.getKey())) {
                    unit.getServiceUsageTypeUomScale().add(
                            new ServiceUsageTypeUomScale(unit, scale.getKey(), scale.getValue()));
                }
            }
        }
    }

    private static void mergeUsageTypes(Service service, ServiceDefinition definition) {
        // Rebuilt after mergeUnits, so every defined unit is present and the lookup below does not
        // miss.
        Map<String, ServiceUsageTypeUom> units = units(service);
        Map<String, ServiceUsageType> usageTypes = usageTypes(service);
        for (ServiceDefinition.UsageType defined : definition.usageTypes.values()) {
            ServiceUsageTypeUom unit = units.get(defined.unit);
            ServiceUsageType usageType = usageTypes.get(defined.name);
            List<String> discriminators = new ArrayList<String>();
            if (usageType == null) {
                // A new usage type takes its discrete flag from the unit's countable flag. An
                // existing one keeps its flag and only gets the unit reassigned, which
                // checkUpgrade constrains.
                usageType = new ServiceUsageType(service, defined.name, unit.getCountable(), unit);
                service.getServiceUsageTypes().add(usageType);
            } else {
                usageType.setServiceUsageTypeUom(unit);
                // Discriminators are held on the service rather than on the usage type, so the
                // usage type's own names are picked out by equality.
                for (ServiceUsageTypeDiscriminator discriminator : service.getServiceUsageTypeDiscriminator()) {
                    if (usageType.equals(discriminator.getServiceUsageType())) {
                        discriminators.add(discriminator.getDiscriminatorName());
                    }
                }
            }
            // Only names not yet present are added; discriminators the definition no longer lists
            // stay in place.
            for (String name : defined.discriminators) {
                if (!discriminators.contains(name)) {
                    ServiceUsageTypeDiscriminator discriminator = new ServiceUsageTypeDiscriminator(name, usageType);
                    discriminator.setTargetServiceId(service);
                    service.getServiceUsageTypeDiscriminator().add(discriminator);
                }
            }
        }
    }

    private static void mergeResourceTypes(Service service, ServiceDefinition definition) {
        // Indexed after mergeUsageTypes, so generated usages that name usage types added in this
        // merge resolve.
        Map<String, ServiceUsageType> usageTypes = usageTypes(service);
        Map<String, ServiceResourceType> resourceTypes = new HashMap<String, ServiceResourceType>();
        for (ServiceResourceType resourceType : service.getServiceResourceTypes()) {
            resourceTypes.put(resourceType.getResourceTypeName(), resourceType);
        }
        for (ServiceDefinition.ResourceType defined : definition.resourceTypes.values()) {
            ServiceResourceType resourceType = resourceTypes.get(defined.name);
            if (resourceType == null) {
                resourceType = new ServiceResourceType(service, defined.name, defined.constraint);
                service.getServiceResourceTypes().add(resourceType);
            }
            // Applied to existing resource types as well, so the definition's constraint always
            // wins.
            resourceType.setConstraint(defined.constraint);
            Map<String, ServiceResourceComponent> components = new HashMap<String, ServiceResourceComponent>();
            for (ServiceResourceComponent component : resourceType.getComponents()) {
                components.put(component.getName(), component);
            }
            for (Map.Entry<String, String> definedComponent : defined.components.entrySet()) {
                ServiceResourceComponent component = components.get(definedComponent.getKey());
                if (component == null) {
                    resourceType.getComponents().add(
                            new ServiceResourceComponent(resourceType, definedComponent.getKey(), definedComponent
                                    .getValue()));
                } else {
                    // An existing component takes the group now defined for it, which may be null
                    // when it is now listed ungrouped.
                    component.setGroupName(definedComponent.getValue());
                }
            }
            // The usage types this resource type already generates, compared by equality.
            List<ServiceUsageType> generated = new ArrayList<ServiceUsageType>();
            for (ServiceResourceTypeGeneratedUsage usage : resourceType.getServiceResourceGenerate()) {
                generated.add(usage.getServiceUsageType());
            }
            for (String usageTypeName : defined.generatedUsages) {
                ServiceUsageType usageType = usageTypes.get(usageTypeName);
                // A generated usage is created only for a usage type this resource type does not
                // yet generate.
                if (!generated.contains(usageType)) {
                    new ServiceResourceTypeGeneratedUsage(resourceType, usageType);
                }
            }
        }
    }

    /**
     * Indexes the service's units by name; a repeated name keeps the last unit iterated.
     */
    private static Map<String, ServiceUsageTypeUom> units(Service service) {
        Map<String, ServiceUsageTypeUom> units = new HashMap<String, ServiceUsageTypeUom>();
        for (ServiceUsageTypeUom unit : service.getServiceUsageTypeUoms()) {
            units.put(unit.getName(), unit);
        }
        return units;
    }

    private static Map<String, ServiceUsageType> usageTypes(Service service) {
        Map<String, ServiceUsageType> usageTypes = new HashMap<String, ServiceUsageType>();
        for (ServiceUsageType usageType : service.getServiceUsageTypes()) {
            usageTypes.put(usageType.getUsageTypeName(), usageType);
        }
        return usageTypes;
    }
}
