package com.vmops.model;

import java.util.Collection;
import java.util.Date;
import java.util.Map;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * A condition on what a bundle may be provisioned with: a value of a resource component (such as a
 * service offering or a template) that the selection must include, or must not. A constraint
 * holds from its reference price book revision on, until the revision its removal takes effect
 * with.
 */
@Entity
@Table(name = "provisioning_constraints")
public class ProvisioningConstraint extends EntityBase {

    private static final long serialVersionUID = 1L;

    /** Whether the selection must include the value or must not. */
    public enum AssociationType {
        INCLUDES, EXCLUDES
    }

    /**
     * Default eager fetch: loading a constraint also loads its bundle and both revisions.
     */
    @ManyToOne
    @JoinColumn(name = "product_bundle_id")
    private ProductBundle productBundle;

    @Column(name = "component_name")
    private String componentName;

    @Enumerated(EnumType.STRING)
    @Column(name = "association")
    private AssociationType association;

    /**
     * Matched with contains against the selected values, so it must equal one of them exactly.
     */
    @Column(name = "constraint_value")
    private String value;

    @Column(name = "component_value_display_name")
    private String componentValueDisplayName;

    @ManyToOne
    @JoinColumn(name = "revision_id")
    private Revision revision;

    /** The revision from which the constraint no longer holds, or null. */
    @ManyToOne
    @JoinColumn(name = "removed_in_revision_id")
    private Revision removedInRevision;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "created_at")
    private Date createdAt;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "created_by")
    private User createdBy;

    public ProvisioningConstraint() {
    }

    /**
     * componentName, association and value have no setters, so they are fixed here; the revisions,
     * display name and creation fields start unset.
     */
    public ProvisioningConstraint(String componentName, AssociationType association, String value,
            ProductBundle productBundle) {
        this.componentName = componentName;
        this.association = association;
        this.value = value;
        this.productBundle = productBundle;
    }

    /**
     * Whether the selected values, by component name, satisfy the constraint: a component with no
     * values selected includes nothing.
     */
    public boolean isSatisfiedBy(Map<String, ? extends Collection<String>> selected) {
        // A null map is treated like one without this component.
        Collection<String> values = selected == null ? null : selected.get(componentName);
        // With value "t1" and component "template": {"template": ["t1"]} sets included; an absent
        // or empty entry leaves it false, so EXCLUDES holds and INCLUDES fails.
        boolean included = values != null && values.contains(value);
        // Any association other than INCLUDES, null too, is judged as EXCLUDES.
        return association == AssociationType.INCLUDES ? included : !included;
    }

    public ProductBundle getProductBundle() {
        return productBundle;
    }

    public void setProductBundle(ProductBundle productBundle) {
        this.productBundle = productBundle;
    }

    public String getComponentName() {
        return componentName;
    }

    public AssociationType getAssociation() {
        return association;
    }

    public String getValue() {
        return value;
    }

    public String getComponentValueDisplayName() {
        return componentValueDisplayName;
    }

    public void setComponentValueDisplayName(String componentValueDisplayName) {
        this.componentValueDisplayName = componentValueDisplayName;
    }

    public Revision getRevision() {
        return revision;
    }

    public void setRevision(Revision revision) {
        this.revision = revision;
    }

    public Revision getRemovedInRevision() {
        return removedInRevision;
    }

    public void setRemovedInRevision(Revision removedInRevision) {
        this.removedInRevision = removedInRevision;
    }

    public User getCreatedBy() {
        return createdBy;
    }

    public void setCreatedBy(User createdBy) {
        this.createdBy = createdBy;
    }
}
