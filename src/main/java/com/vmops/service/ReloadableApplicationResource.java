package com.vmops.service;

/**
 * Something that holds application resources (messages) read from the database, made available
 * as an OSGi service so that it reloads them once a bundle has imported new ones.
 */
public interface ReloadableApplicationResource {

    /**
     * Reads the messages from the database again, once a bundle has imported new ones.
     */
    void reLoadApplicationResource();
}
