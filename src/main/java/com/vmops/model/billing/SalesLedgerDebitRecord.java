package com.vmops.model.billing;

import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;

import com.vmops.model.Invoice;

/**
 * The debit of an invoice on a statement.
 */
@Entity
@DiscriminatorValue("DEBIT")
public class SalesLedgerDebitRecord extends SalesLedgerRecord {

    /**
     * Bumped only when the serialized form changes.
     */
    private static final long serialVersionUID = 1L;

    /**
     * For JPA only; it books nothing on a statement.
     */
    protected SalesLedgerDebitRecord() {
    }

    /**
     * Books the invoice's amount on the statement (see {@link AccountStatement}); the record is
     * saved with the statement, and the invoice with the record.
     */
    public SalesLedgerDebitRecord(AccountStatement accountStatement, Invoice invoice, String memo) {
        // A debit has no payment transaction. The amount is the invoice's at this moment and does
        // not follow later changes to the invoice.
        super(accountStatement, invoice.getAmount(), Type.INVOICE, memo, invoice, null);
        accountStatement.book(this);
    }
}
