package com.vmops.internal.service.impl;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.codehaus.jettison.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.annotation.Transactional;

import com.vmops.internal.service.ActorService;
import com.vmops.internal.service.SubscriptionService;
import com.vmops.model.ProductBundle;
import com.vmops.model.ServiceInstance;
import com.vmops.model.Subscription;
import com.vmops.model.Tenant;
import com.vmops.model.User;
import com.vmops.persistence.ServiceInstanceDao;
import com.vmops.persistence.ServiceResourceTypeDAO;
import com.vmops.persistence.SubscriptionDAO;
import com.vmops.portal.config.SearchParams;

@Transactional
public class SubscriptionServiceImpl implements SubscriptionService {

    @Autowired
    private SubscriptionDAO subscriptionDAO;

    @Autowired
    private ServiceInstanceDao serviceInstanceDao;

    @Autowired
    private ServiceResourceTypeDAO serviceResourceTypeDAO;

    @Autowired
    private ActorService actorService;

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
        if (provision || validate) {
            throw new UnsupportedOperationException(
                    "Validating and provisioning through the service come with the connector and jobs issues");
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
        return subscriptionDAO.save(subscription);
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
}
