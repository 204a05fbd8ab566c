/*
 * Every public method runs in a new transaction that suspends any caller transaction, so its reads
 * and writes commit or roll back on their own. Tests call these wrappers through the injected
 * bean, so the transactional advice applies. That lets a test commit users and tenants, or enable
 * services for them, and then read committed state. The methods delegate to DAOs and services and
 * translate lookup failures into domain exceptions.
 */
package common;

import com.vmops.internal.service.ConnectorRegisterService;
import com.vmops.model.Sequence;
import com.vmops.model.Tenant;
import com.vmops.model.User;
import com.vmops.persistence.TenantDAO;
import com.vmops.persistence.UserDAO;
import com.vmops.service.SequenceService;
import com.vmops.service.TenantService;
import com.vmops.service.UserService;
import com.vmops.service.exceptions.NoSuchTenantException;
import com.vmops.service.exceptions.NoSuchUserException;
import com.vmops.service.external.exception.NoSuchSequenceException;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.orm.ObjectRetrievalFailureException;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * This service will be used by tests to test transactional methods requiring new transactions.
 */
public class TestUtilityService {

    @Autowired
    private UserDAO userDAO;

    @Autowired
    private TenantDAO tenantDAO;

    @Autowired
    private UserService userService;

    @Autowired
    private TenantService tenantService;

    @Autowired
    private ConnectorRegisterService connectorRegisterService;

    @Autowired
    private SequenceService sequenceService;

    /**
     * A null result, an IllegalArgumentException from the DAO, or a retrieval failure all become
     * NoSuchUserException.
     */
    @Transactional(readOnly = true, propagation = Propagation.REQUIRES_NEW)
    public User get(Long id) throws NoSuchUserException {
        User user = null;
        try {
            user = userDAO.find(id);
            if (user == null)
                throw new NoSuchUserException("No such user");
        } catch (IllegalArgumentException ex) {
            throw new NoSuchUserException("Invalid user parameter", ex);
        } catch (ObjectRetrievalFailureException ex) {
            throw new NoSuchUserException(ex);
        }
        return user;
    }

    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public User save(User user) {
        // Flushing forces the insert or update to run inside this transaction, so database errors
        // surface from this call.
        User newUser = userDAO.save(user);
        userDAO.flush();
        return newUser;
    }

    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public Tenant save(Tenant tenant) {
        Tenant newTenant = tenantDAO.save(tenant);
        tenantDAO.flush();
        return newTenant;
    }

    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public void publishServiceUserRegister(User user, String serviceInstanceUuid) {
        userService.publishServiceUserRegister(user, serviceInstanceUuid);
    }

    /**
     * This overload delegates to the tenant service and passes the enableAllUsers flag. The
     * two-argument and three-argument overloads below go through the connector register service
     * instead.
     */
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public void enableService(Tenant tenant, String serviceInstanceUuid, Map<String, String> accountConfig,
            boolean enableAllUsers) {
        tenantService.enableService(tenant, serviceInstanceUuid, accountConfig, enableAllUsers);
    }

    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public void enableService(String userUuid, String serviceInstanceUuid) {
        // The user is reloaded by UUID inside the new transaction before the service is enabled
        // for it.
        User newUser = userService.get(userUuid);
        connectorRegisterService.enableService(newUser, serviceInstanceUuid);
    }

    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public void enableService(Tenant tenant, String serviceInstanceUuid, Map<String, String> accountConfig) {
        connectorRegisterService.enableService(tenant, serviceInstanceUuid, accountConfig);
    }

    @Transactional(readOnly = true, propagation = Propagation.REQUIRES_NEW)
    public Tenant getTenant(Long id) {
        Tenant tenant = null;
        try {
            // Lookup failures are translated into NoSuchTenantException in the same way as get.
            tenant = tenantDAO.find(id);
            if (tenant == null) {
                throw new NoSuchTenantException("No such user");
            }
        } catch (IllegalArgumentException ex) {
            throw new NoSuchTenantException("Invalid user parameter", ex);
        } catch (ObjectRetrievalFailureException ex) {
            throw new NoSuchTenantException(ex);
        }

        // Walks the tenant's users while the transaction is still open, so the collection is
        // loaded before the tenant is returned.
        for (User user : tenant.getUsers()) {
            System.out.println("Added to initialize users. Current user " + user.getUuid());
        }
        return tenant;
    }

    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public Sequence getSequence(String seqName) throws NoSuchSequenceException {
        // Returns whatever the sequence service finds for the name, in a new read-write
        // transaction.
        Sequence sequence = sequenceService.findBySequenceName(seqName);
        return sequence;
    }
}
