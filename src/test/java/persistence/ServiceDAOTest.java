/*
 * Exercises ServiceDAO through the DAOTestBase hooks and several finder tests against the
 * preloaded services. The entity under test is derived from service 6000 by getEntity, which also
 * adds the channel setting that validate looks for. validate then walks the usage, component,
 * resource and channel setting collections of the stored service. The finder tests assert exact
 * counts and list positions, so they depend on the test data and on the order the DAO returns rows
 * in.
 */
package persistence;

import com.vmops.internal.service.SubscriptionService;
import com.vmops.model.ChannelSettingServiceConfigMetadata;
import com.vmops.model.Service;
import com.vmops.model.ServiceDiscriminator;
import com.vmops.model.ServiceResourceType;
import com.vmops.model.ServiceResourceTypeGeneratedUsage;
import com.vmops.model.ServiceUsageType;
import com.vmops.model.ServiceUsageTypeUom;
import com.vmops.persistence.ServiceDAO;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;

import utils.ConnectorServiceUtils;

public class ServiceDAOTest extends DAOTestBase<Service> {
	
	@Autowired
	private ServiceDAO serviceDAO;

	@Autowired
	private SubscriptionService subscriptionService;

	@Before
	public void init() {
		setDao(serviceDAO);

	}

	@Override
	protected Service createEntity() throws Exception {
		return getEntity();
	}

	@Override
	protected Service copyEntity(Service sourceEntity) throws Exception {
		Service targetService = new Service();
		// Spring's BeanUtils copies bean properties by getter and setter, so collection properties
		// in the copy refer to the same collection objects as the source.
		BeanUtils.copyProperties(sourceEntity,targetService);
		return targetService;
	}

	@Override
	protected void validate(Service entity) throws Exception {
		Assert.assertTrue("CARINGO_STAAS".equals(entity.getServiceName()));
		Assert.assertTrue(CollectionUtils.isNotEmpty(entity.getServiceUsageTypeDiscriminator()));
		int actualUsageDiscriminatorSize = entity.getServiceUsageTypeDiscriminator().size(); // All service level

		// Service usage type specific
		List<ServiceUsageType> listServiceUsageTypes = entity.getServiceUsageTypes();
		junit.framework.Assert.assertNotNull(listServiceUsageTypes);
		ServiceUsageType serviceUsageType = listServiceUsageTypes.get(0);
		junit.framework.Assert.assertNotNull(serviceUsageType);
		junit.framework.Assert.assertNotNull(serviceUsageType.getServiceResourceTypeGeneratedUsages());
		Set<ServiceDiscriminator> set = entity.getServiceUsageTypeDiscriminator(serviceUsageType);
		junit.framework.Assert.assertNotNull(set);
		int specificUsageDiscriminatorSize = set.size();
		// The service-wide discriminator set must differ in size from the set for the first usage
		// type alone; equal sizes fail the test.
		junit.framework.Assert.assertFalse(actualUsageDiscriminatorSize == specificUsageDiscriminatorSize);

		//Component test
		Assert.assertTrue(CollectionUtils.isNotEmpty(entity.getServiceComponentDiscriminator()));

		// Service entity mapping: Service > Service Resource Type > Service Resource Generated usages;
		// every generated usage must reference a usage type.
		for (ServiceResourceType serviceResourceType : entity.getServiceResourceTypes()) {
			for (ServiceResourceTypeGeneratedUsage serviceResourceTypeGeneratedUsage : serviceResourceType.getServiceResourceGenerate()) {
				junit.framework.Assert.assertNotNull(serviceResourceTypeGeneratedUsage.getServiceUsageType());
			}
		}

		//Channel Setting Test
		String name = entity.getChannelSettingServiceConfigMetadata().iterator().next().getName();
		junit.framework.Assert.assertEquals("chn_prop1",name);

	}

	@Override
	protected void updateEntity(Service entity) throws Exception {
		entity.setType("MyType");
	}

	@Override
	protected void validateUpdate(Service entity) throws Exception {
		Assert.assertTrue("MyType".equals(entity.getType()));
	}

