/*
 * Drives the PostAccountStatement job through process(tenant.getParam()) for seeded tenants and
 * checks which PROVISIONAL account statements become POSTED and whether a new provisional
 * statement is created. Each test first fixes the mocked clock, and outcomes differ by date and
 * tenant state. For example, 41002 stays PROVISIONAL on 4 February 2013 for tenant 20 as seeded,
 * but is POSTED on 2 March 2050 once that tenant is TERMINATED. One test also swaps the billing
 * admin service's configuration for an EasyMock mock to fix the billing period, restoring it in a
 * finally block. Statement counts taken before and after process show whether a statement was
 * added.
 */
package jobs;

import com.vmops.billing.job.service.impl.PostAccountStatement;
import com.vmops.model.Tenant;
import com.vmops.model.billing.AccountStatement;
import com.vmops.persistence.billing.AccountStatementDAO;
import com.vmops.portal.config.Configuration;
import com.vmops.service.billing.BillingAdminService;

import common.MockDateTimeServiceSetter;
import common.ServiceTestsBase;

import java.util.Date;
import java.util.List;

import org.easymock.EasyMock;
import org.joda.time.DateTime;
import org.joda.time.DateTimeConstants;
import org.joda.time.DateTimeZone;
import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * These test cases test the PostAccountStatement job
 * 
 */
public class PostAccountStatementTest extends ServiceTestsBase {

    public PostAccountStatementTest() {
        super();
    }

    @Autowired
    private AccountStatementDAO accountStatementDAO;
    @Autowired
    private PostAccountStatement postAccountStatement;
    @Autowired
    private BillingAdminService billingAdminService;
    /**
     * Each test sets the clock through this setter before calling the job.
     */
    @Autowired
    private MockDateTimeServiceSetter mockDateTimeServiceSetter;

    @Before
    public void setUp() throws SecurityException, NoSuchMethodException {
        // instanceof is false for null, so these checks fail when a bean was not injected; an
        // injected bean of the declared type always passes.
        Assert.assertTrue("The autowired service is not an instance of com.vmops.service.billing.BillingAdminService",
                (billingAdminService instanceof BillingAdminService));
        Assert.assertTrue("The autowired job is not an instance of PostAccountStatement",
                (postAccountStatement instanceof PostAccountStatement));
        Assert.assertTrue("The autowired date time service is not an instance of DateTimeService",
                (mockDateTimeServiceSetter instanceof MockDateTimeServiceSetter));
    }

    @After
    public void tearDown() {

    }
    
    /**
     * This test checks several provisional statements of tenant 25:
     * 41004, 41005 and 41007 get posted while 41006 stays provisional,
     * and no account statement is added.
     */
    @Test
    public void testPerformWithMultipleProvisionalStatementsWithCurrentExists(){
        logger.debug("Executing testPerformWithTwoProvisionalStatements");
        // Midnight UTC on 2 March 2013; on this date tenant 25's statements 41004, 41005 and 41007
        // are expected to be posted but 41006 is not.
        Date d2Mar2013 = new DateTime(2013, 3, 2, 0, 0, 0, 0, DateTimeZone.UTC).toDate();
        mockDateTimeServiceSetter.setCurrentDate(d2Mar2013);
        Tenant tenant = tenantDAO.find(25L);
        // With every filter null, each statement of the tenant is counted whatever its state, so
        // an equal count later shows that no statement was added.
        int accountStatements = accountStatementDAO.getAccountStatements(tenant, null, null, null, null, null, null).size();
        // find is called with a String id here and with a long id in the other tests.
        AccountStatement previousStatement = accountStatementDAO.find("41004");
        Assert.assertNotNull(previousStatement);
        Assert.assertEquals(AccountStatement.State.PROVISIONAL, previousStatement.getState());
        
        previousStatement = accountStatementDAO.find("41005");
        Assert.assertNotNull(previousStatement);
        Assert.assertEquals(AccountStatement.State.PROVISIONAL, previousStatement.getState());
        
        previousStatement = accountStatementDAO.find("41007");
        Assert.assertNotNull(previousStatement);
        Assert.assertEquals(AccountStatement.State.PROVISIONAL, previousStatement.getState());

        previousStatement = accountStatementDAO.find("41006");
        Assert.assertNotNull(previousStatement);
        Assert.assertEquals(AccountStatement.State.PROVISIONAL, previousStatement.getState());
        
        // The job receives the tenant's param value, not its id or uuid.
        postAccountStatement.process(tenant.getParam());
        
        previousStatement = accountStatementDAO.find("41004");
        Assert.assertNotNull(previousStatement);
        Assert.assertEquals(AccountStatement.State.POSTED, previousStatement.getState());
        
        previousStatement = accountStatementDAO.find("41005");
        Assert.assertNotNull(previousStatement);
        Assert.assertEquals(AccountStatement.State.POSTED, previousStatement.getState());
        
        previousStatement = accountStatementDAO.find("41007");
        Assert.assertNotNull(previousStatement);
        Assert.assertEquals(AccountStatement.State.POSTED, previousStatement.getState());

        previousStatement = accountStatementDAO.find("41006");
        Assert.assertNotNull(previousStatement);
        // 41006 stays PROVISIONAL for this active tenant on this date, while the terminated-tenant
        // test below expects it posted on 1 April 2013.
        Assert.assertEquals(AccountStatement.State.PROVISIONAL, previousStatement.getState());
        
        int accountStatementsAfterProcess = accountStatementDAO.getAccountStatements(tenant, null, null, null, null, null, null).size();
        Assert.assertEquals(accountStatements, accountStatementsAfterProcess);
    }
    
