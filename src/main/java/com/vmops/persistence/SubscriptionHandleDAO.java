package com.vmops.persistence;

import java.util.List;

import com.vmops.model.SubscriptionHandle;

/**
 * Storage of subscription handles, found by resource, service instance and resource type.
 */
public interface SubscriptionHandleDAO extends GenericDAO<SubscriptionHandle> {

    /** The handles of the resource in the service instance, of any state, newest first. */
    List<SubscriptionHandle> findByResource(String resourceHandle, String serviceInstanceUuid,
            String resourceTypeName);
}
