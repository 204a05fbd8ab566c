/*
 * Exercises AccountStatementDAO against seeded database rows, loading statements by id (41000,
 * 41001, 41002, 41006) and tenants by id (20, 25, 3). The overridden hooks give the inherited CRUD
 * checks of DAOTestBase a new statement, a copy, an update to POSTED and the matching validations.
 * The @Test methods cover the statement's child collections: user spend summaries, daily spend
 * rows, sales ledger records and invoices, plus the filtered list queries. Most write tests follow
 * one order: read a statement, compute expected totals from its current values, build a child
 * object whose constructor is relied on to attach it to the statement, save, reload with find and
 * compare. Every count and amount asserted assumes each test starts from the same seeded rows.
 */
package persistence;

import com.vmops.model.Invoice;
import com.vmops.model.Tenant;
import com.vmops.model.billing.AccountStatement;
import com.vmops.model.billing.DailyAccountSpend;
import com.vmops.model.billing.DailyUserSpend;
import com.vmops.model.billing.SalesLedgerCreditRecord;
import com.vmops.model.billing.SalesLedgerDebitRecord;
import com.vmops.model.billing.SalesLedgerRecord;
import com.vmops.model.billing.UserSpendSummary;
import com.vmops.persistence.billing.AccountStatementDAO;
import com.vmops.utils.DateUtils;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.annotation.PostConstruct;

import static junit.framework.Assert.assertEquals;
import static junit.framework.Assert.assertFalse;
import static junit.framework.Assert.assertNotNull;
import static junit.framework.Assert.assertNull;
import static junit.framework.Assert.assertTrue;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.annotation.ExpectedException;

/**
 * Ties the generic DAO test base to AccountStatement by supplying the five entity hooks and adding
 * tests that walk the statement's associations.
 */
public class AccountStatementDAOTest extends DAOTestBase<AccountStatement>
{

	/**
	 * Injected by Spring; the same instance is passed to the base class in init and is also called
	 * directly by every test below.
	 */
	@Autowired
	private AccountStatementDAO accountStatementDAO;

	/**
	 * Runs once field injection has completed, so accountStatementDAO is already set when it is
	 * handed to the base class.
	 */
	@PostConstruct
	public void init()
	{
		this.setDao(accountStatementDAO);
	}

	/**
	 * Builds an unsaved statement for the default tenant, with its two dates set to one month
	 * before the current time and to the current time, taken from two separate Date instances.
	 */
	@Override
	protected AccountStatement createEntity() throws Exception
	{
		// DateUtils.addMonths with -1 steps back one calendar month from now, so the span is about
		// one month long, whatever the month's length.
		AccountStatement accountStatement = new AccountStatement(
				getDefaultTenant(),
				DateUtils.addMonths(new Date(), -1), new Date());
		return accountStatement;
	}

	/**
	 * Delegates to AccountStatement.clone, so how deep the copy goes is decided by that method.
	 */
	@Override
	protected AccountStatement copyEntity(AccountStatement entity) throws Exception
	{
		AccountStatement accountStatement = entity.clone();
		return accountStatement;
	}

	/**
	 * Passes only if a new statement reports PROVISIONAL, which means the constructor used in
	 * createEntity must set that state by itself.
	 */
	@Override
	protected void validate(AccountStatement entity) throws Exception
	{
		assertEquals(AccountStatement.State.PROVISIONAL, entity.getState());
	}

	/**
	 * Moves the statement to POSTED and records when it was posted; validateUpdate checks only the
	 * state, so the posted time is written but never asserted.
	 */
	@Override
	protected void updateEntity(AccountStatement entity) throws Exception
	{
		entity.setState(AccountStatement.State.POSTED);

		Date date = new Date();
		entity.setPostedAt(date);
		
	}

	@Override
	protected void validateUpdate(AccountStatement entity) throws Exception
	{
		// The update is treated as persisted when the reloaded state reads POSTED instead of the
		// PROVISIONAL that validate expects.
		assertEquals(AccountStatement.State.POSTED, entity.getState());

		
	}
	/**
	 * Statement 41000 is expected to hold exactly one user spend summary, with id 41000, and
	 * looking up a daily row by its own date must return an equal object.
	 */
	@Test
	public void testGetUserSpendSummary()
	{
		AccountStatement accountStatement = accountStatementDAO.find(new Long(41000));

		assertNotNull(accountStatement);
		assertNotNull(accountStatement.getUserSpendSummary());
		assertEquals(new Long(41000),accountStatement.getUserSpendSummary().get(0).getId());
		assertEquals(1,accountStatement.getUserSpendSummary().size());

		// Takes the first daily row straight from the list so the date-based lookup on the next
		// line can be checked against a known row.
		DailyUserSpend dailyUserSpend = accountStatement.getUserSpendSummary().get(0).getDailyUserSpend().get(0);
		// getUserSpend is given the date of an existing row, so any result other than an equal row
		// means the date lookup does not match that row.
		DailyUserSpend dailyUserSpend2 = accountStatement.getUserSpendSummary().get(0).getUserSpend(dailyUserSpend.getDate());
		assertEquals("Expecting same objects", dailyUserSpend, dailyUserSpend2);

	}

	/**
	 * Checks that getSpendSummaryByUser finds a summary by its user and returns null for a user
	 * who has no summary in this statement.
	 */
	@Test
	public void tesGettUserSpendSummaryByUser() throws Exception
	{
		AccountStatement statement = accountStatementDAO.find(new Long(41000));

		assertNotNull(statement);
		assertNotNull(statement.getUserSpendSummary());
		assertEquals(1,statement.getUserSpendSummary().size());
		UserSpendSummary userSpendSummary = statement.getUserSpendSummary().get(0);
		// The user is read from the summary itself, so the lookup must return the same summary, or
		// at least an equal one.
		UserSpendSummary userSpendSummary2 = statement.getSpendSummaryByUser(userSpendSummary.getUser());
		assertEquals(userSpendSummary, userSpendSummary2);
		
		// The root user has no spend summary on statement 41000, so the lookup is expected to
		// return null rather than throw.
		UserSpendSummary userSpendSummary3 = statement.getSpendSummaryByUser(this.getRootUser());
		assertNull(userSpendSummary3);

	}

	/**
	 * Linear search of the list by id, returning the first match or null when none matches; each
	 * element's id must be non-null, as equals is called on it.
	 */
	private DailyUserSpend getDailyUserSpendFromList(List<DailyUserSpend> dailyUserSpends, Long id)
	{
		for (DailyUserSpend dailyUserSpend : dailyUserSpends)
		{
			if (dailyUserSpend.getId().equals(id))
			{
				return dailyUserSpend;
			}
		}
		return null;
	}

