/*
 * Creates, looks up, lists and changes the state of tenant accounts, keeping the owner user,
 * privileges, connector registrations and state-change history in step. createAccount saves the
 * owner first, then fills the tenant's unset fields from the signed-in user, the account number
 * service and the account type, saves the tenant and grants privileges to both. Lookups and
 * listing turn their arguments into criteria maps for the tenant DAO, while getTenantHandle
 * queries the session directly. changeState records each real transition as a TenantChange and
 * publishes a portal event only for LOCKED and SUSPENDED, through the publisher Spring injects via
 * setApplicationEventPublisher.
 */
package com.vmops.service.impl;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.hibernate.FlushMode;
import org.hibernate.Hibernate;
import org.hibernate.SessionFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.ApplicationEventPublisherAware;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.transaction.annotation.Transactional;

import com.vmops.event.EventPayload;
import com.vmops.event.PortalEvent;
import com.vmops.event.TenantLock;
import com.vmops.event.TenantSuspension;
import com.vmops.internal.service.AccountNumberService;
import com.vmops.internal.service.ActorService;
import com.vmops.internal.service.ConnectorRegisterService;
import com.vmops.internal.service.PrivilegeService;
import com.vmops.model.AccountType;
import com.vmops.model.Channel;
import com.vmops.model.CurrencyValue;
import com.vmops.model.Tenant;
import com.vmops.model.TenantChange;
import com.vmops.model.TenantHandle;
import com.vmops.model.User;
import com.vmops.persistence.TenantChangeDAO;
import com.vmops.persistence.TenantDAO;
import com.vmops.persistence.UserDAO;
import com.vmops.service.TenantService;
import com.vmops.service.exceptions.NoSuchTenantException;

/**
 * The class-level annotation runs every public method in a transaction; the lookup methods narrow
 * it with readOnly = true.
 */
@Transactional
public class TenantServiceImpl implements TenantService, ApplicationEventPublisherAware {

    private static final String EVENT_SOURCE = "TenantService";

    @Autowired
    private TenantDAO tenantDAO;

    @Autowired
    private UserDAO userDAO;

    @Autowired
    private AccountNumberService accountNumberService;

    @Autowired
    private PrivilegeService privilegeService;

    @Autowired
    private SessionFactory sessionFactory;

    @Autowired
    private TenantChangeDAO tenantChangeDAO;

    @Autowired
    private ConnectorRegisterService connectorRegisterService;

    @Autowired
    private ActorService actorService;

    /**
     * Set by Spring through setApplicationEventPublisher; changeState needs it for every LOCKED or
     * SUSPENDED transition.
     */
    private ApplicationEventPublisher publisher;

    @Override
    public void setApplicationEventPublisher(ApplicationEventPublisher publisher) {
        this.publisher = publisher;
    }

    @Override
    public Tenant createAccount(Tenant tenant, User owner, Channel channel, Map<String, String> customFields) {
        // Resolved once, before any save, so the owner and the tenant get the same creator when
        // theirs is unset.
        User creator = currentUser();
        if (owner.getCreatedBy() == null) {
            owner.setCreatedBy(creator);
        }
        // The owner and then the tenant are flushed as each is saved, so that each creation publishes
        // its own audit event. The owner's link to the tenant is left to the caller's next flush.
        userDAO.save(owner);
        userDAO.flush();
        tenant.setOwner(owner);
        if (tenant.getCreatedBy() == null) {
            tenant.setCreatedBy(creator);
        }
        // An account id supplied by the caller is kept; only a null one draws the next number from
        // the account number service.
        if (tenant.getAccountId() == null) {
            tenant.setAccountId(accountNumberService.next());
        }
        // A null limit defaults to the account type's limit, so the tenant must have an account
        // type here or this throws NullPointerException.
        if (tenant.getMaxUsers() == null) {
            tenant.setMaxUsers(tenant.getAccountType().getMaxUsers());
        }
        // A null channel leaves any source channel already set on the tenant.
        if (channel != null) {
            tenant.setSourceChannel(channel);
        }
        // Any state the caller set is overwritten: new accounts start as NEW.
        tenant.setState(Tenant.State.NEW);
        tenantDAO.save(tenant);
        tenantDAO.flush();
        // Done after the tenant is saved and flushed; the in-memory users collection holds the
        // owner at once, so code later in the same session sees it.
        owner.setTenant(tenant);
        tenant.getUsers().add(owner);
        // Privileges are set up only after both objects are saved, the tenant's before the
        // owner's.
        privilegeService.newTenant(tenant);
        privilegeService.newUser(owner);
        return tenant;
    }

    @Override
    @Transactional(readOnly = true)
    public Tenant get(String uuid) {
        // Looks up by the uuid property alone; an unknown uuid is an error here, whereas
        // getTenantByParam returns null.
        Tenant tenant = (Tenant) tenantDAO.findDistinctByCriteria(Collections.<String, Object> singletonMap("uuid",
                uuid));
        if (tenant == null) {
            throw new NoSuchTenantException("No tenant has uuid " + uuid);
        }
        return tenant;
    }

