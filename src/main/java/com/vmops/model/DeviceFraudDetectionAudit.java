/*
 * Persists one device fraud assessment as a flat row in device_fraud_detection_audits: when it
 * happened, the session, request, account, IP address and device, and the review status, policy
 * score and risk rating. After construction only the session id and review status can be read or
 * changed; the other values are written through the constructor and stored. Equality and hash code
 * compare, by reflection, the fields declared in this class.
 */
package com.vmops.model;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * The record of one device fraud assessment. Two records are equal when their assessment values
 * are, whatever their ids.
 */
@Entity
@Table(name = "device_fraud_detection_audits")
@XmlAccessorType(XmlAccessType.FIELD)
public class DeviceFraudDetectionAudit extends EntityBase {

    private static final long serialVersionUID = 1L;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "created_at")
    private Date createdAt;

    @Column(name = "session_id")
    private String sessionId;

    @Column(name = "request_id")
    private String requestId;

    @Column(name = "review_status")
    private String reviewStatus;

    /**
     * This is a primitive int, so an unset score is stored as 0 rather than null.
     */
    @Column(name = "policy_score")
    private int policyScore;

    @Column(name = "risk_rating")
    private String riskRating;

    @Column(name = "account_name")
    private String accountName;

    @Column(name = "ip_address")
    private String ipAddress;

    @Column(name = "device_id")
    private String deviceId;

    /**
     * JPA needs this to build loaded rows.
     */
    public DeviceFraudDetectionAudit() {
    }

    public DeviceFraudDetectionAudit(Date createdAt, String sessionId, String requestId, String reviewStatus,
            int policyScore, String riskRating, String accountName, String ipAddress, String deviceId) {
        this.createdAt = createdAt;
        this.sessionId = sessionId;
        this.requestId = requestId;
        this.reviewStatus = reviewStatus;
        this.policyScore = policyScore;
        this.riskRating = riskRating;
        this.accountName = accountName;
        this.ipAddress = ipAddress;
        this.deviceId = deviceId;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getReviewStatus() {
        return reviewStatus;
    }

    public void setReviewStatus(String reviewStatus) {
        this.reviewStatus = reviewStatus;
    }

    @Override
    public boolean equals(Object obj) {
        // Reflection stops at this class and skips static and transient fields, so the inherited
        // id and uuid are left out. Two saved audits with the same values are therefore equal, and
        // changing sessionId or reviewStatus changes equality.
        return EqualsBuilder.reflectionEquals(this, obj, false, DeviceFraudDetectionAudit.class);
    }

    @Override
    public int hashCode() {
        // This hashes the same fields as equals, with 17 as the seed and 37 as the multiplier, so
        // equal audits hash alike. An audit held in a hash set must not have its session id or
        // review status changed while it is there.
        return HashCodeBuilder.reflectionHashCode(17, 37, this, false, DeviceFraudDetectionAudit.class);
    }
}
