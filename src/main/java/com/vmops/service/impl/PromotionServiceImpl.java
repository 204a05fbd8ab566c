/*
 * Manages promotion campaigns, the token codes that lead to them, and the promotions that tenants
 * take through those tokens. A campaign is created or edited by storing the entity and passing it
 * to configure, which sets its discount defaults, channel links and per-currency amounts, then
 * flushes. A token is usable while its campaign is enabled, lies within its start and end days by
 * the DateTimeService clock, and is below its maxAccounts count of tenant promotions.
 * createTenantPromotion checks the same conditions and records the start, the end and any fixed
 * discount, which discountTakenForPromotion then draws down. Methods write in the class-level
 * transaction unless they are marked read-only.
 */
package com.vmops.service.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Currency;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.RandomStringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.annotation.Transactional;

import com.vmops.internal.service.ActorService;
import com.vmops.model.CampaignPromotion;
import com.vmops.model.CampaignPromotion.DiscountType;
import com.vmops.model.CampaignPromotionDiscountAmount;
import com.vmops.model.CampaignPromotionsInChannels;
import com.vmops.model.Channel;
import com.vmops.model.CurrencyValue;
import com.vmops.model.PromotionSignup;
import com.vmops.model.PromotionToken;
import com.vmops.model.Tenant;
import com.vmops.model.TenantPromotion;
import com.vmops.persistence.CampaignPromotionDAO;
import com.vmops.persistence.CampaignPromotionDiscountAmountDAO;
import com.vmops.persistence.ChannelDAO;
import com.vmops.persistence.CurrencyValueDAO;
import com.vmops.persistence.PromotionSignupDAO;
import com.vmops.persistence.PromotionTokenDAO;
import com.vmops.persistence.TenantPromotionDAO;
import com.vmops.portal.config.Configuration;
import com.vmops.portal.config.Configuration.Names;
import com.vmops.service.ChannelService;
import com.vmops.service.DateTimeService;
import com.vmops.service.PromotionService;
import com.vmops.service.exceptions.TrialMaxAccountReachedException;
import com.vmops.utils.BillingUtils.BillingPeriodType;
import com.vmops.utils.DateUtils;

@Transactional
public class PromotionServiceImpl implements PromotionService {

    /**
     * Shared by editCampaignPromotion and locateCampaignByCode, so both report a missing campaign
     * with the same text.
     */
    private static final String NO_SUCH_CAMPAIGN = "No Such Campaign Available";

    /** Length of a generated token code. */
    private static final int TOKEN_CODE_LENGTH = 12;

    @Autowired
    private CampaignPromotionDAO campaignPromotionDAO;

    @Autowired
    private CampaignPromotionDiscountAmountDAO campaignPromotionDiscountAmountDAO;

    @Autowired
    private PromotionTokenDAO promotionTokenDAO;

    @Autowired
    private PromotionSignupDAO promotionSignupDAO;

    @Autowired
    private TenantPromotionDAO tenantPromotionDAO;

    @Autowired
    private ChannelDAO channelDAO;

    @Autowired
    private CurrencyValueDAO currencyValueDAO;

    @Autowired
    private ChannelService channelService;

    @Autowired
    private DateTimeService dateTimeService;

    @Autowired
    private ActorService actorService;

    /** Read for the billing period model. */
    @Autowired
    private Configuration config;

    /** Read for the length of a fixed-length billing period. */
    @Autowired
    private Configuration appConfig;

    @Override
    public CampaignPromotion createCampaign(CampaignPromotion campaignPromotion) {
        return campaignPromotionDAO.save(campaignPromotion);
    }

    @Override
    public CampaignPromotion createCampaignPromotion(CampaignPromotion campaignPromotion, List<String> channelIds,
            Map<String, BigDecimal> currencyCodeToDiscount) {
        // Codes are checked before the first save, so a campaign without them is never stored.
        requireCodes(campaignPromotion);
        campaignPromotionDAO.save(campaignPromotion);
        // configure saves the campaign a second time after adding its links and amounts, then
        // flushes.
        return configure(campaignPromotion, channelIds, currencyCodeToDiscount);
    }

