/*
 * Persists one setting identified by module, component and name, with a label, a value of up to
 * 4096 characters, and four flags about how the setting is handled. The flags are plain booleans
 * that nothing in this class acts on. Whether the stored value is encrypted is recorded in
 * isCurrentlyEncrypted, next to the value itself. copyThisConfiguration duplicates the setting
 * field by field so it can be saved as a new row.
 */
package com.vmops.model;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

/**
 * One configuration setting, named and grouped by module and component.
 */
@Entity
@Table(name = "configurations")
public class Configuration extends EntityBase {

    private static final long serialVersionUID = 1L;

    @Column(name = "module")
    private String module;

    @Column(name = "component")
    private String component;

    @Column(name = "name", nullable = false)
    private String name;

    @Column(name = "label")
    private String label;

    /**
     * Holds the value exactly as stored, which is encrypted or plain depending on
     * isCurrentlyEncrypted.
     */
    @Column(name = "config_value", length = 4096)
    private String value;

    @Column(name = "is_currently_encrypted")
    private boolean isCurrentlyEncrypted;

    @Column(name = "is_encryption_required")
    private boolean isEncryptionRequired;

    @Column(name = "is_read_only")
    private boolean isReadOnly;

    @Column(name = "is_restart_required")
    private boolean isRestartRequired;

    public String getModule() {
        return module;
    }

    public void setModule(String module) {
        this.module = module;
    }

    public String getComponent() {
        return component;
    }

    public void setComponent(String component) {
        this.component = component;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    /**
     * The getters use the prefix getIs rather than is. JavaBean introspection therefore sees
     * properties named isCurrentlyEncrypted, isEncryptionRequired, isReadOnly and
     * isRestartRequired.
     */
    public boolean getIsCurrentlyEncrypted() {
        return isCurrentlyEncrypted;
    }

    public void setIsCurrentlyEncrypted(boolean isCurrentlyEncrypted) {
        this.isCurrentlyEncrypted = isCurrentlyEncrypted;
    }

    public boolean getIsEncryptionRequired() {
        return isEncryptionRequired;
    }

    public void setIsEncryptionRequired(boolean isEncryptionRequired) {
        this.isEncryptionRequired = isEncryptionRequired;
    }

    public boolean getIsReadOnly() {
        return isReadOnly;
    }

    public void setIsReadOnly(boolean isReadOnly) {
        this.isReadOnly = isReadOnly;
    }

    public boolean getIsRestartRequired() {
        return isRestartRequired;
    }

    public void setIsRestartRequired(boolean isRestartRequired) {
        this.isRestartRequired = isRestartRequired;
    }

    /**
     * An unsaved copy of this setting.
     */
    public Configuration copyThisConfiguration() {
        // Only the fields below are copied. Nothing inherited from EntityBase, such as the id, is
        // carried over, so the copy is saved as a new row.
        Configuration copy = new Configuration();
        copy.module = module;
        copy.component = component;
        copy.name = name;
        copy.label = label;
        // The value is copied together with its isCurrentlyEncrypted flag, so an encrypted value
        // stays encrypted and correctly flagged in the copy.
        copy.value = value;
        copy.isCurrentlyEncrypted = isCurrentlyEncrypted;
        copy.isEncryptionRequired = isEncryptionRequired;
        copy.isReadOnly = isReadOnly;
        copy.isRestartRequired = isRestartRequired;
        return copy;
    }
}
