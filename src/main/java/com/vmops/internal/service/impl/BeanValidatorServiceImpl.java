/*
 * Holds the validator for bean validation: a default one until initialize runs, then one built
 * from the default provider plus the constraint mapping the customization resources supply.
 */
package com.vmops.internal.service.impl;

import java.io.InputStream;

import javax.validation.Configuration;
import javax.validation.Validation;
import javax.validation.Validator;

import org.springframework.beans.factory.annotation.Autowired;

import com.citrix.cpbm.platform.bootstrap.service.CustomizationResourceService;
import com.vmops.internal.service.CustomizationInitializerService;

/**
 * Builds the platform's bean validator from the annotations and the deployment's constraint
 * mapping file.
 */
public class BeanValidatorServiceImpl implements CustomizationInitializerService {

    @Autowired
    private CustomizationResourceService customizationResourceService;

    /**
     * Volatile so that threads calling getValidator see the validator that initialize swaps in,
     * without locking.
     */
    private volatile Validator validator = Validation.buildDefaultValidatorFactory().getValidator();

    @Override
    public void initialize() {
        Configuration<?> configuration = Validation.byDefaultProvider().configure();
        InputStream mapping = customizationResourceService.getValidationConfig();
        // With no mapping stream the rebuilt validator uses the annotations alone.
        if (mapping != null) {
            configuration.addMapping(mapping);
        }
        validator = configuration.buildValidatorFactory().getValidator();
    }

    public Validator getValidator() {
        return validator;
    }
}
