package com.citrix.cpbm.platform.bootstrap.service.impl;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;

import com.citrix.cpbm.platform.bootstrap.service.CustomizationResourceService;

public class CustomizationResourceServiceImpl implements CustomizationResourceService {

    private volatile byte[] validationConfig;

    private volatile byte[] customProperties;

    private volatile byte[] billingExportConfig;

    @Override
    public void setValidationConfig(InputStream validationConfig) {
        this.validationConfig = read(validationConfig);
    }

    @Override
    public void setCustomProperties(InputStream customProperties) {
        this.customProperties = read(customProperties);
    }

    @Override
    public void setBillingExportConfig(InputStream billingExportConfig) {
        this.billingExportConfig = read(billingExportConfig);
    }

    @Override
    public InputStream getValidationConfig() {
        return open(validationConfig);
    }

    @Override
    public InputStream getCustomProperties() {
        return open(customProperties);
    }

    @Override
    public InputStream getBillingExportConfig() {
        return open(billingExportConfig);
    }

    private static byte[] read(InputStream stream) {
        if (stream == null) {
            return null;
        }
        try {
            return IOUtils.toByteArray(stream);
        } catch (IOException e) {
            throw new IllegalArgumentException("The customization resource cannot be read", e);
        } finally {
            IOUtils.closeQuietly(stream);
        }
    }

    private static InputStream open(byte[] content) {
        return content == null ? null : new ByteArrayInputStream(content);
    }
}
