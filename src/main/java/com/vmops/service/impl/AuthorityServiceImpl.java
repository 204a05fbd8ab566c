package com.vmops.service.impl;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.annotation.Transactional;

import com.vmops.model.Authority;
import com.vmops.model.SecurityContextScope;
import com.vmops.model.Service;
import com.vmops.persistence.AuthorityDAO;
import com.vmops.service.AuthorityService;

/**
 * Authorities change seldom, so lookups by name go through a cache held by this singleton, across
 * transactions. The cache is filled with every authority on first use; a name it lacks is looked
 * up once and then kept.
 */
@Transactional(readOnly = true)
public class AuthorityServiceImpl implements AuthorityService {

    @Autowired
    private AuthorityDAO authorityScopeDAO;

    /** The authorities by name; null until first use. */
    private Map<String, Authority> authorityCache;

    @Override
    public Authority findByAuthority(String authority) {
        // The lock guards the lazily filled HashMap, which is not thread-safe. The store lookup
        // also runs under it.
        synchronized (this) {
            Authority cached = cache().get(authority);
            if (cached == null) {
                cached = authorityScopeDAO.findByAuthority(authority);
                // A name that is not found is not cached, so every lookup of it goes to the store
                // again.
                if (cached != null) {
                    authorityCache.put(authority, cached);
                }
            }
            return cached;
        }
    }

    @Override
    public Authority findAuthorityBy(String authority) {
        // Bypasses the cache and always reads the store.
        return authorityScopeDAO.findByAuthority(authority);
    }

    @Override
    public List<Authority> findByScope(SecurityContextScope.Scope scope) {
        return authorityScopeDAO.findByScope(scope);
    }

    @Override
    public List<Authority> getAllAuthorities() {
        return authorityScopeDAO.findAll(null);
    }

    @Override
    public List<Authority> findByService(Service service) {
        return authorityScopeDAO.findByService(service);
    }

    @Override
    @Transactional
    public Authority save(Authority authority) {
        Authority saved = authorityScopeDAO.save(authority);
        // The saved authority replaces the cached entry, so later lookups by name see the change.
        synchronized (this) {
            cache().put(saved.getAuthority(), saved);
        }
        return saved;
    }

    /** The cache, filled with every stored authority if it is empty. Callers hold the lock. */
    private Map<String, Authority> cache() {
        // Filled only once, with every authority. After that, entries are added one by one and
        // never removed.
        if (authorityCache == null) {
            Map<String, Authority> cache = new HashMap<String, Authority>();
            for (Authority authority : authorityScopeDAO.findAll(null)) {
                cache.put(authority.getAuthority(), authority);
            }
            authorityCache = cache;
        }
        return authorityCache;
    }
}
