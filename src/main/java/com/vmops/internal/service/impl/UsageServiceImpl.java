/*
 * Reads the usage records of tenants and their users for billing and rating, reads mediation
 * configuration, and resets a billing period's usage. Each usage query calls a DAO's findUsages
 * with the owner's id, an optional billing date, an optional rated filter and optional paging.
 * Each overload without paging forwards nulls to its paged twin. Mediation settings come from one
 * DAO and are returned flat, grouped by config set, or looked up by property name, either globally
 * or for a tenant. Only resetUsage changes data.
 */
package com.vmops.internal.service.impl;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.annotation.Transactional;

import com.vmops.internal.service.UsageService;
import com.vmops.model.MediationConfiguration;
import com.vmops.model.MediationConfiguration.MediationProperty;
import com.vmops.model.Tenant;
import com.vmops.model.User;
import com.vmops.persistence.MediationConfigurationDAO;
import com.vmops.usage.model.PeriodUsageRecord;
import com.vmops.usage.model.TenantDailyUsage;
import com.vmops.usage.model.TenantUsage;
import com.vmops.usage.model.UserUsage;
import com.vmops.usage.persistence.TenantDailyUsageDAO;
import com.vmops.usage.persistence.TenantUsageDAO;
import com.vmops.usage.persistence.UserUsageDAO;

/**
 * Every method runs in a read-only transaction unless it declares its own; resetUsage does,
 * because it changes the records it loads.
 */
@Transactional(readOnly = true)
public class UsageServiceImpl implements UsageService {

    /** The rated value of records not rated yet. */
    private static final Integer UNRATED = Integer.valueOf(0);

    @Autowired
    private TenantUsageDAO tenantUsageDAO;

    @Autowired
    private UserUsageDAO userUsageDAO;

    @Autowired
    private TenantDailyUsageDAO tenantDailyUsageDAO;

    @Autowired
    private MediationConfigurationDAO mediationConfigurationDAO;

    @Override
    public TenantUsage getTenantUsageById(Long id) {
        return tenantUsageDAO.find(id);
    }

    @Override
    public List<TenantUsage> getTenantUsagesForBilling(Tenant tenant, Calendar billingDate) {
        return getTenantUsagesForBilling(tenant, billingDate, null, null);
    }

    @Override
    public List<TenantUsage> getTenantUsagesForBilling(Tenant tenant, Calendar billingDate, Integer page,
            Integer perPage) {
        // The Calendar is turned into a Date for the DAO, and null is passed as the rated filter
        // where the unrated queries pass UNRATED. A null tenant or billingDate throws
        // NullPointerException here.
        return tenantUsageDAO.findUsages(tenant.getId(), billingDate.getTime(), null, page, perPage);
    }

    @Override
    public List<TenantUsage> getUnratedUsages(Tenant tenant) {
        return getUnratedUsages(tenant, null, null);
    }

    @Override
    public List<TenantUsage> getUnratedUsages(Tenant tenant, Integer page, Integer perPage) {
        // Passes no billing date and UNRATED as the rated filter; the user overload below does the
        // same through userUsageDAO.
        return tenantUsageDAO.findUsages(tenant.getId(), null, UNRATED, page, perPage);
    }

    @Override
    public List<UserUsage> getUnratedUsages(User user) {
        return getUnratedUsages(user, null, null);
    }

    @Override
    public List<UserUsage> getUnratedUsages(User user, Integer page, Integer perPage) {
        return userUsageDAO.findUsages(user.getId(), null, UNRATED, page, perPage);
    }

    @Override
    public List<TenantDailyUsage> getTenantDailyUsagesForBilling(Tenant tenant, Calendar billingDate) {
        return getTenantDailyUsagesForBilling(tenant, billingDate, null, null);
    }

    @Override
    public List<TenantDailyUsage> getTenantDailyUsagesForBilling(Tenant tenant, Calendar billingDate, Integer page,
            Integer perPage) {
        return tenantDailyUsageDAO.findUsages(tenant.getId(), billingDate.getTime(), null, page, perPage);
    }

    @Override
    public List<TenantUsage> getTenantUsages(Tenant tenant) {
        return getTenantUsages(tenant, null, null);
    }

    @Override
    public List<TenantUsage> getTenantUsages(Tenant tenant, Integer page, Integer perPage) {
        // The billing date and the rated filter are both null here, which is the only difference
        // from getTenantUsagesForBilling and getUnratedUsages.
        return tenantUsageDAO.findUsages(tenant.getId(), null, null, page, perPage);
    }

    @Override
    public List<UserUsage> getUserUsagesForBilling(User user, Calendar billingDate) {
        return getUserUsagesForBilling(user, billingDate, null, null);
    }

    @Override
    public List<UserUsage> getUserUsagesForBilling(User user, Calendar billingDate, Integer page, Integer perPage) {
        return userUsageDAO.findUsages(user.getId(), billingDate.getTime(), null, page, perPage);
    }

    @Override
    public List<MediationConfiguration> getAllMediationConfigurations() {
        return mediationConfigurationDAO.findAllById();
    }

    @Override
    public Map<String, List<MediationConfiguration>> getAllMediationConfigurationsByConfigSets() {
        // A LinkedHashMap keeps the config sets in the order each first appears in findAllById,
        // and each list keeps the DAO's order. For rows A(s1), B(s2), C(s1) the result is {s1=[A,
        // C], s2=[B]}. Rows with a null config set are grouped under a null key.
        Map<String, List<MediationConfiguration>> bySet = new LinkedHashMap<String, List<MediationConfiguration>>();
        for (MediationConfiguration configuration : mediationConfigurationDAO.findAllById()) {
            List<MediationConfiguration> set = bySet.get(configuration.getConfigSet());
            if (set == null) {
                set = new ArrayList<MediationConfiguration>();
                bySet.put(configuration.getConfigSet(), set);
            }
            set.add(configuration);
        }
        return bySet;
    }

    @Override
    public String getPropertyValueForConfigSet(List<MediationConfiguration> configSet, MediationProperty property) {
        // The first configuration whose property name matches wins. Null comes back both when none
        // matches and when the match's value is null, so callers cannot tell those cases apart.
        for (MediationConfiguration configuration : configSet) {
            if (property.getName().equals(configuration.getPropertyName())) {
                return configuration.getPropertyValue();
            }
        }
        return null;
    }

    @Override
    public MediationConfiguration getGlobalMediationPropertyByName(MediationProperty property) {
        // Passing a null tenant asks findSetting for the global setting. The tenant method below
        // passes the tenant instead and unwraps the value, giving null when no setting is found.
        return mediationConfigurationDAO.findSetting(property.getName(), null);
    }

    @Override
    public String getValueOfMediationPropertyForTenant(Tenant tenant, MediationProperty property) {
        MediationConfiguration configuration = mediationConfigurationDAO.findSetting(property.getName(), tenant);
        return configuration == null ? null : configuration.getPropertyValue();
    }

    @Override
    @Transactional
    public void resetUsage(Tenant tenant, Calendar billingDate) {
        // The tenant's own records for the billing date are collected first, then each user's
        // records; a tenant with no users resets only its own records. Every collected record is
        // then reset inside this writable transaction.
        List<PeriodUsageRecord> records = new ArrayList<PeriodUsageRecord>();
        records.addAll(tenantUsageDAO.findUsages(tenant.getId(), billingDate.getTime(), null, null, null));
        for (User user : tenant.getUsers()) {
            records.addAll(userUsageDAO.findUsages(user.getId(), billingDate.getTime(), null, null, null));
        }
        for (PeriodUsageRecord record : records) {
            record.resetUsage();
        }
    }
}
