package com.vmops.persistence;

import java.util.List;
import java.util.Map;

import com.vmops.portal.config.SearchParams;

/**
 * Storage of one entity type.
 */
public interface GenericDAO<T> {

    /**
     * Finds by numeric id; find(String) takes the same id as text.
     */
    T find(Long id);

    /** Finds by the id given as text. */
    T find(String id);

    /** Every row, optionally filtered by property values (see findDistinctByCriteria); null gives all. */
    List<T> findAll(Map<String, Object> conditions);

    /** Saves a new entity or updates a known one, and returns it. */
    T save(T entity);

    T merge(T entity);

    void delete(T entity);

    void flush();

    void clear();

    /**
     * An int count of every row, while findCountByQuery returns a long.
     */
    int count();

    /** The number that an HQL count query gives, with its named parameters bound. */
    long findCountByQuery(String hql, Map<String, Object> params);

    /** The entity with this id, fully loaded rather than a proxy. */
    T resurrect(Long id);

    /**
     * The one entity whose properties match the conditions, or null. A key "prop" asks for an
     * equal value, "prop_like" for a LIKE match and "prop_ilike" for a case-insensitive one.
     */
    Object findDistinctByCriteria(Map<String, Object> conditions);

    /**
     * The entities whose properties match the conditions (keys as in findDistinctByCriteria, and
     * "prop_eq" for an equal value), limited to the page the search parameters ask for (null for
     * all). Changes made in the session are seen.
     */
    List<T> findByCriteria(SearchParams searchParams, Map<String, Object> conditions);
}
