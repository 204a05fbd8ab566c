/*
 * Finds tenant promotions that are active at an instant, by promotion token or by tenant, and
 * counts the promotions issued under a campaign.
 */
package com.vmops.persistence.hibernate;

import java.util.Date;
import java.util.List;

import com.vmops.model.CampaignPromotion;
import com.vmops.model.PromotionToken;
import com.vmops.model.Tenant;
import com.vmops.model.TenantPromotion;
import com.vmops.persistence.TenantPromotionDAO;
import org.springframework.stereotype.Repository;

@Repository
public class TenantPromotionDAOImpl extends GenericHibernateDAO<TenantPromotion> implements TenantPromotionDAO {

    /**
     * Active means started on or before the date and either open-ended or ending on or after it.
     * Both placeholders for the date take the same value.
     */
    private static final String ACTIVE_OF_TENANT = "from TenantPromotion where tenant = ? and startDate <= ?"
            + " and (endDate is null or endDate >= ?)";

    @Override
    public List<TenantPromotion> findActivePromotionByPromotionToken(PromotionToken promotionToken) {
        Date now = new Date();
        // now is bound twice, so both limits are checked against the same instant.
        return list("from TenantPromotion where promotionToken = ? and startDate <= ?"
                + " and (endDate is null or endDate >= ?) order by id", promotionToken, now, now);
    }

    @Override
    public TenantPromotion findByTenantAndActiveAsOf(Tenant tenant, Date date) {
        // Among several active promotions, the one that started most recently comes first, with
        // the higher id breaking a tie.
        return first(ACTIVE_OF_TENANT + " order by startDate desc, id desc", tenant, date, date);
    }

    @Override
    public List<TenantPromotion> findAllByTenantAndActiveAsOf(Tenant tenant, Date date) {
        return list(ACTIVE_OF_TENANT + " order by id", tenant, date, date);
    }

    @Override
    public long countByCampaign(CampaignPromotion campaignPromotion) {
        // The count follows the promotion token to its campaign.
        return ((Number) query("select count(*) from TenantPromotion where promotionToken.campaignPromotion = ?",
                campaignPromotion).uniqueResult()).longValue();
    }
}
