/*
 * Carries the fraud audit of a flagged sign-up together with the user's identity details; every
 * field, with a getter or not, is written to the message XML and counts toward equality.
 */
package com.vmops.event;

import javax.xml.bind.annotation.XmlRootElement;

import com.vmops.model.DeviceFraudDetectionAudit;

/**
 * A device fraud check flagged a sign-up: the assessment and the person who signed up.
 */
@XmlRootElement
public class DeviceFraudDetectionEvent extends EventPayload {

    private static final long serialVersionUID = 1L;

    private DeviceFraudDetectionAudit fraudDetectionAudit;

    private String username;

    private String email;

    private String phone;

    private String firstName;

    private String lastName;

    /**
     * JAXB reads messages through this constructor, then sets the fields directly.
     */
    DeviceFraudDetectionEvent() {
    }

    /**
     * Values are stored as given, with no checks, so any of them may be null.
     */
    public DeviceFraudDetectionEvent(DeviceFraudDetectionAudit fraudDetectionAudit, String username, String email,
            String phone, String firstName, String lastName) {
        this.fraudDetectionAudit = fraudDetectionAudit;
        this.username = username;
        this.email = email;
        this.phone = phone;
        this.firstName = firstName;
        this.lastName = lastName;
    }

    public DeviceFraudDetectionAudit getFraudDetectionAudit() {
        return fraudDetectionAudit;
    }
}
