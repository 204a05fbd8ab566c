package com.vmops.service;

import java.util.Date;
import java.util.List;
import java.util.Map;

import com.vmops.model.AccountType;
import com.vmops.model.Channel;
import com.vmops.model.CurrencyValue;
import com.vmops.model.Tenant;
import com.vmops.model.TenantChange;
import com.vmops.model.TenantHandle;
import com.vmops.model.User;

/**
 * Tenant accounts.
 */
public interface TenantService {

    /**
     * Opens an account: saves the tenant with its owner, gives it an account number and the
     * owner's rights. Returns the saved tenant.
     */
    Tenant createAccount(Tenant tenant, User owner, Channel channel, Map<String, String> customFields);

    /**
     * The tenant with this uuid.
     *
     * @throws com.vmops.service.exceptions.NoSuchTenantException when there is none
     */
    Tenant get(String uuid);

    /**
     * The tenant whose property ("id", "uuid", "accountId" or another) has the value, or null; with
     * initialize the tenant is loaded in full rather than as a proxy.
     */
    Tenant getTenantByParam(String param, Object value, boolean initialize);

    /** The handle of the tenant with this uuid in the service instance of this uuid, or null. */
    TenantHandle getTenantHandle(String tenantUuid, String serviceInstanceUuid);

    /**
     * Registers the tenant with the service instance of this uuid, with the account configuration
     * given, and then every user of the tenant when enableAllUsers is true.
     */
    void enableService(Tenant tenant, String serviceInstanceUuid, Map<String, String> accountConfig,
            boolean enableAllUsers);

    /** The tenant's latest state change, or null. Only a reader of the tenant may ask. */
    TenantChange getMostRecentTenantStateChange(Tenant tenant);

    /**
     * One page of the tenants (pages count from 1; a page or page size of 0 gives all), ordered by
     * the property sortBy (by id when null). Each filter that is not null narrows the list: name and
     * accountId match a case-insensitive part, country the address' country code, createdSince
     * the creation time, and the others their property.
     */
    List<Tenant> list(int page, int perPage, String name, String accountId, boolean ascending, String sortBy,
            Tenant.State state, AccountType accountType, Channel sourceChannel, User owner, CurrencyValue currency,
            String country, Date createdSince);

    /** Stores the changed tenant and returns it. */
    Tenant save(Tenant tenant);

    /**
     * Moves the tenant to the state for the cause, recording the change as a TenantChange and
     * telling the listeners: a TenantLock when the tenant is locked, a TenantSuspension when it is
     * suspended. A tenant already in the state is left alone.
     */
    void changeState(Tenant tenant, Tenant.State state, TenantChange.StateChangeCause cause);
}