    @Override
    public CampaignPromotion editCampaignPromotion(CampaignPromotion campaignPromotion, List<String> channelIds,
            Map<String, BigDecimal> currencyCodeToDiscount) {
        requireCodes(campaignPromotion);
        // The stored copy is read so that its codes can be compared with the incoming ones before
        // anything is merged.
        CampaignPromotion stored = campaignPromotionDAO.find(campaignPromotion.getId());
        if (stored == null) {
            throw new IllegalArgumentException(NO_SUCH_CAMPAIGN);
        }
        // Judged by day: a start date later today still counts as started. After that day, the
        // code and promo code are frozen; ObjectUtils.equals treats two nulls as equal.
        if (hasStarted(stored)
                && (!ObjectUtils.equals(stored.getCode(), campaignPromotion.getCode()) || !ObjectUtils.equals(
                        stored.getPromoCode(), campaignPromotion.getPromoCode()))) {
            throw new IllegalArgumentException("Campaign " + stored.getCode()
                    + " has started: its code and promo code cannot change");
        }
        // configure works on the managed instance that merge returns, not on the argument, so its
        // collections are the ones persisted.
        return configure(campaignPromotionDAO.merge(campaignPromotion), channelIds, currencyCodeToDiscount);
    }

    @Override
    public CampaignPromotion mergeCampaignPromotion(CampaignPromotion campaignPromotion) {
        return campaignPromotionDAO.merge(campaignPromotion);
    }

    @Override
    @Transactional(readOnly = true)
    public List<CampaignPromotion> listCampaignPromotions(int page, int perPage) {
        return campaignPromotionDAO.list(page, perPage);
    }

    @Override
    @Transactional(readOnly = true)
    public CampaignPromotion locateCampaignByCode(String code) {
        CampaignPromotion campaignPromotion = campaignPromotionDAO.findByCode(code);
        if (campaignPromotion == null) {
            throw new IllegalArgumentException(NO_SUCH_CAMPAIGN);
        }
        return campaignPromotion;
    }

    @Override
    @Transactional(readOnly = true)
    public CampaignPromotion locateCampaignById(String id) {
        return campaignPromotionDAO.find(id);
    }

    @Override
    @Transactional(readOnly = true)
    public CampaignPromotion locatePromotionByToken(String code) {
        // A null code returns null without running any query.
        if (code == null) {
            return null;
        }
        // Token codes are looked up first, so a token and a campaign promo code with the same text
        // resolve to the token's campaign.
        PromotionToken promotionToken = promotionTokenDAO.findByCode(code);
        if (promotionToken != null) {
            return promotionToken.getCampaignPromotion();
        }
        return campaignPromotionDAO.findByPromoCode(code);
    }

    @Override
    @Transactional(readOnly = true)
    public List<PromotionToken> listTokensByCampaign(CampaignPromotion campaignPromotion) {
        return promotionTokenDAO.findAllByCampaign(campaignPromotion);
    }

    @Override
    @Transactional(readOnly = true)
    public List<PromotionToken> listTokensByCampaign(CampaignPromotion campaignPromotion, int page, int perPage) {
        return promotionTokenDAO.findAllByCampaign(campaignPromotion, page, perPage);
    }

    @Override
    public PromotionToken saveToken(PromotionToken promotionToken) {
        // Only missing audit values are filled, so saving an existing token again keeps its
        // original creator and date.
        if (promotionToken.getCreateDate() == null) {
            promotionToken.setCreateDate(now());
        }
        if (promotionToken.getCreateBy() == null) {
            promotionToken.setCreateBy(actorService.getActor());
        }
        return promotionTokenDAO.save(promotionToken);
    }

    @Override
    @Transactional(readOnly = true)
    public boolean validatePromotionalToken(String code) {
        // A null code yields false without a query.
        PromotionToken promotionToken = code == null ? null : promotionTokenDAO.findByCode(code);
        // The conditions short-circuit, so the signup count in hasRoom is queried only for an
        // available campaign.
        return promotionToken != null && isAvailable(promotionToken.getCampaignPromotion())
                && hasRoom(promotionToken.getCampaignPromotion());
    }

    @Override
    public PromotionToken generatePromotionalToken(CampaignPromotion campaignPromotion) {
        String code;
        // Draws 12 alphanumeric characters and upper-cases them, so the code has 36 possible
        // symbols per position. The loop retries until the DAO finds no token with that code.
        do {
            code = RandomStringUtils.randomAlphanumeric(TOKEN_CODE_LENGTH).toUpperCase();
        } while (promotionTokenDAO.findByCode(code) != null);
        return saveToken(new PromotionToken(campaignPromotion, code));
    }

