package com.vmops.usage.service;

import java.util.List;
import java.util.Map;

import com.citrix.cpbm.platform.model.ProductUsageData;
import com.citrix.cpbm.platform.model.UsageData;

/**
 * Turns raw usage records into usage of products, by the mediation rules of the price book.
 */
public interface MediationStrategy {

    /**
     * The product usage of each record, by record in the order given. A record that no rule takes
     * keeps an empty list.
     */
    Map<UsageData, List<ProductUsageData>> mediate(List<UsageData> usageData);
}
