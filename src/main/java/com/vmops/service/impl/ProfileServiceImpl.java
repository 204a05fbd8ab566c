/*
 * Serves profiles read through ProfileDAO and writes them back. Every method runs in a read-only
 * transaction except the three that declare their own writable one: createProfile, save and
 * deleteProfile. listValidProfiles chooses the global or the tenant side of the scopes, depending
 * on whether the tenant's account id equals SYSTEM_TENANT_ID. It then hides profiles carrying
 * ACCOUNT_ADMIN_AUTHORITY from anyone but the tenant's owner. save rebuilds a profile's
 * authorities from names that must all exist, and deleteProfile refuses a profile that any user
 * still holds.
 */
package com.vmops.service.impl;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.annotation.Transactional;

import com.vmops.model.Authority;
import com.vmops.model.Profile;
import com.vmops.model.ProfileAuthority;
import com.vmops.model.SecurityContextScope.Scope;
import com.vmops.model.Tenant;
import com.vmops.model.User;
import com.vmops.persistence.AuthorityDAO;
import com.vmops.persistence.ProfileDAO;
import com.vmops.service.ProfileService;

@Transactional(readOnly = true)
public class ProfileServiceImpl implements ProfileService {

    private static final String SYSTEM_TENANT_ID = "00000000";

    /** The authority of a profile that administers the whole account, given only to its owner. */
    private static final String ACCOUNT_ADMIN_AUTHORITY = "ROLE_ACCOUNT_ADMIN";

    @Autowired
    private ProfileDAO profileDAO;

    @Autowired
    private AuthorityDAO authorityDAO;

    @Override
    public List<Profile> listValidProfiles(Tenant tenant, User user) {
        // Only the GLOBAL or TENANT side is picked here; listAllProfilesOfClass widens it to every
        // scope with the same isGlobal value.
        List<Profile> profiles = listAllProfilesOfClass(SYSTEM_TENANT_ID.equals(tenant.getAccountId()) ? Scope.GLOBAL
                : Scope.TENANT);
        // A null user counts as not the owner, so account-admin profiles are removed for it too.
        // Removing through the iterator avoids the ConcurrentModificationException that removing
        // from the list would raise during the loop.
        if (user == null || !user.equals(tenant.getOwner())) {
            for (Iterator<Profile> it = profiles.iterator(); it.hasNext();) {
                if (it.next().hasAuthority(ACCOUNT_ADMIN_AUTHORITY)) {
                    it.remove();
                }
            }
        }
        return profiles;
    }

    @Override
    public Profile getProfile(Long id) {
        return profileDAO.find(id);
    }

    @Override
    public List<Profile> listAllProfilesOfClass(Scope scope) {
        List<Scope> scopes = new ArrayList<Scope>();
        for (Scope candidate : Scope.values()) {
            // Keeps every scope whose isGlobal matches the argument's, the argument itself
            // included, so one query covers the whole side.
            if (candidate.isGlobal() == scope.isGlobal()) {
                scopes.add(candidate);
            }
        }
        // The same DAO query as the paged listAllProfiles, with no sort or name filter and page
        // values of 0.
        return profileDAO.listProfiles(scopes, null, true, 0, 0, null);
    }

    @Override
    public List<Profile> listAllProfiles(Scope scope) {
        return profileDAO.listProfiles(scope);
    }

    @Override
    public List<Profile> listAllProfiles(List<Scope> scopes, String sortBy, boolean ascending, int page, int perPage,
            String nameFilter) {
        return profileDAO.listProfiles(scopes, sortBy, ascending, page, perPage, nameFilter);
    }

    @Override
    public Profile findProfileByName(String name) {
        return profileDAO.findByName(name);
    }

    @Override
    @Transactional
    public Profile createProfile(Profile profile) {
        Profile saved = profileDAO.save(profile);
        // Flushing sends the insert within this call, so a database failure surfaces here rather
        // than at commit.
        profileDAO.flush();
        return saved;
    }

    /**
     * The authorities are read from the database by name, not from the authority cache, whose
     * entries may belong to no session.
     */
    @Override
    @Transactional
    public Profile save(Profile profile, String[] authorityNames) {
        List<Authority> authorities = new ArrayList<Authority>();
        // Every name is resolved before the profile is touched, so an unknown name throws while
        // the profile's authorities are still unchanged.
        for (String authorityName : authorityNames) {
            Authority authority = authorityDAO.findByAuthority(authorityName);
            if (authority == null) {
                throw new IllegalArgumentException("No authority named " + authorityName);
            }
            authorities.add(authority);
        }
        // The old links are dropped and one ProfileAuthority is added per resolved name, so the
        // names given become the profile's whole set of authorities.
        profile.getProfileAuthorities().clear();
        for (Authority authority : authorities) {
            profile.addAuthority(new ProfileAuthority(authority, profile));
        }
        return profileDAO.save(profile);
    }

    @Override
    @Transactional
    public void deleteProfile(Profile profile) {
        // Checked before deleting, so a profile held by even one user is never removed.
        if (profileDAO.countUsers(profile) > 0) {
            throw new IllegalStateException("Profile " + profile.getName() + " is held by users");
        }
        profileDAO.delete(profile);
    }

    @Override
    public void refresh(Profile profile) {
        profileDAO.refresh(profile);
    }
}
