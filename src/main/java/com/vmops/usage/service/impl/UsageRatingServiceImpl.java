/*
 * Rates a tenant's unrated daily usage rows. The public rate walks the unrated rows and looks up
 * each row's product and its price. It then finds the row before it in the same series and works
 * out its free allowance. The static rate turns these into the row's free usage, daily spend and
 * billing period spend, and marks the row rated. Series are read once per call and kept in a map
 * that lives only for that call.
 */
package com.vmops.usage.service.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.annotation.Transactional;

import com.vmops.model.Entitlement;
import com.vmops.model.Product;
import com.vmops.model.ProductCharge;
import com.vmops.model.Subscription;
import com.vmops.model.Tenant;
import com.vmops.persistence.SubscriptionDAO;
import com.vmops.persistence.UserDAO;
import com.vmops.service.ProductBundleService;
import com.vmops.service.ProductService;
import com.vmops.usage.model.UserDailyUsage;
import com.vmops.usage.persistence.UserDailyUsageDAO;
import com.vmops.usage.service.UsageRatingService;

@Transactional
public class UsageRatingServiceImpl implements UsageRatingService {

    private static final Logger LOGGER = Logger.getLogger(UsageRatingServiceImpl.class);

    private static final BigDecimal UNLIMITED = BigDecimal.valueOf(Entitlement.UNLIMITED);

    @Autowired
    private UserDailyUsageDAO userDailyUsageDAO;

    @Autowired
    private SubscriptionDAO subscriptionDAO;

    @Autowired
    private UserDAO userDAO;

    @Autowired
    private ProductService productService;

    @Autowired
    private ProductBundleService productBundleService;

    @Override
    public void rate(Tenant tenant) {
        // Series already read in this run, keyed as in previous, so rows of one series share one
        // read.
        Map<String, List<UserDailyUsage>> seriesRead = new HashMap<String, List<UserDailyUsage>>();
        for (UserDailyUsage row : userDailyUsageDAO.findUnrated(tenant.getId())) {
            Product product = productService.locateProduct(String.valueOf(row.getProductId()), true);
            BigDecimal price = price(tenant, product, row.getUsageDate());
            if (price == null) {
                LOGGER.warn("Product " + row.getProductId() + " has no charge in the currency of tenant "
                        + tenant.getId() + "; its usage stays unrated");
                // A row without a price is left unrated, so a later run can rate it once a charge
                // exists.
                continue;
            }
            rate(row, previous(row, seriesRead), allowance(row, product), price);
        }
    }

    private static void rate(UserDailyUsage row, UserDailyUsage previous, BigDecimal allowance, BigDecimal price) {
        // With no earlier row in the series, the period starts from zero usage and zero spend.
        BigDecimal previousUsage = previous == null ? BigDecimal.ZERO : previous.getBillingPeriodUsage();
        BigDecimal previousSpend = previous == null ? BigDecimal.ZERO : previous.getBillingPeriodSpend();
        // A negative allowance means the entitlement has no limit: all usage is free and nothing
        // is charged.
        if (allowance.compareTo(BigDecimal.ZERO) < 0) {
            row.setFreeUsage(UNLIMITED);
            row.setDailySpend(BigDecimal.ZERO);
        } else {
            BigDecimal usage = row.getBillingPeriodUsage();
            // Free usage is the period usage capped at the allowance and never below zero: usage
            // 13 with allowance 10 gives 10.
            row.setFreeUsage(usage.min(allowance).max(BigDecimal.ZERO));
            BigDecimal charged = usage.subtract(allowance).max(BigDecimal.ZERO);
            BigDecimal chargedBefore = previousUsage.subtract(allowance).max(BigDecimal.ZERO);
            // Only the units charged since the previous row are billed today. With allowance 10,
            // previous usage 12, usage 13 and price 2, the charged units are 3 and the earlier
            // charged units 2, so the daily spend is 2.
            row.setDailySpend(charged.subtract(chargedBefore).multiply(price));
        }
        // Period spend carries the previous row's period spend as it stands when this row is
        // rated.
        row.setBillingPeriodSpend(previousSpend.add(row.getDailySpend()));
        row.setRated(1);
    }

    /** The units of the product the row's usage may use free; negative without limit. */
    private BigDecimal allowance(UserDailyUsage row, Product product) {
        Date date = row.getUsageDate();
        if (row.getSubscriptionId() != null) {
            Subscription subscription = subscriptionDAO.find(row.getSubscriptionId());
            Long units = subscription == null ? null : SubscriptionEntitlements.includedUnits(productBundleService,
                    subscription, row.getProductId(), date);
            // The user's effective entitlement is used when the row has no subscription, the
            // subscription isn't found, or it names no units for the product.
            if (units != null) {
                return BigDecimal.valueOf(units);
            }
        }
        return BigDecimal.valueOf(productBundleService.getEffectiveEntitlementByProduct(userDAO.find(row.getUserId()),
                product, date));
    }

    /** The product's price on the date in the tenant's channel and currency, or the reference one. */
    private BigDecimal price(Tenant tenant, Product product, Date date) {
        ProductCharge charge = productService.getProductChannelCharges(product, tenant.getSourceChannel(),
                tenant.getCurrency(), date);
        // With no charge in the tenant's channel, the charge without a channel is tried. This is
        // skipped when the first lookup already had no channel.
        if (charge == null && tenant.getSourceChannel() != null) {
            charge = productService.getProductChannelCharges(product, null, tenant.getCurrency(), date);
        }
        return charge == null ? null : charge.getPrice();
    }

    /** The row of the series before the given one, or null. */
    private UserDailyUsage previous(UserDailyUsage row, Map<String, List<UserDailyUsage>> seriesRead) {
        String key = row.getUserId() + "/" + row.getProductId() + "/" + row.getSubscriptionId() + "/"
                + row.getBillingPeriodSequence();
        List<UserDailyUsage> series = seriesRead.get(key);
        if (series == null) {
            series = new ArrayList<UserDailyUsage>(userDailyUsageDAO.findSeries(row.getTenantId(), row.getUserId(),
                    row.getProductId(), row.getSubscriptionId(), row.getBillingPeriodSequence()));
            seriesRead.put(key, series);
        }
        // The row is found with equals. If it is first in the list or not in it, there is no
        // previous row.
        int at = series.indexOf(row);
        return at > 0 ? series.get(at - 1) : null;
    }
}
