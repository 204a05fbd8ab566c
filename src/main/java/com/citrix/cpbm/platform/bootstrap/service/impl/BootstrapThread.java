package com.citrix.cpbm.platform.bootstrap.service.impl;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.osgi.framework.Bundle;
import org.synyx.messagesource.InitializableMessageSource;

import com.citrix.cpbm.platform.admin.service.ConnectorManagementService;
import com.citrix.cpbm.platform.admin.service.utils.ServiceResponse;
import com.citrix.cpbm.platform.bootstrap.service.ApplicationResourceChangeLogService;
import com.citrix.cpbm.platform.bootstrap.service.BootstrapActivator;
import com.citrix.cpbm.platform.bootstrap.service.CustomizationResourceService;
import com.vmops.internal.service.CustomizationInitializerService;
import com.vmops.model.ApplicationResourceChangeLog;
import com.vmops.portal.config.Configuration;
import com.vmops.service.ReloadableApplicationResource;
import com.vmops.service.impl.ApplicationResourceFiletoDBImporter;

/**
 * Takes in what one started bundle brings, in this order:
 * <ol>
 * <li>its service definition (/serviceDefinition.xml), registered at the bundle's version;</li>
 * <li>its web resources (/images, /jsp), copied under the bundle's name into the folder that the
 * setting com.citrix.cpbm.portal.settings.connector.resources.path names, when it is set;</li>
 * <li>its application resources, when its Application-ResourceVersion header names a version not
 * imported yet: the message files under OSGI-INF/l10n/resources and its terms and conditions
 * (TermsAndConditions*, stored under the bundle's name), after which the message sources reload;</li>
 * <li>when its Portal-Customization header is "true", its validation rules
 * (/validation-constraints.xml), custom properties (/custom.properties) and billing export
 * configuration (/billing-export.xml), after which the customizations initialize again.</li>
 * </ol>
 */
public class BootstrapThread implements Runnable {

    private static final Logger LOGGER = Logger.getLogger(BootstrapThread.class);

    private static final String SERVICE_DEFINITION = "/serviceDefinition.xml";

    private static final String[] WEB_RESOURCE_FOLDERS = { "/images", "/jsp" };

    private static final String RESOURCE_VERSION_HEADER = "Application-ResourceVersion";

    private static final String RESOURCES_PATH = "OSGI-INF/l10n/resources";

    private static final String[] RESOURCE_BASENAMES = { "currencysymbols", "ApplicationResource",
        "CloudServiceApplicationResource", "StateList" };

    private static final String TERMS_AND_CONDITIONS = "TermsAndConditions";

    private static final String CUSTOMIZATION_HEADER = "Portal-Customization";

    private final Bundle bundle;

    private final ConnectorManagementService connectorManagementService;

    private final ApplicationResourceFiletoDBImporter applicationResourceImporter;

    private final InitializableMessageSource messageSource;

    private final ApplicationResourceChangeLogService applicationResourceChangeLogService;

    private final Configuration config;

    private final CustomizationResourceService customizationResourceService;

    private final List<CustomizationInitializerService> customizationInitializerServices;

    public BootstrapThread(Bundle bundle, ConnectorManagementService connectorManagementService,
            ApplicationResourceFiletoDBImporter applicationResourceImporter, InitializableMessageSource messageSource,
            ApplicationResourceChangeLogService applicationResourceChangeLogService, Configuration config,
            CustomizationResourceService customizationResourceService,
            List<CustomizationInitializerService> customizationInitializerServices) {
        this.bundle = bundle;
        this.connectorManagementService = connectorManagementService;
        this.applicationResourceImporter = applicationResourceImporter;
        this.messageSource = messageSource;
        this.applicationResourceChangeLogService = applicationResourceChangeLogService;
        this.config = config;
        this.customizationResourceService = customizationResourceService;
        this.customizationInitializerServices = customizationInitializerServices;
    }

    @Override
    public void run() {
        String bundleName = bundle.getSymbolicName();
        try {
            registerServiceDefinition(bundleName);
            copyWebResources(bundleName);
            if (importApplicationResources(bundleName)) {
                reloadApplicationResources();
            }
            applyCustomizations();
        } catch (IOException e) {
            LOGGER.error("Bootstrapping bundle " + bundleName + " failed", e);
        }
    }

