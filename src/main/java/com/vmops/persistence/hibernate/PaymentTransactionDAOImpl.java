package com.vmops.persistence.hibernate;

import org.springframework.stereotype.Repository;

import com.vmops.model.billing.PaymentTransaction;
import com.vmops.persistence.billing.PaymentTransactionDAO;

@Repository
public class PaymentTransactionDAOImpl extends GenericHibernateDAO<PaymentTransaction> implements
        PaymentTransactionDAO {
}
