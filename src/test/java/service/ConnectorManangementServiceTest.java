/*
 * Integration tests for registering service connectors and upgrading them to newer definitions.
 * Each connector test first calls prepareMock so that OSGi lookups of the connector factory
 * succeed. It then registers a service definition XML from the classpath with
 * ConnectorManagementService.register, and either reads the result back through
 * ConnectorConfigurationManager and the DAOs or submits a newer XML through validateServiceXml. A
 * saved service is found by category, type, vendor version and adapter reference, so the version
 * string passed to register or validateServiceXml decides which row a later lookup returns. The
 * instance and tenant-role tests instead load rows by fixed ids, which must already exist in the
 * test database.
 */
package service;

import com.citrix.cpbm.platform.admin.service.ConnectorConfigurationManager;
import com.citrix.cpbm.platform.admin.service.ConnectorManagementService;
import com.citrix.cpbm.platform.admin.service.exceptions.ConnectorManagementServiceException;
import com.citrix.cpbm.platform.admin.service.utils.ServiceInstanceConfiguration;
import com.citrix.cpbm.platform.admin.service.utils.ServiceResponse;
import com.citrix.cpbm.platform.admin.service.utils.ServiceResponse.Status;
import com.citrix.cpbm.platform.bootstrap.service.BootstrapActivator;
import com.citrix.cpbm.platform.spi.BaseConnector;
import com.citrix.cpbm.platform.spi.CloudConnector;
import com.citrix.cpbm.platform.spi.CloudConnectorFactory;
import com.vmops.model.AccountControlServiceConfigMetadata;
import com.vmops.model.AccountType;
import com.vmops.model.Service;
import com.vmops.model.ServiceConfiguration;
import com.vmops.model.ServiceConfigurationMetadata;
import com.vmops.model.ServiceInstance;
import com.vmops.model.ServiceInstanceConfig;
import com.vmops.model.ServiceResourceTypeGeneratedUsage;
import com.vmops.model.ServiceUsageType;
import com.vmops.model.ServiceUsageTypeUom;
import com.vmops.model.ServiceUsageTypeUomScale;
import com.vmops.model.ServiceVersionInfo;
import com.vmops.persistence.ServiceConfigurationDAO;
import com.vmops.persistence.ServiceDAO;
import com.vmops.persistence.ServiceInstanceDao;
import com.vmops.service.AccountTypeService;
import com.vmops.service.ConfigurerService;
import com.vmops.service.exceptions.DuplicateValueForUniqueServiceConfigException;

import common.ServiceConnectorMgtTestBase;

import java.io.InputStream;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import junit.framework.Assert;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.easymock.EasyMock;
import org.junit.Test;
import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Upgrade tests pair a register call at one version with a validateServiceXml call at a higher
 * version for the same connector name. They then look up the row at the new version to see what
 * the upgrade stored.
 */
public class ConnectorManangementServiceTest extends ServiceConnectorMgtTestBase {

	/**
	 * Passed to prepareMock, which starts it against a mocked BundleContext before the test talks
	 * to the connector service.
	 */
	private final BootstrapActivator bootstrapActivator = new BootstrapActivator();

	@Autowired
	private ConnectorManagementService connectorManagementService;
	@Autowired
	private ConnectorConfigurationManager connectorConfigurationManager;

	@Autowired
	private ServiceDAO serviceDAO;

	@Autowired
	private ServiceConfigurationDAO serviceConfigurationDAO;

	@Autowired
	private ServiceInstanceDao serviceInstanceDao;

	@Autowired
	private AccountTypeService accountTypeService;

	@Autowired
	ConfigurerService configurerService;

	/**
	 * Base definition that most tests register at version 1.3.6. Its adapterRef is looked up as
	 * "mystass", which prepareMock also maps to a factory reference.
	 */
	private final String serviceName = "serviceDefinition.xml";

	/**
	 * Upgrade definition that the tests expect to be accepted at version 1.3.7. After it,
	 * getUpdatedService must find a row at that version.
	 */
	private final String updateServiceName = "serviceDefinition-update.xml";
	/**
	 * Upgrade definition that the tests expect to be rejected, so that no 1.3.7 row is left
	 * behind.
	 */
	private final String updateServiceNameFailed = "serviceDefinition-update-fail.xml";

	/**
	 * Path prefix for the countable-product fixtures. It already starts with a slash because
	 * getTestServiceDefintionName hands the result straight to getResourceAsStream, with no "/"
	 * added.
	 */
	private final String updateServiceFailedCountableExists = "/QuantityBasedProductsTests/serviceDefinition-fail-";

	/**
	 * Fixtures for the account configuration upgrade chain, registered or applied under the
	 * connector name "dummyServiceConnector" at versions 0.0.9 through 1.0.5. Their metadata
	 * counts and editor values are asserted in the tests below.
	 */
	private final String serviceDefinitionWithAccountConfigurationAndEditorTag = "serviceDefinition-withAccountConfigurationAndEditorTag.xml";
	private final String serviceDefinitionWithAccountConfigurationAndRemovedEditorTag = "serviceDefinition-withAccountConfigurationAndRemovedEditorTag.xml";
	private final String serviceDefinitionWithAccountConfigurationAndUpdatedEditorTag = "serviceDefinition-withAccountConfigurationAndUpdatedEditorTag.xml";
	private final String serviceDefinitionWithAccountConfigurationAndUpdatedProperty = "serviceDefinition-withAccountConfigurationAndUpdatedProperty.xml";
	private final String serviceDefinitionWithAccountConfigurationAndWithoutEditorTag = "serviceDefinition-withAccountConfigurationAndWithoutEditorTag.xml";
	private final String serviceDefinitionWithoutAccountConfiguration = "serviceDefinition-withoutAccountConfiguration.xml";
	private final String serviceDefinitionWithAccountConfigurationAndRemovedProperty = "serviceDefinition-withAccountConfigurationAndRemovedProperty.xml";

	/**
	 * Definition whose accepted upgrade must drop perAccountSnapshotCount from the account
	 * controls and contain perUserPrimaryStorageAmount, as testUpdateAccountControls checks.
	 */
	private final String serviceDefinitionReduceAccountControls = "serviceDefinition-ReduceAccountControls.xml";

	/**
	 * Builds a classpath path from the fixture prefix and a number. For example, count 4 gives
	 * "/QuantityBasedProductsTests/serviceDefinition-fail-4.xml".
	 */
	private String getTestServiceDefintionName(int count) {
		return updateServiceFailedCountableExists + count + ".xml";
	}

	/**
	 * Registers the base definition and then runs the shared query checks against the saved 1.3.6
	 * "mystass" service.
	 */
	@Test
	public void testRegisterServices() throws Exception{
		// The mocks must be in place before register, which resolves the connector factory through
		// the bundle context.
		prepareMock(true, bootstrapActivator);
		testRegister(serviceName);
		Service service = getSavedService("STAAS", "CLOUD", "1.3.6", "mystass");
		// The helper checks declare ConnectorManagementServiceException. Turning it into
		// Assert.fail makes the test fail outright on any lookup error rather than report it as an
		// error.
		try {
			testGetServiceConfigurationMetaData(service);
			testGetService(service);
			testGetAllServicesByType(service);
			testGetServiceUUIDs();
			testServiceConfigurations(service);
		} catch (ConnectorManagementServiceException e) {
			Assert.fail();
		}
	}

