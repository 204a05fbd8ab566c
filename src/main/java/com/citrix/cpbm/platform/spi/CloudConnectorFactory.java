package com.citrix.cpbm.platform.spi;

import com.citrix.cpbm.platform.admin.service.utils.ServiceInstanceConfiguration;

/**
 * Made available by a connector bundle (an OSGi service named after the adapter of its service):
 * builds the connector of one service instance.
 */
public interface CloudConnectorFactory<T extends BaseConnector> {

    /** The kind of outside system the factory's connectors reach; for OSS ones, the service category. */
    enum ConnectorType {
        CLOUD, PAYMENT_GATEWAY, TICKET, DEVICE_FRAUD_CONTROL, PHONE_VERIFICATION, CREDITCARD_FRAUD_CONTROL,
        IP_TO_COUNTRY
    }

    /** A connector to the instance that the configuration describes. */
    T initialize(ServiceInstanceConfiguration serviceInstanceConfiguration);

    ConnectorType getConnectorType();
}
