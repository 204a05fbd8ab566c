/*
 * Exercises RateCardDAO through the create, copy, update and validate hooks of DAOTestBase, plus
 * two direct finder tests. createEntity saves everything a rate card refers to (tenant, user,
 * catalog, product bundle and charge recurrence frequency) and records expected values in the
 * inherited closure map. validate and validateUpdate read those closure entries back, so they only
 * hold after createEntity or updateEntity has run on the same test instance.
 * testFindByProductBundle relies on rows already in the test database, not on anything created
 * here.
 */
package persistence;

import com.vmops.model.Catalog;
import com.vmops.model.ChargeRecurrenceFrequency;
import com.vmops.model.ProductBundle;
import com.vmops.model.RateCard;
import com.vmops.model.Tenant;
import com.vmops.model.User;
import com.vmops.persistence.AccountTypeDAO;
import com.vmops.persistence.CatalogDAO;
import com.vmops.persistence.ChargeRecurrenceFrequencyDAO;
import com.vmops.persistence.ProductBundleDAO;
import com.vmops.persistence.RateCardDAO;
import com.vmops.persistence.ServiceInstanceDao;

import java.util.Date;
import java.util.List;

import javax.annotation.PostConstruct;

import junit.framework.Assert;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;

public class RateCardDAOTest extends DAOTestBase<RateCard> {
	
	@Autowired
	private RateCardDAO dao;
	@Autowired
	private AccountTypeDAO accountTypeDAO;
	@Autowired
	private ProductBundleDAO productBundleDAO; 
	@Autowired
	private CatalogDAO catalogDAO;
	@Autowired
	ChargeRecurrenceFrequencyDAO chargerecurrencefrequencyDAO;
	@Autowired
	private ServiceInstanceDao serviceInstanceDao; 
	/**
	 * Registers the DAO with the base class once, after Spring has injected the fields; before
	 * injection dao is still null.
	 */
	@PostConstruct
	public void init() {
		setDao(dao);
	}
	
	/**
	 * Saves a catalog owned by the user, then a product bundle tied to service instance 1, which
	 * must already exist in the test database. Appending new Date() makes the bundle name vary
	 * between calls at one-second granularity, the precision of Date.toString.
	 */
	private ProductBundle createProductBundle(User user) {
		Catalog catalog = new Catalog("Test Catalog", "Test Catalog", new Date(), new Date(), user);
		catalogDAO.save(catalog);
		ProductBundle productBundle = new ProductBundle("Test Prod Bund" + new Date(), "Test Prod Bund", "/Test Prod Bund", new Date(), new Date(), user);
		productBundle.setServiceInstanceId(serviceInstanceDao.find(1L));
		productBundleDAO.save(productBundle);
		return productBundle;
	}

	@Override
	protected RateCard createEntity() throws Exception {
		Tenant tenant = createTestTenant(accountTypeDAO.getOnDemandPostPaidAccountType());
		
		User user = createTestUserInTenant(tenant);
		ProductBundle productBundle = createProductBundle(user);
		ChargeRecurrenceFrequency chargerecurrencefrequency = new ChargeRecurrenceFrequency();
		chargerecurrencefrequency.setName("NAME"+Integer.toString(random.nextInt(1000)));
		chargerecurrencefrequency.setDisplayName("DISPLAY_NAME"+Integer.toString(random.nextInt(1000)));
		// nextInt(15) yields 0 to 14, and % 12 folds 12, 13 and 14 back to 0, 1 and 2, so the
		// frequency is always 0 to 11 months; for example 13 % 12 = 1.
		chargerecurrencefrequency.setFrequencyInMonths((long) (random.nextInt(15)%12));
		chargerecurrencefrequency.setDescription("DESCRIPTION"+Integer.toString(random.nextInt(1000)));
		chargerecurrencefrequencyDAO.save(chargerecurrencefrequency);
		RateCard rateCard = new RateCard(productBundle, "Test Rate Card", chargerecurrencefrequency , new Date(), user,user);
		closure.put("createdBy",rateCard.getCreatedBy());
		closure.put("description",rateCard.getDescription());
		closure.put("productBundle", rateCard.getProductBundle());
		return rateCard;
	}

	@Override
	protected RateCard copyEntity(RateCard rateCard) throws Exception {
		RateCard copyRateCard = new RateCard();
		copyRateCard.setStartDate(rateCard.getStartDate());
		copyRateCard.setProductBundle(rateCard.getProductBundle());
		copyRateCard.setDescription(rateCard.getDescription());
		copyRateCard.setChargeType(rateCard.getChargeType());
		copyRateCard.setCreatedBy(rateCard.getCreatedBy());
		copyRateCard.setUpdatedBy(rateCard.getUpdatedBy());
		copyRateCard.setUpdatedAt(rateCard.getUpdatedAt());
		copyRateCard.setCreatedAt(rateCard.getCreatedAt());
		// Unlike createEntity, this saves the copy itself and flushes, so the insert reaches the
		// database before returning; no id is copied, so the copy is stored as a separate row.
		dao.save(copyRateCard);
		dao.flush();
		return copyRateCard;
	}

	@Override
	protected void updateEntity(RateCard rateCard) throws Exception {
		rateCard.setDescription("update Test rate card");
		rateCard.setUpdatedBy(rateCard.getCreatedBy());
		// Replaces the description recorded by createEntity, so validateUpdate compares against
		// the new text.
		closure.put("description",rateCard.getDescription());
		closure.put("updatedBy", rateCard.getUpdatedBy());
	}

	@Override
	protected void validate(RateCard rateCard) throws Exception {
		Assert.assertEquals(closure.get("productBundle"),rateCard.getProductBundle());
		Assert.assertNotNull(rateCard.getProductBundle());
		Assert.assertNotNull(rateCard.getCreatedBy());
	}

	@Override
	protected void validateUpdate(RateCard rateCard) throws Exception {
		Assert.assertEquals(closure.get("description"), rateCard.getDescription());
		Assert.assertNotNull(rateCard.getUpdatedBy());
	}
	@Test
	public void testFindById() throws Exception{
		RateCard rateCard1 = initializeEntity();
		RateCard rateCard2 = dao.find(rateCard1.getId());
		Assert.assertEquals(rateCard1, rateCard2);
	}
	
	@Test
	public void testFindByProductBundle() {
		// Bundle 13 and rate card 13 come from the preloaded data; the test passes only if exactly
		// one rate card refers to that bundle and its id is 13.
		ProductBundle productBundle = productBundleDAO.find(13L);
		List<RateCard> rateCardList = dao.findByProductBundle(productBundle);
		Assert.assertTrue(rateCardList.size() == 1);
		Assert.assertTrue(rateCardList.get(0).getId() == 13L);
	}
}
