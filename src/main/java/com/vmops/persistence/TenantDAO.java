package com.vmops.persistence;

import java.util.Date;
import java.util.List;
import java.util.Map;

import com.vmops.model.Tenant;

/**
 * Storage of tenants, found by account id or listed one page at a time.
 */
public interface TenantDAO extends GenericDAO<Tenant> {

    Tenant findByAccountId(String accountId);

    /**
     * One page of the tenants that match the conditions (as in findDistinctByCriteria) and were
     * created at or after createdSince (null: any time), ordered by the property sortBy.
     */
    List<Tenant> list(Map<String, Object> conditions, Date createdSince, String sortBy, boolean ascending, int page,
            int perPage);
}
