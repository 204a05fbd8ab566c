/*
 * Bundles a connector with its account and user lifecycle handlers for tests. The no-argument
 * constructor builds EasyMock mocks and wires the connector mock to hand back the two handler
 * mocks. The three-argument constructor stores whatever is passed, nulls included, with no mock
 * setup.
 */
package common;

import com.citrix.cpbm.platform.spi.AccountLifecycleHandler;
import com.citrix.cpbm.platform.spi.BaseConnector;
import com.citrix.cpbm.platform.spi.Connector;
import com.citrix.cpbm.platform.spi.UserLifecycleHandler;

import org.easymock.EasyMock;

public class MockOSSInstance {

    private BaseConnector connector;

    private AccountLifecycleHandler accountLifecycleHandler;

    private UserLifecycleHandler userLifecycleHandler;

    /**
     * The handlers are created before initializeMocks because the connector's expectations return
     * these exact objects.
     */
    public MockOSSInstance() {
        connector = EasyMock.createMock(Connector.class);
        accountLifecycleHandler = EasyMock.createMock(AccountLifecycleHandler.class);
        userLifecycleHandler = EasyMock.createMock(UserLifecycleHandler.class);
        initializeMocks();
    }

    public MockOSSInstance(BaseConnector connector, AccountLifecycleHandler accountLifecycleHandler,
            UserLifecycleHandler userLifecycleHandler) {
        this.connector = connector;
        this.accountLifecycleHandler = accountLifecycleHandler;
        this.userLifecycleHandler = userLifecycleHandler;
    }

    public BaseConnector getConnector() {
        return connector;
    }

    public AccountLifecycleHandler getAccountLifecycleHandler() {
        return accountLifecycleHandler;
    }

    public UserLifecycleHandler getUserLifecycleHandler() {
        return userLifecycleHandler;
    }

    /**
     * Allows both handler getters any number of times, then replays only the connector, so the
     * handler mocks stay in record state. The instanceof check skips setup for a connector that is
     * not a Connector.
     */
    private void initializeMocks() {
        if (connector instanceof Connector) {
            EasyMock.expect(((Connector) connector).getAccountLifeCycleHandler()).andReturn(accountLifecycleHandler)
                    .anyTimes();
            EasyMock.expect(((Connector) connector).getUserLifeCycleHandler()).andReturn(userLifecycleHandler).anyTimes();
            EasyMock.replay(connector);
        }
    }
}
