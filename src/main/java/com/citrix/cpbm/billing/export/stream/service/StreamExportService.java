package com.citrix.cpbm.billing.export.stream.service;

import com.citrix.cpbm.billing.export.model.StreamConfigurationInstance;
import com.citrix.cpbm.billing.export.model.StreamResult;
import com.vmops.internal.service.CustomizationInitializerService;

/**
 * Exports billing data through the streams that the billing export configuration defines. Its
 * initialization reads that configuration.
 */
public interface StreamExportService extends CustomizationInitializerService {

    /**
     * A new run of the named stream under its configuration, or null when the configuration does
     * not define the stream.
     */
    StreamConfigurationInstance getStreamConfiguration(String streamName);

    /**
     * Writes the result as XML to a new file in the configuration's output directory and marks
     * the configuration complete. An empty result gives a file without data.
     */
    void process(StreamResult result, StreamConfigurationInstance configuration);
}