	/**
	 * This UT is basically with no Component group in XML
	 *
	 * @throws Exception
	 */
	@Test
	public void testRegistrationNoGroups() throws Exception {
		prepareMock(true, bootstrapActivator);
		testRegister("testGroup/ServiceDefinition_testOnlyComponents.xml");
		Service service = getSavedService("STAAS", "CLOUD", "1.3.6", "dummyStaas");
		try {
			testGetServiceConfigurationMetaData(service);
			testGetService(service);
			testGetAllServicesByType(service);
			testGetServiceUUIDs();
			testServiceConfigurations(service);
		} catch (ConnectorManagementServiceException e) {
			Assert.fail();
		}
	}

	/**
	 *  Test Without Components for Resource type
	 */
	@Test
	public void testRegistrationWithoutComponents() throws Exception {
		prepareMock(true, bootstrapActivator);
		testRegister("testGroup/ServiceDefinition_testResourceTypeWithoutComponents.xml");
		Service service = getSavedService("STAAS", "CLOUD", "1.3.6", "dummyStaas");
		try {
			testGetServiceConfigurationMetaData(service);
			testGetService(service);
			testGetAllServicesByType(service);
			testGetServiceUUIDs();
			testServiceConfigurations(service);
		} catch (ConnectorManagementServiceException e) {
			Assert.fail();
		}
	}

	/**
	 * Test registration of service without resource type and usage type.
	 */

	@Test
	public void testRegistrationWithoutResourceTypeAndUsageType() throws Exception{
		prepareMock(true, bootstrapActivator);
		testRegister("testGroup/ServiceDefinition_testNoUsageTypeNoResourceType.xml");
		Service service = getSavedService("STAAS", "CLOUD", "1.3.6", "dummyStaas");
		try {
			testGetServiceConfigurationMetaData(service);
			testGetService(service);
			testGetAllServicesByType(service);
			testGetServiceUUIDs();
			testServiceConfigurations(service);
		} catch (ConnectorManagementServiceException e) {
			Assert.fail();
		}
	}

	/**
	 * Test registration of service with one resource type and no usage type.
	 */
	@Test
	public void testRegistrationWithOneResourceNoUsageType()throws Exception {
		prepareMock(true, bootstrapActivator);
		testRegister("testGroup/ServiceDefinition_testNoUsageTypeOneResourceType.xml");
		Service service = getSavedService("STAAS", "CLOUD", "1.3.6", "dummyStaas");
		try {
			testGetServiceConfigurationMetaData(service);
			testGetService(service);
			testGetAllServicesByType(service);
			testGetServiceUUIDs();
			testServiceConfigurations(service);
		} catch (ConnectorManagementServiceException e) {
			Assert.fail();
		}
	}

	/**
	 * Test registration of service without resource type but with one usage type.
	 */
	@Test
	public void testRegistrationWithNoResourceOneUsageType() throws Exception{
		prepareMock(true, bootstrapActivator);
		testRegister("testGroup/ServiceDefinition_testOneUsageTypeNoResourceType.xml");
		Service service = getSavedService("STAAS", "CLOUD", "1.3.6", "dummyStaas");
		try {
			testGetServiceConfigurationMetaData(service);
			testGetService(service);
			testGetAllServicesByType(service);
			testGetServiceUUIDs();
			testServiceConfigurations(service);
		} catch (ConnectorManagementServiceException e) {
			Assert.fail();
		}
	}
	/**
	 * Registers a connector
	 * Call validateServiceXml() to over the initial version with updated components without providing the "componentGroup"
	 * The update is expected to succeed
	 * @throws Exception
	 */
	@Test
	public void testUpdateServiceWithoutGroup() throws Exception {
		// Registers version 1.3.6 and then submits a component-addition definition as version
		// 1.3.7. The test passes only if validateServiceXml returns without a
		// ConnectorManagementServiceException.
		prepareMock(true, bootstrapActivator);
		testRegister(serviceName);
		ServiceResponse response = new ServiceResponse();
		// getResourceAsStream takes a leading slash here, so the path is resolved from the
		// classpath root.
		InputStream fis = getClass().getResourceAsStream("/testGroup/ServiceDefinition_testComponentAddition.xml");
		try {
			connectorManagementService.validateServiceXml(fis,"CitrixCPDemo", "1.3.7", response);
		} catch (ConnectorManagementServiceException e) {
			Assert.fail("Connector update should have failed ");
		}
	}

	/**
	 * Register a connector
	 * Delete components from existing registration
	 * @throws Exception
	 */

	@Test
	public void testComponentDeletion() throws Exception{
		// Registers a components-only definition, then submits a definition that drops components.
		// validateServiceXml must throw, and the wrapped exception's message must name the
		// deletion rule.
		prepareMock(true, bootstrapActivator);
		testRegister("testGroup/ServiceDefinition_testOnlyComponents.xml");
		ServiceResponse response = new ServiceResponse();
		InputStream fis = getClass().getResourceAsStream("/testGroup/ServiceDefinition_testComponentDeletion.xml");
		try {
			connectorManagementService.validateServiceXml(fis,"CitrixCPDemo", "1.3.7", response);
			// Reached only if validateServiceXml returned normally, which this test treats as
			// failure.
			Assert.fail("Connector update should have failed");
		} catch (ConnectorManagementServiceException e) {
			// The message is read from the wrapped cause (getException), not from the outer
			// exception.
			Assert.assertTrue(e.getException().getMessage().contains("Deletion of Componenets from Service Resource Type is not allowed."));
		}
	}




	@Test
	public void testRegistrationVersionFailure() throws Exception {
		// The same base XML that testRegister accepts at version 1.3.6 is registered at 1.1.6.
		// register reports the rejection through the returned status, not by throwing.
		prepareMock(true, bootstrapActivator);
		InputStream fis = getClass().getResourceAsStream("/serviceDefinition.xml");
		ServiceResponse serviceResponse = connectorManagementService.register(fis, "CitrixCPDemo", "1.1.6");
		Assert.assertEquals(Status.FAILURE, serviceResponse.getStatus());
	}

	/**
	 * Passes when the DAO returns at least one ServiceConfiguration targeting the registered
	 * service.
	 */
	private void testServiceConfigurations(Service service1) {
		List<ServiceConfiguration> list = serviceConfigurationDAO.findByTargetTypeId(service1);
		Assert.assertTrue(CollectionUtils.isNotEmpty(list));
	}

	@Test
	public void testgetAllServiceInstances()throws Exception{
		prepareMock(true, bootstrapActivator);
		InputStream fis = getClass().getResourceAsStream("/serviceDefinition.xml");
		ServiceResponse serviceResponse = connectorManagementService.register(fis, "CitrixCPDemo", "1.3.6");
		Assert.assertEquals(Status.SUCCESS, serviceResponse.getStatus());
		Service service = getSavedService("STAAS", "CLOUD", "1.3.6", "mystass");
		// Instances are looked up by the service UUID that registration assigned.
		List<BaseConnector> list = connectorManagementService.getAllServiceInstances (service.getUuid());
		Assert.assertTrue(CollectionUtils.isEmpty(list));
	}

