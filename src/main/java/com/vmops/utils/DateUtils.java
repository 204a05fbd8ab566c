package com.vmops.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Date helpers shared by the platform.
 */
public final class DateUtils {

    private DateUtils() {
    }

    /**
     * Parses a date with the given pattern.
     */
    public static Date parseDate(String format, String value) throws ParseException {
        return new SimpleDateFormat(format).parse(value);
    }
}
