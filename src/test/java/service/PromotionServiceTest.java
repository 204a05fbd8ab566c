/*
 * Integration tests that run the promotion service against Spring-wired DAOs. Each test builds
 * campaigns, tokens, signups and tenants, then checks what the service returns or stores. Helpers
 * save a campaign first and return a token or signup that points at it; most tests save the token
 * themselves before calling the service, because service lookups go by the stored code. The
 * tenant-promotion date tests either load tokens by id from the test database or put a mock
 * Configuration into the service by reflection. The @After method puts the autowired Configuration
 * back and resets the mocked current date, so a mock injected by one test does not reach the next.
 */
package service;

import com.vmops.internal.service.ActorService;
import com.vmops.model.CampaignPromotion;
import com.vmops.model.CampaignPromotion.DiscountType;
import com.vmops.model.CampaignPromotionDiscountAmount;
import com.vmops.model.CampaignPromotionsInChannels;
import com.vmops.model.Channel;
import com.vmops.model.PromotionSignup;
import com.vmops.model.PromotionToken;
import com.vmops.model.SupportedCurrency;
import com.vmops.model.Tenant;
import com.vmops.model.TenantPromotion;
import com.vmops.persistence.CampaignPromotionDAO;
import com.vmops.persistence.CampaignPromotionDiscountAmountDAO;
import com.vmops.persistence.ChannelDAO;
import com.vmops.persistence.PromotionSignupDAO;
import com.vmops.persistence.PromotionTokenDAO;
import com.vmops.persistence.TenantPromotionDAO;
import com.vmops.portal.config.Configuration;
import com.vmops.service.ChannelService;
import com.vmops.service.PromotionService;
import com.vmops.service.exceptions.TrialMaxAccountReachedException;
import com.vmops.utils.DateUtils;

import common.ServiceTestsBase;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Currency;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import junit.framework.Assert;

import static org.easymock.EasyMock.createMock;
import static org.easymock.EasyMock.expect;
import static org.easymock.EasyMock.replay;
import static org.easymock.EasyMock.verify;
import org.junit.After;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * Relies on ServiceTestsBase for random, tenantDAO, accountTypeDAO, currencyValueDAO, getRootUser,
 * getPortalUser, randomAddress, createTestTenant, unwrapProxy and mockDateTimeServiceSetter; none
 * of these are declared here.
 */
public class PromotionServiceTest extends ServiceTestsBase {

    /**
     * Service under test. Tests that swap its configuration change the "config" and "appConfig"
     * fields on the object returned by unwrapProxy(service), not on this reference.
     */
    @Autowired
    private PromotionService service;

    @Autowired
    private CampaignPromotionDAO cmpdao;

    /**
     * Token DAO. Tests use it to save tokens they build and to load preloaded tokens by the ids
     * "3", "4" and "5" for the date tests.
     */
    @Autowired
    private PromotionTokenDAO dao;

    @Autowired
    private TenantPromotionDAO tenantPromotionDAO;

    @Autowired
    PromotionSignupDAO promotionSignupDAO;

    @Autowired
    ChannelDAO channelDAO;

    @Autowired
    CampaignPromotionDiscountAmountDAO cpdaDAO;

    @Autowired
    private ChannelService channelService;

    @Autowired
    private ActorService actorService;

    /**
     * The container's real Configuration. No test reads it directly; after() copies it back into
     * the service once a test has replaced it with a mock.
     */
    @Autowired
    private Configuration configuration;

    /**
     * Builds a token that is not yet saved. Its code is "USD" plus a random int, so separate calls
     * give different codes except on a random clash. It points at a campaign that
     * createCampaignPromotion has already saved. Callers must save the token, either directly or
     * through service.saveToken, before any lookup by code can find it.
     */
    private PromotionToken createPromotionToken() {
        PromotionToken promotionToken = new PromotionToken();
        promotionToken.setCode("USD" + random.nextInt());
        CampaignPromotion campaignPromotion = this.createCampaignPromotion();
        promotionToken.setCampaignPromotion(campaignPromotion);
        // The token is created by the root user, while its campaign is created by the portal user.
        promotionToken.setCreateBy(getRootUser());
        return promotionToken;
    }

    /**
     * Saves a signup with USD as its currency and no token. Tests that need the signup linked to a
     * token set the token afterwards and save again.
     */
    private PromotionSignup createPromotionSignUp() {
        PromotionSignup promotionSignup = new PromotionSignup("TESTPRO", "TESTPRO", "testTrialToken@mail.example");
        promotionSignup.setCreateBy(getPortalUser());
        promotionSignup.setCurrency(Currency.getInstance("USD"));
        promotionSignup.setPhone("9999999999");
        promotionSignupDAO.save(promotionSignup);
        return promotionSignup;
    }

    /**
     * Saves a campaign with fixed codes and a start date of now. Every campaign made here
     * therefore shares the same code and promo code and is active from the current day. The edit
     * tests depend on that start date.
     */
    private CampaignPromotion createCampaignPromotion() {
        CampaignPromotion campaignPromotion = new CampaignPromotion();
        campaignPromotion.setCode("campaignPromoCode");
        campaignPromotion.setCreateBy(getPortalUser());
        campaignPromotion.setUpdateBy(getRootUser());
        campaignPromotion.setStartDate(new Date());
        campaignPromotion.setPromoCode("PROMO_CODE");
        this.cmpdao.save(campaignPromotion);
        return campaignPromotion;

    }

    /**
     * Builds the campaign by hand and saves it through service.createCampaign instead of the DAO.
     */
    @Test
    public void testlocatePromotion() {
        CampaignPromotion cp = new CampaignPromotion();
        cp.setCreateBy(getRootUser());
        cp.setUpdateBy(getRootUser());
        cp.setPromoCode("PROMO_CODE");
        cp.setCode("CAMP_CODE");
        service.createCampaign(cp);

        // The argument is the campaign's promo code, not a token code. The test expects
        // locatePromotionByToken to resolve a campaign from the promo code alone, with no
        // PromotionToken saved.
        CampaignPromotion promotion1 = service.locatePromotionByToken("PROMO_CODE");
        Assert.assertNotNull(promotion1);
    }

    @Test
    public void testListTokensByCampaign() {
        // initializeEntity saves only the campaign, so the token is saved on the next line before
        // the listing.
        PromotionToken promotionToken = this.initializeEntity();
        dao.save(promotionToken);
        CampaignPromotion campaignPromotion = promotionToken.getCampaignPromotion();
        List<PromotionToken> allLst = service.listTokensByCampaign(campaignPromotion);
        // Exactly one token belongs to the freshly created campaign, so both the unpaged and paged
        // calls must return a list of size 1.
        Assert.assertEquals(1, allLst.size());
        // The paged overload, called with 1 and 3, must still include the single token. With only
        // one token there is nothing beyond the first result to page past.
        List<PromotionToken> testLst = service.listTokensByCampaign(campaignPromotion, 1, 3);
        Assert.assertEquals(1, testLst.size());
    }

