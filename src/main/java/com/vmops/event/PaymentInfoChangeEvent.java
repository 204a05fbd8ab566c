/*
 * Carries the browser context of a payment information change, keyed by transaction id: user
 * agent, referer and remote address. The values are stored unchecked and, like the id, may be
 * null; all four go into the XML and decide equality.
 */
package com.vmops.event;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * A tenant's payment information is being changed, in the given business transaction, from the
 * given browser request.
 */
@XmlRootElement
public class PaymentInfoChangeEvent extends EventPayload {

    private static final long serialVersionUID = 1L;

    private Long transactionId;

    private String userAgent;

    private String referer;

    private String remoteAddress;

    /**
     * JAXB creates instances through this constructor when reading a message.
     */
    PaymentInfoChangeEvent() {
    }

    public PaymentInfoChangeEvent(Long transactionId, String userAgent, String referer, String remoteAddress) {
        this.transactionId = transactionId;
        this.userAgent = userAgent;
        this.referer = referer;
        this.remoteAddress = remoteAddress;
    }

    public Long getTransactionId() {
        return transactionId;
    }

    public String getUserAgent() {
        return userAgent;
    }

    public String getReferer() {
        return referer;
    }

    public String getRemoteAddress() {
        return remoteAddress;
    }
}
