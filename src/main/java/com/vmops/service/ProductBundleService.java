package com.vmops.service;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.vmops.model.Catalog;
import com.vmops.model.CatalogProductBundle;
import com.vmops.model.Category;
import com.vmops.model.Channel;
import com.vmops.model.ChargeRecurrenceFrequency;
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
import com.vmops.model.Subscription;
import com.vmops.model.Tenant;
import com.vmops.model.User;

/**
 * Product bundles: their rate cards and charges, entitlements and provisioning constraints in the
 * price book revisions, the channels that offer them and who may subscribe to them.
 * <p>
 * Entitlements and provisioning constraints belong to the reference price book; they are changed
 * in its planned revision, and a change to one of a revision that has taken effect is made on a
 * copy in the planned revision. Wherever a date picks a view of a price book, null stands for the
 * planned view. Charges are given by component, each component's charges one per currency.
 */
public interface ProductBundleService {

    /** Stores a new or changed rate card charge; the acting user is its creator and updater when none is set. */
    void saveRateCardCharge(RateCardCharge rateCardCharge);

    /** Stores a new or changed rate card; the acting user is its creator and updater when none is set. */
    RateCard save(RateCard rateCard);

    /** Stores a new or changed provisioning constraint; a new one without a revision goes in the planned one. */
    ProvisioningConstraint save(ProvisioningConstraint provisioningConstraint);

    /** The bundle with this id, removed or not; null when there is none or the id is not a number. */
    ProductBundle locateProductBundleById(String id);

    /** The bundle with this id, removed or not, or null. */
    ProductBundle getProductBundleById(long id);

    /** The first bundle with this name that is not removed, or null. */
    ProductBundle locateProductBundleByName(String name);

    /** The bundle with this code that is not removed, or null. */
    ProductBundle locateProductBundleByCode(String code);

    /** The first bundle with this code, a removed one included, or null. */
    ProductBundle findProductBundleByCode(String code);

    /** One page of the bundles not removed, in display order; pages count from 1, and null gives all. */
    List<ProductBundle> listProductBundles(Integer page, Integer perPage);

    /** Gives the bundles the sort orders 0, 1, 2... in the order their ids are given. */
    void updateProductBundleSortOrder(String[] productBundleIds);

    /**
     * Removes the bundle: it is marked removed and its code becomes "_PB_" + id + "_" + code, so
     * that a new bundle may take the code. False when there is no such bundle.
     */
    boolean removeProductBundleById(String id);

    /**
     * Stores a new or changed bundle, with the acting user as its creator (when none is set) and
     * updater and, when it has none, the next sort order. A bundle without a code is not stored
     * and null is returned.
     *
     * @throws IllegalArgumentException when another bundle, not removed, has the code
     */
    ProductBundle createBundle(ProductBundle productBundle);

    /**
     * Stores a new bundle with its rate card of the frequency of this name: a one-time component
     * and, when the frequency recurs, a recurring one, priced by the charges given (recurring ones
     * may be null). The resource type is the one with the id given; an id that is not a number
     * stands for none. Charges and constraints without a revision go in the planned one. A bundle
     * without a code is not stored and null is returned.
     */
    ProductBundle createBundle(ProductBundle productBundle, String chargeRecurrenceFrequencyName,
            String resourceTypeId, String serviceInstanceUuid, List<ProvisioningConstraint> provisioningConstraints,
            List<RateCardCharge> oneTimeCharges, List<RateCardCharge> recurringCharges);

    /**
     * Stores the changes to a bundle.
     *
     * @param checkCode whether to refuse a code that another bundle, not removed, has
     */
    ProductBundle updateProductBundle(ProductBundle productBundle, boolean checkCode);

    /** The number of bundles not removed. */
    int getBundlesCount();

    /** The latest entry of the bundle in the catalog, or null. */
    CatalogProductBundle getCatalogProductBundle(Catalog catalog, ProductBundle productBundle);

    /** The charge frequency with this name, or null. */
    ChargeRecurrenceFrequency getChargeRecurrencyFrequencyByName(String name);

    /** Every charge frequency, by id. */
    List<ChargeRecurrenceFrequency> getChargeRecurrenceFrequencyList();

