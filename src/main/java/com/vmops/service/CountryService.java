/*
 * Looks up countries by name, country code or ISD code, and lists them with filters, paging and
 * order.
 */
package com.vmops.service;

import java.util.List;

import com.vmops.model.Country;

/**
 * Countries.
 */
public interface CountryService {

    /** See {@link com.vmops.persistence.CountryDAO#getCountries}. */
    List<Country> getCountries(String name, String countryCode2, String isdCode, Integer page, Integer perPage,
            Country.OrderBy orderBy, Boolean ascending);

    Country locateCountryByName(String name);

    Country locateCountryByCode(String countryCode2);

    /**
     * Returns a list, as one ISD code can match several countries.
     */
    List<Country> locateCountryByIsdCode(String isdCode);
}
