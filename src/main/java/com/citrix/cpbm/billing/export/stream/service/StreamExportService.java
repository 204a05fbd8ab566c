package com.citrix.cpbm.billing.export.stream.service;

import com.vmops.internal.service.CustomizationInitializerService;

/**
 * Exports billing data through the streams that the billing export configuration defines. Its
 * initialization reads that configuration.
 */
public interface StreamExportService extends CustomizationInitializerService {
}
