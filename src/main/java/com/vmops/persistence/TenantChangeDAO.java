package com.vmops.persistence;

import com.vmops.model.Tenant;
import com.vmops.model.TenantChange;

/**
 * Storage of the records of tenant state changes.
 */
public interface TenantChangeDAO extends GenericDAO<TenantChange> {

    /** The tenant's latest state change, or null when its state never changed. */
    TenantChange findMostRecent(Tenant tenant);
}
