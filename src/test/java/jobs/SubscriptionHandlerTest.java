/*
 * Integration tests that drive SubscriptionHandler through preProcess, then map over a list of
 * usage records, then (in most tests) postProcess, and check the outcome. Most tests compare the
 * test user's ACTIVE subscription count before and after the run. Others check the state of a
 * subscription handle afterwards. Helper methods build single-record usage lists that differ only
 * in offering, template, hypervisor attribute and resource handle. Several tests first change a
 * fixture subscription's termination date, activation date or state to pin down when the handler
 * opens a new subscription. Tests that touch the lifecycle handler record a validate expectation
 * and replay both mocks before running the handler.
 */
package jobs;

import com.citrix.cpbm.platform.model.UsageData;
import com.citrix.cpbm.platform.spi.CloudConnector;
import com.citrix.cpbm.platform.spi.SubscriptionLifecycleHandler;
import com.vmops.internal.service.SubscriptionService;
import com.vmops.model.ProductBundle;
import com.vmops.model.Subscription;
import com.vmops.model.SubscriptionHandle;
import com.vmops.model.Tenant;
import com.vmops.model.User;
import com.vmops.service.ProductBundleService;
import com.vmops.service.SubscriptionHandler;
import com.vmops.service.UserService;
import com.vmops.service.exceptions.CloudServiceException;
import com.vmops.utils.DateUtils;

import common.DailyUsageTestsBase;
import common.MockCloudInstance;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import junit.framework.Assert;

import org.easymock.EasyMock;
import org.junit.AfterClass;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.context.transaction.BeforeTransaction;

/**
 * Relies on DailyUsageTestsBase for initializeDB, resetDbBack, getMockCloudInstance,
 * tenantService, dateTimeService and getRootUser; prepareMock below overrides a hook from that
 * base.
 */
public class SubscriptionHandlerTest extends DailyUsageTestsBase {
	
	/**
	 * Guards setUpDB so initializeDB runs only while this flag is still false on the current
	 * instance.
	 */
	private boolean isInitialized = false;
	
	/**
	 * Every usage record carries this tenant id, and the reattach tests load this tenant, so the
	 * seeded data must contain a tenant with id 29.
	 */
	private static Long TEST_TENANT_ID = 29L;
	/**
	 * Every usage record carries this user id, and most tests load this user to count its ACTIVE
	 * subscriptions, so the seeded data must contain user 30.
	 */
	private static Long TEST_USER_ID = 30L;
	
	/**
	 * Raw quantity placed on every usage record built by createUsageData, 200 in each case.
	 */
	private Double rawNumber = 200D;
	
	@Autowired
	SubscriptionHandler subscriptionHandler;
	
	@Autowired
	SubscriptionService subscriptionService;
	
	@Autowired
	UserService userService;
	
	@Autowired
	ProductBundleService productBundleService;
	
	/**
	 * Resource type set on every usage record; it equals defaultResourceTypeName, which the tests
	 * pass when locating subscriptions by handle.
	 */
	private String virtualMachineResourceType = "VirtualMachine";
	/**
	 * This and the next two strings are attribute keys, not values; the helper builders map them
	 * to values such as SO1 or template1.
	 */
	private String serviceOfferingUuid = "serviceOfferingUuid";
	private String templateUuid = "templateUuid";
	private String hypervisorType = "hypervisorType";
	
	/**
	 * Filled only in prepareMock; tests that need the connector or lifecycle handler replay them
	 * before calling the handler.
	 */
	private MockCloudInstance mock;
	private CloudConnector connector;
	/**
	 * Tests record a validate(Subscription) expectation on this mock, either a thrown
	 * CloudServiceException or true for any number of calls, before replaying it.
	 */
	SubscriptionLifecycleHandler subscriptionLifecycleHandler;
	
	@BeforeTransaction
	public final void setUpDB() throws Exception {
		if(! isInitialized) {
			initializeDB(null);
			isInitialized = true;
		}
	}
	
