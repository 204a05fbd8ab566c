/*
 * Exercises the inherited mediation strategy and usage writer against a fixed tenant 28 and user
 * 26. Each test builds raw UsageData records through a data-set helper and passes them to
 * mediationStrategy.mediate. It then checks the returned map, which links each input record to its
 * list of ProductUsageData, for how many products matched, their product ids or their mediated
 * daily usage. Next it runs executeWriter and reads back the newest UserDailyUsage for the same
 * tenant and user, which is expected to be null when no product matched. The database is
 * initialized on the first pre-transaction call and reset once after all tests.
 */
package jobs;

import com.citrix.cpbm.platform.model.ProductUsageData;
import com.citrix.cpbm.platform.model.UsageData;
import com.vmops.usage.model.UserDailyUsage;
import com.vmops.utils.DateUtils;

import common.DailyUsageTestsBase;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import junit.framework.Assert;

import org.junit.AfterClass;
import org.junit.Test;
import org.springframework.test.context.transaction.BeforeTransaction;

public class MediationTest extends DailyUsageTestsBase {

    /**
     * Static because JUnit creates a new instance for every test method; an instance field would
     * start false each time and rerun initializeDB before every test.
     */
    private static boolean isInitialized = false;
    /**
     * Every record built by createUsageData carries these two ids, and every test reads back the
     * latest daily usage by the same pair, so they must be changed together.
     */
    private static Long TEST_TENANT_ID = 28L;
    private static Long TEST_USER_ID = 26L;

    /**
     * Runs before every test transaction, but the guard makes initializeDB(null) happen only on
     * the first call during this class's run.
     */
    @BeforeTransaction
    public final void setUpDB() throws Exception {
        if (!isInitialized) {
            initializeDB(null);
            isInitialized = true;
        }

    }

    /**
     * RUNNING_VM at 100 and ALLOCATED_VM at 200 form the stopped-VM case: the test expects them
     * mediated to -100 and 200, which net to a stored daily usage of 100.
     */
    private List<UsageData> dataSetForStoopedVm() {
        List<UsageData> usageDataList = new ArrayList<UsageData>();
        usageDataList.add(createUsageData("RUNNING_VM", 100D));
        usageDataList.add(createUsageData("ALLOCATED_VM", 200D));
        return usageDataList;
    }

    /**
     * Received 400 and sent 100; the test expects 200 and 100 after mediation, for a stored total
     * of 300.
     */
    private List<UsageData> dataSetForNetworkBandwidth() {
        List<UsageData> usageDataList = new ArrayList<UsageData>();
        usageDataList.add(createUsageData("NETWORK_BYTES_RECEIVED", 400D));
        usageDataList.add(createUsageData("NETWORK_BYTES_SENT", 100D));
        return usageDataList;
    }

    /**
     * VPN_USERS is expected to match no product, so its list comes back empty and no daily usage
     * row is found afterwards.
     */
    private List<UsageData> dataSetForUsageDataForWhichProductDoesNotExists() {
        List<UsageData> usageDataList = new ArrayList<UsageData>();
        usageDataList.add(createUsageData("VPN_USERS", 400D));
        return usageDataList;
    }

    /**
     * Template usage tagged with zoneUuid 1; the test expects it to map to product 17, while the
     * zone 2 set below maps to 18.
     */
    private List<UsageData> dataSetForTemplateGroupProductInZone1() {
        List<UsageData> usageDataList = new ArrayList<UsageData>();
        Map<String, String> usageAttributes = new HashMap<String, String>();
        usageAttributes.put("zoneUuid", "1");
        usageDataList.add(createUsageData("TEMPLATE", 400D, usageAttributes));
        return usageDataList;
    }

    private List<UsageData> dataSetForTemplateGroupProductInAllOtherZone() {
        List<UsageData> usageDataList = new ArrayList<UsageData>();
        Map<String, String> usageAttributes = new HashMap<String, String>();
        usageAttributes.put("zoneUuid", "2");
        usageDataList.add(createUsageData("TEMPLATE", 400D, usageAttributes));
        return usageDataList;
    }

