package com.vmops.service;

import java.util.List;

import com.vmops.model.Profile;
import com.vmops.model.SecurityContextScope;
import com.vmops.model.Tenant;
import com.vmops.model.User;

/**
 * Profiles: the named sets of authorities given to users.
 */
public interface ProfileService {

    /**
     * The profiles a user of the tenant may be given: those of the system's scopes for the system
     * tenant, of the tenants' scopes otherwise. Profiles that administer the whole account are
     * offered only when the user is the tenant's owner.
     */
    List<Profile> listValidProfiles(Tenant tenant, User user);

    /**
     * The profile with this id.
     */
    Profile getProfile(Long id);

    /** The profiles of the scope and of its admin counterpart, e.g. GLOBAL and GLOBAL_ADMIN. */
    List<Profile> listAllProfilesOfClass(SecurityContextScope.Scope scope);

    /** The profiles of exactly this scope. */
    List<Profile> listAllProfiles(SecurityContextScope.Scope scope);

    /**
     * The profiles of the given scopes (null gives all) whose name contains the filter, ignoring
     * case, sorted by the named property, on one page (pages count from 1; 0 gives all).
     */
    List<Profile> listAllProfiles(List<SecurityContextScope.Scope> scopes, String sortBy, boolean ascending,
            int page, int perPage, String nameFilter);

    /**
     * The profile with this name.
     */
    Profile findProfileByName(String name);

    /** Stores a new profile at once. */
    Profile createProfile(Profile profile);

    /** Stores the profile with exactly the authorities of these names. */
    Profile save(Profile profile, String[] authorityNames);

    /** Deletes the profile; one that users hold cannot be deleted. */
    void deleteProfile(Profile profile);

    /** Reloads the profile from the database. */
    void refresh(Profile profile);
}
