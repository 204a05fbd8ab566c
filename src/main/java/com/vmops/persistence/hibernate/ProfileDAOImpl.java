package com.vmops.persistence.hibernate;

import java.util.List;

import com.vmops.model.Profile;
import com.vmops.model.SecurityContextScope;
import com.vmops.persistence.ProfileDAO;
import org.springframework.stereotype.Repository;

@Repository
public class ProfileDAOImpl extends GenericHibernateDAO<Profile> implements ProfileDAO {

    @Override
    public Profile findByName(String name) {
        return first("from Profile where name = ?", name);
    }

    @Override
    public List<Profile> listProfiles(SecurityContextScope.Scope scope) {
        return list("from Profile where scope = ? order by id", scope);
    }
}
