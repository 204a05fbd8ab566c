package com.vmops.persistence;

import java.util.Date;
import java.util.List;

import com.vmops.model.Catalog;
import com.vmops.model.Channel;
import com.vmops.model.Revision;
import com.vmops.portal.config.SearchParams;

/**
 * Price book revisions. A null catalog or channel stands for the reference price book. "Now" is
 * the real clock, so that a revision the caller has just dated takes effect at once.
 */
public interface RevisionDAO extends GenericDAO<Revision> {

    /** The catalog's revisions that started by the date, newest first, paged by the optional params. */
    List<Revision> getHistoryRevisions(Catalog catalog, Date date, SearchParams searchParams);

    /** The earliest start date after now of a reference price book revision, or null. */
    Date getReferencePriceBookPlanndedRevisionDate();

    /** The revision of the channel's catalog in force now: the latest one started. */
    Revision getCurrentRevision(Channel channel);

    /** Every revision of the catalog, by id. */
    List<Revision> locateAllCatalogRevisions(Catalog catalog);

    /** Every revision of the catalog, by id. */
    List<Revision> getAllRevisions(Catalog catalog);

    /**
     * The channel's planned revision: the one without a start date, else the latest one that
     * starts after now; null when there is none.
     */
    Revision getFutureRevision(Channel channel);

    /**
     * The channel's revision in force at the date: the latest one started by then, or null. A null
     * date asks for the planned revision (see getFutureRevision).
     */
    Revision getRevision(Channel channel, Date date);

    /** Every revision of every price book, by id, paged by the optional params. */
    List<Revision> findAll(SearchParams searchParams);
}
