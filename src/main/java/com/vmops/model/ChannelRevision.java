package com.vmops.model;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * What a channel offers in one price book revision: the channel's catalog revision, the products
 * of the reference price book in force then and the bundles of the catalog. A view built on
 * request, not stored.
 */
public class ChannelRevision {

    private final Channel channel;

    private final Revision revision;

    /**
     * Expected already in display order; nothing here sorts.
     */
    private final List<ProductRevision> productRevisions;

    private final List<ProductBundleRevision> productBundleRevisions;

    /**
     * The lists are kept as given, not copied, so callers see later changes to them.
     */
    public ChannelRevision(Channel channel, Revision revision, List<ProductRevision> productRevisions,
            List<ProductBundleRevision> productBundleRevisions) {
        this.channel = channel;
        this.revision = revision;
        this.productRevisions = productRevisions;
        this.productBundleRevisions = productBundleRevisions;
    }

    /** The channel, or null for the reference price book. */
    public Channel getChannel() {
        return channel;
    }

    public Revision getRevision() {
        return revision;
    }

    /** The products offered, in display order. */
    public List<ProductRevision> getProductRevisions() {
        return productRevisions;
    }

    /** The products offered, each with its revision, in display order. */
    public Map<Product, ProductRevision> getProductRevisionsMap() {
        // Insertion order follows the list. A product listed twice keeps its first position but
        // maps to its last revision.
        Map<Product, ProductRevision> map = new LinkedHashMap<Product, ProductRevision>();
        for (ProductRevision productRevision : productRevisions) {
            map.put(productRevision.getProduct(), productRevision);
        }
        return map;
    }

    /** The bundles offered, in display order. */
    public List<ProductBundleRevision> getProductBundleRevisions() {
        return productBundleRevisions;
    }

    /** The bundles offered, each with its revision, in display order. */
    public Map<ProductBundle, ProductBundleRevision> getProductBundleRevisionsMap() {
        // One entry per bundle: the first position is kept and the last revision wins.
        Map<ProductBundle, ProductBundleRevision> map = new LinkedHashMap<ProductBundle, ProductBundleRevision>();
        for (ProductBundleRevision productBundleRevision : productBundleRevisions) {
            map.put(productBundleRevision.getProductBundle(), productBundleRevision);
        }
        return map;
    }
}
