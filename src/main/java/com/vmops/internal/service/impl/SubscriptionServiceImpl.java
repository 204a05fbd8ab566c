package com.vmops.internal.service.impl;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.annotation.Transactional;

import com.vmops.internal.service.SubscriptionService;
import com.vmops.model.ProductBundle;
import com.vmops.model.ServiceInstance;
import com.vmops.model.Subscription;
import com.vmops.model.SubscriptionHandle;
import com.vmops.model.Tenant;
import com.vmops.model.User;
import com.vmops.persistence.SubscriptionDAO;
import com.vmops.persistence.SubscriptionHandleDAO;
import com.vmops.portal.config.SearchParams;

@Transactional
public class SubscriptionServiceImpl implements SubscriptionService {

    @Autowired
    private SubscriptionDAO subscriptionDAO;

    @Autowired
    private SubscriptionHandleDAO subscriptionHandleDAO;

    @Override
    @Transactional(readOnly = true)
    public Subscription locateSubscriptionById(Long id) {
        return subscriptionDAO.find(id);
    }

    @Override
    public Subscription updateSubscription(Subscription subscription) {
        return subscriptionDAO.merge(subscription);
    }

    @Override
    @Transactional(readOnly = true)
    public List<Subscription> findAllSubscriptionsByState(Tenant tenant, User user, ServiceInstance serviceInstance,
            ProductBundle productBundle, int page, int perPage, Subscription.State state) {
        SearchParams searchParams = null;
        if (page > 0 && perPage > 0) {
            searchParams = new SearchParams();
            searchParams.setPage(page);
            searchParams.setPerPage(perPage);
        }
        return subscriptionDAO.getSubscriptionsByState(tenant, user, serviceInstance, searchParams, productBundle,
                state, null);
    }

    @Override
    @Transactional(readOnly = true)
    public Subscription locateSubscriptionByResourceHandle(String resourceHandle, String serviceInstanceUuid,
            String resourceTypeName) {
        List<SubscriptionHandle> handles = subscriptionHandleDAO.findByResource(resourceHandle, serviceInstanceUuid,
                resourceTypeName);
        for (SubscriptionHandle handle : handles) {
            if (handle.getState() == SubscriptionHandle.State.ACTIVE) {
                return handle.getSubscription();
            }
        }
        for (SubscriptionHandle handle : handles) {
            if (handle == handle.getSubscription().getHandle()) {
                return handle.getSubscription();
            }
        }
        return null;
    }
}
