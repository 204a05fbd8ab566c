/*
 * Finds promotion tokens by code or by campaign. A campaign's tokens can be listed all at once or
 * one page at a time, always in id order.
 */
package com.vmops.persistence.hibernate;

import java.util.List;

import com.vmops.model.CampaignPromotion;
import com.vmops.model.PromotionToken;
import com.vmops.persistence.PromotionTokenDAO;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;
import org.springframework.stereotype.Repository;

@Repository
public class PromotionTokenDAOImpl extends GenericHibernateDAO<PromotionToken> implements PromotionTokenDAO {

    @Override
    public PromotionToken findByCode(String code) {
        return first("from PromotionToken where code = ? order by id", code);
    }

    @Override
    public List<PromotionToken> findAllByCampaign(CampaignPromotion campaignPromotion) {
        return list("from PromotionToken where campaignPromotion = ? order by id", campaignPromotion);
    }

    @Override
    public List<PromotionToken> findAllByCampaign(CampaignPromotion campaignPromotion, int page, int perPage) {
        // criteria(null) adds no conditions. The int arguments select the page overload that
        // returns the list, so a page or page size of 0 gives every token of the campaign.
        return page(criteria(null).add(Restrictions.eq("campaignPromotion", campaignPromotion))
                .addOrder(Order.asc("id")), page, perPage);
    }
}
