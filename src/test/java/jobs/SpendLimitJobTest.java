/*
 * Exercises the spend-limit billing process against tenant id 2. Each test writes fake usage into
 * the tenant's provisional account statement, then checks the alerts, emails and account-state
 * changes that follow. A scenario test sets a spend budget, spend limit, breach action or alert
 * level, writes tenant and user spend through the private usage helpers, persists the tenant, then
 * calls process with the tenant's param. Results are read back as events under the tenant or user
 * and as recorded sent emails, so every test that inspects mail first switches on outgoing-email
 * recording. prepareMock stubs the cloud connector and account lifecycle handler, and the last
 * five tests call getAutoPayAmount directly with fixed amounts.
 */
package jobs;

import com.citrix.cpbm.platform.spi.AccountLifecycleHandler;
import com.citrix.cpbm.platform.spi.CloudConnector;
import com.vmops.billing.job.service.BillingProcess;
import com.vmops.billing.job.service.impl.SpendLimitService;
import com.vmops.internal.service.EmailService;
import com.vmops.internal.service.EventService;
import com.vmops.internal.service.NotificationService;
import com.vmops.model.AccountHolder;
import com.vmops.model.AccountType;
import com.vmops.model.AccountTypeCreditExposure;
import com.vmops.model.Event;
import com.vmops.model.SentEmail;
import com.vmops.model.SpendAlertSubscription;
import com.vmops.model.Tenant;
import com.vmops.model.User;
import com.vmops.model.UserAlertPreferences;
import com.vmops.model.billing.AccountStatement;
import com.vmops.model.billing.DailyAccountSpend;
import com.vmops.model.billing.DailyUserSpend;
import com.vmops.model.billing.UserSpendSummary;
import com.vmops.persistence.EventDAO;
import com.vmops.persistence.TenantDAO;
import com.vmops.persistence.UserAlertPreferencesDAO;
import com.vmops.persistence.billing.AccountStatementDAO;
import com.vmops.portal.config.Configuration;
import com.vmops.portal.config.EmailAlias;
import com.vmops.service.AccountTypeService;
import com.vmops.service.ConfigurationService;
import com.vmops.service.JobManagementService;
import com.vmops.service.TenantService;
import com.vmops.service.UserAlertPreferencesService;
import com.vmops.service.UserService;
import com.vmops.service.billing.BillingAdminService;
import com.vmops.service.billing.BillingService;

import common.MockCloudInstance;
import common.ServiceTestsBase;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import javax.annotation.Resource;

import org.easymock.EasyMock;
import org.junit.Assert;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * Builds on ServiceTestsBase, which supplies the mock cloud instance used in prepareMock and the
 * userDAO used by the custom-threshold tests.
 */
public class SpendLimitJobTest extends ServiceTestsBase {

    @Autowired
    ConfigurationService configurationService;

    @Autowired
    UserAlertPreferencesDAO userAlertPreferencesDAO;

    @Autowired
    EventDAO eventDAO;

    @Autowired
    AccountTypeService accountTypeService;

    @Autowired
    TenantDAO tenantDAO;

    @Autowired
    private TenantService tenantService;

    @Autowired
    private NotificationService notificationService;

    @Autowired
    private EmailService emailService;

    /**
     * Source of the sales and accounts-outbound notification addresses that the tests use to
     * filter recorded emails.
     */
    @Autowired
    private Configuration config;
    
    @Autowired
    private JobManagementService jobManagementService;
    
    @Autowired
    private UserService userService;

    @Autowired
    private UserAlertPreferencesService userAlertPreferencesService;

    /**
     * Expected email subjects are resolved from message keys here with null arguments and a null
     * locale, and compared with the subjects of recorded mail.
     */
    @Resource(name="messageSource")
    private MessageSource messageSource;

    /**
     * Shared by all tests; every test assigns it by looking up tenant id 2 before using it, so no
     * value carries over from an earlier test through this field.
     */
    Tenant tenant;

    /**
     * Injected by bean name and typed as the general BillingProcess; the auto-pay tests cast it to
     * SpendLimitService to call getAutoPayAmount.
     */
    @Resource(name = "spendLimitService")
    private BillingProcess spendLimitService;

    @Autowired
    private EventService eventService;

    @Autowired
    private BillingService billingService;

    @Autowired
    private BillingAdminService billingAdminService;

    /**
     * Saves the provisional statements that the four usage helpers modify.
     */
    @Autowired
    private AccountStatementDAO accountStatementDAO;


    /**
     * Stubs the cloud side before the service runs, so the job can reach the connector and
     * lifecycle handler without a real cloud.
     */
    @Override
    public void prepareMock() {
        MockCloudInstance mock = getMockCloudInstance();
        AccountLifecycleHandler handler = mock.getAccountLifecycleHandler();
        CloudConnector connector = mock.getCloudConnector();
        // The connector answers any number of service-instance UUID requests with a fixed string.
        EasyMock.expect( connector.getServiceInstanceUUID() ).andReturn( "12345-786" ).anyTimes();
        // suspend returns void, so the expectation is recorded by calling it with an any-tenant
        // matcher, and expectLastCall then allows any number of such calls.
        handler.suspend( EasyMock.anyObject( Tenant.class ) );
        EasyMock.expectLastCall().anyTimes();
        handler.restrict( EasyMock.anyObject( Tenant.class ) );
        EasyMock.expectLastCall().anyTimes();
        // Both mocks are switched from recording to replay mode; until then they would not answer
        // with the stubbed behaviour.
        EasyMock.replay( handler );
        EasyMock.replay( connector );
    }

    /**
     * Writes a tenant's spend into its provisional statement. It reuses the newest daily record,
     * or builds one for today when the list is empty, then sets today's spend, month-to-date spend
     * and final charges. Final charges on both the daily record and the statement take monthSpend,
     * so a call with (4, 2002) leaves the statement's final charges at 2002. Each call ends by
     * saving the statement.
     */
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    private void setTenantUsage( Tenant tenant, BigDecimal todaysSpend, BigDecimal monthSpend ) {
        //must call this method to ensure provisionalStatement exists
        AccountStatement accountStatement = billingService.getOrCreateProvisionalAccountStatement(tenant);
        //There could also be a pre-existing dailyRecord from running real jobs
        List<DailyAccountSpend> dailyAccountSpendList = accountStatement.getDailyAccountSpend();
        DailyAccountSpend dailyAccountSpend; 
        //get or create a dailyAccountSpend object
        if(dailyAccountSpendList.size() == 0) {
        	dailyAccountSpend = new DailyAccountSpend( accountStatement, new Date() );
        } else {
        	// The last element is treated as the newest record, so the values written below
        	// overwrite whatever an earlier run or helper call left in it.
        	dailyAccountSpend = dailyAccountSpendList.get(dailyAccountSpendList.size() - 1);
        }
        //Set values
        dailyAccountSpend.setSpendToMonth( monthSpend );
        dailyAccountSpend.setSpendToday( todaysSpend );
        dailyAccountSpend.setFinalCharges( monthSpend );

        // The statement-level final charges mirror the month total as well, not today's spend.
        accountStatement.setFinalCharges( monthSpend );
        accountStatementDAO.save( accountStatement );
    }

    /**
     * Unlike setTenantUsage, always appends a fresh daily record for today instead of overwriting
     * the newest one. After setTenantUsage(100, 1300) and then this helper with (100, 1400), the
     * statement's last daily record holds a month total of 1400. The new record's final charges
     * are set from monthSpend.
     */
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    private void addNewTenantUsage( Tenant tenant, BigDecimal todaysSpend, BigDecimal monthSpend , BigDecimal finalCharges) {
        //must call this method to ensure provisionalStatement exists
        AccountStatement accountStatement = billingService.getOrCreateProvisionalAccountStatement(tenant);
        List<DailyAccountSpend> dailyAccountSpendList = accountStatement.getDailyAccountSpend();
        DailyAccountSpend dailyAccountSpend = new DailyAccountSpend( accountStatement, new Date() );
        dailyAccountSpend.setSpendToMonth( monthSpend );
        dailyAccountSpend.setSpendToday( todaysSpend );
        dailyAccountSpend.setFinalCharges( monthSpend );
        // Appended at the end, so any code that reads the final element of the list sees this
        // record.
        dailyAccountSpendList.add( dailyAccountSpend );
        accountStatementDAO.save( accountStatement );
    }

