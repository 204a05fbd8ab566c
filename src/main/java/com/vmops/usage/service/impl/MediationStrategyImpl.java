package com.vmops.usage.service.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.annotation.Transactional;

import com.citrix.cpbm.platform.model.ProductUsageData;
import com.citrix.cpbm.platform.model.UsageData;
import com.vmops.internal.service.SubscriptionService;
import com.vmops.model.ChannelRevision;
import com.vmops.model.Entitlement;
import com.vmops.model.MediationRule;
import com.vmops.model.ProductRevision;
import com.vmops.model.Subscription;
import com.vmops.service.ChannelService;
import com.vmops.service.DateTimeService;
import com.vmops.service.ProductBundleService;
import com.vmops.usage.model.BillingPeriodDates;
import com.vmops.usage.service.MediationStrategy;
import com.vmops.utils.DateUtils;

/**
 * Mediation by the rules in force in the reference price book on the day a record's period ends.
 * A rule takes a record of its service instance and usage type when its discriminator conditions
 * accept the record's attributes; it makes the raw number times its conversion factor into usage
 * of its product, negative for an EXCLUDE rule. Usage of a resource comes under the subscription
 * that holds the resource, which may entitle to the product without limit. Usage is charged in
 * the billing period in which it is mediated: the calendar month of the current date.
 */
@Transactional(readOnly = true)
public class MediationStrategyImpl implements MediationStrategy {

    @Autowired
    private ChannelService channelService;

    @Autowired
    private DateTimeService dateTimeService;

    @Autowired
    private SubscriptionService subscriptionService;

    @Autowired
    private ProductBundleService productBundleService;

    @Override
    public Map<UsageData, List<ProductUsageData>> mediate(List<UsageData> usageData) {
        // Worked out once per call, so every record of a call lands in the same period even if the
        // call runs past the month's end.
        BillingPeriodDates billingPeriod = currentBillingPeriod();
        Long billingSeq = sequenceOf(billingPeriod);
        // Per-call cache, so the price book is looked up once per distinct end day.
        Map<Date, List<ProductRevision>> productsByDay = new HashMap<Date, List<ProductRevision>>();
        Map<UsageData, List<ProductUsageData>> mediated = new LinkedHashMap<UsageData, List<ProductUsageData>>();
        for (UsageData record : usageData) {
            // A record with no resource handle gets no subscription, and its usage carries neither
            // subscription id nor entitlement flag.
            Subscription subscription = record.getResourceHandle() == null ? null : subscriptionService
                    .locateSubscriptionByResourceHandle(record.getResourceHandle(), record.getServiceInstanceUuid(),
                            record.getResourceType());
            List<ProductUsageData> productUsage = new ArrayList<ProductUsageData>();
            // Rules come from the record's end day, not from the current date that picks the
            // billing period.
            for (MediationRule rule : rulesTaking(record, productsOn(record.getEndDate(), productsByDay))) {
                ProductUsageData usage = new ProductUsageData(rule.getProduct().getId(), amount(record, rule));
                usage.setBillingSeq(billingSeq);
                usage.setBillingPeriod(billingPeriod);
                if (subscription != null) {
                    usage.setSubscriptionId(subscription.getId());
                    Long units = SubscriptionEntitlements.includedUnits(productBundleService, subscription,
                            usage.getProductId(), record.getEndDate());
                    // Only an unlimited entitlement sets the flag; a limited or missing one sets
                    // it false.
                    usage.setHasUnlimitedEntitlement(units != null && units == Entitlement.UNLIMITED);
                }
                productUsage.add(usage);
            }
            // Records equal under UsageData's equals share one entry, and the later one's usage
            // replaces the earlier.
            mediated.put(record, productUsage);
        }
        return mediated;
    }

    /** The products of the reference price book in force on the date's day, with their rules. */
    private List<ProductRevision> productsOn(Date date, Map<Date, List<ProductRevision>> productsByDay) {
        // Keyed by the truncated day, so records of the same day share one lookup.
        Date day = DateUtils.truncate(date);
        List<ProductRevision> products = productsByDay.get(day);
        if (products == null) {
            // A day with no revision caches an empty list, so its records get no product usage and
            // the lookup is not repeated.
            ChannelRevision revision = channelService.getChannelRevision(null, date, true);
            products = revision == null ? new ArrayList<ProductRevision>() : revision.getProductRevisions();
            productsByDay.put(day, products);
        }
        return products;
    }

    private static List<MediationRule> rulesTaking(UsageData record, List<ProductRevision> products) {
        List<MediationRule> rules = new ArrayList<MediationRule>();
        for (ProductRevision product : products) {
            for (MediationRule rule : product.getMediationRules()) {
                // A rule without a service instance never takes a record.
                if (rule.getServiceInstance() != null
                        && rule.getServiceInstance().getUuid().equals(record.getServiceInstanceUuid())
                        && rule.getServiceUsageType().getUsageTypeName().equals(record.getType())
                        && rule.acceptsDiscriminatorValues(record.getAttributes())) {
                    rules.add(rule);
                }
            }
        }
        return rules;
    }

    /** The product usage the rule makes of the record, with no more decimals than it needs. */
    private static BigDecimal amount(UsageData record, MediationRule rule) {
        BigDecimal amount = BigDecimal.valueOf(record.getRawNumber()).multiply(rule.getConversionFactor());
        if (rule.getOperator() == MediationRule.Operator.EXCLUDE) {
            amount = amount.negate();
        }
        // Example: 3.0 becomes 3; 1500 strips to 1.5E+3 with scale -2, and setScale(0) gives back
        // 1500 so no exponent is stored.
        amount = amount.stripTrailingZeros();
        return amount.scale() < 0 ? amount.setScale(0) : amount;
    }

    /** The calendar month of the current date. */
    private BillingPeriodDates currentBillingPeriod() {
        // Uses the default time zone. Example: 15 June gives 1 June 00:00:00.000 to 30 June
        // 23:59:59.999.
        Calendar start = Calendar.getInstance();
        start.setTime(DateUtils.truncate(dateTimeService.getCurrentDate()));
        start.set(Calendar.DAY_OF_MONTH, 1);
        Calendar end = (Calendar) start.clone();
        end.add(Calendar.MONTH, 1);
        end.add(Calendar.MILLISECOND, -1);
        return new BillingPeriodDates(start.getTime(), end.getTime());
    }

    /** The number of the billing period: its year times 100 plus its month (201306 for June 2013). */
    private static Long sequenceOf(BillingPeriodDates billingPeriod) {
        Calendar start = Calendar.getInstance();
        start.setTime(billingPeriod.getStartDate());
        // Calendar.MONTH counts from 0, hence the + 1.
        return Long.valueOf(start.get(Calendar.YEAR) * 100L + start.get(Calendar.MONTH) + 1);
    }
}