	@Test
	public void testGetDailyUserSpend()
	{

		// Statement 41000 holds one summary with one daily row whose id is 29000; the second case
		// looks for an id that is not there.
		AccountStatement accountStatement = accountStatementDAO.find(new Long(41000));

		assertNotNull(accountStatement);
		assertNotNull(accountStatement.getUserSpendSummary());
		assertEquals(1, accountStatement.getUserSpendSummary().size());

		// testcase 1
		UserSpendSummary userSpendSummary = accountStatement.getUserSpendSummary().get(0);
		assertEquals("Expecting an UserSpendSummary with id 41000", "41000", userSpendSummary.getId().toString());
		assertNotNull(userSpendSummary.getDailyUserSpend());
		assertEquals("one DailyUserSpend object is expected", 1, userSpendSummary.getDailyUserSpend().size());
		List<DailyUserSpend> dailyUserSpends = userSpendSummary.getDailyUserSpend();
		DailyUserSpend dailyUserSpend = getDailyUserSpendFromList(dailyUserSpends, 29000L);
		assertNotNull("daily user spend not found", dailyUserSpend);
		// BigDecimal.equals compares scale as well as value, so new BigDecimal(100) with scale 0
		// would not equal a stored 100.0000; setScale(4) makes the expected value 100.0000 to
		// match the loaded amounts.
		assertEquals(new BigDecimal(100).setScale(4), dailyUserSpend.getSpendToMonth());
		assertEquals(new BigDecimal(30).setScale(4), dailyUserSpend.getSpendToday());

		// testcase 2
		dailyUserSpend = getDailyUserSpendFromList(dailyUserSpends, 29001L);
		// Id 29001 is not in the single-row list, so the helper runs through it and returns null.
		assertNull("Incorrect dailyUserSpend is fetched", dailyUserSpend);

	}

	@Test
	public void testCreateDailyUserSpend()
	{
		// Adds a second daily row of 60.60 to summary 41000 and expects the row to be saved
		// through the statement and the summary's month total to grow by the same amount.
		AccountStatement accountStatement = accountStatementDAO.find(new Long(41000));

		assertNotNull(accountStatement);
		assertNotNull(accountStatement.getUserSpendSummary());
		assertEquals(1, accountStatement.getUserSpendSummary().size());

		UserSpendSummary userSpendSummary = accountStatement.getUserSpendSummary().get(0);
		BigDecimal userSummarySpendToMonth = userSpendSummary.getSpendToMonth();
		// The string constructor keeps the exact decimal 60.60 with scale 2, which a double
		// argument would not.
		BigDecimal dailySpendAmount = new BigDecimal("60.60");
		// Expected month total after the new row: for example, a month total of 100.0000 plus
		// 60.60 gives 160.6000.
		BigDecimal userSpendSummarySpendToMonthNew = userSummarySpendToMonth.add(dailySpendAmount);

		assertEquals("Expecting an UserSpendSummary with id 41000", "41000", userSpendSummary.getId().toString());
		assertNotNull(userSpendSummary.getDailyUserSpend());
		assertEquals("one DailyUserSpend object is expected", 1, userSpendSummary.getDailyUserSpend().size());
		// The new row is never added to a list here; the reload below expects two rows, so the
		// DailyUserSpend constructor must link itself into the summary.
		DailyUserSpend dailyUserSpend = new DailyUserSpend(userSpendSummary, new Date(), dailySpendAmount,
				dailySpendAmount);

		// save account statement along with DailyUserSpend object
		accountStatement = accountStatementDAO.save(accountStatement);

		// now reload the accountstatement 
		AccountStatement dbAccountStatement = accountStatementDAO.find(accountStatement.getId());
		assertNotNull(dbAccountStatement);
		assertNotNull(dbAccountStatement.getUserSpendSummary());
		assertEquals(1, dbAccountStatement.getUserSpendSummary().size());

		// now access and match the dailyUserSpend objects
		UserSpendSummary dbUserSpendSummary = dbAccountStatement.getUserSpendSummary().get(0);
		assertEquals("Expecting an UserSpendSummary with id 41000", "41000", dbUserSpendSummary.getId().toString());

		// check with the updated values 
		assertEquals(userSpendSummary.getSpendToMonth(), userSpendSummarySpendToMonthNew);
		assertNotNull(dbUserSpendSummary.getDailyUserSpend());
		assertEquals("two DailyUserSpend objects are expected", 2, dbUserSpendSummary.getDailyUserSpend().size());
		List<DailyUserSpend> dbDailyUserSpendList = dbUserSpendSummary.getDailyUserSpend();

		// check whether the newly added DailyUserSpend object exists
		assertTrue(dbDailyUserSpendList.contains(dailyUserSpend));

		// Index 1 assumes the new row is ordered after the existing row in the reloaded list.
		DailyUserSpend dbDailyUserSpend = dbDailyUserSpendList.get(1);

		assertEquals(dailySpendAmount, dbDailyUserSpend.getSpendToday());
		// The daily row's month total is expected to equal its summary's month total after the
		// save.
		assertEquals(dbUserSpendSummary.getSpendToMonth(), dbDailyUserSpend.getSpendToMonth());
		assertEquals(dbUserSpendSummary.getId(), dbDailyUserSpend.getUserSpendSummary().getId());
		assertNotNull(dbDailyUserSpend.getId());

	}

	@Test
	public void testCreateUserSpendSummary() throws Exception
	{
		// Adds a summary for the tenant owner to statement 41000, saves through the statement and
		// checks that the new summary comes back linked to both the statement and the owner.
		AccountStatement statement = accountStatementDAO.find(new Long(41000));

		UserSpendSummary userSpendSummary = new UserSpendSummary(statement, statement.getTenant().getOwner());
		statement.getUserSpendSummary().add(userSpendSummary);
		accountStatementDAO.save(statement);

		// reload
		AccountStatement retStatement = accountStatementDAO.find(statement.getId());

		assertEquals(retStatement, statement);
		assertEquals(3, retStatement.getUserSpendSummary().size());
		// Reads the summary at index 1, which the test takes to be the one for the owner added
		// above.
		UserSpendSummary dbUserSpendSummary = retStatement.getUserSpendSummary().get(1);
		assertNotNull(dbUserSpendSummary.getAccountStatement());
		assertEquals(statement, dbUserSpendSummary.getAccountStatement());
		assertNotNull(dbUserSpendSummary.getUser());
		assertEquals(statement.getTenant().getOwner(), dbUserSpendSummary.getUser());
		assertNotNull(dbUserSpendSummary.getSpendToMonth());
		// A new summary is expected to start at zero; the comparison uses equals, so scale matters
		// as well as value.
		assertEquals(BigDecimal.ZERO, dbUserSpendSummary.getSpendToMonth());
		assertNotNull(dbUserSpendSummary.getId());
	}
	

