package com.citrix.cpbm.platform.bootstrap.service.impl;

import java.util.Collections;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.annotation.Transactional;

import com.citrix.cpbm.platform.bootstrap.service.ApplicationResourceChangeLogService;
import com.vmops.model.ApplicationResourceChangeLog;
import com.vmops.persistence.ApplicationResourceChangeLogDAO;

@Transactional
public class ApplicationResourceChangeLogServiceImpl implements ApplicationResourceChangeLogService {

    @Autowired
    private ApplicationResourceChangeLogDAO applicationResourceChangeLogDAO;

    @Override
    @Transactional(readOnly = true)
    public ApplicationResourceChangeLog getApplicationResourceChangeLogForBundle(String bundleSymbolicName) {
        return (ApplicationResourceChangeLog) applicationResourceChangeLogDAO.findDistinctByCriteria(Collections
                .<String, Object> singletonMap("bundleSymbolicName", bundleSymbolicName));
    }

    @Override
    public void saveApplicationResourceChangeLog(ApplicationResourceChangeLog changeLog) {
        applicationResourceChangeLogDAO.save(changeLog);
    }
}
