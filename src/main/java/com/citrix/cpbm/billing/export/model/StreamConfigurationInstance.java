package com.citrix.cpbm.billing.export.model;

import java.io.File;

/**
 * One run of an export stream under its configuration: where the run writes its output, and
 * whether it has written all it had.
 */
public class StreamConfigurationInstance {

    private final String streamName;

    private final File outputDirectory;

    private final String filePrefix;

    /**
     * Starts false and is set only by markComplete, never cleared. Each run therefore needs its
     * own instance.
     */
    private boolean complete;

    public StreamConfigurationInstance(String streamName, File outputDirectory, String filePrefix) {
        this.streamName = streamName;
        this.outputDirectory = outputDirectory;
        this.filePrefix = filePrefix;
    }

    public String getStreamName() {
        return streamName;
    }

    /** The directory that the output files go to. */
    public File getOutputDirectory() {
        return outputDirectory;
    }

    /** The start of the name of each output file. */
    public String getFilePrefix() {
        return filePrefix;
    }

    /** True once the run has written all its data. */
    public boolean isComplete() {
        return complete;
    }

    /**
     * Called by the export service once the result file has been written.
     */
    public void markComplete() {
        complete = true;
    }
}
