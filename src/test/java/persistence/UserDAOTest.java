/*
 * Tests persistence, validation and lookup of User entities. It hands userDAO to DAOTestBase and
 * supplies the createEntity, copyEntity, updateEntity, validate and validateUpdate hooks, which
 * share expected values through the inherited closure map. Field tests reuse one unsaved User, set
 * a single field to each candidate value, and pass it to verifyInvalid or verifyValid. Lookup
 * tests read the seeded root account, or save and flush a fresh user first and then query it. The
 * remaining tests cover password rules, authenticate, authorization tokens, setters that reject
 * changes, and profile names.
 */
package persistence;

import static junit.framework.Assert.assertEquals;
import static junit.framework.Assert.assertFalse;
import static junit.framework.Assert.assertNotNull;
import static junit.framework.Assert.assertNull;
import static junit.framework.Assert.assertTrue;
import static junit.framework.Assert.fail;

import com.vmops.model.Address;
import com.vmops.model.Tenant;
import com.vmops.model.User;
import com.vmops.utils.CryptoUtils;
import com.vmops.utils.DateTimeUtils;

import java.util.Collection;
import java.util.Date;
import java.util.Map;

import javax.annotation.PostConstruct;

import junit.framework.Assert;

import org.junit.Test;
import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.transaction.annotation.Transactional;

/**
 * Relies on inherited members (userDAO, random, closure, userProfile, getRootUser,
 * getDefaultTenant, initializeEntity, newConditions, verifyValid, verifyInvalid); only the
 * User-specific hooks and tests are defined here.
 */
public class UserDAOTest extends DAOTestBase<User> {
    private static final String DEFAULT_USER = "root";

    @PostConstruct
    public void init() {
        // The base class runs its generic CRUD tests through whatever DAO is set here, so this
        // must run after injection and before any test.
        this.setDao(userDAO);

    }

    @Override
    protected User createEntity() throws Exception {
        String test = "test" + random.nextInt();
        User user = new User("Test", "User", test + "@test.com", test, "passW0rd", "91-9591241025", "Asia/Kolkata",
                getDefaultTenant(), userProfile, getRootUser());
        // validate reads this back to check the username survived the save and reload.
        closure.put("username", user.getUsername());
        return user;
    }

    @Override
    protected User copyEntity(User user) throws Exception {
        // Copies the visible fields but passes the literal password and the shared userProfile
        // instead of reading them from the source user.
        User retunUser = new User(user.getFirstName(), user.getLastName(), user.getEmail(), user.getUsername(),
                "passW0rd", user.getPhone(), user.getTimeZone(), user.getTenant(), userProfile, user.getCreatedBy());
        return retunUser;
    }

    @Override
    protected void updateEntity(User user) throws Exception {
        // A fresh random first name makes sure the update really changes a value that
        // validateUpdate can compare.
        user.setFirstName("test" + random.nextInt());
        user.setTitle("VP, Nothing");
        closure.put("first_name", user.getFirstName());
        closure.put("title", user.getTitle());
        // Records updatedAt before the update is saved, so validateUpdate can require the stored
        // timestamp to move forward.
        closure.put("oldUpdatedAt", user.getUpdatedAt());
    }

    @Override
    protected void validate(User user) throws Exception {
        // A freshly saved user is expected to be disabled, not locked and not expired, with both
        // timestamps filled in.
        assertEquals(closure.get("username"), user.getUsername());
        assertFalse(user.isEnabled());
        assertTrue(user.isAccountNonExpired());
        assertTrue(user.isAccountNonLocked());
        assertFalse(user.isLocked());
        Assert.assertNotNull(user.getTimeZone());
        Assert.assertNotNull(user.getCreatedAt());
        Assert.assertNotNull(user.getUpdatedAt());
    }

    @Override
    protected void validateUpdate(User user) throws Exception {
        assertEquals(closure.get("first_name"), user.getFirstName());
        Assert.assertNotNull(user.getCreatedAt());
        Assert.assertNotNull(user.getUpdatedAt());
        // Date.compareTo returns exactly -1, 0 or 1, so == 1 demands strictly later: updatedAt
        // must be after createdAt.
        assertTrue(user.getUpdatedAt().compareTo(user.getCreatedAt()) == 1);
        // Also strictly after the value captured in updateEntity; an update that left updatedAt
        // unchanged would fail here.
        assertTrue(user.getUpdatedAt().compareTo((Date) closure.get("oldUpdatedAt")) == 1);
        assertEquals(closure.get("title"), user.getTitle());
    }

