/*
 * A JPA entity joining one Authority to one Profile, owning the profile_id column that Profile's
 * collection maps by, with equality by that pair.
 */
package com.vmops.model;

import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

@Entity
@Table(name = "profile_authorities")
public class ProfileAuthority extends EntityBase {

    private static final long serialVersionUID = 1L;

    @ManyToOne
    @JoinColumn(name = "authority_id", nullable = false)
    private Authority authority;

    @ManyToOne
    @JoinColumn(name = "profile_id", nullable = false)
    private Profile profile;

    public ProfileAuthority() {
    }

    public ProfileAuthority(Authority authority, Profile profile) {
        this.authority = authority;
        this.profile = profile;
    }

    public Authority getAuthority() {
        return authority;
    }

    public Profile getProfile() {
        return profile;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof ProfileAuthority)) {
            return false;
        }
        ProfileAuthority other = (ProfileAuthority) obj;
        // Ids are not compared, so two unsaved links to the same authority and profile are equal.
        return same(authority, other.getAuthority()) && same(profile, other.getProfile());
    }

    private static boolean same(Object a, Object b) {
        // Two nulls count as the same.
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int hashCode() {
        // Uses only the authority, which stays consistent with equals since equal links share
        // their authority.
        return authority == null ? 0 : authority.hashCode();
    }
}
