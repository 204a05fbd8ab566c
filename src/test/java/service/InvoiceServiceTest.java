/*
 * Exercises the invoice service against stored test data. Most tests load a subscription or
 * tenant, build an AccountStatement for a billing period around the current date, and call
 * generateSubscriptionInvoice, generateRenewalInvoices or cancelRenewalInvoice. They then check
 * the invoices added to the statement: their amounts, how items are split, their service dates,
 * and the subscription's new next renewal date. Some tests put an EasyMock mock in the service's
 * config field to force the billing period type and count config reads. Others pin the current
 * date through the mocked date-time service. after() undoes both after every test, so each test
 * starts from the autowired config and the real current time.
 */
package service;

import static org.easymock.EasyMock.createMock;
import static org.easymock.EasyMock.expect;
import static org.easymock.EasyMock.replay;
import static org.easymock.EasyMock.verify;

import com.vmops.internal.service.InvoiceService;
import com.vmops.internal.service.SubscriptionService;
import com.vmops.model.Channel;
import com.vmops.model.Configuration;
import com.vmops.model.Invoice;
import com.vmops.model.Invoice.Type;
import com.vmops.model.InvoiceItem;
import com.vmops.model.InvoiceItem.ChargeType;
import com.vmops.model.ProductBundle;
import com.vmops.model.Subscription;
import com.vmops.model.Tenant;
import com.vmops.model.billing.AccountStatement;
import com.vmops.persistence.ProductBundleDAO;
import com.vmops.persistence.SubscriptionDAO;
import com.vmops.persistence.billing.AccountStatementDAO;
import com.vmops.portal.config.Configuration.Names;
import com.vmops.service.ConfigurationService;
import com.vmops.service.billing.BillingAdminService;
import com.vmops.usage.model.BillingPeriodDates;
import com.vmops.utils.BillingUtils;
import com.vmops.utils.DateUtils;

import common.MockDateTimeServiceSetter;
import common.ServiceTestsBase;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import junit.framework.Assert;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.junit.After;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * Extends ServiceTestsBase, which supplies the config, tenantDAO, channelDAO, dateTimeService,
 * logger and unwrapProxy members used below but not declared here.
 */
public class InvoiceServiceTest extends ServiceTestsBase {

    /**
     * Service under test. Several tests overwrite its config field with a mock, and after() puts
     * the real one back.
     */
    @Autowired
    InvoiceService invoiceService;

    /**
     * Finds subscriptions by numeric id or string id, and lists those due for renewal in a given
     * period.
     */
    @Autowired
    SubscriptionService subscriptionService;

    @Autowired
    BillingAdminService billingAdminService;

    /**
     * Saves a statement before renewal generation, and reloads stored statements by id.
     */
    @Autowired
    AccountStatementDAO accountStatementDAO;

    /**
     * Sets the current date seen by the date-time service, so a test can fix "now" at a chosen
     * instant or move it forward by a day.
     */
    @Autowired
    private MockDateTimeServiceSetter mockDateTimeServiceSetter;

    /**
     * Used only by the fixed-date test, to store a new billing period type setting.
     */
    @Autowired
    private ConfigurationService configurationService;

    /**
     * Saves and reloads subscriptions that tests edit directly, so generation runs on the edited
     * renewal dates and bundles.
     */
    @Autowired
    private SubscriptionDAO subscriptionDAO;

    /**
     * Looks up the bundle swapped onto a subscription in the second missed-history test.
     */
    @Autowired
    private ProductBundleDAO productBundleDAO;

    /**
     * Runs after every test and resets the two pieces of shared state that tests change: the
     * mocked clock and the service's config field.
     */
    @After
    public void after() throws Exception {
        // The fixed-date model test and the twice-generation test move the clock. Resetting it to
        // real time keeps later tests in step with the service, because they compute expected
        // dates from new Date() and Calendar.getInstance().
        mockDateTimeServiceSetter.setCurrentDate(new Date());
        // Writes the inherited config back into the object returned by unwrapProxy, undoing any
        // mock a test injected. A default EasyMock mock left in place would fail on any call it
        // was not told to expect.
        ReflectionTestUtils.setField(unwrapProxy(invoiceService), "config", config);
    }

    /**
     * First-period invoice for subscription 23 over a ten-day statement, from today minus five to
     * the end of today plus four.
     */
    @Test
    public void testGetSubscriptionMonthlyInvoice() {
        Subscription subscription = subscriptionService.locateSubscriptionById(23L);

        // Truncated so it can be compared with the invoice's service start, which is expected to
        // be today rather than the statement start.
        Date today = DateUtils.truncate(new Date());
        Date fiveDaysBeforeToday = org.apache.commons.lang.time.DateUtils.addDays(today, -5);
        Date fourFromToday = org.apache.commons.lang.time.DateUtils.addDays(today,4);
        // Max time because the invoice and its recurring item are expected to end exactly at the
        // statement end.
        fourFromToday = DateUtils.setMaxTime(fourFromToday);   
        AccountStatement accountStatement = new AccountStatement(subscription.getTenant(), fiveDaysBeforeToday,
                fourFromToday);

        // The returned invoice is the subscription invoice. It starts today even though the
        // statement began five days earlier.
        Invoice invoice = invoiceService.generateSubscriptionInvoice(subscription, accountStatement);

        Assert.assertNotNull(invoice);
        Assert.assertEquals(Invoice.Type.Subscription, invoice.getType());
        Assert.assertEquals(Invoice.InvoiceState.Provisional, invoice.getState());
        // 350 is the sum of the two items checked below: a one-time 200 and a recurring 150. The
        // renewal test for the same subscription bills 300 for a full period. Today to today plus
        // 4 is 5 of the 10 statement days, so 300 × 5 / 10 = 150.
        Assert.assertEquals(350,invoice.getAmount().intValue());
        Assert.assertEquals(0, invoice.getTaxAmount().intValue());
        Assert.assertEquals(0, invoice.getDiscountAmount().intValue());
        Assert.assertEquals(subscription, invoice.getSubscription());
        Assert.assertEquals(fourFromToday, invoice.getServiceEndDate());
        Assert.assertEquals(today, invoice.getServiceStartDate());

        List<InvoiceItem> invoiceItems = invoice.getInvoiceItems();
        Assert.assertNotNull(invoiceItems);
        // Items come back in a fixed order: the one-time item first, then the recurring item.
        Assert.assertEquals(2, invoiceItems.size());
        InvoiceItem oneTime = invoiceItems.get(0);
        InvoiceItem proRated = invoiceItems.get(1);
        Assert.assertEquals(200,oneTime.getAmount().intValue());
        Assert.assertEquals(150,proRated.getAmount().intValue());
        // The one-time item starts and ends on the same truncated day.
        Assert.assertEquals(today, oneTime.getServiceStartDate());
        Assert.assertEquals(today, oneTime.getServiceEndDate());
        Assert.assertEquals(today, proRated.getServiceStartDate());
        Assert.assertEquals(fourFromToday, proRated.getServiceEndDate());
        // The next renewal date moves one statement length past the statement end. If the
        // inclusive count here is 10 days, that is today plus 14 at max time.
        Assert.assertEquals(org.apache.commons.lang.time.DateUtils.addDays(fourFromToday, DateUtils
                .getDaysBetweenDatesInclusive(fiveDaysBeforeToday, fourFromToday)), subscription.getNextRenewalDate());

    }