    /**
     * Differs from createPromotionToken: the campaign gets a random code and has no start date or
     * promo code. The token is returned unsaved.
     */
    private PromotionToken initializeEntity() {
        PromotionToken promotionToken = new PromotionToken();
        promotionToken.setCode("USD" + random.nextInt());
        CampaignPromotion campaignPromotion = new CampaignPromotion();
        campaignPromotion.setCode("USD" + random.nextInt());
        campaignPromotion.setCreateBy(getRootUser());
        campaignPromotion.setUpdateBy(getRootUser());
        this.cmpdao.save(campaignPromotion);
        promotionToken.setCampaignPromotion(campaignPromotion);
        promotionToken.setCreateBy(getRootUser());

        return promotionToken;
    }

    /**
     * The tenant uses the trial account type and the USD currency value, and is saved before
     * returning. The name argument only prefixes the random account id.
     */
    private Tenant createTenant(String name) {
        Tenant tenant = new Tenant("Acme Corp " + random.nextInt(),
                this.accountTypeDAO.getTrialAccountType(), getRootUser(), randomAddress(), true, this.currencyValueDAO
                        .findByCurrencyCode("USD"), getRootUser());
        tenant.setAccountId(name + random.nextInt());
        // The tenant's source channel is the default service-provider channel, not channel 1 used
        // by the campaign tests.
        tenant.setSourceChannel(channelService.getDefaultServiceProviderChannel());
        tenantDAO.save(tenant);
        return tenant;
    }

    @Test
    public void testFindActiveTenantDiscountAsOf() {
        Tenant tenant = createTenant("t1");

        PromotionToken promotionToken = this.createPromotionToken();
        CampaignPromotion campaignPromotion = promotionToken.getCampaignPromotion();
        // The campaign is marked as trial and saved before the token is saved, so the stored
        // campaign already carries the flag when createTenantPromotion reads it through the
        // token's code.
        campaignPromotion.setTrial(true);
        cmpdao.save(campaignPromotion);
        dao.save(promotionToken);

        String promoCode = promotionToken.getCode();

        // invoke service
        service.createTenantPromotion(promoCode, tenant);

        // Queries as of now. The promotion created a moment earlier must count as active at this
        // instant, and its token code must match the code that was passed in.
        TenantPromotion tenantPromotion = service.findActiveTenantPromotionAsOf(tenant, new Date());
        Assert.assertNotNull(tenantPromotion);
        Assert.assertEquals(promoCode, tenantPromotion.getPromotionToken().getCode());
    }

    @Test
    public void testCreateTenantDiscount() {
        Tenant tenant = createTenant("t2");

        PromotionToken promotionToken = createPromotionToken();
        CampaignPromotion campaignPromotion = promotionToken.getCampaignPromotion();
        campaignPromotion.setTrial(true);
        cmpdao.save(campaignPromotion);
        dao.save(promotionToken);

        String promoCode = promotionToken.getCode();

        // invoke service
        TenantPromotion expectedPromotion = service.createTenantPromotion(promoCode, tenant);

        Assert.assertNotNull(expectedPromotion);
        // Reads the promotion back through the DAO rather than trusting the returned object, which
        // shows that the service saved it.
        TenantPromotion tenantPromotion = tenantPromotionDAO.findByTenantAndActiveAsOf(tenant, new Date());
        Assert.assertNotNull(tenantPromotion);
        Assert.assertEquals(promoCode, tenantPromotion.getPromotionToken().getCode());
    }

    @Test
    public void testTerminateTenantPromotion() {
        Tenant tenant = createTenant("t3");

        PromotionToken promotionToken = createPromotionToken();
        CampaignPromotion campaignPromotion = promotionToken.getCampaignPromotion();
        campaignPromotion.setTrial(true);
        cmpdao.save(campaignPromotion);

        dao.save(promotionToken);

        String promoCode = promotionToken.getCode();

        // invoke service
        service.createTenantPromotion(promoCode, tenant);
        TenantPromotion tenantPromotion = tenantPromotionDAO.findByTenantAndActiveAsOf(tenant, new Date());

        Assert.assertNotNull(tenantPromotion);

        // Ends the tenant's current promotion. The check below looks one day ahead.
        service.terminateTenantPromotion(tenant);

        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DATE, 1);

