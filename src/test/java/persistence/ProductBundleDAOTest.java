/*
 * Tests ProductBundleDAO through DAOTestBase. createEntity builds a published, trial-eligible
 * bundle tied to service instance 1, with a code made distinct by the current time in
 * milliseconds. It records the fields validate checks in the shared closure map. copyEntity
 * duplicates every field and rewrites the closure from the copy, so validate then expects the
 * copy's values. updateEntity sets a fixed code and the portal user as updater, storing both for
 * validateUpdate.
 */
package persistence;

import com.vmops.model.ProductBundle;
import com.vmops.model.ServiceInstance;
import com.vmops.persistence.ProductBundleDAO;
import com.vmops.persistence.ServiceInstanceDao;
import com.vmops.persistence.ServiceResourceTypeDAO;
import com.vmops.persistence.UserDAO;

import java.util.Calendar;

import javax.annotation.PostConstruct;

import junit.framework.Assert;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * The Class ProductBundleDAOTest.
 *
 */
public class ProductBundleDAOTest extends DAOTestBase<ProductBundle> {

    /**
     * The dao.
     */
    @Autowired
    private ProductBundleDAO dao;
    
    /** The service instance dao. */
    @Autowired
    private ServiceInstanceDao serviceInstanceDao;
    
    /** The service resource type dao. */
    @Autowired
    private ServiceResourceTypeDAO serviceResourceTypeDAO;
    
    
    /** The user dao. */
    @Autowired
    protected UserDAO userDAO;
    
	/**
	 * Registers the injected DAO with the base class once injection is done.
	 */
	@PostConstruct
    public void init() {
    	setDao(dao);
    }

    /**
     * Copy entity.
     *
     * @param entity the entity
     * @return the product bundle
     */
    @Override
	protected ProductBundle copyEntity(ProductBundle entity) throws Exception {
		ProductBundle bundle = new ProductBundle();
		bundle.setBusinessConstraint(entity.getBusinessConstraint());
		bundle.setCode(entity.getCode());
		bundle.setCreatedBy(entity.getCreatedBy());
		bundle.setDescription(entity.getDescription());
		bundle.setName(entity.getName());
		bundle.setPublish(entity.getPublish());
		bundle.setRateCard(entity.getRateCard());
		bundle.setRemoved(entity.getRemoved());
		bundle.setRemovedBy(entity.getRemovedBy());
		bundle.setResourceType(entity.getResourceType());
		bundle.setServiceInstanceId(entity.getServiceInstanceId());
		bundle.setSortOrder(entity.getSortOrder());
		bundle.setSubscribedRunningVMProduct(entity.getSubscribedRunningVMProduct());
		bundle.setTrialEligibility(entity.getTrialEligibility());
		bundle.setUpdatedBy(entity.getUpdatedBy());
		
		// Overwrites the closure from the copy and adds rateCard and subscribedRunningVMProduct
		// entries that validate never reads; the other values equal the original's because each
		// field is copied directly.
		closure.put("code",bundle.getCode());
		closure.put("name",bundle.getName());
		closure.put("rateCard", bundle.getRateCard());
		closure.put("serviceInstanceId", bundle.getServiceInstanceId());
		closure.put("subscribedRunningVMProduct", bundle.getSubscribedRunningVMProduct());
		closure.put("publish", bundle.getPublish());
		closure.put("trialEligibility", bundle.getTrialEligibility());		
		return bundle;
	}
    
    @Override
	protected void updateEntity(ProductBundle entity) throws Exception{
		// The updater and code are recorded right after being set, and validateUpdate compares
		// both against these closure entries.
		entity.setUpdatedBy(getPortalUser());
		closure.put("updatedBy", entity.getUpdatedBy());
		entity.setCode("JUNITTEST");
		closure.put("code",entity.getCode());		
	}
	
	@Override
	protected void validateUpdate(ProductBundle entity) throws Exception{
		Assert.assertEquals(closure.get("updatedBy"), entity.getUpdatedBy());
		Assert.assertEquals( closure.get("code"), entity.getCode());
	}

    /**
     * Creates the entity.
     *
     * @return the product bundle
     */
    @Override
	protected ProductBundle createEntity() throws Exception{

		ProductBundle bundle = new ProductBundle();
		// Appending getTimeInMillis gives codes from different milliseconds distinct values; two
		// bundles built within the same millisecond would share a code.
		bundle.setCode("JUNITPBCODE" + Calendar.getInstance().getTimeInMillis());
		bundle.setCreatedBy(getPortalUser());
		bundle.setDescription("Bundle created for Unit test");
		bundle.setName("JUNITPB");
		// Service instance 1 is loaded and stored as the bundle's serviceInstanceId, and validate
		// compares it with equals against the closure entry.
		ServiceInstance si = serviceInstanceDao.find(1L);
		bundle.setServiceInstanceId(si);
		bundle.setPublish(true);
		bundle.setSortOrder(1L);
		bundle.setTrialEligibility(true);
		bundle.setUpdatedBy(getPortalUser());
		
		closure.put("code",bundle.getCode());
		closure.put("name",bundle.getName());
		closure.put("serviceInstanceId", bundle.getServiceInstanceId());
		closure.put("publish", bundle.getPublish());
		closure.put("trialEligibility", bundle.getTrialEligibility());
		return bundle;
	}

    /**
     * Validate.
     *
     * @param entity the entity
     */
    @Override
    protected void validate(ProductBundle entity) throws Exception{
		Assert.assertEquals(closure.get("code"),entity.getCode() );
        Assert.assertEquals(closure.get("name"), entity.getName());
        Assert.assertEquals(closure.get("serviceInstanceId"), entity.getServiceInstanceId());
        Assert.assertEquals(closure.get("publish"), entity.getPublish());
        Assert.assertEquals(closure.get("trialEligibility"), entity.getTrialEligibility());

    }

}
