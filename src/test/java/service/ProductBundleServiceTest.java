/*
 * Integration tests for ProductBundleService that run against a seeded database. The service, its
 * collaborating services and its DAOs are injected by Spring, and further DAOs and user helpers
 * are inherited from ServiceTestsBase. Most tests read fixtures by fixed id (bundles, products,
 * catalogs, rate card components, users) and assert counts, prices and entitlement units that hold
 * only for that seed data. Others build fresh data through the private helpers: createTestBundle
 * makes a zero-priced bundle, publishToChannel attaches it to a channel and dates the revisions,
 * and createEntitlement pairs a new product with a new bundle. The catalog and defaultChannel
 * fields are reset before every test, while many tests make lasting changes such as removals,
 * prices and configuration values.
 */
package service;

import com.citrix.cpbm.access.Subscription;
import com.citrix.cpbm.access.proxy.CustomProxy;
import com.vmops.internal.service.ActorService;
import com.vmops.internal.service.SubscriptionService;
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
import com.vmops.model.SupportedCurrency;
import com.vmops.model.Tenant;
import com.vmops.model.User;
import com.vmops.persistence.CatalogProductBundleDAO;
import com.vmops.persistence.CategoryDAO;
import com.vmops.persistence.ChargeRecurrenceFrequencyDAO;
import com.vmops.persistence.EntitlementDAO;
import com.vmops.persistence.ProductBundleDAO;
import com.vmops.persistence.ProductDAO;
import com.vmops.persistence.RateCardComponentDAO;
import com.vmops.persistence.RateCardDAO;
import com.vmops.persistence.RevisionDAO;
import com.vmops.persistence.ServiceInstanceDao;
import com.vmops.persistence.ServiceResourceTypeDAO;
import com.vmops.persistence.SubscriptionDAO;
import com.vmops.portal.config.SearchParams;
import com.vmops.service.ChannelService;
import com.vmops.service.ConfigurationService;
import com.vmops.service.CurrencyValueService;
import com.vmops.service.ProductBundleService;
import com.vmops.service.ProductService;
import com.vmops.service.TenantService;
import com.vmops.service.UserService;
import com.vmops.service.billing.BillingAdminService;
import com.vmops.utils.DateUtils;

import common.ServiceTestsBase;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import junit.framework.Assert;

import org.junit.Before;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Several names are used below but not declared in this class: random, catalogDAO,
 * currencyValueDAO, channelDAO, productDAO, userDAO and accountTypeDAO, and helpers such as
 * getRootUser, getPortalUser, createTestTenant and createTenantWithOwner. They come from
 * ServiceTestsBase or from its own superclasses.
 */
public class ProductBundleServiceTest extends ServiceTestsBase {
    @Autowired
    private ProductBundleService service;

    @Autowired
    private ChannelService channelService;

    @Autowired
    SubscriptionDAO subscriptionDAO;

    @Autowired
    private ActorService actorService;

    @Autowired
    RateCardDAO rateCardDAO;

    @Autowired
    private ProductBundleDAO productBundleDAO;

    @Autowired
    private TenantService tenantService;

    @Autowired
    private ProductService productService;

    @Autowired
    private UserService userService;

    @Autowired
    private SubscriptionService subscriptionService;

    @Autowired
    private CurrencyValueService currencyValueService;

    /**
     * Declared here as productdao and used by createProduct. testEditEntitlement reads products
     * through the inherited productDAO instead.
     */
    @Autowired
    private ProductDAO productdao;

    @Autowired
    private EntitlementDAO entitlementDAO;

    @Autowired
    RevisionDAO revisionDAO;

    @Autowired
    CatalogProductBundleDAO CPBDAO;

    @Autowired
    ChargeRecurrenceFrequencyDAO chargeRecurrenceFrequencyDAO;

    @Autowired
    CatalogProductBundleDAO catalogProductBundleDAO;

    @Autowired
    private RateCardComponentDAO rateCardComponentDAO;

    @Autowired
    private ServiceInstanceDao serviceInstanceDao;

    @Autowired
    private ServiceResourceTypeDAO serviceResourceTypeDAO;

    @Autowired
    private CategoryDAO categoryDAO;
    @Autowired
    BillingAdminService billingAdminService;

    @Autowired
    private ConfigurationService configurationService;

    /**
     * Catalog of defaultChannel, refreshed by init before each test. Tests pass it, or its
     * channel, to the channel and charge lookups, so their expected counts are those of that
     * seeded channel.
     */
    private Catalog catalog;
    private Channel defaultChannel;
    /**
     * A blank model Subscription wrapped by CustomProxy and cast to the access-layer Subscription
     * type. Every createSubscription call in this class passes it as the proxy argument. JUnit 4
     * builds a new test instance for each test method, so each test gets its own proxy.
     */
    private com.citrix.cpbm.access.Subscription proxySubscription = (com.citrix.cpbm.access.Subscription) CustomProxy.newInstance(new com.vmops.model.Subscription());

    /**
     * Runs before each test. Channel "5" is looked up by its id in string form, and its catalog
     * becomes the shared catalog field, so every test that reads catalog or defaultChannel depends
     * on that seeded channel.
     */
    @Before
    public void init() {
        defaultChannel = channelService.getChannelById("5");
        catalog = defaultChannel.getCatalog();
    }

    /**
     * Creates and persists a bundle through the seven-argument createBundle with resource type 1,
     * service instance 1, monthly recurrence and no provisioning constraints. It adds one zero
     * one-time charge and one zero recurring charge per active currency, all on the future
     * revision. Every bundle it makes shares one fixed name; only the code differs between calls.
     * Callers must use the returned bundle, which replaces the local instance.
     */
    private ProductBundle createTestBundle() {
        // %4d only sets a minimum width of four, padded with spaces, and nextInt() spans the whole
        // int range including negatives. A draw of 7 gives "JTB   7" and a draw of -123456 gives
        // "JTB-123456". Codes are therefore random, not guaranteed unique.
        String bundleCode = String.format("JTB%4d", random.nextInt());
        String bundleName = "JUnit Test bundleName";
        ProductBundle bundle = new ProductBundle(bundleName, "JUnit Test bundle to locate by name", "",
                Calendar.getInstance().getTime(), Calendar.getInstance().getTime(), actorService.getActor());
        bundle.setCode(bundleCode);
        bundle.setPublish(true);
        ServiceResourceType resType = serviceResourceTypeDAO.find(1L);
        bundle.setResourceType(resType);
        bundle.setServiceInstanceId(serviceInstanceDao.find(1L));

        String chargeRecurrenceFrequency = "MONTHLY";
        // Fetched once, so every generated charge points at the same Revision object, the one
        // returned for a null argument.
        Revision futureRevision = channelService.getFutureRevision(null);

        List<RateCardCharge> bundleOneTimeCharges = new LinkedList<RateCardCharge>();
        List<RateCardCharge> bundleRecurringCharges = new LinkedList<RateCardCharge>();
        List<ProvisioningConstraint> provisioningConstraints = new LinkedList<ProvisioningConstraint>();

        // One pair per active currency, so with three active currencies both lists end up holding
        // three charges. Each is priced 0.0000: zero at scale 4. The rounding mode never applies
        // because no digits are dropped.
        for (CurrencyValue currency : currencyValueService.listActiveCurrencies()) {
            RateCardCharge OneTimeCharge = new RateCardCharge();
            OneTimeCharge.setPrice(BigDecimal.ZERO.setScale(4, BigDecimal.ROUND_HALF_UP));
            OneTimeCharge.setCurrencyValue(currency);
            OneTimeCharge.setRevision(futureRevision);
            bundleOneTimeCharges.add(OneTimeCharge);

            RateCardCharge recurringCharge = new RateCardCharge();
            recurringCharge.setPrice(BigDecimal.ZERO.setScale(4, BigDecimal.ROUND_HALF_UP));
            recurringCharge.setCurrencyValue(currency);
            recurringCharge.setRevision(futureRevision);
            bundleRecurringCharges.add(recurringCharge);

        }
        // The resource type is passed as its id in string form and the service instance as its
        // UUID, although both are also set on the bundle above. Service instance 1 is looked up a
        // second time here just to read its UUID.
        bundle = service.createBundle(bundle, chargeRecurrenceFrequency, Long.toString(resType.getId()),
                serviceInstanceDao.find(1L).getUuid(), provisioningConstraints, bundleOneTimeCharges,
                bundleRecurringCharges);
        return bundle;
    }

    /**
     * Dates the reference price book's future revision and the channel's revision with the same
     * Date instance, and syncs the channel between the two. The bundle is attached after the sync
     * and before the channel's revision date is set. Tests that later search a user's source
     * channel for a freshly created bundle call this first.
     */
    private void publishToChannel(ProductBundle productBundle, Channel channel) {
        Date date = new Date();
        productService.setReferencePriceBookFutureRevisionDate(date);
        channelService.syncChannel(channel);
        addBundleToCatalog(productBundle, channel.getCatalog());
        channelService.setRevisionDate(date, channel);
    }

    /**
     * Only the catalog's channel is used; the bundle is attached to that channel, not handed to
     * the catalog object itself.
     */
    private void addBundleToCatalog(ProductBundle productBundle, Catalog catalog) {
        service.addBundleToChannel(catalog.getChannel(), productBundle);
    }

    /**
     * Persists a fresh channel and catalog that point at each other. The catalog is owned by a
     * user of a newly created on-demand post-paid tenant, has the currency of id 1 as its only
     * supported currency, and gets one revision dated now. The catalog is saved before the
     * revision that refers to it, and the channel is created through channelService last, once the
     * catalog exists.
     */
    private Catalog createCatalog() {
        Channel channel = new Channel();
        channel.setName("testForBundle");
        channel.setType(Channel.ChannelType.CHANNEL);

        // Creating the tenant and its user first gives the catalog an owner that already exists in
        // the database when the catalog is saved.
        Tenant tenant = createTestTenant(accountTypeDAO.getOnDemandPostPaidAccountType());
        User user = createTestUserInTenant(tenant);

        // The current Date's text, which has one-second resolution, is appended to the name, so
        // catalogs created in different seconds get different names.
        Catalog catalog = new Catalog("Test Catalog" + new Date(), "Test Catalog", new Date(), new Date(), user);

        CurrencyValue currencyValue = currencyValueDAO.find(1L);
        SupportedCurrency currency = new SupportedCurrency(catalog, currencyValue, getRootUser());
        catalog.getSupportedCurrencies().add(currency);

        // Linked both ways before saving, so each side already references the other when
        // catalogDAO.save runs.
        catalog.setChannel(channel);
        channel.setCatalog(catalog);

        Catalog catalogCreated = catalogDAO.save(catalog);
        // Built against the catalog returned by the DAO save, with the root user recorded both in
        // the constructor and as creator.
        Revision revision = new Revision(catalogCreated, new Date(), new Date(), getRootUser());
        revision.setCreatedBy(getRootUser());
        revisionDAO.save(revision);

        SearchParams searchParams = new SearchParams();
        revisionDAO.findAll(searchParams);
        channelService.createChannel(channel);
        return catalog;
    }

    @Test
    public void testListProductBundlesByCatalog() {
        // This test PASSES if there are some ProductBundles defined on this system.
        // If there are none, we get an empty list and fail the test.
        ChannelRevision channelRevision = channelService.getCurrentChannelRevision(catalog.getChannel(), true);
        List<ProductBundleRevision> productBundleRevisions = channelRevision.getProductBundleRevisions();
        Assert.assertNotNull(productBundleRevisions);
        List<ProductBundleRevision> nonVmBundleRevisions = new ArrayList<ProductBundleRevision>();
        List<ProductBundleRevision> vmBundleRevisions = new ArrayList<ProductBundleRevision>();
        // These track the earliest and latest creation dates among the bundles of the current
        // channel revision; they bracket the two dates probed after the loop.
        Date oldestCatalogProductStartDate = null;
        Date latestCatalogProductStartDate = null;
        for (ProductBundleRevision productBundleRevision : productBundleRevisions) {
            Date startDate = productBundleRevision.getProductBundle().getCreatedAt();
            // The first revision seeds both bounds, so with a single bundle both hold its creation
            // date. For later revisions the >= test moves the oldest bound down and the < test
            // moves the latest bound up. For example, creation times 5, 3 and 8 leave oldest 3 and
            // latest 8.
            if (oldestCatalogProductStartDate == null) {
                oldestCatalogProductStartDate = startDate;
                latestCatalogProductStartDate = startDate;
            }
            if (oldestCatalogProductStartDate.compareTo(startDate) >= 0) {
                oldestCatalogProductStartDate = startDate;
            }
            if (latestCatalogProductStartDate.compareTo(startDate) < 0) {
                latestCatalogProductStartDate = startDate;
            }
            // A bundle with no resource type counts as non-VM and one with a resource type as VM.
            // The two lists partition the revisions, so their sizes must add up to the total.
            if (productBundleRevision.getProductBundle().getResourceType() == null) {
                nonVmBundleRevisions.add(productBundleRevision);
            } else {
                vmBundleRevisions.add(productBundleRevision);
            }
        }

        // Seed data gives 3 + 6 = 9 bundle revisions for this channel.
        Assert.assertEquals(3, nonVmBundleRevisions.size());
        Assert.assertEquals(6, vmBundleRevisions.size());
        Assert.assertEquals(9, productBundleRevisions.size());
        // One day after the newest bundle's creation the channel revision must still list all nine
        // bundles. One day before the oldest bundle's creation getChannelRevision must return
        // null.
        channelRevision = channelService.getChannelRevision(catalog.getChannel(),
                DateUtils.addOneDay(latestCatalogProductStartDate), false);
        productBundleRevisions = channelRevision.getProductBundleRevisions();
        Assert.assertNotNull(productBundleRevisions);
        Assert.assertEquals(9, productBundleRevisions.size());
        channelRevision = channelService.getChannelRevision(catalog.getChannel(),
                DateUtils.minusOneDay(oldestCatalogProductStartDate), false);
        Assert.assertNull(channelRevision);
    }

    @Test
    public void testSave() {
        // The rate card for bundle 3 gets charge type 5 and its dates, but the test never sets its
        // createdBy or updatedBy. The two non-null assertions at the end therefore require
        // service.save to fill them in. The second save checks that saving the same rate card
        // again completes without an exception.
        ProductBundle bundle = productBundleDAO.find(3L);
        RateCard rateCard = new RateCard();
        rateCard.setStartDate(new Date());
        rateCard.setDescription("Initial version JUNIT");
        rateCard.setProductBundle(bundle);
        rateCard.setCreatedAt(new Date());
        rateCard.setUpdatedAt(new Date());
        rateCard.setChargeType(chargeRecurrenceFrequencyDAO.find(5L));
        bundle.setRateCard(rateCard);
        bundle.setCreatedBy(actorService.getActor());
        bundle.setUpdatedBy(actorService.getActor());

        // save must return a rate card equal to the one passed in; whether it is the same instance
        // is not asserted.
        RateCard rateCardSaved = service.save(rateCard);
        Assert.assertTrue(rateCardSaved.equals(rateCard));

        service.save(rateCard);
        Assert.assertNotNull(rateCard);
        Assert.assertNotNull(rateCard.getCreatedBy());
        Assert.assertNotNull(rateCard.getUpdatedBy());
    }

    @Test
    public void testLocateProductBundleById() {
        // locateProductBundleById takes the id as a string; the returned id is compared as a
        // number.
        ProductBundle bundle = service.locateProductBundleById("10");

        Assert.assertTrue(bundle.getId() == 10L);
    }

