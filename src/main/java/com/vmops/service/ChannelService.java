package com.vmops.service;

import com.vmops.model.Channel;

/**
 * Sales channels.
 */
public interface ChannelService {

    /** The channel through which the service provider sells directly. */
    Channel getDefaultServiceProviderChannel();
}