	/**
	 * Public helper used by createEntity. Only the first usage-type unit of measure is kept,
	 * renamed with a Math.random() suffix such as 0.7312 so its name differs from the one on
	 * service 6000; an empty list would make get(0) throw IndexOutOfBoundsException.
	 */
	public Service getEntity() {
		//Utilizing pre-existing service object to create another service.
		Service existingService = serviceDAO.find("6000");
		Service tempService = ConnectorServiceUtils.getService("CARINGO_STAAS", existingService);
		List<ServiceUsageTypeUom> suUOMList = tempService.getServiceUsageTypeUoms();
		ServiceUsageTypeUom s = suUOMList.get(0);
		s.setName(s.getName() + Math.random());
		List<ServiceUsageTypeUom> newS = new ArrayList<ServiceUsageTypeUom>();
		newS.add(s);
		tempService.setServiceUsageTypeUoms(newS);

		ChannelSettingServiceConfigMetadata  channelSettingServiceConfigMetadata = new  ChannelSettingServiceConfigMetadata(tempService,true,"chn_prop1",
				"String",null,false,"a");
		tempService.getChannelSettingServiceConfigMetadata().add(channelSettingServiceConfigMetadata);
		tempService.setServiceVersionInfo(null);

		return tempService;
	}

	@Test
	public void testGetServiceByUuid() {
		Service service = serviceDAO.getServiceByUuid("b1c9fbb0-8dab-42dc-ae0a-ce13ec84a1e4");
		junit.framework.Assert.assertEquals("b1c9fbb0-8dab-42dc-ae0a-ce13ec84a1e4",service.getUuid());
	}
	
	@Test
	public void testGetAllServices() {
		List<Service> service = serviceDAO.getAllServices();
		// Expects 11 services with ids 3, 4 and 5 in the first three positions and 4000 at index
		// 8, so adding services to the test data or changing the query order breaks it.
		junit.framework.Assert.assertEquals(11,service.size());
		junit.framework.Assert.assertEquals("3",service.get(0).getId().toString());
		junit.framework.Assert.assertEquals("4",service.get(1).getId().toString());
		junit.framework.Assert.assertEquals("5",service.get(2).getId().toString());
		junit.framework.Assert.assertEquals("4000",service.get(8).getId().toString());
	}
	
	@Test
	public void testGetServiceByType() {
		List<Service> service = serviceDAO.getServiceByType("OSS");
		// Six services of type OSS, with id 3 first and id 7 at index 3.
		junit.framework.Assert.assertEquals(6,service.size());
		junit.framework.Assert.assertEquals("3",service.get(0).getId().toString());
		junit.framework.Assert.assertEquals("7",service.get(3).getId().toString());
	}
	
	@Test
	public void testGetServiceByServiceName() {
		List<Service> service = serviceDAO.getServiceByServiceName("CloudPlatform");
		junit.framework.Assert.assertEquals("CloudPlatform",service.get(0).getServiceName());
	}
	
	@Test
	public void testGetAllServicesByCategory() {
		List<Service> service = serviceDAO.getAllServicesByCategory("IAAS");
		// Only the first two results are checked, so the query must return at least two services
		// or get(1) throws.
		junit.framework.Assert.assertEquals("IAAS",service.get(0).getCategory());
		junit.framework.Assert.assertEquals("IAAS",service.get(1).getCategory());
	}
	
	@Test
	public void testGetAllCategories() {
		List<String> serviceCategories = serviceDAO.getAllCategories("OSS");
		// Returns category strings for type OSS; the asserted positions need
		// CREDITCARD_FRAUD_CONTROL first and PAYMENT_GATEWAY fourth in the DAO's ordering.
		junit.framework.Assert.assertEquals(6,serviceCategories.size());
		junit.framework.Assert.assertEquals("CREDITCARD_FRAUD_CONTROL",serviceCategories.get(0));
		junit.framework.Assert.assertEquals("PAYMENT_GATEWAY",serviceCategories.get(3));
	}
}
