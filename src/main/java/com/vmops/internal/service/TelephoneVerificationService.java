package com.vmops.internal.service;

import com.citrix.cpbm.platform.spi.BaseConnector;
import com.vmops.service.exceptions.TelephoneVerificationServiceException;

/**
 * Verifies a phone number by calling it or sending it a text with a PIN.
 */
public interface TelephoneVerificationService extends BaseConnector {

    /**
     * Whether phone verification is switched on for this connector.
     */
    boolean isEnabled();

    /** The state of a verification request, as the service's status code. */
    String getRequestStatus(String requestRefId, String pin) throws TelephoneVerificationServiceException;

    /** Calls the number with the PIN; returns the reference of the request. */
    String requestCall(String countryCode, String phoneNumber, String pin) throws TelephoneVerificationServiceException;

    /** Texts the PIN to the number; returns the reference of the request. */
    String requestSMS(String countryCode, String phoneNumber, String pin) throws TelephoneVerificationServiceException;
}