    @Test
    public void testFirstName() throws Exception {
        // Null and "" are accepted, so first name is optional; hyphens, apostrophes and accented
        // letters pass, while underscore, $ and digits fail with Pattern.
        String[] valid = new String[] { null, "", "testuser", "joe", "j", "Jean-Luc", "O'Henry", "!xobile", "Jürgen",
                "François"};
        String[][] invalid = new String[][] { { "foo_bar", "Pattern"},
                { "foo$bar", "Pattern"}, // allowed only characters
                { "foo1bar", "Pattern"}}; // allowed only characters

        String lastName = "testuser";
        String email = "test@test.com";
        String password = "passW0rd";
        String testField = "firstName";
        // One user is reused for every case; only first name changes between cases, so any
        // violation can only come from that field.
        User user = new User("testuser", lastName, email, "testuser", password, "91-9591241025", "Asia/Kolkata",
                getDefaultTenant(), userProfile, getRootUser());
        // Invalid cases run first and valid ones last, so the user holds an acceptable value when
        // the loop ends.
        for (String[] testcase : invalid) {
            user.setFirstName(testcase[0]);
            verifyInvalid(testField, testcase[0], testcase[1], user);
        }
        for (String testcase : valid) {
            user.setFirstName(testcase);
            verifyValid(user, testcase);
        }
    }

    @Test
    public void testLastName() throws Exception {
        // Same acceptance rules as first name: optional, letters with hyphen, apostrophe and
        // accents allowed.
        String[] valid = new String[] { null, "", "testuser", "joe", "j", "Jean-Luc", "O'Henry", "!obile", "Jürgen",
                "François"};
        String[][] invalid = new String[][] { { "foo_bar", "Pattern"},
                { "foo$bar", "Pattern"}, // allowed only characters
                { "foo1bar", "Pattern"}}; // allowed only characters
        String firstName = "testuser";
        String email = "test@test.com";
        String password = "passW0rd";
        String testField = "lastName";
        // Built with a null last name, which is itself one of the valid cases below.
        User user = new User(firstName, null, email, "testuser", password, "91-9591241025", "Asia/Kolkata",
                getDefaultTenant(), userProfile, getRootUser());
        for (String[] testcase : invalid) {
            user.setLastName(testcase[0]);
            verifyInvalid(testField, testcase[0], testcase[1], user);
        }
        for (String testcase : valid) {
            user.setLastName(testcase);
            verifyValid(user, testcase);
        }
    }

    @Test
    public void testEmail() throws Exception {
        String[] valid = new String[] { "test@test.com", "a@b.com", "test_foo@test.com", "test_@test.com",
                "foo@foo.net", "_foo@foo.org", "test+address@test.com", "test+address@test-foo.com", "test123@test.com",
                "test@test123.com", "test.foo@bar.com"};
        String[][] invalid = new String[][] { { null, "NotEmpty, NotEmpty"}, // required
                { "", "NotEmpty, Size, Pattern"}, // cannot be blank
                { "a2b", "Size, Pattern"}, // too short
                { "a@b", "Size, Pattern"}, // too short, no top level domain
                { "a@bc", "Size, Pattern"}, // too short, no top level domain
                { "a.bc", "Size, Pattern"}, // needs at least @
                { "foo_bar", "Pattern"}, { "foo$bar", "Pattern"}, { "foobar@foo", "Pattern"},
                { "foo@.com", "Pattern"}, { "foobar@r", "Pattern"}, { "foo$bar@foo.com", "Pattern"},
                { "$foobar@foo.com", "Pattern"}, { "foobar$@foo.com", "Pattern"}, { "bar.foo@com", "Pattern"},
                { "foo1bar", "Pattern"}};

        String firstName = "testuser";
        String lastName = "testuser";
        String password = "passW0rd";
        String testField = "email";
        // The second column of each invalid row is passed to verifyInvalid as the expected
        // violation list for the email field.
        User user = new User(firstName, lastName, "test@test.com", "testuser", password, "91-9591241025",
                "Asia/Kolkata", getDefaultTenant(), userProfile, getRootUser());
        for (String[] testcase : invalid) {
            user.setEmail(testcase[0]);
            verifyInvalid(testField, testcase[0], testcase[1], user);
        }
        for (String testcase : valid) {
            user.setEmail(testcase);
            verifyValid(user, testcase);
        }
    }

