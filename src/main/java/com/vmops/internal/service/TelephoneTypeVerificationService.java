package com.vmops.internal.service;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import com.vmops.service.exceptions.TelephoneVerificationServiceException;

/**
 * Tells what kind of line a phone number is, and which kinds are allowed.
 */
public interface TelephoneTypeVerificationService {

    /**
     * The kinds of line a number may be and still be accepted.
     */
    List<String> getAllowedTypes();

    Map<String, String> verifyPhoneType(String countryCode, String phoneNumber, Locale locale)
            throws TelephoneVerificationServiceException;
}
