package com.vmops.service;

import java.math.BigDecimal;
import java.util.Currency;
import java.util.Date;
import java.util.List;
import java.util.Map;

import com.vmops.model.CampaignPromotion;
import com.vmops.model.PromotionSignup;
import com.vmops.model.PromotionToken;
import com.vmops.model.Tenant;
import com.vmops.model.TenantPromotion;

/**
 * Promotion campaigns, the tokens that give access to them, signups, and the promotions tenants
 * hold. A campaign is available from the day it starts to the day it ends (both included) while
 * it is enabled. Pages count from 1; a page or page size of 0 gives all.
 */
public interface PromotionService {

    /** Stores a new campaign as it is. */
    CampaignPromotion createCampaign(CampaignPromotion campaignPromotion);

    /**
     * Stores a campaign offered in the channels of the given ids (every channel when null), with
     * an amount off per currency code for each entry of the map (none when null). A trial
     * campaign without amounts gives 100 percent off.
     *
     * @throws IllegalArgumentException when the campaign has no code or no promo code
     */
    CampaignPromotion createCampaignPromotion(CampaignPromotion campaignPromotion, List<String> channelIds,
            Map<String, BigDecimal> currencyCodeToDiscount);

    /**
     * Stores the changes of a stored campaign, with its channels and amounts replaced as in
     * createCampaignPromotion.
     *
     * @throws IllegalArgumentException when the campaign has started and its code or promo code
     *         differs from the stored one, or when it has no code or no promo code
     */
    CampaignPromotion editCampaignPromotion(CampaignPromotion campaignPromotion, List<String> channelIds,
            Map<String, BigDecimal> currencyCodeToDiscount);

    /** Copies the campaign onto the stored one and returns that. */
    CampaignPromotion mergeCampaignPromotion(CampaignPromotion campaignPromotion);

    /**
     * One page of the campaigns. Under the paging rule above, 0 for the page or the page size
     * gives every campaign.
     */
    List<CampaignPromotion> listCampaignPromotions(int page, int perPage);

    /**
     * The campaign with this code.
     *
     * @throws IllegalArgumentException when there is none
     */
    CampaignPromotion locateCampaignByCode(String code);

    /** The campaign with this id, or null. */
    CampaignPromotion locateCampaignById(String id);

    /** The campaign of the token with this code, else the campaign with this promo code, or null. */
    CampaignPromotion locatePromotionByToken(String code);

    /**
     * Every token of the campaign. The overload below gives them one page at a time.
     */
    List<PromotionToken> listTokensByCampaign(CampaignPromotion campaignPromotion);

    /**
     * One page of the campaign's tokens. A page or page size of 0 gives all of them, as the
     * overload above does.
     */
    List<PromotionToken> listTokensByCampaign(CampaignPromotion campaignPromotion, int page, int perPage);

    /** Stores the token, made now by the current user unless said otherwise. */
    PromotionToken saveToken(PromotionToken promotionToken);

    /** True when a token has this code and its campaign is available and not full. */
    boolean validatePromotionalToken(String code);

    /** Stores a new token with a fresh code for the campaign. */
    PromotionToken generatePromotionalToken(CampaignPromotion campaignPromotion);

    /** The signup made with the token of this code, or null. */
    PromotionSignup locatePromotionSignUpByCode(String tokenCode);

    /** The signup made with this e-mail address, or null. */
    PromotionSignup locatePromotionSignUpByEmail(String email);

    /** The currency of the signup made with the token of this code, or null. */
    Currency getPromotionalCurrency(String tokenCode);

    /**
     * Enrols the tenant in the campaign of the token with this code, from now. The promotion of a
     * trial campaign or a trial account lasts the campaign's duration in days; any other lasts
     * that many billing periods. A campaign without a duration gives a promotion without end.
     *
     * @throws IllegalArgumentException when no token has this code or its campaign is not available
     * @throws com.vmops.service.exceptions.TrialMaxAccountReachedException when the campaign has
     *         taken as many signups as it allows
     */
    TenantPromotion createTenantPromotion(String tokenCode, Tenant tenant);

    /** The tenant's promotion active at the date, or null. */
    TenantPromotion findActiveTenantPromotionAsOf(Tenant tenant, Date date);

    /** Ends the tenant's active promotions now. */
    void terminateTenantPromotion(Tenant tenant);

    /**
     * The amount a FIXED_AMOUNT campaign takes off in the tenant's currency, or null when it sets
     * none for that currency.
     *
     * @throws IllegalAccessError when the campaign is not a FIXED_AMOUNT campaign
     */
    BigDecimal getDiscountAmountForTenant(CampaignPromotion campaignPromotion, Tenant tenant);

    /**
     * Takes the amount from the discount the promotion has left.
     *
     * @throws IllegalArgumentException when less than the amount is left
     */
    void discountTakenForPromotion(TenantPromotion tenantPromotion, BigDecimal amount);
}
