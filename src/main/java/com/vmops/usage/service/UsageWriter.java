package com.vmops.usage.service;

import java.util.List;
import java.util.Map;

import com.citrix.cpbm.platform.model.ProductUsageData;
import com.citrix.cpbm.platform.model.UsageData;

/**
 * Writes mediated usage into users' daily usage. A run is preProcess, any number of writes, then
 * postProcess; one run at a time.
 */
public interface UsageWriter {

    /** Starts a run: the rows already written are read afresh as the run needs them. */
    void preProcess();

    /**
     * Adds each record's product usage to the daily usage of the record's user for the day its
     * period ends: one row per user, product, subscription and day in a billing period, holding
     * the day's usage and the period's usage to date.
     */
    void write(Map<UsageData, List<ProductUsageData>> productUsage);

    /** Ends the run and stores what it wrote. */
    void postProcess();
}
