package com.vmops.model;

import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * Says that resources of one type generate usage of one usage type.
 */
@Entity
@Table(name = "service_resource_type_generated_usages")
public class ServiceResourceTypeGeneratedUsage extends EntityBase {

    private static final long serialVersionUID = 1L;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "resource_type_id")
    private ServiceResourceType serviceResourceType;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "usage_type_id")
    private ServiceUsageType serviceUsageType;

    public ServiceResourceTypeGeneratedUsage() {
    }

    /**
     * Links the resource type to the usage type and adds the link to both collections.
     */
    public ServiceResourceTypeGeneratedUsage(ServiceResourceType serviceResourceType,
            ServiceUsageType serviceUsageType) {
        this.serviceResourceType = serviceResourceType;
        this.serviceUsageType = serviceUsageType;
        // Both sides are updated so the in-memory lists agree. Only the resource type cascades, so
        // saving that type is what stores the link. Neither argument may be null, and calling
        // twice for one pair adds the link twice.
        serviceResourceType.getServiceResourceGenerate().add(this);
        serviceUsageType.getServiceResourceTypeGeneratedUsages().add(this);
    }

    public ServiceResourceType getServiceResourceType() {
        return serviceResourceType;
    }

    public ServiceUsageType getServiceUsageType() {
        return serviceUsageType;
    }
}
