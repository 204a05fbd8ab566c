/*
 * Integration tests for ProductService that run against a prepared database through the
 * ServiceTestsBase superclass, which supplies the extra DAOs, the random generator and the asUser,
 * getRootUser and getDefaultTenant helpers. Most tests create products, categories, channels,
 * charges or mediation rules through DAOs or services, then call the service and check listings,
 * counts, lookups and charges against known row ids. The filtering tests build a map from
 * discriminator name to value and check which products listProductRevisions returns for a service
 * instance and resource type, after switching to the default tenant's owner. The productCharge
 * field is overwritten by many tests and by a helper, so it only ever holds the charge built most
 * recently.
 */
package service;

import com.vmops.internal.service.ActorService;
import com.vmops.model.Catalog;
import com.vmops.model.Category;
import com.vmops.model.Channel;
import com.vmops.model.ChannelRevision;
import com.vmops.model.Configuration;
import com.vmops.model.CurrencyValue;
import com.vmops.model.MediationRule;
import com.vmops.model.MediationRuleDiscriminator;
import com.vmops.model.Product;
import com.vmops.model.ProductCharge;
import com.vmops.model.ProductRevision;
import com.vmops.model.RateCardCharge;
import com.vmops.model.Revision;
import com.vmops.model.Service;
import com.vmops.model.ServiceDiscriminator;
import com.vmops.model.ServiceInstance;
import com.vmops.model.ServiceUsageType;
import com.vmops.model.ServiceUsageTypeDiscriminator;
import com.vmops.model.User;
import com.vmops.persistence.CatalogDAO;
import com.vmops.persistence.CategoryDAO;
import com.vmops.persistence.ChargeRecurrenceFrequencyDAO;
import com.vmops.persistence.MediationRuleDAO;
import com.vmops.persistence.ProductBundleDAO;
import com.vmops.persistence.ProductDAO;
import com.vmops.persistence.RevisionDAO;
import com.vmops.persistence.ServiceDAO;
import com.vmops.persistence.ServiceInstanceDao;
import com.vmops.persistence.ServiceResourceTypeDAO;
import com.vmops.service.ChannelService;
import com.vmops.service.ConfigurationService;
import com.vmops.service.CurrencyValueService;
import com.vmops.service.ProductBundleService;
import com.vmops.service.ProductService;
import com.vmops.utils.DateUtils;

import common.ServiceTestsBase;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import junit.framework.Assert;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.annotation.ExpectedException;
import org.springframework.web.multipart.MultipartFile;

public class ProductServiceTest extends ServiceTestsBase {
	
	/**
	 * The ProductService under test; every other injected bean is used to prepare data or to read
	 * back results.
	 */
	@Autowired
	private ProductService service;
	@Autowired
	private ActorService actorService;
	@Autowired
	private  ChannelService channelService;
	@Autowired
	private CatalogDAO catalogDAO;
	
	@Autowired
	private ProductBundleDAO productBundleDAO;
	
	/**
	 * Injected product DAO used to save and merge products directly; the productDAO used in later
	 * tests is a separate reference from the base class, and both are used for lookups by id.
	 */
	@Autowired
	private ProductDAO productdao;
	
	@Autowired
	ChargeRecurrenceFrequencyDAO chargerecurrencefrequencyDAO;
	

	@Autowired
	RevisionDAO revisionDAO;
	
	
	@Autowired
	private ServiceInstanceDao serviceInstanceDao;
	
	@Autowired
	ServiceDAO serviceDAO;
	
	/**
	 * Set only by testsaveRateCardCharge; a field rather than a local, so its value lasts only as
	 * long as the test instance.
	 */
	private RateCardCharge rateCardCharge;
	
	/**
	 * Reassigned by many tests and by createProductInTheRevisionGiven, so it holds whichever
	 * charge was built last; no test reads a value left here by another test.
	 */
	private ProductCharge productCharge;
	
	@Autowired	
	private ServiceResourceTypeDAO resourceTypeDAO;
	
	@Autowired	
	private MediationRuleDAO mediationRuleDAO;
	
	@Autowired
	private ConfigurationService configurationService;
	
	@Autowired
	private ProductBundleService productBundleService;
	
	@Autowired
	private CurrencyValueService currencyValueService;
	
	@Autowired
	private CategoryDAO categoryDAO;
	
	 
	
	/**
	 * Checks the unpaged listing for the current revision, then that a single page sized to the
	 * whole list returns that many products.
	 */
	@Test
	public void testListProducts(){
		
		
		List<Product> list = service.listProducts(channelService.getCurrentRevision(null)); 
		
		Assert.assertNotNull(list);
		Assert.assertTrue(!list.isEmpty());
		// Page size is the list size when there are at least two products and 1 otherwise; for
		// example 5 products gives size 5 and the paged call must return all 5, while 1 product
		// gives size 1.
		int size = list.size() > 1 ? list.size() : 1;
	
		// The call with 1 and size must return exactly size products, which ties the second
		// argument to the page size.
		list = service.listProducts(1,size,channelService.getCurrentRevision(null)); 
		
		Assert.assertNotNull(list);
		Assert.assertEquals(size, list.size());
	}

	@Test
	public void testLocateProductById() {
		
		// Ids are passed as strings; the database must hold a product with id 12 for this to be
		// non-null.
		Product productFirst = service.locateProductById("12");
		Assert.assertNotNull(productFirst);
		Assert.assertTrue(productFirst.getId() == 12);		
		
		// A non-numeric id must give null rather than an exception.
		Product productFailed = service.locateProductById("UNIT");
		Assert.assertNull(productFailed);
	}
	
	/**
	 * Gives every product the same category and service instance and a sort order 0, 1, 2 and so
	 * on, then reverses the order through the service and checks that the sort orders mirror.
	 */
	@Test
	public void testUpdateProductsSortOrder() {
		
		List<Product> list = service.listProducts(channelService.getCurrentRevision(null));
		
		ServiceInstance serviceInstance = serviceInstanceDao.find(1L);
		Category category =  service.getCategory(1L);
		
		long sortOrder =0;
		// Merging each product with its new sort order makes the second listing start from a known
		// sequence; with three products the orders become 0, 1 and 2 in list order.
		for(Product product: list){
			product.setCategory(category);
			product.setSortOrder(sortOrder);
			product.setServiceInstance(serviceInstance);
			sortOrder++;
			productdao.merge(product);
		}
		
		list = service.listProducts(channelService.getCurrentRevision(null)); 
		int size = list.size();
		Long[] sortOrderPrev = new Long[size];
		Long[] sortOrderNew = new Long[size];
		String[] newOrder =new String[size];
		// newOrder holds the ids of the fresh listing back to front as strings; with ids a, b, c
		// it becomes "c", "b", "a".
		for(int i=0; i<size;i++){
			sortOrderPrev[i] = list.get(i).getId();
			sortOrderNew[size-i-1] = sortOrderPrev[i];
			newOrder[i] = ""+list.get(size-i-1).getId();
		}
		// updateProductsSortOrder takes product ids as strings in the wanted order.
		service.updateProductsSortOrder(newOrder);
		List<Product> listNewOrder = service.listProducts(channelService.getCurrentRevision(null));
		
		// Element i of the earlier listing must carry the same sort order as element size-i-1 of
		// the new listing, so a reversed sequence passes the check.
		for(int i=0; i<listNewOrder.size();i++){
			Assert.assertEquals(list.get(i).getSortOrder(),listNewOrder.get(size-i-1).getSortOrder());
		}
	}
	
	/**
	 * Saves a new category named "test" with a random order value from the base class generator;
	 * tests that need a fresh category for a new product call this.
	 */
	private  Category addCategory(){
		Category category = new Category();
		 category.setName("test");
		 category.setOrder(random.nextInt());
		 categoryDAO.save(category);
		 return category;
	}
	
	@Test
	public void testsaveRateCardCharge() {
		
		// Currency value 1 must exist in the database; the charge is priced at 100 in that
		// currency.
		CurrencyValue currencyValue = currencyValueDAO.find(1L);
		BigDecimal price=BigDecimal.valueOf(100);
		rateCardCharge = new RateCardCharge();
		rateCardCharge.setCurrencyValue(currencyValue);
		rateCardCharge.setCreatedAt(new Date());
		rateCardCharge.setPrice(price);
		rateCardCharge.setCreatedBy(actorService.getActor());
		rateCardCharge.setUpdatedBy(actorService.getActor());
		// Saves through ProductBundleService rather than ProductService; the checks only confirm
		// that creator and updater are still set afterwards.
		productBundleService.saveRateCardCharge(rateCardCharge);	
		Assert.assertNotNull(rateCardCharge.getCreatedBy());
		Assert.assertNotNull(rateCardCharge.getUpdatedBy());
	
	}
	
	@Test
	public void testsaveProductCharge() {
		
		// Same setup as the rate card test, but the charge is saved through ProductService.
		CurrencyValue currencyValue = currencyValueDAO.find(1L);
		BigDecimal price=BigDecimal.valueOf(100);
		productCharge = new ProductCharge();
		productCharge.setCurrencyValue(currencyValue);
		productCharge.setPrice(price);
		productCharge.setCreatedAt(new Date());
		productCharge.setCreatedBy(actorService.getActor());
		productCharge.setUpdatedBy(actorService.getActor());
		service.saveProductCharge(productCharge);	
		Assert.assertNotNull(productCharge.getCreatedBy());
		Assert.assertNotNull(productCharge.getUpdatedBy());
	
	}
	
	@Test
	public void testlocateProductByCode()
	{
		// Builds a product with a fixed code, the first service instance and a new category, then
		// saves it directly through the DAO.
		Product newProd = new Product(null,
				"UserTEMPLATEGroup",
				"UserTEMPLATEGroup",
				"",
				actorService.getActor());
		newProd.setCode("TESTCODE");
		newProd.setServiceInstance(serviceInstanceDao.find(1L));
		Category category = addCategory();
		newProd.setCategory(category);
		productdao.save(newProd);
		// Lookup by the code just saved must return a product equal to the one created.
		Product product = service.locateProductByCode(newProd.getCode());
		Assert.assertEquals(product, newProd);
	}


	@Test
	public void testgetProductsCount()
	{
		// Saves through service.save so that the count covers at least this product.
		Product newProd = new Product(null,
				"UserTEMPLATEGroup",
				"UserTEMPLATEGroup",
				"",
				actorService.getActor());
		newProd.setServiceInstance(serviceInstanceDao.find(1L));
		Category category = addCategory();
		newProd.setCategory(category);
		service.save(newProd);
		int count = service.getProductsCount();
		Assert.assertTrue(count>0);
	}
	
	@Test
	public void testgetProductsCountByProdNamePattern()
	{
		Product newProd = new Product(null,
				"UserTEMPLATEGroup",
				"UserTEMPLATEGroup",
				"",
				actorService.getActor());
		newProd.setServiceInstance(serviceInstanceDao.find(1L));
		Category category = addCategory();
		newProd.setCategory(category);
		service.save(newProd);
		// The count overload that takes a name must find at least the product saved with that
		// name.
		int count = service.getProductsCount(newProd.getName());
		Assert.assertTrue(count>0);
		
	}
	
	/**
	 * Creates and saves a catalog, then a channel of type CHANNEL linked to it; the catalog must
	 * be saved before createChannel is called.
	 */
	private Channel create_Channel()
	{
		// Appending the current date to the catalog name makes the name differ between calls made
		// at different times.
		Catalog catalog = new Catalog("Test Catalog"+(new Date()), "Test Catalog", new Date(), new Date(), getPortalUser());
		catalogDAO.save(catalog);
		Channel channel = new Channel("test",Channel.ChannelType.CHANNEL);
		channel.setCatalog(catalog);
		channelService.createChannel(channel);
		return channel;
	}

	/**
	 * Unlike create_Product, reuses category 1 and sets the code "TestCode" and description
	 * "TestDescription" that testCreateProductWithDescription looks up later.
	 */
	private Product createProduct()
	{
		Product newProd = new Product(null,
				"MyProduct",
				"UserTEMPLATEGroup",
				"",
				actorService.getActor());
		Category category = categoryDAO.find(1L);
		newProd.setCategory(category);
		newProd.setCode("TestCode");
		newProd.setServiceInstance(serviceInstanceDao.find(1L));
		newProd.setDescription("TestDescription");
		productdao.save(newProd);
		
		return newProd;
		
	}
	