	@Test
	public void testGetSalesDebitLedgerRecord()
	{
		// Statement 41000 has one debit ledger record, with id 41000, and no credit records, so
		// the credit list must come back empty, not null.
		AccountStatement statement = accountStatementDAO.find(new Long(41000));

	

		assertNotNull(statement.getSalesLedgerDebitRecords());
		assertEquals(1, statement.getSalesLedgerDebitRecords().size());
		assertEquals(new Long(41000), statement.getSalesLedgerDebitRecords().get(0).getId());

		assertEquals(0, statement.getSalesLedgerCreditRecords().size());

	}

	@Test
	public void testGetSalesCreditLedgerRecord()
	{
		// Statement 41001 holds three ledger records, one debit and two credits, so the debit and
		// credit lists split the full list between them here.
		AccountStatement statement = accountStatementDAO.find(new Long(41001));

	
		assertNotNull(statement);

		assertEquals(3, statement.getSalesLedgerRecords().size());
		assertEquals(1, statement.getSalesLedgerDebitRecords().size());

		assertEquals(2, statement.getSalesLedgerCreditRecords().size());

		// The first credit record is expected to be the one with id 100, so the credit list keeps
		// a stable order.
		assertEquals(new Long(100), statement.getSalesLedgerCreditRecords().get(0).getId());

	}

	@Test
	public void testCreateSalesLedgerCreditRecord()
	{
		// Posts a credit of 100 to statement 41000, which has one ledger record, and checks that
		// the credits total, final charges and running balance all move by that amount.
		AccountStatement statement = accountStatementDAO.find(new Long(41000));

		BigDecimal crediAmount = new BigDecimal(100);

		// A credit adds to the statement's credits total.
		BigDecimal creditsAfterCredit = crediAmount.add(statement.getCredits());
		// A credit lowers final charges by its amount: for example, 400 before gives 300 after.
		BigDecimal finalAmountAfterCredit = statement.getFinalCharges().subtract(crediAmount);
		// The running balance moves the other way from charges: a credit of 100 turns an existing
		// balance of -250 into -150.
		BigDecimal balanceAmount = statement.getSalesLedgerRecords().get(0).getBalanceAmount().add(crediAmount);
		String memo = "Test Add Credit";
		// The record is not added to any list here; the constructor links it to the statement, and
		// the save below persists it.
		SalesLedgerCreditRecord creditRecord = new SalesLedgerCreditRecord(crediAmount, statement,
				SalesLedgerRecord.Type.SERVICE_CREDIT, memo, null); // Record will be added to statement

		statement = accountStatementDAO.save(statement);

		// The credit record gets an id from saving the statement alone, so the save cascades to
		// the ledger records.
		assertNotNull(creditRecord.getId());

		// Reload
		AccountStatement retStatement = accountStatementDAO.find(statement.getId());

		assertEquals(statement, retStatement);
		assertEquals(2, retStatement.getSalesLedgerRecords().size());

		// Index 1 is the new record, placed after the one record that already existed.
		SalesLedgerRecord salesLedgerRecord = retStatement.getSalesLedgerRecords().get(1);
		assertEquals(crediAmount, salesLedgerRecord.getTransactionAmount());
		assertEquals(SalesLedgerRecord.Type.SERVICE_CREDIT, salesLedgerRecord.getType());
		assertEquals(memo, salesLedgerRecord.getMemo());
		assertEquals(balanceAmount, salesLedgerRecord.getBalanceAmount());

		assertEquals(creditsAfterCredit, retStatement.getCredits());
		assertEquals(finalAmountAfterCredit, retStatement.getFinalCharges());

	}

	@Test
	public void testCreateSalesLedgerInvoiceRecord()
	{
		// Debits a Subscription invoice of 100 against statement 41000 and expects the
		// subscription and final charges to rise by 100 and the running balance to fall by 100.
		AccountStatement statement = accountStatementDAO.find(new Long(41000));

		BigDecimal debitAmount = new BigDecimal(100);

		Invoice invoice = new Invoice();
		invoice.setAmount(debitAmount);
		invoice.setRawAmount(debitAmount);
		invoice.setType(Invoice.Type.Subscription);
		invoice.setInvoiceHandle("sdf");
		invoice.setTenant(statement.getTenant());

		// The invoice type is Subscription, so the debit is expected to be counted in the
		// subscription charges.
		BigDecimal chargesAfterDebit = debitAmount.add(statement.getSubscriptionCharges());
		BigDecimal finalAmountAfterDebit = statement.getFinalCharges().add(debitAmount);
		// A debit lowers the running balance: a previous balance of -250 becomes -350.
		BigDecimal balanceAmount = statement.getSalesLedgerRecords().get(0).getBalanceAmount().subtract(debitAmount);

		SalesLedgerDebitRecord invoiceRecord = new SalesLedgerDebitRecord(statement, invoice, "Test Debit"); // Record will be added to statement

		// Before the save, the new invoice and its ledger record both report id 0 rather than
		// null.
		assertEquals(new Long(0), invoice.getId());
		assertEquals(new Long(0), invoiceRecord.getId());

		statement = accountStatementDAO.save(statement);

		// Reload
		AccountStatement retStatement = accountStatementDAO.find(statement.getId());

		assertEquals(statement, retStatement);
		assertEquals(2, retStatement.getSalesLedgerRecords().size());

		assertEquals(chargesAfterDebit, retStatement.getSubscriptionCharges());
		assertEquals(finalAmountAfterDebit, retStatement.getFinalCharges());

		assertEquals(balanceAmount, retStatement.getSalesLedgerRecords().get(1).getBalanceAmount());
		// The new ledger record must keep a link to the invoice it was built from after the
		// reload.
		assertNotNull(retStatement.getSalesLedgerRecords().get(1).getInvoice());

	}

	@Test
	public void testCreateFirstSalesLedgerRecord()
	{
		// Statement 41002 has no ledger records yet, so there is no previous balance to build on
		// and the first record's balance is derived from the balance forward amount.
		AccountStatement statement = accountStatementDAO.find(new Long(41002));

		assertNotNull(statement);
		assertEquals(0, statement.getSalesLedgerRecords().size());

		BigDecimal crediAmount = new BigDecimal(100);

		BigDecimal creditsAfterCredit = crediAmount.add(statement.getCredits());

		BigDecimal finalAmountAfterCredit = statement.getFinalCharges().subtract(crediAmount);
		// Starting balance is the negated balance forward: a forward amount of 300 starts at -300,
		// and the credit of 100 leaves -200.
		BigDecimal balanceAmount = statement.getBalanceForwardAmount().negate().add(crediAmount);

		SalesLedgerCreditRecord creditRecord = new SalesLedgerCreditRecord(crediAmount, statement,
				SalesLedgerRecord.Type.SERVICE_CREDIT, "Test Add Credit", null); // Record will be added to statement

		statement = accountStatementDAO.save(statement);

		assertNotNull(creditRecord.getId());

		// Reload
		AccountStatement retStatement = accountStatementDAO.find(statement.getId());

		assertEquals(statement, retStatement);
		assertEquals(1, retStatement.getSalesLedgerRecords().size());

		assertEquals(creditsAfterCredit, retStatement.getCredits());
		assertEquals(finalAmountAfterCredit, retStatement.getFinalCharges());
		assertEquals(balanceAmount, retStatement.getSalesLedgerRecords().get(0).getBalanceAmount());

	}

