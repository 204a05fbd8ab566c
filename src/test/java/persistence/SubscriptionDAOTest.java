/*
 * Exercises the subscription DAO by plugging it into the generic DAOTestBase through five
 * overridden hooks, and by calling its finder queries directly. createEntity and updateEntity
 * record the expected updatedBy user in the shared closure map, and validate and validateUpdate
 * read it back to compare with the stored entity. The query tests rely on fixture rows: tenant 25
 * must hold exactly one active subscription, and tenant 5 must hold five subscriptions due for
 * renewal at the end of April 2012.
 */
package persistence;

import com.vmops.model.ServiceInstance;
import com.vmops.model.Subscription;
import com.vmops.model.Tenant;
import com.vmops.persistence.ServiceInstanceDao;
import com.vmops.persistence.SubscriptionDAO;
import com.vmops.persistence.TenantDAO;
import com.vmops.portal.config.SearchParams;
import com.vmops.usage.model.BillingPeriodDates;

import java.util.Date;
import java.util.List;

import javax.annotation.PostConstruct;

import junit.framework.Assert;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;

public class SubscriptionDAOTest extends DAOTestBase<Subscription>
{
  @Autowired
  private SubscriptionDAO dao;

  @Autowired
  private TenantDAO tenantDAO;

  @Autowired
  private ServiceInstanceDao serviceInstanceDao;

  @PostConstruct
  public void init()
  {
    // The DAO is handed over to the base class once the fields are injected.
    setDao(dao);
  }

  @Override
  protected Subscription copyEntity(Subscription entity) throws Exception
  {
    // Builds a new unsaved Subscription that shares the source's tenant, user and service instance
    // references; createdBy and updatedBy are not carried over.
    Subscription s = new Subscription();
    s.setActivationDate(entity.getActivationDate());
    s.setDerivedFrom(entity.getDerivedFrom());
    s.setCreatedAt(entity.getCreatedAt());
    s.setTenant(entity.getTenant());
    s.setUser(entity.getUser());
    s.setServiceInstance(entity.getServiceInstance());
    s.setUuid(entity.getUuid());

    return s;
  }

  @Override
  protected Subscription createEntity() throws Exception
  {
    Subscription s = new Subscription();

    // Relies on a service instance with id 1 existing in the test data; the lookup result is
    // attached without a check.
    ServiceInstance serviceInstance = serviceInstanceDao.find(1L);

    s.setTenant(getDefaultTenant());
    s.setUser(getPortalUser());
    s.setUpdatedBy(getPortalUser());
    s.setCreatedBy(getPortalUser());
    s.setServiceInstance(serviceInstance);

    // The initial updatedBy is the portal user, and validate compares the saved entity against
    // this value.
    closure.put("updatedby", s.getUpdatedBy());
    return s;
  }

  @Override
  protected void updateEntity(Subscription entity) throws Exception
  {
    // Switching updatedBy to the root user makes the update observable: validateUpdate fails
    // unless the stored entity shows root instead of the portal user.
    entity.setUpdatedBy(this.getRootUser());
    closure.put("updatedby", entity.getUpdatedBy());
  }

  @Override
  protected void validate(Subscription entity) throws Exception
  {
    Assert.assertEquals(closure.get("updatedby"), entity.getUpdatedBy());
  }

  @Override
  protected void validateUpdate(Subscription entity) throws Exception
  {
    Assert.assertEquals(closure.get("updatedby"), entity.getUpdatedBy());
  }

  @Test public void testFunctions() throws Exception{
    // Only the findByParam lookup by uuid is checked for a hit; the other queries are checked only
    // for returning a non-null list, not for its contents.
    Subscription s = initializeEntity();
    Subscription s1 = dao.findByParam(s.getUuid());
    Assert.assertNotNull(s1);

    List<Subscription> ls = dao.findByTenant(s.getTenant(), null, null);
    Assert.assertNotNull(ls);

    List<Subscription> ls1 = dao.findByUser(s.getUser(), null, null);
    Assert.assertNotNull(ls1);

    // Start and end are both the current instant, so this checks only that the
    // billable-subscription query runs and returns a list.
    List<Subscription> ls3 = dao.findBillableSubscriptionsByUser(s.getUser(), null, new Date(), new Date());
    Assert.assertNotNull(ls3);

    List<Subscription> ls4 = dao.findBillableSubscriptionsByTenant(s.getTenant(), null, new Date(), new Date());
    Assert.assertNotNull(ls4);
  }

  /**
   * Verify if getSubscriptionsByState returns only active Subscriptions when asked for the ACTIVE state.
   */
  @Test
  public void testGetActiveSubscriptions()
  {
    Tenant tenant = tenantDAO.find("25");

    SearchParams searchParams = new SearchParams();
    // Only the tenant, an empty SearchParams and the ACTIVE state are supplied, and the other
    // arguments are null; the assertions then require exactly one result, in ACTIVE state,
    // belonging to tenant 25.
    List<Subscription> activeSubscriptions = dao.getSubscriptionsByState(tenant, null, null, searchParams, null, Subscription.State.ACTIVE, null);
    Assert.assertNotNull(activeSubscriptions);
    Assert.assertEquals(1, activeSubscriptions.size());
    Assert.assertEquals(Subscription.State.ACTIVE, activeSubscriptions.get(0).getState());
    Assert.assertEquals(tenant, activeSubscriptions.get(0).getTenant());
  }
  
  /**
   * Verify if getSubscriptionsDueForRenewal returns subscriptions that has expiry date within an end day range.
   */
  @Test
  public void testGetSubscriptionsDueForRenewal()
  {
    Tenant tenant = tenantDAO.find("5");
    // Together these dates span all of April 2012 in UTC, from 00:00:00 on the 1st to 23:59:59 on
    // the 30th.
    DateTime dt_01Apr2012 = new DateTime(2012, 4, 1, 0, 0, 0, 0, DateTimeZone.UTC);
    DateTime dt_30Apr2012 = new DateTime(2012, 4, 30, 23, 59, 59, 0, DateTimeZone.UTC);
    
    List<Subscription> subscriptions = dao.getSubscriptionsDueForRenewal(tenant, new BillingPeriodDates(dt_01Apr2012.toDate(), dt_30Apr2012.toDate()), null);
    Assert.assertEquals("Expecting 5 subscriptions for tenant id 5", 5, subscriptions.size());
    
    // Moving the end back one day, to 29 April 23:59:59, must drop the count from 5 to 0, so the
    // range end decides which subscriptions are returned.
    subscriptions = dao.getSubscriptionsDueForRenewal(tenant, new BillingPeriodDates(dt_01Apr2012.toDate(), dt_30Apr2012.minusDays(1).toDate()), null);
    Assert.assertEquals("Expecting 0 subscriptions for tenant id 5 as the renewal date is 30 apr 2012", 0, subscriptions.size());
  }
  
  
}
