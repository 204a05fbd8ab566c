/*
 * Integration tests for the billing service, run against a Spring-wired context and fixture data
 * in which tenant 20 owns posted statements 41000 and 41001 and provisional statement 41002. Most
 * tests first pin the current date, then call getOrCreateProvisionalAccountStatement to get or
 * roll over the current statement. They then adjust its totals through accountStatementDAO and
 * record a payment or credit with addPaymentOrCredit, before checking statements, invoices, sales
 * ledger records and payment transactions. The populateDB and addinvoice helpers seed invoices of
 * 100, so payment allocation across statements can be traced with small numbers. Private decision
 * methods of BillingServiceImpl are reached by reflection through the service proxy's invocation
 * handler, and the after hook restores the clock and the real connector service that one test
 * replaces with a mock.
 */
package service;

import com.citrix.cpbm.core.workflow.model.Task;
import com.citrix.cpbm.core.workflow.service.TaskService;
import com.citrix.cpbm.platform.admin.service.ConnectorManagementService;
import com.citrix.cpbm.platform.spi.CloudConnectorFactory;
import com.vmops.internal.service.PaymentGatewayService;
import com.vmops.internal.service.SubscriptionService;
import com.vmops.model.AccountType;
import com.vmops.model.CreditCard;
import com.vmops.model.Invoice;
import com.vmops.model.InvoiceItem;
import com.vmops.model.Subscription;
import com.vmops.model.Tenant;
import com.vmops.model.billing.AccountStatement;
import com.vmops.model.billing.PaymentTransaction;
import com.vmops.model.billing.SalesLedgerCreditRecord;
import com.vmops.model.billing.SalesLedgerDebitRecord;
import com.vmops.model.billing.SalesLedgerRecord;
import com.vmops.model.billing.UserSpendSummary;
import com.vmops.persistence.billing.AccountStatementDAO;
import com.vmops.persistence.billing.PaymentTransactionDAO;
import com.vmops.portal.config.Configuration;
import com.vmops.service.SequenceService;
import com.vmops.service.billing.BillingService;
import com.vmops.service.billing.BillingUtilityService;
import com.vmops.service.impl.billing.BillingServiceImpl;
import com.vmops.utils.DateUtils;

import common.ServiceTestsBase;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Resource;
import javax.sql.DataSource;

import org.easymock.EasyMock;
import org.hibernate.LockMode;
import org.hibernate.SessionFactory;
import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Ignore;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.transaction.annotation.Isolation;
import org.springframework.transaction.annotation.Transactional;

/**
 * Extends the shared service test base, which supplies the tenant and account type DAOs, tenant
 * service, configuration, logger, date setter and user helpers used below without being declared
 * here.
 */
public class BillingServiceTest extends ServiceTestsBase {

    @Autowired
    private SubscriptionService subscriptionService;

    @Autowired
    private AccountStatementDAO accountStatementDAO;

    @Autowired
    private PaymentTransactionDAO paymentTransactionDAO;

    /**
     * Injected by bean name. The tests treat this as a JDK dynamic proxy
     * (Proxy.getInvocationHandler) and unwrap it to reach the implementation's fields, so changing
     * how this bean is proxied breaks the reflection-based tests.
     */
    @Resource(name = "billingService")
    BillingService service;

    @Autowired
    private SequenceService sequenceService;

    @Autowired
    private BillingUtilityService billingUtilityService;

    @Resource(name = "dataSource")
    private DataSource dataSource;

    @Resource(name = "sessionFactory")
    private SessionFactory sessionFactory;

    /**
     * Holds the context's real connector service, so after() can put it back into the unwrapped
     * billing service once a test has swapped in an EasyMock double.
     */
    @Autowired
    private ConnectorManagementService connectorManagementService;

    /**
     * Used only to read back the workflow task whose state editCreditCard is expected to leave at
     * SUCCESS.
     */
    @Autowired
    private TaskService taskService;

    @Before
    public void setUp() {
        // instanceof is false for null, and the field is already typed as BillingService, so in
        // effect this fails every test when no bean was injected under that name.
        Assert.assertTrue("The autowired service is not an instance of com.vmops.service.billing.BillingService",
                service instanceof BillingService);
    }

    @After
    public void tearDown() {
    }

    @SuppressWarnings("deprecation")
    @Test
    public void testGetProvisionalStatement() {
        logger.debug("Executing testGetProvisionalStatement");
        // Calendar.getInstance keeps the current time of day and only year, month and day are
        // overwritten. Calendar months are zero-based, so 1 selects the second month of the year.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.YEAR, 2013);
        calendar.set(Calendar.MONTH, 1);
        calendar.set(Calendar.DATE, 2);
        // Every getOrCreate call below resolves the current statement from this pinned date, so
        // the expected id 41002 holds only while the clock stays inside that statement's billing
        // period.
        mockDateTimeServiceSetter.setCurrentDate(calendar.getTime());

        // Get the provisional statement for a known tenant
        Tenant tenant = tenantDAO.find(20L);
        AccountStatement provisionalStatement = this.service.getOrCreateProvisionalAccountStatement(tenant);
        Assert.assertNotNull("provisional statement can never be null", provisionalStatement);
        Assert.assertEquals("Expecting a provisional statement with id 41002 for tenant id 20", "41002",
                provisionalStatement.getId().toString());
        Assert.assertEquals("Expecting tenant: " + tenant.toString(), tenant, provisionalStatement.getTenant());

        // create a new tenant
        mockDateTimeServiceSetter.setCurrentDate(new Date());
        // A freshly created tenant has no fixture statements, so the statements saved below are
        // the only provisional ones it owns, as the counts confirm.
        tenant = createTestTenant(accountTypeDAO.getDefaultRegistrationAccountType());
        Date billingPeriodStartDate1 = DateUtils.addMonths(new Date(), -1);
        Date billingPeriodStartDate2 = DateUtils.addMonths(new Date(), -2);

        // This period runs from one month ago through tomorrow, so it contains now; the next one
        // covers the month before it and ends where this one starts.
        accountStatementDAO.save(new AccountStatement(tenant, billingPeriodStartDate1, DateUtils.addOneDay(new Date())));
        accountStatementDAO.save(new AccountStatement(tenant, billingPeriodStartDate2, billingPeriodStartDate1));
        Assert.assertEquals("Two provisional statements are expected", 2, accountStatementDAO.getAccountStatements(
                tenant, AccountStatement.State.PROVISIONAL, null, null, null, null, null).size());
        // With two provisional statements present, the service must pick the one whose period
        // contains now, which is the one starting a month back.
        provisionalStatement = this.service.getOrCreateProvisionalAccountStatement(tenant);
        Assert.assertNotNull("provisional statement can never be null", provisionalStatement);
        Assert.assertEquals(provisionalStatement.getBillingPeriodStartDate(), billingPeriodStartDate1);
        Assert.assertEquals("Expecting tenant: " + tenant.toString(), tenant, provisionalStatement.getTenant());
        // with more than 2 provisional statements the latest one is still returned
        Date billingPeriodStartDate3 = DateUtils.addMonths(new Date(), -3);
        // A third, older period ending where the second begins. The result must still be the
        // statement covering the present, not the last one saved.
        accountStatementDAO.save(new AccountStatement(tenant, billingPeriodStartDate3, billingPeriodStartDate2));
        Assert.assertEquals("three provisional statements are expected", 3, accountStatementDAO.getAccountStatements(
                tenant, AccountStatement.State.PROVISIONAL, null, null, null, null, null).size());
        provisionalStatement = this.service.getOrCreateProvisionalAccountStatement(tenant);
        Assert.assertNotNull("provisional statement can never be null", provisionalStatement);
        Assert.assertEquals(provisionalStatement.getBillingPeriodStartDate(), billingPeriodStartDate1);
        Assert.assertEquals("Expecting tenant: " + tenant.toString(), tenant, provisionalStatement.getTenant());
        // invoke the same test for tenant 20
        tenant = tenantDAO.find(20L);
        // A fresh Calendar for tenant 20 at the same pinned day, so the next call returns 41002,
        // which is then posted by hand.
        calendar = Calendar.getInstance();
        calendar.set(Calendar.YEAR, 2013);
        calendar.set(Calendar.MONTH, 1);
        calendar.set(Calendar.DATE, 2);
        mockDateTimeServiceSetter.setCurrentDate(calendar.getTime());

        AccountStatement accountStatement = this.service.getOrCreateProvisionalAccountStatement(tenant);
        // set the accountstatement state to POSTED
        accountStatement.setState(AccountStatement.State.POSTED);
        // amountToBeSettled is set to the balance forward and dueInvoicesPaid to false, so the
        // posted statement looks unpaid and the next rollover has an unsettled prior statement to
        // chain from.
        accountStatement.setAmountToBeSettled(accountStatement.getBalanceForwardAmount());
        accountStatement.setDueInvoicesPaid(false);
        accountStatementDAO.save(accountStatement);

        // This reuses the same Calendar: month index 2, day 1 moves the clock into the following
        // month. Since 41002 is now posted, the next call must create a new provisional statement
        // rather than return an existing one.
        calendar.set(Calendar.YEAR, 2013);
        calendar.set(Calendar.MONTH, 2);
        calendar.set(Calendar.DATE, 1);
        mockDateTimeServiceSetter.setCurrentDate(calendar.getTime());
        provisionalStatement = this.service.getOrCreateProvisionalAccountStatement(tenant);
        Assert.assertNotNull("provisional statement can never be null", provisionalStatement);
        Assert.assertEquals("Expecting tenant: " + tenant.toString(), tenant, provisionalStatement.getTenant());
        // The new statement starts with zero to settle and is neither settled nor marked paid,
        // even though the statement it follows was left unpaid.
        Assert.assertEquals(BigDecimal.ZERO, provisionalStatement.getAmountToBeSettled());
        Assert.assertEquals(false, provisionalStatement.isSettled());
        Assert.assertEquals(false, provisionalStatement.getDueInvoicesPaid());
        // Verify if the existing spend has been converted into balanceforward
        // in new provisional account statement
        Assert.assertEquals(
                "Final amount in posted statement should be same as balance fwd in provisional accounst statement",
                provisionalStatement.getBalanceForwardAmount(), accountStatement.getFinalCharges());

        // now verify if spend details are cleared in new provisional statement
        Assert.assertEquals("there should be no daily account spend", 0, provisionalStatement.getDailyAccountSpend()
                .size());
        // Rollover is expected to reset per-user spending, so each summary read here must start
        // from zero.
        List<UserSpendSummary> userSpendSummaries = provisionalStatement.getUserSpendSummary();
        // One spend summary is expected per tenant user, each with zero spend to month and no
        // daily entries.
        Assert.assertEquals("the numbers of users in tenant and user spend summaries should be same", tenant.getUsers()
                .size(), userSpendSummaries.size());
        for (UserSpendSummary userSpendSummary : userSpendSummaries) {
            Assert.assertEquals("users spend to month should be 0", BigDecimal.ZERO, userSpendSummary.getSpendToMonth());
            Assert.assertEquals("there should be no daily user spend for each user", 0, userSpendSummary
                    .getDailyUserSpend().size());
        }
    }

