package com.vmops.service;

import java.util.List;

import com.vmops.model.CurrencyValue;

/**
 * The currencies the platform knows.
 */
public interface CurrencyValueService {

    /** The currency of this code, e.g. "USD", or null. */
    CurrencyValue locateBYCurrencyCode(String currencyCode);

    /** Every currency, active or not. */
    List<CurrencyValue> getCurrencyValues();

    /** The currencies accounts may use, in display order. */
    List<CurrencyValue> listActiveCurrencies();
}