	@Test
	public void testAddUpdateInstanceWithDuplicateValueForUniqueConfig() throws Exception {
		ServiceInstance serviceInstance = serviceInstanceDao.resurrect(1L);
		ServiceInstance instanceToCopyValuesFrom = serviceInstanceDao.resurrect(2L);
		Service service = serviceDAO.resurrect(6000L);
		Map<String, ServiceInstanceConfig> mapOfServiceInstance = new HashMap<String, ServiceInstanceConfig>();
		Map<String, ServiceInstanceConfig> mapOfInstanceToCopyValuesFrom = new HashMap<String, ServiceInstanceConfig>();
		// Indexes the configurations by name so that single entries can be changed below. Passing
		// null as the second argument returns the instance's configurations as the test expects.
		List<ServiceInstanceConfig> list = connectorConfigurationManager.getInstanceConfiguration(serviceInstance, null);
		for (ServiceInstanceConfig serviceInstanceConifg : list) {
			mapOfServiceInstance.put(serviceInstanceConifg.getName(), serviceInstanceConifg);
		}

		list = connectorConfigurationManager.getInstanceConfiguration(instanceToCopyValuesFrom, null);
		for (ServiceInstanceConfig serviceInstanceConifg : list) {
			mapOfInstanceToCopyValuesFrom.put(serviceInstanceConifg
					.getName(), serviceInstanceConifg);
		}

		//Check for updating exisiting instance
		mapOfServiceInstance.get("apiProxySuffix").setValue(
				mapOfInstanceToCopyValuesFrom.get("apiProxySuffix").getValue());
		ServiceResponse response = new ServiceResponse();
		try {
			connectorManagementService.updateInstance(serviceInstance, response, null);
			Assert.fail();
		} catch (Exception e) {
			// A duplicate in an existing instance is reported by throwing, unlike addInstance
			// below, which records it in the response.
			Assert.assertTrue(e instanceof DuplicateValueForUniqueServiceConfigException);
		}
		//Check for blank value
		mapOfServiceInstance.get("apiProxySuffix").setValue("");
		response = new ServiceResponse();
		try {
			connectorManagementService.updateInstance(serviceInstance, response, null);
			Assert.assertTrue(response.getStatus().equals(Status.FAILURE));
		} catch (Exception e) {
			Assert.assertTrue(response.getStatus().equals(Status.FAILURE));
		}
		//Check for adding a new instance
		Map<String, ServiceConfigurationMetadata> mapOfServiceMetaData = new HashMap<String, ServiceConfigurationMetadata>();
		for (ServiceConfigurationMetadata configMetaData : service.getServiceConfigurationMetadata()) {
			mapOfServiceMetaData.put(configMetaData.getName(), configMetaData);
		}
		// This set becomes the new instance's configuration set and is used again for the second
		// new instance further down.
		Set<ServiceInstanceConfig> instanceConfigurationList = new HashSet<ServiceInstanceConfig>();
		// The new instance belongs to the same service as instance 2, so its apiProxySuffix
		// collides with the value instance 2 already stores.
		ServiceInstance newInstance = new ServiceInstance();
		newInstance.setServiceInstanceConfig(instanceConfigurationList);
		newInstance.setService(instanceToCopyValuesFrom.getService());

		ServiceInstanceConfig instanceConfiguration = new ServiceInstanceConfig();
		instanceConfiguration.setService(instanceToCopyValuesFrom
				.getService());
		instanceConfiguration.setServiceConfigMetadata(mapOfServiceMetaData.get("apiProxySuffix"));
		instanceConfiguration.setServiceInstance(newInstance);
		instanceConfiguration.setName("apiProxySuffix");
		instanceConfiguration.setValue(mapOfInstanceToCopyValuesFrom
				.get("apiProxySuffix").getValue());
		// The configurer of this entry is the service itself, which makes it a service-level
		// setting. The account-level entry further down uses the account type instead.
		instanceConfiguration.setServiceInstanceConfigurer(service);
		instanceConfigurationList.add(instanceConfiguration);
		response = new ServiceResponse();
		// addInstance reports the duplicate through the response: status FAILURE and the
		// DuplicateValueForUniqueServiceConfigException stored as its exception.
		connectorManagementService.addInstance(newInstance, response, null);
		Assert.assertTrue(response.getStatus().equals(Status.FAILURE));
		Assert.assertNotNull(response.getException());
		Assert.assertTrue(response.getException() instanceof DuplicateValueForUniqueServiceConfigException);

		// Account type "3" is a preloaded row. The account-level checks below attach
		// configurations to it.
		AccountType accountType = accountTypeService.locateAccountTypeById("3");
		//Check for account level update
		mapOfServiceInstance.get("defaultNetworkOffering").setValue(
				mapOfInstanceToCopyValuesFrom.get("defaultNetworkOffering")
				.getValue());
		Map<String, String> map = new HashMap<String, String>();
		try {
			// Called with the existing instance, the flag false and an empty map. The duplicate
			// must come back as a thrown DuplicateValueForUniqueServiceConfigException.
			connectorManagementService.addUpdateAccountControlsForInstance(accountType, serviceInstance, false, map);
			Assert.fail();
		} catch (Exception e) {
			Assert.assertTrue(e instanceof DuplicateValueForUniqueServiceConfigException);
		}
		//Check for adding a new instance for accounts
		Map<String, AccountControlServiceConfigMetadata> mapOfServiceAccountMetaData = new HashMap<String, AccountControlServiceConfigMetadata>();
		Set<AccountControlServiceConfigMetadata> properties = service.getAccountControlServiceConfigMetadata();
		for (AccountControlServiceConfigMetadata configMetaData : properties) {
			mapOfServiceAccountMetaData.put(configMetaData.getName(), configMetaData);
		}

		newInstance = new ServiceInstance();
		// It reuses the set built above. That set still holds the apiProxySuffix entry, which
		// points at the first new instance.
		newInstance.setServiceInstanceConfig(instanceConfigurationList);
		newInstance.setService(instanceToCopyValuesFrom.getService());

		ServiceInstanceConfig instanceConfigurationNew = new ServiceInstanceConfig();
		instanceConfigurationNew.setService(service);
		instanceConfigurationNew.setServiceConfigMetadata(mapOfServiceAccountMetaData.get("defaultNetworkOffering"));
		instanceConfigurationNew.setServiceInstance(newInstance);
		instanceConfigurationNew.setName("defaultNetworkOffering");
		instanceConfigurationNew.setValue(mapOfInstanceToCopyValuesFrom
				.get("defaultNetworkOffering").getValue());
		// The configurer here is the account type, so this entry is an account-level setting, not
		// a service-level one.
		instanceConfigurationNew.setServiceInstanceConfigurer(accountType);
		newInstance.getServiceInstanceConfig().add(instanceConfigurationNew);
		map = new HashMap<String, String>();
		try {
			// The same call with the flag true and the new instance must also throw the
			// duplicate-value exception.
			connectorManagementService.addUpdateAccountControlsForInstance(accountType, newInstance, true, map);
			Assert.fail();
		} catch (Exception e) {
			Assert.assertTrue(e instanceof DuplicateValueForUniqueServiceConfigException);
		}
	}

