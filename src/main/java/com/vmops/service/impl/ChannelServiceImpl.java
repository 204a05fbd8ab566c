/*
 * Serves channels, their catalogs and the dated revisions of their price books, passing lookups to
 * the DAOs and price-book reads to ProductBundlePriceBook. getFutureRevision finds the channel's
 * planned revision or creates and saves one. setRevisionDate, syncChannel and every null-date read
 * go through it, so they act on the same planned revision. getChannelRevision builds a
 * ChannelRevision from four parts: the revision for a date, the catalog's bundles after filtering
 * and sorting, their bundle revisions, and the reference products in force. Lookups run read-only,
 * while methods that may create a revision use the class's read-write transaction.
 */
package com.vmops.service.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.annotation.Transactional;

import com.vmops.internal.service.ActorService;
import com.vmops.model.Catalog;
import com.vmops.model.Channel;
import com.vmops.model.ChannelRevision;
import com.vmops.model.MediationRule;
import com.vmops.model.Product;
import com.vmops.model.ProductBundle;
import com.vmops.model.ProductBundleRevision;
import com.vmops.model.ProductRevision;
import com.vmops.model.Revision;
import com.vmops.persistence.CatalogDAO;
import com.vmops.persistence.ChannelDAO;
import com.vmops.persistence.MediationRuleDAO;
import com.vmops.persistence.ProductBundleDAO;
import com.vmops.persistence.ProductRevisionDAO;
import com.vmops.persistence.RevisionDAO;
import com.vmops.service.ChannelService;
import com.vmops.utils.DisplayOrder;
import com.vmops.utils.PriceBookUtils;

@Transactional
public class ChannelServiceImpl implements ChannelService {

    /** Products in display order: by sort order (unsorted ones last), then by id. */
    private static final Comparator<ProductRevision> DISPLAY_ORDER = new Comparator<ProductRevision>() {
        @Override
        public int compare(ProductRevision first, ProductRevision second) {
            // Ties on sort order fall back to product id, which keeps the order stable between
            // calls.
            return DisplayOrder.compare(first.getProduct().getSortOrder(), first.getProduct().getId(), second
                    .getProduct().getSortOrder(), second.getProduct().getId());
        }
    };

    @Autowired
    private ChannelDAO channelDAO;

    @Autowired
    private CatalogDAO catalogDAO;

    @Autowired
    private RevisionDAO revisionDAO;

    @Autowired
    private ProductRevisionDAO productRevisionDAO;

    @Autowired
    private MediationRuleDAO mediationRuleDAO;

    @Autowired
    private ProductBundleDAO productBundleDAO;

    @Autowired
    private ProductBundlePriceBook productBundlePriceBook;

    @Autowired
    private ActorService actorService;

    @Override
    @Transactional(readOnly = true)
    public Channel getDefaultServiceProviderChannel() {
        Map<String, Object> conditions = new HashMap<String, Object>();
        conditions.put("type", Channel.ChannelType.SERVICE_PROVIDER);
        List<Channel> channels = channelDAO.findAll(conditions);
        // The first match the DAO returns is used, and null is returned when no service-provider
        // channel exists.
        return channels.isEmpty() ? null : channels.get(0);
    }

    @Override
    @Transactional(readOnly = true)
    public Channel getChannelById(String id) {
        return channelDAO.find(id);
    }

    @Override
    @Transactional(readOnly = true)
    public List<Channel> getChannels(Integer page, Integer perPage, String name) {
        return channelDAO.findChannels(page, perPage, name);
    }

    @Override
    public Channel createChannel(Channel channel) {
        return channelDAO.save(channel);
    }

    @Override
    @Transactional(readOnly = true)
    public Catalog locateCatalogById(String id) {
        return catalogDAO.find(id);
    }

    @Override
    @Transactional(readOnly = true)
    public Revision getCurrentRevision(Channel channel) {
        return revisionDAO.getCurrentRevision(channel);
    }

    @Override
    public Revision getFutureRevision(Channel channel) {
        Revision planned = revisionDAO.getFutureRevision(channel);
        if (planned == null) {
            // A null channel gets a revision with no catalog. The new revision starts now and is
            // attributed to the current actor.
            planned = new Revision(channel == null ? null : channel.getCatalog(), null, new Date(),
                    actorService.getActor());
            // The revision is saved before it is returned, so callers always get a stored
            // revision.
            revisionDAO.save(planned);
        }
        return planned;
    }

