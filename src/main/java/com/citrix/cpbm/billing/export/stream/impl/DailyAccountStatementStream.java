/*
 * Builds the export of account statements for the run's day. getData asks the statement DAO for
 * the statements posted between the day's two midnights, looks up the custom fields of each
 * statement's tenant and of that tenant's owner, and wraps each in a record. initialize, inherited
 * from AbstractDailyStream, must run first, because the day bounds throw until it has.
 */
package com.citrix.cpbm.billing.export.stream.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.annotation.Transactional;

import com.citrix.cpbm.billing.export.model.StreamConfigurationInstance;
import com.citrix.cpbm.billing.export.model.StreamResult;
import com.citrix.cpbm.billing.export.stream.result.AccountStatementRecord;
import com.citrix.cpbm.billing.export.stream.result.DailyAccountStatementStreamResult;
import com.vmops.model.CustomField;
import com.vmops.model.Tenant;
import com.vmops.model.billing.AccountStatement;
import com.vmops.persistence.CustomFieldDAO;
import com.vmops.persistence.billing.AccountStatementDAO;

/**
 * Exports the account statements posted on the day of the run, each with the custom fields of its
 * account and of the account's owner.
 */
public class DailyAccountStatementStream extends AbstractDailyStream {

    @Autowired
    private AccountStatementDAO accountStatementDAO;

    @Autowired
    private CustomFieldDAO customFieldDAO;

    /**
     * Must match the name attribute of a stream element in the billing export configuration, or
     * the export service has no configuration for this stream.
     */
    @Override
    public String getStreamName() {
        return "DailyAccountStatementStream";
    }

    /**
     * The read-only transaction keeps one session open for every DAO call and for reaching tenants
     * and owners through each statement.
     */
    @Override
    @Transactional(readOnly = true)
    public StreamResult getData(StreamConfigurationInstance configuration) {
        List<AccountStatementRecord> records = new ArrayList<AccountStatementRecord>();
        for (AccountStatement statement : accountStatementDAO.getStatementsPostedBetween(getDayStart(),
                getDayEnd())) {
            Tenant tenant = statement.getTenant();
            // A tenant without an owner gets an empty owner field list, so no lookup is made on
            // null.
            List<CustomField> ownerFields = tenant.getOwner() == null ? Collections.<CustomField> emptyList()
                    : customFieldDAO.findAllCustomFieldsForCustomizableObject(tenant.getOwner());
            records.add(new AccountStatementRecord(statement,
                    customFieldDAO.findAllCustomFieldsForCustomizableObject(tenant), ownerFields));
        }
        return new DailyAccountStatementStreamResult(getDayStart(), records);
    }
}
