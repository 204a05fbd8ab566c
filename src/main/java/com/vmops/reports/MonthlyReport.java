package com.vmops.reports;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.sql.DataSource;

import org.apache.commons.lang.StringEscapeUtils;
import org.springframework.context.MessageSource;
import org.springframework.jdbc.core.JdbcTemplate;

import com.vmops.model.Report;
import com.vmops.portal.config.Configuration;
import com.vmops.utils.JSONUtils;

/**
 * Base of the reports over one calendar month of the stored daily usage and spend. The parameters
 * "month" (1 to 12) and "year" choose the month; "defaultCurrency" is the currency symbol shown,
 * by default the message "currency.symbol." plus the default currency code. Amounts are spend in
 * the portal's default currency, so only the usage of tenants billed in it counts.
 */
public abstract class MonthlyReport {

    /** The stored daily usage rows, as u, with their tenant t and its currency c. */
    protected static final String USAGE_ROWS = " FROM user_daily_usages u"
            + " JOIN tenants t ON t.id = u.tenant_id"
            + " JOIN currency_values c ON c.id = t.currency_id";

    /**
     * The condition on {@link #USAGE_ROWS} that keeps the month's usage of tenants billed in the
     * default currency; the values come from {@link #monthArguments()}.
     */
    protected static final String OF_MONTH = " WHERE u.usage_date >= ? AND u.usage_date < ?"
            + " AND c.currency_code = ?";

    /** The spend of the usage rows; unrated rows count nothing. */
    protected static final String SPEND = "SUM(CASE WHEN u.rated = 1 THEN COALESCE(u.daily_spend, 0) ELSE 0 END)";

    /**
     * Every amount carries two decimals, cents.
     */
    private static final int AMOUNT_SCALE = 2;

    protected final JdbcTemplate jdbcTemplate;

    private final MessageSource messageSource;

    private final Locale locale;

    private final int month;

    private final int year;

    private final String currencyCode;

    private final String currencySymbol;

    protected MonthlyReport(Map<String, Object> parameters, DataSource dataSource, Configuration config,
            Locale locale, MessageSource messageSource) {
        this.jdbcTemplate = new JdbcTemplate(dataSource);
        this.messageSource = messageSource;
        this.locale = locale;
        this.month = intParameter(parameters, "month");
        this.year = intParameter(parameters, "year");
        // Checked here because the month is used as month - 1 for the calendar and the month
        // names. A month of 13 would otherwise roll the calendar into the next year.
        if (month < 1 || month > 12) {
            throw new IllegalArgumentException("No month " + month);
        }
        this.currencyCode = config.getValue(Configuration.Names.com_citrix_cpbm_portal_settings_default_currency);
        // Without the code no usage row could match the currency condition, and the symbol lookup
        // would have no key.
        if (currencyCode == null) {
            throw new IllegalStateException("The default currency is not set");
        }
        Object symbol = parameters.get("defaultCurrency");
        // The code itself is the fallback message, so a currency without a symbol message shows as
        // its code, e.g. "USD".
        this.currencySymbol = symbol != null ? symbol.toString() : messageSource.getMessage("currency.symbol."
                + currencyCode, null, currencyCode, locale);
    }

    public abstract Report getReport();

    /** The values of the placeholders of {@link #OF_MONTH}. */
    protected Object[] monthArguments() {
        // clear() drops the time of day and every other field, so start is midnight on the first
        // of the month, in the default time zone.
        Calendar start = Calendar.getInstance();
        start.clear();
        start.set(year, month - 1, 1);
        // A clone, so moving the end leaves start as it is.
        Calendar end = (Calendar) start.clone();
        // The end is exclusive: for month 12 it is the first of January of the next year, and the
        // query uses "<".
        end.add(Calendar.MONTH, 1);
        return new Object[] {new Timestamp(start.getTimeInMillis()), new Timestamp(end.getTimeInMillis()),
                currencyCode};
    }

    /**
     * The report of the given data (maps and lists), with the title of the message key (given the
     * month name and the year) and the caption and currency prefix added to the attributes.
     */
    protected Report report(String titleKey, Object data, Map<String, Object> attributes) {
        // getMonths() counts from 0, hence month - 1.
        String title = message(titleKey, new DateFormatSymbols(locale).getMonths()[month - 1],
                String.valueOf(year));
        Map<String, Object> all = new LinkedHashMap<String, Object>();
        all.put("caption", title);
        all.put("numberPrefix", currencySymbol);
        // Added after caption and numberPrefix, so a given attribute of the same name replaces
        // them.
        all.putAll(attributes);
        // The JSON is escaped by JavaScript string rules, so quotes and line breaks in names come
        // out escaped.
        return new Report(title, StringEscapeUtils.escapeJavaScript(JSONUtils.toJSONString(data)), all);
    }

    /** The month and year, the currency and the total that head every report's data. */
    protected Map<String, Object> header(BigDecimal total) {
        Map<String, Object> data = new LinkedHashMap<String, Object>();
        data.put("month", month);
        data.put("year", year);
        data.put("currencyCode", currencyCode);
        data.put("currencySymbol", currencySymbol);
        data.put("total", total);
        return data;
    }

    /** The attributes that name the report's columns by the given message keys. */
    protected Map<String, Object> columns(String... keys) {
        List<String> labels = new ArrayList<String>(keys.length);
        for (String key : keys) {
            labels.add(message(key));
        }
        Map<String, Object> attributes = new LinkedHashMap<String, Object>();
        attributes.put("columns", labels);
        return attributes;
    }

    /**
     * A product's usage and revenue of the columns product_id, product_name, uom, usage_of_month
     * and spend.
     */
    protected static Map<String, Object> productUsage(ResultSet row) throws SQLException {
        Map<String, Object> product = new LinkedHashMap<String, Object>();
        product.put("id", row.getLong("product_id"));
        product.put("name", row.getString("product_name"));
        product.put("uom", row.getString("uom"));
        product.put("usage", row.getBigDecimal("usage_of_month"));
        product.put("revenue", amount(row, "spend"));
        return product;
    }

    protected String message(String key, Object... arguments) {
        // The key is the default message, so a missing message shows the key instead of throwing.
        return messageSource.getMessage(key, arguments, key, locale);
    }

    /** The amount of the column rounded to cents; zero for null. */
    protected static BigDecimal amount(ResultSet row, String column) throws SQLException {
        BigDecimal value = row.getBigDecimal(column);
        // Rounds half up, so 12.345 gives 12.35. Zero also gets scale 2, so every amount has two
        // decimals.
        return value == null ? BigDecimal.ZERO.setScale(AMOUNT_SCALE) : value.setScale(AMOUNT_SCALE,
                RoundingMode.HALF_UP);
    }

    private static int intParameter(Map<String, Object> parameters, String name) {
        Object value = parameters.get(name);
        if (value == null) {
            throw new IllegalArgumentException("The report needs the parameter " + name);
        }
        try {
            // Reads the value's text, so an Integer, a Long or " 5 " with spaces all parse.
            return Integer.parseInt(value.toString().trim());
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("The parameter " + name + " is no number: " + value, e);
        }
    }
}