    @Test
    public void testPhone() throws Exception {
        // Null is valid, and digits with parentheses, spaces and hyphens are accepted.
        String[] valid = new String[] { "12213123213", "(123)12313321", "(123) 2323-213223-22", "122-3213-23132", null};
        String[][] invalid = new String[][] { // don't go for notEmpty, not all phone number has that field
                { "foobar", "Pattern"}, // cannot be alphabetic
                { "foo$bar", "Pattern"}, { "12foo$bar123", "Pattern"}, { "122$213", "Pattern"}, // cannot be special
                { "123_123", "Pattern"}, { "123!123", "Pattern"}, { "foo1bar", "Pattern"}};
        String firstName = "testuser";
        String email = "test@test.com";
        String password = "passW0rd";
        String testField = "phone";
        // Starts with a null phone and the "IST" time zone, both of which must be acceptable for
        // the other fields to stay valid.
        User user = new User(firstName, "testuser", email, "testuser", password, null, "IST", getDefaultTenant(),
                userProfile, getRootUser());
        for (String[] testcase : invalid) {
            user.setPhone(testcase[0]);
            verifyInvalid(testField, testcase[0], testcase[1], user);
        }
        for (String testcase : valid) {
            user.setPhone(testcase);
            verifyValid(user, testcase);
        }
    }

    @Test
    public void testPassword() {
        Tenant tenant = getDefaultTenant();
        User user = new User("first", "last", "test@test.com", "testuser", null, "91-9591241025", "Asia/Kolkata",
                tenant, userProfile, getRootUser());
        // A null password must not cause a validation failure.
        verifyValid(user, null);
    }

    @Test
    public void testNullAuthentication() {
        Tenant tenant = getDefaultTenant();
        User user = new User("first", "last", "test@test.com", "testuser", null, "91-9591241025", "Asia/Kolkata",
                tenant, userProfile, getRootUser());
        // With no password set, authenticate rejects both a real string and null.
        assertFalse(user.authenticate("somepass"));
        assertFalse(user.authenticate(null));
    }

    @Test
    public void testAddress() throws Exception {
        Tenant tenant = getDefaultTenant();
        // Null is accepted, so the address is optional, but a present address must have a country.
        Address[] valid = new Address[] { randomAddress(), null};
        Address bad = randomAddress();
        bad.setCountry(null);

        // "address.country" is required
        Object[][] invalid = new Object[][] { { bad, "NotEmpty", "address.country"}};

        User user = new User("first", "last", "test@test.com", "testuser", "passW0rd", "91-9591241025", "Asia/Kolkata",
                tenant, userProfile, getRootUser());
        for (Object[] testcase : invalid) {
            user.setAddress((Address) testcase[0]);
            // Casts back from Object because the rows mix an Address, a constraint name and a
            // path.
            verifyInvalid((String) testcase[2], testcase[0], (String) testcase[1], user);
        }
        for (Address testcase : valid) {
            user.setAddress(testcase);
            verifyValid(user, testcase);
        }
    }

    @Test
    public void testTimeZone() throws Exception {
        Tenant tenant = getDefaultTenant();
        // Takes the map's values, not its keys; every value it returns must pass validation as a
        // time zone.
        Collection<String> valid = DateTimeUtils.getAvailableTimeZones().values();
        User user = new User("first", "last", "test@test.com", "testuser", "passW0rd", "91-9591241025", "Asia/Kolkata",
                tenant, userProfile, getRootUser());
        for (String testcase : valid) {
            user.setTimeZone(testcase);
            verifyValid(user, testcase);
        }
    }

    @Test
    @Transactional
    public void testNewUserDefaults() throws Exception {
        // Checks the defaults straight from initializeEntity: not enabled and email not verified.
        User user = initializeEntity();
        assertFalse(user.isEnabled());
        assertFalse(user.isEmailVerified());
    }

    @Test
    @Transactional
    public void testUserMethods() throws Exception {
        // The third argument stays false in every lookup except the id-based ones, which also try
        // true.
        User user = userDAO.getUserByParam("username", DEFAULT_USER, false);

        assertEquals("ROOT", user.getFirstName());
        assertEquals("USER", user.getLastName());
        assertEquals("ROOT@ROOT.ROOT", user.getEmail());
        assertEquals("root", user.getUsername());
        Assert.assertNotNull(user.getTenant().getName());
        Assert.assertNotNull(user.getTenant().getAccountId());
        // A loaded user reports "" as its clear password while the stored password field is still
        // set.
        assertEquals("", user.getClearPassword());
        Assert.assertNotNull(user.getPassword());
        Assert.assertNotNull(user.getCreatedBy());
        // The creator is the root user itself, so the seeded root account records itself as its
        // creator.
        assertEquals(getRootUser(), user.getCreatedBy());
        Assert.assertNotNull(user.getCreatedAt());
        Assert.assertNotNull(user.getUpdatedAt());

        // clone must yield an equal object.
        assertEquals(user, user.clone());
        // Built with the fixed test password, which testRootUserPassword shows differs from
        // root's. Equality and matching hashCode therefore show that neither depends on the
        // password.
        User newUser = new User(user.getFirstName(), user.getLastName(), user.getEmail(), user.getUsername(),
                "passW0rd", user.getPhone(), "Asia/Kolkata", getDefaultTenant(), userProfile, getRootUser());
        assertEquals(user, newUser);
        assertEquals(user.hashCode(), newUser.hashCode());
    }

