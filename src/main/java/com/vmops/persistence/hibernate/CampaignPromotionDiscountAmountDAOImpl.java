/*
 * Finds the discount amount a campaign promotion sets for a single currency.
 */
package com.vmops.persistence.hibernate;

import org.springframework.stereotype.Repository;

import com.vmops.model.CampaignPromotion;
import com.vmops.model.CampaignPromotionDiscountAmount;
import com.vmops.model.CurrencyValue;
import com.vmops.persistence.CampaignPromotionDiscountAmountDAO;

@Repository
public class CampaignPromotionDiscountAmountDAOImpl extends GenericHibernateDAO<CampaignPromotionDiscountAmount>
        implements CampaignPromotionDiscountAmountDAO {

    @Override
    public CampaignPromotionDiscountAmount findByCampaignAndCurrency(CampaignPromotion campaignPromotion,
            CurrencyValue currencyValue) {
        // Both the campaign and the currency must match. If several rows do, ordering by id puts
        // the oldest one first.
        return first("from CampaignPromotionDiscountAmount where campaignPromotion = ? and currencyValue = ?"
                + " order by id", campaignPromotion, currencyValue);
    }
}
