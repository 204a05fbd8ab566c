/*
 * Unchecked, so callers need not declare it; TenantService.get throws it when no tenant has the
 * uuid asked for.
 */
package com.vmops.service.exceptions;

/**
 * No tenant matches the request.
 */
public class NoSuchTenantException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public NoSuchTenantException(String message) {
        super(message);
    }

    public NoSuchTenantException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Takes its message from the cause's description.
     */
    public NoSuchTenantException(Throwable cause) {
        super(cause);
    }
}
