/*
 * Looks up security authorities by their authority string, by security scope, or by the service
 * they belong to.
 */
package com.vmops.persistence.hibernate;

import java.util.List;

import com.vmops.model.Authority;
import com.vmops.model.SecurityContextScope;
import com.vmops.model.Service;
import com.vmops.persistence.AuthorityDAO;
import org.springframework.stereotype.Repository;

@Repository
public class AuthorityDAOImpl extends GenericHibernateDAO<Authority> implements AuthorityDAO {

    @Override
    public Authority findByAuthority(String authority) {
        return first("from Authority where authority = ?", authority);
    }

    @Override
    public List<Authority> findByScope(SecurityContextScope.Scope scope) {
        return list("from Authority where scope = ? order by id", scope);
    }

    @Override
    public List<Authority> findByService(Service service) {
        // The entity property that holds the service is named cpbmService, so the query has to use
        // that name.
        return list("from Authority where cpbmService = ? order by id", service);
    }
}