    @Test
    @Transactional
    public void testUserMethodsByParam() throws Exception {
        // Same assertions as testUserMethods, through the same username lookup.
        User user = userDAO.getUserByParam("username", DEFAULT_USER, false);

        assertEquals("ROOT", user.getFirstName());
        assertEquals("USER", user.getLastName());
        assertEquals("ROOT@ROOT.ROOT", user.getEmail());
        assertEquals("root", user.getUsername());
        Assert.assertNotNull(user.getTenant().getName());
        Assert.assertNotNull(user.getTenant().getAccountId());
        assertEquals("", user.getClearPassword());
        Assert.assertNotNull(user.getPassword());
        Assert.assertNotNull(user.getCreatedBy());
        assertEquals(getRootUser(), user.getCreatedBy());
        Assert.assertNotNull(user.getCreatedAt());
        Assert.assertNotNull(user.getUpdatedAt());

        assertEquals(user, user.clone());
        User newUser = new User(user.getFirstName(), user.getLastName(), user.getEmail(), user.getUsername(),
                "passW0rd", user.getPhone(), "Asia/Kolkata", getDefaultTenant(), userProfile, getRootUser());
        assertEquals(user, newUser);
        assertEquals(user.hashCode(), newUser.hashCode());
    }

    @Test
    @Transactional
    public void testAuthorization() throws Exception {
        User user = userDAO.getUserByParam("username", DEFAULT_USER, false);
        // One timestamp is reused so that only the user changes between the first comparisons.
        long genTime = System.currentTimeMillis();
        Assert.assertNotNull(user.getAuthorization(genTime));
        // The same user and timestamp must give equal authorizations each time.
        assertEquals(user.getAuthorization(genTime), user.getAuthorization(genTime));

        User otherUser = initializeEntity();
        Assert.assertNotNull(otherUser.getAuthorization(genTime));
        // The same timestamp for a different user must give a different authorization.
        assertFalse(otherUser.getAuthorization(genTime).equals(user.getAuthorization(genTime)));
        // A later timestamp must change the root user's authorization.
        assertFalse(user.getAuthorization(genTime).equals(user.getAuthorization(System.currentTimeMillis())));
    }

    @Test
    @Transactional
    public void testAuthorizationByParam() throws Exception {
        // Same steps and assertions as testAuthorization.
        User user = userDAO.getUserByParam("username", DEFAULT_USER, false);
        long genTime = System.currentTimeMillis();
        Assert.assertNotNull(user.getAuthorization(genTime));
        assertEquals(user.getAuthorization(genTime), user.getAuthorization(genTime));

        User otherUser = initializeEntity();
        Assert.assertNotNull(otherUser.getAuthorization(genTime));
        assertFalse(otherUser.getAuthorization(genTime).equals(user.getAuthorization(genTime)));
        assertFalse(user.getAuthorization(genTime).equals(user.getAuthorization(System.currentTimeMillis())));
    }

    @Test
    @Transactional
    public void testFindEmailPattern() throws Exception {
        User user = new User("testuser", "testuser", "email@FindThis.com", "TestUser", "passW0rd", "91-9591241025",
                "Asia/Kolkata", getDefaultTenant(), userProfile, getRootUser());
        // The flush follows the save so the pending insert is written before the query runs.
        userDAO.save(user);
        userDAO.flush();
        Map<String, Object> conditions = newConditions();
        // The criterion is matched against the encrypted email, so the search value is encrypted
        // with the same seed first; the "_like" suffix on the key selects the match operator.
        conditions.put("cryptedEmail_like", CryptoUtils.encrypt("email@FindThis.com", CryptoUtils.keyGenerationSeed));
        User found = (User) userDAO.findDistinctByCriteria(conditions);
        // findDistinctByCriteria returns Object, so the result is cast and compared by equals.
        assertEquals(user, found);
    }

    @Test
    @Transactional
    public void testFindByUsername() throws Exception {
        // Saved with the mixed-case username "TestUser"; every case variant below must find it.
        User user = new User("testuser", "testuser", "email@FindThis.com", "TestUser", "passW0rd", "91-9591241025",
                "IST", getDefaultTenant(), userProfile, getRootUser());
        userDAO.save(user);
        userDAO.flush();

        User found = userDAO.getUserByParam("username", "TestUser", false);
        assertEquals(user, found);
        found = userDAO.getUserByParam("username", "testuser", false);
        assertEquals(user, found); // for lookup always username will be case insensitive
        found = userDAO.getUserByParam("username", "TESTUSER", false);
        assertEquals(user, found); // again case insensitive
        found = userDAO.getUserByParam("username", "TeStusEr", false);
        assertEquals(user, found); // again case insensitive
    }

