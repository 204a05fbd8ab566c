/*
 * Stands in for the JMS topic producer; send accepts each message and discards it.
 */
package common;

import com.citrix.cpbm.jms.topic.PortalJmsTopic;
import com.citrix.cpbm.jms.topic.service.TopicMessageProducer;

public class MockTopicMessageProducer implements TopicMessageProducer{

    @Override
    public void send(PortalJmsTopic message) {        
    }

}
