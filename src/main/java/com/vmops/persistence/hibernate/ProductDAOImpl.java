package com.vmops.persistence.hibernate;

import com.vmops.model.Product;
import com.vmops.persistence.ProductDAO;
import org.springframework.stereotype.Repository;

@Repository
public class ProductDAOImpl extends GenericHibernateDAO<Product> implements ProductDAO {
}