    @Test
    @Transactional
    public void testFindByUsernameByParam() throws Exception {
        // Same as testFindByUsername: one saved user, four case variants of its username.
        User user = new User("testuser", "testuser", "email@FindThis.com", "TestUser", "passW0rd", "91-9591241025",
                "IST", getDefaultTenant(), userProfile, getRootUser());
        userDAO.save(user);
        userDAO.flush();

        User found = userDAO.getUserByParam("username", "TestUser", false);
        assertEquals(user, found);
        found = userDAO.getUserByParam("username", "testuser", false);
        assertEquals(user, found); // for lookup always username will be case insensitive
        found = userDAO.getUserByParam("username", "TESTUSER", false);
        assertEquals(user, found); // again case insensitive
        found = userDAO.getUserByParam("username", "TeStusEr", false);
        assertEquals(user, found); // again case insensitive
    }

    @Test
    @Transactional
    public void testFindByParam() throws Exception {
        // Looks up the root account by its fixed uuid and expects the same field values as the
        // username lookup.
        User user = userDAO.getUserByParam("uuid", "62153c00-6d48-11e0-830c-8bca523c3555", false);
        assertEquals("ROOT", user.getFirstName());
        assertEquals("USER", user.getLastName());
        assertEquals("ROOT@ROOT.ROOT", user.getEmail());
        assertEquals("root", user.getUsername());
        Assert.assertNotNull(user.getTenant().getName());
        Assert.assertNotNull(user.getTenant().getAccountId());
        assertEquals("", user.getClearPassword());
        Assert.assertNotNull(user.getPassword());
        Assert.assertNotNull(user.getCreatedBy());
        assertEquals(getRootUser(), user.getCreatedBy());
        Assert.assertNotNull(user.getCreatedAt());
        Assert.assertNotNull(user.getUpdatedAt());

        assertEquals(user, user.clone());
        User newUser = new User(user.getFirstName(), user.getLastName(), user.getEmail(), user.getUsername(),
                "passW0rd", user.getPhone(), "Asia/Kolkata", getDefaultTenant(), userProfile, getRootUser());
        assertEquals(user, newUser);
        assertEquals(user.hashCode(), newUser.hashCode());
    }

    @Test
    @Transactional
    public void testGetByParam() throws Exception {
        // Same uuid lookup and assertions as testFindByParam.
        User user = userDAO.getUserByParam("uuid", "62153c00-6d48-11e0-830c-8bca523c3555", false);
        assertEquals("ROOT", user.getFirstName());
        assertEquals("USER", user.getLastName());
        assertEquals("ROOT@ROOT.ROOT", user.getEmail());
        assertEquals("root", user.getUsername());
        Assert.assertNotNull(user.getTenant().getName());
        Assert.assertNotNull(user.getTenant().getAccountId());
        assertEquals("", user.getClearPassword());
        Assert.assertNotNull(user.getPassword());
        Assert.assertNotNull(user.getCreatedBy());
        assertEquals(getRootUser(), user.getCreatedBy());
        Assert.assertNotNull(user.getCreatedAt());
        Assert.assertNotNull(user.getUpdatedAt());

        assertEquals(user, user.clone());
        User newUser = new User(user.getFirstName(), user.getLastName(), user.getEmail(), user.getUsername(),
                "passW0rd", user.getPhone(), "Asia/Kolkata", getDefaultTenant(), userProfile, getRootUser());
        assertEquals(user, newUser);
        assertEquals(user.hashCode(), newUser.hashCode());
    }