	/**
	 * Builds one usage record for the fixed tenant and user, with start and end dates taken from
	 * the current time through DateUtils.minusOneDay and addOneDay. A null attribute map yields a
	 * record with no attributes.
	 */
	private UsageData createUsageData(String usageType, String resourceType, String resourceHandle, Map<String, String> usageDataAttribautes){
		UsageData usageData = new UsageData();
		usageData.setTenantId(TEST_TENANT_ID);
		usageData.setType(usageType);
		usageData.setResourceType(resourceType);
		usageData.setUserId(TEST_USER_ID);
		usageData.setStartDate(DateUtils.minusOneDay(new Date()));
		usageData.setEndDate(DateUtils.addOneDay(new Date()));
		usageData.setRawNumber(rawNumber);
		usageData.setResourceHandle(resourceHandle);
		// Matches defaultServiceInstanceUuid, the service instance the reattach tests use when
		// creating and locating subscriptions.
		usageData.setServiceInstanceUuid("1111");
		if(usageDataAttribautes != null){
			// Callers pass a LinkedHashMap, so attributes are added in the order they were put.
			for(String name : usageDataAttribautes.keySet()){
				usageData.addAttribute(name, usageDataAttribautes.get(name));
			}
		}
		return usageData;
	}

	/**
	 * One RUNNING_VM record for a handle that no test here attaches to a subscription. It carries
	 * SO1 and template1 but no hypervisorType attribute; the paired test expects one more ACTIVE
	 * subscription.
	 */
	private List<UsageData> getTestDataForCreateUtilitySubscription(){
		List<UsageData> usageData = new ArrayList<UsageData>();
		Map<String, String> usageDataAttribautes = new LinkedHashMap<String, String>();
		usageDataAttribautes.put(serviceOfferingUuid, "SO1");
		usageDataAttribautes.put(templateUuid, "template1");
		usageData.add(createUsageData("RUNNING_VM", virtualMachineResourceType, "notexistingResourceHandleInCPBM",usageDataAttribautes));
		return usageData;
	}
	
	/**
	 * Uses offering SO2 on handle resourceHandle1, with a hypervisorType attribute; the paired
	 * test expects one extra ACTIVE subscription.
	 */
	private List<UsageData> getTestDataForCreateChangeSubscription(){
		List<UsageData> usageData = new ArrayList<UsageData>();
		Map<String, String> usageDataAttribautes = new LinkedHashMap<String, String>();
		usageDataAttribautes.put(serviceOfferingUuid, "SO2");
		usageDataAttribautes.put(templateUuid, "template1");
		usageDataAttribautes.put(hypervisorType, "hypervisorType");
		UsageData ud = createUsageData("RUNNING_VM", virtualMachineResourceType,"resourceHandle1", usageDataAttribautes);
		ud.setResourceHandle("resourceHandle1");
		usageData.add(ud);
		return usageData;
	}
	

	/**
	 * Same offering SO1 as other sets, but with a different template value on resourceHandle1; the
	 * paired test expects the ACTIVE count to stay unchanged.
	 */
	private List<UsageData> getTestDataForChangeResourceWithValidExistingBundle(){
		List<UsageData> usageData = new ArrayList<UsageData>();
		Map<String, String> usageDataAttribautes = new LinkedHashMap<String, String>();
		usageDataAttribautes.put(serviceOfferingUuid, "SO1");
		usageDataAttribautes.put(templateUuid, "iso1111111");
		usageDataAttribautes.put(hypervisorType, "hypervisorType");
		UsageData ud = createUsageData("RUNNING_VM", virtualMachineResourceType,"resourceHandle1", usageDataAttribautes);
		usageData.add(ud);
		return usageData;
	}
	
	/**
	 * Passes a null resource handle; the paired test expects no subscription to be created for it.
	 */
	private List<UsageData> getTestDataWhichDoesnothasResourceHandle(){
		List<UsageData> usageData = new ArrayList<UsageData>();
		Map<String, String> usageDataAttribautes = new LinkedHashMap<String, String>();
		usageDataAttribautes.put(serviceOfferingUuid, "SO1");
		usageDataAttribautes.put(templateUuid, "template1");
		usageDataAttribautes.put(hypervisorType, "hypervisorType");
		UsageData ud = createUsageData("RUNNING_VM", virtualMachineResourceType,null, usageDataAttribautes);
		usageData.add(ud);
		return usageData;
	}
	