    /**
     * Test that on Feb 4th, 2013 the provisional statement 41002 of tenant 20
     * is not posted.
     * 
     */
    @Test
    public void testPerformWithNoProvisionalInvoiceOnDate() {
        logger.debug("Executing testPerformWithNoProvisionalInvoiceOnDate");
        // At this date the job is expected to leave 41002 PROVISIONAL for tenant 20, which keeps
        // its seeded state here.
        Date d4Feb2013 = new DateTime(2013, 2, 4, 0, 0, 0, 0, DateTimeZone.UTC).toDate();
        mockDateTimeServiceSetter.setCurrentDate(d4Feb2013);
        Tenant tenant = tenantDAO.find(20L);

        postAccountStatement.process(tenant.getParam());
        AccountStatement accountStatement = accountStatementDAO.find(41002L);
        Assert.assertEquals(AccountStatement.State.PROVISIONAL, accountStatement.getState());
    }

    /**
     * Test that the provisional statement 1730 of tenant 1730 is POSTED
     * and a new provisional AccountStatement is added.
     */	
    @Test
    public void testPerformWithOneProvisionalAccountStatementOnDateTenant1730() throws Exception {
        logger.debug("Executing testPerformWithOneProvisionalInvoiceOnDateTenant20");
        
        // The real configuration is read from the object that unwrapProxy returns, because the
        // field lives on that object, and it is kept so finally can put it back.
        Configuration originalConfiguration = (Configuration) ReflectionTestUtils.getField(unwrapProxy(billingAdminService), "appConfig");
        Configuration configuration = EasyMock.createMock(Configuration.class);
        // The mock returns 1 for the billing period type and Wednesday for its config; times(1)
        // makes verify fail if either value is not read exactly once, and a default createMock
        // mock also fails on any unexpected call.
        EasyMock.expect(configuration.getIntValue(Configuration.Names.com_citrix_cpbm_portal_billing_billingPeriod_type)).andReturn(1).times(1);
        EasyMock.expect(configuration.getIntValue(Configuration.Names.com_citrix_cpbm_portal_billing_billingPeriod_config)).andReturn((DateTimeConstants.WEDNESDAY)).times(1);
        
        // replay ends the recording phase; without it the mock would not return the values set
        // above.
        EasyMock.replay(configuration);
        ReflectionTestUtils.setField(unwrapProxy(billingAdminService), "appConfig", configuration);
        
        // new DateTime() reads the system clock, not the mock, so the job sees a date six days
        // before the real current time.
        Date sixDaysAgo = new DateTime().minusDays(6).toDate();
        mockDateTimeServiceSetter.setCurrentDate(sixDaysAgo);

        Tenant tenant = tenantDAO.find(1730L);
        AccountStatement accountStatement = accountStatementDAO.find(1730L);
        int noAccountStatements;
        // The try covers only the run under the mock configuration; finally restores appConfig
        // even if an assertion or process throws, so later tests get the real configuration.
        try {
            Assert.assertEquals(AccountStatement.State.PROVISIONAL, accountStatement.getState());

            noAccountStatements = accountStatementDAO.getAccountStatements(tenant, null, null, null, null, null, null).size();

            postAccountStatement.process(tenant.getParam());
        } finally {
            //To set the current configuration
            ReflectionTestUtils.setField(unwrapProxy(billingAdminService), "appConfig", originalConfiguration);
        }

        accountStatement = accountStatementDAO.find(1730L);
        Assert.assertEquals(AccountStatement.State.POSTED, accountStatement.getState());
        
        List<AccountStatement> accountStatements = accountStatementDAO.getAccountStatements(tenant, null, null, null, null, null, null);
        // The expected count is one higher because the job adds a new provisional statement after
        // posting 1730.
        Assert.assertEquals("1 more than the previous count as provisional statement will be added", noAccountStatements + 1, accountStatements.size());
        
        List<AccountStatement> provisionalAccountStatements = accountStatementDAO.getAccountStatements(tenant, AccountStatement.State.PROVISIONAL, null, null, null, null, null);
        Assert.assertEquals(1L, provisionalAccountStatements.size());
        // The single PROVISIONAL statement must not be 1730, which shows it is the newly created
        // one.
        Assert.assertNotEquals("This provisional statement should be different from previous once", Long.valueOf(1730L), provisionalAccountStatements.get(0).getId());
        //Verify that the expected method calls happened on the mock
        EasyMock.verify(configuration);
    }
    
