/*
 * Looks up countries by name, by countryCode2 or by isdCode, and lists them with optional filters,
 * sorting and paging.
 */
package com.vmops.persistence.hibernate;

import java.util.List;

import org.hibernate.Criteria;
import org.hibernate.criterion.MatchMode;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;

import com.vmops.model.Country;
import com.vmops.persistence.CountryDAO;
import org.springframework.stereotype.Repository;

@Repository
public class CountryDAOImpl extends GenericHibernateDAO<Country> implements CountryDAO {

    @Override
    public Country findByName(String name) {
        return first("from Country where name = ?", name);
    }

    @Override
    public Country findByCode(String countryCode2) {
        return first("from Country where countryCode2 = ?", countryCode2);
    }

    @Override
    public List<Country> findByIsdCode(String isdCode) {
        // Several countries can share an isdCode, so this returns all of them, sorted by their
        // order property.
        return list("from Country c where c.isdCode = ? order by c.order", isdCode);
    }

    @Override
    public List<Country> getCountries(String name, String countryCode2, String isdCode, Integer page, Integer perPage, Country.OrderBy orderBy, Boolean ascending) {
        // Countries whose order is null are left out of this listing, while the single-row finders
        // above still return them.
        Criteria criteria = getSession().createCriteria(Country.class).add(Restrictions.isNotNull("order"));
        if (name != null) {
            // This is a substring match on the name, unlike the exact match in findByName.
            criteria.add(Restrictions.like("name", name, MatchMode.ANYWHERE));
        }
        if (countryCode2 != null) {
            criteria.add(Restrictions.eq("countryCode2", countryCode2));
        }
        if (isdCode != null) {
            criteria.add(Restrictions.eq("isdCode", isdCode));
        }
        // A null orderBy sorts by the property of OrderBy.ORDER, and a null ascending sorts
        // upward, so all-null arguments list every country that has an order, in ascending order.
        String property = orderBy == null ? Country.OrderBy.ORDER.getProperty() : orderBy.getProperty();
        criteria.addOrder(ascending == null || ascending ? Order.asc(property) : Order.desc(property));
        // Paging needs both values: page 2 of 50 starts at row 50.
        if (page != null && perPage != null) {
            criteria.setFirstResult((page - 1) * perPage).setMaxResults(perPage);
        }
        @SuppressWarnings("unchecked")
        List<Country> countries = criteria.list();
        return countries;
    }
}
