/*
 * Keeps the product catalog: lists the products in force in a price-book revision through the
 * channel service, creates and edits products with their mediation rules and charges, removes
 * products from the planned revision, and reads charges and revision history. Creation runs from
 * the public createProduct, which resolves instance, category and revision and parses JSON rules
 * with parseRule, into the private createProduct, which saves the product, its ProductRevision
 * entry and its rules through saveRules. The class is transactional and its reads are read-only.
 * Every "now" is a new Date taken at call time.
 */
package com.vmops.service.impl;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.multipart.MultipartFile;

import com.vmops.internal.service.ActorService;
import com.vmops.model.Catalog;
import com.vmops.model.Category;
import com.vmops.model.Channel;
import com.vmops.model.ChannelRevision;
import com.vmops.model.CurrencyValue;
import com.vmops.model.MediationRule;
import com.vmops.model.MediationRuleDiscriminator;
import com.vmops.model.Product;
import com.vmops.model.ProductCharge;
import com.vmops.model.ProductRevision;
import com.vmops.model.Revision;
import com.vmops.model.Service;
import com.vmops.model.ServiceDiscriminator;
import com.vmops.model.ServiceInstance;
import com.vmops.model.ServiceResourceType;
import com.vmops.model.ServiceResourceTypeGeneratedUsage;
import com.vmops.model.ServiceUsageType;
import com.vmops.model.User;
import com.vmops.persistence.CategoryDAO;
import com.vmops.persistence.MediationRuleDAO;
import com.vmops.persistence.ProductChargeDAO;
import com.vmops.persistence.ProductDAO;
import com.vmops.persistence.ProductRevisionDAO;
import com.vmops.persistence.RevisionDAO;
import com.vmops.persistence.ServiceInstanceDao;
import com.vmops.portal.config.Configuration;
import com.vmops.service.ChannelService;
import com.vmops.service.ProductService;
import com.vmops.utils.PriceBookUtils;

/**
 * The product catalog. "Now" is the real clock, as for the revisions themselves (see RevisionDAO).
 */
@Transactional
public class ProductServiceImpl implements ProductService {

    /** Mediation rules keep their conversion factors at this scale, as they are stored. */
    private static final int CONVERSION_FACTOR_SCALE = 2;

    @Autowired
    private ProductDAO productDAO;

    @Autowired
    private CategoryDAO categoryDAO;

    @Autowired
    private ProductChargeDAO productChargeDAO;

    @Autowired
    private ProductRevisionDAO productRevisionDAO;

    @Autowired
    private MediationRuleDAO mediationRuleDAO;

    @Autowired
    private RevisionDAO revisionDAO;

    @Autowired
    private ServiceInstanceDao serviceInstanceDao;

    /**
     * Source of channel revisions; passing a null channel stands for the reference price book
     * throughout this class.
     */
    @Autowired
    private ChannelService channelService;

    /**
     * Supplies the acting user, stamped as creator on products, charges, rules, conditions and
     * product revisions that have none yet.
     */
    @Autowired
    private ActorService actorService;

    /**
     * Read only for the upload folder of product logos.
     */
    @Autowired
    private Configuration appConfiguration;

    @Override
    @Transactional(readOnly = true)
    public List<Product> listProducts(Revision revision) {
        // Products come out in the order of the channel revision's product revisions, one per
        // entry.
        List<Product> products = new ArrayList<Product>();
        for (ProductRevision productRevision : productRevisions(revision)) {
            products.add(productRevision.getProduct());
        }
        return products;
    }

    @Override
    @Transactional(readOnly = true)
    public List<Product> listProducts(int page, int perPage, Revision revision) {
        // Paging happens in memory, after every product of the revision has been loaded.
        return page(listProducts(revision), page, perPage);
    }

