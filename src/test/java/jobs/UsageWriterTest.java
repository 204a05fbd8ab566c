/*
 * Exercises the usage writer for one tenant and user. Each test builds raw usage records, turns
 * them into per-product usage with mediationStrategy and writes them with executeWriter. It then
 * checks the stored daily usage rows. The cases cover same or different day, product and billing
 * period, and free usage kept under a subscription. In each test the first writer call passes true
 * and any later call passes false. The assertions expect mediation to turn a
 * NETWORK_BYTES_RECEIVED reading of 300 into 150 and 200 into 100 for product 3, and a RUNNING_VM
 * reading of 200 into -200 for product 16.
 */
package jobs;

import com.citrix.cpbm.platform.model.ProductUsageData;
import com.citrix.cpbm.platform.model.UsageData;
import com.vmops.service.billing.BillingService;
import com.vmops.usage.model.UserDailyUsage;
import com.vmops.utils.DateUtils;

import common.DailyUsageTestsBase;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import junit.framework.Assert;

import org.junit.AfterClass;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.context.transaction.BeforeTransaction;

public class UsageWriterTest extends DailyUsageTestsBase {
	private static Long TEST_TENANT_ID = 28L;
	private static Long TEST_USER_ID = 26L;
	/**
	 * Static so the database is seeded only once; JUnit makes a new instance per test method.
	 */
	private static Boolean isInitialized=false;
	
	@Autowired
	private BillingService billingService;
	
	@BeforeTransaction
	public final void setUpDB() throws Exception{
	    if(!isInitialized){
	    	initializeDB(null);
	    	isInitialized=true;
	    }
	    // The inherited record list is cleared before every test so that records from an earlier
	    // test are not mediated again.
	    usageDataList.clear();
	}
	
