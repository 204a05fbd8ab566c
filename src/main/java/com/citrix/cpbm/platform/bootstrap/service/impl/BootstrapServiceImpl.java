package com.citrix.cpbm.platform.bootstrap.service.impl;

import java.util.ArrayList;
import java.util.List;

import org.osgi.framework.Bundle;
import org.springframework.beans.factory.annotation.Autowired;
import org.synyx.messagesource.InitializableMessageSource;

import com.citrix.cpbm.platform.admin.service.ConnectorManagementService;
import com.citrix.cpbm.platform.bootstrap.service.ApplicationResourceChangeLogService;
import com.citrix.cpbm.platform.bootstrap.service.BootstrapService;
import com.citrix.cpbm.platform.bootstrap.service.CustomizationResourceService;
import com.vmops.internal.service.CustomizationInitializerService;
import com.vmops.portal.config.Configuration;
import com.vmops.service.impl.ApplicationResourceFiletoDBImporter;

/**
 * Bootstraps each bundle on a thread of its own (see BootstrapThread).
 */
public class BootstrapServiceImpl implements BootstrapService {

    @Autowired
    private ConnectorManagementService connectorManagementService;

    @Autowired
    private ApplicationResourceFiletoDBImporter applicationResourceImporter;

    @Autowired
    private InitializableMessageSource messageSource;

    @Autowired
    private ApplicationResourceChangeLogService applicationResourceChangeLogService;

    @Autowired
    private Configuration config;

    @Autowired
    private CustomizationResourceService customizationResourceService;

    @Autowired(required = false)
    private List<CustomizationInitializerService> customizationInitializerServices =
            new ArrayList<CustomizationInitializerService>();

    @Override
    public void bootStrap(Bundle bundle) {
        new Thread(new BootstrapThread(bundle, connectorManagementService, applicationResourceImporter, messageSource,
                applicationResourceChangeLogService, config, customizationResourceService,
                customizationInitializerServices), "bootstrap " + bundle.getSymbolicName()).start();
    }
}
