/*
 * Checks how PaymentRunService.process handles a tenant's POSTED account statements under
 * different account-type flags and tenant states. The mocked clock is pinned to 15 February 2013
 * by init and reset by clean. Each test loads the tenant by uuid, changes its account type or
 * state and saves it, then makes statement 41001 an unsettled charge of 500 and, in most tests,
 * sets statement 41002's final charges to 1. It checks that 41001 is the POSTED statement returned
 * before the run and calls process with the same uuid. It then compares POSTED counts and payment
 * transactions before and after the run.
 */
package jobs;

import com.vmops.billing.job.service.impl.PaymentRunService;
import com.vmops.model.AccountType;
import com.vmops.model.Tenant;
import com.vmops.model.billing.AccountStatement;
import com.vmops.model.billing.PaymentTransaction;
import com.vmops.persistence.AccountTypeDAO;
import com.vmops.persistence.TenantDAO;
import com.vmops.persistence.billing.AccountStatementDAO;
import com.vmops.persistence.billing.PaymentTransactionDAO;
import com.vmops.service.TenantService;
import com.vmops.service.billing.BillingService;

import common.MockServiceConnectorMgtTestBase;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import javax.annotation.Resource;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Test cases for class PaymentRunService
 *
 */
public class PaymentRunServiceTest extends MockServiceConnectorMgtTestBase {

    @Autowired
    private PaymentRunService paymentRunService;
    @Autowired
    private TenantService tenantService;
    @Autowired
    private AccountStatementDAO accountStatementDAO;
    @Autowired
    private TenantDAO tenantDAO;
    @Autowired
    private AccountTypeDAO accountTypeDAO;
    @Autowired
    private PaymentTransactionDAO paymentTransactionDAO;
    /**
     * Injected by the bean name billingService rather than by type; it supplies the POSTED
     * statement lists that the tests compare before and after each run.
     */
    @Resource(name = "billingService")
    private BillingService billingService;

    /**
     * Fixes the mocked clock at 15 February 2013 before each test; the time of day is kept from
     * Calendar.getInstance().
     */
    @Before
    public void init() {
        // Only year, month and day are changed, so hours, minutes and seconds stay those of the
        // moment the test starts; the date stays in force until clean runs after the test.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.YEAR, 2013);
        calendar.set(Calendar.MONTH, Calendar.FEBRUARY);
        calendar.set(Calendar.DAY_OF_MONTH, 15);
        mockDateTimeServiceSetter.setCurrentDate(calendar.getTime());
    }

    @After
    public void clean() {
        //Reset Date time service to current date
        Calendar calendar = Calendar.getInstance();
        // Setting the calendar to new Date() and reading it back gives the real current instant,
        // so code run after the test no longer sees 15 February 2013.
        calendar.setTime(new Date());
        mockDateTimeServiceSetter.setCurrentDate(calendar.getTime());
    }
    
