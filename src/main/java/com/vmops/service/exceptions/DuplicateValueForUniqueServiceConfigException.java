package com.vmops.service.exceptions;

import com.citrix.cpbm.platform.admin.service.exceptions.ConnectorManagementServiceException;

/**
 * A service instance was given a value of a unique property that another instance already holds.
 */
public class DuplicateValueForUniqueServiceConfigException extends ConnectorManagementServiceException {

    /**
     * A ConnectorManagementServiceException, so handlers of that type also catch this one.
     */
    private static final long serialVersionUID = 1L;

    public DuplicateValueForUniqueServiceConfigException(String errorMessage) {
        super(errorMessage);
    }
}
