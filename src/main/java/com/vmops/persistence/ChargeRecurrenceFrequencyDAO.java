package com.vmops.persistence;

import com.vmops.model.ChargeRecurrenceFrequency;

public interface ChargeRecurrenceFrequencyDAO extends GenericDAO<ChargeRecurrenceFrequency> {
}
