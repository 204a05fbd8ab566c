package com.vmops.persistence;

import java.util.List;

import com.vmops.model.TrialAccount;

/**
 * Storage of trial accounts, each in a state.
 */
public interface TrialAccountDAO extends GenericDAO<TrialAccount> {

    /** One page of the trials in the state, by id (pages count from 1; a page or page size of 0 gives all). */
    List<TrialAccount> findByState(TrialAccount.State state, int page, int perPage);
}
