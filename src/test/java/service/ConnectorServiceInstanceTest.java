/*
 * Integration tests for connector management that drive the management service against a mocked
 * OSGi environment. Each test first builds EasyMock mocks for a bundle context, a connector
 * factory, a connector and a user lifecycle handler, starts the bootstrap activator on that
 * context and switches the mocks to replay. A lookup filtered by bean name through the context
 * then yields the mocked factory. The add-instance test registers a service definition from the
 * classpath and runs a chain of helper checks on one service and one instance, each relying on
 * state left by the earlier ones. The OSS test reads a stored service and instance by fixed id and
 * resolves a payment-gateway connector.
 */
package service;

import com.citrix.cpbm.platform.admin.service.ConnectorManagementService;
import com.citrix.cpbm.platform.admin.service.exceptions.ConnectorManagementServiceException;
import com.citrix.cpbm.platform.admin.service.utils.ServiceInstanceConfiguration;
import com.citrix.cpbm.platform.admin.service.utils.ServiceResponse;
import com.citrix.cpbm.platform.bootstrap.service.BootstrapActivator;
import com.citrix.cpbm.platform.spi.BaseConnector;
import com.citrix.cpbm.platform.spi.CloudConnector;
import com.citrix.cpbm.platform.spi.CloudConnectorFactory;
import com.citrix.cpbm.platform.spi.Connector;
import com.citrix.cpbm.platform.spi.UserLifecycleHandler;
import com.vmops.model.Service;
import com.vmops.model.ServiceDiscriminator;
import com.vmops.model.ServiceInstance;
import com.vmops.model.ServiceUsageType;
import com.vmops.model.User;
import com.vmops.persistence.ServiceInstanceDao;

import common.ServiceConnectorMgtTestBase;

import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import junit.framework.Assert;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.io.IOUtils;
import org.easymock.EasyMock;
import org.junit.Test;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.springframework.beans.factory.annotation.Autowired;

public class ConnectorServiceInstanceTest extends ServiceConnectorMgtTestBase {

    
    /**
     * Shared by both tests; each prepare method starts it again on a freshly mocked bundle
     * context.
     */
    private final BootstrapActivator bootstrapActivator = new BootstrapActivator();
    
    @Autowired
    private ConnectorManagementService connectorManagementService;
    
    @Autowired
    private ServiceInstanceDao serviceInstanceDAO;
    
    /**
     * Classpath resource name, loaded from the root because a "/" is prefixed before
     * getResourceAsStream.
     */
    private final String serviceName = "serviceDefinition.xml";
    
    /**
     * Definition used only by testUpdateServiceSuccess, which validates it rather than registering
     * it.
     */
    private final String updateServiceName = "serviceDefinition-instance-update.xml";
    

    
    @Test
    public void testAddServiceInstances() throws Exception {
        
        // The mocked context answers the filter for bean name mystass, the same adapter reference
        // getSavedService queries for, so connector lookups for the registered service can reach
        // the mocked factory.
        prepareMock(bootstrapActivator);       
        // getResourceAsStream returns null when the resource is absent, in which case the close
        // below throws NullPointerException.
        InputStream fis = this.getClass().getResourceAsStream("/" + serviceName);
        ServiceResponse serviceResponse = connectorManagementService.register(fis, "CitrixCPDemo", "1.3.6");
        fis.close();
        Assert.assertEquals(ServiceResponse.Status.SUCCESS, serviceResponse.getStatus());
        
        // Reads back the persisted service by criteria rather than trusting the register response.
        Service service1 = getSavedService();
        ServiceInstance instance = new ServiceInstance();
        // Order matters: the instance is added first, and every later lookup expects it to exist.
        // A ConnectorManagementServiceException from any step is logged and fails the test.
        try {
        instance = addServiceInstance(service1);
        testAddInstance(instance);
        instance.setCode(instance.getCode());
        testUpdateInstance(instance);
        // From here on, each check only needs something non-empty or non-null, so it passes as
        // long as the instance added above is visible.
        testGetServiceInstances(service1);
        testGetServiceInstanceUUID(service1);
        testGetAllServiceInstancesFromService(service1);
        testGetServiceInstance(instance);
        testGetAllServiceInstancesFromUuid(service1);
        // Independent of service1; an empty OSS list also passes because the per-instance check
        // loops over nothing.
        testGetOSSTypeServiceInstances();
        testGetDiscriminator(service1);
        } catch (ConnectorManagementServiceException e) {
            logger.error(e);
            throw e;
        }

        try {
            // Validates an updated definition as version "1.3.7" against the one registered as
            // "1.3.6"; exceptions are logged and fail the test.
            testUpdateServiceSuccess();
           } catch (Exception e) {
               logger.error(e);
               throw e;
           }
       
        
        System.err.println("...");
    }
    
    
    