    @Override
    @Transactional(readOnly = true)
    public List<Product> listProducts(String name, int page, int perPage, Revision revision) {
        List<Product> matching = new ArrayList<Product>();
        for (Product product : listProducts(revision)) {
            // The match is a case-insensitive substring test, so "disk" finds "Large Disk";
            // products without a name never match.
            if (product.getName() != null && product.getName().toLowerCase().contains(name.toLowerCase())) {
                matching.add(product);
            }
        }
        return page(matching, page, perPage);
    }

    @Override
    @Transactional(readOnly = true)
    public List<Product> listProductsByServiceInstance(ServiceInstance serviceInstance, int page, int perPage) {
        // Unlike the other listings, paging here is left to the DAO.
        return productDAO.findByServiceInstance(serviceInstance, page, perPage);
    }

    @Override
    @Transactional(readOnly = true)
    public Product locateProductById(String id) {
        Product product = find(id);
        // A removed product stays visible only while it has a removal revision whose startsBy
        // check against the current time is false; a product removed with no revision is hidden at
        // once.
        if (product == null || product.getRemoved() != null
                && (product.getRemovedInRevision() == null || product.getRemovedInRevision().startsBy(new Date()))) {
            return null;
        }
        return product;
    }

    @Override
    @Transactional(readOnly = true)
    public Product locateProduct(String id, boolean includeRemoved) {
        // With includeRemoved the removal check is skipped entirely.
        return includeRemoved ? find(id) : locateProductById(id);
    }

    @Override
    @Transactional(readOnly = true)
    public Product locateProductByCode(String code) {
        return productDAO.findByCode(code);
    }

    @Override
    @Transactional(readOnly = true)
    public boolean isCodeUnique(String code) {
        return productDAO.findByCode(code) == null;
    }

    @Override
    @Transactional(readOnly = true)
    public int getProductsCount() {
        // A null name makes the DAO count every product.
        return productDAO.countProducts(null);
    }

    @Override
    @Transactional(readOnly = true)
    public int getProductsCount(String name) {
        return productDAO.countProducts(name);
    }

    @Override
    @Transactional(readOnly = true)
    public Category getCategory(Long id) {
        return categoryDAO.find(id);
    }

    @Override
    @Transactional(readOnly = true)
    public List<Category> getAllCategories() {
        return categoryDAO.findAllInOrder();
    }

    @Override
    public Product save(Product product) {
        // The creator is set only once, so later saves keep the original one.
        if (product.getCreatedBy() == null) {
            product.setCreatedBy(actorService.getActor());
        }
        return productDAO.save(product);
    }

    @Override
    public Product updateProduct(Product product) {
        return save(product);
    }

    @Override
    public void updateProductsSortOrder(String[] productIds) {
        // Each product's sort order is its index in the array, from 0; ids that are unknown or not
        // numeric are skipped but still use up their index, so ["7","x","9"] gives 7 order 0 and 9
        // order 2. No save call is made here.
        for (int i = 0; i < productIds.length; i++) {
            Product product = find(productIds[i]);
            if (product != null) {
                product.setSortOrder((long) i);
            }
        }
    }

    @Override
    public Product createProduct(Product product, Set<MediationRule> mediationRules) {
        // Rules that come without a revision go into the planned revision, and so does the product
        // when no rule has an earlier one.
        return createProduct(product, mediationRules, revisionDAO.getFutureRevision(null));
    }