    @Override
    @Transactional(readOnly = true)
    public PromotionSignup locatePromotionSignUpByCode(String tokenCode) {
        // A null code, or a code without a token, gives null.
        PromotionToken promotionToken = tokenCode == null ? null : promotionTokenDAO.findByCode(tokenCode);
        return promotionToken == null ? null : promotionSignupDAO.findByToken(promotionToken);
    }

    @Override
    @Transactional(readOnly = true)
    public PromotionSignup locatePromotionSignUpByEmail(String email) {
        return promotionSignupDAO.findByEmail(email);
    }

    @Override
    @Transactional(readOnly = true)
    public Currency getPromotionalCurrency(String tokenCode) {
        PromotionSignup promotionSignup = locatePromotionSignUpByCode(tokenCode);
        return promotionSignup == null ? null : promotionSignup.getCurrency();
    }

    @Override
    public TenantPromotion createTenantPromotion(String tokenCode, Tenant tenant) {
        // A null code is reported the same way as an unknown one, with "null" in the message.
        PromotionToken promotionToken = tokenCode == null ? null : promotionTokenDAO.findByCode(tokenCode);
        if (promotionToken == null) {
            throw new IllegalArgumentException("No promotion token " + tokenCode);
        }
        CampaignPromotion campaignPromotion = promotionToken.getCampaignPromotion();
        // Availability is checked before room, so an expired full campaign reports
        // IllegalArgumentException rather than TrialMaxAccountReachedException.
        if (!isAvailable(campaignPromotion)) {
            throw new IllegalArgumentException("Campaign " + campaignPromotion.getCode() + " is not available");
        }
        if (!hasRoom(campaignPromotion)) {
            // Example: with maxAccounts 5 and 5 tenant promotions already counted, this is thrown.
            throw new TrialMaxAccountReachedException("Campaign " + campaignPromotion.getCode() + " has taken its "
                    + campaignPromotion.getMaxAccounts() + " signups");
        }
        // One "now" serves both as the start and as the base of the end date, so the two stay
        // consistent.
        Date start = now();
        TenantPromotion tenantPromotion = new TenantPromotion(tenant);
        tenantPromotion.setPromotionToken(promotionToken);
        tenantPromotion.setStartDate(start);
        // A tenant without an account type counts as not on trial.
        tenantPromotion.setEndDate(getEndDate(campaignPromotion, start, tenant.getAccountType() != null
                && tenant.getAccountType().isTrial()));
        // Only fixed-amount campaigns carry an unused discount. It stays null when the campaign
        // has no amount for the tenant's currency.
        if (campaignPromotion.getDiscountType() == DiscountType.FIXED_AMOUNT) {
            tenantPromotion.setUnusedDiscount(getDiscountAmountForTenant(campaignPromotion, tenant));
        }
        return tenantPromotionDAO.save(tenantPromotion);
    }

    @Override
    @Transactional(readOnly = true)
    public TenantPromotion findActiveTenantPromotionAsOf(Tenant tenant, Date date) {
        return tenantPromotionDAO.findByTenantAndActiveAsOf(tenant, date);
    }

    @Override
    public void terminateTenantPromotion(Tenant tenant) {
        Date now = now();
        // Every promotion of the tenant active at this moment ends now, not only the latest one.
        for (TenantPromotion tenantPromotion : tenantPromotionDAO.findAllByTenantAndActiveAsOf(tenant, now)) {
            tenantPromotion.setEndDate(now);
            tenantPromotionDAO.save(tenantPromotion);
        }
    }

    @Override
    @Transactional(readOnly = true)
    public BigDecimal getDiscountAmountForTenant(CampaignPromotion campaignPromotion, Tenant tenant) {
        if (campaignPromotion.getDiscountType() != DiscountType.FIXED_AMOUNT) {
            // Callers must pass only FIXED_AMOUNT campaigns; createTenantPromotion checks the type
            // before calling.
            throw new IllegalAccessError("This discount type doesn't allow fixed amount discount.");
        }
        CampaignPromotionDiscountAmount amount = campaignPromotionDiscountAmountDAO.findByCampaignAndCurrency(
                campaignPromotion, tenant.getCurrency());
        // Null when the campaign has no amount for the tenant's currency.
        return amount == null ? null : amount.getDiscount();
    }

