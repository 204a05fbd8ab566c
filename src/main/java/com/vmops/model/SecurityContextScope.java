package com.vmops.model;

/**
 * The reach of a profile: the whole platform or one tenant.
 */
public class SecurityContextScope {

    public enum Scope {
        GLOBAL, GLOBAL_ADMIN, TENANT, TENANT_ADMIN;

        /** Whether the scope belongs to the service provider (the whole platform) rather than to a tenant. */
        public boolean isGlobal() {
            return this == GLOBAL || this == GLOBAL_ADMIN;
        }
    }

    /**
     * Holds only the enum and a static lookup; never instantiated.
     */
    private SecurityContextScope() {
    }

    /** The scope of this name, as stored, e.g. "GLOBAL". */
    public static Scope getScopeFromScopeName(String scopeName) {
        // Enum.valueOf: exact and case-sensitive; an unknown name throws IllegalArgumentException,
        // null throws NullPointerException.
        return Scope.valueOf(scopeName);
    }
}
