/*
 * Queries custom fields, each of which belongs to an owner that is a user or a tenant. Owner
 * queries match both the owner's id and its class name, taken from metaValue, so a user and a
 * tenant with the same id are kept apart.
 */
package com.vmops.persistence.hibernate;

import java.util.List;

import com.vmops.model.CustomField;
import com.vmops.model.Customizable;
import com.vmops.model.Tenant;
import com.vmops.model.User;
import com.vmops.persistence.CustomFieldDAO;
import org.springframework.stereotype.Repository;

@Repository
public class CustomFieldDAOImpl extends GenericHibernateDAO<CustomField> implements CustomFieldDAO {

    @Override
    public List<CustomField> findAllCustomFieldsByPrefix(String prefix) {
        return list("from CustomField where prefix = ?", prefix);
    }

    @Override
    public List<CustomField> findAllCustomFieldsByPrefix(String prefix, Customizable customizable) {
        return list("from CustomField c where c.prefix = ? and c.customizable.id = ? and c.customizable.class = ?", prefix,
                customizable.getId(), metaValue(customizable));
    }

    @Override
    public List<CustomField> findAllCustomFieldsForCustomizableObject(Customizable customizable) {
        return list("from CustomField c where c.customizable.id = ? and c.customizable.class = ?", customizable.getId(),
                metaValue(customizable));
    }

    @Override
    public CustomField findCustomFieldByName(String name, Customizable customizable) {
        return first("from CustomField c where c.name = ? and c.customizable.id = ? and c.customizable.class = ?", name,
                customizable.getId(), metaValue(customizable));
    }

    @Override
    public Customizable findCustomizableByFieldName(String name, String value) {
        // No order is given, so when several fields match, first returns any one of them and its
        // owner; no match gives null.
        CustomField field = first("from CustomField where name = ? and value = ?", name, value);
        return field == null ? null : field.getCustomizable();
    }

    /**
     * The class name stored for the owner is User's for a user; every other customizable is mapped
     * to Tenant's name.
     */
    private static String metaValue(Customizable customizable) {
        return (customizable instanceof User ? User.class : Tenant.class).getName();
    }
}
