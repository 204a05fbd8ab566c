package com.vmops.persistence.hibernate;

import com.vmops.model.Authority;
import com.vmops.persistence.AuthorityDAO;
import org.springframework.stereotype.Repository;

@Repository
public class AuthorityDAOImpl extends GenericHibernateDAO<Authority> implements AuthorityDAO {

    @Override
    public Authority findByAuthority(String authority) {
        return first("from Authority where authority = ?", authority);
    }
}
