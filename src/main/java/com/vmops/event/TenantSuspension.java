/*
 * Records a tenant suspension with an optional cause; the account id, the cause and toString all
 * come from AccountStateChange.
 */
package com.vmops.event;

import javax.xml.bind.annotation.XmlRootElement;

import com.vmops.model.TenantChange;

/**
 * A tenant was suspended.
 */
@XmlRootElement
public class TenantSuspension extends AccountStateChange {

    private static final long serialVersionUID = 1L;

    TenantSuspension() {
    }

    /**
     * Leaves the cause null, so toString shows stateChangeCause=null.
     */
    public TenantSuspension(String accountId) {
        super(accountId, null);
    }

    public TenantSuspension(String accountId, TenantChange.StateChangeCause stateChangeCause) {
        super(accountId, stateChangeCause);
    }
}
