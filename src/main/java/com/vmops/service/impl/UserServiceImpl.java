/*
 * Reads, lists and updates users through the user DAO, with Spring Security annotations limiting
 * what callers may see. get returns a user only when the result is null or the caller has READ on
 * it, and list drops from its page any user the caller cannot read. The remaining methods pass
 * straight through to the DAO or the connector register service.
 */
package com.vmops.service.impl;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.prepost.PostAuthorize;
import org.springframework.security.access.prepost.PostFilter;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.transaction.annotation.Transactional;

import com.vmops.internal.service.ConnectorRegisterService;
import com.vmops.model.Profile;
import com.vmops.model.User;
import com.vmops.persistence.UserDAO;
import com.vmops.service.UserService;

@Transactional
public class UserServiceImpl implements UserService {

    @Autowired
    private UserDAO userDAO;

    @Autowired
    private ConnectorRegisterService connectorRegisterService;

    @Override
    @Transactional(readOnly = true)
    public boolean hasAuthority(User user, String authority) {
        // Authority names are compared exactly and case-sensitively; a user with no authorities
        // gets false.
        for (GrantedAuthority granted : user.getAuthorities()) {
            if (granted.getAuthority().equals(authority)) {
                return true;
            }
        }
        return false;
    }

    @Override
    @Transactional(readOnly = true)
    @PostAuthorize("returnObject == null or hasPermission(returnObject, 'READ')")
    public User get(String uuid) {
        return userDAO.getUserByParam("uuid", uuid, false);
    }

    @Override
    @Transactional(readOnly = true)
    @PostFilter("hasPermission(filterObject, 'READ')")
    public List<User> list(int page, int perPage, String username, Profile profile, boolean ascending, String sortBy,
            String tenantId, Boolean enabled) {
        // The DAO pages before the READ filter runs, so a page can hold fewer than perPage users
        // even when more exist.
        Map<String, Object> conditions = new HashMap<String, Object>();
        if (username != null) {
            conditions.put("username_ilike", "%" + username + "%");
        }
        if (profile != null) {
            conditions.put("profile", profile);
        }
        if (tenantId != null) {
            // tenantId must be a decimal number; any other text throws NumberFormatException.
            conditions.put("tenant.id", Long.valueOf(tenantId));
        }
        if (enabled != null) {
            conditions.put("enabled", enabled);
        }
        return userDAO.list(conditions, sortBy == null ? "id" : sortBy, ascending, page, perPage);
    }

    @Override
    @Transactional(readOnly = true)
    public User getSystemUser(Handle handle) {
        return userDAO.getUserByParam("username", handle.getUsername(), false);
    }

    @Override
    public void publishServiceUserRegister(User user, String serviceInstanceUuid) {
        connectorRegisterService.enableService(user, serviceInstanceUuid);
    }

    @Override
    @Transactional(readOnly = true)
    public User getUserByParam(String param, Object value, boolean initialize) {
        // The value is passed on in its string form, so a null value throws NullPointerException.
        return userDAO.getUserByParam(param, value.toString(), initialize);
    }

    @Override
    public User update(User user) {
        return userDAO.save(user);
    }
}
