package common;

import com.vmops.event.PortalEvent;

import java.util.ArrayList;
import java.util.List;

import org.springframework.context.ApplicationListener;

/**
 * Collects the portal events the application publishes, in order, so tests can inspect them.
 */
public class MockApplicationListener implements ApplicationListener<PortalEvent> {

    private final List<PortalEvent> events = new ArrayList<PortalEvent>();

    /**
     * Synchronized with getEvents and clear, so events published on other threads are not lost or
     * seen half-added.
     */
    @Override
    public synchronized void onApplicationEvent(PortalEvent event) {
        events.add(event);
    }

    /**
     * Returns a copy, so later events or a clear() leave a list already handed out unchanged.
     */
    public synchronized List<PortalEvent> getEvents() {
        return new ArrayList<PortalEvent>(events);
    }

    public synchronized void clear() {
        events.clear();
    }

    /**
     * Events arrive as they are published, so there is nothing held back to deliver.
     */
    public void flush() {
    }
}
