/*
 * Persisted as a ServiceConfigurationMetadata row marked ACCOUNT_CONFIG; it adds no fields of its
 * own and passes its constructor arguments straight to the parent.
 */
package com.vmops.model;

import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;

/**
 * The definition of a configuration property that each account sets for a service.
 */
@Entity
@DiscriminatorValue("ACCOUNT_CONFIG")
public class AccountConfigurationServiceConfigMetadata extends ServiceConfigurationMetadata {

    private static final long serialVersionUID = 1L;

    /**
     * This no-argument constructor is what JPA uses to load rows.
     */
    public AccountConfigurationServiceConfigMetadata() {
    }

    public AccountConfigurationServiceConfigMetadata(Service service, boolean isRequired, String name, String type,
            String validation, boolean isEncrypted, String defaultValue) {
        super(service, isRequired, name, type, validation, isEncrypted, defaultValue);
    }
}