    /**
     * Reverses the display order of all bundles, then checks that both the plain bundle list and
     * the current channel revision come back reversed.
     */
    @Test
    public void testUpdateProductBundleSortOrder() {
        List<ProductBundle> list = service.listProductBundles(null, null);
        List<ProductBundleRevision> productBundleRevisions1 = channelService.getChannelRevision(catalog.getChannel(),
                new Date(), false).getProductBundleRevisions();
        int size = list.size();
        int size2 = productBundleRevisions1.size();
        Long[] sortOrderPrev = new Long[size];
        Long[] sortOrderNew = new Long[size];
        // newOrder lists bundle ids from last to first. For listed ids 4, 7 and 9 it holds "9",
        // "7", "4", which updateProductBundleSortOrder receives as the new order, front to back.
        String[] newOrder = new String[size];
        for (int i = 0; i < size; i++) {
            sortOrderPrev[i] = list.get(i).getSortOrder();
            sortOrderNew[size - i - 1] = sortOrderPrev[i];
            newOrder[i] = "" + list.get(size - i - 1).getId();
        }
        service.updateProductBundleSortOrder(newOrder);
        List<ProductBundle> listNewOrder = service.listProductBundles(null, null);
        // Index i of the old list must equal index size - i - 1 of the new one. With three
        // bundles, old[0] pairs with new[2], old[1] with new[1] and old[2] with new[0]. The loop
        // bound is the new list's size while the index uses the old size, so both lists must have
        // the same length.
        for (int i = 0; i < listNewOrder.size(); i++) {
            Assert.assertEquals(list.get(i), listNewOrder.get(size - i - 1));
        }
        List<ProductBundleRevision> productBundleRevisions2 = channelService.getChannelRevision(catalog.getChannel(),
                new Date(), false).getProductBundleRevisions();
        // The channel revision read before the reorder must appear reversed too. It is indexed
        // with its own length, size2, which can differ from the number of bundles
        // listProductBundles returned.
        for (int i = 0; i < productBundleRevisions2.size(); i++) {
            Assert.assertEquals(productBundleRevisions1.get(i).getProductBundle(), productBundleRevisions2.get(size2 - i
                    - 1).getProductBundle());

        }
    }

    @Test
    public void testRemoveProductBundleById() {
        // Removal reports true, yet the bundle is still found by id afterwards with a non-null
        // removal marker, so removal here marks the bundle rather than deleting its row.
        Assert.assertTrue(service.removeProductBundleById("2"));

        ProductBundle bundle = service.locateProductBundleById("2");

        Assert.assertNotNull(bundle.getRemoved());
    }

    @Test
    public void testLocateProductBundleByName() {

        // The lookup by name relies on createTestBundle's fixed name, and the lookup by code on
        // its random code. Each result is cross-checked on the field that was not used for the
        // search.
        ProductBundle created = createTestBundle();
        ProductBundle found = null;

        found = service.locateProductBundleByName("JUnit Test bundleName");
        Assert.assertNotNull(found);
        Assert.assertEquals(created.getCode(), found.getCode());

        found = service.findProductBundleByCode(created.getCode());
        Assert.assertNotNull(found);
        Assert.assertEquals(created.getName(), found.getName());
    }

    @Test
    public void testGetEffectiveEntitlements() {
        // Seed data gives bundle 13 three entitlements at the current date. The first in the
        // returned order includes 33 units, so this check also depends on the list order.
        ProductBundle productBundle = service.locateProductBundleById("13");
        ProductBundleRevision productBundleRevision = service.getProductBundleRevision(productBundle, new Date(), null);
        Assert.assertEquals(3, productBundleRevision.getEntitlements().size());
        Assert.assertEquals(33, productBundleRevision.getEntitlements().get(0).getIncludedUnits());
    }

    /**
     * Each search loop below keeps the last entitlement whose product matches. When none matches
     * it leaves entitlement unchanged, so a search with no match hands on the previous result.
     */
    @Test
    public void getEffectiveEntitlementForProductWithProductBundleProductDate() {
        Date effectiveDate = new Date();
        ProductBundle productBundle = service.locateProductBundleById("2");
        ProductBundleRevision productBundleRevision = service.getProductBundleRevision(productBundle, new Date(), null);

        Product product = productService.locateProductById("6");
        List<Entitlement> allLst = productBundleRevision.getEntitlements();
        Entitlement entitlement = null;

        for (Entitlement addedEntitlement : allLst) {
            if (addedEntitlement.getProduct().equals(product)) {
                entitlement = addedEntitlement;
            }
        }
        // Seed data: in bundle 2's current revision, product 6 includes 50 units and product 1 is
        // unlimited.
        Assert.assertEquals(50, entitlement.getIncludedUnits());

        product = productService.locateProductById("1");
        for (Entitlement addedEntitlement : allLst) {
            if (addedEntitlement.getProduct().equals(product)) {
                entitlement = addedEntitlement;
            }
        }
        // Product 1's entitlement is expected to be unlimited.
        Assert.assertEquals(Entitlement.UNLIMITED, entitlement.getIncludedUnits());

        // Bundle 4's current revision: product 11 includes 10 units and product 17 includes 5. The
        // check for product 17 runs twice with the same outcome.
        productBundle = service.locateProductBundleById("4");
        productBundleRevision = service.getProductBundleRevision(productBundle, new Date(), null);
        product = productService.locateProductById("11");
        allLst = productBundleRevision.getEntitlements();
        for (Entitlement addedEntitlement : allLst) {
            if (addedEntitlement.getProduct().equals(product)) {
                entitlement = addedEntitlement;
            }
        }
        Assert.assertEquals(10, entitlement.getIncludedUnits());

        product = productService.locateProductById("17");
        for (Entitlement addedEntitlement : allLst) {
            if (addedEntitlement.getProduct().equals(product)) {
                entitlement = addedEntitlement;
            }
        }
        Assert.assertEquals(5, entitlement.getIncludedUnits());

        product = productService.locateProductById("17");
        for (Entitlement addedEntitlement : allLst) {
            if (addedEntitlement.getProduct().equals(product)) {
                entitlement = addedEntitlement;
            }
        }
        Assert.assertEquals(5, entitlement.getIncludedUnits());

        //Bundle Product does not exist
        try {
            // If product 18 matches nothing, entitlement still holds product 17's entry from the
            // loop above, so getIncludedUnits does not throw. The catch absorbs any exception
            // raised inside the block, such as one from the product lookup. Either way execution
            // continues.
            product = productService.locateProductById("18");
            for (Entitlement addedEntitlement : allLst) {
                if (addedEntitlement.getProduct().equals(product)) {
                    entitlement = addedEntitlement;
                }
            }
            entitlement.getIncludedUnits();
        } catch (Exception E) {
            Assert.assertTrue(true);
        }

        // product becomes the product of whichever entitlement the last search left behind:
        // product 17's unless product 18 matched. Entitlement 4 is then loaded before
        // deleteEntitlement, so its bundle and revision are still at hand for building the
        // replacement.
        product = entitlement.getProduct();
        entitlement = entitlementDAO.find("4");
        service.deleteEntitlement("4");
        Entitlement newEntitlement = new Entitlement();
        newEntitlement.setProduct(product);
        newEntitlement.setProductBundle(entitlement.getProductBundle());
        newEntitlement.setUpdatedAt(effectiveDate);
        newEntitlement.setCreatedAt(effectiveDate);
        newEntitlement.setUpdatedBy(getRootUser());
        newEntitlement.setCreatedBy(getRootUser());
        newEntitlement.setIncludedUnits(33);
        newEntitlement.setRevision(channelService.getFutureRevision(null));
        // Saved straight through the DAO, bypassing createEntitlement, with 33 units on the future
        // revision. flush pushes the insert to the database before the service reads entitlements
        // again.
        entitlementDAO.save(newEntitlement);
        entitlementDAO.flush();

        productBundle = service.locateProductBundleById("4");
        product = productService.locateProductById("11");
        // Probed two days after the start of entitlement 4's revision. The commons-lang DateUtils
        // is written out in full because the imported DateUtils is the project's own class.
        // Product 11 in bundle 4 must still include 10 units at that date.
        effectiveDate = org.apache.commons.lang.time.DateUtils.addDays(entitlement.getRevision().getStartDate(), 2);
        productBundleRevision = service.getProductBundleRevision(productBundle, effectiveDate, null);
        allLst = productBundleRevision.getEntitlements();
        for (Entitlement addedEntitlement : allLst) {
            if (addedEntitlement.getProduct().equals(product)) {
                entitlement = addedEntitlement;
            }
        }
        Assert.assertEquals(10, entitlement.getIncludedUnits());
    }

    /**
     * Effective entitlement for the owner of tenant 3 at the current date: 83 units of product 6
     * and 25 of product 1. The service returns Doubles, and they are compared with equals.
     */
    @Test
    public void testgetEffectiveEntitlementByProductUser() {
        Tenant testTenant = tenantService.getTenantByParam("id", "3", false);
        User user = testTenant.getOwner();
        Product product = productService.locateProductById("6");
        Double testentitlement = service.getEffectiveEntitlementByProduct(user, product, new Date());
        Assert.assertEquals(new Double(83), testentitlement);

        product = productService.locateProductById("1");
        testentitlement = service.getEffectiveEntitlementByProduct(user, product, new Date());
        Assert.assertEquals(new Double(25), testentitlement);
    }

    /**
     * Saves a new category first, since the product refers to it, then saves the product against
     * service instance 1 through productdao. Each call adds another category named "test".
     */
    private Product createProduct() {
        Product newProd = new Product(null, "UserTEMPLATEGroup", "UserTEMPLATEGroup", "", actorService.getActor());
        Category category = new Category();
        category.setName("test");
        category.setOrder(100);
        categoryDAO.save(category);
        newProd.setCategory(category);
        newProd.setServiceInstance(serviceInstanceDao.find(1L));
        productdao.save(newProd);
        return newProd;
    }

    /**
     * Delegates with true. Callers receive an entitlement that still has to be persisted through
     * service.createEntitlement.
     */
    private Entitlement createEntitlement() {
        return createEntitlement(true);
    }

    /**
     * Builds an entitlement that links a newly saved product to a newly created bundle on the
     * future revision, and returns it without persisting it. Its included units are left at the
     * Entitlement default. Each call still adds one product, one category and one bundle to the
     * database.
     */
    private Entitlement createEntitlement(boolean toSave) {
        Revision futureRevision = channelService.getFutureRevision(null);
        Product product = createProduct();
        ProductBundle bundle = createTestBundle();
        Entitlement e = new Entitlement();
        e.setCreatedBy(getPortalUser());
        e.setCreatedAt(new Date());
        e.setUpdatedAt(new Date());
        e.setUpdatedBy(getPortalUser());
        e.setProductBundle(bundle);
        e.setProduct(product);
        e.setRevision(futureRevision);
        return e;
    }

    /**
     * createTestBundle already persisted the bundle, so getProductBundleById must find it by the
     * generated numeric id and return an equal object.
     */
    @Test
    public void testgetProductBundleById() {
        ProductBundle bundle1 = this.createTestBundle();
        ProductBundle bundle2 = service.getProductBundleById(bundle1.getId());
        Assert.assertEquals(bundle1, bundle2);
    }

    /**
     * The id is passed to the DAO in string form here, while testEditEntitlement passes the id
     * object itself.
     */
    @Test
    public void testlocateEntitlement() {
        Entitlement entitlement1 = this.createEntitlement();
        entitlement1 = service.createEntitlement(entitlement1);
        Entitlement entitlement2 = entitlementDAO.find(entitlement1.getId().toString());
        Assert.assertEquals(entitlement1, entitlement2);
    }

    /**
     * The first saveEntitlement sets 200 units on the new entitlement. The entitlement is then
     * moved onto the revision returned for a fixed millisecond Date and created again before a
     * second update to 100 units. The closing assertions require bundle and product to survive the
     * second update.
     */
    @Test
    public void testsaveEntitlement() {
        Entitlement entitlement = this.createEntitlement();
        entitlement = service.createEntitlement(entitlement);
        entitlement = service.saveEntitlement(entitlement.getId().toString(), 200);
        Assert.assertNotNull(entitlement.getIncludedUnits());
        Assert.assertEquals(entitlement.getIncludedUnits(), 200);

        // The Date is built from a raw millisecond count since the epoch.
        // getRevisionForTheDateGiven is asked for the revision at that instant, with a null second
        // argument.
        Revision revision = channelService.getRevisionForTheDateGiven(new Date(201235), null);
        entitlement.setRevision(revision);
        service.createEntitlement(entitlement);
        Entitlement newEntitlement = service.saveEntitlement(entitlement.getId().toString(), 100);
        Assert.assertEquals(newEntitlement.getIncludedUnits(), 100);
        Assert.assertEquals(newEntitlement.getProductBundle(), entitlement.getProductBundle());
        Assert.assertEquals(newEntitlement.getProduct(), entitlement.getProduct());
    }

    /**
     * Builds an entitlement of 200 units for seeded product 25 and bundle 25 on the future
     * revision. The reference price book's future revision is then dated now before the
     * entitlement is edited to 100 units. The assertions show the edit yields a separate
     * entitlement: the returned one has 100 units while the row under the original id still reads
     * 200.
     */
    @Test
    public void testEditEntitlement() {
        Revision futureRevision = channelService.getFutureRevision(null);
        Product product = productDAO.find(25L);
        ProductBundle bundle = productBundleDAO.find(25L);
        Entitlement e = new Entitlement();
        e.setCreatedBy(getPortalUser());
        e.setCreatedAt(new Date());
        e.setUpdatedAt(new Date());
        e.setUpdatedBy(getPortalUser());
        e.setProductBundle(bundle);
        e.setProduct(product);
        e.setRevision(futureRevision);
        e.setIncludedUnits(200);
        Entitlement entitlement = service.createEntitlement(e);
        productService.setReferencePriceBookFutureRevisionDate(new Date());
        Entitlement newEntitlement = service.saveEntitlement(entitlement.getId().toString(), 100);
        Assert.assertNotSame(entitlement.getId(), newEntitlement.getId());
        Assert.assertEquals(newEntitlement.getIncludedUnits(), 100);
        Assert.assertEquals(newEntitlement.getProductBundle(), entitlement.getProductBundle());
        Assert.assertEquals(newEntitlement.getProduct(), entitlement.getProduct());
        Assert.assertEquals(entitlementDAO.find(entitlement.getId()).getIncludedUnits(), 200);
    }

    @Test
    public void testcreateEntitlement() {
        Entitlement entitlement = this.createEntitlement();
        entitlement = service.createEntitlement(entitlement);
        Assert.assertNotNull(entitlement);
    }

    /**
     * deleteEntitlement must return the deleted entitlement's product. removedBy is read from the
     * instance returned by createEntitlement, so the assertion requires that instance itself to
     * carry the removal.
     */
    @Test
    public void testdeleteEntitlement() {
        Entitlement entitlement = this.createEntitlement();
        entitlement = service.createEntitlement(entitlement);
        Product product = service.deleteEntitlement(entitlement.getId().toString());
        Assert.assertNotNull(product);
        Assert.assertEquals(product, entitlement.getProduct());
        Assert.assertNotNull(entitlement.getRemovedBy());
    }

    /**
     * createTestBundle has already created the bundle once. createBundle is called again on that
     * persisted instance, and the assertions check that creator, updater and sort order are set on
     * it.
     */
    @Test
    public void test_createBundle() {
        ProductBundle bundle = this.createTestBundle();
        service.createBundle(bundle);
        Assert.assertNotNull(bundle);
        Assert.assertNotNull(bundle.getCreatedBy());
        Assert.assertNotNull(bundle.getUpdatedBy());
        Assert.assertNotNull(bundle.getSortOrder());
    }

    @Test
    public void testgetBundlesCount() {
        // Creating a bundle first means a positive count should hold even if the seed data had no
        // bundles.
        this.createTestBundle();
        int count = service.getBundlesCount();
        Assert.assertNotNull(count);
        Assert.assertTrue(count > 0);
    }

    @Test
    public void testgetCatalogProductBundle() {
        // The link between the new catalog and bundle is saved directly through the DAO, and
        // getCatalogProductBundle must return an equal link for that pair.
        ProductBundle bundle = createTestBundle();
        Catalog catalog = this.createCatalog();
        CatalogProductBundle catalogProductBundle1 = new CatalogProductBundle(catalog, bundle, getPortalUser());
        catalogProductBundleDAO.save(catalogProductBundle1);
        CatalogProductBundle catalogProductBundle2 = service.getCatalogProductBundle(catalog, bundle);
        Assert.assertNotNull(catalogProductBundle2);
        Assert.assertEquals(catalogProductBundle2, catalogProductBundle1);
    }

    @Test
    public void testupdateProductBundle() {
        // updateProductBundle called with false must hand back a bundle equal to the one passed
        // in.
        ProductBundle bundle1 = createTestBundle();
        ProductBundle bundle2 = service.updateProductBundle(bundle1, false);
        Assert.assertNotNull(bundle1);
        Assert.assertEquals(bundle1, bundle2);
    }

