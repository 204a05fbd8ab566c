/*
 * Hibernate store for ACL role permissions, with a lookup by ACL object.
 */
package com.vmops.persistence.hibernate;

import java.util.List;

import org.springframework.stereotype.Repository;

import com.vmops.model.AclRolePermission;
import com.vmops.persistence.AclRolePermissionDAO;

@Repository
public class AclRolePermissionDAOImpl extends GenericHibernateDAO<AclRolePermission> implements AclRolePermissionDAO {

    @Override
    public List<AclRolePermission> findByAclObject(AclRolePermission.AclObject aclObject) {
        // Ordering by id gives callers the same order on every call.
        return list("from AclRolePermission where aclObject = ? order by id", aclObject);
    }
}
