package com.vmops.persistence.hibernate;

import com.vmops.model.Sequence;
import com.vmops.persistence.SequenceDAO;
import org.springframework.stereotype.Repository;

@Repository
public class SequenceDAOImpl extends GenericHibernateDAO<Sequence> implements SequenceDAO {

    @Override
    public Sequence findByName(String name) {
        return first("from Sequence where name = ?", name);
    }
}
