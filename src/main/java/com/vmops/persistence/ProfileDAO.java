package com.vmops.persistence;

import java.util.List;

import com.vmops.model.Profile;
import com.vmops.model.SecurityContextScope;

/**
 * The second listProfiles takes many scopes, with null for every scope, and pages from 1, where 0
 * gives all; the first takes one.
 */
public interface ProfileDAO extends GenericDAO<Profile> {

    Profile findByName(String name);

    List<Profile> listProfiles(SecurityContextScope.Scope scope);

    /**
     * The profiles of the given scopes (null gives every scope) whose name contains the filter,
     * ignoring case (null gives every name), sorted by the named property (null keeps the id
     * order), on one page (pages count from 1; 0 gives all).
     */
    List<Profile> listProfiles(List<SecurityContextScope.Scope> scopes, String sortBy, boolean ascending, int page,
            int perPage, String nameFilter);

    /** How many users hold the profile. */
    long countUsers(Profile profile);

    /** Reloads the profile from the database. */
    void refresh(Profile profile);
}