    /**
     * Test method will assert if the service usage type discriminator returns an expected value
     */
    private void testGetDiscriminator(Service entity) {
        // get(0) needs at least one usage type; on an empty list it throws
        // IndexOutOfBoundsException rather than failing an assertion.
        List<ServiceUsageType> listServiceUsageTypes = entity.getServiceUsageTypes();
        Assert.assertNotNull(listServiceUsageTypes);
        ServiceUsageType serviceUsageType = listServiceUsageTypes.get(0);
        Assert.assertNotNull(serviceUsageType);
        Assert.assertNotNull(serviceUsageType.getServiceResourceTypeGeneratedUsages());
        // Uses the first usage type only; the returned set must be non-null but may be empty.
        Set<ServiceDiscriminator> list = entity.getServiceUsageTypeDiscriminator(serviceUsageType);
        Assert.assertNotNull(list);
    }

    /**
     * The add must succeed; the list check only shows that some instance exists overall, not that
     * this particular one was added.
     */
    private void testAddInstance(ServiceInstance instance) throws Exception {
        ServiceResponse response = new ServiceResponse();
        // The response object is filled in by the call and its status is then checked; the third
        // argument is passed as null.
        connectorManagementService.addInstance(instance, response, null);
        Assert.assertEquals(ServiceResponse.Status.SUCCESS, response.getStatus());
        List<ServiceInstance> serviceInstance = connectorConfigurationManager.getAllServiceInstances();
        Assert.assertTrue(!CollectionUtils.isEmpty(serviceInstance));   
    }
    
    /**
     * Passes if updateInstance returns without throwing and the overall instance list is still
     * non-empty.
     */
    private void testUpdateInstance(ServiceInstance instance) throws Exception {
        
        connectorManagementService.updateInstance(instance,new ServiceResponse(), null);
        List<ServiceInstance> serviceInstance = connectorConfigurationManager.getAllServiceInstances();
        Assert.assertTrue(!CollectionUtils.isEmpty(serviceInstance));   
    }

	 private void testGetServiceInstances(Service service1)throws ConnectorManagementServiceException{
	        // Queries by the service's UUID, so it relies on the instance added earlier belonging
	        // to service1.
	        List<ServiceInstance> serviceInstances = connectorConfigurationManager.getServiceInstances(service1.getUuid());
	        Assert.assertTrue(!CollectionUtils.isEmpty(serviceInstances));
	    }
	    
	    private void testGetServiceInstanceUUID(Service service1) throws ConnectorManagementServiceException {
	        // Same lookup as above but returning only the instance UUID strings.
	        List<String> siUuid=connectorConfigurationManager.getServiceInstanceUUID(service1.getUuid());
	        Assert.assertTrue(!CollectionUtils.isEmpty(siUuid));

	    }
	    
