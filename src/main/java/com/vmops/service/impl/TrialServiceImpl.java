/*
 * Manages trial accounts over their life: registration from a trial promotion code, then
 * suspension and expiry as the business clock passes the expiry date. registerTrialAccount checks
 * that both the tenant's account type and the code's campaign are trials, creates the tenant
 * promotion and takes the trial's expiry from its end date. investigateTrialExpiry moves an ACTIVE
 * trial to SUSPENDED once the clock reaches the expiry date, and a SUSPENDED one to EXPIRED once
 * the account type's grace period has also passed. Each change stamps the trial with one clock
 * reading and writes an event record; suspension also publishes portal events.
 */
package com.vmops.service.impl;

import java.util.Date;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.ApplicationEventPublisherAware;
import org.springframework.transaction.annotation.Transactional;

import com.vmops.event.EventPayload;
import com.vmops.event.PortalEvent;
import com.vmops.event.TenantSuspension;
import com.vmops.event.TrialSuspended;
import com.vmops.internal.service.ActorService;
import com.vmops.internal.service.EventService;
import com.vmops.model.Event;
import com.vmops.model.PromotionToken;
import com.vmops.model.Tenant;
import com.vmops.model.TenantPromotion;
import com.vmops.model.TrialAccount;
import com.vmops.persistence.PromotionTokenDAO;
import com.vmops.persistence.TenantDAO;
import com.vmops.persistence.TrialAccountDAO;
import com.vmops.service.DateTimeService;
import com.vmops.service.PromotionService;
import com.vmops.service.TrialService;
import com.vmops.service.exceptions.TrialCodeInvalidException;
import com.vmops.utils.DateUtils;

@Transactional
public class TrialServiceImpl implements TrialService, ApplicationEventPublisherAware {

    /** The source named in the portal events this service publishes. */
    private static final String EVENT_SOURCE = "TrialService";

    @Autowired
    private TrialAccountDAO trialAccountDAO;

    @Autowired
    private PromotionTokenDAO promotionTokenDAO;

    @Autowired
    private TenantDAO tenantDAO;

    @Autowired
    private PromotionService promotionService;

    @Autowired
    private EventService eventService;

    @Autowired
    private DateTimeService dateTimeService;

    @Autowired
    private ActorService actorService;

    private ApplicationEventPublisher publisher;

    @Override
    public void setApplicationEventPublisher(ApplicationEventPublisher publisher) {
        this.publisher = publisher;
    }

    @Override
    public TrialAccount registerTrialAccount(String code, Tenant tenant) {
        // A tenant with no account type counts as not a trial, so it is refused rather than
        // failing on null.
        if (tenant.getAccountType() == null || !tenant.getAccountType().isTrial()) {
            throw new TrialCodeInvalidException("Account " + tenant.getAccountId() + " is not a trial account");
        }
        // A null code skips the lookup and is refused in the same way as an unknown code.
        PromotionToken promotionToken = code == null ? null : promotionTokenDAO.findByCode(code);
        if (promotionToken == null || !promotionToken.getCampaignPromotion().isTrial()) {
            throw new TrialCodeInvalidException("No trial has the code " + code);
        }
        // The promotion is created first so that its end date can become the expiry date; a null
        // end date leaves the trial without expiry, which investigateTrialExpiry then skips.
        TenantPromotion tenantPromotion = promotionService.createTenantPromotion(code, tenant);
        TrialAccount trialAccount = new TrialAccount(tenant);
        trialAccount.setState(TrialAccount.State.ACTIVE);
        trialAccount.setExpiryDate(tenantPromotion.getEndDate());
        trialAccount.setLastChange(now());
        trialAccountDAO.save(trialAccount);
        // Both sides of the link are set, and the trial and the tenant are each saved.
        tenant.setTrialAccount(trialAccount);
        tenantDAO.save(tenant);
        return trialAccount;
    }

    @Override
    public TrialAccount save(TrialAccount trialAccount) {
        return trialAccountDAO.save(trialAccount);
    }

    @Override
    @Transactional(readOnly = true)
    public List<TrialAccount> getActiveTrials(int page, int perPage) {
        // Only ACTIVE trials are returned; SUSPENDED ones waiting out their grace period are not.
        return trialAccountDAO.findByState(TrialAccount.State.ACTIVE, page, perPage);
    }

    @Override
    public void suspend(TrialAccount trialAccount, String reason) {
        // One clock reading is shared by the state change and the event record, so their times
        // agree.
        Date now = now();
        changeState(trialAccount, TrialAccount.State.SUSPENDED, now);
        Tenant tenant = trialAccount.getTenant();
        // The tenant's state is set directly, so no TenantChange history row is written here.
        tenant.setState(Tenant.State.SUSPENDED);
        tenantDAO.save(tenant);
        eventService.createEvent(now, tenant, "event.subject.trial.suspended", reason, Event.Source.PORTAL,
                Event.Scope.ACCOUNT, Event.Category.ACCOUNT, Event.Severity.INFORMATION, false);
        // Two events: a tenant suspension by account id, with no cause, and a trial suspension by
        // trial id.
        publish(new TenantSuspension(tenant.getAccountId()));
        publish(new TrialSuspended(trialAccount.getId()));
    }

    @Override
    public void terminate(TrialAccount trialAccount, String reason) {
        Date now = now();
        // Expiry ends the tenant promotion but leaves the tenant's state unchanged and publishes
        // no portal event.
        changeState(trialAccount, TrialAccount.State.EXPIRED, now);
        Tenant tenant = trialAccount.getTenant();
        promotionService.terminateTenantPromotion(tenant);
        eventService.createEvent(now, tenant, "event.subject.trial.expired", reason, Event.Source.PORTAL,
                Event.Scope.ACCOUNT, Event.Category.ACCOUNT, Event.Severity.INFORMATION, false);
    }

    @Override
    @Transactional(readOnly = true)
    public TrialAccount locate(Long id) {
        return trialAccountDAO.find(id);
    }

    @Override
    public void investigateTrialExpiry(TrialAccount trialAccount) {
        Date expiryDate = trialAccount.getExpiryDate();
        // A trial without an expiry date is never suspended or terminated here.
        if (expiryDate == null) {
            return;
        }
        Date now = now();
        // Expiry counts from the expiry instant itself. An ACTIVE trial is only suspended in this
        // call; termination needs a later call, because the else branch is skipped.
        if (trialAccount.getState() == TrialAccount.State.ACTIVE && !now.before(expiryDate)) {
            suspend(trialAccount, "The trial reached its expiry date");
        } else if (trialAccount.getState() == TrialAccount.State.SUSPENDED) {
            // The grace period counts from the expiry date, not from the suspension: expiry on the
            // 10th with a grace period of 5 terminates once now reaches expiry plus 5 days.
            int gracePeriod = trialAccount.getTenant().getAccountType().getAccountRestrictionGracePeriod();
            if (!now.before(DateUtils.addDays(expiryDate, gracePeriod))) {
                terminate(trialAccount, "The trial's grace period is over");
            }
        }
    }

    /**
     * Saves the trial with its new state and time; the tenant is not touched.
     */
    private void changeState(TrialAccount trialAccount, TrialAccount.State state, Date now) {
        trialAccount.setState(state);
        trialAccount.setLastChange(now);
        trialAccountDAO.save(trialAccount);
    }

    private void publish(EventPayload payload) {
        publisher.publishEvent(new PortalEvent(EVENT_SOURCE, actorService.getActor(), payload));
    }

    /** "Now" of the business clock, as a copy that the clock does not share. */
    private Date now() {
        return new Date(dateTimeService.getCurrentDate().getTime());
    }
}