	/**
	 * Shared by six tests; whether a subscription is added for this handle depends on how each
	 * test first changes the fixture subscription.
	 */
	private List<UsageData> getTestDataForATerminatedSubscriptionAndTerminatedResource(){
		List<UsageData> usageData = new ArrayList<UsageData>();
		Map<String, String> usageDataAttribautes = new LinkedHashMap<String, String>();
		usageDataAttribautes.put(serviceOfferingUuid, "SO1");
		usageDataAttribautes.put(templateUuid, "template1");
		usageDataAttribautes.put(hypervisorType, "hypervisorType");
		UsageData ud = createUsageData("RUNNING_VM", virtualMachineResourceType,"terminatedResourceHandle1", usageDataAttribautes);
		usageData.add(ud);
		return usageData;
	}
	
	/**
	 * Takes the handle as a parameter so the reattach tests can send usage for a handle they have
	 * just created with a random UUID.
	 */
	private List<UsageData> getTestDataForReAttachedSubscription(String resourceHandle){
		List<UsageData> usageData = new ArrayList<UsageData>();
		Map<String, String> usageDataAttribautes = new LinkedHashMap<String, String>();
		usageDataAttribautes.put(serviceOfferingUuid, "SO1");
		usageDataAttribautes.put(templateUuid, "template1");
		usageDataAttribautes.put(hypervisorType, "hypervisorType");
		UsageData ud = createUsageData("RUNNING_VM", virtualMachineResourceType,resourceHandle, usageDataAttribautes);
		usageData.add(ud);
		return usageData;
	}
	
	/**
	 * Full preProcess, map, postProcess cycle for an unknown handle; expects exactly one new
	 * ACTIVE subscription.
	 */
	@Test
	public void testCreateUtilitySubscription() {
		User user = userService.getUserByParam("id", TEST_USER_ID, false);
		// The user is enabled and saved before the first count, so the before and after counts see
		// the same user state.
		user.setEnabled(true);
		userService.update(user);
		// The same query is repeated after processing, so any change in size comes from the
		// handler run.
		int noOfSubscriptionBeforeUtilitySubscription = subscriptionService.findAllSubscriptionsByState(user.getTenant(), user, null, null, 0, 0, Subscription.State.ACTIVE).size();
		this.subscriptionHandler.preProcess();
		this.subscriptionHandler.map(getTestDataForCreateUtilitySubscription());
		this.subscriptionHandler.postProcess();
		int noOfSubscriptionAfterUtilitySubscription = subscriptionService.findAllSubscriptionsByState(user.getTenant(), 
				user, null, null, 0,0, Subscription.State.ACTIVE).size();
		Assert.assertEquals(noOfSubscriptionAfterUtilitySubscription, noOfSubscriptionBeforeUtilitySubscription + 1);
	}
	
	/**
	 * Skips postProcess; the count is taken straight after map, so the new subscription must
	 * already be visible at that point.
	 */
	@Test
	public void testchangeResourceSubscription() {
		User user = userService.getUserByParam("id", TEST_USER_ID, false);
		user.setEnabled(true);
		userService.update(user);
		int noOfSubscriptionBeforeUtilitySubscription = subscriptionService.findAllSubscriptionsByState(user.getTenant(), user, null, null, 0, 0, Subscription.State.ACTIVE).size();
		this.subscriptionHandler.preProcess();
		this.subscriptionHandler.map(getTestDataForCreateChangeSubscription());
		int noOfSubscriptionAfterUtilitySubscription = subscriptionService.findAllSubscriptionsByState(user.getTenant(), 
				user, null, null, 0, 0, Subscription.State.ACTIVE).size();
		Assert.assertEquals(noOfSubscriptionAfterUtilitySubscription, noOfSubscriptionBeforeUtilitySubscription + 1);
	}
	
	/**
	 * Does not re-enable the user; the expected result is no change in the ACTIVE count.
	 */
	@Test
	public void testchangeResourceWithValidBundleSubscription() {
		User user = userService.getUserByParam("id", TEST_USER_ID, false);
		int noOfSubscriptionBeforeUtilitySubscription = subscriptionService.findAllSubscriptionsByState(user.getTenant(), user, null, null, 0, 0, Subscription.State.ACTIVE).size();
		this.subscriptionHandler.preProcess();
		this.subscriptionHandler.map(getTestDataForChangeResourceWithValidExistingBundle());
		int noOfSubscriptionAfterUtilitySubscription = subscriptionService.findAllSubscriptionsByState(user.getTenant(),
				user, null, null, 0,0, Subscription.State.ACTIVE).size();
		Assert.assertEquals(noOfSubscriptionAfterUtilitySubscription, noOfSubscriptionBeforeUtilitySubscription);
	}

