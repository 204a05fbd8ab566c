package com.vmops.internal.service.impl;

import org.springframework.transaction.annotation.Transactional;

import com.vmops.internal.service.SubscriptionService;

@Transactional
public class SubscriptionServiceImpl implements SubscriptionService {
}