    /**
     * Same subscription with a thirty-day statement, from today minus 15 to today plus 14.
     * Generating the subscription invoice also adds a renewal invoice for the following period to
     * the statement.
     */
    @Test
    public void testGetRenewalMonthlyInvoice() {
        Subscription subscription = subscriptionService.locateSubscriptionById(23L);

        Date today = DateUtils.truncate(new Date());
        Date days15BeforeToday = org.apache.commons.lang.time.DateUtils.addDays(today, -15);
        // End of the statement at max time; the renewal period starts the day after it.
        Date days14FromToday = DateUtils.setMaxTime(org.apache.commons.lang.time.DateUtils.addDays(today, 14));
        // Max-time end of the next period. Today plus 15 through today plus 44 is 30 days, the
        // same length as the statement.
        Date days44fromToday = DateUtils.setMaxTime(org.apache.commons.lang.time.DateUtils.addDays(today, 44));
        // Truncated start of the next period, one day after the statement end.
        Date days15FromToday = DateUtils.truncate(org.apache.commons.lang.time.DateUtils.addDays(today, 15));
        AccountStatement accountStatement = new AccountStatement(subscription.getTenant(), days15BeforeToday,
                days14FromToday);

        Invoice invoice = null;

        // The return value is not used. The renewal invoice is found by scanning the statement's
        // invoice set for this subscription and the Renewal type.
        invoiceService.generateSubscriptionInvoice(subscription, accountStatement);
        for (Invoice inv : accountStatement.getInvoices()) {
            if (inv.getSubscription().equals(subscription) && inv.getType().equals(Type.Renewal)) {
                invoice = inv;
                break;
            }
        }

        Assert.assertNotNull(invoice);
        Assert.assertEquals(Invoice.Type.Renewal, invoice.getType());
        Assert.assertEquals(Invoice.InvoiceState.Provisional, invoice.getState());
        // The renewal invoice bills 300 for the whole next period.
        Assert.assertEquals(300,invoice.getAmount().intValue());
        Assert.assertEquals(0, invoice.getTaxAmount().intValue());
        Assert.assertEquals(0, invoice.getDiscountAmount().intValue());
        Assert.assertEquals(days15FromToday, invoice.getServiceStartDate());
        Assert.assertEquals(days44fromToday, invoice.getServiceEndDate());
        Assert.assertEquals(subscription, invoice.getSubscription());
        // After generation, the subscription's next renewal date is the end of the period just
        // invoiced.
        Assert.assertEquals(days44fromToday, subscription.getNextRenewalDate());
        // The statement's renewal charges equal this one invoice's amount, so no other renewal
        // invoice adds to them.
        Assert.assertEquals(invoice.getAmount(), accountStatement.getRenewalCharges());

        List<InvoiceItem> invoiceItems = invoice.getInvoiceItems();
        Assert.assertNotNull(invoiceItems);
        Assert.assertEquals(1, invoiceItems.size());
        InvoiceItem invoiceItem = invoiceItems.get(0);
        Assert.assertEquals(300,invoiceItem.getAmount().intValue());
        Assert.assertEquals(days15FromToday, invoiceItem.getServiceStartDate());
        Assert.assertEquals(days44fromToday, invoiceItem.getServiceEndDate());

    }

    /**
     * Subscription 2 over a three-day statement, from yesterday to the end of tomorrow.
     */
    @Test
    public void testGetSubscriptionInvoiceQuaterly() {
        Subscription subscription = subscriptionService.locateSubscriptionById(2L);

        Date today = DateUtils.truncate(new Date());
        Date days1BeforeToday = org.apache.commons.lang.time.DateUtils.addDays(today, -1);
        Date days1FromToday = DateUtils.setMaxTime(org.apache.commons.lang.time.DateUtils.addDays(today, 1));
        // Holds the end of today plus 8 days. The recurring item and the invoice are expected to
        // end there, past the statement end.
        Date days9fromToday = DateUtils.setMaxTime(org.apache.commons.lang.time.DateUtils.addDays(today, 8));
        AccountStatement accountStatement = new AccountStatement(subscription.getTenant(), days1BeforeToday,
                days1FromToday);

        Invoice invoice = invoiceService.generateSubscriptionInvoice(subscription, accountStatement);

        Assert.assertNotNull(invoice);
        Assert.assertEquals(Invoice.Type.Subscription, invoice.getType());
        Assert.assertEquals(Invoice.InvoiceState.Provisional, invoice.getState());
        // 30 is the one-time 20 plus the recurring 10. The recurring 10 equals the full renewal
        // amount billed for this subscription in the next test.
        Assert.assertEquals(30,invoice.getAmount().intValue());
        Assert.assertEquals(0, invoice.getTaxAmount().intValue());
        Assert.assertEquals(0, invoice.getDiscountAmount().intValue());
        Assert.assertEquals(subscription, invoice.getSubscription());
        Assert.assertEquals(days9fromToday, invoice.getServiceEndDate());
        Assert.assertEquals(today, invoice.getServiceStartDate());

        List<InvoiceItem> invoiceItems = invoice.getInvoiceItems();
        Assert.assertNotNull(invoiceItems);
        Assert.assertEquals(2, invoiceItems.size());
        InvoiceItem oneTime = invoiceItems.get(0);
        InvoiceItem quaterly = invoiceItems.get(1);
        Assert.assertEquals(20,oneTime.getAmount().intValue());
        Assert.assertEquals(10,quaterly.getAmount().intValue());
        Assert.assertEquals(today, oneTime.getServiceStartDate());
        Assert.assertEquals(today, oneTime.getServiceEndDate());
        Assert.assertEquals(today, quaterly.getServiceStartDate());
        Assert.assertEquals(days9fromToday, quaterly.getServiceEndDate());
    }

    /**
     * Drives the renewal path directly. The subscription's next renewal date is set to the end of
     * today, and the statement covers only today.
     */
    @Test
    public void testGetRenewalQuaterlyInvoice() {
        Subscription subscription = subscriptionService.locateSubscriptionById(2L);

        Date today = DateUtils.truncate(new Date());
        Date lateToday = DateUtils.setMaxTime(today);
        // Today truncated plus one day is the expected start of the renewal invoice: the day after
        // the old renewal date.
        Date earlierTomorrow = DateUtils.addOneDay(DateUtils.truncate(today));
        Date late3DaysFromToday = DateUtils.setMaxTime(org.apache.commons.lang.time.DateUtils.addDays(today, 3));
        subscription.setNextRenewalDate(lateToday);
        AccountStatement accountStatement = new AccountStatement(subscription.getTenant(), today, lateToday);
        // The statement is saved before generation, and the invoice is expected to reference this
        // same statement.
        accountStatementDAO.save(accountStatement);

        Invoice invoice = null;

        // Nothing is returned for the test to check; the result is read back from the statement's
        // invoice set.
        invoiceService.generateRenewalInvoices(accountStatement);
        for (Invoice inv : accountStatement.getInvoices()) {
            if (inv.getSubscription().equals(subscription) && inv.getType().equals(Type.Renewal)) {
                invoice = inv;
                break;
            }
        }

        Assert.assertNotNull(invoice);
        Assert.assertEquals(accountStatement, invoice.getAccountStatement());
        Assert.assertEquals(Invoice.Type.Renewal, invoice.getType());
        Assert.assertEquals(Invoice.InvoiceState.Provisional, invoice.getState());
        // A renewal of 10 for the period from tomorrow to the end of today plus 3.
        Assert.assertEquals(10,invoice.getAmount().intValue());
        Assert.assertEquals(0, invoice.getTaxAmount().intValue());
        Assert.assertEquals(0, invoice.getDiscountAmount().intValue());
        Assert.assertEquals(earlierTomorrow, invoice.getServiceStartDate());
        Assert.assertEquals(late3DaysFromToday, invoice.getServiceEndDate());
        Assert.assertEquals(subscription, invoice.getSubscription());
        // The next renewal date moves to the end of the newly invoiced period.
        Assert.assertEquals(late3DaysFromToday, subscription.getNextRenewalDate());

        List<InvoiceItem> invoiceItems = invoice.getInvoiceItems();
        Assert.assertNotNull(invoiceItems);
        Assert.assertEquals(1, invoiceItems.size());
        InvoiceItem invoiceItem = invoiceItems.get(0);
        Assert.assertEquals(10,invoiceItem.getAmount().intValue());
        Assert.assertEquals(earlierTomorrow, invoiceItem.getServiceStartDate());
        Assert.assertEquals(late3DaysFromToday, invoiceItem.getServiceEndDate());
        // The statement's renewal charges are made up of this single invoice.
        Assert.assertEquals(accountStatement.getRenewalCharges(), invoice.getAmount());
    }

