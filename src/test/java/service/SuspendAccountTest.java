/*
 * Integration tests run a suspend-account job against the fixture tenant AA000020 and check the
 * state it leaves the tenant in and the event it publishes. init builds a new job before every
 * test and wires it by hand with the injected services. clean empties the recorded sent-email list
 * after each test. Most tests follow one order before calling process with the tenant's param:
 * push the payment alerts counter past the configured maximum, set the account type's auto-pay
 * flag, make the provisional statement's final charges non-negative, and move a stored statement's
 * billing period into the past through changeFieldValue. Each test then reloads the tenant and
 * asserts LOCKED or SUSPENDED, and usually a matching TenantLock or TenantSuspension event with
 * cause PAYMENT_FAILURE.
 */
package service;

import com.vmops.billing.job.service.impl.SuspendAccountJob;
import com.vmops.event.PortalEvent;
import com.vmops.event.TenantLock;
import com.vmops.event.TenantSuspension;
import com.vmops.internal.service.EmailService;
import com.vmops.model.AccountType;
import com.vmops.model.SentEmail;
import com.vmops.model.Tenant;
import com.vmops.model.TenantChange;
import com.vmops.model.billing.AccountStatement;
import com.vmops.persistence.billing.AccountStatementDAO;
import com.vmops.portal.config.Configuration;
import com.vmops.service.AccountTypeService;
import com.vmops.service.ConfigurationService;
import com.vmops.service.TenantService;
import com.vmops.service.billing.BillingAdminService;

import common.ServiceTestsBase;

import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.time.DateUtils;
import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * messageSource and eventListener are not declared in this class, so they come from
 * ServiceTestsBase; the job needs the first, and the assertions read published events from the
 * second.
 */
public class SuspendAccountTest extends ServiceTestsBase
{

    /**
     * Used both to save fixture changes before the job runs and to reload the tenant afterwards,
     * so assertions read what the service returns after the job, not the object edited before it.
     */
    @Autowired
    private TenantService                     tenantService;

    /**
     * Source of the maximum payment attempts value that every counter is built from, and also
     * handed to the job in init.
     */
    @Autowired
    private Configuration                     config;

    /**
     * Shared by the job and by clean, which empties the service's list of sent emails.
     */
    @Autowired
    private EmailService                      emailService;

    /**
     * Persists the auto-pay flag and grace period changes made on the tenant's account type.
     */
    @Autowired
    private AccountTypeService                accountTypeService;

    /**
     * Given to the job, and used by tests to get the tenant's provisional statement before its
     * charges are edited.
     */
    @Autowired
    private BillingAdminService               billingAdminService;

    /**
     * Not autowired: init creates a new instance with new before every test, so the container
     * injects nothing into it and every dependency is set by hand.
     */
    private SuspendAccountJob                 accountSuspension;

    /**
     * Writes stored settings, such as the outgoing email recording flag and the payment failure
     * thresholds, before the job runs.
     */
    @Autowired
    private ConfigurationService              configurationService;

    /**
     * Shared with the job; tests load fixture statements by id through it, and changeFieldValue
     * saves the edited statements through it.
     */
    @Autowired
    private AccountStatementDAO               accountStatementDAO;

    @Before
    public void init()
    {
        // A fresh job per test means no field set on it in one test carries into the next; all
        // setters run before any test body calls process.
        accountSuspension = new SuspendAccountJob();
        accountSuspension.setConfig(config);
        accountSuspension.setEmailService(emailService);
        accountSuspension.setTenantService(tenantService);
        accountSuspension.setMessageSource(messageSource);
        accountSuspension.setBillingAdminService(billingAdminService);
        accountSuspension.setAccountStatementDAO(accountStatementDAO);
        // Set to false for every test, and no test changes it afterwards.
        accountSuspension.setSendmail(false);
    }

    /**
     * JUnit runs this after each test, whether the test passed or failed, clearing the list of
     * sent emails the email service returns.
     */
    @After
    public void clean()
    {
        emailService.locateAllSentEmail().clear();
    }