    /**
     * The bundle as the channel's price book (the reference one for null) shows it at the date;
     * null when the price book has no revision then or the channel does not offer the bundle.
     */
    ProductBundleRevision getProductBundleRevision(ProductBundle productBundle, Date date, Channel channel);

    /**
     * The units of the product that the subscriptions of the user's tenant include at the date,
     * {@link Entitlement#UNLIMITED} when one includes it without limit. A subscription counts when
     * it is ACTIVE at the date, its bundle's entitlements as they stand then, times its quantity.
     * <p>
     * Bundles are charged in periods of their charge frequency in months, which start on the first
     * of a month and follow on from January of year 0 (for a year: every January; for a quarter:
     * January, April, July and October). A subscription that starts after its first period began
     * has the entitlement of that period prorated by the days left in it, every month counting 30
     * days.
     */
    Double getEffectiveEntitlementByProduct(User user, Product product, Date date);

    /**
     * Stores a new entitlement (or the changes to one), in the planned revision when it has none.
     */
    Entitlement createEntitlement(Entitlement entitlement);

    /**
     * Sets the included units of the entitlement with this id. An entitlement of the planned
     * revision changes in place; otherwise the product's entitlement in the planned revision takes
     * the units, and is made when there is none. Returns the entitlement changed.
     */
    Entitlement saveEntitlement(String id, long includedUnits);

    /**
     * Removes the entitlement with this id from the planned revision on, recording who removed it
     * and when. Returns its product.
     */
    Product deleteEntitlement(String id);

    /**
     * One page of the bundle's entitlements in force at the date (pages count from 1; null gives
     * all), optionally of the products of one category, leaving out removed products.
     */
    List<Entitlement> listEntitlements(ProductBundle productBundle, Date date, Category category, Integer page,
            Integer perPage);

    /**
     * One page of the products of the bundle's service instance that have no entitlement in the
     * bundle's planned view (pages count from 1; null gives all).
     */
    List<Product> getAllowedProductsForEntitlementsInProductBundle(ProductBundle productBundle, Integer page,
            Integer perPage);

    /**
     * The bundle's charges in the currency at the date, one per component: the catalog's (none
     * for null) where it has its own, the reference ones otherwise.
     */
    List<RateCardCharge> findProductBundleCharge(Catalog catalog, ProductBundle productBundle,
            CurrencyValue currencyValue, Date date);

    /** The catalog's charges for the bundle in its planned view, with the reference ones where it has none. */
    List<RateCardCharge> getCatalogProductBundlePlannedCharges(Catalog catalog, ProductBundle productBundle);

    /**
     * The bundle's reference charges in force at the date with the changes of the planned revision
     * on top.
     */
    Map<RateCardComponent, List<RateCardCharge>> getReferencePriceBookPlannedBundleCharges(
            ProductBundle productBundle, Date date);

    /** The bundle's reference charges in force at the date. */
    Map<RateCardComponent, List<RateCardCharge>> getReferencePriceBookBundleCharges(ProductBundle productBundle,
            Date date);

    /**
     * The catalog's charges for the bundle at the date in its currencies, with the reference ones
     * where it has none.
     */
    Map<RateCardComponent, List<RateCardCharge>> getProductBundleChargesForTheCatalogAndDateGiven(Catalog catalog,
            ProductBundle productBundle, Date date);

    /**
     * Puts the planned charges whose price differs from the current one of the same component and
     * currency into the planned revision of the catalog (of the reference price book for null).
     * The charges given are not stored themselves.
     */
    void editPlannedProductBundleCharges(Map<ProductBundle, Map<RateCardComponent, List<RateCardCharge>>> current,
            Map<ProductBundle, Map<RateCardComponent, List<RateCardCharge>>> planned, Catalog catalog);

    /**
     * Dates the reference price book's planned revision (when a date is given) and puts the
     * planned reference charges that differ from the current ones into it (see
     * editPlannedProductBundleCharges).
     */
    void planProductBundleCharges(Map<ProductBundle, Map<RateCardComponent, List<RateCardCharge>>> current,
            Map<ProductBundle, Map<RateCardComponent, List<RateCardCharge>>> planned, Date plannedDate);

    /**
     * Stores charges of the bundle's components, each in its revision (the planned one of its
     * catalog when it has none). A charge for a component, currency, catalog and revision that
     * already has one changes that one's price.
     */
    void addBundleRateCardComponentsCharge(ProductBundle productBundle,
            Map<RateCardComponent, List<RateCardCharge>> charges);

