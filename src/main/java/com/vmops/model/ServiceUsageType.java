/*
 * Maps a usage type of a service: its name, whether it is discrete, and the unit it is measured
 * in. It also exposes, ordered by id, the links from resource types that generate it and the
 * discriminators of its records. Neither list cascades, so those rows are saved and removed on
 * their own. Equality and hashing go through the EntityBase uuid helpers.
 */
package com.vmops.model;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OrderBy;
import javax.persistence.Table;

/**
 * A kind of usage that a service reports, such as running VM hours, in one unit.
 */
@Entity
@Table(name = "service_usage_types")
public class ServiceUsageType extends EntityBase {

    private static final long serialVersionUID = 1L;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "service_id")
    private Service service;

    @Column(name = "usage_type_name")
    private String usageTypeName;

    /** True when the usage is counted in whole units rather than metered. */
    @Column(name = "discrete")
    private Boolean discrete = Boolean.FALSE;

    /**
     * No fetch type is given, so by the JPA default the unit loads together with the usage type.
     */
    @ManyToOne
    @JoinColumn(name = "uom_id")
    private ServiceUsageTypeUom serviceUsageTypeUom;

    /**
     * The ServiceResourceTypeGeneratedUsage constructor fills this list in memory; because there
     * is no cascade, saving the usage type does not save those links.
     */
    @OneToMany(mappedBy = "serviceUsageType")
    @OrderBy("id")
    private List<ServiceResourceTypeGeneratedUsage> serviceResourceTypeGeneratedUsages =
            new ArrayList<ServiceResourceTypeGeneratedUsage>();

    @OneToMany(mappedBy = "serviceUsageType")
    @OrderBy("id")
    private List<ServiceUsageTypeDiscriminator> serviceUsageTypeDiscriminators =
            new ArrayList<ServiceUsageTypeDiscriminator>();

    public ServiceUsageType() {
    }

    /**
     * discrete is taken as given, so a null replaces the FALSE default and getDiscrete then
     * returns null.
     */
    public ServiceUsageType(Service service, String usageTypeName, Boolean discrete,
            ServiceUsageTypeUom serviceUsageTypeUom) {
        this.service = service;
        this.usageTypeName = usageTypeName;
        this.discrete = discrete;
        this.serviceUsageTypeUom = serviceUsageTypeUom;
    }

    public Service getService() {
        return service;
    }

    public String getUsageTypeName() {
        return usageTypeName;
    }

    public Boolean getDiscrete() {
        return discrete;
    }

    public ServiceUsageTypeUom getServiceUsageTypeUom() {
        return serviceUsageTypeUom;
    }

    public void setServiceUsageTypeUom(ServiceUsageTypeUom serviceUsageTypeUom) {
        this.serviceUsageTypeUom = serviceUsageTypeUom;
    }

    public List<ServiceResourceTypeGeneratedUsage> getServiceResourceTypeGeneratedUsages() {
        return serviceResourceTypeGeneratedUsages;
    }

    public List<ServiceUsageTypeDiscriminator> getServiceUsageTypeDiscriminators() {
        return serviceUsageTypeDiscriminators;
    }

    /**
     * Stays paired with hashCode, because equal objects must share a hash code in hash
     * collections.
     */
    @Override
    public boolean equals(Object obj) {
        return hasSameUuid(obj, ServiceUsageType.class);
    }

    @Override
    public int hashCode() {
        return uuidHashCode();
    }
}
