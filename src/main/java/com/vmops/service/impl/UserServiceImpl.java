package com.vmops.service.impl;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.transaction.annotation.Transactional;

import com.vmops.model.User;
import com.vmops.persistence.UserDAO;
import com.vmops.service.UserService;

@Transactional
public class UserServiceImpl implements UserService {

    @Autowired
    private UserDAO userDAO;

    @Override
    @Transactional(readOnly = true)
    public boolean hasAuthority(User user, String authority) {
        for (GrantedAuthority granted : user.getAuthorities()) {
            if (granted.getAuthority().equals(authority)) {
                return true;
            }
        }
        return false;
    }

    @Override
    @Transactional(readOnly = true)
    public User get(String uuid) {
        return userDAO.getUserByParam("uuid", uuid, false);
    }

    @Override
    @Transactional(readOnly = true)
    public User getSystemUser(Handle handle) {
        return userDAO.getUserByParam("username", handle.getUsername(), false);
    }

    @Override
    public void publishServiceUserRegister(User user, String serviceInstanceUuid) {
        throw new UnsupportedOperationException("Registering users with a service comes with the connector issue");
    }
}
