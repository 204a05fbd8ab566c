package com.vmops.internal.service.impl;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.annotation.Transactional;

import com.vmops.internal.service.InvoiceService;
import com.vmops.model.Catalog;
import com.vmops.model.Channel;
import com.vmops.model.Invoice;
import com.vmops.model.InvoiceItem;
import com.vmops.model.ProductBundle;
import com.vmops.model.RateCardCharge;
import com.vmops.model.Subscription;
import com.vmops.model.Tenant;
import com.vmops.model.User;
import com.vmops.model.billing.AccountStatement;
import com.vmops.persistence.SubscriptionDAO;
import com.vmops.persistence.billing.InvoiceDAO;
import com.vmops.portal.config.Configuration;
import com.vmops.portal.config.Configuration.Names;
import com.vmops.service.ChannelService;
import com.vmops.service.DateTimeService;
import com.vmops.service.ProductBundleService;
import com.vmops.service.SequenceService;
import com.vmops.service.exceptions.MaximumBoundException;
import com.vmops.service.exceptions.MinimumBoundException;
import com.vmops.service.external.exception.NoSuchSequenceException;
import com.vmops.usage.model.BillingPeriodDates;
import com.vmops.utils.BillingUtils.BillingPeriodType;
import com.vmops.utils.DateUtils;

/**
 * Prices come from the bundle's rate card charges in the tenant's currency, in the catalog of the
 * tenant's source channel (the service provider's channel when it has none), as in force on the
 * first day charged. Each invoice reads the billing period model once and takes its handle from
 * the sequence named by com.citrix.cpbm.portal.billing.invoiceHandle.sequence. No tax or discount
 * applies to these charges.
 */
@Transactional
public class InvoiceServiceImpl implements InvoiceService {

    @Autowired
    private Configuration config;

    @Autowired
    private DateTimeService dateTimeService;

    @Autowired
    private SequenceService sequenceService;

    @Autowired
    private ChannelService channelService;

    @Autowired
    private ProductBundleService productBundleService;

    @Autowired
    private SubscriptionDAO subscriptionDAO;

    @Autowired
    private InvoiceDAO invoiceDAO;

    @Override
    public Invoice generateSubscriptionInvoice(Subscription subscription, AccountStatement accountStatement) {
        for (Invoice invoice : accountStatement.getSubscriptionInvoices()) {
            if (subscription.equals(invoice.getSubscription())) {
                return null;
            }
        }
        BillingPeriodType periodType = billingPeriodType();
        Date today = DateUtils.truncate(dateTimeService.getCurrentDate());
        Date statementEnd = accountStatement.getBillingPeriodEndDate();
        int months = frequencyInMonths(subscription.getProductBundle());
        Date end = months > 1 ? periodEnd(today, months, periodType, accountStatement) : statementEnd;

        Invoice invoice = newInvoice(subscription, accountStatement, today, end, Invoice.Type.Subscription);
        List<RateCardCharge> charges = charges(subscription, today);
        for (RateCardCharge charge : charges) {
            if (!charge.getRateCardComponent().isRecurring()) {
                addItem(invoice, subscription, charge, today, today, 1, 1);
            }
        }
        if (months > 0) {
            int days = 1;
            int charged = 1;
            if (months == 1) {
                days = DateUtils.getDaysBetweenDatesInclusive(accountStatement.getBillingPeriodStartDate(),
                        statementEnd);
                charged = Math.min(days, DateUtils.getDaysBetweenDatesInclusive(today, statementEnd));
            }
            for (RateCardCharge charge : charges) {
                if (charge.getRateCardComponent().isRecurring()) {
                    addItem(invoice, subscription, charge, today, end, charged, days);
                }
            }
        }
        accountStatement.addInvoice(invoice);

        if (months == 1) {
            Invoice renewal = renewalInvoice(subscription, accountStatement, statementEnd, periodType,
                    accountStatement);
            accountStatement.addInvoice(renewal);
            subscription.setNextRenewalDate(renewal.getServiceEndDate());
        } else if (months > 1) {
            subscription.setNextRenewalDate(end);
        }
        return invoice;
    }

    @Override
    public void generateRenewalInvoices(AccountStatement accountStatement) {
        Date start = accountStatement.getBillingPeriodStartDate();
        Date end = accountStatement.getBillingPeriodEndDate();
        List<Subscription> due = subscriptionDAO.getSubscriptionsDueForRenewal(accountStatement.getTenant(),
                new BillingPeriodDates(start, end), null);
        for (Subscription subscription : due) {
            if (frequencyInMonths(subscription.getProductBundle()) == 0) {
                subscription.setNextRenewalDate(null);
                continue;
            }
            Date renewalDate = subscription.getNextRenewalDate();
            while (!renewalDate.after(end)) {
                boolean inPeriod = !renewalDate.before(start);
                Invoice invoice = renewalInvoice(subscription, inPeriod ? accountStatement : null, renewalDate,
                        billingPeriodType(), accountStatement);
                if (inPeriod) {
                    accountStatement.addInvoice(invoice);
                } else {
                    invoiceDAO.save(invoice);
                }
                renewalDate = invoice.getServiceEndDate();
            }
            subscription.setNextRenewalDate(renewalDate);
        }
    }