    /**
     * Batch renewal for tenant 5 over April 2012. Every subscription due in that period gets one
     * renewal invoice, and the statement's total renewal charge is checked.
     */
    @Test
    public void testGenerateRenewalInvoice() {
        Tenant tenant = tenantDAO.find("5");

        // Fixed UTC instants keep the April 2012 dates independent of the machine's clock and time
        // zone.
        DateTime dt_01Apr2012 = new DateTime(2012, 4, 1, 0, 0, 0, 0, DateTimeZone.UTC);
        Date date_01Apr2012 = dt_01Apr2012.toDate();

        DateTime dt_30Apr2012 = new DateTime(2012, 4, 30, 0, 0, 0, 0, DateTimeZone.UTC);
        // Max time so the period ends on the last instant of 30 April.
        Date date_30Apr2012 = DateUtils.setMaxTime(dt_30Apr2012.toDate());

        // The expected new renewal date is three period lengths after 30 April. With an inclusive
        // count of 30 days, that is 30 April plus 90 days. Every renewed subscription is expected
        // to land on this same date.
        Date nextRenewalDate = org.apache.commons.lang.time.DateUtils.addDays(date_30Apr2012, 3
                * DateUtils.getDifferenceInDaysInclusive(date_01Apr2012, date_30Apr2012));

        // Checks the stored data: the due-for-renewal query, called with arguments 1 and 10, must
        // return five subscriptions. The invoice count and the 1000 total further down rely on
        // this.
        List<Subscription> subscriptions = subscriptionService.getSubscriptionsDueForRenewal(tenant,
                new BillingPeriodDates(date_01Apr2012, date_30Apr2012), 1, 10);
        Assert.assertEquals("Expecting 5 subscriptions for tenant id 5", 5, subscriptions.size());

        // Records each subscription's expected renewal start, the truncated day after its old
        // renewal date, keyed by id string. It is taken before generation, because generation
        // moves the renewal dates.
        Map<String, Date> oldSubscriptionRenewalDates = new HashMap<String, Date>();
        for (Subscription subscription : subscriptions) {
            oldSubscriptionRenewalDates.put(subscription.getId().toString(), DateUtils.truncate(DateUtils
                    .addOneDay(subscription.getNextRenewalDate())));
        }

        AccountStatement accountStatement = new AccountStatement(tenant, date_01Apr2012, date_30Apr2012);

        // Works from the tenant and period on the statement; the due subscriptions are not passed
        // in.
        invoiceService.generateRenewalInvoices(accountStatement);

        Set<Invoice> invoices = accountStatement.getInvoices();

        // Exactly one invoice per due subscription is added to the statement.
        Assert.assertEquals(subscriptions.size(), invoices.size());

        for (Invoice invoice : invoices) {
            Assert.assertNotNull(invoice);
            Assert.assertEquals(accountStatement, invoice.getAccountStatement());
            Assert.assertEquals(Invoice.Type.Renewal, invoice.getType());
            Assert.assertEquals(Invoice.InvoiceState.Provisional, invoice.getState());
            // All renewed subscriptions share one new renewal date, and that date is also each
            // invoice's service end.
            Assert.assertEquals(DateUtils.setMaxTime(nextRenewalDate), invoice.getSubscription().getNextRenewalDate());
            // Service start differs per subscription and comes from the map built before
            // generation.
            Assert.assertEquals(oldSubscriptionRenewalDates.get(invoice.getSubscription().getId().toString()),
                    invoice.getServiceStartDate());
            Assert.assertEquals(DateUtils.setMaxTime(nextRenewalDate), invoice.getServiceEndDate());

            List<InvoiceItem> invoiceItems = invoice.getInvoiceItems();
            Assert.assertNotNull(invoiceItems);
            Assert.assertEquals(1, invoiceItems.size());
            InvoiceItem invoiceItem = invoiceItems.get(0);
            Assert.assertEquals(oldSubscriptionRenewalDates.get(invoice.getSubscription().getId().toString()),
                    invoiceItem.getServiceStartDate());
            Assert.assertEquals(DateUtils.setMaxTime(nextRenewalDate), invoiceItem.getServiceEndDate());
        }
        // 1000 is 5 × 200. setScale(4) matters because BigDecimal.equals compares scale as well as
        // value, so 1000 would not equal 1000.0000.
        Assert.assertEquals("as there are 5 subscriptions each with 200 charge", new BigDecimal(1000).setScale(4),
                accountStatement.getRenewalCharges());
    }

    /**
     * Cancelling the renewal invoice that was created alongside the subscription invoice leaves
     * one fewer invoice without a removed mark on the statement.
     */
    @Test
    public void testCancelRenewalMonthlyInvoice() {
        Subscription subscription = subscriptionService.locateSubscriptionById(23L);

        Date today = DateUtils.truncate(new Date());
        Date fifteenDaysBeforeToday = org.apache.commons.lang.time.DateUtils.addDays(today, -15);
        // Unlike the other monthly tests, this end date is not set to max time. The test only
        // counts invoices, so the exact end does not affect its checks.
        Date fourteenDaysFromToday = org.apache.commons.lang.time.DateUtils.addDays(today, 14);
        AccountStatement accountStatement = new AccountStatement(subscription.getTenant(), fifteenDaysBeforeToday,
                fourteenDaysFromToday);
        Invoice invoice = null;
        invoiceService.generateSubscriptionInvoice(subscription, accountStatement);
        // Counts every invoice on the statement at this point, renewal included.
        int noofInvoiceBeforeCancelation = accountStatement.getInvoices().size();
        for (Invoice inv : accountStatement.getInvoices()) {
            if (inv.getSubscription().equals(subscription) && inv.getType().equals(Type.Renewal)) {
                invoice = inv;
                break;
            }
        }

        Assert.assertNotNull(invoice);
        Assert.assertEquals(Invoice.Type.Renewal, invoice.getType());
        Assert.assertEquals(Invoice.InvoiceState.Provisional, invoice.getState());

        // Takes the subscription and the statement, not the invoice, so the service itself finds
        // which renewal invoice to cancel.
        invoiceService.cancelRenewalInvoice(subscription, accountStatement);
        int noofInvoiceAfterCancleation = 0;
        for (Invoice inv : accountStatement.getInvoices()) {
            // An invoice counts as live while getRemoved() is null. Cancellation shows up as
            // exactly one invoice losing that status.
            if (inv.getRemoved() == null) {
                noofInvoiceAfterCancleation = noofInvoiceAfterCancleation + 1;
            }
        }
        Assert.assertEquals(noofInvoiceAfterCancleation, noofInvoiceBeforeCancelation - 1);
    }

    /**
     * One-day statement covering only today. The recurring item spans the whole statement, so it
     * bills the full 300.
     */
    @Test
    public void testGetSubscriptionMonthlyInvoiceForOneDayBillingPeriod() {
        logger.debug("Started Executing testGetSubscriptionMonthlyInvoiceForOneDayBillingPeriod");

        Subscription subscription = subscriptionService.locateSubscriptionById(23L);

        Date today = DateUtils.truncate(new Date());
        Date lateToday = DateUtils.setMaxTime(today);
        // Expected next renewal: the end of tomorrow, one statement length (one day) after the
        // statement end.
        Date lateTomorrow = DateUtils.setMaxTime(DateUtils.addOneDay(lateToday));
        AccountStatement accountStatement = new AccountStatement(subscription.getTenant(), today, lateToday);

        Invoice invoice = invoiceService.generateSubscriptionInvoice(subscription, accountStatement);

        Assert.assertNotNull(invoice);
        Assert.assertEquals(Invoice.Type.Subscription, invoice.getType());
        Assert.assertEquals(Invoice.InvoiceState.Provisional, invoice.getState());
        // 500 is the one-time 200 plus the recurring 300. The whole one-day period falls on or
        // after today, so the recurring charge is not reduced.
        Assert.assertEquals(500, invoice.getAmount().intValue());
        Assert.assertEquals(0, invoice.getTaxAmount().intValue());
        Assert.assertEquals(0, invoice.getDiscountAmount().intValue());
        Assert.assertEquals(subscription, invoice.getSubscription());
        Assert.assertEquals(lateToday, invoice.getServiceEndDate());
        Assert.assertEquals(today, invoice.getServiceStartDate());

        List<InvoiceItem> invoiceItems = invoice.getInvoiceItems();
        Assert.assertNotNull(invoiceItems);
        Assert.assertEquals(2, invoiceItems.size());
        InvoiceItem oneTime = invoiceItems.get(0);
        InvoiceItem proRated = invoiceItems.get(1);
        Assert.assertEquals(200, oneTime.getAmount().intValue());
        Assert.assertEquals(300, proRated.getAmount().intValue());
        Assert.assertEquals(today, oneTime.getServiceStartDate());
        Assert.assertEquals(today, oneTime.getServiceEndDate());
        Assert.assertEquals(today, proRated.getServiceStartDate());
        Assert.assertEquals(lateToday, proRated.getServiceEndDate());
        Assert.assertEquals(lateTomorrow, subscription.getNextRenewalDate());
        logger.debug("Completed Executing testGetSubscriptionMonthlyInvoiceForOneDayBillingPeriod");
    }

