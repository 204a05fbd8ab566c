/*
 * Integration tests for trial-account handling. Each test builds a fresh tenant through
 * createTenant, and where registration should succeed, it also builds a token for a trial-flagged
 * campaign promotion through createPromotionToken. It then passes the token's code and the tenant
 * to TrialService.registerTrialAccount. Later steps check what was persisted through
 * TrialAccountDAO, the tenant promotion created from the token, and the state changes and events
 * caused by suspend, terminate and investigateTrialExpiry. Shared fixtures such as tenantDAO,
 * accountTypeDAO, random, eventListener and mockDateTimeServiceSetter come from ServiceTestsBase.
 */
package service;

import com.vmops.event.PortalEvent;
import com.vmops.event.TenantSuspension;
import com.vmops.event.TrialSuspended;
import com.vmops.model.AccountType;
import com.vmops.model.CampaignPromotion;
import com.vmops.model.Event;
import com.vmops.model.PromotionToken;
import com.vmops.model.Tenant;
import com.vmops.model.TenantPromotion;
import com.vmops.model.TrialAccount;
import com.vmops.persistence.CampaignPromotionDAO;
import com.vmops.persistence.EventDAO;
import com.vmops.persistence.PromotionTokenDAO;
import com.vmops.persistence.TrialAccountDAO;
import com.vmops.service.ChannelService;
import com.vmops.service.PromotionService;
import com.vmops.service.TrialService;
import com.vmops.service.exceptions.TrialCodeInvalidException;
import com.vmops.utils.DateUtils;

import common.ServiceTestsBase;

import java.util.Date;
import java.util.List;

import junit.framework.Assert;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;

public class TrialServiceTest extends ServiceTestsBase {

    @Autowired
    TrialService service;

    @Autowired
    TrialAccountDAO trialDAO;

    @Autowired
    PromotionService promotionService;

    @Autowired
    ChannelService channelService;

    @Autowired
    private CampaignPromotionDAO campaignPromotionDAO;

    @Autowired
    private PromotionTokenDAO promotionTokenDAO;

    @Autowired
    private EventDAO eventDAO;

    /**
     * Saves a tenant of the given account type with a random account id and the default
     * service-provider channel, then flushes it so the tenant row is written before the service
     * under test queries for it.
     */
    private Tenant createTenant(AccountType type) {
        Tenant tenant = new Tenant("New Tenant", type, getRootUser(), randomAddress(), true,
                currencyValueDAO.findByCurrencyCode("USD"), getRootUser());
        tenant.setAccountId("TEST " + random.nextInt());
        tenant.setSourceChannel(channelService.getDefaultServiceProviderChannel());
        tenantDAO.save(tenant);
        tenantDAO.flush();
        return tenant;
    }

    /**
     * Saves a token whose code is "USD" followed by a random int, which makes a clash between
     * tests unlikely, and links it to a newly saved trial campaign promotion.
     */
    private PromotionToken createPromotionToken() {
        PromotionToken promotionToken = new PromotionToken();
        promotionToken.setCode("USD" + random.nextInt());
        CampaignPromotion campaignPromotion = createCampaignPromotion();
        promotionToken.setCampaignPromotion(campaignPromotion);
        promotionToken.setCreateBy(getRootUser());
        promotionTokenDAO.save(promotionToken);
        return promotionToken;
    }

    /**
     * Every call saves another promotion with the same fixed code; the trial flag is set and the
     * start date is now, so the promotion is already running when a test registers with it.
     */
    private CampaignPromotion createCampaignPromotion() {
        CampaignPromotion campaignPromotion = new CampaignPromotion();
        campaignPromotion.setCode("campaignPromoCode");
        campaignPromotion.setCreateBy(getPortalUser());
        campaignPromotion.setUpdateBy(getRootUser());
        campaignPromotion.setStartDate(new Date());
        campaignPromotion.setTrial(true);
        campaignPromotionDAO.save(campaignPromotion);

        return campaignPromotion;
    }

