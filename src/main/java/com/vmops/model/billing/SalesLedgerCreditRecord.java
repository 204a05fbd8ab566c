package com.vmops.model.billing;

import java.math.BigDecimal;

import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;

/**
 * A payment or credit on a statement.
 */
@Entity
@DiscriminatorValue("CREDIT")
public class SalesLedgerCreditRecord extends SalesLedgerRecord {

    /**
     * Bumped only when the serialized form changes.
     */
    private static final long serialVersionUID = 1L;

    /**
     * For JPA only; it books nothing on a statement.
     */
    protected SalesLedgerCreditRecord() {
    }

    /**
     * Books the credit on the statement: credits grow by the amount, final charges drop by it and
     * the running balance rises by it.
     */
    public SalesLedgerCreditRecord(BigDecimal amount, AccountStatement accountStatement, Type type, String memo,
            PaymentTransaction paymentTransaction) {
        // A credit carries no invoice. Booking comes after the fields are set, so the statement
        // sees them.
        super(accountStatement, amount, type, memo, null, paymentTransaction);
        accountStatement.book(this);
    }
}
