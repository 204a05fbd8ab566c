/*
 * Tests ProfileDAO. The DAOTestBase hooks create a GLOBAL-scope profile with a random name and
 * check only that name, and updateEntity and validateUpdate are empty, so an update round adds no
 * checks. Extra tests cover name validation and the Root profile's authorities. Another saves a
 * profile with one authority and looks it up again. A last test checks that listing by scope
 * splits all profiles into operations and tenant groups.
 */
package persistence;

import com.vmops.model.Authority;
import com.vmops.model.Profile;
import com.vmops.model.ProfileAuthority;
import com.vmops.model.SecurityContextScope;
import com.vmops.persistence.AuthorityDAO;
import com.vmops.persistence.ProfileDAO;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.annotation.PostConstruct;

import junit.framework.Assert;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;

public class ProfileDAOTest extends DAOTestBase<Profile> {
	
	@Autowired
	private ProfileDAO dao;
	
	@Autowired
    private AuthorityDAO authorityScopeDAO;
	
	@PostConstruct
	public void init() {
		setDao(dao);
	}
	
	
	@Override
	protected Profile createEntity() throws Exception {
		// random.nextInt() may be negative, giving names such as "Test -42"; the name goes into
		// closure for validate.
		Profile profile = new Profile("Test " + random.nextInt(), SecurityContextScope.Scope.GLOBAL);
		closure.put("name",profile.getName());
		return profile;
	}

	@Override
	protected Profile copyEntity(Profile profile) throws Exception {		
		// Only name and scope are carried over; authorities attached to the source profile are not
		// copied.
		Profile newProfile = new Profile( profile.getName(), profile.getScope());
		return newProfile;
	}

	@Override
	protected void updateEntity(Profile profile) throws Exception {		
	}

	@Override
	protected void validate(Profile profile) throws Exception  {
		Assert.assertEquals(closure.get("name"),profile.getName());
	}
	@Override
	protected void validateUpdate(Profile profile) throws Exception {
		
	}
	
	
	@Test
	public void testName() throws Exception   {
		String valid[] = { "Test" };
		
		// Each row pairs a name with the constraint expected to reject it, and both null and the
		// empty string map to NotEmpty.
		String invalid[][] =  { 
				{ null, "NotEmpty" }, 
				{ "", "NotEmpty" },
		};
		
		String testField = "name";
		
		for ( String[] testcase : invalid ) {
			Profile profile = new Profile(testcase[0],SecurityContextScope.Scope.GLOBAL);
			// verifyInvalid receives the field name, the rejected value and the expected
			// constraint for each row.
			verifyInvalid(testField, testcase[0], testcase[1], profile);
		}

		for ( String testcase : valid ) {
			Profile profile = new Profile(testcase,SecurityContextScope.Scope.GLOBAL);
			verifyValid( profile, testcase );
		}
	}
	
    @Test
    public void testFindByName() {
    	Profile profile = dao.findByName("Root");
    	Assert.assertEquals("Root", profile.getName());
		Collection<ProfileAuthority> authorities = profile.getProfileAuthorities();
		// The Root profile is expected to hold exactly 11 authorities.
		Assert.assertEquals( 11, authorities.size() );
    }

    @Test 
    public void testProfileAuthority() {
        Profile profile = new Profile("Test Profile", SecurityContextScope.Scope.TENANT);
        
        Authority authorityScope = authorityScopeDAO.findByAuthority("ROLE_ACCOUNT_CRUD");
        ProfileAuthority t_crud = new ProfileAuthority(authorityScope, profile);

        // The authority link is added before the single save, and the profile found by name must
        // carry exactly one authority equal to t_crud.
        profile.addAuthority(t_crud);
        dao.save(profile);
        
        Profile found = dao.findByName("Test Profile");
        Assert.assertEquals(profile,found);
        Assert.assertEquals(1, found.getProfileAuthorities().size());
        
        boolean found_t_crud = false;
        for ( ProfileAuthority authority : found.getProfileAuthorities() ) {
        	if ( t_crud.equals(authority) ) {
        		found_t_crud = true;
        	}
        }
        
        Assert.assertTrue( found_t_crud );
        
    }
    
    @Test 
    public void testListProfiles() {
        // findAll(null) returns every profile here, and isOperationsProfile splits them into
        // operations and tenant groups for comparison with the scope queries.
        List<Profile> profiles = dao.findAll(null);
        List<Profile> ops = new ArrayList<Profile>();
        List<Profile> tnt = new ArrayList<Profile>();
        
        for ( Profile profile: profiles ) {
            if ( profile.isOperationsProfile() ) {
                ops.add(profile);
            } else {
                tnt.add(profile);
            }
        }
        
        List<Profile> foundOps = dao.listProfiles(SecurityContextScope.Scope.GLOBAL);
        foundOps.addAll(dao.listProfiles(SecurityContextScope.Scope.GLOBAL_ADMIN));
        // Equal sizes plus containment in both directions require the GLOBAL and GLOBAL_ADMIN
        // results together to match the operations group.
        Assert.assertEquals(ops.size(),foundOps.size());
        Assert.assertTrue(foundOps.containsAll(ops));
        Assert.assertTrue(ops.containsAll(foundOps));
        
        List<Profile> foundTnt = dao.listProfiles(SecurityContextScope.Scope.TENANT);
        // TENANT and TENANT_ADMIN together must reproduce the tenant group under the same size and
        // two-way containment checks.
        foundTnt.addAll(dao.listProfiles(SecurityContextScope.Scope.TENANT_ADMIN));
        Assert.assertEquals(tnt.size(),foundTnt.size());
        Assert.assertTrue(foundTnt.containsAll(tnt));
        Assert.assertTrue(tnt.containsAll(foundTnt));
    }
}
