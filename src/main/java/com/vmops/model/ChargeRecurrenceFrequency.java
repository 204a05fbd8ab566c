/*
 * Persists a named recurrence period for charges, with a display name and a description, and with
 * its length held as a whole number of months.
 */
package com.vmops.model;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

/**
 * How often a recurring charge falls due, in months (0 for a one-time charge).
 */
@Entity
@Table(name = "charge_recurrence_frequencies")
public class ChargeRecurrenceFrequency extends EntityBase {

    private static final long serialVersionUID = 1L;

    @Column(name = "name")
    private String name;

    @Column(name = "display_name")
    private String displayName;

    @Column(name = "description")
    private String description;

    /**
     * This is a Long rather than a long, so it can be null as well as 0. Code that unboxes it
     * needs a null check.
     */
    @Column(name = "frequency_in_months")
    private Long frequencyInMonths;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Long getFrequencyInMonths() {
        return frequencyInMonths;
    }

    public void setFrequencyInMonths(Long frequencyInMonths) {
        this.frequencyInMonths = frequencyInMonths;
    }
}
