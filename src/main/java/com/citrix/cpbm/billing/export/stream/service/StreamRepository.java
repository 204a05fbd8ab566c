package com.citrix.cpbm.billing.export.stream.service;

import java.util.List;

import com.citrix.cpbm.billing.export.stream.Stream;

/**
 * The billing export streams of the platform.
 */
public interface StreamRepository {

    /**
     * Every stream bean, or an empty list when the context defines none.
     */
    List<Stream> getStream();
}
