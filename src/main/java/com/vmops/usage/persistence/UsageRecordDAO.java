package com.vmops.usage.persistence;

import java.util.Date;
import java.util.List;

import com.vmops.persistence.GenericDAO;
import com.vmops.usage.model.UsageRecord;

/**
 * Storage of one kind of usage record, each kept for an owner: a tenant or a user, as the kind
 * says.
 */
public interface UsageRecordDAO<T extends UsageRecord> extends GenericDAO<T> {

    /**
     * The owner's records by id: with a billing date, only those whose billing period contains
     * it; with a rated value, only those rated so. Pages count from 1; null paging gives all.
     */
    List<T> findUsages(Long ownerId, Date billingDate, Integer rated, Integer page, Integer perPage);
}
