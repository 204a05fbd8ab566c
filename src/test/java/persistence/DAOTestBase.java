/*
 * Supplies generic persistence tests for one entity type. A subclass injects its DAO through
 * setDao and implements the five hooks, and each inherited test drives them through
 * initializeEntity followed by save, flush, clear and find. The checks in validate and
 * validateUpdate run on the entity returned by find after the clear. The helpers for Bean
 * Validation checks share one validator built from the default factory.
 */
package persistence;

import com.vmops.model.EntityBase;
import com.vmops.persistence.GenericDAO;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.validation.ConstraintViolation;
import javax.validation.Validation;
import javax.validation.Validator;

import junit.framework.Assert;

import org.junit.Test;

import common.TestsBase;

/**
 * Base of the DAO tests: each subclass hands over its DAO and says how to build, copy, change
 * and check its entity, and inherits the create, update, copy and count tests.
 */
public abstract class DAOTestBase<T extends EntityBase> extends TestsBase {

    /**
     * Built once when the class loads and shared by every test instance and subclass.
     */
    private static final Validator VALIDATOR = Validation.buildDefaultValidatorFactory().getValidator();

    protected Map<String, Object> closure = new HashMap<String, Object>();

    private GenericDAO<T> dao;

    public void setDao(GenericDAO<T> dao) {
        this.dao = dao;
    }

    public GenericDAO<T> getDAO() {
        return dao;
    }

    protected abstract T createEntity() throws Exception;

    protected abstract T copyEntity(T entity) throws Exception;

    protected abstract void updateEntity(T entity) throws Exception;

    protected abstract void validate(T entity) throws Exception;

    protected abstract void validateUpdate(T entity) throws Exception;

    /**
     * Creates an entity, saves and flushes it.
     */
    protected T initializeEntity() throws Exception {
        T entity = createEntity();
        getDAO().save(entity);
        getDAO().flush();
        return entity;
    }

    protected Map<String, Object> newConditions() {
        return new HashMap<String, Object>();
    }

    /**
     * Asserts that the entity breaks exactly the named constraints (comma separated) at the path.
     */
    protected void verifyInvalid(String propertyPath, Object value, String expected, T entity) {
        // Keeps the simple annotation names of the violations whose path is exactly propertyPath
        // and ignores the other paths; for example, expected "NotNull, Size" passes only if those
        // two constraints, and no others, fail on that path.
        Set<String> found = new HashSet<String>();
        for (ConstraintViolation<T> violation : VALIDATOR.validate(entity)) {
            if (violation.getPropertyPath().toString().equals(propertyPath)) {
                found.add(violation.getConstraintDescriptor().getAnnotation().annotationType().getSimpleName());
            }
        }
        Set<String> wanted = new HashSet<String>();
        // Each name is trimmed, so "NotNull, Size" and "NotNull,Size" match alike. Because sets
        // are compared, order and repeats in expected make no difference. An empty expected string
        // yields a single empty name, so verifyValid is the check for no violations at all.
        for (String name : expected.split(",")) {
            wanted.add(name.trim());
        }
        // The message carries the tested value, so a failure shows which input broke the
        // expectation.
        Assert.assertEquals(propertyPath + " = " + value, wanted, found);
    }

    /**
     * Asserts that the entity breaks no constraint.
     */
    protected void verifyValid(T entity, Object value) {
        Set<ConstraintViolation<T>> violations = VALIDATOR.validate(entity);
        Assert.assertTrue("Value " + value + " gave " + violations, violations.isEmpty());
    }

    @Test
    public void testCreate() throws Exception {
        T entity = initializeEntity();
        // A non-null id after save and flush shows that the entity received its key.
        Assert.assertNotNull(entity.getId());
        getDAO().clear();
        T found = getDAO().find(entity.getId());
        Assert.assertNotNull(found);
        validate(found);
        Assert.assertNotNull(copyEntity(found));
    }

    @Test
    public void testUpdate() throws Exception {
        T entity = initializeEntity();
        // Saved and flushed again because the flush in initializeEntity happened before the
        // change. validateUpdate then checks the entity found after clear, not the changed object
        // in hand.
        updateEntity(entity);
        getDAO().save(entity);
        getDAO().flush();
        getDAO().clear();
        T found = getDAO().find(entity.getId());
        validateUpdate(found);
    }

    @Test
    public void testCount() throws Exception {
        // Measured against the rows already present, so the test holds whatever data the set-up
        // loaded; for example, 12 before must give 13 after.
        int before = getDAO().count();
        initializeEntity();
        Assert.assertEquals(before + 1, getDAO().count());
    }
}
