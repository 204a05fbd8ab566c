/*
 * Storage of catalogs, using only the operations inherited from GenericDAO.
 */
package com.vmops.persistence;

import com.vmops.model.Catalog;

public interface CatalogDAO extends GenericDAO<Catalog> {
}