    @Override
    public void discountTakenForPromotion(TenantPromotion tenantPromotion, BigDecimal amount) {
        // A null balance counts as zero, so any positive amount taken against it throws.
        BigDecimal unused = tenantPromotion.getUnusedDiscount() == null ? BigDecimal.ZERO : tenantPromotion
                .getUnusedDiscount();
        // compareTo ignores scale, so 10.0 and 10 compare equal. Example: unused 10 and amount 4
        // leave 6; an amount of 12 throws and leaves the balance as it was.
        if (unused.compareTo(amount) < 0) {
            throw new IllegalArgumentException("Tenant " + tenantPromotion.getTenant().getName() + " only has "
                    + unused + " discount. Not enough to cover " + amount);
        }
        tenantPromotion.setUnusedDiscount(unused.subtract(amount));
        tenantPromotionDAO.save(tenantPromotion);
    }

    /** "Now" of the business clock, as a copy that the clock does not share. */
    private Date now() {
        return new Date(dateTimeService.getCurrentDate().getTime());
    }

    private static void requireCodes(CampaignPromotion campaignPromotion) {
        if (campaignPromotion.getCode() == null) {
            throw new IllegalArgumentException("A campaign needs a code");
        }
        if (campaignPromotion.getPromoCode() == null) {
            throw new IllegalArgumentException("A campaign needs a promo code");
        }
    }

    /**
     * Sets the discount, channels and amounts of a stored campaign and writes them. A trial
     * campaign without amounts takes 100 percent off; a fixed-amount campaign has no percentage.
     */
    private CampaignPromotion configure(CampaignPromotion campaignPromotion, List<String> channelIds,
            Map<String, BigDecimal> currencyCodeToDiscount) {
        // Runs before the fixed-amount check, so a trial campaign without amounts always ends up
        // as 100 percent off.
        if (campaignPromotion.isTrial() && currencyCodeToDiscount == null) {
            campaignPromotion.setDiscountType(DiscountType.PERCENTAGE);
            campaignPromotion.setPercentOff(new BigDecimal(100));
        }
        if (campaignPromotion.getDiscountType() == DiscountType.FIXED_AMOUNT) {
            campaignPromotion.setPercentOff(null);
        }
        // Channels and amounts are set before the save, so the single save and flush write them
        // together with the campaign.
        setChannels(campaignPromotion, channelIds);
        setDiscountAmounts(campaignPromotion, currencyCodeToDiscount);
        campaignPromotionDAO.save(campaignPromotion);
        campaignPromotionDAO.flush();
        return campaignPromotion;
    }

    /** Links the campaign to the channels of the ids (every channel for null) and to no others. */
    private void setChannels(CampaignPromotion campaignPromotion, List<String> channelIds) {
        List<Channel> channels;
        if (channelIds == null) {
            channels = channelService.getChannels(null, null, null);
        } else {
            channels = new ArrayList<Channel>();
            // An unknown id throws before the existing links are touched.
            for (String channelId : channelIds) {
                Channel channel = channelDAO.find(channelId);
                if (channel == null) {
                    throw new IllegalArgumentException("No channel " + channelId);
                }
                channels.add(channel);
            }
        }
        // The new links are built for comparison; existing links that compare equal to them are
        // kept as they are.
        Set<CampaignPromotionsInChannels> wanted = new HashSet<CampaignPromotionsInChannels>();
        for (Channel channel : channels) {
            wanted.add(new CampaignPromotionsInChannels(campaignPromotion, channel));
        }
        Set<CampaignPromotionsInChannels> links = campaignPromotion.getCampaignPromotionsInChannels();
        // retainAll drops the links not wanted, and addAll then adds only the wanted links that
        // are not already in the set. The result is that existing entities are reused rather than
        // replaced.
        links.retainAll(wanted);
        links.addAll(wanted);
    }

