/*
 * Base class for tests that need mock connectors. Before each test it rebuilds the mock instance
 * tables, keeps one cloud mock and one OSS mock, and then calls prepareMock, which can read them
 * through the getters.
 */
package common;

import java.util.Map;

import org.apache.commons.collections.MapUtils;
import org.junit.Before;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.context.ContextConfiguration;

@ContextConfiguration(inheritLocations = true, locations = { "classpath:/applicationContext-connector-mgt-mock.xml" })
public abstract class MockServiceConnectorMgtTestBase extends ServiceTestsBase {

    @Autowired
    private MockConnectorUtilService mockConnectorUtils;

    private MockCloudInstance mockCloudInstance;

    private MockOSSInstance mockOSSInstance;

    @Override
    @Before
    public void buildData() {
        mockConnectorUtils.initializeBaseData();
        // ConcurrentHashMap iteration has no insertion order, so the chosen instance is whichever
        // entry comes first. An empty map leaves the field unchanged.
        if (MapUtils.isNotEmpty(mockConnectorUtils.getCloudTypeServiceInstanceMap())) {
            mockCloudInstance = mockConnectorUtils.getCloudTypeServiceInstanceMap().entrySet().iterator().next()
                    .getValue();
        }
        if (MapUtils.isNotEmpty(mockConnectorUtils.getOssTypeServiceInstanceMap())) {
            mockOSSInstance = mockConnectorUtils.getOssTypeServiceInstanceMap().entrySet().iterator().next().getValue();
        }
        prepareMock();
    }

    @Override
    public MockCloudInstance getMockCloudInstance() {
        return mockCloudInstance;
    }

    @Override
    public MockOSSInstance getMockOSSInstance() {
        return mockOSSInstance;
    }
}
