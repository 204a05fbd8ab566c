/*
 * Root of one day's invoice export. The dailyInvoices element holds the day as an attribute and
 * one invoice element per record, and its root annotation lets the export service marshal it
 * without a wrapper.
 */
package com.citrix.cpbm.billing.export.stream.result;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import com.citrix.cpbm.billing.export.model.StreamResult;

/**
 * The invoices generated on one day.
 */
@XmlRootElement(name = "dailyInvoices")
@XmlAccessorType(XmlAccessType.FIELD)
public class DailyInvoiceStreamResult implements StreamResult {

    @XmlAttribute
    private Date day;

    @XmlElement(name = "invoice")
    private List<InvoiceRecord> invoice = new ArrayList<InvoiceRecord>();

    /**
     * No-argument constructor that JAXB needs; other code uses the public one.
     */
    DailyInvoiceStreamResult() {
    }

    public DailyInvoiceStreamResult(Date day, List<InvoiceRecord> invoice) {
        this.day = day;
        this.invoice = invoice;
    }

    public List<InvoiceRecord> getInvoice() {
        return invoice;
    }
}
