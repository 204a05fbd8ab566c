package com.citrix.cpbm.core.workflow.model;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

import com.vmops.model.Tenant;

/**
 * The change of a tenant's payment information, carried out as a business transaction.
 */
@Entity
@Table(name = "payment_info_change_transactions")
public class PaymentInfoChangeTransaction extends BusinessTransaction {

    private static final long serialVersionUID = 1L;

    /** The type of these transactions. */
    public static final String TYPE = "PaymentInfoChange";

    /**
     * The column holds at most 4096 characters.
     */
    @Column(name = "payment_info", length = 4096)
    private String paymentInfo;

    public PaymentInfoChangeTransaction() {
    }

    public PaymentInfoChangeTransaction(Tenant tenant, String paymentInfo) {
        // Always scoped to the tenant, with TYPE as its type.
        super(TYPE, Scope.TENANT, tenant);
        this.paymentInfo = paymentInfo;
    }
}
