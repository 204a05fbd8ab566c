/*
 * Registers the storage of sales ledger debit records as a Spring repository, with every operation
 * inherited from GenericHibernateDAO.
 */
package com.vmops.persistence.hibernate;

import org.springframework.stereotype.Repository;

import com.vmops.model.billing.SalesLedgerDebitRecord;
import com.vmops.persistence.billing.SalesLedgerDebitRecordDAO;

@Repository
public class SalesLedgerDebitRecordDAOImpl extends GenericHibernateDAO<SalesLedgerDebitRecord> implements
        SalesLedgerDebitRecordDAO {
}