    /**
     * Auto-pay required, state left as the fixture has it, statement 41001's period running from
     * 15 to 5 days ago: the test expects LOCKED and a TenantLock event with cause PAYMENT_FAILURE.
     */
    @Test
    public void testAccountLockFromActiveForAutoPayRequiredAccounts()
    {
        // Looks the setting up by a dotted name, built by replacing every underscore in the
        // constant's string form with a dot, e.g. a_b_c becomes a.b.c.
        com.vmops.model.Configuration conf = configurationService.locateConfigurationByName(Configuration.Names.com_citrix_cpbm_portal_settings_record_outgoing_email
                .toString().replace('_', '.'));
        // Setting values are strings, so true is written as text; update persists it before
        // process runs.
        conf.setValue("true");
        configurationService.update(conf);

        // Loads the fixture tenant by its accountId parameter; later lines reload it the same way
        // after the job.
        Tenant tenant = tenantService.getTenantByParam("accountId", "AA000020", false);

        // Parses the configured maximum as an int; a missing or non-numeric value throws
        // NumberFormatException and fails the test before any setup is saved.
        int paymentFailureAlertCounter = Integer.valueOf(config
                .getValue(Configuration.Names.com_citrix_cpbm_accountManagement_thresholds_maxPaymentAttempts));
        // Puts the counter one above the maximum, e.g. a maximum of 3 gives 4, so the tenant is
        // already past the configured payment attempt limit when the job runs.
        tenant.setPaymentAlertsCounter(paymentFailureAlertCounter + 1);
        // Saved before process because the job is given only the tenant's param, not this object.
        tenantService.save(tenant);

        AccountType accountType = tenant.getAccountType();
        // The flag is set on the account type reached through the tenant, and
        // accountTypeService.update persists it.
        accountType.setAutoPayRequired(true);
        accountTypeService.update(accountType);

        AccountStatement provisionalAccountStatement = billingAdminService.getOrCreateProvisionalAccountStatement(tenant);
        // Forces finalCharges to be non-negative: -50 becomes 50 by multiplying by -1, 0 stays 0
        // since 0 times -1 is 0, and 30 is kept as is; the value is written by reflection and
        // saved.
        changeFieldValue(
                provisionalAccountStatement,
                "finalCharges",
                provisionalAccountStatement.getFinalCharges().compareTo(BigDecimal.ZERO) <= 0 ? provisionalAccountStatement.getFinalCharges()
                        .multiply(new BigDecimal(-1)) : provisionalAccountStatement.getFinalCharges());

        // Diagnostic print of the auto-pay flag; it asserts nothing.
        System.out.println("ACTM....." + tenant.getAccountType().isAutoPayRequired());

        // Loads statement 41001 by id; the l suffix makes the literal a long.
        AccountStatement accountStatement = accountStatementDAO.find(41001l);
        changeFieldValue(accountStatement, "billingPeriodStartDate", DateUtils.addDays(new Date(), -15));
        // DateUtils.addDays returns a new Date shifted by the given number of days, so the period
        // runs from 15 days ago to 5 days ago; each call reads the current time on its own.
        changeFieldValue(accountStatement, "billingPeriodEndDate", DateUtils.addDays(new Date(), -5));

        // Runs the job for this one tenant, named only by the param string the tenant exposes.
        accountSuspension.process(tenant.getParam());

        tenant = tenantService.getTenantByParam("accountId", "AA000020", false);
        Assert.assertNotNull(tenant);
        // LOCKED is expected with the period ending 5 days ago; the suspension tests push the end
        // or start further back.
        Assert.assertEquals(Tenant.State.LOCKED, tenant.getState());

        // The listener's list is scanned rather than indexed because events for other tenants may
        // be in it too.
        List<PortalEvent> payLoads = eventListener.getEvents();
        Assert.assertNotNull(payLoads);
        boolean eventForTenant = false;
        for (PortalEvent portalEvent : payLoads) {

            // An event counts as this tenant's when its payload's toString contains the account
            // id. Each such event must be exactly a TenantLock carrying the same id and cause
            // PAYMENT_FAILURE.
            if (portalEvent.getPayload().toString().contains("AA000020")) {
                eventForTenant = true;
                Assert.assertEquals(TenantLock.class, portalEvent.getPayload().getClass());
                TenantLock tenantState = (TenantLock) portalEvent.getPayload();
                Assert.assertEquals(tenant.getAccountId(), tenantState.getAccountId());
                Assert.assertEquals(TenantChange.StateChangeCause.PAYMENT_FAILURE, tenantState.getStateChangeCause());
            }

        }
        // Fails when no payload mentioned the account, so an empty event list cannot pass the
        // test.
        Assert.assertTrue(eventForTenant);

        // Prints each recorded email to standard error for inspection; nothing checks their
        // content.
        List<SentEmail> sentEmailList = emailService.locateAllSentEmail();
        for (SentEmail se : sentEmailList)
            System.err.println(se);
    }

    /**
     * Same setup as the first lock test with auto-pay required, but the period ends 10 days ago
     * instead of 5; the test expects SUSPENDED and a TenantSuspension event.
     */
    @Test
    public void testAccountSuspensionFromForAutoPayRequiredAccounts()
    {
        com.vmops.model.Configuration conf = configurationService.locateConfigurationByName(Configuration.Names.com_citrix_cpbm_portal_settings_record_outgoing_email
                .toString().replace('_', '.'));
        conf.setValue("true");
        configurationService.update(conf);

        Tenant tenant = tenantService.getTenantByParam("accountId", "AA000020", false);

        int paymentFailureAlertCounter = Integer.valueOf(config
                .getValue(Configuration.Names.com_citrix_cpbm_accountManagement_thresholds_maxPaymentAttempts));
        tenant.setPaymentAlertsCounter(paymentFailureAlertCounter + 1);
        tenantService.save(tenant);

        AccountType accountType = tenant.getAccountType();
        accountType.setAutoPayRequired(true);
        accountTypeService.update(accountType);

        AccountStatement provisionalAccountStatement = billingAdminService.getOrCreateProvisionalAccountStatement(tenant);
        changeFieldValue(
                provisionalAccountStatement,
                "finalCharges",
                provisionalAccountStatement.getFinalCharges().compareTo(BigDecimal.ZERO) <= 0 ? provisionalAccountStatement.getFinalCharges()
                        .multiply(new BigDecimal(-1)) : provisionalAccountStatement.getFinalCharges());

        AccountStatement accountStatement = accountStatementDAO.find(41001l);

        changeFieldValue(accountStatement, "billingPeriodStartDate", DateUtils.addDays(new Date(), -15));
        // With the 15-day start this is a 5-day period; the only change from the lock case is how
        // long ago it ended.
        changeFieldValue(accountStatement, "billingPeriodEndDate", DateUtils.addDays(new Date(), -10));

        accountSuspension.process(tenant.getParam());

        tenant = tenantService.getTenantByParam("accountId", "AA000020", false);
        Assert.assertNotNull(tenant);
        Assert.assertEquals(Tenant.State.SUSPENDED, tenant.getState());

        List<PortalEvent> payLoads = eventListener.getEvents();
        Assert.assertNotNull(payLoads);
        boolean eventForTenant = false;

        for (PortalEvent portalEvent : payLoads) {

            if (portalEvent.getPayload().toString().contains("AA000020")) {
                eventForTenant = true;
                // assertEquals on the class demands an exact match, so a subclass of
                // TenantSuspension would fail here.
                Assert.assertEquals(TenantSuspension.class, portalEvent.getPayload().getClass());
                TenantSuspension tenantState = (TenantSuspension) portalEvent.getPayload();
                Assert.assertEquals(tenant.getAccountId(), tenantState.getAccountId());
                Assert.assertEquals(TenantChange.StateChangeCause.PAYMENT_FAILURE, tenantState.getStateChangeCause());
            }

        }
        Assert.assertTrue(eventForTenant);
    }

