package com.vmops.service.impl;

import java.util.Date;

import com.vmops.service.DateTimeService;

/**
 * The business clock read from the system clock.
 */
public class DateTimeServiceImpl implements DateTimeService {

    @Override
    public Date getCurrentDate() {
        // Each call reads the clock anew; nothing is fixed or cached.
        return new Date();
    }
}
