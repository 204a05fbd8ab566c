/*
 * Lists every category by its order property, with id breaking ties so the sequence is stable.
 */
package com.vmops.persistence.hibernate;

import java.util.List;

import org.springframework.stereotype.Repository;

import com.vmops.model.Category;
import com.vmops.persistence.CategoryDAO;

@Repository
public class CategoryDAOImpl extends GenericHibernateDAO<Category> implements CategoryDAO {

    @Override
    public List<Category> findAllInOrder() {
        return list("from Category c order by c.order, c.id");
    }
}
