package com.citrix.cpbm.access;

/**
 * The view of a subscription that code outside the platform, such as a customization, is given:
 * the terms it is taken on.
 */
public interface Subscription {

    /** Units of the bundle subscribed. */
    int getQuantity();

    /** The number of charge periods that the subscription commits to. */
    int getTerm();

    /**
     * True when the subscription is set to renew automatically.
     */
    boolean isAutoRenew();
}