    /** Gives the campaign one amount per currency code of the map (none for null), and no others. */
    private void setDiscountAmounts(CampaignPromotion campaignPromotion, Map<String, BigDecimal> currencyCodeToDiscount) {
        Set<CampaignPromotionDiscountAmount> amounts = campaignPromotion.getCampaignPromotionDiscountAmount();
        if (currencyCodeToDiscount == null) {
            // A null map removes every amount, which matches the trial default in configure.
            amounts.clear();
            return;
        }
        Set<String> present = new HashSet<String>();
        // Existing amounts are updated in place or removed, and present records their codes so the
        // next loop adds only new ones. Example: existing USD and EUR amounts with a map of {USD:
        // 5, GBP: 3} update USD to 5, remove EUR and add GBP.
        for (Iterator<CampaignPromotionDiscountAmount> it = amounts.iterator(); it.hasNext();) {
            CampaignPromotionDiscountAmount amount = it.next();
            String currencyCode = amount.getCurrencyValue().getCurrencyCode();
            if (currencyCodeToDiscount.containsKey(currencyCode)) {
                amount.setDiscount(currencyCodeToDiscount.get(currencyCode));
                present.add(currencyCode);
            } else {
                it.remove();
            }
        }
        for (Map.Entry<String, BigDecimal> entry : currencyCodeToDiscount.entrySet()) {
            if (!present.contains(entry.getKey())) {
                CurrencyValue currencyValue = currencyValueDAO.findByCurrencyCode(entry.getKey());
                if (currencyValue == null) {
                    // An unknown currency throws after the existing amounts have already been
                    // changed in the set; the transaction's rollback is what undoes them.
                    throw new IllegalArgumentException("No currency " + entry.getKey());
                }
                amounts.add(new CampaignPromotionDiscountAmount(campaignPromotion, entry.getValue(), currencyValue));
            }
        }
    }

    /** True when the campaign has started, judged by day. */
    private boolean hasStarted(CampaignPromotion campaignPromotion) {
        // A null start date means the campaign has not started. A start date of today counts as
        // started, at any hour.
        return campaignPromotion.getStartDate() != null
                && !DateUtils.truncate(campaignPromotion.getStartDate()).after(DateUtils.truncate(now()));
    }

    /** True when the campaign is enabled, has started and has not ended, judged by day. */
    private boolean isAvailable(CampaignPromotion campaignPromotion) {
        Date endDate = campaignPromotion.getEndDate();
        // The end day is inclusive: a campaign ending today is still available. A null end date
        // never expires.
        return campaignPromotion.isEnabled() && hasStarted(campaignPromotion)
                && (endDate == null || !DateUtils.truncate(endDate).before(DateUtils.truncate(now())));
    }

    /** True when the campaign may take another signup. */
    private boolean hasRoom(CampaignPromotion campaignPromotion) {
        Integer maxAccounts = campaignPromotion.getMaxAccounts();
        // A null maximum means unlimited. Otherwise the count of tenant promotions must stay
        // strictly below it.
        return maxAccounts == null || tenantPromotionDAO.countByCampaign(campaignPromotion) < maxAccounts;
    }

    /**
     * The end of a promotion of the campaign that starts at the date: none without a duration; the
     * duration in days for a trial campaign or a trial account; otherwise the duration in billing
     * periods, which are calendar months (the end falling one day past the last) unless they have a
     * fixed length.
     */
    private Date getEndDate(CampaignPromotion campaignPromotion, Date start, boolean trialAccount) {
        // The field is named for days, but for non-trial campaigns it counts billing periods.
        Integer duration = campaignPromotion.getDurationDays();
        if (duration == null) {
            return null;
        }
        if (campaignPromotion.isTrial() || trialAccount) {
            // Example: a start of 10 January and a duration of 30 give 9 February.
            return DateUtils.addDays(start, duration);
        }
        BillingPeriodType type = BillingPeriodType.valueOfSetting(config
                .getIntValue(Names.com_citrix_cpbm_portal_billing_billingPeriod_type));
        if (type == BillingPeriodType.FIXED_LENGTH) {
            // Example: a duration of 3 with a configured period length of 30 gives an end 90 days
            // after the start.
            return DateUtils.addDays(start,
                    duration * appConfig.getIntValue(Names.com_citrix_cpbm_portal_billing_billingPeriod_config));
        }
        // Example: a start of 10 January and a duration of 2 give 10 March, plus one day, which is
        // 11 March.
        return DateUtils.addOneDay(DateUtils.addMonths(start, duration));
    }
}