    /**
     * Leaves the outgoing email setting as stored and moves only the start date, to 20 days ago,
     * yet still expects SUSPENDED.
     */
    @Test
    public void testAccountSuspensionFromActiveForAutoPayRequiredAccounts()
    {

        Tenant tenant = tenantService.getTenantByParam("accountId", "AA000020", false);

        int paymentFailureAlertCounter = Integer.valueOf(config
                .getValue(Configuration.Names.com_citrix_cpbm_accountManagement_thresholds_maxPaymentAttempts));
        tenant.setPaymentAlertsCounter(paymentFailureAlertCounter + 1);
        tenantService.save(tenant);

        AccountType accountType = tenant.getAccountType();
        accountType.setAutoPayRequired(true);
        accountTypeService.update(accountType);

        AccountStatement provisionalAccountStatement = billingAdminService.getOrCreateProvisionalAccountStatement(tenant);
        changeFieldValue(
                provisionalAccountStatement,
                "finalCharges",
                provisionalAccountStatement.getFinalCharges().compareTo(BigDecimal.ZERO) <= 0 ? provisionalAccountStatement.getFinalCharges()
                        .multiply(new BigDecimal(-1)) : provisionalAccountStatement.getFinalCharges());

        AccountStatement accountStatement = accountStatementDAO.find(41001l);
        // Only the start is set here, so the end date of statement 41001 is whatever is already
        // stored for it.
        changeFieldValue(accountStatement, "billingPeriodStartDate", DateUtils.addDays(new Date(), -20));

        accountSuspension.process(tenant.getParam());

        tenant = tenantService.getTenantByParam("accountId", "AA000020", false);
        Assert.assertNotNull(tenant);
        Assert.assertEquals(Tenant.State.SUSPENDED, tenant.getState());

        List<PortalEvent> payLoads = eventListener.getEvents();
        Assert.assertNotNull(payLoads);
        boolean eventForTenant = false;

        for (PortalEvent portalEvent : payLoads) {

            if (portalEvent.getPayload().toString().contains("AA000020")) {
                eventForTenant = true;
                Assert.assertEquals(TenantSuspension.class, portalEvent.getPayload().getClass());
                TenantSuspension tenantState = (TenantSuspension) portalEvent.getPayload();
                Assert.assertEquals(tenant.getAccountId(), tenantState.getAccountId());
                Assert.assertEquals(TenantChange.StateChangeCause.PAYMENT_FAILURE, tenantState.getStateChangeCause());
            }

        }
        Assert.assertTrue(eventForTenant);

    }

    /**
     * Runs the job with the counter past the maximum and auto-pay required, but touches no
     * statement; it asserts only that the tenant can still be loaded afterwards.
     */
    @Test
    public void testAccountEmailAlert()
    {
        com.vmops.model.Configuration conf = configurationService.locateConfigurationByName(Configuration.Names.com_citrix_cpbm_portal_settings_record_outgoing_email
                .toString().replace('_', '.'));
        conf.setValue("true");
        configurationService.update(conf);

        Tenant tenant = tenantService.getTenantByParam("accountId", "AA000020", false);

        // Here the account type is updated before the counter is saved, the reverse of the other
        // tests; both writes still precede process.
        AccountType accountType = tenant.getAccountType();
        accountType.setAutoPayRequired(true);
        accountTypeService.update(accountType);

        int paymentFailureAlertCounter = Integer.valueOf(config
                .getValue(Configuration.Names.com_citrix_cpbm_accountManagement_thresholds_maxPaymentAttempts));
        tenant.setPaymentAlertsCounter(paymentFailureAlertCounter + 1);
        tenantService.save(tenant);

        accountSuspension.process(tenant.getParam());

        tenant = tenantService.getTenantByParam("accountId", "AA000020", false);
        Assert.assertNotNull(tenant);

    }

