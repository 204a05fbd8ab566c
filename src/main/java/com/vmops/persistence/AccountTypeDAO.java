package com.vmops.persistence;

import com.vmops.model.AccountType;

/**
 * Each method gives the type that fills one fixed role, from registration to trial.
 */
public interface AccountTypeDAO extends GenericDAO<AccountType> {

    /**
     * The type that on-demand post-paid accounts get.
     */
    AccountType getOnDemandPostPaidAccountType();

    /**
     * The type that a new registration gets.
     */
    AccountType getDefaultRegistrationAccountType();

    /**
     * The type of trial accounts.
     */
    AccountType getTrialAccountType();

    /**
     * The type that an account registering itself gets.
     */
    AccountType getDefaultSelfRegistrationAccountType();
}
