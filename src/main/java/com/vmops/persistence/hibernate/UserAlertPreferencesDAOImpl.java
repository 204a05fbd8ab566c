/*
 * Lists a user's alert preferences in id order and counts them.
 */
package com.vmops.persistence.hibernate;

import java.util.List;

import com.vmops.model.User;
import com.vmops.model.UserAlertPreferences;
import com.vmops.persistence.UserAlertPreferencesDAO;
import org.springframework.stereotype.Repository;

@Repository
public class UserAlertPreferencesDAOImpl extends GenericHibernateDAO<UserAlertPreferences> implements UserAlertPreferencesDAO {

    @Override
    public List<UserAlertPreferences> findByUser(User user) {
        return list("from UserAlertPreferences where user = ? order by id", user);
    }

    @Override
    public long count(User user) {
        // The cast to Long relies on count(*) returning a long from the query.
        return (Long) query("select count(*) from UserAlertPreferences where user = ?", user).uniqueResult();
    }
}
