/*
 * Round-trips each event payload type through the injected OXM marshaller into an empty DOM
 * document and back. Each test then checks that the unmarshalled object has the same class, equals
 * the original, has the same hash code, and matches it on the payload's identifying getters. Every
 * test repeats that marshal-then-unmarshal sequence on a fresh document from the shared static
 * builder. Some tests first build a tenant with an owner, or save a business transaction, so the
 * payload carries values taken from those objects.
 */
package event;

import com.citrix.cpbm.core.workflow.event.TriggerTransaction;
import com.citrix.cpbm.core.workflow.model.PaymentInfoChangeTransaction;
import com.citrix.cpbm.core.workflow.service.BusinessTransactionService;
import com.vmops.event.AccountActivationRequestEvent;
import com.vmops.event.CloudServiceActivation;
import com.vmops.event.DeviceFraudDetectionEvent;
import com.vmops.event.EmailTemplateEvent;
import com.vmops.event.EmailVerified;
import com.vmops.event.InvoiceEmail;
import com.vmops.event.PasswordResetRequest;
import com.vmops.event.PaymentInfoChangeEvent;
import com.vmops.event.PendingChangeRejected;
import com.vmops.event.SendReport;
import com.vmops.event.TenantActivation;
import com.vmops.event.TenantCreation;
import com.vmops.event.TrialExpiryWarning;
import com.vmops.event.TrialSuspended;
import com.vmops.event.UserCreation;
import com.vmops.event.VerifyEmailRequest;
import com.vmops.internal.service.EmailService;
import com.vmops.model.DeviceFraudDetectionAudit;
import com.vmops.model.Tenant;
import com.vmops.model.TrialAccount;
import com.vmops.utils.URL;

import common.ServiceTestsBase;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

import javax.annotation.Resource;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;

import junit.framework.Assert;

import org.apache.log4j.Logger;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.oxm.Marshaller;
import org.springframework.oxm.Unmarshaller;
import org.springframework.test.context.ContextConfiguration;

/**
 * inheritLocations keeps the base class's context files and adds the event test configuration on
 * top of them.
 */
@ContextConfiguration(inheritLocations = true,locations = { "classpath:/applicationContext-testevent.xml"})
public class MessageConversionTest extends ServiceTestsBase {
	// Used only by the static initializer below to report a parser setup failure.
	private static Logger  logger= Logger.getLogger(MessageConversionTest.class);
	
    // The same bean named marshaller is injected under both interfaces, so one object writes and
    // reads the XML and the mapping is identical in each direction.
    @Resource(name="marshaller")
    Marshaller marshaller;
    
    @Resource(name="marshaller")
    Unmarshaller unmarshaller;
    
    // Used only by the payment info test, to save the transaction whose id the event carries.
    @Autowired
    BusinessTransactionService businessTransactionService ;

    // One DocumentBuilder is shared by all tests; each test asks it for a new empty Document, so
    // results from different tests never mix.
    static DocumentBuilder builder;
    static {
        try {
            builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
        } catch (Exception ex) {
        	logger.error("Error found...",ex);
        }
    }

    @Test
    public void testPasswordReset() throws Exception {

        PasswordResetRequest expected = new PasswordResetRequest("testuser");
        DOMResult result = new DOMResult(builder.newDocument());
        // The marshaller writes the payload under the empty Document held by the DOMResult, and
        // getNode below hands that same Document to the unmarshaller.
        marshaller.marshal(expected, result);
        
        // The unmarshaller picks the class from the XML alone, so the instanceof check confirms
        // the type mapping survived the round trip.
        Object found = unmarshaller.unmarshal(new DOMSource(result.getNode()));

        Assert.assertTrue(found instanceof PasswordResetRequest);
        // Both equality and hash code are checked: equals uses the payload's own equals, and
        // matching hash codes confirm that equal objects still hash alike, as hash-based
        // collections require.
        Assert.assertEquals(expected,found);
        Assert.assertEquals(expected.hashCode(),found.hashCode());
        // The username is compared directly, so a failure points at the field that did not
        // survive.
        Assert.assertEquals(expected.getUsername(),
        ((PasswordResetRequest) found).getUsername());
    }
    
    @Test
    public void testUserCreation() throws Exception {

        UserCreation expected = new UserCreation("testuser");
        DOMResult result = new DOMResult(builder.newDocument());
        marshaller.marshal(expected, result);

        
        // Same round trip as the password reset test, applied to UserCreation; only the payload
        // class and getter differ.
        Object found = unmarshaller.unmarshal(new DOMSource(result.getNode()));

        Assert.assertTrue(found instanceof UserCreation);
        Assert.assertEquals(expected,found);
        Assert.assertEquals(expected.hashCode(),found.hashCode());
        Assert.assertEquals(expected.getUsername(),
        ((UserCreation) found).getUsername());
    }
    
