package com.vmops.model;

import javax.persistence.Column;
import javax.persistence.DiscriminatorColumn;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * A named attribute of a service's usage or components (for example a zone) by which mediation
 * and provisioning tell records apart.
 */
@Entity
@Table(name = "service_discriminators")
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
@DiscriminatorColumn(name = "discriminator_kind")
public abstract class ServiceDiscriminator extends EntityBase {

    /**
     * Abstract, so every row needs a subclass whose kind goes in discriminator_kind. Subclasses
     * share the table, so a column that one subclass maps stays null in the rows of the others.
     */
    private static final long serialVersionUID = 1L;

    @Column(name = "discriminator_name")
    private String discriminatorName;

    /** The service the discriminator belongs to. */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "service_id")
    private Service targetServiceId;

    public String getDiscriminatorName() {
        return discriminatorName;
    }

    public void setDiscriminatorName(String discriminatorName) {
        this.discriminatorName = discriminatorName;
    }

    public Service getTargetServiceId() {
        return targetServiceId;
    }

    public void setTargetServiceId(Service targetServiceId) {
        this.targetServiceId = targetServiceId;
    }
}
