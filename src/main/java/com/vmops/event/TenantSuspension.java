package com.vmops.event;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * A tenant was suspended.
 */
@XmlRootElement
public class TenantSuspension extends AccountPayload {

    private static final long serialVersionUID = 1L;

    TenantSuspension() {
    }

    public TenantSuspension(String accountId) {
        super(accountId);
    }
}
