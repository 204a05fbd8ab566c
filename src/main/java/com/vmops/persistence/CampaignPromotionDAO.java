package com.vmops.persistence;

import com.vmops.model.CampaignPromotion;

public interface CampaignPromotionDAO extends GenericDAO<CampaignPromotion> {
}
