/*
 * Hibernate store for application resource change logs; every operation is inherited from
 * GenericHibernateDAO and nothing is added here.
 */
package com.vmops.persistence.hibernate;

import com.vmops.model.ApplicationResourceChangeLog;
import com.vmops.persistence.ApplicationResourceChangeLogDAO;
import org.springframework.stereotype.Repository;

@Repository
public class ApplicationResourceChangeLogDAOImpl extends GenericHibernateDAO<ApplicationResourceChangeLog>
        implements ApplicationResourceChangeLogDAO {
}
