package com.vmops.model;

/**
 * An entity that can carry custom fields.
 */
public interface Customizable {

    /**
     * This id is what a custom field stores in customizable_id.
     */
    Long getId();
}
