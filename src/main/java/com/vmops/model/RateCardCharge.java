package com.vmops.model;

import javax.persistence.Entity;
import javax.persistence.Table;

/**
 * A price of a product bundle's rate card in one currency, from a price book revision on.
 */
@Entity
@Table(name = "rate_card_charges")
public class RateCardCharge extends Charge {

    private static final long serialVersionUID = 1L;
}
