package com.vmops.internal.service.impl;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.annotation.Transactional;

import com.vmops.internal.service.NotificationService;
import com.vmops.model.AccountHolder;
import com.vmops.model.SpendAlertSubscription;
import com.vmops.model.Tenant;
import com.vmops.model.User;
import com.vmops.persistence.SpendAlertSubscriptionDAO;

@Transactional
public class NotificationServiceImpl implements NotificationService {

    @Autowired
    private SpendAlertSubscriptionDAO spendAlertSubscriptionDAO;

    @Override
    public SpendAlertSubscription saveSubscription(SpendAlertSubscription subscription) {
        return spendAlertSubscriptionDAO.save(subscription);
    }

    @Override
    public List<SpendAlertSubscription> getAllSubscriptions(Tenant tenant) {
        return getAllSubscriptions(tenant, 0, 0);
    }

    @Override
    @Transactional(readOnly = true)
    public List<SpendAlertSubscription> getAllSubscriptions(Tenant tenant, int page, int perPage) {
        return spendAlertSubscriptionDAO.findSubscriptions(Collections.<String, Object> singletonMap("tenant", tenant),
                page, perPage);
    }

    @Override
    public List<SpendAlertSubscription> getSubscriptionsOnAccountHolder(AccountHolder accountHolder) {
        return getSubscriptionsOnAccountHolder(accountHolder, 0, 0);
    }

    @Override
    @Transactional(readOnly = true)
    public List<SpendAlertSubscription> getSubscriptionsOnAccountHolder(AccountHolder accountHolder, int page,
            int perPage) {
        Map<String, Object> conditions = new HashMap<String, Object>();
        if (accountHolder instanceof User) {
            conditions.put("holderUser", accountHolder);
        } else {
            conditions.put("tenant", accountHolder);
            conditions.put("holderUser", null);
        }
        return spendAlertSubscriptionDAO.findSubscriptions(conditions, page, perPage);
    }

    @Override
    public List<SpendAlertSubscription> getUserSubscriptions(User user) {
        return getUserSubscriptions(user, 0, 0);
    }

    @Override
    @Transactional(readOnly = true)
    public List<SpendAlertSubscription> getUserSubscriptions(User user, int page, int perPage) {
        return spendAlertSubscriptionDAO.findSubscriptions(Collections.<String, Object> singletonMap("user", user),
                page, perPage);
    }
}
