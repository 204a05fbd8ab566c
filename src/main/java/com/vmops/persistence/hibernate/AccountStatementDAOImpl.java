/*
 * Hibernate implementation of the account statement store. Each finder builds an HQL query with
 * positional parameters and runs it through the inherited query, list and first helpers. Saving
 * and refreshing flush the session so that database rows and loaded objects line up. Invoice
 * removal edits the loaded entities one by one rather than issuing a bulk update.
 */
package com.vmops.persistence.hibernate;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.hibernate.Query;
import org.springframework.stereotype.Repository;

import com.vmops.model.Invoice;
import com.vmops.model.Tenant;
import com.vmops.model.billing.AccountStatement;
import com.vmops.model.billing.SalesLedgerRecord;
import com.vmops.persistence.billing.AccountStatementDAO;

@Repository
public class AccountStatementDAOImpl extends GenericHibernateDAO<AccountStatement> implements AccountStatementDAO {

    /**
     * Saves the statement and flushes, so that the ledger records, spends and invoices added to
     * it get their ids at once.
     */
    @Override
    public AccountStatement save(AccountStatement statement) {
        super.save(statement);
        flush();
        return statement;
    }

    @Override
    @SuppressWarnings("unchecked")
    public List<AccountStatement> getAccountStatements(Tenant tenant, AccountStatement.State state, Integer page,
            Integer perPage, Boolean settled, Date from, Date to) {
        // The tenant filter always applies. Each optional condition below appends its clause and
        // its parameter together, so the ? placeholders and the params list stay in the same
        // order.
        StringBuilder hql = new StringBuilder("from AccountStatement where tenant = ?");
        List<Object> params = new ArrayList<Object>();
        params.add(tenant);
        if (state != null) {
            hql.append(" and state = ?");
            params.add(state);
        }
        if (settled != null) {
            hql.append(" and settled = ?");
            params.add(settled);
        }
        if (from != null) {
            hql.append(" and billingPeriodEndDate >= ?");
            params.add(from);
        }
        if (to != null) {
            hql.append(" and billingPeriodStartDate <= ?");
            params.add(to);
        }
        // Newest period comes first. Paging applies only when page and perPage are both non-null:
        // page 3 of 10 skips 20 rows and returns up to 10.
        hql.append(" order by billingPeriodStartDate desc");
        Query query = query(hql.toString(), params.toArray());
        if (page != null && perPage != null) {
            query.setFirstResult((page - 1) * perPage);
            query.setMaxResults(perPage);
        }
        return query.list();
    }

    @Override
    public List<AccountStatement> getProvisionalStatementsBefore(Date date, Tenant tenant) {
        // Oldest period comes first, and the end date must be strictly before the date, so a
        // period ending exactly at the date is left out.
        return list("from AccountStatement where tenant = ? and state = ? and billingPeriodEndDate < ?"
                + " order by billingPeriodStartDate", tenant, AccountStatement.State.PROVISIONAL, date);
    }

    /**
     * Sets removed on the loaded invoices themselves, so that statements already in the session
     * see the change.
     */
    @Override
    @SuppressWarnings("unchecked")
    public void removeAllInvoices(Tenant tenant) {
        // Every invoice removed in this call gets the same timestamp. The changes reach the
        // database when the session flushes, as for any managed entity.
        Date now = new Date();
        List<Invoice> invoices = query("from Invoice where tenant = ? and removed is null", tenant).list();
        for (Invoice invoice : invoices) {
            invoice.setRemoved(now);
        }
    }

    @Override
    public List<AccountStatement> getStatementsPostedBetween(Date from, Date to) {
        return list("from AccountStatement where state = ? and postedAt >= ? and postedAt < ? order by id",
                AccountStatement.State.POSTED, from, to);
    }

    @Override
    public AccountStatement findByParam(String uuid) {
        return first("from AccountStatement where uuid = ?", uuid);
    }

    @Override
    public void refresh(AccountStatement statement) {
        // Flushing first keeps pending changes from being overwritten by the reload.
        flush();
        getSession().refresh(statement);
    }

    @Override
    @SuppressWarnings("unchecked")
    public List<SalesLedgerRecord> listPaymentAndCreditsSalesLedgerRecords(Tenant tenant, int page, int perPage) {
        Query query = query("from SalesLedgerCreditRecord where tenant = ? order by createdAt desc, id desc", tenant);
        // Paging applies only when both values are positive: page 2 of 25 skips 25 rows. The id
        // ordering breaks ties among records with the same createdAt.
        if (page > 0 && perPage > 0) {
            query.setFirstResult((page - 1) * perPage).setMaxResults(perPage);
        }
        return query.list();
    }
}
