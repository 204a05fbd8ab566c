package com.vmops.service.impl;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.annotation.Transactional;

import com.vmops.model.Channel;
import com.vmops.persistence.ChannelDAO;
import com.vmops.service.ChannelService;

@Transactional
public class ChannelServiceImpl implements ChannelService {

    @Autowired
    private ChannelDAO channelDAO;

    @Override
    @Transactional(readOnly = true)
    public Channel getDefaultServiceProviderChannel() {
        Map<String, Object> conditions = new HashMap<String, Object>();
        conditions.put("type", Channel.ChannelType.SERVICE_PROVIDER);
        List<Channel> channels = channelDAO.findAll(conditions);
        return channels.isEmpty() ? null : channels.get(0);
    }
}
