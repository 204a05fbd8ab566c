package com.vmops.model;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;

/**
 * Says how usage of one usage type in one service instance is charged as a product: the usage
 * times the conversion factor is added to the product (COMBINE) or taken off it (EXCLUDE). A
 * rule belongs to a price book revision; a rule without one always applies. A rule is read with
 * its product, instance and usage type.
 */
@Entity
@Table(name = "mediation_rules")
public class MediationRule extends EntityBase implements PriceBookEntry {

    private static final long serialVersionUID = 1L;

    /** Whether the usage counts for the product or against it. */
    public enum Operator {
        /**
         * Stored by constant name, so renaming a constant leaves existing rows unreadable.
         */
        COMBINE, EXCLUDE
    }

    @ManyToOne
    @JoinColumn(name = "product_id")
    private Product product;

    @ManyToOne
    @JoinColumn(name = "service_instance_id")
    private ServiceInstance serviceInstance;

    /**
     * Every rule needs a usage type, while the product, instance and revision links may be null.
     */
    @ManyToOne(optional = false)
    @JoinColumn(name = "usage_type_id", nullable = false)
    private ServiceUsageType serviceUsageType;

    @Enumerated(EnumType.STRING)
    @Column(name = "operator")
    private Operator operator;

    /**
     * The column keeps two decimal places, so a factor finer than 0.01 cannot be held exactly.
     */
    @Column(name = "conversion_factor", precision = 19, scale = 2, nullable = false)
    private BigDecimal conversionFactor;

    /**
     * Loaded on first access, which needs an open persistence context.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "revision_id")
    private Revision revision;

    @Column(name = "version")
    private Long version;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "created_by")
    private User createdBy;

    /** The conditions on the usage's discriminators; a rule without any takes all the usage. */
    @OneToMany(mappedBy = "mediationRule", cascade = CascadeType.ALL)
    private Set<MediationRuleDiscriminator> mediationRuleDiscriminators = new HashSet<MediationRuleDiscriminator>();

    @Override
    public Product getProduct() {
        return product;
    }

    public void setProduct(Product product) {
        this.product = product;
    }

    public ServiceInstance getServiceInstance() {
        return serviceInstance;
    }

    public void setServiceInstance(ServiceInstance serviceInstance) {
        this.serviceInstance = serviceInstance;
    }

    public ServiceUsageType getServiceUsageType() {
        return serviceUsageType;
    }

    public void setServiceUsageType(ServiceUsageType serviceUsageType) {
        this.serviceUsageType = serviceUsageType;
    }

    public Operator getOperator() {
        return operator;
    }

    public void setOperator(Operator operator) {
        this.operator = operator;
    }

    public BigDecimal getConversionFactor() {
        return conversionFactor;
    }

    public void setConversionFactor(BigDecimal conversionFactor) {
        this.conversionFactor = conversionFactor;
    }

    @Override
    public Revision getRevision() {
        return revision;
    }

    public void setRevision(Revision revision) {
        this.revision = revision;
    }

    public Long getVersion() {
        return version;
    }

    public void setVersion(Long version) {
        this.version = version;
    }

    public User getCreatedBy() {
        return createdBy;
    }

    public void setCreatedBy(User createdBy) {
        this.createdBy = createdBy;
    }

    public Set<MediationRuleDiscriminator> getMediationRuleDiscriminators() {
        return mediationRuleDiscriminators;
    }

    public void setMediationRuleDiscriminators(Set<MediationRuleDiscriminator> mediationRuleDiscriminators) {
        this.mediationRuleDiscriminators = mediationRuleDiscriminators;
    }

    /**
     * Whether the rule takes usage with these discriminator values, keyed by discriminator name.
     * For each discriminator that the rule has conditions on and that the values name, one of
     * those conditions must accept the value; discriminators the values leave out are not checked.
     */
    public boolean acceptsDiscriminatorValues(Map<String, String> values) {
        // Per discriminator name, whether any condition on it has accepted so far. Conditions on
        // one name are ORed and different names are ANDed. Example: conditions zone = a, zone = b
        // and os = x with values {zone: b, os: y} give zone true and os false, so the rule
        // rejects.
        Map<String, Boolean> acceptedByName = new HashMap<String, Boolean>();
        for (MediationRuleDiscriminator condition : mediationRuleDiscriminators) {
            String name = condition.getServiceDiscriminator().getDiscriminatorName();
            // values must not be null. A key mapped to null is still checked, and its null is
            // passed to accepts.
            if (values.containsKey(name)) {
                boolean accepted = condition.accepts(values.get(name));
                // Once a name is true it stays true, so the iteration order of the set does not
                // matter.
                acceptedByName.put(name, accepted || Boolean.TRUE.equals(acceptedByName.get(name)));
            }
        }
        // With no conditions, or none whose name the values contain, the map is empty and the rule
        // accepts.
        return !acceptedByName.containsValue(Boolean.FALSE);
    }
}