    @Override
    public Product createProduct(Product product, String serviceInstanceUuid, String categoryId,
            List<ProductCharge> productCharges, boolean planned, BigDecimal conversionFactor, JSONArray mediationRules)
            throws JSONException {
        Map<String, Object> byUuid = new HashMap<String, Object>();
        byUuid.put("uuid", serviceInstanceUuid);
        // The instance is looked up by its uuid through a criteria map, and the result is cast.
        ServiceInstance serviceInstance = (ServiceInstance) serviceInstanceDao.findDistinctByCriteria(byUuid);
        product.setServiceInstance(serviceInstance);
        // categoryId must be numeric text; anything else, null included, throws
        // NumberFormatException from Long.valueOf.
        product.setCategory(categoryDAO.find(Long.valueOf(categoryId)));
        // planned picks the future revision; otherwise the product goes straight into the current
        // one.
        Revision revision = planned ? revisionDAO.getFutureRevision(null) : revisionDAO.getCurrentRevision(null);
        Set<MediationRule> rules = new LinkedHashSet<MediationRule>();
        for (int i = 0; i < mediationRules.length(); i++) {
            // Each rule takes the given conversion factor unless its JSON carries its own. Since
            // every rule gets the revision here, the product's entry revision is this revision.
            MediationRule rule = parseRule(mediationRules.getJSONObject(i), serviceInstance, conversionFactor);
            rule.setRevision(revision);
            rules.add(rule);
        }
        // The product is stored before its charges, so each charge points at a saved product.
        createProduct(product, rules, revision);
        for (ProductCharge charge : productCharges) {
            charge.setProduct(product);
            // A charge keeps its own revision when it already has one.
            if (charge.getRevision() == null) {
                charge.setRevision(revision);
            }
            saveProductCharge(charge);
        }
        return product;
    }

    @Override
    public Product editProduct(Product product, String categoryId, JSONArray mediationRules) {
        // A null categoryId keeps the current category.
        if (categoryId != null) {
            product.setCategory(categoryDAO.find(Long.valueOf(categoryId)));
        }
        // The product is saved even when no rules are given.
        save(product);
        if (mediationRules != null) {
            // Rule edits always go into the planned revision, whatever revision the product
            // entered in.
            Revision planned = revisionDAO.getFutureRevision(null);
            List<MediationRule> rules = new ArrayList<MediationRule>();
            try {
                for (int i = 0; i < mediationRules.length(); i++) {
                    Object element = mediationRules.get(i);
                    // The array may hold rule objects as well as JSON. A rule from another
                    // revision is copied, so the rule stored there stays as it is; any element
                    // that is neither fails the cast with ClassCastException.
                    if (element instanceof MediationRule) {
                        rules.add(copyInto((MediationRule) element, planned));
                    } else {
                        // Parsed rules get no default factor, so saveRules makes it 1 unless the
                        // JSON gives one.
                        MediationRule rule = parseRule((JSONObject) element, product.getServiceInstance(), null);
                        rule.setRevision(planned);
                        rules.add(rule);
                    }
                }
            } catch (JSONException e) {
                // Being a runtime exception, this rolls the transaction back under Spring's
                // default rules, the product save above included.
                throw new IllegalArgumentException("The mediation rules of product " + product.getId()
                        + " are not valid", e);
            }
            // Planned rules that are absent from the new list are deleted before the new ones are
            // saved; rules that copyInto returned unchanged are found by contains and kept.
            for (MediationRule old : mediationRuleDAO.findByProductAndRevision(product, planned)) {
                if (!rules.contains(old)) {
                    mediationRuleDAO.delete(old);
                }
            }
            saveRules(product, rules);
        }
        return product;
    }

    @Override
    public Product editProductLogo(Product product, MultipartFile logo) {
        // Logos go into a "products" folder under the configured upload path.
        File folder = new File(appConfiguration.getValue(
                Configuration.Names.com_citrix_cpbm_portal_settings_images_uploadPath), "products");
        String extension = FilenameUtils.getExtension(logo.getOriginalFilename());
        // The file is named after the product id plus the upload's extension: id 42 with
        // "logo.PNG" gives "42.PNG", and a name without an extension gives "42". A new upload
        // overwrites a file of the same name.
        String fileName = product.getId() + (extension.isEmpty() ? "" : "." + extension);
        try {
            // Commons IO creates the missing parent folders before it writes.
            FileUtils.writeByteArrayToFile(new File(folder, fileName), logo.getBytes());
        } catch (IOException e) {
            throw new IllegalStateException("The logo of product " + product.getId() + " could not be stored", e);
        }
        // The stored path is relative to the upload folder.
        product.setImagePath("products/" + fileName);
        return save(product);
    }