    @Test
    public void testGetAccountStatement() {
        // get all account statements for tenant20
        Tenant tenant = tenantDAO.find(20L);
        // After the tenant come the state, the page number and the page size, then three more
        // arguments left null. Page 1 with size 1 returns only 41002, which shows the newest
        // statement comes first.
        List<AccountStatement> accountStatements = service.getAccountStatements(tenant, null, 1, 1, null, null, null);
        Assert.assertEquals(1, accountStatements.size());
        // The result should only contain statement 41002
        Assert.assertTrue(accountStatements.get(0).equals(accountStatementDAO.find(41002L)));
        // Page size 2 yields 41002 then 41001, so the newest-first order runs across provisional
        // and posted statements alike.
        accountStatements = service.getAccountStatements(tenant, null, 1, 2, null, null, null);
        Assert.assertEquals(2, accountStatements.size());
        // The order should be statements 41002 and 41001
        Assert.assertTrue(accountStatements.get(0).equals(accountStatementDAO.find(41002L)));
        Assert.assertTrue(accountStatements.get(1).equals(accountStatementDAO.find(41001L)));
        // without page and size
        accountStatements = service.getAccountStatements(tenant, null, null, null, null, null, null);
        Assert.assertEquals(3, accountStatements.size());
        // The order should be statements 41002 or 41001 or 41000
        Assert.assertTrue(accountStatements.get(0).equals(accountStatementDAO.find(41002L)));
        Assert.assertTrue(accountStatements.get(1).equals(accountStatementDAO.find(41001L)));
        Assert.assertTrue(accountStatements.get(2).equals(accountStatementDAO.find(41000L)));
        // get all account statements for tenant3
        accountStatements = service.getAccountStatements(tenantDAO.find(3L), null, null, null,
                null, null, null);
        // Tenant 3 owns exactly one statement in the fixture, so filtering by tenant must not pick
        // up any of tenant 20's three.
        Assert.assertEquals(1, accountStatements.size());
        // do a search for account statement using statement state attributes
        // get all posted account statements for tenant20
        accountStatements = service.getAccountStatements(tenantDAO.find(20L),
                AccountStatement.State.POSTED, null, null, null, null, null);
        // Filtering on POSTED drops the provisional 41002 and keeps the same newest-first order
        // for the remaining two.
        Assert.assertEquals(2, accountStatements.size());
        Assert.assertTrue(accountStatements.get(0).equals(accountStatementDAO.find(41001L)));
        Assert.assertTrue(accountStatements.get(1).equals(accountStatementDAO.find(41000L)));

        // get all provisional account statements for tenant20
        accountStatements = service.getAccountStatements(tenantDAO.find(20L),
                AccountStatement.State.PROVISIONAL, null, null, null, null, null);
        Assert.assertEquals(1, accountStatements.size());
        Assert.assertTrue(accountStatements.get(0).equals(accountStatementDAO.find(41002L)));

    }

    /**
     * Test case to test if provisional statement creation goes as expected
     */
    @Test
    public void testCreateProvisionalStatement() {
        // The clock is pinned to the real now, so the renewal date set next falls on the current
        // day.
        Calendar cal = Calendar.getInstance();
        mockDateTimeServiceSetter.setCurrentDate(cal.getTime());
        Subscription sub = subscriptionService.locateSubscriptionById(1001L);
        // Subscription 1001's next renewal is moved to now, so a renewal is due when the statement
        // is built. The last assertion expects one Renewal invoice per active subscription.
        sub.setNextRenewalDate(cal.getTime());
        subscriptionService.updateSubscription(sub);

        Tenant tenant = tenantDAO.find(25L);
        // The statement returned here is marked POSTED and saved, and the checks below run against
        // that same object.
        AccountStatement accountStatement = this.service.getOrCreateProvisionalAccountStatement(tenant);
        // set the accountstatement state to POSTED
        accountStatement.setState(AccountStatement.State.POSTED);
        accountStatement.setAmountToBeSettled(accountStatement.getBalanceForwardAmount());
        accountStatement.setDueInvoicesPaid(false);
        accountStatementDAO.save(accountStatement);

        AccountStatement provisionalStatement = accountStatement;
        Assert.assertNotNull("provisional statement can never be null", provisionalStatement);
        Assert.assertEquals("Expecting tenant: " + tenant.toString(), tenant, provisionalStatement.getTenant());
        Assert.assertEquals(false, provisionalStatement.isSettled());
        Assert.assertEquals(false, provisionalStatement.getDueInvoicesPaid());
        // Verify if the existing spend has been converted into balanceforward
        // in new provisional account statement
        Assert.assertEquals(
                "Final amount in provisional statement should be same as balance fwd",
                accountStatement.getBalanceForwardAmount(), provisionalStatement.getFinalCharges());

        // now verify if spend details are cleared in new provisional statement
        Assert.assertEquals("there should be no daily account spend", 0, provisionalStatement.getDailyAccountSpend()
                .size());
        List<UserSpendSummary> userSpendSummaries = provisionalStatement.getUserSpendSummary();
        Assert.assertEquals("the numbers of users in tenant and user spend summaries should be same", tenant.getUsers()
                .size(), userSpendSummaries.size());
        for (UserSpendSummary userSpendSummary : userSpendSummaries) {
            Assert.assertEquals("users spend to month should be 0", BigDecimal.ZERO, userSpendSummary.getSpendToMonth());
            Assert.assertEquals("there should be no daily user spend for each user", 0, userSpendSummary
                    .getDailyUserSpend().size());
        }
        // test for subscription charge invoices
        Set<Invoice> invoicesSet = provisionalStatement.getInvoices();
        // getInvoices narrows the statement's invoices to the Renewal type. The count must equal
        // the number of the tenant's ACTIVE subscriptions.
        Set<Invoice> renewalInvoices = getInvoices(invoicesSet, Invoice.Type.Renewal);
        System.err.println("renewalInvoices:" + renewalInvoices.size());
        Assert.assertEquals(this.subscriptionService.findAllSubscriptionsByState(tenant, null, null, null, 0, 0,
                Subscription.State.ACTIVE).size(), renewalInvoices.size());
    }

    // Runnable that makes a payment from a separate thread; used by testMakePaymentForLongerTime
    public class TestMakePaymentWithDelay implements Runnable {
        /**
         * These are the arguments for the payment made on the worker thread. They are set once in
         * the constructor, before the thread starts, and run only reads them.
         */
        Tenant tenant;
        BigDecimal amount;
        String comment;
        SalesLedgerRecord.Type type;
        boolean settleDueInvoices;

        @SuppressWarnings("deprecation")
        public TestMakePaymentWithDelay(Tenant tenant, BigDecimal amount, SalesLedgerRecord.Type type, String comment,
                boolean settleDueInvoices) {
            this.tenant = tenant;
            this.amount = amount;
            this.comment = comment;
            this.type = type;
            this.settleDueInvoices = settleDueInvoices;
        }

        /**
         * Runs on the worker thread and uses the enclosing test's service field, which this
         * non-static inner class can reach. The null last argument means the payment is not tied
         * to one invoice.
         */
        public void run() {
            service.addPaymentOrCredit(tenant, amount, type, comment, null);
        }
    }

    /**
     * Test for payment amount for a longer duration test there is another thread already making payment, this thread
     * should block Test if PaymentTransaction has an IN_PROGRESS state, verify if the IN_PROGRESS state persists till
     * the payment gateway responds
     */
    @Test
    @Ignore
    public void testMakePaymentForLongerTime() {
        // @Ignore keeps this test out of normal runs. It assumes tenant 20 has no
        // PaymentTransaction rows before the worker starts, since exactly one row is expected
        // afterwards.
        Tenant tenant = tenantDAO.find(20L);
        // create a dummy payment call
        Runnable r = new TestMakePaymentWithDelay(tenant, new BigDecimal(20003), SalesLedgerRecord.Type.AUTO,
                "testing payment for transitory state", false);
        // The query below must run while the worker is still waiting on the payment gateway; only
        // then is the IN_PROGRESS state visible.
        Thread t = new Thread(r, "My Thread");
        // According to this flow, thread t will be in RUNNABLE state. Now if we query PaymentTransaction, we should get
        // IN_PROGRESS
        t.start();
        // The :tenant named parameter in the HQL query is bound from this map; the third argument
        // to findByQuery is left null.
        Map<String, Object> parameters = new HashMap<String, Object>();
        parameters.put("tenant", tenant);
        List<PaymentTransaction> ptList = paymentTransactionDAO.findByQuery(
                "from PaymentTransaction where tenant = :tenant", parameters, null);
        Assert.assertNotNull(ptList);
        Assert.assertEquals(1, ptList.size());
        PaymentTransaction pt = ptList.get(0);
        Assert.assertEquals(PaymentTransaction.State.IN_PROGRESS, pt.getState());
        try {
            // Wait for the worker to finish before checking for COMPLETED.
            t.join();
        } catch (InterruptedException e) {
        }
        // now get PaymentTransaction, it should be COMPLETED
        ptList = paymentTransactionDAO.findByQuery("from PaymentTransaction where tenant = :tenant", parameters, null);
        Assert.assertNotNull(ptList);
        Assert.assertEquals(1, ptList.size());
        pt = ptList.get(0);
        Assert.assertEquals(PaymentTransaction.State.COMPLETED, pt.getState());

    }

