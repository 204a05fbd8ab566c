package com.citrix.cpbm.platform.spi;

/**
 * A connector that also follows the life of accounts and users.
 */
public interface Connector extends BaseConnector {

    AccountLifecycleHandler getAccountLifeCycleHandler();

    UserLifecycleHandler getUserLifeCycleHandler();
}