	/**
	 * Makes a product with a new category on service instance 1 and saves it through the DAO; each
	 * call adds one category and one product.
	 */
	private Product create_Product()
	{
		Product newProd = new Product(null,
				"UserTEMPLATEGroup",
				"UserTEMPLATEGroup",
				"",
				actorService.getActor());
		newProd.setServiceInstance(serviceInstanceDao.find(1L));
		Category category = addCategory();
		newProd.setCategory(category);
		productdao.save(newProd);
		return newProd;
		
	}
	
	/**
	 * For a new product and channel, no charge is found at first; after a charge is saved for that
	 * product, the channel's catalog and today's revision, the same lookup returns it.
	 */
	@Test
	public void testgetProductChannelCharge()
	{
		CurrencyValue currencyValue = currencyValueDAO.find(1L);
		Product product= create_Product();
		Channel channel= create_Channel();
		ProductCharge productCharges = service.getProductChannelCharges(product,channel, currencyValue,new Date());
		Assert.assertNull(productCharges);
		BigDecimal price=BigDecimal.valueOf(100);
		productCharge = new ProductCharge();
		productCharge.setCurrencyValue(currencyValue);
		productCharge.setPrice(price);
		productCharge.setCreatedAt(new Date());		
		productCharge.setProduct(product);
		productCharge.setCatalog(channel.getCatalog());
		productCharge.setCreatedBy(actorService.getActor());
		productCharge.setUpdatedBy(actorService.getActor());
		// The revision is the one that covers the current date, so the lookup made a moment later
		// at new Date() falls within it.
		productCharge.setRevision(channelService.getRevisionForTheDateGiven(new Date(), null));
		service.saveProductCharge(productCharge);
		
		// The returned charge must match the saved one on product, catalog and price.
		productCharges = service.getProductChannelCharges(product,channel, currencyValue,new Date());
		Assert.assertNotNull(productCharges);
		Assert.assertEquals(productCharges.getProduct(), productCharge.getProduct());
		Assert.assertEquals(productCharges.getCatalog(), productCharge.getCatalog());
		Assert.assertEquals(productCharges.getPrice(), productCharge.getPrice());
		
	}

	
	@Test
	public void testgetProductCharges()
	{
		Product product= create_Product();
		// Only requires a non-null list; the new product has no charges, so an empty list also
		// passes.
		List<ProductCharge> list = service.getProductCharges(product,new Date());
		Assert.assertNotNull(list);
	}
	
	@Test
	public void testgetProductChannelChargesAnnonymously()
	{
		// The charge is dated one day back and its revision is the one covering that day, so a
		// lookup at the current time still finds it.
		Date startDate = DateUtils.minusOneDay(new Date());
		CurrencyValue currencyValue = currencyValueDAO.find(1L);
		Product product= create_Product();
		Channel channel= create_Channel();
		BigDecimal price=BigDecimal.valueOf(100);
		productCharge = new ProductCharge();
		productCharge.setCurrencyValue(currencyValue);
		productCharge.setPrice(price);
		productCharge.setCreatedAt(startDate);
		productCharge.setProduct(product);
		productCharge.setCatalog(channel.getCatalog());
		productCharge.setCreatedBy(actorService.getActor());
		productCharge.setUpdatedBy(actorService.getActor());
		productCharge.setRevision(channelService.getRevisionForTheDateGiven(startDate, null));
		service.saveProductCharge(productCharge);
		
		// The anonymous lookup takes the same product, channel, currency and date as the signed-in
		// variant and must return a charge equal to the one saved.
		ProductCharge charge1 = service.getProductChannelChargesAnonymously(product, channel, currencyValue, new Date());
		Assert.assertEquals(charge1, productCharge);
	}
	
	@Test
	public void testisCodeUnique()
	{
		// The code "SYSTEM_VOLUME" must already belong to a product, so isCodeUnique returns
		// false.
		Boolean isunique = service.isCodeUnique("SYSTEM_VOLUME");
		Assert.assertFalse(isunique);
	}
	
	@Test
	public void testgetProductHistoryRevisions() {
		
		// The reference price book must have at least one history revision in the database.
		List<Revision> list = service.getReferencePriceBookHistoryRevisions();
		Assert.assertNotNull(list);
		Assert.assertTrue(list.size()>0);
		
	}
	
	@Test
	public void testhasPlanndedProductRevisions() {
		
		// The new revision starts at midnight tomorrow: the current time is truncated to the start
		// of today, then one day is added.
		Date newDate = DateUtils.addOneDay(DateUtils.truncate(new Date()));
		Revision revision = new Revision(null, newDate, newDate, getRootUser());
		revisionDAO.save(revision);
		// With a revision starting tomorrow saved, the method must return a date rather than null.
		Date date = service.hasPlanndedProductRevisions();
		Assert.assertNotNull(date);
	}
	
	@Test
	public void testgetCatalogProductPlannedCharges() {
	    // Groups the planned charges of catalog 1 by product and checks that product 1 has at
	    // least one, with the expected product and catalog.
	    Catalog catalog = channelService.locateCatalogById("1");
	    Product product = service.locateProductById("1");
		List<ProductCharge> catalogProductCharges = service.getCatalogPlannedChargesForAllProducts(catalog);
		// A LinkedHashMap keeps products in the order they first appear among the charges.
		Map<Product, List<ProductCharge>> productChannelPricingMap = new LinkedHashMap<Product, List<ProductCharge>>();
		for(ProductCharge productCharge:catalogProductCharges) {
			// The first charge seen for a product creates its list, and every later charge for
			// that product is appended to it.
			if(productChannelPricingMap.get(productCharge.getProduct())==null) {
				productChannelPricingMap.put(productCharge.getProduct(), new ArrayList<ProductCharge>());
			}
			productChannelPricingMap.get(productCharge.getProduct()).add(productCharge);
		}
		List<ProductCharge> list = productChannelPricingMap.get(product);
		Assert.assertNotNull(list);
		Assert.assertTrue(list.size()>0);
		Assert.assertEquals(list.get(0).getProduct(), product);
		Assert.assertEquals(list.get(0).getCatalog(), catalog);
			}
	
	
	@Test
	public void testgetHistoryDates() {
	    // Catalogs 1 and 3 must each have one history date and catalog 10 none.
	    Catalog catalog = channelService.locateCatalogById("1");
	    List<Date> dateList = service.getHistoryDates(catalog);
	    Assert.assertEquals(1, dateList.size());
	    catalog = channelService.locateCatalogById("3");
	    dateList = service.getHistoryDates(catalog);
	    Assert.assertEquals(1, dateList.size());
	    catalog = channelService.locateCatalogById("10");
	    dateList = service.getHistoryDates(catalog);
	    Assert.assertEquals(0, dateList.size());
	  }
	
	/**
	 * Saves a charge with no product and a null catalog; the test passes as long as the save
	 * throws nothing.
	 */
	@Test
	public void test()
	{
			
		CurrencyValue currencyValue = currencyValueDAO.find(1L);
		BigDecimal price=BigDecimal.valueOf(100);
		productCharge = new ProductCharge();
		productCharge.setCurrencyValue(currencyValue);
		productCharge.setPrice(price);
		productCharge.setCreatedAt(new Date());
		productCharge.setCreatedBy(actorService.getActor());
		productCharge.setUpdatedBy(actorService.getActor());
		productCharge.setCatalog(null);
		service.saveProductCharge(productCharge);	
	
	}
	@Test
	public void testhasHistoricalCharges() {
		
		// The reference price book must have historical revisions in the database.
		Assert.assertTrue(service.doesReferencePriceBookHaveHistoricalRevisions());
	}
	
	@Test
	public void testGetCatalogPlannedChargesForAllProducts() {
	
		// The planned charges of catalog 1 must be non-null; only the charge for product 17 in USD
		// has its price checked.
		List<ProductCharge> prodCharges = service.getCatalogPlannedChargesForAllProducts(catalogDAO.find(1L));
		
		Assert.assertNotNull(prodCharges);
		Product product = productDAO.find(17L);
		CurrencyValue currVal = currencyValueDAO.findByCurrencyCode("USD");
		// Charges for other products or currencies are skipped, so the 600 check applies only to
		// the product 17 and USD pair.
		for(ProductCharge prodCharge: prodCharges) {
			if(prodCharge.getProduct().equals(product) && prodCharge.getCurrencyValue().equals(currVal))
				Assert.assertEquals(600, prodCharge.getPrice().intValue());
		}
	
}

@Test
public void testGetAllChargeRevisions() {
	
	// Catalog 3 must have exactly three charge revisions.
	List<Revision> revisions = service.getAllRevisions(catalogDAO.find(3L));
	Assert.assertNotNull(revisions);
	Assert.assertEquals(3,revisions.size());
	}

	@Test
	public void testCreateProduct(){
		// Builds one mediation rule with one discriminator, then checks that createProduct adds
		// one product to the future revision's listing.
		Product product = new Product(null, "TestProductName", "TestProductDesc", "", actorService.getActor());
		Category category = addCategory();
		
		ServiceInstance serviceInstance = serviceInstanceDao.find(1L);
		product.setServiceInstance(serviceInstance);
		
		Set<MediationRule> mediationStrategyRules = new HashSet<MediationRule>();
		Set<MediationRuleDiscriminator> mediationRuleDiscriminators = new HashSet<MediationRuleDiscriminator>();		
		
		MediationRuleDiscriminator mediationRuleDiscriminator	= new MediationRuleDiscriminator();
		MediationRule mediationStrategyRule = new MediationRule();
		
		//Use the first one
		ServiceUsageType serviceUsageType = serviceInstance.getService().getServiceUsageTypes().iterator().next();
		List<ServiceUsageTypeDiscriminator> serviceDiscriminators = serviceUsageType.getServiceUsageTypeDiscriminators();
		// The first usage-type discriminator is used as the rule's service discriminator, which
		// works because ServiceUsageTypeDiscriminator is assignable to ServiceDiscriminator.
		ServiceDiscriminator serviceDiscriminator = serviceDiscriminators.get(0);
		
		mediationStrategyRule.setServiceUsageType(serviceUsageType);
		mediationStrategyRule.setServiceInstance(serviceInstance);
		mediationStrategyRule.setProduct(product);
		mediationStrategyRule.setCreatedBy(getRootUser());
		mediationStrategyRule.setOperator(MediationRule.Operator.COMBINE);
		
		// The link runs both ways: the discriminator points to its rule and the rule holds the set
		// containing it.
		mediationRuleDiscriminator.setMediationRule(mediationStrategyRule);
		mediationRuleDiscriminator.setServiceDiscriminator(serviceDiscriminator);
		mediationRuleDiscriminator.setCreatedBy(getRootUser());
		mediationRuleDiscriminators.add(mediationRuleDiscriminator);
		mediationStrategyRule.setMediationRuleDiscriminators(mediationRuleDiscriminators);
		
		mediationStrategyRules.add(mediationStrategyRule);
		// Both counts are taken against the future revision, so the difference reflects only this
		// createProduct call.
		int noOfproductBeforeCreation =  service.listProducts(channelService.getFutureRevision(null)).size();
		product.setCategory(category);
		service.createProduct(product, mediationStrategyRules);
		int noOfproductAfterCreation =  service.listProducts(channelService.getFutureRevision(null)).size();		
		// Exactly one more product must be listed after creation.
		Assert.assertEquals(noOfproductBeforeCreation+1, noOfproductAfterCreation);
	}

