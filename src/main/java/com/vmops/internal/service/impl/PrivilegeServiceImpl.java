package com.vmops.internal.service.impl;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.acls.domain.BasePermission;
import org.springframework.security.acls.domain.ObjectIdentityImpl;
import org.springframework.security.acls.domain.PrincipalSid;
import org.springframework.security.acls.model.MutableAcl;
import org.springframework.security.acls.model.MutableAclService;
import org.springframework.security.acls.model.NotFoundException;
import org.springframework.security.acls.model.ObjectIdentity;
import org.springframework.transaction.annotation.Transactional;

import com.vmops.internal.service.PrivilegeService;
import com.vmops.model.Tenant;
import com.vmops.model.User;
import com.vmops.persistence.TenantDAO;

@Transactional
public class PrivilegeServiceImpl implements PrivilegeService {

    private static final String SYSTEM_TENANT_ID = "00000000";

    @Autowired
    private MutableAclService aclService;

    @Autowired
    private TenantDAO tenantDAO;

    @Override
    public void newUser(User user) {
        grant(new ObjectIdentityImpl(User.class, user.getId()), user);
    }

    @Override
    public void newServiceProviderUser(User user) {
        Tenant system = tenantDAO.findByAccountId(SYSTEM_TENANT_ID);
        grant(new ObjectIdentityImpl(Tenant.class, system.getId()), user);
    }

    @Override
    public void newTenant(Tenant tenant) {
        grant(new ObjectIdentityImpl(Tenant.class, tenant.getId()), tenant.getOwner());
    }

    /** Gives the user administration of the object, creating its list when it has none. */
    private void grant(ObjectIdentity identity, User user) {
        MutableAcl acl;
        try {
            acl = (MutableAcl) aclService.readAclById(identity);
        } catch (NotFoundException e) {
            acl = aclService.createAcl(identity);
        }
        acl.insertAce(acl.getEntries().size(), BasePermission.ADMINISTRATION, new PrincipalSid(user.getUsername()), true);
        aclService.updateAcl(acl);
    }
}
