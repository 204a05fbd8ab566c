package com.vmops.model;

import javax.persistence.Column;
import javax.persistence.DiscriminatorColumn;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import org.hibernate.annotations.Proxy;

/**
 * The definition of one configuration property of a service. This class describes the
 * properties of the service itself; subclasses describe per-account and per-channel ones. It is
 * loaded as itself, never as a proxy, which could not be cast to the subclass of the row.
 */
@Entity
@Proxy(lazy = false)
@Table(name = "service_config_metadata")
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
@DiscriminatorColumn(name = "metadata_kind")
@DiscriminatorValue("SERVICE")
public class ServiceConfigurationMetadata extends EntityBase {

    private static final long serialVersionUID = 1L;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "service_id")
    private Service service;

    /**
     * This is a primitive, so a NULL is_required column cannot be loaded into it. The same holds
     * for is_encrypted.
     */
    @Column(name = "is_required")
    private boolean isRequired;

    @Column(name = "name")
    private String name;

    /** The type of the property's values, such as "String". */
    @Column(name = "property_type")
    private String type;

    /** A rule the values must meet, or null. */
    @Column(name = "validation")
    private String validation;

    @Column(name = "is_encrypted")
    private boolean isEncrypted;

    @Column(name = "default_value")
    private String defaultValue;

    /** True when no two service instances may hold the same value for the property. */
    @Column(name = "is_unique")
    private Boolean isUnique = Boolean.FALSE;

    public ServiceConfigurationMetadata() {
    }

    /**
     * Leaves isUnique at false. Rows built here get SERVICE as their kind; only a subclass gets
     * another kind.
     */
    public ServiceConfigurationMetadata(Service service, boolean isRequired, String name, String type,
            String validation, boolean isEncrypted, String defaultValue) {
        this.service = service;
        this.isRequired = isRequired;
        this.name = name;
        this.type = type;
        this.validation = validation;
        this.isEncrypted = isEncrypted;
        this.defaultValue = defaultValue;
    }

    public Service getService() {
        return service;
    }

    public void setService(Service service) {
        this.service = service;
    }

    public boolean getIsRequired() {
        return isRequired;
    }

    public void setIsRequired(boolean isRequired) {
        this.isRequired = isRequired;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getValidation() {
        return validation;
    }

    public void setValidation(String validation) {
        this.validation = validation;
    }

    public boolean getIsEncrypted() {
        return isEncrypted;
    }

    public void setIsEncrypted(boolean isEncrypted) {
        this.isEncrypted = isEncrypted;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    /**
     * A NULL is_unique column reads as false. The field is a Boolean, so such rows still load.
     */
    public boolean getIsUnique() {
        return Boolean.TRUE.equals(isUnique);
    }

    public void setIsUnique(boolean isUnique) {
        this.isUnique = isUnique;
    }
}
