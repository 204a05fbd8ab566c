/*
 * Tests HomeService's dashboard data for users with different authorities. The first two tests
 * build a user in memory in the default tenant, give it a new GLOBAL-scope profile whose
 * authorities are looked up by name and saved through profileDAO, and then ask the service for the
 * home object or the home object list. The third test reads an existing seeded user. Every test
 * checks that the instance collections are non-null, and in the first and third tests a service
 * exception becomes fail().
 */
package service;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.vmops.model.Authority;
import com.vmops.model.HomeObject;
import com.vmops.model.Profile;
import com.vmops.model.ProfileAuthority;
import com.vmops.model.SecurityContextScope;
import com.vmops.model.Tenant;
import com.vmops.model.User;
import com.vmops.persistence.UserDAO;
import com.vmops.service.AuthorityService;
import com.vmops.service.HomeService;
import com.vmops.service.UserService;

import common.ServiceTestsBase;

import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;

public class HomeServiceTest extends ServiceTestsBase {
  @Autowired
  HomeService service;

  @Autowired
  UserDAO userDao;

  @Autowired
  UserService userService;

  @Autowired
  AuthorityService authorityScopeService;

  @Test
  public void testgetHomeObject() {
    String test = "test" + random.nextInt();
    // The random suffix changes the username and email on every run; the user itself is not saved
    // by this test.
    User user =
        new User("Test", "User", test + "@test.com", test, "passW0rd", "00-0000000000",
            "Asia/Kolkata", getDefaultTenant(), userProfile, getRootUser());
    Profile profile = new Profile("Test " + random.nextInt(), SecurityContextScope.Scope.GLOBAL);
    Authority authorityScope = authorityScopeService.findByAuthority("ROLE_USER");
    ProfileAuthority authority1 = new ProfileAuthority(authorityScope, profile);
    profile.addAuthority(authority1);
    // The profile is saved before it is attached to the user, so the service sees a persisted
    // profile.
    profileDAO.save(profile);
    user.setProfile(profile);

    HomeObject homeObject = null;
    // Only Exception is caught, so a failed assertion, which is an Error, still reports its own
    // message; fail() covers exceptions thrown by the service.
    try {
      homeObject = service.getHomeObject(getDefaultTenant(), user, new Date());
      assertNotNull(homeObject);
      assertNotNull(homeObject.getRunningInstances());
      assertNotNull(homeObject.getStoppedInstances());
      assertNotNull(homeObject.getInstances());
      assertTrue(userService.hasAuthority(user, "ROLE_USER"));
    } catch (Exception e) {
      fail();
    }

    // The same profile now holds both ROLE_USER and ROLE_ACCOUNT_ADMIN, and it is saved again
    // before the second call.
    Authority authorityScope1 = authorityScopeService.findByAuthority("ROLE_ACCOUNT_ADMIN");
    ProfileAuthority authority = new ProfileAuthority(authorityScope1, profile);
    profile.addAuthority(authority);
    profileDAO.save(profile);
    user.setProfile(profile);

    // As in the first block, an exception here fails the test.
    try {
      homeObject = service.getHomeObject(getDefaultTenant(), user, new Date());
      assertNotNull(homeObject);
      assertNotNull(homeObject);
      assertNotNull(homeObject.getRunningInstances());
      assertNotNull(homeObject.getStoppedInstances());
      assertNotNull(homeObject.getInstances());
      assertTrue(userService.hasAuthority(user, "ROLE_ACCOUNT_ADMIN"));
    } catch (Exception e) {
      fail();
    }
  }

  @Test
  public void testgetUserHomeObjectList() {
    String test = "test" + random.nextInt();
    User user =
        new User("Test", "User", test + "@test.com", test, "passW0rd", "00-0000000000",
            "Asia/Kolkata", getDefaultTenant(), userProfile, getRootUser());
    Profile profile = new Profile("User " + random.nextInt(), SecurityContextScope.Scope.GLOBAL);
    assertNotNull(profile);

    Authority authorityScope = authorityScopeService.findByAuthority("ROLE_USER");
    ProfileAuthority authority1 = new ProfileAuthority(authorityScope, profile);
    profile.addAuthority(authority1);
    profileDAO.save(profile);
    user.setProfile(profile);
    List<HashMap<String, String>> list = service.getUserHomeObjectList(getDefaultTenant(), user);
    assertNotNull(list);
    // The list must hold at least one entry for a user whose only authority is ROLE_USER.
    assertTrue(list.size() > 0);
  }

  @Test
  public void testGetHomeObjectForExistingUser() {

    // Depends on seed data that has a user with id 3 holding ROLE_ACCOUNT_ADMIN; a null result
    // would throw at the next line, outside the try block.
    User user = userDao.find(3L);
    Tenant tenant = user.getTenant();

    HomeObject homeObject = null;
    try {
      homeObject = service.getHomeObject(tenant, user, new Date());
      assertNotNull(homeObject);
      assertNotNull(homeObject);
      assertNotNull(homeObject.getRunningInstances());
      assertNotNull(homeObject.getStoppedInstances());
      assertNotNull(homeObject.getInstances());
      assertTrue(userService.hasAuthority(user, "ROLE_ACCOUNT_ADMIN"));
    } catch (Exception e) {
      fail();
    }
  }
}
