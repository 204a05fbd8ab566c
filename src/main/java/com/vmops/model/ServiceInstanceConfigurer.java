package com.vmops.model;

/**
 * Something that a service instance configuration value belongs to, such as the service itself.
 */
public interface ServiceInstanceConfigurer {

    Long getId();
}
