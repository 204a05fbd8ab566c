package com.vmops.event;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * A mail from the named template is to be sent to an address, in a locale.
 */
@XmlRootElement
public class EmailTemplateEvent extends EventPayload {

    private static final long serialVersionUID = 1L;

    private String requestedTemplate;

    private String emailaddress;

    /**
     * No getter; the locale travels only in the XML, as the string given, such as "en_US".
     */
    private String locale;

    EmailTemplateEvent() {
    }

    public EmailTemplateEvent(String requestedTemplate, String emailaddress, String locale) {
        this.requestedTemplate = requestedTemplate;
        this.emailaddress = emailaddress;
        this.locale = locale;
    }

    public String getRequestedTemplate() {
        return requestedTemplate;
    }

    public String getEmailaddress() {
        return emailaddress;
    }
}
