package com.vmops.persistence.hibernate;

import java.util.Date;
import java.util.List;

import com.vmops.model.PromotionToken;
import com.vmops.model.TenantPromotion;
import com.vmops.persistence.TenantPromotionDAO;
import org.springframework.stereotype.Repository;

@Repository
public class TenantPromotionDAOImpl extends GenericHibernateDAO<TenantPromotion> implements TenantPromotionDAO {

    @Override
    public List<TenantPromotion> findActivePromotionByPromotionToken(PromotionToken promotionToken) {
        Date now = new Date();
        return list("from TenantPromotion where promotionToken = ? and startDate <= ?"
                + " and (endDate is null or endDate >= ?) order by id", promotionToken, now, now);
    }
}
