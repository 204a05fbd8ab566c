package com.vmops.persistence;

import java.util.List;

import com.vmops.model.Catalog;
import com.vmops.model.CatalogProductBundle;
import com.vmops.model.ProductBundle;

/**
 * The entries of bundles in catalogs.
 */
public interface CatalogProductBundleDAO extends GenericDAO<CatalogProductBundle> {

    /** The catalog's entries, by id. */
    List<CatalogProductBundle> findByCatalog(Catalog catalog);

    /** The latest entry of the bundle in the catalog, or null. */
    CatalogProductBundle find(Catalog catalog, ProductBundle productBundle);
}
