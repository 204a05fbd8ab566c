/*
 * Rate card components get only the generic lookups, saves and deletes inherited from
 * GenericHibernateDAO.
 */
package com.vmops.persistence.hibernate;

import org.springframework.stereotype.Repository;

import com.vmops.model.RateCardComponent;
import com.vmops.persistence.RateCardComponentDAO;

@Repository
public class RateCardComponentDAOImpl extends GenericHibernateDAO<RateCardComponent> implements RateCardComponentDAO {
}