    @Override
    public void removeProductById(String id, boolean removeFromPlannedRevision) {
        Product product = find(id);
        if (product == null) {
            // Ids that are unknown or not numeric both end up here.
            throw new IllegalArgumentException("There is no product " + id);
        }
        Revision planned = revisionDAO.getFutureRevision(null);
        // Removal time and planned revision are stamped whether or not the flag is set.
        product.setRemoved(new Date());
        product.setRemovedInRevision(planned);
        save(product);
        if (removeFromPlannedRevision) {
            ProductRevision entry = productRevisionDAO.find(product, planned);
            if (entry == null) {
                // The third argument is true here and false at creation, marking the entry as
                // removed; an existing entry is flagged instead of duplicated.
                entry = new ProductRevision(product, planned, true, actorService.getActor());
            } else {
                entry.setRemoved(true);
            }
            productRevisionDAO.save(entry);
        }
    }

    @Override
    public void saveProductCharge(ProductCharge productCharge) {
        if (productCharge.getCreatedBy() == null) {
            productCharge.setCreatedBy(actorService.getActor());
        }
        if (productCharge.getUpdatedBy() == null) {
            // A new charge thus has the same creator and updater.
            productCharge.setUpdatedBy(productCharge.getCreatedBy());
        }
        productChargeDAO.save(productCharge);
    }

    @Override
    @Transactional(readOnly = true)
    public List<ProductCharge> getProductCharges(Product product, Date date) {
        // The charges found for the product at the date are reduced per product by
        // PriceBookUtils.latestByProduct; a product without any gives an empty list rather than
        // null.
        List<ProductCharge> charges = PriceBookUtils.latestByProduct(
                productChargeDAO.findCharges(product, null, null, date)).get(product);
        return charges == null ? new ArrayList<ProductCharge>() : charges;
    }

    @Override
    @Transactional(readOnly = true)
    public ProductCharge getProductChannelCharges(Product product, Channel channel, CurrencyValue currencyValue,
            Date date) {
        // Without a channel the DAO gets a null catalog.
        Catalog catalog = channel == null ? null : channel.getCatalog();
        List<ProductCharge> charges = PriceBookUtils.latestByProduct(
                productChargeDAO.findCharges(product, catalog, currencyValue, date)).get(product);
        // The last charge of the product's list is the one returned, or null when there is none.
        return charges == null ? null : charges.get(charges.size() - 1);
    }

    @Override
    @Transactional(readOnly = true)
    public ProductCharge getProductChannelChargesAnonymously(Product product, Channel channel,
            CurrencyValue currencyValue, Date date) {
        // Identical to the non-anonymous lookup.
        return getProductChannelCharges(product, channel, currencyValue, date);
    }

    @Override
    @Transactional(readOnly = true)
    public List<ProductCharge> getCatalogPlannedChargesForAllProducts(Catalog catalog) {
        List<ProductCharge> planned = new ArrayList<ProductCharge>();
        // With no product and no date, every product's charges in the catalog are collected.
        for (List<ProductCharge> charges : PriceBookUtils.latestByProduct(
                productChargeDAO.findCharges(null, catalog, null, null)).values()) {
            planned.addAll(charges);
        }
        return planned;
    }

    @Override
    @Transactional(readOnly = true)
    public List<Date> getHistoryDates(Catalog catalog) {
        // The dates keep the order of historyRevisions, newest first.
        List<Date> dates = new ArrayList<Date>();
        for (Revision revision : historyRevisions(catalog)) {
            dates.add(revision.getStartDate());
        }
        return dates;
    }

    @Override
    @Transactional(readOnly = true)
    public List<Revision> getAllRevisions(Catalog catalog) {
        return revisionDAO.getAllRevisions(catalog);
    }

