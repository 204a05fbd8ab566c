package com.vmops.persistence;

import java.util.List;

import com.vmops.model.ProductBundle;

/**
 * findByName always skips removed bundles, findByCode only unless asked; both return the lowest id
 * when names or codes repeat.
 */
public interface ProductBundleDAO extends GenericDAO<ProductBundle> {

    /** The bundles not removed, by id. */
    List<ProductBundle> findNotRemoved();

    /** The first bundle by id with this name that is not removed, or null. */
    ProductBundle findByName(String name);

    /** The first bundle by id with this code, or null; removed ones count only when asked for. */
    ProductBundle findByCode(String code, boolean includeRemoved);

    /** The greatest sort order of the bundles, or null when none has one. */
    Long findMaxSortOrder();
}
