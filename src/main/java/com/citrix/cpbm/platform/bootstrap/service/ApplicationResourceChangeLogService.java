package com.citrix.cpbm.platform.bootstrap.service;

import com.vmops.model.ApplicationResourceChangeLog;

/**
 * Remembers which version of its application resources each bundle last imported.
 */
public interface ApplicationResourceChangeLogService {

    /** The log of the bundle, or null when it never imported its resources. */
    ApplicationResourceChangeLog getApplicationResourceChangeLogForBundle(String bundleSymbolicName);

    void saveApplicationResourceChangeLog(ApplicationResourceChangeLog changeLog);
}
