/*
 * Supplies the current date from a MockDateTimeServiceSetter, so tests control what time the code
 * under test sees.
 */
package common;

import com.vmops.service.DateTimeService;

import java.util.Date;

public class MockDateTimeServiceImpl implements DateTimeService {
    private MockDateTimeServiceSetter mockDateTimeServiceSetter;

    public void setMockDateTimeServiceSetter(
	    MockDateTimeServiceSetter mockDateTimeServiceSetter) {
	this.mockDateTimeServiceSetter = mockDateTimeServiceSetter;
    }

    /**
     * The setter must be injected first, or this call throws NullPointerException.
     */
    @Override
    public Date getCurrentDate() {
	return mockDateTimeServiceSetter.getCurrentDate();
    }

}
