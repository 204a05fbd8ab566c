/*
 * Checks the rating job against seeded daily usage rows for one tenant. setUpDb seeds the database
 * once per class. Before each test, rateTestTenant checks that the tenant's rows start unrated,
 * runs rating once, caches the rated rows in the static uduList and checks that each is marked
 * rated. The tests then read that shared cache, and testAddToBillingSpend adds and re-rates one
 * more row. tearDown restores the database after every test has run.
 */
package jobs;

import com.vmops.usage.model.UserDailyUsage;
import com.vmops.utils.DateUtils;

import common.DailyUsageTestsBase;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import junit.framework.Assert;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.springframework.test.context.transaction.BeforeTransaction;

public class UsageRatingServiceTest extends DailyUsageTestsBase{
	
	/**
	 * These flags are static because JUnit builds a new instance for each test method, so instance
	 * fields would reset and the seeding and rating would run again.
	 */
	private static boolean isInitialized=false;
	private static boolean isRated=false;
	/**
	 * Filled once by rateTestTenant and shared by all tests; it holds only rows of TEST_TENANT_ID.
	 */
	private static List<UserDailyUsage> uduList = new ArrayList<UserDailyUsage>();
	
	private static final Long TEST_TENANT_ID = 130L;
	private static final Long TEST_USER_ID = 224L;
	
	@BeforeTransaction
	public final void setUpDb() throws Exception{
		if(!isInitialized) {
			initializeDB(null);
			isInitialized=true;
		}
	}
	
	@Before
	public void rateTestTenant(){
		if(!isRated){
			for(UserDailyUsage udu : userDailyUsageDAO.findAll(null)){
				if(udu.getTenantId().equals(TEST_TENANT_ID)){
					// Precondition: no row of the test tenant may be rated before rating runs, or
					// the checks after rating would prove nothing.
					Assert.assertEquals(Integer.valueOf(0), udu.getRated());
				}
			}
			
			executeRating(TEST_TENANT_ID);
			for(UserDailyUsage udu : userDailyUsageDAO.findAll(null)){
				if(udu.getTenantId().equals(TEST_TENANT_ID)){
					// Rows are cached only after rating, so every cached row carries the rated
					// values the tests assert on.
					uduList.add(udu);
					Assert.assertEquals(Integer.valueOf(1), udu.getRated());
				}
			}	
			isRated = true;
		}
	}
	
	@Test
	public void testAddToBillingSpend(){
		// Needs at least one rated row for the tenant; which row comes first depends on findAll's
		// order.
		UserDailyUsage udu = uduList.get(0);
		BigDecimal mockDailyUsage = new BigDecimal(150);
		
		//create an unrated row for the following day in the same billing period
		UserDailyUsage mockUDU = new UserDailyUsage();
		mockUDU.setTenantId(udu.getTenantId());
		mockUDU.setUserId(udu.getUserId());
		mockUDU.setBillingPeriodSequence(udu.getBillingPeriodSequence());
		mockUDU.setBillingPeriodEndDate(udu.getBillingPeriodEndDate());
		mockUDU.setBillingPeriodStartDate(udu.getBillingPeriodStartDate());
		mockUDU.setProductId(udu.getProductId());
		mockUDU.setSubscriptionId(udu.getSubscriptionId());
		mockUDU.setRated(0);
		mockUDU.setDailyUsage(mockDailyUsage);
		// Cumulative usage for the new day is the prior row's billing period usage plus today's
		// 150.
		mockUDU.setBillingPeriodUsage(uduList.get(0).getBillingPeriodUsage().add(mockDailyUsage));
		mockUDU.setUsageDate(DateUtils.addOneDay(uduList.get(0).getUsageDate()));
		mockUDU.setBillingPeriodSpend(BigDecimal.ZERO);
		mockUDU.setDailySpend(BigDecimal.ZERO);
		mockUDU.setFreeUsage(BigDecimal.ZERO);
		userDailyUsageDAO.save(mockUDU);
		
		executeRating(TEST_TENANT_ID);

		BigDecimal productPrice = new BigDecimal(40);
		UserDailyUsage uduLatest = findLatestUserDailyUsage(TEST_TENANT_ID, TEST_USER_ID);
		// Expected chargeable usage is the cumulative usage less 100 free units, e.g. a prior
		// usage of 110 gives 110 + 150 - 100 = 160, and at price 40 a spend of 6400.
		BigDecimal chargeableUsage = udu.getBillingPeriodUsage().add(mockDailyUsage).subtract(BigDecimal.valueOf(100L));
		
		// Daily spend covers only the new day's usage: 150 × 40 = 6000.
		Assert.assertEquals(Double.valueOf(mockDailyUsage.multiply(productPrice).doubleValue()), 
		Double.valueOf(uduLatest.getDailySpend().doubleValue()));
		Assert.assertEquals(Double.valueOf(chargeableUsage.multiply(productPrice).doubleValue()), 
				Double.valueOf(uduLatest.getBillingPeriodSpend().doubleValue()));
		
		// Removes the added row so the rows seen afterwards match the seeded data again.
		userDailyUsageDAO.delete(mockUDU);
	}
	
	@Test
	public void testFreeUsageCalculation(){
		for(UserDailyUsage udu : uduList){
			if(udu.getProductId().equals(17L)){
				if(udu.getSubscriptionId() == null){
					// Rows of product 17 without a subscription are expected to carry 335 free
					// units and a billing period spend of 3900.
					Assert.assertEquals(Double.valueOf(335), Double.valueOf(udu.getFreeUsage().doubleValue()));
					Assert.assertEquals(Double.valueOf(3900), Double.valueOf(udu.getBillingPeriodSpend().doubleValue()));
				} else {
					//rows under a subscription have free usage -1 and no billing period spend
					Assert.assertEquals(Double.valueOf(-1), Double.valueOf(udu.getFreeUsage().doubleValue()));
					Assert.assertEquals(Double.valueOf(0), Double.valueOf(udu.getBillingPeriodSpend().doubleValue()));
				}
			}
			
			if(udu.getProductId().equals(16L)){
				if(udu.getSubscriptionId() == null){
					// Rows of product 16 without a subscription are expected to carry 100 free
					// units and a spend of 400.
					Assert.assertEquals(Double.valueOf(100), Double.valueOf(udu.getFreeUsage().doubleValue()));
					Assert.assertEquals(Double.valueOf(400), Double.valueOf(udu.getBillingPeriodSpend().doubleValue()));
				} else {
					//rows under a subscription have free usage -1 and no billing period spend
					Assert.assertEquals(Double.valueOf(-1), Double.valueOf(udu.getFreeUsage().doubleValue()));
					Assert.assertEquals(Double.valueOf(0), Double.valueOf(udu.getBillingPeriodSpend().doubleValue()));
				}
			}
		}
	}
	
	@AfterClass
    public static void tearDown() throws Exception{
		// Runs once after all tests in the class, so the seeded and rated state lasts for the
		// whole class.
		resetDbBack();
    }
}
