/*
 * Names the activated tenant by account id only; unlike the state change payloads, it carries no
 * cause.
 */
package com.vmops.event;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * A tenant was activated.
 */
@XmlRootElement
public class TenantActivation extends AccountPayload {

    private static final long serialVersionUID = 1L;

    TenantActivation() {
    }

    public TenantActivation(String accountId) {
        super(accountId);
    }
}
