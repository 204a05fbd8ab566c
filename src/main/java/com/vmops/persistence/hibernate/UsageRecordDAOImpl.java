/*
 * Shared base for the usage record stores. Each subclass passes the property that holds the
 * record's owner id. findUsages filters by that owner and then by an optional billing date and
 * rated flag before paging in id order.
 */
package com.vmops.persistence.hibernate;

import java.util.Date;
import java.util.List;

import org.hibernate.Criteria;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;

import com.vmops.usage.model.UsageRecord;
import com.vmops.usage.persistence.UsageRecordDAO;

/**
 * The storage of one kind of usage record, whose owner is held in the given property.
 */
public abstract class UsageRecordDAOImpl<T extends UsageRecord> extends GenericHibernateDAO<T> implements
        UsageRecordDAO<T> {

    /**
     * Property name for the owner, e.g. tenantId or userId, used directly in the criteria.
     */
    private final String ownerProperty;

    protected UsageRecordDAOImpl(String ownerProperty) {
        this.ownerProperty = ownerProperty;
    }

    @Override
    @SuppressWarnings("unchecked")
    public List<T> findUsages(Long ownerId, Date billingDate, Integer rated, Integer page, Integer perPage) {
        // getType is the concrete record class, so each subclass queries only its own table.
        Criteria criteria = getSession().createCriteria(getType()).add(Restrictions.eq(ownerProperty, ownerId));
        if (billingDate != null) {
            // Keeps records whose billing period contains the date, both ends included. E.g. a
            // period from day 1 to day 30 matches days 1 and 30.
            criteria.add(Restrictions.le("billingPeriodStartDate", billingDate)).add(
                    Restrictions.ge("billingPeriodEndDate", billingDate));
        }
        if (rated != null) {
            criteria.add(Restrictions.eq("rated", rated));
        }
        return page(criteria.addOrder(Order.asc("id")), page, perPage).list();
    }
}
