package com.vmops.internal.service;

/**
 * Hands out account numbers for new tenants.
 */
public interface AccountNumberService {

    /**
     * A new account number, two capital letters followed by six digits, held by no tenant yet.
     */
    String next();
}
