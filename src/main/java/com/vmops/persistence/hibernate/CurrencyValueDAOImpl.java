/*
 * Looks up currencies through the HQL helpers of GenericHibernateDAO: one currency by its code,
 * and the active ones in display order.
 */
package com.vmops.persistence.hibernate;

import java.util.List;

import com.vmops.model.CurrencyValue;
import com.vmops.persistence.CurrencyValueDAO;
import org.springframework.stereotype.Repository;

@Repository
public class CurrencyValueDAOImpl extends GenericHibernateDAO<CurrencyValue> implements CurrencyValueDAO {

    @Override
    public CurrencyValue findByCurrencyCode(String currencyCode) {
        // Ordering by id makes first return the lowest id when a code repeats, and no match gives
        // null.
        return first("from CurrencyValue where currencyCode = ? order by id", currencyCode);
    }

    @Override
    public List<CurrencyValue> findAllActiveCurrencies() {
        // Currencies with equal rank are ordered by code.
        return list("from CurrencyValue where active = true order by rank, currencyCode");
    }
}