	/**
	 * Passes only if createProduct throws DataIntegrityViolationException.
	 */
	@Test
	@ExpectedException(value=DataIntegrityViolationException.class)
	public void testCreateProductWithoutUsageType(){
		Product product = new Product(null, "TestProductName", "TestProductDesc", "", actorService.getActor());
		Category category = addCategory();
		
		ServiceInstance serviceInstance = serviceInstanceDao.find(1L);
		product.setServiceInstance(serviceInstance);
		
		Set<MediationRule> mediationStrategyRules = new HashSet<MediationRule>();
		Set<MediationRuleDiscriminator> mediationRuleDiscriminators = new HashSet<MediationRuleDiscriminator>();		
		
		MediationRuleDiscriminator mediationRuleDiscriminator	= new MediationRuleDiscriminator();
		MediationRule mediationStrategyRule = new MediationRule();
		
		// No usage type and no discriminator
		ServiceUsageType serviceUsageType = null;
		ServiceDiscriminator serviceDiscriminator = null;
		
		mediationStrategyRule.setServiceUsageType(serviceUsageType);
		mediationStrategyRule.setServiceInstance(serviceInstance);
		mediationStrategyRule.setProduct(product);
		mediationStrategyRule.setCreatedBy(getRootUser());
		mediationStrategyRule.setOperator(MediationRule.Operator.COMBINE);
		
		mediationRuleDiscriminator.setMediationRule(mediationStrategyRule);
		mediationRuleDiscriminator.setServiceDiscriminator(serviceDiscriminator);
		mediationRuleDiscriminator.setCreatedBy(getRootUser());
		mediationRuleDiscriminators.add(mediationRuleDiscriminator);
		mediationStrategyRule.setMediationRuleDiscriminators(mediationRuleDiscriminators);
		
		mediationStrategyRules.add(mediationStrategyRule);
		product.setCategory(category);
		service.createProduct(product, mediationStrategyRules);
	}

	@Test
	public void testgetProductsByUsageType() {
		
		int noOfproductBeforeCreation = 0;
		// The rule and the charge are placed in the current revision, while the listing and
		// usage-type map are read from the future revision.
		Revision currentRevision = channelService.getCurrentRevision(null);
		Revision futureRevision = channelService.getFutureRevision(null);
		
		Product product = new Product(null, "TestProductName", "TestProductDesc", "", actorService.getActor());
		
		ServiceInstance serviceInstance = serviceInstanceDao.find(1L);
		product.setServiceInstance(serviceInstance);
		
		Category category = addCategory();
		product.setCategory(category);
		
		Set<MediationRule> mediationRules = new HashSet<MediationRule>();
		Set<MediationRuleDiscriminator> mediationRuleDiscriminators = new HashSet<MediationRuleDiscriminator>();		
		
		MediationRuleDiscriminator mediationRuleDiscriminator 	= new MediationRuleDiscriminator();
		MediationRule mediationRule = new MediationRule();

		//Use the first one
		ServiceUsageType serviceUsageType = serviceInstance.getService().getServiceUsageTypes().iterator().next();
		List<ServiceUsageTypeDiscriminator> serviceDiscriminators = serviceUsageType.getServiceUsageTypeDiscriminators();
		ServiceDiscriminator serviceDiscriminator = serviceDiscriminators.get(0);
		
		mediationRule.setServiceUsageType(serviceUsageType);
		mediationRule.setServiceInstance(serviceInstance);
		mediationRule.setProduct(product);
		mediationRule.setOperator(MediationRule.Operator.COMBINE);
		mediationRule.setCreatedBy(getRootUser());
		// Unlike testCreateProduct, the rule is tied to the current revision explicitly.
		mediationRule.setRevision(currentRevision);
		
		mediationRuleDiscriminator.setMediationRule(mediationRule);
		mediationRuleDiscriminator.setServiceDiscriminator(serviceDiscriminator);
		mediationRuleDiscriminator.setCreatedBy(getRootUser());
		mediationRuleDiscriminators.add(mediationRuleDiscriminator);
		mediationRule.setMediationRuleDiscriminators(mediationRuleDiscriminators);
		
		mediationRules.add(mediationRule);
		noOfproductBeforeCreation =  service.listProducts(futureRevision).size();
		service.createProduct(product, mediationRules);
		
		//Create Price
		productCharge = new ProductCharge();
		productCharge.setProduct(product); 
		productCharge.setRevision(currentRevision);
		// A null catalog makes this a charge with no catalog set, as in the other reference
		// charges built here.
		productCharge.setCatalog(null);
		productCharge.setCurrencyValue(currencyValueDAO.find(1L));
		productCharge.setPrice(BigDecimal.valueOf(100));
		productCharge.setCreatedAt(new Date());
		productCharge.setCreatedBy(actorService.getActor());
		productCharge.setUpdatedBy(actorService.getActor());
		service.saveProductCharge(productCharge);
		
		int noOfproductAfterCreation =  service.listProducts(futureRevision).size();		
		
		Assert.assertEquals(noOfproductBeforeCreation+1, noOfproductAfterCreation);
		
		// The map from usage type to products must hold the rule's usage type and list the new
		// product under it.
		Map<ServiceUsageType, List<Product>> serviceUsageTypeProductMap = service.getProductsByUsageType(futureRevision);
		Assert.assertNotNull(serviceUsageTypeProductMap);
		Assert.assertTrue(!serviceUsageTypeProductMap.isEmpty());
		Assert.assertTrue(serviceUsageTypeProductMap.containsKey(serviceUsageType));
		Assert.assertNotNull(serviceUsageTypeProductMap.get(serviceUsageType));
		
		List<Product> listProducts = serviceUsageTypeProductMap.get(serviceUsageType);
		Assert.assertTrue(listProducts.contains(product));
		
		// Charges are read at the future revision's start date.
		List<ProductCharge> productCharges = service.getProductCharges(product, futureRevision.getStartDate());
		// cond stays true unless the new product is found in the list and has no charges at that
		// date.
		boolean cond = true;
		for(Product p: listProducts) {
			if(p.equals(product))
				cond = cond && productCharges.size()>0;
		}
		Assert.assertTrue(cond);
	}
	
	@Test
	public void testFilterProductsSingleProductSingleMediationRule(){
		// Each filtering test first switches to the default tenant's owner, whom it also passes to
		// listProductRevisions.
		asUser(getDefaultTenant().getOwner());
		Map<String, String> selectedDiscriminators = new HashMap<String, String>();
		// Rule 19's first discriminator supplies the key; the value "6" must select only product
		// 33 for resource type 8.
		MediationRule mediationRule = mediationRuleDAO.find(19L);
		MediationRuleDiscriminator discriminator = mediationRule.getMediationRuleDiscriminators().iterator().next();
		selectedDiscriminators.put(discriminator.getServiceDiscriminator().getDiscriminatorName(), "6");
				
		// Arguments are the service instance, the resource type, the name-to-value map and the
		// user; one product revision must come back, holding exactly rule 19.
		List<ProductRevision> products = service.listProductRevisions(serviceInstanceDao.find(1L),resourceTypeDAO.find(8L),selectedDiscriminators,getDefaultTenant().getOwner());
		Assert.assertNotNull(products);
		Assert.assertEquals(products.size(), 1);
		Product product = productDAO.find(33L);
		Assert.assertEquals(product, products.get(0).getProduct());
		Assert.assertEquals(1, products.get(0).getMediationRules().size());
		Assert.assertEquals(mediationRule, products.get(0).getMediationRules().get(0));
	}
	
	@Test
	public void testFilterProductsSingleProductSingleMediationRuleNotEqualDescriminator(){
		asUser(getDefaultTenant().getOwner());
		Map<String, String> selectedDiscriminators = new HashMap<String, String>();
		MediationRule mediationRule = mediationRuleDAO.find(20L);
		MediationRuleDiscriminator discriminator = mediationRule.getMediationRuleDiscriminators().iterator().next();
		// The value "5" selects product 34 with rule 20 alone.
		selectedDiscriminators.put(discriminator.getServiceDiscriminator().getDiscriminatorName(), "5");
				
		List<ProductRevision> products = service.listProductRevisions(serviceInstanceDao.find(1L),resourceTypeDAO.find(9L),selectedDiscriminators,getDefaultTenant().getOwner());
		Assert.assertNotNull(products);
		Assert.assertEquals(products.size(), 1);
		Product product = productDAO.find(34L);
		Assert.assertEquals(product, products.get(0).getProduct());
		Assert.assertEquals(1, products.get(0).getMediationRules().size());
		Assert.assertEquals(mediationRule, products.get(0).getMediationRules().get(0));
		
		// With the value "10" for the same discriminator the list must be empty, so a differing
		// value removes the product.
		selectedDiscriminators = new HashMap<String, String>();
		selectedDiscriminators.put(discriminator.getServiceDiscriminator().getDiscriminatorName(), "10");
		products = service.listProductRevisions(serviceInstanceDao.find(1L),resourceTypeDAO.find(9L),selectedDiscriminators,getDefaultTenant().getOwner());
		Assert.assertNotNull(products);
		Assert.assertEquals(products.size(), 0);
	}
	
	@Test
	public void testFilterProductsMultipleProductWithSingleMediationRuleInEach(){
		asUser(getDefaultTenant().getOwner());
		Map<String, String> selectedDiscriminators = new HashMap<String, String>();
		MediationRule mediationRule1 = mediationRuleDAO.find(21L);
		MediationRuleDiscriminator discriminator = mediationRule1.getMediationRuleDiscriminators().iterator().next();
		// Both rules' discriminators get "100"; if both discriminators had the same name, the
		// second put would replace the first and the map would hold one entry.
		selectedDiscriminators.put(discriminator.getServiceDiscriminator().getDiscriminatorName(), "100");
		
		MediationRule mediationRule2 = mediationRuleDAO.find(22L);
		discriminator = mediationRule2.getMediationRuleDiscriminators().iterator().next();
		selectedDiscriminators.put(discriminator.getServiceDiscriminator().getDiscriminatorName(), "100");
				
		// Two products must come back in order, 35 with rule 21 and then 36 with rule 22.
		List<ProductRevision> products = service.listProductRevisions(serviceInstanceDao.find(1L),resourceTypeDAO.find(10L),selectedDiscriminators,getDefaultTenant().getOwner());
		Assert.assertNotNull(products);
		Assert.assertEquals(products.size(), 2);
		Product product = productDAO.find(35L);
		Assert.assertEquals(product, products.get(0).getProduct());
		Assert.assertEquals(1, products.get(0).getMediationRules().size());
		Assert.assertEquals(mediationRule1, products.get(0).getMediationRules().get(0));
	
		product = productDAO.find(36L);
		Assert.assertEquals(product, products.get(1).getProduct());
		Assert.assertEquals(1, products.get(1).getMediationRules().size());
		Assert.assertEquals(mediationRule2, products.get(1).getMediationRules().get(0));
	
	}
	
	@Test
	public void testFilterProductsMultipleProductAndNoMediationRuleDescriminatorsForOne(){
		asUser(getDefaultTenant().getOwner());
		Map<String, String> selectedDiscriminators = new HashMap<String, String>();
		MediationRule mediationRule1 = mediationRuleDAO.find(23L);
		MediationRuleDiscriminator discriminator = mediationRule1.getMediationRuleDiscriminators().iterator().next();
		selectedDiscriminators.put(discriminator.getServiceDiscriminator().getDiscriminatorName(), "10");
		
		MediationRule mediationRule2 = mediationRuleDAO.find(24L);
		discriminator = mediationRule2.getMediationRuleDiscriminators().iterator().next();
		selectedDiscriminators.put(discriminator.getServiceDiscriminator().getDiscriminatorName(), "10");
				
		// Three products must be listed for resource type 11; presence is checked without relying
		// on order.
		List<ProductRevision> products = service.listProductRevisions(serviceInstanceDao.find(1L),resourceTypeDAO.find(11L),selectedDiscriminators,getDefaultTenant().getOwner());
		Assert.assertNotNull(products);
		Assert.assertEquals(products.size(), 3);
		Product product = productDAO.find(37L);
		Assert.assertTrue(isProductPresentInProductRevisionList(products, product));	
		
		product = productDAO.find(38L);
		Assert.assertTrue(isProductPresentInProductRevisionList(products, product));	
		
		product = productDAO.find(39L);
		Assert.assertTrue(isProductPresentInProductRevisionList(products, product));	
	}
	
