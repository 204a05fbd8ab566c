/*
 * Abstract base for JUnit 4 tests that run inside a Spring test context and inside a transaction.
 * Before each test, initBase loads four profiles by name and signs in as the root user. After each
 * test, cleanup clears captured mail and mock listener events, resets the mock clock to now and
 * clears the configuration cache. Helpers create tenants and users through the DAOs and
 * privilegeService, switch the security context between root, portal, anonymous or a given user,
 * and return stored events sorted by id. All instances share one static Wiser mail server, which
 * setupMail starts on first call.
 */
package common;

import com.citrix.cpbm.core.workflow.model.BusinessTransaction;
import com.citrix.cpbm.core.workflow.service.BusinessTransactionService;
import com.vmops.internal.service.AccountNumberService;
import com.vmops.internal.service.PrivilegeService;
import com.vmops.model.AccountType;
import com.vmops.model.Address;
import com.vmops.model.Event;
import com.vmops.model.Profile;
import com.vmops.model.Tenant;
import com.vmops.model.TenantHandle;
import com.vmops.model.User;
import com.vmops.persistence.AccountTypeDAO;
import com.vmops.persistence.CatalogDAO;
import com.vmops.persistence.ChannelDAO;
import com.vmops.persistence.ConfigurationDAO;
import com.vmops.persistence.CurrencyValueDAO;
import com.vmops.persistence.EventDAO;
import com.vmops.persistence.ProductDAO;
import com.vmops.persistence.ProfileDAO;
import com.vmops.persistence.TenantDAO;
import com.vmops.persistence.UserDAO;
import com.vmops.persistence.UserHandleDAO;
import com.vmops.portal.config.Configuration;
import com.vmops.service.ConfigurationService;
import com.vmops.service.DateTimeService;
import com.vmops.service.TenantService;
import com.vmops.service.UserService;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.TimeZone;
import java.util.regex.Pattern;

import javax.annotation.Resource;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.authentication.AnonymousAuthenticationToken;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.GrantedAuthorityImpl;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.AbstractTransactionalJUnit4SpringContextTests;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;
import org.subethamail.wiser.Wiser;
import org.synyx.messagesource.InitializableMessageSource;

/**
 * Every subclass uses these same locations, so the Spring test framework can build the context
 * once and reuse it across test classes.
 */
@RunWith(SpringJUnit4ClassRunner.class)
@ContextConfiguration(locations = {

/* INIT */
    "classpath:/applicationContext-testPropertiesInitializer.xml",
    "classpath:/applicationContext-test-proprety-encryption.xml", "classpath:/applicationContext-init.xml",
    "classpath:/applicationContext-resources.xml", "classpath:/applicationContext-liquibase.xml",
    "classpath:/applicationContext-cloudtest-liquibase.xml",

    /* DATABASE ENTRY POINT */
    "classpath:/applicationContext-dao.xml",

    /* beans */
    "classpath:/applicationContext-service.xml", "classpath:/applicationContext-connector-mgt.xml",
    "classpath:/applicationContext-customizations.xml", "classpath:/applicationContext-portalactorservice.xml",
    "classpath:/applicationContext-security.xml",

    /* LDAP Section */

    "classpath:/applicationContext-test.xml", "classpath:/applicationContext-ldap.xml",
    "classpath:/applicationContext-velocity.xml", "classpath:/applicationContext-mock-core.xml",
    "classpath:/applicatonContext-uimessages.xml", "classpath:/applicationContext-connector-mgt-mock.xml",
    "classpath:/applicationContext-integrations-test.xml", "classpath:/applicationContext-test-dao.xml" })
public abstract class TestsBase extends AbstractTransactionalJUnit4SpringContextTests {

    // The logger is named after the runtime subclass, so each test class logs under its own name;
    // the constructor raises its level to DEBUG.
    protected Logger logger = Logger.getLogger("Test." + getClass().getName());
    // Seeded from the clock, so the random names and numbers in the helpers change on every run
    // and cannot be replayed.
    protected Random random = new Random(System.currentTimeMillis());

