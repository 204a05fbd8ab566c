package service;

import com.vmops.internal.service.PrivilegeService;
import com.vmops.model.AclRolePermission;
import com.vmops.model.Tenant;
import com.vmops.model.TenantChange;
import com.vmops.model.User;
import com.vmops.persistence.AclRolePermissionDAO;
import com.vmops.service.TenantService;
import com.vmops.service.UserService;

import common.ServiceConnectorMgtTestBase;

import java.util.List;

import junit.framework.Assert;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.security.acls.domain.BasePermission;
import org.springframework.security.acls.model.Permission;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.transaction.annotation.Transactional;

/**
 * This class covers functional testing of the Privilege Service methods {@link PrivilegeService}.
 */
@ContextConfiguration(inheritLocations = true, 
    locations = {
              "classpath:/applicationContext-security.xml",
              "classpath:/applicationContext-global-security.xml" })
public class PrivilegeServiceTest extends ServiceConnectorMgtTestBase {

  @Autowired
  private PrivilegeService service;

  @Autowired
  private UserService userService;

  @Autowired
  private TenantService tenantService;

  @Autowired
  private AclRolePermissionDAO aclRolePermissionDAO;

  @Test
  @Transactional
  public void testNewTenant() throws Exception {
    final Tenant tenant = createTestTenant(accountTypeDAO.getDefaultRegistrationAccountType());
    // newTenant must grant every role listed for the TENANT ACL object all the permissions stored
    // for that role on the new tenant.
    service.newTenant(tenant);  //new tenant created

    final List<AclRolePermission> rolesAclList = aclRolePermissionDAO
        .findByAclObject(AclRolePermission.AclObject.TENANT);
    for (AclRolePermission roleAclPermission : rolesAclList) {
      final List<Permission> permissionList = roleAclPermission.getAllPermissionOnRole();
      final Permission[] arrPermission = new Permission[permissionList.size()];
      assertGranted(tenant, getSids(roleAclPermission.getAuthority()),
          permissionList.toArray(arrPermission));
    }
  }

  @Test
  public void testNewUser() throws Exception {
    final Tenant tenant = createTestTenant(accountTypeDAO.getDefaultRegistrationAccountType());
    User owner = createTestUserInTenant(tenant);
    // The owner is set before newUser runs, so the owner is in place while the user's permissions
    // are applied.
    tenant.setOwner(owner);
    User user = createTestUserInTenant(tenant);
    service.newUser(user);

    final List<AclRolePermission> rolesAclList = aclRolePermissionDAO
        .findByAclObject(AclRolePermission.AclObject.USER);
    for (AclRolePermission roleAclPermission : rolesAclList) {
      final List<Permission> permissionList = roleAclPermission.getAllPermissionOnRole();
      final Permission[] arrPermission = new Permission[permissionList.size()];
      assertGranted(user, getSids(roleAclPermission.getAuthority()),
          permissionList.toArray(arrPermission));
    }
    // Besides the role-based grants, the user itself must get READ and WRITE on its own record.
    assertGranted(user, getSids(user), BasePermission.READ, BasePermission.WRITE);
  }
  
  /**
   * This test case checks the permissions on the system tenant after a provider user is created in it.
   *  
   * @throws Exception
   */
  @Test
  public void testNewServiceProviderUser() throws Exception {
    // Get the system tenant
    Tenant tenant = getSystemTenant(); 
    
    // Create users and invoke methods to apply security policies
    User user = createTestOpsUserInTenant(tenant);
    // Creating an ops user in the system tenant must give ROLE_USER read access to that tenant.
    service.newUser(user);
    /*
     * Verify role USER has READ permission on the user's tenant
     */
    assertGranted(user.getTenant(), getSids("ROLE_USER"), BasePermission.READ);
  }

  @Test
  public void testProfiles() {
    Assert.assertEquals(userProfile, service.getUserProfile());
    Assert.assertEquals(ownerProfile, service.getOwnerProfile());
  }

