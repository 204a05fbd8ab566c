/*
 * Runs the daily invoice export stream for a fixed day. The mocked date-time service supplies the
 * current date, the stream reads its stored configuration, is initialized, produces its invoice
 * result and is cleaned up, and the result is then passed to the export service for processing.
 */
package service;

import com.citrix.cpbm.billing.export.model.StreamConfigurationInstance;
import com.citrix.cpbm.billing.export.stream.Stream;
import com.citrix.cpbm.billing.export.stream.result.DailyInvoiceStreamResult;
import com.citrix.cpbm.billing.export.stream.service.StreamExportService;

import common.MockDateTimeServiceSetter;
import common.ServiceTestsBase;

import java.util.Calendar;

import javax.annotation.Resource;

import org.junit.Assert;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;

public class DailyInvoiceStreamTest extends ServiceTestsBase {

    @Autowired
    private StreamExportService streamExportService;
    
    @Resource(name = "dailyInvoiceStream")
    private Stream dailyInvoiceStream;
    
    @Autowired
    private MockDateTimeServiceSetter mockDateTimeServiceSetter;
    
    @Test
    public void testgetData(){
        
        Calendar calendar = Calendar.getInstance();
        // Only year, month and day are set; hour, minute and second keep the values from when the
        // test runs.
        calendar.set(2013, Calendar.JANUARY, 17);
        mockDateTimeServiceSetter.setCurrentDate(calendar.getTime());
        
        StreamConfigurationInstance streamConfiguration = streamExportService.getStreamConfiguration(dailyInvoiceStream.getStreamName());
        dailyInvoiceStream.initialize(streamConfiguration);
        DailyInvoiceStreamResult streamResult = (DailyInvoiceStreamResult) dailyInvoiceStream.getData(streamConfiguration);
        // Three invoices are expected for the fixed day.
        Assert.assertEquals(3, streamResult.getInvoice().size());
        dailyInvoiceStream.cleanup();
        
        // Processing happens after cleanup and uses the result already fetched.
        streamExportService.process(streamResult, streamConfiguration);
        
    }
    
}
