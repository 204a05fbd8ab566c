/*
 * Records audit log events delivered by Spring and lets tests read or reset them; every method
 * locks on the listener, so a delivery and a read never interleave.
 */
package common;

import com.vmops.model.AuditLogEvent;

import java.util.ArrayList;
import java.util.List;

import org.springframework.context.ApplicationListener;

/**
 * Collects the audit log events the application publishes, in order.
 */
public class MockAuditLogEventListener implements ApplicationListener<AuditLogEvent> {

    private final List<AuditLogEvent> events = new ArrayList<AuditLogEvent>();

    @Override
    public synchronized void onApplicationEvent(AuditLogEvent event) {
        events.add(event);
    }

    public synchronized List<AuditLogEvent> getEvents() {
        // A copy, so callers can iterate it while further events arrive.
        return new ArrayList<AuditLogEvent>(events);
    }

    public synchronized void clear() {
        events.clear();
    }
}
