/**
 * Portal events and their payloads. Payloads are mapped to XML field by field.
 */
@XmlAccessorType(XmlAccessType.FIELD)
package com.vmops.event;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
