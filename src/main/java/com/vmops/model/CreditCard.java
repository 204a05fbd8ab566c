/*
 * Carries a payment card's details between the platform and the payment gateway as a serializable
 * value object. It is not a persistence entity. Its fields are set only through the constructor
 * and are read through getters, so an instance does not change once it is built.
 */
package com.vmops.model;

import java.io.Serializable;

/**
 * A payment card as the payment gateway keeps it; the platform does not store cards.
 */
public class CreditCard implements Serializable {

    private static final long serialVersionUID = 1L;

    private String type;

    private String number;

    private int expirationMonth;

    private int expirationYear;

    private String cvv;

    private String nameOnCard;

    private Address address;

    public CreditCard() {
    }

    /**
     * No checks are made here: the number, the month and the year are kept exactly as given.
     */
    public CreditCard(String type, String number, int expirationMonth, int expirationYear, String cvv,
            String nameOnCard, Address address) {
        this.type = type;
        this.number = number;
        this.expirationMonth = expirationMonth;
        this.expirationYear = expirationYear;
        this.cvv = cvv;
        this.nameOnCard = nameOnCard;
        this.address = address;
    }

    public String getType() {
        return type;
    }

    public String getNumber() {
        return number;
    }

    public int getExpirationMonth() {
        return expirationMonth;
    }

    public int getExpirationYear() {
        return expirationYear;
    }

    public String getCvv() {
        return cvv;
    }

    public String getNameOnCard() {
        return nameOnCard;
    }

    public Address getAddress() {
        return address;
    }
}
