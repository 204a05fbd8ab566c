package com.vmops.internal.service;

/**
 * Applies one kind of customization resource (validation rules, custom properties, export
 * streams) that the customization resource service holds.
 */
public interface CustomizationInitializerService {

    /**
     * Applies this implementation's one kind of customization resource.
     */
    void initialize();
}
