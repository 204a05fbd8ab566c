package com.vmops.event;

import com.vmops.model.TenantChange;

/**
 * A payload about a change of one tenant's state, with the cause of the change (null when none
 * was given).
 */
public abstract class AccountStateChange extends AccountPayload {

    private static final long serialVersionUID = 1L;

    /**
     * Null when no cause was given; TenantSuspension's one-argument constructor passes null.
     */
    private TenantChange.StateChangeCause stateChangeCause;

    protected AccountStateChange() {
    }

    protected AccountStateChange(String accountId, TenantChange.StateChangeCause stateChangeCause) {
        super(accountId);
        this.stateChangeCause = stateChangeCause;
    }

    public TenantChange.StateChangeCause getStateChangeCause() {
        return stateChangeCause;
    }

    @Override
    public String toString() {
        // Names the concrete class, so a TenantLock shows as TenantLock[accountId=...,
        // stateChangeCause=...].
        return getClass().getSimpleName() + "[accountId=" + getAccountId() + ", stateChangeCause="
                + stateChangeCause + "]";
    }
}