    @Override
    @Transactional(readOnly = true)
    public List<Revision> getReferencePriceBookHistoryRevisions() {
        // A null catalog selects the reference price book.
        return historyRevisions(null);
    }

    @Override
    @Transactional(readOnly = true)
    public boolean doesReferencePriceBookHaveHistoricalRevisions() {
        return !historyRevisions(null).isEmpty();
    }

    @Override
    @Transactional(readOnly = true)
    public Date hasPlanndedProductRevisions() {
        return revisionDAO.getReferencePriceBookPlanndedRevisionDate();
    }

    @Override
    public void setReferencePriceBookFutureRevisionDate(Date date) {
        // The null channel applies the date to the reference price book.
        channelService.setRevisionDate(date, null);
    }

    @Override
    @Transactional(readOnly = true)
    public Map<ServiceUsageType, List<Product>> getProductsByUsageType(Revision revision) {
        // The linked map keeps usage types in the order they are first met; a product is listed
        // once per usage type even when several of its rules share it.
        Map<ServiceUsageType, List<Product>> byUsageType = new LinkedHashMap<ServiceUsageType, List<Product>>();
        for (ProductRevision productRevision : productRevisions(revision)) {
            for (MediationRule rule : productRevision.getMediationRules()) {
                List<Product> products = byUsageType.get(rule.getServiceUsageType());
                if (products == null) {
                    products = new ArrayList<Product>();
                    byUsageType.put(rule.getServiceUsageType(), products);
                }
                if (!products.contains(productRevision.getProduct())) {
                    products.add(productRevision.getProduct());
                }
            }
        }
        return byUsageType;
    }

    @Override
    @Transactional(readOnly = true)
    public ProductRevision getProductRevision(Product product, Date date, Channel channel) {
        ChannelRevision channelRevision = channelService.getChannelRevision(channel, date, true);
        // Null when the channel has no revision for the date.
        return channelRevision == null ? null : channelRevision.getProductRevisionsMap().get(product);
    }

    @Override
    @Transactional(readOnly = true)
    public List<ProductRevision> listProductRevisions(ServiceInstance serviceInstance,
            ServiceResourceType resourceType, Map<String, String> selectedDiscriminators, User user) {
        return listProductRevisions(serviceInstance, resourceType, selectedDiscriminators, user, new Date());
    }

    @Override
    @Transactional(readOnly = true)
    public List<ProductRevision> listProductRevisions(ServiceInstance serviceInstance,
            ServiceResourceType resourceType, Map<String, String> selectedDiscriminators, User user, Date date) {
        // The channel is the user's tenant's source channel; without a user or tenant the
        // reference price book is used.
        Channel channel = user == null || user.getTenant() == null ? null : user.getTenant().getSourceChannel();
        ChannelRevision channelRevision = channelService.getChannelRevision(channel, date, false);
        List<ProductRevision> listed = new ArrayList<ProductRevision>();
        if (channelRevision == null) {
            // An empty list, never null, when no channel revision applies.
            return listed;
        }
        // resourceType must be non-null here, unlike in getUtilityChargesMap.
        Set<ServiceUsageType> usageTypes = generatedUsageTypes(resourceType);
        // Null discriminators count as no selection, and that map is passed to every rule.
        Map<String, String> selected =
                selectedDiscriminators == null ? Collections.<String, String>emptyMap() : selectedDiscriminators;
        for (ProductRevision productRevision : channelRevision.getProductRevisions()) {
            for (MediationRule rule : productRevision.getMediationRules()) {
                // serviceInstance must be non-null. A product revision is added once, at its first
                // matching rule, and the break stops any duplicate.
                if (chargesUsage(rule, serviceInstance.getUuid(), usageTypes)
                        && rule.acceptsDiscriminatorValues(selected)) {
                    listed.add(productRevision);
                    break;
                }
            }
        }
        return listed;
    }

