/*
 * Looks up countries read-only, passing every filter, page, ordering and direction straight to the
 * DAO. It returns a single country for a name or two-letter code, and a list for a dialling code.
 */
package com.vmops.service.impl;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.annotation.Transactional;

import com.vmops.model.Country;
import com.vmops.persistence.CountryDAO;
import com.vmops.service.CountryService;

@Transactional(readOnly = true)
public class CountryServiceImpl implements CountryService {

    @Autowired
    private CountryDAO countryDAO;

    @Override
    public List<Country> getCountries(String name, String countryCode2, String isdCode, Integer page, Integer perPage,
            Country.OrderBy orderBy, Boolean ascending) {
        return countryDAO.getCountries(name, countryCode2, isdCode, page, perPage, orderBy, ascending);
    }

    @Override
    public Country locateCountryByName(String name) {
        return countryDAO.findByName(name);
    }

    @Override
    public Country locateCountryByCode(String countryCode2) {
        return countryDAO.findByCode(countryCode2);
    }

    /**
     * A list is returned because several countries can share one ISD code.
     */
    @Override
    public List<Country> locateCountryByIsdCode(String isdCode) {
        return countryDAO.findByIsdCode(isdCode);
    }
}
