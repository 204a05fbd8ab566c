package com.vmops.persistence.billing;

import com.vmops.model.billing.SalesLedgerCreditRecord;
import com.vmops.persistence.GenericDAO;

/**
 * Storage of the credit records of the sales ledger.
 */
public interface SalesLedgerCreditRecordDAO extends GenericDAO<SalesLedgerCreditRecord> {
}
