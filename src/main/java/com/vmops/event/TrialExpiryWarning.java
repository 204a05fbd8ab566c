/*
 * Names the trial account by its id, which may be null; the payload adds no field of its own.
 */
package com.vmops.event;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * A trial is about to expire.
 */
@XmlRootElement
public class TrialExpiryWarning extends TrialPayload {

    private static final long serialVersionUID = 1L;

    TrialExpiryWarning() {
    }

    public TrialExpiryWarning(Long trialAccountId) {
        super(trialAccountId);
    }
}
