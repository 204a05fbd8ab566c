/*
 * Carries the uuids of an activated cloud service instance and of its account; both fields go into
 * the message XML and decide equality.
 */
package com.vmops.event;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * A cloud service instance was activated for an account.
 */
@XmlRootElement
public class CloudServiceActivation extends EventPayload {

    private static final long serialVersionUID = 1L;

    private String cloudServiceInstanceUuid;

    private String accountUuid;

    /**
     * JAXB builds the payload through this constructor when reading a message, then sets the
     * fields directly.
     */
    CloudServiceActivation() {
    }

    public CloudServiceActivation(String cloudServiceInstanceUuid, String accountUuid) {
        this.cloudServiceInstanceUuid = cloudServiceInstanceUuid;
        this.accountUuid = accountUuid;
    }

    public String getCloudServiceInstanceUuid() {
        return cloudServiceInstanceUuid;
    }

    public String getAccountUuid() {
        return accountUuid;
    }
}