    /**
     * Runs under billing period type 2, with the clock pinned to 20 April 2012 09:25 UTC and an
     * April statement. The first invoice therefore runs from the mocked current date to the end of
     * the month.
     */
    @Test
    public void testGetSubscriptionMonthlyInvoiceForFixedDateModel() {
        logger.debug("Started Executing testGetSubscriptionMonthlyInvoiceForFixedDateModel");

        DateTime dt_01Apr2012 = new DateTime(2012, 4, 1, 0, 0, 0, 0, DateTimeZone.UTC);
        Date date_01Apr2012 = dt_01Apr2012.toDate();
        DateTime dt_30Apr2012 = new DateTime(2012, 4, 30, 0, 0, 0, 0, DateTimeZone.UTC);
        Date date_30Apr2012 = DateUtils.setMaxTime(dt_30Apr2012.toDate());
        // The time of day is part of the test: the service start is expected to be the truncated
        // form of this instant.
        DateTime dt_20Apr2012 = new DateTime(2012, 4, 20, 9, 25, 0, 0, DateTimeZone.UTC);
        Date date_20Apr2012 = dt_20Apr2012.toDate();
        Date truncated_date_20Apr2012 = DateUtils.truncate(date_20Apr2012);
        DateTime dt_31May2012 = new DateTime(2012, 5, 31, 0, 0, 0, 0, DateTimeZone.UTC);
        Date date_31May2012 = DateUtils.setMaxTime(dt_31May2012.toDate());

        // The service reads this mocked date as "now"; after() restores the real time.
        mockDateTimeServiceSetter.setCurrentDate(date_20Apr2012);

        Configuration billingPeriodType = configurationService.locateConfigurationByName(Names.com_citrix_cpbm_portal_billing_billingPeriod_type);
        // The setting is stored as a string. The lookup below subtracts 1, so "2" selects index 1
        // of BillingPeriodType.
        billingPeriodType.setValue("2");
        configurationService.update(billingPeriodType);

        // Reading through the inherited config confirms that config reports the update made
        // through configurationService, and that index 1 is FIXED_DATE.
        BillingUtils.BillingPeriodType updatedBillingPeriodType = BillingUtils.BillingPeriodType.values()[config.getIntValue(Names.com_citrix_cpbm_portal_billing_billingPeriod_type) - 1];
        Assert.assertEquals(BillingUtils.BillingPeriodType.FIXED_DATE, updatedBillingPeriodType);

        // Loaded after the setting changes, so generation runs under the fixed-date type.
        Subscription subscription = subscriptionService.locateSubscriptionById(23L);
        AccountStatement accountStatement = new AccountStatement(subscription.getTenant(), date_01Apr2012,
                date_30Apr2012);
        Invoice invoice = invoiceService.generateSubscriptionInvoice(subscription, accountStatement);

        Assert.assertNotNull(invoice);
        Assert.assertEquals(Invoice.Type.Subscription, invoice.getType());
        Assert.assertEquals(Invoice.InvoiceState.Provisional, invoice.getState());
        // 310 is the one-time 200 plus a recurring 110. The recurring item runs from 20 to 30
        // April, 11 of April's 30 days, so 300 × 11 / 30 = 110.
        Assert.assertEquals(310, invoice.getAmount().intValue());
        Assert.assertEquals(0, invoice.getTaxAmount().intValue());
        Assert.assertEquals(0, invoice.getDiscountAmount().intValue());
        Assert.assertEquals(subscription, invoice.getSubscription());
        Assert.assertEquals(date_30Apr2012, invoice.getServiceEndDate());
        Assert.assertEquals(truncated_date_20Apr2012, invoice.getServiceStartDate());

        List<InvoiceItem> invoiceItems = invoice.getInvoiceItems();
        Assert.assertNotNull(invoiceItems);
        Assert.assertEquals(2, invoiceItems.size());
        InvoiceItem oneTime = invoiceItems.get(0);
        InvoiceItem proRated = invoiceItems.get(1);
        Assert.assertEquals(200, oneTime.getAmount().intValue());
        Assert.assertEquals(110, proRated.getAmount().intValue());
        Assert.assertEquals(truncated_date_20Apr2012, oneTime.getServiceStartDate());
        Assert.assertEquals(truncated_date_20Apr2012, oneTime.getServiceEndDate());
        Assert.assertEquals(truncated_date_20Apr2012, proRated.getServiceStartDate());
        Assert.assertEquals(date_30Apr2012, proRated.getServiceEndDate());
        // Under this type the renewal lands on the last day of the following calendar month at max
        // time, not a set number of days later.
        Assert.assertEquals(date_31May2012, subscription.getNextRenewalDate());
        logger.debug("Completed Executing testGetSubscriptionMonthlyInvoiceForFixedDateModel");
    }

    /**
     * Checks how the InvoiceItem constructor treats its third argument, the quantity: null is
     * kept, zero stays zero, and a negative value is stored as zero. The other arguments are null
     * or zero because only the quantity is inspected.
     */
    @Test
    public void testNegativeInvoiceItemQuantity() {
        InvoiceItem invoiceItem = new InvoiceItem(null, null, null, ChargeType.CHARGE, null, null, null, null,
                BigDecimal.ZERO, BigDecimal.ZERO, null);
        Assert.assertNull(invoiceItem.getQuantity());

        invoiceItem = new InvoiceItem(null, null, BigDecimal.ZERO, ChargeType.CHARGE, null, null, null,
                null, BigDecimal.ZERO, BigDecimal.ZERO, null);
        // The comparison goes through intValue, so any stored quantity whose integer part is 0
        // passes.
        Assert.assertEquals(invoiceItem.getQuantity().intValue(), BigDecimal.ZERO.intValue());

        // -10.5 is exact as a double, so the BigDecimal holds exactly -10.5. Kept as is, its
        // intValue would be -10, so the assertion requires the constructor to change it.
        invoiceItem = new InvoiceItem(null, null, new BigDecimal(-10.5), ChargeType.CHARGE, null, null, null, null,
                BigDecimal.ZERO, BigDecimal.ZERO, null);
        Assert.assertEquals(invoiceItem.getQuantity().intValue(), BigDecimal.ZERO.intValue());
    }

    /**
     * Billing period type 1 with a mocked config. The subscription starts with no renewal date,
     * and the statement runs from yesterday to the end of tomorrow.
     */
    @Test
    public void testGenerateSubscriptionInvoiceMonthly() throws Exception {
        logger.debug("Started Executing testGenerateSubscriptionInvoiceMonthly");
        // A default EasyMock mock fails on any call not expected below, so every config read the
        // service makes during generation must be listed.
        com.vmops.portal.config.Configuration configuration = createMock(com.vmops.portal.config.Configuration.class);
        // Returning 1 maps to index 0 of BillingPeriodType, under the value-minus-1 rule used in
        // the fixed-date test.
        expect(configuration.getIntValue(Names.com_citrix_cpbm_portal_billing_billingPeriod_type)).andReturn(1)
                .times(1);
        // The sequence name is expected twice here and once in the quarterly and yearly variants.
        // verify fails if the actual count differs.
        expect(configuration.getValue(Names.com_citrix_cpbm_portal_billing_invoiceHandle_sequence)).andReturn(
                "invoice_handle_sequence").times(2);
        // replay moves the mock from recording to answering. It must happen before the mock is
        // injected and called.
        replay(configuration);
        // Put into the service's config field; after() restores the real one.
        ReflectionTestUtils.setField(unwrapProxy(invoiceService), "config", configuration);

        // Stored subscription chosen because it has no renewal date yet; the next line checks
        // that.
        Subscription subscription = subscriptionService.get("e1e3353c-69d7-4eb3-aa74-f040b5240fe2");
        Assert.assertNotNull(subscription);
        Assert.assertNull(subscription.getNextRenewalDate());

        // These dates come from the system clock, not the mocked date service, so they match the
        // service only while the two agree. after() resets them to agree after each test.
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DATE, -1);
        Date yesterday = calendar.getTime();
        calendar.add(Calendar.DATE, 2);
        // The calendar continues from yesterday: adding 2 reaches tomorrow, and max time closes
        // the statement.
        Date tomorrow = DateUtils.setMaxTime(calendar.getTime());

        AccountStatement provisionalAccountStatement = new AccountStatement(subscription.getTenant(), yesterday,
                tomorrow);

        Invoice invoice = invoiceService.generateSubscriptionInvoice(subscription, provisionalAccountStatement);
        Assert.assertNotNull(invoice);
        // Reloaded by id to check that a renewal date is now reported.
        Subscription afterSubscription = subscriptionService.get("e1e3353c-69d7-4eb3-aa74-f040b5240fe2");
        Assert.assertNotNull(afterSubscription.getNextRenewalDate());
        Calendar nextRenewalDate = Calendar.getInstance();
        nextRenewalDate.add(Calendar.DATE, 4);
        // Expected renewal is the end of now plus 4 days, after the statement end.
        Assert.assertEquals(DateUtils.setMaxTime(nextRenewalDate.getTime()), subscription.getNextRenewalDate());

        // verify checks that each expectation was met exactly the given number of times.
        verify(configuration);

        // The calendar was at tomorrow; stepping back one day gives today, the expected service
        // start.
        calendar.add(Calendar.DATE, -1);
        Date today = DateUtils.truncate(calendar.getTime());
        Assert.assertEquals(today, invoice.getServiceStartDate());
        // With this subscription and type, the invoice ends at the statement end, not at the
        // renewal date.
        Assert.assertEquals(provisionalAccountStatement.getBillingPeriodEndDate(), invoice.getServiceEndDate());

