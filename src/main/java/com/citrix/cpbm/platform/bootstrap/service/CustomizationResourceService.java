package com.citrix.cpbm.platform.bootstrap.service;

import java.io.InputStream;

/**
 * Holds the customization resources that a deployment supplies: validation rules, custom
 * properties and the billing export configuration. Each is read in full when it is set; a
 * missing resource (null) is held as absent.
 */
public interface CustomizationResourceService {

    void setValidationConfig(InputStream validationConfig);

    void setCustomProperties(InputStream customProperties);

    void setBillingExportConfig(InputStream billingExportConfig);

    /** The validation rules, or null when none were given. */
    InputStream getValidationConfig();

    InputStream getCustomProperties();

    InputStream getBillingExportConfig();
}
