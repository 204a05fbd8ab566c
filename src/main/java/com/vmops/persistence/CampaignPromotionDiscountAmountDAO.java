/*
 * Storage of campaign discount amounts, each tied to one campaign and one currency, with a lookup
 * by that pair on top of GenericDAO.
 */
package com.vmops.persistence;

import com.vmops.model.CampaignPromotion;
import com.vmops.model.CampaignPromotionDiscountAmount;
import com.vmops.model.CurrencyValue;

public interface CampaignPromotionDiscountAmountDAO extends GenericDAO<CampaignPromotionDiscountAmount> {

    /** The campaign's amount in the currency, or null. */
    CampaignPromotionDiscountAmount findByCampaignAndCurrency(CampaignPromotion campaignPromotion,
            CurrencyValue currencyValue);
}
