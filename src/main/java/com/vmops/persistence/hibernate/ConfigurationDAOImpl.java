/*
 * Reads configuration entries, either one by name or all of those for a module and component.
 */
package com.vmops.persistence.hibernate;

import java.util.List;

import com.vmops.model.Configuration;
import com.vmops.persistence.ConfigurationDAO;
import org.springframework.stereotype.Repository;

@Repository
public class ConfigurationDAOImpl extends GenericHibernateDAO<Configuration> implements ConfigurationDAO {

    @Override
    public Configuration findByName(String name) {
        return first("from Configuration where name = ?", name);
    }

    @Override
    public List<Configuration> findByModule(String module, String component) {
        // Both module and component must match, and the results come in name order.
        return list("from Configuration where module = ? and component = ? order by name", module, component);
    }
}