    @Autowired
    protected DateTimeService dateTimeService;

    // Tests can move the mock clock through this setter; cleanup puts it back to the current time
    // so a shifted date does not reach the next test.
    @Autowired
    protected MockDateTimeServiceSetter mockDateTimeServiceSetter;

    @Autowired
    protected TenantDAO tenantDAO;

    @Autowired
    protected UserDAO userDAO;

    @Autowired
    protected ProfileDAO profileDAO;

    @Autowired
    protected AccountTypeDAO accountTypeDAO;

    @Autowired
    protected ChannelDAO channelDAO;

    @Autowired
    protected UserHandleDAO userHandleDAO;

    @Autowired
    protected CurrencyValueDAO currencyValueDAO;

    @Autowired
    protected ProductDAO productDAO;

    @Autowired
    protected CatalogDAO catalogDAO;

    @Autowired
    protected AccountNumberService accountNumberService;

    // Captured application events are cleared after each test so that assertions see only events
    // from the current test.
    @Autowired
    protected MockApplicationListener eventListener;

    @Autowired
    protected MockAuditLogEventListener auditLogEventListener;

    @Autowired
    protected InitializableMessageSource messageSource;

    // Registers privileges for the users and tenants that the create helpers build.
    @Autowired
    private PrivilegeService privilegeService;

    @Autowired
    protected UserService userService;

    @Autowired
    protected TenantService tenantService;

    @Autowired
    private EventDAO eventDAO;

    @Autowired
    protected BusinessTransactionService businessTransactionService;

    @Autowired
    private ConfigurationService configurationService;

    // These profiles are loaded by name before each test and passed to the User constructors in
    // the helpers.
    protected Profile ownerProfile;

    protected Profile userProfile;

    protected Profile opsAdminProfile;

    protected Profile financeProfile;

    @Resource(name = "securityContextProxy")
    protected SecurityContext securityContext;

    @Resource(name = "appConfiguration")
    protected Configuration config;

    @Autowired
    protected ConfigurationDAO configurationDAO;

    // Two capital letters followed by digits; for example DEFAULT_TENANT_ID "AA000001" matches
    // with group 1 "AA" and group 2 "000001".
    protected static final Pattern ACCOUNT_NUMBER_PATTERN = Pattern.compile("([A-Z][A-Z])(\\d+)");

    // DOTALL lets .* span newlines in a mail body; because the leading .* is greedy, group 1 holds
    // the last href that starts with http, not the first.
    protected static final Pattern URL_EXTRACT_PATTERN = Pattern.compile(".*href=\"(http[^\"]+)\".*",
            Pattern.DOTALL);

    // Static, so one server on port 2500 serves every test; cleanup clears only its stored
    // messages and leaves it running.
    protected static Wiser wiser;

    protected static final String DEFAULT_TENANT_ID = "AA000001";
    protected static final String SYSTEM_TENANT_ID = "00000000";

    // 1000 * 60 * 60 * 24 = 86,400,000 milliseconds.
    protected static final int ONE_DAY = (1000 * 60 * 60 * 24);
    protected static final String VALID_USER = "testuser";
    protected static final String VALID_PASSWORD = "passW0rd";
    protected static final String VALID_PHONE = "91-9000000000";
    protected static final String VALID_EMAIL = "test@test.com";
    protected static final String VALID_TIMEZONE = "Asia/Kolkata";
    // One shared static instance, so every test that uses it sees the same object.
    protected static final Address VALID_BILLING_ADDRESS = new Address("12 Sample Road", null, "Sampletown",
            "California", "90000", "US");

    /**
     * Print debugging output to STDERR.
     */
    public void print(Object output) {
        System.err.println("OUTPUT " + output);
    }

    // Sets the JVM-wide default time zone to GMT, which also affects Calendar.getInstance in
    // getDaysFromNow and any other code in the same JVM.
    public TestsBase() {
        logger.setLevel(Level.DEBUG);
        TimeZone.setDefault(TimeZone.getTimeZone("GMT"));
    }

    public final Tenant getDefaultTenant() {
        return tenantDAO.findByAccountId(DEFAULT_TENANT_ID);
    }

