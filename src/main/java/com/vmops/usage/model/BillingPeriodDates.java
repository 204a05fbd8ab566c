package com.vmops.usage.model;

import java.util.Date;

/**
 * The first and last instants of a billing period.
 */
public class BillingPeriodDates {

    /**
     * Neither date is copied, so changing a Date passed in changes the period.
     */
    private final Date startDate;

    private final Date endDate;

    public BillingPeriodDates(Date startDate, Date endDate) {
        this.startDate = startDate;
        this.endDate = endDate;
    }

    public Date getStartDate() {
        return startDate;
    }

    public Date getEndDate() {
        return endDate;
    }
}
