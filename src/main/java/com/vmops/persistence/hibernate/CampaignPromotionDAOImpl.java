/*
 * Finds campaign promotions by code or by promo code, and pages through all of them in id order.
 */
package com.vmops.persistence.hibernate;

import java.util.List;

import com.vmops.model.CampaignPromotion;
import com.vmops.persistence.CampaignPromotionDAO;
import org.hibernate.criterion.Order;
import org.springframework.stereotype.Repository;

@Repository
public class CampaignPromotionDAOImpl extends GenericHibernateDAO<CampaignPromotion> implements CampaignPromotionDAO {

    @Override
    public CampaignPromotion findByCode(String code) {
        // When several campaigns share a code, ordering by id makes the oldest one come first.
        return first("from CampaignPromotion where code = ? order by id", code);
    }

    @Override
    public CampaignPromotion findByPromoCode(String promoCode) {
        return first("from CampaignPromotion where promoCode = ? order by id", promoCode);
    }

    @Override
    public List<CampaignPromotion> list(int page, int perPage) {
        // Ascending id order keeps page boundaries the same from one call to the next.
        return page(criteria(null).addOrder(Order.asc("id")), page, perPage);
    }
}
