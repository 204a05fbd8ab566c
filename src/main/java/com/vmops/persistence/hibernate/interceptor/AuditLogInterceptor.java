package com.vmops.persistence.hibernate.interceptor;

import java.io.Serializable;
import java.util.Date;

import org.hibernate.EmptyInterceptor;
import org.hibernate.type.Type;

/**
 * Watches the entities that the session writes. It stamps createdAt and updatedAt from the
 * real clock; an update always moves updatedAt forward.
 */
public class AuditLogInterceptor extends EmptyInterceptor {

    private static final long serialVersionUID = 1L;

    @Override
    public boolean onSave(Object entity, Serializable id, Object[] state, String[] propertyNames, Type[] types) {
        Date now = new Date();
        boolean changed = false;
        for (int i = 0; i < propertyNames.length; i++) {
            if (("createdAt".equals(propertyNames[i]) || "updatedAt".equals(propertyNames[i])) && state[i] == null) {
                state[i] = now;
                changed = true;
            }
        }
        return changed;
    }

    @Override
    public boolean onFlushDirty(Object entity, Serializable id, Object[] currentState, Object[] previousState,
            String[] propertyNames, Type[] types) {
        for (int i = 0; i < propertyNames.length; i++) {
            if ("updatedAt".equals(propertyNames[i])) {
                long now = System.currentTimeMillis();
                Date previous = previousState == null ? null : (Date) previousState[i];
                currentState[i] = new Date(previous == null ? now : Math.max(now, previous.getTime() + 1));
                return true;
            }
        }
        return false;
    }
}
