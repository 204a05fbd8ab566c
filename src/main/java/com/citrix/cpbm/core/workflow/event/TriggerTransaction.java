/*
 * Event payload that carries only the id of the business transaction to run. JAXB writes it as a
 * triggerTransaction element with businessTransactionId as its child element.
 */
package com.citrix.cpbm.core.workflow.event;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import com.vmops.event.EventPayload;

/**
 * Asks the workflow to run the business transaction with this id.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class TriggerTransaction extends EventPayload {

    private static final long serialVersionUID = 1L;

    private Long businessTransactionId;

    /**
     * No-argument constructor that JAXB needs to read the payload.
     */
    TriggerTransaction() {
    }

    public TriggerTransaction(Long businessTransactionId) {
        this.businessTransactionId = businessTransactionId;
    }

    public Long getBusinessTransactionId() {
        return businessTransactionId;
    }
}
