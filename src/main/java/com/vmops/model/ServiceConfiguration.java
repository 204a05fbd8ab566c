/*
 * Maps one row of service_configurations, the value a configurer gives one configuration property
 * of a service. The row points to the service and to the ServiceConfigurationMetadata that defines
 * the property. It also points to the configurer through a two-column polymorphic link that
 * Hibernate resolves to an AccountType or the Service. Every member is a plain accessor, so
 * nothing here checks the value against the metadata or fills the version and timestamps; callers
 * set them.
 */
package com.vmops.model;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import org.hibernate.annotations.Any;
import org.hibernate.annotations.AnyMetaDef;
import org.hibernate.annotations.MetaValue;

/**
 * The value of one service configuration property as set by a configurer: an account type for
 * the accounts of that type, or the service itself.
 */
@Entity
@Table(name = "service_configurations")
public class ServiceConfiguration extends EntityBase {

    private static final long serialVersionUID = 1L;

    /**
     * The property name sits in its own column beside the metadata link, and nothing here keeps
     * the two in step.
     */
    @Column(name = "name")
    private String name;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "service_id")
    private Service service;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "metadata_id")
    private ServiceConfigurationMetadata serviceConfigMetadata;

    /**
     * configurer_type stores the meta value, "AccountType" or "Service", and configurer_id stores
     * the entity id as a long; Hibernate reads the pair to pick the class and the row. Only these
     * two classes have a meta value, so a ServiceConfigurer of any other class cannot be stored
     * here.
     */
    @Any(metaColumn = @Column(name = "configurer_type", length = 32), fetch = FetchType.LAZY)
    @AnyMetaDef(idType = "long", metaType = "string", metaValues = {
        @MetaValue(targetEntity = AccountType.class, value = "AccountType"),
        @MetaValue(targetEntity = Service.class, value = "Service") })
    @JoinColumn(name = "configurer_id")
    private ServiceConfigurer serviceConfigurer;

    /**
     * Held as text whatever the property's type, in a column sized to 4000 characters.
     */
    @Column(name = "config_value", length = 4000)
    private String value;

    @Column(name = "version")
    private Long version;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "created_at")
    private Date createdAt;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "updated_at")
    private Date updatedAt;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Service getService() {
        return service;
    }

    public void setService(Service service) {
        this.service = service;
    }

    public ServiceConfigurationMetadata getServiceConfigMetadata() {
        return serviceConfigMetadata;
    }

    public void setServiceConfigMetadata(ServiceConfigurationMetadata serviceConfigMetadata) {
        this.serviceConfigMetadata = serviceConfigMetadata;
    }

    public ServiceConfigurer getServiceConfigurer() {
        return serviceConfigurer;
    }

    public void setServiceConfigurer(ServiceConfigurer serviceConfigurer) {
        this.serviceConfigurer = serviceConfigurer;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public Long getVersion() {
        return version;
    }

    public void setVersion(Long version) {
        this.version = version;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    public Date getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(Date updatedAt) {
        this.updatedAt = updatedAt;
    }
}
