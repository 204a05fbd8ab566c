/*
 * Finds the tenant's provisional account statement covering now, or builds and saves one for the
 * billing period that contains now. Period boundaries follow the configured billing period type: a
 * fixed number of days, a fixed day of the month, or the day of the month on which the tenant was
 * created. A new statement starts where the latest one ends, unless that is in the future, and is
 * stepped forward period by period to now. It then carries forward the latest statement, gets a
 * spend summary per tenant user and has renewal invoices generated before it is saved.
 */
package com.vmops.service.impl.billing;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.annotation.Transactional;

import com.vmops.internal.service.InvoiceService;
import com.vmops.model.Tenant;
import com.vmops.model.User;
import com.vmops.model.billing.AccountStatement;
import com.vmops.model.billing.UserSpendSummary;
import com.vmops.persistence.billing.AccountStatementDAO;
import com.vmops.portal.config.Configuration;
import com.vmops.service.DateTimeService;
import com.vmops.service.billing.BillingAdminService;
import com.vmops.utils.BillingUtils.BillingPeriodType;
import com.vmops.utils.DateUtils;

@Transactional
public class BillingAdminServiceImpl implements BillingAdminService {

    @Autowired
    private Configuration appConfig;

    @Autowired
    private AccountStatementDAO accountStatementDAO;

    @Autowired
    private DateTimeService dateTimeService;

    @Autowired
    private InvoiceService invoiceService;

    @Override
    public AccountStatement getOrCreateProvisionalAccountStatement(Tenant tenant) {
        Date now = dateTimeService.getCurrentDate();
        // Page 1 with one item, limited to PROVISIONAL statements whose range includes now; a hit
        // is reused as it is.
        List<AccountStatement> current = accountStatementDAO.getAccountStatements(tenant,
                AccountStatement.State.PROVISIONAL, 1, 1, null, now, now);
        if (!current.isEmpty()) {
            return current.get(0);
        }
        // No state filter here: the first statement the DAO returns is the one carried forward.
        List<AccountStatement> latest = accountStatementDAO.getAccountStatements(tenant, null, 1, 1, null, null, null);
        AccountStatement previous = latest.isEmpty() ? null : latest.get(0);
        Date start = previous == null ? null : previous.nextPeriodStart();
        // With no earlier statement, or one whose next period starts after now, the period starts
        // at now truncated by DateUtils.
        if (start == null || start.after(now)) {
            start = DateUtils.truncate(now);
        }
        Date next = nextPeriodStart(tenant, start);
        // Stops at the last boundary at or before now: with periods starting on the 5th, a start
        // of 5 January and now 20 March, start ends at 5 March and next at 5 April.
        while (!next.after(now)) {
            start = next;
            next = nextPeriodStart(tenant, start);
        }
        // The end is one millisecond before the next period starts, so consecutive statements
        // neither overlap nor leave a gap.
        AccountStatement statement = new AccountStatement(tenant, start, new Date(next.getTime() - 1));
        if (previous != null) {
            statement.carryForward(previous);
        }
        for (User user : tenant.getUsers()) {
            // One summary for each user currently in the tenant's users collection.
            new UserSpendSummary(statement, user);
        }
        invoiceService.generateRenewalInvoices(statement);
        return accountStatementDAO.save(statement);
    }

    /**
     * The start of the billing period after the one that starts at the date: a fixed number of
     * days later, or the next day of the month on which the periods start (the configured one,
     * or the day the tenant's account was opened), the last day of a shorter month standing in.
     */
    private Date nextPeriodStart(Tenant tenant, Date start) {
        BillingPeriodType type = BillingPeriodType.valueOfSetting(appConfig
                .getIntValue(Configuration.Names.com_citrix_cpbm_portal_billing_billingPeriod_type));
        if (type == BillingPeriodType.FIXED_LENGTH) {
            return DateUtils.addDays(start, appConfig
                    .getIntValue(Configuration.Names.com_citrix_cpbm_portal_billing_billingPeriod_config));
        }
        Calendar calendar = Calendar.getInstance();
        int day;
        if (type == BillingPeriodType.FIXED_DATE) {
            day = appConfig.getIntValue(Configuration.Names.com_citrix_cpbm_portal_billing_billingPeriod_config);
        } else {
            // Any type other than fixed length or fixed date takes its day from the tenant's
            // creation date, or from start when that is unknown.
            calendar.setTime(tenant.getCreatedAt() == null ? start : tenant.getCreatedAt());
            day = calendar.get(Calendar.DAY_OF_MONTH);
        }
        calendar.setTime(start);
        // A day beyond the month's length is clamped: day 31 in April gives the 30th.
        setDayOfMonth(calendar, day);
        // If that day is not after start, the next month is used: day 1 first, then one month,
        // then clamping again. With start 28 February and day 31, 28 February is not after start,
        // so 1 March, then 31 March.
        if (!calendar.getTime().after(start)) {
            calendar.set(Calendar.DAY_OF_MONTH, 1);
            calendar.add(Calendar.MONTH, 1);
            setDayOfMonth(calendar, day);
        }
        return calendar.getTime();
    }

    private static void setDayOfMonth(Calendar calendar, int day) {
        // getActualMaximum reads the calendar's current month and year, so a leap-year February
        // allows 29.
        calendar.set(Calendar.DAY_OF_MONTH, Math.min(day, calendar.getActualMaximum(Calendar.DAY_OF_MONTH)));
    }
}