    /**
     * Test Case verify Make payment for type AUTO
     */
    @Test
    @Transactional(isolation = Isolation.READ_COMMITTED)
    public void testMakePayment() {
        // The whole test runs in one READ_COMMITTED transaction, so later reads see the changes
        // the earlier steps made to the statement.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.YEAR, 2013);
        calendar.set(Calendar.MONTH, 1);
        calendar.set(Calendar.DATE, 12);
        mockDateTimeServiceSetter.setCurrentDate(calendar.getTime());
        // Make payment
        Tenant tenant = tenantDAO.find(20L);
        // make sure a provisionalACCountStatmeent exists
        AccountStatement statement = service.getOrCreateProvisionalAccountStatement(tenant);
        // Final charges of 200 give a known balance: after the payment of 20 the statement must
        // show 200 − 20 = 180.
        statement.setFinalCharges(new BigDecimal(200));
        accountStatementDAO.merge(statement);
        // AUTO payments go through the payment gateway, so the returned record carries a
        // PaymentTransaction. The last argument is an invoice id, null here because the payment is
        // not aimed at one invoice.
        SalesLedgerRecord record = service.addPaymentOrCredit(tenant, new BigDecimal(20), SalesLedgerRecord.Type.AUTO,
                "testing payment", null);

        Assert.assertNotNull(record);
        Assert.assertEquals(20, record.getTransactionAmount().longValue());
        Assert.assertEquals(SalesLedgerRecord.Type.AUTO, record.getType());
        Assert.assertNotNull(record.getPaymentTransaction());
        Assert.assertEquals(tenant, record.getTenant());

        // Now, the provisional account statement should have one sales ledger records
        // along with one associated PaymentTransaction object
        AccountStatement statement1 = service.getOrCreateProvisionalAccountStatement(tenant);
        // refresh reloads the statement from the database, so its credit record list includes the
        // record the service just wrote instead of a collection loaded earlier.
        accountStatementDAO.refresh(statement1);
        List<SalesLedgerCreditRecord> creditSLRs = statement1.getSalesLedgerCreditRecords();
        Assert.assertEquals(1, creditSLRs.size());

        List<PaymentTransaction> ptList = new ArrayList<PaymentTransaction>();
        for (SalesLedgerCreditRecord cslr : creditSLRs) {
            ptList.add(cslr.getPaymentTransaction());
        }
        Assert.assertNotNull(ptList);
        Assert.assertEquals(1, ptList.size());
        // The statement's single credit record must be the very entry the call returned, matched
        // both by its payment transaction and by its uuid.
        Assert.assertEquals(record.getPaymentTransaction(), ptList.get(0));
        Assert.assertEquals(record.getUuid(), creditSLRs.get(0).getUuid());
        BigDecimal finalChargesAfterPayment = statement1.getFinalCharges();
        Assert.assertEquals(180, finalChargesAfterPayment.longValue());
        // delete the persisted paymentransaction
        paymentTransactionDAO.delete(ptList.get(0));
    }

