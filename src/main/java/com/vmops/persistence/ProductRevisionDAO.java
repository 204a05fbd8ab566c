package com.vmops.persistence;

import java.util.Date;
import java.util.List;

import com.vmops.model.Product;
import com.vmops.model.ProductRevision;
import com.vmops.model.Revision;

/**
 * findStartedBy with a null date also returns entries of revisions that have not started.
 */
public interface ProductRevisionDAO extends GenericDAO<ProductRevision> {

    /**
     * The products' entries in reference price book revisions that have started by the date, by
     * id; a null date gives the entries of every revision.
     */
    List<ProductRevision> findStartedBy(Date date);

    /** The product's entry in the revision, or null. */
    ProductRevision find(Product product, Revision revision);
}
