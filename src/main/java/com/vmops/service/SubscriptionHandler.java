package com.vmops.service;

import java.util.List;

import com.citrix.cpbm.platform.model.UsageData;

/**
 * Keeps subscriptions in step with the resources that usage shows in use. A run is preProcess,
 * any number of maps, then postProcess; one run at a time.
 */
public interface SubscriptionHandler {

    /** Starts a run. */
    void preProcess();

    /**
     * Looks at the resource of each usage record (records without one are passed over), once per
     * run:
     * <ul>
     * <li>a resource no subscription holds gets a utility subscription of the record's user;</li>
     * <li>a resource of a subscription that has ended gets a utility subscription when its usage
     * started after the day the subscription ended, and is left alone on that day;</li>
     * <li>a resource whose attributes its bundle's provisioning constraints no longer allow moves
     * to a utility subscription;</li>
     * <li>a terminated resource that is in use again is reattached to its subscription when the
     * service instance finds the subscription valid.</li>
     * </ul>
     * A resource that moves leaves its old handle TERMINATED. A service instance that fails only
     * fails the record concerned.
     */
    void map(List<UsageData> usageData);

    /** Ends the run. */
    void postProcess();
}