    /**
     * User-level counterpart of setTenantUsage. It finds the user's spend summary on the
     * provisional statement of the user's own tenant, reuses its newest daily user record or
     * builds one for today, then sets today's and month-to-date spend and stamps updatedAt with
     * the current time. It saves through the statement, as the tenant helper does.
     */
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    private void setUserUsage( User user, BigDecimal todaysSpend, BigDecimal monthSpend ) {
        //must call this method to ensure provisionalStatement exists
        AccountStatement accountStatement = billingService.getOrCreateProvisionalAccountStatement(user.getTenant());
        UserSpendSummary userSpendSummary = accountStatement.getSpendSummaryByUser( user );
        //There could also be a pre-existing dailyRecord from running real jobs
        List<DailyUserSpend> dailyUserSpendList = accountStatement.getSpendSummaryByUser( user ).getDailyUserSpend();
        DailyUserSpend dailyUserSpend;
        //get or create a dailyUserSpend object
        if(dailyUserSpendList.size() == 0) {
        	// The constructor is given todaysSpend twice; the setters below then write both
        	// figures explicitly.
        	dailyUserSpend = new DailyUserSpend( userSpendSummary, new Date(), todaysSpend, todaysSpend );
        } else{
        	dailyUserSpend = dailyUserSpendList.get(dailyUserSpendList.size() - 1);
        }
        //set values
        dailyUserSpend.setSpendToMonth( monthSpend );
        dailyUserSpend.setSpendToday( todaysSpend );
        dailyUserSpend.setUpdatedAt( new Date() );
        accountStatementDAO.save( accountStatement );
    }

    /**
     * Appends a new daily user record for today to the user's spend summary instead of overwriting
     * the newest, mirroring addNewTenantUsage. The two are used together so that the tenant and
     * user histories each gain a later entry.
     */
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    private void addNewUserUsage( User user, BigDecimal todaysSpend, BigDecimal monthSpend ) {
        //must call this method to ensure provisionalStatement exists
        AccountStatement accountStatement = billingService.getOrCreateProvisionalAccountStatement(user.getTenant());
        UserSpendSummary userSpendSummary = accountStatement.getSpendSummaryByUser( user );
        List<DailyUserSpend> dailyUserSpendList = accountStatement.getSpendSummaryByUser(user).getDailyUserSpend();
        DailyUserSpend dailyUserSpend = new DailyUserSpend( userSpendSummary, new Date(), todaysSpend, todaysSpend );
        dailyUserSpend.setSpendToMonth( monthSpend );
        dailyUserSpend.setSpendToday( todaysSpend );
        dailyUserSpend.setUpdatedAt( new Date() );
        dailyUserSpendList.add( dailyUserSpend );
        accountStatementDAO.save( accountStatement );
    }

    /**
     * Budget 2000 against month spend 2002 is 100.1%, so an event naming the Budget level 100 must
     * be among the tenant's events. The loop needs only one matching event, not an exact count.
     * Two emails are recorded, and exactly one of them goes to the owner with the spend-budget
     * warning subject.
     */
    @Test
    public void testSpendBudgetReach(){
    	// Turns on outgoing-email recording so sent mail can be read back. The enum constant's
    	// name becomes the dotted configuration key by replacing underscores with dots.
    	com.vmops.model.Configuration conf = configurationService.locateConfigurationByName(Configuration.Names.com_citrix_cpbm_portal_settings_record_outgoing_email.toString().replace('_','.'));
    	conf.setValue("true");
    	configurationService.update(conf);

        tenant = tenantService.getTenantByParam("id", "2", false);
    	tenant.setSpendBudget( BigDecimal.valueOf( 2000 ) );
    	setTenantUsage( tenant, BigDecimal.valueOf( 4 ), BigDecimal.valueOf( 2002 ) );
    	setUserUsage( tenant.getOwner(), BigDecimal.valueOf( 4 ), BigDecimal.valueOf( 2002 ) );
    	// Save, flush and clear push the budget change to the database and detach loaded entities,
    	// so later reads go back to the stored rows instead of this in-memory copy.
    	tenantDAO.save( tenant );
        tenantDAO.flush();
        tenantDAO.clear();

    	// Runs the spend check for this one tenant; everything asserted afterwards is what this
    	// call produced.
    	spendLimitService.process( tenant.getParam() );

    	List<Event> updatedAlertsTenant = eventDAO.fetchAllEventsUnderTenant( tenant, 0, 0, null, null, null,false );

        boolean found = false;
        for ( Event n : updatedAlertsTenant ) {
            if ( n.getMessage().contains( "spend.threshold.crossed" ) && n.getMessageArguments().contains( "Budget,100" ) ) {
                found = true;
                break;
            }

        }
        Assert.assertTrue( found );

        List<SentEmail> sentEmailList = emailService.locateAllSentEmail();
        // Two emails in total, but the assertions check only the one addressed to the owner; the
        // other recipient is not examined.
        Assert.assertEquals( 2, sentEmailList.size() );
        sentEmailList = emailService.locateSentEmailByToEmailAddress( "owner@mail.example" );
        Assert.assertEquals( 1, sentEmailList.size() );
        String subject = messageSource.getMessage( "email.subject.spend_budget_warning", null, null );
        Assert.assertEquals( subject, sentEmailList.get( 0 ).getSubject() );
    }

    /**
     * 1202 of 2000 is 60.1%, just past the 60% level. Exactly one event carrying Budget,60 is
     * expected, along with an owner email whose text contains 60.0%.
     */
    @Test
    public void testSpendBudgetFirstThreshold(){
    	com.vmops.model.Configuration conf = configurationService.locateConfigurationByName(Configuration.Names.com_citrix_cpbm_portal_settings_record_outgoing_email.toString().replace('_','.'));
    	conf.setValue("true");
    	configurationService.update(conf);

        tenant = tenantService.getTenantByParam("id", "2", false);
    	tenant.setSpendBudget(BigDecimal.valueOf(2000));
    	setTenantUsage( tenant, BigDecimal.valueOf( 4 ), BigDecimal.valueOf( 1202 ) );
    	setUserUsage( tenant.getOwner(), BigDecimal.valueOf( 4 ), BigDecimal.valueOf( 1202 ) );
    	tenantDAO.save( tenant );
        tenantDAO.flush();
        tenantDAO.clear();

    	spendLimitService.process( tenant.getParam() );

    	List<Event> updatedAlertsTenant = eventDAO.fetchAllEventsUnderTenant( tenant, 0, 0, null, null, null,false );
        Assert.assertEquals( 1, updatedAlertsTenant.size() );
        Assert.assertTrue( updatedAlertsTenant.get(0).getMessage().contains( "spend.threshold.crossed" ) );
        Assert.assertTrue( updatedAlertsTenant.get(0).getMessageArguments().contains("Budget,60") );

    	List<SentEmail> sentEmailList = emailService.locateAllSentEmail();
        Assert.assertEquals( 2, sentEmailList.size() );
        // Relies on the owner's email being the first in the list that locateAllSentEmail returns.
        SentEmail sentEmail = sentEmailList.get( 0 );
        Assert.assertTrue( sentEmail.getToAddress().equals( "owner@mail.example" ) );
        String subject = messageSource.getMessage( "email.subject.spend_budget_warning", null, null );
        Assert.assertEquals( subject, sentEmail.getSubject() );
        Assert.assertTrue( sentEmail.getMailText().contains("60.0%") );
    }

    /**
     * 1601 of 2000 is 80.05%, just past 80%. One event with Budget,80 and an owner email quoting
     * 80.0% are expected, and the single-event count leaves no room for a separate 60% alert.
     */
    @Test
    public void testSpendBudgetSecondThreshold(){
    	com.vmops.model.Configuration conf = configurationService.locateConfigurationByName(Configuration.Names.com_citrix_cpbm_portal_settings_record_outgoing_email.toString().replace('_','.'));
    	conf.setValue("true");
    	configurationService.update(conf);

        tenant = tenantService.getTenantByParam("id", "2", false);
    	// valueOf(2000.0) yields 2000.0 with one decimal place rather than 2000, and the expected
    	// percentages are unchanged.
    	tenant.setSpendBudget(BigDecimal.valueOf(2000.0));
    	setTenantUsage( tenant, BigDecimal.valueOf( 2 ), BigDecimal.valueOf( 1601 ) );
    	setUserUsage( tenant.getOwner(), BigDecimal.valueOf( 2 ), BigDecimal.valueOf( 1601 ) );
    	tenantDAO.save( tenant );
        tenantDAO.flush();
        tenantDAO.clear();

    	spendLimitService.process( tenant.getParam() );

    	List<Event> updatedAlertsTenant = eventDAO.fetchAllEventsUnderTenant( tenant, 0, 0, null, null, null,false );
        Assert.assertEquals( 1, updatedAlertsTenant.size() );
        Assert.assertTrue(updatedAlertsTenant.get(0).getMessage().contains( "spend.threshold.crossed" ) );
        Assert.assertTrue( updatedAlertsTenant.get(0).getMessageArguments().contains( "Budget,80" ) );

    	List<SentEmail> sentEmailList = emailService.locateAllSentEmail();
        Assert.assertEquals( 2, sentEmailList.size() );
        SentEmail sentEmail = sentEmailList.get( 0 );
        Assert.assertTrue( sentEmail.getToAddress().equals( "owner@mail.example" ) );
        String subject = messageSource.getMessage( "email.subject.spend_budget_warning", null, null );
        Assert.assertEquals( subject, sentEmail.getSubject() );
        Assert.assertTrue( sentEmail.getMailText().contains("80.0%") );
    }

