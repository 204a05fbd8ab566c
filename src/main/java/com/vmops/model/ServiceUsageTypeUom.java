package com.vmops.model;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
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

    public ServiceUsageTypeUom() {
    }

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
}
