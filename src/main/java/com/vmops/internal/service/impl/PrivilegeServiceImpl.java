package com.vmops.internal.service.impl;

import java.util.Arrays;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.acls.domain.BasePermission;
import org.springframework.security.acls.domain.GrantedAuthoritySid;
import org.springframework.security.acls.domain.ObjectIdentityImpl;
import org.springframework.security.acls.domain.PrincipalSid;
import org.springframework.security.acls.model.AccessControlEntry;
import org.springframework.security.acls.model.AclCache;
import org.springframework.security.acls.model.MutableAcl;
import org.springframework.security.acls.model.MutableAclService;
import org.springframework.security.acls.model.NotFoundException;
import org.springframework.security.acls.model.ObjectIdentity;
import org.springframework.security.acls.model.Permission;
import org.springframework.security.acls.model.Sid;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.TransactionSynchronizationAdapter;
import org.springframework.transaction.support.TransactionSynchronizationManager;

import com.vmops.internal.service.PrivilegeService;
import com.vmops.model.AclRolePermission;
import com.vmops.model.EntityBase;
import com.vmops.model.Profile;
import com.vmops.model.Tenant;
import com.vmops.model.User;
import com.vmops.persistence.AclRolePermissionDAO;
import com.vmops.persistence.ProfileDAO;

/**
 * Writes the access control lists through the ACL service, which stores them with JDBC in the
 * caller's transaction. The ACL cache does not take part in transactions, so a list written in a
 * transaction that does not commit is dropped from the cache.
 */
@Transactional
public class PrivilegeServiceImpl implements PrivilegeService {

    private static final String USER_PROFILE = "User";

    private static final String OWNER_PROFILE = "Master User";

    /** What a user may do on its own record, and an owner on its tenant and the tenant's users. */
    private static final List<Permission> READ_WRITE = Arrays.<Permission> asList(BasePermission.READ,
            BasePermission.WRITE);

    @Autowired
    private MutableAclService aclService;

    @Autowired
    private AclCache aclCache;

    @Autowired
    private AclRolePermissionDAO aclRolePermissionDAO;

    @Autowired
    private ProfileDAO profileDAO;

    @Override
    public void newUser(User user) {
        MutableAcl acl = acl(user);
        boolean changed = grantRoles(acl, AclRolePermission.AclObject.USER);
        changed |= grantUser(acl, user);
        changed |= grantUser(acl, user.getTenant().getOwner());
        save(acl, changed);
    }

    @Override
    public void newServiceProviderUser(User user) {
        MutableAcl acl = acl(user.getTenant());
        save(acl, grantRoles(acl, AclRolePermission.AclObject.SERVICE_PROVIDER));
    }

    @Override
    public void newTenant(Tenant tenant) {
        MutableAcl acl = acl(tenant);
        boolean changed = grantRoles(acl, AclRolePermission.AclObject.TENANT);
        changed |= grantUser(acl, tenant.getOwner());
        save(acl, changed);
    }

    @Override
    @Transactional(readOnly = true)
    public Profile getUserProfile() {
        return profileDAO.findByName(USER_PROFILE);
    }

    @Override
    @Transactional(readOnly = true)
    public Profile getOwnerProfile() {
        return profileDAO.findByName(OWNER_PROFILE);
    }

    /** The object's list, made empty when it has none. */
    private MutableAcl acl(EntityBase entity) {
        ObjectIdentity identity = new ObjectIdentityImpl(entity);
        try {
            return (MutableAcl) aclService.readAclById(identity);
        } catch (NotFoundException e) {
            MutableAcl acl = aclService.createAcl(identity);
            forgetUnlessCommitted(identity);
            return acl;
        }
    }

    private boolean grantRoles(MutableAcl acl, AclRolePermission.AclObject aclObject) {
        boolean changed = false;
        for (AclRolePermission rolePermission : aclRolePermissionDAO.findByAclObject(aclObject)) {
            changed |= grant(acl, new GrantedAuthoritySid(rolePermission.getAuthority()),
                    rolePermission.getAllPermissionOnRole());
        }
        return changed;
    }

    /** READ and WRITE for the user; nothing for no user. */
    private boolean grantUser(MutableAcl acl, User user) {
        return user != null && grant(acl, new PrincipalSid(user.getUsername()), READ_WRITE);
    }

    /** Adds an entry for each permission the sid does not hold yet; true when one was added. */
    private static boolean grant(MutableAcl acl, Sid sid, List<Permission> permissions) {
        boolean changed = false;
        for (Permission permission : permissions) {
            if (!hasEntry(acl, sid, permission)) {
                acl.insertAce(acl.getEntries().size(), permission, sid, true);
                changed = true;
            }
        }
        return changed;
    }

    private static boolean hasEntry(MutableAcl acl, Sid sid, Permission permission) {
        for (AccessControlEntry entry : acl.getEntries()) {
            if (entry.isGranting() && entry.getSid().equals(sid)
                    && entry.getPermission().getMask() == permission.getMask()) {
                return true;
            }
        }
        return false;
    }

    private void save(MutableAcl acl, boolean changed) {
        if (changed) {
            aclService.updateAcl(acl);
            forgetUnlessCommitted(acl.getObjectIdentity());
        }
    }

    /** Drops the object's list from the cache if the transaction rolls back. */
    private void forgetUnlessCommitted(final ObjectIdentity identity) {
        if (TransactionSynchronizationManager.isSynchronizationActive()) {
            TransactionSynchronizationManager.registerSynchronization(new TransactionSynchronizationAdapter() {
                @Override
                public void afterCompletion(int status) {
                    if (status != STATUS_COMMITTED) {
                        aclCache.evictFromCache(identity);
                    }
                }
            });
        }
    }
}
