/*
 * Stores users' usage records, with each record's owner held in the userId property.
 */
package com.vmops.persistence.hibernate;

import org.springframework.stereotype.Repository;

import com.vmops.usage.model.UserUsage;
import com.vmops.usage.persistence.UserUsageDAO;

@Repository
public class UserUsageDAOImpl extends UsageRecordDAOImpl<UserUsage> implements UserUsageDAO {

    public UserUsageDAOImpl() {
        // findUsages filters on this property by the given owner id.
        super("userId");
    }
}
