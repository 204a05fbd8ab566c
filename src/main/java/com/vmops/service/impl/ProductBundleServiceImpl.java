/*
 * Manages product bundles, together with their rate cards and charges, entitlements, provisioning
 * constraints and catalog listings. Most edits land in a planned revision from
 * channelService.getFutureRevision, leaving the rows that current revisions use in place; removals
 * mark rows rather than delete them, except constraints made in the planned revision itself.
 * Prices go through setPrice, which updates the charge already stored for a component, currency,
 * catalog and revision, or makes a new one. Read paths ask ProductBundlePriceBook through a View,
 * or ChannelService for a channel revision, and then filter and cut the result with the shared
 * page helper. Audit users default to actorService.getActor, which may be null.
 */
package com.vmops.service.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.annotation.Transactional;

import com.vmops.internal.service.ActorService;
import com.vmops.model.Catalog;
import com.vmops.model.CatalogProductBundle;
import com.vmops.model.Category;
import com.vmops.model.Channel;
import com.vmops.model.ChannelRevision;
import com.vmops.model.ChargeRecurrenceFrequency;
import com.vmops.model.Configuration;
import com.vmops.model.CurrencyValue;
import com.vmops.model.Entitlement;
import com.vmops.model.Product;
import com.vmops.model.ProductBundle;
import com.vmops.model.ProductBundleRevision;
import com.vmops.model.ProvisioningConstraint;
import com.vmops.model.RateCard;
import com.vmops.model.RateCardCharge;
import com.vmops.model.RateCardComponent;
import com.vmops.model.Revision;
import com.vmops.model.ServiceInstance;
import com.vmops.model.ServiceResourceType;
import com.vmops.model.ServiceResourceType.ResourceConstraint;
import com.vmops.model.Subscription;
import com.vmops.model.Tenant;
import com.vmops.model.User;
import com.vmops.persistence.CatalogProductBundleDAO;
import com.vmops.persistence.ChargeRecurrenceFrequencyDAO;
import com.vmops.persistence.EntitlementDAO;
import com.vmops.persistence.ProductBundleDAO;
import com.vmops.persistence.ProductDAO;
import com.vmops.persistence.ProvisioningConstraintDAO;
import com.vmops.persistence.RateCardChargeDAO;
import com.vmops.persistence.RateCardDAO;
import com.vmops.persistence.ServiceInstanceDao;
import com.vmops.persistence.ServiceResourceTypeDAO;
import com.vmops.persistence.SubscriptionDAO;
import com.vmops.service.ChannelService;
import com.vmops.service.ConfigurationService;
import com.vmops.service.ProductBundleService;
import com.vmops.service.UserService;
import com.vmops.service.impl.ProductBundlePriceBook.View;

/**
 * Product bundles. "Now" is the real clock, as for the revisions themselves (see RevisionDAO).
 */
@Transactional
public class ProductBundleServiceImpl implements ProductBundleService {

    /** The setting that allows listing bundles to callers nobody has signed in for. */
    private static final String PUBLIC_CATALOG_DISPLAY = "com.citrix.cpbm.public.catalog.display";

    /** The authority of a tenant's account administrators. */
    private static final String ACCOUNT_ADMIN = "ROLE_ACCOUNT_ADMIN";

    /** The id that asks updateProvisioningConstraints for a new constraint. */
    private static final String NEW_CONSTRAINT = "-1";

    /** Days of a month in proration. */
    private static final int DAYS_IN_MONTH = 30;

    @Autowired
    private RateCardChargeDAO rateCardChargeDAO;

    @Autowired
    private RateCardDAO rateCardDAO;

    @Autowired
    private ProductBundleDAO productBundleDAO;

    @Autowired
    private ChargeRecurrenceFrequencyDAO chargeRecurrenceFrequencyDAO;

    @Autowired
    private EntitlementDAO entitlementDAO;

    @Autowired
    private ProvisioningConstraintDAO provisioningConstraintDAO;

    @Autowired
    private CatalogProductBundleDAO catalogProductBundleDAO;

    @Autowired
    private ServiceResourceTypeDAO serviceResourceTypeDAO;

    @Autowired
    private ServiceInstanceDao serviceInstanceDao;

    @Autowired
    private SubscriptionDAO subscriptionDAO;

    @Autowired
    private ProductDAO productDAO;

    /**
     * Resolves bundle revisions, entitlements, catalog bundles and charges as seen through a View;
     * most read methods below delegate to it.
     */
    @Autowired
    private ProductBundlePriceBook productBundlePriceBook;

    @Autowired
    private ChannelService channelService;

    @Autowired
    private ConfigurationService configurationService;

    @Autowired
    private UserService userService;

    /**
     * Gives the current user, used as the default creator, updater and remover; several methods
     * below allow for it returning null.
     */
    @Autowired
    private ActorService actorService;

    @Override
    public void saveRateCardCharge(RateCardCharge rateCardCharge) {
        // Only missing audit users are filled: createdBy becomes the actor, then updatedBy copies
        // createdBy, so a charge with neither set gets the actor in both.
        if (rateCardCharge.getCreatedBy() == null) {
            rateCardCharge.setCreatedBy(actorService.getActor());
        }
        if (rateCardCharge.getUpdatedBy() == null) {
            rateCardCharge.setUpdatedBy(rateCardCharge.getCreatedBy());
        }
        rateCardChargeDAO.save(rateCardCharge);
    }

    @Override
    public RateCard save(RateCard rateCard) {
        if (rateCard.getCreatedBy() == null) {
            rateCard.setCreatedBy(actorService.getActor());
        }
        if (rateCard.getUpdatedBy() == null) {
            rateCard.setUpdatedBy(rateCard.getCreatedBy());
        }
        return rateCardDAO.save(rateCard);
    }

