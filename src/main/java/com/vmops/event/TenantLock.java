package com.vmops.event;

import javax.xml.bind.annotation.XmlRootElement;

import com.vmops.model.TenantChange;

/**
 * A tenant was locked: its users may sign in but may not use services.
 */
@XmlRootElement
public class TenantLock extends AccountStateChange {

    private static final long serialVersionUID = 1L;

    TenantLock() {
    }

    /**
     * The cause may be null, and toString then shows stateChangeCause=null.
     */
    public TenantLock(String accountId, TenantChange.StateChangeCause stateChangeCause) {
        super(accountId, stateChangeCause);
    }
}
