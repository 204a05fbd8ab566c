/*
 * Persists a granted authority by its unique name, with its scope and, optionally, the service it
 * belongs to; Spring Security reads the name through getAuthority. Equality and hashing use only
 * the name. As a result, separately loaded instances, or one built with new Authority(name), match
 * each other in sets and maps.
 */
package com.vmops.model;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import org.springframework.security.core.GrantedAuthority;

/**
 * A right that profiles grant, e.g. "ROLE_ACCOUNT_CRUD". Two authorities are equal when their
 * names are.
 */
@Entity
@Table(name = "authorities")
public class Authority extends EntityBase implements GrantedAuthority {

    private static final long serialVersionUID = 1L;

    @Column(name = "authority", nullable = false, unique = true)
    private String authority;

    @Column(name = "authority_required")
    private boolean authorityRequired;

    /** The kind of profile the authority is meant for. */
    @Enumerated(EnumType.STRING)
    @Column(name = "scope")
    private SecurityContextScope.Scope scope;

    /** The outside service whose features the authority guards; null for the platform's own. */
    @ManyToOne
    @JoinColumn(name = "service_id")
    private Service cpbmService;

    public Authority() {
    }

    /**
     * Sets only the name, which is enough to build an instance for comparison through equals.
     */
    public Authority(String authority) {
        this.authority = authority;
    }

    @Override
    public String getAuthority() {
        return authority;
    }

    public void setAuthority(String authority) {
        this.authority = authority;
    }

    public void setAuthorityRequired(boolean authorityRequired) {
        this.authorityRequired = authorityRequired;
    }

    public SecurityContextScope.Scope getScope() {
        return scope;
    }

    public void setScope(SecurityContextScope.Scope scope) {
        this.scope = scope;
    }

    public void setCpbmService(Service cpbmService) {
        this.cpbmService = cpbmService;
    }

    @Override
    public boolean equals(Object obj) {
        // An authority whose name is null equals nothing, not even itself, while hashCode gives it
        // 0.
        return obj instanceof Authority && authority != null && authority.equals(((Authority) obj).getAuthority());
    }

    @Override
    public int hashCode() {
        return authority == null ? 0 : authority.hashCode();
    }
}
