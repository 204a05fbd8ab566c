package com.vmops.persistence;

import com.vmops.model.ChargeRecurrenceFrequency;

/**
 * Frequencies are looked up only by their name.
 */
public interface ChargeRecurrenceFrequencyDAO extends GenericDAO<ChargeRecurrenceFrequency> {

    /** The frequency with this name, or null. */
    ChargeRecurrenceFrequency findByName(String name);
}
