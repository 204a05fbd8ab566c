/*
 * Carries an invoice mailing: the recipients, the billing period as strings, the PDF and a
 * subject, under the sending username. The PDF travels as its path through FileAdapter, so the
 * receiver gets a File naming the same path, not the file's bytes.
 */
package com.vmops.event;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * An invoice for a billing period is to be mailed, as the attached PDF, to the listed users.
 */
@XmlRootElement
public class InvoiceEmail extends UserPayload {

    private static final long serialVersionUID = 1L;

    private List<Object> lstUser = new ArrayList<Object>();

    private String billingStartDate;

    private String billingEndDate;

    @XmlJavaTypeAdapter(FileAdapter.class)
    private File invoicePDF;

    private String subject;

    InvoiceEmail() {
    }

    public InvoiceEmail(List<?> lstUser, String billingStartDate, String billingEndDate, File invoicePDF,
            String subject, String username) {
        super(username);
        // Copies the recipients into this payload's own list, so later changes to the caller's
        // list do not reach it; a null list throws NullPointerException.
        this.lstUser.addAll(lstUser);
        this.billingStartDate = billingStartDate;
        this.billingEndDate = billingEndDate;
        this.invoicePDF = invoicePDF;
        this.subject = subject;
    }

    public List<Object> getLstUser() {
        return lstUser;
    }

    public String getBillingStartDate() {
        return billingStartDate;
    }

    public String getBillingEndDate() {
        return billingEndDate;
    }

    public File getInvoicePDF() {
        return invoicePDF;
    }
}
