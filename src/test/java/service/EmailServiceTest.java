/*
 * Integration tests for the email service and email template service, run against a Spring test
 * context and the base class's in-memory SMTP capture (Wiser). Most tests turn the outgoing-email
 * recording setting on or off through ConfigurationService before sending, then read results back
 * from the SentEmail store or from the captured Wiser messages. Template tests create, edit or
 * blank out rows through EmailTemplatesDAO and then check what the services return or send. A
 * single test commits its change with @Rollback(false), so the alreadyRun flag makes the @After
 * hook undo it.
 */
package service;

import com.vmops.internal.service.EmailService;
import com.vmops.internal.service.EventService;
import com.vmops.model.EmailTemplates;
import com.vmops.model.Event;
import com.vmops.model.SentEmail;
import com.vmops.model.User;
import com.vmops.persistence.EmailTemplatesDAO;
import com.vmops.persistence.EventDAO;
import com.vmops.portal.config.Configuration;
import com.vmops.portal.config.EmailAlias;
import com.vmops.service.ConfigurationService;
import com.vmops.service.EmailTemplateService;
import com.vmops.service.exceptions.EmailDeliveryException;

import common.ServiceTestsBase;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Resource;
import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;

import org.apache.commons.lang.LocaleUtils;
import org.hamcrest.CoreMatchers;
import org.junit.After;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.matchers.JUnitMatchers;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.test.annotation.Rollback;
import org.subethamail.wiser.WiserMessage;

/**
 * The Runnable run() below can be handed to threads that send repeated verification emails.
 */
public class EmailServiceTest extends ServiceTestsBase implements Runnable {

    @Autowired
    EmailService service;

    @Autowired
    EmailTemplateService emailTemplateService;

    @Autowired
    EmailTemplatesDAO emailtemplateDAO;

    @Autowired
    EventDAO eventDAO;

    @Autowired
    EventService eventService;

    @Autowired
    Configuration config;

    @Resource(name = "messageSource")
    MessageSource messageSource;

    @Autowired
    ConfigurationService configurationService;

    /**
     * Set only by testNoRollback. It tells cleanup() that template 1 was changed and committed,
     * and so must be restored.
     */
    Boolean alreadyRun = false;

    @BeforeClass
    public static void initMail() {
        // The mail capture set up here is read by every test that inspects wiser.getMessages().
        setupMail();
    }

    @Override
    @After
    public void cleanup() {
        // The base cleanup runs first. The restore below then runs only after the test that
        // committed its change, and the flag is reset so later tests skip it.
        super.cleanup();
        if (alreadyRun) {
            cleanUpEmailStoreConfig();
            alreadyRun = false;
        }
    }

    @Test
    public void testSentEmailWithStorageOn () {
        // The setting is looked up by its enum name with each underscore turned into a dot, so a
        // name like a_b_c is looked up as a.b.c. Setting it to "true" makes storeEmail persist
        // records.
        com.vmops.model.Configuration conf = configurationService.locateConfigurationByName(Configuration.Names.com_citrix_cpbm_portal_settings_record_outgoing_email.toString().replace('_', '.'));
        conf.setValue("true");
        configurationService.update(conf);

        service.storeEmail("from@xyz.com", "to@xyz.com", "cc@xyz.com", "bcc@xyz.com", "subject", "This is email");
        List<SentEmail> sentEmailList =  service.locateSentEmailBySubject("subject");
        // Exactly one record is expected, so the store must be empty when this test starts.
        Assert.assertEquals(1l, sentEmailList.size());
        Assert.assertEquals("from@xyz.com", sentEmailList.get(0).getFromAddress());
        Assert.assertEquals("to@xyz.com", sentEmailList.get(0).getToAddress());

        service.storeEmail("from1@xyz.com", "to@xyz.com", "cc1@xyz.com", "bcc@xyz.com", "subject", "This is email");
        // Both stored emails share this to-address, so the count is 2 even though their from and
        // cc values differ.
        sentEmailList =  service.locateSentEmailByToEmailAddress("to@xyz.com");
        Assert.assertEquals(2l, sentEmailList.size());
        System.err.println(sentEmailList.get(0));
        System.err.println(sentEmailList.get(1));

        service.storeEmail("from1@xyz.com", "to@xyz.com", "cc1@xyz.com", "bcc@xyz.com", "subject", "This is email");
        // With three storeEmail calls and recording on, the count grows 1, 2, 3 across the three
        // lookups.
        sentEmailList =  service.locateAllSentEmail();
        Assert.assertEquals(3l, sentEmailList.size());

    }