    /**
     * Auto-pay not required and a short period from 4 to 2 days ago: the test expects LOCKED and a
     * TenantLock event.
     */
    @Test
    public void testAccountLockFromActiveForAutoPayNotRequiredAccounts()
    {
        com.vmops.model.Configuration conf = configurationService.locateConfigurationByName(Configuration.Names.com_citrix_cpbm_portal_settings_record_outgoing_email
                .toString().replace('_', '.'));
        conf.setValue("true");
        configurationService.update(conf);

        Tenant tenant = tenantService.getTenantByParam("accountId", "AA000020", false);
        int paymentFailureAlertCounter = Integer.valueOf(config
                .getValue(Configuration.Names.com_citrix_cpbm_accountManagement_thresholds_maxPaymentAttempts));
        tenant.setPaymentAlertsCounter(paymentFailureAlertCounter + 1);
        tenantService.save(tenant);

        AccountType accountType = tenant.getAccountType();
        accountType.setAutoPayRequired(false);
        accountTypeService.update(accountType);

        AccountStatement provisionalAccountStatement = billingAdminService.getOrCreateProvisionalAccountStatement(tenant);
        changeFieldValue(
                provisionalAccountStatement,
                "finalCharges",
                provisionalAccountStatement.getFinalCharges().compareTo(BigDecimal.ZERO) <= 0 ? provisionalAccountStatement.getFinalCharges()
                        .multiply(new BigDecimal(-1)) : provisionalAccountStatement.getFinalCharges());

        System.out.println("ACTM....." + tenant.getAccountType().isAutoPayRequired());

        AccountStatement accountStatement = accountStatementDAO.find(41001l);
        // The period ends 2 days ago, the most recent end date used in these tests.
        changeFieldValue(accountStatement, "billingPeriodStartDate", DateUtils.addDays(new Date(), -4));
        changeFieldValue(accountStatement, "billingPeriodEndDate", DateUtils.addDays(new Date(), -2));

        accountSuspension.process(tenant.getParam());

        tenant = tenantService.getTenantByParam("accountId", "AA000020", false);
        Assert.assertNotNull(tenant);
        // LOCKED is expected here too, so with auto-pay off the tenant is locked rather than
        // suspended for this recent period.
        Assert.assertEquals(Tenant.State.LOCKED, tenant.getState());

        List<PortalEvent> payLoads = eventListener.getEvents();
        Assert.assertNotNull(payLoads);
        boolean eventForTenant = false;
        for (PortalEvent portalEvent : payLoads) {

            if (portalEvent.getPayload().toString().contains("AA000020")) {
                eventForTenant = true;
                Assert.assertEquals(TenantLock.class, portalEvent.getPayload().getClass());
                TenantLock tenantState = (TenantLock) portalEvent.getPayload();
                Assert.assertEquals(tenant.getAccountId(), tenantState.getAccountId());
                Assert.assertEquals(TenantChange.StateChangeCause.PAYMENT_FAILURE, tenantState.getStateChangeCause());
            }

        }
        Assert.assertTrue(eventForTenant);
    }

    /**
     * Auto-pay not required, period from 20 to 10 days ago: the test expects SUSPENDED and a
     * TenantSuspension event.
     */
    @Test
    public void testAccountSuspensionFromActiveForAutoPayNotRequiredAccounts()
    {
        com.vmops.model.Configuration conf = configurationService.locateConfigurationByName(Configuration.Names.com_citrix_cpbm_portal_settings_record_outgoing_email
                .toString().replace('_', '.'));
        conf.setValue("true");
        configurationService.update(conf);
        
        Tenant tenant = tenantService.getTenantByParam("accountId", "AA000020", false);
        
        
        int paymentFailureAlertCounter = Integer.valueOf(config
                .getValue(Configuration.Names.com_citrix_cpbm_accountManagement_thresholds_maxPaymentAttempts));
        tenant.setPaymentAlertsCounter(paymentFailureAlertCounter + 1);
        tenantService.save(tenant);
        
        AccountType accountType = tenant.getAccountType();
        accountType.setAutoPayRequired(false);
        accountTypeService.update(accountType);
        
        AccountStatement provisionalAccountStatement = billingAdminService.getOrCreateProvisionalAccountStatement(tenant);
        changeFieldValue(
                provisionalAccountStatement,
                "finalCharges",
                provisionalAccountStatement.getFinalCharges().compareTo(BigDecimal.ZERO) <= 0 ? provisionalAccountStatement.getFinalCharges()
                        .multiply(new BigDecimal(-1)) : provisionalAccountStatement.getFinalCharges());

        AccountStatement accountStatement = accountStatementDAO.find(41001l);
        changeFieldValue(accountStatement, "billingPeriodStartDate", DateUtils.addDays(new Date(), -20));
        changeFieldValue(accountStatement, "billingPeriodEndDate", DateUtils.addDays(new Date(), -10));
        
        accountSuspension.process(tenant.getParam());
       
        tenant = tenantService.getTenantByParam("accountId", "AA000020", false);
        Assert.assertNotNull(tenant);
        Assert.assertEquals(Tenant.State.SUSPENDED, tenant.getState());
        
        List<PortalEvent> payLoads = eventListener.getEvents();
        Assert.assertNotNull(payLoads);
        boolean eventForTenant = false;

        for (PortalEvent portalEvent : payLoads) {

            if (portalEvent.getPayload().toString().contains("AA000020")) {
                eventForTenant = true;
                Assert.assertEquals(TenantSuspension.class, portalEvent.getPayload().getClass());
                TenantSuspension tenantState = (TenantSuspension) portalEvent.getPayload();
                Assert.assertEquals(tenant.getAccountId(), tenantState.getAccountId());
                Assert.assertEquals(TenantChange.StateChangeCause.PAYMENT_FAILURE, tenantState.getStateChangeCause());
            }

        }
        Assert.assertTrue(eventForTenant);
    }