    private void registerServiceDefinition(String bundleName) throws IOException {
        URL definition = bundle.getResource(SERVICE_DEFINITION);
        if (definition == null) {
            return;
        }
        InputStream in = definition.openStream();
        try {
            ServiceResponse response = connectorManagementService.register(in, bundleName, bundle.getVersion()
                    .toString());
            if (response.getStatus() != ServiceResponse.Status.SUCCESS) {
                LOGGER.warn("The service definition of bundle " + bundleName + " was not registered",
                        response.getException());
            }
        } finally {
            IOUtils.closeQuietly(in);
        }
    }

    private void copyWebResources(String bundleName) throws IOException {
        String target = config.getValue(Configuration.Names.com_citrix_cpbm_portal_settings_connector_resources_path);
        if (target == null) {
            return;
        }
        for (String folder : WEB_RESOURCE_FOLDERS) {
            if (bundle.getResource(folder) == null) {
                continue;
            }
            for (URL entry : entries(folder, "*", true)) {
                if (!entry.getPath().endsWith("/")) {
                    FileUtils.copyURLToFile(entry, new File(new File(target, bundleName), entry.getPath()));
                }
            }
        }
    }

    /** Imports the bundle's application resources unless this version of them was imported before. */
    private boolean importApplicationResources(String bundleName) throws IOException {
        String version = bundle.getHeaders().get(RESOURCE_VERSION_HEADER);
        if (version == null) {
            return false;
        }
        ApplicationResourceChangeLog changeLog = applicationResourceChangeLogService
                .getApplicationResourceChangeLogForBundle(bundleName);
        if (changeLog != null && version.equals(changeLog.getApplication_resource_version())) {
            return false;
        }
        for (String basename : RESOURCE_BASENAMES) {
            for (URL entry : entries(RESOURCES_PATH, basename + "*.properties", false)) {
                applicationResourceImporter.importProperties(entry);
            }
        }
        for (URL entry : entries("/", TERMS_AND_CONDITIONS + "*", false)) {
            applicationResourceImporter.importText(entry, bundleName);
        }
        if (changeLog == null) {
            changeLog = new ApplicationResourceChangeLog();
            changeLog.setBundleSymbolicName(bundleName);
        }
        changeLog.setApplication_resource_version(version);
        applicationResourceChangeLogService.saveApplicationResourceChangeLog(changeLog);
        return true;
    }

    private void reloadApplicationResources() {
        messageSource.initialize();
        ReloadableApplicationResource reloadable = (ReloadableApplicationResource) BootstrapActivator.getService(
                ReloadableApplicationResource.class.getName(), "reloadableApplicationResource");
        if (reloadable != null) {
            reloadable.reLoadApplicationResource();
        }
    }

    private void applyCustomizations() throws IOException {
        if (!"true".equalsIgnoreCase(bundle.getHeaders().get(CUSTOMIZATION_HEADER))) {
            return;
        }
        InputStream validation = open("/validation-constraints.xml");
        InputStream customProperties = open("/custom.properties");
        InputStream billingExport = open("/billing-export.xml");
        try {
            customizationResourceService.setValidationConfig(validation);
            customizationResourceService.setCustomProperties(customProperties);
            customizationResourceService.setBillingExportConfig(billingExport);
        } finally {
            IOUtils.closeQuietly(validation);
            IOUtils.closeQuietly(customProperties);
            IOUtils.closeQuietly(billingExport);
        }
        for (CustomizationInitializerService initializer : customizationInitializerServices) {
            initializer.initialize();
        }
    }

    /** The bundle's resource, or null when it has none of the name. */
    private InputStream open(String name) throws IOException {
        URL resource = bundle.getResource(name);
        return resource == null ? null : resource.openStream();
    }

    private List<URL> entries(String path, String pattern, boolean recurse) {
        Enumeration<URL> found = bundle.findEntries(path, pattern, recurse);
        return found == null ? Collections.<URL> emptyList() : Collections.list(found);
    }
}
