package com.vmops.service;

import com.vmops.model.AccountType;

/**
 * The types of accounts.
 */
public interface AccountTypeService {

    /** The account type of the id given as text, or null. */
    AccountType locateAccountTypeById(String id);

    /** Stores the changed account type and returns it. */
    AccountType update(AccountType accountType);
}
