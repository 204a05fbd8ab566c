/*
 * Checks that the monthly product usage revenue report for February 2013 returns data parsing as a
 * JSON object once JavaScript-unescaped, plus a title and attributes. Shared daily-usage data is
 * loaded on the first test transaction only, guarded by a static flag, and the database is reset
 * once the class is done.
 */
package reports;

import com.vmops.model.Report;
import com.vmops.portal.config.Configuration;
import com.vmops.reports.MonthlyProductUsage;
import com.vmops.utils.JSONUtils;

import common.DailyUsageTestsBase;

import java.io.IOException;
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
 * Class to test the total revenue generated based on product usage report.
 */
public class MonthyProductUsageReportTest extends DailyUsageTestsBase {

		public MonthlyProductUsage monthlyProductUsage;

		@Resource(name = "messageSource")
		protected MessageSource messageSource;

		@Autowired
		private DataSource dataSource;

		@Autowired
		protected Configuration config;

		private static boolean isInitialized = false;

		@BeforeTransaction
	 	public final void setUpDB() throws Exception {
			// Runs before each test transaction, outside it, but the static flag limits the actual
			// load to the first call in this class.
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
			parametersCR.put("defaultCurrency",
					messageSource.getMessage("currency.symbol."+ config.getValue(Configuration.Names.com_citrix_cpbm_portal_settings_default_currency), null, null));
			monthlyProductUsage=new MonthlyProductUsage(parametersCR,dataSource, config, Locale.getDefault(),messageSource);
			Report report=monthlyProductUsage.getReport();
			Assert.assertNotNull(report.getData());
			try {
				// Unescaping must come first because the report data is JavaScript-escaped; an
				// IOException from parsing fails the test with its message.
				JSONUtils.fromJSONString(StringEscapeUtils.unescapeJavaScript(report.getData()),HashMap.class);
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
