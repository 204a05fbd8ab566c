/*
 * Hibernate store for catalogs, with only the inherited generic operations.
 */
package com.vmops.persistence.hibernate;

import com.vmops.model.Catalog;
import com.vmops.persistence.CatalogDAO;
import org.springframework.stereotype.Repository;

@Repository
public class CatalogDAOImpl extends GenericHibernateDAO<Catalog> implements CatalogDAO {
}
