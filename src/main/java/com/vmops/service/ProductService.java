package com.vmops.service;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.springframework.web.multipart.MultipartFile;

import com.vmops.model.Catalog;
import com.vmops.model.Category;
import com.vmops.model.Channel;
import com.vmops.model.CurrencyValue;
import com.vmops.model.MediationRule;
import com.vmops.model.Product;
import com.vmops.model.ProductCharge;
import com.vmops.model.ProductRevision;
import com.vmops.model.Revision;
import com.vmops.model.ServiceInstance;
import com.vmops.model.ServiceResourceType;
import com.vmops.model.ServiceUsageType;
import com.vmops.model.User;

/**
 * The product catalog: products, their mediation rules and their charges in the price book
 * revisions. Wherever a date picks a price book revision, null stands for the planned revision.
 * <p>
 * Mediation rules given as JSON are objects with "usageTypeId", "operator" (COMBINE or EXCLUDE),
 * an optional "conversionFactor" and optional "discriminatorVals", each with "discriminatorId",
 * "discriminatorValue", "operator" (EQUAL_TO or NOT_EQUAL_TO) and "discriminatorValueName".
 */
public interface ProductService {

    /** The products in force in the revision, in display order. */
    List<Product> listProducts(Revision revision);

    /** One page of the products in force in the revision; pages count from 1, and 0 gives all. */
    List<Product> listProducts(int page, int perPage, Revision revision);

    /** One page of the products in force in the revision whose name contains the text, ignoring case. */
    List<Product> listProducts(String name, int page, int perPage, Revision revision);

    /** The products of the instance that are not removed, in display order, one page of them. */
    List<Product> listProductsByServiceInstance(ServiceInstance serviceInstance, int page, int perPage);

    /**
     * The product with this id, or null when there is none, the id is not a number or the
     * product's removal has taken effect.
     */
    Product locateProductById(String id);

    /** As locateProductById, or with removed products too. */
    Product locateProduct(String id, boolean includeRemoved);

    /** The product with this code, or null. */
    Product locateProductByCode(String code);

    /** Whether no product has this code. */
    boolean isCodeUnique(String code);

    /** The number of products not removed. */
    int getProductsCount();

    /** The number of products not removed whose name contains the text, ignoring case. */
    int getProductsCount(String name);

    /**
     * The category with this id. It takes the id as a number, whereas createProduct and
     * editProduct take the category id as text.
     */
    Category getCategory(Long id);

    /** Every category in display order. */
    List<Category> getAllCategories();

    /** Stores a new or changed product. */
    Product save(Product product);

    /** Stores the changes to a product. */
    Product updateProduct(Product product);

    /** Gives the products the sort orders 0, 1, 2... in the order their ids are given. */
    void updateProductsSortOrder(String[] productIds);

    /**
     * Stores a new product with its mediation rules. A rule without a revision goes in the
     * planned one; the product enters the price book in the earliest of its rules' revisions.
     */
    Product createProduct(Product product, Set<MediationRule> mediationRules);

    /**
     * Stores a new product of the instance with its charges and with mediation rules given as
     * JSON (see above), all in the current revision, or in the planned one when planned is true.
     * The product is discrete when the usage type of its first rule is. Rules without their own
     * conversion factor take the one given.
     */
    Product createProduct(Product product, String serviceInstanceUuid, String categoryId,
            List<ProductCharge> productCharges, boolean planned, BigDecimal conversionFactor, JSONArray mediationRules)
            throws JSONException;

    /**
     * Stores the changes to a product and, when rules are given, makes them its rules in the
     * planned revision. The rules may be given as JSON objects (see above) or as MediationRule
     * objects; a rule of another revision is copied into the planned one.
     */
    Product editProduct(Product product, String categoryId, JSONArray mediationRules);

    /** Stores the logo under the "products" folder of the image upload path and records its path. */
    Product editProductLogo(Product product, MultipartFile logo);

    /**
     * Records the removal of the product, to take effect with the planned revision. When
     * removeFromPlannedRevision is true, the planned revision no longer offers the product.
     */
    void removeProductById(String id, boolean removeFromPlannedRevision);

    /**
     * Stores a new or changed product charge.
     */
    void saveProductCharge(ProductCharge productCharge);

    /** The product's reference charges in force at the date; never null. */
    List<ProductCharge> getProductCharges(Product product, Date date);

    /** The product's charge in the currency in the channel's catalog at the date, or null. */
    ProductCharge getProductChannelCharges(Product product, Channel channel, CurrencyValue currencyValue, Date date);

    /** As getProductChannelCharges, for callers nobody has signed in for, such as the public catalog. */
    ProductCharge getProductChannelChargesAnonymously(Product product, Channel channel, CurrencyValue currencyValue,
            Date date);

    /** The catalog's charges in force in its planned revision, by product. */
    List<ProductCharge> getCatalogPlannedChargesForAllProducts(Catalog catalog);

    /** The start dates of the catalog's revisions before its current one, newest first. */
    List<Date> getHistoryDates(Catalog catalog);

    /** Every revision of the catalog (of the reference price book for null). */
    List<Revision> getAllRevisions(Catalog catalog);

    /** The reference price book revisions before the current one, newest first. */
    List<Revision> getReferencePriceBookHistoryRevisions();

    /**
     * Whether the reference price book has any revision before its current one (see
     * getReferencePriceBookHistoryRevisions).
     */
    boolean doesReferencePriceBookHaveHistoricalRevisions();

    /** The earliest start date after now of a reference price book revision, or null. */
    Date hasPlanndedProductRevisions();

    /** Dates the planned revision of the reference price book, so that it takes effect then. */
    void setReferencePriceBookFutureRevisionDate(Date date);

    /** The products in force in the revision, by the usage types their rules there take. */
    Map<ServiceUsageType, List<Product>> getProductsByUsageType(Revision revision);

    /** The product in the channel's price book (the reference one for null) at the date, or null. */
    ProductRevision getProductRevision(Product product, Date date, Channel channel);

    /**
     * The products offered now that charge for usage the resource type generates in the instance,
     * with the discriminator values selected (see MediationRule.acceptsDiscriminatorValues).
     */
    List<ProductRevision> listProductRevisions(ServiceInstance serviceInstance, ServiceResourceType resourceType,
            Map<String, String> selectedDiscriminators, User user);

    /**
     * As above at the given date; nothing when the price book of the user's channel has no
     * revision then. Ordered by display order.
     */
    List<ProductRevision> listProductRevisions(ServiceInstance serviceInstance, ServiceResourceType resourceType,
            Map<String, String> selectedDiscriminators, User user, Date date);

    /**
     * The charges in the currency that the channel asks for the given products, keyed by product,
     * at each product revision's revision: the channel catalog's own charge, else the reference
     * one; products without either are left out. Only products with rules in the instance are
     * kept, and, when given, of the category and charging for usage of the resource type.
     */
    Map<Object, Object> getUtilityChargesMap(Channel channel, CurrencyValue currencyValue,
            String serviceInstanceUuid, List<ProductRevision> productRevisions, Category category,
            ServiceResourceType resourceType);
}
