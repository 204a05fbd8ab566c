/*
 * Exports one record for each invoice that the DAO reports as generated between the midnight that
 * starts the run's day and the next midnight. initialize must run before getData, because the day
 * bounds throw otherwise.
 */
package com.citrix.cpbm.billing.export.stream.impl;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.annotation.Transactional;

import com.citrix.cpbm.billing.export.model.StreamConfigurationInstance;
import com.citrix.cpbm.billing.export.model.StreamResult;
import com.citrix.cpbm.billing.export.stream.result.DailyInvoiceStreamResult;
import com.citrix.cpbm.billing.export.stream.result.InvoiceRecord;
import com.vmops.model.Invoice;
import com.vmops.persistence.billing.InvoiceDAO;

/**
 * Exports the live invoices generated on the day of the run.
 */
public class DailyInvoiceStream extends AbstractDailyStream {

    @Autowired
    private InvoiceDAO invoiceDAO;

    /**
     * The name that the billing export configuration must use for this stream's element.
     */
    @Override
    public String getStreamName() {
        return "DailyInvoiceStream";
    }

    @Override
    @Transactional(readOnly = true)
    public StreamResult getData(StreamConfigurationInstance configuration) {
        List<InvoiceRecord> records = new ArrayList<InvoiceRecord>();
        // A day without invoices gives a result with no invoice elements, and that result is still
        // written as a file.
        for (Invoice invoice : invoiceDAO.getInvoicesGeneratedBetween(getDayStart(), getDayEnd())) {
            records.add(new InvoiceRecord(invoice));
        }
        return new DailyInvoiceStreamResult(getDayStart(), records);
    }
}
