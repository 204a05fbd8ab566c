/*
 * Checks that the customer ranking report built for February 2013 produces well-formed output in
 * two shapes: the plain report's data must parse as a JSON object and the chart-oriented report's
 * data as a JSON array, each with a non-null title and attributes. A static flag makes the shared
 * daily-usage data load once for the class before the first test transaction, and the database is
 * reset after the last test.
 */
package reports;

import com.vmops.model.Report;
import com.vmops.portal.config.Configuration;
import com.vmops.reports.CustomerRankReport;
import com.vmops.utils.JSONUtils;

import common.DailyUsageTestsBase;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import javax.annotation.Resource;
import javax.sql.DataSource;

import org.apache.commons.lang.StringEscapeUtils;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.test.context.transaction.BeforeTransaction;

/*
 *  Class to test the "Customer wise Revenue report" functionality.
 */
public class CustomerRankReportTest extends DailyUsageTestsBase {
	public CustomerRankReport customerRankReport;

	@Resource(name = "messageSource")
	protected MessageSource messageSource;

	@Autowired
	private DataSource dataSource;

	@Autowired
	protected Configuration config;

	/**
	 * Static so it outlives the separate instance JUnit creates for each test method; as an
	 * instance field it would be false again for every test and the data would reload each time.
	 */
	private static boolean isInitialized = false;

	/* Initializes the DB once for the whole class. */
	@BeforeTransaction
 	public final void setUpDB() throws Exception {
		if (!isInitialized) {
			DailyUsageTestsBase.initializeDB(null);
			isInitialized = true;
		}
	}

	@Test
	public void testGetReport() {
		HashMap<String,Object> parametersCR = new HashMap<String, Object> ();
		parametersCR.put("month", "2");
		parametersCR.put("year", "2013");
		// The message key is built from the configured default currency code, so a configured USD
		// looks up currency.symbol.USD; because no default message is given, a missing key throws
		// instead of returning null.
		parametersCR.put("defaultCurrency",
				messageSource.getMessage("currency.symbol."+ config.getValue(Configuration.Names.com_citrix_cpbm_portal_settings_default_currency), null, null));
		customerRankReport=new CustomerRankReport(parametersCR,dataSource, config, Locale.getDefault(),messageSource);
		Report report=customerRankReport.getReport();
		Assert.assertNotNull(report.getData());
		try {
			// The data arrives JavaScript-escaped, so it is unescaped before parsing; the parse
			// only proves the text is a JSON object, and its result is discarded.
			JSONUtils.fromJSONString(StringEscapeUtils.unescapeJavaScript(report.getData()),HashMap.class);
		} catch (IOException e) {
			Assert.fail("Exception occured"+e.getMessage());
		}
		Assert.assertNotNull(report.getAttributes());
		Assert.assertNotNull(report.getTitle());
	}

	@Test
	public void testGetFusionReport() {
		HashMap<String,Object> parametersCR = new HashMap<String, Object> ();
		parametersCR.put("month", "2");
		parametersCR.put("year", "2013");
		parametersCR.put("defaultCurrency",
				messageSource.getMessage("currency.symbol."+ config.getValue(Configuration.Names.com_citrix_cpbm_portal_settings_default_currency), null, null));
		customerRankReport=new CustomerRankReport(parametersCR,dataSource, config, Locale.getDefault(),messageSource);
		Report report=customerRankReport.getFusionReport();
		Assert.assertNotNull(report.getData());

		try {
			// The fusion variant must yield a JSON array rather than an object, hence ArrayList as
			// the target type.
			JSONUtils.fromJSONString(StringEscapeUtils.unescapeJavaScript(report.getData()),ArrayList.class);
		} catch (IOException e) {
			Assert.fail("Exception occured"+e.getMessage());
		}
		Assert.assertNotNull(report.getAttributes());
		Assert.assertNotNull(report.getTitle());
	}

	@AfterClass
	public static void tearDown() throws Exception {
		 DailyUsageTestsBase.resetDbBack();
	 }
}