    @Test
    public void testgetChargeRecurrencyFrequencyByName() {
        ChargeRecurrenceFrequency chargerecurrencefrequency = new ChargeRecurrenceFrequency();
        // The name gets a random suffix from 0 to 999; the lookup by name below must return a
        // frequency equal to the one saved here.
        chargerecurrencefrequency.setName("NAME" + Integer.toString(random.nextInt(1000)));
        chargerecurrencefrequency.setDisplayName("DISPLAY_NAME" + Integer.toString(random.nextInt(1000)));
        // nextInt(15) yields 0 to 14, and % 12 folds 12, 13 and 14 onto 0, 1 and 2. The frequency
        // therefore lies in 0..11, with 0, 1 and 2 twice as likely as the other values; for
        // example, a draw of 13 stores 1 month.
        chargerecurrencefrequency.setFrequencyInMonths((long) (random.nextInt(15) % 12));
        chargerecurrencefrequency.setDescription("DESCRIPTION" + Integer.toString(random.nextInt(1000)));
        chargeRecurrenceFrequencyDAO.save(chargerecurrencefrequency);
        ChargeRecurrenceFrequency chargeRecurrenceFrequency2 = service.getChargeRecurrencyFrequencyByName(chargerecurrencefrequency
                .getName());
        Assert.assertNotNull(chargeRecurrenceFrequency2);
        Assert.assertEquals(chargerecurrencefrequency, chargeRecurrenceFrequency2);
    }

    @Test
    public void testgetChargeRecurrenceFrequencyList() {
        ChargeRecurrenceFrequency chargerecurrencefrequency = new ChargeRecurrenceFrequency();
        chargerecurrencefrequency.setName("NAME" + Integer.toString(random.nextInt(1000)));
        chargerecurrencefrequency.setDisplayName("DISPLAY_NAME" + Integer.toString(random.nextInt(1000)));
        chargerecurrencefrequency.setFrequencyInMonths((long) (random.nextInt(15) % 12));
        chargerecurrencefrequency.setDescription("DESCRIPTION" + Integer.toString(random.nextInt(1000)));
        chargeRecurrenceFrequencyDAO.save(chargerecurrencefrequency);
        // The full list must contain the frequency saved just before, matched by equals.
        List<ChargeRecurrenceFrequency> list = service.getChargeRecurrenceFrequencyList();
        Assert.assertNotNull(list);
        Assert.assertTrue(list.size() > 0);
        Assert.assertTrue(list.contains(chargerecurrencefrequency));
    }

    @Test
    public void testupdateChargeRevision() {
        // A revision of the shared catalog dated now is saved, and updateRevision must return one
        // equal to it.
        Revision chargeRevision1 = new Revision(catalog, new Date(), new Date(), getRootUser());
        revisionDAO.save(chargeRevision1);
        Revision chargeRevision2 = channelService.updateRevision(chargeRevision1);
        Assert.assertNotNull(chargeRevision2);
        Assert.assertEquals(chargeRevision2, chargeRevision1);
    }

    @Test
    public void testlocateProductBundleByCode() {
        ProductBundle bundle1 = createTestBundle();
        ProductBundle bundle2 = service.locateProductBundleByCode(bundle1.getCode());
        Assert.assertNotNull(bundle2);
        Assert.assertEquals(bundle2, bundle1);
    }

    @Test
    //To test for the charge computation: Whether it selects the rateCardCharge price at the RateRevision corresponding to specific date.
    public void testFindProductBundleCharge() {
        // Bundle 5 in USD at the current date: with a null catalog the seeded price is 20, and
        // with catalog 3 it is 200. Catalog 3 thus carries its own price for this bundle's single
        // charge.
        List<RateCardCharge> rateCardCharges = service.findProductBundleCharge(null,
                productBundleDAO.find(5L), currencyValueDAO.findByCurrencyCode("USD"), new Date());
        Assert.assertEquals(1, rateCardCharges.size());
        Assert.assertEquals(20, rateCardCharges.get(0).getPrice().intValue());
        rateCardCharges = service.findProductBundleCharge(catalogDAO.find(3l),
                productBundleDAO.find(5L), currencyValueDAO.findByCurrencyCode("USD"), new Date());
        Assert.assertEquals(1, rateCardCharges.size());
        Assert.assertEquals(200, rateCardCharges.get(0).getPrice().intValue());

        //scenario where a bundle has multiple charges defined at several future revisions
        Calendar calendar = Calendar.getInstance();
        // Calendar.set(year, month, day) changes only those three fields. The hour, minute and
        // second stay those of the moment getInstance ran, so the probe is that day at the current
        // clock time.
        calendar.set(2012, Calendar.MAY, 1);
        Date beforeOverridenDate = calendar.getTime();
        // Bundle 14 has two USD charges, on components 30 and 31. At this earlier day component 30
        // costs 100 and component 31 costs 0. Any other component id in the result would pass
        // without a price check.
        rateCardCharges = service.findProductBundleCharge(null, productBundleDAO.find(14l),
                currencyValueDAO.findByCurrencyCode("USD"), beforeOverridenDate);
        Assert.assertEquals(2, rateCardCharges.size());
        for (RateCardCharge rc : rateCardCharges) {
            if (rc.getRateCardComponent().getId().equals(30l))
                Assert.assertEquals(100, rc.getPrice().intValue());
            if (rc.getRateCardComponent().getId().equals(31l)) {
                Assert.assertEquals(0, rc.getPrice().intValue());
            }

        }
        // Reusing the same Calendar moves only the day. At this later day component 30 has risen
        // to 110 while component 31 stays at 0; the change between the two probes is what is being
        // checked.
        calendar.set(2012, Calendar.MAY, 28);
        Date afterOverridenDate = calendar.getTime();
        rateCardCharges = service.findProductBundleCharge(null, productBundleDAO.find(14l),
                currencyValueDAO.findByCurrencyCode("USD"), afterOverridenDate);
        Assert.assertEquals(2, rateCardCharges.size());
        for (RateCardCharge rc : rateCardCharges) {
            if (rc.getRateCardComponent().getId().equals(30l)) {
                Assert.assertEquals(110, rc.getPrice().intValue());
            }
            if (rc.getRateCardComponent().getId().equals(31l)) {
                Assert.assertEquals(0, rc.getPrice().intValue());
            }
        }

    }

    @Test
    public void testGetCatalogProductBundlePlannedCharges() {
        // Planned charges of bundle 2 in catalog 3, checked per component and currency. Component
        // 12 must be 1000 USD, 200 GBP and 2000 INR; component 13 must be 1500 USD, 2000 GBP and
        // 20000 INR. Charges for any other pair pass without a check, and an empty result asserts
        // nothing.
        List<RateCardCharge> rateCardCharges = service.getCatalogProductBundlePlannedCharges(
                catalogDAO.find(3L), productBundleDAO.find(2L));
        for (RateCardCharge rc : rateCardCharges) {
            if ((rc.getRateCardComponent().getId().equals(12l)) && rc.getCurrencyValue().getCurrencyCode().equals("USD")) {
                Assert.assertEquals(1000, rc.getPrice().intValue());
            }

            if ((rc.getRateCardComponent().getId().equals(12l)) && rc.getCurrencyValue().getCurrencyCode().equals("GBP")) {
                Assert.assertEquals(200, rc.getPrice().intValue());
            }

            if ((rc.getRateCardComponent().getId().equals(12l)) && rc.getCurrencyValue().getCurrencyCode().equals("INR")) {
                Assert.assertEquals(2000, rc.getPrice().intValue());
            }

            if ((rc.getRateCardComponent().getId().equals(13l)) && rc.getCurrencyValue().getCurrencyCode().equals("USD")) {
                Assert.assertEquals(1500, rc.getPrice().intValue());
            }

            if ((rc.getRateCardComponent().getId().equals(13l)) && rc.getCurrencyValue().getCurrencyCode().equals("GBP")) {
                Assert.assertEquals(2000, rc.getPrice().intValue());
            }

            if ((rc.getRateCardComponent().getId().equals(13l)) && rc.getCurrencyValue().getCurrencyCode().equals("INR")) {
                Assert.assertEquals(20000, rc.getPrice().intValue());
            }
        }
    }

    @Test
    public void testGetDefualtPlannedBundleCharges() {
        // Reference price book planned charges of bundle 3 at the current date: exactly two
        // components, 17 and 18, each with one charge for each of six currencies. Looking up keys
        // with components freshly loaded from the DAO relies on those instances matching the map's
        // keys under equals and hashCode.
        Map<RateCardComponent, List<RateCardCharge>> rateCardChargeMap = service.getReferencePriceBookPlannedBundleCharges(
                productBundleDAO.find(3L), new Date());
        Assert.assertEquals(2, rateCardChargeMap.size());
        Assert.assertTrue(rateCardChargeMap.containsKey(rateCardComponentDAO.find(17l)));
        Assert.assertTrue(rateCardChargeMap.containsKey(rateCardComponentDAO.find(18l)));
        Assert.assertEquals(6, rateCardChargeMap.get(rateCardComponentDAO.find(17l)).size());
        Assert.assertEquals(6, rateCardChargeMap.get(rateCardComponentDAO.find(18l)).size());
        List<RateCardCharge> rateCardCharges = rateCardChargeMap.get(rateCardComponentDAO.find(17l));
        // Component 17 is seeded at EUR 11, USD 22, GBP 33, INR 44, JPY 55 and SGD 66. Component
        // 18 below uses the same currencies at 111 to 666.
        for (RateCardCharge rc : rateCardCharges) {
            if (rc.getCurrencyValue().getCurrencyCode().equals("EUR"))
                Assert.assertEquals(11, rc.getPrice().intValue());
            if (rc.getCurrencyValue().getCurrencyCode().equals("GBP"))
                Assert.assertEquals(33, rc.getPrice().intValue());
            if (rc.getCurrencyValue().getCurrencyCode().equals("INR"))
                Assert.assertEquals(44, rc.getPrice().intValue());
            if (rc.getCurrencyValue().getCurrencyCode().equals("JPY"))
                Assert.assertEquals(55, rc.getPrice().intValue());
            if (rc.getCurrencyValue().getCurrencyCode().equals("SGD"))
                Assert.assertEquals(66, rc.getPrice().intValue());
            if (rc.getCurrencyValue().getCurrencyCode().equals("USD"))
                Assert.assertEquals(22, rc.getPrice().intValue());
        }
        rateCardCharges = rateCardChargeMap.get(rateCardComponentDAO.find(18l));
        for (RateCardCharge rc : rateCardCharges) {
            if (rc.getCurrencyValue().getCurrencyCode().equals("EUR"))
                Assert.assertEquals(111, rc.getPrice().intValue());
            if (rc.getCurrencyValue().getCurrencyCode().equals("GBP"))
                Assert.assertEquals(333, rc.getPrice().intValue());
            if (rc.getCurrencyValue().getCurrencyCode().equals("INR"))
                Assert.assertEquals(444, rc.getPrice().intValue());
            if (rc.getCurrencyValue().getCurrencyCode().equals("JPY"))
                Assert.assertEquals(555, rc.getPrice().intValue());
            if (rc.getCurrencyValue().getCurrencyCode().equals("SGD"))
                Assert.assertEquals(666, rc.getPrice().intValue());
            if (rc.getCurrencyValue().getCurrencyCode().equals("USD"))
                Assert.assertEquals(222, rc.getPrice().intValue());
        }
    }

    @Test
    public void testEditPlannedProductBundleCharges() {
        //Set previous Planned and current Planed Rate Card Charges..........
        Map<RateCardComponent, List<RateCardCharge>> currentRateCardChargeMap = service.getReferencePriceBookPlannedBundleCharges(
                productBundleDAO.find(3L), new Date());
        // This copy is shallow. The map is new, but the lists and RateCardCharge objects are the
        // same ones held by currentRateCardChargeMap. The setPrice calls below therefore change
        // the charges seen through both maps, so the "current" and "planned" maps passed to
        // editPlannedProductBundleCharges hold identical prices.
        Map<RateCardComponent, List<RateCardCharge>> newRateCardChargeMap = new HashMap<RateCardComponent, List<RateCardCharge>>(
                currentRateCardChargeMap);
        //Set currency charges for RateCardComponent 17
        List<RateCardCharge> rateCardCharges = newRateCardChargeMap.get(rateCardComponentDAO.find(17l));
        // Only the EUR charge of component 17 and the USD charge of component 18 change. The other
        // ten charges keep their seeded prices.
        for (RateCardCharge rc : rateCardCharges) {
            if (rc.getCurrencyValue().getCurrencyCode().equals("EUR"))
                rc.setPrice(new BigDecimal(1));
        }

        //Set currency charges for RateCardComponent 18
        rateCardCharges = newRateCardChargeMap.get(rateCardComponentDAO.find(18l));
        for (RateCardCharge rc : rateCardCharges) {
            if (rc.getCurrencyValue().getCurrencyCode().equals("USD"))
                rc.setPrice(new BigDecimal(100));
        }
        Calendar calendar = Calendar.getInstance();
        calendar.set(2012, Calendar.MAY, 2);
        //Add Planned Rate Card Charges for product Bundles with rate card charge.......................................
        Map<ProductBundle, Map<RateCardComponent, List<RateCardCharge>>> currentBundleChargesMap = new HashMap<ProductBundle, Map<RateCardComponent, List<RateCardCharge>>>();
        Map<ProductBundle, Map<RateCardComponent, List<RateCardCharge>>> plannedBundleChargesMap = new HashMap<ProductBundle, Map<RateCardComponent, List<RateCardCharge>>>();
        currentBundleChargesMap.put(productBundleDAO.find(3L), currentRateCardChargeMap);
        plannedBundleChargesMap.put(productBundleDAO.find(3L), newRateCardChargeMap);
        // Both outer maps key the same bundle 3, loaded twice through the DAO, and the third
        // argument is null.
        service.editPlannedProductBundleCharges(currentBundleChargesMap, plannedBundleChargesMap, null);
        //Verify for each of the Rate Card Component and Currency Choice
        calendar.set(2012, Calendar.MAY, 1);
        // The probe date comes from the second calendar setting, at the current clock time. The
        // planned charges at that date must show EUR 1 for component 17 and USD 100 for component
        // 18.
        Date betweenPlannedDate = calendar.getTime();
        newRateCardChargeMap = service.getReferencePriceBookPlannedBundleCharges(productBundleDAO.find(3L),
                betweenPlannedDate);
        rateCardCharges = newRateCardChargeMap.get(rateCardComponentDAO.find(17L));
        for (RateCardCharge rc : rateCardCharges) {
            if (rc.getCurrencyValue().getCurrencyCode().equals("EUR"))
                Assert.assertEquals(1, rc.getPrice().intValue());
        }
        rateCardCharges = newRateCardChargeMap.get(rateCardComponentDAO.find(18l));
        for (RateCardCharge rc : rateCardCharges) {
            if (rc.getCurrencyValue().getCurrencyCode().equals("USD"))
                Assert.assertEquals(100, rc.getPrice().intValue());
        }
    }

