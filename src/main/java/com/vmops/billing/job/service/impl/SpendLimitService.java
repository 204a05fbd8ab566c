package com.vmops.billing.job.service.impl;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

import com.vmops.internal.service.EmailService;
import com.vmops.internal.service.EventService;
import com.vmops.internal.service.NotificationService;
import com.vmops.model.AccountHolder;
import com.vmops.model.AccountType;
import com.vmops.model.Event;
import com.vmops.model.SpendAlertSubscription;
import com.vmops.model.Tenant;
import com.vmops.model.TenantChange;
import com.vmops.model.User;
import com.vmops.model.UserAlertPreferences;
import com.vmops.model.billing.AccountStatement;
import com.vmops.model.billing.DailyAccountSpend;
import com.vmops.model.billing.DailyUserSpend;
import com.vmops.model.billing.SalesLedgerRecord;
import com.vmops.model.billing.UserSpendSummary;
import com.vmops.persistence.UserAlertPreferencesDAO;
import com.vmops.persistence.billing.AccountStatementDAO;
import com.vmops.portal.config.Configuration;
import com.vmops.portal.config.EmailAlias;
import com.vmops.service.DateTimeService;
import com.vmops.service.billing.BillingAdminService;
import com.vmops.service.billing.BillingService;

/**
 * Watches the spending of an active or locked tenant and of its users against their budgets and
 * the tenant's spend limit, in the billing period of the tenant's provisional statement. The
 * figures are those of the last daily record: the spend to month and the spend of the day.
 * <p>
 * Budgets: the levels are the first and second alert settings and 100 percent, plus the
 * percentages of the spend alert subscriptions on the holder. When the spend reaches a level above
 * the highest one already alerted in the period, the highest level reached is alerted once: an
 * event (a custom notification when a subscription's level is the highest) and a mail to the
 * holder's addresses showing the level.
 * <p>
 * Spend limit: reaching 100 percent is a breach, handled once in the period with an event and the
 * account type's breach action (see {@link #breach}); reaching the credit alert percentage tells
 * the accounts team by mail. A tenant without a spend limit whose spend reaches the credit
 * exposure of its account type in its currency is reported to the sales team by mail, once for
 * each exposure level.
 * <p>
 * What was alerted is kept on the provisional statement and on the users' spend summaries, so
 * that a run on unchanged figures sends nothing.
 */
public class SpendLimitService extends TenantBillingProcess {

    private static final Logger LOGGER = Logger.getLogger(SpendLimitService.class);

    private static final BigDecimal HUNDRED = BigDecimal.valueOf(100);

    /** The event of a budget level or of the spend limit reached; arguments: what was reached, the percentage. */
    static final String THRESHOLD_EVENT = "event.subject.spend.threshold.crossed";

    /** The event of a spend alert subscription's level reached; same arguments. */
    static final String CUSTOM_EVENT = "event.subject.custom.spend.notification";

    static final String BUDGET = "Budget";

    static final String LIMIT = "Limit";

    @Autowired
    private Configuration config;

    @Autowired
    private BillingAdminService billingAdminService;

    @Autowired
    private BillingService billingService;

    @Autowired
    private AccountStatementDAO accountStatementDAO;

    @Autowired
    private NotificationService notificationService;

    @Autowired
    private UserAlertPreferencesDAO userAlertPreferencesDAO;

    @Autowired
    private EventService eventService;

    @Autowired
    private EmailService emailService;

    @Autowired
    private DateTimeService dateTimeService;

    /** The last daily figures of a holder. */
    private static final class Spend {

        private final BigDecimal toMonth;

        private final BigDecimal today;

        Spend(BigDecimal toMonth, BigDecimal today) {
            // Null figures count as zero, so comparisons and percentages never meet a null.
            this.toMonth = toMonth == null ? BigDecimal.ZERO : toMonth;
            this.today = today == null ? BigDecimal.ZERO : today;
        }
    }

