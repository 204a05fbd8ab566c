package com.vmops.persistence.hibernate;

import com.vmops.model.CampaignPromotion;
import com.vmops.persistence.CampaignPromotionDAO;
import org.springframework.stereotype.Repository;

@Repository
public class CampaignPromotionDAOImpl extends GenericHibernateDAO<CampaignPromotion> implements CampaignPromotionDAO {
}
