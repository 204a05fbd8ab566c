package com.vmops.event;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * A user asked for a tenant to be activated.
 */
@XmlRootElement
public class AccountActivationRequestEvent extends AccountPayload {

    private static final long serialVersionUID = 1L;

    /**
     * No getter; the username reaches the XML only through field access.
     */
    private String username;

    /**
     * For JAXB, which needs a no-argument constructor; package access keeps it from other callers.
     */
    AccountActivationRequestEvent() {
    }

    public AccountActivationRequestEvent(String accountId, String username) {
        super(accountId);
        this.username = username;
    }
}
