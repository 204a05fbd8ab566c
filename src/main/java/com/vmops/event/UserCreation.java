/*
 * Names the new user by username alone, the inherited field that goes into the XML.
 */
package com.vmops.event;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * A user was created.
 */
@XmlRootElement
public class UserCreation extends UserPayload {

    private static final long serialVersionUID = 1L;

    UserCreation() {
    }

    public UserCreation(String username) {
        super(username);
    }
}