	@Test
	public void testFilterProductsMultipleRulesWithOrAndAndConditionCheck(){
		asUser(getDefaultTenant().getOwner());
		Map<String, String> selectedDiscriminators = new HashMap<String, String>();
		
		MediationRule mediationRule1 = mediationRuleDAO.find(27L);
		
		Set<MediationRuleDiscriminator> definedDiscriminators = mediationRule1.getMediationRuleDiscriminators();
		// Only discriminators 16 and 18 of rule 27 get values, 16 with "9" and 18 with "11"; any
		// other discriminators of the rule are left out of the map.
		for(MediationRuleDiscriminator  discriminator: definedDiscriminators){
			if(discriminator.getId().equals(16L)){
		
				selectedDiscriminators.put(discriminator.getServiceDiscriminator().getDiscriminatorName(), "9");
			}else if(discriminator.getId().equals(18L)){
				
				selectedDiscriminators.put(discriminator.getServiceDiscriminator().getDiscriminatorName(), "11");
			}
		}
		
		List<ProductRevision> products = service.listProductRevisions(serviceInstanceDao.find(1L),resourceTypeDAO.find(13L),selectedDiscriminators,getDefaultTenant().getOwner());
		Assert.assertNotNull(products);
		// Two products must come back; the first is product 40 with rule 27, which holds three
		// discriminators even though only two were given values.
		Assert.assertEquals(2, products.size());
		Product product = productDAO.find(40L);
		Assert.assertEquals(product, products.get(0).getProduct());
		Assert.assertEquals(1, products.get(0).getMediationRules().size());
		Assert.assertEquals(mediationRule1, products.get(0).getMediationRules().get(0));
		Assert.assertEquals(3, products.get(0).getMediationRules().get(0).getMediationRuleDiscriminators().size());
	}
	
	@Test
	public void testFilterProductsMultipleProductsWithCrossDiscriminators(){
		asUser(getDefaultTenant().getOwner());
		Map<String, String> selectedDiscriminators = new HashMap<String, String>();
		
		MediationRule mediationRule1 = mediationRuleDAO.find(29L);
		
		Set<MediationRuleDiscriminator> definedDiscriminators = mediationRule1.getMediationRuleDiscriminators();
		// Discriminator 20 of rule 29 gets "10" and discriminator 23 of rule 30 gets "5"; the two
		// entries come from different rules.
		for(MediationRuleDiscriminator  discriminator: definedDiscriminators){
			if(discriminator.getId().equals(20L)){
		
				selectedDiscriminators.put(discriminator.getServiceDiscriminator().getDiscriminatorName(), "10");
			}
		}
		MediationRule mediationRule2 = mediationRuleDAO.find(30L);
		Set<MediationRuleDiscriminator> definedDiscriminators1 = mediationRule2.getMediationRuleDiscriminators();
		for(MediationRuleDiscriminator discriminator: definedDiscriminators1){
			if(discriminator.getId().equals(23L)){
				
				selectedDiscriminators.put(discriminator.getServiceDiscriminator().getDiscriminatorName(), "5");
			}
		}
		List<ProductRevision> products = service.listProductRevisions(serviceInstanceDao.find(1L),resourceTypeDAO.find(14L),selectedDiscriminators,getDefaultTenant().getOwner());
		Assert.assertNotNull(products);
		// Four products must come back in the order 42, 43, 44 and 45.
		Assert.assertEquals(4, products.size());
		Product product1 = productDAO.find(42L);
		Assert.assertEquals(product1, products.get(0).getProduct());
		Product product2 = productDAO.find(43L);
		Assert.assertEquals(product2, products.get(1).getProduct());
		Product product3 = productDAO.find(44L);
		Assert.assertEquals(product3, products.get(2).getProduct());
		Product product4 = productDAO.find(45L);
		Assert.assertEquals(product4, products.get(3).getProduct());
	}
	
	@Test
	public void testFilterProductsWithNoSelectedDiscriminators(){
		asUser(getDefaultTenant().getOwner());
		// With an empty map, products 46 and 47 must both be listed for resource type 15.
		Map<String, String> selectedDiscriminators = new HashMap<String, String>();
		List<ProductRevision> products = service.listProductRevisions(serviceInstanceDao.find(1L),resourceTypeDAO.find(15L),selectedDiscriminators,getDefaultTenant().getOwner());
		Assert.assertNotNull(products);
		Product product1 = productDAO.find(46L);
		Assert.assertTrue(isProductPresentInProductRevisionList(products, product1));
		Product product2 = productDAO.find(47L);
		Assert.assertTrue(isProductPresentInProductRevisionList(products, product2));
	}
	
	
	/**
	 * Linear search by equals on each revision's product; a null list gives false, and product
	 * must be non-null because equals is called on it.
	 */
	boolean isProductPresentInProductRevisionList(List<ProductRevision> list, Product product){
		if(list == null)
			return false;
		for(ProductRevision productRevision : list){
			if(product.equals(productRevision.getProduct())){
				return true;
			}
		}
		return false;
	}
	
	
	/**
	 * Linear search of the service's usage types by id; returns null when none matches.
	 */
	private ServiceUsageType getServiceUsageTypes(ServiceInstance serviceInstance, Long serviceUsageTypeId){
		List<ServiceUsageType> usageTypeList = serviceInstance.getService().getServiceUsageTypes();
		
		for(ServiceUsageType serviceUsageType : usageTypeList){
			if(serviceUsageType.getId().equals(serviceUsageTypeId)){
				return serviceUsageType;
			}
		}
		
		return null;
	}
	
	/**
	 * Saves a rule for the given product, service instance and usage type with an empty
	 * discriminator set and a conversion factor of 1, directly through the DAO.
	 */
	private MediationRule createMediationRule(Long productId, Long serviceInstanceId, Long usageTypeId, String operator, Long version, Revision revision){
		
		ServiceInstance serviceInstance = serviceInstanceDao.find(serviceInstanceId);
		ServiceUsageType serviceUsageType = getServiceUsageTypes(serviceInstance, usageTypeId);
		MediationRule entity = new MediationRule();
		entity.setProduct(productDAO.find(productId));
		entity.setServiceInstance(serviceInstance);
		entity.setServiceUsageType(serviceUsageType);
		// "COMBINE" in any letter case gives COMBINE; every other string, including a misspelling,
		// gives EXCLUDE.
		if(operator.equalsIgnoreCase("COMBINE"))
			entity.setOperator(MediationRule.Operator.COMBINE);
		else
			entity.setOperator(MediationRule.Operator.EXCLUDE);
		entity.setVersion(version);
		entity.setRevision(revision);
		entity.setCreatedBy(actorService.getActor());
		entity.setRevision(revisionDAO.find(1L));
		entity.setMediationRuleDiscriminators(new HashSet<MediationRuleDiscriminator>());
		entity.setConversionFactor(new BigDecimal(1));
		mediationRuleDAO.save(entity);
		return entity;
	}
	
	@Test
	public void testFilterProducts1(){
		asUser(getDefaultTenant().getOwner());
		Map<String, String> selectedDiscriminators = new HashMap<String, String>();
		// For product 48, listed for service instance 1 and resource type 8 with no
		// discriminators, these tests expect it to be absent when both new rules sit on instance 2
		// (tests 1 and 5) and present when at least one sits on instance 1 (tests 2, 3, 4, 6 and
		// 7).
		createMediationRule(48L, 2L, 13L, "COMBINE", 1L ,channelService.getCurrentRevision(getDefaultTenant().getOwner().getTenant().getSourceChannel()));
		createMediationRule(48L, 2L, 14L, "EXCLUDE", 1L ,channelService.getCurrentRevision(getDefaultTenant().getOwner().getTenant().getSourceChannel()));
		
		List<ProductRevision> productRevisionList = service.listProductRevisions(serviceInstanceDao.find(1L), resourceTypeDAO.find(8L), selectedDiscriminators, getDefaultTenant().getOwner());
		Product absentProduct = productDAO.find(48L);
		Assert.assertFalse(isProductPresentInProductRevisionList(productRevisionList, absentProduct));
	}
	
	@Test
	public void testFilterProducts2(){
		asUser(getDefaultTenant().getOwner());
		Map<String, String> selectedDiscriminators = new HashMap<String, String>();
		// One COMBINE rule on instance 1 with usage type 15 is enough for product 48 to be listed,
		// even with an EXCLUDE rule on instance 2.
		createMediationRule(48L, 1L, 15L, "COMBINE", 1L ,channelService.getCurrentRevision(getDefaultTenant().getOwner().getTenant().getSourceChannel()));
		createMediationRule(48L, 2L, 14L, "EXCLUDE", 1L ,channelService.getCurrentRevision(getDefaultTenant().getOwner().getTenant().getSourceChannel()));
		
		List<ProductRevision> productRevisionList = service.listProductRevisions(serviceInstanceDao.find(1L), resourceTypeDAO.find(8L), selectedDiscriminators, getDefaultTenant().getOwner());
		Product product = productDAO.find(48L);
		Assert.assertTrue(isProductPresentInProductRevisionList(productRevisionList, product));
	}
	
	@Test
	public void testFilterProducts3(){
		asUser(getDefaultTenant().getOwner());
		Map<String, String> selectedDiscriminators = new HashMap<String, String>();
		// Here the instance 1 rule is the EXCLUDE one, and product 48 is still expected in the
		// listing.
		createMediationRule(48L, 2L, 14L, "COMBINE", 1L,channelService.getCurrentRevision(getDefaultTenant().getOwner().getTenant().getSourceChannel()));
		createMediationRule(48L, 1L, 15L, "EXCLUDE", 1L,channelService.getCurrentRevision(getDefaultTenant().getOwner().getTenant().getSourceChannel()));
		
		List<ProductRevision> productRevisionList = service.listProductRevisions(serviceInstanceDao.find(1L), resourceTypeDAO.find(8L), selectedDiscriminators, getDefaultTenant().getOwner());
		Product product = productDAO.find(48L);
		Assert.assertTrue(isProductPresentInProductRevisionList(productRevisionList, product));
	}
	
	@Test
	public void testFilterProducts4(){
		asUser(getDefaultTenant().getOwner());
		Map<String, String> selectedDiscriminators = new HashMap<String, String>();
		// Both rules are on instance 1, COMBINE for usage type 16 and EXCLUDE for usage type 15;
		// the product must be listed.
		createMediationRule(48L, 1L, 16L, "COMBINE", 1L ,channelService.getCurrentRevision(getDefaultTenant().getOwner().getTenant().getSourceChannel()));
		createMediationRule(48L, 1L, 15L, "EXCLUDE", 1L ,channelService.getCurrentRevision(getDefaultTenant().getOwner().getTenant().getSourceChannel()));
		
		List<ProductRevision> productRevisionList = service.listProductRevisions(serviceInstanceDao.find(1L), resourceTypeDAO.find(8L), selectedDiscriminators, getDefaultTenant().getOwner());
		Product product = productDAO.find(48L);
		Assert.assertTrue(isProductPresentInProductRevisionList(productRevisionList, product));
	}
	
	@Test
	public void testFilterProducts5(){
		asUser(getDefaultTenant().getOwner());
		Map<String, String> selectedDiscriminators = new HashMap<String, String>();
		// Two COMBINE rules, both on instance 2, leave product 48 out of the instance 1 listing.
		createMediationRule(48L, 2L, 13L, "COMBINE", 1L,channelService.getCurrentRevision(getDefaultTenant().getOwner().getTenant().getSourceChannel()));
		createMediationRule(48L, 2L, 14L, "COMBINE", 1L,channelService.getCurrentRevision(getDefaultTenant().getOwner().getTenant().getSourceChannel()));
		
		List<ProductRevision> productRevisionList = service.listProductRevisions(serviceInstanceDao.find(1L), resourceTypeDAO.find(8L), selectedDiscriminators, getDefaultTenant().getOwner());
		Product product = productDAO.find(48L);
		Assert.assertFalse(isProductPresentInProductRevisionList(productRevisionList, product));
	}
	
	@Test
	public void testFilterProducts6(){
		asUser(getDefaultTenant().getOwner());
		Map<String, String> selectedDiscriminators = new HashMap<String, String>();
		createMediationRule(48L, 1L, 15L, "COMBINE", 1L,channelService.getCurrentRevision(getDefaultTenant().getOwner().getTenant().getSourceChannel()));
		createMediationRule(48L, 2L, 14L, "COMBINE", 1L,channelService.getCurrentRevision(getDefaultTenant().getOwner().getTenant().getSourceChannel()));
		
		List<ProductRevision> productRevisionList = service.listProductRevisions(serviceInstanceDao.find(1L), resourceTypeDAO.find(8L), selectedDiscriminators, getDefaultTenant().getOwner());
		Product product = productDAO.find(48L);
		Assert.assertTrue(isProductPresentInProductRevisionList(productRevisionList, product));
	}
	
