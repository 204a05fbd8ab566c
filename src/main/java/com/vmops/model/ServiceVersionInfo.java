package com.vmops.model;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * A record of one registration or upgrade of a service's definition.
 */
@Entity
@Table(name = "service_version_info")
public class ServiceVersionInfo extends EntityBase {

    private static final long serialVersionUID = 1L;

    /** Whether the definition of the version was taken or refused. */
    public enum ServiceVersionStatus {
        SUCCESS, FAILURE
    }

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "service_id")
    private Service service;

    @Column(name = "current_version")
    private String currentVersion;

    /** The version the service was at before; null for the first registration. */
    @Column(name = "previous_version")
    private String previousVersion;

    /**
     * Stored by constant name, so renaming SUCCESS or FAILURE leaves existing rows unreadable.
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "status")
    private ServiceVersionStatus status;

    public ServiceVersionInfo() {
    }

    /**
     * Pass a null previousVersion for a first registration. There are no setters, so a record is
     * fixed once built.
     */
    public ServiceVersionInfo(Service service, String currentVersion, String previousVersion,
            ServiceVersionStatus status) {
        this.service = service;
        this.currentVersion = currentVersion;
        this.previousVersion = previousVersion;
        this.status = status;
    }

    public Service getService() {
        return service;
    }

    public String getCurrentVersion() {
        return currentVersion;
    }

    public String getPreviousVersion() {
        return previousVersion;
    }

    public ServiceVersionStatus getStatus() {
        return status;
    }
}