	/**
	 * Runs the full cycle with a null handle and expects the ACTIVE count to be unchanged.
	 */
	@Test
	public void testSubscriptionHandlerWithoutResourceHandle() {
		User user = userService.getUserByParam("id", TEST_USER_ID, false);
		int noOfSubscriptionBeforeUtilitySubscription = subscriptionService.findAllSubscriptionsByState(user.getTenant(), user, null, null, 0, 0, Subscription.State.ACTIVE).size();
		this.subscriptionHandler.preProcess();
		this.subscriptionHandler.map(getTestDataWhichDoesnothasResourceHandle());
		this.subscriptionHandler.postProcess();
		int noOfSubscriptionAfterUtilitySubscription = subscriptionService.findAllSubscriptionsByState(user.getTenant(),
				user, null, null, 0,0, Subscription.State.ACTIVE).size();
		Assert.assertEquals(noOfSubscriptionAfterUtilitySubscription, noOfSubscriptionBeforeUtilitySubscription);
	}
	
	/**
	 * Sets the fixture subscription's termination date to one day before the current date from
	 * dateTimeService; the handler must then add no new ACTIVE subscription.
	 */
	@Test
	public void testTerminatedSubscriptionAndTerminatedResource() {
		User user = userService.getUserByParam("id", TEST_USER_ID, false);
		Subscription subscription = subscriptionService.get("2c9aac07-ba5e-401f-8a39-bdd7d841f991");
		subscription.setTerminationDate(DateUtils.minusOneDay(dateTimeService.getCurrentDate()));
		subscriptionService.updateSubscription(subscription);
		int noOfSubscriptionBeforeUtilitySubscription = subscriptionService.findAllSubscriptionsByState(user.getTenant(), user, null, null, 0, 0, Subscription.State.ACTIVE).size();
		this.subscriptionHandler.preProcess();
		this.subscriptionHandler.map(getTestDataForATerminatedSubscriptionAndTerminatedResource());
		this.subscriptionHandler.postProcess();
		int noOfSubscriptionAfterUtilitySubscription = subscriptionService.findAllSubscriptionsByState(user.getTenant(),
				user, null, null, 0,0, Subscription.State.ACTIVE).size();
		Assert.assertEquals(noOfSubscriptionBeforeUtilitySubscription, noOfSubscriptionAfterUtilitySubscription);
	}
	
	/**
	 * Same as the previous test but with a termination date far in the past; here one new ACTIVE
	 * subscription is expected.
	 */
	@Test
	public void testTerminatedSubscriptionAndTerminatedResourceForSecondDay() {
		User user = userService.getUserByParam("id", TEST_USER_ID, false);
		Calendar calendar = Calendar.getInstance();
		// set keeps the current time-of-day fields, and the resulting date lies far in the past.
		calendar.set(2013, Calendar.JANUARY, 15);
		Subscription subscription = subscriptionService.get("2c9aac07-ba5e-401f-8a39-bdd7d841f991");
		subscription.setTerminationDate(calendar.getTime());
		subscriptionService.updateSubscription(subscription);
		int noOfSubscriptionBeforeUtilitySubscription = subscriptionService.findAllSubscriptionsByState(user.getTenant(), user, null, null, 0, 0, Subscription.State.ACTIVE).size();
		this.subscriptionHandler.preProcess();
		this.subscriptionHandler.map(getTestDataForATerminatedSubscriptionAndTerminatedResource());
		this.subscriptionHandler.postProcess();
		int noOfSubscriptionAfterUtilitySubscription = subscriptionService.findAllSubscriptionsByState(user.getTenant(),
				user, null, null, 0,0, Subscription.State.ACTIVE).size();
		Assert.assertEquals(noOfSubscriptionBeforeUtilitySubscription + 1, noOfSubscriptionAfterUtilitySubscription);
	}
	
