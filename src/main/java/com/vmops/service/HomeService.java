package com.vmops.service;

import java.util.Date;
import java.util.HashMap;
import java.util.List;

import com.vmops.model.HomeObject;
import com.vmops.model.Tenant;
import com.vmops.model.User;

/**
 * The home page (dashboard) of a user.
 */
public interface HomeService {

    /**
     * The user's home page in the tenant as of the date. A tenant administrator sees every
     * subscription of the tenant, another user only his own.
     */
    HomeObject getHomeObject(Tenant tenant, User user, Date date);

    /**
     * The items of the user's home page as of now, one map each with its "name" and its "count":
     * the instances, the running and the stopped ones, and for a tenant administrator also the
     * tenant's users.
     */
    List<HashMap<String, String>> getUserHomeObjectList(Tenant tenant, User user);
}