	@Test
	public void testFilterProducts7(){
		asUser(getDefaultTenant().getOwner());
		Map<String, String> selectedDiscriminators = new HashMap<String, String>();
		createMediationRule(48L, 1L, 15L, "COMBINE", 1L,channelService.getCurrentRevision(getDefaultTenant().getOwner().getTenant().getSourceChannel()));
		createMediationRule(48L, 1L, 16L, "COMBINE", 1L,channelService.getCurrentRevision(getDefaultTenant().getOwner().getTenant().getSourceChannel()));
		
		List<ProductRevision> productRevisionList = service.listProductRevisions(serviceInstanceDao.find(1L), resourceTypeDAO.find(8L), selectedDiscriminators, getDefaultTenant().getOwner());
		Product product = productDAO.find(48L);
		Assert.assertTrue(isProductPresentInProductRevisionList(productRevisionList, product));
	}
	
	@Test
	public void testFilterProductsPassingOneDiscriminatorOnly(){
		asUser(getDefaultTenant().getOwner());
		Map<String, String> selectedDiscriminators = new HashMap<String, String>();
		// Rule, discriminator, resource type and product all use id 41000; one discriminator set
		// to "5" must give exactly one product, 41000.
		MediationRule mediationRule = mediationRuleDAO.find(41000L);
		Set<MediationRuleDiscriminator> definedDiscriminators1 = mediationRule.getMediationRuleDiscriminators();
		for(MediationRuleDiscriminator discriminator: definedDiscriminators1){
			if(discriminator.getId().equals(41000L)){
				
				selectedDiscriminators.put(discriminator.getServiceDiscriminator().getDiscriminatorName(), "5");
			}
		}
		List<ProductRevision> products = service.listProductRevisions(serviceInstanceDao.find(1L),resourceTypeDAO.find(41000L),selectedDiscriminators,getDefaultTenant().getOwner());
		Assert.assertNotNull(products);
		Assert.assertEquals(1, products.size());
		Product product = productDAO.find(41000L);
		Assert.assertTrue(isProductPresentInProductRevisionList(products, product));

	}
	
	@Test
	public void testFilterProducts8(){
		asUser(getDefaultTenant().getOwner());
		Map<String, String> selectedDiscriminators = new HashMap<String, String>();
		// A rule on instance 1 does not make product 48 appear when listing instance 3 with
		// resource type 7.
		createMediationRule(48L, 1L, 16L, "COMBINE", 1L ,channelService.getCurrentRevision(getDefaultTenant().getOwner().getTenant().getSourceChannel()));
		
		List<ProductRevision> productRevisionList = service.listProductRevisions(serviceInstanceDao.find(3L), resourceTypeDAO.find(7L), selectedDiscriminators, getDefaultTenant().getOwner());
		Product product = productDAO.find(48L);
		Assert.assertFalse(isProductPresentInProductRevisionList(productRevisionList, product));
	}
	
	@Test
	public void testProductFilteringWithEqualityOperatorMatch(){
		asUser(getDefaultTenant().getOwner());
		Map<String,String> selectedDiscriminators = new HashMap<String, String>();
		// For rule 3001 the value "10" must keep product 3000 in the listing for instance 4 and
		// resource type 17.
		MediationRule mediationRule = mediationRuleDAO.find(3001L);
		MediationRuleDiscriminator discriminator = getMediationRuleDiscriminator(mediationRule,3001L);
		selectedDiscriminators.put(discriminator.getServiceDiscriminator().getDiscriminatorName(), "10");
		ServiceInstance serviceInstance = serviceInstanceDao.find(4L);
		List<ProductRevision> productRevisionList = service.listProductRevisions(serviceInstance,resourceTypeDAO.find(17L),selectedDiscriminators,getDefaultTenant().getOwner());
		Product product = productDAO.find(3000L);
		Assert.assertTrue(isProductPresentInProductRevisionList(productRevisionList, product));
	}
	
	@Test
	public void testProductFilteringWithEqualityOperatorMismatch(){
		asUser(getDefaultTenant().getOwner());
		Map<String,String> selectedDiscriminators = new HashMap<String, String>();
		MediationRule mediationRule = mediationRuleDAO.find(3001L);
		MediationRuleDiscriminator discriminator = getMediationRuleDiscriminator(mediationRule,3001L);
		// The value "50" for the same discriminator must drop product 3000.
		selectedDiscriminators.put(discriminator.getServiceDiscriminator().getDiscriminatorName(), "50");
		ServiceInstance serviceInstance = serviceInstanceDao.find(4L);
		List<ProductRevision> productRevisionList = service.listProductRevisions(serviceInstance,resourceTypeDAO.find(17L),selectedDiscriminators,getDefaultTenant().getOwner());
		Product product = productDAO.find(3000L);
		Assert.assertFalse(isProductPresentInProductRevisionList(productRevisionList, product));
	}
	
	@Test
	public void testProductFilteringWithInequalityOperatorMatch(){
		asUser(getDefaultTenant().getOwner());
		Map<String,String> selectedDiscriminators = new HashMap<String, String>();
		// For rule 4001 the outcomes are the other way round from rule 3001: "50" keeps product
		// 4000 and "10" drops it.
		MediationRule mediationRule = mediationRuleDAO.find(4001L);
		MediationRuleDiscriminator discriminator = getMediationRuleDiscriminator(mediationRule,4001L);
		selectedDiscriminators.put(discriminator.getServiceDiscriminator().getDiscriminatorName(), "50");
		ServiceInstance serviceInstance = serviceInstanceDao.find(4L);
		List<ProductRevision> productRevisionList = service.listProductRevisions(serviceInstance,resourceTypeDAO.find(17L),selectedDiscriminators,getDefaultTenant().getOwner());
		Product product = productDAO.find(4000L);
		Assert.assertTrue(isProductPresentInProductRevisionList(productRevisionList, product));
	}
	
	@Test
	public void testProductFilteringWithInequalityOperatorMismatch(){
		asUser(getDefaultTenant().getOwner());
		Map<String,String> selectedDiscriminators = new HashMap<String, String>();
		MediationRule mediationRule = mediationRuleDAO.find(4001L);
		MediationRuleDiscriminator discriminator = getMediationRuleDiscriminator(mediationRule,4001L);
		selectedDiscriminators.put(discriminator.getServiceDiscriminator().getDiscriminatorName(), "10");
		ServiceInstance serviceInstance = serviceInstanceDao.find(4L);
		List<ProductRevision> productRevisionList = service.listProductRevisions(serviceInstance,resourceTypeDAO.find(17L),selectedDiscriminators,getDefaultTenant().getOwner());
		Product product = productDAO.find(4000L);
		Assert.assertFalse(isProductPresentInProductRevisionList(productRevisionList, product));
	}
	
	/**
	 * Linear search of a rule's discriminators by id; returns null when absent, and every caller
	 * dereferences the result, so the id must exist on that rule.
	 */
	private MediationRuleDiscriminator getMediationRuleDiscriminator(MediationRule mediationRule, Long mediationRuleDiscriminatorId){
		Set<MediationRuleDiscriminator> mediationRuleDiscriminators = mediationRule.getMediationRuleDiscriminators();
		for(MediationRuleDiscriminator discriminator: mediationRuleDiscriminators){
			if(discriminator.getId().equals(mediationRuleDiscriminatorId)){
				return discriminator;
			}
		}
		return null;
	}
	
	@Test
	public void testProductFilterinWithMultipleDiscriminatorOnSameUsageType(){
		asUser(getDefaultTenant().getOwner());
		Map<String,String> selectedDiscriminators = new HashMap<String, String>();
		// Rule 9001's single discriminator accepts "10" and "15" but not "13", and an empty map
		// lists product 9000 again.
		MediationRule mediationRule = mediationRuleDAO.find(9001L);
		MediationRuleDiscriminator discriminator = getMediationRuleDiscriminator(mediationRule,9001L);
		selectedDiscriminators.put(discriminator.getServiceDiscriminator().getDiscriminatorName(), "10");
		ServiceInstance serviceInstance = serviceInstanceDao.find(4L);
		List<ProductRevision> productRevisionList = service.listProductRevisions(serviceInstance,resourceTypeDAO.find(17L),selectedDiscriminators,getDefaultTenant().getOwner());
		Product product = productDAO.find(9000L);
		Assert.assertTrue(isProductPresentInProductRevisionList(productRevisionList, product));
		
		// A new map is built for each case so that earlier values do not carry over.
		selectedDiscriminators = new HashMap<String, String>();
		discriminator = getMediationRuleDiscriminator(mediationRule,9001L);
		selectedDiscriminators.put(discriminator.getServiceDiscriminator().getDiscriminatorName(), "15");
		productRevisionList = service.listProductRevisions(serviceInstance,resourceTypeDAO.find(17L),selectedDiscriminators,getDefaultTenant().getOwner());
		Assert.assertTrue(isProductPresentInProductRevisionList(productRevisionList, product));
		
		selectedDiscriminators = new HashMap<String, String>();
		discriminator = getMediationRuleDiscriminator(mediationRule,9001L);
		selectedDiscriminators.put(discriminator.getServiceDiscriminator().getDiscriminatorName(), "13");
		productRevisionList = service.listProductRevisions(serviceInstance,resourceTypeDAO.find(17L),selectedDiscriminators,getDefaultTenant().getOwner());
		Assert.assertFalse(isProductPresentInProductRevisionList(productRevisionList, product));
		
		// With the map left empty the product must be listed.
		selectedDiscriminators = new HashMap<String, String>();
		discriminator = getMediationRuleDiscriminator(mediationRule,9001L);
		productRevisionList = service.listProductRevisions(serviceInstance,resourceTypeDAO.find(17L),selectedDiscriminators,getDefaultTenant().getOwner());
		Assert.assertTrue(isProductPresentInProductRevisionList(productRevisionList, product));
	}
	
