package com.vmops.persistence.hibernate;

import org.springframework.stereotype.Repository;

import com.vmops.model.RateCardCharge;
import com.vmops.persistence.RateCardChargeDAO;

@Repository
public class RateCardChargeDAOImpl extends GenericHibernateDAO<RateCardCharge> implements RateCardChargeDAO {
}
