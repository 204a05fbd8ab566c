/*
 * Integration tests for UsageService run against preloaded data. They cover tenant and user usage
 * queries for billing, unrated usage and plain listing, each called once without bounds and once
 * with two extra Integer arguments. They also cover mediation configuration lookups and
 * resetUsage. Several assertions depend on fixed records in the test data set, such as tenant
 * usage rows 4 and 20, tenant id 3 and the number of rows for each billing date, so editing that
 * data changes the expected counts. loadDefaultTenant runs before each test and supplies the
 * default tenant and its owner.
 */
package service;

import com.vmops.internal.service.UsageService;
import com.vmops.model.MediationConfiguration;
import com.vmops.model.Tenant;
import com.vmops.model.User;
import com.vmops.service.TenantService;
import com.vmops.usage.model.TenantDailyUsage;
import com.vmops.usage.model.TenantUsage;
import com.vmops.usage.model.UserUsage;
import com.vmops.usage.persistence.TenantUsageDAO;

import common.ServiceTestsBase;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.List;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;

public class UsageServiceTest extends ServiceTestsBase {
    
    @Autowired
    TenantService tenantService;

    @Autowired
    UsageService usageService;
    
    @Autowired 
    TenantUsageDAO tenantUsageDAO;
    
    /**
     * Set before every test by loadDefaultTenant and read by most tests below.
     */
    private Tenant defaultTenant;
    private User defaultTenantOwner;
    
    /**
     * Runs before each test to load the default tenant and its owner.
     */
    @Before
    public void loadDefaultTenant() {
        defaultTenant = getDefaultTenant();
        defaultTenantOwner = defaultTenant.getOwner();
    }
    
    @Test
    public void testGetTenantUsagesForBilling() {
        // TODO : This test implementation should be refactored to use
        //        builder methods for both validation of operations for the
        //        service and use objects for both expected results and passing
        //        of paramaters.
        //

        TenantUsage usage = usageService.getTenantUsageById(4L);
        // The tenant is fetched by the parameter id with value "3" from the preloaded data, and
        // the billing queries below run against it.
        Tenant tenant = tenantService.getTenantByParam("id", "3", false);
        logger.info("Billing Period Start Date = " + usage.getBillingPeriodStartDate());
        logger.info("Billing Period End Date = " + usage.getBillingPeriodEndDate());
        logger.info("TenantId " + usage.getTenantId() + " and Default Tenant Id = " + tenant.getId() + ", A/c Id = " + defaultTenant.getAccountId());
        // Calendar.clear() zeroes every field, including the time of day, so only the date set
        // next counts; Calendar months are zero-based, so a month argument of 4 means the fifth
        // month.
        Calendar day0625 = Calendar.getInstance();
        day0625.clear();
        day0625.set(2012, 4, 26);
        logger.info("Billing Period Date = " + day0625.getTime());
        // Without bounds this tenant has 16 usages for the date; the call with 3 and 6 below
        // narrows the same query to 4 rows.
        List<TenantUsage> tenantUsages = usageService.getTenantUsagesForBilling(tenant, day0625);
        Assert.assertNotNull(tenantUsages);
        Assert.assertEquals(16l, tenantUsages.size());
        // Row 20 is read directly through the DAO and must hold a usage of 10 in the unit
        // "IP-Month".
        TenantUsage tenantUsage = tenantUsageDAO.find(20L);
        Assert.assertEquals("asserting usage to date", 10L, tenantUsage.getUsageToDate().longValue());
        Assert.assertEquals("asserting usage unit", "IP-Month", tenantUsage.getUsageUnit());
        tenantUsages = usageService.getTenantUsagesForBilling(tenant, day0625, Integer.valueOf(3), Integer.valueOf(6));
        Assert.assertNotNull(tenantUsages);
        Assert.assertEquals(4l, tenantUsages.size());
    }

    @Test
    public void testGetUnratedTenantUsages() {
        // Only non-null lists are required here; the content of the unrated usages is not checked.
        List<TenantUsage> tenantUsages = usageService.getUnratedUsages(defaultTenant);
        Assert.assertNotNull(tenantUsages);
        tenantUsages = usageService.getUnratedUsages(defaultTenant, Integer.valueOf(2), Integer.valueOf(7));
        Assert.assertNotNull(tenantUsages);
    }

    @Test
    public void testGetTenantDailyUsagesForBilling() {
        Calendar usageDate = Calendar.getInstance();
        usageDate.clear();
        // The month argument is zero-based, so 7 means the eighth month.
        usageDate.set(2011, 7, 12);
        List<TenantDailyUsage> tenantUsages = usageService.getTenantDailyUsagesForBilling(defaultTenant, usageDate);
        Assert.assertNotNull(tenantUsages);
        tenantUsages = usageService.getTenantDailyUsagesForBilling(defaultTenant, usageDate, Integer.valueOf(1), Integer.valueOf(5));
        Assert.assertNotNull(tenantUsages);
    }
    
    @Test
    public void testSave() {

    }

