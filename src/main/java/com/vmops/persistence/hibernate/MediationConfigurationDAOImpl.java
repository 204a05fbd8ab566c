/*
 * Reads mediation settings: either all of them, or one property for a tenant or for no tenant.
 */
package com.vmops.persistence.hibernate;

import java.util.List;

import org.springframework.stereotype.Repository;

import com.vmops.model.MediationConfiguration;
import com.vmops.model.Tenant;
import com.vmops.persistence.MediationConfigurationDAO;

@Repository
public class MediationConfigurationDAOImpl extends GenericHibernateDAO<MediationConfiguration> implements
        MediationConfigurationDAO {

    @Override
    public List<MediationConfiguration> findAllById() {
        return list("from MediationConfiguration order by id");
    }

    @Override
    public MediationConfiguration findSetting(String propertyName, Tenant tenant) {
        // A null tenant needs is null in the HQL, because an equality test against a null
        // parameter matches no row. This branch returns the setting that has no tenant.
        if (tenant == null) {
            return first("from MediationConfiguration where propertyName = ? and tenant is null order by id",
                    propertyName);
        }
        // When a property repeats, the lowest id wins, and no match gives null.
        return first("from MediationConfiguration where propertyName = ? and tenant = ? order by id", propertyName,
                tenant);
    }
}