    @Override
    protected void process(Tenant tenant) {
        // Only ACTIVE and LOCKED tenants are watched, so a tenant that a breach suspended is
        // skipped on later runs.
        if (tenant.getState() != Tenant.State.ACTIVE && tenant.getState() != Tenant.State.LOCKED) {
            return;
        }
        AccountStatement statement = billingAdminService.getOrCreateProvisionalAccountStatement(tenant);
        List<DailyAccountSpend> days = statement.getDailyAccountSpend();
        // No daily record yet gives zero spend, so no level is reached.
        DailyAccountSpend last = days.isEmpty() ? null : days.get(days.size() - 1);
        Spend spend = last == null ? new Spend(null, null) : new Spend(last.getSpendToMonth(), last.getSpendToday());

        statement.setSpendBudgetAlertLevel(alertBudget(tenant, tenant, tenant.getSpendBudget(), spend,
                statement.getSpendBudgetAlertLevel()));
        // A spend limit of zero or less counts as none, and the tenant is checked against its
        // credit exposure instead.
        if (tenant.getSpendLimit() != null && tenant.getSpendLimit().signum() > 0) {
            checkSpendLimit(tenant, statement, spend);
        } else {
            checkCreditExposure(tenant, statement, spend);
        }
        for (User user : tenant.getUsers()) {
            UserSpendSummary summary = statement.getSpendSummaryByUser(user);
            // A user without a spend summary or daily records keeps its recorded alert level.
            if (summary == null || summary.getDailyUserSpend().isEmpty()) {
                continue;
            }
            List<DailyUserSpend> userDays = summary.getDailyUserSpend();
            DailyUserSpend userLast = userDays.get(userDays.size() - 1);
            summary.setSpendBudgetAlertLevel(alertBudget(tenant, user, user.getSpendBudget(),
                    new Spend(userLast.getSpendToMonth(), userLast.getSpendToday()), summary.getSpendBudgetAlertLevel()));
        }
        // Saved once after every check; the alert levels recorded here are what keep the next run
        // from mailing again.
        accountStatementDAO.save(statement);
    }

    /**
     * Alerts the highest budget level that the holder's spend reached, when it is above the level
     * already alerted, and returns the level alerted so far.
     */
    private BigDecimal alertBudget(Tenant tenant, AccountHolder holder, BigDecimal budget, Spend spend,
            BigDecimal alerted) {
        // Without a positive budget nothing is alerted and the recorded level is kept; this also
        // avoids dividing by zero.
        if (budget == null || budget.signum() <= 0) {
            return alerted;
        }
        // Example: 450 spent on a budget of 600 gives 75.0000000000 percent.
        BigDecimal percentage = percentage(spend.toMonth, budget);
        BigDecimal level = null;
        for (Configuration.Names name : new Configuration.Names[] {
                Configuration.Names.com_citrix_cpbm_portal_billing_spendBudget_firstAlert,
                Configuration.Names.com_citrix_cpbm_portal_billing_spendBudget_secondAlert }) {
            // Unset alert settings are skipped; the order does not matter, since the highest level
            // reached wins.
            level = higherReached(level, setting(name), percentage);
        }
        level = higherReached(level, HUNDRED, percentage);
        SpendAlertSubscription custom = null;
        for (SpendAlertSubscription subscription : notificationService.getSubscriptionsOnAccountHolder(holder)) {
            BigDecimal customLevel = subscription.getPercentage();
            // The highest subscription level reached; when two subscriptions have equal
            // percentages, the first listed is kept.
            if (customLevel != null && customLevel.compareTo(percentage) <= 0
                    && (custom == null || customLevel.compareTo(custom.getPercentage()) > 0)) {
                custom = subscription;
            }
        }
        // A subscription wins only when strictly above the standard level, so at equal levels the
        // standard event is sent.
        if (custom != null && (level == null || custom.getPercentage().compareTo(level) > 0)) {
            level = custom.getPercentage();
        } else {
            custom = null;
        }
        // Example: with 80 alerted, reaching 100 alerts 100, while reaching 80 again sends
        // nothing; the returned level never falls within the period.
        if (level == null || alerted != null && level.compareTo(alerted) <= 0) {
            return alerted;
        }

        // Example: a level of 75.50 gives the arguments "Budget,75.5".
        String arguments = BUDGET + "," + level.stripTrailingZeros().toPlainString();
        String message = custom == null ? THRESHOLD_EVENT : CUSTOM_EVENT;
        if (holder instanceof User) {
            eventService.createEvent(dateTimeService.getCurrentDate(), (User) holder, message, arguments,
                    Event.Source.PORTAL, Event.Scope.USER, Event.Category.ACCOUNT, Event.Severity.INFORMATION, true);
        } else {
            eventService.createEvent(dateTimeService.getCurrentDate(), tenant, message, arguments,
                    Event.Source.PORTAL, Event.Scope.ACCOUNT, Event.Category.ACCOUNT, Event.Severity.INFORMATION, true);
        }
        // The tenant's budget mail goes to the owner and the owner's verified alert addresses.
        User user = holder instanceof User ? (User) holder : tenant.getOwner();
        Set<String> to = recipients(user);
        if (custom != null && custom.getUser() != null) {
            // The subscriber's own address is added as well; the set drops duplicates.
            to.add(custom.getUser().getEmail());
        }
        Map<String, Object> model = model(tenant, spend);
        model.put("user", user);
        model.put("budget", budget);
        // Example: 33.3333333333 is shown as 33.3.
        model.put("percentage", level.setScale(1, RoundingMode.HALF_UP).toPlainString());
        mail("SPEND_BUDGET_WARNING", model, to);
        return level;
    }

