package com.vmops.internal.service;

import java.util.Map;

import com.citrix.cpbm.platform.spi.BaseConnector;
import com.vmops.model.DeviceFraudDetectionAudit;

/**
 * Judges the risk of the device behind a sign-up, sign-in or payment.
 */
public interface DeviceFraudDetectionService extends BaseConnector {

    /** The verdict on a request. */
    enum ReviewStatus {
        /**
         * Values are compared by name or order elsewhere only through this enum; add new ones at
         * the end to keep ordinals.
         */
        PASS, REVIEW, REJECT
    }

    /**
     * Assessments are keyed by the session id, which getLastLog reads back.
     */
    ReviewStatus assessAccountCreationRisk(String sessionId, Map<String, String> accountIdentifiers);

    ReviewStatus assessLoginRisk(String sessionId, Map<String, String> accountIdentifiers);

    ReviewStatus assessPaymentRisk(String sessionId, Map<String, String> accountIdentifiers);

    /** The record of the last assessment of the session. */
    DeviceFraudDetectionAudit getLastLog(String sessionId, String accountName);

    /**
     * Whether assessments are to be made at all.
     */
    boolean isEnabled();
}