	/**
	 * Marks the fixture subscription CANCELED with no activation date and a termination date one
	 * day back; the count must stay the same.
	 */
	@Test
	public void testCanceledSubscriptionAndActiveResourceForFirstDay() {
		User user = userService.getUserByParam("id", TEST_USER_ID, false);
		Subscription subscription = subscriptionService.get("2c9aac07-ba5e-401f-8a39-bdd7d841f991");
		subscription.setTerminationDate(DateUtils.minusOneDay(dateTimeService.getCurrentDate()));
		subscription.setActivationDate(null);
		subscription.setState(Subscription.State.CANCELED);
		subscriptionService.updateSubscription(subscription);
		int noOfSubscriptionBeforeUtilitySubscription = subscriptionService.findAllSubscriptionsByState(user.getTenant(), user, null, null, 0, 0, Subscription.State.ACTIVE).size();
		this.subscriptionHandler.preProcess();
		this.subscriptionHandler.map(getTestDataForATerminatedSubscriptionAndTerminatedResource());
		this.subscriptionHandler.postProcess();
		int noOfSubscriptionAfterUtilitySubscription = subscriptionService.findAllSubscriptionsByState(user.getTenant(),
				user, null, null, 0,0, Subscription.State.ACTIVE).size();
		Assert.assertEquals(noOfSubscriptionBeforeUtilitySubscription, noOfSubscriptionAfterUtilitySubscription);
	}
	
	
	/**
	 * CANCELED with no activation date, but the termination date is left as loaded; one new ACTIVE
	 * subscription is expected.
	 */
	@Test
	public void testOldCanceledSubscriptionAndActiveResourceForFirstDay() {
		User user = userService.getUserByParam("id", TEST_USER_ID, false);
		Subscription subscription = subscriptionService.get("2c9aac07-ba5e-401f-8a39-bdd7d841f991");
		subscription.setActivationDate(null);
		subscription.setState(Subscription.State.CANCELED);
		subscriptionService.updateSubscription(subscription);
		int noOfSubscriptionBeforeUtilitySubscription = subscriptionService.findAllSubscriptionsByState(user.getTenant(), user, null, null, 0, 0, Subscription.State.ACTIVE).size();
		this.subscriptionHandler.preProcess();
		this.subscriptionHandler.map(getTestDataForATerminatedSubscriptionAndTerminatedResource());
		this.subscriptionHandler.postProcess();
		int noOfSubscriptionAfterUtilitySubscription = subscriptionService.findAllSubscriptionsByState(user.getTenant(),
				user, null, null, 0,0, Subscription.State.ACTIVE).size();
		Assert.assertEquals(noOfSubscriptionBeforeUtilitySubscription + 1, noOfSubscriptionAfterUtilitySubscription);
	}	
	
	/**
	 * CANCELED with the old termination date; one new ACTIVE subscription is expected, as in the
	 * terminated far-past case.
	 */
	@Test
	public void testCanceledSubscriptionAndActiveResourceForSecondDay() {
		User user = userService.getUserByParam("id", TEST_USER_ID, false);
		Calendar calendar = Calendar.getInstance();
		calendar.set(2013, Calendar.JANUARY, 15);
		Subscription subscription = subscriptionService.get("2c9aac07-ba5e-401f-8a39-bdd7d841f991");
		subscription.setTerminationDate(calendar.getTime());
		subscription.setActivationDate(null);
		subscription.setState(Subscription.State.CANCELED);
		subscriptionService.updateSubscription(subscription);
		subscriptionService.updateSubscription(subscription);
		int noOfSubscriptionBeforeUtilitySubscription = subscriptionService.findAllSubscriptionsByState(user.getTenant(), user, null, null, 0, 0, Subscription.State.ACTIVE).size();
		this.subscriptionHandler.preProcess();
		this.subscriptionHandler.map(getTestDataForATerminatedSubscriptionAndTerminatedResource());
		this.subscriptionHandler.postProcess();
		int noOfSubscriptionAfterUtilitySubscription = subscriptionService.findAllSubscriptionsByState(user.getTenant(),
				user, null, null, 0,0, Subscription.State.ACTIVE).size();
		Assert.assertEquals(noOfSubscriptionBeforeUtilitySubscription + 1, noOfSubscriptionAfterUtilitySubscription);
	}

	/**
	 * validate throws CloudServiceException here. The test only checks that no exception escapes
	 * preProcess, map or postProcess; no count is compared.
	 */
	@Test
	public void testSubscriptionHandlerWhenConnectorThrowsException() {
		//testData for termianted subscription and terminated resource
		
		EasyMock.expect(subscriptionLifecycleHandler.validate(EasyMock.anyObject(Subscription.class))).andThrow(new CloudServiceException("NetworkNot Found"));
		// Replay switches the mocks from recording to answering; the connector's
		// getServiceInstanceUUID expectation from prepareMock takes effect only after this.
		EasyMock.replay(subscriptionLifecycleHandler);
		EasyMock.replay(connector);
		try{
			this.subscriptionHandler.preProcess();
			this.subscriptionHandler.map(getTestDataForATerminatedSubscriptionAndTerminatedResource());
			this.subscriptionHandler.postProcess();
		}catch(Exception e){
			Assert.fail("Subscriptiuon handler should not fail");
		}
	}
	