    /**
     * Zone 3 with isCrossZonesEnabled false; the test expects no ISO product to match and no daily
     * usage row.
     */
    private List<UsageData> dataSetForISOGroupProductInAllOtherZoneOtherThen1and2AndisCrossZonesEnabledAsFalse() {
        List<UsageData> usageDataList = new ArrayList<UsageData>();
        Map<String, String> usageAttributes = new HashMap<String, String>();
        usageAttributes.put("zoneUuid", "3");
        usageAttributes.put("isCrossZonesEnabled", "false");
        usageDataList.add(createUsageData("ISO", 400D, usageAttributes));
        return usageDataList;
    }

    private List<UsageData> dataSetForISOGroupProductInZone1AndisCrossZonesEnabledAsFalse() {
        List<UsageData> usageDataList = new ArrayList<UsageData>();
        Map<String, String> usageAttributes = new HashMap<String, String>();
        usageAttributes.put("zoneUuid", "1");
        usageAttributes.put("isCrossZonesEnabled", "false");
        usageDataList.add(createUsageData("ISO", 400D, usageAttributes));
        return usageDataList;
    }

    /**
     * Same zone as the previous set but with isCrossZonesEnabled true. The test expects no product
     * here, whereas the false variant matches product 19.
     */
    private List<UsageData> dataSetForISOGroupProductInZone1AndisCrossZonesEnabledAsTrue() {
        List<UsageData> usageDataList = new ArrayList<UsageData>();
        Map<String, String> usageAttributes = new HashMap<String, String>();
        usageAttributes.put("zoneUuid", "1");
        usageAttributes.put("isCrossZonesEnabled", "true");
        usageDataList.add(createUsageData("ISO", 400D, usageAttributes));
        return usageDataList;
    }

    /**
     * IP_ADDRESS in zone 1 is expected to match two products; the zone 2 set below matches only
     * product 3.
     */
    private List<UsageData> dataSetForIPAddressGroupProductInZone1() {
        List<UsageData> usageDataList = new ArrayList<UsageData>();
        Map<String, String> usageAttributes = new HashMap<String, String>();
        usageAttributes.put("zoneUuid", "1");
        usageDataList.add(createUsageData("IP_ADDRESS", 400D, usageAttributes));
        return usageDataList;
    }

    private List<UsageData> dataSetForIPAddressGroupProductInZone2() {
        List<UsageData> usageDataList = new ArrayList<UsageData>();
        Map<String, String> usageAttributes = new HashMap<String, String>();
        usageAttributes.put("zoneUuid", "2");
        usageDataList.add(createUsageData("IP_ADDRESS", 400D, usageAttributes));
        return usageDataList;
    }

    /**
     * Builds one record for the shared tenant and user with the fixed service instance uuid. Its
     * window runs from one day before now to one day after, so it spans the current date. A null
     * attribute map adds nothing; otherwise each entry is passed to addAttribute under its own
     * name.
     */
    private UsageData createUsageData(String usageType, Double rawNumber, Map<String, String> usageDataAttribautes) {
        UsageData usageData = new UsageData();
        usageData.setTenantId(TEST_TENANT_ID);
        usageData.setType(usageType);
        usageData.setUserId(TEST_USER_ID);
        usageData.setStartDate(DateUtils.minusOneDay(new Date()));
        usageData.setEndDate(DateUtils.addOneDay(new Date()));
        usageData.setRawNumber(rawNumber);
        usageData.setServiceInstanceUuid("1111");
        if (usageDataAttribautes != null) {
            for (String name : usageDataAttribautes.keySet()) {
                usageData.addAttribute(name, usageDataAttribautes.get(name));
            }
        }
        return usageData;
    }

    /**
     * Overload for records without attributes; it delegates with a null map, so no attributes are
     * added.
     */
    private UsageData createUsageData(String usageType, Double rawNumber) {

        return createUsageData(usageType, rawNumber, null);
    }

