/*
 * Names the verified user by numeric id rather than username; that id is the only field written to
 * the XML message.
 */
package com.vmops.event;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * A user verified the e-mail address.
 */
@XmlRootElement
public class EmailVerified extends EventPayload {

    private static final long serialVersionUID = 1L;

    private Long userId;

    EmailVerified() {
    }

    public EmailVerified(Long userId) {
        this.userId = userId;
    }

    public Long getUserId() {
        return userId;
    }
}
