/*
 * Exercises persistence and validation of tenant promotions by supplying DAOTestBase with the
 * entity-specific steps it needs. createEntity builds a new tenant, then saves a campaign
 * promotion and a promotion token tied to it. It returns an unsaved TenantPromotion that links the
 * token to the tenant for thirty days. The token code is written to the shared closure map when an
 * entity is created or updated, and both validate methods compare the entity's token code against
 * it. Further tests feed null, empty and valid values into single fields and check a lookup of
 * active promotions in existing data.
 */
package persistence;

import com.vmops.model.CampaignPromotion;
import com.vmops.model.PromotionToken;
import com.vmops.model.Tenant;
import com.vmops.model.TenantPromotion;
import com.vmops.persistence.AccountTypeDAO;
import com.vmops.persistence.CampaignPromotionDAO;
import com.vmops.persistence.PromotionTokenDAO;
import com.vmops.persistence.TenantPromotionDAO;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import javax.annotation.PostConstruct;

import junit.framework.Assert;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Tests for the Tenant Promotion DAO
 */
public class TenantPromotionDAOTest extends DAOTestBase<TenantPromotion> {

	@Autowired
	private TenantPromotionDAO dao;
	@Autowired
	private AccountTypeDAO accountTypeDAO;
	@Autowired
	private PromotionTokenDAO promotionTokenDAO;
	@Autowired
	private CampaignPromotionDAO campaignPromotionDAO;

	@PostConstruct
	public void init() {
		// Hands the injected DAO to the base class; as a PostConstruct method it runs after
		// injection, so the field is already set here.
		setDao(dao);
	}

	/**
	 *
	 * @see persistence.DAOTestBase#createEntity()
	 */
	@Override
	protected TenantPromotion createEntity() throws Exception {

		Tenant tenant = createTenantPromotionTenant();

		// The end date is thirty days ahead, while the start date set below is the current moment,
		// so the promotion's window includes today.
		Date endDate = getDaysFromNow(30);
		CampaignPromotion campaignPromotion = new CampaignPromotion();
		campaignPromotion.setCode("TRIAL_CP");
		campaignPromotion.setCreateBy(getPortalUser());
		campaignPromotion.setUpdateBy(getPortalUser());
		campaignPromotion.setStartDate(new Date());

		// The campaign promotion is saved before the token that references it, so the token refers
		// to an already saved campaign promotion when it is saved next.
		campaignPromotionDAO.save(campaignPromotion);

		PromotionToken promotionTokens = new PromotionToken();
		promotionTokens.setCampaignPromotion(campaignPromotion);
		promotionTokens.setCode("TRIAL");
		promotionTokens.setCreateDate(new Date());
		promotionTokens.setCreateBy(getPortalUser());
		promotionTokenDAO.save(promotionTokens);

		TenantPromotion tenantPromotion = new TenantPromotion();
		tenantPromotion.setPromotionToken(promotionTokens);
		tenantPromotion.setStartDate(Calendar.getInstance().getTime());
		tenantPromotion.setEndDate(endDate);
		tenantPromotion.setTenant(tenant);


		// Records the token code, TRIAL with the values above, so validate and validateUpdate can
		// compare a later entity against it.
		closure.put("tenantPromotionCode", tenantPromotion.getPromotionToken().getCode());

		// The tenant promotion itself is not saved here; only the tenant, the campaign promotion
		// and the token are.
		return tenantPromotion;
	}

	private Tenant createTenantPromotionTenant() {
		// A random number in the name and account id keeps repeated calls within one test from
		// producing identical tenants; the trial account type and USD currency are looked up from
		// existing data.
		Tenant tenant = new Tenant("Acme Corp " + random.nextInt(), accountTypeDAO.getTrialAccountType(), getRootUser(),
				randomAddress(), true, currencyValueDAO.findByCurrencyCode("USD"), getRootUser());
		tenant.setAccountId("ACME_" + random.nextInt());
		tenantDAO.save(tenant);
		return tenant;
	}

	/**
	 *
	 * @see persistence.DAOTestBase#copyEntity(com.vmops.model.TenantPromotion)
	 */
	@Override
	protected TenantPromotion copyEntity(TenantPromotion tenantPromotion) throws Exception {

		// The copy carries only the token and the tenant; dates and other fields are left unset.
		TenantPromotion newTenantPromotion = new TenantPromotion();
		newTenantPromotion.setPromotionToken(tenantPromotion.getPromotionToken());
		newTenantPromotion.setTenant(tenantPromotion.getTenant());

		return newTenantPromotion;

	}

	/**
	 *
	 * @see persistence.DAOTestBase#updateEntity(com.vmops.model.TenantPromotion)
	 */
	@Override
	protected void updateEntity(TenantPromotion tenantPromotion) throws Exception {
		// Nothing is changed; the current code is recorded, so validateUpdate expects the token
		// code to be the same as before.
		closure.put("tenantPromotionCode", tenantPromotion.getPromotionToken().getCode());
	}

	/**
	 *
	 * @see persistence.DAOTestBase#validate(com.vmops.model.TenantPromotion)
	 */
	@Override
	protected void validate(TenantPromotion tenantPromotion) throws Exception {
		Assert.assertEquals(closure.get("tenantPromotionCode"), tenantPromotion.getPromotionToken().getCode());
	}

