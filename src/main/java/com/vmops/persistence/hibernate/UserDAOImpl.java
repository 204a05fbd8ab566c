/*
 * Finds one user by id, email, username or uuid, optionally loading the user's lazy state, and
 * lists users filtered, sorted and paged.
 */
package com.vmops.persistence.hibernate;

import java.util.List;
import java.util.Map;

import org.hibernate.Hibernate;

import com.vmops.model.User;
import com.vmops.utils.CryptoUtils;
import com.vmops.persistence.UserDAO;
import org.springframework.stereotype.Repository;

@Repository
public class UserDAOImpl extends GenericHibernateDAO<User> implements UserDAO {

    @Override
    public User getUserByParam(String param, String value, boolean initialize) {
        User user;
        // Any param other than the three named ones, including null, falls through to a uuid
        // lookup.
        if ("id".equals(param)) {
            user = find(value);
        } else if ("email".equals(param)) {
            // The email is stored encrypted, so the input is encrypted with the same seed and
            // compared to the stored form. This matches only when encrypting the same address
            // yields the same output.
            user = first("from User where cryptedEmail = ?", CryptoUtils.encrypt(value, CryptoUtils.keyGenerationSeed));
        } else if ("username".equals(param)) {
            // Both sides are lower-cased, so the match ignores case; value must not be null in
            // this branch.
            user = first("from User where lower(username) = ?", value.toLowerCase());
        } else {
            user = first("from User where uuid = ?", value);
        }
        // Initializing forces a proxy to load while the session is open.
        if (initialize) {
            Hibernate.initialize(user);
        }
        return user;
    }

    @Override
    public List<User> list(Map<String, Object> conditions, String sortBy, boolean ascending, int page, int perPage) {
        return sortedPage(criteria(conditions), sortBy, ascending, page, perPage);
    }
}
