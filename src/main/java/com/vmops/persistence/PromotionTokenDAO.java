package com.vmops.persistence;

import java.util.List;

import com.vmops.model.CampaignPromotion;
import com.vmops.model.PromotionToken;

/**
 * The paged findAllByCampaign cuts pages from the same id order as the unpaged one.
 */
public interface PromotionTokenDAO extends GenericDAO<PromotionToken> {

    /** The token with this code, or null. */
    PromotionToken findByCode(String code);

    /** The tokens of the campaign, by id. */
    List<PromotionToken> findAllByCampaign(CampaignPromotion campaignPromotion);

    /** One page of the campaign's tokens, by id (pages count from 1; a page or page size of 0 gives all). */
    List<PromotionToken> findAllByCampaign(CampaignPromotion campaignPromotion, int page, int perPage);
}
