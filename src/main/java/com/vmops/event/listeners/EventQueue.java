package com.vmops.event.listeners;

import java.util.ArrayList;
import java.util.List;

import org.springframework.context.ApplicationListener;
import org.springframework.jms.core.JmsTemplate;

import com.vmops.event.EventPayload;
import com.vmops.event.PortalEvent;

/**
 * The event client: holds the payloads of the portal events published in a thread until that
 * thread flushes them to the JMS destination, once its work is done, or clears them, when its
 * work is dropped.
 */
public class EventQueue implements ApplicationListener<PortalEvent> {

    /**
     * One list per thread, made on first use, so payloads published on one thread never go out in
     * another's flush.
     */
    private final ThreadLocal<List<EventPayload>> pending = new ThreadLocal<List<EventPayload>>() {
        @Override
        protected List<EventPayload> initialValue() {
            return new ArrayList<EventPayload>();
        }
    };

    private JmsTemplate jmsTemplate;

    /** The template that sends to the event destination, converting payloads to messages. */
    public void setJmsTemplate(JmsTemplate jmsTemplate) {
        this.jmsTemplate = jmsTemplate;
    }

    @Override
    public void onApplicationEvent(PortalEvent event) {
        // An event without a payload sends nothing.
        if (event.getPayload() != null) {
            pending.get().add(event.getPayload());
        }
    }

    /** Sends this thread's held payloads, in the order they were published. */
    public void flush() {
        List<EventPayload> payloads = pending.get();
        // Removed before sending, so a send that throws loses the rest rather than sending them
        // twice later, and the thread starts clean either way.
        pending.remove();
        for (EventPayload payload : payloads) {
            // Each payload goes as its own message to the template's default destination.
            jmsTemplate.convertAndSend(payload);
        }
    }

    /** Drops this thread's held payloads. */
    public void clear() {
        // Removing rather than emptying the list means the next event gets a fresh one.
        pending.remove();
    }
}
