package com.vmops.persistence;

import com.vmops.model.RateCardCharge;

public interface RateCardChargeDAO extends GenericDAO<RateCardCharge> {
}
