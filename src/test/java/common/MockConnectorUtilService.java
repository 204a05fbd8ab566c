package common;

import java.util.Map;

/**
 * Builds and hands out the mock connectors of the service instances in the database.
 */
public interface MockConnectorUtilService {

    /**
     * ServiceTestsBase calls this before each test, before it reads either map.
     */
    void initializeBaseData();

    /** Keyed by service instance uuid. */
    Map<String, MockCloudInstance> getCloudTypeServiceInstanceMap();

    /** Keyed by service category. */
    Map<String, MockOSSInstance> getOssTypeServiceInstanceMap();
}
