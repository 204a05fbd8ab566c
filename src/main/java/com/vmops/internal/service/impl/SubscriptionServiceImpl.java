package com.vmops.internal.service.impl;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.codehaus.jettison.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.annotation.Transactional;

import com.citrix.cpbm.platform.admin.service.ConnectorManagementService;
import com.citrix.cpbm.platform.spi.BaseConnector;
import com.citrix.cpbm.platform.spi.CloudConnector;
import com.citrix.cpbm.platform.spi.SubscriptionLifecycleHandler;
import com.vmops.internal.service.ActorService;
import com.vmops.internal.service.SubscriptionService;
import com.vmops.model.ProductBundle;
import com.vmops.model.ServiceInstance;
import com.vmops.model.Subscription;
import com.vmops.model.SubscriptionHandle;
import com.vmops.model.Tenant;
import com.vmops.model.User;
import com.vmops.persistence.ServiceInstanceDao;
import com.vmops.persistence.ServiceResourceTypeDAO;
import com.vmops.persistence.SubscriptionDAO;
import com.vmops.persistence.SubscriptionHandleDAO;
import com.vmops.portal.config.SearchParams;
import com.vmops.service.exceptions.CloudServiceException;
import com.vmops.usage.model.BillingPeriodDates;

@Transactional
public class SubscriptionServiceImpl implements SubscriptionService {

    @Autowired
    private SubscriptionDAO subscriptionDAO;

    @Autowired
    private SubscriptionHandleDAO subscriptionHandleDAO;

    @Autowired
    private ServiceInstanceDao serviceInstanceDao;

    @Autowired
    private ServiceResourceTypeDAO serviceResourceTypeDAO;

    @Autowired
    private ActorService actorService;

    @Autowired
    private ConnectorManagementService connectorManagementService;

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
    public Subscription createSubscription(User user, ProductBundle productBundle, String serviceInstanceUuid,
            String resourceTypeName, boolean provision, boolean validate, com.citrix.cpbm.access.Subscription terms,
            Map<String, ?> configuration) {
        if (provision) {
            throw new UnsupportedOperationException("Provisioning through the service comes with the jobs issues");
        }
        ServiceInstance serviceInstance = (ServiceInstance) serviceInstanceDao.findDistinctByCriteria(Collections
                .<String, Object> singletonMap("uuid", serviceInstanceUuid));
        if (serviceInstance == null) {
            throw new IllegalArgumentException("There is no service instance " + serviceInstanceUuid);
        }
        User actor = actorService.getActor();
        User creator = actor == null ? user : actor;
        Subscription subscription = terms == null ? new Subscription(productBundle, 1, 1, false, user.getTenant(),
                null, creator) : new Subscription(productBundle, terms.getQuantity(), terms.getTerm(),
                terms.isAutoRenew(), user.getTenant(), null, creator);
        subscription.setUser(user);
        subscription.setServiceInstance(serviceInstance);
        if (resourceTypeName != null) {
            subscription.setResourceType(serviceResourceTypeDAO.findByName(serviceInstance.getService(),
                    resourceTypeName));
        }
        if (configuration != null && !configuration.isEmpty()) {
            subscription.setConfigurationData(new JSONObject(configuration).toString());
        }
        subscription.setState(Subscription.State.NEW);
        subscription.setUpdatedBy(creator);
        if (validate && !subscriptionLifecycleHandler(serviceInstanceUuid).validate(subscription)) {
            throw new CloudServiceException("Service instance " + serviceInstanceUuid
                    + " does not accept the subscription");
        }
        return subscriptionDAO.save(subscription);
    }

    @Override
    public SubscriptionLifecycleHandler subscriptionLifecycleHandler(String serviceInstanceUuid) {
        BaseConnector connector = connectorManagementService.getServiceInstance(serviceInstanceUuid);
        if (!(connector instanceof CloudConnector)) {
            throw new CloudServiceException("No cloud connector for service instance " + serviceInstanceUuid);
        }
        return ((CloudConnector) connector).getSubscriptionLifeCycleHandler();
    }

    @Override
    @Transactional(readOnly = true)
    public Subscription get(String uuid) {
        return subscriptionDAO.findByParam(uuid);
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

    @Override
    @Transactional(readOnly = true)
    public List<Subscription> getSubscriptionsDueForRenewal(Tenant tenant, BillingPeriodDates billingPeriod,
            int page, int perPage) {
        SearchParams searchParams = new SearchParams();
        searchParams.setPage(page);
        searchParams.setPerPage(perPage);
        return subscriptionDAO.getSubscriptionsDueForRenewal(tenant, billingPeriod, searchParams);
    }
}
