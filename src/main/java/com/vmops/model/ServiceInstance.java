/*
 * Maps one service instance: its name, description and code, the Service it installs, and the
 * ServiceInstanceConfig values set on it. Equality and hashing both delegate to EntityBase uuid
 * helpers.
 */
package com.vmops.model;

import java.util.HashSet;
import java.util.Set;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;

/**
 * One installation of a service that tenants can use.
 */
@Entity
@Table(name = "service_instances")
public class ServiceInstance extends EntityBase {

    private static final long serialVersionUID = 1L;

    @Column(name = "name")
    private String name;

    @Column(name = "description")
    private String description;

    @Column(name = "code")
    private String code;

    /**
     * No fetch type is given, so by the JPA default for a many-to-one the service loads with the
     * instance.
     */
    @ManyToOne
    @JoinColumn(name = "service_id")
    private Service service;

    /**
     * Each ServiceInstanceConfig's serviceInstance field owns the foreign key, so a config added
     * here is linked only if that field is also set. Cascade ALL carries persist, merge and remove
     * to the configs, but dropping one from the set does not delete its row.
     */
    @OneToMany(mappedBy = "serviceInstance", cascade = CascadeType.ALL)
    private Set<ServiceInstanceConfig> serviceInstanceConfig = new HashSet<ServiceInstanceConfig>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public Service getService() {
        return service;
    }

    public void setService(Service service) {
        this.service = service;
    }

    public Set<ServiceInstanceConfig> getServiceInstanceConfig() {
        return serviceInstanceConfig;
    }

    public void setServiceInstanceConfig(Set<ServiceInstanceConfig> serviceInstanceConfig) {
        this.serviceInstanceConfig = serviceInstanceConfig;
    }

    /**
     * Stays paired with hashCode below, because the configs set and other hash collections need
     * equal objects to share a hash code.
     */
    @Override
    public boolean equals(Object obj) {
        return hasSameUuid(obj, ServiceInstance.class);
    }

    @Override
    public int hashCode() {
        return uuidHashCode();
    }
}
