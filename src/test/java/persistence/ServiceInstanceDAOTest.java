/*
 * Exercises ServiceInstanceDao through the DAOTestBase hooks with an instance built on service
 * 6000, and checks getAllServiceInstances under several combinations of its two filter arguments.
 * Because copyEntity hands back the same object, the copy and the original share every change
 * updateEntity makes.
 */
package persistence;

import com.vmops.model.Service;
import com.vmops.model.ServiceConfigurationMetadata;
import com.vmops.model.ServiceInstance;
import com.vmops.model.ServiceInstanceConfig;
import com.vmops.persistence.ServiceDAO;
import com.vmops.persistence.ServiceInstanceConfigurationDAO;
import com.vmops.persistence.ServiceInstanceDao;

import java.util.List;

import junit.framework.Assert;

import org.junit.Before;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;

public class ServiceInstanceDAOTest extends DAOTestBase<ServiceInstance> {

	@Autowired
	private ServiceDAO serviceDAO;

	@Autowired
	private ServiceInstanceDao serviceInstanceDao;

	@Autowired
	private ServiceInstanceConfigurationDAO serviceInstanceConfigurationDAO;

	@Before
	public void init() {
		setDao(serviceInstanceDao);
	}

	/**
	 * Create entity for testing.
	 */
	@Override
	protected ServiceInstance createEntity() throws Exception {
		Service existingService = serviceDAO.find("6000");
		ServiceInstance serviceInstance = new ServiceInstance();
		serviceInstance.setService(existingService);
		serviceInstance.setName("myInstance");
		serviceInstance.setDescription("description");
		// nextLong can be negative, giving a code such as TestCodeTestCode-42; the random suffix
		// makes each built instance's code differ.
		serviceInstance.setCode("TestCodeTestCode" + random.nextLong());

		// One config is built per configuration metadata entry of service 6000, each linked to the
		// service and back to the new instance; with no metadata the instance gets no configs.
		for (ServiceConfigurationMetadata serviceConfigurationMetadata : existingService.getServiceConfigurationMetadata()) {
			ServiceInstanceConfig serviceInstanceConfig = new ServiceInstanceConfig();

			serviceInstanceConfig.setService(existingService);
			serviceInstanceConfig.setServiceInstance(serviceInstance);
			serviceInstanceConfig.setServiceConfigMetadata(serviceConfigurationMetadata);
			serviceInstanceConfig.setName("myConfig");
			serviceInstanceConfig.setValue("value");
			serviceInstanceConfig.setServiceInstanceConfigurer(existingService);

			// The config goes into the instance's own collection, so getServiceInstanceConfig must
			// return a non-null collection.
			serviceInstance.getServiceInstanceConfig().add(serviceInstanceConfig);
		}

		return serviceInstance;
	}

	/**
	 * Returns the given entity itself as the copy.
	 *
	 * @param entity
	 *            the entity to copy
	 */
	@Override
	protected ServiceInstance copyEntity(ServiceInstance entity)
			throws Exception {
		ServiceInstance targetServiceInstance = entity;
		return targetServiceInstance;
	}

	/**
	 * Validate entity.
	 *
	 * @param entity
	 *            the entity to validate
	 */
	@Override
	protected void validate(ServiceInstance entity) throws Exception {
		Assert.assertTrue("myInstance".equals(entity.getName()));
	}

	/**
	 *  Update entity.
	 */
	@Override
	protected void updateEntity(ServiceInstance entity) throws Exception {
		entity.setName("myInstance1");
	}

	/**
	 * Validate entity after update operation.
	 */
	@Override
	protected void validateUpdate(ServiceInstance entity) throws Exception {
		Assert.assertTrue("myInstance1".equals(entity.getName()));
	}

	@Test
	public void testGetAllServiceInstances() {

		// The counts come from the preloaded data: 15 with both arguments null, 9 with the second
		// set to CLOUD, 1 with the first set to PAYMENT_GATEWAY, and 7 when IAAS and CLOUD are
		// given together.
		List<ServiceInstance> allInstances = serviceInstanceDao.getAllServiceInstances(null, null);
		Assert.assertNotNull(allInstances);
		Assert.assertEquals(15, allInstances.size());

		allInstances = serviceInstanceDao.getAllServiceInstances(null, "CLOUD");
		Assert.assertNotNull(allInstances);
		Assert.assertEquals(9, allInstances.size());

		allInstances = serviceInstanceDao.getAllServiceInstances("PAYMENT_GATEWAY", null);
		Assert.assertNotNull(allInstances);
		Assert.assertEquals(1, allInstances.size());

		allInstances = serviceInstanceDao.getAllServiceInstances("IAAS", "CLOUD");
		Assert.assertNotNull(allInstances);
		Assert.assertEquals(7, allInstances.size());

	}

}
