/*
 * Persists the link that offers a campaign in a channel, one row per pair. Campaigns are compared
 * by their own equals and hashCode. Channels are compared and hashed through their id instead. A
 * saved channel therefore matches any instance with the same id. An unsaved channel, whose id is
 * null, matches only itself, and its part of the hash is 0.
 */
package com.vmops.model;

import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * A channel in which a campaign is offered. Two links are equal when they join the same campaign
 * and channel.
 */
@Entity
@Table(name = "campaign_promotions_in_channels")
public class CampaignPromotionsInChannels extends EntityBase {

    private static final long serialVersionUID = 1L;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "campaign_promotion_id", nullable = false)
    private CampaignPromotion campaignPromotion;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "channel_id", nullable = false)
    private Channel channel;

    public CampaignPromotionsInChannels() {
    }

    public CampaignPromotionsInChannels(CampaignPromotion campaignPromotion, Channel channel) {
        this.campaignPromotion = campaignPromotion;
        this.channel = channel;
    }

    public CampaignPromotion getCampaignPromotion() {
        return campaignPromotion;
    }

    public Channel getChannel() {
        return channel;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof CampaignPromotionsInChannels)) {
            return false;
        }
        CampaignPromotionsInChannels other = (CampaignPromotionsInChannels) obj;
        // Both parts go through same(), which takes its channel branch whenever the first argument
        // is a Channel.
        return same(campaignPromotion, other.getCampaignPromotion()) && same(channel, other.getChannel());
    }

    @Override
    public int hashCode() {
        // Uses the channel's id rather than Channel.hashCode. A loaded row and a proxy of the same
        // saved channel, both with id 7, then hash alike, just as same() treats them as equal.
        return 31 * (campaignPromotion == null ? 0 : campaignPromotion.hashCode())
                + (channel == null || channel.getId() == null ? 0 : channel.getId().hashCode());
    }

    /** Campaigns compare by their own equality, channels by id (identity while unsaved). */
    private static boolean same(Object first, Object second) {
        if (first == second) {
            return true;
        }
        if (first == null || second == null) {
            return false;
        }
        if (first instanceof Channel) {
            // Example: two channels with id 7 match. Two channels with null ids reach here only if
            // they are different instances, and a null id returns false, so they do not match.
            Long id = ((Channel) first).getId();
            return id != null && second instanceof Channel && id.equals(((Channel) second).getId());
        }
        return first.equals(second);
    }
}
