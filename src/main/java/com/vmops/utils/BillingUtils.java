package com.vmops.utils;

/**
 * Billing rules shared by the platform.
 */
public final class BillingUtils {

    private BillingUtils() {
    }

    /**
     * How billing periods are laid out, as set by the setting
     * com.citrix.cpbm.portal.billing.billingPeriod.type: setting 1 is the first constant, 2 the
     * second, and so on.
     */
    public enum BillingPeriodType {
        /** Periods of a fixed number of days, set by com.citrix.cpbm.portal.billing.billingPeriod.config. */
        FIXED_LENGTH,
        /** Calendar months, all accounts on the same day of the month. */
        FIXED_DATE,
        /** Calendar months, each account from the day it was opened. */
        ANNIVERSARY_DATE;

        /**
         * The type of a billing period type setting (1 for the first constant).
         *
         * @throws IllegalArgumentException when no type has this setting
         */
        public static BillingPeriodType valueOfSetting(int setting) {
            // Settings count from 1, and the order of the constants is the mapping. Reordering or
            // inserting constants changes what stored settings mean.
            if (setting < 1 || setting > values().length) {
                throw new IllegalArgumentException("No billing period type " + setting);
            }
            // For example, setting 3 gives ANNIVERSARY_DATE.
            return values()[setting - 1];
        }
    }
}
