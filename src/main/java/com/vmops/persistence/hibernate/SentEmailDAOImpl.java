/*
 * Registers the storage of sent emails as a Spring repository, adding nothing to
 * GenericHibernateDAO.
 */
package com.vmops.persistence.hibernate;

import org.springframework.stereotype.Repository;

import com.vmops.model.SentEmail;
import com.vmops.persistence.SentEmailDAO;

@Repository
public class SentEmailDAOImpl extends GenericHibernateDAO<SentEmail> implements SentEmailDAO {
}