    /**
     * Month spend 1800 of 2000 is 90%, above both the 60% and the 80% levels. Only one event,
     * naming the higher level 80, and one owner email quoting 80.0% are expected, so passing both
     * levels in one run yields a single alert.
     */
    @Test
    public void testSpendBudgetBothThresholdCross(){
    	com.vmops.model.Configuration conf = configurationService.locateConfigurationByName(Configuration.Names.com_citrix_cpbm_portal_settings_record_outgoing_email.toString().replace('_','.'));
    	conf.setValue("true");
    	configurationService.update(conf);

        tenant = tenantService.getTenantByParam("id", "2", false);
    	tenant.setSpendBudget(BigDecimal.valueOf(2000));
    	setTenantUsage( tenant, BigDecimal.valueOf( 700 ), BigDecimal.valueOf( 1800 ) );
    	setUserUsage( tenant.getOwner(), BigDecimal.valueOf( 700 ), BigDecimal.valueOf( 1800 ) );
    	tenantDAO.save( tenant );
        tenantDAO.flush();
        tenantDAO.clear();

    	spendLimitService.process( tenant.getParam() );

    	List<Event> updatedAlertsTenant = eventDAO.fetchAllEventsUnderTenant( tenant, 0, 0, null, null, null,false );
        Assert.assertEquals( 1, updatedAlertsTenant.size() );
        Assert.assertTrue(updatedAlertsTenant.get( 0 ).getMessage().contains( "spend.threshold.crossed" ) );
        Assert.assertTrue( updatedAlertsTenant.get( 0 ).getMessageArguments().contains( "Budget,80" ) );

    	List<SentEmail> sentEmailList = emailService.locateAllSentEmail();
        Assert.assertEquals( 2, sentEmailList.size() );
        SentEmail sentEmail = sentEmailList.get( 0 );
        Assert.assertTrue( sentEmail.getToAddress().equals( "owner@mail.example" ) );
        String subject = messageSource.getMessage( "email.subject.spend_budget_warning", null, null );
        Assert.assertEquals( subject, sentEmail.getSubject() );
        Assert.assertTrue( sentEmail.getMailText().contains("80.0%") );
    }

    /**
     * Budget 800 against 900 spent is 112.5%, past the 60, 80 and 100 levels seen in other tests,
     * so the Budget,100 event must exist. The spend limit of 5000 puts the same 900 at only 18% of
     * the limit. Exactly one email is recorded, to the owner, quoting 100.0%.
     */
    @Test
    public void testSpendBudgetCrossAllThreshholds(){
    	com.vmops.model.Configuration conf = configurationService.locateConfigurationByName(Configuration.Names.com_citrix_cpbm_portal_settings_record_outgoing_email.toString().replace('_','.'));
    	conf.setValue("true");
    	configurationService.update(conf);

        tenant = tenantService.getTenantByParam("id", "2", false);
    	tenant.setSpendLimit(BigDecimal.valueOf(5000));
    	tenant.setSpendBudget(BigDecimal.valueOf(800));
    	setTenantUsage( tenant, BigDecimal.valueOf( 500 ), BigDecimal.valueOf( 900 ) );
    	setUserUsage( tenant.getOwner(), BigDecimal.valueOf( 500 ), BigDecimal.valueOf( 900 ) );
    	tenantDAO.save( tenant );
        tenantDAO.flush();
        tenantDAO.clear();

    	spendLimitService.process( tenant.getParam() );

    	List<Event> updatedAlertsTenant = eventDAO.fetchAllEventsUnderTenant( tenant, 0, 0, null, null, null,false );
        boolean found = false;
        for ( Event n : updatedAlertsTenant ) {
            if ( n.getMessage().contains( "spend.threshold.crossed" ) && n.getMessageArguments().contains( "Budget,100" ) ) {
                found = true;
                break;
            }
        }
        Assert.assertTrue( found );

    	List<SentEmail> sentEmailList = emailService.locateAllSentEmail();
        Assert.assertEquals( 1, sentEmailList.size() );
        SentEmail sentEmail = sentEmailList.get( 0 );
        Assert.assertTrue( sentEmail.getToAddress().equals( "owner@mail.example" ) );
        String subject = messageSource.getMessage( "email.subject.spend_budget_warning", null, null );
        Assert.assertEquals( subject, sentEmail.getSubject() );
        Assert.assertTrue( sentEmail.getMailText().contains("100.0%") );
    }

    /**
     * Only the spend limit is set here, at 2000, and no budget is set. Two daily records end with
     * a month total of 1400, which is 70% of 2000. The run must raise no tenant event and send no
     * email.
     */
    @Test
    public void testSpendBudgetBetweenFirstAndSecondThreshold(){
    	com.vmops.model.Configuration conf = configurationService.locateConfigurationByName(Configuration.Names.com_citrix_cpbm_portal_settings_record_outgoing_email.toString().replace('_','.'));
    	conf.setValue("true");
    	configurationService.update(conf);

        tenant = tenantService.getTenantByParam("id", "2", false);
    	tenant.setSpendLimit(BigDecimal.valueOf(2000));
    	setTenantUsage( tenant, BigDecimal.valueOf( 100 ), BigDecimal.valueOf( 1300 ) );
    	setUserUsage( tenant.getOwner(),  BigDecimal.valueOf( 100 ), BigDecimal.valueOf( 1300 ) );
    	// Adds a second daily record after the one setTenantUsage wrote, so the statement holds
    	// 1300 and then 1400.
    	addNewTenantUsage( tenant, BigDecimal.valueOf( 100 ), BigDecimal.valueOf( 1400 ), null);
        addNewUserUsage( tenant.getOwner(),BigDecimal.valueOf( 100 ), BigDecimal.valueOf( 1400 ) );
    	tenantDAO.save( tenant );
        tenantDAO.flush();
        tenantDAO.clear();

    	spendLimitService.process( tenant.getParam() );

    	List<Event> updatedAlertsTenant = eventDAO.fetchAllEventsUnderTenant( tenant, 0, 0, null, null, null,false );
        Assert.assertEquals( 0, updatedAlertsTenant.size() );
    	List<SentEmail> sentEmailList = emailService.locateAllSentEmail();
        Assert.assertEquals( 0,  sentEmailList.size() );
    }

    /**
     * 900 of 2000 is 45%, below the 60% level, so the run must leave no event and no email.
     */
    @Test
    public void testSpendBudgetBelowFirstThreshold(){
    	com.vmops.model.Configuration conf = configurationService.locateConfigurationByName(Configuration.Names.com_citrix_cpbm_portal_settings_record_outgoing_email.toString().replace('_','.'));
    	conf.setValue("true");
    	configurationService.update(conf);

        tenant = tenantService.getTenantByParam("id", "2", false);
    	tenant.setSpendBudget(BigDecimal.valueOf(2000));
    	setTenantUsage( tenant, BigDecimal.valueOf( 100 ), BigDecimal.valueOf( 900 ) );
    	setUserUsage( tenant.getOwner(),  BigDecimal.valueOf( 100 ), BigDecimal.valueOf( 900 ) );
    	tenantDAO.save( tenant );
        tenantDAO.flush();
        tenantDAO.clear();

    	spendLimitService.process( tenant.getParam() );

    	List<Event> updatedAlertsTenant = eventDAO.fetchAllEventsUnderTenant( tenant, 0, 0, null, null, null,false );
        Assert.assertEquals( 0, updatedAlertsTenant.size() );

    	List<SentEmail> sentEmailList = emailService.locateAllSentEmail();
        Assert.assertEquals( 0,  sentEmailList.size() );
    }

    /**
     * Lowers the first budget alert level to 50 before process runs. 450 of the 800 budget is
     * 56.25%, which is past 50 but would be under the 60% level used elsewhere, so the Budget,50
     * event and a 50.0% email show that the changed setting is used.
     */
    @Test
    public void testSpendBudgetModifiedFirstThreshold(){
    	com.vmops.model.Configuration conf = configurationService.locateConfigurationByName(Configuration.Names.com_citrix_cpbm_portal_settings_record_outgoing_email.toString().replace('_','.'));
    	conf.setValue("true");
    	configurationService.update(conf);

        tenant = tenantService.getTenantByParam("id", "2", false);
    	tenant.setSpendLimit(BigDecimal.valueOf(5000));
    	tenant.setSpendBudget(BigDecimal.valueOf(800));
    	setTenantUsage( tenant, BigDecimal.valueOf( 100 ), BigDecimal.valueOf( 450 ) );
    	setUserUsage( tenant.getOwner(),  BigDecimal.valueOf( 100 ), BigDecimal.valueOf( 450 ) );
    	tenantDAO.save( tenant );
        tenantDAO.flush();
        tenantDAO.clear();

        // Here the configuration is looked up with the enum constant itself rather than a dotted
        // string.
        com.vmops.model.Configuration configuration = configurationService.locateConfigurationByName(Configuration.Names.com_citrix_cpbm_portal_billing_spendBudget_firstAlert);
        configuration.setValue("50");
        configurationService.update(configuration);

    	spendLimitService.process( tenant.getParam() );

    	List<Event> updatedAlertsTenant = eventDAO.fetchAllEventsUnderTenant( tenant, 0, 0, null, null, null,false );
        Assert.assertEquals( 1, updatedAlertsTenant.size() );
        Assert.assertTrue( updatedAlertsTenant.get(0).getMessage().contains( "spend.threshold.crossed" ) );
        Assert.assertTrue( updatedAlertsTenant.get(0).getMessageArguments().contains( "Budget,50" ) );

    	List<SentEmail> sentEmailList = emailService.locateAllSentEmail();
        Assert.assertEquals( 1, sentEmailList.size() );
        SentEmail sentEmail = sentEmailList.get( 0 );
        Assert.assertTrue( sentEmail.getToAddress().equals( "owner@mail.example" ) );
        String subject = messageSource.getMessage( "email.subject.spend_budget_warning", null, null );
        Assert.assertEquals( subject, sentEmail.getSubject() );
        Assert.assertTrue( sentEmail.getMailText().contains("50.0%") );
    }

