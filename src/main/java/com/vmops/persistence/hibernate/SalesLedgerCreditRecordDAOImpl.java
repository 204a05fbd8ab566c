/*
 * Registers the storage of sales ledger credit records as a Spring repository, with every
 * operation inherited from GenericHibernateDAO.
 */
package com.vmops.persistence.hibernate;

import org.springframework.stereotype.Repository;

import com.vmops.model.billing.SalesLedgerCreditRecord;
import com.vmops.persistence.billing.SalesLedgerCreditRecordDAO;

@Repository
public class SalesLedgerCreditRecordDAOImpl extends GenericHibernateDAO<SalesLedgerCreditRecord> implements
        SalesLedgerCreditRecordDAO {
}