	@Test
	public void testUpdateRegisterServices() throws Exception {
		prepareMock(true, bootstrapActivator);
		testRegister(serviceName);
		Service service = getSavedService("STAAS", "CLOUD", "1.3.6", "mystass");
		// Sizes are recorded before the upgrade. The later entity is a separate row found at
		// version 1.3.7, so comparing the counts shows what the upgrade added.
		int oldSize = service.getServiceConfigurationMetadata().size();
		int oldSizeAccountControls = service.getAccountControlServiceConfigMetadata().size();

		int oldVersionSize = service.getServiceVersionInfo().size();
		// testUpdateServiceSuccess only prints a rejection. If the upgrade failed,
		// getUpdatedService returns null and the next dereference ends the test.
		testUpdateServiceSuccess(updateServiceName);
		Service updatedService = getUpdatedService();
		int newSize = updatedService.getServiceConfigurationMetadata().size();
		int newSizeAccountControls = updatedService.getAccountControlServiceConfigMetadata().size();
		Assert.assertTrue(oldSizeAccountControls < newSizeAccountControls);
		Assert.assertTrue(oldSize < newSize);
		Set<ServiceVersionInfo> info = updatedService.getServiceVersionInfo();
		int newVersionSize = updatedService.getServiceVersionInfo().size();
		Assert.assertTrue(oldVersionSize < newVersionSize);
		System.err.println("..current service is old as updated success..."
				+ updatedService);
		// Every version record of the upgraded service must have SUCCESS status. A null set skips
		// the check.
		if (info != null) {
			for (ServiceVersionInfo serviceVersionInfo : info) {
				Assert.assertTrue(ServiceVersionInfo.ServiceVersionStatus.SUCCESS.equals(serviceVersionInfo
						.getStatus()));
			}
		}
		// The upgrade must have added an "MB" scale to the "Bytes" unit of measure.
		boolean foundNewScale = false;
		for (ServiceUsageTypeUom serviceUsageTypeUom : updatedService
				.getServiceUsageTypeUoms()) {
			if ("Bytes".equals(serviceUsageTypeUom.getName())) {
				for (ServiceUsageTypeUomScale serviceUsageTypeUomScale : serviceUsageTypeUom
						.getServiceUsageTypeUomScale()) {
					if ("MB".equals(serviceUsageTypeUomScale.getName())) {
						foundNewScale = true;

					}
				}
			}
		}

		Assert.assertTrue(foundNewScale);

		// The upgrade must have introduced the usage type ROOT_VOLUME1. Its generated usages are
		// only printed.
		boolean foundNewServiceUsageType = false;
		//TODO: Use the new asserts introduced to make more meaningful checks while updating connectors unlike just creating the DAO or assert.
		for (ServiceUsageType serviceUsageType : updatedService
				.getServiceUsageTypes()) {
			if ("ROOT_VOLUME1".equals(serviceUsageType.getUsageTypeName())) {
				foundNewServiceUsageType = true;
				for (ServiceResourceTypeGeneratedUsage serviceResourceTypeGeneratedUsage : serviceUsageType
						.getServiceResourceTypeGeneratedUsages()) {
					System.err.println("...Hll.." + serviceResourceTypeGeneratedUsage);
				}
			}
		}
		Assert.assertTrue(foundNewServiceUsageType);
		// ROOT_VOLUME must stay metered. Every discrete usage type must use the IP-Count unit, and
		// exactly two usage types may be discrete.
		int countableUsageTypeCount = 0;
		for (ServiceUsageType serviceUsageType : updatedService
				.getServiceUsageTypes()) {
			if (serviceUsageType.getUsageTypeName().equals("ROOT_VOLUME")) {
				Assert.assertFalse(serviceUsageType.getDiscrete());
			}
			if (serviceUsageType.getDiscrete()) {
				Assert.assertEquals("IP-Count", serviceUsageType
						.getServiceUsageTypeUom().getName());
				countableUsageTypeCount++;
			}
		}
		Assert.assertEquals(2, countableUsageTypeCount);
		// IP-Count must carry exactly one scale with conversion factor one. Comparing doubleValue
		// means 1 and 1.00 pass alike, whereas BigDecimal.equals would tell them apart by scale.
		for (ServiceUsageTypeUom serviceUsageTypeUom : updatedService
				.getServiceUsageTypeUoms()) {
			if (serviceUsageTypeUom.getName().equals("IP-Count")) {
				Assert.assertEquals(1, serviceUsageTypeUom
						.getServiceUsageTypeUomScale().size());
				ServiceUsageTypeUomScale scale = serviceUsageTypeUom
						.getServiceUsageTypeUomScale().iterator().next();
				Assert.assertEquals(scale.getConversionFactor().doubleValue(),
						BigDecimal.ONE.doubleValue());
			}
		}
	}

	@Test
	public void testUpdateRegisterServiceFailed() throws Exception {
		prepareMock(true, bootstrapActivator);
		testRegister(serviceName);
		Service service = getSavedService("STAAS", "CLOUD", "1.3.6", "mystass");
		int oldServiceConfigCount = service.getServiceConfigurationMetadata().size();
		testUpdateServiceFailed();
		Service updatedService = getUpdatedService();
		// getUpdatedService looks for vendor version 1.3.7, so null here means the rejected
		// upgrade left no such row.
		Assert.assertTrue(updatedService == null);
		service = getSavedService("STAAS", "CLOUD", "1.3.6", "mystass");
		int newServiceConfigCount = service.getServiceConfigurationMetadata().size();
		Set<ServiceVersionInfo> info = service.getServiceVersionInfo();
		Assert.assertEquals(newServiceConfigCount, oldServiceConfigCount);
		// The SUCCESS record is the original 1.3.6 registration, which has no previous version.
		// Every other record must describe the attempted move from 1.3.6 to 1.3.7.
		if (info != null) {
			for (ServiceVersionInfo serviceVersionInfo : info) {
				if (ServiceVersionInfo.ServiceVersionStatus.SUCCESS.equals(serviceVersionInfo.getStatus())) {
					Assert.assertEquals("1.3.6", serviceVersionInfo.getCurrentVersion());
					Assert.assertEquals(null, serviceVersionInfo.getPreviousVersion());

				} else {
					Assert.assertEquals("1.3.7", serviceVersionInfo.getCurrentVersion());
					Assert.assertEquals("1.3.6", serviceVersionInfo.getPreviousVersion());
				}
			}
		}

	}

	@Test
	public void testUpdateAccountControls() throws Exception {
		prepareMock(true,bootstrapActivator);
		testRegister(serviceName);
		// The result is not used; the lookup only prints what was saved at 1.3.6.
		getSavedService("STAAS","CLOUD","1.3.6","mystass");
		testUpdateServiceSuccess(serviceDefinitionReduceAccountControls);
		Service updatedService = getUpdatedService();
		boolean foundDeletedControl = false;
		boolean foundNewControl = false;
		for (AccountControlServiceConfigMetadata scm : updatedService.getAccountControlServiceConfigMetadata()) {
			if ("perAccountSnapshotCount".equals(scm.getName())) foundDeletedControl = true;
			if ("perUserPrimaryStorageAmount".equals(scm.getName())) foundNewControl = true;
		}
		Assert.assertFalse(foundDeletedControl);
		Assert.assertTrue(foundNewControl);
	}

