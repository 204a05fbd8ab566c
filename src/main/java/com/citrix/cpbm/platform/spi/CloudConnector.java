package com.citrix.cpbm.platform.spi;

import java.util.Map;

/**
 * A connector to a cloud service instance.
 */
public interface CloudConnector extends Connector {

    /** The handles through which clients call the cloud's own API, by name. */
    Map<String, Object> getAPIHandles();

    /** Provisions, checks and removes what subscriptions hold in the cloud. */
    SubscriptionLifecycleHandler getSubscriptionLifeCycleHandler();
}
