package com.vmops.persistence;

import com.vmops.model.Sequence;

public interface SequenceDAO extends GenericDAO<Sequence> {

    Sequence findByName(String name);
}
