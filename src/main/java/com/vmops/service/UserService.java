package com.vmops.service;

import java.util.List;

import com.vmops.model.Profile;
import com.vmops.model.User;

/**
 * Users and their rights.
 */
public interface UserService {

    /** The users the platform acts as itself, by username. */
    enum Handle {
        /**
         * Each handle carries the username of the system user it stands for.
         */
        ROOT("root"), PORTAL("portal");

        /**
         * Fixed per constant, so a handle always names the same username.
         */
        private final String username;

        Handle(String username) {
            this.username = username;
        }

        /**
         * The username of the system user this handle stands for, as given with the constant.
         */
        public String getUsername() {
            return username;
        }
    }

    /** True when the user's profile grants the authority. */
    boolean hasAuthority(User user, String authority);

    /** The user with this uuid, or null; only a reader of the user may have it. */
    User get(String uuid);

    /**
     * One page of the users the signed-in user may read (pages count from 1; a page or page size
     * of 0 gives all), ordered by the property sortBy (by id when null). Each filter that is not
     * null narrows the list: username matches a case-insensitive part, tenantId the id of the
     * user's tenant, and the others their property.
     */
    List<User> list(int page, int perPage, String username, Profile profile, boolean ascending, String sortBy,
            String tenantId, Boolean enabled);

    /** The system user of the handle. */
    User getSystemUser(Handle handle);

    /** Registers the user with the service instance of this uuid. */
    void publishServiceUserRegister(User user, String serviceInstanceUuid);

    /**
     * The user whose property ("id", "uuid", "username" or "email") has the value, or null; with
     * initialize the user is loaded in full rather than as a proxy.
     */
    User getUserByParam(String param, Object value, boolean initialize);

    /** Stores the changes made to the user and returns it. */
    User update(User user);
}
