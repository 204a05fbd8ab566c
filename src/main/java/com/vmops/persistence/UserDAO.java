package com.vmops.persistence;

import java.util.List;
import java.util.Map;

import com.vmops.model.User;

/**
 * Storage of users, found by one identifying property or listed one page at a time.
 */
public interface UserDAO extends GenericDAO<User> {

    /**
     * The user found by "username" (exact, any case), "uuid", "id" or "email"; null when there is none.
     */
    User getUserByParam(String param, String value, boolean initialize);

    /**
     * One page of the users that match the conditions (as in findDistinctByCriteria), ordered by
     * the property sortBy. Pages count from 1; a page or page size of 0 gives all.
     */
    List<User> list(Map<String, Object> conditions, String sortBy, boolean ascending, int page, int perPage);
}
