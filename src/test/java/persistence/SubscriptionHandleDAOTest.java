/*
 * Runs the generic DAOTestBase checks against the subscription-handle DAO. createEntity saves the
 * whole chain a handle needs (tenant, user, catalog, product bundle, subscription) and then builds
 * an unsaved handle with random string fields. The subscription and the handle state are kept in
 * the closure map so that validate and validateUpdate can compare them. updateEntity moves the
 * state to TERMINATED, so the update check sees a change.
 */
package persistence;

import com.vmops.model.Catalog;
import com.vmops.model.ProductBundle;
import com.vmops.model.ServiceInstance;
import com.vmops.model.Subscription;
import com.vmops.model.SubscriptionHandle;
import com.vmops.model.Tenant;
import com.vmops.model.User;
import com.vmops.persistence.AccountTypeDAO;
import com.vmops.persistence.CatalogDAO;
import com.vmops.persistence.ProductBundleDAO;
import com.vmops.persistence.ServiceInstanceDao;
import com.vmops.persistence.SubscriptionDAO;
import com.vmops.persistence.SubscriptionHandleDAO;

import java.util.Date;

import javax.annotation.PostConstruct;

import junit.framework.Assert;

import org.springframework.beans.factory.annotation.Autowired;

public class SubscriptionHandleDAOTest extends DAOTestBase<SubscriptionHandle>
{
  @Autowired
  private SubscriptionHandleDAO dao;

  @Autowired
  private AccountTypeDAO accountTypeDAO;

  @Autowired
  private SubscriptionDAO subscriptionDAO;

  @Autowired
  private CatalogDAO catalogDAO;

  @Autowired
  private ProductBundleDAO productBundleDAO;

  @Autowired
  private ServiceInstanceDao serviceInstanceDao;

  @PostConstruct
  public void init()
  {
    setDao(dao);
  }

  @Override
  protected SubscriptionHandle copyEntity(SubscriptionHandle entity) throws Exception
  {
    SubscriptionHandle subscriptionHandle;
    
    // The constructor takes, in order, the subscription, resource handle, service instance uuid,
    // resource type name and creating user; createdAt is not among them, so it is set separately
    // afterwards.
    subscriptionHandle = new SubscriptionHandle(
        entity.getSubscription(),
        entity.getResourceHandle(),
        entity.getServiceInstanceUuid(),
        entity.getResourceTypeName(),
        entity.getCreatedBy()
      );
    
    subscriptionHandle.setCreatedAt(entity.getCreatedAt());

    return subscriptionHandle;
  }

  @Override
  protected SubscriptionHandle createEntity() throws Exception
  {
    ServiceInstance serviceInstance = serviceInstanceDao.find(1L);

    // A fresh tenant of the default registration account type, and a user inside it, are created
    // on every call instead of being taken from fixtures.
    Tenant tenant = createTestTenant(accountTypeDAO.getDefaultRegistrationAccountType());
    User user = createTestUserInTenant(tenant);

    Catalog catalog = new Catalog("test", "test", new Date(), new Date(), user);
    // Each parent is saved and flushed before the next object that refers to it is built.
    catalogDAO.save(catalog);
    catalogDAO.flush();

    ProductBundle productBundle = new ProductBundle("Test", "test", "",
        new Date(), new Date(), user);
    productBundle.setServiceInstanceId(serviceInstance);
    productBundleDAO.save(productBundle);
    productBundleDAO.flush();

    // The subscription points at the new product bundle and at the same service instance with id 1
    // that the bundle uses.
    Subscription subscription = new Subscription(productBundle, 1, 1, true, tenant, new Date(),
        user);
    subscription.setUser(user);
    subscription.setServiceInstance(serviceInstance);
    subscriptionDAO.save(subscription);
    subscriptionDAO.flush();

    // The three strings are random integers in text form, so repeated runs produce different
    // resource handle, service instance uuid and resource type name values.
    SubscriptionHandle subscriptionHandle = new SubscriptionHandle(subscription,
        String.valueOf(random.nextInt()), String.valueOf(random.nextInt()),
        String.valueOf(random.nextInt()), user);

    closure.put("subscription", subscriptionHandle.getSubscription());
    closure.put("state", subscriptionHandle.getState());

    return subscriptionHandle;
  }

  @Override
  protected void updateEntity(SubscriptionHandle entity) throws Exception
  {
    entity.setState(SubscriptionHandle.State.TERMINATED);
    closure.put("state", entity.getState());
  }

  @Override
  protected void validate(SubscriptionHandle entity) throws Exception
  {
    Assert.assertEquals(closure.get("subscription"), entity.getSubscription());
    Assert.assertEquals(closure.get("state"), entity.getState());
    // Beyond field equality, a non-null id shows the handle was assigned an identifier.
    Assert.assertNotNull(entity.getId());
  }

  @Override
  protected void validateUpdate(SubscriptionHandle entity) throws Exception
  {
    Assert.assertEquals(closure.get("subscription"), entity.getSubscription());
    Assert.assertEquals(closure.get("state"), entity.getState());
    Assert.assertNotNull(entity.getId());
  }
}