	    private void testGetAllServiceInstancesFromService(Service service1) throws ConnectorManagementServiceException {
	        // Overload taking the Service entity; the result is connector objects, which come
	        // through the mocked factory.
	        List<BaseConnector> baseConnectors =connectorManagementService.getAllServiceInstances(service1);   
	        Assert.assertTrue(!CollectionUtils.isEmpty(baseConnectors));
	    }
	    private void testGetServiceInstance(ServiceInstance instance) throws ConnectorManagementServiceException {
	        // Looks up a single connector by the UUID of the instance added earlier.
	        BaseConnector bc = connectorManagementService.getServiceInstance(instance.getUuid());
	        Assert.assertNotNull(bc);
	        
	    }
	    
	    private void testGetAllServiceInstancesFromUuid(Service service1) throws ConnectorManagementServiceException {
	        // Overload taking the service UUID string; it must agree with the entity overload in
	        // returning something.
	        List<BaseConnector> baseConnector =connectorManagementService.getAllServiceInstances(service1.getUuid());
	        Assert.assertTrue(!CollectionUtils.isEmpty(baseConnector));
	        
	    }

	    private void testGetOSSTypeServiceInstances() {
	    	List<ServiceInstance> ossInstances= connectorManagementService.getOSSTypeServiceInstances();
	    	Assert.assertNotNull(ossInstances);
	    	for(ServiceInstance instance : ossInstances)
	    	{
	    		// Every returned instance must belong to a service whose type is exactly "OSS".
	    		Assert.assertEquals("OSS", instance.getService().getType());
	    	}
	    }

	private Service getSavedService() {
		// All four conditions must match; the vendor version equals the one passed to register and
		// the adapter reference equals the bean name the mock answers for.
		Map<String,Object> conditionsMap = new HashMap<String, Object>();
		conditionsMap.put("category_eq", "STAAS");
		conditionsMap.put("type_eq", "CLOUD");
		conditionsMap.put("vendorVersion_eq", "1.3.6");
		conditionsMap.put("adapterRef_eq", "mystass");
        // No paging argument is passed; the criteria map alone selects the rows.
        List<Service> serviceList = serviceDAO.findByCriteria(null,conditionsMap);
        System.out.println("...Retrieved...." +serviceList.get(0));
        // An empty result throws IndexOutOfBoundsException here; with several matches the first
        // one is used.
        return serviceList.get(0);
	}
	
	/**
	 * Validation must succeed; a ConnectorManagementServiceException fails the test.
	 */
	private void testUpdateServiceSuccess() {
	    InputStream fis = this.getClass().getResourceAsStream("/" + updateServiceName);
	    ServiceResponse response = new ServiceResponse();
	    try {
	    // The version argument differs from the one used at registration, and the response status
	    // must come back as SUCCESS.
	    connectorManagementService.validateServiceXml(fis, "CitrixCPDemo", "1.3.7", response);
	    Assert.assertEquals(ServiceResponse.Status.SUCCESS, response.getStatus());
	    } catch (ConnectorManagementServiceException e) {
	      Assert.fail("..updatesuccess..failed..." + e);
	    } finally {
	      // closeQuietly accepts a null stream and swallows close errors, so cleanup cannot hide
	      // the assertion result.
	      IOUtils.closeQuietly(fis);
	    }
	  }

