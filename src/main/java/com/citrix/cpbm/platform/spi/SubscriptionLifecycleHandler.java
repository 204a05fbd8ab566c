package com.citrix.cpbm.platform.spi;

import com.vmops.model.Subscription;

/**
 * Provisions and removes what a subscription holds in a service instance.
 */
public interface SubscriptionLifecycleHandler {

    void provision(Subscription subscription);

    void destroy(Subscription subscription);

    /** True when the subscription can be provisioned. */
    boolean validate(Subscription subscription);

    void update(Subscription subscription);
}
