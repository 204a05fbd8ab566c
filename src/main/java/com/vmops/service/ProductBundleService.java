package com.vmops.service;

import com.vmops.model.RateCardCharge;

/**
 * Product bundles and their rate cards.
 */
public interface ProductBundleService {

    /** Stores a new or changed rate card charge; the acting user is its creator and updater when none is set. */
    void saveRateCardCharge(RateCardCharge rateCardCharge);
}
