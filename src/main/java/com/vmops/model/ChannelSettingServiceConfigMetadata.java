/*
 * Marks one kind of service configuration property, the per-channel setting. Its rows carry the
 * discriminator value CHANNEL_SETTING, and the class adds no fields of its own.
 */
package com.vmops.model;

import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;

/**
 * The definition of a configuration property that each channel sets for a service.
 */
@Entity
@DiscriminatorValue("CHANNEL_SETTING")
public class ChannelSettingServiceConfigMetadata extends ServiceConfigurationMetadata {

    private static final long serialVersionUID = 1L;

    public ChannelSettingServiceConfigMetadata() {
    }

    /**
     * Passes every argument unchanged to the parent constructor.
     */
    public ChannelSettingServiceConfigMetadata(Service service, boolean isRequired, String name, String type,
            String validation, boolean isEncrypted, String defaultValue) {
        super(service, isRequired, name, type, validation, isEncrypted, defaultValue);
    }
}
