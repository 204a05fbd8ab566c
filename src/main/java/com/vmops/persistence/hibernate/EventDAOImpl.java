package com.vmops.persistence.hibernate;

import com.vmops.model.Event;
import com.vmops.persistence.EventDAO;
import org.springframework.stereotype.Repository;

@Repository
public class EventDAOImpl extends GenericHibernateDAO<Event> implements EventDAO {
}
