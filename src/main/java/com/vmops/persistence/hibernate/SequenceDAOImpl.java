/*
 * Finds named sequences, either singly by name or as pages of all sequences.
 */
package com.vmops.persistence.hibernate;

import java.util.List;

import org.hibernate.criterion.Order;
import org.springframework.stereotype.Repository;

import com.vmops.model.Sequence;
import com.vmops.persistence.SequenceDAO;

@Repository
public class SequenceDAOImpl extends GenericHibernateDAO<Sequence> implements SequenceDAO {

    @Override
    public Sequence findByName(String name) {
        return first("from Sequence where name = ?", name);
    }

    @Override
    public List<Sequence> findAll(int page, int perPage) {
        // Sorting by name before paging keeps the page boundaries stable from one call to the
        // next.
        return page(getSession().createCriteria(Sequence.class).addOrder(Order.asc("name")), page, perPage);
    }
}
