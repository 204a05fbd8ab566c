/*
 * Maps one row of services together with the child rows hanging off it: instances, usage types and
 * their units, resource types, discriminators, configuration metadata and version information.
 * Every child collection cascades all operations, so saving or deleting a service saves or deletes
 * its children too. Discriminators and metadata each share one table across kinds, and each set
 * here is a filtered view of one kind. Callers work through the getters, which return the mapped
 * collections themselves, while one lookup builds the discriminators for a single usage type.
 */
package com.vmops.model;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.OneToMany;
import javax.persistence.OrderBy;
import javax.persistence.Table;

import org.hibernate.annotations.Where;

/**
 * A kind of outside service the platform connects to: a cloud ("CLOUD") or a supporting system
 * ("OSS") of some category.
 */
@Entity
@Table(name = "services")
public class Service extends EntityBase implements ServiceConfigurer, ServiceInstanceConfigurer {

    private static final long serialVersionUID = 1L;

    @Column(name = "service_name")
    private String serviceName;

    @Column(name = "type")
    private String type;

    @Column(name = "category")
    private String category;

    @Column(name = "vendor_version")
    private String vendorVersion;

    @Column(name = "adapter_ref")
    private String adapterRef;

    /**
     * A primitive, so a new service is disabled until setEnabled(true) is called.
     */
    @Column(name = "enabled")
    private boolean enabled;

    /**
     * Each child holds the foreign key through mappedBy, so removing an instance from this list
     * changes no row; only the child's own service field decides which service it belongs to.
     */
    @OneToMany(mappedBy = "service", cascade = CascadeType.ALL)
    private List<ServiceInstance> serviceInstances = new ArrayList<ServiceInstance>();

    /**
     * Read back sorted by id, as are the usage types and resource types below; the instances list
     * above has no ordering clause.
     */
    @OneToMany(mappedBy = "service", cascade = CascadeType.ALL)
    @OrderBy("id")
    private List<ServiceUsageTypeUom> serviceUsageTypeUoms = new ArrayList<ServiceUsageTypeUom>();

    @OneToMany(mappedBy = "service", cascade = CascadeType.ALL)
    @OrderBy("id")
    private List<ServiceUsageType> serviceUsageTypes = new ArrayList<ServiceUsageType>();

    /*
     * The metadata and discriminator kinds share a table each; every collection here and below holds the
     * rows of one kind, told apart by the discriminator column. A metadata row taken out of its set is deleted.
     */
    @OneToMany(targetEntity = ServiceDiscriminator.class, mappedBy = "targetServiceId", cascade = CascadeType.ALL)
    @Where(clause = "discriminator_kind = 'USAGE_TYPE'")
    private Set<ServiceUsageTypeDiscriminator> serviceUsageTypeDiscriminator =
            new HashSet<ServiceUsageTypeDiscriminator>();

    @OneToMany(targetEntity = ServiceDiscriminator.class, mappedBy = "targetServiceId", cascade = CascadeType.ALL)
    @Where(clause = "discriminator_kind = 'COMPONENT'")
    private Set<ServiceComponentDiscriminator> serviceComponentDiscriminator =
            new HashSet<ServiceComponentDiscriminator>();

    @OneToMany(mappedBy = "service", cascade = CascadeType.ALL)
    @OrderBy("id")
    private List<ServiceResourceType> serviceResourceTypes = new ArrayList<ServiceResourceType>();

    /**
     * Holds the rows of kind SERVICE; the three sets below map the same table through
     * targetEntity, each restricted to its own kind, so one metadata row shows up in at most one
     * of these sets.
     */
    @OneToMany(mappedBy = "service", cascade = CascadeType.ALL, orphanRemoval = true)
    @Where(clause = "metadata_kind = 'SERVICE'")
    private Set<ServiceConfigurationMetadata> serviceConfigurationMetadata =
            new HashSet<ServiceConfigurationMetadata>();

    @OneToMany(targetEntity = ServiceConfigurationMetadata.class, mappedBy = "service", cascade = CascadeType.ALL,
            orphanRemoval = true)
    @Where(clause = "metadata_kind = 'ACCOUNT_CONFIG'")
    private Set<AccountConfigurationServiceConfigMetadata> accountConfigServiceConfigMetadata =
            new HashSet<AccountConfigurationServiceConfigMetadata>();

    @OneToMany(targetEntity = ServiceConfigurationMetadata.class, mappedBy = "service", cascade = CascadeType.ALL,
            orphanRemoval = true)
    @Where(clause = "metadata_kind = 'ACCOUNT_CONTROL'")
    private Set<AccountControlServiceConfigMetadata> accountControlServiceConfigMetadata =
            new HashSet<AccountControlServiceConfigMetadata>();

    @OneToMany(targetEntity = ServiceConfigurationMetadata.class, mappedBy = "service", cascade = CascadeType.ALL,
            orphanRemoval = true)
    @Where(clause = "metadata_kind = 'CHANNEL_SETTING'")
    private Set<ChannelSettingServiceConfigMetadata> channelSettingServiceConfigMetadata =
            new HashSet<ChannelSettingServiceConfigMetadata>();

    /**
     * Cascades all operations but without orphan removal, so taking an entry out of this set does
     * not delete its row.
     */
    @OneToMany(mappedBy = "service", cascade = CascadeType.ALL)
    private Set<ServiceVersionInfo> serviceVersionInfo = new HashSet<ServiceVersionInfo>();

    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getVendorVersion() {
        return vendorVersion;
    }

