package com.vmops.persistence.hibernate;

import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.hibernate.Criteria;
import org.hibernate.Hibernate;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.springframework.beans.factory.annotation.Autowired;

import com.vmops.persistence.GenericDAO;
import com.vmops.portal.config.SearchParams;

/**
 * The Hibernate implementation that every DAO extends, on the session of the current transaction.
 */
public abstract class GenericHibernateDAO<T> implements GenericDAO<T> {

    private final Class<T> type;

    @Autowired
    private SessionFactory sessionFactory;

    /**
     * The entity type comes from the type argument of the direct superclass. Each DAO must
     * therefore extend this class directly with a concrete type, as CurrencyValueDAOImpl does with
     * CurrencyValue.
     */
    @SuppressWarnings("unchecked")
    protected GenericHibernateDAO() {
        type = (Class<T>) ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0];
    }

    protected Session getSession() {
        return sessionFactory.getCurrentSession();
    }

    protected Class<T> getType() {
        return type;
    }

    @Override
    @SuppressWarnings("unchecked")
    public T find(Long id) {
        // A null id gives null without touching the session.
        return id == null ? null : (T) getSession().get(type, id);
    }

    @Override
    public T find(String id) {
        // A null or non-numeric string throws NumberFormatException.
        return find(Long.valueOf(id));
    }

    @Override
    @SuppressWarnings("unchecked")
    public List<T> findAll(Map<String, Object> conditions) {
        return criteria(conditions).list();
    }

    @Override
    public T save(T entity) {
        getSession().saveOrUpdate(entity);
        return entity;
    }

    /**
     * Callers must use the returned managed copy, because the entity passed in stays detached.
     */
    @Override
    @SuppressWarnings("unchecked")
    public T merge(T entity) {
        return (T) getSession().merge(entity);
    }

    @Override
    public void delete(T entity) {
        getSession().delete(entity);
    }

    @Override
    public void flush() {
        getSession().flush();
    }

    @Override
    public void clear() {
        getSession().clear();
    }

    @Override
    public int count() {
        return ((Number) getSession().createCriteria(type).setProjection(Projections.rowCount()).uniqueResult())
                .intValue();
    }

    @Override
    public T resurrect(Long id) {
        T entity = find(id);
        Hibernate.initialize(entity);
        return entity;
    }

    /**
     * Returns one match or null. With no order, which row comes back when several match is not
     * fixed.
     */
    @Override
    public Object findDistinctByCriteria(Map<String, Object> conditions) {
        List<?> found = criteria(conditions).setMaxResults(1).list();
        return found.isEmpty() ? null : found.get(0);
    }

    @Override
    @SuppressWarnings("unchecked")
    public List<T> findByCriteria(SearchParams searchParams, Map<String, Object> conditions) {
        Criteria criteria = criteria(conditions);
        // A null searchParams gives every matching row.
        if (searchParams != null) {
            page(criteria, searchParams.getPage(), searchParams.getPerPage());
        }
        return criteria.list();
    }

    /**
     * The HQL must select a single number, such as a count. Named parameters are bound from the
     * map keys.
     */
    @Override
    public long findCountByQuery(String hql, Map<String, Object> params) {
        Query query = getSession().createQuery(hql);
        if (params != null) {
            query.setProperties(params);
        }
        return ((Number) query.uniqueResult()).longValue();
    }

    /** A criteria query on the entity with one restriction per condition (see findAll). */
    protected Criteria criteria(Map<String, Object> conditions) {
        // Rows repeated by joins are collapsed into one entity in memory after they are read, so a
        // row limit still counts the repeats.
        Criteria criteria = getSession().createCriteria(type).setResultTransformer(Criteria.DISTINCT_ROOT_ENTITY);
        if (conditions != null) {
            for (Map.Entry<String, Object> condition : conditions.entrySet()) {
                criteria.add(restriction(condition.getKey(), condition.getValue()));
            }
        }
        return criteria;
    }

    /**
     * The key suffix picks the test. "name_ilike" gives a case-insensitive like and "name_like" a
     * like. Any other key gives equality, or is null when the value is null. "_eq" is stripped and
     * the rest is read again, so "name_like_eq" is a like.
     */
    private static Criterion restriction(String key, Object value) {
        if (key.endsWith("_ilike")) {
            return Restrictions.ilike(key.substring(0, key.length() - 6), value);
        }
        if (key.endsWith("_eq")) {
            return restriction(key.substring(0, key.length() - 3), value);
        }
        if (key.endsWith("_like")) {
            return Restrictions.like(key.substring(0, key.length() - 5), value);
        }
        return value == null ? Restrictions.isNull(key) : Restrictions.eq(key, value);
    }

    /**
     * Limits the criteria to one page. Pages count from 1; a null or 0 page or page size gives
     * every row.
     */
    protected static Criteria page(Criteria criteria, Integer page, Integer perPage) {
        if (page != null && perPage != null && page > 0 && perPage > 0) {
            // For example, page 3 of 20 starts at row 40 and reads 20 rows.
            criteria.setFirstResult((page - 1) * perPage).setMaxResults(perPage);
        }
        return criteria;
    }

    /** A query in HQL with its positional parameters bound. */
    protected Query query(String hql, Object... params) {
        Query query = getSession().createQuery(hql);
        for (int i = 0; i < params.length; i++) {
            // Values bind to the ? placeholders in order, counting from 0.
            query.setParameter(i, params[i]);
        }
        return query;
    }

    /** The query limited to the page the search parameters ask for (all rows when they ask for none). */
    protected Query paged(Query query, SearchParams searchParams) {
        if (searchParams != null && searchParams.getPage() != null && searchParams.getPerPage() != null) {
            // Pages count from 1, so page 2 of 25 starts at row 25.
            query.setFirstResult((searchParams.getPage() - 1) * searchParams.getPerPage());
            query.setMaxResults(searchParams.getPerPage());
        }
        return query;
    }

    @SuppressWarnings("unchecked")
    protected List<T> list(String hql, Object... params) {
        return query(hql, params).list();
    }

    /** The rows of one page: pages count from 1, and a page or page size of 0 gives every row. */
    @SuppressWarnings("unchecked")
    protected List<T> page(Criteria criteria, int page, int perPage) {
        // Integer arguments pick the static overload instead, which returns the criteria without
        // reading it.
        if (page > 0 && perPage > 0) {
            criteria.setFirstResult((page - 1) * perPage).setMaxResults(perPage);
        }
        return criteria.list();
    }

    /** One page (as in page(Criteria, int, int)) of the rows ordered by the property sortBy. */
    protected List<T> sortedPage(Criteria criteria, String sortBy, boolean ascending, int page, int perPage) {
        criteria.addOrder(ascending ? Order.asc(sortBy) : Order.desc(sortBy));
        return page(criteria, page, perPage);
    }

    @SuppressWarnings("unchecked")
    protected T first(String hql, Object... params) {
        // Returns one row or null. Without an order by in the HQL, the choice among several
        // matches is not fixed.
        List<T> found = query(hql, params).setMaxResults(1).list();
        return found.isEmpty() ? null : found.get(0);
    }

    /**
     * The rows of an HQL query with a named parameter bound to a list of values (none when the list
     * is empty) and further named parameters given as pairs of name and value.
     */
    @SuppressWarnings("unchecked")
    protected List<T> listIn(String hql, String name, Collection<?> values, Object... namesAndValues) {
        // An empty list would give an empty in ( ) clause, which databases reject, so no query is
        // run. The values must not be null.
        if (values.isEmpty()) {
            return new ArrayList<T>();
        }
        Query query = getSession().createQuery(hql).setParameterList(name, values);
        // namesAndValues must have even length, with each name followed by its value.
        for (int i = 0; i < namesAndValues.length; i += 2) {
            query.setParameter((String) namesAndValues[i], namesAndValues[i + 1]);
        }
        return query.list();
    }
}