	/**
	 * Registers a classpath-root XML for the connector name used by the 1.3.x tests at version
	 * 1.3.6. Any status other than SUCCESS fails the calling test.
	 */
	private void testRegister(String serviceName) {
		InputStream fis = getClass().getResourceAsStream("/"+serviceName);
		ServiceResponse serviceResponse = connectorManagementService.register(fis, "CitrixCPDemo", "1.3.6");
		Assert.assertEquals(Status.SUCCESS, serviceResponse.getStatus());
	}

	/**
	 * Submits an upgrade as version 1.3.7 under the same connector name. A rejection is only
	 * printed, so callers find out whether it worked by looking up the 1.3.7 row.
	 */
	private void testUpdateServiceSuccess(String updateServiceName) {
		InputStream fis = getClass().getResourceAsStream("/"+updateServiceName);
		ServiceResponse response = new ServiceResponse();
		try {
			connectorManagementService.validateServiceXml(fis,
					"CitrixCPDemo", "1.3.7", response);
		} catch (ConnectorManagementServiceException e) {
			System.err.println("..updatesuccess..failed..." + e.getMessage());
		}
	}

	@Test
	public void testUpdateServiceFailCountableProducts() throws Exception{
		prepareMock(true, bootstrapActivator);
		testRegister(serviceName);
		// One response object is passed to every call in this test.
		ServiceResponse response = new ServiceResponse();
		InputStream fis = getClass().getResourceAsStream(getTestServiceDefintionName(1));
		try {
			connectorManagementService.validateServiceXml(fis,
					"CitrixCPDemo", "1.3.7", response);
			Assert.fail("Connector update should have failed as change of discrete for RUNNING_VM is not allowed");
		} catch (ConnectorManagementServiceException e) {
			Assert.assertTrue(e.getException().getMessage()
					.contains("Change of uom from metered to discrete and vice-versa is not allowed for usage type RUNNING_VM"));
		}

		fis = getClass().getResourceAsStream(getTestServiceDefintionName(2));

		try {
			connectorManagementService.validateServiceXml(fis,
					"CitrixCPDemo", "1.3.7", response);
			Assert.fail("Change of discrete from discrete to metered should not be allowed");
		} catch (ConnectorManagementServiceException e) {
			Assert.assertTrue(e.getException().getMessage()
					.contains("Change of uom from metered to discrete and vice-versa is not allowed for usage type STATIC_IP"));
		}

		// Fixture 4 changes the countable flag of the IP-Count unit from true to false.
		fis = getClass().getResourceAsStream(getTestServiceDefintionName(4));

		try {
			connectorManagementService.validateServiceXml(fis,
					"CitrixCPDemo", "1.3.7", response);
			Assert.fail("Change of discrete from metered to discrete should not be allowed");
		} catch (ConnectorManagementServiceException e) {
			Assert.assertTrue(e.getException().getMessage()
					.contains("Change of countalble from true to false are not allowed for uom IP-Count"));
		}

		// Fixture 5 adds the unit Hours to METERED_CO with a discrete flag that differs from the
		// usage type's existing unit.
		fis = getClass().getResourceAsStream(getTestServiceDefintionName(5));

		try {
			connectorManagementService.validateServiceXml(fis,
					"CitrixCPDemo", "1.3.7", response);
			Assert.fail("Change of discrete from discrete to metered should not be allowed");
		} catch (ConnectorManagementServiceException e) {
			Assert.assertTrue(e.getException().getMessage()
					.contains("Non-matching discrete fields for existing UOM and the newly added UOM Hours. Old was false and new is true for usage type METERED_CO"));
		}

		// The rejected fixtures leave no 1.3.7 row, so this submission runs against the same 1.3.6
		// registration.
		fis = getClass().getResourceAsStream(getTestServiceDefintionName(3));

		try {
			connectorManagementService.validateServiceXml(fis,
					"CitrixCPDemo", "1.3.7", response);

		} catch (ConnectorManagementServiceException e) {
			Assert.assertEquals("Service already registered", e.getErrorMessage());
			Service updateService = getUpdatedService();
			Assert.assertFalse(updateService.getServiceUsageTypeUoms().isEmpty());
			boolean foundIpUom = false;
			for (ServiceUsageTypeUom uom : updateService.getServiceUsageTypeUoms()) {
				Assert.assertFalse(uom.getServiceUsageTypeUomScale().isEmpty());
				if (uom.getName().equalsIgnoreCase("IP-Count")) {
					foundIpUom = true;
					Assert.assertEquals(1,uom.getServiceUsageTypeUomScale().size());
				}
			}
			Assert.assertTrue(foundIpUom);
		}
	}

	/**
	 * Submits the failing definition as version 1.3.7. The expected exception is printed and
	 * swallowed, so the caller checks the database afterward.
	 */
	private void testUpdateServiceFailed() {
		InputStream fis = getClass().getResourceAsStream(
				"/" + updateServiceNameFailed);
		ServiceResponse response = new ServiceResponse();
		try {
			connectorManagementService.validateServiceXml(fis,
					"CitrixCPDemo", "1.3.7", response);

		} catch (ConnectorManagementServiceException e) {
			e.printStackTrace();
			System.err.println("..update..failed...");
		}
	}

	/**
	 * Metadata is looked up by the UUID that registration assigned. An empty set means
	 * registration stored no configuration metadata.
	 */
	private void testGetServiceConfigurationMetaData(Service service1) throws ConnectorManagementServiceException{
		//Retrives the set of ServiceConfigurationMetadata corresponding to the passed UUID.
		Set<ServiceConfigurationMetadata> serviceConfiguration = connectorConfigurationManager.getServiceConfigurationMetaData(service1.getUuid());
		Assert.assertTrue(!CollectionUtils.isEmpty(serviceConfiguration));
	}

	/**
	 * The same UUID must resolve to a Service through the configuration manager, not only through
	 * the DAO.
	 */
	private void testGetService(Service service1) throws ConnectorManagementServiceException{
		//Retrives the Service corresponding to the passed service UUID.
		Service sc = connectorConfigurationManager.getService(service1.getUuid());
		Assert.assertNotNull(sc);	
	}

	/**
	 * The service type enum is passed as its string form. Only a non-null list is required, so an
	 * empty result still passes.
	 */
	private void testGetAllServicesByType(Service service1) throws ConnectorManagementServiceException{
		//Retrives a list of all the registered Services of the specified service type.
		List<Service> serv = connectorConfigurationManager.getAllServicesByType(service1.getType().toString());
		Assert.assertNotNull(serv);
	}

	/**
	 * At least one registered service UUID must exist after any successful registration.
	 */
	private void testGetServiceUUIDs() throws ConnectorManagementServiceException{
		List<String> uuid = connectorConfigurationManager.getServiceUUIDs();
		Assert.assertTrue(!CollectionUtils.isEmpty(uuid));
	}

