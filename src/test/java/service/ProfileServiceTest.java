/*
 * Tests ProfileService's listing, lookup, creation, authority update and deletion of profiles. The
 * list tests build their expected sets from profileDAO queries and then check containment, so the
 * service may return extra profiles. Other tests rely on fixed seed data: a profile with id 1 that
 * has several authorities, named profiles such as System, Root, Master User and Project Admin, and
 * exact counts of GLOBAL and TENANT profiles.
 */
package service;

import com.vmops.model.Profile;
import com.vmops.model.SecurityContextScope;
import com.vmops.model.SecurityContextScope.Scope;
import com.vmops.persistence.ProfileDAO;
import com.vmops.service.ProfileService;

import common.ServiceTestsBase;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import junit.framework.Assert;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;

public class ProfileServiceTest extends ServiceTestsBase {

  @Autowired
  private ProfileService service;

  @Autowired
  private ProfileDAO serviceDAO;

  @Test
  public void testOpsProfiles() {
    //Get all global profiles
    List<Profile> expected = profileDAO.listProfiles(Scope.GLOBAL);

    //Remove these two profiles, system and Root
    expected.remove(profileDAO.findByName("System"));
    // List.remove uses equals and drops only the first match; if a name is not found, remove(null)
    // leaves the list unchanged.
    expected.remove(profileDAO.findByName("Root"));

    //System tenant will get all the profiles, so should contain everything except System and Root
    List<Profile> found = service.listValidProfiles(getSystemTenant(), null);

    // containsAll only checks that the expected profiles are a subset, so any extra profiles
    // returned for the system tenant do not fail the test.
    Assert.assertTrue(found.containsAll(expected));
  }

  @Test
  public void testUserProfiles() {
    /* Get all profiles of tenant type, this includes the account holder profile, this should not be assigned
     * to any users but has to owners of tenants.
     */
    List<Profile> expected = profileDAO.listProfiles(Scope.TENANT);

    /* For Default tenants the maximum list has to contain these profiles but exclude those profiles
     * which  are of type account holder only or project admin
     */
    List<Profile> found = service.listValidProfiles(getDefaultTenant(), null);
    // These removals happen after the service call and only shrink the expected list, so the found
    // list is unaffected.
    expected.remove(profileDAO.findByName("Master User"));
    expected.remove(profileDAO.findByName("Project Admin"));
    Assert.assertTrue(found.containsAll(expected));
  }

  @Test
  public void testUserProfilesTenantOwner() {
    List<Profile> expected = new ArrayList<Profile>();
    //We will check for master or account admin, so only expect Master User.
    expected.add(profileDAO.findByName("Master User"));

    // Passing the tenant owner as the second argument is expected to put Master User among the
    // valid profiles.
    List<Profile> found = service.listValidProfiles(getDefaultTenant(), getDefaultTenant().getOwner());
    Assert.assertTrue(found.containsAll(expected));
  }

  @Test
  public void testgetProfile() {
    Profile profile = new Profile();
    profile.setName("TEST");
    profile.setScope(Scope.GLOBAL);
    // Saving through the DAO gives the profile an id for the service lookup that follows.
    serviceDAO.save(profile);

    Profile profile1 = service.getProfile(profile.getId());
    Assert.assertEquals(profile, profile1);

  }

  @Test
  public void testlistAllNonOpsProfiles() {
    Collection<Profile> profile = service.listAllProfilesOfClass(Scope.TENANT);
    Assert.assertNotNull(profile);
    Assert.assertTrue(profile.size() > 0);

  }

  @Test
  public void testlistAllOpsProfiles() {
    // Only checks that the seed data has at least one GLOBAL profile; the exact count of 5 is
    // checked in testListAllProfiles.
    Collection<Profile> profile = service.listAllProfilesOfClass(Scope.GLOBAL);
    Assert.assertNotNull(profile);
    Assert.assertTrue(profile.size() > 0);

  }