    @Override
    public void cancelRenewalInvoice(Subscription subscription, AccountStatement accountStatement) {
        Date now = dateTimeService.getCurrentDate();
        for (Invoice invoice : accountStatement.getRenewalInvoices()) {
            if (subscription.equals(invoice.getSubscription()) && invoice.getServiceStartDate().after(now)) {
                accountStatement.removeInvoice(invoice, now);
            }
        }
    }

    /**
     * The Renewal invoice of the charge period after the renewal date, for the full recurring
     * charges, on the statement given (none for null).
     *
     * @param billingPeriod the statement whose period sets the length of a fixed length period
     */
    private Invoice renewalInvoice(Subscription subscription, AccountStatement accountStatement, Date renewalDate,
            BillingPeriodType periodType, AccountStatement billingPeriod) {
        Date start = DateUtils.truncate(DateUtils.addOneDay(renewalDate));
        Date end = periodEnd(start, frequencyInMonths(subscription.getProductBundle()), periodType, billingPeriod);
        Invoice invoice = newInvoice(subscription, accountStatement, start, end, Invoice.Type.Renewal);
        for (RateCardCharge charge : charges(subscription, start)) {
            if (charge.getRateCardComponent().isRecurring()) {
                addItem(invoice, subscription, charge, start, end, 1, 1);
            }
        }
        return invoice;
    }

    /**
     * The last instant of a charge period of the given months beginning on the day of start: the
     * months times the statement's length in days under the fixed length model, else calendar
     * months.
     */
    private static Date periodEnd(Date start, int months, BillingPeriodType periodType,
            AccountStatement billingPeriod) {
        Date next;
        if (periodType == BillingPeriodType.FIXED_LENGTH) {
            next = DateUtils.addDays(start, months * DateUtils.getDaysBetweenDatesInclusive(
                    billingPeriod.getBillingPeriodStartDate(), billingPeriod.getBillingPeriodEndDate()));
        } else {
            next = DateUtils.addMonths(start, months);
        }
        return DateUtils.setMaxTime(DateUtils.minusOneDay(next));
    }

    /** A Provisional invoice of the subscription with a new handle, of no amount yet. */
    private Invoice newInvoice(Subscription subscription, AccountStatement accountStatement, Date start, Date end,
            Invoice.Type type) {
        Tenant tenant = subscription.getTenant();
        User user = subscription.getUser() == null ? tenant.getOwner() : subscription.getUser();
        Invoice invoice = new Invoice(tenant, user, accountStatement, start, end, type, nextInvoiceHandle());
        invoice.setSubscription(subscription);
        invoice.setAmount(BigDecimal.ZERO);
        Calendar generatedOn = Calendar.getInstance();
        generatedOn.setTime(dateTimeService.getCurrentDate());
        invoice.setGeneratedOn(generatedOn);
        return invoice;
    }

    /**
     * Adds the line of the charge for the subscription's quantity over the given days of a period
     * of the given length, rounded to the scale of the price.
     */
    private static void addItem(Invoice invoice, Subscription subscription, RateCardCharge charge, Date start,
            Date end, int chargedDays, int periodDays) {
        BigDecimal quantity = BigDecimal.valueOf(subscription.getQuantity());
        BigDecimal amount = charge.getPrice().multiply(quantity).multiply(BigDecimal.valueOf(chargedDays)).divide(
                BigDecimal.valueOf(periodDays), charge.getPrice().scale(), RoundingMode.HALF_UP);
        invoice.addInvoiceItem(new InvoiceItem(invoice, charge, quantity, InvoiceItem.ChargeType.CHARGE, start, end,
                subscription.getProductBundle().getName(), charge.getPrice(), amount, BigDecimal.ZERO,
                BigDecimal.ZERO));
    }

    /** The charges of the subscription's bundle in force at the date, one per rate card component. */
    private List<RateCardCharge> charges(Subscription subscription, Date date) {
        Tenant tenant = subscription.getTenant();
        Channel channel = tenant.getSourceChannel() == null ? channelService.getDefaultServiceProviderChannel()
                : tenant.getSourceChannel();
        Catalog catalog = channel == null ? null : channel.getCatalog();
        return productBundleService.findProductBundleCharge(catalog, subscription.getProductBundle(),
                tenant.getCurrency(), date);
    }

    /** The months of the bundle's charge period; 0 for a bundle charged once. */
    private static int frequencyInMonths(ProductBundle productBundle) {
        if (productBundle == null || productBundle.getRateCard() == null
                || productBundle.getRateCard().getChargeType() == null
                || productBundle.getRateCard().getChargeType().getFrequencyInMonths() == null) {
            return 0;
        }
        return productBundle.getRateCard().getChargeType().getFrequencyInMonths().intValue();
    }

    private BillingPeriodType billingPeriodType() {
        return BillingPeriodType.valueOfSetting(config
                .getIntValue(Names.com_citrix_cpbm_portal_billing_billingPeriod_type));
    }

    private String nextInvoiceHandle() {
        String sequence = config.getValue(Names.com_citrix_cpbm_portal_billing_invoiceHandle_sequence);
        try {
            return sequenceService.nextValue(sequence);
        } catch (NoSuchSequenceException e) {
            throw new IllegalStateException("There is no invoice handle sequence " + sequence, e);
        } catch (MaximumBoundException e) {
            throw new IllegalStateException("The invoice handle sequence " + sequence + " is used up", e);
        } catch (MinimumBoundException e) {
            throw new IllegalStateException("The invoice handle sequence " + sequence + " is used up", e);
        }
    }
}
