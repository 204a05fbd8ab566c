/*
 * Builds one set of EasyMock mocks per instance: a cloud connector whose three handler getters are
 * pre-recorded to return the sibling handler mocks, plus getters that expose all four mocks. Tests
 * add further expectations to whichever mock they need and replay it; after replay, the
 * connector's handler getters keep answering with the same handler mocks.
 */
package common;

import com.citrix.cpbm.platform.spi.AccountLifecycleHandler;
import com.citrix.cpbm.platform.spi.CloudConnector;
import com.citrix.cpbm.platform.spi.SubscriptionLifecycleHandler;
import com.citrix.cpbm.platform.spi.UserLifecycleHandler;

import org.easymock.EasyMock;

/**
 * EasyMock mocks of a cloud connector and its life-cycle handlers. They are left in record
 * state: a test adds its expectations and calls replay itself.
 */
public class MockCloudInstance {

    private final CloudConnector cloudConnector = EasyMock.createMock(CloudConnector.class);

    private final AccountLifecycleHandler accountLifecycleHandler = EasyMock.createMock(AccountLifecycleHandler.class);

    private final UserLifecycleHandler userLifecycleHandler = EasyMock.createMock(UserLifecycleHandler.class);

    private final SubscriptionLifecycleHandler subscriptionLifecycleHandler = EasyMock
            .createMock(SubscriptionLifecycleHandler.class);

    public MockCloudInstance() {
        // anyTimes allows the code under test to fetch a handler any number of times, or never,
        // without failing verify. Recording these in the constructor puts them ahead of any
        // expectation a test records on the connector.
        EasyMock.expect(cloudConnector.getAccountLifeCycleHandler()).andReturn(accountLifecycleHandler).anyTimes();
        EasyMock.expect(cloudConnector.getUserLifeCycleHandler()).andReturn(userLifecycleHandler).anyTimes();
        EasyMock.expect(cloudConnector.getSubscriptionLifeCycleHandler()).andReturn(subscriptionLifecycleHandler)
                .anyTimes();
    }

    public CloudConnector getCloudConnector() {
        return cloudConnector;
    }

    public AccountLifecycleHandler getAccountLifecycleHandler() {
        return accountLifecycleHandler;
    }

    public UserLifecycleHandler getUserLifecycleHandler() {
        return userLifecycleHandler;
    }

    public SubscriptionLifecycleHandler getSubscriptionLifecycleHandler() {
        return subscriptionLifecycleHandler;
    }
}