    /**
     * Test the scenario when the tenant accountType is autoPay true
     */
    @Test
    public void testPaymentRunForAutoPay() {
        // The tenant is looked up by this uuid, and the same string is passed to process below, so
        // both refer to one tenant.
        String uuid = "f132a5e3-f1ae-478b-999f-ddaf68e2b7db";
        Tenant tenant = tenantService.getTenantByParam("uuid", uuid, false);
        AccountStatement stmt = accountStatementDAO.find(41001L);
        AccountType accountType = tenant.getAccountType();
        // Only autoPayRequired is set here; notionalBilling keeps whatever value the stored
        // account type holds.
        accountType.setAutoPayRequired(true);
        // The instance returned by save is put back on the tenant, so the tenant saved next
        // references the persisted account type.
        accountType = accountTypeDAO.save(accountType);
        tenant.setAccountType(accountType);
        tenantDAO.save(tenant);
        // Statement 41001 becomes an unsettled charge with final charges of 500 and 500 left to
        // settle, which is the amount the payment assertion below expects.
        stmt.setFinalCharges(new BigDecimal(500));
        stmt.setSettled(false);
        stmt.setAmountToBeSettled(new BigDecimal(500));
        accountStatementDAO.save(stmt);
        AccountStatement provisionalStmt = accountStatementDAO.find(41002L);
        // Statement 41002 gets final charges of 1 and is not expected in the POSTED query, which
        // returns only 41001.
        provisionalStmt.setFinalCharges(BigDecimal.ONE);
        accountStatementDAO.save(provisionalStmt);
        
        // With the arguments 1, 1 the query is expected to yield exactly one POSTED statement,
        // 41001; this confirms the setup before process runs.
        List<AccountStatement> accountStatements = billingService.getAccountStatements(tenant,
                AccountStatement.State.POSTED, 1, 1, false, null, null);
        Assert.assertEquals(1L, accountStatements.size());
        Assert.assertEquals(41001L, accountStatements.get(0).getId().longValue());
        
        //process for autoPay true should create payment transaction and settle all the invoices
        paymentRunService.process(uuid);
        
        // Transactions for tenant_id 20 are sorted newest first, so get(0) is the one just
        // created; an empty list would end the test with an IndexOutOfBoundsException rather than
        // an assertion failure.
        List<PaymentTransaction> pts = paymentTransactionDAO.findByQuery("from PaymentTransaction where tenant_id = 20 order by id desc", null, null);
        // 500 matches the amountToBeSettled set on 41001, so the whole outstanding amount was
        // charged in a single transaction.
        Assert.assertEquals(500L, pts.get(0).getAmount().longValue());
        
        // With null in place of 1, 1 the full POSTED list is counted; a count of 0 means 41001 is
        // no longer POSTED after the run.
        int totalPostedAfterProcess = billingService.getAccountStatements(tenant,
                AccountStatement.State.POSTED, null, null, false, null, null).size();
        Assert.assertEquals(0L, totalPostedAfterProcess);
        
        accountStatements = billingService.getAccountStatements(tenant,
                AccountStatement.State.POSTED, 1, 1, false, null, null);
        Assert.assertEquals(0L, accountStatements.size());        
    }
    
    /**
     * Test the scenario when the tenant accountType is notional true
     */
    @Test
    public void testPaymentRunForNotional() {
        String uuid = "f132a5e3-f1ae-478b-999f-ddaf68e2b7db";
        Tenant tenant = tenantService.getTenantByParam("uuid", uuid, false);
        AccountStatement stmt = accountStatementDAO.find(41001L);
        AccountType accountType = tenant.getAccountType();
        // Only notionalBilling is set; autoPayRequired keeps its stored value.
        accountType.setNotionalBilling(true);
        accountType = accountTypeDAO.save(accountType);
        tenant.setAccountType(accountType);
        tenantDAO.save(tenant);
        stmt.setFinalCharges(new BigDecimal(500));
        stmt.setSettled(false);
        stmt.setAmountToBeSettled(new BigDecimal(500));
        accountStatementDAO.save(stmt);
        AccountStatement provisionalStmt = accountStatementDAO.find(41002L);
        provisionalStmt.setFinalCharges(BigDecimal.ONE);
        accountStatementDAO.save(provisionalStmt);
        
        List<AccountStatement> accountStatements = billingService.getAccountStatements(tenant,
                AccountStatement.State.POSTED, 1, 1, false, null, null);
        Assert.assertEquals(1L, accountStatements.size());
        Assert.assertEquals(41001L, accountStatements.get(0).getId().longValue());
        
        //get count of the all payment transactions created.
        int ptCount = paymentTransactionDAO.findAll(null).size();
        paymentRunService.process(uuid);
        
        PaymentTransaction ptObtained = null;
        int currentptCount = paymentTransactionDAO.findAll(null).size();
        // The newest transaction is read only when the count grew, so assertNull passes exactly
        // when process added no transaction.
        if (currentptCount > ptCount) {
            //if count is more, then that means a new payment transaction is created
            //which is wrong.
            ptObtained = paymentTransactionDAO.findByQuery("from PaymentTransaction where tenant_id = 20 order by id desc", null, null).get(0);
        }
        //Assert that payment transaction is null
        Assert.assertNull(ptObtained);
        
        // Even without a payment, 41001 is expected to leave the POSTED state, so the count drops
        // to 0.
        int totalPostedAfterProcess = billingService.getAccountStatements(tenant,
                AccountStatement.State.POSTED, null, null, false, null, null).size();
        Assert.assertEquals(0L, totalPostedAfterProcess);
        accountStatements = billingService.getAccountStatements(tenant,
                AccountStatement.State.POSTED, 1, 1, false, null, null);
        Assert.assertEquals(0L, accountStatements.size());
    }
    