    /**
     * Auto-pay not required, only the start moved to 20 days ago, and outgoing email recording
     * left as stored: the test expects SUSPENDED.
     */
    @Test
    public void testAccountSuspensionFromActiveForAutoPatNotRequiredAccounts()
    {
        Tenant tenant = tenantService.getTenantByParam("accountId", "AA000020", false);
        
        int paymentFailureAlertCounter = Integer.valueOf(config
                .getValue(Configuration.Names.com_citrix_cpbm_accountManagement_thresholds_maxPaymentAttempts));
        tenant.setPaymentAlertsCounter(paymentFailureAlertCounter + 1);
        tenantService.save(tenant);
 
        AccountType accountType = tenant.getAccountType();
        accountType.setAutoPayRequired(false);
        accountTypeService.update(accountType);
        
        AccountStatement provisionalAccountStatement = billingAdminService.getOrCreateProvisionalAccountStatement(tenant);
        changeFieldValue(
                provisionalAccountStatement,
                "finalCharges",
                provisionalAccountStatement.getFinalCharges().compareTo(BigDecimal.ZERO) <= 0 ? provisionalAccountStatement.getFinalCharges()
                        .multiply(new BigDecimal(-1)) : provisionalAccountStatement.getFinalCharges());

        AccountStatement accountStatement = accountStatementDAO.find(41001l);
        
        changeFieldValue(accountStatement, "billingPeriodStartDate", DateUtils.addDays(new Date(), -20));
      
        accountSuspension.process(tenant.getParam());
       
        tenant = tenantService.getTenantByParam("accountId", "AA000020", false);
        Assert.assertNotNull(tenant);
        Assert.assertEquals(Tenant.State.SUSPENDED, tenant.getState());
        
        List<PortalEvent> payLoads = eventListener.getEvents();
        Assert.assertNotNull(payLoads);
        boolean eventForTenant = false;

        for (PortalEvent portalEvent : payLoads) {

            if (portalEvent.getPayload().toString().contains("AA000020")) {
                eventForTenant = true;
                Assert.assertEquals(TenantSuspension.class, portalEvent.getPayload().getClass());
                TenantSuspension tenantState = (TenantSuspension) portalEvent.getPayload();
                Assert.assertEquals(tenant.getAccountId(), tenantState.getAccountId());
                Assert.assertEquals(TenantChange.StateChangeCause.PAYMENT_FAILURE, tenantState.getStateChangeCause());
            }

        }
        Assert.assertTrue(eventForTenant);       
        
    }

    /**
     * The tenant is saved as LOCKED first, with auto-pay not required and a period from 20 to 10
     * days ago; the job must move it on to SUSPENDED.
     */
    @Test
    public void testAccountSuspensionFromLockedForAutoPayNotRequiredAccounts()
    {
        com.vmops.model.Configuration conf = configurationService.locateConfigurationByName(Configuration.Names.com_citrix_cpbm_portal_settings_record_outgoing_email
                .toString().replace('_', '.'));
        conf.setValue("true");
        configurationService.update(conf);
        
        
        Tenant tenant = tenantService.getTenantByParam("accountId", "AA000020", false);

        int paymentFailureAlertCounter = Integer.valueOf(config
                .getValue(Configuration.Names.com_citrix_cpbm_accountManagement_thresholds_maxPaymentAttempts));
        tenant.setPaymentAlertsCounter(paymentFailureAlertCounter + 1);
        // The state is set before the save, so the job starts from LOCKED rather than the
        // fixture's state.
        tenant.setState(Tenant.State.LOCKED);
        tenantService.save(tenant);

        AccountType accountType = tenant.getAccountType();
        accountType.setAutoPayRequired(false);
        accountTypeService.update(accountType);

        AccountStatement provisionalAccountStatement = billingAdminService.getOrCreateProvisionalAccountStatement(tenant);
        changeFieldValue(
                provisionalAccountStatement,
                "finalCharges",
                provisionalAccountStatement.getFinalCharges().compareTo(BigDecimal.ZERO) <= 0 ? provisionalAccountStatement.getFinalCharges()
                        .multiply(new BigDecimal(-1)) : provisionalAccountStatement.getFinalCharges());

        AccountStatement accountStatement = accountStatementDAO.find(41001l);

        changeFieldValue(accountStatement, "billingPeriodStartDate", DateUtils.addDays(new Date(), -20));
        changeFieldValue(accountStatement, "billingPeriodEndDate", DateUtils.addDays(new Date(), -10));

        accountSuspension.process(tenant.getParam());

        tenant = tenantService.getTenantByParam("accountId", "AA000020", false);
        Assert.assertNotNull(tenant);
        Assert.assertEquals(Tenant.State.SUSPENDED, tenant.getState());

        List<PortalEvent> payLoads = eventListener.getEvents();
        Assert.assertNotNull(payLoads);
        boolean eventForTenant = false;

        for (PortalEvent portalEvent : payLoads) {

            if (portalEvent.getPayload().toString().contains("AA000020")) {
                eventForTenant = true;
                Assert.assertEquals(TenantSuspension.class, portalEvent.getPayload().getClass());
                TenantSuspension tenantState = (TenantSuspension) portalEvent.getPayload();
                Assert.assertEquals(tenant.getAccountId(), tenantState.getAccountId());
                Assert.assertEquals(TenantChange.StateChangeCause.PAYMENT_FAILURE, tenantState.getStateChangeCause());
            }

        }
        Assert.assertTrue(eventForTenant);
    }

