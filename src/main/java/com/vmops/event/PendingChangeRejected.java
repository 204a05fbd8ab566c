package com.vmops.event;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * A change that a user asked for was rejected: what was to change, the state it was to take and
 * why it was turned down.
 */
@XmlRootElement
public class PendingChangeRejected extends UserPayload {

    private static final long serialVersionUID = 1L;

    /**
     * changeType and reason have no getters and reach the message through field access only.
     */
    private String changeType;

    private String changedStateTo;

    private String reason;

    PendingChangeRejected() {
    }

    /**
     * The username comes first; changedStateTo is the state the change was to take.
     */
    public PendingChangeRejected(String username, String changeType, String changedStateTo, String reason) {
        super(username);
        this.changeType = changeType;
        this.changedStateTo = changedStateTo;
        this.reason = reason;
    }

    public String getChangedStateTo() {
        return changedStateTo;
    }
}