        logger.debug("Completed Executing testGenerateSubscriptionInvoiceMonthly");
    }

    /**
     * Same setup as the monthly case, with another stored subscription. Here the invoice is
     * expected to run past the statement to the new renewal date.
     */
    @Test
    public void testGenerateSubscriptionInvoiceQuarterly() throws Exception {
        logger.debug("Started Executing testGenerateSubscriptionInvoiceQuarterly");

        com.vmops.portal.config.Configuration configuration = createMock(com.vmops.portal.config.Configuration.class);
        expect(configuration.getIntValue(Names.com_citrix_cpbm_portal_billing_billingPeriod_type)).andReturn(1)
                .times(1);
        expect(configuration.getValue(Names.com_citrix_cpbm_portal_billing_invoiceHandle_sequence)).andReturn(
                "invoice_handle_sequence").times(1);
        replay(configuration);
        ReflectionTestUtils.setField(unwrapProxy(invoiceService), "config", configuration);

        Subscription subscription = subscriptionService.get("e1e3353c-69d7-4eb3-aa74-g040b5240fe2");
        Assert.assertNotNull(subscription);
        Assert.assertNull(subscription.getNextRenewalDate());

        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DATE, -1);
        Date yesterday = calendar.getTime();
        calendar.add(Calendar.DATE, 2);
        Date tomorrow = DateUtils.setMaxTime(calendar.getTime());

        AccountStatement provisionalAccountStatement = new AccountStatement(subscription.getTenant(), yesterday,
                tomorrow);

        Invoice invoice = invoiceService.generateSubscriptionInvoice(subscription, provisionalAccountStatement);
        Assert.assertNotNull(invoice);
        Subscription afterSubscription = subscriptionService.get("e1e3353c-69d7-4eb3-aa74-g040b5240fe2");
        Assert.assertNotNull(afterSubscription.getNextRenewalDate());
        Calendar nextRenewalDate = Calendar.getInstance();
        // Expected renewal is the end of now plus 8 days, which is also the invoice's service end.
        nextRenewalDate.add(Calendar.DATE, 8);
        Assert.assertEquals(DateUtils.setMaxTime(nextRenewalDate.getTime()), subscription.getNextRenewalDate());

        verify(configuration);

        calendar.add(Calendar.DATE, -1);
        Date today = DateUtils.truncate(calendar.getTime());
        Assert.assertEquals(today, invoice.getServiceStartDate());
        Assert.assertEquals(DateUtils.setMaxTime(nextRenewalDate.getTime()), invoice.getServiceEndDate());

        logger.debug("Completed Executing testGenerateSubscriptionInvoiceQuarterly");
    }

    /**
     * Yearly subscription under type 1. Renewal and service end are expected at the end of now
     * plus 35 days.
     */
    @Test
    public void testGenerateSubscriptionInvoiceYearly() throws Exception {
        logger.debug("Started Executing testGenerateSubscriptionInvoiceYearly");

        com.vmops.portal.config.Configuration configuration = createMock(com.vmops.portal.config.Configuration.class);
        expect(configuration.getIntValue(Names.com_citrix_cpbm_portal_billing_billingPeriod_type)).andReturn(1)
                .times(1);
        expect(configuration.getValue(Names.com_citrix_cpbm_portal_billing_invoiceHandle_sequence)).andReturn(
                "invoice_handle_sequence").times(1);
        replay(configuration);
        ReflectionTestUtils.setField(unwrapProxy(invoiceService), "config", configuration);

        Subscription subscription = subscriptionService.get("e1e3353c-69d7-4eb3-aa74-h040b5240fe2");
        Assert.assertNotNull(subscription);
        Assert.assertNull(subscription.getNextRenewalDate());

        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DATE, -1);
        Date yesterday = calendar.getTime();
        calendar.add(Calendar.DATE, 2);
        Date tomorrow = DateUtils.setMaxTime(calendar.getTime());

        AccountStatement provisionalAccountStatement = new AccountStatement(subscription.getTenant(), yesterday,
                tomorrow);

        Invoice invoice = invoiceService.generateSubscriptionInvoice(subscription, provisionalAccountStatement);
        Assert.assertNotNull(invoice);
        Subscription afterSubscription = subscriptionService.get("e1e3353c-69d7-4eb3-aa74-h040b5240fe2");
        Assert.assertNotNull(afterSubscription.getNextRenewalDate());
        Calendar nextRenewalDate = Calendar.getInstance();
        nextRenewalDate.add(Calendar.DATE, 35);
        Assert.assertEquals(DateUtils.setMaxTime(nextRenewalDate.getTime()), subscription.getNextRenewalDate());

        verify(configuration);

        calendar.add(Calendar.DATE, -1);
        Date today = DateUtils.truncate(calendar.getTime());
        Assert.assertEquals(today, invoice.getServiceStartDate());
        Assert.assertEquals(DateUtils.setMaxTime(nextRenewalDate.getTime()), invoice.getServiceEndDate());

        logger.debug("Completed Executing testGenerateSubscriptionInvoiceYearly");

    }

    /**
     * Type 2 with a calendar-month statement. The invoice starts today and ends at the statement
     * end, while the renewal moves to the last day of next month.
     */
    @Test
    public void testGenerateSubscriptionInvoiceMonthlyFixedDate() throws Exception {
        logger.debug("Started Executing testGenerateSubscriptionInvoiceMonthlyFixedDate");
        com.vmops.portal.config.Configuration configuration = createMock(com.vmops.portal.config.Configuration.class);
        expect(configuration.getIntValue(Names.com_citrix_cpbm_portal_billing_billingPeriod_type)).andReturn(2)
                .times(1);
        expect(configuration.getValue(Names.com_citrix_cpbm_portal_billing_invoiceHandle_sequence)).andReturn(
                "invoice_handle_sequence").times(2);
        replay(configuration);
        ReflectionTestUtils.setField(unwrapProxy(invoiceService), "config", configuration);

        Subscription subscription = subscriptionService.get("e1e3353c-69d7-4eb3-aa74-f040b5240fe2");
        Assert.assertNotNull(subscription);
        Assert.assertNull(subscription.getNextRenewalDate());

        Calendar calendar = Calendar.getInstance();
        // Only the day changes: the statement starts on the 1st but keeps the current time of day.
        calendar.set(Calendar.DATE, 1);
        Date startDate = calendar.getTime();
        // getActualMaximum gives the month's length, so this is the last day of the current month.
        calendar.set(Calendar.DATE, calendar.getActualMaximum(Calendar.DATE));
        Date endDate = DateUtils.setMaxTime(calendar.getTime());

        AccountStatement provisionalAccountStatement = new AccountStatement(subscription.getTenant(), startDate,
                endDate);

        Invoice invoice = invoiceService.generateSubscriptionInvoice(subscription, provisionalAccountStatement);
        Assert.assertNotNull(invoice);
        Subscription afterSubscription = subscriptionService.get("e1e3353c-69d7-4eb3-aa74-f040b5240fe2");
        Assert.assertNotNull(afterSubscription.getNextRenewalDate());
        Calendar nextRenewalDate = Calendar.getInstance();
        // Adds a month, then jumps to that month's last day. For example, 10 March becomes 10
        // April and then 30 April, at max time.
        nextRenewalDate.add(Calendar.MONTH, 1);
        nextRenewalDate.set(Calendar.DATE, nextRenewalDate.getActualMaximum(Calendar.DATE));
        Assert.assertEquals(DateUtils.setMaxTime(nextRenewalDate.getTime()), subscription.getNextRenewalDate());

        verify(configuration);

        // A fresh Calendar gives now. Truncated, it must equal the invoice start, even though the
        // statement began on the 1st.
        calendar = Calendar.getInstance();
        Date today = DateUtils.truncate(calendar.getTime());
        Assert.assertEquals(today, invoice.getServiceStartDate());
        Assert.assertEquals(provisionalAccountStatement.getBillingPeriodEndDate(), invoice.getServiceEndDate());

        logger.debug("Completed Executing testGenerateSubscriptionInvoiceMonthlyFixedDate");
    }

    /**
     * Type 2 for the quarterly subscription. Renewal and service end are expected three months
     * minus one day from now, not aligned to a month end.
     */
    @Test
    public void testGenerateSubscriptionInvoiceQuarterlyFixedDate() throws Exception {
        logger.debug("Started Executing testGenerateSubscriptionInvoiceQuarterlyFixedDate");

        com.vmops.portal.config.Configuration configuration = createMock(com.vmops.portal.config.Configuration.class);
        expect(configuration.getIntValue(Names.com_citrix_cpbm_portal_billing_billingPeriod_type)).andReturn(2)
                .times(1);
        expect(configuration.getValue(Names.com_citrix_cpbm_portal_billing_invoiceHandle_sequence)).andReturn(
                "invoice_handle_sequence").times(1);
        replay(configuration);
        ReflectionTestUtils.setField(unwrapProxy(invoiceService), "config", configuration);

        Subscription subscription = subscriptionService.get("e1e3353c-69d7-4eb3-aa74-g040b5240fe2");
        Assert.assertNotNull(subscription);
        Assert.assertNull(subscription.getNextRenewalDate());

        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.DATE, 1);
        Date startDate = calendar.getTime();
        calendar.set(Calendar.DATE, calendar.getActualMaximum(Calendar.DATE));
        Date endDate = DateUtils.setMaxTime(calendar.getTime());

        AccountStatement provisionalAccountStatement = new AccountStatement(subscription.getTenant(), startDate,
                endDate);

        Invoice invoice = invoiceService.generateSubscriptionInvoice(subscription, provisionalAccountStatement);
        Assert.assertNotNull(invoice);
        Subscription afterSubscription = subscriptionService.get("e1e3353c-69d7-4eb3-aa74-g040b5240fe2");
        Assert.assertNotNull(afterSubscription.getNextRenewalDate());
        Calendar nextRenewalDate = Calendar.getInstance();
        // For example, on 10 March this is 10 June minus one day, which is 9 June, at max time.
        nextRenewalDate.add(Calendar.MONTH, 3);
        nextRenewalDate.add(Calendar.DATE, -1);
        Assert.assertEquals(DateUtils.setMaxTime(nextRenewalDate.getTime()), subscription.getNextRenewalDate());

        verify(configuration);

        calendar = Calendar.getInstance();
        Date today = DateUtils.truncate(calendar.getTime());
        Assert.assertEquals(today, invoice.getServiceStartDate());
        Assert.assertEquals(DateUtils.setMaxTime(nextRenewalDate.getTime()), invoice.getServiceEndDate());

        logger.debug("Completed Executing testGenerateSubscriptionInvoiceQuarterlyFixedDate");
    }

    /**
     * Yearly variant under type 2: twelve months minus one day from now, for example 10 March to 9
     * March of the next year.
     */
    @Test
    public void testGenerateSubscriptionInvoiceYearlyFixedDate() throws Exception {
        logger.debug("Started Executing testGenerateSubscriptionInvoiceYearlyFixedDate");
        com.vmops.portal.config.Configuration configuration = createMock(com.vmops.portal.config.Configuration.class);
        expect(configuration.getIntValue(Names.com_citrix_cpbm_portal_billing_billingPeriod_type)).andReturn(2)
                .times(1);
        expect(configuration.getValue(Names.com_citrix_cpbm_portal_billing_invoiceHandle_sequence)).andReturn(
                "invoice_handle_sequence").times(1);
        replay(configuration);
        ReflectionTestUtils.setField(unwrapProxy(invoiceService), "config", configuration);

        Subscription subscription = subscriptionService.get("e1e3353c-69d7-4eb3-aa74-h040b5240fe2");
        Assert.assertNotNull(subscription);
        Assert.assertNull(subscription.getNextRenewalDate());

        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.DATE, 1);
        Date startDate = calendar.getTime();
        calendar.set(Calendar.DATE, calendar.getActualMaximum(Calendar.DATE));
        Date endDate = DateUtils.setMaxTime(calendar.getTime());

        AccountStatement provisionalAccountStatement = new AccountStatement(subscription.getTenant(), startDate,
                endDate);

        Invoice invoice = invoiceService.generateSubscriptionInvoice(subscription, provisionalAccountStatement);
        Assert.assertNotNull(invoice);
        Subscription afterSubscription = subscriptionService.get("e1e3353c-69d7-4eb3-aa74-h040b5240fe2");
        Assert.assertNotNull(afterSubscription.getNextRenewalDate());
        Calendar nextRenewalDate = Calendar.getInstance();
        nextRenewalDate.add(Calendar.MONTH, 12);
        nextRenewalDate.add(Calendar.DATE, -1);
        Assert.assertEquals(DateUtils.setMaxTime(nextRenewalDate.getTime()), subscription.getNextRenewalDate());

        verify(configuration);

        calendar = Calendar.getInstance();
        Date today = DateUtils.truncate(calendar.getTime());
        Assert.assertEquals(today, invoice.getServiceStartDate());
        Assert.assertEquals(DateUtils.setMaxTime(nextRenewalDate.getTime()), invoice.getServiceEndDate());

        logger.debug("Completed Executing testGenerateSubscriptionInvoiceYearlyFixedDate");
    }

    /**
     * Type 3 with the same subscription and statement as the type 2 monthly test. The expected
     * dates and config read counts are identical.
     */
    @Test
    public void testGenerateSubscriptionInvoiceMonthlyAnniversaryDate() throws Exception {
        logger.debug("Started Executing testGenerateSubscriptionInvoiceMonthlyAnniversaryDate");
        com.vmops.portal.config.Configuration configuration = createMock(com.vmops.portal.config.Configuration.class);
        expect(configuration.getIntValue(Names.com_citrix_cpbm_portal_billing_billingPeriod_type)).andReturn(3)
                .times(1);
        expect(configuration.getValue(Names.com_citrix_cpbm_portal_billing_invoiceHandle_sequence)).andReturn(
                "invoice_handle_sequence").times(2);
        replay(configuration);
        ReflectionTestUtils.setField(unwrapProxy(invoiceService), "config", configuration);

        Subscription subscription = subscriptionService.get("e1e3353c-69d7-4eb3-aa74-f040b5240fe2");
        Assert.assertNotNull(subscription);
        Assert.assertNull(subscription.getNextRenewalDate());

        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.DATE, 1);
        Date startDate = calendar.getTime();
        calendar.set(Calendar.DATE, calendar.getActualMaximum(Calendar.DATE));
        Date endDate = DateUtils.setMaxTime(calendar.getTime());

        AccountStatement provisionalAccountStatement = new AccountStatement(subscription.getTenant(), startDate,
                endDate);

        Invoice invoice = invoiceService.generateSubscriptionInvoice(subscription, provisionalAccountStatement);
        Assert.assertNotNull(invoice);
        Subscription afterSubscription = subscriptionService.get("e1e3353c-69d7-4eb3-aa74-f040b5240fe2");
        Assert.assertNotNull(afterSubscription.getNextRenewalDate());
        Calendar nextRenewalDate = Calendar.getInstance();
        nextRenewalDate.add(Calendar.MONTH, 1);
        nextRenewalDate.set(Calendar.DATE, nextRenewalDate.getActualMaximum(Calendar.DATE));
        Assert.assertEquals(DateUtils.setMaxTime(nextRenewalDate.getTime()), subscription.getNextRenewalDate());

        verify(configuration);

        calendar = Calendar.getInstance();
        Date today = DateUtils.truncate(calendar.getTime());
        Assert.assertEquals(today, invoice.getServiceStartDate());
        Assert.assertEquals(provisionalAccountStatement.getBillingPeriodEndDate(), invoice.getServiceEndDate());

        logger.debug("Completed Executing testGenerateSubscriptionInvoiceMonthlyAnniversaryDate");
    }

    /**
     * Type 3 quarterly: same expectations as the type 2 quarterly test, three months minus one day
     * from now.
     */
    @Test
    public void testGenerateSubscriptionInvoiceQuarterlyAnniversaryDate() throws Exception {
        logger.debug("Started Executing testGenerateSubscriptionInvoiceQuarterlyAnniversaryDate");

        com.vmops.portal.config.Configuration configuration = createMock(com.vmops.portal.config.Configuration.class);
        expect(configuration.getIntValue(Names.com_citrix_cpbm_portal_billing_billingPeriod_type)).andReturn(3)
                .times(1);
        expect(configuration.getValue(Names.com_citrix_cpbm_portal_billing_invoiceHandle_sequence)).andReturn(
                "invoice_handle_sequence").times(1);
        replay(configuration);
        ReflectionTestUtils.setField(unwrapProxy(invoiceService), "config", configuration);

        Subscription subscription = subscriptionService.get("e1e3353c-69d7-4eb3-aa74-g040b5240fe2");
        Assert.assertNotNull(subscription);
        Assert.assertNull(subscription.getNextRenewalDate());

        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.DATE, 1);
        Date startDate = calendar.getTime();
        calendar.set(Calendar.DATE, calendar.getActualMaximum(Calendar.DATE));
        Date endDate = DateUtils.setMaxTime(calendar.getTime());

        AccountStatement provisionalAccountStatement = new AccountStatement(subscription.getTenant(), startDate,
                endDate);

        Invoice invoice = invoiceService.generateSubscriptionInvoice(subscription, provisionalAccountStatement);
        Assert.assertNotNull(invoice);
        Subscription afterSubscription = subscriptionService.get("e1e3353c-69d7-4eb3-aa74-g040b5240fe2");
        Assert.assertNotNull(afterSubscription.getNextRenewalDate());
        Calendar nextRenewalDate = Calendar.getInstance();
        nextRenewalDate.add(Calendar.MONTH, 3);
        nextRenewalDate.add(Calendar.DATE, -1);
        Assert.assertEquals(DateUtils.setMaxTime(nextRenewalDate.getTime()), subscription.getNextRenewalDate());

        verify(configuration);

        calendar = Calendar.getInstance();
        Date today = DateUtils.truncate(calendar.getTime());
        Assert.assertEquals(today, invoice.getServiceStartDate());
        Assert.assertEquals(DateUtils.setMaxTime(nextRenewalDate.getTime()), invoice.getServiceEndDate());

        logger.debug("Completed Executing testGenerateSubscriptionInvoiceQuarterlyAnniversaryDate");
    }

    /**
     * Type 3 yearly: same expectations as the type 2 yearly test, twelve months minus one day from
     * now.
     */
    @Test
    public void testGenerateSubscriptionInvoiceYearlyAnniversaryDate() throws Exception {
        logger.debug("Started Executing testGenerateSubscriptionInvoiceYearlyAnniversaryDate");
        com.vmops.portal.config.Configuration configuration = createMock(com.vmops.portal.config.Configuration.class);
        expect(configuration.getIntValue(Names.com_citrix_cpbm_portal_billing_billingPeriod_type)).andReturn(3)
                .times(1);
        expect(configuration.getValue(Names.com_citrix_cpbm_portal_billing_invoiceHandle_sequence)).andReturn(
                "invoice_handle_sequence").times(1);
        replay(configuration);
        ReflectionTestUtils.setField(unwrapProxy(invoiceService), "config", configuration);

        Subscription subscription = subscriptionService.get("e1e3353c-69d7-4eb3-aa74-h040b5240fe2");
        Assert.assertNotNull(subscription);
        Assert.assertNull(subscription.getNextRenewalDate());

        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.DATE, 1);
        Date startDate = calendar.getTime();
        calendar.set(Calendar.DATE, calendar.getActualMaximum(Calendar.DATE));
        Date endDate = DateUtils.setMaxTime(calendar.getTime());

        AccountStatement provisionalAccountStatement = new AccountStatement(subscription.getTenant(), startDate,
                endDate);

        Invoice invoice = invoiceService.generateSubscriptionInvoice(subscription, provisionalAccountStatement);
        Assert.assertNotNull(invoice);
        Subscription afterSubscription = subscriptionService.get("e1e3353c-69d7-4eb3-aa74-h040b5240fe2");
        Assert.assertNotNull(afterSubscription.getNextRenewalDate());
        Calendar nextRenewalDate = Calendar.getInstance();
        nextRenewalDate.add(Calendar.MONTH, 12);
        nextRenewalDate.add(Calendar.DATE, -1);
        Assert.assertEquals(DateUtils.setMaxTime(nextRenewalDate.getTime()), subscription.getNextRenewalDate());

        verify(configuration);

        calendar = Calendar.getInstance();
        Date today = DateUtils.truncate(calendar.getTime());
        Assert.assertEquals(today, invoice.getServiceStartDate());
        Assert.assertEquals(DateUtils.setMaxTime(nextRenewalDate.getTime()), invoice.getServiceEndDate());

        logger.debug("Completed Executing testGenerateSubscriptionInvoiceYearlyAnniversaryDate");
    }

    /**
     * Subscription with no renewal behaviour and no config mock. An invoice is produced, but no
     * renewal date is set and no renewal invoice is added.
     */
    @Test
    public void testGenerateSubscriptionInvoiceNonRecurring() throws Exception {
        logger.debug("Started Executing testGenerateSubscriptionInvoiceNonRecurring");

        Subscription subscription = subscriptionService.get("8q58e424-10g7-4097-b7ds-6eb9b6052ewb");
        Assert.assertNotNull(subscription);
        Assert.assertNull(subscription.getNextRenewalDate());

        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DATE, -1);
        Date yesterday = calendar.getTime();
        calendar.add(Calendar.DATE, 2);
        Date tomorrow = DateUtils.setMaxTime(calendar.getTime());

        AccountStatement provisionalAccountStatement = new AccountStatement(subscription.getTenant(), yesterday,
                tomorrow);

        Invoice invoice = invoiceService.generateSubscriptionInvoice(subscription, provisionalAccountStatement);
        Assert.assertNotNull(invoice);
        Subscription afterSubscription = subscriptionService.get("8q58e424-10g7-4097-b7ds-6eb9b6052ewb");
        Assert.assertNull(afterSubscription.getNextRenewalDate());

        calendar.add(Calendar.DATE, -1);
        Date today = DateUtils.truncate(calendar.getTime());
        Assert.assertEquals(today, invoice.getServiceStartDate());
        Assert.assertEquals(provisionalAccountStatement.getBillingPeriodEndDate(), invoice.getServiceEndDate());
        // getRenewalInvoices returns an empty set, not null, when nothing was renewed.
        Assert.assertNotNull(provisionalAccountStatement.getRenewalInvoices());
        Assert.assertEquals(0, provisionalAccountStatement.getRenewalInvoices().size());

        logger.debug("Completed Executing testGenerateSubscriptionInvoiceNonRecurring");

    }

    /**
     * Loads stored statement 17290, which holds renewal invoice 17291. The test expects
     * cancelRenewalInvoice to leave that invoice in place with no removed mark.
     */
    @Test
    public void testCancelRenewalInvoiceAfterServiceStartDate() throws Exception {
        logger.debug("Started Executing testCancelRenewalInvoiceAfterServiceStartDate");
        AccountStatement provisionalAccountStatement = accountStatementDAO.find("17290");
        Assert.assertNotNull(provisionalAccountStatement);
        Set<Invoice> invoices = provisionalAccountStatement.getInvoices();
        Assert.assertNotNull(invoices);
        Invoice renewalIncoice = null;
        // The loop has no break, so if several renewal invoices exist the last one iterated is
        // kept. The id check below pins it to 17291.
        for (Invoice invoice : invoices) {
            if (invoice.getType() == Type.Renewal) {
                renewalIncoice = invoice;
            }
        }
        Assert.assertNotNull(renewalIncoice);
        Assert.assertEquals(new Long(17291), renewalIncoice.getId());
        Assert.assertNull(renewalIncoice.getRemoved());

        invoiceService.cancelRenewalInvoice(renewalIncoice.getSubscription(), provisionalAccountStatement);
        // Reloaded by id before the same checks are repeated.
        provisionalAccountStatement = accountStatementDAO.find("17290");
        Assert.assertNotNull(provisionalAccountStatement);
        invoices = provisionalAccountStatement.getInvoices();
        Assert.assertNotNull(invoices);
        renewalIncoice = null;
        for (Invoice invoice : invoices) {
            if (invoice.getType() == Type.Renewal) {
                renewalIncoice = invoice;
            }
        }
        Assert.assertNotNull(renewalIncoice);
        Assert.assertEquals(new Long(17291), renewalIncoice.getId());
        Assert.assertNull(renewalIncoice.getRemoved());

        logger.debug("Completed Executing testCancelRenewalInvoiceAfterServiceStartDate");
    }

    /**
     * Tenant 1729, given source channel 3, with a statement from yesterday to the end of tomorrow.
     * Renewal generation is expected to clear the renewal date of a subscription that already has
     * one.
     */
    @Test
    public void testGenerateRenewalInvoicesNonRecurringSetToNull() {

        Tenant tenant = tenantDAO.find("1729");
        Channel sourceChannel = channelDAO.find("3");
        tenant.setSourceChannel(sourceChannel);
        tenantDAO.save(tenant);
        Assert.assertNotNull(tenant);
        Calendar calendar = Calendar.getInstance();

        calendar.add(Calendar.DATE, -1);
        // The start is truncated here, unlike earlier tests that use the raw yesterday instant.
        Date startDate = DateUtils.truncate(calendar.getTime());
        calendar.add(Calendar.DATE, 2);
        Date endDate = DateUtils.setMaxTime(calendar.getTime());

        AccountStatement provisionalAccountStatement = new AccountStatement(tenant, startDate,
                endDate);

        // so that non recurring subscription has renewal date set
        Subscription s1 = subscriptionService.get("9B4216AD-17D3-432A-AADA-C1C9EA7112A0");
        // The calendar moves from tomorrow to today plus 3, keeping the current time of day. Both
        // subscriptions get that renewal date.
        calendar.add(Calendar.DATE, 2);
        s1.setNextRenewalDate(calendar.getTime());
        Subscription s2 = subscriptionService.get("8E2AB3D6-9BF4-4B84-ACEC-029BE67924EA");
        s2.setNextRenewalDate(calendar.getTime());
        subscriptionDAO.save(s1);
        subscriptionDAO.save(s2);
        // The subscription checked before and after generation is fetched by its own id. It must
        // belong to the tenant and already have a renewal date, or the later null check would
        // prove nothing.
        Subscription subscription = subscriptionService.get("9B4216AD-17D4-432A-AADA-C1C9EA7112A0");
        Assert.assertNotNull(subscription);
        Assert.assertEquals(tenant, subscription.getTenant());
        Assert.assertNotNull(subscription.getNextRenewalDate());

        // This run over the tenant's statement is what clears the checked subscription's renewal
        // date.
        invoiceService.generateRenewalInvoices(provisionalAccountStatement);
        // Fetched again so the check reads the subscription after generation.
        subscription = subscriptionService.get("9B4216AD-17D4-432A-AADA-C1C9EA7112A0");
        Assert.assertNotNull(subscription);
        Assert.assertEquals(tenant, subscription.getTenant());
        // non recurring subscription renewal date is null
        Assert.assertNull(subscription.getNextRenewalDate());

    }

    /**
     * Tenant 1730, whose subscription 1735 has a renewal date already in the past. One run over a
     * statement around today is expected to move the renewal date to now plus 3 days and add one
     * renewal invoice.
     */
    @Test
    public void testGenerateRenewalInvoicesMissedHistoryAndToBeGenerateCurrentBP() throws Exception {
        logger.debug("Started Executing testGenerateRenewalInvoicesMissedHistoryAndToBeGenerateCurrentBP");

        com.vmops.portal.config.Configuration configuration = createMock(com.vmops.portal.config.Configuration.class);
        // Four reads of each setting are expected, against one or two in most other tests. verify
        // fails if the number of config lookups during the run changes.
        expect(configuration.getIntValue(Names.com_citrix_cpbm_portal_billing_billingPeriod_type)).andReturn(1)
                .times(4);
        expect(configuration.getValue(Names.com_citrix_cpbm_portal_billing_invoiceHandle_sequence)).andReturn(
                "invoice_handle_sequence").times(4);
        replay(configuration);
        ReflectionTestUtils.setField(unwrapProxy(invoiceService), "config", configuration);

        Tenant tenant = tenantDAO.find("1730");

        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DATE, -1);
        Date startDate = DateUtils.truncate(calendar.getTime());
        calendar.add(Calendar.DATE, 2);
        Date endDate = DateUtils.setMaxTime(calendar.getTime());

        // account statement
        AccountStatement provisionalAccountStatement = new AccountStatement(tenant, startDate, endDate);
        // A newly built statement has no renewal invoices.
        Set<Invoice> renenwalInvoices = provisionalAccountStatement.getRenewalInvoices();
        Assert.assertEquals(0, renenwalInvoices.size());

        // subscription assigned to this tenant, it's next renewal date of
        // subscription is less than current date/missed/
        Subscription subscription = subscriptionDAO.find("1735");
        // The stored renewal date must already be before now, or this test would not cover a
        // missed renewal.
        Assert.assertNotNull(subscription);
        Assert.assertNotNull(subscription.getNextRenewalDate());
        Assert.assertTrue(subscription.getNextRenewalDate().before(new Date()));

        invoiceService.generateRenewalInvoices(provisionalAccountStatement);
        // verify right after generation pins the exact number of config reads.
        verify(configuration);

        subscription = subscriptionDAO.find("1735");
        Assert.assertNotNull(subscription);
        Assert.assertNotNull(subscription.getNextRenewalDate());
        Calendar renenwalDate = Calendar.getInstance();
        renenwalDate.add(Calendar.DATE, 3);
        // Expected renewal: the end of now plus 3 days.
        Assert.assertEquals(DateUtils.setMaxTime(renenwalDate.getTime()), subscription.getNextRenewalDate());

        // one invoice should be generated
        renenwalInvoices = provisionalAccountStatement.getRenewalInvoices();
        Assert.assertEquals(1, renenwalInvoices.size());
        Invoice invoice = null;
        // The set has exactly one element here, so the loop just picks it.
        for (Invoice invoice2 : renenwalInvoices) {
            invoice = invoice2;
        }
        Assert.assertEquals(subscription, invoice.getSubscription());
        // The statement's renewal charges equal this single invoice's amount.
        Assert.assertEquals(provisionalAccountStatement.getRenewalCharges(), invoice.getAmount());

        logger.debug("Completed Executing testGenerateRenewalInvoicesMissedHistoryAndToBeGenerateCurrentBP");
    }

    /**
     * Same tenant and subscription, but the bundle is switched to 2 and the past renewal date is
     * pushed three days later, still before now. The renewal date is still moved to now plus 3,
     * yet no renewal invoice is added.
     */
    @Test
    public void testGenerateRenewalInvoicesMissedHistoryAndNotToBeGenerateCurrentBP() throws Exception {
        logger.debug("Started Executing testGenerateRenewalInvoicesMissedHistoryAndNotToBeGenerateCurrentBP");
        com.vmops.portal.config.Configuration configuration = createMock(com.vmops.portal.config.Configuration.class);
        // One read of each setting, fewer than the four in the previous test, which did add an
        // invoice.
        expect(configuration.getIntValue(Names.com_citrix_cpbm_portal_billing_billingPeriod_type)).andReturn(1)
                .times(1);
        expect(configuration.getValue(Names.com_citrix_cpbm_portal_billing_invoiceHandle_sequence)).andReturn(
                "invoice_handle_sequence").times(1);
        replay(configuration);
        ReflectionTestUtils.setField(unwrapProxy(invoiceService), "config", configuration);

        Tenant tenant = tenantDAO.find("1730");

        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DATE, -1);
        Date startDate = DateUtils.truncate(calendar.getTime());
        calendar.add(Calendar.DATE, 2);
        Date endDate = DateUtils.setMaxTime(calendar.getTime());

        // account statement
        AccountStatement provisionalAccountStatement = new AccountStatement(tenant, startDate, endDate);
        Set<Invoice> renenwalInvoices = provisionalAccountStatement.getRenewalInvoices();
        Assert.assertEquals(0, renenwalInvoices.size());

        // subscription assigned to this tenant, it's next renewal date of
        // subscription is less than current date/missed
        // change subscription's product bundle and set next renewal date of
        // subscription.
        Subscription subscription = subscriptionDAO.find("1735");
        subscription.setProductBundle(productBundleDAO.find("2"));
        // Uses the project's DateUtils.addDays. The new date must still be in the past, which is
        // checked below.
        subscription.setNextRenewalDate(DateUtils.addDays(subscription.getNextRenewalDate(), 3));
        // Saved so the changed bundle and date are stored before generation reads them.
        subscriptionDAO.save(subscription);
        subscription = subscriptionDAO.find("1735");
        Assert.assertNotNull(subscription);
        Assert.assertNotNull(subscription.getNextRenewalDate());
        Assert.assertTrue(subscription.getNextRenewalDate().before(new Date()));
        // Confirms the bundle swap was kept, since the no-invoice outcome depends on it.
        Assert.assertEquals(productBundleDAO.find("2"), subscription.getProductBundle());

        invoiceService.generateRenewalInvoices(provisionalAccountStatement);
        verify(configuration);

        subscription = subscriptionDAO.find("1735");
        Assert.assertNotNull(subscription);
        Assert.assertNotNull(subscription.getNextRenewalDate());
        Calendar renenwalDate = Calendar.getInstance();
        renenwalDate.add(Calendar.DATE, 3);
        Assert.assertEquals(DateUtils.setMaxTime(renenwalDate.getTime()), subscription.getNextRenewalDate());

        // no renewal invoice should be generated
        renenwalInvoices = provisionalAccountStatement.getRenewalInvoices();
        // No renewal invoice, even though the renewal date moved.
        Assert.assertEquals(0, renenwalInvoices.size());

        logger.debug("Completed Executing testGenerateRenewalInvoicesMissedHistoryAndNotToBeGenerateCurrentBP");
    }

    /**
     * A second subscription invoice for the same subscription and statement is refused. The call
     * returns null and adds nothing, both on the same day and after the mocked clock moves a day
     * ahead.
     */
    @Test
    public void testgenerateSubscriptionInvoiceTwice() {
        Subscription subscription = subscriptionService.locateSubscriptionById(23L);

        Date today = DateUtils.truncate(new Date());
        Date fiveDaysBeforeToday = org.apache.commons.lang.time.DateUtils.addDays(today, -5);
        Date fourFromToday = org.apache.commons.lang.time.DateUtils.addDays(today,4);
        fourFromToday = DateUtils.setMaxTime(fourFromToday);   
        AccountStatement accountStatement = new AccountStatement(subscription.getTenant(), fiveDaysBeforeToday,
                fourFromToday);
    	
        // Counts subscription invoices only, so a renewal invoice added by the same call does not
        // affect the check.
        int noOfSubscriptionInvoiceBefore = accountStatement.getSubscriptionInvoices().size();

        Invoice invoice = invoiceService.generateSubscriptionInvoice(subscription, accountStatement);
        
        int noOfSubscriptionInvoiceAfter = accountStatement.getSubscriptionInvoices().size();
        Assert.assertNotNull(invoice);
        Assert.assertEquals(noOfSubscriptionInvoiceBefore + 1, noOfSubscriptionInvoiceAfter);
        
        // Second call on the same statement: null means no duplicate subscription invoice was
        // made.
        invoice = invoiceService.generateSubscriptionInvoice(subscription, accountStatement);

        int noOfSubscriptionInvoiceAfterSecondTime = accountStatement.getSubscriptionInvoices().size();
        Assert.assertNull(invoice);
        Assert.assertEquals(noOfSubscriptionInvoiceAfterSecondTime, noOfSubscriptionInvoiceAfter);
        
        // Now try after date has changed
        mockDateTimeServiceSetter.setCurrentDate(DateUtils.addOneDay(dateTimeService.getCurrentDate()));        
        
        // Even with the mocked date one day later, the call returns null and the count is
        // unchanged; after() resets the clock.
        invoice = invoiceService.generateSubscriptionInvoice(subscription, accountStatement);
        int noOfSubscriptionInvoiceAfterOneDayisPassed = accountStatement.getSubscriptionInvoices().size();
        Assert.assertNull(invoice);
        Assert.assertEquals(noOfSubscriptionInvoiceAfterOneDayisPassed, noOfSubscriptionInvoiceAfter);
        
    }
}
