package com.vmops.internal.service;

import java.io.File;
import java.util.List;
import java.util.Map;

import com.vmops.model.SentEmail;
import com.vmops.model.User;

/**
 * Mail to users and staff. Bodies are Velocity templates stored in the database, rendered with
 * the caller's model plus the portal's baseUrl and imageURL. A mail that cannot be delivered is
 * logged, not thrown, so that the work that sent it goes on; when recording is on, every mail
 * sent out is kept as a SentEmail.
 */
public interface EmailService {

    /** The locale in which support mails are written. */
    String DEFAULT_LOCALE = "en_US";

    /** The platform's own mail templates, by template name. */
    enum EmailTemplate {
        /**
         * A value's name in lower case makes its subject key: RESET_PASSWORD gives
         * "email.subject.reset_password". Renaming one changes both the template and the key.
         */
        RESET_PASSWORD, VERIFY_EMAIL, WELCOME_EMAIL, JOB_FAILED, ACCOUNT_ACTIVATE
    }

    /** Keeps a copy of an outgoing mail, when recording of outgoing mail is on. */
    void storeEmail(String from, String to, String cc, String bcc, String subject, String body);

    /**
     * Finds only mails kept while recording was on; the subject must match as stored.
     */
    List<SentEmail> locateSentEmailBySubject(String subject);

    /**
     * Finds only mails kept while recording was on, by their to address.
     */
    List<SentEmail> locateSentEmailByToEmailAddress(String toAddress);

    /**
     * Every kept mail; the list grows with all recorded mail.
     */
    List<SentEmail> locateAllSentEmail();

    /**
     * The template of this name and locale rendered with the model, or null when the template is
     * missing or has no text.
     */
    String renderTemplate(String templateName, Map<String, Object> model, String locale);

    /**
     * Mails the template to the user from the outbound address. The subject is the model's
     * "subject", or else the message "email.subject." + the template name in lower case.
     *
     * @throws com.vmops.service.exceptions.EmailDeliveryException when the template has no text
     */
    void sendSupportEmail(EmailTemplate template, Map<String, Object> model, User user);

    /** As sendSupportEmail to a user, to the given addresses and copies. */
    void sendSupportEmail(EmailTemplate template, Map<String, Object> model, String[] to, String[] cc);

    /**
     * Mails the named template from the help desk. The subject is a message key, or the subject
     * itself when no message has that key. A template that is missing or has no text sends
     * nothing.
     */
    void sendEmail(String templateName, Map<String, Object> model, String subject, String[] to, String[] cc);

    /**
     * As sendEmail, with the template in the given locale.
     *
     * @return whether a mail was sent out
     */
    boolean sendEmail(String templateName, Map<String, Object> model, String subject, String[] to, String[] cc,
            String locale);

    /**
     * Mails the template with the file attached, from the outbound address. The text is given to
     * the template as "text".
     *
     * @throws com.vmops.service.exceptions.EmailDeliveryException when the template has no text
     */
    void sendSupportEmailAttachment(EmailTemplate template, Map<String, Object> model, String to, String subject,
            String text, File attachment);
}