    /** The level when the percentage reached it and it is above the current one, else the current one. */
    private static BigDecimal higherReached(BigDecimal current, BigDecimal level, BigDecimal percentage) {
        if (level != null && level.compareTo(percentage) <= 0 && (current == null || level.compareTo(current) > 0)) {
            return level;
        }
        return current;
    }

    /** Handles the breach of the spend limit and the credit alert, each once in the period. */
    private void checkSpendLimit(Tenant tenant, AccountStatement statement, Spend spend) {
        BigDecimal percentage = percentage(spend.toMonth, tenant.getSpendLimit());
        BigDecimal handled = statement.getSpendLimitAlertLevel();
        // The breach is handled first so that handled is 100 before the credit check; a credit
        // alert at or below 100 is then not mailed in the same run.
        if (reachedAbove(percentage, HUNDRED, handled)) {
            breach(tenant, spend);
            handled = HUNDRED;
        }
        BigDecimal creditAlert = setting(Configuration.Names.com_citrix_cpbm_portal_billing_spendLimit_creditAlert);
        if (creditAlert != null && reachedAbove(percentage, creditAlert, handled)) {
            Map<String, Object> model = model(tenant, spend);
            model.put("percentage", creditAlert.setScale(1, RoundingMode.HALF_UP).toPlainString());
            mail("CREDIT_LIMIT_CREDIT_NOTIFY", model, address(config
                    .getValue(Configuration.Names.com_citrix_cpbm_crm_notifications_accountsOutboundEmail)));
            // Handled keeps the highest level dealt with, so a lower credit alert never lowers it.
            handled = handled == null ? creditAlert : handled.max(creditAlert);
        }
        statement.setSpendLimitAlertLevel(handled);
    }

    private static boolean reachedAbove(BigDecimal percentage, BigDecimal level, BigDecimal handled) {
        // True when the percentage reaches the level and nothing at or above that level was
        // handled in the period.
        return percentage.compareTo(level) >= 0 && (handled == null || handled.compareTo(level) < 0);
    }

    /**
     * A breach of the spend limit: an event of the tenant and the breach action of its account type
     * (NO_ACTION when it has none). SUSPEND and RESTRICT suspend or lock the account, AUTO_PAY
     * charges the spend (see getAutoPayAmount). The owner is told, except under ALERT_INTERNAL;
     * under SUSPEND, ALERT and ALERT_INTERNAL the sales team gets an internal notice and a copy of
     * what the owner is (or under ALERT_INTERNAL would be) told.
     */
    private void breach(Tenant tenant, Spend spend) {
        eventService.createEvent(dateTimeService.getCurrentDate(), tenant, THRESHOLD_EVENT, LIMIT + ",100",
                Event.Source.PORTAL, Event.Scope.ACCOUNT, Event.Category.ACCOUNT, Event.Severity.INFORMATION, true);
        AccountType.SpendBreachAction action = tenant.getAccountType().getCreditExposureBreach();
        // An account type without a breach action only gets the event and the warning mail to the
        // owner.
        if (action == null) {
            action = AccountType.SpendBreachAction.NO_ACTION;
        }
        Map<String, Object> model = model(tenant, spend);
        model.put("user", tenant.getOwner());
        String notice = "CREDIT_LIMIT_WARNING";
        String internalNotice = null;
        switch (action) {
        case SUSPEND:
            tenantService.changeState(tenant, Tenant.State.SUSPENDED, TenantChange.StateChangeCause.SPEND_LIMIT_BREACH);
            notice = "CREDIT_LIMIT_CROSSED_SERVICE_SUSPENDED";
            internalNotice = "CREDIT_LIMIT_CROSSED_SERVICE_SUSPENDED_NOTIFICATION";
            break;
        case RESTRICT:
            tenantService.changeState(tenant, Tenant.State.LOCKED, TenantChange.StateChangeCause.SPEND_LIMIT_BREACH);
            notice = "CREDIT_LIMIT_CROSSED_SERVICE_RESTRICTED";
            break;
        case AUTO_PAY:
            // The spend before is the spend to month less today's spend, so only today's rise is
            // charged.
            BigDecimal amount = getAutoPayAmount(tenant, spend.toMonth, spend.toMonth.subtract(spend.today));
            // A charge of nothing, or one the gateway refuses with null, keeps the plain warning
            // and is only logged.
            if (amount.signum() > 0
                    && billingService.addPaymentOrCredit(tenant, amount, SalesLedgerRecord.Type.AUTO,
                            "Spend limit reached", null) != null) {
                model.put("amount", amount);
                notice = "CREDIT_LIMIT_AUTO_PAY";
            } else {
                LOGGER.warn("No automatic payment of " + amount + " for account " + tenant.getAccountId()
                        + " at its spend limit");
            }
            break;
        case ALERT:
        case ALERT_INTERNAL:
            internalNotice = "CREDIT_LIMIT_BREACH_ALERT";
            break;
        default:
            break;
        }
        // Under ALERT_INTERNAL the owner gets nothing, yet the sales copy below still carries the
        // owner's notice.
        if (action != AccountType.SpendBreachAction.ALERT_INTERNAL) {
            mail(notice, model, recipients(tenant.getOwner()));
        }
        if (internalNotice != null) {
            Set<String> sales = address(config.getEmailAlias(EmailAlias.SALES));
            mail(internalNotice, model, sales);
            mail(notice, model, sales);
        }
    }

