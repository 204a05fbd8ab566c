/*
 * Bean that the validator checks, with one custom constraint on each annotated field; the test
 * class counts the violations. The accessors only store and return values, so every check happens
 * when a validator reads the fields. It is also marked as a JAXB root element and implements
 * StreamResult.
 */
package validation;

import com.citrix.cpbm.billing.export.model.StreamResult;
import com.citrix.cpbm.validator.constraint.CreditCard;
import com.citrix.cpbm.validator.constraint.DateRange;
import com.citrix.cpbm.validator.constraint.IPAddress;
import com.citrix.cpbm.validator.constraint.List;
import com.citrix.cpbm.validator.constraint.NotBlank;
import com.citrix.cpbm.validator.constraint.Url;

import java.util.ArrayList;
import java.util.Date;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "TestJSR303Model")
public class TestJSR303Model implements StreamResult {

    @IPAddress
    private String ipAddress;

    /**
     * Both bounds and their format are given as strings in the annotation; test dates such as
     * 2013-11-01 fall inside and 2014-11-01 falls outside.
     */
    @DateRange(startDate = "2013-10-01", endDate = "2013-12-01", format = "yyyy-MM-dd")
    private Date givenDate;

    @NotBlank
    private String blank;

    /**
     * Only "Male" and "Female" are listed, and the test expects "Males" to be rejected, so near
     * matches do not count.
     */
    @List(value = { "Male", "Female" })
    private String checkValue;

    @Url
    private String url;

    @CreditCard
    private String cCardValue;

    /**
     * Has no constraint and no cascade marker, so it adds nothing to the violation counts; it
     * starts as an empty list rather than null.
     */
    private java.util.List<TestJSR303Address> addressList = new ArrayList<TestJSR303Address>();

    public String getcCardValue() {
        return cCardValue;
    }

    public void setcCardValue(String cCardValue) {
        this.cCardValue = cCardValue;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getBlank() {
        return blank;
    }

    public String getCheckValue() {
        return checkValue;
    }

    public void setCheckValue(String checkValue) {
        this.checkValue = checkValue;
    }

    public void setBlank(String blank) {
        this.blank = blank;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public Date getGivenDate() {
        return givenDate;
    }

    public void setGivenDate(Date givenDate) {
        this.givenDate = givenDate;
    }

    public java.util.List<TestJSR303Address> getAddressList() {
        return addressList;
    }

    public void setAddressList(java.util.List<TestJSR303Address> addressList) {
        this.addressList = addressList;
    }

}
