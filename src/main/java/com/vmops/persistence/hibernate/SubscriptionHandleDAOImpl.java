/*
 * Finds the handles that link a resource of a service instance and resource type to a
 * subscription.
 */
package com.vmops.persistence.hibernate;

import java.util.List;

import com.vmops.model.SubscriptionHandle;
import com.vmops.persistence.SubscriptionHandleDAO;
import org.springframework.stereotype.Repository;

@Repository
public class SubscriptionHandleDAOImpl extends GenericHibernateDAO<SubscriptionHandle> implements
        SubscriptionHandleDAO {

    @Override
    public List<SubscriptionHandle> findByResource(String resourceHandle, String serviceInstanceUuid,
            String resourceTypeName) {
        // All three keys must match, and the newest rows (highest id) come first.
        return list("from SubscriptionHandle where resourceHandle = ? and serviceInstanceUuid = ?"
                + " and resourceTypeName = ? order by id desc", resourceHandle, serviceInstanceUuid, resourceTypeName);
    }
}
