/*
 * Implements JobManagementService without declaring any members.
 */
package com.vmops.service.impl;

import com.vmops.service.JobManagementService;

public class JobManagementServiceImpl implements JobManagementService {
}