    @Test
    public void testSentEmailWithStorageOff () {
        // This is the same setting as above, set to "false". Each lookup below must then find
        // nothing, whether by subject, by to-address or across all records.
        com.vmops.model.Configuration conf = configurationService.locateConfigurationByName(Configuration.Names.com_citrix_cpbm_portal_settings_record_outgoing_email.toString().replace('_', '.'));
        conf.setValue("false");
        configurationService.update(conf);

        service.storeEmail("from@xyz.com", "to@xyz.com", "cc@xyz.com", "bcc@xyz.com", "subject", "This is email");
        List<SentEmail> sentEmailList =  service.locateSentEmailBySubject("subject");
        Assert.assertEquals(0l, sentEmailList.size());

        service.storeEmail("from1@xyz.com", "to@xyz.com", "cc1@xyz.com", "bcc@xyz.com", "subject", "This is email");
        sentEmailList =  service.locateSentEmailByToEmailAddress("to@xyz.com");
        Assert.assertEquals(0l, sentEmailList.size());

        service.storeEmail("from1@xyz.com", "to@xyz.com", "cc1@xyz.com", "bcc@xyz.com", "subject", "This is email");
        sentEmailList =  service.locateAllSentEmail();
        Assert.assertEquals(0l, sentEmailList.size());
    }

    @Test
    public void testSendResetPassword() throws Exception {
        // Recording is turned on so that validateSentEmail's final check can find exactly one
        // stored email.
        com.vmops.model.Configuration conf = configurationService.locateConfigurationByName(Configuration.Names.com_citrix_cpbm_portal_settings_record_outgoing_email.toString().replace('_', '.'));
        conf.setValue("true");
        configurationService.update(conf);
        User user = userDAO.find(2l);
        Map<String, Object> model = new HashMap<String, Object>();
        model.put("user", user);
        model.put("resetPasswordLink", "RESET_LINK_MARKER");
        // The expected subject comes from the message key email.subject plus the lowercased
        // template name, for example email.subject.reset_password. The null args and locale use
        // the source's default message.
        String subject = messageSource.getMessage("email.subject."
                + EmailService.EmailTemplate.RESET_PASSWORD.name().toLowerCase(), null, null);
        service.sendSupportEmail(EmailService.EmailTemplate.RESET_PASSWORD, model, user);

        // The sender must be the OUTBOUND alias. The body must contain the marker placed in the
        // model, which shows the reset link was put into the template.
        validateSentEmail(config.getEmailAlias(EmailAlias.OUTBOUND), user.getEmail(),
                subject, "RESET_LINK_MARKER");
    }

    @Test
    public void testSendVerifyEmail() throws Exception {
        com.vmops.model.Configuration conf = configurationService.locateConfigurationByName(Configuration.Names.com_citrix_cpbm_portal_settings_record_outgoing_email.toString().replace('_', '.'));
        conf.setValue("true");
        configurationService.update(conf);
        User user = userDAO.find(2l);
        Map<String, Object> model = new HashMap<String, Object>();
        model.put("user", user);
        model.put("verifyEmailLink", "VERIFY_LINK_MARKER");
        String subject = messageSource.getMessage("email.subject."
                + EmailService.EmailTemplate.VERIFY_EMAIL.name().toLowerCase(), null, null);
        service.sendSupportEmail(EmailService.EmailTemplate.VERIFY_EMAIL, model, user);
        // As with the reset test, this checks the OUTBOUND sender, the user's address, the
        // message-source subject and the verify-link marker. It also checks that exactly one email
        // was recorded.
        validateSentEmail(config.getEmailAlias(EmailAlias.OUTBOUND), user.getEmail(),
                subject, "VERIFY_LINK_MARKER");
    }

