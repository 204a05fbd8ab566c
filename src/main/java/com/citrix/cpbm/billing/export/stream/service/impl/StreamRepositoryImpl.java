/*
 * Spring fills the list with every Stream bean in the context. With no such bean, required=false
 * leaves the initial empty list in place, and callers only ever get a read-only view of the list.
 */
package com.citrix.cpbm.billing.export.stream.service.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

import com.citrix.cpbm.billing.export.stream.Stream;
import com.citrix.cpbm.billing.export.stream.service.StreamRepository;

/**
 * Holds every Stream bean of the context.
 */
public class StreamRepositoryImpl implements StreamRepository {

    @Autowired(required = false)
    private List<Stream> streams = new ArrayList<Stream>();

    @Override
    public List<Stream> getStream() {
        return Collections.unmodifiableList(streams);
    }
}
