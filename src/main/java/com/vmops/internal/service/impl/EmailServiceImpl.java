/*
 * Renders mail bodies from Velocity templates stored per locale and sends them, each send first
 * recorded when the portal setting asks for it. Support mails come from the outbound alias with a
 * body in DEFAULT_LOCALE; template mails come from the help desk alias in the locale given. Every
 * sending method ends in send, which stores the mail before delivery is tried and only logs a
 * delivery failure.
 */
package com.vmops.internal.service.impl;

import java.io.File;
import java.io.StringWriter;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;
import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;

import org.apache.commons.lang.LocaleUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.mail.MailException;
import org.springframework.mail.javamail.JavaMailSender;
import org.springframework.mail.javamail.MimeMessageHelper;
import org.springframework.transaction.annotation.Transactional;

import com.vmops.internal.service.EmailService;
import com.vmops.model.EmailTemplates;
import com.vmops.model.SentEmail;
import com.vmops.model.User;
import com.vmops.persistence.EmailTemplatesDAO;
import com.vmops.persistence.SentEmailDAO;
import com.vmops.portal.config.Configuration;
import com.vmops.portal.config.EmailAlias;
import com.vmops.service.exceptions.EmailDeliveryException;

/**
 * Sends synchronously through the mail sender. An EmailDeliveryException leaves the caller's
 * transaction able to commit.
 */
@Transactional(noRollbackFor = EmailDeliveryException.class)
public class EmailServiceImpl implements EmailService {

    private static final Logger LOGGER = Logger.getLogger(EmailServiceImpl.class);

    @Autowired
    private JavaMailSender mailSender;

    @Autowired
    private VelocityEngine velocityEngine;

    @Autowired
    private EmailTemplatesDAO emailTemplatesDAO;

    @Autowired
    private SentEmailDAO sentEmailDAO;

    @Autowired
    private Configuration appConfiguration;

    @Resource(name = "messageSource")
    private MessageSource messageSource;

    @Override
    public void storeEmail(String from, String to, String cc, String bcc, String subject, String body) {
        // Read on each call; Boolean.parseBoolean gives false for null or anything but "true" in
        // any case, so a missing setting records nothing.
        String record = appConfiguration.getValue(Configuration.Names.com_citrix_cpbm_portal_settings_record_outgoing_email);
        if (Boolean.parseBoolean(record)) {
            sentEmailDAO.save(new SentEmail(from, to, cc, bcc, subject, body));
        }
    }

    @Override
    @Transactional(readOnly = true)
    public List<SentEmail> locateSentEmailBySubject(String subject) {
        return sentEmailDAO.findAll(Collections.<String, Object> singletonMap("subject", subject));
    }

    @Override
    @Transactional(readOnly = true)
    public List<SentEmail> locateSentEmailByToEmailAddress(String toAddress) {
        return sentEmailDAO.findAll(Collections.<String, Object> singletonMap("toAddress", toAddress));
    }

    @Override
    @Transactional(readOnly = true)
    public List<SentEmail> locateAllSentEmail() {
        return sentEmailDAO.findAll(null);
    }

    @Override
    @Transactional(readOnly = true)
    public String renderTemplate(String templateName, Map<String, Object> model, String locale) {
        EmailTemplates template = emailTemplatesDAO.findTemplateNameByLocale(templateName, locale);
        // A missing template or blank text gives null, which sendEmail treats as nothing to send
        // and supportBody as an EmailDeliveryException.
        if (template == null || StringUtils.isBlank(template.getTemplateText())) {
            return null;
        }
        // The model is copied because VelocityContext writes into the map it wraps, so the
        // defaults below never land in the caller's map.
        VelocityContext context = new VelocityContext(new HashMap<String, Object>(model));
        // baseUrl and imageURL come from the portal configuration only when the model lacks them,
        // so a caller can override either.
        putIfAbsent(context, "baseUrl", Configuration.Names.com_citrix_cpbm_portal_settings_baseUrl);
        putIfAbsent(context, "imageURL", Configuration.Names.com_citrix_cpbm_portal_settings_imageUrl);
        StringWriter writer = new StringWriter();
        // The template's name-locale serves as the log tag in Velocity's error messages.
        velocityEngine.evaluate(context, writer, template.getTemplateNameLocale(), template.getTemplateText());
        return writer.toString();
    }