    @Test
    public void testGetTenantUsages() {
        List<TenantUsage> tenantUsages = usageService.getTenantUsages(defaultTenant);
        Assert.assertNotNull(tenantUsages);
        tenantUsages = usageService.getTenantUsages(defaultTenant, Integer.valueOf(2), Integer.valueOf(7));
        Assert.assertNotNull(tenantUsages);
    }

    @Test
    public void  testGetUserUsagesForBilling() {
        Calendar day0625 = Calendar.getInstance();
        day0625.clear();
        day0625.set(2012, 4, 25);
        logger.info("Billing Period Date = " + day0625.getTime());
        // The default tenant's owner is expected to have 10 usages for this date without bounds,
        // and 4 when the arguments 2 and 6 are given.
        List<UserUsage> userUsages = usageService.getUserUsagesForBilling(defaultTenantOwner, day0625);
        Assert.assertNotNull(userUsages);
        Assert.assertEquals(10l, userUsages.size());
        userUsages = usageService.getUserUsagesForBilling(defaultTenantOwner, day0625,  Integer.valueOf(2), Integer.valueOf(6));
        Assert.assertNotNull(userUsages);
        Assert.assertEquals(4l, userUsages.size());
    }

    @Test
    public void testGetUnratedUserUsages() {
        List<UserUsage> userUsages = usageService.getUnratedUsages(defaultTenantOwner);
        Assert.assertNotNull(userUsages);
        userUsages = usageService.getUnratedUsages(defaultTenantOwner, Integer.valueOf(2), Integer.valueOf(5));
        Assert.assertNotNull(userUsages);
    }
    
    @Test
    public void testGetAllMediationConfigurations() {
        List<MediationConfiguration> configs = usageService.getAllMediationConfigurations();
        Assert.assertNotNull(configs);
    }
    
    @Test
    public void testGetAllMediationConfigurationsByConfigSets() {
        usageService.getAllMediationConfigurationsByConfigSets();
    }

    @Test
    public void testGetPropertyValueForConfigSet() {
        List<MediationConfiguration> configSet = usageService.getAllMediationConfigurations();
        // The value of transformation_file_directory taken from the full configuration list is
        // expected to be "/tmp" in the test data.
        String propVal = usageService.getPropertyValueForConfigSet(configSet, MediationConfiguration.MediationProperty.transformation_file_directory);
        Assert.assertEquals("/tmp", propVal);
    }
    
    @Test
    public void testGetGlobalMediationPropertyByName() {
        MediationConfiguration config = usageService.getGlobalMediationPropertyByName(MediationConfiguration.MediationProperty.transformation_file_directory);
        // A lookup by the enum constant must return a configuration whose property name equals
        // that constant's getName().
        Assert.assertEquals(MediationConfiguration.MediationProperty.transformation_file_directory.getName(), config.getPropertyName());
    }

    @Test
    public void testGetValueOfMediationPropertyForTenant() {
        // For the default tenant, no value is expected for this property, so the result must be
        // null.
        String propVal = usageService.getValueOfMediationPropertyForTenant(defaultTenant, MediationConfiguration.MediationProperty.transfer_protocol_password);
        Assert.assertNull(propVal);
    }
    
    @Test
    public void testNotGetValueOfMediationPropertyForTenant() {
        String propVal = usageService.getValueOfMediationPropertyForTenant(defaultTenant, MediationConfiguration.MediationProperty.naitive_rating_required);
        Assert.assertNull(propVal);
    }

    @Test
    public void testResetUsage() {
        Calendar day0625 = Calendar.getInstance();
        day0625.clear();
        day0625.set(2012, 4, 25);
        TenantUsage testResetUsage = new TenantUsage();
        testResetUsage.setUsageToDate(BigDecimal.valueOf(100L));
        testResetUsage.setTenantId(defaultTenant.getId());
        logger.info("Billing Period Date = " + day0625.getTime());
        List<TenantUsage> tenantUsages = usageService.getTenantUsagesForBilling(defaultTenant, day0625);
        Assert.assertNotNull(tenantUsages);
        TenantUsage tenantUsage = tenantUsageDAO.find(4L);
        // Only the in-memory entity for row 4 gets a spend of 22; new BigDecimal(22.0) has
        // longValue 22, which the next assertion checks next to the usage of 5 from the data.
        tenantUsage.setSpendToDate(new BigDecimal(22.0));
        Assert.assertEquals("asserting usage to date", 5L, tenantUsage.getUsageToDate().longValue());
        Assert.assertEquals("asserting usage to date", 22L, tenantUsage.getSpendToDate().longValue());
        // The final assertions read the instance fetched before the reset, so they pass only if
        // resetUsage changes that same managed entity. assertEquals uses BigDecimal.equals, which
        // also compares scale, so both values must be zero with scale 0.
        usageService.resetUsage(defaultTenant, day0625);
        tenantUsages = usageService.getTenantUsagesForBilling(defaultTenant, day0625);
        Assert.assertNotNull(tenantUsages);
        Assert.assertEquals("asserting usage to date", BigDecimal.ZERO, tenantUsage.getUsageToDate());
        Assert.assertEquals("asserting usage to date", BigDecimal.ZERO, tenantUsage.getSpendToDate());
    }

}
