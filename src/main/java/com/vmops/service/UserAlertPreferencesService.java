package com.vmops.service;

import com.vmops.model.User;
import com.vmops.model.UserAlertPreferences;

/**
 * The addresses to which users' alerts are sent.
 */
public interface UserAlertPreferencesService {

    /**
     * Stores a new, not yet verified, alert address of the user, made by the acting user (or the
     * user itself when nobody is signed in).
     */
    UserAlertPreferences createUserAlertPreference(User user, String emailAddress,
            UserAlertPreferences.AlertType alertType);

    /** Stores the changed alert address and returns it. */
    UserAlertPreferences save(UserAlertPreferences userAlertPreferences);
}