    @Test
    public void testTrialRegistration() throws Exception {
        // The tenant must have the trial account type; testTrialRegistrationInvalidTenant shows
        // that a non-trial type makes registration throw.
        Tenant testTenant = createTenant(accountTypeDAO.getTrialAccountType());
        PromotionToken promotionToken = createPromotionToken();
        TrialAccount account = service.registerTrialAccount(promotionToken.getCode(), testTenant);
        TrialAccount found = trialDAO.find(account.getId());
        Assert.assertEquals(account, found);
        // Registration is expected to create a tenant promotion that is active now and whose token
        // carries the same code that was registered.
        TenantPromotion promotion = promotionService.findActiveTenantPromotionAsOf(testTenant, new Date());
        Assert.assertEquals(promotionToken.getCode(), promotion.getPromotionToken().getCode());
        Assert.assertEquals(testTenant, found.getTenant());
        // Checks the link in both directions: the trial account points to the tenant, and the
        // tenant points back to the same trial account.
        Assert.assertEquals(account, found.getTenant().getTrialAccount());

    }

    @Test
    public void testTrialSuspend() throws Exception {
        // The stored event count is taken before anything happens, so the later assertion can
        // require exactly one new row from the suspension.
        int oldEventCount = eventDAO.count();
        List<Event> newEvents = null;

        Tenant testTenant = createTenant(accountTypeDAO.getTrialAccountType());
        PromotionToken promotionToken = createPromotionToken();
        TrialAccount account = service.registerTrialAccount(promotionToken.getCode(), testTenant);

        TrialAccount found = trialDAO.find(account.getId());
        Assert.assertEquals(account, found);

        TenantPromotion promotion = promotionService.findActiveTenantPromotionAsOf(testTenant, new Date());
        Assert.assertEquals(promotionToken.getCode(), promotion.getPromotionToken().getCode());
        Assert.assertEquals(testTenant, found.getTenant());
        Assert.assertEquals(account, found.getTenant().getTrialAccount());

        // Flushed just before suspending, so the two captured events checked below are the ones
        // raised by suspend.
        eventListener.flush();

        // The tenant is made ACTIVE before suspend; the test then expects a TenantSuspension event
        // in addition to the TrialSuspended event.
        testTenant.setState(Tenant.State.ACTIVE);
        service.suspend(account, "Test Suspend"); 
        newEvents = getSortedEvents();
        Assert.assertEquals(oldEventCount +1, newEvents.size());
        // After sorting, the newest stored event must carry the trial.suspended message key.
        Assert.assertTrue(newEvents.get(newEvents.size() -1 ).getMessage().contains("trial.suspended") );
        /*
         * verify 2 event objects are added after calling the service
         */
        Assert.assertEquals(2, eventListener.getEvents().size());
        /*
         * Verify event cast, and data added to payload
         */
        PortalEvent event = eventListener.getEvents().get(0);
        // The test relies on order: the first captured event is the tenant suspension, tied to the
        // tenant's account id, and the second is the trial suspension, carrying the trial
        // account's id.
        Assert.assertTrue((event.getPayload()) instanceof TenantSuspension);
        TenantSuspension tenantSuspendEvent = (TenantSuspension)event.getPayload();
        Assert.assertEquals(tenantSuspendEvent.getAccountId(),account.getTenant().getAccountId());
        
        event = eventListener.getEvents().get(1);
        Assert.assertTrue((event.getPayload()) instanceof TrialSuspended);
        TrialSuspended trialSuspendEvent = (TrialSuspended)event.getPayload();
        Assert.assertEquals(trialSuspendEvent.getTrialAccountId(),account.getId());
    }

    @Test(expected = TrialCodeInvalidException.class)
    public void testTrialRegistrationInvalidTenant() throws Exception {
        // A tenant of the default registration account type, not a trial type, must be rejected
        // with TrialCodeInvalidException.
        Tenant testTenant = createTenant(accountTypeDAO.getDefaultRegistrationAccountType());
        service.registerTrialAccount("trial_camp", testTenant);
    }

    @Test(expected = TrialCodeInvalidException.class)
    public void testTrialRegistrationInvalidCode() throws Exception {
        Tenant testTenant = createTenant(accountTypeDAO.getTrialAccountType());
        // No token with this code was saved, so registration must throw TrialCodeInvalidException.
        service.registerTrialAccount("INVALID", testTenant);
    }

    @Test(expected = TrialCodeInvalidException.class)
    public void testTrialRegistrationNullCode() throws Exception {
        Tenant testTenant = createTenant(accountTypeDAO.getTrialAccountType());
        // A null code must raise the same TrialCodeInvalidException, not some other exception.
        service.registerTrialAccount(null, testTenant);
    }

