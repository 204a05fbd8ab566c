package com.vmops.model;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * What a user's home page shows as of a date: the subscriptions the user may see, and among them
 * those running and those stopped on that date.
 */
public class HomeObject {

    private final Date date;

    private final List<Subscription> instances = new ArrayList<Subscription>();

    private final List<Subscription> runningInstances = new ArrayList<Subscription>();

    private final List<Subscription> stoppedInstances = new ArrayList<Subscription>();

    public HomeObject(Date date) {
        this.date = date;
    }

    /**
     * Adds the subscription. It is running when ACTIVE, activated by the date and not terminated
     * by then; stopped when CANCELED or terminated by the date; otherwise (NEW, or activated
     * later) neither.
     */
    public void add(Subscription subscription) {
        // Every subscription is listed here, whether it also joins one of the other two lists or
        // neither.
        instances.add(subscription);
        Date terminated = subscription.getTerminationDate();
        // The stopped test comes first, so an ACTIVE subscription that is already terminated is
        // never counted as running. Termination on the date itself counts as stopped.
        if (subscription.getState() == Subscription.State.CANCELED
                || terminated != null && !terminated.after(date)) {
            stoppedInstances.add(subscription);
        } else if (subscription.getState() == Subscription.State.ACTIVE && subscription.getActivationDate() != null
                && !subscription.getActivationDate().after(date)) {
            // Activation on the date itself counts. A null activation date keeps an ACTIVE
            // subscription out of both lists.
            runningInstances.add(subscription);
        }
    }

    /**
     * The lists are returned live, so a change made through them changes this object.
     */
    public List<Subscription> getInstances() {
        return instances;
    }

    public List<Subscription> getRunningInstances() {
        return runningInstances;
    }

    public List<Subscription> getStoppedInstances() {
        return stoppedInstances;
    }
}
