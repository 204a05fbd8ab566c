/*
 * Fakes device fraud detection with fixed replies. Account creation always passes, login and
 * payment checks return null, detection reports itself enabled, and the last log is a new empty
 * audit. getServiceInstanceConfiguration builds a new configuration on every call, holding two
 * properties.
 */
package common;

import com.citrix.cpbm.platform.admin.service.utils.ServiceInstanceConfiguration;
import com.citrix.cpbm.platform.admin.service.utils.ServiceInstanceProperty;
import com.vmops.internal.service.DeviceFraudDetectionService;
import com.vmops.model.DeviceFraudDetectionAudit;

import java.util.HashMap;
import java.util.Map;

public class MockDeviceFraudDetectionService implements DeviceFraudDetectionService{

	/**
	 * Both arguments are ignored, so every session and identifier map yields PASS.
	 */
	@Override
	public com.vmops.internal.service.DeviceFraudDetectionService.ReviewStatus assessAccountCreationRisk(
			String sessionId, Map<String, String> accountIdentifiers) {
		return DeviceFraudDetectionService.ReviewStatus.PASS;
	}

	@Override
	public com.vmops.internal.service.DeviceFraudDetectionService.ReviewStatus assessLoginRisk(
			String sessionId, Map<String, String> accountIdentifiers) {
		return null;
	}

	@Override
	public com.vmops.internal.service.DeviceFraudDetectionService.ReviewStatus assessPaymentRisk(
			String sessionId, Map<String, String> accountIdentifiers) {
		return null;
	}

	/**
	 * A fresh audit per call, so changes made to one returned object are not seen by the next
	 * call.
	 */
	@Override
	public DeviceFraudDetectionAudit getLastLog(String sessionId,
			String accountName) {
		return new DeviceFraudDetectionAudit();
	}

	@Override
	public boolean isEnabled() {
		return true;
	}

	@Override
	public void setServiceInstanceConfiguration(
			ServiceInstanceConfiguration serviceInstanceConfiguration) {
		
	}

	@Override
	public boolean getStatus() {
		return false;
	}

	@Override
	public String getServiceUUID() {
		return null;
	}

	@Override
	public String getServiceInstanceUUID() {
		return null;
	}

	@Override
	public ServiceInstanceConfiguration getServiceInstanceConfiguration() {
		ServiceInstanceConfiguration sic = new ServiceInstanceConfiguration();
		HashMap<String,ServiceInstanceProperty> instanceProperties = new HashMap<String, ServiceInstanceProperty>();
		// One property object is stored under both keys, so changing its value through
		// profilinghost also changes orgid in the same configuration.
		ServiceInstanceProperty sip = new ServiceInstanceProperty();
		sip.setValue("test");
		instanceProperties.put("profilinghost", sip);
		instanceProperties.put("orgid", sip);
		sic.setInstanceProperties(instanceProperties);

		return sic;
	}

}
