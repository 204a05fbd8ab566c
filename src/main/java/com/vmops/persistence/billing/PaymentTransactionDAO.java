package com.vmops.persistence.billing;

import com.vmops.model.billing.PaymentTransaction;
import com.vmops.persistence.GenericDAO;

/**
 * Storage of payment transactions.
 */
public interface PaymentTransactionDAO extends GenericDAO<PaymentTransaction> {
}
