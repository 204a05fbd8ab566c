/*
 * Runs one BootstrapThread synchronously against a mocked OSGi bundle and checks that it saves a
 * new application-resource change log and triggers a resource reload. prepareTestMock stubs what
 * the thread may read from the bundle: its symbolic name, versions, headers, resource paths and
 * localisation entries, all served from the test classpath. It also stubs the service lookups on
 * the bundle context and then replays every mock. Only the change-log service and the
 * reloadable-resource mock are verified, so calls that never happen on the other mocks do not fail
 * the test. The remaining collaborators are real Spring beans.
 */
package service;

import com.citrix.cpbm.platform.admin.service.ConnectorConfigurationManager;
import com.citrix.cpbm.platform.admin.service.ConnectorManagementService;
import com.citrix.cpbm.platform.bootstrap.service.ApplicationResourceChangeLogService;
import com.citrix.cpbm.platform.bootstrap.service.BootstrapActivator;
import com.citrix.cpbm.platform.bootstrap.service.CustomizationResourceService;
import com.citrix.cpbm.platform.bootstrap.service.impl.BootstrapThread;
import com.citrix.cpbm.platform.spi.CloudConnectorFactory;
import com.vmops.internal.service.CustomizationInitializerService;
import com.vmops.model.ApplicationResourceChangeLog;
import com.vmops.portal.config.Configuration;
import com.vmops.service.ReloadableApplicationResource;
import com.vmops.service.impl.ApplicationResourceFiletoDBImporter;

import common.ServiceConnectorMgtTestBase;

import java.net.URL;
import java.util.ArrayList;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

import javax.annotation.Resource;
import javax.sql.DataSource;

import org.easymock.EasyMock;
import org.junit.Before;
import org.junit.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleEvent;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.Version;
import org.springframework.beans.factory.annotation.Autowired;
import org.synyx.messagesource.InitializableMessageSource;

import utils.EnumCollection;

public class BootstrapActivatorServiceTest extends ServiceConnectorMgtTestBase {

    private BundleContext bundleContext;
    private ServiceReference<?> mockApplicationResourceBundleServiceRef;
    private ServiceReference<?> mockCloudServiceBundleServiceRef;
    private BundleEvent bundleEvent;
    private Bundle bundle;
    @Resource(name = "dbunitDataSource")
    private DataSource dataSource;
    @Resource(name = "messageSource")
    InitializableMessageSource messageSource;

    @Autowired
    private ConnectorConfigurationManager connectorConfigurationManagerService;

    @Autowired
    ApplicationResourceFiletoDBImporter applicationResourceImporter;

    @Autowired
    ConnectorManagementService connectorManagementService;

    /**
     * Not injected; setUp replaces it with a mock before each test.
     */
    ApplicationResourceChangeLogService applicationResourceChangeLogService;

    private BootstrapThread bootstrapThread;

    private ReloadableApplicationResource reloadableApplicationResource;

    private BootstrapActivator bootstrapActivator = new BootstrapActivator();

    @Autowired
    protected Configuration config;

    @Autowired
    private CustomizationResourceService customizationResourceService;

    /**
     * Left empty, so the thread runs with no customization initializers.
     */
    private List<CustomizationInitializerService> customizationInitializerServices = new ArrayList<CustomizationInitializerService>();

    @Before
    public void setUpMyTestCase() throws Exception {
        // Fresh mocks are built before each test so that no recorded expectations carry over.
        bundleEvent = EasyMock.createMock(BundleEvent.class);
        bundleContext = EasyMock.createMock(BundleContext.class);
        mockApplicationResourceBundleServiceRef = EasyMock.createMock(ServiceReference.class);
        mockCloudServiceBundleServiceRef = EasyMock.createMock(ServiceReference.class);
        bundle = EasyMock.createMock(Bundle.class);
        applicationResourceChangeLogService = EasyMock.createMock(ApplicationResourceChangeLogService.class);
        // The activator is given the mocked context while that context is still in record state;
        // prepareTestMock later stubs service lookups on this same context.
        bootstrapActivator.start(bundleContext);
    }