    /**
     * Sets the price of the bundle's recurring or one-time component in the currency, for the
     * channel (the reference price book for null), in the revision (the planned one for null).
     *
     * @param startedRevisionAllowed whether the revision may be one that has taken effect
     * @throws IllegalArgumentException when the bundle has no such component, or the revision has
     *         taken effect and that is not allowed
     */
    RateCardCharge updatePriceForBundle(ProductBundle productBundle, Channel channel, CurrencyValue currencyValue,
            BigDecimal price, Revision revision, boolean recurring, boolean startedRevisionAllowed);

    /**
     * Puts a provisioning constraint into the bundle's planned revision: a new one for the id "-1",
     * else one that replaces the constraint with this id from the planned revision on.
     */
    ProvisioningConstraint updateProvisioningConstraints(ProductBundle productBundle, String id,
            ProvisioningConstraint.AssociationType association, String componentName, String value,
            String componentValueDisplayName);

    /**
     * Removes from the planned revision on each of the bundle's constraints listed, except those
     * whose ids are kept.
     */
    void removeProvisioningConstraints(List<ProvisioningConstraint> provisioningConstraints, List<String> keptIds,
            ProductBundle productBundle);

    /**
     * The bundles that the user's channel (the tenant's source channel, else the service
     * provider's) offers at the date (now for null) in the service instance for the resource type,
     * published and not removed, whose name contains the text given (any for null) and whose
     * provisioning constraints the selected component values satisfy, in display order.
     */
    List<ProductBundleRevision> getProductBundleRevisions(ServiceInstance serviceInstance,
            ServiceResourceType resourceType, Map<String, Set<String>> selectedComponentValues, Date date, User user,
            String name);

    /**
     * As getProductBundleRevisions, in the channel given (the user's for null), of the bundles
     * priced in the currency; nothing unless the public catalog is displayed.
     */
    List<ProductBundleRevision> listAnonymousProductBundleRevisions(ServiceInstance serviceInstance,
            ServiceResourceType resourceType, Map<String, Set<String>> selectedComponentValues, Date date, User user,
            String name, Channel channel, CurrencyValue currencyValue);

    /**
     * One page of the published bundles that the catalog's channel offers at the date (now for
     * null), of resource types or not when asked (all for null); pages count from 1, 0 gives all.
     */
    List<ProductBundleRevision> listProductBundlesByCatalog(Catalog catalog, Boolean resourceBundles, int page,
            int perPage, Date date);

    /**
     * The pay as you go offer of the instance in the channel's price book (the reference one for
     * null) now: an unsaved bundle of the instance with no charges, entitlements or constraints;
     * null when the price book has no revision now.
     */
    ProductBundleRevision getUtilityBundle(ServiceInstance serviceInstance, Channel channel);

    /**
     * The tenant's subscriptions (the user's only, when given) in the instance of this uuid for
     * the resource type of this name, each with its bundle as the reference price book shows it
     * now (the instance's utility offer for a utility subscription); canceled ones left out.
     */
    Map<Subscription, ProductBundleRevision> getSubscriptionProductBundleRevisionByServiceInstance(
            String serviceInstanceUuid, String resourceTypeName, Tenant tenant, User user);

    /**
     * Adds the bundle to the channel's planned revision, unless it is not published, is removed or
     * is offered there already.
     */
    void addBundleToChannel(Channel channel, ProductBundle productBundle);

    /** Adds each bundle to the channel (see addBundleToChannel). */
    void addBundlesToChannel(Channel channel, List<ProductBundle> productBundles);

    /**
     * Whether the user may subscribe to the bundle (a utility subscription for null) of the
     * resource type. The stricter of the bundle's and the type's constraints applies (SINGLETON,
     * then ACCOUNT, then PER_USER, then NONE): SINGLETON allows the tenant's owner or account
     * administrators one open subscription for the tenant, ACCOUNT allows them any number, PER_USER
     * allows each user one open subscription. Subscriptions are counted by bundle, or for a
     * utility subscription by resource type.
     */
    boolean validateBundleBusinessConstraints(ProductBundle productBundle, Tenant tenant, User user,
            ServiceResourceType resourceType);
}
