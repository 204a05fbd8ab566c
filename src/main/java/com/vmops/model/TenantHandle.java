/*
 * Maps a tenant to the handle its account has in one service instance, keyed by that instance's
 * uuid. It owns the link to Tenant: Tenant.handles is mapped by the tenant field here, so
 * setTenant decides the stored tenant_id.
 */
package com.vmops.model;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * The name a tenant's account has in one service instance.
 */
@Entity
@Table(name = "tenant_handles")
public class TenantHandle extends EntityBase {

    private static final long serialVersionUID = 1L;

    @Column(name = "handle")
    private String handle;

    @Column(name = "service_instance_uuid")
    private String serviceInstanceUuid;

    /**
     * Should name the tenant whose handles list holds this handle, or the cascade stores the
     * handle without a link.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "tenant_id")
    private Tenant tenant;

    public String getHandle() {
        return handle;
    }

    public void setHandle(String handle) {
        this.handle = handle;
    }

    public String getServiceInstanceUuid() {
        return serviceInstanceUuid;
    }

    public void setServiceInstanceUuid(String serviceInstanceUuid) {
        this.serviceInstanceUuid = serviceInstanceUuid;
    }

    public Tenant getTenant() {
        return tenant;
    }

    public void setTenant(Tenant tenant) {
        this.tenant = tenant;
    }
}
