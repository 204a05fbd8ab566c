package com.vmops.model;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * A condition of a mediation rule on one discriminator of the usage: the rule applies only to
 * records whose value for the discriminator is (EQUAL_TO) or is not (NOT_EQUAL_TO) the given value.
 */
@Entity
@Table(name = "mediation_rule_discriminators")
public class MediationRuleDiscriminator extends EntityBase {

    private static final long serialVersionUID = 1L;

    /** How the usage value is compared with the rule's value. */
    public enum Operator {
        /**
         * Stored by constant name, so renaming a constant leaves existing rows unreadable.
         */
        EQUAL_TO, NOT_EQUAL_TO
    }

    /**
     * This field alone is written to the column, so it must be set even when the condition is also
     * added to the rule's set.
     */
    @ManyToOne(optional = false)
    @JoinColumn(name = "mediation_rule_id", nullable = false)
    private MediationRule mediationRule;

    @ManyToOne(optional = false)
    @JoinColumn(name = "service_discriminator_id", nullable = false)
    private ServiceDiscriminator serviceDiscriminator;

    @Enumerated(EnumType.STRING)
    @Column(name = "operator")
    private Operator operator = Operator.EQUAL_TO;

    @Column(name = "discriminator_value")
    private String discriminatorValue;

    /** The value as shown to people, for example a zone's name for a zone uuid. */
    @Column(name = "discriminator_value_display_name")
    private String discriminatorValueDisplayName;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "created_by")
    private User createdBy;

    public MediationRule getMediationRule() {
        return mediationRule;
    }

    public void setMediationRule(MediationRule mediationRule) {
        this.mediationRule = mediationRule;
    }

    public ServiceDiscriminator getServiceDiscriminator() {
        return serviceDiscriminator;
    }

    public void setServiceDiscriminator(ServiceDiscriminator serviceDiscriminator) {
        this.serviceDiscriminator = serviceDiscriminator;
    }

    public Operator getOperator() {
        return operator;
    }

    public void setOperator(Operator operator) {
        this.operator = operator;
    }

    public String getDiscriminatorValue() {
        return discriminatorValue;
    }

    public void setDiscriminatorValue(String discriminatorValue) {
        this.discriminatorValue = discriminatorValue;
    }

    public String getDiscriminatorValueDisplayName() {
        return discriminatorValueDisplayName;
    }

    public void setDiscriminatorValueDisplayName(String discriminatorValueDisplayName) {
        this.discriminatorValueDisplayName = discriminatorValueDisplayName;
    }

    public User getCreatedBy() {
        return createdBy;
    }

    public void setCreatedBy(User createdBy) {
        this.createdBy = createdBy;
    }

    /**
     * Whether a usage record with this value for the discriminator meets the condition.
     */
    public boolean accepts(String value) {
        // The match is exact and case-sensitive. A null value never matches, so EQUAL_TO rejects
        // it and NOT_EQUAL_TO accepts it. A null discriminatorValue likewise matches no value.
        boolean equal = value != null && value.equals(discriminatorValue);
        // A null operator falls through to the EQUAL_TO result.
        return operator == Operator.NOT_EQUAL_TO ? !equal : equal;
    }
}
