package com.vmops.internal.service;

import com.citrix.cpbm.platform.spi.BaseConnector;

/**
 * The ticketing system that takes the tenants' support requests.
 */
public interface TicketService extends BaseConnector {
}
