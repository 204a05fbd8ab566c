/*
 * Creates and saves users' alert preferences, stamping each with the acting user from
 * ActorService.
 */
package com.vmops.service.impl;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.annotation.Transactional;

import com.vmops.internal.service.ActorService;
import com.vmops.model.User;
import com.vmops.model.UserAlertPreferences;
import com.vmops.persistence.UserAlertPreferencesDAO;
import com.vmops.service.UserAlertPreferencesService;

@Transactional
public class UserAlertPreferencesServiceImpl implements UserAlertPreferencesService {

    @Autowired
    private UserAlertPreferencesDAO userAlertPreferencesDAO;

    @Autowired
    private ActorService actorService;

    @Override
    public UserAlertPreferences createUserAlertPreference(User user, String emailAddress,
            UserAlertPreferences.AlertType alertType) {
        // With no actor, the user the preference belongs to is recorded as both its creator and
        // its updater.
        User actor = actorService.getActor() == null ? user : actorService.getActor();
        UserAlertPreferences preferences = new UserAlertPreferences();
        preferences.setUser(user);
        preferences.setEmailAddress(emailAddress);
        preferences.setAlertType(alertType);
        preferences.setCreatedBy(actor);
        preferences.setUpdatedBy(actor);
        return userAlertPreferencesDAO.save(preferences);
    }

    @Override
    public UserAlertPreferences save(UserAlertPreferences userAlertPreferences) {
        // With no actor, the updatedBy already on the preferences is kept rather than cleared.
        User actor = actorService.getActor();
        if (actor != null) {
            userAlertPreferences.setUpdatedBy(actor);
        }
        return userAlertPreferencesDAO.save(userAlertPreferences);
    }
}