    /**
     * Test when autopay and notional is set to false, then payment is not done.
     */
    @Test
    public void testPaymentRunForAutoPayFalseAndNotionalFalse() {
        String uuid = "f132a5e3-f1ae-478b-999f-ddaf68e2b7db";
        Tenant tenant = tenantService.getTenantByParam("uuid", uuid, false);
        AccountStatement stmt = accountStatementDAO.find(41001L);
        AccountType accountType = tenant.getAccountType();
        // Both flags are set to false explicitly, so neither depends on the stored account type.
        accountType.setNotionalBilling(false);
        accountType.setAutoPayRequired(false);
        accountType = accountTypeDAO.save(accountType);
        tenant.setAccountType(accountType);
        tenantDAO.save(tenant);
        stmt.setFinalCharges(new BigDecimal(500));
        stmt.setSettled(false);
        stmt.setAmountToBeSettled(new BigDecimal(500));
        accountStatementDAO.save(stmt);
        AccountStatement provisionalStmt = accountStatementDAO.find(41002L);
        provisionalStmt.setFinalCharges(BigDecimal.ONE);
        accountStatementDAO.save(provisionalStmt);
        
        // The POSTED count is taken before the run so the count afterwards can be compared with it
        // rather than with a fixed number.
        int totalPosted = billingService.getAccountStatements(tenant,
                AccountStatement.State.POSTED, null, null, false, null, null).size();

        List<AccountStatement> accountStatements = billingService.getAccountStatements(tenant,
                AccountStatement.State.POSTED, 1, 1, false, null, null);
        Assert.assertEquals(1L, accountStatements.size());
        Assert.assertEquals(41001L, accountStatements.get(0).getId().longValue());
        
        //get count of the all payment transactions created.
        int ptCount = paymentTransactionDAO.findAll(null).size();
        paymentRunService.process(uuid);
        
        PaymentTransaction ptObtained = null;
        int currentptCount = paymentTransactionDAO.findAll(null).size();
        if (currentptCount > ptCount) {
            //if count is more, then that means a new payment transaction is created
            //which is wrong.
            ptObtained = paymentTransactionDAO.findByQuery("from PaymentTransaction where tenant_id = 20 order by id desc", null, null).get(0);
        }
        //Assert that payment transaction is null
        Assert.assertNull(ptObtained);
        int totalPostedAfterProcess = billingService.getAccountStatements(tenant,
                AccountStatement.State.POSTED, null, null, false, null, null).size();
        // An unchanged count shows that the run left the POSTED statements in place.
        Assert.assertEquals(totalPosted, totalPostedAfterProcess);
        accountStatements = billingService.getAccountStatements(tenant,
                AccountStatement.State.POSTED, 1, 1, false, null, null);
        // 41001 is still the statement returned first; get(0) would throw if the list were empty.
        Assert.assertTrue(41001L == accountStatements.get(0).getId().longValue());
    }
    