    @Test
    @Transactional
    public void testFindByUserId() throws Exception {
        // The id is passed as a String; the lookup runs with the flag true first and then false,
        // and both must return the root user.
        User user = userDAO.getUserByParam("id", "1", true);
        assertEquals("ROOT", user.getFirstName());
        assertEquals("USER", user.getLastName());
        assertEquals("ROOT@ROOT.ROOT", user.getEmail());
        assertEquals("root", user.getUsername());
        Assert.assertNotNull(user.getTenant().getName());
        Assert.assertNotNull(user.getTenant().getAccountId());
        assertEquals("", user.getClearPassword());
        Assert.assertNotNull(user.getPassword());
        Assert.assertNotNull(user.getCreatedBy());
        assertEquals(getRootUser(), user.getCreatedBy());
        Assert.assertNotNull(user.getCreatedAt());
        Assert.assertNotNull(user.getUpdatedAt());

        assertEquals(user, user.clone());
        User newUser = new User(user.getFirstName(), user.getLastName(), user.getEmail(), user.getUsername(),
                "passW0rd", user.getPhone(), "Asia/Kolkata", getDefaultTenant(), userProfile, getRootUser());
        assertEquals(user, newUser);
        assertEquals(user.hashCode(), newUser.hashCode());

        // Second pass with the flag false; every assertion is repeated so either path failing is
        // caught.
        user = userDAO.getUserByParam("id", "1", false);
        assertEquals("ROOT", user.getFirstName());
        assertEquals("USER", user.getLastName());
        assertEquals("ROOT@ROOT.ROOT", user.getEmail());
        assertEquals("root", user.getUsername());
        Assert.assertNotNull(user.getTenant().getName());
        Assert.assertNotNull(user.getTenant().getAccountId());
        assertEquals("", user.getClearPassword());
        Assert.assertNotNull(user.getPassword());
        Assert.assertNotNull(user.getCreatedBy());
        assertEquals(getRootUser(), user.getCreatedBy());
        Assert.assertNotNull(user.getCreatedAt());
        Assert.assertNotNull(user.getUpdatedAt());

        assertEquals(user, user.clone());
        newUser = new User(user.getFirstName(), user.getLastName(), user.getEmail(), user.getUsername(), "passW0rd",
                user.getPhone(), "Asia/Kolkata", getDefaultTenant(), userProfile, getRootUser());
        assertEquals(user, newUser);
        assertEquals(user.hashCode(), newUser.hashCode());
    }

    @Test
    @Transactional
    public void testFindByUserIdByParam() throws Exception {
        // Same two-pass id lookup as testFindByUserId.
        User user = userDAO.getUserByParam("id", "1", true);
        assertEquals("ROOT", user.getFirstName());
        assertEquals("USER", user.getLastName());
        assertEquals("ROOT@ROOT.ROOT", user.getEmail());
        assertEquals("root", user.getUsername());
        Assert.assertNotNull(user.getTenant().getName());
        Assert.assertNotNull(user.getTenant().getAccountId());
        assertEquals("", user.getClearPassword());
        Assert.assertNotNull(user.getPassword());
        Assert.assertNotNull(user.getCreatedBy());
        assertEquals(getRootUser(), user.getCreatedBy());
        Assert.assertNotNull(user.getCreatedAt());
        Assert.assertNotNull(user.getUpdatedAt());

        assertEquals(user, user.clone());
        User newUser = new User(user.getFirstName(), user.getLastName(), user.getEmail(), user.getUsername(),
                "passW0rd", user.getPhone(), "Asia/Kolkata", getDefaultTenant(), userProfile, getRootUser());
        assertEquals(user, newUser);
        assertEquals(user.hashCode(), newUser.hashCode());

        user = userDAO.getUserByParam("id", "1", false);
        assertEquals("ROOT", user.getFirstName());
        assertEquals("USER", user.getLastName());
        assertEquals("ROOT@ROOT.ROOT", user.getEmail());
        assertEquals("root", user.getUsername());
        Assert.assertNotNull(user.getTenant().getName());
        Assert.assertNotNull(user.getTenant().getAccountId());
        assertEquals("", user.getClearPassword());
        Assert.assertNotNull(user.getPassword());
        Assert.assertNotNull(user.getCreatedBy());
        assertEquals(getRootUser(), user.getCreatedBy());
        Assert.assertNotNull(user.getCreatedAt());
        Assert.assertNotNull(user.getUpdatedAt());

        assertEquals(user, user.clone());
        newUser = new User(user.getFirstName(), user.getLastName(), user.getEmail(), user.getUsername(), "passW0rd",
                user.getPhone(), "Asia/Kolkata", getDefaultTenant(), userProfile, getRootUser());
        assertEquals(user, newUser);
        assertEquals(user.hashCode(), newUser.hashCode());
    }

    @Test
    @Transactional
    public void testFindByEmail() throws Exception {
        // The email lookup takes the plain address, unlike the criteria query in
        // testFindEmailPattern, which needs the encrypted value.
        User user = userDAO.getUserByParam("email", "ROOT@ROOT.ROOT", false);
        assertEquals("ROOT", user.getFirstName());
        assertEquals("USER", user.getLastName());
        assertEquals("ROOT@ROOT.ROOT", user.getEmail());
        assertEquals("root", user.getUsername());
        Assert.assertNotNull(user.getTenant().getName());
        Assert.assertNotNull(user.getTenant().getAccountId());
        assertEquals("", user.getClearPassword());
        Assert.assertNotNull(user.getPassword());
        Assert.assertNotNull(user.getCreatedBy());
        assertEquals(getRootUser(), user.getCreatedBy());
        Assert.assertNotNull(user.getCreatedAt());
        Assert.assertNotNull(user.getUpdatedAt());

        assertEquals(user, user.clone());
        User newUser = new User(user.getFirstName(), user.getLastName(), user.getEmail(), user.getUsername(),
                "passW0rd", user.getPhone(), "Asia/Kolkata", getDefaultTenant(), userProfile, getRootUser());
        assertEquals(user, newUser);
        assertEquals(user.hashCode(), newUser.hashCode());
    }

