package com.vmops.event;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * A user asked to reset the password.
 */
@XmlRootElement
public class PasswordResetRequest extends UserPayload {

    private static final long serialVersionUID = 1L;

    /**
     * No-argument constructor for JAXB unmarshalling.
     */
    PasswordResetRequest() {
    }

    public PasswordResetRequest(String username) {
        super(username);
    }
}