    public final Tenant getSystemTenant() {
        return tenantDAO.findByAccountId(SYSTEM_TENANT_ID);
    }

    // Looked up by the fixed primary key 1 from the seeded test data; asRoot and createTestTenant
    // depend on it.
    public final User getRootUser() {
        return userDAO.find(1L);
    }

    // Looked up by the fixed primary key 2; the create helpers record this user as the creator.
    public final User getPortalUser() {
        return userDAO.find(2L);
    }

    // Calling this again does nothing once the server exists, so tests can call it freely before
    // sending mail to port 2500.
    public static void setupMail() {
        if (wiser == null) {
            wiser = new Wiser();
            wiser.setPort(2500);
            wiser.start();
        }
    }

    // JUnit runs superclass @Before methods first, so a subclass's own setup already runs as root
    // because asRoot is the last step here.
    @Before
    public void initBase() {

        ownerProfile = profileDAO.findByName("Master User");
        userProfile = profileDAO.findByName("User");
        opsAdminProfile = profileDAO.findByName("Ops Admin");
        financeProfile = profileDAO.findByName("Finance Admin");
        asRoot();
    }

    // Runs after every test, so state held by the shared beans does not carry over between tests.
    @After
    public void cleanup() {
        if (wiser != null)
            wiser.getMessages().clear();
        eventListener.clear();
        auditLogEventListener.clear();
        mockDateTimeServiceSetter.setCurrentDate(new Date());
        configurationService.clearConfigurationCache(true, "");
    }