    @Test
    public void testMediationForForStoppedVm() {
        // The result is a map keyed by the input records. The checks below pick each key's product
        // list by its usage type, so they do not depend on the map's iteration order.
        productUsageDataList = mediationStrategy.mediate(dataSetForStoopedVm());
        Assert.assertEquals(2, productUsageDataList.size());
        for (UsageData usageData : productUsageDataList.keySet()) {

            if (usageData.getType().equals("ALLOCATED_VM")) {
                List<ProductUsageData> productUsageData = productUsageDataList.get(usageData);
                Assert.assertEquals(1, productUsageData.size());
                Assert.assertEquals(Double.valueOf(200), Double.valueOf(productUsageData.get(0).getDailyUsage().doubleValue()));
            }

            if (usageData.getType().equals("RUNNING_VM")) {
                List<ProductUsageData> productUsageData = productUsageDataList.get(usageData);
                Assert.assertEquals(1, productUsageData.size());
                // The running-VM amount comes back negated, so the writer's stored total is 200 +
                // (-100) = 100, as asserted after the loop.
                Assert.assertEquals(Double.valueOf(-100), Double.valueOf(productUsageData.get(0).getDailyUsage().doubleValue()));
            }

        }
        // True is passed in every single-batch test; only the second batch of the billing-period
        // test passes false.
        executeWriter(true);
        UserDailyUsage udu = findLatestUserDailyUsage(TEST_TENANT_ID, TEST_USER_ID);
        Assert.assertEquals(BigDecimal.valueOf(100L), udu.getDailyUsage());
    }

    @Test
    public void testMediationForNetworkBandWidth() {
        productUsageDataList = mediationStrategy.mediate(dataSetForNetworkBandwidth());
        Assert.assertEquals(2, productUsageDataList.size());
        for (UsageData usageData : productUsageDataList.keySet()) {

            if (usageData.getType().equals("NETWORK_BYTES_RECEIVED")) {
                List<ProductUsageData> productUsageData = productUsageDataList.get(usageData);
                Assert.assertEquals(1, productUsageData.size());
                // Received bytes come back halved, 400 becoming 200, while sent stays at 100. The
                // stored daily usage is therefore 200 + 100 = 300.
                Assert.assertEquals(Double.valueOf(200), Double.valueOf(productUsageData.get(0).getDailyUsage().doubleValue()));
            }

            if (usageData.getType().equals("NETWORK_BYTES_SENT")) {
                List<ProductUsageData> productUsageData = productUsageDataList.get(usageData);
                Assert.assertEquals(1, productUsageData.size());
                Assert.assertEquals(Double.valueOf(100), Double.valueOf(productUsageData.get(0).getDailyUsage().doubleValue()));
            }

        }
        executeWriter(true);
        UserDailyUsage udu = findLatestUserDailyUsage(TEST_TENANT_ID, TEST_USER_ID);
        Assert.assertEquals(BigDecimal.valueOf(300L), udu.getDailyUsage());
    }

    @Test
    public void testForNoProductPerUsageData() {
        productUsageDataList = mediationStrategy.mediate(dataSetForUsageDataForWhichProductDoesNotExists());
        Assert.assertEquals(1, productUsageDataList.size());
        for (UsageData usageData : productUsageDataList.keySet()) {

            if (usageData.getType().equals("VPN_USERS")) {
                List<ProductUsageData> productUsageData = productUsageDataList.get(usageData);
                // An input record with no matching product still appears as a key, mapped to an
                // empty list rather than left out.
                Assert.assertEquals(0, productUsageData.size());
            }

        }
        executeWriter(true);
        UserDailyUsage udu = findLatestUserDailyUsage(TEST_TENANT_ID, TEST_USER_ID);
        // With nothing to write, the lookup for this tenant and user returns null, which is what
        // the assertion requires.
        Assert.assertNull(udu);
    }

