/*
 * Copies an invoice's identifiers, account, type, state, amounts and service period into plain
 * fields for JAXB. uuid is written as an attribute and each other field as a child element named
 * after it.
 */
package com.citrix.cpbm.billing.export.stream.result;

import java.math.BigDecimal;
import java.util.Date;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

import com.vmops.model.Invoice;

/**
 * The exported copy of an invoice.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class InvoiceRecord {

    @XmlAttribute
    private String uuid;

    private String invoiceHandle;

    private String accountId;

    private String accountStatement;

    private Invoice.Type type;

    private Invoice.InvoiceState state;

    private BigDecimal amount;

    private BigDecimal amountDue;

    private Date serviceStartDate;

    private Date serviceEndDate;

    private Date generatedOn;

    InvoiceRecord() {
    }

    public InvoiceRecord(Invoice invoice) {
        uuid = invoice.getUuid();
        invoiceHandle = invoice.getInvoiceHandle();
        accountId = invoice.getTenant().getAccountId();
        // The statement appears only as its uuid; for an invoice without a statement the value is
        // null and the element is left out.
        accountStatement = invoice.getAccountStatement() == null ? null : invoice.getAccountStatement().getUuid();
        type = invoice.getType();
        state = invoice.getState();
        amount = invoice.getAmount();
        amountDue = invoice.getAmountDue();
        serviceStartDate = invoice.getServiceStartDate();
        serviceEndDate = invoice.getServiceEndDate();
        // Converted with getTime() to the Date this field holds; a null value stays null instead
        // of failing.
        generatedOn = invoice.getGeneratedOn() == null ? null : invoice.getGeneratedOn().getTime();
    }
}