	@Test
	public void testGetAccountStatementDebitNote()
	{

		// The first page of size one for tenant 20 is statement 41002, as testGetAccountStatement
		// shows, so the debit note is added to that statement.
		com.vmops.model.Tenant tenant = tenantDAO.find(Long.valueOf(20));
		java.util.List<AccountStatement> accountStatements = accountStatementDAO.getAccountStatements(tenant,
				null, 1, 1, null, null, null);
		assertEquals(1, accountStatements.size());


		
		AccountStatement accountStatement = accountStatements.get(0);
		Invoice debitInvoice = new Invoice(tenant.getOwner(), accountStatement, Invoice.Type.DebitNote, "176");
		debitInvoice.setAmount(new BigDecimal(50));
		// The DebitNote invoice is added to the statement, which is then saved; the reload expects
		// getDebitNotes to hold exactly this one invoice.
		accountStatement.addInvoice(debitInvoice);
		accountStatementDAO.save(accountStatement);

		// Reload
		accountStatements = accountStatementDAO.getAccountStatements(tenant, null, 1, 1, null, null, null);
		AccountStatement newAccountStatement = accountStatements.get(0);
		assertEquals(1, newAccountStatement.getDebitNotes().size());
		
	}
	
	@Test
	public void testGetAccountStatement()
	{
		// In these calls the third and fourth arguments behave like a one-based page number and a
		// page size: (1, 1) gives one statement, (1, 2) gives two and (null, null) gives all
		// three.
		com.vmops.model.Tenant tenant = tenantDAO.find(Long.valueOf(20));

		java.util.List<AccountStatement> accountStatements = accountStatementDAO.getAccountStatements(tenant,
				null, 1, 1, null, null, null);
		assertEquals(1, accountStatements.size());
		// Results for tenant 20 come back in the order 41002, 41001, 41000, so the first page
		// holds 41002.
		assertTrue(accountStatements.get(0).equals(accountStatementDAO.find(Long.valueOf(41002))));

		accountStatements = accountStatementDAO.getAccountStatements(tenant, null, 1, 2, null, null, null);
		assertEquals(2, accountStatements.size());
		assertTrue(accountStatements.get(0).equals(accountStatementDAO.find(Long.valueOf(41002))));
		assertTrue(accountStatements.get(1).equals(accountStatementDAO.find(Long.valueOf(41001))));

		accountStatements = accountStatementDAO.getAccountStatements(tenant, null, null, null, null, null, null);
		assertEquals(3, accountStatements.size());
		assertTrue(accountStatements.get(0).equals(accountStatementDAO.find(Long.valueOf(41002))));
		assertTrue(accountStatements.get(1).equals(accountStatementDAO.find(Long.valueOf(41001))));
		assertTrue(accountStatements.get(2).equals(accountStatementDAO.find(Long.valueOf(41000))));

		// Tenant 3 has a single statement, which checks that the query is limited to the tenant
		// given.
		accountStatements = accountStatementDAO.getAccountStatements(tenantDAO.find(Long.valueOf(3)), null,
				null, null, null, null, null);
		assertEquals(1, accountStatements.size());

		// The second argument filters by state: POSTED returns 41001 and 41000, and PROVISIONAL
		// below returns only 41002.
		accountStatements = accountStatementDAO
				.getAccountStatements(tenantDAO.find(Long.valueOf(20)), AccountStatement.State.POSTED, null,
						null, null, null, null);
		assertEquals(2, accountStatements.size());
		assertTrue(accountStatements.get(0).equals(accountStatementDAO.find(Long.valueOf(41001))));
		assertTrue(accountStatements.get(1).equals(accountStatementDAO.find(Long.valueOf(41000))));

		accountStatements = accountStatementDAO
				.getAccountStatements(tenantDAO.find(Long.valueOf(20)), AccountStatement.State.PROVISIONAL,
						null, null, null, null, null);
		assertEquals(1, accountStatements.size());
		assertTrue(accountStatements.get(0).equals(accountStatementDAO.find(Long.valueOf(41002))));

		// With POSTED and false as the fifth argument only 41000 remains, so the false flag
		// excludes 41001.
		accountStatements = accountStatementDAO.getAccountStatements(
				tenantDAO.find(Long.valueOf(20)), AccountStatement.State.POSTED,
				null, null, new Boolean(false), null, null);
		assertEquals(1, accountStatements.size());
		assertTrue(accountStatements.get(0).equals(accountStatementDAO.find(Long.valueOf(41000))));

		// The false flag alone keeps 41002 and 41000 and drops 41001, the same row it dropped
		// together with POSTED.
		accountStatements = accountStatementDAO
				.getAccountStatements(tenantDAO.find(Long.valueOf(20)), null,
						null, null, new Boolean(false), null, null);
		assertEquals(2, accountStatements.size());
		assertTrue(accountStatements.get(0).equals(accountStatementDAO.find(Long.valueOf(41002))));
		assertTrue(accountStatements.get(1).equals(accountStatementDAO.find(Long.valueOf(41000))));
		// With two results, the last index is 1, so this checks the same row as the line above.
		assertTrue(accountStatements.get(accountStatements.size() - 1).equals(
				accountStatementDAO.find(Long.valueOf(41000))));

	}

	@Test
	public void testCreateDailyAccountSpend() throws Exception
	{
		// Adds a second daily account spend row to statement 41000 and expects the reload to
		// return it linked to the statement with the same date and time.
		AccountStatement statement = accountStatementDAO.find(new Long(41000));

		Calendar cal = Calendar.getInstance();
		// Calendar.set with year, month and day keeps the hour, minute, second and millisecond of
		// the current time, so the stored date carries that time of day too.
		cal.set(2012, Calendar.DECEMBER, 2);
		// The result is discarded; the reload expecting two rows means the constructor must add
		// the row to the statement.
		new DailyAccountSpend(statement, cal.getTime());

		accountStatementDAO.save(statement);

		// reload
		AccountStatement retStatement = accountStatementDAO.find(statement.getId());

		assertEquals(retStatement, statement);
		assertEquals(2, retStatement.getDailyAccountSpend().size());
		DailyAccountSpend dailyAccountSpend2 = retStatement.getDailyAccountSpend().get(1);
		assertNotNull(dailyAccountSpend2.getId());
		assertNotNull(dailyAccountSpend2.getAccountStatement());
		assertEquals(statement, dailyAccountSpend2.getAccountStatement());
		assertNotNull(retStatement.getDailyAccountSpend().get(1).getDate());
		// Date.equals compares exact milliseconds, so the reloaded date must keep the full time
		// that was set, not just the day.
		assertEquals(cal.getTime(), dailyAccountSpend2.getDate());
	}

