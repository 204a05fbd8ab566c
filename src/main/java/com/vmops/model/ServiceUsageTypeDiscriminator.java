/*
 * Stores usage-type discriminators in the shared service_discriminators table, marked USAGE_TYPE
 * in discriminator_kind, with usage_type_id linking the usage type.
 */
package com.vmops.model;

import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;

/**
 * A discriminator of the records of one usage type.
 */
@Entity
@DiscriminatorValue("USAGE_TYPE")
public class ServiceUsageTypeDiscriminator extends ServiceDiscriminator {

    private static final long serialVersionUID = 1L;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "usage_type_id")
    private ServiceUsageType serviceUsageType;

    public ServiceUsageTypeDiscriminator() {
    }

    /**
     * The name goes through the inherited setter because the field is private to
     * ServiceDiscriminator; the target service is left unset.
     */
    public ServiceUsageTypeDiscriminator(String discriminatorName, ServiceUsageType serviceUsageType) {
        setDiscriminatorName(discriminatorName);
        this.serviceUsageType = serviceUsageType;
    }

    public ServiceUsageType getServiceUsageType() {
        return serviceUsageType;
    }
}