	/**
	 * findByCriteria gets the four properties with an "_eq" suffix and no first argument. The
	 * first match is returned, or null when nothing matches, and callers dereference it without a
	 * check.
	 */
	@SuppressWarnings("unchecked")
	private Service getSavedService(String catagory, String type,
			String vendorVersion, String adapterRef) {
		Map<String, Object> conditionsMap = new HashMap<String, Object>();
		conditionsMap.put("category_eq", catagory);
		conditionsMap.put("type_eq", type);
		conditionsMap.put("vendorVersion_eq", vendorVersion);
		conditionsMap.put("adapterRef_eq", adapterRef);
		List<Service> serviceList = serviceDAO.findByCriteria(null, conditionsMap);
		if(serviceList.isEmpty()){
			System.out.println("...Service Not Found....");
			return null;
		}
		System.out.println("...Retrieved...." + serviceList.get(0));
		return serviceList.get(0);
	}

	@SuppressWarnings("unchecked")
	private Service getUpdatedService() {
		Map<String, Object> conditionsMap = new HashMap<String, Object>();
		conditionsMap.put("category_eq", "STAAS");
		conditionsMap.put("type_eq", "CLOUD");
		conditionsMap.put("vendorVersion_eq", "1.3.7");
		conditionsMap.put("adapterRef_eq", "mystass");

		List<Service> serviceList = serviceDAO.findByCriteria(null, conditionsMap);

		if (CollectionUtils.isNotEmpty(serviceList)) {

			System.out.println("...Retrieved...." + serviceList.get(0));

			return serviceList.get(0);

		}
		return null;
	}

	/**
	 * Builds EasyMock mocks for the OSGi bundle context, a service reference and a connector
	 * factory. It starts the activator with that context and records expectations so that a
	 * factory lookup succeeds.
	 */
	protected void prepareMock(boolean adaptor, BootstrapActivator bootstrapActivator)  throws Exception {

		CloudConnector staasConnector = EasyMock.createMock(CloudConnector.class);
		ServiceReference mockStaasServiceRef = EasyMock.createMock(ServiceReference.class);
		CloudConnectorFactory mockCloudServiceStaasConnector = EasyMock.createMock(CloudConnectorFactory.class);

		BundleContext bc = EasyMock.createMock(BundleContext.class);

		// bc is still in record mode here; it is switched to replay only at the end of this
		// method.
		bootstrapActivator.start(bc);

		try {
			// Each of the four bean-name filters returns the same reference: mystass,
			// OsgiServiceRef1, dummyStaas and dummyServiceConnector. These cover the adapterRef
			// values used by the registration tests. anyTimes lets every lookup repeat without
			// limit.
			EasyMock.expect(bc.getServiceReferences("com.citrix.cpbm.platform.spi.CloudConnectorFactory", "(org.springframework.osgi.bean.name=mystass)")).andReturn(new ServiceReference[] {mockStaasServiceRef}).anyTimes();

			EasyMock.expect(bc.getServiceReferences("com.citrix.cpbm.platform.spi.CloudConnectorFactory", "(org.springframework.osgi.bean.name=OsgiServiceRef1)")).andReturn(new ServiceReference[] {mockStaasServiceRef}).anyTimes();

			EasyMock.expect(bc.getServiceReferences("com.citrix.cpbm.platform.spi.CloudConnectorFactory", "(org.springframework.osgi.bean.name=dummyStaas)")).andReturn(new ServiceReference[] {mockStaasServiceRef}).anyTimes();

			EasyMock.expect(bc.getServiceReferences("com.citrix.cpbm.platform.spi.CloudConnectorFactory", "(org.springframework.osgi.bean.name=dummyServiceConnector)")).andReturn(new ServiceReference[] {mockStaasServiceRef}).anyTimes();
		} catch (InvalidSyntaxException e) {
			e.printStackTrace();
		}
		// The reference reports service.id 2 and service.ranking 1 on every call. getService on it
		// returns the mock factory.
		EasyMock.expect(mockStaasServiceRef.getProperty("service.id")).andReturn(2L).anyTimes();
		EasyMock.expect(mockStaasServiceRef.getProperty("service.ranking")).andReturn(1).anyTimes();
		EasyMock.expect(bc.getService(mockStaasServiceRef)).andReturn(mockCloudServiceStaasConnector).anyTimes();
		// Any ServiceInstanceConfiguration passed to initialize returns the mock connector,
		// whatever configuration a test uses.
		EasyMock.expect(mockCloudServiceStaasConnector.initialize((ServiceInstanceConfiguration) EasyMock.anyObject())).andReturn(staasConnector).anyTimes();

		// replay moves each mock from record to playback mode. Calls made after it return the
		// values recorded above.
		EasyMock.replay(mockStaasServiceRef);
		EasyMock.replay(mockCloudServiceStaasConnector);
		EasyMock.replay(bc);
	}

	@Test
	public void testIsUserLifeCycleSupported() {
		Service service = serviceDAO.resurrect(6000L);
		boolean isULHSupported = connectorManagementService.hasTenantScopedRole(service);
		Assert.assertFalse(isULHSupported);
		service = serviceDAO.resurrect(6L);
		isULHSupported = connectorManagementService.hasTenantScopedRole(service);
		Assert.assertTrue(isULHSupported);
		isULHSupported = connectorManagementService.hasTenantScopedRole(null);
		Assert.assertFalse(isULHSupported);
	}

	@Test
	public void testUpdateRegisterServicesForAccountConfigurationEditor() throws Exception {

		//For MOCK
		prepareMock(true, bootstrapActivator);

		//For Registeration
		testRegister(serviceName);
		Service service = getSavedService("STAAS", "CLOUD", "1.3.6", "mystass");
		int oldSize = service.getServiceConfigurationMetadata().size();
		int oldVersionSize = service.getServiceVersionInfo().size();

		//For Updating the Service
		testUpdateServiceSuccess(updateServiceName);
		Service updatedService = getUpdatedService();
		// The returned list is discarded. The call only has to complete without an exception
		// between the upgrade and the checks.
		configurerService.findByConfigurer(service);
		int newSize = updatedService.getServiceConfigurationMetadata().size();
		Assert.assertTrue(oldSize < newSize);
		Set<ServiceVersionInfo> info = updatedService.getServiceVersionInfo();
		int newVersionSize = updatedService.getServiceVersionInfo().size();
		Assert.assertTrue(oldVersionSize < newVersionSize);
		System.err.println("..current service is old as updated success..."
				+ updatedService);
		if (info != null) {
			for (ServiceVersionInfo serviceVersionInfo : info) {
				Assert.assertTrue(ServiceVersionInfo.ServiceVersionStatus.SUCCESS.equals(serviceVersionInfo
						.getStatus()));
			}
		}
		// The same unit, scale and discrete checks as testUpdateRegisterServices, run against the
		// 1.3.7 row.
		boolean foundNewScale = false;

		for (ServiceUsageTypeUom serviceUsageTypeUom : updatedService
				.getServiceUsageTypeUoms()) {
			if ("Bytes".equals(serviceUsageTypeUom.getName())) {
				for (ServiceUsageTypeUomScale serviceUsageTypeUomScale : serviceUsageTypeUom
						.getServiceUsageTypeUomScale()) {
					if ("MB".equals(serviceUsageTypeUomScale.getName())) {
						foundNewScale = true;

					}
				}
			}
		}

		Assert.assertTrue(foundNewScale);

		boolean foundNewServiceUsageType = false;
		//TODO: Use the new asserts introduced to make more meaningful checks while updating connectors unlike just creating the DAO or assert.
		for (ServiceUsageType serviceUsageType : updatedService
				.getServiceUsageTypes()) {
			if ("ROOT_VOLUME1".equals(serviceUsageType.getUsageTypeName())) {
				foundNewServiceUsageType = true;
				for (ServiceResourceTypeGeneratedUsage serviceResourceTypeGeneratedUsage : serviceUsageType
						.getServiceResourceTypeGeneratedUsages()) {
					System.err.println("...Hll.." + serviceResourceTypeGeneratedUsage);
				}
			}
		}
		Assert.assertTrue(foundNewServiceUsageType);
		int countableUsageTypeCount = 0;
		for (ServiceUsageType serviceUsageType : updatedService
				.getServiceUsageTypes()) {
			if (serviceUsageType.getUsageTypeName().equals("ROOT_VOLUME")) {
				Assert.assertFalse(serviceUsageType.getDiscrete());
			}
			if (serviceUsageType.getDiscrete()) {
				Assert.assertEquals("IP-Count", serviceUsageType
						.getServiceUsageTypeUom().getName());
				countableUsageTypeCount++;
			}
		}
		// The upgraded service must have exactly two discrete usage types, both on IP-Count.
		Assert.assertEquals(2, countableUsageTypeCount);
		for (ServiceUsageTypeUom serviceUsageTypeUom : updatedService
				.getServiceUsageTypeUoms()) {
			if (serviceUsageTypeUom.getName().equals("IP-Count")) {
				Assert.assertEquals(1, serviceUsageTypeUom
						.getServiceUsageTypeUomScale().size());
				ServiceUsageTypeUomScale scale = serviceUsageTypeUom
						.getServiceUsageTypeUomScale().iterator().next();
				Assert.assertEquals(scale.getConversionFactor().doubleValue(),
						BigDecimal.ONE.doubleValue());
			}
		}
	}

