/*
 * Finds the user behind the current thread's request by reading the principal from Spring
 * Security's context and loading that user again by its id.
 */
package com.vmops.internal.service.impl;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.transaction.annotation.Transactional;

import com.vmops.internal.service.ActorService;
import com.vmops.model.User;
import com.vmops.persistence.UserDAO;

@Transactional(readOnly = true)
public class ActorServiceImpl implements ActorService {

    @Autowired
    private UserDAO userDAO;

    @Override
    public User getActor() {
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        // No authentication, or a principal of any other type, gives null rather than an
        // exception.
        if (authentication != null && authentication.getPrincipal() instanceof User) {
            // Loading by id returns the stored user rather than the principal object kept in the
            // authentication.
            return userDAO.find(((User) authentication.getPrincipal()).getId());
        }
        return null;
    }
}
