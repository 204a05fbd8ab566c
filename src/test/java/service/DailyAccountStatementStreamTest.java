/*
 * Runs the daily account statement export stream end to end. It attaches custom fields to a stored
 * tenant and its owner, pins the current date through the mocked date-time service, then builds
 * the stream's data from its stored configuration and hands the result to the export service. The
 * stream must be initialized with the configuration before getData is called, and cleanup runs
 * before the already fetched result is processed.
 */
package service;

import com.citrix.cpbm.billing.export.model.StreamConfigurationInstance;
import com.citrix.cpbm.billing.export.stream.Stream;
import com.citrix.cpbm.billing.export.stream.result.DailyAccountStatementStreamResult;
import com.citrix.cpbm.billing.export.stream.service.StreamExportService;
import com.vmops.internal.service.CustomFieldService;
import com.vmops.model.CustomField;
import com.vmops.model.Tenant;
import com.vmops.service.TenantService;

import common.MockDateTimeServiceSetter;
import common.ServiceTestsBase;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Resource;

import junit.framework.Assert;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;

public class DailyAccountStatementStreamTest extends ServiceTestsBase {

    @Autowired
    private StreamExportService streamExportService;
    
    @Resource(name = "dailyAccountStatementStream")
    private Stream dailyAccountStatementStream;
    
    @Autowired
    private MockDateTimeServiceSetter mockDateTimeServiceSetter;
    
    @Autowired
    private TenantService tenantService;
    
    @Autowired
    private CustomFieldService customFieldService;
    
    @Test
    public void testgetData(){
        
        Tenant tenant = tenantService.get("f132a5e3-f1ae-478b-999f-ddaf68e2b7db");
        
        // Two tenant-level and two owner-level fields are written; the map is keyed by field name,
        // so distinct names keep both entries of each pair.
        CustomField customField = new CustomField("tenant.custom", "vatId", "XYZ-123", tenant);
        CustomField customField1 = new CustomField("tenant.custom", "taxId", "XYZ-456", tenant);
        Map<String, CustomField> customFieldMap = new HashMap<String, CustomField>();
        customFieldMap.put(customField.getName(), customField);
        customFieldMap.put(customField1.getName(), customField1);
        customFieldService.updateOrCreateCustomField(customFieldMap);
        
        customField = new CustomField("user.custom", "cf1", "ABC-123", tenant.getOwner());
        customField1 = new CustomField("user.custom", "cf2", "ABC-456", tenant.getOwner());
        customFieldMap = new HashMap<String, CustomField>();
        customFieldMap.put(customField.getName(), customField);
        customFieldMap.put(customField1.getName(), customField1);
        customFieldService.updateOrCreateCustomField(customFieldMap);
        
        Calendar calendar = Calendar.getInstance();
        // Only year, month and day are set; the time of day is taken from when the test runs.
        calendar.set(2013, Calendar.JANUARY, 1);
        // Pinning the current date makes the statements selected repeatable; the expected count of
        // two depends on it and on the seeded accounts.
        mockDateTimeServiceSetter.setCurrentDate(calendar.getTime());
        
        // The configuration is found by the stream's own name, so the bean and the stored
        // configuration must use the same name.
        StreamConfigurationInstance streamConfiguration = streamExportService.getStreamConfiguration(dailyAccountStatementStream.getStreamName());
        dailyAccountStatementStream.initialize(streamConfiguration);
        DailyAccountStatementStreamResult accountStatements = (DailyAccountStatementStreamResult) dailyAccountStatementStream.getData(streamConfiguration);
        Assert.assertEquals(2, accountStatements.getAccountStatement().size());
        dailyAccountStatementStream.cleanup();
        
        streamExportService.process(accountStatements, streamConfiguration);
        
    }
    
}
