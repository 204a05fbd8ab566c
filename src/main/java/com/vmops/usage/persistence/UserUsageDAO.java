package com.vmops.usage.persistence;

import com.vmops.usage.model.UserUsage;

/**
 * Storage of UserUsage records, kept for a user.
 */
public interface UserUsageDAO extends UsageRecordDAO<UserUsage> {
}
