package com.citrix.cpbm.platform.admin.service.utils;

/**
 * The outcome of a connector management request: its status and, on failure, why.
 */
public class ServiceResponse {

    public enum Status {
        SUCCESS, FAILURE
    }

    private Status status;

    private Exception exception;

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    /** The reason of a failure, or null. */
    public Exception getException() {
        return exception;
    }

    public void setException(Exception exception) {
        this.exception = exception;
    }

    /** Marks the request failed for the reason given. */
    public void fail(Exception reason) {
        status = Status.FAILURE;
        exception = reason;
    }
}
