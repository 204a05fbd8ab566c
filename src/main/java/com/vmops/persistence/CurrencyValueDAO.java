/*
 * Storage of currencies, found by currency code or listed when active.
 */
package com.vmops.persistence;

import java.util.List;

import com.vmops.model.CurrencyValue;

public interface CurrencyValueDAO extends GenericDAO<CurrencyValue> {

    CurrencyValue findByCurrencyCode(String currencyCode);

    List<CurrencyValue> findAllActiveCurrencies();
}
