package com.vmops.service.impl.billing;

import org.springframework.transaction.annotation.Transactional;

import com.vmops.service.billing.BillingService;

@Transactional
public class BillingServiceImpl implements BillingService {
}
