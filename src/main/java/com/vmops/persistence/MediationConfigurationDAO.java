package com.vmops.persistence;

import java.util.List;

import com.vmops.model.MediationConfiguration;
import com.vmops.model.Tenant;

/**
 * Settings are per tenant or global; a null tenant asks only for the global ones.
 */
public interface MediationConfigurationDAO extends GenericDAO<MediationConfiguration> {

    /** Every setting, by id. */
    List<MediationConfiguration> findAllById();

    /** The first setting of the name (by id) that the tenant has, or a global one for null; null if none. */
    MediationConfiguration findSetting(String propertyName, Tenant tenant);
}
