package com.citrix.cpbm.billing.export.stream.impl;

import java.util.Calendar;
import java.util.Date;

import org.apache.commons.lang.time.DateUtils;
import org.springframework.beans.factory.annotation.Autowired;

import com.citrix.cpbm.billing.export.model.StreamConfigurationInstance;
import com.citrix.cpbm.billing.export.stream.Stream;
import com.vmops.service.DateTimeService;

/**
 * A stream that exports the data of one calendar day: the business day current when the run is
 * initialized, from its midnight up to the next.
 */
public abstract class AbstractDailyStream implements Stream {

    @Autowired
    private DateTimeService dateTimeService;

    private Date dayStart;

    @Override
    public void initialize(StreamConfigurationInstance configuration) {
        // Truncating to Calendar.DATE gives the midnight of the current day in the default time
        // zone. For example, 14:30 on the 5th gives 00:00 on the 5th.
        dayStart = DateUtils.truncate(dateTimeService.getCurrentDate(), Calendar.DATE);
    }

    /** The midnight that starts the day of the run. */
    protected Date getDayStart() {
        if (dayStart == null) {
            throw new IllegalStateException("Stream " + getStreamName() + " is not initialized");
        }
        return dayStart;
    }

    /** The midnight that ends the day of the run. */
    protected Date getDayEnd() {
        // Adds one calendar day rather than 24 hours, so a day with a daylight-saving shift still
        // ends at midnight.
        return DateUtils.addDays(getDayStart(), 1);
    }

    @Override
    public void cleanup() {
        // Until the next initialize, getDayStart and so getData fail with IllegalStateException.
        dayStart = null;
    }
}