    @Test
    public void testInitializeTemplateSynchronization(){
        // Two threads are started and both are joined. Only an interrupt while waiting fails the
        // test, and it reports the exception message.
        Thread t1 = new Thread();
        Thread t2 = new Thread();
        t1.start();
        t2.start();
        try {
            t1.join();
            t2.join();
        } catch (InterruptedException e) {
            Assert.fail("Exception Occured :"+e.getMessage());
        }
    }

    @Test
    public void testgetEmailTemplateAsString() throws Exception {
        Map<String, Object> model = new HashMap<String, Object>();
        String Text = "";
        // An empty model is passed, so the test only checks that a result comes back for the en_US
        // WELCOME_EMAIL template.
        Text = emailTemplateService.getEmailTemplateAsStringByLocale(EmailService.EmailTemplate.WELCOME_EMAIL.name(),model,"en_US" );
        Assert.assertNotNull(Text);
    }

    @Test
    public void testupdateTemplate(){
        String templateText = "TEST";
        EmailTemplates emailTemplate = emailTemplateService.getEmailTemplateByLocale(EmailService.EmailTemplate.WELCOME_EMAIL.name(), "en_US");
        emailTemplate.setTemplateText(templateText);
        // The locale is given twice: once as a Locale built from "en_US" and once as the raw
        // string.
        emailTemplateService.updateTemplate(emailTemplate.getTemplateName(), emailTemplate.getTemplateText(), LocaleUtils.toLocale("en_US"),"en_US");
        // This first assertion only checks the in-memory object that was set two lines earlier.
        // The reload below is what checks that the update was stored.
        Assert.assertEquals(templateText, emailTemplate.getTemplateText());
        emailTemplate = emailTemplateService.getEmailTemplateByLocale(EmailService.EmailTemplate.WELCOME_EMAIL.name(), "en_US");
        Assert.assertEquals(emailTemplate.getTemplateText(),templateText);
    }

    @Test
    public void testgetTemplate() throws Exception {
        // The object built here is used only to supply the template name. The lookup reads the
        // stored en_US text, not "TEST".
        EmailTemplates emailTemplate = new EmailTemplates();
        emailTemplate.setTemplateName(EmailService.EmailTemplate.WELCOME_EMAIL.name());
        emailTemplate.setTemplateText("TEST");
        String templateText = emailTemplateService.getEmailTemplateByLocale(emailTemplate.getTemplateName(),"en_US").getTemplateText();
        Assert.assertNotNull(templateText);
    }

    @Test
    public void testgetAllTemplates(){
        // Each of the filter values "ALL", "1" and "2" is passed with the same two numeric
        // arguments. Every call must return a non-empty list.
        List<EmailTemplates> list = emailTemplateService.getAllTemplatesByLocale("ALL",1,1,"en_US");
        Assert.assertNotNull(list);
        Assert.assertTrue(list.size() > 0);
        list = emailTemplateService.getAllTemplatesByLocale("1",1,1,"en_US");
        Assert.assertNotNull(list);
        Assert.assertTrue(list.size() > 0);
        list = emailTemplateService.getAllTemplatesByLocale("2",1,1,"en_US");
        Assert.assertNotNull(list);
        Assert.assertTrue(list.size() > 0);
    }

    /**
     * Every captured message must match the sender, receiver, subject and content marker. Then
     * exactly one SentEmail must exist, so the caller must turn recording on and send exactly one
     * email.
     */
    private void validateSentEmail(String senderEmail, String receiverEmail,
            String subject, String contentMatchString)
            throws MessagingException, IOException {
        for (WiserMessage message : wiser.getMessages()) {
            MimeMessage msg = message.getMimeMessage();
            Assert.assertEquals(senderEmail, message.getEnvelopeSender());
            Assert.assertEquals(receiverEmail, message.getEnvelopeReceiver());
            Assert.assertEquals(subject, msg.getSubject());
            Assert.assertThat((String)msg.getContent(), JUnitMatchers.containsString(contentMatchString));
        }
        List<SentEmail> sentEmailList =  service.locateAllSentEmail();
        Assert.assertEquals(1l, sentEmailList.size());
    }

