package com.vmops.usage.service.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.annotation.Transactional;

import com.citrix.cpbm.platform.model.ProductUsageData;
import com.citrix.cpbm.platform.model.UsageData;
import com.vmops.usage.model.UserDailyUsage;
import com.vmops.usage.persistence.UserDailyUsageDAO;
import com.vmops.usage.service.UsageWriter;
import com.vmops.utils.DateUtils;

/**
 * A new row starts from the figures to date of the series' row before it: its period usage adds
 * the day's usage, and its free usage and period spend stay as they were until rating. Usage
 * under an unlimited entitlement costs nothing and uses no allowance, so its row needs no rating.
 * Usage added to a day changes the period usage of the series' later rows, which then need
 * rating again.
 */
@Transactional
public class UsageWriterImpl implements UsageWriter {

    @Autowired
    private UserDailyUsageDAO userDailyUsageDAO;

    /** The rows of the series the run has read, by series, in usage date order. */
    private final Map<String, List<UserDailyUsage>> seriesRead = new HashMap<String, List<UserDailyUsage>>();

    /**
     * Clears the cache so that rows read by an earlier run are not reused.
     */
    @Override
    public void preProcess() {
        seriesRead.clear();
    }

    @Override
    public void write(Map<UsageData, List<ProductUsageData>> productUsage) {
        for (Map.Entry<UsageData, List<ProductUsageData>> entry : productUsage.entrySet()) {
            for (ProductUsageData usage : entry.getValue()) {
                add(entry.getKey(), usage);
            }
        }
    }

    @Override
    public void postProcess() {
        // The flush comes before the cache is cleared, so saved and changed rows reach the
        // database while the run still holds them.
        userDailyUsageDAO.flush();
        seriesRead.clear();
    }

    private void add(UsageData record, ProductUsageData usage) {
        // Usage counts on the day of the record's end date, taken at midnight in the default time
        // zone.
        Date day = DateUtils.truncate(record.getEndDate());
        List<UserDailyUsage> rows = series(record, usage);
        int at = 0;
        // Rows stay in usage date order. This finds the first row that is not before the day.
        while (at < rows.size() && rows.get(at).getUsageDate().getTime() < day.getTime()) {
            at++;
        }
        UserDailyUsage row = at < rows.size() && rows.get(at).getUsageDate().getTime() == day.getTime() ? rows
                .get(at) : null;
        BigDecimal amount = usage.getDailyUsage();
        if (row == null) {
            // The new row is inserted at its place, keeping the order, and is built on the row
            // before it.
            row = newRow(record, usage, day, at == 0 ? null : rows.get(at - 1));
            rows.add(at, row);
            userDailyUsageDAO.save(row);
        } else {
            row.setDailyUsage(row.getDailyUsage().add(amount));
            row.setBillingPeriodUsage(row.getBillingPeriodUsage().add(amount));
            // Usage under an unlimited entitlement leaves the row's rated flag as it was.
            if (!usage.hasUnlimitedEntitlement()) {
                row.setRated(0);
            }
        }
        // Later rows' period usage includes this amount. With rows at 5 and 8, adding 2 on a day
        // between them makes the later one 10.
        for (UserDailyUsage later : rows.subList(at + 1, rows.size())) {
            later.setBillingPeriodUsage(later.getBillingPeriodUsage().add(amount));
            later.setRated(0);
        }
    }

    private static UserDailyUsage newRow(UsageData record, ProductUsageData usage, Date day,
            UserDailyUsage previous) {
        UserDailyUsage row = new UserDailyUsage();
        row.setTenantId(record.getTenantId());
        row.setUserId(record.getUserId());
        row.setProductId(usage.getProductId());
        row.setSubscriptionId(usage.getSubscriptionId());
        row.setBillingPeriodSequence(usage.getBillingSeq());
        // When the usage has no billing period, the row's period dates stay unset.
        if (usage.getBillingPeriod() != null) {
            row.setBillingPeriodStartDate(usage.getBillingPeriod().getStartDate());
            row.setBillingPeriodEndDate(usage.getBillingPeriod().getEndDate());
        }
        row.setUsageDate(day);
        row.setDailyUsage(usage.getDailyUsage());
        row.setDailySpend(BigDecimal.ZERO);
        if (previous == null) {
            row.setBillingPeriodUsage(usage.getDailyUsage());
            row.setFreeUsage(BigDecimal.ZERO);
            row.setBillingPeriodSpend(BigDecimal.ZERO);
        } else {
            row.setBillingPeriodUsage(previous.getBillingPeriodUsage().add(usage.getDailyUsage()));
            row.setFreeUsage(previous.getFreeUsage());
            row.setBillingPeriodSpend(previous.getBillingPeriodSpend());
        }
        row.setRated(usage.hasUnlimitedEntitlement() ? 1 : 0);
        return row;
    }

    /** The rows of the series the usage belongs to, read once per run. */
    private List<UserDailyUsage> series(UsageData record, ProductUsageData usage) {
        // The key includes the tenant because one run may write usage of several tenants.
        String key = record.getTenantId() + "/" + record.getUserId() + "/" + usage.getProductId() + "/"
                + usage.getSubscriptionId() + "/" + usage.getBillingSeq();
        List<UserDailyUsage> rows = seriesRead.get(key);
        if (rows == null) {
            rows = new ArrayList<UserDailyUsage>(userDailyUsageDAO.findSeries(record.getTenantId(),
                    record.getUserId(), usage.getProductId(), usage.getSubscriptionId(), usage.getBillingSeq()));
            seriesRead.put(key, rows);
        }
        return rows;
    }
}
