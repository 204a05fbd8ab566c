package com.vmops.billing.job.service.impl;

import java.math.BigDecimal;
import java.util.List;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

import com.vmops.model.AccountType;
import com.vmops.model.Tenant;
import com.vmops.model.billing.AccountStatement;
import com.vmops.model.billing.SalesLedgerRecord;
import com.vmops.persistence.billing.AccountStatementDAO;
import com.vmops.portal.config.Configuration;
import com.vmops.service.billing.BillingService;

/**
 * Collects what a tenant owes on its posted statements. The amount due is what is to be settled
 * of the latest posted statement, which carries the older ones forward. Under notional billing it
 * is booked as a notional payment; when the account type requires automatic payment it is charged
 * through the payment gateway (BillingService.addPaymentOrCredit), and a charge that fails counts
 * a payment alert. Once nothing is left to be settled, the posted statements are settled. Other
 * tenants pay by themselves and are left alone, as is a terminated tenant whose payment alerts
 * passed the allowed payment attempts.
 */
public class PaymentRunService extends TenantBillingProcess {

    private static final Logger LOGGER = Logger.getLogger(PaymentRunService.class);

    static final String MEMO = "Payment run";

    @Autowired
    private Configuration config;

    @Autowired
    private BillingService billingService;

    @Autowired
    private AccountStatementDAO accountStatementDAO;

    @Override
    protected void process(Tenant tenant) {
        // A terminated tenant is skipped only when its alerts exceed the maximum; at exactly the
        // maximum it is still charged.
        if (tenant.getState() == Tenant.State.TERMINATED
                && tenant.getPaymentAlertsCounter() > config
                        .getIntValue(Configuration.Names.com_citrix_cpbm_accountManagement_thresholds_maxPaymentAttempts)) {
            return;
        }
        AccountType accountType = tenant.getAccountType();
        SalesLedgerRecord.Type paymentType;
        if (accountType.isNotionalBilling()) {
            paymentType = SalesLedgerRecord.Type.NOTIONAL;
        } else if (accountType.isAutoPayRequired()) {
            paymentType = SalesLedgerRecord.Type.AUTO;
        } else {
            return;
        }
        List<AccountStatement> unsettled = accountStatementDAO.getAccountStatements(tenant,
                AccountStatement.State.POSTED, null, null, Boolean.FALSE, null, null);
        if (unsettled.isEmpty()) {
            return;
        }
        // The first row of a one-row page of posted statements is taken as the latest; unsettled
        // is not empty, so this page is not empty either.
        AccountStatement latest = accountStatementDAO.getAccountStatements(tenant, AccountStatement.State.POSTED, 1,
                1, null, null, null).get(0);
        BigDecimal due = toBeSettled(latest);
        // A due of zero or less is not charged; a null result from the gateway is a failed charge,
        // so an alert is counted and nothing is settled.
        if (due.signum() > 0 && billingService.addPaymentOrCredit(tenant, due, paymentType, MEMO, null) == null) {
            LOGGER.warn("The payment run could not collect " + due + " from account " + tenant.getAccountId());
            tenant.incrementPaymentAlertsCounter();
            tenantService.save(tenant);
            return;
        }
        // Read again rather than reusing due, since the payment may have lowered the latest
        // statement's amount; while it stays above zero nothing is settled.
        if (toBeSettled(latest).signum() <= 0) {
            for (AccountStatement statement : unsettled) {
                statement.setAmountToBeSettled(BigDecimal.ZERO);
                statement.setSettled(true);
                accountStatementDAO.save(statement);
            }
        }
    }

    private static BigDecimal toBeSettled(AccountStatement statement) {
        return statement.getAmountToBeSettled() == null ? BigDecimal.ZERO : statement.getAmountToBeSettled();
    }
}
