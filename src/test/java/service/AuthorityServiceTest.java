/*
 * Integration tests for AuthorityService, run partly against seeded authority data and partly with
 * an EasyMock AuthorityDAO put into the service's authorityScopeDAO field by reflection. The
 * mock-based tests pin down the caching. A cleared cache is filled by one findAll(null) call. A
 * name missing from the cache falls back to one findByAuthority call. Saving an authority makes it
 * findable without touching the DAO. The @After hook puts the real DAO back so that later tests
 * see the normal wiring.
 */
package service;

import com.vmops.model.Authority;
import com.vmops.model.SecurityContextScope.Scope;
import com.vmops.model.Service;
import com.vmops.persistence.AuthorityDAO;
import com.vmops.persistence.ServiceDAO;
import com.vmops.service.AuthorityService;

import common.ServiceTestsBase;

import java.util.Arrays;
import java.util.List;

import org.easymock.EasyMock;
import org.junit.After;
import org.junit.Assert;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.util.ReflectionTestUtils;

public class AuthorityServiceTest extends ServiceTestsBase {

    @Autowired
    AuthorityService service;
    @Autowired
    ServiceDAO  servicedao;
    @Autowired
    AuthorityDAO authorityDAO;
    
    /**
     * Runs after every test because several tests leave a mock DAO in the service, and later tests
     * would otherwise call into a mock whose recorded expectations are used up.
     */
    @After
    public void after() throws Exception {
        // The field is set on the object that unwrapProxy returns rather than on the injected
        // reference.
        ReflectionTestUtils.setField(unwrapProxy(service), "authorityScopeDAO", authorityDAO);
    }

    @Test
    public void testFindByAuthority() {
        // ROLE_ACCOUNT_CRUD is expected to be present in the seeded data with global scope.
        String authorityStr = "ROLE_ACCOUNT_CRUD";
        Authority authority = service.findByAuthority(authorityStr);
        Assert.assertNotNull(authority);
        Assert.assertEquals(authority.getAuthority(), authorityStr);
        Assert.assertEquals(authority.getScope(), Scope.GLOBAL);

    }

    @Test
    public void testFindByScope() {
        List<Authority> authorityLst = service.findByScope(Scope.GLOBAL);
        Assert.assertNotNull(authorityLst);
        Assert.assertTrue(authorityLst.size() > 0);
        Authority authority = service.findByAuthority("ROLE_ACCOUNT_CRUD");
        Assert.assertTrue(authorityLst.contains(authority));    
    }
    
    @Test
    public void testGetAllAuthorities() {
        List<Authority> authorityLst = service.getAllAuthorities();
        Assert.assertNotNull(authorityLst);
        Assert.assertTrue(authorityLst.size() > 0);
        Authority authority = service.findByAuthority("ROLE_ACCOUNT_CRUD");
        Assert.assertTrue(authorityLst.contains(authority));              
    }
    
    @Test
    public void testFindByAuthorityFromCache() throws Exception {
        String crudAuthorityStr = "ROLE_ACCOUNT_CRUD";
        String mgmtAuthorityStr = "ROLE_ACCOUNT_MGMT";
        // Both test authorities are built in memory with the same settings and attached to the
        // service loaded by this id; neither one is saved.
        Service cpbmService = servicedao.find("6");
        Authority crudAuthority = new Authority();
        crudAuthority.setAuthority(crudAuthorityStr);
        crudAuthority.setAuthorityRequired(true);
        crudAuthority.setScope(Scope.GLOBAL);
        crudAuthority.setCpbmService(cpbmService);
        Authority mgmtAuthority = new Authority();
        mgmtAuthority.setAuthority(mgmtAuthorityStr);
        mgmtAuthority.setAuthorityRequired(true);
        mgmtAuthority.setScope(Scope.GLOBAL);
        mgmtAuthority.setCpbmService(cpbmService);
        
        // Clearing the cache forces the next lookup to rebuild it from the DAO.
        ReflectionTestUtils.setField(unwrapProxy(service), "authorityCache", null);
        
        AuthorityDAO authorityDAOMock = EasyMock.createMock(AuthorityDAO.class);
        ReflectionTestUtils.setField(unwrapProxy(service), "authorityScopeDAO", authorityDAOMock);
        // Because of once(), a second findAll would fail the test, so the repeated lookup below
        // must be served from the cache that the first lookup filled.
        EasyMock.expect(authorityDAOMock.findAll(null)).andReturn(Arrays.asList(crudAuthority)).once();
        EasyMock.replay(authorityDAOMock);
        
        Authority returnedAuthority = service.findByAuthority(crudAuthorityStr);
        Assert.assertNotNull(returnedAuthority);
        Assert.assertEquals(crudAuthority, returnedAuthority);
        
        returnedAuthority = service.findByAuthority(crudAuthorityStr);
        Assert.assertNotNull(returnedAuthority);
        Assert.assertEquals(crudAuthority, returnedAuthority);
        
        EasyMock.verify(authorityDAOMock);
        // reset puts the mock back into record state so that a new expectation can be set; the
        // service's cache is kept and holds only the CRUD authority.
        EasyMock.reset(authorityDAOMock);
        // MGMT is not in that cache, so the service is expected to ask the DAO for that one name
        // once and keep the result; the second lookup must not reach the DAO.
        EasyMock.expect(authorityDAOMock.findByAuthority(mgmtAuthorityStr)).andReturn(mgmtAuthority).once();
        EasyMock.replay(authorityDAOMock);
        
        returnedAuthority = service.findByAuthority(mgmtAuthorityStr);
        Assert.assertNotNull(returnedAuthority);
        Assert.assertEquals(mgmtAuthority, returnedAuthority);
        
        returnedAuthority = service.findByAuthority(mgmtAuthorityStr);
        Assert.assertNotNull(returnedAuthority);
        Assert.assertEquals(mgmtAuthority, returnedAuthority);
        
        EasyMock.verify(authorityDAOMock);   
    }