    @Override
    public void run() {
        Long currenttime = new Date().getTime();
        // The loop keeps sending until 10000 ms of wall-clock time have passed since the start,
        // that is, ten seconds. The number of emails depends on how fast each send is.
        while (new Date().getTime() - currenttime < 10000l) {
            User user = userDAO.find(2l);
            Map<String, Object> model = new HashMap<String, Object>();
            model.put("user", user);
            model.put("verifyEmailLink", "VERIFY_LINK_MARKER");

            service.sendSupportEmail(EmailService.EmailTemplate.VERIFY_EMAIL, model, user);
        }
    }

    @Test
    public void testSendEMail() throws MessagingException, IOException {
        User user = userDAO.find(2l);
        Map<String, Object> model = new HashMap<String, Object>();
        model.put("user", user);
        model.put("verifyEmailLink", "VERIFY_LINK_MARKER");
        // The subject is built the same way as in the verify-email test. sendEmail itself is given
        // the literal key email.subject.verify_email, so both must resolve to the same text.
        String subject = messageSource.getMessage("email.subject"
                + "." + EmailService.EmailTemplate.VERIFY_EMAIL.name().toLowerCase(), null, null);
        service.sendEmail("VERIFY_EMAIL", model , "email.subject.verify_email", (new String[] {user.getEmail()}), null);

        for (WiserMessage message : wiser.getMessages()) {
            MimeMessage msg = message.getMimeMessage();
            // Unlike sendSupportEmail in the tests above, sendEmail is expected to use the
            // HELP_DESK alias as the envelope sender.
            Assert.assertEquals(config.getEmailAlias(EmailAlias.HELP_DESK), message.getEnvelopeSender());
            Assert.assertEquals(user.getEmail(), message.getEnvelopeReceiver());
            Assert.assertEquals(msg.getSubject(), subject);
            logger.debug(msg.getContent());
            Assert.assertThat((String)msg.getContent(), JUnitMatchers.containsString("VERIFY_LINK_MARKER"));
            // The ${baseUrl} and ${imageURL} placeholders must not appear in the body, which shows
            // they were substituted during rendering.
            Assert.assertThat((String)msg.getContent(), CoreMatchers.not(JUnitMatchers.containsString("${baseUrl}")));
            Assert.assertThat((String)msg.getContent(), CoreMatchers.not(JUnitMatchers.containsString("${imageURL}")));
        }
    }

    @Test
    public void testSendSupportEmailWithCustomSubject() throws MessagingException, IOException {
        Map<String, Object> model = new HashMap<String, Object>();
        String job = "subscriptionValidationJob";
        // The job's display name comes from the key batch.jobName.<job>. It is then passed as
        // argument {0} to the job_failed subject key.
        String jobName = messageSource.getMessage("batch.jobName." + job, null, null);
        String[] args = {jobName};
        String subject = messageSource.getMessage("email.subject.job_failed", args, null);
        model.put("subject", subject);
        model.put("jobName", jobName);
        EmailService.EmailTemplate template = EmailService.EmailTemplate.JOB_FAILED;
        // The recipient is the admin address read from configuration. The test expects the subject
        // put in the model to reach the message unchanged.
        service.sendSupportEmail(template , model, new String[] { config
                .getValue(Configuration.Names.com_citrix_cpbm_portal_addressbook_adminEmail)}, null);
        for (WiserMessage message : wiser.getMessages()) {
            MimeMessage msg = message.getMimeMessage();
            Assert.assertEquals(msg.getSubject(), subject);
            logger.debug(msg.getContent());
        }
    }