	/**
	 * scenario : connector without account configuration gets upgraded to one with account configuration
	 * @throws Exception
	 */

	@Test
	public void testUpgradeOfConnectorFromNoAccountConfigurationToAdditionOfAccountConfiguration()
			throws Exception {

		//For MOCK
		prepareMock(true, bootstrapActivator);

		//For Registration
		InputStream fis = getClass().getResourceAsStream("/" + serviceDefinitionWithoutAccountConfiguration);
		ServiceResponse serviceResponse = connectorManagementService.register(fis, "dummyServiceConnector", "0.0.9");
		Assert.assertEquals(Status.SUCCESS, serviceResponse.getStatus());
		Service service = getSavedService("SAAS", "CLOUD", "0.0.9", "dummyServiceConnector");
		List<ServiceConfiguration> serviceConfigurations = configurerService.findByConfigurer(service);
		// getAccountConfigServiceConfigMetadata counts the account configuration properties.
		// findByConfigurer returns the service's configuration entries, which stay empty while no
		// editor is defined.
		Assert.assertTrue(service.getAccountConfigServiceConfigMetadata().size() == 0);
		Assert.assertTrue(CollectionUtils.isEmpty(serviceConfigurations));

		//For Updating the Service
		fis = getClass().getResourceAsStream("/" + serviceDefinitionWithAccountConfigurationAndWithoutEditorTag);
		ServiceResponse response = new ServiceResponse();
		try {
			connectorManagementService.validateServiceXml(fis, "dummyServiceConnector", "1.0.0", response);
		} catch (ConnectorManagementServiceException e) {
			// This exception is tolerated and the test goes on; the checks below decide the
			// outcome by reading the 1.0.0 row.
			Assert.assertEquals("Service already registered", e.getErrorMessage());
		}
		service = getSavedService("SAAS", "CLOUD", "1.0.0", "dummyServiceConnector");
		serviceConfigurations = configurerService.findByConfigurer(service);
		// Two properties arrive with the upgrade, and there is still no configurer entry because
		// the definition has no editor tag.
		Assert.assertTrue(service.getAccountConfigServiceConfigMetadata().size() == 2);
		Assert.assertTrue(CollectionUtils.isEmpty(serviceConfigurations));


	}

	/**
	 * scenario : connector gets upgraded from account configuration to account configuration with editor tag
	 * @throws Exception
	 */
	@Test
	public void testUpgradeOfConnectorFromAccountConfigurationToAccountConfigurationWithEditor()
			throws Exception {

		//For MOCK
		prepareMock(true, bootstrapActivator);
		//For Registration
		InputStream fis = getClass().getResourceAsStream("/" + serviceDefinitionWithAccountConfigurationAndWithoutEditorTag);
		ServiceResponse serviceResponse = connectorManagementService.register(fis, "dummyServiceConnector", "1.0.0");
		Assert.assertEquals(Status.SUCCESS, serviceResponse.getStatus());
		Service service = getSavedService("SAAS", "CLOUD", "1.0.0", "dummyServiceConnector");
		List<ServiceConfiguration> serviceConfigurations = configurerService.findByConfigurer(service);
		Assert.assertTrue(service.getAccountConfigServiceConfigMetadata().size() == 2);
		Assert.assertTrue(CollectionUtils.isEmpty(serviceConfigurations));

		//For Updating the Service
		fis = getClass().getResourceAsStream("/" + serviceDefinitionWithAccountConfigurationAndEditorTag);
		ServiceResponse response = new ServiceResponse();
		try {
			connectorManagementService.validateServiceXml(fis, "dummyServiceConnector", "1.0.1", response);
		} catch (ConnectorManagementServiceException e) {
			Assert.assertEquals("Service already registered", e.getErrorMessage());
		}
		service = getSavedService("SAAS", "CLOUD", "1.0.1", "dummyServiceConnector");
		serviceConfigurations = configurerService.findByConfigurer(service);
		Assert.assertTrue(service.getAccountConfigServiceConfigMetadata().size() == 3);
		Assert.assertTrue(!CollectionUtils.isEmpty(serviceConfigurations));
		// Only the first entry is checked, so the editor is expected to be first in the list
		// findByConfigurer returns.
		Assert.assertEquals("com.citrix.cpsm.fragment.customAccountConfigurationEditorKing",serviceConfigurations.get(0).getValue());
	}

	/**
	 * scenario : connector gets upgraded from account configuration to updated account configuration editor
	 * @throws Exception
	 */
	@Test
	public void testUpgradeOfConnectorFromAccountConfigurationToAccountConfigurationUpdatedEditor()
			throws Exception {


		//For MOCK
		prepareMock(true, bootstrapActivator);

		//For Registration
		InputStream fis = getClass().getResourceAsStream("/" + serviceDefinitionWithAccountConfigurationAndEditorTag);
		ServiceResponse serviceResponse = connectorManagementService.register(fis, "dummyServiceConnector", "1.0.1");
		Assert.assertEquals(Status.SUCCESS, serviceResponse.getStatus());
		Service service = getSavedService("SAAS", "CLOUD", "1.0.1", "dummyServiceConnector");
		List<ServiceConfiguration> serviceConfigurations = configurerService.findByConfigurer(service);
		Assert.assertTrue(service.getAccountConfigServiceConfigMetadata().size() == 3);
		Assert.assertTrue(!CollectionUtils.isEmpty(serviceConfigurations));
		Assert.assertEquals("com.citrix.cpsm.fragment.customAccountConfigurationEditorKing",serviceConfigurations.get(0).getValue());

		//For Updating the Service
		fis = getClass().getResourceAsStream("/" + serviceDefinitionWithAccountConfigurationAndUpdatedEditorTag);
		ServiceResponse response = new ServiceResponse();
		try {
			connectorManagementService.validateServiceXml(fis, "dummyServiceConnector", "1.0.2", response);
		} catch (ConnectorManagementServiceException e) {
			Assert.assertEquals("Service already registered", e.getErrorMessage());
		}
		service = getSavedService("SAAS", "CLOUD", "1.0.2", "dummyServiceConnector");
		serviceConfigurations = configurerService.findByConfigurer(service);
		Assert.assertTrue(service.getAccountConfigServiceConfigMetadata().size() == 3);
		Assert.assertTrue(!CollectionUtils.isEmpty(serviceConfigurations));
		Assert.assertEquals("com.citrix.cpsm.fragment.customAccountConfigurationEditor",serviceConfigurations.get(0).getValue());
	}

