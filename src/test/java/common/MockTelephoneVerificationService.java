/*
 * Fakes phone verification and phone type checks. requestCall and requestSMS accept a request only
 * when the country code is all digits and known to CountryService by ISD code, and the phone
 * number and PIN are non-empty digit strings. Each accepted request gets a random reference id
 * stored in an instance map. getRequestStatus then answers 100 for a stored id and 106 for any
 * other.
 */
package common;

import com.citrix.cpbm.platform.admin.service.utils.ServiceInstanceConfiguration;
import com.vmops.internal.service.TelephoneTypeVerificationService;
import com.vmops.internal.service.TelephoneVerificationService;
import com.vmops.model.Country;
import com.vmops.service.CountryService;
import com.vmops.service.exceptions.TelephoneVerificationServiceException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

import org.springframework.beans.factory.annotation.Autowired;

public class MockTelephoneVerificationService implements TelephoneVerificationService, TelephoneTypeVerificationService {

	public static boolean ENABLE_FLAG = false;
	@Autowired
	private CountryService countryService;
	public static void setENABLE_FLAG(boolean eNABLE_FLAG) {
		ENABLE_FLAG = eNABLE_FLAG;
	}
	@Override
	
	public boolean isEnabled() {
		
		return true;
	}
	
	/**
	 * Holds only ids issued by this instance. Entries are never removed, and a new instance knows
	 * no earlier ids.
	 */
	private Map<String,String> referenceMap = new HashMap<String, String>();
	@Override
	public String getRequestStatus(String requestRefId, String PIN)
			throws TelephoneVerificationServiceException {
		// The PIN is not checked; only whether requestRefId was issued decides the reply.
		if (referenceMap.get(requestRefId) != null)
			return "100";
		else
			return "106";
	}

	@Override
	public String requestCall(String countryCode, String phoneNumber, String pin)
			throws TelephoneVerificationServiceException {
		boolean result = true;
		// The && chain stops at the first failed check, so an invalid country code skips the
		// number checks. Example: country 1, phone 12345 and PIN 12a4 fail on the PIN and throw.
		result = result && isCountryCodeValid(countryCode);
		result = result && isValidumber(phoneNumber);
		result = result && isValidumber(pin);
		if (result) {
			String refId = UUID.randomUUID().toString();
			referenceMap.put(refId, "100");
			return refId;
		}
		throw new TelephoneVerificationServiceException("Invalid call request");
	}

	@Override
	public String requestSMS(String countryCode, String phoneNumber, String pin)
			throws TelephoneVerificationServiceException {		
		boolean result = true;
		result = result && isCountryCodeValid(countryCode);
		result = result && isValidumber(phoneNumber);
		result = result && isValidumber(pin);
		if (result) {
			String refId = UUID.randomUUID().toString();
			referenceMap.put(refId, "100");
			return refId;
		}
		throw new TelephoneVerificationServiceException("Invalid SMS request");
	}

	/**
	 * Digits are checked before the lookup, so a code such as +1 is rejected without calling
	 * CountryService. A null or empty lookup result also fails.
	 */
	private boolean isCountryCodeValid(String countryCode) {
		if(!isValidumber(countryCode)) {
			return false;
		}
		List <Country> countries = countryService.locateCountryByIsdCode(countryCode);
		if(countries != null && !countries.isEmpty()) {
			return true;
		}
		return false;
	}

	private boolean isValidumber(String number) {
		// The empty check is needed because the pattern's star also accepts an empty string.
		if (number == null || "".equals(number))
			return false;
		else {
			
			String s1 = "^[0-9]*$";
			return Pattern.matches(s1,number);
		}
	}
	public static void main (String args [])
	{
		String s1 = "^[0-9]*$";
		System.out.println(Pattern.matches(s1,""));
	}
	@Override
	public List<String> getAllowedTypes() {
		return new ArrayList<String>();
	}

	@Override
	public Map<String, String> verifyPhoneType(String countryCode, String phoneNumber, Locale locale)
			throws TelephoneVerificationServiceException {
		Map<String, String> resultMap = new HashMap<String, String>();
		// getAllowedTypes returns a new empty list, so this branch is skipped and every call
		// returns result true with message Phone type allowed.
		if (getAllowedTypes().size() != 0 && !getAllowedTypes().contains("-1")) {
			if (getAllowedTypes().contains("301")) {
				resultMap.put("result", "true");
				resultMap.put("message", "Phone type allowed");
			}			
			else {
				resultMap.put("result", "true");
				resultMap.put("message", "Phone type NOT allowed");
			}
			return resultMap;
		}
		
		resultMap.put("result", "true");
		resultMap.put("message", "Phone type allowed");		
		return resultMap;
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
		return null;
	}



}