    /**
     * createMock builds default EasyMock mocks, so any call not expected below fails the test once
     * the mocks are replayed.
     */
    protected void prepareMock(BootstrapActivator bootstrapActivator) throws Exception {
      ServiceInstanceConfiguration sic = null;
      CloudConnector staasConnector = EasyMock.createMock(CloudConnector.class);
      ServiceReference mockStaasServiceRef = EasyMock.createMock(ServiceReference.class);
      CloudConnectorFactory mockCloudServiceStaasConnector = EasyMock.createMock(CloudConnectorFactory.class);
      BundleContext bc = EasyMock.createMock(BundleContext.class);
      UserLifecycleHandler userLifecycleHandler = EasyMock.createMock(UserLifecycleHandler.class);
      // The activator receives this context before any expectation exists; expectations on bc are
      // recorded afterwards and take effect only after bc is replayed at the end.
      bootstrapActivator.start(bc);

      try { // mock W.R.T Staas
          // Any number of lookups with this exact filter return a single reference to the mocked
          // factory.
          EasyMock.expect(
                          bc.getServiceReferences(CloudConnectorFactory.class.getName(),
                                          "(org.springframework.osgi.bean.name=mystass)"))
                          .andReturn(new ServiceReference[] {mockStaasServiceRef}).anyTimes();
          sic = EasyMock.createMock(ServiceInstanceConfiguration.class);
      } catch (InvalidSyntaxException e) {
          e.printStackTrace();
      }
      
      // Fixed service id 2 and ranking 1 are reported for the reference whenever they are read.
      EasyMock.expect(mockStaasServiceRef.getProperty(Constants.SERVICE_ID)).andReturn(2L)
                      .anyTimes();
      EasyMock.expect(mockStaasServiceRef.getProperty(Constants.SERVICE_RANKING))
                      .andReturn(1).anyTimes();
      // Resolving the reference yields the mocked factory, which closes the path from filter
      // lookup to factory.
      EasyMock.expect(bc.getService(mockStaasServiceRef)).andReturn(mockCloudServiceStaasConnector)
                      .anyTimes();
      // initialize accepts any configuration and always returns the same mocked connector, so
      // every instance created shares it.
      EasyMock.expect(
                      mockCloudServiceStaasConnector
                                      .initialize((ServiceInstanceConfiguration)EasyMock.anyObject()))
                      .andReturn(staasConnector).anyTimes();
      EasyMock.expect(mockCloudServiceStaasConnector.getConnectorType()).andReturn(CloudConnectorFactory.ConnectorType.CLOUD).anyTimes();
      // The configuration reports instance UUID "333" while the connector itself reports "123";
      // code reading either value sees a different string.
      EasyMock.expect(staasConnector.getServiceInstanceConfiguration()).andReturn(sic).anyTimes();
      EasyMock.expect(sic.getInstanceUUID()).andReturn("333").anyTimes();
      EasyMock.expect(staasConnector.getUserLifeCycleHandler()).andReturn(userLifecycleHandler).anyTimes();
      EasyMock.expect(staasConnector.getServiceInstanceUUID()).andReturn("123").anyTimes();
      // An empty map of API handles is returned each time.
      EasyMock.expect(staasConnector.getAPIHandles()).andReturn(new HashMap<String, Object>())
                      .anyTimes();
      EasyMock.expect(staasConnector.getStatus()).andReturn(Boolean.TRUE).anyTimes();
      
      // A void method needs a call followed by expectLastCall to set up an expectation; anyTimes
      // allows any number of user registrations.
      userLifecycleHandler.register(EasyMock.anyObject(User.class)); 
      EasyMock.expectLastCall().anyTimes();

      // Replay switches each mock from recording to answering; a mock used by the code under test
      // before being replayed would record the call instead of returning the expected value.
      EasyMock.replay(mockStaasServiceRef);
      EasyMock.replay(bc);
      EasyMock.replay(sic);
      EasyMock.replay(staasConnector);
      EasyMock.replay(mockCloudServiceStaasConnector);
      EasyMock.replay(userLifecycleHandler);
  }
    
