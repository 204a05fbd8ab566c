/*
 * Storage of user handles, with only the inherited generic operations.
 */
package com.vmops.persistence;

import com.vmops.model.UserHandle;

public interface UserHandleDAO extends GenericDAO<UserHandle> {
}
