package com.vmops.event;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * A user's e-mail address is to be verified.
 */
@XmlRootElement
public class VerifyEmailRequest extends UserPayload {

    private static final long serialVersionUID = 1L;

    /**
     * No-argument constructor for JAXB unmarshalling.
     */
    VerifyEmailRequest() {
    }

    public VerifyEmailRequest(String username) {
        super(username);
    }
}