  @Test
  public void testcreateProfile() {
    Profile profile = new Profile("Test", Scope.GLOBAL);
    Profile savedProfile = service.createProfile(profile);

    Assert.assertNotNull(savedProfile);
    Assert.assertEquals(savedProfile, profile);

  }

  @Test
  public void testsave() {
    Profile profile = profileDAO.find(1L);
    // More than one authority is required beforehand, so a final count of 1 shows that save
    // replaced the set and did not add to it.
    Assert.assertTrue(profile.getProfileAuthorities().size() > 1);

    String[] authorityNames = { "ROLE_ACCOUNT_CRUD" };
    service.save(profile, authorityNames);

    Assert.assertNotNull(profile.getProfileAuthorities());
    Assert.assertEquals(1, profile.getProfileAuthorities().size());
  }

  /**
   * Passes only if deleteProfile or the reread of id 1 throws an Exception; if nothing throws, the
   * test fails.
   */
  @Test(expected = Exception.class)
  public void testdeleteProfile() {
    Profile profile = profileDAO.find(1L);
    Assert.assertNotNull(profile);
    service.deleteProfile(profile);

    profile = profileDAO.find(1L);

  }

  @Test
  public void testrefersh() {
    Profile profile = new Profile("Test", Scope.GLOBAL);
    service.createProfile(profile);
    // The assertion only checks the local reference, so this test proves no more than that create
    // and refresh do not throw.
    service.refresh(profile);
    Assert.assertNotNull(profile);

}
  @Test
  public void testfindProfileByName() {
    Profile profile = new Profile("Test", Scope.GLOBAL);
    service.createProfile(profile);
    // The lookup uses the name "Test" given to the profile just created, and expects to get an
    // equal profile back.
    Profile profile11 = service.findProfileByName(profile.getName());
    Assert.assertEquals(profile, profile11);
  }

  @Test
  public void testListAllProfiles() {

    List<Scope> scopes = new ArrayList<Scope>();
    scopes.add(SecurityContextScope.getScopeFromScopeName("GLOBAL"));

    // Arguments: the scopes, sort field "name", a boolean flag, page 1, page size 10, and no name
    // filter. Seed data is expected to hold exactly 5 GLOBAL profiles.
    Collection<Profile> profiles = service.listAllProfiles(scopes, "name", true, 1, 10, null);

    Assert.assertNotNull(profiles);

    Assert.assertEquals(5, profiles.size());

    scopes.add(SecurityContextScope.getScopeFromScopeName("TENANT"));

    profiles = service.listAllProfiles(scopes, "name", true, 1, 15, null);

    Assert.assertNotNull(profiles);

    // With TENANT added and a page size of 15, the expected 8 implies 3 TENANT profiles (5 + 3).
    Assert.assertEquals(8, profiles.size());

    profiles = service.listAllProfiles(scopes, "name", true, 1, 15, "user");

    Assert.assertNotNull(profiles);

    // The "user" filter narrows the 8 GLOBAL and TENANT profiles to 2.
    Assert.assertEquals(2, profiles.size());
    
    profiles = service.listAllProfiles(null, null, true, 1, 15, null);

    Assert.assertNotNull(profiles);

    // With no scope and no sort field, 11 profiles are expected, which means 3 fall outside the
    // GLOBAL and TENANT scopes (11 - 8).
    Assert.assertEquals(11, profiles.size());
  }

  @Test
  public void testListAllProfilesByScope(){
    // The single-scope overload must return only GLOBAL profiles, and the same 5 counted by the
    // list version above.
    Collection<Profile> profiles = service.listAllProfiles(SecurityContextScope.getScopeFromScopeName("GLOBAL"));

    Assert.assertNotNull(profiles);

    Assert.assertEquals(5, profiles.size());

    for(Profile profile : profiles){

      Assert.assertEquals(Scope.GLOBAL, profile.getScope());

    }
  }
}