	@Test
	public void testGetDailyAccountSpend() throws Exception
	{
		// Statement 41000 holds one daily account spend row, id 41000, with a month total of 100.
		AccountStatement statement = accountStatementDAO.find(new Long(41000));

		assertNotNull(statement);
		assertNotNull(statement.getDailyAccountSpend());
		assertEquals(1, statement.getDailyAccountSpend().size());

		DailyAccountSpend dailyAccountSpend = statement.getDailyAccountSpend().get(0);
		assertEquals(new Long(41000), dailyAccountSpend.getId());
		// Comparing as doubles ignores BigDecimal scale: 100.0000 and 100 are not equal under
		// BigDecimal.equals, but both give 100.0.
		assertEquals(Double.valueOf(100.0), Double.valueOf(dailyAccountSpend.getSpendToMonth()
				.doubleValue()));

	}

	/**
	 * Passes only if an IllegalArgumentException escapes the method, here from getAccountSpend
	 * given a date before the range it accepts for statement 41000.
	 */
	@Test
	@ExpectedException(IllegalArgumentException.class)
	public void testGetDailyAccountSpendForDateInvalidBefore() throws Exception
	{
		AccountStatement statement = accountStatementDAO.find(new Long(41000));

		Calendar cal = Calendar.getInstance();
		cal.set(2010, Calendar.DECEMBER, 1);
		// The exception is expected from getAccountSpend, so assertNotNull is never reached when
		// the test passes.
		assertNotNull(statement.getAccountSpend(cal.getTime()));
	}

	@Test
	@ExpectedException(IllegalArgumentException.class)
	public void testGetDailyAccountSpendForDateInvalidAfter() throws Exception
	{
		// Same check as the test above, with a date after the range getAccountSpend accepts for
		// this statement.
		AccountStatement statement = accountStatementDAO.find(new Long(41000));

		Calendar cal = Calendar.getInstance();
		cal.set(2013, Calendar.JANUARY, 1);
		assertNotNull(statement.getAccountSpend(cal.getTime()));
	}

	@Test
	public void testGetDailyAccountSpendForDate() throws Exception
	{
		// Looks up the only daily account spend row of statement 41000 by a time on its day and
		// expects row 41000 back.
		AccountStatement statement = accountStatementDAO.find(new Long(41000));

		assertNotNull(statement);
		assertNotNull(statement.getDailyAccountSpend());
		assertEquals(1, statement.getDailyAccountSpend().size());

		Calendar cal = Calendar.getInstance();
		// clear resets every field, so the instant depends only on the values set next and the
		// default time zone, not on the current time.
		cal.clear();
		cal.set(2012, Calendar.DECEMBER, 1, 10, 0, 0);
		cal.set(Calendar.MILLISECOND, 0);

		// A date inside the accepted range on the day of the stored row returns that row.
		DailyAccountSpend dailyAccountSpend = statement.getAccountSpend(cal.getTime());
		assertNotNull(dailyAccountSpend);
		assertEquals(new Long(41000), dailyAccountSpend.getId());

	}

	@Test
	public void testGetDailyAccountSpendForDateWithNoRecord() throws Exception
	{
		// Another day inside the accepted range but with no stored row returns null rather than
		// throwing as the out-of-range tests do.
		AccountStatement statement = accountStatementDAO.find(new Long(41000));

		assertNotNull(statement);
		assertNotNull(statement.getDailyAccountSpend());
		assertEquals(1, statement.getDailyAccountSpend().size());

		Calendar cal = Calendar.getInstance();
		cal.clear();
		cal.set(2012, Calendar.DECEMBER, 2, 10, 0, 0);
		cal.set(Calendar.MILLISECOND, 0);

		DailyAccountSpend dailyAccountSpend = statement.getAccountSpend(cal.getTime());
		assertNull(dailyAccountSpend);
	}

	@Test
	public void testCreateSalesLedgerDebitRecordWithSubscriptionInvoice()
	{
		// Debits a Subscription invoice of 500 against statement 41000 and expects the
		// subscription and final charges to rise by 500 while renewal charges stay the same.
		AccountStatement statement = accountStatementDAO.find(new Long(41000));

		BigDecimal invoiceAmount = new BigDecimal(500);

		BigDecimal chargesAfterDebit = invoiceAmount.add(statement.getSubscriptionCharges());
		BigDecimal renewalChargesAfterDebit = statement.getRenewalCharges();
		BigDecimal finalAmountAfterDebit = statement.getFinalCharges().add(invoiceAmount);
		// A debit of 500 lowers the running balance: a previous balance of -250 becomes -750.
		BigDecimal balanceAmount = statement.getSalesLedgerRecords().get(0).getBalanceAmount()
				.subtract(invoiceAmount);

		Invoice invoice = new Invoice();
		invoice.setAccountStatement(statement);
		invoice.setAmount(invoiceAmount);
		invoice.setRawAmount(invoiceAmount);
		invoice.setType(Invoice.Type.Subscription);

		// The resulting ledger record is expected to have type INVOICE after the reload.
		SalesLedgerDebitRecord SLDR = new SalesLedgerDebitRecord(statement, invoice, "Test Debit"); // Record will be added to statement

		statement = accountStatementDAO.save(statement);

		assertNotNull(SLDR.getId());

		// Reload
		AccountStatement retStatement = accountStatementDAO.find(statement.getId());

		assertEquals(statement, retStatement);
		assertEquals(2, retStatement.getSalesLedgerRecords().size());

		assertEquals(renewalChargesAfterDebit, retStatement.getRenewalCharges());
		assertEquals(chargesAfterDebit, retStatement.getSubscriptionCharges());
		assertEquals(finalAmountAfterDebit, retStatement.getFinalCharges());

		assertEquals(balanceAmount, retStatement.getSalesLedgerRecords().get(1).getBalanceAmount());
		assertEquals(SalesLedgerRecord.Type.INVOICE, retStatement.getSalesLedgerRecords().get(1)
				.getType());

	}

