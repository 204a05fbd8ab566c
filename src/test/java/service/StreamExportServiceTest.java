/*
 * Runs one record through the stream export: it looks up the stored configuration for
 * "DailyInvoiceStream", builds a validation model filled with sample field values and two
 * addresses, and hands model and configuration to process. The configuration is fetched once and
 * reused for every record the loop produces.
 */
package service;

import com.citrix.cpbm.billing.export.model.StreamConfigurationInstance;
import com.citrix.cpbm.billing.export.stream.service.StreamExportService;
import com.vmops.persistence.billing.InvoiceDAO;
import com.vmops.persistence.billing.SalesLedgerCreditRecordDAO;
import com.vmops.persistence.billing.SalesLedgerDebitRecordDAO;
import com.vmops.utils.DateUtils;

import common.ServiceTestsBase;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;

import validation.TestJSR303Address;
import validation.TestJSR303Model;

public class StreamExportServiceTest extends ServiceTestsBase {
	@Autowired
	private StreamExportService streamExportService;
	
	@Autowired
	private InvoiceDAO invoiceDAO;
	
	@Autowired
	private SalesLedgerCreditRecordDAO salesLedgerCreditRecordDAO;
	
	@Autowired
	private SalesLedgerDebitRecordDAO salesLedgerDebitRecordDAO;  
	
	@Test
	public void testData() {		
		
		StreamConfigurationInstance streamConfiguration = streamExportService.getStreamConfiguration("DailyInvoiceStream");
		// The bound of 1 makes exactly one pass, so the index suffix appended to the address and
		// the address names is always 0.
		for(int i=0;i<1;i++){
			TestJSR303Model model = new TestJSR303Model();
			model.setIpAddress("2001:db8:85a3:8d3:1319:8a2e:370:734"+i);
			model.setBlank("john Don");
			model.setCheckValue("Male");
			model.setUrl("http://www.contentquality.com/mynewtester/cynthia.exe?Url1=http://domain.tld/&rptmode=2kkkkkkkk0");
			model.setcCardValue("4111111111111111");
			model.setGivenDate(DateUtils.parseDate("yyyy-MM-dd", "2013-11-01"));
			TestJSR303Address address = new TestJSR303Address("first"+i);
			// The model's own address list is filled in place, so the model must create that list
			// itself for add to work.
			model.getAddressList().add(address);	
			address = new TestJSR303Address("sec"+i);
			model.getAddressList().add(address);
			
			// process takes the model object directly alongside the configuration, with no
			// conversion to a stream result beforehand.
			streamExportService.process(model, streamConfiguration);
			
		}
	       
	}
	
}