    @Test
    public void testSave() throws Exception {
        Service cpbmService = servicedao.find("6");
        String authorityString = "ROLE_ACCOUNT_CRUD_TEST";
        Authority authority = new Authority();
        authority.setAuthority(authorityString);
        authority.setAuthorityRequired(true);
        authority.setScope(Scope.GLOBAL);
        authority.setCpbmService(cpbmService);
        Authority retAuthority = service.save(authority);
        Assert.assertNotNull(retAuthority);
        Assert.assertTrue(retAuthority.getId() > 0);
        Assert.assertEquals(authority, retAuthority);
        
        // A mock with no recorded calls fails on any use once it is replayed, so this lookup
        // proves that save made the new authority findable without the DAO.
        AuthorityDAO authorityDAOMock = EasyMock.createMock(AuthorityDAO.class);
        ReflectionTestUtils.setField(unwrapProxy(service), "authorityScopeDAO", authorityDAOMock);
        EasyMock.replay(authorityDAOMock);
        retAuthority = service.findByAuthority(authorityString);
        Assert.assertNotNull(retAuthority);
        Assert.assertEquals(authority, retAuthority);
        EasyMock.verify(authorityDAOMock) ;
        // The real DAO is queried directly to confirm that the row was persisted with a generated
        // id.
        retAuthority = authorityDAO.findByAuthority(authorityString);
        Assert.assertNotNull(retAuthority);
        Assert.assertTrue(retAuthority.getId() > 0);
        Assert.assertEquals(authority, retAuthority);
    }
    
    @Test
    public void testFindByService() {
        Service cpbmService = servicedao.find("6");
        String authorityString = "ROLE_ACCOUNT_CRUD_TEST";
        Authority authority = new Authority();
        authority.setAuthority(authorityString);
        authority.setAuthorityRequired(true);
        authority.setScope(Scope.GLOBAL);
        authority.setCpbmService(cpbmService);
        List<Authority> retAuthorityList = service.findByService(cpbmService);
        Assert.assertNotNull(retAuthorityList);
        // The count is taken before saving, so the test holds whatever the seed data already links
        // to this service.
        int authoritiesByService = retAuthorityList.size();
        service.save(authority);
        
        retAuthorityList = service.findByService(cpbmService);               
        Assert.assertNotNull(retAuthorityList);
        Assert.assertEquals(authoritiesByService +1, retAuthorityList.size());
        Assert.assertTrue(retAuthorityList.contains(authority));
        
    }

    @Test
    public void testFindAuthoritySuccess() {
        String authorityName = "ROLE_ACCOUNT_CRUD";
        Authority authority = service.findAuthorityBy(authorityName);
        Assert.assertNotNull(authority);
        Assert.assertEquals(authority.getAuthority(), authorityName);
        Assert.assertEquals(authority.getScope(), Scope.GLOBAL);
    } 

    @Test
    public void testFindAuthorityFail() {
        // This name is absent from the seed data, and findAuthorityBy is expected to return null
        // for it rather than throw.
        String authorityName = "ROLE_ACCOUNT_CRUD_1";
        Authority authority = service.findAuthorityBy(authorityName);
        Assert.assertNull(authority);
    }
}
