package com.vmops.persistence;

import java.util.List;

import com.vmops.model.Product;
import com.vmops.model.ServiceInstance;

/**
 * Removed products are left out of the count and of the instance listing; a page of 0 lists them
 * all.
 */
public interface ProductDAO extends GenericDAO<Product> {

    /** The product with exactly this code, or null. */
    Product findByCode(String code);

    /**
     * The number of products not removed whose name contains the text, ignoring case; a null text
     * counts them all.
     */
    int countProducts(String name);

    /**
     * The products of the instance that are not removed, in display order; pages count from 1,
     * and a page or page size of 0 gives them all.
     */
    List<Product> findByServiceInstance(ServiceInstance serviceInstance, int page, int perPage);
}