	@Test
	public void testCreateSalesLedgerDebitRecordWithCloseoutInvoice()
	{
		// Debits a posted CloseOut invoice of 500 and expects utility charges and final charges to
		// rise by 500 while subscription and renewal charges stay the same.
		AccountStatement statement = accountStatementDAO.find(new Long(41000));

		BigDecimal invoiceAmount = new BigDecimal(500);
		BigDecimal subscriptionChargesAfterDebit = statement.getSubscriptionCharges();
		BigDecimal utilityChargesAfterDebit = statement.getUtilityCharges();
		BigDecimal renewalChargesAfterDebit = statement.getRenewalCharges();
		BigDecimal finalAmountAfterDebit = statement.getFinalCharges();
		BigDecimal balanceAmount = statement.getSalesLedgerRecords().get(0).getBalanceAmount()
				.subtract(invoiceAmount);

		Invoice invoice = new Invoice();
		invoice.setState(Invoice.InvoiceState.Posted);
		invoice.setAccountStatement(statement);
		invoice.setAmount(invoiceAmount);
		invoice.setRawAmount(invoiceAmount);
		invoice.setType(Invoice.Type.CloseOut);
		// The invoice is added to the statement before the debit record is built from it.
		statement.addInvoice(invoice);

		// The expected totals are raised here, after the snapshot above, so only utility and final
		// charges take the 500.
		utilityChargesAfterDebit = utilityChargesAfterDebit.add(invoiceAmount);
		finalAmountAfterDebit = finalAmountAfterDebit.add(invoiceAmount);

		SalesLedgerDebitRecord SLDR = new SalesLedgerDebitRecord(statement, invoice, "Test Debit"); // Record will be added to statement

		statement = accountStatementDAO.save(statement);

		assertNotNull(SLDR.getId());

		// Reload
		AccountStatement retStatement = accountStatementDAO.find(statement.getId());

		assertEquals(statement, retStatement);
		assertEquals(2, retStatement.getSalesLedgerRecords().size());

		assertEquals(renewalChargesAfterDebit, retStatement.getRenewalCharges());
		assertEquals(finalAmountAfterDebit, retStatement.getFinalCharges());

		assertEquals(balanceAmount, retStatement.getSalesLedgerRecords().get(1).getBalanceAmount());
		assertEquals(SalesLedgerRecord.Type.INVOICE, retStatement.getSalesLedgerRecords().get(1)
				.getType());
		assertEquals(subscriptionChargesAfterDebit, retStatement.getSubscriptionCharges());
		assertEquals(utilityChargesAfterDebit, retStatement.getUtilityCharges());
	}

	@Test
	public void testCreateFirstSalesLedgerDebitRecordInStatement()
	{
		// Debits 500 as the first ledger record of statement 41002, so the balance starts from the
		// balance forward amount instead of from an earlier record.
		AccountStatement statement = accountStatementDAO.find(new Long(41002));

		BigDecimal invoiceAmount = new BigDecimal(500);

		BigDecimal chargesAfterDebit = invoiceAmount.add(statement.getSubscriptionCharges());
		BigDecimal renewalChargesAfterDebit = statement.getRenewalCharges();
		BigDecimal finalAmountAfterDebit = statement.getFinalCharges().add(invoiceAmount);
		// Balance is the negated sum of the forward amount and the debit: a forward amount of 300
		// gives -(300 + 500) = -800.
		BigDecimal balanceAmount = statement.getBalanceForwardAmount().add(invoiceAmount).negate();

		Invoice invoice = new Invoice();
		invoice.setAccountStatement(statement);
		invoice.setAmount(invoiceAmount);
		invoice.setRawAmount(invoiceAmount);
		invoice.setType(Invoice.Type.Subscription);

		SalesLedgerDebitRecord SLDR = new SalesLedgerDebitRecord(statement, invoice, "Test Debit"); // Record will be added to statement

		statement = accountStatementDAO.save(statement);

		assertNotNull(SLDR.getId());

		// Reload
		AccountStatement retStatement = accountStatementDAO.find(statement.getId());

		assertEquals(statement, retStatement);
		assertEquals(1, retStatement.getSalesLedgerRecords().size());

		assertEquals(renewalChargesAfterDebit, retStatement.getRenewalCharges());
		assertEquals(chargesAfterDebit, retStatement.getSubscriptionCharges());
		assertEquals(finalAmountAfterDebit, retStatement.getFinalCharges());

		assertEquals(balanceAmount, retStatement.getSalesLedgerRecords().get(0).getBalanceAmount());
		assertEquals(SalesLedgerRecord.Type.INVOICE, retStatement.getSalesLedgerRecords().get(0)
				.getType());

	}

	@Test
	public void testGetProvisionalStatementsBefore()
	{
		// Every cutoff in this test is built at midnight UTC with Joda DateTime, so the results do
		// not depend on the JVM's default time zone.
		com.vmops.model.Tenant tenant = tenantDAO.find(Long.valueOf(20));
		java.util.List<AccountStatement> provisionalStatements = accountStatementDAO
				.getProvisionalStatementsBefore(new DateTime(2050, 3, 1, 0, 0, 0, 0, DateTimeZone.UTC)
						.toDate(), tenant);
		assertNotNull("provisional statements can not be null", provisionalStatements);
		assertEquals("Expecting exactly one provisional statement", 1, provisionalStatements.size());
		assertEquals("Expecting a provisional statement with id 41002 for tenant id 20", "41002",
				provisionalStatements.get(0).getId().toString());
		assertEquals("Expecting tenant: " + tenant.toString(), tenant, provisionalStatements.get(0)
				.getTenant());

		// TestCase-2
		tenant = tenantDAO.find(Long.valueOf(25));
		Date d13Jan2013 = new DateTime(2013, 1, 13, 0, 0, 0, 0, DateTimeZone.UTC).toDate();
		Date d15Jan2013 = new DateTime(2013, 1, 15, 0, 0, 0, 0, DateTimeZone.UTC).toDate();
		Date d16Jan2013 = new DateTime(2013, 1, 16, 0, 0, 0, 0, DateTimeZone.UTC).toDate();
		Date d17Jan2013 = new DateTime(2013, 1, 17, 0, 0, 0, 0, DateTimeZone.UTC).toDate();
		Date d31Jan2013 = new DateTime(2013, 1, 31, 0, 0, 0, 0, DateTimeZone.UTC).toDate();
		Date d1Feb2013 = new DateTime(2013, 2, 1, 0, 0, 0, 0, DateTimeZone.UTC).toDate();
		provisionalStatements = accountStatementDAO.getProvisionalStatementsBefore(d13Jan2013, tenant);
		assertNotNull("provisional statements can not be null", provisionalStatements);
		assertEquals("There shouldnt be any provisional statement", 0, provisionalStatements.size());

		// A cutoff exactly one day before the next call still returns nothing; the cutoff one day
		// later is the first to include 41004.
		provisionalStatements = accountStatementDAO.getProvisionalStatementsBefore(d15Jan2013, tenant);
		assertNotNull("provisional statements can not be null", provisionalStatements);
		assertEquals("There shouldnt be any provisional statement", 0, provisionalStatements.size());

		provisionalStatements = accountStatementDAO.getProvisionalStatementsBefore(d16Jan2013, tenant);
		assertNotNull("provisional statements can not be null", provisionalStatements);
		assertEquals("Expecting exactly one provisional statement", 1, provisionalStatements.size());
		assertEquals("Expecting a provisional statement with id 41004 for tenant id 25", "41004",
				provisionalStatements.get(0).getId().toString());
		assertEquals("Expecting tenant: " + tenant.toString(), tenant, provisionalStatements.get(0)
				.getTenant());

		provisionalStatements = accountStatementDAO.getProvisionalStatementsBefore(d17Jan2013, tenant);
		assertNotNull("provisional statements can not be null", provisionalStatements);
		assertEquals("Expecting exactly one provisional statement", 1, provisionalStatements.size());
		assertEquals("Expecting a provisional statement with id 41004 for tenant id 25", "41004",
				provisionalStatements.get(0).getId().toString());
		assertEquals("Expecting tenant: " + tenant.toString(), tenant, provisionalStatements.get(0)
				.getTenant());

		provisionalStatements = accountStatementDAO.getProvisionalStatementsBefore(d31Jan2013, tenant);
		assertNotNull("provisional statements can not be null", provisionalStatements);
		assertEquals("Expecting exactly one provisional statement", 1, provisionalStatements.size());
		assertEquals("Expecting a provisional statement with id 41004 for tenant id 25", "41004",
				provisionalStatements.get(0).getId().toString());
		assertEquals("Expecting tenant: " + tenant.toString(), tenant, provisionalStatements.get(0)
				.getTenant());

		provisionalStatements = accountStatementDAO.getProvisionalStatementsBefore(d1Feb2013, tenant);
		assertNotNull("provisional statements can not be null", provisionalStatements);
		// The last and latest cutoff is expected to include a second provisional statement for
		// tenant 25.
		assertEquals("Expecting three provisional statements", 2, provisionalStatements.size());
		assertEquals("Expecting tenant: " + tenant.toString(), tenant, provisionalStatements.get(0)
				.getTenant());
	}

