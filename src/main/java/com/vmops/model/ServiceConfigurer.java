package com.vmops.model;

/**
 * Something that a service configuration value belongs to: an account type or a service.
 */
public interface ServiceConfigurer {

    /**
     * The configurer's id, stored in configurer_id next to its type name.
     */
    Long getId();
}
