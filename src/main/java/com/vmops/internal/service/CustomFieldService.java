package com.vmops.internal.service;

import com.vmops.model.CustomField;
import com.vmops.model.Tenant;

/**
 * The custom fields of tenants.
 */
public interface CustomFieldService {

    /** Sets the named field of the tenant, creating it when absent. */
    CustomField updateOrCreateCustomField(String name, String value, Tenant tenant);

    CustomField findCustomFieldByName(String name, Tenant tenant);
}
