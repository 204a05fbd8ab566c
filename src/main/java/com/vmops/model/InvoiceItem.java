/*
 * Maps one invoice line to invoice_items: its invoice, the rate card charge, quantity, unit price,
 * service period, description and the resulting amount, discount and tax, all numbers with four
 * decimal places. The line holds the invoice_id column, so the database stores this side's invoice
 * field, not the invoice's list. The constructor takes every value at once and clamps a negative
 * quantity to zero; afterwards only the service period and amount can be changed.
 * Invoice.addInvoiceItem reads amount, discount and tax once, when the line is added.
 */
package com.vmops.model;

import java.math.BigDecimal;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * One line of an invoice: a quantity of a rate card charge over a service period, and what it
 * comes to.
 */
@Entity
@Table(name = "invoice_items")
public class InvoiceItem extends EntityBase {

    private static final long serialVersionUID = 1L;

    /** What the line is for. */
    public enum ChargeType {
        CHARGE
    }

    @ManyToOne
    @JoinColumn(name = "invoice_id")
    private Invoice invoice;

    @ManyToOne
    @JoinColumn(name = "rate_card_charge_id")
    private RateCardCharge rateCardCharge;

    @Column(name = "quantity", precision = 19, scale = 4)
    private BigDecimal quantity;

    /**
     * Stored by constant name, so renaming CHARGE breaks rows already saved.
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "charge_type")
    private ChargeType chargeType;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "service_start_date")
    private Date serviceStartDate;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "service_end_date")
    private Date serviceEndDate;

    @Column(name = "description")
    private String description;

    @Column(name = "unit_price", precision = 19, scale = 4)
    private BigDecimal unitPrice;

    @Column(name = "amount", precision = 19, scale = 4)
    private BigDecimal amount;

    @Column(name = "discount_amount", precision = 19, scale = 4)
    private BigDecimal discountAmount;

    @Column(name = "tax_amount", precision = 19, scale = 4)
    private BigDecimal taxAmount;

    public InvoiceItem() {
    }

    /**
     * A line of the invoice. A negative quantity is taken as 0; a null one stays unknown.
     */
    public InvoiceItem(Invoice invoice, RateCardCharge rateCardCharge, BigDecimal quantity, ChargeType chargeType,
            Date serviceStartDate, Date serviceEndDate, String description, BigDecimal unitPrice, BigDecimal amount,
            BigDecimal discountAmount, BigDecimal taxAmount) {
        this.invoice = invoice;
        this.rateCardCharge = rateCardCharge;
        // For example, -2 becomes 0 and 3.5 stays 3.5. The sign is checked only when the quantity
        // is non-null, so null passes through unchanged.
        this.quantity = quantity != null && quantity.signum() < 0 ? BigDecimal.ZERO : quantity;
        this.chargeType = chargeType;
        this.serviceStartDate = serviceStartDate;
        this.serviceEndDate = serviceEndDate;
        this.description = description;
        this.unitPrice = unitPrice;
        this.amount = amount;
        this.discountAmount = discountAmount;
        this.taxAmount = taxAmount;
    }

    public BigDecimal getQuantity() {
        return quantity;
    }

    public Date getServiceStartDate() {
        return serviceStartDate;
    }

    public void setServiceStartDate(Date serviceStartDate) {
        this.serviceStartDate = serviceStartDate;
    }

    public Date getServiceEndDate() {
        return serviceEndDate;
    }

    public void setServiceEndDate(Date serviceEndDate) {
        this.serviceEndDate = serviceEndDate;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    /**
     * This changes only this line; any invoice total that already included the old amount keeps
     * it.
     */
    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public BigDecimal getDiscountAmount() {
        return discountAmount;
    }

    public BigDecimal getTaxAmount() {
        return taxAmount;
    }
}
