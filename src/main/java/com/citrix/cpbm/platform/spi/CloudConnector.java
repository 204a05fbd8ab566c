package com.citrix.cpbm.platform.spi;

/**
 * A connector to a cloud service instance.
 */
public interface CloudConnector extends Connector {
}
