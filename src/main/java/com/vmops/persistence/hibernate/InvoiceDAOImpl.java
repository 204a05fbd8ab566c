/*
 * Finds the invoices not marked removed that were generated within a half-open time window.
 */
package com.vmops.persistence.hibernate;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.springframework.stereotype.Repository;

import com.vmops.model.Invoice;
import com.vmops.persistence.billing.InvoiceDAO;

@Repository
public class InvoiceDAOImpl extends GenericHibernateDAO<Invoice> implements InvoiceDAO {

    @Override
    public List<Invoice> getInvoicesGeneratedBetween(Date from, Date to) {
        // from is inclusive and to is exclusive, and the results come back in id order.
        return list("from Invoice where removed is null and generatedOn >= ? and generatedOn < ? order by id",
                calendar(from), calendar(to));
    }

    /** Parameters compared with generatedOn must be Calendars, as the property is. */
    private static Calendar calendar(Date date) {
        // The calendar uses the default time zone but holds the same instant as the date.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar;
    }
}
