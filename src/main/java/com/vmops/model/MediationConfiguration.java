package com.vmops.model;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * One setting of usage mediation, such as where the transformed usage files go. Settings come in
 * named sets; a setting with no tenant is global, one with a tenant applies to that tenant only.
 */
@Entity
@Table(name = "mediation_configurations")
public class MediationConfiguration extends EntityBase {

    private static final long serialVersionUID = 1L;

    /** The settings mediation knows; each is stored under its name. */
    public enum MediationProperty {
        /**
         * Renaming a constant changes the stored name, and existing settings under the old name
         * are no longer found.
         */
        transformation_file_directory, transfer_protocol_password, naitive_rating_required;

        /** The name under which the setting is stored: the constant with '_' replaced by '.'. */
        public String getName() {
            // For example, transformation_file_directory is stored as
            // transformation.file.directory.
            return name().replace('_', '.');
        }
    }

    /**
     * Settings sharing this name form one set.
     */
    @Column(name = "config_set", length = 255)
    private String configSet;

    @Column(name = "property_name", length = 255, nullable = false)
    private String propertyName;

    @Column(name = "property_value", length = 1024)
    private String propertyValue;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "tenant_id")
    private Tenant tenant;

    /**
     * There are no setters, so the fields get their values only when loaded.
     */
    public String getConfigSet() {
        return configSet;
    }

    public String getPropertyName() {
        return propertyName;
    }

    public String getPropertyValue() {
        return propertyValue;
    }
}
