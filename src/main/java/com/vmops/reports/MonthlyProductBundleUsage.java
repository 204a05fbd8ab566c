/*
 * Sums a month's usage per product bundle. One query yields a row per bundle, subscription and
 * product. getReport streams these rows through a RowCallbackHandler into BundleUsage objects kept
 * by bundle id, and each of these counts its distinct subscriptions, merges rows of the same
 * product and adds up revenue. toRow then shapes each bundle for the report, and the bundle
 * revenues make the total under the shared header.
 */
package com.vmops.reports;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.sql.DataSource;

import org.springframework.context.MessageSource;
import org.springframework.jdbc.core.RowCallbackHandler;

import com.vmops.model.Report;
import com.vmops.portal.config.Configuration;

/**
 * The usage under each product bundle's subscriptions in one month: per bundle the subscriptions
 * that had usage and the revenue of that usage beyond the allowances, and per product of the
 * bundle the usage and revenue. Usage without a subscription does not count.
 */
public class MonthlyProductBundleUsage extends MonthlyReport {

    /**
     * The inner join on subscriptions drops usage rows that have none. Since subscription_id is
     * not in the ORDER BY, the rows of one product under different subscriptions arrive together,
     * in product order within each bundle.
     */
    private static final String BUNDLE_USAGE = "SELECT b.id AS bundle_id, b.name AS bundle_name, u.subscription_id,"
            + " p.id AS product_id, p.name AS product_name, p.uom,"
            + " SUM(COALESCE(u.daily_usage, 0)) AS usage_of_month, " + SPEND + " AS spend" + USAGE_ROWS
            + " JOIN subscriptions s ON s.id = u.subscription_id"
            + " JOIN product_bundles b ON b.id = s.product_bundle_id"
            + " JOIN products p ON p.id = u.product_id" + OF_MONTH
            + " GROUP BY b.id, b.name, u.subscription_id, p.id, p.name, p.uom ORDER BY b.name, b.id, p.name, p.id";

    public MonthlyProductBundleUsage(Map<String, Object> parameters, DataSource dataSource, Configuration config,
            Locale locale, MessageSource messageSource) {
        super(parameters, dataSource, config, locale, messageSource);
    }

    /** The bundles with their subscription count, revenue and products, and the month's total. */
    @Override
    public Report getReport() {
        // Insertion order keeps the bundles in the query's order, by name and then id.
        final Map<Long, BundleUsage> bundles = new LinkedHashMap<Long, BundleUsage>();
        jdbcTemplate.query(BUNDLE_USAGE, new RowCallbackHandler() {

            @Override
            public void processRow(ResultSet row) throws SQLException {
                long bundleId = row.getLong("bundle_id");
                BundleUsage bundle = bundles.get(bundleId);
                if (bundle == null) {
                    bundle = new BundleUsage(bundleId, row.getString("bundle_name"));
                    bundles.put(bundleId, bundle);
                }
                bundle.add(row);
            }
        }, monthArguments());
        List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
        BigDecimal total = BigDecimal.ZERO;
        // Each bundle revenue sums per-row amounts already rounded to cents, so it can exceed the
        // rounding of the whole: two subscriptions spending 0.005 each add 0.01 + 0.01 = 0.02.
        for (BundleUsage bundle : bundles.values()) {
            rows.add(bundle.toRow());
            total = total.add(bundle.revenue);
        }
        Map<String, Object> data = header(total);
        data.put("bundles", rows);
        return report("report.monthly.bundle.usage.title", data, columns("report.bundle", "report.subscriptions",
                "report.product", "report.usage", "report.unit", "report.revenue"));
    }

    /** One bundle's usage, summed over its subscriptions. */
    private static final class BundleUsage {

        private final long id;

        private final String name;

        /**
         * A set, so a subscription with usage of several products counts once: two rows for
         * subscription 7 still give a count of one.
         */
        private final Set<Long> subscriptions = new HashSet<Long>();

        /**
         * Keyed by product id. The map from the first row for a product is stored, and later rows
         * for that product add into it.
         */
        private final Map<Long, Map<String, Object>> products = new LinkedHashMap<Long, Map<String, Object>>();

        private BigDecimal revenue = BigDecimal.ZERO;

        private BundleUsage(long id, String name) {
            this.id = id;
            this.name = name;
        }

        /** Adds a row of one subscription's usage of one product. */
        private void add(ResultSet row) throws SQLException {
            subscriptions.add(row.getLong("subscription_id"));
            Map<String, Object> usage = productUsage(row);
            Long productId = (Long) usage.get("id");
            BigDecimal spend = (BigDecimal) usage.get("revenue");
            Map<String, Object> product = products.get(productId);
            if (product == null) {
                products.put(productId, usage);
            } else {
                // Merges usage across subscriptions: 3 units for 1.50 under one subscription and 2
                // units for 1.00 under another leave the product at 5 units and 2.50. The summed
                // usage is not null, because the query coalesces each value before summing.
                product.put("usage", ((BigDecimal) product.get("usage")).add((BigDecimal) usage.get("usage")));
                product.put("revenue", ((BigDecimal) product.get("revenue")).add(spend));
            }
            revenue = revenue.add(spend);
        }

        private Map<String, Object> toRow() {
            Map<String, Object> row = new LinkedHashMap<String, Object>();
            row.put("id", id);
            row.put("name", name);
            row.put("subscriptions", subscriptions.size());
            row.put("revenue", revenue);
            // Copied into a list, so the products are handed on in first-seen order.
            row.put("products", new ArrayList<Map<String, Object>>(products.values()));
            return row;
        }
    }
}
