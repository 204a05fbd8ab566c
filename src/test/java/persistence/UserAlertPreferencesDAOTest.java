/*
 * Tests persistence of user alert preferences by giving DAOTestBase the steps to create, copy,
 * update and check them. Each created preference belongs to the root user, is an email alert and
 * has a random address. That address is kept in the shared closure map under "email". updateEntity
 * replaces it with a fixed address and records that one instead. Both validate methods compare the
 * entity's address with the recorded one, and two further tests check that lookup and counting by
 * user agree.
 */
package persistence;

import com.vmops.model.User;
import com.vmops.model.UserAlertPreferences;
import com.vmops.persistence.UserAlertPreferencesDAO;

import java.util.List;

import javax.annotation.PostConstruct;

import junit.framework.Assert;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;

public class UserAlertPreferencesDAOTest extends DAOTestBase<UserAlertPreferences> {
    @Autowired
    private UserAlertPreferencesDAO dao;

    @PostConstruct
    public void init() {
        // Gives the base class the DAO it works with.
        setDao(dao);
    }

    @Override
    protected UserAlertPreferences copyEntity(UserAlertPreferences entity) throws Exception {
        // The copy takes the creator, address and alert type, but not the user or the updater.
        UserAlertPreferences userAlertPreferences = new UserAlertPreferences();
        userAlertPreferences.setCreatedBy(entity.getCreatedBy());
        userAlertPreferences.setEmailAddress(entity.getEmailAddress());
        userAlertPreferences.setAlertType(entity.getAlertType());
        return userAlertPreferences;
    }

    @Override
    protected UserAlertPreferences createEntity() throws Exception {

    	UserAlertPreferences userAlertPreferences = new UserAlertPreferences();
        userAlertPreferences.setUser(getRootUser());
        userAlertPreferences.setCreatedBy(getRootUser());
     // Generate a random email address from a random number
        userAlertPreferences.setEmailAddress("test"+random.nextInt()+"@test.com");
        userAlertPreferences.setUpdatedBy(getRootUser());
        userAlertPreferences.setAlertType(UserAlertPreferences.AlertType.USER_EMAIL);
        // Recorded so validate can match the address after the entity comes back from the DAO.
        closure.put("email",userAlertPreferences.getEmailAddress());
        return userAlertPreferences;
       
    }

    @Override
    protected void updateEntity(UserAlertPreferences entity) throws Exception {
        // The new address replaces the recorded one, so validateUpdate expects it rather than the
        // address set at creation.
        entity.setEmailAddress("test2@test.com");
        closure.put("email", entity.getEmailAddress());

    }

    @Override
    protected void validate(UserAlertPreferences entity) throws Exception {    	
      	Assert.assertEquals(closure.get("email"), entity.getEmailAddress());
      	Assert.assertNotNull(entity.getEmailAddress());
    }

    @Override
    protected void validateUpdate(UserAlertPreferences entity) throws Exception {
    
    	Assert.assertEquals(closure.get("email"), entity.getEmailAddress());
      	Assert.assertNotNull(entity.getEmailAddress());   	
    }
    
    /**
     * Tests fetching of a user alert preferences from the db by its user
     * 
     */

    @Test
    public void testfindByUser() throws Exception {
    	// Expects exactly one preference for the entity's user, and that it equals the entity just
    	// initialized; another stored preference for that user would make the size check fail.
    	UserAlertPreferences userAlertPreferences = initializeEntity();
    	User user = userAlertPreferences.getUser();
    	List<UserAlertPreferences> listreturnedUserPref = dao.findByUser(user);
    	Assert.assertNotNull(listreturnedUserPref);
    	Assert.assertEquals(1, listreturnedUserPref.size());
    	UserAlertPreferences userAlertPreferences2 = listreturnedUserPref.get(0);
        Assert.assertNotNull(userAlertPreferences2);
        Assert.assertEquals(userAlertPreferences, userAlertPreferences2);
    	
    }
    
    @Test
    @Override
    public void testCount() throws Exception {
      // create a new user alert preferences object
      UserAlertPreferences userAlertPreferences = initializeEntity();
      User user = userAlertPreferences.getUser();
      // count the dao size
      long alertPreferencesCount = dao.count(user);
      Assert.assertNotNull(alertPreferencesCount);
      // check if size is the same as object returned by get all
      List<UserAlertPreferences> listreturnedUserPref = dao.findByUser(user);
      Assert.assertNotNull(listreturnedUserPref);
      Assert.assertEquals(alertPreferencesCount, listreturnedUserPref.size());
      
      //passing a filter that will not return a count
      user = null;
      // A null user must give a count of zero and an empty, not null, list from findByUser.
      alertPreferencesCount = dao.count(user);
      Assert.assertEquals(0L, alertPreferencesCount);
      listreturnedUserPref = dao.findByUser(user);
      Assert.assertNotNull(listreturnedUserPref);
      Assert.assertEquals(alertPreferencesCount, listreturnedUserPref.size());
    }

}