	@Test
	public void testProductFilterinWithMultipleDiscriminatorOnDifferentComponentsAndEqualityDiscriminators(){
		asUser(getDefaultTenant().getOwner());
		Map<String,String> selectedDiscriminators = new HashMap<String, String>();
		// For rule 10001, each discriminator alone keeps product 10000 (10001 with "10", 10002
		// with "15"). Together, only the pair 10001=10 and 10002=15 does; the pairs 15/10, 10/10
		// and 15/15 drop it.
		MediationRule mediationRule = mediationRuleDAO.find(10001L);
		MediationRuleDiscriminator discriminator = getMediationRuleDiscriminator(mediationRule,10001L);
		selectedDiscriminators.put(discriminator.getServiceDiscriminator().getDiscriminatorName(), "10");
		ServiceInstance serviceInstance = serviceInstanceDao.find(4L);
		List<ProductRevision> productRevisionList = service.listProductRevisions(serviceInstance,resourceTypeDAO.find(17L),selectedDiscriminators,getDefaultTenant().getOwner());
		Product product = productDAO.find(10000L);
		Assert.assertTrue(isProductPresentInProductRevisionList(productRevisionList, product));
		
		selectedDiscriminators = new HashMap<String, String>();
		discriminator = getMediationRuleDiscriminator(mediationRule,10002L);
		selectedDiscriminators.put(discriminator.getServiceDiscriminator().getDiscriminatorName(), "15");
		productRevisionList = service.listProductRevisions(serviceInstance,resourceTypeDAO.find(17L),selectedDiscriminators,getDefaultTenant().getOwner());
		Assert.assertTrue(isProductPresentInProductRevisionList(productRevisionList, product));
		
		selectedDiscriminators = new HashMap<String, String>();
		discriminator = getMediationRuleDiscriminator(mediationRule,10001L);
		selectedDiscriminators.put(discriminator.getServiceDiscriminator().getDiscriminatorName(), "10");
		discriminator = getMediationRuleDiscriminator(mediationRule,10002L);
		selectedDiscriminators.put(discriminator.getServiceDiscriminator().getDiscriminatorName(), "15");
		productRevisionList = service.listProductRevisions(serviceInstance,resourceTypeDAO.find(17L),selectedDiscriminators,getDefaultTenant().getOwner());
		Assert.assertTrue(isProductPresentInProductRevisionList(productRevisionList, product));
		
		selectedDiscriminators = new HashMap<String, String>();
		discriminator = getMediationRuleDiscriminator(mediationRule,10001L);
		selectedDiscriminators.put(discriminator.getServiceDiscriminator().getDiscriminatorName(), "15");
		discriminator = getMediationRuleDiscriminator(mediationRule,10002L);
		selectedDiscriminators.put(discriminator.getServiceDiscriminator().getDiscriminatorName(), "10");
		productRevisionList = service.listProductRevisions(serviceInstance,resourceTypeDAO.find(17L),selectedDiscriminators,getDefaultTenant().getOwner());
		Assert.assertFalse(isProductPresentInProductRevisionList(productRevisionList, product));
		
		selectedDiscriminators = new HashMap<String, String>();
		discriminator = getMediationRuleDiscriminator(mediationRule,10001L);
		selectedDiscriminators.put(discriminator.getServiceDiscriminator().getDiscriminatorName(), "10");
		discriminator = getMediationRuleDiscriminator(mediationRule,10002L);
		selectedDiscriminators.put(discriminator.getServiceDiscriminator().getDiscriminatorName(), "10");
		productRevisionList = service.listProductRevisions(serviceInstance,resourceTypeDAO.find(17L),selectedDiscriminators,getDefaultTenant().getOwner());
		Assert.assertFalse(isProductPresentInProductRevisionList(productRevisionList, product));
		
		selectedDiscriminators = new HashMap<String, String>();
		discriminator = getMediationRuleDiscriminator(mediationRule,10001L);
		selectedDiscriminators.put(discriminator.getServiceDiscriminator().getDiscriminatorName(), "15");
		discriminator = getMediationRuleDiscriminator(mediationRule,10002L);
		selectedDiscriminators.put(discriminator.getServiceDiscriminator().getDiscriminatorName(), "15");
		productRevisionList = service.listProductRevisions(serviceInstance,resourceTypeDAO.find(17L),selectedDiscriminators,getDefaultTenant().getOwner());
		Assert.assertFalse(isProductPresentInProductRevisionList(productRevisionList, product));
		
		selectedDiscriminators = new HashMap<String, String>();
		discriminator = getMediationRuleDiscriminator(mediationRule,10001L);
		// A value of "13" for discriminator 10001 alone drops the product, while an empty map
		// lists it.
		selectedDiscriminators.put(discriminator.getServiceDiscriminator().getDiscriminatorName(), "13");
		productRevisionList = service.listProductRevisions(serviceInstance,resourceTypeDAO.find(17L),selectedDiscriminators,getDefaultTenant().getOwner());
		Assert.assertFalse(isProductPresentInProductRevisionList(productRevisionList, product));
		
		selectedDiscriminators = new HashMap<String, String>();
		discriminator = getMediationRuleDiscriminator(mediationRule,10001L);
		productRevisionList = service.listProductRevisions(serviceInstance,resourceTypeDAO.find(17L),selectedDiscriminators,getDefaultTenant().getOwner());
		Assert.assertTrue(isProductPresentInProductRevisionList(productRevisionList, product));
	}
	
	
	@Test
	public void testProductFilterinWithMultipleDiscriminatorOnDifferentComponents(){
		asUser(getDefaultTenant().getOwner());
		Map<String,String> selectedDiscriminators = new HashMap<String, String>();
		// For rule 11001, discriminator 11001 accepts "11" and 11002 accepts "15" alone or
		// together. The pairs 15/11, 11/16 and 10/15 each drop product 11000.
		MediationRule mediationRule = mediationRuleDAO.find(11001L);
		MediationRuleDiscriminator discriminator = getMediationRuleDiscriminator(mediationRule,11001L);
		selectedDiscriminators.put(discriminator.getServiceDiscriminator().getDiscriminatorName(), "11");
		ServiceInstance serviceInstance = serviceInstanceDao.find(4L);
		List<ProductRevision> productRevisionList = service.listProductRevisions(serviceInstance,resourceTypeDAO.find(17L),selectedDiscriminators,getDefaultTenant().getOwner());
		Product product = productDAO.find(11000L);
		Assert.assertTrue(isProductPresentInProductRevisionList(productRevisionList, product));
		
		selectedDiscriminators = new HashMap<String, String>();
		discriminator = getMediationRuleDiscriminator(mediationRule,11002L);
		selectedDiscriminators.put(discriminator.getServiceDiscriminator().getDiscriminatorName(), "15");
		productRevisionList = service.listProductRevisions(serviceInstance,resourceTypeDAO.find(17L),selectedDiscriminators,getDefaultTenant().getOwner());
		Assert.assertTrue(isProductPresentInProductRevisionList(productRevisionList, product));
		
		selectedDiscriminators = new HashMap<String, String>();
		discriminator = getMediationRuleDiscriminator(mediationRule,11001L);
		selectedDiscriminators.put(discriminator.getServiceDiscriminator().getDiscriminatorName(), "11");
		discriminator = getMediationRuleDiscriminator(mediationRule,11002L);
		selectedDiscriminators.put(discriminator.getServiceDiscriminator().getDiscriminatorName(), "15");
		productRevisionList = service.listProductRevisions(serviceInstance,resourceTypeDAO.find(17L),selectedDiscriminators,getDefaultTenant().getOwner());
		Assert.assertTrue(isProductPresentInProductRevisionList(productRevisionList, product));
		
		selectedDiscriminators = new HashMap<String, String>();
		discriminator = getMediationRuleDiscriminator(mediationRule,11001L);
		selectedDiscriminators.put(discriminator.getServiceDiscriminator().getDiscriminatorName(), "15");
		discriminator = getMediationRuleDiscriminator(mediationRule,11002L);
		selectedDiscriminators.put(discriminator.getServiceDiscriminator().getDiscriminatorName(), "11");
		productRevisionList = service.listProductRevisions(serviceInstance,resourceTypeDAO.find(17L),selectedDiscriminators,getDefaultTenant().getOwner());
		Assert.assertFalse(isProductPresentInProductRevisionList(productRevisionList, product));
		
		selectedDiscriminators = new HashMap<String, String>();
		discriminator = getMediationRuleDiscriminator(mediationRule,11001L);
		selectedDiscriminators.put(discriminator.getServiceDiscriminator().getDiscriminatorName(), "11");
		discriminator = getMediationRuleDiscriminator(mediationRule,11002L);
		selectedDiscriminators.put(discriminator.getServiceDiscriminator().getDiscriminatorName(), "16");
		productRevisionList = service.listProductRevisions(serviceInstance,resourceTypeDAO.find(17L),selectedDiscriminators,getDefaultTenant().getOwner());
		Assert.assertFalse(isProductPresentInProductRevisionList(productRevisionList, product));
		
		selectedDiscriminators = new HashMap<String, String>();
		discriminator = getMediationRuleDiscriminator(mediationRule,11001L);
		selectedDiscriminators.put(discriminator.getServiceDiscriminator().getDiscriminatorName(), "10");
		discriminator = getMediationRuleDiscriminator(mediationRule,11002L);
		selectedDiscriminators.put(discriminator.getServiceDiscriminator().getDiscriminatorName(), "15");
		productRevisionList = service.listProductRevisions(serviceInstance,resourceTypeDAO.find(17L),selectedDiscriminators,getDefaultTenant().getOwner());
		Assert.assertFalse(isProductPresentInProductRevisionList(productRevisionList, product));
		
		selectedDiscriminators = new HashMap<String, String>();
		discriminator = getMediationRuleDiscriminator(mediationRule,11001L);
		// With no values selected, product 11000 is listed again.
		productRevisionList = service.listProductRevisions(serviceInstance,resourceTypeDAO.find(17L),selectedDiscriminators,getDefaultTenant().getOwner());
		Assert.assertTrue(isProductPresentInProductRevisionList(productRevisionList, product));
	}
	
	@Test
	public void testProductFilterinWithMultipleDiscriminatorOnSameAndDifferentComponents(){
		asUser(getDefaultTenant().getOwner());
		Map<String,String> selectedDiscriminators = new HashMap<String, String>();
		// For rule 12001, "10" on 12001 keeps product 12000, and adding "15" on 12002 to the same
		// map keeps it too.
		MediationRule mediationRule = mediationRuleDAO.find(12001L);
		MediationRuleDiscriminator discriminator = getMediationRuleDiscriminator(mediationRule,12001L);
		selectedDiscriminators.put(discriminator.getServiceDiscriminator().getDiscriminatorName(), "10");
		ServiceInstance serviceInstance = serviceInstanceDao.find(4L);
		List<ProductRevision> productRevisionList = service.listProductRevisions(serviceInstance,resourceTypeDAO.find(17L),selectedDiscriminators,getDefaultTenant().getOwner());
		Product product = productDAO.find(12000L);
		Assert.assertTrue(isProductPresentInProductRevisionList(productRevisionList, product));
		
		// The map is not renewed here, so the call sends both the 12001 and the 12002 entry.
		discriminator = getMediationRuleDiscriminator(mediationRule,12002L);
		selectedDiscriminators.put(discriminator.getServiceDiscriminator().getDiscriminatorName(), "15");
		productRevisionList = service.listProductRevisions(serviceInstance,resourceTypeDAO.find(17L),selectedDiscriminators,getDefaultTenant().getOwner());
		Assert.assertTrue(isProductPresentInProductRevisionList(productRevisionList, product));
		
		selectedDiscriminators = new HashMap<String, String>();
		discriminator = getMediationRuleDiscriminator(mediationRule,12003L);
		// Discriminator 12003 alone with "20" keeps the product, as does 12001=10 with 12003=20;
		// replacing either value (16 on 12003, 11 on 12001) drops it.
		selectedDiscriminators.put(discriminator.getServiceDiscriminator().getDiscriminatorName(), "20");
		productRevisionList = service.listProductRevisions(serviceInstance,resourceTypeDAO.find(17L),selectedDiscriminators,getDefaultTenant().getOwner());
		Assert.assertTrue(isProductPresentInProductRevisionList(productRevisionList, product));
		
		selectedDiscriminators = new HashMap<String, String>();
		discriminator = getMediationRuleDiscriminator(mediationRule,12001L);
		selectedDiscriminators.put(discriminator.getServiceDiscriminator().getDiscriminatorName(), "10");
		discriminator = getMediationRuleDiscriminator(mediationRule,12003L);
		selectedDiscriminators.put(discriminator.getServiceDiscriminator().getDiscriminatorName(), "20");
		productRevisionList = service.listProductRevisions(serviceInstance,resourceTypeDAO.find(17L),selectedDiscriminators,getDefaultTenant().getOwner());
		Assert.assertTrue(isProductPresentInProductRevisionList(productRevisionList, product));
		
		selectedDiscriminators = new HashMap<String, String>();
		discriminator = getMediationRuleDiscriminator(mediationRule,12001L);
		selectedDiscriminators.put(discriminator.getServiceDiscriminator().getDiscriminatorName(), "10");
		discriminator = getMediationRuleDiscriminator(mediationRule,12003L);
		selectedDiscriminators.put(discriminator.getServiceDiscriminator().getDiscriminatorName(), "16");
		productRevisionList = service.listProductRevisions(serviceInstance,resourceTypeDAO.find(17L),selectedDiscriminators,getDefaultTenant().getOwner());
		Assert.assertFalse(isProductPresentInProductRevisionList(productRevisionList, product));
		
		selectedDiscriminators = new HashMap<String, String>();
		discriminator = getMediationRuleDiscriminator(mediationRule,12001L);
		selectedDiscriminators.put(discriminator.getServiceDiscriminator().getDiscriminatorName(), "11");
		discriminator = getMediationRuleDiscriminator(mediationRule,12003L);
		selectedDiscriminators.put(discriminator.getServiceDiscriminator().getDiscriminatorName(), "20");
		productRevisionList = service.listProductRevisions(serviceInstance,resourceTypeDAO.find(17L),selectedDiscriminators,getDefaultTenant().getOwner());
		Assert.assertFalse(isProductPresentInProductRevisionList(productRevisionList, product));
		
		selectedDiscriminators = new HashMap<String, String>();
		discriminator = getMediationRuleDiscriminator(mediationRule,12001L);
		productRevisionList = service.listProductRevisions(serviceInstance,resourceTypeDAO.find(17L),selectedDiscriminators,getDefaultTenant().getOwner());
		Assert.assertTrue(isProductPresentInProductRevisionList(productRevisionList, product));
	}
	
