/*
 * Reads email templates: one by its combined name and locale key, or a page of the templates in a
 * locale.
 */
package com.vmops.persistence.hibernate;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.hibernate.criterion.Order;
import org.springframework.stereotype.Repository;

import com.vmops.model.EmailTemplates;
import com.vmops.persistence.EmailTemplatesDAO;

@Repository
public class EmailTemplatesDAOImpl extends GenericHibernateDAO<EmailTemplates> implements EmailTemplatesDAO {

    @Override
    public EmailTemplates findTemplateNameByLocale(String templateName, String locale) {
        // EmailTemplates.templateNameLocale builds the lookup key from the name and the locale.
        // When the key repeats, the lowest id wins, and no match gives null.
        return first("from EmailTemplates where templateNameLocale = ? order by id",
                EmailTemplates.templateNameLocale(templateName, locale));
    }

    @Override
    @SuppressWarnings("unchecked")
    public List<EmailTemplates> findByLocale(String locale, EmailTemplates.Category category, Integer page,
            Integer perPage) {
        Map<String, Object> conditions = new HashMap<String, Object>();
        conditions.put("locale", locale);
        if (category != null) {
            // Category is added only when given, because criteria turns a null value into an
            // is-null restriction that would match only templates without a category.
            conditions.put("category", category);
        }
        // The Integer arguments select the page overload that returns the Criteria. A null or
        // non-positive page or size lists every match, and page 2 of 10 starts at row 10.
        return page(criteria(conditions).addOrder(Order.asc("templateName")), page, perPage).list();
    }
}