	/**
	 *
	 * @see persistence.DAOTestBase#validateUpdate(com.vmops.model.TenantPromotion)
	 */
	@Override
	protected void validateUpdate(TenantPromotion tenantPromotion) throws Exception {
		Assert.assertEquals(closure.get("tenantPromotionCode"), tenantPromotion.getPromotionToken().getCode());
	}

	/**
	 * Test the PromotionTokencode field
	 */
	@Test
	public void testTenantPromotionCode() throws Exception {

		// local variables
		String[] valid = { "TRIAL" };
		// Each invalid case pairs a value with the name of the rule expected to reject it; both
		// null and the empty string must fail NotEmpty on promotionToken.code.
		String[][] invalid = { { null, "NotEmpty" }, { "", "NotEmpty" } };
		String testField = "promotionToken.code";
		TenantPromotion tenantPromotion = createEntity();

		for (String[] testcase : invalid) {
			// The same entity is reused, so each case overwrites the code left by the previous
			// one; the valid loop runs last and leaves the code at TRIAL.
			tenantPromotion.getPromotionToken().setCode(testcase[0]);
			verifyInvalid(testField, testcase[0], testcase[1], tenantPromotion);
		}
		for (String testcase : valid) {
			tenantPromotion.getPromotionToken().setCode(testcase);
			verifyValid(tenantPromotion, testcase);
		}
	}

	/**
	 * Test start date
	 */
	@Test
	public void testStartDate() throws Exception {
		// local variables
		Date[] valid = { getDaysFromNow(30) };
		Object[][] invalid = { { null, "NotNull" } };
		String testField = "startDate";
		TenantPromotion tenantPromotion = createEntity();
		tenantPromotion.setStartDate(null);

		// The only invalid start date is null, which must fail NotNull; a date thirty days ahead
		// is then expected to pass.
		for (Object[] testcase : invalid) {
			tenantPromotion.setStartDate((Date) testcase[0]);
			verifyInvalid(testField, testcase[0], (String) testcase[1], tenantPromotion);
		}
		for (Date testcase : valid) {
			tenantPromotion.setStartDate(testcase);
			verifyValid(tenantPromotion, testcase);
		}
	}

	/**
	 * Test Tenant field
	 */
	@Test
	public void testTenant() throws Exception {

		// local variables
		Tenant[] valid = { createTenantPromotionTenant() };
		String testField = "tenant";

		// Create promotion token
		PromotionToken promotionTokens = new PromotionToken();
		// Unlike createEntity, neither this campaign promotion nor the token is saved, so only the
		// entity in memory is checked.
		promotionTokens.setCampaignPromotion(new CampaignPromotion());
		promotionTokens.setCode("TRIAL");
		promotionTokens.setCreateDate(new Date());
		promotionTokens.setCreateBy(getPortalUser());
		promotionTokens.getCampaignPromotion().setCode("TRIAL_CP");
		promotionTokens.getCampaignPromotion().setCreateBy(getPortalUser());

		TenantPromotion tenantPromotion = new TenantPromotion();
		tenantPromotion.setPromotionToken(promotionTokens);
		tenantPromotion.setStartDate(Calendar.getInstance().getTime());
		tenantPromotion.setEndDate(getDaysFromNow(30));

		// No tenant has been set yet, so null is checked against NotNull before the saved tenant
		// is assigned in the loop.
		verifyInvalid(testField, null, "NotNull", tenantPromotion);

		for (Tenant testcase : valid) {
			tenantPromotion.setTenant(testcase);
			verifyValid(tenantPromotion, testcase);
		}
	}

	/**
	 * Tests
	 * Constructors
	 * Save
	 */
	@Test
	public void testTenantPromotion() throws Exception {

		// Create tenant promotion
		TenantPromotion tenantPromotion = this.createEntity();
		// Flushing pushes the pending insert to the database before the id checks below.
		this.dao.save(tenantPromotion);
		this.dao.flush();

		// Has an id
		Assert.assertTrue(tenantPromotion.getTenant().getId() != 0);
		// A nonzero id on the tenant and on the token shows that both were given ids when saved.
		Assert.assertTrue(tenantPromotion.getPromotionToken().getId() != 0);

		// Constructor with tenant
		Tenant tenant = this.createTenantPromotionTenant();
		// The single-argument constructor should set the tenant, which the following asserts
		// check.
		tenantPromotion = new TenantPromotion(tenant);
		Assert.assertNotNull(tenant);
		Assert.assertNotNull(tenantPromotion);
		Assert.assertEquals(tenant, tenantPromotion.getTenant());

		// Set unused discount
		BigDecimal unusedDiscount = new BigDecimal(100.0);
		tenantPromotion.setUnusedDiscount(unusedDiscount);
		Assert.assertEquals(unusedDiscount, tenantPromotion.getUnusedDiscount());

		// Set end date
		Date endDate = getDaysFromNow(10);
		tenantPromotion.setEndDate(endDate);
		Assert.assertEquals(endDate, tenantPromotion.getEndDate());
	}
	
	@Test
	public void testFindActivePromotionByPromotionToken()
	{
		// Depends on existing data: token "3" must have exactly one active promotion, and that
		// promotion must belong to tenant "25".
		List<TenantPromotion> promotions = this.dao.findActivePromotionByPromotionToken(this.promotionTokenDAO.find("3"));
		Assert.assertNotNull(promotions);
		Assert.assertEquals(1, promotions.size());
		Tenant tenant = this.tenantDAO.find("25");
		Assert.assertEquals(tenant, promotions.get(0).getTenant());
	}

}
