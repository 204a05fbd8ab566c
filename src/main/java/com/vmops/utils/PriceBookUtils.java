package com.vmops.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.vmops.model.PriceBookEntry;
import com.vmops.model.Product;
import com.vmops.model.Revision;

/**
 * Helpers for reading price book revisions.
 */
public final class PriceBookUtils {

    private PriceBookUtils() {
    }

    /**
     * The entries in force, by product: for each product only its entries of the latest revision
     * among the given ones. Entries without a revision count as older than any revision. The
     * products and entries keep the order in which they are given.
     */
    public static <T extends PriceBookEntry> Map<Product, List<T>> latestByProduct(Collection<T> entries) {
        Map<Product, List<T>> latest = new LinkedHashMap<Product, List<T>>();
        Map<Product, Revision> latestRevisions = new LinkedHashMap<Product, Revision>();
        for (T entry : entries) {
            Product product = entry.getProduct();
            List<T> kept = latest.get(product);
            // A product's first entry always starts its list.
            int order = kept == null ? 1 : compare(entry.getRevision(), latestRevisions.get(product));
            // A later revision replaces the entries kept so far, an equal one is added, and an
            // older one is skipped. A(r1), A(r2), A(r1), A(r2) keeps both r2 entries.
            if (order > 0) {
                kept = new ArrayList<T>();
                latest.put(product, kept);
                latestRevisions.put(product, entry.getRevision());
            }
            if (order >= 0) {
                kept.add(entry);
            }
        }
        return latest;
    }

    /** Revision order, with no revision first. */
    private static int compare(Revision first, Revision second) {
        if (first == null || second == null) {
            // No revision counts as older than any revision, and two missing revisions are equal.
            return first == second ? 0 : first == null ? -1 : 1;
        }
        return Revision.BY_START.compare(first, second);
    }
}
