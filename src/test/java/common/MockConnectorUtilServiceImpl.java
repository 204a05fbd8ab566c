/*
 * Builds, for tests, two lookup tables of mock instances from the service instances stored in the
 * database: cloud instances keyed by UUID and OSS instances keyed by service category.
 * initializeBaseData must run before the getters are useful. It empties both tables and refills
 * them, and the getters hand out those same live maps, so their contents change on every call. OSS
 * categories that name one of the injected fake services get a wrapper around that service. Any
 * other category falls back to a shared default mock with its own EasyMock connector.
 */
package common;

import com.vmops.internal.service.CreditCardFraudControlService;
import com.vmops.internal.service.DeviceFraudDetectionService;
import com.vmops.internal.service.IPtoCountryService;
import com.vmops.internal.service.PaymentGatewayService;
import com.vmops.internal.service.TelephoneVerificationService;
import com.vmops.internal.service.TicketService;
import com.vmops.model.ServiceInstance;
import com.vmops.persistence.ServiceInstanceDao;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.annotation.Transactional;

public class MockConnectorUtilServiceImpl implements MockConnectorUtilService {

    /**
     * Keyed by ServiceInstance UUID, and every value is the same MockCloudInstance object.
     * ConcurrentHashMap rejects null keys, so an instance with a null UUID makes put throw.
     */
    private Map<String, MockCloudInstance> cloudTypeServiceInstanceMap = new ConcurrentHashMap<String, MockCloudInstance>();

    /**
     * Keyed by the category string exactly as stored, although matching below ignores case. A
     * later instance of the same category replaces the earlier entry.
     */
    private Map<String, MockOSSInstance> ossTypeServiceInstanceMap = new ConcurrentHashMap<String, MockOSSInstance>();

    @Autowired
    private ServiceInstanceDao serviceInstanceDAO;

    @Autowired
    private PaymentGatewayService paymentGatewayService;
    
    @Autowired
    private TicketService ticketService;
    
    @Autowired
    private DeviceFraudDetectionService deviceFraudDetectionService;
    
    @Autowired
    private TelephoneVerificationService telephoneVerificationService;
    
    @Autowired
    private CreditCardFraudControlService creditCardFraudControlService;

    @Autowired
    private IPtoCountryService iPtoCountryService;
    @Override
    @Transactional
    public void initializeBaseData() {
        // Clearing first means a repeated call drops entries for rows that are gone instead of
        // keeping them.
        cloudTypeServiceInstanceMap.clear();
        ossTypeServiceInstanceMap.clear();
        List<ServiceInstance> serviceInstanceList = serviceInstanceDAO.getServiceInstanceByType("CLOUD");
        // A null or empty result leaves the cloud table empty without calling the helper.
        if (CollectionUtils.isNotEmpty(serviceInstanceList)) {
            addCloudServiceInstances(serviceInstanceList);
        }

        serviceInstanceList = serviceInstanceDAO.getServiceInstanceByType("OSS");
        if (CollectionUtils.isNotEmpty(serviceInstanceList)) {
            addOssServiceInstances(serviceInstanceList);
        }
    }

    @Override
    public Map<String, MockCloudInstance> getCloudTypeServiceInstanceMap() {
        return cloudTypeServiceInstanceMap;
    }

    @Override
    public Map<String, MockOSSInstance> getOssTypeServiceInstanceMap() {
        return ossTypeServiceInstanceMap;
    }

    /**
     * Maps each OSS instance's category to a MockOSSInstance. Known categories wrap the matching
     * injected service as the connector, with null account and user handlers.
     */
    private void addOssServiceInstances(List<ServiceInstance> serviceInstanceList) {
        // Created once per call and shared by every unmatched category, so categories A and B both
        // map to this one object and its mocks.
        MockOSSInstance oim = new MockOSSInstance();
        for (ServiceInstance serviceInstance : serviceInstanceList) {
            // The category is read on every branch, so a null category throws NullPointerException
            // here.
            if (serviceInstance.getService().getCategory().equalsIgnoreCase("PAYMENT_GATEWAY")) {
                MockOSSInstance paymentGatewayMock = new MockOSSInstance(paymentGatewayService, null, null);
                ossTypeServiceInstanceMap.put(serviceInstance.getService().getCategory(), paymentGatewayMock);
            } else if (serviceInstance.getService().getCategory().equalsIgnoreCase(
                    "TICKET")) {
                MockOSSInstance ticketingMock = new MockOSSInstance(ticketService, null, null);
                ossTypeServiceInstanceMap.put(serviceInstance.getService().getCategory(), ticketingMock);
            }
            else if (serviceInstance.getService().getCategory().equalsIgnoreCase(
                    "DEVICE_FRAUD_CONTROL")) {
                MockOSSInstance deviceFraudDetectionMock = new MockOSSInstance(deviceFraudDetectionService, null, null);
                ossTypeServiceInstanceMap.put(serviceInstance.getService().getCategory(), deviceFraudDetectionMock);
            }
            else if (serviceInstance.getService().getCategory().equalsIgnoreCase(
                    "PHONE_VERIFICATION")) {
                MockOSSInstance telephoneVerificationMock = new MockOSSInstance(telephoneVerificationService, null, null);
                ossTypeServiceInstanceMap.put(serviceInstance.getService().getCategory(), telephoneVerificationMock);
            }
            else if (serviceInstance.getService().getCategory().equalsIgnoreCase(
                    "CREDITCARD_FRAUD_CONTROL")){
                MockOSSInstance creditCardFraudControlMock = new MockOSSInstance(creditCardFraudControlService, null, null);
                ossTypeServiceInstanceMap.put(serviceInstance.getService().getCategory(), creditCardFraudControlMock);
            }
            else if (serviceInstance.getService().getCategory().equalsIgnoreCase(
                    "IP_TO_COUNTRY")){
                MockOSSInstance ipToCountrylMock = new MockOSSInstance(iPtoCountryService, null, null);
                ossTypeServiceInstanceMap.put(serviceInstance.getService().getCategory(), ipToCountrylMock);
            } else {
                ossTypeServiceInstanceMap.put(serviceInstance.getService().getCategory(), oim);
            }
        }
    }

    /**
     * Two rows with UUIDs u1 and u2 produce two keys pointing at the same MockCloudInstance.
     */
    private void addCloudServiceInstances(List<ServiceInstance> serviceInstanceList) {
        MockCloudInstance cim = new MockCloudInstance();
        for (ServiceInstance serviceInstance : serviceInstanceList) {
            cloudTypeServiceInstanceMap.put(serviceInstance.getUuid(), cim);
        }
    }

}
