package com.vmops.utils;

/**
 * The display order of things with a sort order: by sort order, those without one last, then by id.
 */
public final class DisplayOrder {

    private DisplayOrder() {
    }

    /** Compares two things by their sort orders (null for none) and then their ids. */
    public static int compare(Long firstOrder, Long firstId, Long secondOrder, Long secondId) {
        if (firstOrder == null || secondOrder == null) {
            // At least one order is null here, so the references differ only when exactly one is
            // null. Both null fall through to the ids.
            if (firstOrder != secondOrder) {
                return firstOrder == null ? 1 : -1;
            }
        } else if (!firstOrder.equals(secondOrder)) {
            return firstOrder.compareTo(secondOrder);
        }
        // Ids must not be null.
        return firstId.compareTo(secondId);
    }
}
