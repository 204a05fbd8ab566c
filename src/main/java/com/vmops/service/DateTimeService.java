package com.vmops.service;

import java.util.Date;

/**
 * The business clock: what "now" is for billing and scheduling.
 */
public interface DateTimeService {

    /**
     * Billing and scheduling take "now" from here, not from the system clock.
     */
    Date getCurrentDate();
}
