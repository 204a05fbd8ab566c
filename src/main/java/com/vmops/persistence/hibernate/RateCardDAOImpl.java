/*
 * Lists the rate cards of one product bundle in id order, using the positional HQL helper list
 * from GenericHibernateDAO.
 */
package com.vmops.persistence.hibernate;

import java.util.List;

import com.vmops.model.ProductBundle;
import com.vmops.model.RateCard;
import com.vmops.persistence.RateCardDAO;
import org.springframework.stereotype.Repository;

@Repository
public class RateCardDAOImpl extends GenericHibernateDAO<RateCard> implements RateCardDAO {

    @Override
    public List<RateCard> findByProductBundle(ProductBundle productBundle) {
        return list("from RateCard where productBundle = ? order by id", productBundle);
    }
}
