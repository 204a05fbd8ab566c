package com.vmops.service;

import java.util.Date;
import java.util.List;

import com.vmops.model.Catalog;
import com.vmops.model.Channel;
import com.vmops.model.ChannelRevision;
import com.vmops.model.Revision;

/**
 * Sales channels and their price books. Wherever a channel is asked for, null stands for the
 * reference price book, which no channel sells directly.
 */
public interface ChannelService {

    /** The channel through which the service provider sells directly. */
    Channel getDefaultServiceProviderChannel();

    /** The channel with this id, or null. */
    Channel getChannelById(String id);

    /**
     * One page of the channels by id (pages count from 1; a null page or page size gives all),
     * those whose name holds the given text (any case) when it is not null.
     */
    List<Channel> getChannels(Integer page, Integer perPage, String name);

    /** Stores a new channel. */
    Channel createChannel(Channel channel);

    /** The catalog with this id, or null. */
    Catalog locateCatalogById(String id);

    /** The revision of the channel's price book in force now, or null. */
    Revision getCurrentRevision(Channel channel);

    /**
     * The planned revision of the channel's price book: the one without a start date, else the
     * latest one that starts after now. A new one is made when there is none.
     */
    Revision getFutureRevision(Channel channel);

    /** Dates the planned revision of the channel's price book, so that it takes effect then. */
    void setRevisionDate(Date date, Channel channel);

    /** Stores the changes to a revision. */
    Revision updateRevision(Revision revision);

    /**
     * Gives the channel's planned revision the reference prices, in force in the planned view, of
     * the bundles it offers, in the currencies it supports, where it has no price of its own; the
     * channel then keeps them when the reference price book changes.
     */
    void syncChannel(Channel channel);

    /** The revision of the channel's price book in force at the date (the planned one for null), or null. */
    Revision getRevisionForTheDateGiven(Date date, Channel channel);

    /**
     * What the channel offers at the date, or null when its price book has no revision then. A
     * null date gives the planned view. includeUnpublished asks for bundles that are not published
     * too; products have no publication state, so it does not change them. Removed bundles are
     * never offered.
     */
    ChannelRevision getChannelRevision(Channel channel, Date date, boolean includeUnpublished);

    /** What the channel offers now (see getChannelRevision). */
    ChannelRevision getCurrentChannelRevision(Channel channel, boolean includeUnpublished);

    /** What the channel offers in its planned revision (see getChannelRevision). */
    ChannelRevision getFutureChannelRevision(Channel channel, boolean includeUnpublished);
}
