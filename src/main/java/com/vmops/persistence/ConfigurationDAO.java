/*
 * Storage of configuration entries, found one at a time by name or listed by module and component.
 */
package com.vmops.persistence;

import java.util.List;

import com.vmops.model.Configuration;

public interface ConfigurationDAO extends GenericDAO<Configuration> {

    Configuration findByName(String name);

    List<Configuration> findByModule(String module, String component);
}