	@Test
	public void testSameDaySameProduct(){
	    // Two readings of the same type for the same day: 300 and 200 should merge into one row
	    // with billing period usage 150 + 100 = 250.
	    UsageData ud1 = createUsageData("NETWORK_BYTES_RECEIVED", 300D);
        ud1.setEndDate(new Date());
        UsageData ud2 = createUsageData("NETWORK_BYTES_RECEIVED", 200D);
        ud2.setEndDate(new Date());
        // A distinct reference id keeps the second record apart from the first when both are
        // mediated.
        ud2.setReferenceId("2");
        
        usageDataList.add(ud1);
        usageDataList.add(ud2);
       
        // Mediation returns product usage lists keyed by the source UsageData; later tests look
        // them up with get(ud2).
        productUsageDataList = mediationStrategy.mediate(usageDataList);
        
        executeWriter(true);
        
        UserDailyUsage udu = findLatestUserDailyUsage(TEST_TENANT_ID, TEST_USER_ID);
        
        Assert.assertEquals(Double.valueOf(250), Double.valueOf(udu.getBillingPeriodUsage().doubleValue()));
	}
	
	
	@Test
	public void testSameDayDiffProduct(){
	    UsageData ud1 = createUsageData("NETWORK_BYTES_RECEIVED", 300D);
        ud1.setEndDate(new Date());
        UsageData ud2 = createUsageData("RUNNING_VM", 200D);
        ud2.setEndDate(new Date());
        ud2.setReferenceId("2");
        
        usageDataList.add(ud1);
        usageDataList.add(ud2);
        
        productUsageDataList = mediationStrategy.mediate(usageDataList);
        
        executeWriter(true);
        
        List<UserDailyUsage> uduList = userDailyUsageDAO.findAll(null);
        // The count covers the whole table, so it expects exactly one row per product and no other
        // rows.
        Assert.assertEquals(2, uduList.size());
        
        for (UserDailyUsage udu : uduList) {
			// Product 3 gets 300 mediated to 150; product 16 gets RUNNING_VM 200 mediated to -200,
			// and each product accumulates only its own usage.
			if(udu.getProductId().equals(3L)){
				Assert.assertEquals(Double.valueOf(150), Double.valueOf(udu.getDailyUsage().doubleValue()));
				Assert.assertEquals(Double.valueOf(150), Double.valueOf(udu.getBillingPeriodUsage().doubleValue()));
			} else if(udu.getProductId().equals(16L)){
				Assert.assertEquals(Double.valueOf(-200), Double.valueOf(udu.getDailyUsage().doubleValue()));
				Assert.assertEquals(Double.valueOf(-200), Double.valueOf(udu.getBillingPeriodUsage().doubleValue()));
			}
		}
	}
	
	
	@Test
	public void testDiffDayDiffProductSameBillingPeriod(){
	    UsageData ud1 = createUsageData("NETWORK_BYTES_RECEIVED", 300D);
        ud1.setEndDate(new Date());
        UsageData ud2 = createUsageData("RUNNING_VM", 200D);
        ud2.setEndDate(DateUtils.addOneDay(new Date()));
        ud2.setReferenceId("2");
        
        usageDataList.add(ud1);
        // Only ud1 is written first; ud2 is written separately so that its day is processed in a
        // later writer run.
        productUsageDataList= mediationStrategy.mediate(usageDataList);
        
        executeWriter(true);
        
        UserDailyUsage udu = findLatestUserDailyUsage(TEST_TENANT_ID, TEST_USER_ID);
        Assert.assertEquals(Double.valueOf(150), Double.valueOf(udu.getDailyUsage().doubleValue()));
        
        usageDataList.clear();
        usageDataList.add(ud2);
        productUsageDataList = mediationStrategy.mediate(usageDataList);
        executeWriter(false);
        
        udu = findLatestUserDailyUsage(TEST_TENANT_ID, TEST_USER_ID);
        // The latest row is the new product's row, and its cumulative usage is just its own -200
        // because billing period totals are kept per product.
        Assert.assertEquals(Double.valueOf(-200), Double.valueOf(udu.getDailyUsage().doubleValue()));
        Assert.assertEquals(Double.valueOf(-200), Double.valueOf(udu.getBillingPeriodUsage().doubleValue()));
        
        List<UserDailyUsage> uduList = userDailyUsageDAO.findAll(null);
        Assert.assertEquals(2, uduList.size());
        
        // The two rows are only compared with each other, so their order from findAll does not
        // matter.
        UserDailyUsage udu1 = uduList.get(0);
        UserDailyUsage udu2 = uduList.get(1);
        
        
        // A one-day shift keeps both rows in the same billing period sequence.
        Assert.assertEquals(udu1.getBillingPeriodSequence(), udu2.getBillingPeriodSequence());
        Assert.assertFalse(udu1.getProductId().equals(udu2.getProductId()));
	}
	
	
	@Test
	public void testDifferentDaySameBillingPeriodSameProduct(){
	    UsageData ud1 = createUsageData("NETWORK_BYTES_RECEIVED", 300D);
        ud1.setEndDate(new Date());
        UsageData ud2 = createUsageData("NETWORK_BYTES_RECEIVED", 200D);
        ud2.setEndDate(DateUtils.addOneDay(new Date()));
        ud2.setReferenceId("2");
        
        usageDataList.add(ud1);
        productUsageDataList = mediationStrategy.mediate(usageDataList);
        
        executeWriter(true);
        
        UserDailyUsage udu = findLatestUserDailyUsage(TEST_TENANT_ID, TEST_USER_ID);
        Assert.assertEquals(Double.valueOf(150), Double.valueOf(udu.getDailyUsage().doubleValue()));
        
        usageDataList.clear();
        usageDataList.add(ud2);
        productUsageDataList = mediationStrategy.mediate(usageDataList);
        executeWriter(false);
        
        udu = findLatestUserDailyUsage(TEST_TENANT_ID, TEST_USER_ID);
        // Same product on the next day: the daily usage is 100, and the billing period usage
        // carries over to 150 + 100 = 250.
        Assert.assertEquals(Double.valueOf(100), Double.valueOf(udu.getDailyUsage().doubleValue()));
        Assert.assertEquals(Double.valueOf(250), Double.valueOf(udu.getBillingPeriodUsage().doubleValue()));
        
        List<UserDailyUsage> uduList = userDailyUsageDAO.findAll(null);
        Assert.assertEquals(2, uduList.size());
        
        UserDailyUsage udu1 = uduList.get(0);
        UserDailyUsage udu2 = uduList.get(1);
        
        Assert.assertEquals(udu1.getBillingPeriodSequence(), udu2.getBillingPeriodSequence());
        Assert.assertEquals(udu1.getProductId(), udu2.getProductId());
	}
	
	
	@Test
	public void testDiffBillingPeriodSameProduct(){
	    UsageData ud1 = createUsageData("NETWORK_BYTES_RECEIVED", 300D);
        ud1.setEndDate(new Date());
        UsageData ud2 = createUsageData("NETWORK_BYTES_RECEIVED", 200D);
        // The end date is moved far ahead, but the billing sequence is also set by hand below, so
        // both are changed in this case.
        ud2.setEndDate(DateUtils.addMonths(new Date(), 1000));
        ud2.setReferenceId("2");
        
        usageDataList.add(ud1);
        productUsageDataList = mediationStrategy.mediate(usageDataList);

        executeWriter(true);
        
        UserDailyUsage udu = findLatestUserDailyUsage(TEST_TENANT_ID, TEST_USER_ID);
        Assert.assertEquals(Double.valueOf(150), Double.valueOf(udu.getDailyUsage().doubleValue()));
        
        usageDataList.clear();
        usageDataList.add(ud2);
        productUsageDataList = mediationStrategy.mediate(usageDataList);
        //manually put the second usage into a different billing sequence
        for(ProductUsageData pud : productUsageDataList.get(ud2)){
        	pud.setBillingSeq(999L);
        }
        executeWriter(false);
        
        udu = findLatestUserDailyUsage(TEST_TENANT_ID, TEST_USER_ID);
        Assert.assertEquals(Double.valueOf(100), Double.valueOf(udu.getDailyUsage().doubleValue()));
        // No carry-over from the first period: daily and billing period usage are both 100.
        Assert.assertEquals(Double.valueOf(100), Double.valueOf(udu.getBillingPeriodUsage().doubleValue()));
        
        List<UserDailyUsage> uduList = userDailyUsageDAO.findAll(null);
        Assert.assertEquals(2, uduList.size());
        
        UserDailyUsage udu1 = uduList.get(0);
        UserDailyUsage udu2 = uduList.get(1);
        
        Assert.assertFalse(udu1.getBillingPeriodSequence().equals(udu2.getBillingPeriodSequence()));
        Assert.assertEquals(udu1.getProductId(), udu2.getProductId());
	}
	
	
	@Test
	public void testDiffBillingPeriodDiffProduct(){
		UsageData ud1 = createUsageData("NETWORK_BYTES_RECEIVED", 300D);
        ud1.setEndDate(new Date());
        UsageData ud2 = createUsageData("RUNNING_VM", 200D);
        ud2.setEndDate(DateUtils.addMonths(new Date(), 1000));
        ud2.setReferenceId("2");
        
        usageDataList.add(ud1);
        productUsageDataList = mediationStrategy.mediate(usageDataList);
        
        executeWriter(true);
        
        UserDailyUsage udu = findLatestUserDailyUsage(TEST_TENANT_ID, TEST_USER_ID);
        Assert.assertEquals(Double.valueOf(150), Double.valueOf(udu.getDailyUsage().doubleValue()));
        
        usageDataList.clear();
        usageDataList.add(ud2);
        productUsageDataList = mediationStrategy.mediate(usageDataList);
        //manually put the second usage into a different billing sequence
        for(ProductUsageData pud : productUsageDataList.get(ud2)){
        	// Same forced sequence as the same-product case, here for the RUNNING_VM product.
        	pud.setBillingSeq(999L);
        }
        executeWriter(false);
        
        udu = findLatestUserDailyUsage(TEST_TENANT_ID, TEST_USER_ID);
        // A new product in a new period: both daily and cumulative usage are -200 alone.
        Assert.assertEquals(Double.valueOf(-200), Double.valueOf(udu.getDailyUsage().doubleValue()));
        Assert.assertEquals(Double.valueOf(-200), Double.valueOf(udu.getBillingPeriodUsage().doubleValue()));
        
        List<UserDailyUsage> uduList = userDailyUsageDAO.findAll(null);
        Assert.assertEquals(2, uduList.size());
        UserDailyUsage udu1 = uduList.get(0);
        UserDailyUsage udu2 = uduList.get(1);
        // The rows must differ in both billing sequence and product.
        Assert.assertFalse(udu1.getBillingPeriodSequence().equals(udu2.getBillingPeriodSequence()));
        Assert.assertFalse(udu1.getProductId().equals(udu2.getProductId()));
	}
	
	
	@Test
	public void testFreeUsageCalc(){
	    UsageData ud1 = createUsageData("NETWORK_BYTES_RECEIVED", 300D);
        ud1.setEndDate(new Date());
        UsageData ud2 = createUsageData("NETWORK_BYTES_RECEIVED", 200D);
        ud2.setEndDate(DateUtils.addOneDay(new Date()));
        ud2.setReferenceId("2");
        
        usageDataList.add(ud1);
        productUsageDataList = mediationStrategy.mediate(usageDataList);
        executeWriter(true);
        
        //set free usage, and subscription id
        UserDailyUsage udu = findLatestUserDailyUsage(TEST_TENANT_ID, TEST_USER_ID);
        // The first day's row is given 535 free units and subscription 999, so the next day can be
        // checked for carrying them over.
        udu.setFreeUsage(BigDecimal.valueOf(535));
        udu.setSubscriptionId(999L);
        // Merge and flush push the edit to the database before preProcess reads the rows again.
        userDailyUsageDAO.merge(udu);
        userDailyUsageDAO.flush();
        
        //run the writer's preprocessing again after the update
        usageWriter.preProcess();
        
        usageDataList.clear();
        usageDataList.add(ud2);
        productUsageDataList = mediationStrategy.mediate(usageDataList);
        
        //set subscription id, and unlimited entitlement
        for(ProductUsageData pud : productUsageDataList.get(ud2)){
        	// The second day's usage gets the same subscription and an unlimited entitlement, so
        	// it matches the edited row.
        	pud.setSubscriptionId(999L);
        	pud.setHasUnlimitedEntitlement(true);
        }
        
        executeWriter(false);
        
        udu = findLatestUserDailyUsage(TEST_TENANT_ID, TEST_USER_ID);
        // The free usage of 535 is expected to carry into the new row unchanged.
        Assert.assertEquals(Double.valueOf(535), Double.valueOf(udu.getFreeUsage().doubleValue()));
	}
	
	/**
	 * Builds a record for the test tenant and user with a window from yesterday to tomorrow and a
	 * fixed service instance uuid; callers override the end date to place the usage on a chosen
	 * day.
	 */
	private UsageData createUsageData(String usageType, Double rawNumber){
	    
        UsageData usageData = new UsageData();
        usageData.setTenantId(TEST_TENANT_ID);
        usageData.setType(usageType);
        usageData.setUserId(TEST_USER_ID);
        usageData.setStartDate(DateUtils.minusOneDay(new Date()));
        usageData.setEndDate(DateUtils.addOneDay(new Date()));
        usageData.setRawNumber(rawNumber);
        usageData.setServiceInstanceUuid("1111");
        
        return usageData;
	}
	
	@AfterClass
    public static void tearDown() throws Exception{
		// Runs once after the whole class, undoing the one-time seeding.
		resetDbBack();
    }
	
}
