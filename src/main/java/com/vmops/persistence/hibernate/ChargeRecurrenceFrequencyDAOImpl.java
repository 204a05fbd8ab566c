/*
 * Finds a charge recurrence frequency by its name.
 */
package com.vmops.persistence.hibernate;

import com.vmops.model.ChargeRecurrenceFrequency;
import com.vmops.persistence.ChargeRecurrenceFrequencyDAO;
import org.springframework.stereotype.Repository;

@Repository
public class ChargeRecurrenceFrequencyDAOImpl extends GenericHibernateDAO<ChargeRecurrenceFrequency>
        implements ChargeRecurrenceFrequencyDAO {

    @Override
    public ChargeRecurrenceFrequency findByName(String name) {
        // When several rows share the name, ordering by id puts the oldest one first.
        return first("from ChargeRecurrenceFrequency where name = ? order by id", name);
    }
}
