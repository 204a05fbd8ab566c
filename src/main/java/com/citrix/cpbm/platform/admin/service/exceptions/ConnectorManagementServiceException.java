package com.citrix.cpbm.platform.admin.service.exceptions;

/**
 * A connector management request was refused or failed.
 */
public class ConnectorManagementServiceException extends Exception {

    /**
     * A fixed value keeps serialized exceptions readable across builds of this class.
     */
    private static final long serialVersionUID = 1L;

    public ConnectorManagementServiceException(String errorMessage) {
        super(errorMessage);
    }

    /**
     * With a cause, getException returns the cause instead of this exception.
     */
    public ConnectorManagementServiceException(String errorMessage, Throwable cause) {
        super(errorMessage, cause);
    }

    /** The short reason, such as "Service already registered". */
    public String getErrorMessage() {
        return getMessage();
    }

    /** The exception that carries the rule broken: the cause, or this one when it has none. */
    public Throwable getException() {
        return getCause() == null ? this : getCause();
    }
}