    /**
     * Test Case verify Make payment for type RECORD
     */
    @Test
    @Transactional(isolation = Isolation.READ_COMMITTED)
    public void testMakePaymentForRecordPayment() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.YEAR, 2013);
        calendar.set(Calendar.MONTH, 1);
        calendar.set(Calendar.DATE, 2);
        mockDateTimeServiceSetter.setCurrentDate(calendar.getTime());
        Tenant tenant = tenantDAO.find(20L);
        // Same setup as the AUTO case, with final charges of 200, but a RECORD payment is entered
        // only in the ledger.
        AccountStatement statement1 = service.getOrCreateProvisionalAccountStatement(tenant);
        statement1.setFinalCharges(new BigDecimal(200));
        accountStatementDAO.merge(statement1);
        // The record is still returned and linked to the tenant, but it carries no payment
        // transaction.
        SalesLedgerRecord record = service.addPaymentOrCredit(tenant, new BigDecimal(20),
                SalesLedgerRecord.Type.RECORD, "testing payment", null);

        Assert.assertNotNull(record);
        Assert.assertEquals(20, record.getTransactionAmount().longValue());
        Assert.assertEquals(SalesLedgerRecord.Type.RECORD, record.getType());
        // recorded payments do not go through the payment gateway
        Assert.assertNull(record.getPaymentTransaction());
        Assert.assertEquals(tenant, record.getTenant());

        AccountStatement statement = service.getOrCreateProvisionalAccountStatement(tenant);
        accountStatementDAO.refresh(statement);
        List<SalesLedgerCreditRecord> creditSLRs = statement.getSalesLedgerCreditRecords();
        Assert.assertEquals(1, creditSLRs.size());

        List<PaymentTransaction> ptList = new ArrayList<PaymentTransaction>();
        for (SalesLedgerCreditRecord cslr : creditSLRs) {
            ptList.add(cslr.getPaymentTransaction());
        }
        // The credit list always holds one entry here, so this check in effect requires that
        // entry's payment transaction to be null.
        Assert.assertTrue(ptList == null || ptList.size() == 0 || ptList.get(0) == null);
        Assert.assertEquals(record.getUuid(), creditSLRs.get(0).getUuid());
        BigDecimal finalChargesAfterPayment = statement.getFinalCharges();
        // A RECORD payment still reduces the balance by the same amount: 200 − 20 = 180, as in the
        // gateway-backed case.
        Assert.assertEquals(180, finalChargesAfterPayment.longValue());
    }

    /**
     * Test case to verify that a failed payment creates no sales ledger record
     */
    @Test
    @Transactional(isolation = Isolation.READ_COMMITTED)
    public void testFailedPayment() throws InterruptedException {
        Tenant tenant = tenantDAO.find(20L);
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.YEAR, 2013);
        calendar.set(Calendar.MONTH, 1);
        calendar.set(Calendar.DATE, 2);
        mockDateTimeServiceSetter.setCurrentDate(calendar.getTime());
        AccountStatement statement1 = service.getOrCreateProvisionalAccountStatement(tenant);
        statement1.setFinalCharges(new BigDecimal(200));
        accountStatementDAO.merge(statement1);
        // A negative amount makes the AUTO payment fail. The call returns null, writes no credit
        // record and leaves a transaction in the ERRORED state.
        SalesLedgerRecord record = service.addPaymentOrCredit(tenant, new BigDecimal(-123L),
                SalesLedgerRecord.Type.AUTO, "testing payment", null);
        Assert.assertNull(record);

        AccountStatement statement = service.getOrCreateProvisionalAccountStatement(tenant);
        accountStatementDAO.refresh(statement);
        List<SalesLedgerCreditRecord> creditSLRs = statement.getSalesLedgerCreditRecords();
        Assert.assertEquals(0, creditSLRs.size());

        List<PaymentTransaction> ptList = new ArrayList<PaymentTransaction>();
        // findAll(null) returns every transaction, and the loop keeps those for tenant 20. The
        // fixture's existing transaction plus the errored one give a count of 2, and the new one
        // is expected second in the returned order.
        List<PaymentTransaction> ptListAll = paymentTransactionDAO.findAll(null);
        for (PaymentTransaction pmt : ptListAll) {
            if (pmt.getTenant().getId().equals(20L)) {
                ptList.add(pmt);
            }
        }
        Assert.assertNotNull(ptList);
        Assert.assertEquals(2, ptList.size());
        PaymentTransaction pt = ptList.get(1);
        Assert.assertNotNull(pt);
        Assert.assertEquals(PaymentTransaction.State.ERRORED, pt.getState());
        Assert.assertEquals(tenant, pt.getTenant());
        BigDecimal finalChargesAfterPayment = statement.getFinalCharges();
        // The failed payment leaves final charges at the 200 set above.
        Assert.assertEquals(200, finalChargesAfterPayment.longValue());
        paymentTransactionDAO.delete(pt);
    }

    /**
     * Test case to verify the code flow of method isPaymentGatewayCommunicationRequired
     * 
     * @throws Throwable
     */
    @SuppressWarnings("unused")
    @Test
    public void testIsPaymentGatewayCommunicationRequired() throws Throwable {
        Tenant tenant = tenantDAO.find(25L);

        @SuppressWarnings("rawtypes")
        Class<BillingServiceImpl> clazz = BillingServiceImpl.class;
        // getDeclaredMethods includes private methods but returns them in no specified order. The
        // first method with this name is taken, so a same-named overload could be picked instead.
        // If nothing matches, m stays null and setAccessible throws.
        Method[] ms = clazz.getDeclaredMethods();
        Method m = null;
        for (Method mt : ms) {
            if (mt.getName().equals("isPaymentGatewayCommunicationRequired")) {
                m = mt;
                break;
            }
        }
        // setAccessible lets reflection call the private method.
        m.setAccessible(true);
        boolean result = false;
        // The injected service is a JDK dynamic proxy, not a BillingServiceImpl, so m cannot be
        // invoked on it directly. Passing m to the proxy's invocation handler dispatches the call
        // to the implementation object behind it. Proxy.getInvocationHandler throws
        // IllegalArgumentException if service is not such a proxy.
        InvocationHandler ih = java.lang.reflect.Proxy.getInvocationHandler(service);
        // The arguments are two amounts, a ledger type and the tenant. new BigDecimal(100.0) is
        // exactly 100 because the double 100.0 is exact. RECORD, NOTIONAL and SERVICE_CREDIT
        // return false with these amounts.
        result = (Boolean) ih.invoke(
                service,
                m,
                new Object[] { new BigDecimal(100.0), new BigDecimal(30.0), SalesLedgerRecord.Type.RECORD, tenant });
        Assert.assertFalse(result);

        result = (Boolean) ih.invoke(
                service,
                m,
                new Object[] { new BigDecimal(100.0), new BigDecimal(30.0), SalesLedgerRecord.Type.NOTIONAL, tenant });
        Assert.assertFalse(result);

        result = (Boolean) ih.invoke(
                service,
                m,
                new Object[] { new BigDecimal(100.0), new BigDecimal(30.0), SalesLedgerRecord.Type.SERVICE_CREDIT,
                        tenant });
        Assert.assertFalse(result);

        result = (Boolean) ih.invoke(
                service,
                m,
                new Object[] { new BigDecimal(100.0), new BigDecimal(30.0), SalesLedgerRecord.Type.MANUAL, tenant });
        // With the same amounts, MANUAL returns true; it is the only type other than AUTO that
        // gives true in this test.
        Assert.assertTrue(result);

        result = (Boolean) ih.invoke(
                service,
                m,
                new Object[] { new BigDecimal(100.0), new BigDecimal(0.0), SalesLedgerRecord.Type.AUTO, tenant });
        // For AUTO the first amount decides. A positive 100 returns true even when the second
        // amount is zero.
        Assert.assertTrue(result);

        result = (Boolean) ih.invoke(service, m, new Object[] { new BigDecimal(-100.0), new BigDecimal(10.0),
                SalesLedgerRecord.Type.AUTO, tenant });
        // AUTO with a negative first amount returns false whether the second amount is 10, 120 or
        // 100, and a zero first amount returns false as well.
        Assert.assertFalse(result);

        result = (Boolean) ih.invoke(service, m, new Object[] { new BigDecimal(-100.0), new BigDecimal(120.0),
                SalesLedgerRecord.Type.AUTO, tenant });
        Assert.assertFalse(result);

        result = (Boolean) ih.invoke(service, m, new Object[] { new BigDecimal(-100.0), new BigDecimal(100.0),
                SalesLedgerRecord.Type.AUTO, tenant });
        Assert.assertFalse(result);

        result = (Boolean) ih.invoke(service, m, new Object[] { BigDecimal.ZERO, new BigDecimal(100.0),
                SalesLedgerRecord.Type.AUTO, tenant });
        Assert.assertFalse(result);

        result = (Boolean) ih.invoke(service, m, new Object[] { new BigDecimal(-100.0), new BigDecimal(100.0),
                SalesLedgerRecord.Type.ADJUSTMENT, tenant });
        // ADJUSTMENT returns false for these amounts as well.
        Assert.assertFalse(result);
    }

    /**
     * Test case to verify isSlrCreationRequired method
     * 
     * @throws Throwable
     */
    @SuppressWarnings("unused")
    @Test
    public void testIsSlrCreationRequired() throws Throwable {
        Tenant tenant = tenantDAO.find(20L);
        @SuppressWarnings("rawtypes")
        Class<BillingServiceImpl> clazz = BillingServiceImpl.class;
        Method[] ms = clazz.getDeclaredMethods();
        Method m = null;
        for (Method mt : ms) {
            if (mt.getName().equals("isSlrCreationRequired")) {
                m = mt;
                break;
            }
        }
        m.setAccessible(true);
        boolean result = false;
        InvocationHandler ih = java.lang.reflect.Proxy.getInvocationHandler(service);
        // The argument order is tenant, ledger type, a flag and the payment transaction. For
        // MANUAL, an ERRORED transaction or no transaction means no sales ledger record, and only
        // a COMPLETED transaction allows one.
        PaymentTransaction pt = new PaymentTransaction();
        pt.setState(PaymentTransaction.State.ERRORED);
        result = (Boolean) ih.invoke(service, m,
                new Object[] { tenant, SalesLedgerRecord.Type.MANUAL, true, pt });
        Assert.assertFalse(result);
        result = (Boolean) ih.invoke(service, m, new Object[] { tenant, SalesLedgerRecord.Type.MANUAL,
                true, null });
        Assert.assertFalse(result);
        pt.setState(PaymentTransaction.State.COMPLETED);
        result = (Boolean) ih.invoke(service, m,
                new Object[] { tenant, SalesLedgerRecord.Type.MANUAL, true, pt });
        Assert.assertTrue(result);
        result = (Boolean) ih.invoke(service, m,
                new Object[] { tenant, SalesLedgerRecord.Type.MANUAL, false, pt });
        // For MANUAL the flag makes no difference once the transaction is COMPLETED.
        Assert.assertTrue(result);
        result = (Boolean) ih.invoke(service, m,
                new Object[] { tenant, SalesLedgerRecord.Type.AUTO, false, pt });
        // With a COMPLETED transaction and the flag false, AUTO returns false where MANUAL
        // returned true.
        Assert.assertFalse(result);
    }

    /**
     * Test case to verify method isPayOffDueInvoiceRequired
     * 
     * @throws Throwable
     */
    @SuppressWarnings("unused")
    @Test
    public void testIsPayOffDueInvoiceRequired() throws Throwable {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.YEAR, 2013);
        calendar.set(Calendar.MONTH, 1);
        calendar.set(Calendar.DATE, 2);
        mockDateTimeServiceSetter.setCurrentDate(calendar.getTime());

        Tenant tenant = tenantDAO.find(20L);
        // A real provisional statement is needed only to build the credit record passed below.
        // With the date pinned, it resolves to 41002.
        AccountStatement provisionalStatement = service.getOrCreateProvisionalAccountStatement(tenant);
        @SuppressWarnings("rawtypes")
        Class<BillingServiceImpl> clazz = BillingServiceImpl.class;
        Method[] ms = clazz.getDeclaredMethods();
        Method m = null;
        for (Method mt : ms) {
            if (mt.getName().equals("isPayOffDueInvoiceRequired")) {
                m = mt;
                break;
            }
        }
        m.setAccessible(true);
        boolean result = false;
        InvocationHandler ih = java.lang.reflect.Proxy.getInvocationHandler(service);
        // The credit record's own type is SERVICE_CREDIT, while the ledger type passed to the
        // method changes from call to call.
        SalesLedgerCreditRecord record = new SalesLedgerCreditRecord(new BigDecimal(100), provisionalStatement,
                SalesLedgerRecord.Type.SERVICE_CREDIT, "memo", null);
        // The argument order is ledger type, a flag and the credit record. MANUAL with the flag
        // true returns true, and the same call with a null record returns false.
        result = (Boolean) ih.invoke(service, m,
                new Object[] { SalesLedgerRecord.Type.MANUAL, true, record });
        Assert.assertTrue(result);

        result = (Boolean) ih.invoke(service, m, new Object[] { SalesLedgerRecord.Type.MANUAL, true, null });
        Assert.assertFalse(result);

        result = (Boolean) ih.invoke(service, m,
                new Object[] { SalesLedgerRecord.Type.MANUAL, true, record });
        Assert.assertTrue(result);

        result = (Boolean) ih.invoke(service, m,
                new Object[] { SalesLedgerRecord.Type.MANUAL, false, record });
        // MANUAL with the flag false returns false, while AUTO with the flag false returns true.
        Assert.assertFalse(result);

        result = (Boolean) ih.invoke(service, m, new Object[] { SalesLedgerRecord.Type.AUTO, false, record });
        Assert.assertTrue(result);

    }

    /**
     * Returns a new set holding the invoices whose type matches; comparing enum constants with ==
     * is exact. Each invoice's type is printed to stderr, and an empty input gives an empty set.
     */
    private Set<Invoice> getInvoices(Set<Invoice> invoicesSet, Invoice.Type type) {
        Set<Invoice> newInvoiceSet = new HashSet<Invoice>();
        for (Invoice invoice : invoicesSet) {
            System.err.println(invoice.getType());
            if (invoice.getType() == type) {
                newInvoiceSet.add(invoice);
            }
        }
        return newInvoiceSet;
    }

    /**
     * paying amount more than the account balance
     */
    @Test
    @Transactional(isolation = Isolation.READ_COMMITTED)
    public void testMakePaymentAccountBalanceMoreThenPaymentMade() {
        Tenant tenant = tenantDAO.find(20L);
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.YEAR, 2013);
        calendar.set(Calendar.MONTH, 1);
        calendar.set(Calendar.DATE, 2);
        mockDateTimeServiceSetter.setCurrentDate(calendar.getTime());
        // populateDB adds an invoice of 100 to the provisional statement and three invoices of 100
        // to each posted one. It leaves 300 to settle on 41000 and 600 on 41001.
        populateDB();
        AccountStatement provisionalAS = service.getOrCreateProvisionalAccountStatement(tenant);

        // setting property
        provisionalAS.setCredits(new BigDecimal(0));
        // With final charges at 700 and credits and subscription charges at zero, the 410 AUTO
        // payment below traces as 700 − 410 = 290 remaining, with credits of 410.
        provisionalAS.setFinalCharges(new BigDecimal(700));
        provisionalAS.setSubscriptionCharges(new BigDecimal(0));
        // attached provisional account statement
        provisionalAS = accountStatementDAO.merge(provisionalAS);
        // LockMode.NONE reattaches the statement and the tenant to the current session without a
        // database lock, so lazy collections such as invoices can still load later in this
        // transaction.
        sessionFactory.getCurrentSession().lock(provisionalAS, LockMode.NONE);
        sessionFactory.getCurrentSession().lock(tenant, LockMode.NONE);

        service.addPaymentOrCredit(tenant, new BigDecimal(410), SalesLedgerRecord.Type.AUTO, "testing payment", null);

        // Page 1 of up to 14 posted statements, which returns the two fixture statements 41000 and
        // 41001.
        List<AccountStatement> postedAccountStatement = accountStatementDAO.getAccountStatements(tenant,
                AccountStatement.State.POSTED, 1, 14, null, null, null);
        Assert.assertEquals(2, postedAccountStatement.size());
        for (AccountStatement accStatement : postedAccountStatement) {
            // getId is compared with an int literal, which unboxes the id. The 300 owed on 41000
            // is fully covered by 410, so its invoices end at zero due and it is marked paid.
            if (accStatement.getId() == 41000) {
                Set<Invoice> invoice = accStatement.getInvoices();
                Iterator<Invoice> invoiceItr = invoice.iterator();
                while (invoiceItr.hasNext()) {
                    Invoice currInvoice = invoiceItr.next();
                    Assert.assertEquals(Invoice.InvoiceState.Posted, currInvoice.getState());
                    // for statement id 41000 as amount due should be zero
                    Assert.assertEquals(BigDecimal.ZERO, currInvoice.getAmountDue());
                }
                Assert.assertEquals(BigDecimal.ZERO, accStatement.getAmountToBeSettled());
                Assert.assertEquals(Boolean.TRUE, accStatement.getDueInvoicesPaid());
            }
            if (accStatement.getId() == 41001) {
                // populateDB set 41001 to 600, so 600 − 410 = 190 is left to settle and its
                // invoices are not all paid.
                Assert.assertEquals(new BigDecimal(190), accStatement.getAmountToBeSettled());
                Assert.assertEquals(Boolean.FALSE, accStatement.getDueInvoicesPaid());
            }
        }
        AccountStatement provAS = service.getOrCreateProvisionalAccountStatement(tenant);

        // The provisional statement's final charges fall from 700 to 290, and its credits rise
        // from 0 to 410.
        Assert.assertEquals(new BigDecimal(290), provAS.getFinalCharges());

        Assert.assertEquals(new BigDecimal(410), provAS.getCredits());
        Set<Invoice> invoice = provAS.getInvoices();
        Assert.assertEquals(1, invoice.size());
        Invoice provisionalInvoice = invoice.iterator().next();
        Assert.assertEquals(Invoice.InvoiceState.Posted, provisionalInvoice.getState());
        // due from invoice 1 = 50
        // amount amount due should be 50
        Assert.assertEquals(0, (provisionalInvoice.getAmountDue()).compareTo(new BigDecimal(50)));

    }

    /**
     * paying amount more than the account balance
     */
    @Test
    @Transactional(isolation = Isolation.READ_COMMITTED)
    public void testMakePaymentForTypeManual() {
        Tenant tenant = tenantDAO.find(20L);
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.YEAR, 2013);
        calendar.set(Calendar.MONTH, 1);
        calendar.set(Calendar.DATE, 2);
        mockDateTimeServiceSetter.setCurrentDate(calendar.getTime());
        populateDB();
        AccountStatement provisionalAS = service.getOrCreateProvisionalAccountStatement(tenant);

        // setting property
        provisionalAS.setCredits(new BigDecimal(0));
        // Final charges of −200 mean the account is already in credit before the 410 MANUAL
        // payment below.
        provisionalAS.setFinalCharges(new BigDecimal(-200));
        provisionalAS.setSubscriptionCharges(new BigDecimal(0));
        accountStatementDAO.merge(provisionalAS);

        // MANUAL payments are credited to the statements the same way as AUTO ones; here both
        // posted statements must end with nothing to settle.
        service.addPaymentOrCredit(tenant, new BigDecimal(410), SalesLedgerRecord.Type.MANUAL, "testing payment", null);

        List<AccountStatement> postedAccountStatement = accountStatementDAO.getAccountStatements(tenant,
                AccountStatement.State.POSTED, 1, 14, null, null, null);
        Assert.assertEquals(2, postedAccountStatement.size());
        for (AccountStatement accStatement : postedAccountStatement) {
            if (accStatement.getId() == 41000) {
                Set<Invoice> invoice = accStatement.getInvoices();
                Iterator<Invoice> invoiceItr = invoice.iterator();
                while (invoiceItr.hasNext()) {
                    Invoice currInvoice = invoiceItr.next();
                    Assert.assertEquals(Invoice.InvoiceState.Posted, currInvoice.getState());
                    // for statement id 41000 as amount due should be zero
                    Assert.assertEquals(BigDecimal.ZERO, currInvoice.getAmountDue());
                }
                Assert.assertEquals(BigDecimal.ZERO, accStatement.getAmountToBeSettled());
                Assert.assertEquals(Boolean.TRUE, accStatement.getDueInvoicesPaid());
                Assert.assertEquals(Boolean.TRUE, accStatement.isSettled());
            }
            if (accStatement.getId() == 41001) {
                // 41001 ends at 0 with all invoices paid, whereas the AUTO test with the same 410
                // left 190 on it.
                Assert.assertEquals(new BigDecimal(0), accStatement.getAmountToBeSettled());
                Assert.assertEquals(Boolean.TRUE, accStatement.getDueInvoicesPaid());
            }
        }
        AccountStatement provAS = service.getOrCreateProvisionalAccountStatement(tenant);

        // balance fwd amount should be -200, hence provisional final charges
        // amount should be -(200 + 410) = -610
        Assert.assertEquals(new BigDecimal(610).negate(), provAS.getFinalCharges());

        // Credits equal the 410 paid, and the provisional invoice has nothing left due.
        Assert.assertEquals(new BigDecimal(410), provAS.getCredits());
        Set<Invoice> invoice = provAS.getInvoices();
        Assert.assertEquals(1, invoice.size());
        Invoice provisionalInvoice = invoice.iterator().next();
        Assert.assertEquals(Invoice.InvoiceState.Posted, provisionalInvoice.getState());
        Assert.assertEquals(new BigDecimal(0), provisionalInvoice.getAmountDue());

    }

    /**
     * paying part of the account balance with a manual payment
     */
    @Test
    @Transactional(isolation = Isolation.READ_COMMITTED)
    public void testMakePaymentForTypeManualPartialPay() {
        Tenant tenant = tenantDAO.find(20L);
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.YEAR, 2013);
        calendar.set(Calendar.MONTH, 1);
        calendar.set(Calendar.DATE, 2);
        mockDateTimeServiceSetter.setCurrentDate(calendar.getTime());
        populateDB();
        AccountStatement provisionalAS = service.getOrCreateProvisionalAccountStatement(tenant);

        // setting property
        provisionalAS.setCredits(new BigDecimal(0));
        // Final charges of 200 and a MANUAL payment of 150, which is less than the 300 still owed
        // on 41000.
        provisionalAS.setFinalCharges(new BigDecimal(200));
        provisionalAS.setSubscriptionCharges(new BigDecimal(0));
        accountStatementDAO.merge(provisionalAS);
        // Only part of the balance is paid, so neither posted statement can become fully paid.
        service.addPaymentOrCredit(tenant, new BigDecimal(150), SalesLedgerRecord.Type.MANUAL, "testing payment", null);

        List<AccountStatement> postedAccountStatement = accountStatementDAO.getAccountStatements(tenant,
                AccountStatement.State.POSTED, 1, 14, null, null, null);
        Assert.assertEquals(2, postedAccountStatement.size());
        for (AccountStatement accStatement : postedAccountStatement) {
            if (accStatement.getId() == 41000) {
                Set<Invoice> invoice = accStatement.getInvoices();
                Iterator<Invoice> invoiceItr = invoice.iterator();
                while (invoiceItr.hasNext()) {
                    Invoice currInvoice = invoiceItr.next();
                    Assert.assertEquals(Invoice.InvoiceState.Posted, currInvoice.getState());
                }
                // 41000 keeps its full 300 and stays unsettled because 150 does not cover it,
                // while 41001 drops from 600 to 600 − 150 = 450.
                Assert.assertEquals(new BigDecimal(300), accStatement.getAmountToBeSettled());
                Assert.assertEquals(Boolean.FALSE, accStatement.getDueInvoicesPaid());
                Assert.assertEquals(Boolean.FALSE, accStatement.isSettled());
            }
            if (accStatement.getId() == 41001) {
                Assert.assertEquals(new BigDecimal(450), accStatement.getAmountToBeSettled());
                Assert.assertEquals(Boolean.FALSE, accStatement.getDueInvoicesPaid());
            }
        }
        AccountStatement provAS = service.getOrCreateProvisionalAccountStatement(tenant);

        // Final charges end at 200 − 150 = 50, with the 150 recorded as credits.
        Assert.assertEquals(new BigDecimal(50), provAS.getFinalCharges());

        Assert.assertEquals(new BigDecimal(150), provAS.getCredits());
        Set<Invoice> invoice = provAS.getInvoices();
        Assert.assertEquals(1, invoice.size());
        Invoice provisionalInvoice = invoice.iterator().next();
        Assert.assertEquals(Invoice.InvoiceState.Posted, provisionalInvoice.getState());
        // due from invoice 1 = 50
        // amount amount due should be 50
        Assert.assertEquals(0, (provisionalInvoice.getAmountDue()).compareTo(new BigDecimal(50)));

    }

    /**
     * as provided for this invoice account balance amount is more than the payment made
     */
    @Test
    @Transactional(isolation = Isolation.READ_COMMITTED)
    public void testMakePaymentForThisInvoiceAccountBalanceMoreThenPaymentMade() {
        Tenant tenant = tenantDAO.find(20L);
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.YEAR, 2013);
        calendar.set(Calendar.MONTH, 1);
        calendar.set(Calendar.DATE, 2);
        mockDateTimeServiceSetter.setCurrentDate(calendar.getTime());
        populateDB();

        AccountStatement provisionalAS = service.getOrCreateProvisionalAccountStatement(tenant);
        provisionalAS.setCredits(new BigDecimal(0));
        // Final charges of 1000. The payment below equals the amount due on one provisional
        // invoice and passes that invoice's id, so it targets that invoice.
        provisionalAS.setFinalCharges(new BigDecimal(1000));
        provisionalAS.setSubscriptionCharges(new BigDecimal(0));
        accountStatementDAO.merge(provisionalAS);
        Set<Invoice> invoiceSet = provisionalAS.getInvoices();
        // The provisional statement holds a single invoice (checked below), so this is that
        // invoice. The expected totals, 1000 − 50 = 950 and credits of 50, imply its amount due is
        // 50 at this point.
        Invoice invoice1 = invoiceSet.iterator().next();
        service.addPaymentOrCredit(tenant, invoice1.getAmountDue(), SalesLedgerRecord.Type.AUTO, "testing payment",
                invoice1.getId());

        List<AccountStatement> postedAccountStatement = accountStatementDAO.getAccountStatements(tenant,
                AccountStatement.State.POSTED, 1, 14, null, null, null);
        Assert.assertEquals(2, postedAccountStatement.size());
        for (AccountStatement accStatement : postedAccountStatement) {
            if (accStatement.getId() == 41000) {
                Set<Invoice> invoice = accStatement.getInvoices();
                Iterator<Invoice> invoiceItr = invoice.iterator();
                while (invoiceItr.hasNext()) {
                    Invoice currInvoice = invoiceItr.next();
                    Assert.assertEquals(Invoice.InvoiceState.Posted, currInvoice.getState());
                    // Paying the provisional invoice leaves every invoice on posted statement
                    // 41000 at its full 100 due.
                    Assert.assertEquals(new BigDecimal(100), currInvoice.getAmountDue());
                }
            }
        }
        AccountStatement provAS = service.getOrCreateProvisionalAccountStatement(tenant);
        // compareTo is used instead of equals, so a result with a different BigDecimal scale still
        // matches 950 and 50.
        Assert.assertEquals(0, provAS.getFinalCharges().compareTo(new BigDecimal(950)));
        Assert.assertEquals(0, provAS.getCredits().compareTo(new BigDecimal(50)));
        Set<Invoice> invoice = provAS.getInvoices();
        Assert.assertEquals(1, invoice.size());
        Invoice provisionalInvoice = invoice.iterator().next();
        Assert.assertEquals(Invoice.InvoiceState.Posted, provisionalInvoice.getState());
        Assert.assertEquals(BigDecimal.ZERO, provisionalInvoice.getAmountDue());

    }

    /**
     * paying more than the account balance
     */
    @Test
    @Transactional(isolation = Isolation.READ_COMMITTED)
    public void testMakepaymentAccountBalanceLessThenPaymentMade() {
        Tenant tenant = tenantDAO.find(20L);
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.YEAR, 2013);
        calendar.set(Calendar.MONTH, 1);
        calendar.set(Calendar.DATE, 2);
        mockDateTimeServiceSetter.setCurrentDate(calendar.getTime());
        populateDB();
        AccountStatement provisionalAS = service.getOrCreateProvisionalAccountStatement(tenant);
        provisionalAS.setCredits(new BigDecimal(0));
        // Final charges of 600 and a payment of 700 that exceeds them.
        provisionalAS.setFinalCharges(new BigDecimal(600));
        provisionalAS.setSubscriptionCharges(new BigDecimal(0));
        accountStatementDAO.merge(provisionalAS);

        SalesLedgerRecord record = service.addPaymentOrCredit(tenant, new BigDecimal(700), SalesLedgerRecord.Type.AUTO,
                "testing payment", null);

        Assert.assertNotNull(record);
        Assert.assertEquals(700, record.getTransactionAmount().longValue());
        Assert.assertEquals(SalesLedgerRecord.Type.AUTO, record.getType());
        Assert.assertNotNull(record.getPaymentTransaction());
        Assert.assertEquals(tenant, record.getTenant());

        List<AccountStatement> postedAccountStatement = accountStatementDAO.getAccountStatements(tenant,
                AccountStatement.State.POSTED, 1, 14, null, null, null);
        Assert.assertEquals(2, postedAccountStatement.size());
        for (AccountStatement accStatement : postedAccountStatement) {
            Set<Invoice> invoice = accStatement.getInvoices();
            Iterator<Invoice> invoiceItr = invoice.iterator();
            while (invoiceItr.hasNext()) {
                Invoice currInvoice = invoiceItr.next();
                Assert.assertEquals(Invoice.InvoiceState.Posted, currInvoice.getState());
                // 700 covers every amount due on both posted statements, so all their invoices end
                // at zero due.
                Assert.assertEquals(BigDecimal.ZERO, currInvoice.getAmountDue());
            }
        }
        AccountStatement provAS = service.getOrCreateProvisionalAccountStatement(tenant);
        // 600 − 700 = −100: the surplus stays on the provisional statement as a negative final
        // charge.
        Assert.assertEquals(new BigDecimal(-100), provAS.getFinalCharges());
        Set<Invoice> invoice = provAS.getInvoices();
        Assert.assertEquals(1, invoice.size());
        Invoice provisionalInvoice = invoice.iterator().next();
        Assert.assertEquals(Invoice.InvoiceState.Posted, provisionalInvoice.getState());
        Assert.assertEquals(BigDecimal.ZERO, provisionalInvoice.getAmountDue());
    }

    /**
     * Pay amount for particular invoice account balance amount is more then payment made for this particular invoice
     */
    @Test
    @Transactional(isolation = Isolation.READ_COMMITTED)
    public void testMakepaymentForThisInvoiceAccountBalanceMoreThenPaymentMade() {
        Tenant tenant = tenantDAO.find(20L);
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.YEAR, 2013);
        calendar.set(Calendar.MONTH, 1);
        calendar.set(Calendar.DATE, 2);
        mockDateTimeServiceSetter.setCurrentDate(calendar.getTime());
        populateDB();
        AccountStatement provisionalAS = service.getOrCreateProvisionalAccountStatement(tenant);
        provisionalAS.setCredits(new BigDecimal(0));
        // Final charges of 100, and a 20 payment aimed at one provisional invoice by its id.
        provisionalAS.setFinalCharges(new BigDecimal(100));
        provisionalAS.setSubscriptionCharges(new BigDecimal(0));
        provisionalAS = accountStatementDAO.merge(provisionalAS);
        // Takes the first invoice the provisional statement's set yields; its id routes the 20
        // payment to it.
        Invoice invoise1 = provisionalAS.getInvoices().iterator().next();

        SalesLedgerRecord record = service.addPaymentOrCredit(tenant, new BigDecimal(20), SalesLedgerRecord.Type.AUTO,
                "testing payment", invoise1.getId());

        Assert.assertNotNull(record);
        Assert.assertEquals(20, record.getTransactionAmount().longValue());
        Assert.assertEquals(SalesLedgerRecord.Type.AUTO, record.getType());
        Assert.assertNotNull(record.getPaymentTransaction());
        Assert.assertEquals(tenant, record.getTenant());

        List<AccountStatement> postedAccountStatement = accountStatementDAO.getAccountStatements(tenant,
                AccountStatement.State.POSTED, 1, 14, null, null, null);
        Assert.assertEquals(2, postedAccountStatement.size());
        for (AccountStatement accStatement : postedAccountStatement) {
            Set<Invoice> invoice = accStatement.getInvoices();
            Iterator<Invoice> invoiceItr = invoice.iterator();
            while (invoiceItr.hasNext()) {
                // Invoices with nothing due are skipped. Every other invoice on the posted
                // statements must still owe its full 100, because the targeted payment touches
                // none of them.
                BigDecimal amountDue = new BigDecimal(0);
                Invoice currInvoice = invoiceItr.next();
                if (0 == (currInvoice.getAmountDue()).compareTo(amountDue)) {
                    continue;
                }
                amountDue = new BigDecimal(100);
                Assert.assertEquals(Invoice.InvoiceState.Posted, currInvoice.getState());
                Assert.assertEquals(amountDue, currInvoice.getAmountDue());
            }
        }
    }

    /**
     * Test cases for 1) Partial due invoices paid; when the paid amount does not settle the due invoices but the amount
     * reduces 2) Partial due invoices paid; when the paid amount does not settle the due invoices completely and the
     * subsequent payments settles it completely 3) Due invoices paid; when the paid amount settles the due invoices
     */
    @Test
    @Transactional(isolation = Isolation.READ_COMMITTED)
    public void testPartialDueInvoicesPaid() {
        Tenant tenant = tenantDAO.find(20L);
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.YEAR, 2013);
        calendar.set(Calendar.MONTH, 1);
        calendar.set(Calendar.DATE, 2);
        mockDateTimeServiceSetter.setCurrentDate(calendar.getTime());
        populateDB();
        AccountStatement provisionalAS = service.getOrCreateProvisionalAccountStatement(tenant);
        provisionalAS.setCredits(new BigDecimal(0));
        // Final charges of 600, followed by three AUTO payments of 150, 250 and 50 (450 in total),
        // with the posted statements re-read after each. get(0) is 41001 and get(1) is 41000
        // because results come newest first.
        provisionalAS.setFinalCharges(new BigDecimal(600));
        provisionalAS.setSubscriptionCharges(new BigDecimal(0));
        provisionalAS = accountStatementDAO.merge(provisionalAS);

        SalesLedgerRecord record = service.addPaymentOrCredit(tenant, new BigDecimal(150), SalesLedgerRecord.Type.AUTO,
                "testing payment", null);
        Assert.assertNotNull(record);
        Assert.assertEquals(150, record.getTransactionAmount().longValue());

        List<AccountStatement> accountStatements = accountStatementDAO.getAccountStatements(tenant,
                AccountStatement.State.POSTED, 1, 2, null, null, null);
        int noOfInvoiceHavingAmountDue = 0;
        // After the first 150, the 600 to settle on 41001 becomes 600 − 150 = 450.
        Assert.assertEquals(accountStatements.get(0).getAmountToBeSettled(), new BigDecimal(450));
        for (Invoice invoice : accountStatements.get(0).getInvoices()) {
            if (invoice.getAmountDue().compareTo(BigDecimal.ZERO) > 0) {
                noOfInvoiceHavingAmountDue++;
            }
        }
        Assert.assertEquals(Boolean.FALSE, accountStatements.get(0).getDueInvoicesPaid());
        // payment amount has reduced the amount due in invoice
        Assert.assertEquals(2, noOfInvoiceHavingAmountDue);

        noOfInvoiceHavingAmountDue = 0;
        for (Invoice invoice : accountStatements.get(1).getInvoices()) {
            if (invoice.getAmountDue().compareTo(BigDecimal.ZERO) > 0) {
                noOfInvoiceHavingAmountDue++;
            }
        }
        Assert.assertEquals(Boolean.FALSE, accountStatements.get(1).getDueInvoicesPaid());
        // payment did not settle the amount due on invoice 2
        Assert.assertEquals(2, noOfInvoiceHavingAmountDue);
        // The payments now total 150 + 250 = 400, which exceeds the 300 owed on 41000, so that
        // statement must become fully paid.
        record = service.addPaymentOrCredit(tenant, new BigDecimal(250), SalesLedgerRecord.Type.AUTO,
                "testing payment", null);

        Assert.assertNotNull(record);
        Assert.assertEquals(250, record.getTransactionAmount().longValue());

        accountStatements = accountStatementDAO.getAccountStatements(tenant, AccountStatement.State.POSTED, 1, 2, null,
                null, null);

        noOfInvoiceHavingAmountDue = 0;
        for (Invoice invoice : accountStatements.get(0).getInvoices()) {
            if (invoice.getAmountDue().compareTo(BigDecimal.ZERO) > 0) {
                noOfInvoiceHavingAmountDue++;
            }
        }
        Assert.assertEquals(Boolean.FALSE, accountStatements.get(0).getDueInvoicesPaid());
        // payment did not pay off the DUE in invoice 1 but it has reduced the amount due
        Assert.assertEquals(2, noOfInvoiceHavingAmountDue);

        noOfInvoiceHavingAmountDue = 0;
        for (Invoice invoice : accountStatements.get(1).getInvoices()) {
            if (invoice.getAmountDue().compareTo(BigDecimal.ZERO) > 0) {
                noOfInvoiceHavingAmountDue++;
            }
        }
        Assert.assertEquals(Boolean.TRUE, accountStatements.get(1).getDueInvoicesPaid());
        // all invoices paid. statement having no pay due
        Assert.assertEquals(0, noOfInvoiceHavingAmountDue);

        // A further 50 brings the total to 450. 41001 is still not fully paid, but only one of its
        // invoices still owes anything.
        record = service.addPaymentOrCredit(tenant, new BigDecimal(50), SalesLedgerRecord.Type.AUTO, "testing payment",
                null);

        Assert.assertNotNull(record);
        Assert.assertEquals(50, record.getTransactionAmount().longValue());

        accountStatements = accountStatementDAO.getAccountStatements(tenant, AccountStatement.State.POSTED, 1, 2, null,
                null, null);

        noOfInvoiceHavingAmountDue = 0;
        for (Invoice invoice : accountStatements.get(0).getInvoices()) {
            if (invoice.getAmountDue().compareTo(BigDecimal.ZERO) > 0) {
                noOfInvoiceHavingAmountDue++;
            }
        }
        Assert.assertEquals(Boolean.FALSE, accountStatements.get(0).getDueInvoicesPaid());
        // payment did not pay off the DUE in invoice 1
        Assert.assertEquals(1, noOfInvoiceHavingAmountDue);
    }

    // This function populates account statement, invoice and sales ledger debit
    // record
    private void populateDB() {
        // Always seeds tenant 20 and relies on the clock the caller pinned, so getOrCreate returns
        // the same provisional statement the test reads afterwards.
        Tenant tenant = tenantDAO.find(20L);
        AccountStatement statement = service.getOrCreateProvisionalAccountStatement(tenant);
        // addinvoice logs and returns null on any exception; its result replaces statement before
        // the save.
        statement = addinvoice(new BigDecimal(100), tenant, statement, SalesLedgerRecord.Type.INVOICE,
                Invoice.InvoiceState.Posted);
        accountStatementDAO.save(statement);
        List<AccountStatement> postedAccountStatement = accountStatementDAO.getAccountStatements(tenant,
                AccountStatement.State.POSTED, 1, 14, null, null, null);
        for (AccountStatement as : postedAccountStatement) {
            // Three invoices of 100 go on each posted statement. Each pass resets the amount to
            // settle to 300 for 41000 and 600 for 41001, the figures the payment tests trace their
            // expectations from. The == against an int literal compares the unboxed id.
            for (int i = 0; i < 3; i++) {
                as = addinvoice(new BigDecimal(100), tenant, as, SalesLedgerRecord.Type.INVOICE,
                        Invoice.InvoiceState.Posted);
                // Both flags are cleared, so each posted statement starts unsettled with unpaid
                // invoices.
                as.setSettled(false);
                as.setDueInvoicesPaid(false);
                if (as.getId() == 41000) {
                    as.setAmountToBeSettled(new BigDecimal(300));
                }
                if (as.getId() == 41001) {
                    as.setAmountToBeSettled(new BigDecimal(600));
                }
                accountStatementDAO.save(as);

            }
        }
    }

    /**
     * Builds a Subscription invoice in the given state, with its amount due starting equal to its
     * amount, attaches it to the statement, saves, and returns the saved statement. Any exception
     * is logged and null is returned.
     */
    private AccountStatement addinvoice(BigDecimal amount, Tenant tenant, AccountStatement statement,
            SalesLedgerRecord.Type type, Invoice.InvoiceState invoicestate) {
        try {
            Invoice invoice = new Invoice();
            invoice.setAmount(amount);
            invoice.setAmountDue(amount);
            invoice.setCreatedAt(new Date());
            invoice.setGeneratedOn(Calendar.getInstance());
            invoice.setTenant(tenant);
            invoice.setType(Invoice.Type.Subscription);
            invoice.setServiceStartDate(new Date());
            invoice.setServiceEndDate(new Date());
            // The invoice handle is the next value of the sequence named in the configuration, so
            // each seeded invoice gets a distinct handle.
            invoice.setInvoiceHandle(sequenceService.nextValue(
                    config.getValue(Configuration.Names.com_citrix_cpbm_portal_billing_invoiceHandle_sequence))
                    .toString());
            invoice.setUser(tenant.getOwner());

            InvoiceItem invoiceItem = new InvoiceItem();
            invoiceItem.setAmount(amount);
            invoiceItem.setServiceStartDate(new Date());
            invoiceItem.setServiceEndDate(new Date());

            List<InvoiceItem> invoiceItemList = new ArrayList<InvoiceItem>(1);
            invoice.setInvoiceItems(invoiceItemList);
            invoice.setState(invoicestate);

            // The link is set on both sides, from invoice to statement and from statement to
            // invoice, before the save.
            invoice.setAccountStatement(statement);
            statement.addInvoice(invoice);
            statement = accountStatementDAO.save(statement);

            // create SalesLedgerRecord for customer
            SalesLedgerDebitRecord sldr = new SalesLedgerDebitRecord(statement, invoice, null);

            sldr.setAccountStatement(statement);
            // The statement is saved again after the debit record is built, and the result of this
            // second save is what callers receive.
            return accountStatementDAO.save(statement);
        } catch (Exception e) {
            logger.error(e);
        }
        return null;
    }

    /**
     * Test method to verifty if proper ordering of SLRs happen for creating a new provisional account statement: <br/>
     * Exisitng active/posted account statement has 2 SLRs with same creation date the provisional statement should have
     * the balance forward from the last SLR
     */
    @Test
    public void testCreateProvisionalStatementWithSameCreationDateForSLRs() {
        AccountStatement accountStatement = accountStatementDAO.find(41007L);
        Assert.assertNotNull(accountStatement);
        // move the statement's billing period to end yesterday
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DATE, -28);
        // ReflectionTestUtils writes the private period fields directly. The start is 28 days ago
        // truncated to the start of the day, and below the end is yesterday at its latest time, so
        // today falls after the period.
        ReflectionTestUtils.setField(accountStatement, "billingPeriodStartDate",
                DateUtils.truncate(calendar).getTime());
        calendar = Calendar.getInstance();
        calendar.add(Calendar.DATE, -1);
        ReflectionTestUtils.setField(accountStatement, "billingPeriodEndDate", DateUtils.setMaxTime(calendar).getTime());
        accountStatementDAO.save(accountStatement);
        // delete the other account statement
        accountStatementDAO.delete(accountStatementDAO.find(41006L));
        // Re-read after 41006 is deleted, which leaves 41007 as the statement getOrCreate must
        // roll over from.
        accountStatement = accountStatementDAO.find(41007L);
        Assert.assertNotNull(accountStatement);
        List<SalesLedgerRecord> slrs = accountStatement.getSalesLedgerRecords();
        Assert.assertNotNull(slrs);
        Assert.assertEquals(2, slrs.size());
        // The two records share the same createdAt, which is the case under test: their order
        // cannot come from the timestamp alone.
        Assert.assertEquals(slrs.get(0).getCreatedAt(), slrs.get(1).getCreatedAt());
        AccountStatement provAccountStatement = this.service.getOrCreateProvisionalAccountStatement(accountStatement
                .getTenant());
        Assert.assertNotNull(provAccountStatement);
        Assert.assertNotSame(accountStatement, provAccountStatement);
        // The new provisional statement starts today, right after the old period that ended
        // yesterday.
        Assert.assertEquals(true, DateUtils.isSameDay(new Date(), provAccountStatement.getBillingPeriodStartDate()));
        // The balance forward is expected to be the record at index 1, the later of the two
        // equal-timestamp records in list order.
        Assert.assertEquals(slrs.get(1).getId(), provAccountStatement.getBalanceForward().getId());
    }

    /**
     * Test case to verify if new tenants are subjected to PAYMENT_SUCCESS before becoming active when "initial deposit
     * required" is true
     */
    @Test
    public void testPaymentSuccessWithNewStateAndInitialDepostEnabled() {
        AccountType accountType = accountTypeDAO.getDefaultRegistrationAccountType();
        Assert.assertNotNull(accountType);
        // The deposit requirement is switched on for the default registration account type before
        // the tenant is created, so the new tenant picks it up.
        accountType.setDepositRequired(true);
        accountTypeDAO.save(accountType);
        Tenant tenant = createTenantWithOwner();
        Assert.assertEquals(Boolean.valueOf(true), Boolean.valueOf(tenant.getAccountType().isDepositRequired()));
        Assert.assertEquals(Tenant.State.NEW, tenant.getState());
        // For a NEW tenant that needs a deposit, an AUTO payment returns null and, as checked
        // below, adds no payment or credit ledger record.
        SalesLedgerRecord salesLedgerRecord = service.addPaymentOrCredit(tenant, new BigDecimal(100),
                SalesLedgerRecord.Type.AUTO, "Test", null);
        Assert.assertNull(salesLedgerRecord);
        List<SalesLedgerRecord> salesLedgerCreditRecords = accountStatementDAO.listPaymentAndCreditsSalesLedgerRecords(
                tenant, 0, 0);
        Assert.assertNotNull(salesLedgerCreditRecords);
        Assert.assertEquals(0, salesLedgerCreditRecords.size());
    }

    /**
     * Test case to verify the condition when PaymentSuccess fail for new tenant when "initial deposit required" is true
     * 
     * @throws Exception
     */
    @Test(expected = RuntimeException.class)
    public void testPaymentSuccessWithNewStateAndInitialDepostError() throws Exception {
        AccountType accountType = accountTypeDAO.getDefaultRegistrationAccountType();
        Assert.assertNotNull(accountType);
        accountType.setDepositRequired(true);
        accountTypeDAO.save(accountType);
        Tenant tenant = createTenantWithOwner();
        Assert.assertEquals(Boolean.valueOf(true), Boolean.valueOf(tenant.getAccountType().isDepositRequired()));
        Assert.assertEquals(Tenant.State.NEW, tenant.getState());
        // payment gateway service
        PaymentGatewayService paymentGatewayService = EasyMock.createMock(PaymentGatewayService.class);
        // EasyMock matches arguments with equals, so the tenant and new BigDecimal(100) must equal
        // what the service passes; BigDecimal.equals also compares scale. The mocked gateway
        // answers with an ERRORED transaction.
        EasyMock.expect(paymentGatewayService.captureWithAuthorization(tenant, new BigDecimal(100))).andReturn(
                new PaymentTransaction(tenant, 9, PaymentTransaction.State.ERRORED, null));
        EasyMock.replay(paymentGatewayService);
        // This local mock shadows the field of the same name; the field still holds the real
        // service that after() restores.
        ConnectorManagementService connectorManagementService = EasyMock.createMock(ConnectorManagementService.class);
        EasyMock.expect(
                connectorManagementService
                        .getOssServiceInstancebycategory(CloudConnectorFactory.ConnectorType.PAYMENT_GATEWAY))
                .andReturn(paymentGatewayService);
        EasyMock.replay(connectorManagementService);
        // unwrapProxy yields the implementation behind the proxy, so the field is replaced on the
        // object that actually uses it. The test expects the errored initial deposit to surface as
        // a RuntimeException.
        ReflectionTestUtils.setField(unwrapProxy(service), "connectorManagementService", connectorManagementService);
        service.addPaymentOrCredit(tenant, new BigDecimal(100), SalesLedgerRecord.Type.AUTO, "Test", null);
    }

    /**
     * Test case to verify if new tenants are subjected to PAYMENT_SUCCESS before becoming active when "initial deposit"
     * is disabled
     */
    @Test
    public void testPaymentSuccessWithNewStateAndInitialDepostDisabled() {
        AccountType accountType = accountTypeDAO.getDefaultRegistrationAccountType();
        Assert.assertNotNull(accountType);
        accountType.setDepositRequired(false);
        accountTypeDAO.save(accountType);
        Tenant tenant = createTenantWithOwner();
        Assert.assertEquals(Boolean.valueOf(false), Boolean.valueOf(tenant.getAccountType().isDepositRequired()));
        Assert.assertEquals(Tenant.State.NEW, tenant.getState());
        // Without the deposit requirement, a NEW tenant still accepts a SERVICE_CREDIT, which
        // returns a record, while an AUTO payment returns null.
        SalesLedgerRecord slr = service.addPaymentOrCredit(tenant, new BigDecimal(100),
                SalesLedgerRecord.Type.SERVICE_CREDIT, "Test", null);
        Assert.assertNotNull(slr);
        slr = service.addPaymentOrCredit(tenant, new BigDecimal(100), SalesLedgerRecord.Type.AUTO, "Test", null);
        Assert.assertNull(slr);
    }

    /**
     * Test case to verify the getInvoice method
     */
    @Test
    public void testGetInvoice() {
        Calendar cal = Calendar.getInstance();
        // Month 11 is the last month of the year because Calendar months start at zero, and the
        // time of day stays at now. This tenant's fixture provisional statement is expected to
        // cover that day.
        cal.set(2012, 11, 15);
        mockDateTimeServiceSetter.setCurrentDate(cal.getTime());
        Tenant tenant = tenantService.get("CF319413-5DD7-4040-81FE-E2B1BBCF57F6");
        AccountStatement currentStmt = this.service.getOrCreateProvisionalAccountStatement(tenant);
        Assert.assertEquals("95B20241-5622-4F06-9845-21D760F7C4FC", currentStmt.getUuid());
        Invoice invoice = currentStmt.getInvoices().iterator().next();
        // getInvoice looks up an invoice by statement uuid and invoice uuid. Passing the literal
        // "current" as the statement finds the same invoice in the provisional statement.
        Assert.assertEquals(invoice, service.getInvoice(tenant, currentStmt.getUuid(), invoice.getUuid()));
        Assert.assertEquals(invoice, service.getInvoice(tenant, "current", invoice.getUuid()));

        // An unknown invoice uuid, or an unknown statement uuid, yields null rather than an
        // exception.
        Assert.assertNull(service.getInvoice(tenant, "current", "x-y-z"));
        Assert.assertNull(service.getInvoice(tenant, "x-y-z", invoice.getUuid()));
    }

    /**
     * Test case to verify the getInvoice searching methods
     */
    @Test
    public void testGetInvoices() {
        Calendar cal = Calendar.getInstance();
        cal.set(2012, 11, 15);
        mockDateTimeServiceSetter.setCurrentDate(cal.getTime());
        Tenant tenant = tenantService.get("CF319413-5DD7-4040-81FE-E2B1BBCF57F6");
        AccountStatement currentStmt = this.service.getOrCreateProvisionalAccountStatement(tenant);
        Assert.assertEquals("95B20241-5622-4F06-9845-21D760F7C4FC", currentStmt.getUuid());
        // Filters are passed as a string map keyed state, type and username, and every returned
        // invoice must match all three.
        Map<String, String> searchArgs = new HashMap<String, String>();
        searchArgs.put("state", "Posted");
        searchArgs.put("type", "Subscription");
        searchArgs.put("username", "US1274master");
        Set<Invoice> list = service.getInvoices(tenant, currentStmt.getUuid(), searchArgs);
        Assert.assertNotNull(list);
        Assert.assertTrue(list.size() > 0);
        for (Invoice inv : list) {
            Assert.assertEquals("Posted", inv.getState().toString());
            Assert.assertEquals("Subscription", inv.getType().toString());
            Assert.assertEquals("US1274master", inv.getUser().getUsername());
        }
        // search with any case
        searchArgs.clear();
        // Values that differ only in letter case match the same invoices.
        searchArgs.put("state", "posted");
        searchArgs.put("type", "subscription");
        searchArgs.put("username", "uS1274master");
        list = service.getInvoices(tenant, currentStmt.getUuid(), searchArgs);
        Assert.assertNotNull(list);
        Assert.assertTrue(list.size() > 0);
        for (Invoice inv : list) {
            Assert.assertEquals("Posted", inv.getState().toString());
            Assert.assertEquals("Subscription", inv.getType().toString());
            Assert.assertEquals("US1274master", inv.getUser().getUsername());
        }
        // search on provisional state
        searchArgs.clear();
        searchArgs.put("state", "Provisional");
        // Keys with null values add no filter, so only the state narrows this search.
        searchArgs.put("type", null);
        searchArgs.put("username", null);
        searchArgs.put("due", null);
        list = service.getInvoices(tenant, currentStmt.getUuid(), searchArgs);
        Assert.assertNotNull(list);
        Assert.assertTrue(list.size() > 0);
        for (Invoice inv : list) {
            Assert.assertEquals("Provisional", inv.getState().toString());
        }
        // search on invoice number
        searchArgs.clear();
        // handle matches the full invoice number, while q below matches part of it and returns the
        // same invoice.
        searchArgs.put("handle", "INV17290");
        list = service.getInvoices(tenant, currentStmt.getUuid(), searchArgs);
        Assert.assertNotNull(list);
        Assert.assertTrue(list.size() > 0);
        for (Invoice inv : list) {
            Assert.assertEquals("INV17290", inv.getInvoiceHandle());
        }

        // search on invoice number
        searchArgs.clear();
        searchArgs.put("q", "17290");
        list = service.getInvoices(tenant, currentStmt.getUuid(), searchArgs);
        Assert.assertNotNull(list);
        Assert.assertTrue(list.size() > 0);
        for (Invoice inv : list) {
            Assert.assertEquals("INV17290", inv.getInvoiceHandle());
        }
        searchArgs.clear();
        // This call runs with an empty map. The empty-string values added afterwards must return
        // the same number of invoices, so blank filters are ignored.
        list = service.getInvoices(tenant, currentStmt.getUuid(), searchArgs);
        searchArgs.put("state", "");
        searchArgs.put("type", "");
        searchArgs.put("username", "");
        searchArgs.put("due", "");
        searchArgs.put("handle", "");
        Set<Invoice> invoices2 = service.getInvoices(tenant, currentStmt.getUuid(), searchArgs);
        Assert.assertEquals(list.size(), invoices2.size());
    }

    /**
     * Test case to verify if edit credit card works from a root user role
     * 
     * @throws Exception
     */
    @Test
    public void testEditCreditCardFromRoot() throws Exception {
        Tenant tenant = tenantService.get("CF319413-5DD7-4040-81FE-E2B1BBCF57F6");
        // The card uses fixed test values and the tenant's address, and the edit is made as the
        // root user.
        CreditCard card = new CreditCard("ViSA", "4111111111111111", 12, 2013, "123", "Test", tenant.getAddress());
        service.editCreditCard(tenant, card, "127.0.0.1", null, getRootUser());
        // Success is read from a fixture workflow task fetched by uuid, which the edit is expected
        // to leave at SUCCESS.
        Task task = taskService.get("01A5C0BC-FD21-468D-B1CB-2E13E9A28656");
        Assert.assertEquals("SUCCESS", task.getState().toString());
    }

    /**
     * Test case to verify if edit credit card works from a master user role
     * 
     * @throws Exception
     */
    @Test
    public void testEditCreditCardFromMasterUser() throws Exception {
        Tenant tenant = tenantService.get("CF319413-5DD7-4040-81FE-E2B1BBCF57F6");
        CreditCard card = new CreditCard("ViSA", "4111111111111111", 12, 2013, "123", "Test", tenant.getAddress());
        // The same edit made as the tenant's owner, with the same task expected at SUCCESS.
        service.editCreditCard(tenant, card, "127.0.0.1", null, tenant.getOwner());
        Task task = taskService.get("01A5C0BC-FD21-468D-B1CB-2E13E9A28656");
        Assert.assertEquals("SUCCESS", task.getState().toString());
    }

    /**
     * Runs after every test. It resets the date to the real now and puts the autowired connector
     * service back into the billing implementation, undoing the mock injected by the initial
     * deposit error test.
     */
    @After
    public void after() throws Exception {
        // Reset the mocks
        mockDateTimeServiceSetter.setCurrentDate(new Date());
        ReflectionTestUtils.setField(unwrapProxy(service), "connectorManagementService", connectorManagementService);
    }

}
