/*
 * Names only the new tenant's account id; JAXB maps that inherited field into the XML.
 */
package com.vmops.event;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * A tenant was created.
 */
@XmlRootElement
public class TenantCreation extends AccountPayload {

    private static final long serialVersionUID = 1L;

    TenantCreation() {
    }

    public TenantCreation(String accountId) {
        super(accountId);
    }
}
