package com.vmops.model;

import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.OneToOne;
import javax.persistence.Table;

/**
 * The trial of one tenant.
 */
@Entity
@Table(name = "trial_accounts")
public class TrialAccount extends EntityBase {

    private static final long serialVersionUID = 1L;

    @OneToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "tenant_id")
    private Tenant tenant;

    public TrialAccount() {
    }

    public TrialAccount(Tenant tenant) {
        this.tenant = tenant;
    }
}