    /**
     * The amount charged under AUTO_PAY when the spend rose from the spend before to the spend
     * now: nothing while the spend now is under the tenant's spend limit, else the rise rounded up
     * to whole spend limits.
     */
    public BigDecimal getAutoPayAmount(Tenant tenant, BigDecimal spendNow, BigDecimal spendBefore) {
        BigDecimal limit = tenant.getSpendLimit();
        if (limit == null || limit.signum() <= 0 || spendNow.compareTo(limit) < 0) {
            return BigDecimal.ZERO;
        }
        // Example: with a limit of 100, a spend before of 90 and a spend now of 250, the rise of
        // 160 rounds up to 2 limits, a charge of 200; a fall in spend charges nothing.
        BigDecimal limits = spendNow.subtract(spendBefore).divide(limit, 0, RoundingMode.CEILING);
        return limits.signum() > 0 ? limits.multiply(limit) : BigDecimal.ZERO;
    }

    /** Reports to sales a tenant without spend limit that reached a new credit exposure level. */
    private void checkCreditExposure(Tenant tenant, AccountStatement statement, Spend spend) {
        BigDecimal exposure = tenant.getAccountType().getCreditExposureLimit(tenant.getCurrency());
        BigDecimal reported = statement.getCreditExposureMarkerLevel();
        // A null exposure is skipped; otherwise sales is told again only when the exposure rises
        // above the level already reported.
        if (exposure == null || spend.toMonth.compareTo(exposure) < 0
                || reported != null && exposure.compareTo(reported) <= 0) {
            return;
        }
        Map<String, Object> model = model(tenant, spend);
        model.put("exposure", exposure);
        mail("CREDIT_EXPOSURE_MARKER_LEVEL", model, address(config.getEmailAlias(EmailAlias.SALES)));
        statement.setCreditExposureMarkerLevel(exposure);
    }

    /** The spend as a percentage of the base. */
    private static BigDecimal percentage(BigDecimal spend, BigDecimal base) {
        // Ten decimal places, rounded half up; the base must be above zero, which both callers
        // ensure. Example: 1 of 3 gives 33.3333333333.
        return spend.multiply(HUNDRED).divide(base, 10, RoundingMode.HALF_UP);
    }

    /** A percentage setting, or null when it is not set. */
    private BigDecimal setting(Configuration.Names name) {
        String value = config.getValue(name);
        // A value that is not a number throws NumberFormatException out of process.
        return value == null || value.trim().length() == 0 ? null : new BigDecimal(value.trim());
    }

    /** The user's address and the user's verified alert addresses. */
    private Set<String> recipients(User user) {
        Set<String> to = address(user.getEmail());
        for (UserAlertPreferences preferences : userAlertPreferencesDAO.findByUser(user)) {
            if (preferences.getAlertType() == UserAlertPreferences.AlertType.USER_ALERT_EMAIL
                    && preferences.isEmailVerified()) {
                to.add(preferences.getEmailAddress());
            }
        }
        return to;
    }

    private static Set<String> address(String address) {
        Set<String> to = new LinkedHashSet<String>();
        // A null address gives an empty set, so the mail is then not sent.
        if (address != null) {
            to.add(address);
        }
        return to;
    }

    private static Map<String, Object> model(Tenant tenant, Spend spend) {
        Map<String, Object> model = new HashMap<String, Object>();
        model.put("tenant", tenant);
        model.put("spend", spend.toMonth);
        model.put("limit", tenant.getSpendLimit());
        return model;
    }

    /** Mails the template, with the subject "email.subject." and its name in lower case. */
    private void mail(String template, Map<String, Object> model, Set<String> to) {
        // With no recipients nothing is sent, so a missing owner address or alias raises no error.
        if (to.isEmpty()) {
            return;
        }
        // Example: CREDIT_LIMIT_WARNING uses the subject key email.subject.credit_limit_warning.
        emailService.sendEmail(template, model, "email.subject." + template.toLowerCase(),
                to.toArray(new String[to.size()]), null);
    }
}
