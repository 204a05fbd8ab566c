/*
 * Checks that persisting tenants produces audit log events: a new account and an update each yield
 * one event carrying audit records once pending changes are flushed, and an account with long
 * field values yields events whose audit record can be saved. Each test starts from a fresh tenant
 * created in init and clears the shared event listener first, so events from earlier steps do not
 * count.
 */
package service;

import com.vmops.model.AccountType;
import com.vmops.model.Address;
import com.vmops.model.AuditLog;
import com.vmops.model.AuditLogEvent;
import com.vmops.model.Tenant;
import com.vmops.model.User;
import com.vmops.persistence.AuditLogDAO;
import com.vmops.service.TenantService;
import com.vmops.service.UserService;

import common.ServiceTestsBase;

import java.util.List;
import java.util.regex.Matcher;

import junit.framework.Assert;

import org.junit.Before;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;

public class AuditLogInterceptorTest extends ServiceTestsBase {

    @Autowired
    TenantService service;

    @Autowired
    UserService userService;

    @Autowired
    private AuditLogDAO auditLogDAO;
    
    Tenant tenant;
    User user;

    @Before
    public void init() throws Exception {
    	// Runs before every test, so each test gets its own newly created tenant, whose creation
    	// events must be cleared before counting.
    	tenant = createTenant(accountTypeDAO.getOnDemandPostPaidAccountType());
    }

    @Test
    public void testCreateAuditLogEvent() throws Exception {
    	auditLogEventListener.clear();
        Assert.assertTrue(tenant.getId() != 0);
        Tenant found = tenantDAO.find(tenant.getId());
        Assert.assertEquals(tenant, found);
        Assert.assertTrue(tenant.getState() == Tenant.State.NEW);
        Assert.assertNotNull(tenant.getAccountId());
        Matcher m = ACCOUNT_NUMBER_PATTERN.matcher(tenant.getAccountId());
        Assert.assertTrue(m.matches());
        // The listener was cleared after the tenant was created, yet one event appears after this
        // flush, so the creation's audit event is emitted when pending changes are flushed.
        tenantDAO.flush();
        Assert.assertEquals(1, auditLogEventListener.getEvents().size());
        AuditLogEvent event = auditLogEventListener.getEvents().get(0);
        AuditLog auditLog = event.getAuditLog().iterator().next();
        Assert.assertNotNull(auditLog);
    }

    @Test
    public void testUpdateAuditLogEvent() throws Exception {
    	auditLogEventListener.clear();
        tenant.setName("TEST");
        // Merging the renamed tenant and flushing must emit exactly one event holding at least one
        // audit record.
        tenant = tenantDAO.merge(tenant);
        tenantDAO.flush();
        Assert.assertEquals(1, auditLogEventListener.getEvents().size());
        AuditLogEvent updateEvent = auditLogEventListener.getEvents().get(0);
        Assert.assertTrue(updateEvent.getAuditLog().size() != 0);
        AuditLog updateAuditLog = updateEvent.getAuditLog().iterator().next();
        Assert.assertNotNull(updateAuditLog);
    }

    @Test
    public void testCreateAuditLogEventWithExtraLong() throws Exception {
    	auditLogEventListener.clear();
    	String name64 = "";
        // The loops build runs of 63, 254 and 1023 characters, one below the sizes the variable
        // names mention.
        for (int i = 0; i < 63; i++) {
        	name64 += "l";
        }
        
        String name255 = "";
        for (int i = 0; i < 254; i++) {
        	name255 += "l";
        }
        
        String name1024 = "";
        for (int i = 0; i < 1023; i++) {
        	name1024 += "l";
        }
    	
    	Address address = randomAddress();
    	Tenant tenant1 = new Tenant(name64, accountTypeDAO.getOnDemandPostPaidAccountType(), null, address, true, currencyValueDAO.findByCurrencyCode("USD"), null);
    	tenant1.setMemo(name255);
    	tenant1.setRemoteAddress(name255);
    	tenant1.setImagePath(name1024);
    	tenant1.setFaviconPath(name1024);
    	tenant1.setPath(name1024);
    	User user = new User("test", "user", "test@test.com", "testuser" + random.nextInt(), "passW0rd", "91-5550100100", "Asia/Kolkata", null, userProfile, getPortalUser());
        service.createAccount(tenant1, user, null, null);
        List<AuditLogEvent> events = auditLogEventListener.getEvents();
        // Creating this account yields two events; the test takes the second and expects it to
        // hold a single audit record.
        Assert.assertEquals(2, events.size());
        AuditLogEvent createEvent = events.get(1);
        Assert.assertEquals(1, createEvent.getAuditLog().size());
        AuditLog createEventLog = createEvent.getAuditLog().iterator().next();
        createEventLog = createEvent.getAuditLog().iterator().next();
        // The record is given the root user before being saved directly, so the save shows that a
        // record built from the long values can be persisted.
        createEventLog.setUser(getRootUser());
        Assert.assertNotNull(createEventLog);
        auditLogDAO.save(createEventLog);
    }

    private Tenant createTenant(AccountType type) throws Exception {
        // Random suffixes keep the tenant name and username distinct between calls.
        Tenant tenant = new Tenant("Acme Corp " + random.nextInt(), type, null, randomAddress(), true, currencyValueDAO.findByCurrencyCode("USD"), null);
        User user = new User("test", "user", "test@test.com", "testuser" + random.nextInt(), "passW0rd", "91-5550100100", "Asia/Kolkata", null, userProfile, getPortalUser());
        service.createAccount(tenant, user, null, null);
        return tenant;
    }
}
