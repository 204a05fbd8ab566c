package com.vmops.persistence;

import java.util.List;

import com.vmops.model.PromotionToken;
import com.vmops.model.TenantPromotion;

public interface TenantPromotionDAO extends GenericDAO<TenantPromotion> {

    /**
     * The promotions taken with the token that are active now: started, and with no end or an
     * end still to come. By id.
     */
    List<TenantPromotion> findActivePromotionByPromotionToken(PromotionToken promotionToken);
}
