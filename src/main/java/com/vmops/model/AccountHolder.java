package com.vmops.model;

/**
 * Who an account's spending is counted for: a tenant as a whole, or one of its users.
 */
public interface AccountHolder {
}
