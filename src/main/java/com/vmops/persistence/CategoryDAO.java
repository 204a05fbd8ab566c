package com.vmops.persistence;

import java.util.List;

import com.vmops.model.Category;

/**
 * Adds one query of its own: every category in display order.
 */
public interface CategoryDAO extends GenericDAO<Category> {

    /** Every category in display order. */
    List<Category> findAllInOrder();
}
