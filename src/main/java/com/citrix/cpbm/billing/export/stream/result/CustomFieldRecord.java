/*
 * Maps a custom field to an element with a name attribute and the value as its text: name "region"
 * with value "west" is written as name="region" with the text west.
 */
package com.citrix.cpbm.billing.export.stream.result;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlValue;

import com.vmops.model.CustomField;

/**
 * The exported copy of a custom field: its name and value.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class CustomFieldRecord {

    @XmlAttribute
    private String name;

    @XmlValue
    private String value;

    CustomFieldRecord() {
    }

    public CustomFieldRecord(CustomField field) {
        name = field.getName();
        value = field.getValue();
    }
}
