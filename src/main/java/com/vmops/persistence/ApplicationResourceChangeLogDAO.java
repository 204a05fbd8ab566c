/*
 * Storage of application resource change logs, with only GenericDAO's operations.
 */
package com.vmops.persistence;

import com.vmops.model.ApplicationResourceChangeLog;

public interface ApplicationResourceChangeLogDAO extends GenericDAO<ApplicationResourceChangeLog> {
}
