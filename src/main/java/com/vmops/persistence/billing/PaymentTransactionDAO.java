package com.vmops.persistence.billing;

import java.util.List;
import java.util.Map;

import com.vmops.model.billing.PaymentTransaction;
import com.vmops.persistence.GenericDAO;
import com.vmops.portal.config.SearchParams;

/**
 * Storage of payment transactions.
 */
public interface PaymentTransactionDAO extends GenericDAO<PaymentTransaction> {

    /**
     * The transactions an HQL query selects, with its named parameters bound (none when null),
     * limited to the page the search parameters ask for (null for all).
     */
    List<PaymentTransaction> findByQuery(String hql, Map<String, Object> params, SearchParams searchParams);
}