    // Adds calendar days in the default zone (GMT) and rolls over month ends, e.g. 30 January plus
    // 5 gives 4 February; a negative count goes back in time.
    protected Date getDaysFromNow(int days) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_MONTH, days);
        Date daysFromNow = calendar.getTime();
        return daysFromNow;
    }

    protected Address randomAddress() {
        // nextInt can be negative, giving street lines such as "-42 First Street".
        return new Address(random.nextInt() + " First Street", null, "Any Town", "New York", "12309", "US");
    }

    protected Authentication createAuthenticationToken(final User user) {
        // The token carries the User object as principal, null credentials and the user's own
        // authorities.
        Authentication auth = new UsernamePasswordAuthenticationToken(user, null, user.getAuthorities());
        return auth;
    }

    protected Authentication createAnonymousToken() {
        // The key "test" and the principal "Anonymous" are arbitrary values; the only authority
        // given is ROLE_ANONYMOUS.
        List<GrantedAuthority> ga = Arrays.asList((GrantedAuthority) new GrantedAuthorityImpl("ROLE_ANONYMOUS"));
        Authentication auth = new AnonymousAuthenticationToken("test", "Anonymous", ga);
        return auth;
    }

    protected User createTestUserInTenant(Tenant tenant) {

        // The random suffix keeps usernames distinct across calls, e.g. "testuser-1804289383".
        User user = new User("test", "user", "test@test.com", VALID_USER + random.nextInt(), VALID_PASSWORD,
                VALID_PHONE, VALID_TIMEZONE, tenant, userProfile, getPortalUser());

        // The user is saved before its privileges are created, then added to the tenant's
        // in-memory user list so the passed tenant reflects the new user.
        userDAO.save(user);
        privilegeService.newUser(user);
        tenant.getUsers().add(user);
        return user;
    }

    protected void completeBusinessTransactionsForTenant(Tenant tenant) {
        // Selects the tenant's tenant-scope transactions that are still NEW or RUNNING.
        List<BusinessTransaction> btList = businessTransactionService.getBusinessTransactions(tenant,
                new BusinessTransaction.State[] { BusinessTransaction.State.NEW,
                        BusinessTransaction.State.RUNNING }, BusinessTransaction.Scope.TENANT, 0, 0);

        // A null result is treated as having nothing to complete.
        if (btList != null) {
            for (BusinessTransaction bt : btList) {
                bt.setState(BusinessTransaction.State.SUCCESS);
                businessTransactionService.save(bt);
            }
        }
    }

    // Unlike createTestUserInTenant, this calls newServiceProviderUser before saving and does not
    // add the user to tenant.getUsers().
    protected User createTestOpsUserInTenant(Tenant tenant) {
        User user = new User("test", "user", "test@test.com", VALID_USER + random.nextInt(), VALID_PASSWORD,
                VALID_PHONE, VALID_TIMEZONE, tenant, opsAdminProfile, getPortalUser());
        privilegeService.newServiceProviderUser(user);
        userDAO.save(user);
        privilegeService.newUser(user);
        return user;
    }

    protected Tenant createTestTenant(AccountType type) {
        return createTestTenant(type, new Date());
    }

    protected Tenant createTestTenant(AccountType type, Date createdAt) {

        // The root user and the portal user fill the two user arguments, the currency is USD and
        // the name carries a random suffix.
        Tenant tenant = new Tenant("Acme Corp " + random.nextInt(), type, getRootUser(), randomAddress(), true,
                currencyValueDAO.findByCurrencyCode("USD"), getPortalUser());
        // The user limit is copied from the account type at creation time.
        tenant.setMaxUsers(tenant.getAccountType().getMaxUsers());
        // Each call draws a new account id from accountNumberService.
        tenant.setAccountId(accountNumberService.next());
        tenant.setCreatedAt(createdAt);
        tenantDAO.save(tenant);
        // Privileges are created only after the tenant has been saved.
        privilegeService.newTenant(tenant);

        TenantHandle tenantHandle = new TenantHandle();
        // The handle uses the current millisecond, so two tenants created in the same millisecond
        // get the same handle string.
        tenantHandle.setHandle("Test" + System.currentTimeMillis());
        // Every test tenant gets this same service instance UUID.
        tenantHandle.setServiceInstanceUuid("003fa8ee-fba3-467f-a517-ed806dae8a80");
        tenantHandle.setTenant(tenant);
        tenant.addHandle(tenantHandle);

        // The handle is attached after the first save, then the tenant is merged; the method
        // returns the original object, not the result of merge.
        tenantDAO.merge(tenant);
        return tenant;
    }

    // Sets the proxied security context, so the services the test calls next run as the root user.
    protected void asRoot() {
        securityContext.setAuthentication(createAuthenticationToken(getRootUser()));
    }

    protected void asPortal() {
        securityContext.setAuthentication(createAuthenticationToken(getPortalUser()));
    }

    protected void asAnonymous() {
        securityContext.setAuthentication(createAnonymousToken());
    }

    protected void asUser(User user) {
        securityContext.setAuthentication(createAuthenticationToken(user));
    }
    // Delegates to userService.hasAuthority and passes its result and exceptions straight through.
    protected boolean hasRole(User user, String authority) throws Exception{
        return userService.hasAuthority(user, authority);
       }

    /**
     * Return the events in ascending order of Event.id.
     */
    public List<Event> getSortedEvents() {
        // Flush first so that events still waiting in the session are written before findAll reads
        // them.
        eventDAO.flush();
        List<Event> events = eventDAO.findAll(null);

        final class EventComparator implements Comparator<Event> {
            public int compare(Event e1, Event e2) {
                return e1.getId().compareTo(e2.getId());
            }
        };

        // Sorts in place by ascending id, so the oldest stored event comes first.
        Collections.sort(events, new EventComparator());
        return events;
    }

    protected Tenant createTenantWithOwner() {
        // Unlike createTestTenant, this builds the tenant with the default registration account
        // type and leaves both user arguments null.
        Tenant tenant = new Tenant("Acme Corp " + random.nextInt(), accountTypeDAO.getDefaultRegistrationAccountType(),
                null, randomAddress(), true, currencyValueDAO.findByCurrencyCode("USD"),
                null);
        User owner = new User("ACME First", "ACME Last", "test@test.com", "acmeuser", null, "", "", null, ownerProfile,
                getRootUser());
        // createAccount receives the new owner with the fixed username "acmeuser"; the tenant it
        // returns replaces the local object.
        tenant = tenantService.createAccount(tenant, owner, null, null);
        return tenant;
    }
}
