package com.vmops.model;

import java.util.Map;

/**
 * A report ready for display: its title, its data (JSON, escaped for a JavaScript string) and the
 * display attributes (caption, currency prefix, column and axis labels).
 */
public class Report {

    private final String title;

    /**
     * Already escaped when passed in; this class does no escaping of its own.
     */
    private final String data;

    /**
     * Stored as given, not copied: later changes to the caller's map show through.
     */
    private final Map<String, Object> attributes;

    public Report(String title, String data, Map<String, Object> attributes) {
        this.title = title;
        this.data = data;
        this.attributes = attributes;
    }

    public String getTitle() {
        return title;
    }

    public String getData() {
        return data;
    }

    public Map<String, Object> getAttributes() {
        return attributes;
    }
}
