package event;

import com.vmops.event.EventPayload;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;

import org.springframework.jms.support.converter.MessageConverter;

/**
 * Receives the event messages sent to the event destination, turns each back into its payload
 * and keeps it for the tests to inspect.
 */
public class MockListener implements MessageListener {

    /**
     * Concurrent because messages are added on the listener's thread while tests read the queue
     * from their own.
     */
    private final Queue<EventPayload> queue = new ConcurrentLinkedQueue<EventPayload>();

    private MessageConverter messageConverter;

    public void setMessageConverter(MessageConverter messageConverter) {
        this.messageConverter = messageConverter;
    }

    @Override
    public void onMessage(Message message) {
        try {
            // setMessageConverter must be called before the first message. If the converter
            // returns anything but an EventPayload, the cast throws ClassCastException, which is
            // not caught here.
            queue.add((EventPayload) messageConverter.fromMessage(message));
        } catch (JMSException e) {
            throw new IllegalStateException("Unreadable event message", e);
        }
    }

    /** The payloads received so far, safe to read while messages arrive. */
    public Queue<EventPayload> getQueue() {
        return queue;
    }
}
