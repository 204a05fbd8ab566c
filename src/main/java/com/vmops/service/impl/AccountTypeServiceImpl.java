/*
 * Reads and stores account types through AccountTypeDAO, with lookups in read-only transactions
 * and update in a read-write one.
 */
package com.vmops.service.impl;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.annotation.Transactional;

import com.vmops.model.AccountType;
import com.vmops.persistence.AccountTypeDAO;
import com.vmops.service.AccountTypeService;

@Transactional(readOnly = true)
public class AccountTypeServiceImpl implements AccountTypeService {

    @Autowired
    private AccountTypeDAO accountTypeDAO;

    @Override
    public AccountType locateAccountTypeById(String id) {
        return accountTypeDAO.find(id);
    }

    /**
     * Overrides the class's read-only transaction so that the save can write.
     */
    @Override
    @Transactional
    public AccountType update(AccountType accountType) {
        return accountTypeDAO.save(accountType);
    }
}