    /**
     * Tests a per-user custom alert. Tenant usage is zeroed first so that only user spend is
     * nonzero. The first listed user gets a budget of 2000 and a month spend of 1100 (55%), and a
     * 50% subscription is saved for that user. One custom.spend.notification event under the user
     * and one owner email quoting 50.0% are expected.
     */
    @Test
    public void testSpendBudgetCustomThreshold1(){
    	com.vmops.model.Configuration conf = configurationService.locateConfigurationByName(Configuration.Names.com_citrix_cpbm_portal_settings_record_outgoing_email.toString().replace('_','.'));
    	conf.setValue("true");
    	configurationService.update(conf);

        tenant = tenantService.getTenantByParam("id", "2", false);
        setTenantUsage( tenant, BigDecimal.valueOf(0), BigDecimal.valueOf(0) );
        // The first user returned for this tenant's id is the one used; the test needs at least
        // one user to exist.
        List<? extends Object> userList = userService.list(0,0,null,null,false,null,tenant.getId().toString(),null);
        User user = (User)userList.get( 0 );
    	user.setSpendBudget( BigDecimal.valueOf( 2000 ) );
    	setUserUsage( user,  BigDecimal.valueOf( 200 ), BigDecimal.valueOf( 1100 ) );
    	// The user's budget is saved, flushed and cleared the same way the tenant is in other
    	// tests, so the run reads it from storage.
    	userDAO.save( user );
        userDAO.flush();
        userDAO.clear();

        int subscriptionType = 1;
        // The subscription ties a 50% level to this user, who is set as both the account holder
        // and the user; type 1 is passed as it stands.
        SpendAlertSubscription customSubscription = new SpendAlertSubscription();
        customSubscription.setSubscriptionType( subscriptionType );
        AccountHolder accountHolder = user;
        customSubscription.setAccountHolder( accountHolder );
        customSubscription.setPercentage( new BigDecimal(50) );
        customSubscription.setUser( user );
        notificationService.saveSubscription( customSubscription );

        spendLimitService.process( tenant.getParam() );

        // Events are fetched under the user rather than the tenant, since the custom alert is
        // raised for the user.
        List<Event> updatedAlertsUser = eventDAO.fetchAllEventsUnderUser( user, 0, 0, null, null, null, false );
        Assert.assertEquals( 1, updatedAlertsUser.size() );
        Assert.assertTrue(updatedAlertsUser.get( 0 ).getMessage().contains( "custom.spend.notification" ) );

        List<SentEmail> sentEmailList = emailService.locateAllSentEmail();
        Assert.assertEquals( 1, sentEmailList.size() );
        SentEmail sentEmail = sentEmailList.get( 0 );
        Assert.assertTrue( sentEmail.getToAddress().equals( "owner@mail.example" ) );
        String subject = messageSource.getMessage( "email.subject.spend_budget_warning", null, null );
        Assert.assertEquals( subject, sentEmail.getSubject() );
        Assert.assertTrue( sentEmail.getMailText().contains("50.0%") );
    }

    /**
     * Same setup with month spend 1300, which is 65% of 2000, and a 50% subscription. One user
     * event is expected, and the owner email quotes 60.0% rather than 50.0%.
     */
    @Test
    public void testSpendBudgetCustomThreshold2(){
    	com.vmops.model.Configuration conf = configurationService.locateConfigurationByName(Configuration.Names.com_citrix_cpbm_portal_settings_record_outgoing_email.toString().replace('_','.'));
    	conf.setValue("true");
    	configurationService.update(conf);

        tenant = tenantService.getTenantByParam("id", "2", false);
        setTenantUsage( tenant, BigDecimal.valueOf(0), BigDecimal.valueOf(0) );
        List<? extends Object> userList = userService.list(0,0,null,null,false,null,tenant.getId().toString(),null);
        User user = (User)userList.get( 0 );
    	user.setSpendBudget( BigDecimal.valueOf( 2000 ) );
    	setUserUsage( user, BigDecimal.valueOf( 500 ), BigDecimal.valueOf( 1300 ) );
    	userDAO.save( user );
        userDAO.flush();
        userDAO.clear();

        int subscriptionType = 1;
        SpendAlertSubscription customSubscription = new SpendAlertSubscription();
        customSubscription.setSubscriptionType( subscriptionType );
        AccountHolder accountHolder = user;
        customSubscription.setAccountHolder( accountHolder );
        customSubscription.setPercentage( new BigDecimal(50) );
        customSubscription.setUser( user );
        notificationService.saveSubscription( customSubscription );

    	spendLimitService.process( tenant.getParam() );

        List<Event> updatedAlertsUser = eventDAO.fetchAllEventsUnderUser( user, 0, 0, null, null,null,false );
        Assert.assertEquals( 1, updatedAlertsUser.size() );

        List<SentEmail> sentEmailList = emailService.locateAllSentEmail();
        Assert.assertEquals( 1, sentEmailList.size() );
        SentEmail sentEmail = sentEmailList.get( 0 );
        Assert.assertTrue( sentEmail.getToAddress().equals( "owner@mail.example" ) );
        String subject = messageSource.getMessage( "email.subject.spend_budget_warning", null, null );
        Assert.assertEquals( subject, sentEmail.getSubject() );
        Assert.assertTrue( sentEmail.getMailText().contains("60.0%") );
    }

    /**
     * 1800 of 2000 is 90%, with an 85% subscription. The user's event count is taken before and
     * after the run and must grow by exactly one, and the owner email quotes 85.0%.
     */
    @Test
    public void testSpendBudgetCustomThreshold3(){
    	com.vmops.model.Configuration conf = configurationService.locateConfigurationByName(Configuration.Names.com_citrix_cpbm_portal_settings_record_outgoing_email.toString().replace('_','.'));
    	conf.setValue("true");
    	configurationService.update(conf);

        tenant = tenantService.getTenantByParam("id", "2", false);
        setTenantUsage( tenant, BigDecimal.valueOf(0), BigDecimal.valueOf(0) );
        List<? extends Object> userList = userService.list(0, 0, null, null, false,null,tenant.getId().toString(),null);
        User user = (User)userList.get( 0 );
    	user.setSpendBudget( BigDecimal.valueOf( 2000 ) );
    	setUserUsage( user, BigDecimal.valueOf( 1000 ), BigDecimal.valueOf( 1800 ) );
    	userDAO.save( user );
        userDAO.flush();
        userDAO.clear();

        int subscriptionType = 1;
        SpendAlertSubscription customSubscription = new SpendAlertSubscription();
        customSubscription.setSubscriptionType( subscriptionType );
        AccountHolder accountHolder = user;
        customSubscription.setAccountHolder( accountHolder );
        customSubscription.setPercentage( new BigDecimal(85) );
        customSubscription.setUser( user );
        notificationService.saveSubscription( customSubscription );

        // Counting before the run makes the check independent of any events already stored for
        // this user.
        int originalUserAlertCount = eventDAO.fetchAllEventsUnderUser( user, 0, 0, null, null,null,false ).size();

    	spendLimitService.process( tenant.getParam() );

        int finalUserAlertCount = eventDAO.fetchAllEventsUnderUser( user, 0, 0, null, null,null,false ).size();

        Assert.assertEquals( "Incorrect number of notifications generated", originalUserAlertCount + 1, finalUserAlertCount );

        List<SentEmail> sentEmailList = emailService.locateAllSentEmail();
        Assert.assertEquals( 1, sentEmailList.size() );
        SentEmail sentEmail = sentEmailList.get( 0 );
        Assert.assertTrue( sentEmail.getToAddress().equals( "owner@mail.example" ) );
        String subject = messageSource.getMessage( "email.subject.spend_budget_warning", null, null );
        Assert.assertEquals( subject, sentEmail.getSubject() );
        Assert.assertTrue( sentEmail.getMailText().contains("85.0%"));

    }