	@Test
	public void testProductFilteringWithRemovedProduct() {
		asUser(getDefaultTenant().getOwner());
		Map<String,String> selectedDiscriminators = new HashMap<String, String>();
		ServiceInstance serviceInstance = serviceInstanceDao.find(4L);
		// This overload adds the date at which to list; product 15000 must be listed as of now.
		List<ProductRevision> productRevisionList = service.listProductRevisions(serviceInstance,resourceTypeDAO.find(17L),selectedDiscriminators,getDefaultTenant().getOwner(),new Date());
		// locateProduct is called with true, and must return product 15000 for the check to run.
		Product product = service.locateProduct("15000",true);
		Assert.assertTrue(isProductPresentInProductRevisionList(productRevisionList, product));
		Date date = new Date();
		// The deprecated Date setters count the year from 1900 and the month from zero, and change
		// only those fields of the current time; the listing at that earlier date must still
		// contain product 15000.
		date.setYear(113);
		date.setMonth(0);
		date.setDate(15);
		productRevisionList = service.listProductRevisions(serviceInstance,resourceTypeDAO.find(17L),selectedDiscriminators,getDefaultTenant().getOwner(),date);
		Assert.assertTrue(isProductPresentInProductRevisionList(productRevisionList, product));
	}	
	
	@Test
	public void testProductFilteringWithDateBeforeCreationDate() {
		asUser(getDefaultTenant().getOwner());
		Map<String,String> selectedDiscriminators = new HashMap<String, String>();
		Date date = new Date();
		date.setYear(110);
		date.setMonth(0);
		date.setDate(1);
		ServiceInstance serviceInstance = serviceInstanceDao.find(4L);
		// Lists as of the current time and expects product 15000 among the results.
		List<ProductRevision> productRevisionList = service.listProductRevisions(serviceInstance,resourceTypeDAO.find(17L),selectedDiscriminators,getDefaultTenant().getOwner(),new Date());
		Product product = service.locateProduct("15000",true);
		Assert.assertTrue(isProductPresentInProductRevisionList(productRevisionList, product));
	}

	//Methods Just used for testing
	
	private Product createProductInTheRevisionGiven(Revision revision)
	{
		// A random suffix from 0 to 999 varies the product name between calls, although two calls
		// can still draw the same number.
		int randomInt = random.nextInt(1000);
		// Builds a product with a new category on service instance 1, one COMBINE rule without
		// discriminators in the given revision, and a charge of 100 in currency 1 in that
		// revision.
		Product product = new Product(null,
		"TestproductInCurrentRevision"+randomInt,
		"TestProductDesc",
		"",
		actorService.getActor());
		Category category = addCategory();
		product.setCategory(category);

		ServiceInstance serviceInstance = serviceInstanceDao.find(1L);
		product.setServiceInstance(serviceInstance);

		Set<MediationRule> mediationRules = new HashSet<MediationRule>();
		
		MediationRule mediationRule 	= new MediationRule();
		
		//Use the first one
		ServiceUsageType serviceUsageType = serviceInstance.getService().getServiceUsageTypes().iterator().next();
		
		mediationRule.setServiceUsageType(serviceUsageType);
		mediationRule.setServiceInstance(serviceInstance);
		mediationRule.setProduct(product);
		mediationRule.setCreatedBy(getRootUser());
		mediationRule.setOperator(MediationRule.Operator.COMBINE);
		mediationRule.setMediationRuleDiscriminators(new HashSet<MediationRuleDiscriminator>());
		// The rule carries the given revision, so the product belongs to that revision.
		mediationRule.setRevision(revision);			
		mediationRules.add(mediationRule);
		
		//Create the product in the given revision
		service.createProduct(product, mediationRules);
		
		//Create Price
		productCharge = new ProductCharge();
		// The charge is built after createProduct because it references the created product; it
		// also replaces the productCharge field.
		productCharge.setProduct(product); 
		productCharge.setRevision(revision);
		productCharge.setCatalog(null);
		productCharge.setCurrencyValue(currencyValueDAO.find(1L));
		productCharge.setPrice(BigDecimal.valueOf(100));
		productCharge.setCreatedAt(new Date());
		productCharge.setCreatedBy(actorService.getActor());
		productCharge.setUpdatedBy(actorService.getActor());
		service.saveProductCharge(productCharge);
		return product;
	}
	
	@Test
	public void testRetiredProductBehaviour(){
	
		// Both products start in the product revision maps of the current and future channel
		// revisions.
		Revision currentRevision = channelService.getCurrentRevision(null);
		Product product1 = createProductInTheRevisionGiven(currentRevision);
		Product product2 = createProductInTheRevisionGiven(currentRevision);
		
		ChannelRevision currentChannelRevision = channelService.getCurrentChannelRevision(null, false);
		ChannelRevision futureChannelRevision = channelService.getFutureChannelRevision(null, false);
		
		Assert.assertTrue(currentChannelRevision.getProductRevisionsMap().get(product1) != null);
		Assert.assertTrue(currentChannelRevision.getProductRevisionsMap().get(product2) != null);
		Assert.assertTrue(futureChannelRevision.getProductRevisionsMap().get(product1) != null);
		Assert.assertTrue(futureChannelRevision.getProductRevisionsMap().get(product2) != null);
	
		// Removing with false leaves product 1 in both the current and the future maps.
		service.removeProductById(product1.getId().toString(),false);
		
		currentChannelRevision = channelService.getCurrentChannelRevision(null, false);
		futureChannelRevision = channelService.getFutureChannelRevision(null, false);
		Assert.assertTrue(currentChannelRevision.getProductRevisionsMap().get(product1) != null);
		Assert.assertTrue(futureChannelRevision.getProductRevisionsMap().get(product1) != null);
		
		
		// Removing with true leaves product 2 in the current map but takes it out of the future
		// one.
		service.removeProductById(product2.getId().toString(),true);
		currentChannelRevision = channelService.getCurrentChannelRevision(null, false);
		futureChannelRevision = channelService.getFutureChannelRevision(null, false);
		Assert.assertTrue(currentChannelRevision.getProductRevisionsMap().get(product2) != null);
		Assert.assertTrue(futureChannelRevision.getProductRevisionsMap().get(product2) == null);
		
	}
	
	@Test
	public void testListProductsByServiceInstance(){
		ServiceInstance serviceInstance = serviceInstanceDao.find(1L);
		// Both the 0, 0 and the 1, 1 arguments must return products for service instance 1.
		List<Product> products = service.listProductsByServiceInstance(serviceInstance, 0, 0);
		Assert.assertTrue(products.size() > 0);
		products = service.listProductsByServiceInstance(serviceInstance, 1, 1);
		Assert.assertTrue(products.size() > 0);		
	}	
	
	@Test
	public void testGetProductsByNamePattern(){
		// "ISOGroup" and "isoGroup" must match the same number of products, so name matching
		// ignores case.
		List<Product> products = service.listProducts("ISOGroup", 0, 0, channelService.getCurrentRevision(null));
		Assert.assertTrue(products.size() > 0);
		List<Product> products1 = service.listProducts("isoGroup", 0, 0, channelService.getCurrentRevision(null));
		Assert.assertTrue(products1.size() > 0);
		Assert.assertEquals(products.size(),products1.size());
	}
	
	
	@Test
	public void testLocateProductByIdExcludeSoftDeleted(){
		// Product 1 must be named "Volume" in any case, and id "-1" must give null.
		Assert.assertTrue(service.locateProductById("1").getName().equalsIgnoreCase("Volume"));
		Assert.assertEquals(null,service.locateProductById("-1"));
	}
	
	@Test
	public void testupdateProduct(){		
		Product product = service.locateProductById("1");
		String previousDisplayName = product.getName();
		// Renames product 1 and then restores the old name, so the name the other tests expect is
		// back when this test finishes.
		product.setName("newDisplayName");
		service.updateProduct(product);
		Assert.assertTrue(service.locateProductById("1").getName().equalsIgnoreCase("newDisplayName"));
		product.setName(previousDisplayName);
		service.updateProduct(product);
		Assert.assertTrue(service.locateProductById("1").getName().equalsIgnoreCase(previousDisplayName));
		
	}
	
	@Test
	public void testRemoveProductwithCodeGreaterThan64(){
	// The code is 26 + 1 + 26 + 1 + 10 = 64 characters long and must be stored and read back
	// unchanged.
	Product product = createProductInTheRevisionGiven(channelService.getCurrentRevision(null));
	product.setCode("qwertyuioplkjhgfdsazxcvbnm_qwertyuioplkjhgfdsazxcvbnm_qwertyuiop");
	service.save(product);
	Product product11 = service.locateProductById(product.getId().toString());
	Assert.assertNotNull(product11);
	Assert.assertEquals(product11.getCode(),"qwertyuioplkjhgfdsazxcvbnm_qwertyuioplkjhgfdsazxcvbnm_qwertyuiop");
	// After removal with false the product is still found with locateProduct and true; it has
	// removed and removedInRevision set and stays in the future channel revision map.
	service.removeProductById(product.getId().toString(), false);
	product11 = service.locateProduct(product.getId().toString(), true);
	Assert.assertTrue(product11.getRemoved() != null);
	Assert.assertTrue(product11.getRemovedInRevision() != null);
	ChannelRevision futureChannelRevision = channelService.getFutureChannelRevision(null, false);
	Assert.assertTrue(futureChannelRevision.getProductRevisionsMap().get(product11) != null);
	}
		/**
		 * Exactly five categories must be visible to this test.
		 */
		@Test
	public void testGetAllCategory(){
		List<Category> categories = service.getAllCategories();
		Assert.assertNotNull(categories);
		Assert.assertEquals(5, categories.size());
		
	}
	
	@Test
	public void testCreateProductWithDescription(){
		// Creates the "TestCode" product, adds a rule for product 48 rather than for it, and
		// prices the new product in today's revision.
		Product product = createProduct();
		createMediationRule(48L, 1L, 16L, "COMBINE", 1L ,channelService.getCurrentRevision(getDefaultTenant().getOwner().getTenant().getSourceChannel()));
				
		productCharge = new ProductCharge();
		productCharge.setProduct(product); 
		productCharge.setRevision(channelService.getRevisionForTheDateGiven(new Date(), null));
		productCharge.setCatalog(null);
		productCharge.setCurrencyValue(currencyValueDAO.find(1L));
		productCharge.setPrice(BigDecimal.valueOf(100));
		productCharge.setCreatedAt(new Date());
		productCharge.setCreatedBy(actorService.getActor());
		productCharge.setUpdatedBy(actorService.getActor());
		service.saveProductCharge(productCharge);
		// The lookup by code must return the description set by createProduct.
		Product found = service.locateProductByCode("TestCode");
		Assert.assertEquals(found.getDescription(),"TestDescription");
		
		product.setDescription("DescriptionChanged");
		service.updateProduct(product);
		// found is not fetched again; the assertion reads the description from the object returned
		// before updateProduct.
		Assert.assertEquals(found.getDescription(), "DescriptionChanged");
	}
	
	@Test
	public void testCreateNewProduct() throws Exception{
		
		// User 3 gets profile 7 and is saved, then becomes the acting user for every product
		// creation below.
		User user = userDAO.find("3");
		user.setProfile(profileDAO.find("7"));
		userDAO.save(user);
		
		asUser(user);
		
		// Each name becomes a new discriminator under the ALLOCATED_VM usage type, and one product
		// is created per name with code "Code" followed by the loop index.
		String[] discriminators = {"ServiceOfferingUUID","TemplateUUID","HypervisorType", "RAMSize", "Speed","GuestOSName"};
		for(int i=0; i<discriminators.length; i++) {
		     ServiceInstance serviceInstance = serviceInstanceDao.find("1");
		     ServiceUsageType serviceUsageType = createDiscriminator(serviceInstance, "ALLOCATED_VM", discriminators[i]);
		     int beforeProductsCount = service.getProductsCount();
			 Product obtainedProduct = null;
			 obtainedProduct = productCreation("Code"+i, true, serviceUsageType.getId(), 1L, "1.00", true, discriminators[i], "Test_Discri"+i);
			 Assert.assertNotNull(obtainedProduct);
		     Assert.assertEquals(obtainedProduct.getName(),"New_Prod");
		     // Products for ALLOCATED_VM must be created with discrete set to false.
		     Assert.assertEquals(Boolean.FALSE, obtainedProduct.getDiscrete());
		     int afterProductCount = service.getProductsCount();
			 Assert.assertEquals(beforeProductsCount+1, afterProductCount);
			 // Every charge at the product's creation time must be 100 in currency 1.
			 List<ProductCharge> obtainedProductCharges = service.getProductCharges(obtainedProduct,obtainedProduct.getCreatedAt());
			 for(ProductCharge pc : obtainedProductCharges){
				 Assert.assertEquals(BigDecimal.valueOf(100), pc.getPrice());
				 Assert.assertEquals(currencyValueDAO.find(1L), pc.getCurrencyValue());
			 }
			 Map<ServiceUsageType, List<Product>> productUsageMap = service.getProductsByUsageType(revisionDAO.getCurrentRevision(null));
			 List<Product> prodlist = productUsageMap.get(serviceUsageType); 
			 Assert.assertEquals(true, prodlist.contains(obtainedProduct));
			 // For every rule of this usage type and instance in the current revision that belongs
			 // to the new product, each discriminator's display name must be "Test_Discri" plus
			 // the loop index.
			 List<MediationRule> mrlist = mediationRuleDAO.findAllMediationRules(serviceUsageType, serviceInstance, revisionDAO.getCurrentRevision(null));
			 for (MediationRule mr: mrlist) {
				 if(mr.getProduct().equals(obtainedProduct)){
					 Set<MediationRuleDiscriminator> mrdset = mr.getMediationRuleDiscriminators();
					 for (MediationRuleDiscriminator mrd: mrdset) {
						 Assert.assertEquals("Test_Discri"+i, mrd.getDiscriminatorValueDisplayName());
					 }
				 }
			 }
		}
			
	}
	