    /**
     * Mirrors prepareMock for a payment-gateway connector: the filter names bean paymentgateway,
     * the factory reports type PAYMENT_GATEWAY, the connector is a plain Connector and no
     * getAPIHandles expectation is set, so a call to it fails.
     */
    protected void prepareOSSMock(BootstrapActivator bootstrapActivator) throws Exception {
        ServiceInstanceConfiguration sic = null;

        Connector ossConnector = EasyMock.createMock(Connector.class);
        ServiceReference mockOssServiceRef = EasyMock.createMock(ServiceReference.class);
        CloudConnectorFactory mockOssConnector = EasyMock.createMock(CloudConnectorFactory.class);
        BundleContext bc = EasyMock.createMock(BundleContext.class);
        UserLifecycleHandler userLifecycleHandler = EasyMock.createMock(UserLifecycleHandler.class);
        bootstrapActivator.start(bc);

        try { // mock W.R.T OSS with category as PAYMENT_GATEWAY
            EasyMock.expect(bc.getServiceReferences(CloudConnectorFactory.class.getName(),
                    "(org.springframework.osgi.bean.name=paymentgateway)")).
                    andReturn(new ServiceReference[] { mockOssServiceRef }).anyTimes();
            sic = EasyMock.createMock(ServiceInstanceConfiguration.class);
        } catch (InvalidSyntaxException e) {
            e.printStackTrace();
        }

        EasyMock.expect(mockOssServiceRef.getProperty(Constants.SERVICE_ID)).andReturn(2L).anyTimes();
        EasyMock.expect(mockOssServiceRef.getProperty(Constants.SERVICE_RANKING)).andReturn(1).anyTimes();
        EasyMock.expect(bc.getService(mockOssServiceRef)).andReturn(mockOssConnector).anyTimes();
        EasyMock.expect(mockOssConnector
                .initialize((ServiceInstanceConfiguration) EasyMock.anyObject()))
                .andReturn(ossConnector).anyTimes();
        EasyMock.expect(mockOssConnector.getConnectorType())
                .andReturn(CloudConnectorFactory.ConnectorType.PAYMENT_GATEWAY).anyTimes();
        EasyMock.expect(ossConnector.getServiceInstanceConfiguration()).andReturn(sic)
                .anyTimes();
        EasyMock.expect(sic.getInstanceUUID()).andReturn("333").anyTimes();
        EasyMock.expect(ossConnector.getUserLifeCycleHandler())
                .andReturn(userLifecycleHandler).anyTimes();
        // Fixed UUID string returned as this connector's instance UUID.
        EasyMock.expect(ossConnector.getServiceInstanceUUID())
                .andReturn("003fa8ee-fba3-467f-a517-ed806dae8a88").anyTimes();
        EasyMock.expect(ossConnector.getStatus()).andReturn(Boolean.TRUE)
                .anyTimes();

        userLifecycleHandler.register(EasyMock.anyObject(User.class));
        EasyMock.expectLastCall().anyTimes();

        EasyMock.replay(mockOssServiceRef);
        EasyMock.replay(bc);
        EasyMock.replay(sic);
        EasyMock.replay(ossConnector);
        EasyMock.replay(mockOssConnector);
        EasyMock.replay(userLifecycleHandler);
    }
    
    
    
    @Test
    public void testGetOSSServiceInstance() {

        try {
            // Mocks are prepared before the stored records are read so that connector resolution
            // during the calls below finds the payment-gateway factory.
            prepareOSSMock(bootstrapActivator);
            // Ids 7 and 8 refer to records already present in the test database; find returning
            // null would throw here and fail through the catch below.
            Service service = serviceDAO.find(7L);
            // Only changes the loaded entity; the test does not save it explicitly.
            service.setEnabled(true);
            ServiceInstance serviceInstance = serviceInstanceDAO.find(8L);
            // The returned value is ignored; this call only has to complete without throwing.
            connectorManagementService.getOssServiceInstancebycategory(CloudConnectorFactory.ConnectorType.PAYMENT_GATEWAY);
            BaseConnector baseConnector = connectorManagementService.getOSSServiceInstance(serviceInstance.getUuid());
            Assert.assertNotNull(baseConnector);
        } catch (Exception e) {
            // Any exception is logged at debug level and turned into a failure without a message.
            logger.debug(e.getMessage(), e);
            Assert.fail();
        }

    }
 
}