    /**
     * Also 90% spent, but with a 70% subscription. One user event is expected, and the owner email
     * quotes 80.0%, not 70.0%.
     */
    @Test
    public void testSpendBudgetCustomThreshold4(){
    	com.vmops.model.Configuration conf = configurationService.locateConfigurationByName(Configuration.Names.com_citrix_cpbm_portal_settings_record_outgoing_email.toString().replace('_','.'));
    	conf.setValue("true");
    	configurationService.update(conf);

        tenant = tenantService.getTenantByParam("id", "2", false);
        setTenantUsage( tenant, BigDecimal.valueOf(0), BigDecimal.valueOf(0) );
        List<? extends Object> userList = userService.list(0, 0, null, null, false,null,tenant.getId().toString(),null);
        User user = (User)userList.get( 0 );
    	user.setSpendBudget( BigDecimal.valueOf( 2000 ) );
    	setUserUsage( user, BigDecimal.valueOf( 1000 ), BigDecimal.valueOf( 1800 ) );
    	userDAO.save( user );
        userDAO.flush();
        userDAO.clear();

        int subscriptionType = 1;
        SpendAlertSubscription customSubscription = new SpendAlertSubscription();
        customSubscription.setSubscriptionType( subscriptionType );
        AccountHolder accountHolder = user;
        customSubscription.setAccountHolder( accountHolder );
        customSubscription.setPercentage( new BigDecimal(70) );
        customSubscription.setUser( user );
        notificationService.saveSubscription( customSubscription );

        spendLimitService.process( tenant.getParam() );

        List<Event> updatedAlertsUser = eventDAO.fetchAllEventsUnderUser( user, 0, 0, null, null,null,false );
        Assert.assertEquals( 1, updatedAlertsUser.size() );

        List<SentEmail> sentEmailList = emailService.locateAllSentEmail();
        Assert.assertEquals( 1, sentEmailList.size() );
        SentEmail sentEmail = sentEmailList.get( 0 );
        Assert.assertTrue( sentEmail.getToAddress().equals( "owner@mail.example" ) );
        String subject = messageSource.getMessage( "email.subject.spend_budget_warning", null, null );
        Assert.assertEquals( subject, sentEmail.getSubject() );
        Assert.assertTrue( sentEmail.getMailText().contains("80.0%") );
    }

    /**
     * Spend limit 2000 against 2002 (100.1%) with the account type's breach action set to SUSPEND.
     * Afterwards the tenant must be SUSPENDED with one event. Three emails are expected: one to
     * the owner with the service-suspended subject, and two to the configured sales address with
     * the internal notification subject.
     */
    @Test
    public void testSpendLimitAccountSuspension() {
    	com.vmops.model.Configuration conf = configurationService.locateConfigurationByName(Configuration.Names.com_citrix_cpbm_portal_settings_record_outgoing_email.toString().replace('_','.'));
    	conf.setValue("true");
    	configurationService.update(conf);

        tenant = tenantService.getTenantByParam("id", "2", false);
        tenant.setSpendLimit( BigDecimal.valueOf( 2000.0 ) );
    	setTenantUsage( tenant, BigDecimal.valueOf( 4 ), BigDecimal.valueOf( 2002 ) );
    	setUserUsage( tenant.getOwner(), BigDecimal.valueOf( 4 ), BigDecimal.valueOf( 2002 ) );
    	tenantDAO.save( tenant );
        tenantDAO.flush();
        tenantDAO.clear();

    	// The breach action is changed on the tenant's account type and saved through
    	// accountTypeService before process runs.
    	AccountType accountType = tenant.getAccountType();
    	accountType.setCreditExposureBreach( AccountType.SpendBreachAction.SUSPEND );

    	accountTypeService.update( accountType );

    	spendLimitService.process( tenant.getParam() );

    	// The tenant is looked up again so the check reads the state the run stored, not the
    	// field's earlier copy.
    	Assert.assertEquals( Tenant.State.SUSPENDED, tenantService.getTenantByParam( "id", "2", false ).getState() );
    	Assert.assertEquals( 1, eventDAO.fetchAllEventsUnderTenant( tenant, 0, 0, null, null,null, false ).size() );

    	List<SentEmail> sentEmailList = emailService.locateAllSentEmail();
    	Assert.assertEquals( 3, sentEmailList.size() );
    	sentEmailList = emailService.locateSentEmailByToEmailAddress( "owner@mail.example" );
        String subject = messageSource.getMessage( "email.subject.credit_limit_crossed_service_suspended", null, null );
        Assert.assertEquals( 1,  sentEmailList.size() );
        Assert.assertEquals( subject, sentEmailList.get( 0 ).getSubject() );

        sentEmailList = emailService.locateSentEmailByToEmailAddress( config.getValue( Configuration.Names.com_citrix_cpbm_crm_notifications_salesEmail) );
        subject = messageSource.getMessage( "email.subject.credit_limit_crossed_service_suspended_notification", null, null );
        Assert.assertEquals( 2, sentEmailList.size() );
        Assert.assertEquals( subject, sentEmailList.get( 0 ).getSubject() );
        
        
    }

    /**
     * Same 100.1% spend with RESTRICT: the tenant must end LOCKED, with one event and a single
     * email in total.
     */
    @Test
    public void testSpendLimitAccountRestrict() {
    	com.vmops.model.Configuration conf = configurationService.locateConfigurationByName(Configuration.Names.com_citrix_cpbm_portal_settings_record_outgoing_email.toString().replace('_','.'));
    	conf.setValue("true");
    	configurationService.update(conf);

        tenant = tenantService.getTenantByParam("id", "2", false);
        tenant.setSpendLimit( BigDecimal.valueOf( 2000.0 ) );
        setTenantUsage( tenant, BigDecimal.valueOf( 4 ), BigDecimal.valueOf( 2002 ) );
        setUserUsage( tenant.getOwner(), BigDecimal.valueOf( 4 ), BigDecimal.valueOf( 2002 ) );
        tenantDAO.save( tenant );
        tenantDAO.flush();
        tenantDAO.clear();

    	AccountType accountType = tenant.getAccountType();
    	accountType.setCreditExposureBreach( AccountType.SpendBreachAction.RESTRICT );

    	accountTypeService.update( accountType );

    	spendLimitService.process( tenant.getParam() );

    	Assert.assertEquals( Tenant.State.LOCKED, tenantService.getTenantByParam( "id", "2", false ).getState() );
    	Assert.assertEquals( 1, eventDAO.fetchAllEventsUnderTenant( tenant, Integer.valueOf( 0 ), Integer.valueOf( 0 ), null,null, null,false).size() );

    	List<SentEmail> sentEmailList = emailService.locateAllSentEmail();
    	Assert.assertEquals( 1, sentEmailList.size() );

    }

    /**
     * With NO_ACTION, the state name read before the run must equal the one read after it, while
     * one event and one email are still produced.
     */
    @Test
    public void testSpendLimitAccountNoAction() {
    	com.vmops.model.Configuration conf = configurationService.locateConfigurationByName(Configuration.Names.com_citrix_cpbm_portal_settings_record_outgoing_email.toString().replace('_','.'));
    	conf.setValue("true");
    	configurationService.update(conf);

        tenant = tenantService.getTenantByParam("id", "2", false);
        tenant.setSpendLimit( BigDecimal.valueOf( 2000.0 ) );
        setTenantUsage( tenant, BigDecimal.valueOf( 4 ), BigDecimal.valueOf( 2002 ) );
        setUserUsage( tenant.getOwner(), BigDecimal.valueOf( 4 ), BigDecimal.valueOf( 2002 ) );
        tenantDAO.save( tenant );
        tenantDAO.flush();
        tenantDAO.clear();

        AccountType accountType = tenant.getAccountType();
    	accountType.setCreditExposureBreach( AccountType.SpendBreachAction.NO_ACTION );

    	accountTypeService.update( accountType );

        String oldAccountState = tenantService.getTenantByParam( "id", "2", false ).getState().name();

    	spendLimitService.process( tenant.getParam() );

        List<Event> updatedAlertsTenant = eventDAO.fetchAllEventsUnderTenant( tenant, 0, 0, null, null, null, false );
        Assert.assertEquals( 1, updatedAlertsTenant.size() );
    	Assert.assertEquals( oldAccountState, tenantService.getTenantByParam( "id", "2", false ).getState().name() );
    	Assert.assertEquals( 1, eventDAO.fetchAllEventsUnderTenant( tenant, Integer.valueOf( 0 ), Integer.valueOf( 0 ), null,null, null, false ).size() );

    	List<SentEmail> sentEmailList = emailService.locateAllSentEmail();
    	Assert.assertEquals( 1, sentEmailList.size() );

    }

