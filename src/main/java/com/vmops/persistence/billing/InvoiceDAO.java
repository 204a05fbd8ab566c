package com.vmops.persistence.billing;

import java.util.Date;
import java.util.List;

import com.vmops.model.Invoice;
import com.vmops.persistence.GenericDAO;

/**
 * Storage of invoices.
 */
public interface InvoiceDAO extends GenericDAO<Invoice> {

    /** The invoices not removed that were generated from {@code from} up to, not including, {@code to}, by id. */
    List<Invoice> getInvoicesGeneratedBetween(Date from, Date to);
}
