/*
 * Holds a settable date for tests, starting at the moment the setter is built; the getter returns
 * the stored reference itself.
 */
package common;

import java.util.Date;

public class MockDateTimeServiceSetter {

    private Date date;

    public MockDateTimeServiceSetter() {
	date = new Date();
    }

    public void setCurrentDate(Date date) {
	this.date = date;
    }

    public Date getCurrentDate() {
	return date;
    }
}
