/*
 * Base for service-level tests that prepares shared fixtures before each test and offers ACL and
 * entity helpers. Before every test, customization resources are loaded and their initializers
 * run. Mock connector base data is then built, and the first cloud and OSS mock instances are
 * picked up. Last, the prepareMock hook runs. The helpers check ACL permissions for entities and
 * build sids for them. They also unwrap AOP proxies and place a user in the security context.
 * Tenants and users are created through TestUtilityService, so each save commits in its own
 * transaction before privileges are set up.
 */
package common;

import com.citrix.cpbm.platform.bootstrap.service.CustomizationResourceService;
import com.vmops.internal.service.CustomizationInitializerService;
import com.vmops.internal.service.PrivilegeService;
import com.vmops.model.AccountType;
import com.vmops.model.EntityBase;
import com.vmops.model.Tenant;
import com.vmops.model.User;
import com.vmops.persistence.AccountTypeDAO;
import com.vmops.service.ChannelService;
import com.vmops.service.CountryService;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;

import junit.framework.Assert;

import org.apache.commons.collections.MapUtils;
import org.junit.Before;
import org.junit.BeforeClass;
import org.springframework.aop.framework.Advised;
import org.springframework.aop.support.AopUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.acls.domain.GrantedAuthoritySid;
import org.springframework.security.acls.domain.ObjectIdentityImpl;
import org.springframework.security.acls.domain.PrincipalSid;
import org.springframework.security.acls.model.Acl;
import org.springframework.security.acls.model.AclService;
import org.springframework.security.acls.model.NotFoundException;
import org.springframework.security.acls.model.Permission;
import org.springframework.security.acls.model.Sid;
import org.springframework.security.authentication.TestingAuthenticationToken;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.test.context.ContextConfiguration;

/**
 * These two locations are merged with those declared on TestsBase.
 */
@ContextConfiguration(inheritLocations = true, locations = { "classpath:/applicationContext-testmail.xml",
        "classpath:/applicationContext-velocity.xml" })
public abstract class ServiceTestsBase extends TestsBase {

    @Autowired
    public AccountTypeDAO accountTypeDAO;

    @Autowired
    protected CountryService countryService;

    @Autowired
    private MockConnectorUtilService mockConnectorUtils;

    // Set in buildData from the cloud-type map. If that map is empty, the field keeps its previous
    // value, which is null before the first test.
    private MockCloudInstance mockCloudInstance;

    private MockOSSInstance mockOSSInstance;

    @Autowired
    private AclService aclService;

    @Autowired
    private ChannelService channelService;

    @Resource(name = "beanValidatorService")
    protected CustomizationInitializerService beanValidatorCustomizationInitializerService;

    @Autowired
    protected CustomizationResourceService customizationResourceService;

    @Resource(name = "streamExportService")
    protected CustomizationInitializerService streamExportServiceCustomizationInitializerService;

    @Resource(name = "customPropertyInitializerService")
    protected CustomizationInitializerService customPropertyInitializerService;

    @Autowired
    protected TestUtilityService testUtilityService;

    @Autowired
    private PrivilegeService privilegeService;

    @BeforeClass
    public static void initMail() {

    }

    // The streams must be handed to the resource service before the initializers run, because the
    // initializers consume them. A resource missing from the classpath gives a null stream. The
    // leading slash makes the billing export path absolute from the classpath root, matching the
    // class-loader lookups above.
    public void addCustomizationResourceService() {
        // Initialize bean validation properties
        customizationResourceService
                .setValidationConfig(this.getClass().getClassLoader().getResourceAsStream("validation-constraintsTest.xml"));

        customizationResourceService.setCustomProperties(this.getClass().getClassLoader()
                .getResourceAsStream("custom.properties"));

        InputStream fis = this.getClass().getResourceAsStream("/billing-export.xml");
        customizationResourceService.setBillingExportConfig(fis);
        beanValidatorCustomizationInitializerService.initialize();
        streamExportServiceCustomizationInitializerService.initialize();
        customPropertyInitializerService.initialize();
    }

    // Runs before each test. The order matters: mock base data must exist before the maps are
    // read, and prepareMock runs last so overrides can use both mock instances.
    @Before
    public void buildData() {
        addCustomizationResourceService();
        mockConnectorUtils.initializeBaseData();
        // Takes whichever entry the map's iterator yields first.
        if (MapUtils.isNotEmpty(mockConnectorUtils.getCloudTypeServiceInstanceMap())) {
            mockCloudInstance = mockConnectorUtils.getCloudTypeServiceInstanceMap().entrySet().iterator()
                    .next().getValue();
        }
        if (MapUtils.isNotEmpty(mockConnectorUtils.getOssTypeServiceInstanceMap())) {
            mockOSSInstance = mockConnectorUtils.getOssTypeServiceInstanceMap().entrySet().iterator()
                    .next().getValue();
        }
        prepareMock();

    }