    @Override
    public void sendSupportEmail(EmailTemplate template, Map<String, Object> model, User user) {
        sendSupportEmail(template, model, new String[] { user.getEmail() }, null);
    }

    @Override
    public void sendSupportEmail(EmailTemplate template, Map<String, Object> model, String[] to, String[] cc) {
        // The subject is worked out before the body, so a missing subject message fails before the
        // template is rendered.
        send(EmailAlias.OUTBOUND, to, cc, supportSubject(template, model), supportBody(template, model), null);
    }

    @Override
    public void sendEmail(String templateName, Map<String, Object> model, String subject, String[] to, String[] cc) {
        // DEFAULT_LOCALE is used and the boolean dropped, so this form shows a missing template
        // only through the log warning.
        sendEmail(templateName, model, subject, to, cc, DEFAULT_LOCALE);
    }

    @Override
    public boolean sendEmail(String templateName, Map<String, Object> model, String subject, String[] to,
            String[] cc, String locale) {
        String body = renderTemplate(templateName, model, locale);
        if (body == null) {
            LOGGER.warn("Mail template " + templateName + " has no text in " + locale + "; nothing sent");
            return false;
        }
        // The subject argument is a message key, and the key itself is the default, so a key with
        // no message becomes the subject as it stands; LocaleUtils.toLocale takes forms such as
        // "fr_FR" and throws IllegalArgumentException on others.
        String text = messageSource.getMessage(subject, null, subject, LocaleUtils.toLocale(locale));
        send(EmailAlias.HELP_DESK, to, cc, text, body, null);
        return true;
    }

    @Override
    public void sendSupportEmailAttachment(EmailTemplate template, Map<String, Object> model, String to,
            String subject, String text, File attachment) {
        // The copy lets "text" be added without touching the caller's map; a "text" entry already
        // in the model is overwritten.
        Map<String, Object> withText = new HashMap<String, Object>(model);
        withText.put("text", text);
        send(EmailAlias.OUTBOUND, new String[] { to }, null, subject, supportBody(template, withText), attachment);
    }

    private String supportBody(EmailTemplate template, Map<String, Object> model) {
        String body = renderTemplate(template.name(), model, DEFAULT_LOCALE);
        if (body == null) {
            throw new EmailDeliveryException("Mail template " + template.name() + " has no text in " + DEFAULT_LOCALE);
        }
        return body;
    }

    private String supportSubject(EmailTemplate template, Map<String, Object> model) {
        Object subject = model.get("subject");
        if (subject != null) {
            return subject.toString();
        }
        // The key is the enum name lower-cased, e.g. a constant SOME_NOTICE reads
        // email.subject.some_notice; there is no default message, so a missing key makes the
        // MessageSource throw.
        return messageSource.getMessage("email.subject." + template.name().toLowerCase(), null,
                LocaleUtils.toLocale(DEFAULT_LOCALE));
    }

    /** Records the mail, then hands it to the mail server; a failure there is only logged. */
    private void send(EmailAlias alias, String[] to, String[] cc, String subject, String body, File attachment) {
        String from = appConfiguration.getEmailAlias(alias);
        // Stored before delivery, so the record exists even when the server refuses the mail;
        // StringUtils.join of a null cc gives null.
        storeEmail(from, StringUtils.join(to, ","), StringUtils.join(cc, ","), null, subject, body);
        try {
            MimeMessage message = mailSender.createMimeMessage();
            // Multipart mode is turned on only with an attachment, which addAttachment needs; the
            // body is sent as HTML through setText(body, true).
            MimeMessageHelper helper = new MimeMessageHelper(message, attachment != null, "UTF-8");
            helper.setFrom(from);
            helper.setTo(to);
            if (cc != null && cc.length > 0) {
                helper.setCc(cc);
            }
            helper.setSubject(subject);
            helper.setText(body, true);
            if (attachment != null) {
                helper.addAttachment(attachment.getName(), attachment);
            }
            mailSender.send(message);
        } catch (MessagingException | MailException e) {
            LOGGER.error("Mail \"" + subject + "\" to " + StringUtils.join(to, ",") + " not delivered", e);
        }
    }

    private void putIfAbsent(VelocityContext context, String key, Configuration.Names setting) {
        if (!context.containsKey(key)) {
            context.put(key, appConfiguration.getValue(setting));
        }
    }
}
