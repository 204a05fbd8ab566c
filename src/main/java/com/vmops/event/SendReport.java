package com.vmops.event;

import javax.xml.bind.annotation.XmlRootElement;

import com.vmops.utils.URL;

/**
 * A user asked for a report to be mailed to some recipients; the report is the image at the URL.
 */
@XmlRootElement
public class SendReport extends UserPayload {

    private static final long serialVersionUID = 1L;

    private String[] recipients;

    private String subject;

    private URL reportImageURL;

    SendReport() {
    }

    public SendReport(String username, String[] recipients, String subject, URL reportImageURL) {
        super(username);
        // The array is kept, not copied, so later changes by the caller show in the payload.
        this.recipients = recipients;
        this.subject = subject;
        this.reportImageURL = reportImageURL;
    }

    public String getSubject() {
        return subject;
    }

    public URL getReportImageURL() {
        return reportImageURL;
    }
}