    /**
     * The 2000 limit is breached at 2002, while the budget is raised to 5000, where 2002 is about
     * 40%, below the budget levels tested elsewhere. ALERT leaves the state unchanged and sends
     * three emails: two breach alerts to the sales address and one credit-limit warning to the
     * owner.
     */
    @Test
    public void testSpendLimitAlertAction() {
    	com.vmops.model.Configuration conf = configurationService.locateConfigurationByName(Configuration.Names.com_citrix_cpbm_portal_settings_record_outgoing_email.toString().replace('_','.'));
    	conf.setValue("true");
    	configurationService.update(conf);

        tenant = tenantService.getTenantByParam("id", "2", false);
        tenant.setSpendLimit( BigDecimal.valueOf( 2000.0 ) );
        tenant.setSpendBudget( BigDecimal.valueOf( 5000.0 ) );
        setTenantUsage( tenant, BigDecimal.valueOf( 4 ), BigDecimal.valueOf( 2002 ) );
        setUserUsage( tenant.getOwner(), BigDecimal.valueOf( 4 ), BigDecimal.valueOf( 2002 ) );
        tenantDAO.save( tenant );
        tenantDAO.flush();
        tenantDAO.clear();

    	AccountType accountType = tenant.getAccountType();
    	accountType.setCreditExposureBreach( AccountType.SpendBreachAction.ALERT );

    	accountTypeService.update( accountType );

    	String oldAccountState = tenantService.getTenantByParam( "id", "2", false ).getState().name();

    	spendLimitService.process( tenant.getParam() );

    	List<Event> updatedAlertsTenant = eventDAO.fetchAllEventsUnderTenant( tenant, 0, 0, null, null,null, false );
        Assert.assertEquals( 1, updatedAlertsTenant.size() );
        Assert.assertEquals( oldAccountState, tenantService.getTenantByParam( "id", "2", false ).getState().name() );
    	Assert.assertEquals( 1, eventDAO.fetchAllEventsUnderTenant( tenant, Integer.valueOf( 0 ), Integer.valueOf( 0 ), null,null, null,false ).size() );

    	List<SentEmail> sentEmailList = emailService.locateAllSentEmail();
    	Assert.assertEquals( 3, sentEmailList.size() );

    	sentEmailList = emailService.locateSentEmailByToEmailAddress( config.getValue(Configuration.Names.com_citrix_cpbm_crm_notifications_salesEmail) );
        String subject = messageSource.getMessage( "email.subject.credit_limit_breach_alert", null, null );
        Assert.assertEquals( 2, sentEmailList.size() );
        Assert.assertEquals( subject, sentEmailList.get( 0 ).getSubject() );

        sentEmailList = emailService.locateSentEmailByToEmailAddress( "owner@mail.example" );
        Assert.assertEquals( 1, sentEmailList.size() );

        subject = messageSource.getMessage( "email.subject.credit_limit_warning", null, null );
        Assert.assertEquals( subject, sentEmailList.get( 0 ).getSubject() );

    }

    /**
     * ALERT_INTERNAL also leaves the state unchanged, but only two emails are recorded, and both
     * go to the sales address with the breach-alert subject, so none reaches the owner.
     */
    @Test
    public void testSpendLimitAlertInternalAction() {
    	com.vmops.model.Configuration conf = configurationService.locateConfigurationByName(Configuration.Names.com_citrix_cpbm_portal_settings_record_outgoing_email.toString().replace('_','.'));
    	conf.setValue("true");
    	configurationService.update(conf);

        tenant = tenantService.getTenantByParam("id", "2", false);
        tenant.setSpendLimit( BigDecimal.valueOf( 2000.0 ) );
        setTenantUsage( tenant, BigDecimal.valueOf( 4 ), BigDecimal.valueOf( 2002 ) );
        setUserUsage( tenant.getOwner(), BigDecimal.valueOf( 4 ), BigDecimal.valueOf( 2002 ) );
        tenantDAO.save( tenant );
        tenantDAO.flush();
        tenantDAO.clear();

        AccountType accountType = tenant.getAccountType();
    	accountType.setCreditExposureBreach( AccountType.SpendBreachAction.ALERT_INTERNAL );

    	accountTypeService.update( accountType );

    	String oldAccountState = tenantService.getTenantByParam( "id", "2", false ).getState().name();

    	spendLimitService.process( tenant.getParam() );

    	List<Event> updatedAlertsTenant = eventDAO.fetchAllEventsUnderTenant( tenant, 0, 0, null, null, null, false );
        Assert.assertEquals( 1, updatedAlertsTenant.size() );
        Assert.assertEquals( oldAccountState, tenantService.getTenantByParam( "id", "2", false ).getState().name() );
    	Assert.assertEquals( 1, eventDAO.fetchAllEventsUnderTenant( tenant, Integer.valueOf( 0 ), Integer.valueOf( 0 ),null, null, null, false ).size() );

    	List<SentEmail> sentEmailList = emailService.locateAllSentEmail();
    	Assert.assertEquals( 2, sentEmailList.size() );

    	sentEmailList = emailService.locateSentEmailByToEmailAddress( config.getValue( Configuration.Names.com_citrix_cpbm_crm_notifications_salesEmail) );
        String subject = messageSource.getMessage( "email.subject.credit_limit_breach_alert", null, null );
        Assert.assertEquals( 2, sentEmailList.size() );
        Assert.assertEquals( subject, sentEmailList.get( 0 ).getSubject() );
    }

    /**
     * With AUTO_PAY and 2002 spent against a 2000 limit, the state stays the same, and one event
     * and one email are expected.
     */
    @Test
    public void testSpendLimitAccountAutoPay() {
    	com.vmops.model.Configuration conf = configurationService.locateConfigurationByName(Configuration.Names.com_citrix_cpbm_portal_settings_record_outgoing_email.toString().replace('_','.'));
    	conf.setValue("true");
    	configurationService.update(conf);

        tenant = tenantService.getTenantByParam("id", "2", false);
        tenant.setSpendLimit( BigDecimal.valueOf( 2000.0 ) );
        setTenantUsage( tenant, BigDecimal.valueOf( 3 ), BigDecimal.valueOf( 2002 ) );
        setUserUsage( tenant.getOwner(), BigDecimal.valueOf( 3 ), BigDecimal.valueOf( 2002 ) );
        tenantDAO.save( tenant );
        tenantDAO.flush();
        tenantDAO.clear();

    	AccountType accountType = tenant.getAccountType();
    	accountType.setCreditExposureBreach( AccountType.SpendBreachAction.AUTO_PAY );

    	accountTypeService.update( accountType );

    	String oldAccountState = tenantService.getTenantByParam( "id", "2", false ).getState().name();

    	spendLimitService.process( tenant.getParam() );

    	Assert.assertEquals( oldAccountState, tenantService.getTenantByParam( "id", "2", false ).getState().name() );
    	Assert.assertEquals( 1, eventDAO.fetchAllEventsUnderTenant( tenant, Integer.valueOf( 0 ), Integer.valueOf( 0 ), null,null, null,false ).size() );

    	List<SentEmail> sentEmailList = emailService.locateAllSentEmail();
    	Assert.assertEquals( 1, sentEmailList.size() );

    }
    
    /**
     * Runs process twice on the same stored usage under AUTO_PAY. The second run must add no event
     * and no email, so a breach already handled is not reported again.
     */
    @Test
    public void testSpendLimitAccountAutoPayDE4574() {
    	com.vmops.model.Configuration conf = configurationService.locateConfigurationByName(Configuration.Names.com_citrix_cpbm_portal_settings_record_outgoing_email.toString().replace('_','.'));
    	conf.setValue("true");
    	configurationService.update(conf);

        tenant = tenantService.getTenantByParam("id", "2", false);
        tenant.setSpendLimit( BigDecimal.valueOf( 2000.0 ) );
        setTenantUsage( tenant, BigDecimal.valueOf( 3 ), BigDecimal.valueOf( 2002 ) );
        setUserUsage( tenant.getOwner(), BigDecimal.valueOf( 3 ), BigDecimal.valueOf( 2002 ) );
        tenantDAO.save( tenant );
        tenantDAO.flush();
        tenantDAO.clear();

    	AccountType accountType = tenant.getAccountType();
    	accountType.setCreditExposureBreach( AccountType.SpendBreachAction.AUTO_PAY );

    	accountTypeService.update( accountType );

    	String oldAccountState = tenantService.getTenantByParam( "id", "2", false ).getState().name();

    	spendLimitService.process( tenant.getParam() );

    	Assert.assertEquals( oldAccountState, tenantService.getTenantByParam( "id", "2", false ).getState().name() );
    	Assert.assertEquals( 1, eventDAO.fetchAllEventsUnderTenant( tenant, Integer.valueOf( 0 ), Integer.valueOf( 0 ), null,null, null,false ).size() );

    	List<SentEmail> sentEmailList = emailService.locateAllSentEmail();
    	Assert.assertEquals( 1, sentEmailList.size() );

    	// Second run with unchanged usage; the counts asserted below match those after the first
    	// run.
    	spendLimitService.process( tenant.getParam() );

    	Assert.assertEquals( oldAccountState, tenantService.getTenantByParam( "id", "2", false ).getState().name() );
    	Assert.assertEquals( 1, eventDAO.fetchAllEventsUnderTenant( tenant, Integer.valueOf( 0 ), Integer.valueOf( 0 ), null,null, null,false ).size() );

    	sentEmailList = emailService.locateAllSentEmail();
    	Assert.assertEquals( 1, sentEmailList.size() );
    }