    /**
     * Starts LOCKED with auto-pay required and the email setting untouched; with a period from 20
     * to 10 days ago the test expects SUSPENDED.
     */
    @Test
    public void testAccountSuspensionFromLockedForAutoPayRequiredAccount()
    {
        Tenant tenant = tenantService.getTenantByParam("accountId", "AA000020", false);

        int paymentFailureAlertCounter = Integer.valueOf(config
                .getValue(Configuration.Names.com_citrix_cpbm_accountManagement_thresholds_maxPaymentAttempts));
        tenant.setPaymentAlertsCounter(paymentFailureAlertCounter + 1);
        tenant.setState(Tenant.State.LOCKED);
        tenantService.save(tenant);

        AccountType accountType =tenant.getAccountType();
        accountType.setAutoPayRequired(true);
        accountTypeService.update(accountType);

        AccountStatement provisionalAccountStatement = billingAdminService
                .getOrCreateProvisionalAccountStatement(tenant);
        changeFieldValue(provisionalAccountStatement, "finalCharges", provisionalAccountStatement.getFinalCharges()
                .compareTo(BigDecimal.ZERO) <= 0 ? provisionalAccountStatement.getFinalCharges().multiply(
                new BigDecimal(-1)) : provisionalAccountStatement.getFinalCharges());

        AccountStatement accountStatement = accountStatementDAO.find(41001l);

        changeFieldValue(accountStatement, "billingPeriodStartDate", DateUtils.addDays(new Date(), -20));
        changeFieldValue(accountStatement, "billingPeriodEndDate", DateUtils.addDays(new Date(), -10));

        accountSuspension.process(tenant.getParam());

        tenant = tenantService.getTenantByParam("accountId", "AA000020", false);
        Assert.assertNotNull(tenant);
        Assert.assertEquals(Tenant.State.SUSPENDED, tenant.getState());

        List<PortalEvent> payLoads = eventListener.getEvents();
        Assert.assertNotNull(payLoads);
        boolean eventForTenant = false;

        for (PortalEvent portalEvent : payLoads) {

            if (portalEvent.getPayload().toString().contains("AA000020")) {
                eventForTenant = true;
                Assert.assertEquals(TenantSuspension.class, portalEvent.getPayload().getClass());
                TenantSuspension tenantState = (TenantSuspension) portalEvent.getPayload();
                Assert.assertEquals(tenant.getAccountId(), tenantState.getAccountId());
                Assert.assertEquals(TenantChange.StateChangeCause.PAYMENT_FAILURE, tenantState.getStateChangeCause());
            }

        }
        Assert.assertTrue(eventForTenant);
    }

    /**
     * Starts SUSPENDED with auto-pay required, and after process the state must still be
     * SUSPENDED. No event is checked, so an event emitted here would not fail the test.
     */
    @Test
    public void testNoStateChangeForSuspendedAutoPayRequiredAccount()
    {
        Tenant tenant = tenantService.getTenantByParam("accountId", "AA000020", false);

        int paymentFailureAlertCounter = Integer.valueOf(config
                .getValue(Configuration.Names.com_citrix_cpbm_accountManagement_thresholds_maxPaymentAttempts));
        tenant.setPaymentAlertsCounter(paymentFailureAlertCounter + 1);
        tenant.setState(Tenant.State.SUSPENDED);
        tenantService.save(tenant);

        AccountType accountType = tenant.getAccountType();
        accountType.setAutoPayRequired(true);
        accountTypeService.update(accountType);

        AccountStatement provisionalAccountStatement = billingAdminService.getOrCreateProvisionalAccountStatement(tenant);
        changeFieldValue(
                provisionalAccountStatement,
                "finalCharges",
                provisionalAccountStatement.getFinalCharges().compareTo(BigDecimal.ZERO) <= 0 ? provisionalAccountStatement.getFinalCharges()
                        .multiply(new BigDecimal(-1)) : provisionalAccountStatement.getFinalCharges());

        AccountStatement accountStatement = accountStatementDAO.find(41001l);

        changeFieldValue(accountStatement, "billingPeriodStartDate", DateUtils.addDays(new Date(), -20));

        accountSuspension.process(tenant.getParam());

        tenant = tenantService.getTenantByParam("accountId", "AA000020", false);
        Assert.assertNotNull(tenant);
        // The same state that was saved above, so this passes only if the job left SUSPENDED in
        // place.
        Assert.assertEquals(Tenant.State.SUSPENDED, tenant.getState());
        
    }

