package com.vmops.persistence;

import com.vmops.model.Service;

public interface ServiceDAO extends GenericDAO<Service> {
}
