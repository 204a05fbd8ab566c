/*
 * Tests the Configuration DAO through the create, copy, update and validate hooks declared by
 * DAOTestBase, and adds two finder tests of its own. createEntity builds and saves a row with
 * fixed module "Server", fixed component "Portal" and a random name. updateEntity overwrites three
 * of those fields and saves again, and the validate hooks check the results. init passes the
 * injected dao to the base class, and the finder tests also call it directly.
 */
package persistence;

import com.vmops.model.Configuration;
import com.vmops.persistence.ConfigurationDAO;

import java.util.List;

import javax.annotation.PostConstruct;

import junit.framework.Assert;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;

public class ConfigurationDAOTest extends DAOTestBase<Configuration> {

    @Autowired
    private ConfigurationDAO dao;

    @PostConstruct
    public void init() {
        // Runs after injection, so the base class gets the wired DAO.
        setDao(dao);
    }

    @Override
    protected Configuration createEntity() throws Exception {

        Configuration configuration = new Configuration();
        configuration.setModule("Server");
        configuration.setComponent("Portal");
        // The name is "NAME" followed by two random numbers in 0–999 joined as text: for example,
        // 42 and 7 give "NAME427". findByName later looks up exactly this generated value.
        configuration.setName("NAME" + Integer.toString(random.nextInt(1000)) +  Integer.toString(random.nextInt(1000)));
        configuration.setIsCurrentlyEncrypted(false);
        configuration.setIsEncryptionRequired(false);
        configuration.setIsReadOnly(false);
        configuration.setIsRestartRequired(false);
        configuration.setLabel("label");
        
        // The flush right after save sends the insert to the database before any finder query runs
        // against it.
        dao.save(configuration);
        dao.flush();
        

    	return configuration;
    }

    @Override
    protected Configuration copyEntity(Configuration configuration) throws Exception {

        Configuration newconfiguration = configuration.copyThisConfiguration();
        return newconfiguration;
    
    }

    @Override
    protected void updateEntity(Configuration configuration) throws Exception {
        configuration.setComponent("NEW_COMPONENT");
        configuration.setModule("NEW_MODULE");
        configuration.setName("NEW_NAME");
        
         
        dao.save(configuration);
        dao.flush();
    }

    @Override
    protected void validate(Configuration configuration) throws Exception {

        // Passes only when the id, component, module and name are all non-null; any one null
        // leaves expected false.
        boolean expected = false;
        if ((configuration.getId() != null) && (configuration.getComponent() != null) && (configuration.getModule()!=null) && (configuration.getName()!= null))
            expected = true;
        Assert.assertEquals(expected, true);
    }

    @Override
    protected void validateUpdate(Configuration configuration) throws Exception {
        Assert.assertTrue(configuration.getComponent().equals("NEW_COMPONENT"));
        Assert.assertTrue(configuration.getModule().equals("NEW_MODULE"));
        Assert.assertTrue(configuration.getName().equals("NEW_NAME"));

    }
    
    
    @Test
    public void TestfindByName() {
    	
    	// Exceptions from createEntity or the DAO fail the test as well as assertion failures.
    	try {
			Configuration configuration = createEntity();
			// Looks up the random name that was just saved. If the lookup returns null,
			// found.equals throws NullPointerException, which the catch below wraps like any other
			// exception.
			Configuration found = dao.findByName(configuration.getName());
			Assert.assertTrue(found.equals(configuration));
		} catch (Exception E) {
			throw new IllegalStateException(E);
		}
    	
    }
    
    @Test
    public void TestfindByModule() {
    	
    	try {
			Configuration configuration = createEntity();
			// The entity just saved has module "Server" and component "Portal", so this module and
			// component query has at least that row to return.
			List<Configuration> list = dao.findByModule(configuration.getModule(), configuration.getComponent());
			Assert.assertTrue(list.size() > 0);
		} catch (Exception E) {
			throw new IllegalStateException(E);
		}
    	
    }
}
