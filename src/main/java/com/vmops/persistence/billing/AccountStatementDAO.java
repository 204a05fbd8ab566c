package com.vmops.persistence.billing;

import java.util.Date;
import java.util.List;

import com.vmops.model.Tenant;
import com.vmops.model.billing.AccountStatement;
import com.vmops.model.billing.SalesLedgerRecord;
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

    /** Writes the session's pending changes and reloads the statement from the database. */
    void refresh(AccountStatement statement);

    /**
     * One page (pages count from 1; a page or page size of 0 gives all) of the tenant's payments
     * and credits, the credit records of all its statements, newest first.
     */
    List<SalesLedgerRecord> listPaymentAndCreditsSalesLedgerRecords(Tenant tenant, int page, int perPage);
}
