/*
 * Finds a promotion signup by token or by email address. When several match, the lowest id is
 * returned, and no match gives null.
 */
package com.vmops.persistence.hibernate;

import com.vmops.model.PromotionSignup;
import com.vmops.model.PromotionToken;
import com.vmops.persistence.PromotionSignupDAO;
import org.springframework.stereotype.Repository;

@Repository
public class PromotionSignupDAOImpl extends GenericHibernateDAO<PromotionSignup> implements PromotionSignupDAO {

    @Override
    public PromotionSignup findByToken(PromotionToken promotionToken) {
        return first("from PromotionSignup where promotionToken = ? order by id", promotionToken);
    }

    @Override
    public PromotionSignup findByEmail(String email) {
        return first("from PromotionSignup where email = ? order by id", email);
    }
}
