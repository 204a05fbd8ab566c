/*
 * Tests CustomFieldDAO through the DAOTestBase hooks. Each custom field is attached to the portal
 * user as its customizable object and is created and updated by the system tenant's owner. closure
 * tracks only the name, and both validate hooks check only that name. testFindAllCustomFields
 * takes an entity from initializeEntity and checks that each finder returns something for its
 * prefix, name, value or customizable.
 */
package persistence;

import com.vmops.model.CustomField;
import com.vmops.model.Customizable;
import com.vmops.persistence.CustomFieldDAO;

import java.util.List;

import javax.annotation.PostConstruct;

import junit.framework.Assert;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;

public class CustomFieldDAOTest extends DAOTestBase<CustomField> {

    @Autowired private CustomFieldDAO dao;

    @PostConstruct
    public void init() {
        super.setDao(dao);
    }

    @Override
    protected CustomField copyEntity(CustomField entity) throws Exception {
        // The constructor takes prefix, name, value and customizable in that order, matching the
        // getters used here.
        CustomField cf = new CustomField(entity.getPrefix(), entity.getName(), entity.getValue(), entity.getCustomizable());
        return cf;
    }

    @Override
    protected CustomField createEntity() throws Exception {
        // Builds the field in memory with no DAO call. random.nextInt() has no bound, so a part
        // can be negative, for example "Test-42".
        CustomField cf = new CustomField("Test" + random.nextInt(), "Test" + random.nextInt(), "Test" + random.nextInt(), 
        		getPortalUser());
        cf.setCreatedBy(getSystemTenant().getOwner());
        cf.setUpdatedBy(getSystemTenant().getOwner());
        closure.put("name", cf.getName());
        return cf;
    }

    @Override
    protected void updateEntity(CustomField entity) throws Exception {
        // Only the name changes, and closure is updated so that validateUpdate expects "New Test".
        entity.setName("New Test");
        closure.put("name", entity.getName());
        
    }

    @Override
    protected void validate(CustomField entity) throws Exception {
        Assert.assertEquals(closure.get("name"), entity.getName());
    }


    @Override
    protected void validateUpdate(CustomField entity) throws Exception {
        Assert.assertEquals(closure.get("name"), entity.getName());
        
    }

    @Test
    public void testFindAllCustomFields() throws Exception {
    	// initializeEntity comes from the base class; the lookups below use the prefix, name,
    	// value and customizable of the entity it returns.
    	CustomField cf = initializeEntity();
        List<CustomField> lcf = dao.findAllCustomFieldsByPrefix(cf.getPrefix());
        Assert.assertNotNull(lcf);
        lcf = dao.findAllCustomFieldsByPrefix(cf.getPrefix(), cf.getCustomizable());
        Assert.assertNotNull(lcf);
        lcf = dao.findAllCustomFieldsForCustomizableObject(cf.getCustomizable());
        Assert.assertNotNull(lcf);
        CustomField cfd = dao.findCustomFieldByName(cf.getName(), cf.getCustomizable());
        Assert.assertNotNull(cfd);
        // Searches in the reverse direction, from field name and value to the owning Customizable.
        // Each check asserts only non-null, not which object comes back.
        Customizable c = dao.findCustomizableByFieldName(cf.getName(), cf.getValue());
        Assert.assertNotNull(c);
    }

}
