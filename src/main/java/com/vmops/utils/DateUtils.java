package com.vmops.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Date helpers shared by the platform.
 */
public final class DateUtils {

    private DateUtils() {
    }

    /**
     * The date moved by the given number of months (negative moves back).
     */
    public static Date addMonths(Date date, int months) {
        return org.apache.commons.lang.time.DateUtils.addMonths(date, months);
    }

    /**
     * True when both dates fall on the same calendar day in the default time zone.
     */
    public static boolean isSameDay(Date first, Date second) {
        return org.apache.commons.lang.time.DateUtils.isSameDay(first, second);
    }

    /**
     * The start (midnight) of the date's day in the default time zone.
     */
    public static Date truncate(Date date) {
        return org.apache.commons.lang.time.DateUtils.truncate(date, Calendar.DATE);
    }

    /**
     * The same time of day on the next day.
     */
    public static Date addOneDay(Date date) {
        return org.apache.commons.lang.time.DateUtils.addDays(date, 1);
    }

    /**
     * The same time of day on the day before.
     */
    public static Date minusOneDay(Date date) {
        return org.apache.commons.lang.time.DateUtils.addDays(date, -1);
    }

    /**
     * The same time of day the given number of days later (negative moves back).
     */
    public static Date addDays(Date date, int days) {
        return org.apache.commons.lang.time.DateUtils.addDays(date, days);
    }

    /**
     * The date's day as "yyyy-MM-dd" in the default time zone, without the time.
     */
    public static String getSimpleDateString(Date date) {
        // A new formatter is made on each call because SimpleDateFormat is not thread-safe.
        return new SimpleDateFormat("yyyy-MM-dd").format(date);
    }

    /**
     * The last instant (23:59:59.999) of the date's day in the default time zone.
     */
    public static Date setMaxTime(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // The actual maxima are 23, 59, 59 and 999, which gives the same result as the Calendar
        // overload below.
        calendar.set(Calendar.HOUR_OF_DAY, calendar.getActualMaximum(Calendar.HOUR_OF_DAY));
        calendar.set(Calendar.MINUTE, calendar.getActualMaximum(Calendar.MINUTE));
        calendar.set(Calendar.SECOND, calendar.getActualMaximum(Calendar.SECOND));
        calendar.set(Calendar.MILLISECOND, calendar.getActualMaximum(Calendar.MILLISECOND));
        return calendar.getTime();
    }

    /**
     * The number of calendar days from the start's day to the end's day, both counted: 1 for two
     * dates of the same day, whatever their times.
     */
    public static int getDaysBetweenDatesInclusive(Date start, Date end) {
        Calendar from = Calendar.getInstance();
        from.setTime(truncate(start));
        Date last = truncate(end);
        int days = 0;
        // Counts one day at a time. An end day before the start day gives 0, and 30 April 23:00 to
        // 1 May 01:00 gives 2.
        while (!from.getTime().after(last)) {
            from.add(Calendar.DATE, 1);
            days++;
        }
        return days;
    }

    /**
     * The time from start to end in days, a part of a day counting as a whole one: 30 from the
     * first instant of 1 April to the last instant of 30 April.
     */
    public static int getDifferenceInDaysInclusive(Date start, Date end) {
        long millis = end.getTime() - start.getTime();
        long day = org.apache.commons.lang.time.DateUtils.MILLIS_PER_DAY;
        // Ceiling division: 1 ms and exactly one day both give 1, and 0 gives 0. Negative spans
        // round toward zero, so -1 ms gives 0.
        return (int) ((millis + day - 1) / day);
    }

    /**
     * Parses a date with the given pattern.
     *
     * @throws IllegalArgumentException when the value does not match the pattern
     */
    public static Date parseDate(String format, String value) {
        try {
            // Parsing is lenient and ignores trailing text, so with "yyyy-MM-dd" the value
            // 2012-02-30 becomes 1 March.
            return new SimpleDateFormat(format).parse(value);
        } catch (ParseException e) {
            throw new IllegalArgumentException("Date " + value + " does not match " + format, e);
        }
    }

    /**
     * Sets the calendar to the start (00:00:00.000) of its day and returns it.
     */
    public static Calendar truncate(Calendar calendar) {
        // Changes the given calendar and returns that same instance.
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar;
    }

    /**
     * Sets the calendar to the last instant (23:59:59.999) of its day and returns it.
     */
    public static Calendar setMaxTime(Calendar calendar) {
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        calendar.set(Calendar.MILLISECOND, 999);
        return calendar;
    }
}
