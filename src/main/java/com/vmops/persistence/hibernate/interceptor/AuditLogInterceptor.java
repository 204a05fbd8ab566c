package com.vmops.persistence.hibernate.interceptor;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.hibernate.EmptyInterceptor;
import org.hibernate.EntityMode;
import org.hibernate.Transaction;
import org.hibernate.type.Type;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.ApplicationEventPublisherAware;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;

import com.vmops.model.AuditLog;
import com.vmops.model.AuditLogEvent;
import com.vmops.model.EntityBase;
import com.vmops.model.Tenant;
import com.vmops.model.User;

/**
 * Watches the entities that the session writes. It stamps createdAt and updatedAt from the
 * real clock; an update always moves updatedAt forward.
 * <p>
 * It also audits tenants and users: each insert or change gives an {@link AuditLog}, and every
 * flush that wrote audited changes publishes them as one {@link AuditLogEvent}. Inserts are
 * written when the entity is saved (identity ids), so their logs wait for the next flush. The
 * interceptor keeps the logs of one session: the transaction manager takes a new instance (a
 * prototype bean) for every session it opens.
 */
public class AuditLogInterceptor extends EmptyInterceptor implements ApplicationEventPublisherAware {

    private static final long serialVersionUID = 1L;

    /** The audited actions. */
    public enum Action {
        Create, Update, Login
    }

    /**
     * Transient, so it is not kept when the interceptor is serialized.
     */
    private transient ApplicationEventPublisher publisher;

    /** Logs of inserts, waiting for the next flush. */
    private final List<AuditLog> savedLogs = new ArrayList<AuditLog>();

    /** Logs of the updates found by the flush under way. */
    private final List<AuditLog> flushLogs = new ArrayList<AuditLog>();

    @Override
    public void setApplicationEventPublisher(ApplicationEventPublisher publisher) {
        this.publisher = publisher;
    }

    @Override
    public boolean onSave(Object entity, Serializable id, Object[] state, String[] propertyNames, Type[] types) {
        Date now = new Date();
        boolean changed = false;
        for (int i = 0; i < propertyNames.length; i++) {
            // Only unset stamps are filled, so a value set by the caller is kept.
            if (("createdAt".equals(propertyNames[i]) || "updatedAt".equals(propertyNames[i])) && state[i] == null) {
                state[i] = now;
                changed = true;
            }
        }
        if (isAudited(entity)) {
            // The log is made now but is published at the next flush, together with the updates.
            savedLogs.add(log(entity, Action.Create, ""));
        }
        // Tells Hibernate whether the state array was changed.
        return changed;
    }

    @Override
    public boolean onFlushDirty(Object entity, Serializable id, Object[] currentState, Object[] previousState,
            String[] propertyNames, Type[] types) {
        if (isAudited(entity)) {
            // The log is made before updatedAt moves; changedProperties leaves updatedAt out
            // either way.
            flushLogs.add(log(entity, Action.Update, changedProperties(currentState, previousState, propertyNames, types)));
        }
        for (int i = 0; i < propertyNames.length; i++) {
            if ("updatedAt".equals(propertyNames[i])) {
                long now = System.currentTimeMillis();
                Date previous = previousState == null ? null : (Date) previousState[i];
                // The new stamp is strictly later than the old one, even if the clock lags or two
                // updates share a millisecond. For example, previous 1000 and now 1000 give 1001.
                currentState[i] = new Date(previous == null ? now : Math.max(now, previous.getTime() + 1));
                // The state was changed, so Hibernate must write the new stamp.
                return true;
            }
        }
        return false;
    }

    /**
     * A flush starts, or starts again after an automatic flush that turned out not to be needed:
     * the dirty check will find the updates anew.
     */
    @Override
    @SuppressWarnings("rawtypes")
    public void preFlush(Iterator entities) {
        flushLogs.clear();
    }

    @Override
    @SuppressWarnings("rawtypes")
    public void postFlush(Iterator entities) {
        // Both lists are emptied before publishing, so no log is published twice.
        List<AuditLog> logs = new ArrayList<AuditLog>(savedLogs);
        logs.addAll(flushLogs);
        savedLogs.clear();
        flushLogs.clear();
        // Nothing is published for a flush without audited changes, or when there is no publisher.
        if (!logs.isEmpty() && publisher != null) {
            publisher.publishEvent(new AuditLogEvent(this, logs));
        }
    }

    @Override
    public void afterTransactionCompletion(Transaction tx) {
        // Logs not yet flushed are dropped when the transaction ends, whether it committed or not.
        savedLogs.clear();
        flushLogs.clear();
    }

    private static boolean isAudited(Object entity) {
        return entity instanceof Tenant || entity instanceof User;
    }

    private static AuditLog log(Object entity, Action action, String details) {
        // This is only called for audited entities, so anything that is not a Tenant is a User.
        Tenant tenant = entity instanceof Tenant ? (Tenant) entity : ((User) entity).getTenant();
        String message = action + " " + entity.getClass().getSimpleName() + " " + ((EntityBase) entity).getUuid()
                + details;
        // The message is cut to the column length, so the end of the list of changed names is what
        // gets lost.
        if (message.length() > AuditLog.MESSAGE_LENGTH) {
            message = message.substring(0, AuditLog.MESSAGE_LENGTH);
        }
        return new AuditLog(new Date(), message, action.name(), currentUser(), tenant);
    }

    /** The names of the properties an update changes, e.g. ": name, memo". */
    private static String changedProperties(Object[] currentState, Object[] previousState, String[] propertyNames,
            Type[] types) {
        StringBuilder changed = new StringBuilder();
        for (int i = 0; i < propertyNames.length; i++) {
            // Collections and updatedAt are left out. With no previous state, nothing is listed.
            if (previousState != null && !types[i].isCollectionType() && !"updatedAt".equals(propertyNames[i])
                    && !types[i].isSame(currentState[i], previousState[i], EntityMode.POJO)) {
                changed.append(changed.length() == 0 ? ": " : ", ").append(propertyNames[i]);
            }
        }
        return changed.toString();
    }

    /** The signed-in user, or null. */
    private static User currentUser() {
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        // Any other principal, or none, gives a log without a user.
        if (authentication != null && authentication.getPrincipal() instanceof User) {
            return (User) authentication.getPrincipal();
        }
        return null;
    }
}
