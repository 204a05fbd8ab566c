package com.vmops.persistence;

import java.util.List;

import com.vmops.model.EmailTemplates;

/**
 * Lookup by name matches only the language, while findByLocale matches the stored locale itself,
 * so the two can disagree for a regional locale.
 */
public interface EmailTemplatesDAO extends GenericDAO<EmailTemplates> {

    /**
     * The template of this name in the language of the locale ("en_US", "en" and "EN" all name
     * English), or null.
     */
    EmailTemplates findTemplateNameByLocale(String templateName, String locale);

    /**
     * The templates stored for this locale, of one category or of all when it is null, by name,
     * one page of them.
     */
    List<EmailTemplates> findByLocale(String locale, EmailTemplates.Category category, Integer page,
            Integer perPage);
}
