package com.vmops.model;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Table;

import org.springframework.security.acls.domain.BasePermission;
import org.springframework.security.acls.model.Permission;

/**
 * What one role may do on every object of one kind: a row of the role-permission table that the
 * privilege service reads when it writes the access control list of a new object. The
 * permissions are kept as one mask of {@link BasePermission} bits.
 */
@Entity
@Table(name = "acl_role_permissions")
public class AclRolePermission extends EntityBase {

    private static final long serialVersionUID = 1L;

    /** The kinds of object whose access control lists the table drives. */
    public enum AclObject {
        /** Every tenant. */
        TENANT,
        /** Every user. */
        USER,
        /** The service provider's own tenant, opened up when a provider user is added. */
        SERVICE_PROVIDER
    }

    /**
     * This array fixes the order of getAllPermissionOnRole's result. The masks are READ 1, WRITE
     * 2, CREATE 4, DELETE 8 and ADMINISTRATION 16.
     */
    private static final Permission[] BASE_PERMISSIONS = { BasePermission.READ, BasePermission.WRITE,
            BasePermission.CREATE, BasePermission.DELETE, BasePermission.ADMINISTRATION };

    @Column(name = "authority", nullable = false)
    private String authority;

    @Enumerated(EnumType.STRING)
    @Column(name = "acl_object", nullable = false)
    private AclObject aclObject;

    /**
     * The sum of the granted bits: for example, 5 grants READ and CREATE, and 31 grants all five.
     */
    @Column(name = "permission_mask", nullable = false)
    private int permissionMask;

    /** The role, e.g. ROLE_ACCOUNT_CRUD. */
    public String getAuthority() {
        return authority;
    }

    public AclObject getAclObject() {
        return aclObject;
    }

    /** Each permission of the mask on its own, in the order READ, WRITE, CREATE, DELETE, ADMINISTRATION. */
    public List<Permission> getAllPermissionOnRole() {
        List<Permission> permissions = new ArrayList<Permission>();
        for (Permission permission : BASE_PERMISSIONS) {
            // Bits outside the five base permissions are ignored, and a mask of 0 gives an empty
            // list.
            if ((permissionMask & permission.getMask()) != 0) {
                permissions.add(permission);
            }
        }
        return permissions;
    }
}
