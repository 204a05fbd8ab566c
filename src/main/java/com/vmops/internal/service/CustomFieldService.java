package com.vmops.internal.service;

import java.util.Map;

import com.vmops.model.CustomField;
import com.vmops.model.Tenant;

/**
 * The custom fields of tenants.
 */
public interface CustomFieldService {

    /** Sets the named field of the tenant, creating it when absent. */
    CustomField updateOrCreateCustomField(String name, String value, Tenant tenant);

    /**
     * Stores each field: the value of the owner's field of the same name changes, or the field is
     * added when the owner has none of that name. The keys are not read.
     */
    void updateOrCreateCustomField(Map<String, CustomField> fields);

    /**
     * Looks up by name within this tenant alone, as the update methods match by owner and name.
     */
    CustomField findCustomFieldByName(String name, Tenant tenant);
}
