package com.vmops.service;

import java.util.List;

import com.vmops.model.Sequence;
import com.vmops.service.exceptions.MaximumBoundException;
import com.vmops.service.exceptions.MinimumBoundException;
import com.vmops.service.external.exception.NoSuchSequenceException;

/**
 * Named counters.
 */
public interface SequenceService {

    /**
     * The sequence with this name. NoSuchSequenceException is raised when there is none.
     */
    Sequence findBySequenceName(String name) throws NoSuchSequenceException;

    /**
     * Stores a new sequence, with the bounds 1 and Long.MAX_VALUE where none are given. It starts
     * one step before its first value: min - 1 when counting up, max + 1 when counting down. A
     * name already in use raises a DataIntegrityViolationException.
     */
    void createSequence(Sequence sequence);

    /**
     * Deletes the sequence with this name. NoSuchSequenceException is raised when there is none,
     * as for findBySequenceName.
     */
    void deleteSequence(String name) throws NoSuchSequenceException;

    /**
     * Moves the sequence one step and returns the new value, formatted by its pattern if it has
     * one. Past a bound a rotating sequence starts again from the other bound; one that does not
     * rotate raises MaximumBoundException or MinimumBoundException. The new value is written in
     * the caller's transaction.
     */
    String nextValue(String name) throws NoSuchSequenceException, MaximumBoundException, MinimumBoundException;

    /** Every sequence, by name. */
    List<Sequence> findAll();

    /** The sequences by name, on one page (pages count from 1). */
    List<Sequence> findAll(int page, int perPage);
}
