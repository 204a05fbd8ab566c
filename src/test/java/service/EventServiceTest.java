/*
 * Integration tests for creating and reading account events and spend-alert subscriptions through
 * the Spring-wired event and notification services. Before each test, init builds a fresh tenant
 * and one user in it, so every count asserted below starts from that tenant alone. Event tests
 * write through EventService and read back through the DAO, a page query, a per-day count or a
 * paged day view. The subscription test saves eight subscriptions and checks that the whole list
 * and its 1-based pages split as 5 + 3 in the tenant, account-holder and per-user views.
 */
package service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.vmops.internal.service.EventService;
import com.vmops.internal.service.NotificationService;
import com.vmops.model.Event;
import com.vmops.model.Event.Category;
import com.vmops.model.Event.Scope;
import com.vmops.model.Event.Severity;
import com.vmops.model.SpendAlertSubscription;
import com.vmops.model.Tenant;
import com.vmops.model.User;
import com.vmops.persistence.EventDAO;
import com.vmops.service.TenantService;

import common.ServiceTestsBase;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.junit.Before;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.annotation.Transactional;

public class EventServiceTest extends ServiceTestsBase {
  
  @Autowired
  TenantService tenantService;

  @Autowired
  NotificationService service;
  
  @Autowired
  EventService eventService;

  @Autowired
  EventDAO alertdao;
  
  Tenant tenant;
  User user;

  @Before
  @Transactional
  public void init() {
    // Runs before every test, so the eight subscriptions and the four events asserted later are
    // the only ones tied to this new tenant.
    tenant = createTestTenant(accountTypeDAO.getOnDemandPostPaidAccountType());
    user = createTestUserInTenant(tenant);
  }

  @Test
  public void testCreateAlert() {
    eventService.createEvent(new Date(), tenant, "testSubject", "", Event.Source.PORTAL,
        Scope.ACCOUNT, Category.ACCOUNT, Severity.INFORMATION, false);
    // Only non-null is checked here; the number of stored events is compared in
    // testGetEventsCount.
    List<Event> alerts = alertdao.findByTenant(tenant);
    assertNotNull(alerts);
  }

  @Test
  public void testGetAlerts() {
    eventService.createEvent(new Date(), tenant, "testSubject", "", Event.Source.PORTAL,
        Scope.ACCOUNT, Category.ACCOUNT, Severity.INFORMATION, false);
    // The 0, 0 paging arguments are reused at 82, where the test expects the result to match the
    // day's event count.
    List<Event> alerts = eventService.getEvents(tenant, 0, 0);
    assertNotNull(alerts);
  }

  @Test
  public void testGetEventsCount() {
    eventService.createEvent(new Date(), tenant, "testSubject", "", Event.Source.PORTAL,
        Scope.ACCOUNT, Category.ACCOUNT, Severity.INFORMATION, false);
    eventService.createEvent(new Date(), tenant, "testSubject", "", Event.Source.PORTAL,
        Scope.ACCOUNT, Category.ACCOUNT, Severity.INFORMATION, false);
    // The day string uses the JVM default time zone, unlike testShowEvents, which uses the owner's
    // zone when the owner has one.
    DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
    String date = formatter.format(new Date());
    Long eventCount = eventService.getEventsCount(tenant.getOwner(), date);
    List<Event> alerts = eventService.getEvents(tenant, 0, 0);
    // The size is boxed as a Long so that assertEquals compares two Long objects; an Integer would
    // never equal the Long count, even when both hold 2.
    assertEquals(new Long(alerts.size()), eventCount);
  }

  @Test
  public void testGetAllSubscriptions() {
    // Eight subscriptions share the same tenant, user and constructor arguments and differ only in
    // percentage, 0 through 7.
    for (int i = 0; i < 8; i++) {
      final SpendAlertSubscription subscription = new SpendAlertSubscription(41, "444", tenant, user);
      subscription.setPercentage(new BigDecimal(i));
      service.saveSubscription(subscription);
    }
    List<SpendAlertSubscription> allLst = null;
    List<SpendAlertSubscription> testLst = null;
    /* -------------------------------Holder Test----------------------------------------- */
    allLst = service.getAllSubscriptions(tenant);
    assertEquals(8, allLst.size());

    allLst = service.getSubscriptionsOnAccountHolder(tenant);
    assertEquals(8, allLst.size());

    // Pages are 1-based: page 1 of size 5 holds 5 of the 8 subscriptions, and page 2 holds the
    // remaining 8 - 5 = 3.
    testLst = service.getAllSubscriptions(tenant, 1, 5);
    assertEquals(5, testLst.size());

    testLst = service.getAllSubscriptions(tenant, 2, 5);
    assertEquals(3, testLst.size());

    allLst = service.getSubscriptionsOnAccountHolder(tenant);
    assertEquals(8, allLst.size());

    testLst = service.getSubscriptionsOnAccountHolder(tenant, 1, 5);
    assertEquals(5, testLst.size());

    testLst = service.getSubscriptionsOnAccountHolder(tenant, 2, 5);
    assertEquals(3, testLst.size());

    /* -------------------------------userSubs Test----------------------------------------------- */
    allLst = service.getUserSubscriptions(user);
    assertEquals(8, allLst.size());

    // The per-user view pages the same way: 5 on page 1 and 3 on page 2.
    testLst = service.getUserSubscriptions(user, 1, 5);
    assertEquals(5, testLst.size());

    testLst = service.getUserSubscriptions(user, 2, 5);
    assertEquals(3, testLst.size());

  }

  @Test
  public void testShowEvents() {
    // create instance of events
    eventService.createEvent(new Date(), tenant, "testSubject", "", Event.Source.PORTAL,
        Scope.ACCOUNT, Category.ACCOUNT, Severity.INFORMATION, false);
    eventService.createEvent(new Date(), tenant, "testSubject", "", Event.Source.PORTAL,
        Scope.ACCOUNT, Category.ACCOUNT, Severity.INFORMATION, false);
    eventService.createEvent(new Date(), tenant, "testSubject", "", Event.Source.PORTAL,
        Scope.ACCOUNT, Category.ACCOUNT, Severity.INFORMATION, false);
    eventService.createEvent(new Date(), tenant, "testSubject", "", Event.Source.PORTAL,
        Scope.ACCOUNT, Category.ACCOUNT, Severity.INFORMATION, false);

    // get Date
    DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
    // Formatting in the owner's zone makes the date string match the owner's calendar day; when
    // the owner has no zone, the JVM default zone applies.
    if (tenant.getOwner().getTimeZone() != null) {
      formatter.setTimeZone(TimeZone.getTimeZone(tenant.getOwner().getTimeZone()));
    }
    String date = formatter.format(new Date());

    // Page 1 with size 2 over the four events created above is expected to return exactly 2. The
    // remaining arguments are left null or false.
    List<Event> listEvents = eventService.showEvents(tenant.getOwner(), date, 1, 2, null, null,
        null, null, null, false);

    assertEquals(2, listEvents.size());
  }

}