    public void setVendorVersion(String vendorVersion) {
        this.vendorVersion = vendorVersion;
    }

    public String getAdapterRef() {
        return adapterRef;
    }

    public void setAdapterRef(String adapterRef) {
        this.adapterRef = adapterRef;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public List<ServiceInstance> getServiceInstances() {
        return serviceInstances;
    }

    /**
     * Swaps in the caller's list as it is; the new elements are saved through the cascade, but
     * each one's own service field still has to point here for the link to be written.
     */
    public void setServiceInstances(List<ServiceInstance> serviceInstances) {
        this.serviceInstances = serviceInstances;
    }

    public List<ServiceUsageTypeUom> getServiceUsageTypeUoms() {
        return serviceUsageTypeUoms;
    }

    public void setServiceUsageTypeUoms(List<ServiceUsageTypeUom> serviceUsageTypeUoms) {
        this.serviceUsageTypeUoms = serviceUsageTypeUoms;
    }

    public List<ServiceUsageType> getServiceUsageTypes() {
        return serviceUsageTypes;
    }

    public void setServiceUsageTypes(List<ServiceUsageType> serviceUsageTypes) {
        this.serviceUsageTypes = serviceUsageTypes;
    }

    public Set<ServiceUsageTypeDiscriminator> getServiceUsageTypeDiscriminator() {
        return serviceUsageTypeDiscriminator;
    }

    /**
     * Replacing the set does not retag its elements; each must already carry the USAGE_TYPE kind
     * to be found again after a reload.
     */
    public void setServiceUsageTypeDiscriminator(Set<ServiceUsageTypeDiscriminator> serviceUsageTypeDiscriminator) {
        this.serviceUsageTypeDiscriminator = serviceUsageTypeDiscriminator;
    }

    /**
     * The discriminators of one usage type of this service.
     */
    public Set<ServiceDiscriminator> getServiceUsageTypeDiscriminator(ServiceUsageType serviceUsageType) {
        // Each call builds a new set, so changes to the result do not reach the mapped collection.
        // Iterating the lazily loaded discriminators below needs an open persistence session.
        Set<ServiceDiscriminator> found = new HashSet<ServiceDiscriminator>();
        for (ServiceUsageTypeDiscriminator discriminator : serviceUsageTypeDiscriminator) {
            ServiceUsageType usageType = discriminator.getServiceUsageType();
            // Entries with no usage type are skipped rather than compared; matching relies on
            // ServiceUsageType's own equals.
            if (usageType != null && usageType.equals(serviceUsageType)) {
                found.add(discriminator);
            }
        }
        return found;
    }

    public Set<ServiceComponentDiscriminator> getServiceComponentDiscriminator() {
        return serviceComponentDiscriminator;
    }

    public void setServiceComponentDiscriminator(Set<ServiceComponentDiscriminator> serviceComponentDiscriminator) {
        this.serviceComponentDiscriminator = serviceComponentDiscriminator;
    }

    public List<ServiceResourceType> getServiceResourceTypes() {
        return serviceResourceTypes;
    }

    public void setServiceResourceTypes(List<ServiceResourceType> serviceResourceTypes) {
        this.serviceResourceTypes = serviceResourceTypes;
    }

    public Set<ServiceConfigurationMetadata> getServiceConfigurationMetadata() {
        return serviceConfigurationMetadata;
    }

    /**
     * On a loaded service, replace the contents of this set rather than the set itself: Hibernate
     * refuses at flush when a collection with orphan removal is swapped for another instance. The
     * same holds for the three metadata setters below.
     */
    public void setServiceConfigurationMetadata(Set<ServiceConfigurationMetadata> serviceConfigurationMetadata) {
        this.serviceConfigurationMetadata = serviceConfigurationMetadata;
    }

    public Set<AccountConfigurationServiceConfigMetadata> getAccountConfigServiceConfigMetadata() {
        return accountConfigServiceConfigMetadata;
    }

    public void setAccountConfigServiceConfigMetadata(
            Set<AccountConfigurationServiceConfigMetadata> accountConfigServiceConfigMetadata) {
        this.accountConfigServiceConfigMetadata = accountConfigServiceConfigMetadata;
    }

    public Set<AccountControlServiceConfigMetadata> getAccountControlServiceConfigMetadata() {
        return accountControlServiceConfigMetadata;
    }

    public void setAccountControlServiceConfigMetadata(
            Set<AccountControlServiceConfigMetadata> accountControlServiceConfigMetadata) {
        this.accountControlServiceConfigMetadata = accountControlServiceConfigMetadata;
    }

    public Set<ChannelSettingServiceConfigMetadata> getChannelSettingServiceConfigMetadata() {
        return channelSettingServiceConfigMetadata;
    }

    public void setChannelSettingServiceConfigMetadata(
            Set<ChannelSettingServiceConfigMetadata> channelSettingServiceConfigMetadata) {
        this.channelSettingServiceConfigMetadata = channelSettingServiceConfigMetadata;
    }

    public Set<ServiceVersionInfo> getServiceVersionInfo() {
        return serviceVersionInfo;
    }

    public void setServiceVersionInfo(Set<ServiceVersionInfo> serviceVersionInfo) {
        this.serviceVersionInfo = serviceVersionInfo;
    }
}
