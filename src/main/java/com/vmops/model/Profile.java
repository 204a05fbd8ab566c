/*
 * A JPA entity for a profile that owns its authority links and answers two questions: whether it
 * grants an authority by name, and whether its scope is global. The links load eagerly with the
 * profile, so both checks work without a later database read.
 */
package com.vmops.model;

import java.util.ArrayList;
import java.util.Collection;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.OneToMany;
import javax.persistence.Table;

import org.hibernate.validator.constraints.NotEmpty;

/**
 * A named set of authorities given to users.
 */
@Entity
@Table(name = "profiles")
public class Profile extends EntityBase {

    private static final long serialVersionUID = 1L;

    /**
     * Checked twice: bean validation rejects an empty name, and the column itself forbids null.
     */
    @NotEmpty
    @Column(name = "name", nullable = false)
    private String name;

    @Enumerated(EnumType.STRING)
    @Column(name = "scope")
    private SecurityContextScope.Scope scope;

    /**
     * Cascade ALL with orphanRemoval means saving the profile saves its links, and dropping a link
     * from this collection deletes that row on flush.
     */
    @OneToMany(mappedBy = "profile", cascade = CascadeType.ALL, orphanRemoval = true, fetch = FetchType.EAGER)
    private Collection<ProfileAuthority> profileAuthorities = new ArrayList<ProfileAuthority>();

    public Profile() {
    }

    public Profile(String name, SecurityContextScope.Scope scope) {
        this.name = name;
        this.scope = scope;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public SecurityContextScope.Scope getScope() {
        return scope;
    }

    public void setScope(SecurityContextScope.Scope scope) {
        this.scope = scope;
    }

    public Collection<ProfileAuthority> getProfileAuthorities() {
        return profileAuthorities;
    }

    /**
     * Only adds to the collection; the link's own profile field is what fills profile_id, so the
     * caller must build it with this profile.
     */
    public void addAuthority(ProfileAuthority authority) {
        profileAuthorities.add(authority);
    }

    /** Whether the profile grants the authority of this name. */
    public boolean hasAuthority(String authorityName) {
        // Returns on the first match; a null authorityName throws NullPointerException because
        // equals is called on it.
        for (ProfileAuthority profileAuthority : profileAuthorities) {
            if (authorityName.equals(profileAuthority.getAuthority().getAuthority())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Operations profiles are those of the service provider, scoped to the whole platform.
     */
    public boolean isOperationsProfile() {
        // A profile with no scope counts as not global instead of failing.
        return scope != null && scope.isGlobal();
    }
}
