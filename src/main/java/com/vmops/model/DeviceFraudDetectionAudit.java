package com.vmops.model;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * The record of one device fraud assessment.
 */
@Entity
@Table(name = "device_fraud_detection_audits")
public class DeviceFraudDetectionAudit extends EntityBase {

    private static final long serialVersionUID = 1L;

    @Column(name = "session_id")
    private String sessionId;

    @Column(name = "review_status")
    private String reviewStatus;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "created_at")
    private Date createdAt;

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
}
