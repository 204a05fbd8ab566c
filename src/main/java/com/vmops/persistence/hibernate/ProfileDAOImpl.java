/*
 * Reads profiles by name or by scope, pages them with filters and sorting, counts the users of a
 * profile, and reloads a profile from the database.
 */
package com.vmops.persistence.hibernate;

import java.util.List;

import org.hibernate.Criteria;
import org.hibernate.FetchMode;
import org.hibernate.criterion.MatchMode;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;
import org.springframework.stereotype.Repository;

import com.vmops.model.Profile;
import com.vmops.model.SecurityContextScope;
import com.vmops.persistence.ProfileDAO;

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

    @Override
    public List<Profile> listProfiles(List<SecurityContextScope.Scope> scopes, String sortBy, boolean ascending,
            int page, int perPage, String nameFilter) {
        // The authorities are read by a second select, so that each row is one profile and the page is right.
        Criteria criteria = getSession().createCriteria(Profile.class).setFetchMode("profileAuthorities",
                FetchMode.SELECT);
        // A null scope list or a null name filter leaves that filter out.
        if (scopes != null) {
            criteria.add(Restrictions.in("scope", scopes));
        }
        if (nameFilter != null) {
            // The match ignores case and may fall anywhere in the name.
            criteria.add(Restrictions.ilike("name", nameFilter, MatchMode.ANYWHERE));
        }
        if (sortBy != null) {
            criteria.addOrder(ascending ? Order.asc(sortBy) : Order.desc(sortBy));
        }
        // Ordering by id last fixes the order among rows that are equal on sortBy, so pages
        // neither overlap nor skip rows.
        criteria.addOrder(Order.asc("id"));
        // The int arguments select the page overload that returns the list. Page 3 of 20 reads
        // rows 40 to 59, and a page or size of 0 returns every row.
        return page(criteria, page, perPage);
    }

    @Override
    public long countUsers(Profile profile) {
        return ((Number) query("select count(*) from User where profile = ?", profile).uniqueResult()).longValue();
    }

    @Override
    public void refresh(Profile profile) {
        // refresh overwrites the profile's state with what is in the database, dropping any
        // unsaved changes to it.
        getSession().refresh(profile);
    }
}
