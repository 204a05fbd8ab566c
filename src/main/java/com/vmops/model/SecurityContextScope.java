package com.vmops.model;

/**
 * The reach of a profile: the whole platform or one tenant.
 */
public class SecurityContextScope {

    public enum Scope {
        GLOBAL, GLOBAL_ADMIN, TENANT, TENANT_ADMIN
    }

    private SecurityContextScope() {
    }
}
