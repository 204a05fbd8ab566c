package com.vmops.persistence;

import java.util.List;

import com.vmops.model.AclRolePermission;

/**
 * Besides the generic operations, only a lookup by kind of object.
 */
public interface AclRolePermissionDAO extends GenericDAO<AclRolePermission> {

    /** The rows of every role for the kind of object. */
    List<AclRolePermission> findByAclObject(AclRolePermission.AclObject aclObject);
}
