package com.vmops.service;

import java.util.List;

import com.vmops.model.Authority;
import com.vmops.model.SecurityContextScope;
import com.vmops.model.Service;

/**
 * The authorities that profiles grant.
 */
public interface AuthorityService {

    /** The authority of this name from the cache, which it fills on first use; null if none. */
    Authority findByAuthority(String authority);

    /** The authority of this name as stored now, bypassing the cache; null if none. */
    Authority findAuthorityBy(String authority);

    /**
     * Only the authorities of this scope; getAllAuthorities gives those of every scope.
     */
    List<Authority> findByScope(SecurityContextScope.Scope scope);

    /**
     * Every authority, whatever its scope.
     */
    List<Authority> getAllAuthorities();

    /** The authorities that guard the features of this service. */
    List<Authority> findByService(Service service);

    /** Stores the authority and caches it. */
    Authority save(Authority authority);
}
