/*
 * Tests the tenant DAO and the Tenant entity's rules on top of DAOTestBase. Before each test, init
 * registers the DAO and loads the on-demand post-paid account type that the tenants built here
 * use. Each tenant gets a TenantHandle for service instance "1", with a timestamp-based handle
 * string, before it is saved or validated. The base-class hooks check that account id, name and
 * timestamps survive create and update. The extra tests cover field validation, rejected
 * duplicates, missing users on save, and when the account id and currency may still be changed.
 */
package persistence;

import com.vmops.model.AccountType;
import com.vmops.model.Tenant;
import com.vmops.model.TenantHandle;
import com.vmops.persistence.AccountTypeDAO;
import com.vmops.persistence.TenantDAO;

import java.util.Currency;
import java.util.Date;

import junit.framework.Assert;

import org.junit.Before;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.transaction.annotation.Transactional;

/**
 * Tests on tenants.
 */
public class TenantDAOTest extends DAOTestBase<Tenant> {
  AccountType acctType = null;

  @Autowired
  private TenantDAO dao;

  @Autowired
  private AccountTypeDAO accountTypeDAO;

  @Before
  public void init()
  {
    setDao(dao);
    acctType = accountTypeDAO.getOnDemandPostPaidAccountType();
  }

  @Override
  protected Tenant createEntity() throws Exception {
    // Name and account id get random suffixes so that repeated creates do not collide; the
    // currency is loaded by id through currencyValueDAO, which is cleared right after.
    Tenant tenant = new Tenant("Acme Corp " + random.nextInt(), acctType, getRootUser(), randomAddress(), true, currencyValueDAO.resurrect(149L), getRootUser());
    currencyValueDAO.clear();
    tenant.setAccountId("ACME_" + random.nextInt());
    TenantHandle tenantHandle = new TenantHandle();
    tenantHandle.setHandle("Test" + System.currentTimeMillis());
    tenantHandle.setServiceInstanceUuid("1");
    tenantHandle.setTenant(tenant);
    tenant.addHandle(tenantHandle);
    closure.put("accountId", tenant.getAccountId());
    return tenant;
  }

  @Override
  protected Tenant copyEntity(Tenant tenant) throws Exception
  {
    // The copy keeps the source's identifying fields and account id, but always takes the USD
    // currency and reuses the handle that tenantService returns for the source's uuid and instance
    // "1".
    Tenant newTenant = new Tenant(tenant.getName(), acctType, tenant.getOwner(), tenant.getAddress(), tenant.isSyncBillingAddress(),
                                              currencyValueDAO.findByCurrencyCode("USD"), tenant.getCreatedBy());
    newTenant.setAccountId(tenant.getAccountId());
    newTenant.addHandle(tenantService.getTenantHandle(tenant.getUuid(), "1"));
    return newTenant;
  }

  @Override
  protected void updateEntity(Tenant tenant) throws Exception {
    tenant.setName("test" + random.nextInt());
    closure.put("name", tenant.getName());
    // The previous updatedAt is kept so that validateUpdate can require the stored timestamp to
    // move forward.
    closure.put("oldUpdatedAt", tenant.getUpdatedAt());
  }

  @Override
  protected void validate(Tenant tenant) throws Exception {
    Assert.assertEquals(closure.get("accountId"), tenant.getAccountId());
    // A newly saved tenant is expected to start in the NEW state, and its currency must read back
    // as USD.
    Assert.assertTrue(tenant.getState() == Tenant.State.NEW);
    Assert.assertNotNull(tenant.getCreatedAt());
    Assert.assertNotNull(tenant.getUpdatedAt());

    Assert.assertEquals(Currency.getInstance("USD").toString(), tenant.getCurrency().getCurrencyCode().toString());
  }

  @Override
  protected void validateUpdate(Tenant tenant) throws Exception {
    Assert.assertEquals(closure.get("name"), tenant.getName());
    Assert.assertNotNull(tenant.getCreatedAt());
    Assert.assertNotNull(tenant.getUpdatedAt());
    // Both comparisons require updatedAt to be strictly later, so an update that leaves the
    // timestamp unchanged fails.
    Assert.assertTrue(tenant.getUpdatedAt().compareTo(tenant.getCreatedAt()) == 1);
    Assert.assertTrue(tenant.getUpdatedAt().compareTo((Date) closure.get("oldUpdatedAt")) == 1);
  }

  @Test
  public void testName() throws Exception {
    String [] valid = {"Acme Corp", "123 test", "Test a long name",
                       "Test with some 1!@#!#$!%",
              };
    // Each invalid case pairs a name with the constraint expected to reject it: both null and the
    // empty string must fail NotEmpty.
    String [][] invalid = {{null, "NotEmpty"},
                           {"", "NotEmpty"},
            };
    String testField = "name";

    // New tenant to do the test on
    Tenant tenant = new Tenant(null, acctType, getRootUser(), randomAddress(), true, currencyValueDAO.findByCurrencyCode("USD"), getRootUser());
    TenantHandle tenantHandle = new TenantHandle();
    tenantHandle.setHandle("Test" + System.currentTimeMillis());
    tenantHandle.setServiceInstanceUuid("1");
    tenantHandle.setTenant(tenant);
    tenant.addHandle(tenantHandle);
    // The same unsaved tenant is reused, with its name replaced for every case; the invalid names
    // are checked before the valid ones.
    for (String[] testcase : invalid) {
      tenant.setName(testcase[0]);
      verifyInvalid(testField, testcase[0], testcase[1], tenant);
    }

    for (String testcase : valid) {
      tenant.setName(testcase);
      verifyValid(tenant, testcase);
    }
  }