    /**
     * Unlike testEditPlannedProductBundleCharges, the planned maps here get brand-new
     * RateCardCharge objects. Editing a planned price therefore leaves the current map's charges
     * untouched, and the service receives two different price sets.
     */
    @Test
    public void testPlanProductBundleCharges() {
        // Current charges of bundles 3 and 4 are read at a fixed calendar day, at the current time
        // of day. The current revision returned for a null argument is the one given to every
        // copied charge.
        Calendar calendar = Calendar.getInstance();
        calendar.set(2012, Calendar.APRIL, 30);
        Date currentDate = calendar.getTime();
        Revision revision = channelService.getCurrentRevision(null);
        //Set current Rate Card Charges for both product Bundles
        Map<RateCardComponent, List<RateCardCharge>> currentRateCardChargeMapForProductBundle3 = service.getReferencePriceBookPlannedBundleCharges(
                productBundleDAO.find(3L), currentDate);
        Map<RateCardComponent, List<RateCardCharge>> currentRateCardChargeMapForProductBundle4 = service.getReferencePriceBookPlannedBundleCharges(
                productBundleDAO.find(4L), currentDate);
        // These copies start out sharing the current lists, but the loops below replace every
        // entry with a list of new charges. After the loops, no list is shared between current and
        // planned maps.
        Map<RateCardComponent, List<RateCardCharge>> futureRateCardChargeMapForProductBundle3 = new HashMap<RateCardComponent, List<RateCardCharge>>(
                currentRateCardChargeMapForProductBundle3);
        Map<RateCardComponent, List<RateCardCharge>> futureRateCardChargeMapForProductBundle4 = new HashMap<RateCardComponent, List<RateCardCharge>>(
                currentRateCardChargeMapForProductBundle4);

        //Set previous Planned and current Planed Rate Card Charges..........
        for (Map.Entry<RateCardComponent, List<RateCardCharge>> entry : currentRateCardChargeMapForProductBundle3.entrySet()) {
            List<RateCardCharge> rcs = new ArrayList<RateCardCharge>();
            RateCardComponent rcc = entry.getKey();
            List<RateCardCharge> rcs2 = currentRateCardChargeMapForProductBundle3.get(rcc);
            for (RateCardCharge rc : rcs2) {
                // Each copy keeps component, currency, catalog, price and users, but takes the
                // description "discription" and the current revision. A bundle-3 component with
                // six currencies thus gets six new charges.
                rcs.add(new RateCardCharge(rc.getRateCardComponent(), rc.getCurrencyValue(), rc.getCatalog(), rc.getPrice(),
                        "discription", rc.getCreatedBy(), rc.getUpdatedBy(), revision));
            }
            futureRateCardChargeMapForProductBundle3.put(rcc, rcs);
        }
        for (Map.Entry<RateCardComponent, List<RateCardCharge>> entry : currentRateCardChargeMapForProductBundle4.entrySet()) {
            List<RateCardCharge> rcs = new ArrayList<RateCardCharge>();
            RateCardComponent rcc = entry.getKey();
            List<RateCardCharge> rcs2 = currentRateCardChargeMapForProductBundle4.get(rcc);
            for (RateCardCharge rc : rcs2) {
                rcs.add(new RateCardCharge(rc.getRateCardComponent(), rc.getCurrencyValue(), rc.getCatalog(), rc.getPrice(),
                        "discription", rc.getCreatedBy(), rc.getUpdatedBy(), revision));
            }
            futureRateCardChargeMapForProductBundle4.put(rcc, rcs);
        }
        //Verify Product Bundle3 Rate Card Charges
        List<RateCardCharge> rateCardCharges = new ArrayList<RateCardCharge>();
        // Before planning, bundle 3 is seeded at EUR 11 on component 17 and EUR 111 on component
        // 18, and bundle 4 at EUR 111 on component 14.
        rateCardCharges = currentRateCardChargeMapForProductBundle3.get(rateCardComponentDAO.find(17l));
        for (RateCardCharge rc : rateCardCharges) {
            if (rc.getCurrencyValue().getCurrencyCode().equals("EUR"))
                Assert.assertEquals(11, rc.getPrice().intValue());
        }
        //2
        rateCardCharges = currentRateCardChargeMapForProductBundle3.get(rateCardComponentDAO.find(18l));
        for (RateCardCharge rc : rateCardCharges) {
            if (rc.getCurrencyValue().getCurrencyCode().equals("EUR"))
                Assert.assertEquals(111, rc.getPrice().intValue());
        }
        //Verify Product Bundle4 Rate Card Charges
        //1
        rateCardCharges = currentRateCardChargeMapForProductBundle4.get(rateCardComponentDAO.find(14l));
        for (RateCardCharge rc : rateCardCharges) {
            if (rc.getCurrencyValue().getCurrencyCode().equals("EUR"))
                Assert.assertEquals(111, rc.getPrice().intValue());
        }

        //Set planned currency charges
        //Product Bundle3 Rate Card Charges
        //1
        rateCardCharges = futureRateCardChargeMapForProductBundle3.get(rateCardComponentDAO.find(17l));
        // Planned EUR prices become 1 and 2 for bundle 3's components 17 and 18, and 3 for bundle
        // 4's component 14. The other currencies keep their copied prices.
        for (RateCardCharge rc : rateCardCharges) {
            if (rc.getCurrencyValue().getCurrencyCode().equals("EUR"))
                rc.setPrice(new BigDecimal(1));
        }
        //2
        rateCardCharges = futureRateCardChargeMapForProductBundle3.get(rateCardComponentDAO.find(18l));
        for (RateCardCharge rc : rateCardCharges) {
            if (rc.getCurrencyValue().getCurrencyCode().equals("EUR"))
                rc.setPrice(new BigDecimal(2));
        }
        //Product Bundle4 Rate Card Charges
        //1
        rateCardCharges = futureRateCardChargeMapForProductBundle4.get(rateCardComponentDAO.find(14l));
        for (RateCardCharge rc : rateCardCharges) {
            if (rc.getCurrencyValue().getCurrencyCode().equals("EUR"))
                rc.setPrice(new BigDecimal(3));
        }

        Map<ProductBundle, Map<RateCardComponent, List<RateCardCharge>>> currentBundleChargesMap = new HashMap<ProductBundle, Map<RateCardComponent, List<RateCardCharge>>>();
        Map<ProductBundle, Map<RateCardComponent, List<RateCardCharge>>> plannedBundleChargesMap = new HashMap<ProductBundle, Map<RateCardComponent, List<RateCardCharge>>>();
        currentBundleChargesMap.put(productBundleDAO.find(3L), currentRateCardChargeMapForProductBundle3);
        currentBundleChargesMap.put(productBundleDAO.find(4L), currentRateCardChargeMapForProductBundle4);
        plannedBundleChargesMap.put(productBundleDAO.find(3L), futureRateCardChargeMapForProductBundle3);
        plannedBundleChargesMap.put(productBundleDAO.find(4L), futureRateCardChargeMapForProductBundle4);
        // Planned for one day after now. The reference price book's future revision is dated to
        // that same instant before planProductBundleCharges runs. The reads below use both dates:
        // now must still show 11, 111 and 111, and the planned date must show 1, 2 and 3.
        Date plannedDate = DateUtils.addOneDay(new Date());
        productService.setReferencePriceBookFutureRevisionDate(plannedDate);
        service.planProductBundleCharges(currentBundleChargesMap, plannedBundleChargesMap, plannedDate);
        //Verify for each of the Rate Card Component and Currency Choice

        //Verify for the current date
        //Product Bundle3 Rate Card Charges
        //1
        currentRateCardChargeMapForProductBundle3 = service.getReferencePriceBookBundleCharges(
                productBundleDAO.find(3L), new Date());
        currentRateCardChargeMapForProductBundle4 = service.getReferencePriceBookBundleCharges(
                productBundleDAO.find(4L), new Date());
        rateCardCharges = currentRateCardChargeMapForProductBundle3.get(rateCardComponentDAO.find(17l));
        for (RateCardCharge rc : rateCardCharges) {
            if (rc.getCurrencyValue().getCurrencyCode().equals("EUR"))
                Assert.assertEquals(11, rc.getPrice().intValue());
        }
        //2
        rateCardCharges = currentRateCardChargeMapForProductBundle3.get(rateCardComponentDAO.find(18l));
        for (RateCardCharge rc : rateCardCharges) {
            if (rc.getCurrencyValue().getCurrencyCode().equals("EUR"))
                Assert.assertEquals(111, rc.getPrice().intValue());
        }
        //Verify Product Bundle4 Rate Card Charges
        rateCardCharges = currentRateCardChargeMapForProductBundle4.get(rateCardComponentDAO.find(14l));
        for (RateCardCharge rc : rateCardCharges) {
            if (rc.getCurrencyValue().getCurrencyCode().equals("EUR"))
                Assert.assertEquals(111, rc.getPrice().intValue());
        }

        //Verify for the planned date
        //Product Bundle3 Rate Card Charges
        futureRateCardChargeMapForProductBundle3 = service.getReferencePriceBookPlannedBundleCharges(
                productBundleDAO.find(3L), plannedDate);
        futureRateCardChargeMapForProductBundle4 = service.getReferencePriceBookPlannedBundleCharges(
                productBundleDAO.find(4L), plannedDate);
        //1
        rateCardCharges = futureRateCardChargeMapForProductBundle3.get(rateCardComponentDAO.find(17l));
        for (RateCardCharge rc : rateCardCharges) {
            if (rc.getCurrencyValue().getCurrencyCode().equals("EUR"))
                Assert.assertEquals(1, rc.getPrice().intValue());
        }
        //2
        rateCardCharges = futureRateCardChargeMapForProductBundle3.get(rateCardComponentDAO.find(18l));
        for (RateCardCharge rc : rateCardCharges) {
            if (rc.getCurrencyValue().getCurrencyCode().equals("EUR"))
                Assert.assertEquals(2, rc.getPrice().intValue());
        }
        //Verify Product Bundle4 Rate Card Charges
        rateCardCharges = futureRateCardChargeMapForProductBundle4.get(rateCardComponentDAO.find(14l));
        for (RateCardCharge rc : rateCardCharges) {
            if (rc.getCurrencyValue().getCurrencyCode().equals("EUR"))
                Assert.assertEquals(3, rc.getPrice().intValue());
        }

    }

    @Test
    //Test for adding a new charge to product bundle 2.
    public void testAddBundleRateCardComponentsCharge() {
        // Adds a 300 USD charge on component 12 of bundle 2 for catalog 2, attributed to user 2,
        // on the current revision. It then reads bundle 2's charges for catalogs 2 and 3 on two
        // calendar days, each at the current time of day.
        Map<RateCardComponent, List<RateCardCharge>> rateCardcomponentChargesMap = new HashMap<RateCardComponent, List<RateCardCharge>>();
        List<RateCardCharge> rateCardCharges = new ArrayList<RateCardCharge>();
        Calendar calendar = Calendar.getInstance();
        calendar.set(2012, Calendar.APRIL, 29);
        Date nonOveridenDate = calendar.getTime();
        Revision revision = channelService.getCurrentRevision(null);
        rateCardCharges.add(new RateCardCharge(rateCardComponentDAO.find(12l),
                currencyValueDAO.findByCurrencyCode("USD"), catalogDAO.find(2l), new BigDecimal(300), "test",
                userDAO.find(2l), userDAO.find(2l), revision));
        rateCardcomponentChargesMap.put(rateCardComponentDAO.find(12l), rateCardCharges);
        service.addBundleRateCardComponentsCharge(productBundleDAO.find(2l), rateCardcomponentChargesMap);

        // In catalog 2 at the earlier day, exactly two USD charges must come back: 2000 for
        // component 12 and 200 for component 13.
        rateCardCharges = service.findProductBundleCharge(catalogDAO.find(2l),
                productBundleDAO.find(2L), currencyValueDAO.findByCurrencyCode("USD"), nonOveridenDate);
        Assert.assertEquals(2, rateCardCharges.size());
        for (RateCardCharge rc : rateCardCharges) {
            // getId() returns a Long here. Comparing it with a long or int literal through ==
            // unboxes it, so the check is numeric rather than by reference.
            if (rc.getRateCardComponent().getId() == 12l)
                Assert.assertEquals(2000, rc.getPrice().intValue());
            if (rc.getRateCardComponent().getId() == 13)
                Assert.assertEquals(200, rc.getPrice().intValue());
        }
        calendar.set(2012, Calendar.APRIL, 30);
        Date overriddenDate = calendar.getTime();

        // In catalog 3 at the later day, GBP gives 200 and 2000 and USD gives 1000 and 1500 for
        // components 12 and 13. These are the same values
        // testGetCatalogProductBundlePlannedCharges expects for this bundle in catalog 3.
        rateCardCharges = service.findProductBundleCharge(catalogDAO.find(3l),
                productBundleDAO.find(2L), currencyValueDAO.findByCurrencyCode("GBP"), overriddenDate);
        Assert.assertEquals(2, rateCardCharges.size());
        for (RateCardCharge rc : rateCardCharges) {
            if (rc.getRateCardComponent().getId() == 12l) {
                Assert.assertEquals(200, rc.getPrice().intValue());
            }
            if (rc.getRateCardComponent().getId() == 13)
                Assert.assertEquals(2000, rc.getPrice().intValue());
        }
        rateCardCharges = service.findProductBundleCharge(catalogDAO.find(3l),
                productBundleDAO.find(2L), currencyValueDAO.findByCurrencyCode("USD"), overriddenDate);
        Assert.assertEquals(2, rateCardCharges.size());
        for (RateCardCharge rc : rateCardCharges) {
            if (rc.getRateCardComponent().getId() == 12l)
                Assert.assertEquals(1000, rc.getPrice().intValue());
            if (rc.getRateCardComponent().getId() == 13)
                Assert.assertEquals(1500, rc.getPrice().intValue());
        }
    }

    @Test
    //Scenario Test: To Retrieve Product Bundle rateCardCharges of a catalog before and after the overridden date
    public void testGetProductBundleCatalogOverRiddenChargesByRCC() {
        // Catalog 4's charges for bundle 2, grouped by component, are read one calendar day apart.
        // At the later day every checked price is ten times the earlier one: for example, JPY on
        // component 12 goes from 400 to 4000, and SGD on component 13 from 700 to 7000.
        Map<RateCardComponent, List<RateCardCharge>> rateCardComponentChargeMap;
        Calendar calendar = Calendar.getInstance();
        calendar.set(2012, Calendar.APRIL, 30);
        Date beforeOverRiddenDate = calendar.getTime();
        //Get the rate card charges at a date prior to the Overridden date
        rateCardComponentChargeMap = service.getProductBundleChargesForTheCatalogAndDateGiven(
                catalogDAO.find(4l), productBundleDAO.find(2L), beforeOverRiddenDate);

        // Only components 12 and 13, and only JPY and SGD, are checked; other entries pass without
        // assertions.
        for (Map.Entry<RateCardComponent, List<RateCardCharge>> entry : rateCardComponentChargeMap.entrySet()) {
            List<RateCardCharge> rateCardCharges = new ArrayList<RateCardCharge>();
            if (entry.getKey().getId() == 12l) {
                rateCardCharges = entry.getValue();
                for (RateCardCharge rc : rateCardCharges) {
                    if (rc.getCurrencyValue().getCurrencyCode().equals("JPY"))
                        Assert.assertEquals(400, rc.getPrice().intValue());
                    if (rc.getCurrencyValue().getCurrencyCode().equals("SGD"))
                        Assert.assertEquals(600, rc.getPrice().intValue());
                }
            }
            if (entry.getKey().getId() == 13l) {
                rateCardCharges = entry.getValue();
                for (RateCardCharge rc : rateCardCharges) {
                    if (rc.getCurrencyValue().getCurrencyCode().equals("JPY"))
                        Assert.assertEquals(500, rc.getPrice().intValue());
                    if (rc.getCurrencyValue().getCurrencyCode().equals("SGD"))
                        Assert.assertEquals(700, rc.getPrice().intValue());
                }
            }
        }
        //Get the rate card charges at a date after the Overridden date
        calendar.set(2012, Calendar.MAY, 2);
        Date afterOverRiddenDate = calendar.getTime();
        rateCardComponentChargeMap = service.getProductBundleChargesForTheCatalogAndDateGiven(
                catalogDAO.find(4l), productBundleDAO.find(2L), afterOverRiddenDate);
        for (Map.Entry<RateCardComponent, List<RateCardCharge>> entry : rateCardComponentChargeMap.entrySet()) {
            List<RateCardCharge> rateCardCharges = new ArrayList<RateCardCharge>();
            if (entry.getKey().getId() == 12l) {
                rateCardCharges = entry.getValue();
                for (RateCardCharge rc : rateCardCharges) {
                    if (rc.getCurrencyValue().getCurrencyCode().equals("JPY"))
                        Assert.assertEquals(4000, rc.getPrice().intValue());
                    if (rc.getCurrencyValue().getCurrencyCode().equals("SGD"))
                        Assert.assertEquals(6000, rc.getPrice().intValue());
                }
            }
            if (entry.getKey().getId() == 13l) {
                rateCardCharges = entry.getValue();
                for (RateCardCharge rc : rateCardCharges) {
                    if (rc.getCurrencyValue().getCurrencyCode().equals("JPY"))
                        Assert.assertEquals(5000, rc.getPrice().intValue());
                    if (rc.getCurrencyValue().getCurrencyCode().equals("SGD"))
                        Assert.assertEquals(7000, rc.getPrice().intValue());
                }
            }
        }
    }

    @Test
    public void testGetProductBundleCharges() {
        // Same lookup as the catalog-3 half of testFindProductBundleCharge: exactly one USD charge
        // for bundle 5, priced 200.
        List<RateCardCharge> rateCardCharges = service.findProductBundleCharge(catalogDAO.find(3l),
                productBundleDAO.find(5L), currencyValueDAO.findByCurrencyCode("USD"), new Date());
        //Check for the number of the rateCardCharges
        Assert.assertEquals(1, rateCardCharges.size());
        Assert.assertEquals(200, rateCardCharges.get(0).getPrice().intValue());
    }