    /**
     * Same check as the previous test, but with auto-pay not required and without editing the
     * provisional statement.
     */
    @Test
    public void testNoStateChangeForSuspendedAutoPayNotRequiredAccount()
    {
        Tenant tenant = tenantService.getTenantByParam("accountId", "AA000020", false);

        int paymentFailureAlertCounter = Integer.valueOf(config
                .getValue(Configuration.Names.com_citrix_cpbm_accountManagement_thresholds_maxPaymentAttempts));
        tenant.setPaymentAlertsCounter(paymentFailureAlertCounter + 1);
        tenant.setState(Tenant.State.SUSPENDED);
        tenantService.save(tenant);

        AccountType accountType = tenant.getAccountType();
        accountType.setAutoPayRequired(false);
        accountTypeService.update(accountType);

        // Uses statement 41000 instead of the 41001 used elsewhere, and moves only its start date.
        AccountStatement accountStatement = accountStatementDAO.find(41000l);

        changeFieldValue(accountStatement, "billingPeriodStartDate", DateUtils.addDays(new Date(), -20));

        accountSuspension.process(tenant.getParam());

        tenant = tenantService.getTenantByParam("accountId", "AA000020", false);
        Assert.assertNotNull(tenant);
        Assert.assertEquals(Tenant.State.SUSPENDED, tenant.getState());
        
    }

    /**
     * Auto-pay required, the account type's grace period lowered by one, and a period from 10 to 5
     * days ago: the test expects LOCKED.
     */
    @Test
    public void testAccountLockWithModifiedGracePeriod()
    {
        Tenant tenant = tenantService.getTenantByParam("accountId", "AA000020", false);
        int paymentFailureAlertCounter = Integer.valueOf(config
                .getValue(Configuration.Names.com_citrix_cpbm_accountManagement_thresholds_maxPaymentAttempts));
        tenant.setPaymentAlertsCounter(paymentFailureAlertCounter + 1);
        tenantService.save(tenant);

        AccountType accountType = tenant.getAccountType();
        accountType.setAutoPayRequired(true);
        accountTypeService.update(accountType);

        // Reads the current grace period and subtracts one, e.g. 5 becomes 4; a stored 0 would
        // become -1 and be saved as is.
        int accountRestrictionGracePeriod = tenant.getAccountType().getAccountRestrictionGracePeriod();
        accountRestrictionGracePeriod = accountRestrictionGracePeriod - 1;
        accountType = tenant.getAccountType();
        accountType.setAccountRestrictionGracePeriod(accountRestrictionGracePeriod);
        // A second update on the account type, now writing the reduced grace period; both updates
        // happen before process.
        accountTypeService.update(accountType);

        AccountStatement provisionalAccountStatement = billingAdminService.getOrCreateProvisionalAccountStatement(tenant);
        changeFieldValue(
                provisionalAccountStatement,
                "finalCharges",
                provisionalAccountStatement.getFinalCharges().compareTo(BigDecimal.ZERO) <= 0 ? provisionalAccountStatement.getFinalCharges()
                        .multiply(new BigDecimal(-1)) : provisionalAccountStatement.getFinalCharges());

        // Diagnostic print only; it plays no part in the assertions.
        System.out.println("ACTM....." + tenant.getAccountType().isAutoPayRequired());

        AccountStatement accountStatement = accountStatementDAO.find(41001l);
        changeFieldValue(accountStatement, "billingPeriodStartDate", DateUtils.addDays(new Date(), -10));
        changeFieldValue(accountStatement, "billingPeriodEndDate", DateUtils.addDays(new Date(), -5));

        accountSuspension.process(tenant.getParam());

        tenant = tenantService.getTenantByParam("accountId", "AA000020", false);
        Assert.assertNotNull(tenant);
        Assert.assertEquals(Tenant.State.LOCKED, tenant.getState());

        List<PortalEvent> payLoads = eventListener.getEvents();
        Assert.assertNotNull(payLoads);
        boolean eventForTenant = false;

        for (PortalEvent portalEvent : payLoads) {

            if (portalEvent.getPayload().toString().contains("AA000020")) {
                eventForTenant = true;
                Assert.assertEquals(TenantLock.class, portalEvent.getPayload().getClass());
                TenantLock tenantState = (TenantLock) portalEvent.getPayload();
                Assert.assertEquals(tenant.getAccountId(), tenantState.getAccountId());
                Assert.assertEquals(TenantChange.StateChangeCause.PAYMENT_FAILURE, tenantState.getStateChangeCause());
            }

        }
        Assert.assertTrue(eventForTenant);
    }
    
