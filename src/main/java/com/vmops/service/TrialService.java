package com.vmops.service;

import java.util.List;

import com.vmops.model.Tenant;
import com.vmops.model.TrialAccount;

/**
 * Trials: a trial tenant joins a trial campaign with one of its tokens, runs until the promotion
 * ends, is then suspended and, after the account type's grace period, expired.
 */
public interface TrialService {

    /**
     * Opens the tenant's trial with the token of this code: the tenant joins the campaign from
     * now, and the trial expires when that promotion ends (never when it has no end).
     *
     * @throws com.vmops.service.exceptions.TrialCodeInvalidException when the tenant's account
     *         type is not a trial type, or no token of a trial campaign has this code
     */
    TrialAccount registerTrialAccount(String code, Tenant tenant);

    /**
     * Stores the changed trial and returns it.
     */
    TrialAccount save(TrialAccount trialAccount);

    /** One page of the active trials, by id (pages count from 1; a page or page size of 0 gives all). */
    List<TrialAccount> getActiveTrials(int page, int perPage);

    /**
     * Suspends the trial and its tenant, for the reason given: records an event of the tenant and
     * publishes the tenant's suspension, then the trial's.
     */
    void suspend(TrialAccount trialAccount, String reason);

    /** Expires the trial, for the reason given, and ends the tenant's promotions. */
    void terminate(TrialAccount trialAccount, String reason);

    /** The trial with this id, or null. */
    TrialAccount locate(Long id);

    /**
     * Moves the trial on by the business clock: an active trial past its expiry is suspended; a
     * suspended one past its expiry plus the grace period of its tenant's account type expires.
     */
    void investigateTrialExpiry(TrialAccount trialAccount);
}
