/*
 * Looks up the account types the registration flows need by fixed type names, each through the
 * inherited first helper.
 */
package com.vmops.persistence.hibernate;

import com.vmops.model.AccountType;
import com.vmops.persistence.AccountTypeDAO;
import org.springframework.stereotype.Repository;

@Repository
public class AccountTypeDAOImpl extends GenericHibernateDAO<AccountType> implements AccountTypeDAO {

    @Override
    public AccountType getOnDemandPostPaidAccountType() {
        // The on-demand post-paid type is the one named "Corporate". A type stored under any other
        // name is not found here.
        return first("from AccountType where name = ?", "Corporate");
    }

    @Override
    public AccountType getDefaultRegistrationAccountType() {
        return first("from AccountType where name = ?", "Retail");
    }

    @Override
    public AccountType getTrialAccountType() {
        return first("from AccountType where name = ?", "Trial");
    }

    /** Self-registered accounts get the same type as other new registrations. */
    @Override
    public AccountType getDefaultSelfRegistrationAccountType() {
        return getDefaultRegistrationAccountType();
    }
}
