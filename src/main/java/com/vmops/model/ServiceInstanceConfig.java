/*
 * Maps one value of a configuration property on a service instance. Each row links the Service,
 * the ServiceInstance and the ServiceConfigurationMetadata that defines the property, and holds a
 * name and a text value. It records who set the value through a polymorphic link that can point to
 * a Service, an AccountType or a Channel. ServiceInstance maps its config set through this class's
 * serviceInstance field, so this side owns the link.
 */
package com.vmops.model;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import org.hibernate.annotations.Any;
import org.hibernate.annotations.AnyMetaDef;
import org.hibernate.annotations.MetaValue;

/**
 * The value of one configuration property of a service instance, set by the service or by
 * another configurer.
 */
@Entity
@Table(name = "service_instance_configs")
public class ServiceInstanceConfig extends EntityBase {

    private static final long serialVersionUID = 1L;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "service_id")
    private Service service;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "service_instance_id")
    private ServiceInstance serviceInstance;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "metadata_id")
    private ServiceConfigurationMetadata serviceConfigMetadata;

    /**
     * The property name is kept beside the metadata link, and nothing here checks that the two
     * match.
     */
    @Column(name = "name")
    private String name;

    /**
     * Held as text in a column sized to 4000 characters, whatever type the metadata declares.
     */
    @Column(name = "config_value", length = 4000)
    private String value;

    /**
     * configurer_type stores "Service", "AccountType" or "Channel", and configurer_id stores the
     * long id; Hibernate reads both to load the configurer lazily. A ServiceInstanceConfigurer of
     * any other class has no meta value and cannot be stored.
     */
    @Any(metaColumn = @Column(name = "configurer_type", length = 32), fetch = FetchType.LAZY)
    @AnyMetaDef(idType = "long", metaType = "string", metaValues = {
        @MetaValue(targetEntity = Service.class, value = "Service"),
        @MetaValue(targetEntity = AccountType.class, value = "AccountType"),
        @MetaValue(targetEntity = Channel.class, value = "Channel") })
    @JoinColumn(name = "configurer_id")
    private ServiceInstanceConfigurer serviceInstanceConfigurer;

    public Service getService() {
        return service;
    }

    public void setService(Service service) {
        this.service = service;
    }

    public ServiceInstance getServiceInstance() {
        return serviceInstance;
    }

    public void setServiceInstance(ServiceInstance serviceInstance) {
        this.serviceInstance = serviceInstance;
    }

    public ServiceConfigurationMetadata getServiceConfigMetadata() {
        return serviceConfigMetadata;
    }

    public void setServiceConfigMetadata(ServiceConfigurationMetadata serviceConfigMetadata) {
        this.serviceConfigMetadata = serviceConfigMetadata;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public ServiceInstanceConfigurer getServiceInstanceConfigurer() {
        return serviceInstanceConfigurer;
    }

    public void setServiceInstanceConfigurer(ServiceInstanceConfigurer serviceInstanceConfigurer) {
        this.serviceInstanceConfigurer = serviceInstanceConfigurer;
    }
}