    @Test
    public void testVerifyEmailRequest() throws Exception {

        VerifyEmailRequest expected = new VerifyEmailRequest("testuser");
        DOMResult result = new DOMResult(builder.newDocument());
        marshaller.marshal(expected, result);
        
        Object found = unmarshaller.unmarshal(new DOMSource(result.getNode()));

        Assert.assertTrue(found instanceof VerifyEmailRequest);
        Assert.assertEquals(expected,found);
        Assert.assertEquals(expected.hashCode(),found.hashCode());
        Assert.assertEquals(expected.getUsername(),
        ((VerifyEmailRequest) found).getUsername());
    }

    @Test
    public void testTenantCreation() throws Exception {

        // TenantCreation and TenantActivation are checked on getAccountId rather than on a
        // username.
        TenantCreation expected = new TenantCreation("testtenant");
        DOMResult result = new DOMResult(builder.newDocument());
        marshaller.marshal(expected, result);
       
        Object found = unmarshaller.unmarshal(new DOMSource(result.getNode()));

        Assert.assertTrue(found instanceof TenantCreation);
        Assert.assertEquals(expected,found);
        Assert.assertEquals(expected.hashCode(),found.hashCode());
        Assert.assertEquals(expected.getAccountId(),
        ((TenantCreation) found).getAccountId());
    }

    @Test
    public void testTenantActivation() throws Exception {

        TenantActivation expected = new TenantActivation("testuser");
        DOMResult result = new DOMResult(builder.newDocument());
        marshaller.marshal(expected, result);
        Object found = unmarshaller.unmarshal(new DOMSource(result.getNode()));

        Assert.assertTrue(found instanceof TenantActivation);
        Assert.assertEquals(expected,found);
        Assert.assertEquals(expected.hashCode(),found.hashCode());
        Assert.assertEquals(expected.getAccountId(),
        ((TenantActivation) found).getAccountId());
    }
     
    @Test
    public void testAccountActivationRequest() throws Exception {

        // The tenant built by the base class helper supplies the account id and owner username
        // that the event carries.
        Tenant tenant = createTenantWithOwner();
        AccountActivationRequestEvent expected = new AccountActivationRequestEvent(tenant.getAccountId(), tenant.getOwner().getUsername());
        DOMResult result = new DOMResult(builder.newDocument());
        marshaller.marshal(expected, result);
        Object found = unmarshaller.unmarshal(new DOMSource(result.getNode()));

        Assert.assertTrue(found instanceof AccountActivationRequestEvent);
        Assert.assertEquals(expected,found);
        Assert.assertEquals(expected.hashCode(),found.hashCode());
        Assert.assertEquals(expected.getAccountId(),
        ((AccountActivationRequestEvent) found).getAccountId());
    }

    @Test
    public void testPaymentInfoChangeEvent() throws Exception {

        Tenant tenant = createTenantWithOwner();
        PaymentInfoChangeTransaction transaction = new PaymentInfoChangeTransaction(tenant, "NEW PAYMENT INFO");
        // The transaction is saved and the returned instance reassigned, so the event below is
        // built from the id on the object the service handed back.
        transaction = (PaymentInfoChangeTransaction) businessTransactionService.save(transaction);
        // All four fields are compared one by one below, since each must survive the XML mapping
        // separately.
        PaymentInfoChangeEvent expected = new PaymentInfoChangeEvent(transaction.getId(), "userAgent", "referer", "127.0.0.1");
        DOMResult result = new DOMResult(builder.newDocument());
        marshaller.marshal(expected, result);
        Object found = unmarshaller.unmarshal(new DOMSource(result.getNode()));

        Assert.assertTrue(found instanceof PaymentInfoChangeEvent);
        Assert.assertEquals(expected,found);
        Assert.assertEquals(expected.hashCode(),found.hashCode());
        Assert.assertEquals(expected.getTransactionId(),
        ((PaymentInfoChangeEvent) found).getTransactionId());
        Assert.assertEquals(expected.getUserAgent(),
        ((PaymentInfoChangeEvent) found).getUserAgent());
        Assert.assertEquals(expected.getReferer(),
        ((PaymentInfoChangeEvent) found).getReferer());
        Assert.assertEquals(expected.getRemoteAddress(),
        ((PaymentInfoChangeEvent) found).getRemoteAddress());
    }
    
