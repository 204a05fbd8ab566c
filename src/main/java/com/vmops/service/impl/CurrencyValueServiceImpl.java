/*
 * Looks up currency values read-only through the DAO: by code, all of them, or only the active
 * ones.
 */
package com.vmops.service.impl;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.annotation.Transactional;

import com.vmops.model.CurrencyValue;
import com.vmops.persistence.CurrencyValueDAO;
import com.vmops.service.CurrencyValueService;

@Transactional(readOnly = true)
public class CurrencyValueServiceImpl implements CurrencyValueService {

    @Autowired
    private CurrencyValueDAO currencyValueDAO;

    @Override
    public CurrencyValue locateBYCurrencyCode(String currencyCode) {
        return currencyValueDAO.findByCurrencyCode(currencyCode);
    }

    @Override
    public List<CurrencyValue> getCurrencyValues() {
        // The conditions are null, so unlike listActiveCurrencies this does not ask only for
        // active currencies.
        return currencyValueDAO.findAll(null);
    }

    @Override
    public List<CurrencyValue> listActiveCurrencies() {
        return currencyValueDAO.findAllActiveCurrencies();
    }
}
