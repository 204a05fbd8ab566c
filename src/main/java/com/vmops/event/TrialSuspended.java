/*
 * Has the same single trial id as the expiry warning, but is a different class, so the two never
 * compare equal.
 */
package com.vmops.event;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * A trial was suspended.
 */
@XmlRootElement
public class TrialSuspended extends TrialPayload {

    private static final long serialVersionUID = 1L;

    TrialSuspended() {
    }

    public TrialSuspended(Long trialAccountId) {
        super(trialAccountId);
    }
}
