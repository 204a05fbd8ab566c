package com.vmops.service;

import com.vmops.model.User;

/**
 * Users and their rights.
 */
public interface UserService {

    /** The users the platform acts as itself, by username. */
    enum Handle {
        ROOT("root"), PORTAL("portal");

        private final String username;

        Handle(String username) {
            this.username = username;
        }

        public String getUsername() {
            return username;
        }
    }

    /** True when the user's profile grants the authority. */
    boolean hasAuthority(User user, String authority);

    /** The user with this uuid. */
    User get(String uuid);

    /** The system user of the handle. */
    User getSystemUser(Handle handle);

    /** Registers the user with the service instance of this uuid. */
    void publishServiceUserRegister(User user, String serviceInstanceUuid);
}
