/*
 * Lists one month's usage per product. The query groups usage rows by product, and productUsage
 * maps each row to its id, name, unit, usage and revenue. The rounded revenues add up to the total
 * under the shared header. Here usage counts whether or not it belongs to a subscription.
 */
package com.vmops.reports;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.sql.DataSource;

import org.springframework.context.MessageSource;
import org.springframework.jdbc.core.RowMapper;

import com.vmops.model.Report;
import com.vmops.portal.config.Configuration;

/**
 * The usage of each product in one month and the revenue it brought, highest revenue first.
 */
public class MonthlyProductUsage extends MonthlyReport {

    /**
     * Sorted by the unrounded spend, then by name and id, so products with equal spend keep a
     * fixed order.
     */
    private static final String PRODUCT_USAGE = "SELECT p.id AS product_id, p.name AS product_name, p.uom,"
            + " SUM(COALESCE(u.daily_usage, 0)) AS usage_of_month, " + SPEND + " AS spend" + USAGE_ROWS
            + " JOIN products p ON p.id = u.product_id" + OF_MONTH
            + " GROUP BY p.id, p.name, p.uom ORDER BY spend DESC, p.name, p.id";

    public MonthlyProductUsage(Map<String, Object> parameters, DataSource dataSource, Configuration config,
            Locale locale, MessageSource messageSource) {
        super(parameters, dataSource, config, locale, messageSource);
    }

    /** The products with their usage, unit and revenue, and the month's total revenue. */
    @Override
    public Report getReport() {
        List<Map<String, Object>> products = jdbcTemplate.query(PRODUCT_USAGE, new RowMapper<Map<String, Object>>() {

            @Override
            public Map<String, Object> mapRow(ResultSet row, int rowNum) throws SQLException {
                return productUsage(row);
            }
        }, monthArguments());
        // Summing the rounded per-product revenues makes the total match the listed figures.
        BigDecimal total = BigDecimal.ZERO;
        for (Map<String, Object> product : products) {
            total = total.add((BigDecimal) product.get("revenue"));
        }
        Map<String, Object> data = header(total);
        data.put("products", products);
        return report("report.monthly.product.usage.title", data, columns("report.product", "report.usage",
                "report.unit", "report.revenue"));
    }
}
