package com.vmops.persistence.billing;

import com.vmops.model.billing.SalesLedgerDebitRecord;
import com.vmops.persistence.GenericDAO;

/**
 * Storage of the debit records of the sales ledger.
 */
public interface SalesLedgerDebitRecordDAO extends GenericDAO<SalesLedgerDebitRecord> {
}
