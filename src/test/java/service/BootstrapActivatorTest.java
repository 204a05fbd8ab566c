/*
 * Checks that the activator, on a STARTED bundle event, finds the BootstrapService through its
 * bundle context and calls bootStrap with the event's bundle. The context, service reference,
 * event and service are EasyMock mocks, and the bundle is a Spring OSGi MockBundle; only the
 * bootstrap service is verified.
 */
package service;

import com.citrix.cpbm.platform.bootstrap.service.BootstrapActivator;
import com.citrix.cpbm.platform.bootstrap.service.BootstrapService;

import common.ServiceConnectorMgtTestBase;

import org.easymock.EasyMock;
import org.junit.Before;
import org.junit.Test;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleEvent;
import org.osgi.framework.ServiceReference;
import org.springframework.osgi.mock.MockBundle;

public class BootstrapActivatorTest extends ServiceConnectorMgtTestBase{

	private BundleContext bundleContext;
	private ServiceReference<?> mockServiceRef;
	private BundleEvent bundleEvent;
	private BootstrapService bootstrapService;

	private BootstrapActivator bootstrapActivator = new BootstrapActivator();
	
	
	@Before
	public void setUpMyTestCase() throws Exception 
	{	
		bundleEvent = EasyMock.createMock(BundleEvent.class); 
        bundleContext = EasyMock.createMock(BundleContext.class);
        // The context is handed to the activator while it is still in record state; its lookup
        // stubs are added later in prepareTestMock.
        bootstrapActivator.start(bundleContext);
        bootstrapService = EasyMock.createMock(BootstrapService.class);
        mockServiceRef = EasyMock.createMock(ServiceReference.class);
	}
	
	@Test
	public void testBundleChanged()
	{
		prepareTestMock();
		bootstrapActivator.bundleChanged(bundleEvent);
		EasyMock.verify(bootstrapService);
	}
	
	private void prepareTestMock()
	{
		try {
			MockBundle bundle = new MockBundle();
			// STARTED is the event type under test, and anyTimes lets the activator read the type
			// as often as it needs.
			EasyMock.expect(bundleEvent.getType()).andReturn(BundleEvent.STARTED).anyTimes();
			EasyMock.expect(bundleContext.getServiceReferences(BootstrapService.class.getName(), null)).andReturn(new ServiceReference[] {mockServiceRef}).anyTimes();
			EasyMock.expect(mockServiceRef.getProperty("service.id")).andReturn(2L).anyTimes();
			EasyMock.expect(mockServiceRef.getProperty("service.ranking")).andReturn(1).anyTimes();
			EasyMock.expect(bundleContext.getService(mockServiceRef)).andReturn(bootstrapService).anyTimes();
			EasyMock.expect(bundleEvent.getBundle()).andReturn(bundle).anyTimes();
			// The expectation is recorded with the same MockBundle instance that getBundle
			// returns, so it matches only if that bundle is passed through unchanged.
			bootstrapService.bootStrap(bundle);
	        EasyMock.expectLastCall();
	        EasyMock.replay(bundleContext);
	        EasyMock.replay(mockServiceRef);
	        EasyMock.replay(bootstrapService);
			} catch (Exception e) {
			    e.printStackTrace();
			}
		    
			// The event mock is replayed outside the try, so it is ready even if stubbing the
			// context throws.
			EasyMock.replay(bundleEvent);
	}
}
