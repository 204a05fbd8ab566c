package com.vmops.usage.model;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

/**
 * A user's usage of one product over one billing period.
 */
@Entity
@Table(name = "user_usages")
public class UserUsage extends PeriodUsageRecord {

    private static final long serialVersionUID = 1L;

    /**
     * This class has no accessor for it, so only the field mapping fills it.
     */
    @Column(name = "user_id")
    private Long userId;
}
