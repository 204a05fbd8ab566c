/*
 * Persists a country with its name, two- and three-letter codes, dialling code, list position and
 * the codes of its states. State codes are kept in a separate table keyed by country_id. They are
 * loaded with each country through a second select rather than a join. OrderBy names the entity
 * properties that a country list can be sorted by.
 */
package com.vmops.model;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.CollectionTable;
import javax.persistence.Column;
import javax.persistence.ElementCollection;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.Table;

import org.hibernate.annotations.Fetch;
import org.hibernate.annotations.FetchMode;

/**
 * A country with its codes and the codes of its states.
 */
@Entity
@Table(name = "country")
public class Country extends EntityBase {

    private static final long serialVersionUID = 1L;

    /** The orders a country list can be sorted in. */
    public enum OrderBy {
        /**
         * Each constant holds the name of an entity property, not of a column. ORDER sorts on the
         * order field, which is stored in sort_order.
         */
        NAME("name"), ORDER("order");

        private final String property;

        private OrderBy(String property) {
            this.property = property;
        }

        public String getProperty() {
            return property;
        }
    }

    @Column(name = "name", nullable = false)
    private String name;

    @Column(name = "country_code2", length = 2)
    private String countryCode2;

    @Column(name = "country_code3", length = 3)
    private String countryCode3;

    @Column(name = "isd_code", length = 16)
    private String isdCode;

    /** Position in lists; a country without one is hidden. */
    @Column(name = "sort_order")
    private Integer order;

    /**
     * FetchMode.SELECT makes Hibernate load this collection in a query of its own. Loading many
     * countries then does not produce one joined row per state code.
     */
    @ElementCollection(fetch = FetchType.EAGER)
    @Fetch(FetchMode.SELECT)
    @CollectionTable(name = "country_state_codes", joinColumns = @JoinColumn(name = "country_id"))
    @Column(name = "state_code", length = 16)
    private List<String> stateCodes = new ArrayList<String>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCountryCode2() {
        return countryCode2;
    }

    public void setCountryCode2(String countryCode2) {
        this.countryCode2 = countryCode2;
    }

    public String getCountryCode3() {
        return countryCode3;
    }

    public void setCountryCode3(String countryCode3) {
        this.countryCode3 = countryCode3;
    }

    public String getIsdCode() {
        return isdCode;
    }

    public void setIsdCode(String isdCode) {
        this.isdCode = isdCode;
    }

    public Integer getOrder() {
        return order;
    }

    public void setOrder(Integer order) {
        this.order = order;
    }

    public List<String> getStateCodes() {
        return stateCodes;
    }

    /**
     * Replaces the whole list; once the country is saved, the stored state codes follow the new
     * list.
     */
    public void setStateCodes(List<String> stateCodes) {
        this.stateCodes = stateCodes;
    }
}
