/*
 * Copies the shape of a template service into a fresh, unsaved service, and supplies random
 * numbers for tests. getService copies in dependency order: units first, then usage types that
 * point at the copied units, then discriminators and generated usages that point at the copied
 * usage types. Each link is resolved through a map from a template object to its copy. Resolving
 * these links this way keeps the copy from sharing any of these child objects with the template.
 * One Random instance serves every call for the whole run.
 */
package utils;

import com.vmops.model.AccountConfigurationServiceConfigMetadata;
import com.vmops.model.Service;
import com.vmops.model.ServiceComponentDiscriminator;
import com.vmops.model.ServiceConfigurationMetadata;
import com.vmops.model.ServiceResourceType;
import com.vmops.model.ServiceResourceTypeGeneratedUsage;
import com.vmops.model.ServiceUsageType;
import com.vmops.model.ServiceUsageTypeDiscriminator;
import com.vmops.model.ServiceUsageTypeUom;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

/**
 * Helpers for tests that need a service shaped like a stored one.
 */
public final class ConnectorServiceUtils {

    private static final Random RANDOM = new Random();

    private ConnectorServiceUtils() {
    }

    /**
     * A new, unsaved copy of the template service under another name: its units, usage types,
     * discriminators, resource types with their generated usages, and service and account
     * configuration metadata, all pointing at the copy. Instances, channel settings and version
     * records are not copied.
     */
    public static Service getService(String serviceName, Service template) {
        // Only these scalar fields come from the template; every other field keeps the value a new
        // Service has.
        Service service = new Service();
        service.setServiceName(serviceName);
        service.setType(template.getType());
        service.setCategory(template.getCategory());
        service.setVendorVersion(template.getVendorVersion());
        service.setAdapterRef(template.getAdapterRef());
        service.setEnabled(template.isEnabled());

        // Maps each template unit to its copy, so the usage types below link to the copy and not
        // to the template's unit. Lookups rely on the template objects keeping their equals and
        // hashCode while the copy runs.
        Map<ServiceUsageTypeUom, ServiceUsageTypeUom> uoms = new HashMap<ServiceUsageTypeUom, ServiceUsageTypeUom>();
        for (ServiceUsageTypeUom uom : template.getServiceUsageTypeUoms()) {
            ServiceUsageTypeUom copy = new ServiceUsageTypeUom(service, uom.getName());
            uoms.put(uom, copy);
            service.getServiceUsageTypeUoms().add(copy);
        }

        // Filled before the discriminators and resource types, which look up their usage type
        // here. A usage type that is absent from the template's list maps to null.
        Map<ServiceUsageType, ServiceUsageType> usageTypes = new HashMap<ServiceUsageType, ServiceUsageType>();
        for (ServiceUsageType usageType : template.getServiceUsageTypes()) {
            ServiceUsageType copy = new ServiceUsageType(service, usageType.getUsageTypeName(),
                    usageType.getDiscrete(), uoms.get(usageType.getServiceUsageTypeUom()));
            usageTypes.put(usageType, copy);
            service.getServiceUsageTypes().add(copy);
        }

        for (ServiceUsageTypeDiscriminator discriminator : template.getServiceUsageTypeDiscriminator()) {
            ServiceUsageTypeDiscriminator copy = new ServiceUsageTypeDiscriminator(discriminator.getDiscriminatorName(),
                    usageTypes.get(discriminator.getServiceUsageType()));
            // The constructor takes no service, so the target is set separately to point the
            // discriminator at the copy.
            copy.setTargetServiceId(service);
            service.getServiceUsageTypeDiscriminator().add(copy);
        }

        for (ServiceComponentDiscriminator discriminator : template.getServiceComponentDiscriminator()) {
            // Component discriminators carry only their name across; no other field is copied.
            ServiceComponentDiscriminator copy = new ServiceComponentDiscriminator();
            copy.setDiscriminatorName(discriminator.getDiscriminatorName());
            copy.setTargetServiceId(service);
            service.getServiceComponentDiscriminator().add(copy);
        }

        for (ServiceResourceType resourceType : template.getServiceResourceTypes()) {
            ServiceResourceType copy = new ServiceResourceType(service, resourceType.getResourceTypeName(),
                    resourceType.getConstraint());
            for (ServiceResourceTypeGeneratedUsage generated : resourceType.getServiceResourceGenerate()) {
                new ServiceResourceTypeGeneratedUsage(copy, usageTypes.get(generated.getServiceUsageType()));
            }
            service.getServiceResourceTypes().add(copy);
        }

        for (ServiceConfigurationMetadata metadata : template.getServiceConfigurationMetadata()) {
            // Each row keeps the required flag, name, type, validation, encrypted flag and default
            // value, but belongs to the new service.
            service.getServiceConfigurationMetadata().add(new ServiceConfigurationMetadata(service,
                    metadata.getIsRequired(), metadata.getName(), metadata.getType(), metadata.getValidation(),
                    metadata.getIsEncrypted(), metadata.getDefaultValue()));
        }
        for (AccountConfigurationServiceConfigMetadata metadata : template.getAccountConfigServiceConfigMetadata()) {
            // Account configuration metadata is copied field for field in the same way as the
            // service metadata above.
            service.getAccountConfigServiceConfigMetadata().add(new AccountConfigurationServiceConfigMetadata(service,
                    metadata.getIsRequired(), metadata.getName(), metadata.getType(), metadata.getValidation(),
                    metadata.getIsEncrypted(), metadata.getDefaultValue()));
        }
        return service;
    }

    /** A random non-negative number, for values that must differ between runs. */
    public static int getRandomNumber() {
        // Returns a value from 0 up to 2147483646, because the bound itself is excluded. Using an
        // explicit bound avoids the negatives that nextInt() can return.
        return RANDOM.nextInt(Integer.MAX_VALUE);
    }
}