    /**
     * 2200 of 2000 is 110%, and the outcome must match the 100.1% suspension case: SUSPENDED, one
     * event, one owner email and two sales emails.
     */
    @Test
    public void testSpendLimitAboveHundredPercent() {
    	com.vmops.model.Configuration conf = configurationService.locateConfigurationByName(Configuration.Names.com_citrix_cpbm_portal_settings_record_outgoing_email.toString().replace('_','.'));
    	conf.setValue("true");
    	configurationService.update(conf);

        tenant = tenantService.getTenantByParam("id", "2", false);
        tenant.setSpendLimit( BigDecimal.valueOf( 2000.0 ) );
        setTenantUsage( tenant, BigDecimal.valueOf( 100 ), BigDecimal.valueOf( 2200 ) );
        setUserUsage( tenant.getOwner(), BigDecimal.valueOf( 100 ), BigDecimal.valueOf( 2200 ) );
        tenantDAO.save( tenant );
        tenantDAO.flush();
        tenantDAO.clear();

    	AccountType accountType = tenant.getAccountType();
    	accountType.setCreditExposureBreach( AccountType.SpendBreachAction.SUSPEND );

    	accountTypeService.update( accountType );

    	spendLimitService.process( tenant.getParam() );

    	Assert.assertEquals( Tenant.State.SUSPENDED, tenantService.getTenantByParam( "id", "2", false ).getState() );
    	Assert.assertEquals( 1, eventDAO.fetchAllEventsUnderTenant( tenant, Integer.valueOf( 0 ), Integer.valueOf( 0 ), null,null, null,false ).size() );

    	List<SentEmail> sentEmailList = emailService.locateAllSentEmail();
    	Assert.assertEquals( 3, sentEmailList.size() );

    	sentEmailList = emailService.locateSentEmailByToEmailAddress( "owner@mail.example" );
        String subject = messageSource.getMessage( "email.subject.credit_limit_crossed_service_suspended", null, null );
        Assert.assertEquals( 1,  sentEmailList.size() );
        Assert.assertEquals( subject, sentEmailList.get( 0 ).getSubject() );

        sentEmailList = emailService.locateSentEmailByToEmailAddress( config.getValue( Configuration.Names.com_citrix_cpbm_crm_notifications_salesEmail) );
        subject = messageSource.getMessage( "email.subject.credit_limit_crossed_service_suspended_notification", null, null );
        Assert.assertEquals( 2, sentEmailList.size() );
        Assert.assertEquals( subject, sentEmailList.get( 0 ).getSubject() );
    }

    /**
     * No breach action is set here, so whatever the account type already stores applies. 2401 of
     * 2000 is 120.05%. Two emails are expected, one of them to the accounts-outbound address with
     * the credit-notify subject.
     */
    @Test
    public void testCreditExposureBreachAction() {
        com.vmops.model.Configuration conf = configurationService.locateConfigurationByName(Configuration.Names.com_citrix_cpbm_portal_settings_record_outgoing_email.toString().replace('_','.'));
        conf.setValue("true");
        configurationService.update(conf);

        tenant = tenantService.getTenantByParam("id", "2", false);
        tenant.setSpendLimit( BigDecimal.valueOf( 2000.0 ) );
        setTenantUsage( tenant, BigDecimal.valueOf( 2 ), BigDecimal.valueOf( 2401 ) );
        setUserUsage( tenant.getOwner(), BigDecimal.valueOf( 2 ), BigDecimal.valueOf( 2401 ) );
        tenantDAO.save( tenant );
        tenantDAO.flush();
        tenantDAO.clear();

        spendLimitService.process( tenant.getParam() );

        List<SentEmail> sentEmailList = emailService.locateAllSentEmail();
        Assert.assertEquals( 2, sentEmailList.size() );

        sentEmailList = emailService.locateSentEmailByToEmailAddress( config.getValue( Configuration.Names.com_citrix_cpbm_crm_notifications_accountsOutboundEmail) );
        String subject = messageSource.getMessage( "email.subject.credit_limit_credit_notify", null, null );
        Assert.assertEquals( 1,  sentEmailList.size() );
        Assert.assertEquals( subject, sentEmailList.get( 0 ).getSubject() );
    }

    /**
     * Raises the credit alert level to 150 before writing usage. 3000 of 2000 is exactly 150%, and
     * the same credit-notify email to the accounts-outbound address is expected, so reaching the
     * level is enough.
     */
    @Test
    public void testCreditExposureBreachWithModifiedBreachLevel() {
        com.vmops.model.Configuration conf = configurationService.locateConfigurationByName(Configuration.Names.com_citrix_cpbm_portal_settings_record_outgoing_email.toString().replace('_','.'));
        conf.setValue("true");
        configurationService.update(conf);

        tenant = tenantService.getTenantByParam("id", "2", false);
    	com.vmops.model.Configuration configuration = configurationService.locateConfigurationByName(Configuration.Names.com_citrix_cpbm_portal_billing_spendLimit_creditAlert);
        configuration.setValue("150");
        configurationService.update(configuration);

        tenant.setSpendLimit( BigDecimal.valueOf( 2000.0 ) );
        setTenantUsage( tenant, BigDecimal.valueOf( 1 ), BigDecimal.valueOf( 3000 ) );
        setUserUsage( tenant.getOwner(), BigDecimal.valueOf( 1 ), BigDecimal.valueOf( 3000 ) );
        tenantDAO.save( tenant );
        tenantDAO.flush();
        tenantDAO.clear();

        spendLimitService.process( tenant.getParam() );

        List<SentEmail> sentEmailList = emailService.locateAllSentEmail();
        Assert.assertEquals( 2, sentEmailList.size() );

        sentEmailList = emailService.locateSentEmailByToEmailAddress( config.getValue( Configuration.Names.com_citrix_cpbm_crm_notifications_accountsOutboundEmail) );
        String subject = messageSource.getMessage( "email.subject.credit_limit_credit_notify", null, null );
        Assert.assertEquals( 1,  sentEmailList.size() );
        Assert.assertEquals( subject, sentEmailList.get( 0 ).getSubject() );
    }

    /**
     * This test sets no budget or limit. A month spend of 1100 raises no tenant event, but one
     * credit-exposure marker email goes to the sales address.
     */
    @Test
    public void testCreditExposureMarker1(){
    	com.vmops.model.Configuration conf = configurationService.locateConfigurationByName(Configuration.Names.com_citrix_cpbm_portal_settings_record_outgoing_email.toString().replace('_','.'));
    	conf.setValue("true");
    	configurationService.update(conf);

        tenant = tenantService.getTenantByParam("id", "2", false);
        setTenantUsage( tenant, BigDecimal.valueOf( 200 ), BigDecimal.valueOf( 1100 ) );
        setUserUsage( tenant.getOwner(), BigDecimal.valueOf( 200 ), BigDecimal.valueOf( 1100 ) );
        tenantDAO.save( tenant );
        tenantDAO.flush();
        tenantDAO.clear();

    	spendLimitService.process( tenant.getParam() );

    	Assert.assertEquals( 0, eventDAO.fetchAllEventsUnderTenant( tenant, Integer.valueOf( 0 ), Integer.valueOf( 0 ), null,null, null,false ).size() );

    	List<SentEmail> sentEmailList = emailService.locateAllSentEmail();
        Assert.assertEquals( 1, sentEmailList.size() );

       	sentEmailList = emailService.locateSentEmailByToEmailAddress( config.getValue( Configuration.Names.com_citrix_cpbm_crm_notifications_salesEmail) );
        String subject = messageSource.getMessage( "email.subject.credit_exposure_marker_level", null, null );
        Assert.assertEquals( 1,  sentEmailList.size() );
        Assert.assertEquals( subject, sentEmailList.get( 0 ).getSubject() );
    }

    /**
     * Same as the previous marker test with 3100 spent: still no event and a single marker email
     * to sales.
     */
    @Test
    public void testCreditExposureMarker2(){
    	com.vmops.model.Configuration conf = configurationService.locateConfigurationByName(Configuration.Names.com_citrix_cpbm_portal_settings_record_outgoing_email.toString().replace('_','.'));
    	conf.setValue("true");
    	configurationService.update(conf);

        tenant = tenantService.getTenantByParam("id", "2", false);
        setTenantUsage( tenant, BigDecimal.valueOf( 200 ), BigDecimal.valueOf( 3100 ) );
        setUserUsage( tenant.getOwner(), BigDecimal.valueOf( 200 ), BigDecimal.valueOf( 3100 ) );
        tenantDAO.save( tenant );
        tenantDAO.flush();
        tenantDAO.clear();

    	spendLimitService.process( tenant.getParam() );

    	Assert.assertEquals( 0, eventDAO.fetchAllEventsUnderTenant( tenant, Integer.valueOf( 0 ), Integer.valueOf( 0 ), null,null, null,false ).size() );

    	List<SentEmail> sentEmailList = emailService.locateAllSentEmail();
        Assert.assertEquals( 1, sentEmailList.size() );

        sentEmailList = emailService.locateSentEmailByToEmailAddress( config.getValue( Configuration.Names.com_citrix_cpbm_crm_notifications_salesEmail) );
        String subject = messageSource.getMessage( "email.subject.credit_exposure_marker_level", null, null );
        Assert.assertEquals( 1,  sentEmailList.size() );
        Assert.assertEquals( subject, sentEmailList.get( 0 ).getSubject() );
    }