    @Override
    public ProvisioningConstraint save(ProvisioningConstraint provisioningConstraint) {
        if (provisioningConstraint.getCreatedBy() == null) {
            provisioningConstraint.setCreatedBy(actorService.getActor());
        }
        // Only a new constraint, one with no id, that also has no revision is put into the
        // reference planned revision; a stored constraint keeps whatever revision it has.
        if (provisioningConstraint.getRevision() == null && provisioningConstraint.getId() == null) {
            provisioningConstraint.setRevision(channelService.getFutureRevision(null));
        }
        return provisioningConstraintDAO.save(provisioningConstraint);
    }

    @Override
    @Transactional(readOnly = true)
    public ProductBundle locateProductBundleById(String id) {
        // A NumberFormatException from the lookup counts as not found and gives null, which lets
        // removeProductBundleById and updateProductBundleSortOrder skip bad ids instead of
        // failing.
        try {
            return productBundleDAO.find(id);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    @Override
    @Transactional(readOnly = true)
    public ProductBundle getProductBundleById(long id) {
        return productBundleDAO.find(id);
    }

    @Override
    @Transactional(readOnly = true)
    public ProductBundle locateProductBundleByName(String name) {
        return productBundleDAO.findByName(name);
    }

    @Override
    @Transactional(readOnly = true)
    public ProductBundle locateProductBundleByCode(String code) {
        // Differs from findProductBundleByCode only in the flag passed to findByCode.
        return productBundleDAO.findByCode(code, false);
    }

    @Override
    @Transactional(readOnly = true)
    public ProductBundle findProductBundleByCode(String code) {
        return productBundleDAO.findByCode(code, true);
    }

    @Override
    @Transactional(readOnly = true)
    public List<ProductBundle> listProductBundles(Integer page, Integer perPage) {
        // Removed bundles are left out, and the list is sorted by DISPLAY_ORDER before paging, so
        // a page always cuts the same ordering.
        List<ProductBundle> bundles = productBundleDAO.findNotRemoved();
        Collections.sort(bundles, ProductBundle.DISPLAY_ORDER);
        return page(bundles, page, perPage);
    }

    @Override
    public void updateProductBundleSortOrder(String[] productBundleIds) {
        // Each bundle's sort order becomes its index in the array: ids "7","3" give bundle 7 order
        // 0 and bundle 3 order 1. An id that finds no bundle is skipped but still uses up its
        // index.
        for (int i = 0; i < productBundleIds.length; i++) {
            ProductBundle bundle = locateProductBundleById(productBundleIds[i]);
            if (bundle != null) {
                bundle.setSortOrder((long) i);
            }
        }
    }

    @Override
    public boolean removeProductBundleById(String id) {
        ProductBundle bundle = locateProductBundleById(id);
        if (bundle == null) {
            return false;
        }
        // Removal is soft: the date and actor are recorded and the code becomes "_PB_" + id + "_"
        // + old code, so bundle 12 with code GOLD ends up as _PB_12_GOLD and no longer holds GOLD
        // for checkCodeUnique.
        bundle.setRemoved(new Date());
        bundle.setRemovedBy(actorService.getActor());
        bundle.setCode("_PB_" + bundle.getId() + "_" + bundle.getCode());
        productBundleDAO.save(bundle);
        return true;
    }

    @Override
    public ProductBundle createBundle(ProductBundle productBundle) {
        // A bundle with no code is not stored and null is returned, with no exception.
        if (productBundle.getCode() == null) {
            return null;
        }
        // Throws IllegalArgumentException when a different bundle already holds this code.
        checkCodeUnique(productBundle);
        User actor = actorService.getActor();
        if (productBundle.getCreatedBy() == null) {
            productBundle.setCreatedBy(actor);
        }
        // updatedBy is always overwritten: with the actor, or with createdBy when there is no
        // actor.
        productBundle.setUpdatedBy(actor == null ? productBundle.getCreatedBy() : actor);
        // A bundle with no sort order goes last: a largest order of 4 gives 5, and with no stored
        // order (null) it gets 0.
        if (productBundle.getSortOrder() == null) {
            Long maxSortOrder = productBundleDAO.findMaxSortOrder();
            productBundle.setSortOrder(maxSortOrder == null ? 0L : maxSortOrder + 1);
        }
        return productBundleDAO.save(productBundle);
    }

    @Override
    public ProductBundle createBundle(ProductBundle productBundle, String chargeRecurrenceFrequencyName,
            String resourceTypeId, String serviceInstanceUuid, List<ProvisioningConstraint> provisioningConstraints,
            List<RateCardCharge> oneTimeCharges, List<RateCardCharge> recurringCharges) {
        // Returns null before the frequency lookup, so nothing at all is stored for a bundle
        // without a code.
        if (productBundle.getCode() == null) {
            return null;
        }
        ChargeRecurrenceFrequency frequency = chargeRecurrenceFrequencyDAO.findByName(chargeRecurrenceFrequencyName);
        if (frequency == null) {
            throw new IllegalArgumentException("There is no charge frequency " + chargeRecurrenceFrequencyName);
        }
        // Only an all-digit resource type id is looked up; null or any other text leaves the
        // bundle without a resource type.
        productBundle.setResourceType(isNumber(resourceTypeId) ? serviceResourceTypeDAO.find(resourceTypeId) : null);
        productBundle.setServiceInstanceId(serviceInstance(serviceInstanceUuid));
        // Stores the bundle first, through the code check and sort order defaulting, so the rate
        // card and constraints below refer to a stored bundle; a duplicate code stops here before
        // any rate card is made.
        createBundle(productBundle);
        User actor = actorService.getActor();
        // The rate card always gets a one-time component; a recurring one is added only when the
        // frequency has a positive month count (see recurs).
        RateCard rateCard = new RateCard(productBundle, productBundle.getName(), frequency, new Date(), actor, actor);
        RateCardComponent oneTime = new RateCardComponent(rateCard, false, actor);
        rateCard.getComponents().add(oneTime);
        RateCardComponent recurring = null;
        if (recurs(frequency)) {
            recurring = new RateCardComponent(rateCard, true, actor);
            rateCard.getComponents().add(recurring);
        }
        // The rate card is stored before its components get charges.
        save(rateCard);
        productBundle.setRateCard(rateCard);
        // oneTimeCharges must not be null, since priceComponent walks it directly; an empty list
        // leaves the one-time component without charges.
        priceComponent(oneTime, oneTimeCharges);
        // Recurring charges for a frequency that does not recur raise IllegalArgumentException,
        // after the bundle, rate card and one-time charges have already been saved in this call; a
        // null or empty list is simply skipped.
        if (recurringCharges != null && !recurringCharges.isEmpty()) {
            if (recurring == null) {
                throw new IllegalArgumentException("A bundle charged " + frequency.getName()
                        + " has no recurring charges");
            }
            priceComponent(recurring, recurringCharges);
        }
        // provisioningConstraints must not be null; each is tied to the bundle and, being new,
        // goes through save into the planned revision when it has none.
        for (ProvisioningConstraint constraint : provisioningConstraints) {
            constraint.setProductBundle(productBundle);
            save(constraint);
        }
        return productBundle;
    }

    @Override
    public ProductBundle updateProductBundle(ProductBundle productBundle, boolean checkCode) {
        // With checkCode false the uniqueness check is skipped.
        if (checkCode) {
            checkCodeUnique(productBundle);
        }
        // updatedBy is replaced only when there is an actor; otherwise the bundle keeps its
        // previous updater.
        if (actorService.getActor() != null) {
            productBundle.setUpdatedBy(actorService.getActor());
        }
        return productBundleDAO.save(productBundle);
    }

    @Override
    @Transactional(readOnly = true)
    public int getBundlesCount() {
        // Counts by loading every bundle that is not removed.
        return productBundleDAO.findNotRemoved().size();
    }

    @Override
    @Transactional(readOnly = true)
    public CatalogProductBundle getCatalogProductBundle(Catalog catalog, ProductBundle productBundle) {
        return catalogProductBundleDAO.find(catalog, productBundle);
    }

    @Override
    @Transactional(readOnly = true)
    public ChargeRecurrenceFrequency getChargeRecurrencyFrequencyByName(String name) {
        return chargeRecurrenceFrequencyDAO.findByName(name);
    }

    @Override
    @Transactional(readOnly = true)
    public List<ChargeRecurrenceFrequency> getChargeRecurrenceFrequencyList() {
        List<ChargeRecurrenceFrequency> frequencies = chargeRecurrenceFrequencyDAO.findAll(null);
        // Frequencies come back in ascending id order.
        Collections.sort(frequencies, new Comparator<ChargeRecurrenceFrequency>() {
            @Override
            public int compare(ChargeRecurrenceFrequency first, ChargeRecurrenceFrequency second) {
                return first.getId().compareTo(second.getId());
            }
        });
        return frequencies;
    }

    @Override
    public ProductBundleRevision getProductBundleRevision(ProductBundle productBundle, Date date, Channel channel) {
        // With a channel, the bundle revision comes from that channel's revision at the date, and
        // null when there is none or it lacks the bundle. Without one, the reference revision in
        // effect at the date is resolved and the price book is asked for this single bundle, whose
        // first result is returned.
        if (channel != null) {
            ChannelRevision channelRevision = channelService.getChannelRevision(channel, date, true);
            return channelRevision == null ? null : channelRevision.getProductBundleRevisionsMap().get(productBundle);
        }
        Revision shown = channelService.getRevisionForTheDateGiven(date, null);
        if (shown == null) {
            return null;
        }
        return productBundlePriceBook.getProductBundleRevisions(Collections.singletonList(productBundle), shown, null,
                new View(date)).get(0);
    }

    @Override
    @Transactional(readOnly = true)
    public Double getEffectiveEntitlementByProduct(User user, Product product, Date date) {
        // Adds up the product's included units over every subscription of the user's tenant that
        // has a bundle and is active at the date. Two such subscriptions of quantity 1 whose
        // bundle grants 10 units with no recurrence give 20.0.
        double included = 0;
        for (Subscription subscription : subscriptionDAO.findByTenant(user.getTenant(), null, null)) {
            // Subscriptions without a bundle contribute no units.
            if (subscription.getProductBundle() == null || !isActiveAt(subscription, date)) {
                continue;
            }
            for (Entitlement entitlement : productBundlePriceBook.getEntitlements(
                    Collections.singletonList(subscription.getProductBundle()), new View(date))) {
                if (entitlement.getProduct().equals(product)) {
                    // One unlimited entitlement makes the whole result UNLIMITED, whatever the
                    // other subscriptions add.
                    if (entitlement.getIncludedUnits() == Entitlement.UNLIMITED) {
                        return (double) Entitlement.UNLIMITED;
                    }
                    included += includedUnits(subscription, entitlement.getIncludedUnits(), date);
                }
            }
        }
        return included;
    }

    @Override
    public Entitlement createEntitlement(Entitlement entitlement) {
        // An entitlement without a revision is put into the reference planned revision; audit
        // users default as for charges.
        if (entitlement.getRevision() == null) {
            entitlement.setRevision(channelService.getFutureRevision(null));
        }
        User actor = actorService.getActor();
        if (entitlement.getCreatedBy() == null) {
            entitlement.setCreatedBy(actor);
        }
        if (entitlement.getUpdatedBy() == null) {
            entitlement.setUpdatedBy(entitlement.getCreatedBy());
        }
        return entitlementDAO.save(entitlement);
    }

    @Override
    public Entitlement saveEntitlement(String id, long includedUnits) {
        // Changes the units without touching what current revisions see. An entitlement already in
        // the planned revision is edited in place. Otherwise the first entitlement of the same
        // bundle and product that is in the planned revision and not removed from it is reused.
        // Failing both, a new one in the planned revision copies bundle and product, and the given
        // entitlement is left as it is.
        Entitlement entitlement = entitlement(id);
        Revision planned = channelService.getFutureRevision(null);
        Entitlement changed = isIn(entitlement.getRevision(), planned) ? entitlement : null;
        for (Entitlement candidate : entitlementDAO.findByBundles(Collections.singletonList(entitlement
                .getProductBundle()))) {
            // The changed == null test keeps the first match and ignores any later ones.
            if (changed == null && candidate.getProduct().equals(entitlement.getProduct())
                    && isIn(candidate.getRevision(), planned) && candidate.getRemovedInRevision() == null) {
                changed = candidate;
            }
        }
        if (changed == null) {
            changed = new Entitlement();
            changed.setProductBundle(entitlement.getProductBundle());
            changed.setProduct(entitlement.getProduct());
            changed.setRevision(planned);
        }
        changed.setIncludedUnits(includedUnits);
        changed.setUpdatedBy(actorService.getActor());
        // The revision is already set here, so createEntitlement keeps it and only fills createdBy
        // when it is missing.
        return createEntitlement(changed);
    }

    @Override
    public Product deleteEntitlement(String id) {
        // The row stays, marked removed with the planned revision as its removal revision, and its
        // product is returned.
        Entitlement entitlement = entitlement(id);
        entitlement.setRemoved(new Date());
        entitlement.setRemovedBy(actorService.getActor());
        entitlement.setRemovedInRevision(channelService.getFutureRevision(null));
        entitlementDAO.save(entitlement);
        return entitlement.getProduct();
    }

    @Override
    @Transactional(readOnly = true)
    public List<Entitlement> listEntitlements(ProductBundle productBundle, Date date, Category category,
            Integer page, Integer perPage) {
        // Keeps the entitlements at the date whose product is not removed and, when a category is
        // given, whose product's category has the same id; products with no category drop out
        // under a category filter.
        List<Entitlement> listed = new ArrayList<Entitlement>();
        for (Entitlement entitlement : productBundlePriceBook.getEntitlements(Collections
                .singletonList(productBundle), new View(date))) {
            Product product = entitlement.getProduct();
            if (product.getRemoved() == null && (category == null
                    || product.getCategory() != null && category.getId().equals(product.getCategory().getId()))) {
                listed.add(entitlement);
            }
        }
        return page(listed, page, perPage);
    }

    @Override
    public List<Product> getAllowedProductsForEntitlementsInProductBundle(ProductBundle productBundle, Integer page,
            Integer perPage) {
        // Starts from the products of the bundle's service instance and drops each one the bundle
        // already has an entitlement for under View(null); List.remove drops the first element
        // equal to it.
        List<Product> allowed = productDAO.findByServiceInstance(productBundle.getServiceInstanceId(), 0, 0);
        for (Entitlement entitlement : productBundlePriceBook.getEntitlements(Collections
                .singletonList(productBundle), new View(null))) {
            allowed.remove(entitlement.getProduct());
        }
        return page(allowed, page, perPage);
    }

    @Override
    @Transactional(readOnly = true)
    public List<RateCardCharge> findProductBundleCharge(Catalog catalog, ProductBundle productBundle,
            CurrencyValue currencyValue, Date date) {
        // Joins the charges of every component into one list, in the map's iteration order.
        return flatten(productBundlePriceBook.getCharges(productBundle, catalog, new View(date), currencyValue));
    }

    @Override
    @Transactional(readOnly = true)
    public List<RateCardCharge> getCatalogProductBundlePlannedCharges(Catalog catalog, ProductBundle productBundle) {
        return flatten(productBundlePriceBook.getCharges(productBundle, catalog, new View(null), null));
    }

    @Override
    public Map<RateCardComponent, List<RateCardCharge>> getReferencePriceBookPlannedBundleCharges(
            ProductBundle productBundle, Date date) {
        // Unlike getReferencePriceBookBundleCharges, the View also carries the reference planned
        // revision.
        return productBundlePriceBook.getCharges(productBundle, null,
                new View(date, channelService.getFutureRevision(null)), null);
    }

    @Override
    @Transactional(readOnly = true)
    public Map<RateCardComponent, List<RateCardCharge>> getReferencePriceBookBundleCharges(
            ProductBundle productBundle, Date date) {
        return productBundlePriceBook.getCharges(productBundle, null, new View(date), null);
    }

    @Override
    @Transactional(readOnly = true)
    public Map<RateCardComponent, List<RateCardCharge>> getProductBundleChargesForTheCatalogAndDateGiven(
            Catalog catalog, ProductBundle productBundle, Date date) {
        return productBundlePriceBook.getCharges(productBundle, catalog, new View(date), null);
    }

    @Override
    public void editPlannedProductBundleCharges(
            Map<ProductBundle, Map<RateCardComponent, List<RateCardCharge>>> current,
            Map<ProductBundle, Map<RateCardComponent, List<RateCardCharge>>> planned, Catalog catalog) {
        // Uses the planned revision of the catalog's channel, or the reference planned revision
        // when no catalog is given.
        putChanges(current, planned, catalog,
                channelService.getFutureRevision(catalog == null ? null : catalog.getChannel()));
    }

    @Override
    public void planProductBundleCharges(Map<ProductBundle, Map<RateCardComponent, List<RateCardCharge>>> current,
            Map<ProductBundle, Map<RateCardComponent, List<RateCardCharge>>> planned, Date plannedDate) {
        // A planned date moves the planned revision's start and stores it before any charge is
        // written into it.
        Revision plannedRevision = channelService.getFutureRevision(null);
        if (plannedDate != null) {
            plannedRevision.setStartDate(plannedDate);
            channelService.updateRevision(plannedRevision);
        }
        putChanges(current, planned, null, plannedRevision);
    }

    @Override
    public void addBundleRateCardComponentsCharge(ProductBundle productBundle,
            Map<RateCardComponent, List<RateCardCharge>> charges) {
        // A charge without a revision goes into the planned revision of its catalog's channel, or
        // the reference one when it has no catalog. When nothing is stored yet for that component,
        // currency, catalog and revision, or the stored charge is this very instance, this charge
        // is attached and saved; otherwise only the stored charge's price is updated, so no second
        // charge appears.
        for (Map.Entry<RateCardComponent, List<RateCardCharge>> entry : charges.entrySet()) {
            for (RateCardCharge charge : entry.getValue()) {
                Catalog catalog = charge.getCatalog();
                Revision revision = charge.getRevision() == null ? channelService.getFutureRevision(catalog == null
                        ? null : catalog.getChannel()) : charge.getRevision();
                RateCardCharge existing = rateCardChargeDAO.find(entry.getKey(), charge.getCurrencyValue(), catalog,
                        revision);
                // The == test compares identity, not equals.
                if (existing == null || existing == charge) {
                    charge.setRateCardComponent(entry.getKey());
                    charge.setRevision(revision);
                    saveRateCardCharge(charge);
                } else {
                    setPrice(entry.getKey(), charge.getCurrencyValue(), catalog, revision, charge.getPrice());
                }
            }
        }
    }

    @Override
    public RateCardCharge updatePriceForBundle(ProductBundle productBundle, Channel channel,
            CurrencyValue currencyValue, BigDecimal price, Revision revision, boolean recurring,
            boolean startedRevisionAllowed) {
        // Prices the first rate card component whose recurring flag matches; a bundle with no rate
        // card has no components and ends in IllegalArgumentException.
        RateCardComponent component = null;
        List<RateCardComponent> components = productBundle.getRateCard() == null
                ? new ArrayList<RateCardComponent>() : productBundle.getRateCard().getComponents();
        for (RateCardComponent candidate : components) {
            if (component == null && candidate.isRecurring() == recurring) {
                component = candidate;
            }
        }
        if (component == null) {
            throw new IllegalArgumentException("Bundle " + productBundle.getId() + " has no "
                    + (recurring ? "recurring" : "one-time") + " charge");
        }
        // With no revision given, the planned revision of the channel is used, or the reference
        // one when the channel is null too.
        Revision priced = revision == null ? channelService.getFutureRevision(channel) : revision;
        // Unless startedRevisionAllowed is true, a revision that startsBy reports as begun at the
        // current time is refused.
        if (!startedRevisionAllowed && priced.startsBy(new Date())) {
            throw new IllegalArgumentException("Revision " + priced.getId() + " has taken effect");
        }
        // A null channel prices the reference catalog, passed as a null catalog.
        return setPrice(component, currencyValue, channel == null ? null : channel.getCatalog(), priced, price);
    }

    @Override
    public ProvisioningConstraint updateProvisioningConstraints(ProductBundle productBundle, String id,
            ProvisioningConstraint.AssociationType association, String componentName, String value,
            String componentValueDisplayName) {
        // An edit retires the old constraint from the planned revision and adds a replacement
        // there; the id "-1" adds without retiring, and an unknown id throws before anything
        // changes.
        Revision planned = channelService.getFutureRevision(null);
        if (!NEW_CONSTRAINT.equals(id)) {
            ProvisioningConstraint replaced = provisioningConstraintDAO.find(id);
            if (replaced == null) {
                throw new IllegalArgumentException("There is no provisioning constraint " + id);
            }
            retire(replaced, planned);
        }
        ProvisioningConstraint constraint = new ProvisioningConstraint(componentName, association, value,
                productBundle);
        constraint.setComponentValueDisplayName(componentValueDisplayName);
        constraint.setRevision(planned);
        return save(constraint);
    }

    @Override
    public void removeProvisioningConstraints(List<ProvisioningConstraint> provisioningConstraints,
            List<String> keptIds, ProductBundle productBundle) {
        // Retires every given constraint of this bundle whose id, as a string, is not in keptIds;
        // constraints of other bundles are ignored. Each such constraint must have an id.
        Revision planned = channelService.getFutureRevision(null);
        for (ProvisioningConstraint constraint : provisioningConstraints) {
            if (constraint.getProductBundle().equals(productBundle)
                    && !keptIds.contains(constraint.getId().toString())) {
                retire(constraint, planned);
            }
        }
    }

    @Override
    public List<ProductBundleRevision> getProductBundleRevisions(ServiceInstance serviceInstance,
            ServiceResourceType resourceType, Map<String, Set<String>> selectedComponentValues, Date date, User user,
            String name) {
        // A null date means now, and the channel is the user's (see channelOf).
        return offered(channelService.getChannelRevision(channelOf(user), date == null ? new Date() : date, false),
                serviceInstance, resourceType, selectedComponentValues, name, null);
    }

    @Override
    public List<ProductBundleRevision> listAnonymousProductBundleRevisions(ServiceInstance serviceInstance,
            ServiceResourceType resourceType, Map<String, Set<String>> selectedComponentValues, Date date, User user,
            String name, Channel channel, CurrencyValue currencyValue) {
        // Anonymous listing happens only when the setting exists and its value parses as true,
        // ignoring case; otherwise the result is empty. A given channel takes precedence over the
        // user's.
        Configuration display = configurationService.locateConfigurationByName(PUBLIC_CATALOG_DISPLAY);
        if (display == null || !Boolean.parseBoolean(display.getValue())) {
            return new ArrayList<ProductBundleRevision>();
        }
        return offered(channelService.getChannelRevision(channel == null ? channelOf(user) : channel,
                date == null ? new Date() : date, false), serviceInstance, resourceType, selectedComponentValues,
                name, currencyValue);
    }

    @Override
    public List<ProductBundleRevision> listProductBundlesByCatalog(Catalog catalog, Boolean resourceBundles, int page,
            int perPage, Date date) {
        List<ProductBundleRevision> listed = new ArrayList<ProductBundleRevision>();
        // A catalog without a channel, or a channel with no revision at the date, gives an empty
        // list.
        if (catalog.getChannel() == null) {
            return listed;
        }
        ChannelRevision channelRevision = channelService.getChannelRevision(catalog.getChannel(),
                date == null ? new Date() : date, false);
        if (channelRevision == null) {
            return listed;
        }
        for (ProductBundleRevision bundleRevision : channelRevision.getProductBundleRevisions()) {
            boolean ofResource = bundleRevision.getProductBundle().getResourceType() != null;
            // A null resourceBundles keeps all; TRUE keeps bundles with a resource type, FALSE
            // those without.
            if (resourceBundles == null || resourceBundles.booleanValue() == ofResource) {
                listed.add(bundleRevision);
            }
        }
        // page 0 or perPage 0 returns every match (see page).
        return page(listed, page, perPage);
    }

    @Override
    public ProductBundleRevision getUtilityBundle(ServiceInstance serviceInstance, Channel channel) {
        // Builds a bundle from the instance's name and the text "Pay as you go", published, with
        // no entitlements, constraints or charges, tied to the revision in effect now for the
        // channel; it is not stored here. Null comes back when there is no instance or no such
        // revision.
        Date now = new Date();
        Revision revision = channelService.getRevisionForTheDateGiven(now, channel);
        if (serviceInstance == null || revision == null) {
            return null;
        }
        ProductBundle utility = new ProductBundle(serviceInstance.getName(), "Pay as you go", null, now, now, null);
        utility.setServiceInstanceId(serviceInstance);
        utility.setPublish(true);
        return new ProductBundleRevision(utility, revision, new ArrayList<Entitlement>(),
                new ArrayList<ProvisioningConstraint>(), new ArrayList<RateCardCharge>());
    }

    @Override
    public Map<Subscription, ProductBundleRevision> getSubscriptionProductBundleRevisionByServiceInstance(
            String serviceInstanceUuid, String resourceTypeName, Tenant tenant, User user) {
        // A LinkedHashMap keeps subscriptions in the order the DAO returns them.
        Map<Subscription, ProductBundleRevision> revisions = new LinkedHashMap<Subscription, ProductBundleRevision>();
        for (Subscription subscription : subscriptionDAO.findByTenant(tenant, null, null)) {
            ProductBundle bundle = subscription.getProductBundle();
            // The subscription's own resource type wins; otherwise the bundle's, if it has a
            // bundle.
            ServiceResourceType resourceType = subscription.getResourceType() != null ? subscription
                    .getResourceType() : bundle == null ? null : bundle.getResourceType();
            // Skips canceled subscriptions, other users' ones when a user is given, those of other
            // service instances, and those with no resource type or one of another name;
            // serviceInstanceUuid must not be null.
            if (subscription.getState() == Subscription.State.CANCELED
                    || user != null && !user.getId().equals(subscription.getUser().getId())
                    || !serviceInstanceUuid.equals(subscription.getServiceInstance().getUuid())
                    || resourceType == null || !resourceType.getResourceTypeName().equals(resourceTypeName)) {
                continue;
            }
            // A subscription without a bundle maps to a utility bundle built for its user's
            // channel; one with a bundle maps to that bundle's reference revision as of now.
            revisions.put(subscription, bundle == null ? getUtilityBundle(subscription.getServiceInstance(),
                    channelOf(subscription.getUser())) : getProductBundleRevision(bundle, new Date(), null));
        }
        return revisions;
    }

    @Override
    public void addBundleToChannel(Channel channel, ProductBundle productBundle) {
        // Nothing happens for a null channel, an unpublished or removed bundle, or one the
        // channel's catalog already has under View(null); otherwise a catalog entry is added in
        // the channel's planned revision.
        if (channel == null || !productBundle.getPublish() || productBundle.getRemoved() != null
                || productBundlePriceBook.getCatalogBundles(channel.getCatalog(), new View(null)).contains(
                        productBundle)) {
            return;
        }
        CatalogProductBundle entry = new CatalogProductBundle(channel.getCatalog(), productBundle,
                actorService.getActor());
        entry.setRevision(channelService.getFutureRevision(channel));
        catalogProductBundleDAO.save(entry);
    }

    @Override
    public void addBundlesToChannel(Channel channel, List<ProductBundle> productBundles) {
        for (ProductBundle productBundle : productBundles) {
            addBundleToChannel(channel, productBundle);
        }
    }

    @Override
    @Transactional(readOnly = true)
    public boolean validateBundleBusinessConstraints(ProductBundle productBundle, Tenant tenant, User user,
            ServiceResourceType resourceType) {
        // Applies the stricter of the bundle's and the resource type's constraint, nulls counting
        // as NONE: a PER_USER bundle of an ACCOUNT resource type is checked as ACCOUNT.
        ResourceConstraint constraint = stricter(productBundle == null ? ResourceConstraint.NONE : productBundle
                .getBusinessConstraint(), resourceType == null ? ResourceConstraint.NONE : resourceType
                .getConstraint());
        switch (constraint) {
        // SINGLETON needs an account administrator and no open subscription of this bundle and
        // type in the whole tenant, the user being passed as null.
        case SINGLETON:
            return isAccountAdministrator(tenant, user)
                    && subscriptionDAO.countOpenSubscriptions(tenant, null, productBundle, resourceType) == 0;
        case ACCOUNT:
            return isAccountAdministrator(tenant, user);
        case PER_USER:
            // PER_USER only needs the user to have no open subscription of this bundle and type.
            return subscriptionDAO.countOpenSubscriptions(tenant, user, productBundle, resourceType) == 0;
        default:
            return true;
        }
    }

    /** Refuses a code that another bundle, not removed, has. */
    private void checkCodeUnique(ProductBundle productBundle) {
        // The bundle holding the code is allowed, so an update that keeps its own code passes.
        ProductBundle holder = productBundleDAO.findByCode(productBundle.getCode(), false);
        if (holder != null && !holder.equals(productBundle)) {
            throw new IllegalArgumentException("Bundle " + holder.getId() + " has the code " + productBundle.getCode());
        }
    }

    private Entitlement entitlement(String id) {
        // An unknown id throws IllegalArgumentException rather than returning null.
        Entitlement entitlement = entitlementDAO.find(id);
        if (entitlement == null) {
            throw new IllegalArgumentException("There is no entitlement " + id);
        }
        return entitlement;
    }

    private ServiceInstance serviceInstance(String uuid) {
        // Finds the instance by its uuid and casts the DAO's result to ServiceInstance.
        return (ServiceInstance) serviceInstanceDao.findDistinctByCriteria(Collections.<String, Object> singletonMap(
                "uuid", uuid));
    }

    /** Gives the charges the component and stores them, in the planned revision when they have none. */
    private void priceComponent(RateCardComponent component, List<RateCardCharge> charges) {
        // charges must not be null; each is tied to the component and saved with audit users
        // defaulted.
        for (RateCardCharge charge : charges) {
            charge.setRateCardComponent(component);
            if (charge.getRevision() == null) {
                charge.setRevision(channelService.getFutureRevision(null));
            }
            saveRateCardCharge(charge);
        }
    }

    /**
     * Puts the planned charges whose price differs from the current one of their component and
     * currency into the revision.
     */
    private void putChanges(Map<ProductBundle, Map<RateCardComponent, List<RateCardCharge>>> current,
            Map<ProductBundle, Map<RateCardComponent, List<RateCardCharge>>> planned, Catalog catalog,
            Revision revision) {
        for (Map.Entry<ProductBundle, Map<RateCardComponent, List<RateCardCharge>>> bundleEntry : planned.entrySet()) {
            // A bundle missing from current, or a component missing from it, counts as having no
            // current price, so every planned charge under it is written.
            Map<RateCardComponent, List<RateCardCharge>> currentOfBundle = current.get(bundleEntry.getKey());
            for (Map.Entry<RateCardComponent, List<RateCardCharge>> entry : bundleEntry.getValue().entrySet()) {
                List<RateCardCharge> currentCharges = currentOfBundle == null ? null : currentOfBundle.get(entry
                        .getKey());
                for (RateCardCharge charge : entry.getValue()) {
                    RateCardCharge was = inCurrency(currentCharges, charge.getCurrencyValue());
                    // compareTo ignores scale, so a current 10.0 and a planned 10.00 count as the
                    // same price and nothing is written.
                    if (was == null || was.getPrice().compareTo(charge.getPrice()) != 0) {
                        setPrice(entry.getKey(), charge.getCurrencyValue(), catalog, revision, charge.getPrice());
                    }
                }
            }
        }
    }

    private static RateCardCharge inCurrency(List<RateCardCharge> charges, CurrencyValue currencyValue) {
        // Returns the first charge in the currency, or null for a null list or no match.
        if (charges != null) {
            for (RateCardCharge charge : charges) {
                if (charge.getCurrencyValue().equals(currencyValue)) {
                    return charge;
                }
            }
        }
        return null;
    }

    /**
     * Sets the price of the component in the currency, catalog (reference for null) and revision,
     * on its charge there or on a new one.
     */
    private RateCardCharge setPrice(RateCardComponent component, CurrencyValue currencyValue, Catalog catalog,
            Revision revision, BigDecimal price) {
        User actor = actorService.getActor();
        // Reuses the charge found for these four keys instead of adding another one.
        RateCardCharge charge = rateCardChargeDAO.find(component, currencyValue, catalog, revision);
        if (charge == null) {
            charge = new RateCardCharge(component, currencyValue, catalog, price, null, actor, actor, revision);
        } else {
            charge.setPrice(price);
            charge.setUpdatedBy(actor);
        }
        saveRateCardCharge(charge);
        return charge;
    }

    /**
     * Takes the constraint out of the planned revision on: one of the planned revision itself is
     * deleted.
     */
    private void retire(ProvisioningConstraint constraint, Revision planned) {
        // A constraint made in the planned revision itself is deleted outright, while an older one
        // keeps its row and only records the planned revision as the one that removes it.
        if (isIn(constraint.getRevision(), planned)) {
            provisioningConstraintDAO.delete(constraint);
        } else {
            constraint.setRemovedInRevision(planned);
            provisioningConstraintDAO.save(constraint);
        }
    }

    /**
     * The bundles of the channel revision in the instance for the resource type (any for null),
     * whose name contains the text (any for null), whose constraints the selected values satisfy
     * and, when a currency is given, that are priced in it.
     */
    private static List<ProductBundleRevision> offered(ChannelRevision channelRevision,
            ServiceInstance serviceInstance, ServiceResourceType resourceType,
            Map<String, Set<String>> selectedComponentValues, String name, CurrencyValue currencyValue) {
        List<ProductBundleRevision> offered = new ArrayList<ProductBundleRevision>();
        if (channelRevision == null) {
            return offered;
        }
        for (ProductBundleRevision bundleRevision : channelRevision.getProductBundleRevisions()) {
            ProductBundle bundle = bundleRevision.getProductBundle();
            // Filters on service instance and resource type by id, on name as a case-insensitive
            // substring (so "gold" matches "Gold Plan"), and on having a charge in the currency; a
            // bundle lacking the compared field fails its filter.
            if (serviceInstance != null && (bundle.getServiceInstanceId() == null
                    || !serviceInstance.getId().equals(bundle.getServiceInstanceId().getId()))
                    || resourceType != null && (bundle.getResourceType() == null
                    || !resourceType.getId().equals(bundle.getResourceType().getId()))
                    || name != null && (bundle.getName() == null
                    || !bundle.getName().toLowerCase().contains(name.toLowerCase()))
                    || currencyValue != null && inCurrency(bundleRevision.getRateCardCharges(), currencyValue) == null) {
                continue;
            }
            boolean satisfied = true;
            // Every constraint must hold; once one fails, && stops calling isSatisfiedBy for the
            // rest.
            for (ProvisioningConstraint constraint : bundleRevision.getProvisioningConstraints()) {
                satisfied = satisfied && constraint.isSatisfiedBy(selectedComponentValues);
            }
            if (satisfied) {
                offered.add(bundleRevision);
            }
        }
        return offered;
    }

    /** The channel the user buys through: the tenant's source channel, else the service provider's. */
    private Channel channelOf(User user) {
        // A null user, or one without a tenant or whose tenant has no source channel, falls back
        // on the service provider's default channel.
        Channel channel = user == null || user.getTenant() == null ? null : user.getTenant().getSourceChannel();
        return channel == null ? channelService.getDefaultServiceProviderChannel() : channel;
    }

    private boolean isAccountAdministrator(Tenant tenant, User user) {
        // The tenant's owner, matched by id, or any user with the account administrator authority
        // qualifies; user must not be null.
        return tenant.getOwner() != null && tenant.getOwner().getId().equals(user.getId())
                || userService.hasAuthority(user, ACCOUNT_ADMIN);
    }

    /** The stricter of two constraints: SINGLETON, then ACCOUNT, then PER_USER, then NONE. */
    private static ResourceConstraint stricter(ResourceConstraint first, ResourceConstraint second) {
        // Strictness is the position in this list; on a tie the first constraint is returned.
        List<ResourceConstraint> byStrictness = Arrays.asList(ResourceConstraint.NONE,
                ResourceConstraint.PER_USER, ResourceConstraint.ACCOUNT, ResourceConstraint.SINGLETON);
        ResourceConstraint firstOrNone = first == null ? ResourceConstraint.NONE : first;
        ResourceConstraint secondOrNone = second == null ? ResourceConstraint.NONE : second;
        return byStrictness.indexOf(firstOrNone) >= byStrictness.indexOf(secondOrNone) ? firstOrNone : secondOrNone;
    }

    private static boolean isActiveAt(Subscription subscription, Date date) {
        // Active at the date means state ACTIVE, activated at or before the date, and either no
        // termination or one after it; a termination exactly at the date counts as inactive.
        return subscription.getState() == Subscription.State.ACTIVE && subscription.getActivationDate() != null
                && !subscription.getActivationDate().after(date)
                && (subscription.getTerminationDate() == null || subscription.getTerminationDate().after(date));
    }

    /**
     * The units that an entitlement gives the subscription at the date, prorated in a first period
     * that the subscription joined late (see getEffectiveEntitlementByProduct).
     */
    private static double includedUnits(Subscription subscription, long units, Date date) {
        // The units are multiplied by the quantity; a frequency that is missing or not positive
        // gives the full total. With 10 units, quantity 2 and a 3 month frequency, a subscription
        // activated on the 16th of its period's second month gets days360 of 45 from activation to
        // period end, so 20 * 45 / 90 = 10.0 until the period ends.
        long total = units * subscription.getQuantity();
        RateCard rateCard = subscription.getProductBundle().getRateCard();
        long months = rateCard == null || rateCard.getChargeType() == null
                || rateCard.getChargeType().getFrequencyInMonths() == null ? 0 : rateCard.getChargeType()
                .getFrequencyInMonths();
        if (months <= 0) {
            return total;
        }
        Calendar activation = Calendar.getInstance();
        activation.setTime(subscription.getActivationDate());
        // Months are counted from year zero as year * 12 + month, where Calendar months run from
        // 0.
        long monthIndex = activation.get(Calendar.YEAR) * 12L + activation.get(Calendar.MONTH);
        Calendar periodStart = Calendar.getInstance();
        periodStart.clear();
        // Rounds the month down to a multiple of the frequency, so periods of 3 months begin in
        // months 0, 3, 6 and 9 of each year, on day 1.
        periodStart.set((int) (monthIndex / months * months / 12), (int) (monthIndex / months * months % 12), 1);
        Calendar periodEnd = (Calendar) periodStart.clone();
        periodEnd.add(Calendar.MONTH, (int) months);
        // An activation on a period's first day, or a date at or past the end of the first period,
        // gets the full total.
        if (days360(periodStart, activation) == 0 || !date.before(periodEnd.getTime())) {
            return total;
        }
        // The share is the remaining 30-day days over 30 days per month of the period, giving a
        // fractional result.
        return total * days360(activation, periodEnd) / (double) (DAYS_IN_MONTH * months);
    }

    /** The days from one day to another, every month counting 30 days. */
    private static long days360(Calendar from, Calendar to) {
        // Every month counts 30 days and the 31st counts as the 30th: from the 16th of one month
        // to the 1st two months later is 60 + 1 - 16 = 45.
        return (to.get(Calendar.YEAR) - from.get(Calendar.YEAR)) * 12L * DAYS_IN_MONTH
                + (to.get(Calendar.MONTH) - from.get(Calendar.MONTH)) * (long) DAYS_IN_MONTH
                + Math.min(to.get(Calendar.DAY_OF_MONTH), DAYS_IN_MONTH)
                - Math.min(from.get(Calendar.DAY_OF_MONTH), DAYS_IN_MONTH);
    }

    private static boolean recurs(ChargeRecurrenceFrequency frequency) {
        // A null or non-positive month count means the frequency does not recur.
        return frequency.getFrequencyInMonths() != null && frequency.getFrequencyInMonths() > 0;
    }

    private static boolean isIn(Revision revision, Revision expected) {
        // Compares revisions by id; expected must be non-null and have an id.
        return revision != null && revision.getId().equals(expected.getId());
    }

    private static boolean isNumber(String text) {
        // Only one or more digits match, with no sign, spaces or decimal point.
        return text != null && text.matches("\\d+");
    }

    private static List<RateCardCharge> flatten(Map<RateCardComponent, List<RateCardCharge>> charges) {
        List<RateCardCharge> flat = new ArrayList<RateCardCharge>();
        // Charges of all components end up in one list, one component after another.
        for (List<RateCardCharge> ofComponent : charges.values()) {
            flat.addAll(ofComponent);
        }
        return flat;
    }

    /** One page of the list: pages count from 1, and a null or 0 page or page size gives all. */
    private static <T> List<T> page(List<T> all, Integer page, Integer perPage) {
        // With 25 items and 10 per page, page 2 holds items 10 to 19, page 3 items 20 to 24 and
        // page 4 is empty. A page is a fresh copy, while the no-paging case returns the given list
        // itself.
        if (page == null || perPage == null || page <= 0 || perPage <= 0) {
            return all;
        }
        int from = Math.min((page - 1) * perPage, all.size());
        return new ArrayList<T>(all.subList(from, Math.min(from + perPage, all.size())));
    }
}