    @Override
    @Transactional(readOnly = true)
    public Map<Object, Object> getUtilityChargesMap(Channel channel, CurrencyValue currencyValue,
            String serviceInstanceUuid, List<ProductRevision> productRevisions, Category category,
            ServiceResourceType resourceType) {
        // A null resource type leaves the set null, which chargesUsage treats as any usage type.
        Set<ServiceUsageType> usageTypes = resourceType == null ? null : generatedUsageTypes(resourceType);
        Date now = new Date();
        Map<Object, Object> charges = new LinkedHashMap<Object, Object>();
        for (ProductRevision productRevision : productRevisions) {
            Product product = productRevision.getProduct();
            // With a category filter, products are compared by category id and those without a
            // category are skipped.
            if (category != null
                    && (product.getCategory() == null || !category.getId().equals(product.getCategory().getId()))) {
                continue;
            }
            boolean chargesUsage = false;
            for (MediationRule rule : productRevision.getMediationRules()) {
                // Once one rule matches, the short circuit skips the remaining checks.
                chargesUsage = chargesUsage || chargesUsage(rule, serviceInstanceUuid, usageTypes);
            }
            if (!chargesUsage) {
                continue;
            }
            // The channel's charge is tried first and the reference price book's second: a product
            // unpriced in the channel but priced at 5 in the reference book maps to that reference
            // charge.
            ProductCharge charge = getProductChannelCharges(product, channel, currencyValue, now);
            if (charge == null && channel != null) {
                charge = getProductChannelCharges(product, null, currencyValue, now);
            }
            // Products without any charge are left out of the map.
            if (charge != null) {
                charges.put(product, charge);
            }
        }
        return charges;
    }