    @Test
    public void testDeviceFraudDetectionEvent() throws Exception {
    	Tenant tenant = createTenantWithOwner();
    	// The audit object is nested inside the event, so the final assertion also depends on
    	// DeviceFraudDetectionAudit comparing equal after unmarshalling.
    	DeviceFraudDetectionAudit fraudDetectionAudit =new DeviceFraudDetectionAudit(new Date(), "Test", "Test", "Test", 111, "Test", "Test", "Test", "TEst"); 
    	DeviceFraudDetectionEvent expected= new DeviceFraudDetectionEvent(fraudDetectionAudit, "Test", "test@example.com", "111111111", tenant.getOwner().getFirstName(), tenant.getOwner().getLastName());
    	DOMResult result = new DOMResult(builder.newDocument());
        marshaller.marshal(expected, result);
        Object found = unmarshaller.unmarshal(new DOMSource(result.getNode()));
        Assert.assertTrue(found instanceof DeviceFraudDetectionEvent);
        Assert.assertEquals(expected,found);
        Assert.assertEquals(expected.hashCode(),found.hashCode());
        Assert.assertEquals(expected.getFraudDetectionAudit(),
        ((DeviceFraudDetectionEvent) found).getFraudDetectionAudit());
    }
    
    @Test
    public void testEmailTemplateEvent() throws Exception {
    	// The template is passed as the enum constant's name string, so the round trip only has to
    	// preserve a plain string, checked through getRequestedTemplate.
    	EmailTemplateEvent expected= new EmailTemplateEvent(EmailService.EmailTemplate.ACCOUNT_ACTIVATE.name(), "test@example.com", "en_US");
    	DOMResult result = new DOMResult(builder.newDocument());
        marshaller.marshal(expected, result);
        Object found = unmarshaller.unmarshal(new DOMSource(result.getNode()));
        Assert.assertTrue(found instanceof EmailTemplateEvent);
        Assert.assertEquals(expected,found);
        Assert.assertEquals(expected.hashCode(),found.hashCode());
        Assert.assertEquals(expected.getEmailaddress(),
        ((EmailTemplateEvent) found).getEmailaddress());
        Assert.assertEquals(expected.getRequestedTemplate(),
        ((EmailTemplateEvent) found).getRequestedTemplate());
    }

    @Test
    public void testPendingChangeRejected() throws Exception {
    	Tenant tenant = createTenantWithOwner();
    	// Beyond equals, only the username and getChangedStateTo are compared field by field.
    	PendingChangeRejected expected= new PendingChangeRejected(tenant.getOwner().getUsername(), "Test", "Test", "Test");
     	DOMResult result = new DOMResult(builder.newDocument());
        marshaller.marshal(expected, result);
        Object found = unmarshaller.unmarshal(new DOMSource(result.getNode()));
        Assert.assertTrue(found instanceof PendingChangeRejected);
        Assert.assertEquals(expected,found);
        Assert.assertEquals(expected.hashCode(),found.hashCode());
        Assert.assertEquals(expected.getUsername(),
        ((PendingChangeRejected) found).getUsername());
        Assert.assertEquals(expected.getChangedStateTo(),
        ((PendingChangeRejected) found).getChangedStateTo());
    }
    
    @Test
    public void testSendReport() throws Exception {
    	// The URL object is rebuilt from XML, so the getReportImageURL comparison depends on the
    	// URL type's own equals.
    	SendReport  expected= new SendReport(getRootUser().getUsername(),new String[]{"",""}, "subject", new URL("host", 8080, "cpbm" , "/portal", true));
     	DOMResult result = new DOMResult(builder.newDocument());
        marshaller.marshal(expected, result);
        // Besides equals, the username, report image URL and subject are each compared
        // individually.
        Object found = unmarshaller.unmarshal(new DOMSource(result.getNode()));
        Assert.assertTrue(found instanceof SendReport);
        Assert.assertEquals(expected,found);
        Assert.assertEquals(expected.hashCode(),found.hashCode());
        Assert.assertEquals(expected.getUsername(),
        ((SendReport) found).getUsername());
        Assert.assertEquals(expected.getReportImageURL(),
        ((SendReport) found).getReportImageURL());
        Assert.assertEquals(expected.getSubject(),
        ((SendReport) found).getSubject());
    }

