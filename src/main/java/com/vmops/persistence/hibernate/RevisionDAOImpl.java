/*
 * Reads price book revisions, each tied to a catalog or, when the catalog is null, to the
 * reference price book. ofCatalog builds the query text and params builds the matching bind
 * values: params puts the catalog first exactly when ofCatalog wrote a placeholder for it.
 * getCurrentRevision asks getRevision for now, and getRevision passes a null date on to
 * getFutureRevision.
 */
package com.vmops.persistence.hibernate;

import java.util.Date;
import java.util.List;

import org.springframework.stereotype.Repository;

import com.vmops.model.Catalog;
import com.vmops.model.Channel;
import com.vmops.model.Revision;
import com.vmops.persistence.RevisionDAO;
import com.vmops.portal.config.SearchParams;

@Repository
public class RevisionDAOImpl extends GenericHibernateDAO<Revision> implements RevisionDAO {

    @Override
    @SuppressWarnings("unchecked")
    public List<Revision> getHistoryRevisions(Catalog catalog, Date date, SearchParams searchParams) {
        // Latest start date first, with the higher id winning a tie; the page from searchParams is
        // applied after that.
        String hql = ofCatalog(catalog, "startDate <= ? order by startDate desc, id desc");
        return paged(query(hql, params(catalog, date)), searchParams).list();
    }

    @Override
    public Date getReferencePriceBookPlanndedRevisionDate() {
        // Earliest start date after now among reference revisions; min over no rows gives null.
        return (Date) query("select min(startDate) from Revision where catalog is null and startDate > ?", new Date())
                .uniqueResult();
    }

    @Override
    public Revision getCurrentRevision(Channel channel) {
        return getRevision(channel, new Date());
    }

    @Override
    public Revision getFutureRevision(Channel channel) {
        Catalog catalog = channel == null ? null : channel.getCatalog();
        // A revision with no start date yet is preferred over any dated one, and the highest id
        // comes first among several.
        Revision planned = first(ofCatalog(catalog, "startDate is null order by id desc"), params(catalog));
        if (planned != null) {
            return planned;
        }
        // Otherwise a revision starting after now is used, ordered so that the furthest start
        // comes first.
        return first(ofCatalog(catalog, "startDate > ? order by startDate desc, id desc"), params(catalog, new Date()));
    }

    @Override
    public Revision getRevision(Channel channel, Date date) {
        if (date == null) {
            return getFutureRevision(channel);
        }
        Catalog catalog = channel == null ? null : channel.getCatalog();
        return first(ofCatalog(catalog, "startDate <= ? order by startDate desc, id desc"), params(catalog, date));
    }

    @Override
    public List<Revision> locateAllCatalogRevisions(Catalog catalog) {
        // 1 = 1 fills the condition slot, because ofCatalog always appends " and ".
        return list(ofCatalog(catalog, "1 = 1 order by id"), params(catalog));
    }

    @Override
    public List<Revision> getAllRevisions(Catalog catalog) {
        return locateAllCatalogRevisions(catalog);
    }

    @Override
    @SuppressWarnings("unchecked")
    public List<Revision> findAll(SearchParams searchParams) {
        return paged(query("from Revision order by id"), searchParams).list();
    }

    /** A query of the catalog's revisions (the reference ones for null) with a further condition. */
    private static String ofCatalog(Catalog catalog, String condition) {
        // E.g. a null catalog with "startDate <= ?" gives "from Revision where catalog is null and
        // startDate <= ?", with no catalog placeholder.
        return "from Revision where " + (catalog == null ? "catalog is null" : "catalog = ?") + " and " + condition;
    }

    /** The parameters of a query made by ofCatalog. */
    private static Object[] params(Catalog catalog, Object... rest) {
        if (catalog == null) {
            return rest;
        }
        // E.g. catalog c with rest [date] gives [c, date], matching the leading "catalog = ?".
        Object[] all = new Object[rest.length + 1];
        all[0] = catalog;
        System.arraycopy(rest, 0, all, 1, rest.length);
        return all;
    }
}
