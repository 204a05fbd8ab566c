package com.vmops.model;

/**
 * Something that a service instance configuration value belongs to: the service itself, an account
 * type (account controls) or a channel (channel settings).
 */
public interface ServiceInstanceConfigurer {

    /**
     * Stored in configurer_id beside the configurer type name.
     */
    Long getId();
}