	/**
	 * scenario : updated connector has one added property for account configuration
	 * @throws Exception
	 */

	@Test
	public void testUpgradeOfConnectorFromAccountConfigurationToAccountConfigurationUpdatedProperty()
			throws Exception {


		//For MOCK
		prepareMock(true, bootstrapActivator);

		//For Registration
		InputStream fis = getClass().getResourceAsStream("/" + serviceDefinitionWithAccountConfigurationAndUpdatedEditorTag);
		ServiceResponse serviceResponse = connectorManagementService.register(fis, "dummyServiceConnector", "1.0.2");
		Assert.assertEquals(Status.SUCCESS, serviceResponse.getStatus());
		Service service = getSavedService("SAAS", "CLOUD", "1.0.2", "dummyServiceConnector");
		List<ServiceConfiguration> serviceConfigurations = configurerService.findByConfigurer(service);
		Assert.assertTrue(service.getAccountConfigServiceConfigMetadata().size() == 3);
		Assert.assertTrue(!CollectionUtils.isEmpty(serviceConfigurations));
		Assert.assertEquals("com.citrix.cpsm.fragment.customAccountConfigurationEditor",serviceConfigurations.get(0).getValue());

		//For Updating the Service
		fis = getClass().getResourceAsStream("/" + serviceDefinitionWithAccountConfigurationAndUpdatedProperty);
		ServiceResponse response = new ServiceResponse();
		try {
			connectorManagementService.validateServiceXml(fis, "dummyServiceConnector", "1.0.3", response);
		} catch (ConnectorManagementServiceException e) {
			Assert.assertEquals("Service already registered", e.getErrorMessage());
		}
		service = getSavedService("SAAS", "CLOUD", "1.0.3", "dummyServiceConnector");
		serviceConfigurations = configurerService.findByConfigurer(service);
		Assert.assertTrue(service.getAccountConfigServiceConfigMetadata().size() == 4);
		Assert.assertTrue(!CollectionUtils.isEmpty(serviceConfigurations));
		Assert.assertEquals("com.citrix.cpsm.fragment.customAccountConfigurationEditor",serviceConfigurations.get(0).getValue());
	}

	/**
	 * scenario : updated connector has one removed property for account configuration
	 * @throws Exception
	 */

	@Test
	public void testUpgradeOfConnectorFromAccountConfigurationToAccountConfigurationRemovedProperty()
			throws Exception {


		//For MOCK
		prepareMock(true, bootstrapActivator);

		//For Registration
		InputStream fis = getClass().getResourceAsStream("/" + serviceDefinitionWithAccountConfigurationAndUpdatedProperty);
		ServiceResponse serviceResponse = connectorManagementService.register(fis, "dummyServiceConnector", "1.0.3");
		Assert.assertEquals(Status.SUCCESS, serviceResponse.getStatus());
		Service service = getSavedService("SAAS", "CLOUD", "1.0.3", "dummyServiceConnector");
		List<ServiceConfiguration> serviceConfigurations = configurerService.findByConfigurer(service);
		Assert.assertTrue(service.getAccountConfigServiceConfigMetadata().size() == 4);
		Assert.assertTrue(!CollectionUtils.isEmpty(serviceConfigurations));
		Assert.assertEquals("com.citrix.cpsm.fragment.customAccountConfigurationEditor",serviceConfigurations.get(0).getValue());

		//For Updating the Service

		fis = getClass().getResourceAsStream("/" + serviceDefinitionWithAccountConfigurationAndRemovedProperty);
		ServiceResponse response = new ServiceResponse();
		try {
			connectorManagementService.validateServiceXml(fis, "dummyServiceConnector", "1.0.5", response);
		} catch (ConnectorManagementServiceException e) {
			Assert.assertEquals("Service already registered", e.getErrorMessage());
		}
		service = getSavedService("SAAS", "CLOUD", "1.0.5", "dummyServiceConnector");
		serviceConfigurations = configurerService.findByConfigurer(service);
		Assert.assertTrue(service.getAccountConfigServiceConfigMetadata().size() == 3);
		Assert.assertTrue(!CollectionUtils.isEmpty(serviceConfigurations));
	}

	/**
	 * scenario : connector gets upgraded from account configuration with editor to account configuration with removed editor
	 * @throws Exception
	 */

	@Test
	public void testUpgradeOfConnectorFromAccountConfigurationToAccountConfigurationRemovedEditor()
			throws Exception {

		//For MOCK
		prepareMock(true, bootstrapActivator);

		//For Registration
		InputStream fis = getClass().getResourceAsStream("/" + serviceDefinitionWithAccountConfigurationAndUpdatedProperty);
		ServiceResponse serviceResponse = connectorManagementService.register(fis, "dummyServiceConnector", "1.0.3");
		Assert.assertEquals(Status.SUCCESS, serviceResponse.getStatus());
		Service service = getSavedService("SAAS", "CLOUD", "1.0.3", "dummyServiceConnector");
		List<ServiceConfiguration> serviceConfigurations = configurerService.findByConfigurer(service);
		Assert.assertTrue(service.getAccountConfigServiceConfigMetadata().size() == 4);
		Assert.assertTrue(!CollectionUtils.isEmpty(serviceConfigurations));
		Assert.assertEquals("com.citrix.cpsm.fragment.customAccountConfigurationEditor",serviceConfigurations.get(0).getValue());

		//For Updating the Service

		fis = getClass().getResourceAsStream("/" + serviceDefinitionWithAccountConfigurationAndRemovedEditorTag);
		ServiceResponse response = new ServiceResponse();
		try {
			connectorManagementService.validateServiceXml(fis, "dummyServiceConnector", "1.0.4", response);
		} catch (ConnectorManagementServiceException e) {
			Assert.assertEquals("Service already registered", e.getErrorMessage());
		}
		service = getSavedService("SAAS", "CLOUD", "1.0.4", "dummyServiceConnector");
		serviceConfigurations = configurerService.findByConfigurer(service);
		Assert.assertTrue(service.getAccountConfigServiceConfigMetadata().size() == 4);
		Assert.assertTrue(!CollectionUtils.isEmpty(serviceConfigurations));
		// StringUtils.isEmpty is true for both null and "", so this passes whether the editor
		// value was cleared to null or to an empty string.
		Assert.assertTrue(StringUtils.isEmpty(serviceConfigurations.get(0).getValue()));
	}
}
