/*
 * Maps one row of sent_emails, holding the sender, recipients, subject and body of one message.
 * The constructor fills all of these but leaves createdAt null, and no method here sets it; only
 * the sender, recipient, subject and body have getters.
 */
package com.vmops.model;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Lob;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * A copy of one outgoing mail, kept when the platform is set to record outgoing mail.
 */
@Entity
@Table(name = "sent_emails")
public class SentEmail extends EntityBase {

    private static final long serialVersionUID = 1L;

    /**
     * Column lengths cap the stored text: 1024 characters for the sender and the subject, 4096 for
     * each recipient list.
     */
    @Column(name = "from_address", length = 1024)
    private String fromAddress;

    @Column(name = "to_address", length = 4096)
    private String toAddress;

    @Column(name = "cc", length = 4096)
    private String cc;

    @Column(name = "bcc", length = 4096)
    private String bcc;

    @Column(name = "subject", length = 1024)
    private String subject;

    /**
     * Mapped as a large object, so the body is not held to the column lengths used above.
     */
    @Lob
    @Column(name = "mail_text")
    private String mailText;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "created_at")
    private Date createdAt;

    public SentEmail() {
    }

    public SentEmail(String fromAddress, String toAddress, String cc, String bcc, String subject, String mailText) {
        this.fromAddress = fromAddress;
        this.toAddress = toAddress;
        this.cc = cc;
        this.bcc = bcc;
        this.subject = subject;
        this.mailText = mailText;
    }

    public String getFromAddress() {
        return fromAddress;
    }

    public String getToAddress() {
        return toAddress;
    }

    public String getSubject() {
        return subject;
    }

    public String getMailText() {
        return mailText;
    }

    /**
     * Leaves out bcc and the body, so a logged entry shows neither.
     */
    @Override
    public String toString() {
        return "SentEmail[from=" + fromAddress + ", to=" + toAddress + ", cc=" + cc + ", subject=" + subject + "]";
    }
}