    @Test
    public void testsave() {
        Tenant testTenant = createTenant(accountTypeDAO.getTrialAccountType());
        PromotionToken promotionToken = createPromotionToken();
        TrialAccount account = service.registerTrialAccount(promotionToken.getCode(), testTenant);
        service.save(account);
        TrialAccount account1 = trialDAO.find(account.getId());
        Assert.assertEquals(account1, account);
    }

    @Test
    public void testgetActiveTrials() {
        Tenant testTenant = createTenant(accountTypeDAO.getTrialAccountType());
        PromotionToken promotionToken = createPromotionToken();
        service.registerTrialAccount(promotionToken.getCode(), testTenant);
        // Only a non-empty result is required after the registration; the two int arguments are
        // passed as they stand.
        List<TrialAccount> list = service.getActiveTrials(1, 2);
        Assert.assertNotNull(list);
        Assert.assertTrue(list.size() > 0);
    }

    @Test
    public void testTrialTerminate() throws Exception {
        Tenant testTenant = createTenant(accountTypeDAO.getTrialAccountType());
        // The tenant is set ACTIVE before registration; the assertion below expects terminate to
        // change the same account instance to EXPIRED.
        testTenant.setState(Tenant.State.ACTIVE);
        PromotionToken promotionToken = createPromotionToken();
        TrialAccount account = service.registerTrialAccount(promotionToken.getCode(), testTenant);
        service.save(account);
        eventListener.flush();
        service.terminate(account, "Test Terminate");
        Assert.assertTrue(account.getState() == TrialAccount.State.EXPIRED);

    }

    @Test
    public void testlocate() {
        Tenant testTenant = createTenant(accountTypeDAO.getTrialAccountType());
        PromotionToken promotionToken = createPromotionToken();
        TrialAccount account = service.registerTrialAccount(promotionToken.getCode(), testTenant);
        service.save(account);
        // locate by id must return an account equal to the one that was saved.
        TrialAccount account1 = service.locate(account.getId());
        Assert.assertEquals(account1, account);
    }

    @Test
    public void testinvestigateTrialAccount() throws Exception {
        int oldEventCount = eventDAO.count();
        List<Event> newEvents = null;
        PromotionToken promotionToken = createPromotionToken();
        // The expiry date is one day before now, so the trial has already passed its expiry when
        // it is investigated.
        Date expiryDate = DateUtils.minusOneDay(new Date());
        // The account type name ends in the current milliseconds so that repeated runs create
        // distinct types, and setTrial(true) lets registration accept a tenant of this type.
        AccountType accountType = new AccountType("NewACType_" + System.currentTimeMillis(), "New AccountType",
                "New AccountType Description", false);
        accountType.setTrial(true);
        accountTypeDAO.save(accountType);

        Tenant tenant = new Tenant("Acme Corp " + random.nextInt(), accountType, getRootUser(), randomAddress(), true,
                currencyValueDAO.findByCurrencyCode("USD"), getRootUser());
        tenant.setAccountId("ACME_" + random.nextInt());
        tenant.setSourceChannel(channelService.getDefaultServiceProviderChannel());
        tenant.setState(Tenant.State.ACTIVE);
        tenantDAO.save(tenant);

        TrialAccount account = service.registerTrialAccount(promotionToken.getCode(), tenant);
        account.setState(TrialAccount.State.ACTIVE);
        account.setExpiryDate(expiryDate);
        service.save(account);
        // First check: an ACTIVE trial that expired a day ago becomes SUSPENDED, gets a lastChange
        // value, and adds one stored event whose message contains trial.suspended.
        service.investigateTrialExpiry(account);
        Assert.assertTrue(account.getState() == TrialAccount.State.SUSPENDED);
        Assert.assertNotNull(account.getLastChange());
        newEvents = getSortedEvents();
        Assert.assertEquals(newEvents.size(), oldEventCount + 1);
        Assert.assertTrue(newEvents.get(newEvents.size() - 1 ).getMessage().contains("trial.suspended") );
        // re test with 30 day difference
        Date d = new Date();
        // The mock clock is moved 30 days ahead, and investigating the now-suspended trial again
        // is expected to move it on to EXPIRED.
        Date currentDate = org.apache.commons.lang.time.DateUtils.addDays(d, 30);
        mockDateTimeServiceSetter.setCurrentDate(currentDate);
        service.investigateTrialExpiry(account);
        Assert.assertTrue(account.getState() == TrialAccount.State.EXPIRED);
        newEvents = getSortedEvents();
    }

}
