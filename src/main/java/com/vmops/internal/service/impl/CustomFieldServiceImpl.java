/*
 * Creates or updates custom fields, looked up by name and owner; an existing field keeps its
 * record and only takes the new value.
 */
package com.vmops.internal.service.impl;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.annotation.Transactional;

import com.vmops.internal.service.CustomFieldService;
import com.vmops.model.CustomField;
import com.vmops.model.Tenant;
import com.vmops.persistence.CustomFieldDAO;

@Transactional
public class CustomFieldServiceImpl implements CustomFieldService {

    @Autowired
    private CustomFieldDAO customFieldDAO;

    @Override
    public CustomField updateOrCreateCustomField(String name, String value, Tenant tenant) {
        CustomField field = customFieldDAO.findCustomFieldByName(name, tenant);
        if (field == null) {
            field = new CustomField(null, name, value, tenant);
        } else {
            field.setValue(value);
        }
        // Both branches go through save and the method returns what the DAO returns, so callers
        // should use the returned field.
        return customFieldDAO.save(field);
    }

    @Override
    public void updateOrCreateCustomField(Map<String, CustomField> fields) {
        for (CustomField field : fields.values()) {
            // The owner for the lookup comes from each field's getCustomizable(); the map's keys
            // play no part. A field already stored only has its value set and is not saved
            // explicitly here.
            CustomField stored = customFieldDAO.findCustomFieldByName(field.getName(), field.getCustomizable());
            if (stored == null) {
                customFieldDAO.save(field);
            } else {
                stored.setValue(field.getValue());
            }
        }
    }

    @Override
    @Transactional(readOnly = true)
    public CustomField findCustomFieldByName(String name, Tenant tenant) {
        return customFieldDAO.findCustomFieldByName(name, tenant);
    }
}
