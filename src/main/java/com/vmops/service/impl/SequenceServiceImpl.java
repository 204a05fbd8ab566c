package com.vmops.service.impl;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.annotation.Transactional;

import com.vmops.model.Sequence;
import com.vmops.persistence.SequenceDAO;
import com.vmops.service.SequenceService;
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
}
