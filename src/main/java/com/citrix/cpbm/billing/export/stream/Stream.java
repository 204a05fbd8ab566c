package com.citrix.cpbm.billing.export.stream;

import com.citrix.cpbm.billing.export.model.StreamConfigurationInstance;
import com.citrix.cpbm.billing.export.model.StreamResult;

/**
 * A source of billing data for export. A run calls {@link #initialize}, then {@link #getData}
 * until the export service marks the configuration complete, then {@link #cleanup}.
 */
public interface Stream {

    /** The name under which the billing export configuration defines the stream. */
    String getStreamName();

    /** Prepares a run under the configuration. */
    void initialize(StreamConfigurationInstance configuration);

    /**
     * The data of the run, read in full: the result stays usable after {@link #cleanup}.
     *
     * @throws IllegalStateException when the stream was not initialized
     */
    StreamResult getData(StreamConfigurationInstance configuration);

    /** Ends the run. */
    void cleanup();
}
