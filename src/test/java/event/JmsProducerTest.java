/*
 * Checks that portal events published through the Spring application context reach the mock
 * listener only after the event client queue is flushed, and not when it is cleared. Each test
 * publishes three payloads, asserts the listener has none yet, acts on the queue, then waits two
 * seconds before asserting again.
 */
package event;

import com.vmops.event.EventPayload;
import com.vmops.event.PasswordResetRequest;
import com.vmops.event.PortalEvent;
import com.vmops.event.TenantActivation;
import com.vmops.event.TenantCreation;
import com.vmops.event.listeners.EventQueue;

import common.ServiceTestsBase;

import java.util.LinkedList;

import javax.annotation.Resource;

import org.junit.After;
import org.junit.Assert;
import org.junit.Test;
import org.springframework.test.context.ContextConfiguration;

@ContextConfiguration(inheritLocations = true,locations = { "classpath:/applicationContext-testevent.xml", 
               "classpath:/applicationContext-testjms.xml",  
                "classpath:/applicationContext-eventclient.xml" })
public class JmsProducerTest extends ServiceTestsBase {
    
	@Resource (name = "eventClient")
    EventQueue evtQueue;
	
    @Resource (name = "mockListener")
    MockListener listener;


    // Emptying the listener's queue after each test lets the next test's zero-count assertion
    // start from a clean state.
    @After
    @Override
    public void cleanup() {
    	listener.getQueue().clear();
    }
	@Test
    public void testEventClient() throws Exception {

        LinkedList<EventPayload> events = new LinkedList<EventPayload>();
        events.add(new PasswordResetRequest("test"));
        events.add(new TenantCreation("test"));
        events.add(new TenantActivation("test"));

        for (EventPayload payload : events) 
            this.applicationContext.publishEvent(new PortalEvent(
                    "TEST", getRootUser(), payload));
       
        Assert.assertEquals(0, listener.getQueue().size());
        evtQueue.flush();
        // The fixed two-second wait gives any delivery triggered by flush time to reach the
        // listener before the counts are compared.
        Thread.sleep(2000);
        Assert.assertEquals(events.size(), listener.getQueue().size());
        // containsAll relies on the payloads' equals, so received objects need only be equal to
        // those published, not the same instances.
        Assert.assertTrue(listener.getQueue().containsAll(events));

    }  

    @Test
    public void testEventClientDiscard() throws Exception {

        LinkedList<EventPayload> events = new LinkedList<EventPayload>();
        events.add(new PasswordResetRequest("test"));
        events.add(new TenantCreation("test"));
        events.add(new TenantActivation("test"));

        for (EventPayload payload : events) 
            this.applicationContext.publishEvent(new PortalEvent(
                    "TEST", getRootUser(), payload));
       
        Assert.assertEquals(0, listener.getQueue().size());
        // Clearing instead of flushing drops the three pending payloads, so after the same wait
        // the listener must still hold none.
        evtQueue.clear();
        Thread.sleep(2000);
        Assert.assertEquals(0, listener.getQueue().size());
      
    }  

}
