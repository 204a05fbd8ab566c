package com.vmops.model;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * What a channel offers in one price book revision: the channel's catalog revision and the
 * products of the reference price book in force then. A view built on request, not stored.
 */
public class ChannelRevision {

    private final Channel channel;

    private final Revision revision;

    private final List<ProductRevision> productRevisions;

    public ChannelRevision(Channel channel, Revision revision, List<ProductRevision> productRevisions) {
        this.channel = channel;
        this.revision = revision;
        this.productRevisions = productRevisions;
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
        Map<Product, ProductRevision> map = new LinkedHashMap<Product, ProductRevision>();
        for (ProductRevision productRevision : productRevisions) {
            map.put(productRevision.getProduct(), productRevision);
        }
        return map;
    }
}
