package com.vmops.persistence;

import java.util.List;

import com.vmops.model.CampaignPromotion;

/**
 * A campaign has both a code and a promo code; each lookup returns only the first match.
 */
public interface CampaignPromotionDAO extends GenericDAO<CampaignPromotion> {

    /** The first campaign with this code, or null. */
    CampaignPromotion findByCode(String code);

    /** The first campaign with this promo code, or null. */
    CampaignPromotion findByPromoCode(String promoCode);

    /** One page of the campaigns by id (pages count from 1; a page or page size of 0 gives all). */
    List<CampaignPromotion> list(int page, int perPage);
}
