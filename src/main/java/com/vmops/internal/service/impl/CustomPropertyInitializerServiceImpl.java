/*
 * Keeps the custom properties read from the customization resources: initialize reads them into a
 * fresh Properties and swaps it in, and getProperty reads whichever set is current.
 */
package com.vmops.internal.service.impl;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.springframework.beans.factory.annotation.Autowired;

import com.citrix.cpbm.platform.bootstrap.service.CustomizationResourceService;
import com.vmops.internal.service.CustomizationInitializerService;

/**
 * Loads the deployment's custom properties.
 */
public class CustomPropertyInitializerServiceImpl implements CustomizationInitializerService {

    @Autowired
    private CustomizationResourceService customizationResourceService;

    /**
     * Empty until initialize runs, so getProperty gives null for every name before then; volatile
     * makes the swap visible to other threads.
     */
    private volatile Properties properties = new Properties();

    @Override
    public void initialize() {
        Properties loaded = new Properties();
        InputStream stream = customizationResourceService.getCustomProperties();
        if (stream != null) {
            try {
                loaded.load(stream);
            } catch (IOException e) {
                throw new IllegalStateException("The custom properties cannot be read", e);
            }
        }
        // Swapped in only after a complete load, so a failed read leaves the previous properties
        // in place; no stream gives an empty set.
        properties = loaded;
    }

    /** The value of a custom property, or null. */
    public String getProperty(String name) {
        return properties.getProperty(name);
    }
}
