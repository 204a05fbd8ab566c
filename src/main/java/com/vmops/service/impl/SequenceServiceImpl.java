/*
 * Keeps named counters in the database and hands out their next values as strings. createSequence
 * fills in a missing minimum, maximum and current value, so that the first nextValue of a positive
 * step returns the minimum. nextValue moves the stored value by the step, wraps to the other bound
 * for a rotating sequence or throws at a bound otherwise, and formats the result with the
 * sequence's pattern when it has one. Sequences are found by name, and an unknown name raises
 * NoSuchSequenceException.
 */
package com.vmops.service.impl;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.annotation.Transactional;

import com.vmops.model.Sequence;
import com.vmops.persistence.SequenceDAO;
import com.vmops.service.SequenceService;
import com.vmops.service.exceptions.MaximumBoundException;
import com.vmops.service.exceptions.MinimumBoundException;
import com.vmops.service.external.exception.NoSuchSequenceException;

@Transactional
public class SequenceServiceImpl implements SequenceService {

    @Autowired
    private SequenceDAO sequenceDAO;

    @Override
    @Transactional(readOnly = true)
    public Sequence findBySequenceName(String name) throws NoSuchSequenceException {
        Sequence sequence = sequenceDAO.findByName(name);
        if (sequence == null) {
            throw new NoSuchSequenceException("No sequence named " + name);
        }
        return sequence;
    }

    @Override
    public void createSequence(Sequence sequence) {
        if (sequence.getMin() == null) {
            sequence.setMin(1L);
        }
        if (sequence.getMax() == null) {
            sequence.setMax(Long.MAX_VALUE);
        }
        if (sequence.getValue() == null) {
            // The value starts one step before the first bound to be returned. Example: min 1 and
            // step 1 store 0, so the first nextValue returns 1.
            sequence.setValue((sequence.getStep() < 0 ? sequence.getMax() : sequence.getMin()) - sequence.getStep());
        }
        sequenceDAO.save(sequence);
        sequenceDAO.flush();
    }

    @Override
    public void deleteSequence(String name) throws NoSuchSequenceException {
        // Goes through findBySequenceName, so deleting an unknown name throws instead of doing
        // nothing.
        sequenceDAO.delete(findBySequenceName(name));
    }

    /** The new value is flushed, so that other connections reading uncommitted rows see it. */
    @Override
    public String nextValue(String name) throws NoSuchSequenceException, MaximumBoundException,
            MinimumBoundException {
        Sequence sequence = findBySequenceName(name);
        long value = sequence.getValue();
        long step = sequence.getStep();
        long next;
        // Compared before adding, so that a step past Long.MAX_VALUE cannot wrap around.
        if (step > 0 && value > sequence.getMax() - step) {
            if (!sequence.isRotate()) {
                throw new MaximumBoundException("Sequence " + name + " is past its maximum " + sequence.getMax());
            }
            // A rotating sequence restarts exactly at the minimum, not at the overshoot, so 8 with
            // max 10 and min 1 gives 1.
            next = sequence.getMin();
        } else if (step < 0 && value < sequence.getMin() - step) {
            if (!sequence.isRotate()) {
                throw new MinimumBoundException("Sequence " + name + " is below its minimum " + sequence.getMin());
            }
            next = sequence.getMax();
        } else {
            next = value + step;
        }
        // The sequence is the managed entity from the DAO, so setting its value and flushing
        // writes the change.
        sequence.setValue(next);
        sequenceDAO.flush();
        // Example: a pattern of "INV-%06d" with next 42 gives "INV-000042"; without a pattern the
        // result is "42".
        return sequence.getPattern() == null ? String.valueOf(next) : String.format(sequence.getPattern(), next);
    }

    @Override
    @Transactional(readOnly = true)
    public List<Sequence> findAll() {
        return sequenceDAO.findAll(0, 0);
    }

    @Override
    @Transactional(readOnly = true)
    public List<Sequence> findAll(int page, int perPage) {
        return sequenceDAO.findAll(page, perPage);
    }
}
