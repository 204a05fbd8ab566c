/*
 * Storage of custom fields, which attach named values to Customizable owners. Fields can be listed
 * by name prefix, either across all owners or for one owner, or listed for a single owner. A
 * field's name and value can also be used to find its owner.
 */
package com.vmops.persistence;

import java.util.List;

import com.vmops.model.CustomField;
import com.vmops.model.Customizable;

public interface CustomFieldDAO extends GenericDAO<CustomField> {

    List<CustomField> findAllCustomFieldsByPrefix(String prefix);

    List<CustomField> findAllCustomFieldsByPrefix(String prefix, Customizable customizable);

    List<CustomField> findAllCustomFieldsForCustomizableObject(Customizable customizable);

    CustomField findCustomFieldByName(String name, Customizable customizable);

    /**
     * The owner of the field with this name and value.
     */
    Customizable findCustomizableByFieldName(String name, String value);
}
