/*
 * Maps a unit of measure for a service's usage, with a countable flag and its named scales ordered
 * by id. The scales are owned by their serviceUsageTypeUom field, and every operation on the unit
 * cascades to them.
 */
package com.vmops.model;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OrderBy;
import javax.persistence.Table;

/**
 * A unit in which a service measures usage, such as hours or bytes.
 */
@Entity
@Table(name = "service_usage_type_uoms")
public class ServiceUsageTypeUom extends EntityBase {

    private static final long serialVersionUID = 1L;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "service_id")
    private Service service;

    @Column(name = "name")
    private String name;

    /** True when usage in the unit is counted in whole items (discrete) rather than metered. */
    @Column(name = "countable")
    private Boolean countable = Boolean.FALSE;

    @OneToMany(mappedBy = "serviceUsageTypeUom", cascade = CascadeType.ALL)
    @OrderBy("id")
    private List<ServiceUsageTypeUomScale> serviceUsageTypeUomScale = new ArrayList<ServiceUsageTypeUomScale>();

    public ServiceUsageTypeUom() {
    }

    /**
     * Leaves countable at its FALSE default; setCountable can later set it to null, and
     * getCountable then returns null.
     */
    public ServiceUsageTypeUom(Service service, String name) {
        this.service = service;
        this.name = name;
    }

    public Service getService() {
        return service;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Boolean getCountable() {
        return countable;
    }

    public void setCountable(Boolean countable) {
        this.countable = countable;
    }

    /**
     * Returns the live list; a ServiceUsageTypeUomScale built with this unit does not add itself,
     * so callers add it here for the cascade to reach it.
     */
    public List<ServiceUsageTypeUomScale> getServiceUsageTypeUomScale() {
        return serviceUsageTypeUomScale;
    }
}
