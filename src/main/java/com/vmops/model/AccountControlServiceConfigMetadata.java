package com.vmops.model;

import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;

/**
 * The definition of a control that the service provider sets per account type on a service
 * instance, such as a resource limit.
 */
@Entity
@DiscriminatorValue("ACCOUNT_CONTROL")
public class AccountControlServiceConfigMetadata extends ServiceConfigurationMetadata {

    /**
     * The class has no state of its own and differs from other metadata only in its
     * ACCOUNT_CONTROL discriminator.
     */
    private static final long serialVersionUID = 1L;
}