    /** The product with the id given as text, removed or not; null when there is none or the text is no number. */
    private Product find(String id) {
        try {
            // Long.valueOf throws NumberFormatException for null as well as for non-numeric text,
            // so both give null.
            return productDAO.find(Long.valueOf(id));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** The products in force in the revision (the planned one for null), with their rules there. */
    private List<ProductRevision> productRevisions(Revision revision) {
        ChannelRevision channelRevision =
                channelService.getChannelRevision(null, revision == null ? null : revision.getStartDate(), true);
        return channelRevision == null ? new ArrayList<ProductRevision>() : channelRevision.getProductRevisions();
    }

    /** The reference or catalog revisions that started before the current one, newest first. */
    private List<Revision> historyRevisions(Catalog catalog) {
        List<Revision> started = revisionDAO.getHistoryRevisions(catalog, new Date(), null);
        // The first started revision, the current one, is dropped: [R3, R2, R1] gives [R2, R1]; an
        // empty list is returned as it is.
        return started.isEmpty() ? started : new ArrayList<Revision>(started.subList(1, started.size()));
    }

    /**
     * Stores a new product with its rules: rules without a revision go in the given one, and the
     * product enters the price book in the earliest revision of its rules (the given one if none).
     */
    private Product createProduct(Product product, Collection<MediationRule> rules, Revision defaultRevision) {
        Revision entryRevision = null;
        for (MediationRule rule : rules) {
            if (rule.getRevision() == null) {
                rule.setRevision(defaultRevision);
            }
            // The entry revision is the rule revision that starts earliest by Revision.BY_START:
            // rules in revisions starting in March and January make the product enter in January.
            if (entryRevision == null || Revision.BY_START.compare(rule.getRevision(), entryRevision) < 0) {
                entryRevision = rule.getRevision();
            }
            // A product with no discreteness set takes it from its first rule that has a usage
            // type.
            if (product.getDiscrete() == null && rule.getServiceUsageType() != null) {
                product.setDiscrete(rule.getServiceUsageType().getDiscrete());
            }
        }
        // The product is saved before its revision entry and rules, which both refer to it.
        save(product);
        productRevisionDAO.save(new ProductRevision(product, entryRevision == null ? defaultRevision : entryRevision,
                false, actorService.getActor()));
        saveRules(product, rules);
        return product;
    }

    /**
     * Stores the product's rules with their conditions, giving them the defaults: a conversion
     * factor of 1, version 0 and the acting user as creator. Flushes, so that a rule the database
     * refuses fails here.
     */
    private void saveRules(Product product, Collection<MediationRule> rules) {
        // One actor is read for all the rules and conditions.
        User actor = actorService.getActor();
        for (MediationRule rule : rules) {
            rule.setProduct(product);
            BigDecimal factor = rule.getConversionFactor() == null ? BigDecimal.ONE : rule.getConversionFactor();
            // The factor is rounded HALF_UP to two places: 1.005 becomes 1.01, 0.125 becomes 0.13,
            // and null becomes 1.00.
            rule.setConversionFactor(factor.setScale(CONVERSION_FACTOR_SCALE, RoundingMode.HALF_UP));
            if (rule.getVersion() == null) {
                rule.setVersion(0L);
            }
            if (rule.getCreatedBy() == null) {
                rule.setCreatedBy(actor);
            }
            for (MediationRuleDiscriminator condition : rule.getMediationRuleDiscriminators()) {
                // Conditions are linked to their rule here, which copies made by copyInto need.
                condition.setMediationRule(rule);
                if (condition.getCreatedBy() == null) {
                    condition.setCreatedBy(actor);
                }
            }
            mediationRuleDAO.save(rule);
        }
        mediationRuleDAO.flush();
    }

    /**
     * A mediation rule read from JSON (see ProductService) for usage in the instance. The rule's
     * own conversion factor wins over the given default.
     */
    private MediationRule parseRule(JSONObject json, ServiceInstance serviceInstance, BigDecimal conversionFactor)
            throws JSONException {
        // Usage types and discriminators are looked up in the instance's service, so ids from
        // another service throw IllegalArgumentException.
        Service service = serviceInstance.getService();
        MediationRule rule = new MediationRule();
        rule.setServiceInstance(serviceInstance);
        rule.setServiceUsageType(usageType(service, json.getLong("usageTypeId")));
        // The operator text must be an exact enum constant name; otherwise valueOf throws
        // IllegalArgumentException.
        rule.setOperator(MediationRule.Operator.valueOf(json.getString("operator")));
        // The factor is read as text, so "1.5" parses exactly, while non-numeric text throws
        // NumberFormatException.
        rule.setConversionFactor(json.has("conversionFactor") ? new BigDecimal(json.getString("conversionFactor"))
                : conversionFactor);
        JSONArray conditions = json.optJSONArray("discriminatorVals");
        // Without "discriminatorVals" the rule has no conditions.
        for (int i = 0; conditions != null && i < conditions.length(); i++) {
            JSONObject conditionJson = conditions.getJSONObject(i);
            MediationRuleDiscriminator condition = new MediationRuleDiscriminator();
            condition.setMediationRule(rule);
            condition.setServiceDiscriminator(discriminator(service, conditionJson.getLong("discriminatorId")));
            condition.setDiscriminatorValue(conditionJson.getString("discriminatorValue"));
            // A condition without an operator compares with EQUAL_TO.
            condition.setOperator(MediationRuleDiscriminator.Operator.valueOf(conditionJson.optString("operator",
                    MediationRuleDiscriminator.Operator.EQUAL_TO.name())));
            // The display name is optional and is null when absent.
            condition.setDiscriminatorValueDisplayName(conditionJson.optString("discriminatorValueName", null));
            rule.getMediationRuleDiscriminators().add(condition);
        }
        return rule;
    }

    /** The rule itself when it is of the revision, else a new copy of it, conditions included, for the revision. */
    private MediationRule copyInto(MediationRule rule, Revision revision) {
        // Revisions are compared by id, so the rule's revision needs a non-null id.
        if (rule.getRevision() != null && rule.getRevision().getId().equals(revision.getId())) {
            return rule;
        }
        MediationRule copy = new MediationRule();
        copy.setServiceInstance(rule.getServiceInstance());
        copy.setServiceUsageType(rule.getServiceUsageType());
        copy.setOperator(rule.getOperator());
        copy.setConversionFactor(rule.getConversionFactor());
        // The version carries over, so saveRules keeps it instead of setting 0.
        copy.setVersion(rule.getVersion());
        copy.setRevision(revision);
        for (MediationRuleDiscriminator condition : rule.getMediationRuleDiscriminators()) {
            // Copied conditions are not linked to the copy here; saveRules does that.
            MediationRuleDiscriminator conditionCopy = new MediationRuleDiscriminator();
            conditionCopy.setServiceDiscriminator(condition.getServiceDiscriminator());
            conditionCopy.setOperator(condition.getOperator());
            conditionCopy.setDiscriminatorValue(condition.getDiscriminatorValue());
            conditionCopy.setDiscriminatorValueDisplayName(condition.getDiscriminatorValueDisplayName());
            copy.getMediationRuleDiscriminators().add(conditionCopy);
        }
        return copy;
    }

    private static ServiceUsageType usageType(Service service, long id) {
        // A linear search; an id the service lacks throws instead of returning null.
        for (ServiceUsageType usageType : service.getServiceUsageTypes()) {
            if (usageType.getId() == id) {
                return usageType;
            }
        }
        throw new IllegalArgumentException("Service " + service.getId() + " has no usage type " + id);
    }

    /** The service's usage type or component discriminator with the id. */
    private static ServiceDiscriminator discriminator(Service service, long id) {
        List<ServiceDiscriminator> discriminators = new ArrayList<ServiceDiscriminator>();
        // Usage-type discriminators come first, so on an id clash they win over component ones.
        discriminators.addAll(service.getServiceUsageTypeDiscriminator());
        discriminators.addAll(service.getServiceComponentDiscriminator());
        for (ServiceDiscriminator discriminator : discriminators) {
            // Discriminators without an id never match.
            if (discriminator.getId() != null && discriminator.getId() == id) {
                return discriminator;
            }
        }
        throw new IllegalArgumentException("Service " + service.getId() + " has no discriminator " + id);
    }

    /** The usage types the resource type generates. */
    private static Set<ServiceUsageType> generatedUsageTypes(ServiceResourceType resourceType) {
        // A set, so a usage type generated twice counts once.
        Set<ServiceUsageType> usageTypes = new HashSet<ServiceUsageType>();
        for (ServiceResourceTypeGeneratedUsage generated : resourceType.getServiceResourceGenerate()) {
            usageTypes.add(generated.getServiceUsageType());
        }
        return usageTypes;
    }

    /** Whether the rule takes usage of the instance, and of one of the usage types when they are given. */
    private static boolean chargesUsage(MediationRule rule, String serviceInstanceUuid,
            Set<ServiceUsageType> usageTypes) {
        // Rules without an instance never match.
        return rule.getServiceInstance() != null && rule.getServiceInstance().getUuid().equals(serviceInstanceUuid)
                && (usageTypes == null || usageTypes.contains(rule.getServiceUsageType()));
    }

    /** One page of the list; pages count from 1, and a page or page size of 0 gives the whole list. */
    private static <T> List<T> page(List<T> all, int page, int perPage) {
        // Zero or negative values return the list itself, not a copy.
        if (page <= 0 || perPage <= 0) {
            return all;
        }
        // Page 2 of 10 over 25 items gives items 10 to 19; page 4 starts at min(30, 25) = 25 and
        // is empty.
        int from = Math.min((page - 1) * perPage, all.size());
        // The page is a copy, so changing it leaves the full list untouched.
        return new ArrayList<T>(all.subList(from, Math.min(from + perPage, all.size())));
    }
}