	@Test
	public void testRemoveAllInvoices()
	{
		// Checks that removeAllInvoices marks every invoice of statement 41000's tenant as
		// removed, and that a later find shows the statement with no invoices or renewal invoices.
		AccountStatement statement = accountStatementDAO.find(new Long(41000));

		Tenant tenant = statement.getTenant();

		for (Invoice inv : statement.getInvoices())
		{
			assertEquals(tenant, inv.getTenant());
			// Before removal no invoice carries a removed mark.
			assertNull(inv.getRemoved());
		}

		// Removal is driven by the tenant, not by the statement, so the tenant's invoices on any
		// statement are affected; the statement is saved afterwards.
		accountStatementDAO.removeAllInvoices(statement.getTenant());
		accountStatementDAO.save(statement);

		AccountStatement reloadedStmt = accountStatementDAO.find(new Long(41000));
		assertEquals(statement, reloadedStmt);
		assertNotNull(reloadedStmt.getInvoices());

		for (Invoice inv : reloadedStmt.getInvoices())
		{
			assertEquals(tenant, inv.getTenant());
			// Any invoice still held by the first reload must now carry a removed mark.
			assertNotNull(inv.getRemoved());
		}

		reloadedStmt = accountStatementDAO.find(new Long(41000));

		Set<Invoice> invoicesSet = reloadedStmt.getInvoices();
		// The second find is expected to expose no invoices and no renewal invoices for the
		// statement.
		assertEquals(0, invoicesSet.size());
		java.util.Set<Invoice> invoicesList = reloadedStmt.getRenewalInvoices();
		assertEquals(0, invoicesList.size());
	}

	@Test
	public void testFindByparam()
	{
		// Looks a statement up by its uuid and expects statement 41002 of tenant 20 back, with the
		// uuid unchanged.
		AccountStatement accountStatement = accountStatementDAO
				.findByParam("6d30f94b-a715-4bbf-915a-eb4145b3cbdc");
		assertNotNull(accountStatement);
		assertEquals(new Long(41002), accountStatement.getId());
		assertEquals("6d30f94b-a715-4bbf-915a-eb4145b3cbdc", accountStatement.getUuid());

		Tenant tenant = tenantDAO.find(Long.valueOf(20));
		assertEquals(tenant, accountStatement.getTenant());
	}

	@Test
	public void testPostInvoiceWithExcessAmount()
	{

		// Statement 41006 is expected to hold an excess amount; across the three tests final
		// charges end at the invoice amount minus 1000, so 500 gives -500, 1000 gives 0 and 1200
		// gives 200.
		AccountStatement accountStatement = accountStatementDAO.find(Long.valueOf(41006));
		assertNotNull(accountStatement);

		Invoice invoice = new Invoice(accountStatement.getTenant(), accountStatement.getTenant().getOwner(),
				accountStatement, accountStatement.getBillingPeriodStartDate(),
				accountStatement.getBillingPeriodEndDate(), Invoice.Type.Renewal, "100000000");
		invoice.setAmount(new BigDecimal(500));
		invoice.setAmountDue(new BigDecimal(500));
		invoice.setRawAmount(new BigDecimal(500));
		invoice.setSubTotal(new BigDecimal(500));
		invoice.setType(Invoice.Type.Renewal);
		// A Renewal invoice of 500 is added while still provisional, so the statement's due
		// invoices are not yet paid.
		accountStatement.addInvoice(invoice);
		accountStatementDAO.save(accountStatement);

		AccountStatement accountStatement2 = accountStatementDAO.find(accountStatement
				.getId());

		Iterator<Invoice> invoiceIterator = accountStatement2.getInvoices().iterator();
		// The first element of the reloaded invoice set must equal the new invoice, so the
		// statement is expected to hold this invoice first.
		Invoice provInvoice = invoiceIterator.next();
		assertEquals(invoice, provInvoice);

		// InvoiceState
		assertEquals(Invoice.InvoiceState.Provisional, provInvoice.getState());
		assertEquals(new BigDecimal(500), provInvoice.getAmount());
		assertEquals(new BigDecimal(500), provInvoice.getAmountDue());
		assertFalse(accountStatement2.getDueInvoicesPaid());
		assertEquals(Invoice.Type.Renewal, provInvoice.getType());

		// Post Invoice
		provInvoice.setState(Invoice.InvoiceState.Posted);
		// Building the debit record from the posted invoice links it to the statement; the save
		// below persists it as the statement's only ledger record.
		SalesLedgerDebitRecord debitRecord = new SalesLedgerDebitRecord(accountStatement2, provInvoice,
				"Testing");

		accountStatementDAO.save(accountStatement2);
		AccountStatement accountStatement3 = accountStatementDAO.find(accountStatement
				.getId());
		SalesLedgerRecord slr = accountStatement3.getSalesLedgerRecords().get(0);

		assertEquals(debitRecord, slr);
		assertNotNull(slr.getInvoice());

		Invoice invoice1 = slr.getInvoice();
		// The invoice read back through the ledger record is expected to report type Subscription.
		assertEquals(Invoice.Type.Subscription, invoice1.getType());
		assertEquals(new BigDecimal(500), invoice1.getAmount());
		// The whole 500 is covered by the excess of 1000, so nothing is left due on the invoice.
		assertEquals(BigDecimal.ZERO, invoice1.getAmountDue());
		assertEquals(Invoice.InvoiceState.Posted, invoice1.getState());

		// With nothing due, the statement reports its due invoices as paid.
		assertTrue(accountStatement3.getDueInvoicesPaid());
		// 500 minus the excess of 1000 leaves final charges of -500, compared at scale 4.
		assertEquals(new BigDecimal(-500).setScale(4), accountStatement3.getFinalCharges());
	}

