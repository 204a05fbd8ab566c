package com.citrix.cpbm.platform.bootstrap.service;

import org.osgi.framework.Bundle;

/**
 * Takes in what a started bundle brings: its service definition, web resources, application
 * resources and customizations.
 */
public interface BootstrapService {

    /** Bootstraps the bundle in the background. */
    void bootStrap(Bundle bundle);
}