	/**
	 * With validate returning true and the fixture subscription untouched, usage for the
	 * terminated handle must open one new ACTIVE subscription.
	 */
	@Test
	public void testTerminatedSubscriptionAndActiveResource() {
		EasyMock.expect(subscriptionLifecycleHandler.validate(EasyMock.anyObject(Subscription.class))).andReturn(true).anyTimes();
		EasyMock.replay(subscriptionLifecycleHandler);
		EasyMock.replay(connector);
		User user = userService.getUserByParam("id", TEST_USER_ID, false);
		user.setEnabled(true);
		userService.update(user);
		int noOfSubscriptionBeforeUtilitySubscription = subscriptionService.findAllSubscriptionsByState(user.getTenant(), user, null, null, 0,0, Subscription.State.ACTIVE).size();
		this.subscriptionHandler.preProcess();
		this.subscriptionHandler.map(getTestDataForATerminatedSubscriptionAndTerminatedResource());
		this.subscriptionHandler.postProcess();
		int noOfSubscriptionAfterUtilitySubscription = subscriptionService.findAllSubscriptionsByState(user.getTenant(),
				user, null, null, 0,0, Subscription.State.ACTIVE).size();
		Assert.assertEquals(noOfSubscriptionAfterUtilitySubscription, noOfSubscriptionBeforeUtilitySubscription + 1);
	}
	
	/**
	 * Builds a subscription without a product bundle on a fresh random handle, activates it, then
	 * marks the handle TERMINATED with a deactivation time and user. After the run, the same
	 * handle must be ACTIVE again with both deactivation fields cleared.
	 */
	@Test
	public void testReattachedResourceToUtilitySubscriptionSubscription() {
		EasyMock.expect(subscriptionLifecycleHandler.validate(EasyMock.anyObject(Subscription.class))).andReturn(true).anyTimes();
		EasyMock.replay(subscriptionLifecycleHandler);
		EasyMock.replay(connector);
		Tenant defaultTenant = tenantService.getTenantByParam("id", TEST_TENANT_ID, true);
		User user = defaultTenant.getOwner();
		user.setEnabled(true);
		userService.update(user);
		// A null product bundle is passed here, unlike the non-utility tests, which pass bundle 2.
		Subscription subscription = subscriptionService.createSubscription(user, null, defaultServiceInstanceUuid, defaultResourceTypeName, false, true, null, new HashMap<String, Object>());
		// A random UUID keeps this handle from matching any seeded or earlier-created handle.
		String resourceHandle = UUID.randomUUID().toString();
		SubscriptionHandle subscriptionHandle = new SubscriptionHandle(subscription, resourceHandle, defaultServiceInstanceUuid, defaultResourceTypeName, defaultTenant.getOwner());
		subscription.addHandle(subscriptionHandle);
		subscription.setState(Subscription.State.ACTIVE);
		subscription.setActivationDate(new Date());
		subscriptionService.updateSubscription(subscription);
		// The handle is modified as returned by the lookup, then the subscription is saved again.
		subscriptionHandle = subscriptionService.locateSubscriptionByResourceHandle(resourceHandle, defaultServiceInstanceUuid, defaultResourceTypeName).getHandle();
		subscriptionHandle.setState(SubscriptionHandle.State.TERMINATED);
		subscriptionHandle.setDeactivatedAt(new Date());
		subscriptionHandle.setDeactivatedBy(getRootUser());
		subscriptionService.updateSubscription(subscription);
		// The lookup must still find the subscription while its handle is TERMINATED; that is the
		// precondition for reattaching it.
		subscription = subscriptionService.locateSubscriptionByResourceHandle(resourceHandle, defaultServiceInstanceUuid, defaultResourceTypeName);
		Assert.assertNotNull(subscription);
		this.subscriptionHandler.preProcess();
		this.subscriptionHandler.map(getTestDataForReAttachedSubscription(resourceHandle));
		this.subscriptionHandler.postProcess();
		subscription = subscriptionService.locateSubscriptionByResourceHandle(resourceHandle, defaultServiceInstanceUuid, defaultResourceTypeName);
		Assert.assertNotNull(subscription);
		Assert.assertNotNull(subscription.getHandle());
		// Reattachment is checked through the cleared deactivation time and deactivating user, and
		// the ACTIVE handle state.
		Assert.assertNull(subscription.getHandle().getDeactivatedAt());
		Assert.assertNull(subscription.getHandle().getDeactivatedBy());
		Assert.assertEquals(SubscriptionHandle.State.ACTIVE, subscription.getHandle().getState());
	}