    @Test
    public void testRunApplicationResourcePackage() {
        prepareTestMock();
        // run() is called directly rather than starting a thread, so all the work and any
        // exception happen on the test thread before verify.
        BootstrapThread task = new BootstrapThread(bundle, connectorManagementService, applicationResourceImporter,
                messageSource, applicationResourceChangeLogService, config, customizationResourceService,
                customizationInitializerServices);
        task.run();
        // Only the two mocks whose calls are the outcome under test are verified: saving the
        // change log and reloading resources.
        EasyMock.verify(applicationResourceChangeLogService, reloadableApplicationResource);
    }

    private void prepareTestMock() {
        // BundleContext.getServiceReferences declares the checked InvalidSyntaxException, which is
        // why the stubbing sits in a try; if an exception is thrown it is printed and the replay
        // calls below are skipped.
        try {
            reloadableApplicationResource = EasyMock.createMock(ReloadableApplicationResource.class);

            Dictionary<String, String> dictionary = new Hashtable<String, String>();
            dictionary.put("Application-ResourceVersion", "1.0.0");

            ApplicationResourceChangeLog changeLog = null;
            changeLog = new ApplicationResourceChangeLog();
            changeLog.setBundleSymbolicName("testBundle");
            changeLog.setApplication_resource_version("1.0.0");
            // The three separate once-only getSymbolicName expectations together allow three
            // calls, and a fourth call would be rejected as unexpected.
            EasyMock.expect(bundle.getSymbolicName()).andReturn("testBundle").times(1);
            // Results are handed out in record order: the first getVersion call gets 1.3.6, and
            // the next two get 1.0.0 from the expectation further down.
            EasyMock.expect(bundle.getVersion()).andReturn(new Version(1, 3, 6)).times(1);
            // Resource lookups are sent to the test classpath and allowed any number of times,
            // because their call count is not under test.
            EasyMock.expect(bundle.getResource("/serviceDefinition.xml")).andReturn(
                    this.getClass().getResource("/serviceDefinition.xml")).anyTimes();
            EasyMock.expect(bundle.getResource("/images")).andReturn(
                    this.getClass().getResource("/images")).anyTimes();
            EasyMock.expect(bundle.getResource("/jsp")).andReturn(this.getClass().getResource("/jsp"))
                    .anyTimes();

            EasyMock.expect(bundle.getSymbolicName()).andReturn("testBundle").times(1);
            EasyMock.expect(bundle.getHeaders()).andReturn(dictionary).anyTimes();
            // Returning null tells the thread that no change log exists yet for testBundle, which
            // is the case in which the test expects a new log to be saved.
            EasyMock.expect(
                    applicationResourceChangeLogService
                            .getApplicationResourceChangeLogForBundle("testBundle")).andReturn(null);

            // Each findEntries stub answers one localisation file pattern under
            // OSGI-INF/l10n/resources with a single matching file from the test classpath, and
            // allows one call.
            EasyMock.expect(
                    bundle.findEntries("OSGI-INF/l10n/resources", "currencysymbols*.properties", false))
                    .andReturn(
                            getAllUrlResources("/application-resources/core/currencysymbols_pt_BR.properties"))
                    .times(1);
            EasyMock.expect(
                    bundle.findEntries("OSGI-INF/l10n/resources", "ApplicationResource*.properties", false))
                    .andReturn(
                            getAllUrlResources("/application-resources/core/ApplicationResources_de.properties"))
                    .times(1);
            EasyMock.expect(
                    bundle.findEntries("OSGI-INF/l10n/resources",
                            "CloudServiceApplicationResource*.properties", false)).andReturn(
                    getAllUrlResources("/application-resources/core/CloudServiceApplicationResource.properties"))
                    .times(1);
            EasyMock.expect(bundle.findEntries("OSGI-INF/l10n/resources", "StateList*.properties", false))
                    .andReturn(getAllUrlResources("/application-resources/core/StateList.properties")).times(1);
            EasyMock.expect(bundle.findEntries("/", "TermsAndConditions*", false))
                    .andReturn(getAllUrlResources("/TermsAndConditions.txt")).times(1);
            // The entry path comes from the same classpath URL that findEntries returns, so a
            // later getResource by that path matches this stub.
            EasyMock.expect(
                    bundle.getResource(getAllUrlResources("/TermsAndConditions.txt").nextElement().getPath())).andReturn(
                    this.getClass().getResource("/TermsAndConditions.txt")).anyTimes();

            EasyMock.expect(bundle.getSymbolicName()).andReturn("testBundle").times(1);
            EasyMock.expect(bundle.getVersion()).andReturn(new Version("1.0.0")).times(2);
            // Any change log instance is accepted, because the test checks only that a save
            // happens and not what it contains.
            applicationResourceChangeLogService.saveApplicationResourceChangeLog(EasyMock
                    .anyObject(ApplicationResourceChangeLog.class));
            EasyMock.expectLastCall();
            // The filter selects the reloadable-resource bean by its Spring OSGi bean name, and
            // the single reference returned resolves to the mock below.
            EasyMock.expect(
                    bundleContext
                            .getServiceReferences("com.vmops.service.ReloadableApplicationResource",
                                    "(org.springframework.osgi.bean.name=reloadableApplicationResource)"))
                    .andReturn(new ServiceReference[] { mockApplicationResourceBundleServiceRef }).anyTimes();
            EasyMock.expect(
                    bundleContext.getServiceReferences(
                            "com.citrix.cpbm.platform.spi.CloudConnectorFactory",
                            "(org.springframework.osgi.bean.name=mystass)"))
                    .andReturn(new ServiceReference[] { mockCloudServiceBundleServiceRef }).anyTimes();
            // service.id and service.ranking are stubbed because OSGi ranks service references by
            // these properties.
            EasyMock.expect(mockApplicationResourceBundleServiceRef.getProperty("service.id")).andReturn(2L)
                    .anyTimes();
            EasyMock.expect(mockApplicationResourceBundleServiceRef.getProperty("service.ranking")).andReturn(1)
                    .anyTimes();
            EasyMock.expect(bundleContext.getService(mockApplicationResourceBundleServiceRef)).andReturn(reloadableApplicationResource)
                    .anyTimes();
            CloudConnectorFactory<?> ccf = EasyMock.createMock(CloudConnectorFactory.class);
            EasyMock.expect(mockCloudServiceBundleServiceRef.getProperty("service.id")).andReturn(2L)
                    .anyTimes();
            EasyMock.expect(mockCloudServiceBundleServiceRef.getProperty("service.ranking")).andReturn(1)
                    .anyTimes();
            EasyMock.expect(bundleContext.getService(mockCloudServiceBundleServiceRef)).andReturn(ccf).anyTimes();

            // The one call the test needs on the reloadable resource: a single reload.
            reloadableApplicationResource.reLoadApplicationResource();
            EasyMock.expectLastCall();
            // Every mock must be replayed before run(); otherwise the calls the thread makes would
            // be recorded as new expectations instead of being answered.
            EasyMock.replay(bundle);
            EasyMock.replay(bundleContext);
            EasyMock.replay(applicationResourceChangeLogService);
            EasyMock.replay(mockApplicationResourceBundleServiceRef);
            EasyMock.replay(mockCloudServiceBundleServiceRef);
            EasyMock.replay(reloadableApplicationResource);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @SuppressWarnings("unchecked")
    private EnumCollection<URL> getAllUrlResources(String pathToFile) {
        // Java cannot create a generic array directly, so a raw Enumeration array is cast, which
        // is why the unchecked warning is suppressed.
        Enumeration<URL>[] all = (Enumeration<URL>[]) new Enumeration[] { addUrlResource(pathToFile) };
        return new EnumCollection<URL>(all);
    }

    private Enumeration<URL> addUrlResource(String path) {
        URL url = this.getClass().getResource(path);
        return getEnum(url);
    }

    /**
     * The returned enumeration gives the same URL on every nextElement call and always reports
     * that more elements remain.
     */
    private Enumeration<URL> getEnum(final URL url) {
        return new Enumeration<URL>() {
            public URL nextElement() {
                return url;
            }

            public boolean hasMoreElements() {
                return true;
            }
        };
    }

}