    @Override
    public void setRevisionDate(Date date, Channel channel) {
        // If no planned revision exists yet, this call creates one first and then moves its start
        // date.
        Revision planned = getFutureRevision(channel);
        planned.setStartDate(date);
        revisionDAO.save(planned);
    }

    @Override
    public Revision updateRevision(Revision revision) {
        return revisionDAO.save(revision);
    }

    @Override
    public void syncChannel(Channel channel) {
        // A null channel is ignored.
        if (channel != null) {
            Revision planned = getFutureRevision(channel);
            // Bundles are those the catalog offers in the planned view (date null). The reference
            // charges it has no own charge for are copied into the planned revision.
            productBundlePriceBook.copyReferenceCharges(productBundlePriceBook.getCatalogBundles(channel.getCatalog(),
                    new ProductBundlePriceBook.View(null)), channel.getCatalog(), planned, actorService.getActor());
        }
    }

    @Override
    public Revision getRevisionForTheDateGiven(Date date, Channel channel) {
        // A null date means the planned revision, which may be created here. Otherwise the DAO's
        // revision for that date is used, and that may be null.
        return date == null ? getFutureRevision(channel) : revisionDAO.getRevision(channel, date);
    }

    @Override
    public ChannelRevision getChannelRevision(Channel channel, Date date, boolean includeUnpublished) {
        Revision revision = getRevisionForTheDateGiven(date, channel);
        // No revision in force at the date gives no channel revision at all.
        if (revision == null) {
            return null;
        }
        ProductBundlePriceBook.View view = new ProductBundlePriceBook.View(date);
        Catalog catalog = channel == null ? null : channel.getCatalog();
        // With no catalog, whether from a null channel or a channel without one, every bundle not
        // removed is offered. Otherwise the catalog's entries in the view decide.
        List<ProductBundle> offered = catalog == null ? productBundleDAO.findNotRemoved()
                : productBundlePriceBook.getCatalogBundles(catalog, view);
        List<ProductBundle> bundles = new ArrayList<ProductBundle>();
        for (ProductBundle bundle : offered) {
            // Removed bundles are always dropped. Unpublished ones are kept only when
            // includeUnpublished is set.
            if (bundle.getRemoved() == null && (includeUnpublished || bundle.getPublish())) {
                bundles.add(bundle);
            }
        }
        // Sorting happens here because getProductBundleRevisions returns its results in the input
        // order.
        Collections.sort(bundles, ProductBundle.DISPLAY_ORDER);
        List<ProductBundleRevision> bundleRevisions = productBundlePriceBook.getProductBundleRevisions(bundles,
                revision, catalog, view);
        // Product revisions come from the reference price book whatever the channel, and only the
        // date matters.
        return new ChannelRevision(channel, revision, getProductRevisions(date), bundleRevisions);
    }

    @Override
    public ChannelRevision getCurrentChannelRevision(Channel channel, boolean includeUnpublished) {
        // The current revision is the one in force now.
        return getChannelRevision(channel, new Date(), includeUnpublished);
    }

    @Override
    public ChannelRevision getFutureChannelRevision(Channel channel, boolean includeUnpublished) {
        // A null date selects the planned revision, so this call may create it.
        return getChannelRevision(channel, null, includeUnpublished);
    }

    /**
     * The products of the reference price book in force at the date (every revision for null), in
     * display order, each seen in the reference revision of the date with its rules in force.
     */
    private List<ProductRevision> getProductRevisions(Date date) {
        // A null channel asks for the reference revision at the date.
        Revision viewed = revisionDAO.getRevision(null, date);
        Map<Product, List<ProductRevision>> entries =
                PriceBookUtils.latestByProduct(productRevisionDAO.findStartedBy(date));
        Map<Product, List<MediationRule>> rules = PriceBookUtils.latestByProduct(mediationRuleDAO.findStartedBy(date));
        List<ProductRevision> productRevisions = new ArrayList<ProductRevision>();
        for (Map.Entry<Product, List<ProductRevision>> entry : entries.entrySet()) {
            // The last entry of each product's list is taken as its latest.
            ProductRevision latest = entry.getValue().get(entry.getValue().size() - 1);
            // A product whose latest revision is removed drops out entirely.
            if (!latest.isRemoved()) {
                List<MediationRule> productRules = rules.get(entry.getKey());
                productRevisions.add(latest.viewAt(viewed,
                        productRules == null ? new ArrayList<MediationRule>() : productRules));
            }
        }
        // Map iteration order is not display order, hence the sort.
        Collections.sort(productRevisions, DISPLAY_ORDER);
        return productRevisions;
    }
}