  /*
   * This test case is meant for testing the @PostAuthorize Method Security. This method will use the
   * method returnObject to return if user can access the value returned by the method. So if we are
   * fetching the user but the user doesn't have authority to access (Possible in case if user is a sub
   * portal of the tenant in which the user is configured) an exceptional state will be reached.
   */
  @Test
  public void testPostAuthorize() {
    asRoot();
    // This tenant id must exist in the seeded data. newTenant is called on it so its ACL entries
    // are in place before access is checked as its owner.
    Tenant tenantA = tenantService.get("a667305a-1345-46bc-83d4-a6f3adcf33aa");
    service.newTenant(tenantA);

    asUser(tenantA.getOwner());
    List<User> lstOwnUser = userService.list(0, 0, null, null, true, null, tenantA.getId()
        .toString(), null);
    org.junit.Assert.assertNotNull(lstOwnUser);
    // using owner's authority, fetch users from tenant 2
    List<User> lstUser = userService.list(0, 0, null, null, true, null, "2", null);
    Assert.assertEquals(0, lstUser.size());

    // Switching back to root keeps later code in the same thread from running as the tenant owner.
    asRoot();
  }

  /*
   * In this test case we are checking the method which checks PreAuthorize. For this our tenant B
   * will be created first. After that TenantA will be created. In the end when we will be fetching
   * the change state of tenantB, we will get exception which will be expected though.
   */
  @Test(expected = AccessDeniedException.class)
  public void testFailedPreAuthorize() {
    asRoot();
    Tenant tenantB = createTestTenant(accountTypeDAO.getDefaultRegistrationAccountType());
    service.newTenant(tenantB);

    Tenant tenantA = tenantService.get("a667305a-1345-46bc-83d4-a6f3adcf33aa");
    service.newTenant(tenantA);

    asUser(tenantA.getOwner());
    // Tenant A's owner has no rights on tenant B, so this call must throw AccessDeniedException,
    // which the test expects.
    tenantService.getMostRecentTenantStateChange(tenantB);
  }

  /*
   * In this test case my @PreAuthorize annotation method will be checked. The root tenant will create
   * another tenant and fetch its record. After this owner or tenant A will try to fetch the object.
   * This should return the possitive result
   */
  @Test
  public void testPassedPreAuthorize() {
    asRoot();

    Tenant tenantA = tenantService.get("a667305a-1345-46bc-83d4-a6f3adcf33aa");
    service.newTenant(tenantA);

    TenantChange tc = tenantService.getMostRecentTenantStateChange(tenantA);

    Assert.assertNotNull(tc);
    tc = null;
    asUser(tenantA.getOwner());

    // The owner reads the state change of its own tenant, which must pass the check and return the
    // same non-null result root got.
    tc = tenantService.getMostRecentTenantStateChange(tenantA);

    Assert.assertNotNull(tc);
  }

  /*
   *  In this test case, we are checking the authority check for the portal user.
*     1. In first scenario we create the tenant as the root user and then login as portal and try to access the Tenant
*        Change State. This should be possible.
*     2. In this case we are checking the possibility to access the some arbitrary user by portal user.
   */

  @Test
  public void testPortalUserPreAuthorize() {

    asRoot();

    // Root portal fetches the tenant
    Tenant myTenant = tenantService.get("a667305a-1345-46bc-83d4-a6f3adcf33aa");
    service.newTenant(myTenant);

    // Login as portal
    asPortal();

    TenantChange tc = null;
    // An access-denied error is caught so that the null check below reports the failure instead.
    try {
      tc = tenantService.getMostRecentTenantStateChange(myTenant);
    } catch (AccessDeniedException ade) {
    }

    Assert.assertNotNull(tc);

    // now lets create some user
    asRoot();
    User myUser = createTestUserInTenant(myTenant);
    service.newUser(myUser);

    // log in again as portal
    asPortal();
    User returnedUser = null;
    try {
      // this should be possible
      returnedUser = userService.get(myUser.getParam());
    } catch (AccessDeniedException ade) {
    }
    Assert.assertNotNull(returnedUser);

  }
}