    /**
     * Runs the job three times. At a tenant spend of 1001, one marker email goes to the sales
     * alias. After the account type's exposure limit for the tenant's currency is set to 3000, a
     * run at 1001 sends nothing new. A run at 3001 then sends a second email to the sales alias.
     * This test skips the tenant flush and clear.
     */
    @Test
    public void testCreditExposureMarkerWithModifiedMarkerLevel(){
        com.vmops.model.Configuration conf = configurationService.locateConfigurationByName(Configuration.Names.com_citrix_cpbm_portal_settings_record_outgoing_email.toString().replace('_','.'));
        conf.setValue("true");
        configurationService.update(conf);

        tenant = tenantService.getTenantByParam("id", "2", false);
        setTenantUsage( tenant, BigDecimal.valueOf( 1001 ), BigDecimal.valueOf( 1001 ) );
        List<? extends Object> userList = userService.list(0, 0, null, null, false,null,tenant.getId().toString(),null);
        User user = (User)userList.get( 0 );
        // User spend of 200 today and 300 for the month is written separately from the tenant's
        // 1001 month total.
        setUserUsage( user, BigDecimal.valueOf( 200 ), BigDecimal.valueOf( 300 ) );
        spendLimitService.process ( tenant.getParam() );

        List<SentEmail> sentEmailList = emailService.locateAllSentEmail();
        Assert.assertEquals( 1,  sentEmailList.size() );
        // Prints the first recorded email to standard error for inspection; no assertion depends
        // on it.
        System.err.println( sentEmailList.get( 0 ) );

        // The sales recipient here comes from the email alias lookup rather than from the
        // configuration value used in other tests.
        sentEmailList = emailService.locateSentEmailByToEmailAddress( config.getEmailAlias( EmailAlias.SALES) );
        String subject = messageSource.getMessage( "email.subject.credit_exposure_marker_level", null, null );
        Assert.assertEquals( 1,  sentEmailList.size() );
        Assert.assertEquals( subject, sentEmailList.get( 0 ).getSubject() );

        // Only the exposure entry whose currency code matches the tenant's currency is set to
        // 3000; entries for other currencies keep their limits.
        for ( AccountTypeCreditExposure actce : tenant.getAccountType().getAccountTypeCreditExposureList() ) {
        	if ( actce.getCurrencyValue().getCurrencyCode().equals( tenant.getCurrency().getCurrencyCode() ) )
        		actce.setCreditExposureLimit( BigDecimal.valueOf( 3000 ) );
        }

        setTenantUsage( tenant, BigDecimal.valueOf( 1001 ), BigDecimal.valueOf( 1001 ) );
        spendLimitService.process ( tenant.getParam() );

        sentEmailList = emailService.locateAllSentEmail();
        // Still one email in total, so the second run at 1001 sent nothing.
        Assert.assertEquals( 1,  sentEmailList.size() );

        sentEmailList = emailService.locateSentEmailByToEmailAddress( config.getEmailAlias( EmailAlias.SALES) );
        Assert.assertEquals( 1,  sentEmailList.size() );

        setTenantUsage( tenant, BigDecimal.valueOf( 3001 ), BigDecimal.valueOf( 3001 ) );

        spendLimitService.process ( tenant.getParam() );

        sentEmailList = emailService.locateAllSentEmail();
        // 3001 is above the new 3000 level, giving the second marker email.
        Assert.assertEquals( 2,  sentEmailList.size() );

        sentEmailList = emailService.locateSentEmailByToEmailAddress( config.getEmailAlias( EmailAlias.SALES) );
        Assert.assertEquals( 2,  sentEmailList.size() );

    }

    /**
     * Adds a second, verified alert address for user id 3, then triggers an ALERT breach at 2002
     * of 2000. Three emails are recorded: the first is addressed to both the added address and the
     * owner's, and two breach alerts go to the sales address.
     */
    @Test
    public void testSpendLimitUserAlertWithMultipleEmails(){
    	com.vmops.model.Configuration conf = configurationService.locateConfigurationByName(Configuration.Names.com_citrix_cpbm_portal_settings_record_outgoing_email.toString().replace('_','.'));
    	conf.setValue("true");
    	configurationService.update(conf);

        User user = userService.getUserByParam("id", "3", false);

        UserAlertPreferences userPreference =
                userAlertPreferencesService.createUserAlertPreference(user, "123@xyz.example",UserAlertPreferences.AlertType.USER_ALERT_EMAIL );
        // The preference is marked verified before saving, and the expected recipient list
        // includes its address.
        userPreference.setEmailVerified(true);
        userAlertPreferencesService.save(userPreference);

        tenant = tenantService.getTenantByParam("id", "2", false);
        tenant.setSpendLimit( BigDecimal.valueOf( 2000.0 ) );
        setTenantUsage( tenant, BigDecimal.valueOf( 4 ), BigDecimal.valueOf( 2002 ) );
        setUserUsage( tenant.getOwner(), BigDecimal.valueOf( 4 ), BigDecimal.valueOf( 2002 ) );
        tenantDAO.save( tenant );
        tenantDAO.flush();
        tenantDAO.clear();

        AccountType accountType = tenant.getAccountType();
    	accountType.setCreditExposureBreach( AccountType.SpendBreachAction.ALERT );

    	accountTypeService.update( accountType );

    	spendLimitService.process( tenant.getParam() );

    	Assert.assertEquals( 1, eventDAO.fetchAllEventsUnderTenant( tenant, Integer.valueOf( 0 ), Integer.valueOf( 0 ), null,null, null,false ).size() );

    	List<SentEmail> sentEmailList = emailService.locateAllSentEmail();
    	Assert.assertEquals( 3, sentEmailList.size() );

        SentEmail sentEmail = sentEmailList.get( 0 );
        // The first email's recipient string must contain both addresses, so the alert goes out as
        // one message to several recipients.
        Assert.assertTrue(sentEmail.getToAddress().contains( "123@xyz.example" ));
        Assert.assertTrue(sentEmail.getToAddress().contains( "owner@mail.example" ));

    	sentEmailList = emailService.locateSentEmailByToEmailAddress( config.getValue( Configuration.Names.com_citrix_cpbm_crm_notifications_salesEmail) );
        String subject = messageSource.getMessage( "email.subject.credit_limit_breach_alert", null, null );
        Assert.assertEquals( 2, sentEmailList.size() );
        Assert.assertEquals( subject, sentEmailList.get( 0 ).getSubject() );


    }

    /**
     * Calls getAutoPayAmount directly with a spend limit of 2000 on the tenant and fixed amounts;
     * intValue drops any fraction of the result. Here the pair (2000, 1999.9999999) must give
     * 2000.
     */
    @Test
    public void testAutoPayAmount1(){
        tenant = tenantService.getTenantByParam("id", "2", false);
        tenant.setSpendLimit( BigDecimal.valueOf( 2000.0 ) );

        int payAmount = ( (SpendLimitService) spendLimitService )
                .getAutoPayAmount( tenant, BigDecimal.valueOf( 2000 ), BigDecimal.valueOf( 1999.9999999 ) ).intValue();

        Assert.assertEquals( 2000, payAmount );
    }

    /**
     * With the limit at 2000, the pair (4000, 3999) must give 2000.
     */
    @Test
    public void testAutoPayAmount2(){
        tenant = tenantService.getTenantByParam("id", "2", false);
        tenant.setSpendLimit( BigDecimal.valueOf( 2000.0 ) );

        int payAmount = ( (SpendLimitService) spendLimitService )
                .getAutoPayAmount( tenant, BigDecimal.valueOf( 4000 ), BigDecimal.valueOf( 3999 ) ).intValue();

        Assert.assertEquals( 2000, payAmount );
    }

    /**
     * With the limit at 2000, the pair (4000, 1000) must give 4000.
     */
    @Test
    public void testAutoPayAmount3(){
        tenant = tenantService.getTenantByParam("id", "2", false);
        tenant.setSpendLimit( BigDecimal.valueOf( 2000.0 ) );

        int payAmount = ( (SpendLimitService) spendLimitService )
                .getAutoPayAmount( tenant, BigDecimal.valueOf( 4000 ), BigDecimal.valueOf( 1000 ) ).intValue();

        Assert.assertEquals( 4000, payAmount );
    }

    /**
     * With the limit at 2000, the pair (1202, 1199) must give 0.
     */
    @Test
    public void testAutoPayAmount4(){
    	tenant = tenantService.getTenantByParam("id", "2", false);
    	tenant.setSpendLimit( BigDecimal.valueOf( 2000 ) );

    	int payAmount = ( (SpendLimitService) spendLimitService ).getAutoPayAmount( tenant, BigDecimal.valueOf( 1202 ), BigDecimal.valueOf( 1199 ) ).intValue();

    	Assert.assertEquals( 0, payAmount );
    }

    /**
     * With the limit at 2000, the pair (9000, 3000) must give 6000, which equals 9000 minus 3000.
     */
    @Test
    public void testAutoPayAmount5(){
    	tenant = tenantService.getTenantByParam("id", "2", false);
    	tenant.setSpendLimit( BigDecimal.valueOf( 2000 ) );

    	int payAmount = ( (SpendLimitService) spendLimitService ).getAutoPayAmount( tenant, BigDecimal.valueOf( 9000 ), BigDecimal.valueOf( 3000 ) ).intValue();

    	Assert.assertEquals( 6000, payAmount );
    }
}