    /**
     * Test if there is a provisional statement for a terminated tenant then it is posted
     * and no provisional statement is added.
     */
    @Test
    public void testPerformForTerminatedTenantWithOneProvisionalInvoiceOnDate() {
        logger.debug("Executing testPerformForTerminatedTenantWithOneProvisionalInvoiceOnDate");
        // With the clock at 2 March 2050 and tenant 20 TERMINATED, 41002 is expected to be posted,
        // unlike the 4 February 2013 case above.
        Date d2Mar2050 = new DateTime(2050,3, 2, 0, 0, 0, 0, DateTimeZone.UTC).toDate();
        mockDateTimeServiceSetter.setCurrentDate(d2Mar2050);
        Tenant tenant = tenantDAO.find(20L);
        tenant.setState(Tenant.State.TERMINATED);
        // The entity returned by save is the one used for the counts and the job call that follow.
        tenant = tenantDAO.save(tenant);
        
        int noAccountStatements = accountStatementDAO.getAccountStatements(tenant, null, null, null, null, null, null).size();
        
        postAccountStatement.process(tenant.getParam());
        
        AccountStatement accountStatement = accountStatementDAO.find(41002L);
        Assert.assertEquals(AccountStatement.State.POSTED, accountStatement.getState());
        
        accountStatementDAO.getAccountStatements(tenant, null, null, null, null, null, null);

        List<AccountStatement> accountStatementsAfterProcess = accountStatementDAO.getAccountStatements(tenant, null, null, null, null, null, null);
        // Equal counts together with zero PROVISIONAL statements show that 41002 was posted and no
        // replacement was created for the terminated tenant.
        Assert.assertEquals("no provisional statement should be created as it is terminated account", noAccountStatements, accountStatementsAfterProcess.size());
        List<AccountStatement> provisionalAccountStatements = accountStatementDAO.getAccountStatements(tenant, AccountStatement.State.PROVISIONAL, null, null, null, null, null);
        Assert.assertEquals(0L, provisionalAccountStatements.size());
    }
    
    /**
     * Test if there are several provisional statements for a terminated tenant then all are posted
     * and no provisional statement is added.
     * 
     * Tenant id used =25
     */
    @Test
    public void testPerformForTerminatedTenantWithTwoProvisionalInvoiceOnDate() {
        logger.debug("Executing testPerformForTerminatedTenantWithTwoProvisionalInvoiceOnDate");
        //Current Date is April 1, 2013
        Date d01Apr2013 = new DateTime(2013,4, 1, 0, 0, 0, 0, DateTimeZone.UTC).toDate();
		// 1 April 2013 UTC, later than the 2 March date on which 41006 stayed PROVISIONAL for the
		// active tenant.
		mockDateTimeServiceSetter.setCurrentDate(d01Apr2013);
        Tenant tenant = tenantDAO.find(25L);
        tenant.setState(Tenant.State.TERMINATED);
        // Apart from the date, marking tenant 25 TERMINATED is the only setup difference from the
        // first test.
        tenant = tenantDAO.save(tenant);
        
        //check that the specified account statements are provisional
        AccountStatement accountStatement = accountStatementDAO.find(41004L);
        Assert.assertEquals(AccountStatement.State.PROVISIONAL, accountStatement.getState());

        accountStatement = accountStatementDAO.find(41005L);
        Assert.assertEquals(AccountStatement.State.PROVISIONAL, accountStatement.getState());
        
        accountStatement = accountStatementDAO.find(41007L);
        Assert.assertEquals(AccountStatement.State.PROVISIONAL, accountStatement.getState());
        
        accountStatement = accountStatementDAO.find(41006L);
        Assert.assertEquals(AccountStatement.State.PROVISIONAL, accountStatement.getState());
        
        int noAccountStatements = accountStatementDAO.getAccountStatements(tenant, null, null, null, null, null, null).size();
        
        postAccountStatement.process(tenant.getParam());
        
        //check that the specified account statements are posted
        accountStatement = accountStatementDAO.find(41004L);
        Assert.assertEquals(AccountStatement.State.POSTED, accountStatement.getState());
        accountStatement = accountStatementDAO.find(41005L);
        Assert.assertEquals(AccountStatement.State.POSTED, accountStatement.getState());
        accountStatement = accountStatementDAO.find(41007L);
        Assert.assertEquals(AccountStatement.State.POSTED, accountStatement.getState());
        accountStatement = accountStatementDAO.find(41006L);
        // Here 41006 is posted too, so all four provisional statements are closed for the
        // terminated tenant.
        Assert.assertEquals(AccountStatement.State.POSTED, accountStatement.getState());
        
        List<AccountStatement> accountStatements = accountStatementDAO.getAccountStatements(tenant, null, null, null, null, null, null);

        // The count is unchanged, so the job posted statements without adding a new one.
        Assert.assertEquals("no provisional statement should be created as it is terminated acunt", noAccountStatements, accountStatements.size());
        List<AccountStatement> provisionalAccountStatements = accountStatementDAO.getAccountStatements(tenant, AccountStatement.State.PROVISIONAL, null, null, null, null, null);
        Assert.assertEquals("no provisional statement should be created as it is terminated account", 0L, provisionalAccountStatements.size());
    }

}
