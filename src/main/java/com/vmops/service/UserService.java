package com.vmops.service;

import com.vmops.model.User;

/**
 * Users and their rights.
 */
public interface UserService {

    /** True when the user's profile grants the authority. */
    boolean hasAuthority(User user, String authority);

    /** The user with this uuid. */
    User get(String uuid);

    /** Registers the user with the service instance of this uuid. */
    void publishServiceUserRegister(User user, String serviceInstanceUuid);
}