    /**
     * Stores 4 as the suspension threshold, then runs the auto-pay required case with a period
     * from 20 to 10 days ago and expects SUSPENDED.
     */
    @Test
    public void testAccountSuspensionWithModifiedSuspensionThreshold()
    {
        // Unlike the outgoing email lookups, this passes the Names constant itself, with no
        // underscore-to-dot conversion.
        com.vmops.model.Configuration conf = configurationService
                .locateConfigurationByName(Configuration.Names.com_citrix_cpbm_accountManagement_thresholds_paymentFailure_suspensionThreshold);
        conf.setValue("4");
        configurationService.update(conf);
        

        Tenant tenant = tenantService.getTenantByParam("accountId", "AA000020", false);
        int paymentFailureAlertCounter = Integer.valueOf(config
                .getValue(Configuration.Names.com_citrix_cpbm_accountManagement_thresholds_maxPaymentAttempts));
        tenant.setPaymentAlertsCounter(paymentFailureAlertCounter + 1);
        tenantService.save(tenant);

        AccountType accountType = tenant.getAccountType();
        accountType.setAutoPayRequired(true);
        accountTypeService.update(accountType);

        AccountStatement provisionalAccountStatement = billingAdminService.getOrCreateProvisionalAccountStatement(tenant);
        changeFieldValue(
                provisionalAccountStatement,
                "finalCharges",
                provisionalAccountStatement.getFinalCharges().compareTo(BigDecimal.ZERO) <= 0 ? provisionalAccountStatement.getFinalCharges()
                        .multiply(new BigDecimal(-1)) : provisionalAccountStatement.getFinalCharges());

        AccountStatement accountStatement = accountStatementDAO.find(41001l);

        changeFieldValue(accountStatement, "billingPeriodStartDate", DateUtils.addDays(new Date(), -20));
        changeFieldValue(accountStatement, "billingPeriodEndDate", DateUtils.addDays(new Date(), -10));

        accountSuspension.process(tenant.getParam());

        tenant = tenantService.getTenantByParam("accountId", "AA000020", false);
        Assert.assertNotNull(tenant);
        // SUSPENDED is still expected with the threshold at 4, followed by a TenantSuspension
        // event with cause PAYMENT_FAILURE.
        Assert.assertEquals(Tenant.State.SUSPENDED, tenant.getState());

        List<PortalEvent> payLoads = eventListener.getEvents();
        Assert.assertNotNull(payLoads);
        boolean eventForTenant = false;

        for (PortalEvent portalEvent : payLoads) {

            if (portalEvent.getPayload().toString().contains("AA000020")) {
                eventForTenant = true;
                Assert.assertEquals(TenantSuspension.class, portalEvent.getPayload().getClass());
                TenantSuspension tenantState = (TenantSuspension) portalEvent.getPayload();
                Assert.assertEquals(tenant.getAccountId(), tenantState.getAccountId());
                Assert.assertEquals(TenantChange.StateChangeCause.PAYMENT_FAILURE, tenantState.getStateChangeCause());
            }

        }
        Assert.assertTrue(eventForTenant);
    }

    /**
     * Stores 13 as the termination threshold and moves only the start date to 20 days ago; the
     * tenant must end SUSPENDED, not in any other state.
     */
    @Test
    public void testAccountSuspensionWithModifiedTerminationThreshold()
    {
        com.vmops.model.Configuration conf = configurationService
                .locateConfigurationByName(Configuration.Names.com_citrix_cpbm_accountManagement_thresholds_paymentFailure_terminationThreshold);
        // Written as the string 13; update persists it before the job reads any settings.
        conf.setValue("13");
        configurationService.update(conf);

        Tenant tenant = tenantService.getTenantByParam("accountId", "AA000020", false);
        int paymentFailureAlertCounter = Integer.valueOf(config
                .getValue(Configuration.Names.com_citrix_cpbm_accountManagement_thresholds_maxPaymentAttempts));
        tenant.setPaymentAlertsCounter(paymentFailureAlertCounter + 1);
        tenantService.save(tenant);

        AccountType accountType = tenant.getAccountType();
        accountType.setAutoPayRequired(true);
        accountTypeService.update(accountType);

        AccountStatement provisionalAccountStatement = billingAdminService.getOrCreateProvisionalAccountStatement(tenant);
        changeFieldValue(
                provisionalAccountStatement,
                "finalCharges",
                provisionalAccountStatement.getFinalCharges().compareTo(BigDecimal.ZERO) <= 0 ? provisionalAccountStatement.getFinalCharges()
                        .multiply(new BigDecimal(-1)) : provisionalAccountStatement.getFinalCharges());

        AccountStatement accountStatement = accountStatementDAO.find(41001l);

        changeFieldValue(accountStatement, "billingPeriodStartDate", DateUtils.addDays(new Date(), -20));

        accountSuspension.process(tenant.getParam());

        tenant = tenantService.getTenantByParam("accountId", "AA000020", false);
        Assert.assertNotNull(tenant);
        Assert.assertEquals(Tenant.State.SUSPENDED, tenant.getState());

        List<PortalEvent> payLoads = eventListener.getEvents();
        Assert.assertNotNull(payLoads);
        boolean eventForTenant = false;

        for (PortalEvent portalEvent : payLoads) {

            if (portalEvent.getPayload().toString().contains("AA000020")) {
                eventForTenant = true;
                Assert.assertEquals(TenantSuspension.class, portalEvent.getPayload().getClass());
                TenantSuspension tenantState = (TenantSuspension) portalEvent.getPayload();
                Assert.assertEquals(tenant.getAccountId(), tenantState.getAccountId());
                Assert.assertEquals(TenantChange.StateChangeCause.PAYMENT_FAILURE, tenantState.getStateChangeCause());
            }

        }
        Assert.assertTrue(eventForTenant);
    }

    // Sets a private field of the statement by reflection and persists it
    private void changeFieldValue(AccountStatement accountStatement, String fieldName, Object val)
    {
        try {
            // getDeclaredField finds only fields declared on AccountStatement itself, not
            // inherited ones; an unknown name throws NoSuchFieldException.
            Field field = AccountStatement.class.getDeclaredField(fieldName);
            // Lifts the access check on the private field; without it, set would throw
            // IllegalAccessException.
            field.setAccessible(true);
            // val must be assignable to the field's type, or set throws IllegalArgumentException;
            // a null accountStatement would throw NullPointerException, which no catch here
            // handles.
            field.set(accountStatement, val);
        } catch (SecurityException e) {
            // Each caught failure only prints its stack trace, so execution goes on to the save
            // and the test continues with the statement unchanged.
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        // Runs whether or not the reflective write succeeded, persisting the statement before the
        // test calls process.
        accountStatementDAO.save(accountStatement);
    }

}