    @Test
    public void testForProdctForTemplateInZone1() {
        productUsageDataList = mediationStrategy.mediate(dataSetForTemplateGroupProductInZone1());
        Assert.assertEquals(1, productUsageDataList.size());
        for (UsageData usageData : productUsageDataList.keySet()) {

            if (usageData.getType().equals("TEMPLATE")) {
                List<ProductUsageData> productUsageData = productUsageDataList.get(usageData);
                Assert.assertEquals(1, productUsageData.size());
                // The zone 1 attribute selects product 17; the stored daily usage then equals the
                // raw 400.
                Assert.assertEquals(17L, productUsageData.get(0).getProductId().longValue());
            }

        }
        executeWriter(true);
        UserDailyUsage udu = findLatestUserDailyUsage(TEST_TENANT_ID, TEST_USER_ID);
        Assert.assertEquals(BigDecimal.valueOf(400L), udu.getDailyUsage());
    }

    @Test
    public void testForProdctForTemplateInAllOtherZone() {
        productUsageDataList = mediationStrategy.mediate(dataSetForTemplateGroupProductInAllOtherZone());
        Assert.assertEquals(1, productUsageDataList.size());
        for (UsageData usageData : productUsageDataList.keySet()) {

            if (usageData.getType().equals("TEMPLATE")) {
                List<ProductUsageData> productUsageData = productUsageDataList.get(usageData);
                Assert.assertEquals(1, productUsageData.size());
                // Zone 2 selects product 18 instead of 17, with the same 400 stored.
                Assert.assertEquals(18L, productUsageData.get(0).getProductId().longValue());
            }

        }
        executeWriter(true);
        UserDailyUsage udu = findLatestUserDailyUsage(TEST_TENANT_ID, TEST_USER_ID);
        Assert.assertEquals(BigDecimal.valueOf(400L), udu.getDailyUsage());
    }

    @Test
    public void testForISOGroupProductInAllOtherZoneOtherThen1and2AndisCrossZonesEnabledAsFalse() {
        productUsageDataList = mediationStrategy
                .mediate(dataSetForISOGroupProductInAllOtherZoneOtherThen1and2AndisCrossZonesEnabledAsFalse());
        Assert.assertEquals(1, productUsageDataList.size());
        for (UsageData usageData : productUsageDataList.keySet()) {

            if (usageData.getType().equals("ISO")) {
                List<ProductUsageData> productUsageData = productUsageDataList.get(usageData);
                // Zone 3 with cross zones disabled yields an empty product list for the ISO
                // record.
                Assert.assertEquals(0, productUsageData.size());
            }
        }
        executeWriter(true);
        UserDailyUsage udu = findLatestUserDailyUsage(TEST_TENANT_ID, TEST_USER_ID);
        Assert.assertNull(udu);
    }

    @Test
    public void testForISOGroupProductInZone1AndisCrossZonesEnabledAsTrue() {
        productUsageDataList = mediationStrategy.mediate(dataSetForISOGroupProductInZone1AndisCrossZonesEnabledAsTrue());
        Assert.assertEquals(1, productUsageDataList.size());
        for (UsageData usageData : productUsageDataList.keySet()) {

            if (usageData.getType().equals("ISO")) {
                List<ProductUsageData> productUsageData = productUsageDataList.get(usageData);
                // With cross zones enabled, the zone 1 ISO record gets no product, unlike the
                // false case, which gets product 19.
                Assert.assertEquals(0, productUsageData.size());
            }
        }
        executeWriter(true);
        UserDailyUsage udu = findLatestUserDailyUsage(TEST_TENANT_ID, TEST_USER_ID);
        Assert.assertNull(udu);
    }

    @Test
    public void testForISOGroupProductInZone1AndisCrossZonesEnabledAsFalse() {
        productUsageDataList = mediationStrategy.mediate(dataSetForISOGroupProductInZone1AndisCrossZonesEnabledAsFalse());
        Assert.assertEquals(1, productUsageDataList.size());
        for (UsageData usageData : productUsageDataList.keySet()) {

            if (usageData.getType().equals("ISO")) {
                List<ProductUsageData> productUsageData = productUsageDataList.get(usageData);
                Assert.assertEquals(1, productUsageData.size());
                // Cross zones disabled in zone 1 selects product 19 and stores the raw 400.
                Assert.assertEquals(19L, productUsageData.get(0).getProductId().longValue());
            }

        }
        executeWriter(true);
        UserDailyUsage udu = findLatestUserDailyUsage(TEST_TENANT_ID, TEST_USER_ID);
        Assert.assertEquals(BigDecimal.valueOf(400L), udu.getDailyUsage());
    }

