package com.vmops.persistence.hibernate;

import com.vmops.model.SubscriptionHandle;
import com.vmops.persistence.SubscriptionHandleDAO;
import org.springframework.stereotype.Repository;

@Repository
public class SubscriptionHandleDAOImpl extends GenericHibernateDAO<SubscriptionHandle> implements
        SubscriptionHandleDAO {
}