	/**
	 * Same flow as the utility case, but on a subscription created with product bundle 2.
	 */
	@Test
	public void testReattachedResourceToNonUtilitySubscriptionSubscription() {
		EasyMock.expect(subscriptionLifecycleHandler.validate(EasyMock.anyObject(Subscription.class))).andReturn(true).anyTimes();
		EasyMock.replay(subscriptionLifecycleHandler);
		EasyMock.replay(connector);
		Tenant defaultTenant = tenantService.getTenantByParam("id", TEST_TENANT_ID, true);
		User user = defaultTenant.getOwner();
		user.setEnabled(true);
		userService.update(user);
		ProductBundle productBundle = productBundleService.locateProductBundleById("2");
		Subscription subscription = subscriptionService.createSubscription(user, productBundle, defaultServiceInstanceUuid, defaultResourceTypeName, false, true, null, new HashMap<String, Object>());
		String resourceHandle = UUID.randomUUID().toString();
		SubscriptionHandle subscriptionHandle = new SubscriptionHandle(subscription, resourceHandle, defaultServiceInstanceUuid, defaultResourceTypeName, defaultTenant.getOwner());
		subscription.addHandle(subscriptionHandle);
		subscription.setState(Subscription.State.ACTIVE);
		subscription.setActivationDate(new Date());
		subscriptionService.updateSubscription(subscription);
		subscriptionHandle = subscriptionService.locateSubscriptionByResourceHandle(resourceHandle, defaultServiceInstanceUuid, defaultResourceTypeName).getHandle();
		// Only the state and deactivating user are set here; deactivatedAt is never set in this
		// test, yet it is still asserted null at the end.
		subscriptionHandle.setState(SubscriptionHandle.State.TERMINATED);
		subscriptionHandle.setDeactivatedBy(getRootUser());
		subscriptionService.updateSubscription(subscription);
		subscription = subscriptionService.locateSubscriptionByResourceHandle(resourceHandle, defaultServiceInstanceUuid, defaultResourceTypeName);
		Assert.assertNotNull(subscription);
		this.subscriptionHandler.preProcess();
		this.subscriptionHandler.map(getTestDataForReAttachedSubscription(resourceHandle));
		this.subscriptionHandler.postProcess();
		subscription = subscriptionService.locateSubscriptionByResourceHandle(resourceHandle, defaultServiceInstanceUuid, defaultResourceTypeName);
		Assert.assertNotNull(subscription);
		Assert.assertNotNull(subscription.getHandle());
		Assert.assertNull(subscription.getHandle().getDeactivatedAt());
		Assert.assertNull(subscription.getHandle().getDeactivatedBy());
		Assert.assertEquals(SubscriptionHandle.State.ACTIVE, subscription.getHandle().getState());
	}
	
