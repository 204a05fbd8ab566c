/*
 * Looks up a product by code, counts the products not removed (optionally filtered by name), and
 * pages the products of a service instance.
 */
package com.vmops.persistence.hibernate;

import java.util.List;

import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;
import org.springframework.stereotype.Repository;

import com.vmops.model.Product;
import com.vmops.model.ServiceInstance;
import com.vmops.persistence.ProductDAO;

@Repository
public class ProductDAOImpl extends GenericHibernateDAO<Product> implements ProductDAO {

    @Override
    public Product findByCode(String code) {
        return first("from Product where code = ? order by id", code);
    }

    @Override
    public int countProducts(String name) {
        if (name == null) {
            return ((Number) query("select count(*) from Product where removed is null").uniqueResult()).intValue();
        }
        // The match ignores case and may fall anywhere in the name: a filter of Web becomes %web%
        // and matches MyWebApp. A percent sign or underscore in the filter acts as a wildcard.
        return ((Number) query("select count(*) from Product where removed is null and lower(name) like ?",
                "%" + name.toLowerCase() + "%").uniqueResult()).intValue();
    }

    @Override
    public List<Product> findByServiceInstance(ServiceInstance serviceInstance, int page, int perPage) {
        // The int arguments select the page overload that returns the list, and a page or page
        // size of 0 gives every row. Ordering by id after sortOrder keeps the pages stable when
        // sort orders tie.
        return page(criteria(null).add(Restrictions.eq("serviceInstance", serviceInstance))
                .add(Restrictions.isNull("removed")).addOrder(Order.asc("sortOrder")).addOrder(Order.asc("id")),
                page, perPage);
    }
}
