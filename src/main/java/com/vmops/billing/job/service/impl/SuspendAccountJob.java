package com.vmops.billing.job.service.impl;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.log4j.Logger;
import org.springframework.context.MessageSource;

import com.vmops.billing.job.service.BillingProcess;
import com.vmops.internal.service.EmailService;
import com.vmops.model.Tenant;
import com.vmops.model.TenantChange;
import com.vmops.model.billing.AccountStatement;
import com.vmops.persistence.billing.AccountStatementDAO;
import com.vmops.portal.config.Configuration;
import com.vmops.service.TenantService;
import com.vmops.service.billing.BillingAdminService;
import com.vmops.utils.DateUtils;

/**
 * Restricts the accounts whose payments keep failing. An ACTIVE or LOCKED tenant whose payment
 * alerts passed the allowed payment attempts and who still owes money on its provisional statement
 * is judged by the days since the end of its latest posted statement: from the suspension
 * threshold on it is suspended, and otherwise, once the account type's grace period is over, an
 * ACTIVE tenant is locked. The job never terminates an account and never lifts a restriction.
 */
public class SuspendAccountJob implements BillingProcess {

    private static final Logger LOGGER = Logger.getLogger(SuspendAccountJob.class);

    /** The mail template sent to the owner of a restricted account. */
    static final String MAIL_TEMPLATE = "ACCOUNT_RESTRICTED";

    private static final long DAY = org.apache.commons.lang.time.DateUtils.MILLIS_PER_DAY;

    private Configuration config;

    private EmailService emailService;

    private TenantService tenantService;

    private MessageSource messageSource;

    private BillingAdminService billingAdminService;

    private AccountStatementDAO accountStatementDAO;

    private boolean sendmail = true;

    @Override
    public void process(String tenantParam) {
        Tenant tenant = tenantService.get(tenantParam);
        if (tenant.getState() != Tenant.State.ACTIVE && tenant.getState() != Tenant.State.LOCKED) {
            return;
        }
        int maxPaymentAttempts = config
                .getIntValue(Configuration.Names.com_citrix_cpbm_accountManagement_thresholds_maxPaymentAttempts);
        // The alerts must exceed the maximum; at exactly the maximum number of attempts the
        // account is left alone.
        if (tenant.getPaymentAlertsCounter() <= maxPaymentAttempts) {
            return;
        }
        AccountStatement provisional = billingAdminService.getOrCreateProvisionalAccountStatement(tenant);
        // Nothing owed on the provisional statement means nothing to restrict, however many alerts
        // there are.
        if (provisional.getFinalCharges().signum() <= 0) {
            return;
        }
        List<AccountStatement> posted = accountStatementDAO.getAccountStatements(tenant,
                AccountStatement.State.POSTED, 1, 1, null, null, null);
        if (posted.isEmpty()) {
            return;
        }
        long overdueDays = daysSince(posted.get(0).getBillingPeriodEndDate());
        int suspensionThreshold = config
                .getIntValue(Configuration.Names.com_citrix_cpbm_accountManagement_thresholds_paymentFailure_suspensionThreshold);
        Tenant.State state = null;
        // Suspension is checked first, so it wins over the grace period; a LOCKED tenant can only
        // be suspended here.
        if (overdueDays >= suspensionThreshold) {
            state = Tenant.State.SUSPENDED;
        } else if (tenant.getState() == Tenant.State.ACTIVE
                && overdueDays >= tenant.getAccountType().getAccountRestrictionGracePeriod()) {
            state = Tenant.State.LOCKED;
        }
        if (state != null) {
            tenantService.changeState(tenant, state, TenantChange.StateChangeCause.PAYMENT_FAILURE);
            LOGGER.info("Account " + tenant.getAccountId() + " " + state + " after " + overdueDays
                    + " days of payment failure");
            // The state change happens even with mail off; only the owner's mail is skipped.
            if (sendmail) {
                mailOwner(tenant, state);
            }
        }
    }

    /** Whole calendar days from the date's day to today; negative for a date to come. */
    private static long daysSince(Date date) {
        long from = DateUtils.truncate(date).getTime();
        long to = DateUtils.truncate(new Date()).getTime();
        // Rounded rather than cut off, so a gap a little off whole days, as across a daylight
        // saving change, counts as the nearest whole day.
        return Math.round((double) (to - from) / DAY);
    }

    private void mailOwner(Tenant tenant, Tenant.State state) {
        Map<String, Object> model = new HashMap<String, Object>();
        model.put("tenant", tenant);
        model.put("state", state.name());
        // The subject key follows the state, e.g. email.subject.account.suspended, in the default
        // locale; without that key the default text is used.
        String subject = messageSource.getMessage("email.subject.account." + state.name().toLowerCase(),
                new Object[] { tenant.getAccountId() }, "Account " + tenant.getAccountId() + " " + state.name(),
                Locale.getDefault());
        // Only the owner's own address is mailed, not the owner's alert addresses.
        emailService.sendEmail(MAIL_TEMPLATE, model, subject, new String[] { tenant.getOwner().getEmail() }, null);
    }

    public void setConfig(Configuration config) {
        this.config = config;
    }

    public void setEmailService(EmailService emailService) {
        this.emailService = emailService;
    }

    public void setTenantService(TenantService tenantService) {
        this.tenantService = tenantService;
    }

    public void setMessageSource(MessageSource messageSource) {
        this.messageSource = messageSource;
    }

    public void setBillingAdminService(BillingAdminService billingAdminService) {
        this.billingAdminService = billingAdminService;
    }

    public void setAccountStatementDAO(AccountStatementDAO accountStatementDAO) {
        this.accountStatementDAO = accountStatementDAO;
    }

    /** Whether the owner of a restricted account is mailed; on unless set off. */
    public void setSendmail(boolean sendmail) {
        this.sendmail = sendmail;
    }
}