    @Test
    public void testGetEffectiveEntitlementByProductForUser() {
        // intValue truncates, so any non-negative entitlement below 1 satisfies this check.
        Product product = productService.locateProductById("1");
        User user1 = userService.get("13c1d293-9dbc-4408-abd6-2190e72de087");
        Double proratedEnt1 = service.getEffectiveEntitlementByProduct(user1, product, new Date());
        Assert.assertEquals(0, proratedEnt1.intValue());

        User user2 = userService.get("633a56d4-aeeb-49d4-a97c-c13bdb596dd5");

        // Only year, month and day are changed, so the probe instant keeps the current time of
        // day.
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.YEAR, 2012);
        cal.set(Calendar.MONTH, Calendar.DECEMBER);
        cal.set(Calendar.DAY_OF_MONTH, 15);//December 15, 2012

        Product product2 = productService.locateProductById("17");
        Double proratedEnt2 = service.getEffectiveEntitlementByProduct(user2, product2, cal.getTime());
        // The expected literal is autoboxed and compared through assertEquals(Object, Object). The
        // Double must therefore match exactly, with no tolerance, down to the last digit of the
        // fractional value the service computes.
        Assert.assertEquals(361.58333333333337, proratedEnt2);

        Product product3 = productService.locateProductById("41002");
        Double proratedEnt3 = service.getEffectiveEntitlementByProduct(user2, product3, cal.getTime());
        // The same exact Double comparison applies to this whole-number value for product 41002.
        Assert.assertEquals(368.00, proratedEnt3);

    }

    @Test
    public void testGetEffectiveEntitlementByProductForUserInSharedModel() {
        // intValue truncation means any value from 50 up to just below 51 passes.
        Product product = productService.locateProductById("6");
        User user1 = userService.get("13c1d293-9dbc-4408-abd6-2190e72de089");
        Double proratedEnt1 = service.getEffectiveEntitlementByProduct(user1, product, new Date());
        Assert.assertEquals(50, proratedEnt1.intValue());
    }

    /**
     * Linear search by bundle equality. The labelled break stops at the first match, and an empty
     * list yields false.
     */
    private boolean isProductBundlePresent(List<ProductBundleRevision> pbList, ProductBundle productBundle) {
        boolean present = false;
        presentblock: for (ProductBundleRevision productBundleRevision : pbList) {
            if (productBundleRevision.getProductBundle().equals(productBundle)) {
                present = true;
                break presentblock;
            }
        }

        return present;
    }

    private void updateProvisioningConstraints(ProductBundle bundle, List<ProvisioningConstraint> constraints) {
        for (ProvisioningConstraint pc : constraints) {
            // The id "-1" makes the service add a new constraint, whereas a real id updates that
            // constraint in place (compare testUpdateProvisioningConstraints). The component name
            // is passed a second time as the display name.
            service.updateProvisioningConstraints(bundle, "-1", pc.getAssociation(), pc.getComponentName(), pc.getValue(),
                    pc.getComponentName());
        }
    }

    /**
     * Creates four bundles in the user's source channel. One has no constraints; one includes SO
     * Tiny, Template DOS and zone ADVANCE; one includes SO Medium, Template CENT-OS and zone
     * ADVANCE; one excludes SO Tiny and Template DOS while including zone ADVANCE. Three
     * discriminator requests then check which bundles are offered.
     */
    @Test
    public void testGetProductBundleRevisionsAndProvisioningConstrainsts() {

        User user = userService.get("2ee0d598-00c8-4e12-b307-1cab5305e867");

        ServiceInstance serviceInstance = serviceInstanceDao.find(1L);

        List<ProductBundle> lstExpectedBundle = new ArrayList<ProductBundle>();
        ProductBundle bundle = createTestBundle();
        // Each bundle is published after its constraints are added, so the constraints already
        // exist when the bundle is attached to the channel.
        publishToChannel(bundle, user.getTenant().getSourceChannel());

        ProductBundle tinyDOSBundle = createTestBundle();
        ProvisioningConstraint pcSO = new ProvisioningConstraint("SO", ProvisioningConstraint.AssociationType.INCLUDES,
                "Tiny", tinyDOSBundle);
        ProvisioningConstraint pcTemplate = new ProvisioningConstraint("Template",
                ProvisioningConstraint.AssociationType.INCLUDES, "DOS", tinyDOSBundle);
        ProvisioningConstraint pcZone = new ProvisioningConstraint("zone",
                ProvisioningConstraint.AssociationType.INCLUDES, "ADVANCE", tinyDOSBundle);
        List<ProvisioningConstraint> lstPC = new ArrayList<ProvisioningConstraint>();
        lstPC.add(pcSO);
        lstPC.add(pcTemplate);
        lstPC.add(pcZone);
        updateProvisioningConstraints(tinyDOSBundle, lstPC);
        publishToChannel(tinyDOSBundle, user.getTenant().getSourceChannel());

        ProductBundle mediumCentOSBundle = createTestBundle();
        ProvisioningConstraint pc1SO = new ProvisioningConstraint("SO", ProvisioningConstraint.AssociationType.INCLUDES,
                "Medium", mediumCentOSBundle);
        ProvisioningConstraint pc1Template = new ProvisioningConstraint("Template",
                ProvisioningConstraint.AssociationType.INCLUDES, "CENT-OS", mediumCentOSBundle);
        ProvisioningConstraint pc1Zone = new ProvisioningConstraint("zone",
                ProvisioningConstraint.AssociationType.INCLUDES, "ADVANCE", mediumCentOSBundle);
        lstPC.clear();
        lstPC.add(pc1SO);
        lstPC.add(pc1Template);
        lstPC.add(pc1Zone);
        updateProvisioningConstraints(mediumCentOSBundle, lstPC);
        publishToChannel(mediumCentOSBundle, user.getTenant().getSourceChannel());

        ProductBundle excludeBundle = createTestBundle();
        ProvisioningConstraint pc2SO = new ProvisioningConstraint("SO", ProvisioningConstraint.AssociationType.EXCLUDES,
                "Tiny", excludeBundle);
        ProvisioningConstraint pc2Template = new ProvisioningConstraint("Template",
                ProvisioningConstraint.AssociationType.EXCLUDES, "DOS", excludeBundle);
        ProvisioningConstraint pc2Zone = new ProvisioningConstraint("zone",
                ProvisioningConstraint.AssociationType.INCLUDES, "ADVANCE", excludeBundle);
        lstPC.clear();
        lstPC.add(pc2SO);
        lstPC.add(pc2Template);
        lstPC.add(pc2Zone);
        updateProvisioningConstraints(excludeBundle, lstPC);
        publishToChannel(excludeBundle, user.getTenant().getSourceChannel());

        // Resource type 1 and service instance 1 are the ones createTestBundle gives every new
        // bundle, so the four bundles fall within these requests.
        ServiceResourceType serviceResourceType = serviceResourceTypeDAO.find(1L);

        Map<String, Set<String>> serviceDiscriminatorMap = new HashMap<String, Set<String>>();

        serviceDiscriminatorMap.clear();
        // The first request asks for SO Tiny or Medium, Template DOS or CENT-OS, and zone ADVANCE.
        // The exclude bundle is left off the expected list because it excludes Tiny and DOS, both
        // of which are requested.
        serviceDiscriminatorMap.put("SO", makeSet("Tiny", "Medium"));
        serviceDiscriminatorMap.put("Template", makeSet("DOS", "CENT-OS"));
        serviceDiscriminatorMap.put("zone", makeSet("ADVANCE"));
        lstExpectedBundle.add(bundle);
        lstExpectedBundle.add(mediumCentOSBundle);
        lstExpectedBundle.add(tinyDOSBundle);

        List<ProductBundleRevision> pbRevisions = service.getProductBundleRevisions(serviceInstance, serviceResourceType,
                serviceDiscriminatorMap, null, user, null);
        Assert.assertNotNull(pbRevisions);
        testProductBundleRevision(pbRevisions, serviceDiscriminatorMap, lstExpectedBundle);

        serviceDiscriminatorMap.clear();
        pbRevisions.clear();
        lstExpectedBundle.clear();

        // A request for Tiny, DOS and ADVANCE only leaves the unconstrained bundle and the
        // Tiny/DOS bundle. The Medium bundle's included values are not requested, and the exclude
        // bundle rejects Tiny and DOS.
        serviceDiscriminatorMap.put("SO", makeSet("Tiny"));
        serviceDiscriminatorMap.put("Template", makeSet("DOS"));
        serviceDiscriminatorMap.put("zone", makeSet("ADVANCE"));
        lstExpectedBundle.add(bundle);
        lstExpectedBundle.add(tinyDOSBundle);

        pbRevisions = service.getProductBundleRevisions(serviceInstance, serviceResourceType, serviceDiscriminatorMap, null,
                user, null);
        Assert.assertNotNull(pbRevisions);
        testProductBundleRevision(pbRevisions, serviceDiscriminatorMap, lstExpectedBundle);

        serviceDiscriminatorMap.clear();
        pbRevisions.clear();
        lstExpectedBundle.clear();

        // With Medium, CENT-OS and ADVANCE, the exclude bundle qualifies because neither Tiny nor
        // DOS is requested. It is expected alongside the Medium bundle and the unconstrained one.
        serviceDiscriminatorMap.put("SO", makeSet("Medium"));
        serviceDiscriminatorMap.put("Template", makeSet("CENT-OS"));
        serviceDiscriminatorMap.put("zone", makeSet("ADVANCE"));
        lstExpectedBundle.add(excludeBundle);
        lstExpectedBundle.add(mediumCentOSBundle);
        lstExpectedBundle.add(bundle);

        pbRevisions = service.getProductBundleRevisions(serviceInstance, serviceResourceType, serviceDiscriminatorMap, null,
                user, null);
        Assert.assertNotNull(pbRevisions);
        testProductBundleRevision(pbRevisions, serviceDiscriminatorMap, lstExpectedBundle);

    }

    /**
     * Every returned revision must be on the expected list, and each of its constraints must agree
     * with the request. It does not require every expected bundle to appear, while any returned
     * bundle not on the list fails.
     */
    private void testProductBundleRevision(List<ProductBundleRevision> pbRevisions,
            Map<String, Set<String>> serviceDiscriminatorMap, List<ProductBundle> lstExpectedBundle) {
        for (ProductBundleRevision pbr : pbRevisions) {
            Assert.assertTrue(lstExpectedBundle.contains((pbr.getProductBundle())));
            for (ProvisioningConstraint pc : pbr.getProvisioningConstraints()) {
                // && binds tighter than ||, so a constraint passes when it INCLUDES a requested
                // value or EXCLUDES an unrequested one. For a request of SO {Tiny}, an INCLUDES
                // Tiny constraint passes and an EXCLUDES Tiny one fails. Every constraint's
                // component name must be a key of the map, since get would otherwise return null
                // and contains would throw.
                Assert.assertTrue(serviceDiscriminatorMap.get(pc.getComponentName()).contains(pc.getValue())
                        && ProvisioningConstraint.AssociationType.INCLUDES.equals(pc.getAssociation())
                        || !serviceDiscriminatorMap.get(pc.getComponentName()).contains(pc.getValue())
                        && ProvisioningConstraint.AssociationType.EXCLUDES.equals(pc.getAssociation()));
            }
        }
    }

    //Verify that removed product bundles are filtered out from the output of getProductBundleRevisions 
    @Test
    public void testGetProductBundleRevisionsWithRemovedBundle() {
        // Bundle 300 is removed, and the request then asks only for SO 10. The removed bundle is
        // still retrievable by id for the comparison, and it must not be among the returned
        // revisions.
        service.removeProductBundleById("300");
        User user = userService.get("2ee0d598-00c8-4e12-b307-1cab5305e867");
        ServiceInstance serviceInstance = serviceInstanceDao.find(1L);
        ServiceResourceType serviceResourceType = serviceResourceTypeDAO.find(1L);
        Map<String, Set<String>> serviceDiscriminatorMap = new HashMap<String, Set<String>>();
        serviceDiscriminatorMap.clear();
        serviceDiscriminatorMap.put("SO", makeSet("10"));

        List<ProductBundleRevision> pbRevisions = service.getProductBundleRevisions(serviceInstance, serviceResourceType,
                serviceDiscriminatorMap, null, user, null);
        Assert.assertNotNull("product bundle revision list cannot be null", pbRevisions);

        ProductBundle productBundle = service.getProductBundleById(300);
        Assert.assertFalse(this.isProductBundlePresent(pbRevisions, productBundle));
    }

    //Verify that unpublished product bundles are filtered out from the output of getProductBundleRevisions 
    @Test
    public void testGetProductBundleRevisionsWithUnpublishedBundle() {
        // Publish is switched off and saved straight through the DAO, bypassing
        // updateProductBundle. The SO 10 request must then leave bundle 300 out.
        ProductBundle productBundle = service.getProductBundleById(300);
        productBundle.setPublish(false);
        productBundleDAO.save(productBundle);
        User user = userService.get("2ee0d598-00c8-4e12-b307-1cab5305e867");
        ServiceInstance serviceInstance = serviceInstanceDao.find(1L);
        ServiceResourceType serviceResourceType = serviceResourceTypeDAO.find(1L);
        Map<String, Set<String>> serviceDiscriminatorMap = new HashMap<String, Set<String>>();
        serviceDiscriminatorMap.clear();
        serviceDiscriminatorMap.put("SO", makeSet("10"));

        List<ProductBundleRevision> pbRevisions = service.getProductBundleRevisions(serviceInstance, serviceResourceType,
                serviceDiscriminatorMap, null, user, null);
        Assert.assertNotNull("product bundle revision list cannot be null", pbRevisions);

        productBundle = service.getProductBundleById(300);
        Assert.assertFalse(this.isProductBundlePresent(pbRevisions, productBundle));
    }

    //Verify that product bundles which are not attached to users catalog will be filtered out from the output of getProductBundleRevisions 
    @Test
    public void testGetProductBundleRevisionsWithUnattachedBundle() {

        // No change is made to bundle 400 here; the same SO 10 request must simply not return it
        // for this user.
        User user = userService.get("2ee0d598-00c8-4e12-b307-1cab5305e867");
        ServiceInstance serviceInstance = serviceInstanceDao.find(1L);
        ServiceResourceType serviceResourceType = serviceResourceTypeDAO.find(1L);
        Map<String, Set<String>> serviceDiscriminatorMap = new HashMap<String, Set<String>>();
        serviceDiscriminatorMap.clear();
        serviceDiscriminatorMap.put("SO", makeSet("10"));

        List<ProductBundleRevision> pbRevisions = service.getProductBundleRevisions(serviceInstance, serviceResourceType,
                serviceDiscriminatorMap, null, user, null);
        Assert.assertNotNull("product bundle revision list cannot be null", pbRevisions);
        ProductBundle productBundle = service.getProductBundleById(400);
        Assert.assertFalse(this.isProductBundlePresent(pbRevisions, productBundle));
    }

    @Test
    public void testGetProductBundleRevisionsWithProvisioningConstraintsWhereRevisionHasBeenChanged() {
        // Bundle 2 starts with one seeded constraint, and adding three gives 4 on the revision
        // read with a null date.
        ProductBundle bundle = service.getProductBundleById(2);
        ProvisioningConstraint pcSO = new ProvisioningConstraint("SO", ProvisioningConstraint.AssociationType.INCLUDES,
                "Tiny", bundle);
        ProvisioningConstraint pcTemplate = new ProvisioningConstraint("Template",
                ProvisioningConstraint.AssociationType.INCLUDES, "DOS", bundle);
        ProvisioningConstraint pcZone = new ProvisioningConstraint("zone",
                ProvisioningConstraint.AssociationType.INCLUDES, "ADVANCE", bundle);
        List<ProvisioningConstraint> lstPC = new ArrayList<ProvisioningConstraint>();
        lstPC.add(pcSO);
        lstPC.add(pcTemplate);
        lstPC.add(pcZone);
        updateProvisioningConstraints(bundle, lstPC);
        ProductBundleRevision productBundleRevision = service.getProductBundleRevision(bundle, null, null);
        //check if there are 4 provisioning constraints. 1 pre seeded, 3 added by above logic
        Assert.assertEquals(4, productBundleRevision.getProvisioningConstraints().size());

        // Dating the revision with a null channel happens between the two batches, so the second
        // batch is added after that revision change. The earlier constraints are still counted in
        // the read that follows.
        channelService.setRevisionDate(new Date(), null);
        pcSO = new ProvisioningConstraint("SO", ProvisioningConstraint.AssociationType.INCLUDES, "Tiny1", bundle);
        pcTemplate = new ProvisioningConstraint("Template", ProvisioningConstraint.AssociationType.INCLUDES, "DOS1",
                bundle);
        pcZone = new ProvisioningConstraint("zone", ProvisioningConstraint.AssociationType.INCLUDES, "ADVANCE1", bundle);
        lstPC = new ArrayList<ProvisioningConstraint>();
        lstPC.add(pcSO);
        lstPC.add(pcTemplate);
        lstPC.add(pcZone);
        updateProvisioningConstraints(bundle, lstPC);
        productBundleRevision = service.getProductBundleRevision(bundle, null, null);
        //check if there are 7 provisioning constraints. 1 pre seeded, 3 added by first call and 3 more added from the second call above
        Assert.assertEquals(7, productBundleRevision.getProvisioningConstraints().size());
    }

    /**
     * A request with SO 10, Template 22 and two further components given one free-text value lets
     * bundle 2 through but not bundle 3. Narrowing the request to SO 11 alone admits neither.
     */
    @Test
    public void testGetProductBundleRevisionsWithSingleProvisioningConstraints() {

        User user = userService.get("2ee0d598-00c8-4e12-b307-1cab5305e867");
        ServiceInstance serviceInstance = serviceInstanceDao.find(1L);
        ServiceResourceType serviceResourceType = serviceResourceTypeDAO.find(1L);
        Map<String, Set<String>> serviceDiscriminatorMap = new HashMap<String, Set<String>>();

        serviceDiscriminatorMap.clear();
        serviceDiscriminatorMap.put("SO", makeSet("10"));
        serviceDiscriminatorMap.put("Template", makeSet("22"));
        serviceDiscriminatorMap.put("hypervisor", makeSet("kuch bhi"));
        serviceDiscriminatorMap.put("zone", makeSet("kuch bhi"));

        List<ProductBundleRevision> pbRevisions = service.getProductBundleRevisions(serviceInstance, serviceResourceType,
                serviceDiscriminatorMap, null, user, null);
        Assert.assertNotNull("product bundle revision list cannot be null", pbRevisions);

        ProductBundle productBundle = service.getProductBundleById(2);
        Assert.assertTrue(this.isProductBundlePresent(pbRevisions, productBundle));
        productBundle = service.getProductBundleById(3);
        Assert.assertFalse(this.isProductBundlePresent(pbRevisions, productBundle));

        serviceDiscriminatorMap.clear();
        serviceDiscriminatorMap.put("SO", makeSet("11"));

        pbRevisions = service.getProductBundleRevisions(serviceInstance, serviceResourceType, serviceDiscriminatorMap, null,
                user, null);
        Assert.assertNotNull("product bundle revision list cannot be null", pbRevisions);

        productBundle = service.getProductBundleById(2);
        Assert.assertFalse(this.isProductBundlePresent(pbRevisions, productBundle));
        productBundle = service.getProductBundleById(3);
        Assert.assertFalse(this.isProductBundlePresent(pbRevisions, productBundle));
    }

    /**
     * The business-constraint tests below use two seeded users. For the first user, NONE passes,
     * and each combination passes before any subscription. After one subscription, SINGLETON on
     * either side blocks, while ACCOUNT on both sides keeps passing after two. For the user the
     * comments call normal, SINGLETON on both sides, ACCOUNT on both sides, and bundle PER_USER
     * over resource SINGLETON all fail at once. PER_USER on both sides passes once and then fails.
     */
    @Test
    public void testBundleBusinessConstraintsNoneForResourceType() {
        User user = userService.get("0e04370a-e407-490f-8256-40c4e8c4fb6b");
        Tenant tenant = user.getTenant();

        ProductBundle productBundle = createTestBundle();
        // The constraint is set on the in-memory bundle after creation. The wrapper revision only
        // hands the same bundle back to the validator.
        productBundle.setBusinessConstraint(ServiceResourceType.ResourceConstraint.NONE);
        ProductBundleRevision productBundleRevision = new ProductBundleRevision();
        productBundleRevision.setProductBundle(productBundle);
        ServiceResourceType serviceResourceType = new ServiceResourceType();
        serviceResourceType.setConstraint(ServiceResourceType.ResourceConstraint.NONE);
        Assert.assertTrue(service.validateBundleBusinessConstraints(productBundleRevision.getProductBundle(), tenant, user,
                serviceResourceType));

    }

    @Test
    public void testBundleBusinessConstraintsSingletonForResourceType() {
        User user = userService.get("0e04370a-e407-490f-8256-40c4e8c4fb6b");
        Tenant tenant = user.getTenant();

        ProductBundle productBundle = createTestBundle();
        // Published to the tenant's source channel before the subscription below is created with
        // this bundle.
        publishToChannel(productBundle, tenant.getSourceChannel());

        productBundle.setBusinessConstraint(ServiceResourceType.ResourceConstraint.SINGLETON);
        ProductBundleRevision productBundleRevision = new ProductBundleRevision();
        productBundleRevision.setProductBundle(productBundle);
        ServiceResourceType serviceResourceType = new ServiceResourceType();
        serviceResourceType.setConstraint(ServiceResourceType.ResourceConstraint.SINGLETON);
        serviceResourceType.setResourceTypeName("test");
        serviceResourceType.setService(serviceInstanceDao.find(1L).getService());
        // The resource type is saved through the channel DAO's generic save under the name "test",
        // the same string createSubscription receives as its resource type argument. After that
        // one subscription, flags false and false and empty parameters, the singleton check must
        // fail.
        channelDAO.saveGenericEntity(serviceResourceType);

        Assert.assertTrue(service.validateBundleBusinessConstraints(productBundleRevision.getProductBundle(), tenant, user,
                serviceResourceType));
        // test singleton constraint: after one subscription, another one cannot be created for that user
        subscriptionService.createSubscription(user, productBundle, serviceInstanceDao.find(1L).getUuid(),
                "test", false, false, proxySubscription, new HashMap<String, String>());
        Assert.assertFalse(service.validateBundleBusinessConstraints(productBundleRevision.getProductBundle(), tenant, user,
                serviceResourceType));

    }

    @Test
    public void testBundleBusinessConstraintsSingletonForResourceTypeNormalUser() {
        // This user gets false even before any subscription, and this bundle is never published in
        // this test.
        User user = userService.get("13c1d293-9dbc-4408-abd6-2190e72de089");
        Tenant tenant = user.getTenant();

        ProductBundle productBundle = createTestBundle();

        productBundle.setBusinessConstraint(ServiceResourceType.ResourceConstraint.SINGLETON);
        ProductBundleRevision productBundleRevision = new ProductBundleRevision();
        productBundleRevision.setProductBundle(productBundle);
        ServiceResourceType serviceResourceType = new ServiceResourceType();
        serviceResourceType.setConstraint(ServiceResourceType.ResourceConstraint.SINGLETON);
        serviceResourceType.setResourceTypeName("test");
        serviceResourceType.setService(serviceInstanceDao.find(1L).getService());
        channelDAO.saveGenericEntity(serviceResourceType);

        // false since its a normal user
        Assert.assertFalse(service.validateBundleBusinessConstraints(productBundleRevision.getProductBundle(), tenant, user,
                serviceResourceType));

    }

    @Test
    public void testBundleBusinessConstraintsSingletonForResourceTypeNormalUserBundleWrongOverride() {
        // with normal user, bundle constraints will be overridden
        User user = userService.get("13c1d293-9dbc-4408-abd6-2190e72de089");
        Tenant tenant = user.getTenant();

        ProductBundle productBundle = createTestBundle();
        // PER_USER on the bundle against SINGLETON on the resource type still yields false for
        // this user.
        productBundle.setBusinessConstraint(ServiceResourceType.ResourceConstraint.PER_USER);
        ProductBundleRevision productBundleRevision = new ProductBundleRevision();
        productBundleRevision.setProductBundle(productBundle);
        ServiceResourceType serviceResourceType = new ServiceResourceType();
        serviceResourceType.setConstraint(ServiceResourceType.ResourceConstraint.SINGLETON);
        serviceResourceType.setResourceTypeName("test");
        serviceResourceType.setService(serviceInstanceDao.find(1L).getService());
        channelDAO.saveGenericEntity(serviceResourceType);

        // overridden condition
        Assert.assertFalse(service.validateBundleBusinessConstraints(productBundleRevision.getProductBundle(), tenant, user,
                serviceResourceType));

    }

    @Test
    public void testBundleBusinessConstraintsAccountForResourceType() {
        User user = userService.get("0e04370a-e407-490f-8256-40c4e8c4fb6b");
        Tenant tenant = user.getTenant();

        ProductBundle productBundle = createTestBundle();
        publishToChannel(productBundle, tenant.getSourceChannel());

        productBundle.setBusinessConstraint(ServiceResourceType.ResourceConstraint.ACCOUNT);
        ProductBundleRevision productBundleRevision = new ProductBundleRevision();
        productBundleRevision.setProductBundle(productBundle);
        ServiceResourceType serviceResourceType = new ServiceResourceType();
        serviceResourceType.setConstraint(ServiceResourceType.ResourceConstraint.ACCOUNT);
        serviceResourceType.setResourceTypeName("test");
        serviceResourceType.setService(serviceInstanceDao.find(1L).getService());
        channelDAO.saveGenericEntity(serviceResourceType);

        // ACCOUNT on both sides passes before any subscription, after one, and after a second, so
        // repeated subscriptions do not trip this check for this user.
        Assert.assertTrue(service.validateBundleBusinessConstraints(productBundleRevision.getProductBundle(), tenant, user,
                serviceResourceType));
        subscriptionService.createSubscription(user, productBundle, serviceInstanceDao.find(1L).getUuid(),
                "test", false, false, proxySubscription, new HashMap<String, String>());
        // test account constraint
        Assert.assertTrue(service.validateBundleBusinessConstraints(productBundleRevision.getProductBundle(), tenant, user,
                serviceResourceType));
        subscriptionService.createSubscription(user, productBundle, serviceInstanceDao.find(1L).getUuid(),
                "test", false, false, proxySubscription, new HashMap<String, String>());
        // test account constraint
        Assert.assertTrue(service.validateBundleBusinessConstraints(productBundleRevision.getProductBundle(), tenant, user,
                serviceResourceType));

    }

    @Test
    public void testBundleBusinessConstraintsAccountForResourceTypeBundleSingleton() {
        // service resource type is account, bundle is singleton
        User user = userService.get("0e04370a-e407-490f-8256-40c4e8c4fb6b");
        Tenant tenant = user.getTenant();

        ProductBundle productBundle = createTestBundle();
        publishToChannel(productBundle, tenant.getSourceChannel());
        productBundle.setBusinessConstraint(ServiceResourceType.ResourceConstraint.SINGLETON);
        ProductBundleRevision productBundleRevision = new ProductBundleRevision();
        productBundleRevision.setProductBundle(productBundle);
        ServiceResourceType serviceResourceType = new ServiceResourceType();
        serviceResourceType.setConstraint(ServiceResourceType.ResourceConstraint.ACCOUNT);
        serviceResourceType.setResourceTypeName("test");
        serviceResourceType.setService(serviceInstanceDao.find(1L).getService());
        channelDAO.saveGenericEntity(serviceResourceType);

        // Resource type ACCOUNT with bundle SINGLETON passes first and then fails after one
        // subscription. The second check thus follows the bundle's singleton setting.
        Assert.assertTrue(service.validateBundleBusinessConstraints(productBundleRevision.getProductBundle(), tenant, user,
                serviceResourceType));
        subscriptionService.createSubscription(user, productBundle, serviceInstanceDao.find(1L).getUuid(),
                "test", false, false, proxySubscription, new HashMap<String, String>());
        // test singleton constraint because it is bundle overridden
        Assert.assertFalse(service.validateBundleBusinessConstraints(productBundleRevision.getProductBundle(), tenant, user,
                serviceResourceType));

    }

    @Test
    public void testBundleBusinessConstraintsAccountForResourceTypeNormalUser() {
        User user = userService.get("13c1d293-9dbc-4408-abd6-2190e72de089");
        Tenant tenant = user.getTenant();

        ProductBundle productBundle = createTestBundle();
        // ACCOUNT on both sides fails outright for this user.
        productBundle.setBusinessConstraint(ServiceResourceType.ResourceConstraint.ACCOUNT);
        ProductBundleRevision productBundleRevision = new ProductBundleRevision();
        productBundleRevision.setProductBundle(productBundle);
        ServiceResourceType serviceResourceType = new ServiceResourceType();
        serviceResourceType.setConstraint(ServiceResourceType.ResourceConstraint.ACCOUNT);
        serviceResourceType.setResourceTypeName("test");
        serviceResourceType.setService(serviceInstanceDao.find(1L).getService());
        channelDAO.saveGenericEntity(serviceResourceType);

        // normal user cannot be part of a resource type with account constraints
        Assert.assertFalse(service.validateBundleBusinessConstraints(productBundleRevision.getProductBundle(), tenant, user,
                serviceResourceType));

    }

    @Test
    public void testBundleBusinessConstraintsUserForResourceTypeNormalUser() {
        User user = userService.get("13c1d293-9dbc-4408-abd6-2190e72de089");
        Tenant tenant = user.getTenant();

        ProductBundle productBundle = createTestBundle();
        publishToChannel(productBundle, tenant.getSourceChannel());

        productBundle.setBusinessConstraint(ServiceResourceType.ResourceConstraint.PER_USER);
        ProductBundleRevision productBundleRevision = new ProductBundleRevision();
        productBundleRevision.setProductBundle(productBundle);
        ServiceResourceType serviceResourceType = new ServiceResourceType();
        serviceResourceType.setConstraint(ServiceResourceType.ResourceConstraint.PER_USER);
        serviceResourceType.setResourceTypeName("test");
        serviceResourceType.setService(serviceInstanceDao.find(1L).getService());
        channelDAO.saveGenericEntity(serviceResourceType);

        // With PER_USER on both sides this user passes once and fails after subscribing.
        Assert.assertTrue(service.validateBundleBusinessConstraints(productBundleRevision.getProductBundle(), tenant, user,
                serviceResourceType));
        subscriptionService.createSubscription(user, productBundle, serviceInstanceDao.find(1L).getUuid(),
                "test", false, false, proxySubscription, new HashMap<String, String>());
        // normal user should not get this
        Assert.assertFalse(service.validateBundleBusinessConstraints(productBundleRevision.getProductBundle(), tenant, user,
                serviceResourceType));

    }

    @Test
    public void testBundleBusinessConstraintsUserForResourceTypeBundleSingleton() {
        // bundle singleton takes precedence over the resource type constraint
        User user = userService.get("0e04370a-e407-490f-8256-40c4e8c4fb6b");
        Tenant tenant = user.getTenant();

        ProductBundle productBundle = createTestBundle();
        publishToChannel(productBundle, tenant.getSourceChannel());

        productBundle.setBusinessConstraint(ServiceResourceType.ResourceConstraint.SINGLETON);
        ProductBundleRevision productBundleRevision = new ProductBundleRevision();
        productBundleRevision.setProductBundle(productBundle);
        ServiceResourceType serviceResourceType = new ServiceResourceType();
        // becomes singleton at the end
        serviceResourceType.setConstraint(ServiceResourceType.ResourceConstraint.PER_USER);
        serviceResourceType.setResourceTypeName("test");
        serviceResourceType.setService(serviceInstanceDao.find(1L).getService());
        channelDAO.saveGenericEntity(serviceResourceType);

        // Bundle SINGLETON over resource PER_USER: the first user passes, then fails after one
        // subscription.
        Assert.assertTrue(service.validateBundleBusinessConstraints(productBundleRevision.getProductBundle(), tenant, user,
                serviceResourceType));
        subscriptionService.createSubscription(user, productBundle, serviceInstanceDao.find(1L).getUuid(),
                "test", false, false, proxySubscription, new HashMap<String, String>());
        // a second subscription with this bundle is not allowed
        Assert.assertFalse(service.validateBundleBusinessConstraints(productBundleRevision.getProductBundle(), tenant, user,
                serviceResourceType));

    }

    @Test
    public void testBundleBusinessConstraintsUserForResourceTypeSingleton() {
        // without bundle, with resource type only check if singleton subscription, check whether can be created
        User user = userService.get("0e04370a-e407-490f-8256-40c4e8c4fb6b");
        Tenant tenant = user.getTenant();

        // Validates with no bundle at all. A SINGLETON resource type named "MRD_RT5", the string
        // later passed to createSubscription, is saved and added to service instance 3's service.
        // The null-bundle subscription must come back in NEW state, and the next check must fail.
        ServiceResourceType serviceResourceType = new ServiceResourceType();
        serviceResourceType.setConstraint(ServiceResourceType.ResourceConstraint.SINGLETON);
        serviceResourceType.setResourceTypeName("MRD_RT5");
        serviceResourceType.setService(serviceInstanceDao.find(3L).getService());
        channelDAO.saveGenericEntity(serviceResourceType);
        ServiceInstance serviceInstance = serviceInstanceDao.find(3L);
        // The new type is added to the service's own collection of resource types, and the
        // instance is saved so that the association is stored.
        serviceInstance.getService().getServiceResourceTypes().add(serviceResourceType);
        serviceInstanceDao.save(serviceInstance);

        Assert.assertTrue(service.validateBundleBusinessConstraints(null, tenant, user, serviceResourceType));
        com.vmops.model.Subscription subscription = subscriptionService.createSubscription(user, null,
                serviceInstanceDao.find(3L).getUuid(), "MRD_RT5", false, false, proxySubscription,
                new HashMap<String, String>());
        subscription = subscriptionService.get(subscription.getUuid());
        // Reloaded by UUID, so the state checked is the stored one rather than that of the object
        // createSubscription returned.
        Assert.assertTrue(subscription.getState().equals(com.vmops.model.Subscription.State.NEW));
        Assert.assertFalse(service.validateBundleBusinessConstraints(null, tenant, user, serviceResourceType));

    }

    /**
     * Runs the same unpublish and republish sequence with channel caching off and then on. The
     * published-only listing must shrink by one, and the other listing must keep its size, under
     * both settings. The original flag value is written back at the end.
     */
    @Test
    public void testGetOfUnPublishedBundleInACatalog() {

        Channel channel = catalog.getChannel();
        Configuration configuration = configurationService.locateConfigurationByName("com.citrix.cpbm.channel.enable.caching");
        String originalCacheFlag = configuration.getValue();
        configuration.setValue("false");//Disable Caching
        configurationService.update(configuration);
        // The asserts show what the flag means here. false excludes unpublished bundles, as the
        // drop by one after unpublishing shows; true includes them, since republishing leaves that
        // listing's size unchanged.
        List<ProductBundleRevision> productBundleRevisionsOfPubliushedBundlesBeforeUnpublish = channelService
                .getCurrentChannelRevision(channel, false).getProductBundleRevisions();
        if (productBundleRevisionsOfPubliushedBundlesBeforeUnpublish.size() == 0) {
            // Nothing to test without published bundles
            return;
        }
        // The first bundle of the list is the one toggled, and each change is written through
        // updateProductBundle with true.
        ProductBundle productBundle = productBundleRevisionsOfPubliushedBundlesBeforeUnpublish.get(0).getProductBundle();
        productBundle.setPublish(false);
        service.updateProductBundle(productBundle, true);
        List<ProductBundleRevision> productBundleRevisionsOfPublishedBundlesAfterUnpublish = channelService
                .getCurrentChannelRevision(channel, false).getProductBundleRevisions();
        // Expected size is the earlier size minus one, so exactly one bundle, the toggled one,
        // leaves the published listing.
        Assert.assertEquals(productBundleRevisionsOfPubliushedBundlesBeforeUnpublish.size() - 1,
                productBundleRevisionsOfPublishedBundlesAfterUnpublish.size());

        List<ProductBundleRevision> productBundleRevisionsBeforePublish = channelService
                .getCurrentChannelRevision(channel, true).getProductBundleRevisions();
        Assert.assertTrue(productBundleRevisionsBeforePublish.size() > 0);
        productBundle.setPublish(true);
        service.updateProductBundle(productBundle, true);
        List<ProductBundleRevision> productBundleRevisionsAfterPublish = channelService
                .getCurrentChannelRevision(channel, true).getProductBundleRevisions();
        Assert.assertEquals(productBundleRevisionsBeforePublish.size(), productBundleRevisionsAfterPublish.size());
        // The second pass runs with caching on; the bundle was republished just before, so the
        // same steps must produce the same counts through the cache.
        configuration.setValue("true");//Enable Caching
        configurationService.update(configuration);

        productBundleRevisionsOfPubliushedBundlesBeforeUnpublish = channelService.getCurrentChannelRevision(channel, false)
                .getProductBundleRevisions();
        // Requires a non-empty published listing again, which holds because the bundle was
        // republished before caching was switched on.
        Assert.assertTrue(productBundleRevisionsOfPubliushedBundlesBeforeUnpublish.size() > 0);
        productBundle.setPublish(false);
        service.updateProductBundle(productBundle, true);
        productBundleRevisionsOfPublishedBundlesAfterUnpublish = channelService.getCurrentChannelRevision(channel, false)
                .getProductBundleRevisions();
        Assert.assertEquals(productBundleRevisionsOfPubliushedBundlesBeforeUnpublish.size() - 1,
                productBundleRevisionsOfPublishedBundlesAfterUnpublish.size());
        productBundleRevisionsBeforePublish = channelService.getCurrentChannelRevision(channel, true)
                .getProductBundleRevisions();
        Assert.assertTrue(productBundleRevisionsBeforePublish.size() > 0);
        productBundle.setPublish(true);
        service.updateProductBundle(productBundle, true);
        productBundleRevisionsAfterPublish = channelService.getCurrentChannelRevision(channel, true)
                .getProductBundleRevisions();
        Assert.assertEquals(productBundleRevisionsBeforePublish.size(), productBundleRevisionsAfterPublish.size());
        // Puts back the value read at the start.
        configuration.setValue(originalCacheFlag);
        configurationService.update(configuration);
    }

    @Test
    public void testCreateProductBundleWithSameCode() {
        // Verify that application will reset the code of deleted entity, and allow creating new product bundle code
        ProductBundle bundle1 = createTestBundle();
        // After removal the service rewrites the code as "_PB_" + id + "_" + old code, so a bundle
        // with id 57 ends up with "_PB_57_bundle_test_code", freeing the plain code. The rewritten
        // code, removal time and remover are all read from the same bundle1 instance.
        bundle1.setCode("bundle_test_code");
        service.createBundle(bundle1);
        long id = bundle1.getId();
        Assert.assertNotNull(id);

        Assert.assertTrue(service.removeProductBundleById(Long.toString(id)));
        Assert.assertNotNull(bundle1.getRemoved());
        Assert.assertNotNull(bundle1.getRemovedBy());
        Assert.assertEquals("_PB_" + Long.toString(id) + "_" + "bundle_test_code", bundle1.getCode());

        // Create a new bundle with the same code
        ProductBundle bundle2 = createTestBundle();
        // The second bundle takes the freed code and keeps it unchanged when read back by id.
        bundle2.setCode("bundle_test_code");
        service.createBundle(bundle2);
        id = bundle2.getId();
        Assert.assertNotNull(id);
        ProductBundle found = service.locateProductBundleById(Long.toString(id));
        Assert.assertEquals("bundle_test_code", found.getCode());
    }

    @Test
    public void testGetUtilityBundle() {
        ServiceInstance serviceInstance = serviceInstanceDao.find(1L);
        // The second argument is null; only a non-null revision is required for service instance
        // 1.
        ProductBundleRevision pbr = service.getUtilityBundle(serviceInstance, null);
        Assert.assertNotNull(pbr);
    }

    @Test
    public void testAddBundleToChannel() {
        // Attaching bundle 4 to the default tenant's source channel must grow that channel's
        // future revision by exactly one bundle revision.
        ProductBundle productBundle = service.locateProductBundleById("4");
        List<ProductBundleRevision> productBundleRevisions = channelService
                .getFutureChannelRevision(this.getDefaultTenant().getSourceChannel(), false).getProductBundleRevisions();
        service.addBundleToChannel(this.getDefaultTenant().getSourceChannel(), productBundle);
        List<ProductBundleRevision> productBundleRevisions1 = channelService
                .getFutureChannelRevision(this.getDefaultTenant().getSourceChannel(), false).getProductBundleRevisions();
        Assert.assertEquals(productBundleRevisions1.size(), productBundleRevisions.size() + 1);
    }

    @Test
    public void testAddUnpublishedBundleToChannel() {
        // Attaching bundle 22 must leave the future revision's size unchanged.
        ProductBundle productBundle = service.locateProductBundleById("22");
        List<ProductBundleRevision> productBundleRevisions = channelService
                .getFutureChannelRevision(this.getDefaultTenant().getSourceChannel(), false).getProductBundleRevisions();
        service.addBundleToChannel(this.getDefaultTenant().getSourceChannel(), productBundle);
        List<ProductBundleRevision> productBundleRevisions1 = channelService
                .getFutureChannelRevision(this.getDefaultTenant().getSourceChannel(), false).getProductBundleRevisions();
        Assert.assertEquals(productBundleRevisions1.size(), productBundleRevisions.size());
    }

    @Test
    public void testAddBundlesToChannel() {
        // Bundles 4 and 6 together add two revisions. In the next test bundle 22 is a third entry,
        // and the count still grows by two, matching the single-bundle case.
        List<ProductBundle> bundlestoAttach = new ArrayList<ProductBundle>();
        bundlestoAttach.add(service.locateProductBundleById("4"));
        bundlestoAttach.add(service.locateProductBundleById("6"));
        List<ProductBundleRevision> productBundleRevisions = channelService
                .getFutureChannelRevision(this.getDefaultTenant().getSourceChannel(), false).getProductBundleRevisions();
        service.addBundlesToChannel(this.getDefaultTenant().getSourceChannel(), bundlestoAttach);
        List<ProductBundleRevision> productBundleRevisions1 = channelService
                .getFutureChannelRevision(this.getDefaultTenant().getSourceChannel(), false).getProductBundleRevisions();
        Assert.assertEquals(productBundleRevisions1.size(), productBundleRevisions.size() + 2);
    }

    @Test
    public void testAddBundlesToChannelIncludingUnpublishedBundle() {
        List<ProductBundle> bundlestoAttach = new ArrayList<ProductBundle>();
        bundlestoAttach.add(service.locateProductBundleById("4"));
        bundlestoAttach.add(service.locateProductBundleById("6"));
        bundlestoAttach.add(service.locateProductBundleById("22"));
        List<ProductBundleRevision> productBundleRevisions = channelService
                .getFutureChannelRevision(this.getDefaultTenant().getSourceChannel(), false).getProductBundleRevisions();
        service.addBundlesToChannel(this.getDefaultTenant().getSourceChannel(), bundlestoAttach);
        List<ProductBundleRevision> productBundleRevisions1 = channelService
                .getFutureChannelRevision(this.getDefaultTenant().getSourceChannel(), false).getProductBundleRevisions();
        Assert.assertEquals(productBundleRevisions1.size(), productBundleRevisions.size() + 2);
    }

    @Test
    public void testUpdateBundlePrice() {
        ProductBundle productBundle = service.locateProductBundleById("3");
        Map<ProductBundle, ProductBundleRevision> productBundleRevisions = channelService
                .getFutureChannelRevision(this.getDefaultTenant().getSourceChannel(), false).getProductBundleRevisionsMap();
        ProductBundleRevision productBundleRevision = productBundleRevisions.get(productBundle);
        List<RateCardCharge> rateCardCharges = productBundleRevision.getRateCardCharges();
        // newAmount accumulates: each charge is updated to its own price plus the previous
        // newAmount. With charges of 10 and 20, the first update sends 15 and the second 35. Only
        // the first charge is checked, against its old price plus 5.
        BigDecimal newAmount = new BigDecimal(5);
        for (RateCardCharge rateCardCharge : rateCardCharges) {
            newAmount = rateCardCharge.getPrice().add(newAmount);
            // The recurring flag comes from each charge's component, and the revision is the one
            // the bundle already has in the future channel revision. The last argument is false.
            service.updatePriceForBundle(productBundle, this.getDefaultTenant().getSourceChannel(),
                    this.getDefaultTenant().getCurrency(), newAmount, productBundleRevision.getRevision(),
                    rateCardCharge.getRateCardComponent().isRecurring(), false);
        }
        Map<ProductBundle, ProductBundleRevision> newProductBundleRevisions = channelService
                .getFutureChannelRevision(this.getDefaultTenant().getSourceChannel(), false).getProductBundleRevisionsMap();
        ProductBundleRevision newProductBundleRevision = newProductBundleRevisions.get(productBundle);
        List<RateCardCharge> newRateCardCharges = newProductBundleRevision.getRateCardCharges();
        BigDecimal amountToCheck = new BigDecimal(5);
        amountToCheck = amountToCheck.add(rateCardCharges.get(0).getPrice());
        Assert.assertEquals(amountToCheck, newRateCardCharges.get(0).getPrice());
    }

    @Test
    public void testCreateBundle() {
        // A fixed code rather than a random one, so the lookup by code afterwards identifies this
        // bundle. testCreateBundleWithNoResourceType uses the same code.
        String bundleCode = "JTB001";
        String bundleName = "JUnit Test bundleName";
        ProductBundle bundle = new ProductBundle(bundleName, "JUnit Test bundle to locate by name", "", Calendar
                .getInstance().getTime(), Calendar.getInstance().getTime(), actorService.getActor());
        bundle.setCode(bundleCode);

        // A new resource type with constraint NONE for service instance 1's service is saved
        // first, because its generated id is passed to createBundle in string form.
        ServiceResourceType resType = new ServiceResourceType(
                serviceInstanceDao.find(1L).getService(), "ResouceType",
                ServiceResourceType.ResourceConstraint.NONE, "");

        serviceResourceTypeDAO.save(resType);
        bundle.setResourceType(resType);
        bundle.setServiceInstanceId(serviceInstanceDao.find(1L));

        Revision revision = channelService.getFutureRevision(null);

        List<RateCardCharge> rateCardCharges = new ArrayList<RateCardCharge>();
        CurrencyValue currencyValue = currencyValueDAO.findByCurrencyCode("USD");
        // This charge names no rate card component. It goes into the one-time charges slot, the
        // recurring list is null, and "NONE" is the recurrence frequency. The service instance is
        // identified by a literal UUID rather than looked up.
        RateCardCharge rateCardCharge = new RateCardCharge(currencyValue, catalog, new BigDecimal(5), "Null", actorService.getActor(), actorService.getActor(), revision);
        rateCardCharges.add(rateCardCharge);
        bundle = service.createBundle(bundle, "NONE", resType.getId().toString(), "003fa8ee-fba3-467f-a517-fd806dae8a80", new ArrayList(), rateCardCharges, null);
        ProductBundle bundleAdded =  service.locateProductBundleByCode("JTB001");
        Assert.assertEquals(bundle, bundleAdded);
    }

    @Test
    public void testCreateBundleWithNoResourceType() {
        String bundleCode = "JTB001";
        String bundleName = "JUnit Test bundleName";
        ProductBundle bundle = new ProductBundle(bundleName, "JUnit Test bundle to locate by name", "", Calendar
                .getInstance().getTime(), Calendar.getInstance().getTime(), actorService.getActor());
        bundle.setCode(bundleCode);

        // The bundle has no resource type, and the resource type argument below is the non-numeric
        // "sb". Creation must still succeed, and the bundle must be found by code.
        ServiceResourceType resType = null;
        bundle.setResourceType(resType);
        bundle.setServiceInstanceId(serviceInstanceDao.find(1L));

        Revision revision = channelService.getFutureRevision(null);

        List<RateCardCharge> rateCardCharges = new ArrayList<RateCardCharge>();
        CurrencyValue currencyValue = currencyValueDAO.findByCurrencyCode("USD");
        RateCardCharge rateCardCharge = new RateCardCharge(currencyValue, catalog, new BigDecimal(5), "Null", actorService.getActor(), actorService.getActor(), revision);
        rateCardCharges.add(rateCardCharge);
        bundle = service.createBundle(bundle, "NONE", "sb", "003fa8ee-fba3-467f-a517-fd806dae8a80", new ArrayList(), rateCardCharges, null);
        ProductBundle bundleAdded =  service.locateProductBundleByCode("JTB001");
        Assert.assertEquals(bundle, bundleAdded);
    }

    @Test
    public void testCreateBundleWithNullCode() {
        String bundleName = "JUnit Test bundleName";
        ProductBundle bundle = new ProductBundle(bundleName, "JUnit Test bundle to locate by name", "", Calendar
                .getInstance().getTime(), Calendar.getInstance().getTime(), actorService.getActor());
        // With a null code, createBundle must return null instead of a bundle.
        bundle.setCode(null);

        ServiceResourceType resType = new ServiceResourceType(
                serviceInstanceDao.find(1L).getService(), "ResouceType",
                ServiceResourceType.ResourceConstraint.NONE, "");

        serviceResourceTypeDAO.save(resType);
        bundle.setResourceType(resType);
        bundle.setServiceInstanceId(serviceInstanceDao.find(1L));

        Revision revision = channelService.getFutureRevision(null);

        List<RateCardCharge> rateCardCharges = new ArrayList<RateCardCharge>();
        CurrencyValue currencyValue = currencyValueDAO.findByCurrencyCode("USD");
        RateCardCharge rateCardCharge = new RateCardCharge(currencyValue, catalog, new BigDecimal(5), "Null", actorService.getActor(), actorService.getActor(), revision);
        rateCardCharges.add(rateCardCharge);
        bundle = service.createBundle(bundle, "NONE", resType.getId().toString(), "003fa8ee-fba3-467f-a517-fd806dae8a80", new ArrayList(), rateCardCharges, null);
        Assert.assertNull(bundle);
    }

    @Test
    public void testListAnonymousProductBundleRevisions() {
        ServiceInstance serviceInstance = serviceInstanceDao.find(1L);
        ServiceResourceType serviceResourceType = serviceResourceTypeDAO.find(1L);
        Map<String, Set<String>> serviceDiscriminatorMap = new HashMap<String, Set<String>>();

        serviceDiscriminatorMap.clear();
        // Built by hand; it holds the same single value as makeSet("10").
        Set<String> val = new HashSet<String>();
        val.add("10");
        serviceDiscriminatorMap.put("SO", val);
        serviceDiscriminatorMap.put("Template", makeSet("22"));
        serviceDiscriminatorMap.put("hypervisor", makeSet("22"));
        serviceDiscriminatorMap.put("zone", makeSet("22"));

        CurrencyValue currency = currencyValueDAO.findByCurrencyCode("USD");

        // Make display of public catalog to false, so bundle list will be empty
        Configuration configuration = configurationService.locateConfigurationByName("com.citrix.cpbm.public.catalog.display");
        // With the public catalog display setting off, the anonymous listing for the portal system
        // user must be empty. With it on, seeded bundles must appear. The setting stays on after
        // the test.
        configuration.setValue("false");
        configurationService.update(configuration);

        List<ProductBundleRevision> productBundleRevisions = service.listAnonymousProductBundleRevisions(serviceInstance,
                serviceResourceType, serviceDiscriminatorMap, null, userService.getSystemUser(UserService.Handle.PORTAL),
                null, defaultChannel, currency);
        Assert.assertEquals(productBundleRevisions.size(), 0);

        // Make display of public catalog to true, so bundle list will have the bundle which is seeded already.
        configuration = configurationService.locateConfigurationByName("com.citrix.cpbm.public.catalog.display");
        configuration.setValue("true");
        configurationService.update(configuration);

        productBundleRevisions = service.listAnonymousProductBundleRevisions(serviceInstance, serviceResourceType,
                serviceDiscriminatorMap, null, userService.getSystemUser(UserService.Handle.PORTAL), null, defaultChannel,
                currency);
        Assert.assertTrue(productBundleRevisions.size() > 0);
    }

    /**
     * Bundle 2 must be offered for this request. Its first future-revision constraint is then
     * moved to revision 2, saved, and updated in place by its id to EXCLUDES. Finally a second
     * EXCLUDES constraint with the same name and value is added with id "-1".
     */
    @Test
    public void testUpdateProvisioningConstraints() {

        User user = userService.get("2ee0d598-00c8-4e12-b307-1cab5305e867");
        ServiceInstance serviceInstance = serviceInstanceDao.find(1L);
        ServiceResourceType serviceResourceType = serviceResourceTypeDAO.find(1L);
        Map<String, Set<String>> serviceDiscriminatorMap = new HashMap<String, Set<String>>();

        serviceDiscriminatorMap.clear();
        serviceDiscriminatorMap.put("Template", makeSet("210"));
        serviceDiscriminatorMap.put("SO", makeSet("10"));
        serviceDiscriminatorMap.put("hypervisor", makeSet("22"));
        serviceDiscriminatorMap.put("zone", makeSet("210"));

        List<ProductBundleRevision> pbRevisions = service.getProductBundleRevisions(serviceInstance, serviceResourceType,
                serviceDiscriminatorMap, null, user, null);
        Assert.assertNotNull("product bundle revision list cannot be null", pbRevisions);

        ProductBundle productBundle = service.getProductBundleById(2);
        Assert.assertTrue(this.isProductBundlePresent(pbRevisions, productBundle));
        Revision futureRevision = channelService.getFutureRevision(null);

        List<ProvisioningConstraint> provisioningConstraints = service
                .getProductBundleRevision(productBundle, futureRevision.getStartDate(), null).getProvisioningConstraints();
        Assert.assertNotNull(provisioningConstraints);
        Assert.assertFalse(provisioningConstraints.isEmpty());

        // First in the returned order; after each update the assertions read index 0 again and
        // expect EXCLUDES there.
        ProvisioningConstraint provisionConstraint = provisioningConstraints.get(0);
        provisionConstraint.setRevision(revisionDAO.find(2l));
        service.save(provisionConstraint);
        service.updateProvisioningConstraints(productBundle, provisionConstraint.getId().toString(),
                ProvisioningConstraint.AssociationType.EXCLUDES, provisionConstraint.getComponentName(),
                provisionConstraint.getValue(), provisionConstraint.getComponentValueDisplayName());
        provisioningConstraints = service.getProductBundleRevision(productBundle, futureRevision.getStartDate(), null)
                .getProvisioningConstraints();
        Assert.assertNotNull(provisioningConstraints);
        Assert.assertFalse(provisioningConstraints.isEmpty());
        Assert.assertEquals(ProvisioningConstraint.AssociationType.EXCLUDES,
                provisioningConstraints.get(0).getAssociation());

        service.updateProvisioningConstraints(productBundle, "-1", ProvisioningConstraint.AssociationType.EXCLUDES,
                provisionConstraint.getComponentName(), provisionConstraint.getValue(),
                provisionConstraint.getComponentValueDisplayName());
        provisioningConstraints = service.getProductBundleRevision(productBundle, futureRevision.getStartDate(), null)
                .getProvisioningConstraints();
        Assert.assertNotNull(provisioningConstraints);
        Assert.assertFalse(provisioningConstraints.isEmpty());
        Assert.assertEquals(ProvisioningConstraint.AssociationType.EXCLUDES,
                provisioningConstraints.get(0).getAssociation());
    }

    @Test
    public void testRemoveProvisioningConstraints() {

        //Check if the list of provisioning Constraints are removed properly
        User user = userService.get("2ee0d598-00c8-4e12-b307-1cab5305e867");
        // Three INCLUDES constraints go on a new bundle, which is published to the user's source
        // channel. The request names exactly those values, so the bundle must be offered.
        ProductBundle redMegaManBundle = this.createTestBundle();
        ProvisioningConstraint pcSO = new ProvisioningConstraint("SO", ProvisioningConstraint.AssociationType.INCLUDES,
                "mega", redMegaManBundle);
        ProvisioningConstraint pcTemplate = new ProvisioningConstraint("Template",
                ProvisioningConstraint.AssociationType.INCLUDES, "man", redMegaManBundle);
        ProvisioningConstraint pcZone = new ProvisioningConstraint("zone",
                ProvisioningConstraint.AssociationType.INCLUDES, "red", redMegaManBundle);
        List<ProvisioningConstraint> lstPC = new ArrayList<ProvisioningConstraint>();
        lstPC.add(pcSO);
        lstPC.add(pcTemplate);
        lstPC.add(pcZone);
        updateProvisioningConstraints(redMegaManBundle, lstPC);
        publishToChannel(redMegaManBundle, user.getTenant().getSourceChannel());

        ServiceInstance serviceInstance = serviceInstanceDao.find(1L);
        ServiceResourceType serviceResourceType = serviceResourceTypeDAO.find(1L);

        Map<String, Set<String>> serviceDiscriminatorMap = new HashMap<String, Set<String>>();

        serviceDiscriminatorMap.clear();
        serviceDiscriminatorMap.put("zone", makeSet("red"));
        serviceDiscriminatorMap.put("SO", makeSet("mega"));
        serviceDiscriminatorMap.put("Template", makeSet("man"));
        serviceDiscriminatorMap.put("hypervisor", makeSet("22"));
        List<ProductBundleRevision> pbRevisions = service.getProductBundleRevisions(serviceInstance, serviceResourceType,
                serviceDiscriminatorMap, null, user, null);
        Assert.assertNotNull("product bundle revision list cannot be null", pbRevisions);
        Assert.assertTrue(this.isProductBundlePresent(pbRevisions, redMegaManBundle));
        Revision futureRevision = channelService.getFutureRevision(null);

        List<ProvisioningConstraint> provisioningConstraints = service
                .getProductBundleRevision(redMegaManBundle, futureRevision.getStartDate(), null)
                .getProvisioningConstraints();
        Assert.assertNotNull(provisioningConstraints);
        Assert.assertFalse(provisioningConstraints.isEmpty());

        // Only the zone constraint is selected, and the id list passed alongside stays empty.
        List<ProvisioningConstraint> provisioningConstraintsToRemove = new ArrayList<ProvisioningConstraint>();
        for (ProvisioningConstraint constraint : provisioningConstraints) {
            if (constraint.getComponentName().equals("zone"))
                provisioningConstraintsToRemove.add(constraint);
        }
        List<String> dbIdList = new ArrayList<String>();
        service.removeProvisioningConstraints(provisioningConstraintsToRemove, dbIdList, redMegaManBundle);
        //Check the provisioning Constraints after removal....

        provisioningConstraints = service.getProductBundleRevision(redMegaManBundle, futureRevision.getStartDate(), null)
                .getProvisioningConstraints();

        // Exactly two of the three constraints must remain, and each must be SO mega or Template
        // man.
        Assert.assertTrue(provisioningConstraints.size() == 2);
        String name, value;
        for (ProvisioningConstraint constraint : provisioningConstraints) {
            name = constraint.getComponentName();
            value = constraint.getValue();
            Assert.assertTrue((name.equals("SO") && value.equals("mega")) || (name.equals("Template") && value.equals("man")));
        }

    }

    @Test
    public void testRemoveProvisioningConstraintsForNoList() {
        // A fresh tenant owner queries bundle 2. Every constraint of its future revision is passed
        // to removeProvisioningConstraints together with all their ids. The assertion then expects
        // the future revision still to report constraints.
        Tenant tenant = this.createTenantWithOwner();
        User user = tenant.getOwner();
        ServiceInstance serviceInstance = serviceInstanceDao.find(1L);
        ServiceResourceType serviceResourceType = serviceResourceTypeDAO.find(1L);
        Map<String, Set<String>> serviceDiscriminatorMap = new HashMap<String, Set<String>>();

        serviceDiscriminatorMap.clear();
        serviceDiscriminatorMap.put("Template", makeSet("210"));
        serviceDiscriminatorMap.put("SO", makeSet("10"));
        serviceDiscriminatorMap.put("hypervisor", makeSet("22"));
        serviceDiscriminatorMap.put("zone", makeSet("kuch bhi"));

        List<ProductBundleRevision> pbRevisions = service.getProductBundleRevisions(serviceInstance, serviceResourceType,
                serviceDiscriminatorMap, null, user, null);
        Assert.assertNotNull("product bundle revision list cannot be null", pbRevisions);

        ProductBundle productBundle = service.getProductBundleById(2);
        Assert.assertTrue(this.isProductBundlePresent(pbRevisions, productBundle));
        Revision futureRevision = channelService.getFutureRevision(null);
        List<ProvisioningConstraint> provisioningConstraints = service
                .getProductBundleRevision(productBundle, futureRevision.getStartDate(), null).getProvisioningConstraints();
        Assert.assertNotNull(provisioningConstraints);
        Assert.assertFalse(provisioningConstraints.isEmpty());
        List<String> dbIdList = new ArrayList<String>();

        // Rebuilt as a fresh list holding each constraint's id in string form.
        dbIdList = new ArrayList<String>();
        for (ProvisioningConstraint pc : provisioningConstraints) {
            dbIdList.add(pc.getId().toString());
        }
        service.removeProvisioningConstraints(provisioningConstraints, dbIdList, productBundle);
        provisioningConstraints = service.getProductBundleRevision(productBundle, futureRevision.getStartDate(), null)
                .getProvisioningConstraints();
        Assert.assertFalse(provisioningConstraints.isEmpty());

    }

    @Test
    public void testGetSubscriptionProductBundleRevisionByServiceInstance() {
        // For this tenant and user, the given service instance and resource type "VirtualMachine",
        // seed data yields exactly four subscriptions, each mapped to a bundle revision.
        User user = userService.get("05a11aa4-ab16-4a11-9cea-8916532b2e47");
        Tenant tenant = tenantService.get("126025af-13a8-41f3-8065-33a6ff9bc584");
        Map<com.vmops.model.Subscription, ProductBundleRevision> subscriptionProductBundleRevisionMap = service
                .getSubscriptionProductBundleRevisionByServiceInstance("003fa8ee-fba3-467f-a517-fd806dae8a80",
                        "VirtualMachine", tenant, user);
        Assert.assertNotNull(subscriptionProductBundleRevisionMap);
        Assert.assertEquals(4, subscriptionProductBundleRevisionMap.size());
    }

    @Test
    public void testListEntitlements() {
        // Every entitlement of bundle 2 at the current date must point at a product that is not
        // removed.
        ProductBundle productBundle = service.getProductBundleById(2);
        List<Entitlement> entitlements = service.listEntitlements(productBundle, new Date(), null, null, null);
        for (Entitlement entitlement : entitlements) {
            Assert.assertNull(entitlement.getProduct().getRemoved());
        }
    }

    @Test
    public void testAllowedProductForEntitlements() {
        // The allowed products must shrink by exactly one once an entitlement of 4 units is
        // created for the first allowed product: five allowed products before would leave four. An
        // empty first list would make get(0) throw. The entitlement gets no revision here.
        ProductBundle productBundle = service.getProductBundleById(2);
        List<Product> products = service.getAllowedProductsForEntitlementsInProductBundle(productBundle, null, null);
        Entitlement entitlement = new Entitlement();
        entitlement.setProduct(products.get(0));
        entitlement.setProductBundle(productBundle);
        entitlement.setIncludedUnits(4);
        entitlement.setCreatedBy(userService.getSystemUser(UserService.Handle.ROOT));
        entitlement.setUpdatedBy(userService.getSystemUser(UserService.Handle.ROOT));
        entitlement.setCreatedAt(new Date());
        service.createEntitlement(entitlement);
        List<Product> products2 = service.getAllowedProductsForEntitlementsInProductBundle(productBundle, null, null);
        Assert.assertEquals(products.size(), products2.size() + 1);
    }

    /**
     * Collects the arguments into a HashSet. Duplicates collapse, so makeSet("DOS", "DOS") has one
     * element, and makeSet() gives an empty set.
     */
    private Set<String> makeSet(String... s) {
        Set<String> result = new HashSet<String>();
        for (int i = 0; i < s.length; i++) {
            result.add(s[i]);
        }
        return result;
    }

    /**
     * The catalog-level listing with null and zero arguments must give the same nine revisions as
     * the channel revision in testListProductBundlesByCatalog, and must include bundle 2.
     * Assertion failures are Errors, not Exceptions, so they pass through the catch; only
     * exceptions from the service calls are turned into a failure carrying their message.
     */
    @Test
    public void testListProductBundlesByCatalogForNullIsVmParameter() {
        try {
            Boolean found = false;
            ProductBundle bundle = service.getProductBundleById(2);
            List<ProductBundleRevision> bundleRevisions = service.listProductBundlesByCatalog(catalog, null, 0, 0, null);
            // This test PASSES if there are some ProductBundles defined on this system.
            // If there are none, we get an empty list and fail the test.
            Assert.assertEquals(9, bundleRevisions.size());
            for (ProductBundleRevision b : bundleRevisions) {
                if (b.getProductBundle().equals(bundle)) {
                    found = true;
                }
            }
            Assert.assertTrue(found);
        } catch (Exception e) {
            e.printStackTrace();
            Assert.fail(e.getMessage());
        }
    }

}