    @Test
    public void testForIPAddressGroupProductInZone2() {
        productUsageDataList = mediationStrategy.mediate(dataSetForIPAddressGroupProductInZone2());
        Assert.assertEquals(1, productUsageDataList.size());
        for (UsageData usageData : productUsageDataList.keySet()) {

            if (usageData.getType().equals("IP_ADDRESS")) {
                List<ProductUsageData> productUsageData = productUsageDataList.get(usageData);
                Assert.assertEquals(1, productUsageData.size());
                // Zone 2 gives exactly one product, id 3, with 400 stored.
                Assert.assertEquals(3L, productUsageData.get(0).getProductId().longValue());
            }

        }
        executeWriter(true);
        UserDailyUsage udu = findLatestUserDailyUsage(TEST_TENANT_ID, TEST_USER_ID);
        Assert.assertEquals(BigDecimal.valueOf(400L), udu.getDailyUsage());
    }

    @Test
    public void testForIPAddressGroupProductInZone1() {
        productUsageDataList = mediationStrategy.mediate(dataSetForIPAddressGroupProductInZone1());
        Assert.assertEquals(1, productUsageDataList.size());
        for (UsageData usageData : productUsageDataList.keySet()) {

            if (usageData.getType().equals("IP_ADDRESS")) {
                List<ProductUsageData> productUsageData = productUsageDataList.get(usageData);
                // Only the count of the two matched products is checked here, not their ids or
                // amounts; the stored daily usage below is still 400.
                Assert.assertEquals(2, productUsageData.size());

            }

        }
        executeWriter(true);
        UserDailyUsage udu = findLatestUserDailyUsage(TEST_TENANT_ID, TEST_USER_ID);
        Assert.assertEquals(BigDecimal.valueOf(400L), udu.getDailyUsage());
    }

    @Test
    public void testBillingPeriodUsageForWriter() {
        List<UsageData> usageDataList = new ArrayList<UsageData>();
        final UsageData ud1 = createUsageData("NETWORK_BYTES_RECEIVED", 200d);
        // Moves the end date from tomorrow to now, so this record ends before the two records of
        // the second batch.
        ud1.setEndDate(new Date());
        usageDataList.add(ud1);
        productUsageDataList = mediationStrategy.mediate(usageDataList);
        executeWriter(true);

        // The same list object is reused, so it is cleared first; otherwise ud1 would be mediated
        // and written a second time.
        usageDataList.clear();
        final UsageData ud2 = createUsageData("NETWORK_BYTES_RECEIVED", 300d);
        final UsageData ud3 = createUsageData("NETWORK_BYTES_RECEIVED", 300d);
        ud2.setEndDate(DateUtils.addOneDay(new Date()));
        ud3.setEndDate(DateUtils.addOneDay(new Date()));
        // Gives ud3 a reference id that ud2 lacks, so the two otherwise alike 300-byte records are
        // separate inputs and both count toward the total.
        ud3.setReferenceId("2");
        usageDataList.add(ud2);
        usageDataList.add(ud3);
        productUsageDataList = mediationStrategy.mediate(usageDataList);
        executeWriter(false);

        // Reads the billing period total rather than the daily usage, since the two writer runs
        // cover different end dates.
        final UserDailyUsage udu = findLatestUserDailyUsage(TEST_TENANT_ID, TEST_USER_ID);
        Assert.assertEquals(BigDecimal.valueOf(400), udu.getBillingPeriodUsage());
    }

    @AfterClass
    public static void tearDown() throws Exception {
        resetDbBack();
    }

}