    @Override
    @Transactional(readOnly = true)
    public Tenant getTenantByParam(String param, Object value, boolean initialize) {
        Tenant tenant;
        // "id" goes to the DAO's find with the value's string form; any other name is used as a
        // criteria property with the value as given. A null value throws NullPointerException on
        // the id path.
        if ("id".equals(param)) {
            tenant = tenantDAO.find(value.toString());
        } else {
            tenant = (Tenant) tenantDAO.findDistinctByCriteria(Collections.<String, Object> singletonMap(param, value));
        }
        // Forces a lazy proxy to load, so the tenant can still be read after the read-only
        // transaction ends.
        if (initialize) {
            Hibernate.initialize(tenant);
        }
        return tenant;
    }

    /**
     * Reads the stored handles: one added but not yet written is not seen.
     */
    @Override
    @Transactional(readOnly = true)
    public TenantHandle getTenantHandle(String tenantUuid, String serviceInstanceUuid) {
        // Sorted by id descending with one row at most, so when several handles exist for the
        // pair, the one with the highest id is returned. FlushMode.MANUAL stops the query from
        // flushing the session before it runs.
        List<?> handles = sessionFactory.getCurrentSession()
                .createQuery("from TenantHandle where tenant.uuid = ? and serviceInstanceUuid = ? order by id desc")
                .setParameter(0, tenantUuid).setParameter(1, serviceInstanceUuid).setFlushMode(FlushMode.MANUAL)
                .setMaxResults(1).list();
        return handles.isEmpty() ? null : (TenantHandle) handles.get(0);
    }

    @Override
    public void enableService(Tenant tenant, String serviceInstanceUuid, Map<String, String> accountConfig,
            boolean enableAllUsers) {
        // The tenant is registered with the service instance first, together with its account
        // configuration; its users follow only when asked.
        connectorRegisterService.enableService(tenant, serviceInstanceUuid, accountConfig);
        if (enableAllUsers) {
            // Users come from the tenant loaded by id, not from the passed object's collection, so
            // a detached or partly filled tenant still yields the stored users.
            for (User user : tenantDAO.find(tenant.getId()).getUsers()) {
                connectorRegisterService.enableService(user, serviceInstanceUuid);
            }
        }
    }

    @Override
    @Transactional(readOnly = true)
    @PreAuthorize("hasPermission(#tenant, 'READ')")
    public TenantChange getMostRecentTenantStateChange(Tenant tenant) {
        // The READ check on the argument runs before the DAO is called.
        return tenantChangeDAO.findMostRecent(tenant);
    }

    @Override
    @Transactional(readOnly = true)
    public List<Tenant> list(int page, int perPage, String name, String accountId, boolean ascending, String sortBy,
            Tenant.State state, AccountType accountType, Channel sourceChannel, User owner, CurrencyValue currency,
            String country, Date createdSince) {
        // Only non-null filters become conditions, so all nulls lists every tenant. Name and
        // account id match case-insensitive substrings: name "abc" becomes name_ilike "%abc%".
        Map<String, Object> conditions = new HashMap<String, Object>();
        if (name != null) {
            conditions.put("name_ilike", "%" + name + "%");
        }
        if (accountId != null) {
            conditions.put("accountId_ilike", "%" + accountId + "%");
        }
        // Property names and values alternate: even indexes hold names, odd ones values, read two
        // at a time below. A new filter needs both entries so that the length stays even.
        Object[] namesAndValues = { "state", state, "accountType", accountType, "sourceChannel", sourceChannel,
                "owner", owner, "currency", currency, "address.country", country };
        for (int i = 0; i < namesAndValues.length; i += 2) {
            if (namesAndValues[i + 1] != null) {
                conditions.put((String) namesAndValues[i], namesAndValues[i + 1]);
            }
        }
        // Sorting defaults to id; createdSince goes to the DAO as its own argument rather than as
        // a condition.
        return tenantDAO.list(conditions, createdSince, sortBy == null ? "id" : sortBy, ascending, page, perPage);
    }

    /** The signed-in user, or the root user when nobody is signed in. */
    private User currentUser() {
        // The principal's id is looked up again, so the user returned comes from the DAO rather
        // than being the security context's object.
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        if (authentication != null && authentication.getPrincipal() instanceof User) {
            return userDAO.find(((User) authentication.getPrincipal()).getId());
        }
        return userDAO.find(1L);
    }

    @Override
    public Tenant save(Tenant tenant) {
        // Unlike changeState, this writes no TenantChange and publishes no event.
        return tenantDAO.save(tenant);
    }

    @Override
    public void changeState(Tenant tenant, Tenant.State state, TenantChange.StateChangeCause cause) {
        // Setting the state the tenant already has does nothing: nothing is saved, recorded or
        // published.
        Tenant.State previous = tenant.getState();
        if (previous == state) {
            return;
        }
        tenant.setState(state);
        tenantDAO.save(tenant);
        // Every real transition is logged with its previous state and cause: NEW to LOCKED gives
        // one TenantChange and one TenantLock event.
        tenantChangeDAO.save(new TenantChange(tenant, previous, state, cause));
        // Any other target state gets a history row but no event.
        EventPayload payload = null;
        if (state == Tenant.State.LOCKED) {
            payload = new TenantLock(tenant.getAccountId(), cause);
        } else if (state == Tenant.State.SUSPENDED) {
            payload = new TenantSuspension(tenant.getAccountId(), cause);
        }
        if (payload != null) {
            publisher.publishEvent(new PortalEvent(EVENT_SOURCE, actorService.getActor(), payload));
        }
    }
}
