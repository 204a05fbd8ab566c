package com.vmops.persistence.billing;

import java.util.Date;
import java.util.List;

import com.vmops.model.Tenant;
import com.vmops.model.billing.AccountStatement;
import com.vmops.persistence.GenericDAO;

/**
 * Storage of account statements.
 */
public interface AccountStatementDAO extends GenericDAO<AccountStatement> {

    /**
     * The tenant's statements, newest billing period first. Every other argument narrows the list
     * and is ignored when null: the state, the settled flag, periods ending on or after
     * {@code from} and periods starting on or before {@code to}. A page (from 1) and a page size
     * together select one page.
     */
    List<AccountStatement> getAccountStatements(Tenant tenant, AccountStatement.State state, Integer page,
            Integer perPage, Boolean settled, Date from, Date to);

    /** The tenant's provisional statements whose billing period ended before the date. */
    List<AccountStatement> getProvisionalStatementsBefore(Date date, Tenant tenant);

    /** Marks every live invoice of the tenant removed. */
    void removeAllInvoices(Tenant tenant);

    /** The posted statements whose posting time is from {@code from} up to, not including, {@code to}, by id. */
    List<AccountStatement> getStatementsPostedBetween(Date from, Date to);

    /** The statement with this uuid, or null. */
    AccountStatement findByParam(String uuid);
}
