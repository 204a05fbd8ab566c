/*
 * Manages stored email templates per locale. It reads a template by name and locale, and it
 * renders through EmailService. Saving text updates the template for that locale, or creates one
 * that takes its category from the default-locale template. Listing filters by a category code, or
 * by none for ALL. A test mail is sent to one address, and an account event is recorded only when
 * the send reports success.
 */
package com.vmops.service.impl;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.annotation.Transactional;

import com.vmops.internal.service.EmailService;
import com.vmops.internal.service.EventService;
import com.vmops.model.EmailTemplates;
import com.vmops.model.Event;
import com.vmops.model.User;
import com.vmops.persistence.EmailTemplatesDAO;
import com.vmops.service.DateTimeService;
import com.vmops.service.EmailTemplateService;

@Transactional
public class EmailTemplateServiceImpl implements EmailTemplateService {

    /**
     * This filter value lists templates of every category.
     */
    private static final String ALL = "ALL";

    @Autowired
    private EmailTemplatesDAO emailTemplatesDAO;

    @Autowired
    private EmailService emailService;

    @Autowired
    private EventService eventService;

    @Autowired
    private DateTimeService dateTimeService;

    @Override
    @Transactional(readOnly = true)
    public EmailTemplates getEmailTemplateByLocale(String templateName, String locale) {
        return emailTemplatesDAO.findTemplateNameByLocale(templateName, locale);
    }

    @Override
    @Transactional(readOnly = true)
    public String getEmailTemplateAsStringByLocale(String templateName, Map<String, Object> model, String locale) {
        // Rendering is left to EmailService, which receives the name, model and locale.
        return emailService.renderTemplate(templateName, model, locale);
    }

    @Override
    public void updateTemplate(String templateName, String templateText, Locale locale, String localeCode) {
        // The lookup key is locale.toString(), while a new template stores localeCode as its
        // locale.
        EmailTemplates template = emailTemplatesDAO.findTemplateNameByLocale(templateName, locale.toString());
        if (template == null) {
            template = new EmailTemplates();
            template.setTemplateName(templateName);
            template.setTemplateNameLocale(EmailTemplates.templateNameLocale(templateName, locale.toString()));
            template.setLocale(localeCode);
            // A new locale copy takes its category from the default-locale template. The category
            // stays unset when no such template exists.
            EmailTemplates original = emailTemplatesDAO.findTemplateNameByLocale(templateName,
                    EmailService.DEFAULT_LOCALE);
            if (original != null) {
                template.setCategory(original.getCategory());
            }
        }
        // Existing and new templates both get the text and a fresh last-updated time before
        // saving.
        template.setTemplateText(templateText);
        template.setLastUpdatedAt(new Date());
        emailTemplatesDAO.save(template);
    }

    @Override
    @Transactional(readOnly = true)
    public List<EmailTemplates> getAllTemplatesByLocale(String filter, int page, int perPage, String locale) {
        EmailTemplates.Category category = null;
        if (!ALL.equals(filter)) {
            category = EmailTemplates.Category.fromCode(filter);
            // An unknown category code yields an empty list instead of falling back to all
            // templates.
            if (category == null) {
                return Collections.emptyList();
            }
        }
        // A null category here means no category filter.
        return emailTemplatesDAO.findByLocale(locale, category, page, perPage);
    }

    @Override
    public void sendTestEmail(String templateName, String toAddress, User user, String locale) {
        // The template sees only the user, under the key "user".
        Map<String, Object> model = Collections.<String, Object> singletonMap("user", user);
        if (emailService.sendEmail(templateName, model, "email.subject.test_mail", new String[] { toAddress }, null,
                locale)) {
            // The event's date comes from DateTimeService rather than the system clock directly.
            eventService.createEvent(dateTimeService.getCurrentDate(), user, "event.subject.user.test.mail.sent",
                    templateName, Event.Source.PORTAL, Event.Scope.USER, Event.Category.ACCOUNT,
                    Event.Severity.INFORMATION, false);
        }
    }
}