    /**
     * Test When accountStatus is TERMINATED and threshold is not crossed
     */
    @Test
    public void testPaymentRunForTerminatedButAlertCounterIsLesserThanConfig() {
        String uuid = "f132a5e3-f1ae-478b-999f-ddaf68e2b7db";
        Tenant tenant = tenantService.getTenantByParam("uuid", uuid, false);
        //set account status to TERMINATED
        tenant.setState(Tenant.State.TERMINATED);
        //increment payment alert counter by 1
        tenant.incrementPaymentAlertsCounter();
        // Only the state and the counter change; the account type's autopay and notional flags
        // stay as stored.
        tenantDAO.save(tenant);
        //assert that counter value is 1
        Assert.assertEquals(1L, tenant.getPaymentAlertsCounter());
        AccountStatement stmt = accountStatementDAO.find(41001L);
        stmt.setFinalCharges(new BigDecimal(500));
        stmt.setSettled(false);
        stmt.setAmountToBeSettled(new BigDecimal(500));
        accountStatementDAO.save(stmt);
        AccountStatement provisionalStmt = accountStatementDAO.find(41002L);
        provisionalStmt.setFinalCharges(BigDecimal.ONE);
        accountStatementDAO.save(provisionalStmt);
        List<AccountStatement> accountStatements = billingService.getAccountStatements(tenant,
                AccountStatement.State.POSTED, 1, 1, false, null, null);
        Assert.assertEquals(1L, accountStatements.size());
        Assert.assertEquals(41001L, accountStatements.get(0).getId().longValue());
        // Although the tenant is TERMINATED, with the counter at 1 the run is expected to take
        // 41001 out of the POSTED state, as the assertions below check.
        paymentRunService.process(uuid);
        int totalPostedAfterProcess = billingService.getAccountStatements(tenant,
                AccountStatement.State.POSTED, null, null, false, null, null).size();
        Assert.assertEquals(0L, totalPostedAfterProcess);
        accountStatements = billingService.getAccountStatements(tenant,
                AccountStatement.State.POSTED, 1, 1, false, null, null);
        Assert.assertEquals(0L, accountStatements.size());
    }

    /**
     * Test when accountStatus is TERMINATED and threshold is crossed
     */
    @Test
    public void testPaymentRunForTerminatedButAlertCounterIsGreaterThanConfig() {
        String uuid = "f132a5e3-f1ae-478b-999f-ddaf68e2b7db";
        Tenant tenant = tenantService.getTenantByParam("uuid", uuid, false);
        //set account status to TERMINATED
        tenant.setState(Tenant.State.TERMINATED);
        //increment alert counter by 5 so as to cross the threshold
        tenant.incrementPaymentAlertsCounter();
        tenant.incrementPaymentAlertsCounter();
        tenant.incrementPaymentAlertsCounter();
        tenant.incrementPaymentAlertsCounter();
        tenant.incrementPaymentAlertsCounter();
        // Five increments from a starting counter of 0 give 5, which this test treats as past the
        // threshold.
        Assert.assertEquals(5L, tenant.getPaymentAlertsCounter());
        tenantDAO.save(tenant);
        // Unlike the other tests, statement 41002 is left unchanged here.
        AccountStatement stmt = accountStatementDAO.find(41001L);
        stmt.setFinalCharges(new BigDecimal(500));
        stmt.setSettled(false);
        stmt.setAmountToBeSettled(new BigDecimal(500));
        accountStatementDAO.save(stmt);
        int totalPosted = billingService.getAccountStatements(tenant,
                AccountStatement.State.POSTED, null, null, false, null, null).size();

        List<AccountStatement> accountStatements = billingService.getAccountStatements(tenant,
                AccountStatement.State.POSTED, 1, 1, false, null, null);
        Assert.assertEquals(1L, accountStatements.size());
        Assert.assertEquals(41001L, accountStatements.get(0).getId().longValue());
        paymentRunService.process(uuid);
        //As the threshold is crossed then payment not done.
        int totalPostedAfterProcess = billingService.getAccountStatements(tenant,
                AccountStatement.State.POSTED, null, null, false, null, null).size();
        // The POSTED count is unchanged and 41001 is still first, so with the counter at 5 the run
        // leaves this tenant's POSTED statements as they were.
        Assert.assertEquals(totalPosted, totalPostedAfterProcess);
        accountStatements = billingService.getAccountStatements(tenant,
                AccountStatement.State.POSTED, 1, 1, false, null, null);
        Assert.assertTrue(41001L == accountStatements.get(0).getId().longValue());
    }
}
