/*
 * Settles a tenant's payment against its posted account statements. When the provisional statement
 * owes nothing, every posted statement is marked settled and all their invoice dues are zeroed.
 * Otherwise the payment lowers the latest posted statement's amount to be settled. On request, the
 * payment plus the provisional statement's unapplied payments then pays due invoices of the oldest
 * statement that has any, and the rest becomes the new unapplied payments. Changes go through
 * setters on objects the DAO loaded, and nothing is saved explicitly here.
 */
package com.vmops.service.impl.billing;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.annotation.Transactional;

import com.vmops.model.Invoice;
import com.vmops.model.Tenant;
import com.vmops.model.billing.AccountStatement;
import com.vmops.persistence.billing.AccountStatementDAO;
import com.vmops.service.billing.BillingUtilityService;

/**
 * Class-level, so settle runs inside one transaction.
 */
@Transactional
public class BillingUtilityServiceImpl implements BillingUtilityService {

    @Autowired
    private AccountStatementDAO accountStatementDAO;

    @Override
    public void settle(Tenant tenant, AccountStatement provisional, BigDecimal amount, boolean payOffDueInvoices) {
        // Only the POSTED state is given; the other criteria are left null.
        List<AccountStatement> posted = accountStatementDAO.getAccountStatements(tenant,
                AccountStatement.State.POSTED, null, null, null, null, null);
        // Zero or negative final charges take this path, and the amount passed in is not used on
        // it.
        if (provisional.getFinalCharges().signum() <= 0) {
            for (AccountStatement statement : posted) {
                for (Invoice invoice : statement.getInvoices()) {
                    if (invoice.getAmountDue() != null) {
                        invoice.setAmountDue(BigDecimal.ZERO);
                    }
                }
                markSettled(statement);
            }
            // Only invoices in the Posted state are cleared here, unlike the posted statements
            // above, where every invoice with a due is cleared.
            for (Invoice invoice : provisional.getInvoices()) {
                if (invoice.getState() == Invoice.InvoiceState.Posted && invoice.getAmountDue() != null) {
                    invoice.setAmountDue(BigDecimal.ZERO);
                }
            }
            provisional.setUnappliedPayments(BigDecimal.ZERO);
            return;
        }
        // The first posted statement is taken as the latest, and the reverse below as oldest
        // first, so this relies on the order the DAO returns.
        if (!posted.isEmpty() && posted.get(0).getAmountToBeSettled() != null) {
            AccountStatement latest = posted.get(0);
            // For example, 100 to settle and a payment of 30 leaves 70, while a payment of 150
            // gives -50, which is stored as 0.
            BigDecimal left = latest.getAmountToBeSettled().subtract(amount);
            latest.setAmountToBeSettled(left.signum() > 0 ? left : BigDecimal.ZERO);
        }
        // When false, the payment only lowers the latest statement's figure, and invoices and
        // unapplied payments stay as they are.
        if (payOffDueInvoices) {
            List<AccountStatement> oldestFirst = new ArrayList<AccountStatement>(posted);
            Collections.reverse(oldestFirst);
            provisional.setUnappliedPayments(payOff(oldestFirst, amount.add(provisional.getUnappliedPayments())));
        }
    }

    /**
     * Pays the due invoices of the first statement that has any with the budget, and returns what
     * is left of it.
     */
    private BigDecimal payOff(List<AccountStatement> statements, BigDecimal budget) {
        // The caller passes oldest first, so the oldest statement with a due invoice is the one
        // paid.
        for (AccountStatement statement : statements) {
            List<Invoice> due = dueInvoices(statement);
            if (due.isEmpty()) {
                continue;
            }
            for (Invoice invoice : due) {
                if (budget.signum() <= 0) {
                    break;
                }
                // For example, a budget of 50 against dues of 30 and 40 in id order: the first
                // drops to 0 with 20 left, then the second drops to 20 and the budget to 0.
                BigDecimal paid = budget.min(invoice.getAmountDue());
                BigDecimal left = invoice.getAmountDue().subtract(paid);
                invoice.setAmountDue(left.signum() > 0 ? left : BigDecimal.ZERO);
                budget = budget.subtract(paid);
            }
            if (dueInvoices(statement).isEmpty()) {
                markSettled(statement);
            }
            // Stops after the first statement with dues, so any budget still left is returned
            // rather than spent on later statements.
            break;
        }
        return budget;
    }

    /** The posted invoices of the statement with an amount due, oldest first. */
    private static List<Invoice> dueInvoices(AccountStatement statement) {
        List<Invoice> due = new ArrayList<Invoice>();
        for (Invoice invoice : statement.getInvoices()) {
            if (invoice.getState() == Invoice.InvoiceState.Posted && invoice.getAmountDue() != null
                    && invoice.getAmountDue().signum() > 0) {
                due.add(invoice);
            }
        }
        // Sorted by ascending id, so lower ids are paid first.
        Collections.sort(due, new Comparator<Invoice>() {
            @Override
            public int compare(Invoice first, Invoice second) {
                return first.getId().compareTo(second.getId());
            }
        });
        return due;
    }

    /**
     * Shared by the zero-charge path and payOff, so the three fields always change together.
     */
    private static void markSettled(AccountStatement statement) {
        statement.setAmountToBeSettled(BigDecimal.ZERO);
        statement.setDueInvoicesPaid(Boolean.TRUE);
        statement.setSettled(true);
    }
}
