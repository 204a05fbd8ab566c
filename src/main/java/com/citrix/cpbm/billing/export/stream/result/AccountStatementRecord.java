/*
 * Flattens an account statement into plain values for JAXB: the tenant's account id, name and
 * owner username, the statement's state, period, posting time and charge amounts, and two lists of
 * name-value custom field records. With field access, each field below becomes a child element
 * named after it, except uuid, which is written as an attribute.
 */
package com.citrix.cpbm.billing.export.stream.result;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;

import com.vmops.model.CustomField;
import com.vmops.model.Tenant;
import com.vmops.model.billing.AccountStatement;

/**
 * The exported copy of an account statement, with the custom fields of its account and of the
 * account's owner.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class AccountStatementRecord {

    @XmlAttribute
    private String uuid;

    private String accountId;

    private String accountName;

    private String owner;

    private AccountStatement.State state;

    private Date billingPeriodStartDate;

    private Date billingPeriodEndDate;

    private Date postedAt;

    private BigDecimal balanceForwardAmount;

    private BigDecimal subscriptionCharges;

    private BigDecimal renewalCharges;

    private BigDecimal utilityCharges;

    private BigDecimal credits;

    private BigDecimal finalCharges;

    /**
     * Written as an accountCustomFields element holding one customField element per entry. It
     * starts as an empty list so the constructor can add to it directly.
     */
    @XmlElementWrapper(name = "accountCustomFields")
    @XmlElement(name = "customField")
    private List<CustomFieldRecord> accountCustomFields = new ArrayList<CustomFieldRecord>();

    @XmlElementWrapper(name = "ownerCustomFields")
    @XmlElement(name = "customField")
    private List<CustomFieldRecord> ownerCustomFields = new ArrayList<CustomFieldRecord>();

    /**
     * JAXB needs a no-argument constructor to build instances; package access keeps it out of
     * reach of callers outside the package.
     */
    AccountStatementRecord() {
    }

    public AccountStatementRecord(AccountStatement statement, List<CustomField> accountFields,
            List<CustomField> ownerFields) {
        Tenant tenant = statement.getTenant();
        uuid = statement.getUuid();
        accountId = tenant.getAccountId();
        accountName = tenant.getName();
        // An account without an owner leaves owner null, and JAXB then leaves the owner element
        // out.
        owner = tenant.getOwner() == null ? null : tenant.getOwner().getUsername();
        state = statement.getState();
        billingPeriodStartDate = statement.getBillingPeriodStartDate();
        billingPeriodEndDate = statement.getBillingPeriodEndDate();
        postedAt = statement.getPostedAt();
        balanceForwardAmount = statement.getBalanceForwardAmount();
        subscriptionCharges = statement.getSubscriptionCharges();
        renewalCharges = statement.getRenewalCharges();
        utilityCharges = statement.getUtilityCharges();
        credits = statement.getCredits();
        finalCharges = statement.getFinalCharges();
        // Records follow the order of the given lists, so the DAO's order carries into the XML.
        for (CustomField field : accountFields) {
            accountCustomFields.add(new CustomFieldRecord(field));
        }
        for (CustomField field : ownerFields) {
            ownerCustomFields.add(new CustomFieldRecord(field));
        }
    }
}
