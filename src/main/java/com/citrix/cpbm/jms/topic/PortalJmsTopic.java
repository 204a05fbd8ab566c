package com.citrix.cpbm.jms.topic;

import java.io.Serializable;

/**
 * A message that the portal publishes on its JMS topic.
 */
public interface PortalJmsTopic extends Serializable {
}
