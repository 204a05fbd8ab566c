/*
 * An embeddable postal address, mapped into its owner's table through the street, city,
 * state_code, postal_code and country columns. Only the country is validated as not empty. clone
 * copies each field into a new instance.
 */
package com.vmops.model;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Embeddable;

import org.hibernate.validator.constraints.NotEmpty;

/**
 * A postal address; the country is its two-letter code.
 */
@Embeddable
public class Address implements Serializable, Cloneable {

    private static final long serialVersionUID = 1L;

    @Column(name = "street1")
    private String street1;

    @Column(name = "street2")
    private String street2;

    @Column(name = "city")
    private String city;

    @Column(name = "state_code")
    private String state;

    @Column(name = "postal_code")
    private String postalCode;

    /**
     * This is the only constraint in the class: a bean validator rejects a null or empty country,
     * while the other parts may be left out.
     */
    @NotEmpty
    @Column(name = "country")
    private String country;

    public Address() {
    }

    public Address(String street1, String street2, String city, String state, String postalCode, String country) {
        this.street1 = street1;
        this.street2 = street2;
        this.city = city;
        this.state = state;
        this.postalCode = postalCode;
        this.country = country;
    }

    public String getStreet1() {
        return street1;
    }

    public void setStreet1(String street1) {
        this.street1 = street1;
    }

    public String getStreet2() {
        return street2;
    }

    public void setStreet2(String street2) {
        this.street2 = street2;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getPostalCode() {
        return postalCode;
    }

    public void setPostalCode(String postalCode) {
        this.postalCode = postalCode;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    /**
     * Builds the copy through the constructor instead of Object.clone, so no
     * CloneNotSupportedException needs handling and the return type is Address. The fields are
     * immutable Strings, so later setter calls on the original leave the copy unchanged.
     */
    @Override
    public Address clone() {
        return new Address(street1, street2, city, state, postalCode, country);
    }
}
