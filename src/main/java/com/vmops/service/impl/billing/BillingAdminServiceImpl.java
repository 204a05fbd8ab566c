package com.vmops.service.impl.billing;

import org.springframework.transaction.annotation.Transactional;

import com.vmops.service.billing.BillingAdminService;

@Transactional
public class BillingAdminServiceImpl implements BillingAdminService {
}