    @Test
    public void testTrialExpiryWarning() throws Exception {
    	Tenant tenant = createTenantWithOwner();
    	// The TrialAccount is built from the tenant and only its id is used; the event carries
    	// that id, compared below through getTrialAccountId.
    	TrialAccount trialAccount=new TrialAccount(tenant);
    	TrialExpiryWarning  expected= new TrialExpiryWarning(trialAccount.getId());
     	DOMResult result = new DOMResult(builder.newDocument());
        marshaller.marshal(expected, result);
        Object found = unmarshaller.unmarshal(new DOMSource(result.getNode()));
        Assert.assertTrue(found instanceof TrialExpiryWarning);
        Assert.assertEquals(expected,found);
        Assert.assertEquals(expected.hashCode(),found.hashCode());
        Assert.assertEquals(expected.getTrialAccountId(),
        ((TrialExpiryWarning) found).getTrialAccountId());
    }
    
    
    @Test
    public void testTrialSuspended() throws Exception {
    	Tenant tenant = createTenantWithOwner();
    	// Same setup as the expiry warning test, checking TrialSuspended instead.
    	TrialAccount trialAccount=new TrialAccount(tenant);
    	TrialSuspended  expected= new TrialSuspended(trialAccount.getId());
     	DOMResult result = new DOMResult(builder.newDocument());
        marshaller.marshal(expected, result);
        Object found = unmarshaller.unmarshal(new DOMSource(result.getNode()));
        Assert.assertTrue(found instanceof TrialSuspended);
        Assert.assertEquals(expected,found);
        Assert.assertEquals(expected.hashCode(),found.hashCode());
        Assert.assertEquals(expected.getTrialAccountId(),
        ((TrialSuspended) found).getTrialAccountId());
     
    }


   @Test
    public void testInvoiceEmail() throws Exception {
	   	// An empty user list and a File are included; constructing a File only records the path,
	   	// so nothing has to exist at that path for the payload to round-trip.
	   	InvoiceEmail  expected= new InvoiceEmail(new ArrayList<>(),"01/01/2012","01/02/2012",new File("/test"),"subject","username");
	   	DOMResult result = new DOMResult(builder.newDocument());
        marshaller.marshal(expected, result);
        Object found = unmarshaller.unmarshal(new DOMSource(result.getNode()));
        Assert.assertTrue(found instanceof InvoiceEmail);
        Assert.assertEquals(expected,found);
        Assert.assertEquals(expected.hashCode(),found.hashCode());
        // The list, file and both billing dates are each compared, so a mapping that drops any one
        // of them fails here.
        Assert.assertEquals(expected.getLstUser(),
        ((InvoiceEmail) found).getLstUser());
        Assert.assertEquals(expected.getInvoicePDF(),
        ((InvoiceEmail) found).getInvoicePDF());
        Assert.assertEquals(expected.getBillingStartDate(),
        ((InvoiceEmail) found).getBillingStartDate());
        Assert.assertEquals(expected.getBillingEndDate(),
        ((InvoiceEmail) found).getBillingEndDate());
    }
   
   @Test
   public void testTriggerTransaction() throws Exception {
	   // A literal id is used with no saved transaction behind it; only its round trip through
	   // getBusinessTransactionId is compared.
	   TriggerTransaction  expected= new TriggerTransaction(12L);
	   DOMResult result = new DOMResult(builder.newDocument());
       marshaller.marshal(expected, result);
       Object found = unmarshaller.unmarshal(new DOMSource(result.getNode()));
       Assert.assertTrue(found instanceof TriggerTransaction);
       Assert.assertEquals(expected,found);
       Assert.assertEquals(expected.hashCode(),found.hashCode());
       Assert.assertEquals(expected.getBusinessTransactionId(),
       ((TriggerTransaction) found).getBusinessTransactionId()); 
   }
   
   @Test
   public void testEmailVerifiedEvent() throws Exception {
	   // Likewise a literal user id, checked through getUserId.
	   EmailVerified  expected= new EmailVerified(1L);
	   DOMResult result = new DOMResult(builder.newDocument());
       marshaller.marshal(expected, result);
       Object found = unmarshaller.unmarshal(new DOMSource(result.getNode()));
       Assert.assertTrue(found instanceof EmailVerified);
       Assert.assertEquals(expected,found);
       Assert.assertEquals(expected.hashCode(),found.hashCode());
       Assert.assertEquals(expected.getUserId(),
       ((EmailVerified) found).getUserId()); 
   }
   
   @Test
   public void testCloudServiceActivationEvent() throws Exception {	   
	   // Two fixed identifier strings are used, and each is compared back through its own getter,
	   // so a swapped mapping of the two would fail.
	   CloudServiceActivation  expected= new CloudServiceActivation("003fa8ee-fba3-467f-a517-fd806dae8a80", "CF319413-5DD7-4040-81FE-E2B1BBCF57F6");
	   DOMResult result = new DOMResult(builder.newDocument());
       marshaller.marshal(expected, result);
       Object found = unmarshaller.unmarshal(new DOMSource(result.getNode()));
       Assert.assertTrue(found instanceof CloudServiceActivation);
       Assert.assertEquals(expected,found);
       Assert.assertEquals(expected.hashCode(),found.hashCode());
       Assert.assertEquals(expected.getCloudServiceInstanceUuid(),
       ((CloudServiceActivation) found).getCloudServiceInstanceUuid());
       Assert.assertEquals(expected.getAccountUuid(),
       ((CloudServiceActivation) found).getAccountUuid());
   }
}