        // The lookup is for tomorrow's date, and after termination it must return null. The test
        // does not check whether the promotion still counts as active for today.
        tenantPromotion = tenantPromotionDAO.findByTenantAndActiveAsOf(tenant, calendar.getTime());
        Assert.assertNull(tenantPromotion);
    }

    @Test
    public void testlistCampaignPromotions() {
        createCampaignPromotion();
        // Called with 1 and 1. The test only needs a non-empty list, which the campaign saved just
        // above guarantees.
        List<CampaignPromotion> list = service.listCampaignPromotions(1, 1);
        Assert.assertNotNull(list);
        Assert.assertTrue(list.size() > 0);
    }

    @Test
    public void testlocateCampaignByCode() {
        CampaignPromotion campaignPromotion1 = this.createCampaignPromotion();
        // Looking up the helper's fixed code must return a campaign equal to the one just saved.
        CampaignPromotion campaignPromotion2 = service.locateCampaignByCode(campaignPromotion1.getCode());
        Assert.assertEquals(campaignPromotion1, campaignPromotion2);
        try {
            // An unknown code is not answered with null. The service throws
            // IllegalArgumentException with the exact message checked below, and reaching
            // Assert.fail means no exception was thrown.
            service.locateCampaignByCode("TEST");
            Assert.fail();
        } catch (IllegalArgumentException e) {
            Assert.assertEquals(e.getMessage(), "No Such Campaign Available");
        }
    }

    @Test
    public void testmergeCampaignPromotion() {
        CampaignPromotion campaignPromotion = this.createCampaignPromotion();
        campaignPromotion.setStartDate(Calendar.getInstance().getTime());
        this.cmpdao.save(campaignPromotion);
        // A second, separately saved campaign, so that merging the first happens while other rows
        // exist; campaignPromotion2 is then reused to hold the merge result.
        CampaignPromotion campaignPromotion2 = new CampaignPromotion();
        campaignPromotion2.setPromoCode("TEST");
        campaignPromotion2.setCode("campaignPromotion2");
        campaignPromotion2.setCreateBy(getPortalUser());
        campaignPromotion2.setUpdateBy(getRootUser());
        campaignPromotion2.setStartDate(Calendar.getInstance().getTime());
        this.cmpdao.save(campaignPromotion2);

        // Merging the already saved campaign must give back an object equal to it, not the other
        // campaign.
        campaignPromotion2 = service.mergeCampaignPromotion(campaignPromotion);
        Assert.assertEquals(campaignPromotion, campaignPromotion2);
    }

    @Test
    public void testlocateCampaignById() {
        CampaignPromotion campaignPromotion = this.createCampaignPromotion();
        // The service takes the id as a String, so the numeric id is converted with toString
        // before the lookup.
        CampaignPromotion promotion = service.locateCampaignById(campaignPromotion.getId().toString());
        Assert.assertEquals(campaignPromotion, promotion);
    }

    @Test
    public void testsaveToken() {
        PromotionToken promotionToken = this.createPromotionToken();
        // saveToken both stores the token and returns a non-null result; later tests rely on it to
        // persist tokens.
        Assert.assertNotNull(service.saveToken(promotionToken));
    }

    @Test
    public void testvalidatePromotionalToken() {
        PromotionToken promotionToken = this.createPromotionToken();
        service.saveToken(promotionToken);
        // The token was saved through the service. Its helper campaign starts now and has no end
        // date or enabled flag set, and validation of its code must still return true.
        boolean valid = service.validatePromotionalToken(promotionToken.getCode());
        Assert.assertTrue(valid);
    }

    @Test
    public void testlocatePromotionSignUpByCode() {
        PromotionToken promotionToken = this.createPromotionToken();
        dao.save(promotionToken);
        PromotionSignup promotionSignup1 = this.createPromotionSignUp();
        // The signup was first saved without a token, so the link is set here and saved again
        // before the lookup by token code.
        promotionSignup1.setPromotionToken(promotionToken);
        promotionSignupDAO.save(promotionSignup1);
        PromotionSignup promotionSignup2 = service.locatePromotionSignUpByCode(promotionToken.getCode());
        // Compares the tokens on the two signups, not the signup objects themselves.
        Assert.assertEquals(promotionSignup2.getPromotionToken(), promotionSignup1.getPromotionToken());
    }

    @Test
    public void testlocatePromotionSignUpByEmail() {
        PromotionSignup promotionSignup1 = this.createPromotionSignUp();
        // Lookup by the fixed email used in createPromotionSignUp must return the same signup.
        // Only one signup with that email is created in this test.
        PromotionSignup promotionSignup2 = service.locatePromotionSignUpByEmail(promotionSignup1.getEmail());
        Assert.assertEquals(promotionSignup1, promotionSignup2);
    }

    @Test
    public void testgetPromotionalCurrency() {
        PromotionToken promotionToken = this.createPromotionToken();
        dao.save(promotionToken);
        PromotionSignup promotionSignup = this.createPromotionSignUp();
        promotionSignup.setPromotionToken(promotionToken);
        promotionSignupDAO.save(promotionSignup);
        // The currency is not taken from the token or campaign but from the signup linked to the
        // token. The helper set it to USD, so that is what the assertion expects.
        Currency currency = service.getPromotionalCurrency(promotionToken.getCode());

        Assert.assertNotNull(currency);
        Assert.assertEquals(currency, promotionSignup.getCurrency());
    }

    @Test
    public void testgeneratePromotionalToken() {
        CampaignPromotion campaignPromotion = this.createCampaignPromotion();
        // Generation for an existing campaign must fill in createBy on the token, since the test
        // never sets it.
        PromotionToken token = service.generatePromotionalToken(campaignPromotion);
        Assert.assertNotNull(token);
        Assert.assertNotNull(token.getCreateBy());
    }

    @Test
    public void testgetDiscountAmountForTenant() {
        // A fixed discount of 100 in the tenant's own currency. getDiscountAmountForTenant must
        // find this row by matching the campaign and the tenant's currency.
        BigDecimal discount = BigDecimal.valueOf(100);
        Tenant tenant = this.createTenant("211");
        CampaignPromotion campaignPromotion = this.createCampaignPromotion();
        campaignPromotion.setDiscountType(DiscountType.FIXED_AMOUNT);
        CampaignPromotionDiscountAmount campaignPromotionDiscountAmount = new CampaignPromotionDiscountAmount();
        campaignPromotionDiscountAmount.setCurrencyValue(tenant.getCurrency());
        campaignPromotionDiscountAmount.setCampaignPromotion(campaignPromotion);
        // The discount type is only set on the in-memory campaign and the campaign is not saved
        // again, so the service is expected to read the type from the object passed in.
        campaignPromotion.setDiscountType(DiscountType.FIXED_AMOUNT);
        campaignPromotionDiscountAmount.setDiscount(discount);
        this.cpdaDAO.save(campaignPromotionDiscountAmount);
        // With FIXED_AMOUNT the result must equal the stored discount exactly. BigDecimal.equals
        // compares scale too, so 100 and 100.00 would not match.
        BigDecimal discountvalue = service.getDiscountAmountForTenant(campaignPromotion, tenant);
        Assert.assertNotNull(discountvalue);
        Assert.assertEquals(discountvalue, discount);

        // Switching the same object to PERCENTAGE must make the call throw IllegalAccessError with
        // the exact text checked below, instead of returning an amount.
        campaignPromotion.setDiscountType(DiscountType.PERCENTAGE);
        try {
            service.getDiscountAmountForTenant(campaignPromotion, tenant);
            Assert.fail();
        } catch (IllegalAccessError e) {
            Assert.assertEquals(e.getMessage(), "This discount type doesn't allow fixed amount discount.");
        }
    }

    @Test
    public void testdiscountTakenForPromotion() {
        // Worked example: unused discount 100, take 50, and the remaining unused discount must be
        // 50.
        BigDecimal discountAmountUsed = BigDecimal.valueOf(50);
        BigDecimal UnusedAmount = BigDecimal.valueOf(100);
        Tenant tenant = createTenant("1212");
        this.createCampaignPromotion();
        PromotionToken promotionToken = this.createPromotionToken();
        dao.save(promotionToken);
        TenantPromotion tenantPromotion = new TenantPromotion();
        tenantPromotion.setTenant(tenant);
        tenantPromotion.setPromotionToken(promotionToken);
        tenantPromotion.setUnusedDiscount(UnusedAmount);
        tenantPromotion.setStartDate(new Date());
        tenantPromotion.setEndDate(new Date());
        // The start and end dates are both now; the discount checks below do not depend on them.
        tenantPromotionDAO.save(tenantPromotion);
        /* while consuming discount unused discount will be reduced by given amount */
        BigDecimal unused = tenantPromotion.getUnusedDiscount().subtract(discountAmountUsed);
        // The test checks the same tenantPromotion instance afterwards, so the service must change
        // the object it is given, not only a stored copy.
        service.discountTakenForPromotion(tenantPromotion, discountAmountUsed);
        Assert.assertEquals(tenantPromotion.getUnusedDiscount(), unused);

        /* If unused discount is not enough then exception */
        tenantPromotion.setUnusedDiscount(BigDecimal.valueOf(0));
        tenantPromotionDAO.save(tenantPromotion);
        try {
            service.discountTakenForPromotion(tenantPromotion, discountAmountUsed);
            Assert.fail();
        } catch (IllegalArgumentException e) {
            // The expected message is built after the failed call from getUnusedDiscount, so it
            // matches only if the failed call leaves the unused discount at 0. It reads as "Tenant
            // <name> only has 0 discount. Not enough to cover 50".
            Assert.assertEquals(e.getMessage(), "Tenant " + tenantPromotion.getTenant().getName() + " only has "
                    + tenantPromotion.getUnusedDiscount() + " discount. Not enough to cover " + discountAmountUsed);
        }
    }

    @Test
    public void testlocatePromotionByToken() {
        PromotionToken promotionToken = this.createPromotionToken();
        // The campaign is enabled and given start and end dates of now. These changes reach
        // storage only through the token save below, so they depend on how saving the token
        // carries its campaign.
        promotionToken.getCampaignPromotion().setEnabled(true);
        promotionToken.getCampaignPromotion().setStartDate(new Date());
        promotionToken.getCampaignPromotion().setEndDate(new Date());
        dao.save(promotionToken);
        // The lookup goes by the token's random code, and it must return the token's own campaign.
        CampaignPromotion campaignPromotion = service.locatePromotionByToken(promotionToken.getCode());
        Assert.assertNotNull(campaignPromotion);
        Assert.assertEquals(campaignPromotion, promotionToken.getCampaignPromotion());
    }

    @Test
    public void testPromotionSignupLimitForUnlimitedDuration() {
        Tenant tenant = createTenant("1212");
        PromotionToken promotionToken = this.createPromotionToken();
        dao.save(promotionToken);
        promotionToken.getCampaignPromotion().setTrial(true);
        promotionToken.getCampaignPromotion().setMaxAccounts(1);
        // The token was saved before these changes, so the campaign is saved again to store
        // trial=true and maxAccounts=1.
        cmpdao.save(promotionToken.getCampaignPromotion());

        /*
         * Allow signup for TrialMode with maxAccount defined and no duration in
         * CampaignPromotion
         */
        TenantPromotion expectedPromotion = service.createTenantPromotion(promotionToken.getCode(), tenant);
        Assert.assertNotNull(expectedPromotion);
        // The second signup with the same token must throw TrialMaxAccountReachedException. The
        // same tenant is used both times, so a repeat by one tenant counts toward the limit.
        try {
            // should fail on our to test if we have reached the account signed
            // max
            expectedPromotion = service.createTenantPromotion(promotionToken.getCode(), tenant);
            Assert.fail();
        } catch (TrialMaxAccountReachedException ex) {
            // we expect the exception on the line just above
        }
    }

    @Test
    public void testPromotionSignupLimitForLimitedDuration() {
        Tenant tenant = createTenant("1212");
        PromotionToken promotionToken = this.createPromotionToken();
        dao.save(promotionToken);
        promotionToken.getCampaignPromotion().setTrial(true);
        // Same limit check as the unlimited case, but with durationDays 2, which shows that a set
        // duration does not change the count.
        promotionToken.getCampaignPromotion().setDurationDays(2);
        promotionToken.getCampaignPromotion().setMaxAccounts(1);
        cmpdao.save(promotionToken.getCampaignPromotion());
        /*
         * Allow signup for TrialMode with maxAccount and validFor duration
         * defined in CampaignPromotion
         */

        TenantPromotion expectedPromotion = service.createTenantPromotion(promotionToken.getCode(), tenant);

        Assert.assertNotNull(expectedPromotion);
        // With maxAccounts 1, the second call must throw TrialMaxAccountReachedException.
        try {
            // should fail on our to test if we have reached the account signed
            // max
            expectedPromotion = service.createTenantPromotion(promotionToken.getCode(), tenant);
            Assert.fail();
        } catch (TrialMaxAccountReachedException ex) {
            // we expect the exception on the line just above
        }
    }

    @Test
    public void testPromotionSignupLimit() {
        Tenant tenant = createTenant("1212");
        PromotionToken promotionToken = this.createPromotionToken();
        dao.save(promotionToken);
        promotionToken.getCampaignPromotion().setTrial(true);
        promotionToken.getCampaignPromotion().setDurationDays(2);
        // With maxAccounts 2, two calls succeed and the third must throw. This traces the limit at
        // 1, 2, then rejection.
        promotionToken.getCampaignPromotion().setMaxAccounts(2);
        cmpdao.save(promotionToken.getCampaignPromotion());
        /*
         * Allow signup for TrialMode with maxAccount and validFor duration
         * defined in CampaignPromotion
         */

        TenantPromotion expectedPromotion = service.createTenantPromotion(promotionToken.getCode(), tenant);

        Assert.assertNotNull(expectedPromotion);

        // The second signup is still within the limit of 2.
        expectedPromotion = service.createTenantPromotion(promotionToken.getCode(), tenant);
        Assert.assertNotNull(expectedPromotion);
        // The third call must throw TrialMaxAccountReachedException.
        try {
            // should fail on our to test if we have reached the account signed
            // max
            expectedPromotion = service.createTenantPromotion(promotionToken.getCode(), tenant);
            Assert.fail();
        } catch (TrialMaxAccountReachedException ex) {
            // we expect the exception on the line just above
        }
    }

    @Test
    public void testPromotionSignupLimitForNonTrial() {
        // This tenant is built by hand with the default self-registration account type instead of
        // the trial type that createTenant uses.
        Tenant tenant = new Tenant("Acme Corp " + random.nextInt(), this.accountTypeDAO
                .getDefaultSelfRegistrationAccountType(), getRootUser(), randomAddress(), true, this.currencyValueDAO
                .findByCurrencyCode("USD"), getRootUser());
        tenant.setAccountId("12222" + random.nextInt());
        tenant.setSourceChannel(channelService.getDefaultServiceProviderChannel());
        tenantDAO.save(tenant);
        PromotionToken promotionToken = this.createPromotionToken();
        dao.save(promotionToken);
        // The campaign is not marked as trial here. durationDays 3 and maxAccounts 2 are still
        // set, and the same limit is expected to apply.
        promotionToken.getCampaignPromotion().setDurationDays(3);
        promotionToken.getCampaignPromotion().setMaxAccounts(2);
        cmpdao.save(promotionToken.getCampaignPromotion());
        /* Non Trial Promotion should have maxsignup and duration set */
        TenantPromotion expectedPromotion = service.createTenantPromotion(promotionToken.getCode(), tenant);
        Assert.assertNotNull(expectedPromotion);

        expectedPromotion = service.createTenantPromotion(promotionToken.getCode(), tenant);
        Assert.assertNotNull(expectedPromotion);
        // The third call must throw the same TrialMaxAccountReachedException as in the trial
        // cases, even though the campaign is not a trial.
        try {
            // should fail on our to test if we have reached the account signed
            // max
            expectedPromotion = service.createTenantPromotion(promotionToken.getCode(), tenant);
            Assert.fail();
        } catch (TrialMaxAccountReachedException ex) {
            // we expect the exception on the line just above
        }
    }

    @Test
    public void testCreateCampaign() {
        CampaignPromotion campaignPromotion = this.createCampaignPromotion();
        campaignPromotion.setDiscountType(DiscountType.FIXED_AMOUNT);
        Set<CampaignPromotionsInChannels> campPromoChanelSet = new HashSet<CampaignPromotionsInChannels>();
        // Channel 1 is read from the test database. Its id, as a string, is the only entry in
        // channelIds.
        Channel channel = channelDAO.find(1L);
        List<String> channelIds = new ArrayList<String>();
        channelIds.add(channel.getId().toString());
        campPromoChanelSet.add(new CampaignPromotionsInChannels(campaignPromotion, channel));

        // One discount of 10 is added per currency that the channel's catalog supports. The
        // expected set is built alongside it to compare with what the service stores.
        Set<SupportedCurrency> supportedCurrency = channel.getCatalog().getSupportedCurrencies();
        HashMap<String, BigDecimal> currencyDiscountMap = new HashMap<String, BigDecimal>();
        Set<CampaignPromotionDiscountAmount> campaignPromotionDiscountAmount = new HashSet<CampaignPromotionDiscountAmount>();

        for (SupportedCurrency sc : supportedCurrency) {
            currencyDiscountMap.put(sc.getCurrency().getCurrencyCode(), new BigDecimal(10));

            campaignPromotionDiscountAmount.add(new CampaignPromotionDiscountAmount(campaignPromotion,
                    new BigDecimal(10), sc.getCurrency()));
        }
        // The campaign was already saved by the helper. createCampaignPromotion must attach the
        // channels and the currency discounts to it.
        CampaignPromotion promotion = service.createCampaignPromotion(campaignPromotion, channelIds,
                currencyDiscountMap);

        Assert.assertNotNull(promotion);

        Assert.assertNotNull(promotion.getCampaignPromotionsInChannels());
        Assert.assertEquals(1, promotion.getCampaignPromotionsInChannels().size());
        // Compares the first elements of the two sets, which only makes sense because each set
        // holds exactly one entry.
        Assert.assertEquals(campPromoChanelSet.toArray()[0], promotion.getCampaignPromotionsInChannels().toArray()[0]);

        Assert.assertEquals(DiscountType.FIXED_AMOUNT, promotion.getDiscountType());
        Assert.assertNotNull(promotion.getCampaignPromotionDiscountAmount());
        // The map has one entry per supported currency, but exactly one discount row is expected.
        // This holds only if channel 1's catalog lists a single currency.
        Assert.assertEquals(1, promotion.getCampaignPromotionDiscountAmount().size());
        Assert.assertEquals(campaignPromotionDiscountAmount.toArray()[0], promotion.getCampaignPromotionDiscountAmount()
                .toArray()[0]);

        // For FIXED_AMOUNT no percentage is stored, so getPercentOff stays null.
        Assert.assertNull(promotion.getPercentOff());

        Assert.assertNotNull(promotion.getCreateBy());
        // The creator set by the helper is the portal user, and the service must keep it rather
        // than replace it.
        Assert.assertEquals(getPortalUser(), promotion.getCreateBy());
    }

    /**
     * A null promo code must be rejected with IllegalArgumentException. Channel ids are null and
     * the discount map is empty.
     */
    @Test(expected = IllegalArgumentException.class)
    public void testCreateCampaignNullPromoCode() {
        CampaignPromotion campaignPromotion = this.createCampaignPromotion();
        campaignPromotion.setPromoCode(null);
        service.createCampaignPromotion(campaignPromotion, null, new HashMap<String, BigDecimal>());
    }

    /**
     * A null campaign code must be rejected in the same way.
     */
    @Test(expected = IllegalArgumentException.class)
    public void testCreateCampaignNullCampaignCode() {
        CampaignPromotion campaignPromotion = this.createCampaignPromotion();
        campaignPromotion.setCode(null);
        service.createCampaignPromotion(campaignPromotion, null, new HashMap<String, BigDecimal>());
    }

    @Test(expected = IllegalArgumentException.class)
    public void testEditActiveCampaignWithNewPromocode() {
        // The helper's start date of now makes this campaign active, and it is created with no
        // channels and no discounts.
        CampaignPromotion campaignPromotion = this.createCampaignPromotion();
        CampaignPromotion promotion = service.createCampaignPromotion(campaignPromotion, null, null);
        promotion.setPromoCode("BLAH");
        // Clearing the campaign DAO before the edit means a stored copy loaded by the service is a
        // separate object from the one changed in memory.
        cmpdao.clear();
        // Changing the promo code of an active campaign must throw IllegalArgumentException.
        service.editCampaignPromotion(promotion, null, null);
    }

    @Test
    public void testCreateCampaignWithNoChannel() {
        CampaignPromotion campaignPromotion = this.createCampaignPromotion();
        campaignPromotion.setDiscountType(DiscountType.FIXED_AMOUNT);
        Set<CampaignPromotionsInChannels> campPromoChanelSet = new HashSet<CampaignPromotionsInChannels>();
        // Get All Existing Channel
        List<Channel> channelList = channelService.getChannels(null, null, null);
        // One expected link is built for every channel returned by getChannels(null, null, null);
        // only the size of this set is compared later.
        for (Channel channel : channelList) {
            campPromoChanelSet.add(new CampaignPromotionsInChannels(campaignPromotion, channel));
        }
        Channel channel = channelDAO.find(1L);

        Set<SupportedCurrency> supportedCurrency = channel.getCatalog().getSupportedCurrencies();
        HashMap<String, BigDecimal> currencyDiscountMap = new HashMap<String, BigDecimal>();
        Set<CampaignPromotionDiscountAmount> campaignPromotionDiscountAmount = new HashSet<CampaignPromotionDiscountAmount>();

        for (SupportedCurrency sc : supportedCurrency) {
            currencyDiscountMap.put(sc.getCurrency().getCurrencyCode(), new BigDecimal(10));

            campaignPromotionDiscountAmount.add(new CampaignPromotionDiscountAmount(campaignPromotion,
                    new BigDecimal(10), sc.getCurrency()));
        }

        // With null channel ids, the service must link the campaign to every channel. The size
        // check below relies on this.
        CampaignPromotion promotion = service.createCampaignPromotion(campaignPromotion, null, currencyDiscountMap);

        Assert.assertNotNull(promotion);

        Assert.assertNotNull(promotion.getCampaignPromotionsInChannels());
        // The number of links must equal the number of existing channels, not 1.
        Assert.assertEquals(campPromoChanelSet.size(), promotion.getCampaignPromotionsInChannels().size());
        Assert.assertEquals(DiscountType.FIXED_AMOUNT, promotion.getDiscountType());
        Assert.assertNotNull(promotion.getCampaignPromotionDiscountAmount());
        Assert.assertEquals(1, promotion.getCampaignPromotionDiscountAmount().size());
        Assert.assertEquals(campaignPromotionDiscountAmount.toArray()[0], promotion.getCampaignPromotionDiscountAmount()
                .toArray()[0]);

        Assert.assertNotNull(promotion.getCreateBy());
        Assert.assertEquals(getPortalUser(), promotion.getCreateBy());
    }

    @Test
    public void testCreateCampaignForTrial() {
        CampaignPromotion campaignPromotion = this.createCampaignPromotion();
        // Trial campaign, created with a null discount map and no discount type set.
        campaignPromotion.setTrial(true);
        Set<CampaignPromotionsInChannels> campPromoChanelSet = new HashSet<CampaignPromotionsInChannels>();
        Channel channel = channelDAO.find(1L);
        List<String> channelIds = new ArrayList<String>();
        channelIds.add(channel.getId().toString());
        campPromoChanelSet.add(new CampaignPromotionsInChannels(campaignPromotion, channel));

        // A null discount map is allowed here because the service fills in the discount itself for
        // a trial.
        CampaignPromotion promotion = service.createCampaignPromotion(campaignPromotion, channelIds, null);

        Assert.assertNotNull(promotion);

        Assert.assertNotNull(promotion.getCampaignPromotionsInChannels());
        Assert.assertEquals(1, promotion.getCampaignPromotionsInChannels().size());
        Assert.assertEquals(campPromoChanelSet.toArray()[0], promotion.getCampaignPromotionsInChannels().toArray()[0]);

        // A trial campaign ends up with a PERCENTAGE discount and percentOff 100. new
        // BigDecimal(100) has scale 0, so the stored value must have scale 0 as well for equals to
        // pass.
        Assert.assertEquals(DiscountType.PERCENTAGE, promotion.getDiscountType());
        Assert.assertEquals(new BigDecimal(100), promotion.getPercentOff());

        Assert.assertEquals(getPortalUser(), promotion.getCreateBy());
    }

    @Test
    public void testCreateCampaignWithNullDiscountAmount() {
        CampaignPromotion campaignPromotion = this.createCampaignPromotion();
        campaignPromotion.setDiscountType(DiscountType.FIXED_AMOUNT);
        Set<CampaignPromotionsInChannels> campPromoChanelSet = new HashSet<CampaignPromotionsInChannels>();
        Channel channel = channelDAO.find(1L);
        List<String> channelIds = new ArrayList<String>();
        channelIds.add(channel.getId().toString());
        campPromoChanelSet.add(new CampaignPromotionsInChannels(campaignPromotion, channel));

        // FIXED_AMOUNT with a null discount map is accepted. Only the channel link and the
        // discount type are checked, not any discount rows.
        CampaignPromotion promotion = service.createCampaignPromotion(campaignPromotion, channelIds, null);

        Assert.assertNotNull(promotion);

        Assert.assertNotNull(promotion.getCampaignPromotionsInChannels());
        Assert.assertEquals(1, promotion.getCampaignPromotionsInChannels().size());
        Assert.assertEquals(campPromoChanelSet.toArray()[0], promotion.getCampaignPromotionsInChannels().toArray()[0]);

        Assert.assertEquals(DiscountType.FIXED_AMOUNT, promotion.getDiscountType());

        Assert.assertNotNull(promotion.getCreateBy());
        Assert.assertEquals(getPortalUser(), promotion.getCreateBy());
    }

    @Test(expected = IllegalArgumentException.class)
    public void testEditCampaignPromotionForActiveCampaign() {
        CampaignPromotion campaignPromotion = this.createCampaignPromotion();
        // The start date is still the helper's now, so this campaign is active when it is edited
        // below.
        campaignPromotion.setDiscountType(DiscountType.FIXED_AMOUNT);
        Set<CampaignPromotionsInChannels> campPromoChanelSet = new HashSet<CampaignPromotionsInChannels>();
        Channel channel = channelDAO.find(1L);
        List<String> channelIds = new ArrayList<String>();
        channelIds.add(channel.getId().toString());
        campPromoChanelSet.add(new CampaignPromotionsInChannels(campaignPromotion, channel));

        Set<SupportedCurrency> supportedCurrency = channel.getCatalog().getSupportedCurrencies();
        HashMap<String, BigDecimal> currencyDiscountMap = new HashMap<String, BigDecimal>();
        Set<CampaignPromotionDiscountAmount> campaignPromotionDiscountAmount = new HashSet<CampaignPromotionDiscountAmount>();

        for (SupportedCurrency sc : supportedCurrency) {
            currencyDiscountMap.put(sc.getCurrency().getCurrencyCode(), new BigDecimal(10));

            campaignPromotionDiscountAmount.add(new CampaignPromotionDiscountAmount(campaignPromotion,
                    new BigDecimal(10), sc.getCurrency()));
        }

        CampaignPromotion promotion = service.createCampaignPromotion(campaignPromotion, channelIds,
                currencyDiscountMap);

        Assert.assertNotNull(promotion);

        Assert.assertNotNull(promotion.getCampaignPromotionsInChannels());
        Assert.assertEquals(1, promotion.getCampaignPromotionsInChannels().size());
        Assert.assertEquals(campPromoChanelSet.toArray()[0], promotion.getCampaignPromotionsInChannels().toArray()[0]);

        Assert.assertEquals(DiscountType.FIXED_AMOUNT, promotion.getDiscountType());
        Assert.assertNotNull(promotion.getCampaignPromotionDiscountAmount());
        Assert.assertEquals(1, promotion.getCampaignPromotionDiscountAmount().size());
        Assert.assertEquals(campaignPromotionDiscountAmount.toArray()[0], promotion.getCampaignPromotionDiscountAmount()
                .toArray()[0]);

        // As in testCreateCampaign, a fixed-amount campaign has no percentage stored.
        Assert.assertNull(promotion.getPercentOff());

        Assert.assertNotNull(promotion.getCreateBy());
        Assert.assertEquals(getPortalUser(), promotion.getCreateBy());

        // change code here
        promotion.setCode("ChangedCode");
        // Clears the DAO so that the edit works against a stored copy and not the object whose
        // code was just changed.
        cmpdao.clear();
        // The test passes only if this edit throws IllegalArgumentException, because changing the
        // code of an active campaign is rejected. The checks after it run only if the edit goes
        // through.
        CampaignPromotion editedPromotion = service.editCampaignPromotion(promotion, channelIds, currencyDiscountMap);

        Assert.assertNotNull(editedPromotion);

        Assert.assertNotNull(editedPromotion.getCampaignPromotionsInChannels());
        Assert.assertEquals(1, editedPromotion.getCampaignPromotionsInChannels().size());
        Assert.assertEquals(campPromoChanelSet.toArray()[0], editedPromotion.getCampaignPromotionsInChannels()
                .toArray()[0]);

        Assert.assertEquals(DiscountType.FIXED_AMOUNT, editedPromotion.getDiscountType());
        Assert.assertNotNull(editedPromotion.getCampaignPromotionDiscountAmount());
        Assert.assertEquals(1, editedPromotion.getCampaignPromotionDiscountAmount().size());
        Assert.assertEquals(campaignPromotionDiscountAmount.toArray()[0], editedPromotion
                .getCampaignPromotionDiscountAmount().toArray()[0]);

        Assert.assertNull(editedPromotion.getPercentOff());

        Assert.assertNotNull(editedPromotion.getCreateBy());
        Assert.assertEquals(getPortalUser(), editedPromotion.getCreateBy());
        Assert.assertEquals("ChangedCode", editedPromotion.getCode());
    }

    @Test
    public void testEditCampaignPromotion() {
        CampaignPromotion campaignPromotion = this.createCampaignPromotion();
        // The start date is moved to tomorrow, so the campaign has not begun yet when it is
        // edited.
        campaignPromotion.setStartDate(DateUtils.addDays(new Date(), 1));
        campaignPromotion.setDiscountType(DiscountType.FIXED_AMOUNT);
        Set<CampaignPromotionsInChannels> campPromoChanelSet = new HashSet<CampaignPromotionsInChannels>();
        Channel channel = channelDAO.find(1L);
        List<String> channelIds = new ArrayList<String>();
        channelIds.add(channel.getId().toString());
        campPromoChanelSet.add(new CampaignPromotionsInChannels(campaignPromotion, channel));

        Set<SupportedCurrency> supportedCurrency = channel.getCatalog().getSupportedCurrencies();
        HashMap<String, BigDecimal> currencyDiscountMap = new HashMap<String, BigDecimal>();
        Set<CampaignPromotionDiscountAmount> campaignPromotionDiscountAmount = new HashSet<CampaignPromotionDiscountAmount>();

        for (SupportedCurrency sc : supportedCurrency) {
            currencyDiscountMap.put(sc.getCurrency().getCurrencyCode(), new BigDecimal(10));

            campaignPromotionDiscountAmount.add(new CampaignPromotionDiscountAmount(campaignPromotion,
                    new BigDecimal(10), sc.getCurrency()));
        }

        CampaignPromotion promotion = service.createCampaignPromotion(campaignPromotion, channelIds,
                currencyDiscountMap);

        Assert.assertNotNull(promotion);

        Assert.assertNotNull(promotion.getCampaignPromotionsInChannels());
        Assert.assertEquals(1, promotion.getCampaignPromotionsInChannels().size());
        Assert.assertEquals(campPromoChanelSet.toArray()[0], promotion.getCampaignPromotionsInChannels().toArray()[0]);

        Assert.assertEquals(DiscountType.FIXED_AMOUNT, promotion.getDiscountType());
        Assert.assertNotNull(promotion.getCampaignPromotionDiscountAmount());
        Assert.assertEquals(1, promotion.getCampaignPromotionDiscountAmount().size());
        Assert.assertEquals(campaignPromotionDiscountAmount.toArray()[0], promotion.getCampaignPromotionDiscountAmount()
                .toArray()[0]);

        Assert.assertNull(promotion.getPercentOff());

        Assert.assertNotNull(promotion.getCreateBy());
        Assert.assertEquals(getPortalUser(), promotion.getCreateBy());

        // change code here
        promotion.setCode("ChangedCode");
        // Here the code change is accepted and the same channel, discount and creator values come
        // back. Unlike the active-campaign test, the DAO is not cleared first.
        CampaignPromotion editedPromotion = service.editCampaignPromotion(promotion, channelIds, currencyDiscountMap);

        Assert.assertNotNull(editedPromotion);

        Assert.assertNotNull(editedPromotion.getCampaignPromotionsInChannels());
        Assert.assertEquals(1, editedPromotion.getCampaignPromotionsInChannels().size());
        Assert.assertEquals(campPromoChanelSet.toArray()[0], editedPromotion.getCampaignPromotionsInChannels()
                .toArray()[0]);

        Assert.assertEquals(DiscountType.FIXED_AMOUNT, editedPromotion.getDiscountType());
        Assert.assertNotNull(editedPromotion.getCampaignPromotionDiscountAmount());
        Assert.assertEquals(1, editedPromotion.getCampaignPromotionDiscountAmount().size());
        Assert.assertEquals(campaignPromotionDiscountAmount.toArray()[0], editedPromotion
                .getCampaignPromotionDiscountAmount().toArray()[0]);

        Assert.assertNull(editedPromotion.getPercentOff());

        Assert.assertNotNull(editedPromotion.getCreateBy());
        Assert.assertEquals(getPortalUser(), editedPromotion.getCreateBy());
        // The edited campaign must carry the new code.
        Assert.assertEquals("ChangedCode", editedPromotion.getCode());
    }

    @Test
    public void testCreateTenantPromotion() throws Exception {
        // A mock Configuration answers the integer billing period type with 1, the integer billing
        // period config with 3, and the string config with "3". anyTimes makes each call optional,
        // so verify also passes if some are never made.
        Configuration configuration = createMock(Configuration.class);
        expect(configuration.getIntValue(Configuration.Names.com_citrix_cpbm_portal_billing_billingPeriod_type))
                .andReturn(1).anyTimes();
        expect(configuration.getIntValue(Configuration.Names.com_citrix_cpbm_portal_billing_billingPeriod_config))
                .andReturn(3).anyTimes();
        expect(configuration.getValue(Configuration.Names.com_citrix_cpbm_portal_billing_billingPeriod_config))
                .andReturn("3").anyTimes();
        // The mock must be switched to replay before it is injected; any call to a method with no
        // recorded expectation then fails.
        replay(configuration);

        // Inject mocked configuration
        ReflectionTestUtils.setField(unwrapProxy(service), "config", configuration);
        // The same mock fills both the "config" and "appConfig" fields. after() restores the real
        // Configuration into both.
        ReflectionTestUtils.setField(unwrapProxy(service), "appConfig", configuration);

        Tenant tenant = createTestTenant(accountTypeDAO.getDefaultRegistrationAccountType());

        // Uses the preloaded token with id "5"; its campaign comes from the test data, not from
        // this test.
        TenantPromotion tenantPromotion = service.createTenantPromotion(dao.find("5").getCode(), tenant);

        Assert.assertNotNull(tenantPromotion);
        // Dates are compared as DateUtils simple date strings, so the check is on the formatted
        // value and not on exact instants. The start must format the same as today.
        Assert.assertEquals(DateUtils.getSimpleDateString(new Date()),
                DateUtils.getSimpleDateString(tenantPromotion.getStartDate()));
        Calendar calendar = Calendar.getInstance();
        // With these settings and token "5", the expected end is today plus 3 days.
        calendar.add(Calendar.DATE, 3);
        Assert.assertEquals(DateUtils.getSimpleDateString(calendar.getTime()),
                DateUtils.getSimpleDateString(tenantPromotion.getEndDate()));

        // verify checks the mock's expectations. With only anyTimes expectations, calls that were
        // never made do not fail it.
        verify(configuration);
    }

    @Test
    public void testCreateTenantPromotion2DaysValid() throws Exception {
        Configuration configuration = createMock(Configuration.class);
        expect(configuration.getIntValue(Configuration.Names.com_citrix_cpbm_portal_billing_billingPeriod_type))
                .andReturn(1).anyTimes();
        expect(configuration.getIntValue(Configuration.Names.com_citrix_cpbm_portal_billing_billingPeriod_config))
                .andReturn(3).anyTimes();
        expect(configuration.getValue(Configuration.Names.com_citrix_cpbm_portal_billing_billingPeriod_config))
                .andReturn("3").anyTimes();
        replay(configuration);

        // Inject mocked configuration
        ReflectionTestUtils.setField(unwrapProxy(service), "config", configuration);
        ReflectionTestUtils.setField(unwrapProxy(service), "appConfig", configuration);

        Tenant tenant = createTestTenant(accountTypeDAO.getDefaultRegistrationAccountType());

        // Same mocked settings as the previous test but token "3". Its expected end differs, so
        // the end date depends on the token's campaign as well as on the configuration.
        TenantPromotion tenantPromotion = service.createTenantPromotion(dao.find("3").getCode(), tenant);

        Assert.assertNotNull(tenantPromotion);
        Assert.assertEquals(DateUtils.getSimpleDateString(new Date()),
                DateUtils.getSimpleDateString(tenantPromotion.getStartDate()));
        Calendar calendar = Calendar.getInstance();
        // The expected end for token "3" is today plus 6 days.
        calendar.add(Calendar.DATE, 6);
        Assert.assertEquals(DateUtils.getSimpleDateString(calendar.getTime()),
                DateUtils.getSimpleDateString(tenantPromotion.getEndDate()));

        verify(configuration);
    }

    @Test
    public void testCreateTenantPromotion1DaysValid() throws Exception {
        // Loads campaign "4", sets durationDays to 1 and saves it before creating the tenant
        // promotion. No mock is injected, so the real Configuration is in use.
        CampaignPromotion promotion = cmpdao.find("4");
        promotion.setUpdateBy(getRootUser());
        promotion.setDurationDays(1);
        cmpdao.save(promotion);

        // The tenant has the trial account type.
        Tenant tenant = createTestTenant(accountTypeDAO.getTrialAccountType());

        // Token "4" is expected to lead to the campaign that was just changed, which the one-day
        // end date below depends on.
        TenantPromotion tenantPromotion = service.createTenantPromotion(dao.find("4").getCode(), tenant);

        Assert.assertNotNull(tenantPromotion);
        Assert.assertEquals(DateUtils.getSimpleDateString(new Date()),
                DateUtils.getSimpleDateString(tenantPromotion.getStartDate()));
        Calendar calendar = Calendar.getInstance();
        // With durationDays 1, the end is today plus 1 day.
        calendar.add(Calendar.DATE, 1);
        Assert.assertEquals(DateUtils.getSimpleDateString(calendar.getTime()),
                DateUtils.getSimpleDateString(tenantPromotion.getEndDate()));
    }

    @Test
    public void testCreateTenantPromotionTrial3DaysValid() {

        // Trial tenant with token "4" and the campaign left as loaded from the test data.
        Tenant tenant = createTestTenant(accountTypeDAO.getTrialAccountType());
        TenantPromotion tenantPromotion = service.createTenantPromotion(dao.find("4").getCode(), tenant);
        Assert.assertNotNull(tenantPromotion);
        Assert.assertEquals(DateUtils.getSimpleDateString(new Date()),
                DateUtils.getSimpleDateString(tenantPromotion.getStartDate()));
        Calendar calendar = Calendar.getInstance();
        // Without the change to durationDays, the expected end is today plus 3 days.
        calendar.add(Calendar.DATE, 3);
        Assert.assertEquals(DateUtils.getSimpleDateString(calendar.getTime()),
                DateUtils.getSimpleDateString(tenantPromotion.getEndDate()));
    }

    @Test
    public void testCreateTenantPromotionFixedDateModel() throws Exception {
        Configuration configuration = createMock(Configuration.class);
        // The type is mocked as 2 with times(1), so verify fails unless the service reads it
        // exactly once. No other configuration value is mocked, so any other call on the mock
        // fails.
        expect(configuration.getIntValue(Configuration.Names.com_citrix_cpbm_portal_billing_billingPeriod_type))
                .andReturn(2).times(1);
        replay(configuration);

        // Inject mocked configuration
        ReflectionTestUtils.setField(unwrapProxy(service), "config", configuration);
        ReflectionTestUtils.setField(unwrapProxy(service), "appConfig", configuration);

        // The token is loaded first so that the expected end date can be computed from its
        // campaign's durationDays.
        PromotionToken promotionToken = dao.find("3");
        Tenant tenant = createTestTenant(accountTypeDAO.getDefaultRegistrationAccountType());

        TenantPromotion tenantPromotion = service.createTenantPromotion(promotionToken.getCode(), tenant);

        Assert.assertNotNull(tenantPromotion);
        Assert.assertEquals(DateUtils.getSimpleDateString(new Date()),
                DateUtils.getSimpleDateString(tenantPromotion.getStartDate()));
        Calendar calendar = Calendar.getInstance();
        // Here durationDays is added as months and then one day more. For example, a value of 2
        // would give an end two months and one day after today.
        calendar.add(Calendar.MONTH, promotionToken.getCampaignPromotion().getDurationDays());
        calendar.add(Calendar.DATE, 1);
        Assert.assertEquals(DateUtils.getSimpleDateString(calendar.getTime()),
                DateUtils.getSimpleDateString(tenantPromotion.getEndDate()));

        // Confirms that the type was read exactly once.
        verify(configuration);
    }

    @Test
    public void testCreateTenantPromotionAnniversaryDateModel() throws Exception {
        Configuration configuration = createMock(Configuration.class);
        // The type is mocked as 3, again with exactly one read allowed.
        expect(configuration.getIntValue(Configuration.Names.com_citrix_cpbm_portal_billing_billingPeriod_type))
                .andReturn(3).times(1);
        replay(configuration);

        // Inject mocked configuration
        ReflectionTestUtils.setField(unwrapProxy(service), "config", configuration);
        ReflectionTestUtils.setField(unwrapProxy(service), "appConfig", configuration);

        PromotionToken promotionToken = dao.find("3");
        Tenant tenant = createTestTenant(accountTypeDAO.getDefaultRegistrationAccountType());

        TenantPromotion tenantPromotion = service.createTenantPromotion(promotionToken.getCode(), tenant);

        Assert.assertNotNull(tenantPromotion);
        Assert.assertEquals(DateUtils.getSimpleDateString(new Date()),
                DateUtils.getSimpleDateString(tenantPromotion.getStartDate()));
        Calendar calendar = Calendar.getInstance();
        // The expected end is computed the same way as in the type 2 test, durationDays months
        // plus one day, so both settings must give the same date for token "3".
        calendar.add(Calendar.MONTH, promotionToken.getCampaignPromotion().getDurationDays());
        calendar.add(Calendar.DATE, 1);
        Assert.assertEquals(DateUtils.getSimpleDateString(calendar.getTime()),
                DateUtils.getSimpleDateString(tenantPromotion.getEndDate()));

        verify(configuration);
    }

    /**
     * Runs after every test, including tests that never touched the configuration, so the service
     * always goes back to the real settings.
     */
    @After
    public void after() throws Exception {
        // Resets the date service from the base class to the current time, whatever a test set it
        // to.
        mockDateTimeServiceSetter.setCurrentDate(new Date());
        // Inject original configuration
        ReflectionTestUtils.setField(unwrapProxy(service), "config", configuration);
        // Puts the autowired Configuration back into both fields, undoing the mocks injected by
        // the date tests.
        ReflectionTestUtils.setField(unwrapProxy(service), "appConfig", configuration);
    }
}
