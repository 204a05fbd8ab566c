package com.vmops.service.impl;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.annotation.Transactional;

import com.vmops.internal.service.ActorService;
import com.vmops.model.RateCardCharge;
import com.vmops.persistence.RateCardChargeDAO;
import com.vmops.service.ProductBundleService;

@Transactional
public class ProductBundleServiceImpl implements ProductBundleService {

    @Autowired
    private RateCardChargeDAO rateCardChargeDAO;

    @Autowired
    private ActorService actorService;

    @Override
    public void saveRateCardCharge(RateCardCharge rateCardCharge) {
        if (rateCardCharge.getCreatedBy() == null) {
            rateCardCharge.setCreatedBy(actorService.getActor());
        }
        if (rateCardCharge.getUpdatedBy() == null) {
            rateCardCharge.setUpdatedBy(rateCardCharge.getCreatedBy());
        }
        rateCardChargeDAO.save(rateCardCharge);
    }
}
