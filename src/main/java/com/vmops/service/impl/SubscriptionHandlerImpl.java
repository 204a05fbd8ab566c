/*
 * Reconciles usage records with subscriptions in runs that preProcess and postProcess bracket by
 * emptying the set of resources already handled. Calls from different runs must not interleave,
 * because that set is state shared across calls. map skips records without a handle and handles
 * each resource, keyed by service instance, type and handle, once per run. A CloudServiceException
 * on one resource is logged and the loop moves on. A resource moves to a new utility subscription
 * when nothing holds it, when its subscription ended before the usage began, or when the bundle's
 * constraints reject its attributes. A terminated handle on a live, allowed subscription is
 * reactivated once the lifecycle handler validates that subscription.
 */
package com.vmops.service.impl;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.annotation.Transactional;

import com.citrix.cpbm.platform.model.UsageData;
import com.vmops.internal.service.SubscriptionService;
import com.vmops.model.ProductBundleRevision;
import com.vmops.model.ProvisioningConstraint;
import com.vmops.model.Subscription;
import com.vmops.model.SubscriptionHandle;
import com.vmops.model.User;
import com.vmops.persistence.UserDAO;
import com.vmops.service.DateTimeService;
import com.vmops.service.ProductBundleService;
import com.vmops.service.SubscriptionHandler;
import com.vmops.service.exceptions.CloudServiceException;
import com.vmops.utils.DateUtils;

@Transactional
public class SubscriptionHandlerImpl implements SubscriptionHandler {

    private static final Logger LOGGER = Logger.getLogger(SubscriptionHandlerImpl.class);

    @Autowired
    private SubscriptionService subscriptionService;

    @Autowired
    private ProductBundleService productBundleService;

    @Autowired
    private UserDAO userDAO;

    @Autowired
    private DateTimeService dateTimeService;

    /** The resources the run has looked at. */
    private final Set<String> resourcesSeen = new HashSet<String>();

    @Override
    public void preProcess() {
        resourcesSeen.clear();
    }

    @Override
    public void map(List<UsageData> usageData) {
        for (UsageData record : usageData) {
            // The key joins the three parts with "/". add returns false for a key already in the
            // set, so later records of the same resource in this run are skipped.
            if (record.getResourceHandle() == null
                    || !resourcesSeen.add(record.getServiceInstanceUuid() + "/" + record.getResourceType() + "/"
                            + record.getResourceHandle())) {
                continue;
            }
            // Only CloudServiceException is caught; any other exception leaves the loop and ends
            // the run's map call.
            try {
                handle(record);
            } catch (CloudServiceException e) {
                LOGGER.warn("Service instance " + record.getServiceInstanceUuid() + " failed on resource "
                        + record.getResourceHandle(), e);
            }
        }
    }

    @Override
    public void postProcess() {
        resourcesSeen.clear();
    }

    private void handle(UsageData record) {
        Subscription subscription = subscriptionService.locateSubscriptionByResourceHandle(
                record.getResourceHandle(), record.getServiceInstanceUuid(), record.getResourceType());
        if (subscription == null) {
            // No subscription holds the resource, so there is no old handle to terminate.
            openUtilitySubscription(record, null);
            return;
        }
        SubscriptionHandle handle = handleOf(subscription, record);
        Date now = dateTimeService.getCurrentDate();
        // For an ended subscription, usage that started on or before its termination day changes
        // nothing.
        if (subscription.hasEndedBy(now)) {
            if (startedAfterEnd(record, subscription)) {
                openUtilitySubscription(record, handle);
            }
        } else if (!allows(subscription, record, now)) {
            openUtilitySubscription(record, handle);
        } else if (handle.getState() == SubscriptionHandle.State.TERMINATED
                && subscriptionService.subscriptionLifecycleHandler(record.getServiceInstanceUuid()).validate(
                        subscription)) {
            // The handle is reactivated in memory and then written through updateSubscription.
            handle.reactivate();
            subscriptionService.updateSubscription(subscription);
        }
    }

    /** The subscription's handle for the record's resource, an ACTIVE one before a terminated one. */
    private static SubscriptionHandle handleOf(Subscription subscription, UsageData record) {
        SubscriptionHandle found = null;
        for (SubscriptionHandle handle : subscription.getHandles()) {
            // Resource type is not compared here. Example: handles [TERMINATED, ACTIVE] yield the
            // ACTIVE one, while [ACTIVE, TERMINATED] keep the ACTIVE one, since only an ACTIVE
            // handle replaces one already found.
            if (handle.getResourceHandle().equals(record.getResourceHandle())
                    && handle.getServiceInstanceUuid().equals(record.getServiceInstanceUuid())
                    && (found == null || handle.getState() == SubscriptionHandle.State.ACTIVE)) {
                found = handle;
            }
        }
        return found;
    }

    /** Whether the usage started after the day the subscription ended (any day, with no date). */
    private static boolean startedAfterEnd(UsageData record, Subscription subscription) {
        // Example: a subscription terminated on 5 March at 10:00 and usage starting on 5 March at
        // 23:00 fall on the same day, so this gives false.
        return subscription.getTerminationDate() == null || DateUtils.truncate(record.getStartDate()).after(
                DateUtils.truncate(subscription.getTerminationDate()));
    }

    /** Whether the subscription's bundle (any resource for a utility one) allows the record's attributes now. */
    private boolean allows(Subscription subscription, UsageData record, Date now) {
        // A subscription without a bundle accepts any attributes.
        if (subscription.getProductBundle() == null) {
            return true;
        }
        // The revision in force now is used; when there is none, nothing is rejected.
        ProductBundleRevision bundle = productBundleService.getProductBundleRevision(subscription.getProductBundle(),
                now, null);
        if (bundle == null) {
            return true;
        }
        // Each attribute becomes a one-value set, the shape that isSatisfiedBy takes.
        Map<String, Set<String>> selected = new HashMap<String, Set<String>>();
        for (Map.Entry<String, String> attribute : record.getAttributes().entrySet()) {
            selected.put(attribute.getKey(), Collections.singleton(attribute.getValue()));
        }
        for (ProvisioningConstraint constraint : bundle.getProvisioningConstraints()) {
            // Every constraint must pass, and the first one that fails decides the result.
            if (!constraint.isSatisfiedBy(selected)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Opens an ACTIVE utility subscription of the record's user holding the record's resource from
     * the start of its usage, with the record's attributes as its configuration. The resource's old
     * handle, when still ACTIVE, is terminated.
     */
    private void openUtilitySubscription(UsageData record, SubscriptionHandle oldHandle) {
        // Only an ACTIVE old handle is terminated, at the current time; one that is already
        // terminated is left as it is.
        if (oldHandle != null && oldHandle.getState() == SubscriptionHandle.State.ACTIVE) {
            oldHandle.terminate(dateTimeService.getCurrentDate(), null);
        }
        User user = userDAO.find(record.getUserId());
        Subscription utility = subscriptionService.createSubscription(user, null, record.getServiceInstanceUuid(),
                record.getResourceType(), false, false, null, new HashMap<String, Object>(record.getAttributes()));
        utility.addHandle(new SubscriptionHandle(utility, record.getResourceHandle(), record.getServiceInstanceUuid(),
                record.getResourceType(), user));
        utility.setState(Subscription.State.ACTIVE);
        // Activation is backdated to when the usage started, not set to the time of this run.
        utility.setActivationDate(record.getStartDate());
        subscriptionService.updateSubscription(utility);
    }
}