    @Test
    @Transactional
    public void testFindByEmailByParam() throws Exception {
        // Same email lookup and assertions as testFindByEmail.
        User user = userDAO.getUserByParam("email", "ROOT@ROOT.ROOT", false);
        assertEquals("ROOT", user.getFirstName());
        assertEquals("USER", user.getLastName());
        assertEquals("ROOT@ROOT.ROOT", user.getEmail());
        assertEquals("root", user.getUsername());
        Assert.assertNotNull(user.getTenant().getName());
        Assert.assertNotNull(user.getTenant().getAccountId());
        assertEquals("", user.getClearPassword());
        Assert.assertNotNull(user.getPassword());
        Assert.assertNotNull(user.getCreatedBy());
        assertEquals(getRootUser(), user.getCreatedBy());
        Assert.assertNotNull(user.getCreatedAt());
        Assert.assertNotNull(user.getUpdatedAt());

        assertEquals(user, user.clone());
        User newUser = new User(user.getFirstName(), user.getLastName(), user.getEmail(), user.getUsername(),
                "passW0rd", user.getPhone(), "Asia/Kolkata", getDefaultTenant(), userProfile, getRootUser());
        assertEquals(user, newUser);
        assertEquals(user.hashCode(), newUser.hashCode());
    }

    @Test
    @Transactional
    public void testFindEmailBadPattern() throws Exception {
        User user = new User("testuser", "testuser", "email@FindThis.com", "TestUser", "passW0rd", "91-9591241025",
                "Asia/Kolkata", getDefaultTenant(), userProfile, getRootUser());
        userDAO.save(user);
        userDAO.flush();

        Map<String, Object> conditions = newConditions();
        // A plain wildcard pattern against the encrypted email column must match nothing; the
        // ilike form below must also come back null.
        conditions.put("cryptedEmail_like", "%Find.com");
        User found = (User) userDAO.findDistinctByCriteria(conditions);
        assertNull(found);

        conditions = newConditions();
        conditions.put("cryptedEmail_ilike", "%find.com");
        found = (User) userDAO.findDistinctByCriteria(conditions);
        assertNull(found);
    }

    @Test
    @Transactional
    public void testFindUsernameBadPattern() throws Exception {
        User user = new User("testuser", "testuser", "email@FindThis.com", "TestUser", "passW0rd", "91-9591241025",
                "Asia/Kolkata", getDefaultTenant(), userProfile, getRootUser());
        userDAO.save(user);
        userDAO.flush();

        // Substrings, prefixed, suffixed and spliced forms of "testuser" all return null, so
        // username lookup matches the whole value and not a fragment.
        User found = userDAO.getUserByParam("username", "user", false);
        assertNull(found);
        found = userDAO.getUserByParam("username", "test", false);
        assertNull(found);
        found = userDAO.getUserByParam("username", "prefixtestuser", false);
        assertNull(found);
        found = userDAO.getUserByParam("username", "testusersuffix", false);
        assertNull(found);
        found = userDAO.getUserByParam("username", "testmiduser", false);
        assertNull(found);
    }

    @Test
    @Transactional
    public void testFindUsernameBadPatternByParam() throws Exception {
        User user = new User("testuser", "testuser", "email@FindThis.com", "TestUser", "passW0rd", "91-9591241025",
                "Asia/Kolkata", getDefaultTenant(), userProfile, getRootUser());
        userDAO.save(user);
        userDAO.flush();

        // Same non-matching fragments as testFindUsernameBadPattern.
        User found = userDAO.getUserByParam("username", "user", false);
        assertNull(found);
        found = userDAO.getUserByParam("username", "test", false);
        assertNull(found);
        found = userDAO.getUserByParam("username", "prefixtestuser", false);
        assertNull(found);
        found = userDAO.getUserByParam("username", "testusersuffix", false);
        assertNull(found);
        found = userDAO.getUserByParam("username", "testmiduser", false);
        assertNull(found);
    }