    @Test
    public void testCustomEmailTemplateCreation() {
        // Each of these three custom-template tests counts rows before and after saving one new
        // template, and expects exactly one more.
        int beforeCount = emailtemplateDAO.count();
        EmailTemplates emailTemplate = new EmailTemplates();
        emailTemplate.setLocale("EN_US");
        emailTemplate.setTemplateName("CUSTOM_EMAIL_TEMPLATE");
        emailTemplate.setTemplateNameLocale("CUSTOM_EMAIL_TEMPLATE_EN");
        emailTemplate.setLastUpdatedAt(new Date());
        emailTemplate.setTemplateText("Email Template Text");
        emailTemplate.setCategory(EmailTemplates.Category.EMAILS);
        emailtemplateDAO.save(emailTemplate);
        int afterCount = emailtemplateDAO.count();
        Assert.assertEquals(beforeCount + 1, afterCount);
    }

    @Test
    public void testCustomEmailTemplateEdit() {
        int beforeCount = emailtemplateDAO.count();
        EmailTemplates emailTemplate = new EmailTemplates();
        emailTemplate.setLocale("EN_US");
        emailTemplate.setTemplateName("CUSTOM_EMAIL_TEMPLATE");
        emailTemplate.setTemplateNameLocale("CUSTOM_EMAIL_TEMPLATE_EN");
        emailTemplate.setLastUpdatedAt(new Date());
        emailTemplate.setTemplateText("Email Template Text");
        emailTemplate.setCategory(EmailTemplates.Category.EMAILS);
        emailtemplateDAO.save(emailTemplate);
        int afterCount = emailtemplateDAO.count();
        Assert.assertEquals(beforeCount + 1, afterCount);
        // The row was saved with locale "EN_US", but the update passes Locale.ENGLISH and "EN".
        // The lookup below uses Locale.ENGLISH.toString(), which is "en", and expects the edited
        // text " Edited" appended to the original.
        emailTemplateService.updateTemplate(emailTemplate.getTemplateName(), emailTemplate.getTemplateText() + " Edited", Locale.ENGLISH, "EN");
        EmailTemplates emailtemplateEdited = emailtemplateDAO.findTemplateNameByLocale(emailTemplate.getTemplateName(), Locale.ENGLISH.toString());
        Assert.assertEquals("Email Template Text Edited", emailtemplateEdited.getTemplateText());
    }

    @Test
    public void testCustomEmailTemplateSendTestMail() {
        int beforeCount = emailtemplateDAO.count();
        EmailTemplates emailTemplate = new EmailTemplates();
        emailTemplate.setLocale("EN_US");
        emailTemplate.setTemplateName("CUSTOM_EMAIL_TEMPLATE");
        emailTemplate.setTemplateNameLocale("CUSTOM_EMAIL_TEMPLATE_EN");
        emailTemplate.setLastUpdatedAt(new Date());
        emailTemplate.setTemplateText("Email Template Text");
        emailTemplate.setCategory(EmailTemplates.Category.EMAILS);
        emailtemplateDAO.save(emailTemplate);
        int afterCount = emailtemplateDAO.count();
        Assert.assertEquals(beforeCount + 1, afterCount);

        int beforeEventsCount = eventDAO.count();
        // Sending a test email must record exactly one event. Listing the root user's events with
        // arguments 1 and 10 must then return just that event, with the message key and the
        // template name as its arguments.
        emailTemplateService.sendTestEmail(emailTemplate.getTemplateName(), "test@test.com", getRootUser(), Locale.ENGLISH.toString());
        int afterEventCount = eventDAO.count();
        Assert.assertEquals(beforeEventsCount + 1, afterEventCount);
        List<Event> eventList = eventService.getEvents(getRootUser(), 1, 10);
        Assert.assertEquals(1l, eventList.size());
        Event generatedEvent = eventList.get(0);
        Assert.assertEquals("event.subject.user.test.mail.sent", generatedEvent.getMessage());
        Assert.assertEquals(emailTemplate.getTemplateName(), generatedEvent.getMessageArguments());
    }

