/*
 * Builds the figures for a user's home page. getHomeObject fills a HomeObject from subscriptions:
 * a user with the account-admin authority gets all of the tenant's, anyone else only their own.
 * getUserHomeObjectList turns it into name/count maps for instances, running and stopped ones. It
 * adds the tenant's user count for admins only.
 */
package com.vmops.service.impl;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.annotation.Transactional;

import com.vmops.model.HomeObject;
import com.vmops.model.Subscription;
import com.vmops.model.Tenant;
import com.vmops.model.User;
import com.vmops.persistence.SubscriptionDAO;
import com.vmops.service.DateTimeService;
import com.vmops.service.HomeService;
import com.vmops.service.UserService;

@Transactional(readOnly = true)
public class HomeServiceImpl implements HomeService {

    /** The authority that shows a user the whole tenant rather than his own subscriptions. */
    private static final String TENANT_ADMIN_AUTHORITY = "ROLE_ACCOUNT_ADMIN";

    @Autowired
    private SubscriptionDAO subscriptionDAO;

    @Autowired
    private UserService userService;

    @Autowired
    private DateTimeService dateTimeService;

    /** A user not yet stored holds no subscriptions of his own. */
    @Override
    public HomeObject getHomeObject(Tenant tenant, User user, Date date) {
        HomeObject home = new HomeObject(date);
        // The authority is checked once here and decides both the guard and the user filter below.
        boolean tenantWide = userService.hasAuthority(user, TENANT_ADMIN_AUTHORITY);
        if (tenantWide || user.getId() != null) {
            // A null user asks for the whole tenant's subscriptions.
            for (Subscription subscription : subscriptionDAO.getSubscriptionsByState(tenant, tenantWide ? null : user,
                    null, null, null, null, null)) {
                home.add(subscription);
            }
        }
        return home;
    }

    @Override
    public List<HashMap<String, String>> getUserHomeObjectList(Tenant tenant, User user) {
        // The date comes from DateTimeService, so the home object is built as of the business
        // clock.
        HomeObject home = getHomeObject(tenant, user, dateTimeService.getCurrentDate());
        List<HashMap<String, String>> items = new ArrayList<HashMap<String, String>>();
        items.add(item("instances", home.getInstances().size()));
        items.add(item("runningInstances", home.getRunningInstances().size()));
        items.add(item("stoppedInstances", home.getStoppedInstances().size()));
        // The authority is checked again here, so only admins see the user count.
        if (userService.hasAuthority(user, TENANT_ADMIN_AUTHORITY)) {
            // This counts every user of the tenant.
            items.add(item("users", tenant.getUsers().size()));
        }
        return items;
    }

    private static HashMap<String, String> item(String name, int count) {
        HashMap<String, String> item = new HashMap<String, String>();
        item.put("name", name);
        // The count is stored as a string, because the map holds strings only.
        item.put("count", String.valueOf(count));
        return item;
    }
}
