package com.vmops.persistence;

import java.util.Date;
import java.util.List;

import com.vmops.model.CampaignPromotion;
import com.vmops.model.PromotionToken;
import com.vmops.model.Tenant;
import com.vmops.model.TenantPromotion;

/**
 * Storage of the promotions tenants have taken, each through a campaign's promotion token. Each
 * has a start and an optional end date.
 */
public interface TenantPromotionDAO extends GenericDAO<TenantPromotion> {

    /**
     * The promotions taken with the token that are active now: started, and with no end or an
     * end still to come. By id.
     */
    List<TenantPromotion> findActivePromotionByPromotionToken(PromotionToken promotionToken);

    /**
     * The tenant's promotion active at the date (started by then, with no end or an end not
     * before it); the latest when there are several; null when there is none.
     */
    TenantPromotion findByTenantAndActiveAsOf(Tenant tenant, Date date);

    /** All the tenant's promotions active at the date, by id. */
    List<TenantPromotion> findAllByTenantAndActiveAsOf(Tenant tenant, Date date);

    /** The number of promotions ever taken in the campaign, through any of its tokens. */
    long countByCampaign(CampaignPromotion campaignPromotion);
}
