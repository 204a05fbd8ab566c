/*
 * Ranks one month's customers by the revenue of their rated usage. getReport and getFusionReport
 * each call rank(), which runs CUSTOMER_REVENUE with the month and currency values from
 * monthArguments() and numbers the ordered rows. getReport turns these into table rows under the
 * shared header and total, and getFusionReport turns them into chart points with axis names. Every
 * call queries the database again.
 */
package com.vmops.reports;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.sql.DataSource;

import org.springframework.context.MessageSource;
import org.springframework.jdbc.core.RowMapper;

import com.vmops.model.Report;
import com.vmops.portal.config.Configuration;

/**
 * The customers of one month ranked by revenue, the spend of their rated usage. Customers with
 * the same revenue share a rank, and the next rank counts them all.
 */
public class CustomerRankReport extends MonthlyReport {

    /**
     * One row per tenant, since t.id is in the grouping. rank() relies on the rows being sorted by
     * spend first, and account_id gives tied customers a fixed order.
     */
    private static final String CUSTOMER_REVENUE = "SELECT t.account_id, t.name, " + SPEND + " AS spend"
            + USAGE_ROWS + OF_MONTH
            + " GROUP BY t.id, t.account_id, t.name ORDER BY spend DESC, t.account_id";

    public CustomerRankReport(Map<String, Object> parameters, DataSource dataSource, Configuration config,
            Locale locale, MessageSource messageSource) {
        super(parameters, dataSource, config, locale, messageSource);
    }

    /** The ranked customers with their account, name and revenue, and the month's total. */
    @Override
    public Report getReport() {
        List<CustomerRevenue> customers = rank();
        List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
        BigDecimal total = BigDecimal.ZERO;
        for (CustomerRevenue customer : customers) {
            Map<String, Object> row = new LinkedHashMap<String, Object>();
            row.put("rank", customer.rank);
            row.put("accountId", customer.accountId);
            row.put("name", customer.name);
            row.put("revenue", customer.revenue);
            rows.add(row);
            // The total adds the rounded revenues, so it equals the sum of the figures shown.
            total = total.add(customer.revenue);
        }
        Map<String, Object> data = header(total);
        data.put("customers", rows);
        return report("report.customer.rank.title", data, columns("report.rank", "report.account",
                "report.customer", "report.revenue"));
    }

    /** The ranked revenue as chart data: one label (the customer) and value per customer. */
    public Report getFusionReport() {
        List<Map<String, Object>> points = new ArrayList<Map<String, Object>>();
        // Points follow rank order. The label is only the name, so two accounts with the same name
        // give two points with one label.
        for (CustomerRevenue customer : rank()) {
            Map<String, Object> point = new LinkedHashMap<String, Object>();
            point.put("label", customer.name);
            point.put("value", customer.revenue);
            points.add(point);
        }
        Map<String, Object> attributes = new LinkedHashMap<String, Object>();
        attributes.put("xAxisName", message("report.customer"));
        attributes.put("yAxisName", message("report.revenue"));
        return report("report.customer.rank.title", points, attributes);
    }

    private List<CustomerRevenue> rank() {
        List<CustomerRevenue> customers = jdbcTemplate.query(CUSTOMER_REVENUE, new RowMapper<CustomerRevenue>() {

            @Override
            public CustomerRevenue mapRow(ResultSet row, int rowNum) throws SQLException {
                // amount rounds half up to two places, so revenues that differ below a cent, such
                // as 10.004 and 10.001, both become 10.00 and share a rank.
                return new CustomerRevenue(row.getString("account_id"), row.getString("name"), amount(row, "spend"));
            }
        }, monthArguments());
        // Competition ranking over the descending list: a customer whose revenue equals the one
        // above takes that rank, otherwise its position plus one. Revenues 50, 30, 30 and 10 give
        // ranks 1, 2, 2 and 4.
        for (int i = 0; i < customers.size(); i++) {
            CustomerRevenue customer = customers.get(i);
            CustomerRevenue above = i == 0 ? null : customers.get(i - 1);
            customer.rank = above != null && above.revenue.compareTo(customer.revenue) == 0 ? above.rank : i + 1;
        }
        return customers;
    }

    private static final class CustomerRevenue {

        private final String accountId;

        private final String name;

        private final BigDecimal revenue;

        /**
         * Set by rank() after the row is mapped, and zero until then.
         */
        private int rank;

        private CustomerRevenue(String accountId, String name, BigDecimal revenue) {
            this.accountId = accountId;
            this.name = name;
            this.revenue = revenue;
        }
    }
}
