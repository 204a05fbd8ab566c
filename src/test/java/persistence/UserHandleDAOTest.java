/*
 * Tests persistence of user handles through DAOTestBase. A handle is built for the default
 * tenant's owner with a fixed service instance UUID, an empty map and "{}" as data, then given a
 * random handle name. The UUID and the name go into the shared closure map for validate.
 * updateEntity changes only the data string, and validateUpdate checks that value.
 */
package persistence;

import com.vmops.model.UserHandle;
import com.vmops.persistence.UserHandleDAO;

import java.util.HashMap;

import javax.annotation.PostConstruct;

import junit.framework.Assert;

import org.springframework.beans.factory.annotation.Autowired;

public class UserHandleDAOTest extends DAOTestBase<UserHandle> {
    @Autowired
    private UserHandleDAO userHandleDAO;

    @PostConstruct
    public void init() {
        setDao(userHandleDAO);
    }

    @Override
    protected UserHandle createEntity() throws Exception {
        UserHandle userHandle = new UserHandle(getDefaultTenant().getOwner(), "003fa8ee-fba3-467f-a517-ed806dae8a80", new HashMap<String,Object>(),
                                               "{}");
        userHandle.setHandle("handle" + random.nextInt());
        closure.put("serviceInstaceUuid", userHandle.getServiceInstanceUuid());
        closure.put("handle", userHandle.getHandle());
        return userHandle;
    }

    @Override
    protected UserHandle copyEntity(UserHandle entity) throws Exception {
        // Copies through the entity's own clone method rather than field by field.
        UserHandle userHandle = entity.clone();
        return userHandle;
    }

    @Override
    protected void validate(UserHandle entity) throws Exception {
        Assert.assertEquals(entity.getServiceInstanceUuid(), closure.get("serviceInstaceUuid"));
        Assert.assertEquals(entity.getHandle(), closure.get("handle"));
    }

    @Override
    protected void updateEntity(UserHandle entity) throws Exception {
        // Only the data changes, so the recorded UUID and handle still hold.
        entity.setData("{x:y}");
        closure.put("dataAfterUpdate", entity.getData());
    }

    @Override
    protected void validateUpdate(UserHandle entity) throws Exception {
        Assert.assertEquals(entity.getData(), closure.get("dataAfterUpdate"));
    }

}
