package com.vmops.internal.service;

import java.util.Calendar;
import java.util.List;
import java.util.Map;

import com.vmops.model.MediationConfiguration;
import com.vmops.model.MediationConfiguration.MediationProperty;
import com.vmops.model.Tenant;
import com.vmops.model.User;
import com.vmops.usage.model.TenantDailyUsage;
import com.vmops.usage.model.TenantUsage;
import com.vmops.usage.model.UserUsage;

/**
 * The usage of tenants and users, and the settings of usage mediation. A billing date selects
 * the records whose billing period contains it. The paged forms count pages from 1.
 */
public interface UsageService {

    /** The tenant usage record with this id, or null. */
    TenantUsage getTenantUsageById(Long id);

    /**
     * The tenant's usage records whose billing period contains the date.
     */
    List<TenantUsage> getTenantUsagesForBilling(Tenant tenant, Calendar billingDate);

    /**
     * One page of the tenant's usage records for the billing date.
     */
    List<TenantUsage> getTenantUsagesForBilling(Tenant tenant, Calendar billingDate, Integer page, Integer perPage);

    /** The tenant's usage records not rated yet. */
    List<TenantUsage> getUnratedUsages(Tenant tenant);

    /**
     * One page of the tenant's records not rated yet.
     */
    List<TenantUsage> getUnratedUsages(Tenant tenant, Integer page, Integer perPage);

    /** The user's usage records not rated yet. */
    List<UserUsage> getUnratedUsages(User user);

    /**
     * One page of the user's records not rated yet.
     */
    List<UserUsage> getUnratedUsages(User user, Integer page, Integer perPage);

    /**
     * The tenant's daily usage records whose billing period contains the date.
     */
    List<TenantDailyUsage> getTenantDailyUsagesForBilling(Tenant tenant, Calendar billingDate);

    /**
     * One page of the tenant's daily records for the billing date.
     */
    List<TenantDailyUsage> getTenantDailyUsagesForBilling(Tenant tenant, Calendar billingDate, Integer page,
            Integer perPage);

    /** Every usage record of the tenant. */
    List<TenantUsage> getTenantUsages(Tenant tenant);

    /**
     * One page of every usage record of the tenant.
     */
    List<TenantUsage> getTenantUsages(Tenant tenant, Integer page, Integer perPage);

    /**
     * The user's usage records whose billing period contains the date.
     */
    List<UserUsage> getUserUsagesForBilling(User user, Calendar billingDate);

    /**
     * One page of the user's usage records for the billing date.
     */
    List<UserUsage> getUserUsagesForBilling(User user, Calendar billingDate, Integer page, Integer perPage);

    /** Every mediation setting, by id. */
    List<MediationConfiguration> getAllMediationConfigurations();

    /** Every mediation setting, by the name of its set. */
    Map<String, List<MediationConfiguration>> getAllMediationConfigurationsByConfigSets();

    /** The value of the property in the given settings, or null when they do not set it. */
    String getPropertyValueForConfigSet(List<MediationConfiguration> configSet, MediationProperty property);

    /** The global setting of the property, or null. */
    MediationConfiguration getGlobalMediationPropertyByName(MediationProperty property);

    /** The value the tenant itself sets for the property, or null; global settings are not consulted. */
    String getValueOfMediationPropertyForTenant(Tenant tenant, MediationProperty property);

    /**
     * Sets the usage and spend to date back to zero on the tenant's usage records, and on those
     * of its users, whose billing period contains the date.
     */
    void resetUsage(Tenant tenant, Calendar billingDate);
}
