package com.vmops.persistence;

import java.util.List;

import com.vmops.model.Sequence;

/**
 * Storage of sequences, which are looked up by name.
 */
public interface SequenceDAO extends GenericDAO<Sequence> {

    Sequence findByName(String name);

    /** The sequences by name, on one page (pages count from 1; 0 gives all). */
    List<Sequence> findAll(int page, int perPage);
}