    @Test
    public void testSendSupportEmailAttachment() throws IOException {
        Map<String, Object> model = new HashMap<String, Object>();
        // An empty file is created in the working directory, attached, and deleted after the test
        // checks that exactly one message was captured.
        File file = new File("Somedummyfile.txt");
        file.createNewFile();
        service.sendSupportEmailAttachment(EmailService.EmailTemplate.ACCOUNT_ACTIVATE, model, "test@example.com", "Some dummy test", "Some dummy text", file);
        Assert.assertEquals(1l, wiser.getMessages().size());
        file.delete();
    }

    @Test
    public void testContentTemplates() {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("category", EmailTemplates.Category.CONTENTS);
        // The expected size is counted directly with a query over CONTENTS templates in en_US. The
        // service call with filter "4" and zero numeric arguments must return the same number of
        // rows.
        long count = emailtemplateDAO.findCountByQuery("select count (*) from EmailTemplates where category = :category and locale = 'en_US'", params);

        List<EmailTemplates> list = emailTemplateService.getAllTemplatesByLocale("4", 0, 0,"en_US");
        Assert.assertNotNull(list);
        Assert.assertEquals(count, list.size());
    }

    @Test
    public void testEmptyEmailTemplate() {
        EmailTemplates emailTemplate = emailtemplateDAO.find(1l);
        Map<String, Object> model = new HashMap<String, Object>();
        model.put("user", getRootUser());
        // Template 1 with its stored text must produce exactly one message. Each step below clears
        // the capture so that its count covers only its own send.
        service.sendEmail(emailTemplate.getTemplateName(), model , "dummy subject", (new String[] {getRootUser().getEmail()}), new String[0]);
        Assert.assertEquals(1l, wiser.getMessages().size());
        wiser.getMessages().clear();

        // A null text saved to the row must lead to no message being sent through sendTestEmail.
        emailTemplate.setTemplateText(null);
        emailtemplateDAO.save(emailTemplate);
        emailTemplateService.sendTestEmail(emailTemplate.getTemplateName(), "test@test.com", getRootUser(), Locale.ENGLISH.toString());
        Assert.assertEquals(0l, wiser.getMessages().size());
        wiser.getMessages().clear();

        // An empty text must also lead to no message, this time through sendEmail.
        emailTemplate.setTemplateText("");
        emailtemplateDAO.save(emailTemplate);
        service.sendEmail(emailTemplate.getTemplateName(), model , "dummy subject", (new String[] {getRootUser().getEmail()}), new String[0]);
        Assert.assertEquals(0l, wiser.getMessages().size());
        wiser.getMessages().clear();

        // After the row is deleted, sending by its old name must still leave zero captured
        // messages.
        emailtemplateDAO.delete(emailTemplate);
        service.sendEmail(emailTemplate.getTemplateName(), model , "dummy subject", (new String[] {getRootUser().getEmail()}), new String[0]);
        Assert.assertEquals(0l, wiser.getMessages().size());
    }

    @Test
    @Rollback(false)
    public void testNoRollback(){
        Map<String, Object> model = new HashMap<String, Object>();
        EmailTemplates emailTemplate = emailtemplateDAO.find(1L);
        emailTemplate.setTemplateNameLocale("dummyTemplateLocale");
        emailtemplateDAO.merge(emailTemplate);
        alreadyRun = true;
        Boolean exceptionHappened = false;
        try {
            // With the changed name-locale and an empty model, sending WELCOME_EMAIL must throw
            // EmailDeliveryException. No other exception type is caught here.
            service.sendSupportEmail(EmailService.EmailTemplate.WELCOME_EMAIL, model, getRootUser());
        } catch (EmailDeliveryException ex) {
            exceptionHappened = true;
        }
        Assert.assertEquals(exceptionHappened, Boolean.TRUE);
    }

   @Rollback(false)
   public void cleanUpEmailStoreConfig(){
        EmailTemplates emailTemplate = emailtemplateDAO.find(1l);
        Assert.assertTrue("dummyTemplateLocale".equals(emailTemplate.getTemplateNameLocale()));
        emailTemplate.setTemplateNameLocale("WELCOME_EMAIL_EN");
        emailtemplateDAO.merge(emailTemplate);
    }
}
