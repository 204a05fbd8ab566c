package com.vmops.persistence;

import java.util.List;

import com.vmops.model.User;
import com.vmops.model.UserAlertPreferences;

public interface UserAlertPreferencesDAO extends GenericDAO<UserAlertPreferences> {

    /**
     * The alert addresses of a user; none for null.
     */
    List<UserAlertPreferences> findByUser(User user);

    /**
     * The number of the user's alert addresses.
     */
    long count(User user);
}