	@Test
	public void testPostInvoiceWithExcessAmountEqualToInvoiceAmount()
	{

		// Same steps with an invoice of 1000, exactly the size of the excess, so the amount due
		// and final charges both end at zero.
		AccountStatement accountStatement = accountStatementDAO.find(Long.valueOf(41006));
		assertNotNull(accountStatement);

		Invoice invoice = new Invoice(accountStatement.getTenant(), accountStatement.getTenant().getOwner(),
				accountStatement, accountStatement.getBillingPeriodStartDate(),
				accountStatement.getBillingPeriodEndDate(), Invoice.Type.Renewal, "100000000");
		invoice.setAmount(new BigDecimal(1000));
		invoice.setAmountDue(new BigDecimal(1000));
		invoice.setRawAmount(new BigDecimal(1000));
		invoice.setSubTotal(new BigDecimal(1000));
		invoice.setType(Invoice.Type.Renewal);
		accountStatement.addInvoice(invoice);
		accountStatementDAO.save(accountStatement);

		AccountStatement accountStatement2 = accountStatementDAO.find(accountStatement
				.getId());

		Iterator<Invoice> invoiceIterator = accountStatement2.getInvoices().iterator();
		Invoice provInvoice = invoiceIterator.next();
		assertEquals(invoice, provInvoice);

		// InvoiceState
		assertEquals(Invoice.InvoiceState.Provisional, provInvoice.getState());
		assertEquals(new BigDecimal(1000), provInvoice.getAmount());
		assertEquals(new BigDecimal(1000), provInvoice.getAmountDue());
		assertFalse(accountStatement2.getDueInvoicesPaid());
		assertEquals(Invoice.Type.Renewal, provInvoice.getType());

		// Post Invoice
		provInvoice.setState(Invoice.InvoiceState.Posted);
		SalesLedgerDebitRecord debitRecord = new SalesLedgerDebitRecord(accountStatement2, provInvoice,
				"Testing");

		accountStatementDAO.save(accountStatement2);
		AccountStatement accountStatement3 = accountStatementDAO.find(accountStatement
				.getId());
		SalesLedgerRecord slr = accountStatement3.getSalesLedgerRecords().get(0);

		assertEquals(debitRecord, slr);
		assertNotNull(slr.getInvoice());

		Invoice invoice1 = slr.getInvoice();
		assertEquals(Invoice.Type.Subscription, invoice1.getType());
		assertEquals(new BigDecimal(1000), invoice1.getAmount());
		assertEquals(BigDecimal.ZERO, invoice1.getAmountDue());
		assertEquals(Invoice.InvoiceState.Posted, invoice1.getState());

		assertTrue(accountStatement3.getDueInvoicesPaid());
		// 1000 minus the excess of 1000 gives zero; the expected value uses scale 4 to match the
		// stored amount under BigDecimal.equals.
		assertEquals(BigDecimal.ZERO.setScale(4), accountStatement3.getFinalCharges());
	}

	@Test
	public void testPostInvoiceWithExcessAmountLessThanInvoiceAmount()
	{

		// Same steps with an invoice of 1200, larger than the excess, so 200 stays due and the
		// statement is not marked paid.
		AccountStatement accountStatement = accountStatementDAO.find(Long.valueOf(41006));
		assertNotNull(accountStatement);

		Invoice invoice = new Invoice(accountStatement.getTenant(), accountStatement.getTenant().getOwner(),
				accountStatement, accountStatement.getBillingPeriodStartDate(),
				accountStatement.getBillingPeriodEndDate(), Invoice.Type.Renewal, "100000000");
		invoice.setAmount(new BigDecimal(1200));
		invoice.setAmountDue(new BigDecimal(1200));
		invoice.setRawAmount(new BigDecimal(1200));
		invoice.setSubTotal(new BigDecimal(1200));
		invoice.setType(Invoice.Type.Renewal);
		accountStatement.addInvoice(invoice);
		accountStatementDAO.save(accountStatement);

		AccountStatement accountStatement2 = accountStatementDAO.find(accountStatement
				.getId());

		Iterator<Invoice> invoiceIterator = accountStatement2.getInvoices().iterator();
		Invoice provInvoice = invoiceIterator.next();
		assertEquals(invoice, provInvoice);

		// InvoiceState
		assertEquals(Invoice.InvoiceState.Provisional, provInvoice.getState());
		assertEquals(new BigDecimal(1200), provInvoice.getAmount());
		assertEquals(new BigDecimal(1200), provInvoice.getAmountDue());
		assertFalse(accountStatement2.getDueInvoicesPaid());
		assertEquals(Invoice.Type.Renewal, provInvoice.getType());

		// Post Invoice
		provInvoice.setState(Invoice.InvoiceState.Posted);
		SalesLedgerDebitRecord debitRecord = new SalesLedgerDebitRecord(accountStatement2, provInvoice,
				"Testing");

		accountStatementDAO.save(accountStatement2);
		AccountStatement accountStatement3 = accountStatementDAO.find(accountStatement
				.getId());
		SalesLedgerRecord slr = accountStatement3.getSalesLedgerRecords().get(0);

		assertEquals(debitRecord, slr);
		assertNotNull(slr.getInvoice());

		Invoice invoice1 = slr.getInvoice();
		assertEquals(Invoice.Type.Subscription, invoice1.getType());
		assertEquals(new BigDecimal(1200), invoice1.getAmount());
		// 1200 minus the excess of 1000 leaves 200 due, compared at scale 4.
		assertEquals(new BigDecimal(200).setScale(4), invoice1.getAmountDue());
		assertEquals(Invoice.InvoiceState.Posted, invoice1.getState());

		// An amount still due keeps the statement's due invoices unpaid.
		assertFalse(accountStatement3.getDueInvoicesPaid());
		// Final charges equal the 200 left after the excess is applied.
		assertEquals(new BigDecimal(200).setScale(4), accountStatement3.getFinalCharges());
	}

}
