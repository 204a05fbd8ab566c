package com.vmops.model;

import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;

/**
 * A discriminator of the components that resources of a service are built from.
 */
@Entity
@DiscriminatorValue("COMPONENT")
public class ServiceComponentDiscriminator extends ServiceDiscriminator {

    /**
     * Rows of this class carry COMPONENT in the shared discriminator_kind column.
     */
    private static final long serialVersionUID = 1L;
}