	/**
	 * Creates a bundle-2 subscription with a terminated first handle, then adds a second handle
	 * and sends usage only for the second one.
	 */
	@Test
	public void testDoNotReattachedResourceToNonUtilitySubscriptionSubscription() {
		EasyMock.expect(subscriptionLifecycleHandler.validate(EasyMock.anyObject(Subscription.class))).andReturn(true).anyTimes();
		EasyMock.replay(subscriptionLifecycleHandler);
		EasyMock.replay(connector);
		Tenant defaultTenant = tenantService.getTenantByParam("id", TEST_TENANT_ID, true);
		// Loads the user by TEST_USER_ID rather than the tenant owner, and the ACTIVE counts below
		// are taken for that user.
		User user = userService.getUserByParam("id", TEST_USER_ID, true);
		user.setEnabled(true);
		userService.update(user);
		ProductBundle productBundle = productBundleService.locateProductBundleById("2");
		Subscription subscription = subscriptionService.createSubscription(user, productBundle, defaultServiceInstanceUuid, defaultResourceTypeName, false, true, null, new HashMap<String, Object>());
		String resourceHandle = UUID.randomUUID().toString();
		SubscriptionHandle subscriptionHandle = new SubscriptionHandle(subscription, resourceHandle, defaultServiceInstanceUuid, defaultResourceTypeName, defaultTenant.getOwner());
		subscription.addHandle(subscriptionHandle);
		subscription.setState(Subscription.State.ACTIVE);
		subscription.setActivationDate(new Date());
		subscriptionService.updateSubscription(subscription);
		subscriptionHandle = subscriptionService.locateSubscriptionByResourceHandle(resourceHandle, defaultServiceInstanceUuid, defaultResourceTypeName).getHandle();
		subscriptionHandle.setState(SubscriptionHandle.State.TERMINATED);
		subscriptionHandle.setDeactivatedBy(getRootUser());
		subscriptionService.updateSubscription(subscription);
		subscription = subscriptionService.locateSubscriptionByResourceHandle(resourceHandle, defaultServiceInstanceUuid, defaultResourceTypeName);
		Assert.assertNotNull(subscription);		
		String resourceHandle2 = UUID.randomUUID().toString();
		// A second random handle is attached to the same subscription, so the subscription now
		// carries one terminated and one new handle.
		subscriptionHandle = new SubscriptionHandle(subscription, resourceHandle2, defaultServiceInstanceUuid, defaultResourceTypeName, defaultTenant.getOwner());
		subscription.addHandle(subscriptionHandle);
		subscriptionService.updateSubscription(subscription);
		// Counted after both handles are attached, so the expected increase of one comes only from
		// the handler run.
		int noOfSubscriptionBeforeUtilitySubscription = subscriptionService.findAllSubscriptionsByState(user.getTenant(), user, null, null, 0,0, Subscription.State.ACTIVE).size();
		this.subscriptionHandler.preProcess();
		this.subscriptionHandler.map(getTestDataForReAttachedSubscription(resourceHandle2));
		this.subscriptionHandler.postProcess();
		// After the run, the first handle no longer resolves to any subscription.
		subscription = subscriptionService.locateSubscriptionByResourceHandle(resourceHandle, defaultServiceInstanceUuid, defaultResourceTypeName);
		Assert.assertNull(subscription);
		// The second handle must resolve to a subscription whose handle is ACTIVE with no
		// deactivation data.
		subscription = subscriptionService.locateSubscriptionByResourceHandle(resourceHandle2, defaultServiceInstanceUuid, defaultResourceTypeName);
		Assert.assertNotNull(subscription.getHandle());
		Assert.assertNull(subscription.getHandle().getDeactivatedAt());
		Assert.assertNull(subscription.getHandle().getDeactivatedBy());
		Assert.assertEquals(SubscriptionHandle.State.ACTIVE, subscription.getHandle().getState());
		int noOfSubscriptionAfterUtilitySubscription = subscriptionService.findAllSubscriptionsByState(user.getTenant(),
				user, null, null, 0,0, Subscription.State.ACTIVE).size();
		Assert.assertEquals(noOfSubscriptionAfterUtilitySubscription, noOfSubscriptionBeforeUtilitySubscription + 1);
	}
	
	/**
	 * Runs once after all tests in the class and calls the base class's resetDbBack.
	 */
	@SuppressWarnings("static-access")
	@AfterClass
	public static void tearDown() throws Exception {
		resetDbBack();
	}

	/**
	 * Overrides a base class hook. It takes the connector and lifecycle handler from the mock
	 * cloud instance and records that getServiceInstanceUUID returns 1111111 for any number of
	 * calls. Tests must still replay the connector for this expectation to apply.
	 */
	@Override
	public void prepareMock() {
		mock = getMockCloudInstance();
		connector = mock.getCloudConnector();
		subscriptionLifecycleHandler = mock.getSubscriptionLifecycleHandler();
		EasyMock.expect(connector.getServiceInstanceUUID()).andReturn("1111111").anyTimes();
		
	}
	
	/**
	 * Declared last but set at construction like every field initializer; it equals the service
	 * instance uuid on every usage record.
	 */
	private String defaultServiceInstanceUuid = "1111";
	/**
	 * Equals virtualMachineResourceType, so handle lookups use the same resource type as the usage
	 * records.
	 */
	private String defaultResourceTypeName = "VirtualMachine";
}
