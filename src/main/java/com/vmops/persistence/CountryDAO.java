package com.vmops.persistence;

import java.util.List;

import com.vmops.model.Country;

/**
 * getCountries leaves out countries with no order, even when they match every filter.
 */
public interface CountryDAO extends GenericDAO<Country> {

    Country findByName(String name);

    Country findByCode(String countryCode2);

    /**
     * A list, since several countries can share one dialling code.
     */
    List<Country> findByIsdCode(String isdCode);

    /**
     * The listed countries (those with an order) that match every filter given: a part of the name, the code, the dialling code. The page counts from 1.
     */
    List<Country> getCountries(String name, String countryCode2, String isdCode, Integer page, Integer perPage, Country.OrderBy orderBy, Boolean ascending);
}
