package com.vmops.utils;

import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

/**
 * Time zone helpers.
 */
public final class DateTimeUtils {

    private DateTimeUtils() {
    }

    /**
     * The time zones a user may choose, by display name; the values are zone ids.
     */
    public static Map<String, String> getAvailableTimeZones() {
        // The TreeMap sorts by display name. The id inside each name keeps every key unique.
        Map<String, String> zones = new TreeMap<String, String>();
        for (String id : TimeZone.getAvailableIDs()) {
            // Only ids with a region part are kept, and the Etc/ and SystemV/ ones are left out.
            if (id.contains("/") && !id.startsWith("Etc/") && !id.startsWith("SystemV/")) {
                zones.put(id.replace('_', ' ') + " (" + TimeZone.getTimeZone(id).getDisplayName() + ")", id);
            }
        }
        return zones;
    }
}