	@Test
	 public void testCreateNewCountableProduct() throws Exception {
		User user = userDAO.find("3");
		user.setProfile(profileDAO.find("7"));
		userDAO.save(user);

		asUser(user);
		String[] discriminators = {"ServiceOfferingUUID","TemplateUUID","HypervisorType", "RAMSize", "Speed","GuestOSName"};
		for(int i=0; i<discriminators.length; i++) {
		 ServiceInstance serviceInstance = serviceInstanceDao.find("1");
		 // Same flow as testCreateNewProduct, but under STATIC_IP, whose products must have
		 // discrete set to true.
		 ServiceUsageType serviceUsageType = createDiscriminator(serviceInstance, "STATIC_IP", discriminators[i]);
		 int beforeProductsCount = service.getProductsCount();
		 Product obtainedProduct = null;
		 obtainedProduct = productCreation("Code"+i, true, serviceUsageType.getId(), 1L, "1.00", true, discriminators[i], 
		      "Test_Discri"+i);
		 Assert.assertEquals(Boolean.TRUE, obtainedProduct.getDiscrete());
		 Assert.assertNotNull(obtainedProduct);
		 Assert.assertEquals(obtainedProduct.getName(),"New_Prod");
		 int afterProductCount = service.getProductsCount();
		 Assert.assertEquals(beforeProductsCount+1, afterProductCount);
		 List<ProductCharge> obtainedProductCharges = service.getProductCharges(obtainedProduct,obtainedProduct.getCreatedAt());
		 for(ProductCharge pc : obtainedProductCharges) {
		  Assert.assertEquals(BigDecimal.valueOf(100), pc.getPrice());
		  Assert.assertEquals(currencyValueDAO.find(1L), pc.getCurrencyValue());
		 }
		 Map<ServiceUsageType, List<Product>> productUsageMap = service.getProductsByUsageType(revisionDAO.getCurrentRevision(null));
		 List<Product> prodlist = productUsageMap.get(serviceUsageType); 
		 Assert.assertEquals(true, prodlist.contains(obtainedProduct));
		    List<MediationRule> mrlist = mediationRuleDAO.findAllMediationRules(serviceUsageType, serviceInstance, revisionDAO.getCurrentRevision(null));
		 for (MediationRule mr: mrlist) {
		  // Every rule for the usage type is checked, not only the new product's.
		  // BigDecimal.equals compares scale, so the factor must be stored as 1.00; 1 or 1.0 would
		  // fail.
		  Assert.assertEquals(new BigDecimal("1.00"), mr.getConversionFactor());
		  if(mr.getProduct().equals(obtainedProduct)){
		  Set<MediationRuleDiscriminator> mrdset = mr.getMediationRuleDiscriminators();
		  for (MediationRuleDiscriminator mrd: mrdset) {
		   Assert.assertEquals("Test_Discri"+i, mrd.getDiscriminatorValueDisplayName());
		  }
		  }
		 }
		}
		}
	
	/**
	 * Builds a "New_Prod" product with the first category, an optional charge of 100 in the
	 * current revision, and a one-rule JSON array, then creates it through the JSON-based
	 * createProduct overload.
	 */
	private Product productCreation(String productCode, boolean hasCharges, Long serviceUsageTypeID, Long serviceInstanceId, String conversionFactor, boolean hasDiscriminator, String discriminator, String discriminatorDisplayName) throws Exception{
		Product product = new Product("New","New_Prod","New_Prod","",getRootUser());
	    product.setCode(productCode);
	    product.setServiceInstance(serviceInstanceDao.find(serviceInstanceId));
	    product.setUom("Hours");
	    Category category = service.getAllCategories().get(0);
	    product.setCategory(category);

	    List<ProductCharge> productCharges = new ArrayList<ProductCharge>();

	    if(hasCharges){
	     ProductCharge productCharge = new ProductCharge();
	     productCharge.setRevision(revisionDAO.getCurrentRevision(null));
	     productCharge.setCatalog(null);
	     productCharge.setCurrencyValue(currencyValueDAO.find(1L));
	     productCharge.setPrice(BigDecimal.valueOf(100));
	     productCharge.setCreatedAt(new Date());
	     productCharge.setCreatedBy(getRootUser());
	     productCharge.setUpdatedBy(getRootUser());
	     productCharges.add(productCharge);
	    }

	    ServiceInstance serviceInstance = serviceInstanceDao.find(serviceInstanceId);
	    Service service1 = serviceInstance.getService();
	    Set<ServiceUsageTypeDiscriminator> sutdSet = service1.getServiceUsageTypeDiscriminator();
	    // discriminatorId stays 1 unless a discriminator of the service matches the name
	    // case-insensitively; the first match wins.
	    Long discriminatorId = 1L;
	    for(ServiceUsageTypeDiscriminator sutd : sutdSet){
	     if(sutd.getDiscriminatorName().equalsIgnoreCase(discriminator)){
	      discriminatorId = sutd.getId();
	      break;
	     }
	    }
	    // Keys and plain values are left unquoted, which the Jettison parser accepts. With factor
	    // "1.00", usage type 7, discriminator 5 and name Test_Discri0, the text is
	    // {conversionFactor: 1.00, operator: COMBINE, usageTypeId: 7, discriminatorVals: [
	    // {discriminatorId: 5, discriminatorValue: 125, operator: EQUAL_TO,
	    // discriminatorValueName: Test_Discri0 } ] }.
	    String jsonString = "{conversionFactor: "+conversionFactor+", operator: COMBINE, usageTypeId: "+serviceUsageTypeID;
	    if(hasDiscriminator)
	    jsonString += ", discriminatorVals: [ {discriminatorId: "+discriminatorId+", discriminatorValue: 125, operator: EQUAL_TO, discriminatorValueName: "+discriminatorDisplayName+" } ]";
	    jsonString +=" }";
	    JSONObject mediationJason = new JSONObject(jsonString); 
	    // Wrapping the object in brackets gives a JSON array holding one rule.
	    String productMediationRules = "[" + mediationJason.toString() + "]";
	    // Passes the instance UUID, the category id as a string, the charges, false and the
	    // conversion factor, and returns the product that createProduct returns.
	    return service.createProduct(product, serviceInstanceDao.find(serviceInstanceId).getUuid(), category.getId().toString(), productCharges, false, new BigDecimal(conversionFactor), new JSONArray(productMediationRules));

	}
	
	/**
	 * Finds the usage type by name, ignoring case, and adds a new discriminator with the given
	 * name to the service. If no usage type matches, the method returns null and the getId call in
	 * the caller fails.
	 */
	private ServiceUsageType createDiscriminator(ServiceInstance serviceInstance, String usageType, String discriminator){
		ServiceUsageType serviceUsageType = null;
	
	    List<ServiceUsageType> sutlist = serviceInstance.getService().getServiceUsageTypes();
	    for(ServiceUsageType sut : sutlist){
	     if(sut.getUsageTypeName().equalsIgnoreCase(usageType)){
	      serviceUsageType = sut;
	      break;
	     }
	    }
	    Service service1 = serviceInstance.getService();
	    Set<ServiceUsageTypeDiscriminator> serviceUsageTypeDiscriminator = service1.getServiceUsageTypeDiscriminator();
	    
	    // The new discriminator points back to its service before the service is saved, so both
	    // sides of the link are set.
	    ServiceUsageTypeDiscriminator e = new ServiceUsageTypeDiscriminator(discriminator, serviceUsageType);
	    e.setTargetServiceId(service1);
	    serviceUsageTypeDiscriminator.add(e);
	    serviceDAO.save(service1);
	    // Flushing forces the insert to run now, before productCreation reads the service's
	    // discriminators to look up this one by name.
	    serviceDAO.flush();
		return serviceUsageType;
	}
	
	
	@Test
	public void testEditProduct() {

		Product product = productdao.find(1L);
		String oldDescription = product.getDescription();
		// The rules in force at the start of the future revision are passed back unchanged, so
		// only the description differs.
		ProductRevision productRevision = service.getProductRevision(product,
				channelService.getFutureRevision(null).getStartDate(), null);
		List<MediationRule> mediationRules = productRevision
				.getMediationRules();

		String newDescription = "New Description.";
		product.setDescription(newDescription);
		// editProduct takes the category id as a string and the rules wrapped in a JSONArray.
		service.editProduct(product, product.getCategory().getId().toString(),
				new JSONArray(mediationRules));

		product = productdao.find(1L);
		Assert.assertEquals(newDescription, product.getDescription());
		// assertNotSame compares references, and the old description object differs from the new
		// literal.
		Assert.assertNotSame(oldDescription, newDescription);
	}
	
	@Test
	public void testEditProductLogo() {
		File currentDirectory = new File(new File(".").getAbsolutePath());
		String currentDirectoryPath = "";
		// The image upload path setting is pointed at the canonical current directory, so
		// editProductLogo writes below it.
		Configuration rootdir = configurationService
		.locateConfigurationByName(com.vmops.portal.config.Configuration.Names.com_citrix_cpbm_portal_settings_images_uploadPath);
		// If the canonical path cannot be resolved, the test fails at once.
		try {
			currentDirectoryPath = currentDirectory.getCanonicalPath();			
		} catch (IOException e1) {
			e1.printStackTrace();
			Assert.fail();
		}
		rootdir.setValue(currentDirectoryPath);
		configurationService.update(rootdir);		
		Product product = productdao.find(1L);
		// Product 1 must start with no image path.
		Assert.assertNull(product.getImagePath());
		
		String bytes = "testBytes";
		String path = currentDirectoryPath + "//testfile";
		// The mock file has form field name "test", the path as original filename, content type
		// "jpg" and the bytes of "testBytes".
		MultipartFile logoFile = new MockMultipartFile("test",
				path, "jpg", bytes.getBytes());
		service.editProductLogo(product,logoFile);
		
		product = productdao.find(1L);
		Assert.assertNotNull(product.getImagePath());
		// Deletes the "products" directory under the current directory after the check; a failed
		// delete is only printed and does not fail the test.
		String productsAbsoluteDir = FilenameUtils.concat(currentDirectoryPath,
				"products");
		File dir = new File(productsAbsoluteDir);
		try {
			FileUtils.deleteDirectory(dir);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	@Test
	public void testgetUtilityChargesAsMap() {
		// Channel 3 with USD and service instance 4 is used for the charges map.
		Channel channel = channelService.getChannelById("3");
		CurrencyValue currency = currencyValueService
				.locateBYCurrencyCode("USD");
		ServiceInstance serviceInstance = serviceInstanceDao.find(4L);
		// Product 15000 must be found with locateProduct and true, and must have a revision for
		// this channel at the current time.
		Product removedProduct = service.locateProduct("15000", true);
		Assert.assertNotNull(removedProduct);
		ProductRevision productRevision = service.getProductRevision(removedProduct,new Date(),channel);
		Assert.assertNotNull(productRevision);
		// With one product revision and the last two arguments null, the map must hold exactly one
		// entry.
		Map<Object, Object> utilityChargesMap = service.getUtilityChargesMap(
				channel, currency, serviceInstance.getUuid(),Arrays.asList(productRevision),null,null);
		Assert.assertNotNull(utilityChargesMap);
		Assert.assertEquals(1, utilityChargesMap.size());
		
	}
}
