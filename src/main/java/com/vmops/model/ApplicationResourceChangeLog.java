package com.vmops.model;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

/**
 * Which version of its application resources (messages, terms and conditions) a bundle last
 * imported, so a restart of the same bundle does not import them again.
 */
@Entity
@Table(name = "application_resource_change_logs")
public class ApplicationResourceChangeLog extends EntityBase {

    private static final long serialVersionUID = 1L;

    /**
     * The unique constraint allows one row per bundle, so a new version updates that row rather
     * than adding another.
     */
    @Column(name = "bundle_symbolic_name", nullable = false, unique = true)
    private String bundleSymbolicName;

    @Column(name = "application_resource_version")
    private String applicationResourceVersion;

    public String getBundleSymbolicName() {
        return bundleSymbolicName;
    }

    public void setBundleSymbolicName(String bundleSymbolicName) {
        this.bundleSymbolicName = bundleSymbolicName;
    }

    /**
     * These accessors use underscores, so the bean property is named application_resource_version,
     * not applicationResourceVersion.
     */
    public String getApplication_resource_version() {
        return applicationResourceVersion;
    }

    public void setApplication_resource_version(String applicationResourceVersion) {
        this.applicationResourceVersion = applicationResourceVersion;
    }
}
