package stubs;

import org.springframework.beans.factory.ObjectFactory;
import org.springframework.beans.factory.annotation.Autowired;

import com.citrix.cpbm.platform.admin.service.impl.ConnectorManagementServiceImpl;
import com.citrix.cpbm.platform.spi.BaseConnector;
import com.vmops.model.ServiceInstance;

import common.MockCloudInstance;
import common.MockConnectorUtilService;
import common.MockOSSInstance;

/**
 * The connector management service of the tests that use mock connectors: everything as in the
 * platform, except that the connector of an instance is the mock that MockConnectorUtilService
 * holds for it (by instance uuid for a cloud, by category for an OSS service), or null.
 */
public class MockConnectorManagementService extends ConnectorManagementServiceImpl {

    /**
     * Looked up on first use: the mock services it needs come from factory methods whose type
     * Spring knows only once they are made.
     */
    @Autowired
    private ObjectFactory<MockConnectorUtilService> mockConnectorUtilServiceFactory;

    @Override
    protected BaseConnector connect(ServiceInstance instance) {
        // Fetched on every call rather than kept, so each lookup sees the maps as they are at that
        // moment.
        MockConnectorUtilService mockConnectorUtilService = mockConnectorUtilServiceFactory.getObject();
        // Written this way round, a service with no type is not an error. Anything not "OSS", null
        // included, is looked up as a cloud by the instance uuid.
        if ("OSS".equals(instance.getService().getType())) {
            MockOSSInstance oss = mockConnectorUtilService.getOssTypeServiceInstanceMap().get(
                    instance.getService().getCategory());
            return oss == null ? null : oss.getConnector();
        }
        MockCloudInstance cloud = mockConnectorUtilService.getCloudTypeServiceInstanceMap().get(instance.getUuid());
        return cloud == null ? null : cloud.getCloudConnector();
    }
}
