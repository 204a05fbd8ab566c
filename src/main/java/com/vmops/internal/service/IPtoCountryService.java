package com.vmops.internal.service;

import com.citrix.cpbm.platform.spi.BaseConnector;
import com.vmops.service.exceptions.IPtoCountryException;

/**
 * Finds the country of an IP address.
 */
public interface IPtoCountryService extends BaseConnector {

    /** The two-letter code of the country, or empty when unknown. */
    String getCountryCode(String ipAddress) throws IPtoCountryException;
}