  @Test(expected = DataIntegrityViolationException.class)
  public void testDuplicateAccountId() throws Exception
  {
    Tenant tenant = new Tenant("name", acctType, getRootUser(), randomAddress(), true, currencyValueDAO.findByCurrencyCode("USD"), getRootUser());
    TenantHandle tenantHandle = new TenantHandle();
    tenantHandle.setHandle("Test" + System.currentTimeMillis());
    tenantHandle.setServiceInstanceUuid("1");
    tenantHandle.setTenant(tenant);
    tenant.addHandle(tenantHandle);
    tenant.setAccountId("AA000001"); // the dummy tenant has this account id
    // Saving must raise DataIntegrityViolationException because the account id repeats one already
    // stored.
    dao.save(tenant);
  }

  @Test(expected = IllegalArgumentException.class)
  public void testChangeAccountId() throws Exception
  {
    Tenant tenant = getDefaultTenant();
    // The default tenant already has an account id, and setting another one is expected to throw
    // IllegalArgumentException.
    tenant.setAccountId("NEW ACCOUNT ID");
  }

  @Test
  public void testChangeDomainId() throws Exception
  {
    Tenant tenant = getDefaultTenant();
    TenantHandle tenantHandle = new TenantHandle();
    tenantHandle.setHandle("Test" + System.currentTimeMillis());
    tenantHandle.setServiceInstanceUuid("1");
    tenantHandle.setTenant(tenant);
    tenant.addHandle(tenantHandle);
    // orig is read after the new handle is attached but before saving; after flush and clear, the
    // tenant is reloaded by id, and the handle for instance "1" must then differ from orig.
    String orig = tenantService.getTenantHandle(tenant.getUuid(), "1").getHandle();
    tenantDAO.save(tenant);
    tenantDAO.flush();
    tenantDAO.clear();
    Tenant found = tenantDAO.find(tenant.getId());
    Assert.assertFalse(orig.equals(tenantService.getTenantHandle(found.getUuid(), "1").getHandle()));
  }


  @Test
  public void testAccountType() throws Exception {
    String testField = "accountType";
    Tenant tenant = new Tenant("Acme Corp.", null, getRootUser(), randomAddress(), true, currencyValueDAO.findByCurrencyCode("USD"), getRootUser());
    TenantHandle tenantHandle = new TenantHandle();
    tenantHandle.setHandle("Test" + System.currentTimeMillis());
    tenantHandle.setServiceInstanceUuid("1");
    tenantHandle.setTenant(tenant);
    tenant.addHandle(tenantHandle);

    // A null account type must fail the NotNull constraint; setting the loaded type afterwards
    // makes the same tenant valid.
    verifyInvalid(testField, null, "NotNull", tenant);

    tenant.setAccountType(acctType);
    verifyValid(tenant, acctType);
  }

  @Test
  public void testCurrencyReset() throws Exception
  {
    // An unsaved tenant created without a currency accepts null, then INR, then the same INR again
    // without throwing.
    Tenant tenant = new Tenant("test name", acctType, getRootUser(), randomAddress(), true, null, getRootUser());
    tenant.setCurrency(null); // should be ok
    tenant.setCurrency(currencyValueDAO.findByCurrencyCode("INR")); // should be ok
    tenant.setCurrency(currencyValueDAO.findByCurrencyCode("INR")); // should be ok
  }

  @Test(expected = IllegalArgumentException.class)
  public void testCurrencyResetBad() throws Exception
  {
    Tenant tenant = new Tenant("test name", acctType, getRootUser(), randomAddress(), true, null, getRootUser());
    tenant.setAccountId("DUMMYACCOUNT");
    TenantHandle tenantHandle = new TenantHandle();
    tenantHandle.setHandle("Test" + System.currentTimeMillis());
    tenantHandle.setServiceInstanceUuid("1");
    tenantHandle.setTenant(tenant);
    tenant.addHandle(tenantHandle);
    tenant.setCurrency(currencyValueDAO.findByCurrencyCode("EUR")); // should be ok
    // Once the tenant is saved, the later switch from EUR to INR must throw
    // IllegalArgumentException, unlike the unsaved tenant in testCurrencyReset.
    tenantDAO.save(tenant);
    tenant.setCurrency(currencyValueDAO.findByCurrencyCode("INR")); // should fail;
  }

  // resetting the currency on a unsaved tenant should be ok
  @Test
  public void testCurrencyResetNull() throws Exception
  {
    Tenant tenant = new Tenant("test name", acctType, getRootUser(), randomAddress(), true, currencyValueDAO.findByCurrencyCode("SGD"), getRootUser());
    tenant.setCurrency(null); // should be ok
  }

  @Test
  @Transactional
  public void testTenantMethods()  throws Exception {
    // The test runs in one transaction, so the creator, owner and updater are read in the same
    // transaction as this lookup.
    Tenant tenant = dao.findByAccountId("AA000001");
    Assert.assertEquals("2_retail1", tenant.getName());
    Assert.assertEquals("AA000001", tenant.getAccountId());
    Assert.assertEquals("root", tenant.getCreatedBy().getUsername());
    Assert.assertEquals("2_retail1", tenant.getOwner().getUsername());
    Assert.assertEquals("root", tenant.getUpdatedBy().getUsername());
  }

  @Test(expected = DataIntegrityViolationException.class)
  public void testNoCreatedBy() throws Exception
  {
    Tenant tenant = createEntity();
    // Starting from a fully valid tenant and clearing only createdBy makes that field the cause of
    // the DataIntegrityViolationException on save; testNoOwner does the same for the owner.
    tenant.setCreatedBy(null);
    tenantDAO.save(tenant);
  }

  @Test(expected = DataIntegrityViolationException.class)
  public void testNoOwner() throws Exception
  {
    Tenant tenant = createEntity();
    tenant.setOwner(null);
    tenantDAO.save(tenant);
  }
}
