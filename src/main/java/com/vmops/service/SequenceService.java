package com.vmops.service;

import com.vmops.model.Sequence;
import com.vmops.service.external.exception.NoSuchSequenceException;

/**
 * Named counters.
 */
public interface SequenceService {

    Sequence findBySequenceName(String name) throws NoSuchSequenceException;
}
