package com.vmops.persistence.hibernate;

import com.vmops.model.ChargeRecurrenceFrequency;
import com.vmops.persistence.ChargeRecurrenceFrequencyDAO;
import org.springframework.stereotype.Repository;

@Repository
public class ChargeRecurrenceFrequencyDAOImpl extends GenericHibernateDAO<ChargeRecurrenceFrequency>
        implements ChargeRecurrenceFrequencyDAO {
}
