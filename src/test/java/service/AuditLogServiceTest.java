/*
 * Integration tests for AuditLogService: each test creates a fresh tenant and user, saves audit
 * log rows directly through AuditLogDAO, and reads them back through the service. Writing through
 * the DAO means only the service's read methods are exercised: paged listing by tenant, login
 * counting and latest-login lookup.
 */
package service;

import com.vmops.model.AuditLog;
import com.vmops.model.Tenant;
import com.vmops.model.User;
import com.vmops.persistence.AuditLogDAO;
import com.vmops.persistence.hibernate.interceptor.AuditLogInterceptor;
import com.vmops.service.AuditLogService;

import common.ServiceTestsBase;

import java.util.Date;
import java.util.List;

import junit.framework.Assert;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;

public class AuditLogServiceTest extends ServiceTestsBase {

	@Autowired
	private AuditLogDAO auditLogDAO;

	@Autowired
	private AuditLogService auditLogService;

	@Test
	public void testGetAuditLogsByTypeId() {

        Tenant tenant = createTestTenant(accountTypeDAO.getOnDemandPostPaidAccountType());
        User user = createTestUserInTenant(tenant);
		// Eight rows are saved so that a page size of 5 gives one full page and one partial second
		// page.
		for(int i = 0;i < 8; i++){
			AuditLog auditLog = new AuditLog(new Date(), "test", "CreateTEST", user, tenant);
			auditLogDAO.save(auditLog);	
		}

		List<AuditLog> allLst = auditLogService.getAuditLogsByTypeId(tenant);
		Assert.assertEquals(8, allLst.size());
		
		// The test expects pages to be numbered from 1: page 1 with size 5 returns rows 1 to 5,
		// and page 2 returns the remaining 3 of the 8.
		List<AuditLog> testLst = auditLogService.getAuditLogsByTypeId(tenant, 1, 5);
		Assert.assertEquals(5, testLst.size());
		
		testLst = auditLogService.getAuditLogsByTypeId(tenant, 2, 5);
		Assert.assertEquals(3, testLst.size());
	}
	
	@Test
	public void testgetLoginCount() {

        Tenant tenant = createTestTenant(accountTypeDAO.getOnDemandPostPaidAccountType());
        User user = createTestUserInTenant(tenant);
		for(int i = 0;i < 8; i++){
			AuditLog auditLog = new AuditLog(new Date(), "Active", "CreateTEST", user, tenant);
			// Each row is marked with the Login action name before it is saved, and the test then
			// expects getLoginCount to return all 8.
			auditLog.setAction(AuditLogInterceptor.Action.Login.name());
			auditLogDAO.save(auditLog);	
		}

		Assert.assertTrue(auditLogService.getLoginCount(user.getId()) == 8);
	}
	
	@Test
	public void testgetLatestLoginAuditLog() {

        Tenant tenant = createTestTenant(accountTypeDAO.getOnDemandPostPaidAccountType());
        User user = createTestUserInTenant(tenant);
        // Holds the creation date of the last saved row once the loop ends.
        Date latestLoginTime = null;
		for(int i = 0;i < 4; i++){
			latestLoginTime = new Date();
			AuditLog auditLog = new AuditLog(latestLoginTime, "Active", "CreateTEST", user, tenant);
			auditLog.setAction(AuditLogInterceptor.Action.Login.name());
			auditLogDAO.save(auditLog);	
		}

		// Date.toString drops milliseconds, so the first row returned is compared against the last
		// saved date only to the second.
		Assert.assertEquals(auditLogService.getLatestLoginAuditLog(user.getId()).get(0).getCreationDate().toString(), latestLoginTime.toString());
	}
}
