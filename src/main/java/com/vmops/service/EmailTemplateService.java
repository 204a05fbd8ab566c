package com.vmops.service;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import com.vmops.model.EmailTemplates;
import com.vmops.model.User;

/**
 * The stored mail and content templates, one per name and language.
 */
public interface EmailTemplateService {

    /** The template of this name in the locale's language, or null. */
    EmailTemplates getEmailTemplateByLocale(String templateName, String locale);

    /** The template rendered with the model, or null when it is missing or has no text. */
    String getEmailTemplateAsStringByLocale(String templateName, Map<String, Object> model, String locale);

    /**
     * Replaces the text of the template in the locale's language. A language that has no copy of
     * the template yet gets one, stored under the given locale code.
     */
    void updateTemplate(String templateName, String templateText, Locale locale, String localeCode);

    /**
     * The templates stored for the locale, all of them for the filter "ALL", else those of the
     * category with the filter's number; pages count from 1, and 0 gives all.
     */
    List<EmailTemplates> getAllTemplatesByLocale(String filter, int page, int perPage, String locale);

    /**
     * Mails the template, rendered for the user, to an address, and records the event against
     * the user. A template without text sends nothing and records nothing.
     */
    void sendTestEmail(String templateName, String toAddress, User user, String locale);
}
