package com.vmops.portal.security;

import org.springframework.aop.TargetSource;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * Makes the security context of the current thread the target of a proxy, so a bean can stand
 * for it.
 */
public class SecurityContextTargetSource implements TargetSource {

    @Override
    public Class<?> getTargetClass() {
        return SecurityContext.class;
    }

    @Override
    public boolean isStatic() {
        // Not static: the proxy fetches the target on every call, so each call reaches the calling
        // thread's current context.
        return false;
    }

    @Override
    public Object getTarget() {
        return SecurityContextHolder.getContext();
    }

    /**
     * Nothing to release; the holder keeps the context.
     */
    @Override
    public void releaseTarget(Object target) {
    }
}
