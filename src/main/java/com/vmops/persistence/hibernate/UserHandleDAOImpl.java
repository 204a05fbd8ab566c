/*
 * Registers the storage of user handles as a Spring repository, adding nothing to
 * GenericHibernateDAO.
 */
package com.vmops.persistence.hibernate;

import com.vmops.model.UserHandle;
import com.vmops.persistence.UserHandleDAO;
import org.springframework.stereotype.Repository;

@Repository
public class UserHandleDAOImpl extends GenericHibernateDAO<UserHandle> implements UserHandleDAO {
}