    @Test
    public void testAuthentication() throws Exception {
        User user = initializeEntity();
        // The entity from initializeEntity must accept the password given in createEntity.
        assertTrue("Password passW0rd failed authentication", user.authenticate("passW0rd"));
        // Every accepted password mixes upper case, lower case and a digit; symbols such as $ and
        // braces are allowed.
        String[] valid = new String[] { "newpaSsw0rd", "0newpassWord", "newpassW0rd", "pa$$W0rd", "pa{W0}rd"};
        for (String newPassword : valid) {
            user.setClearPassword(newPassword);
            // Each new password must authenticate right after being set.
            assertTrue("Password " + newPassword + " failed authentication", user.authenticate(newPassword));
        }
    }

    @Test
    public void testBadPassword() throws Exception {
        User user = initializeEntity();
        String newPassword = "newpaSsw0rd";
        user.setClearPassword(newPassword);
        // After a password change, a different string must be rejected.
        assertFalse(user.authenticate("notpassword"));
        // Each rejected value lacks something the accepted ones have: "password" has no capital or
        // digit, "Password" no digit, "passw0rd" no capital, and "pass@r92" no capital.
        String[] invalid = new String[] { "password", "Password", "passw0rd", "pass@r92"};
        for (String newPass : invalid) {
            try {
                user.setClearPassword(newPass);
                // fail throws an assertion error, not IllegalArgumentException, so it escapes the
                // catch and fails the test when a weak password is accepted.
                fail("Invalid password " + newPass + "passed validation");
            } catch (IllegalArgumentException ex) {
                // this is expected
            }
        }
    }

    @Test(expected = IllegalArgumentException.class)
    public void testMoveTenant() throws Exception {
        User user = initializeEntity();
        // Setting a null tenant on an existing user must throw.
        user.setTenant(null);
    }

    @Test(expected = IllegalArgumentException.class)
    public void testChangeAccountId() throws Exception {
        User user = initializeEntity();
        // The username of an existing user cannot be changed; the setter throws.
        user.setUsername("NEWUSERID");
    }

    @Test(expected = DataIntegrityViolationException.class)
    public void testNoCreatedBy() throws Exception {
        User user = createEntity();
        // The setter accepts null; the expected exception has to come from save.
        user.setCreatedBy(null);
        userDAO.save(user);
    }

    @Test
    public void testRootUserPassword() throws Exception {
        User user = getRootUser();
        // The seeded root account must authenticate with its known password.
        assertTrue(user.authenticate("Portal123#"));
    }

    @Test
    public void testProfiles() {
        User user = getRootUser();
        // The root and portal users must carry the Root and System profiles.
        assertEquals("Root", user.getProfile().getName());
        user = getPortalUser();
        assertEquals("System", user.getProfile().getName());
        // The record with id 3 must have the Master User profile.
        user = userDAO.find(3L);
        assertEquals("Master User", user.getProfile().getName());

    }

    @Test
    @Transactional
    public void testEmailAsUserName() throws Exception {
        // The username contains "@" and "#", characters a username can hold even though it looks
        // like an email.
        User user = new User("testuser", "testuser", "email@FindThis.com", "email@##FindThis.com", "passW0rd",
                "91-9591241025", "Asia/Kolkata", getDefaultTenant(), userProfile, getRootUser());
        userDAO.save(user);
        userDAO.flush();

        User found = userDAO.getUserByParam("username", "user", false);
        assertNull(found);
        found = userDAO.getUserByParam("username", "test", false);
        assertNull(found);
        found = userDAO.getUserByParam("username", "prefixtestuser", false);
        assertNull(found);
        found = userDAO.getUserByParam("username", "testusersuffix", false);
        assertNull(found);
        // An exact lookup of that username finds it, while the fragments above find nothing.
        found = userDAO.getUserByParam("username", "email@##FindThis.com", false);
        assertNotNull(found); // username can contain email @##
    }

    @Test
    @Transactional
    public void testEmailAsUserNameByParam() throws Exception {
        User user = new User("testuser", "testuser", "email@FindThis.com", "email@##FindThis.com", "passW0rd",
                "91-9591241025", "Asia/Kolkata", getDefaultTenant(), userProfile, getRootUser());
        userDAO.save(user);
        userDAO.flush();

        User found = userDAO.getUserByParam("username", "user", false);
        assertNull(found);
        found = userDAO.getUserByParam("username", "test", false);
        assertNull(found);
        found = userDAO.getUserByParam("username", "prefixtestuser", false);
        assertNull(found);
        found = userDAO.getUserByParam("username", "testusersuffix", false);
        assertNull(found);
        // Same as testEmailAsUserName: the exact username with "@##" is found, and fragments are
        // not.
        found = userDAO.getUserByParam("username", "email@##FindThis.com", false);
        assertNotNull(found); // username can contain email @##
    }

}
