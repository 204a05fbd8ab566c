package com.vmops.persistence;

import com.vmops.model.User;

public interface UserDAO extends GenericDAO<User> {

    /**
     * The user found by "username" (exact, any case), "uuid", "id" or "email"; null when there is none.
     */
    User getUserByParam(String param, String value, boolean initialize);
}
