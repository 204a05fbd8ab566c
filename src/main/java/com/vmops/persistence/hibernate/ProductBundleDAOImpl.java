package com.vmops.persistence.hibernate;

import com.vmops.model.ProductBundle;
import com.vmops.persistence.ProductBundleDAO;
import org.springframework.stereotype.Repository;

@Repository
public class ProductBundleDAOImpl extends GenericHibernateDAO<ProductBundle> implements ProductBundleDAO {
}