    // Empty hook that subclasses override to set up their mocks after buildData has chosen the
    // mock instances.
    public void prepareMock() {
    }

    public MockCloudInstance getMockCloudInstance() {
        return mockCloudInstance;
    }

    public MockOSSInstance getMockOSSInstance() {
        return mockOSSInstance;
    }

    // Each permission is checked on its own, in administrative mode. The sids list must not be
    // empty, because its first element is read for every message. If readAclById throws
    // NotFoundException, that exception propagates, since it sits outside the try. A
    // NotFoundException from isGranted is turned into a test failure instead.
    protected void assertGranted(EntityBase entity, List<Sid> sids, Permission... perms) {
        Acl acl = aclService.readAclById(new ObjectIdentityImpl(entity));
        for (Permission perm : perms) {
            try {
                logger.debug("Testing Permission " + perm.getPattern() + " granted for " + sids.get(0));
                Assert.assertTrue("Permission " + perm.getPattern() + " not granted for " + sids.get(0),
                        acl.isGranted(Arrays.asList(perm), sids, true));
            } catch (NotFoundException ex) {
                Assert.fail("Permission " + perm.getPattern() + " not granted for " + sids.get(0));
            }

        }
    }

    // Unlike assertGranted, a NotFoundException from isGranted is swallowed, so a missing ACL
    // entry counts as not granted.
    protected void assertNotGranted(EntityBase entity, List<Sid> sids, Permission... perms) {
        Acl acl = aclService.readAclById(new ObjectIdentityImpl(entity));
        for (Permission perm : perms) {
            try {
                logger.debug("Testing Permission " + perm.getPattern() + " not granted for " + sids.get(0));
                Assert.assertFalse("Permission " + perm.getPattern() + " granted for " + sids.get(0),
                        acl.isGranted(Arrays.asList(perm), sids, true));
            } catch (NotFoundException ex) {
            }

        }
    }

    protected List<Sid> getSids(User principal) {
        // Gives a single principal sid keyed by username.
        return Arrays.asList((Sid) new PrincipalSid(principal.getUsername()));
    }

    // Creates one authority sid per role. No roles gives an empty list, which the assert helpers
    // cannot use.
    protected List<Sid> getSids(String... roles) {
        List<Sid> sids = new ArrayList<Sid>();
        for (String role : roles)
            sids.add(new GrantedAuthoritySid(role));
        return sids;
    }

    // Runs once per test instance, after injection, so the inherited message source is ready
    // before any test method.
    @PostConstruct
    protected void initializeMessageService() {
        messageSource.initialize();
    }

    // Returns the target behind an AOP proxy. For anything that is not a proxy it returns null,
    // not the argument.
    @SuppressWarnings("unchecked")
    protected <T> T unwrapProxy(T service) throws Exception {
        if (AopUtils.isAopProxy(service)) {
            Advised advised = (Advised) service;
            Object target = advised.getTargetSource().getTarget();
            return (T) target;
        }
        return null;
    }

    protected void setUserAsCurrentUserInSecurityContext(User user) {
        // The credential is a random token. Marking the token authenticated lets code reading the
        // security context treat this user as logged in.
        TestingAuthenticationToken testingAuthenticationToken = new TestingAuthenticationToken(user, "token" + new Random().nextInt());
        testingAuthenticationToken.setAuthenticated(true);
        SecurityContextHolder.getContext().setAuthentication(testingAuthenticationToken);
    }

    // The user is committed through the utility service before privileges are created, so
    // privilegeService works on a saved entity. Adding it to the tenant's collection keeps the
    // in-memory tenant in step with the database.
    protected User createTestUserInDB(Tenant tenant, boolean enabled) {
        User user = new User("test", "user", "test@test.com", "testuser" + random.nextInt(), "passW0rd", "91-5550100000",
                "Asia/Kolkata", tenant, userProfile, getPortalUser());
        user.setEnabled(enabled);
        user = testUtilityService.save(user);
        privilegeService.newUser(user);
        tenant.getUsers().add(user);
        return user;
    }

    protected Tenant createTestTenantInDB(AccountType type) {
        Tenant tenant = new Tenant("ServiceRegister " + random.nextInt(), type, null, randomAddress(), true,
                currencyValueDAO.findByCurrencyCode("USD"), null);
        // The account id is the string form of a random int, so it may be negative.
        tenant.setAccountId(Integer.valueOf(random.nextInt()).toString());
        tenant.setCreatedBy(getRootUser());
        tenant.setUpdatedBy(getRootUser());
        tenant.setOwner(getRootUser());
        tenant.setState(Tenant.State.ACTIVE);
        tenant.setSourceChannel(channelService.getDefaultServiceProviderChannel());
        // The saved tenant returned by the utility service replaces the local one before
        // privileges are created for it.
        tenant = testUtilityService.save(tenant);
        privilegeService.newTenant(tenant);
        return tenant;
    }

}
