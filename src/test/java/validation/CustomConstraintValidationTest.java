/*
 * Exercises the custom constraint annotations on TestJSR303Model through the standard Bean
 * Validation API. Each test fills a fresh model, calls validate and asserts how many violations
 * come back. The positive, negative and empty-value tests set all six annotated fields at once.
 * The IP and date tests start from a fully valid model and change one field, so any violation
 * counted there comes from that field alone. The last test checks a name regular expression
 * directly with String.matches and uses no validator.
 */
package validation;

import com.vmops.utils.DateUtils;

import java.util.Set;

import javax.validation.ConstraintViolation;
import javax.validation.Validation;
import javax.validation.Validator;
import javax.validation.ValidatorFactory;

import junit.framework.Assert;

import org.junit.BeforeClass;
import org.junit.Test;

public class CustomConstraintValidationTest {

    /**
     * Built once for the class and shared by every test; each validate call stands alone, so the
     * tests do not depend on the order they run in.
     */
    private static Validator validator;

    /**
     * Runs before any test, so validator is set before the first validate call.
     */
    @BeforeClass
    public static void initValidator() {
        ValidatorFactory validatorFactory = Validation.buildDefaultValidatorFactory();
        validator = validatorFactory.getValidator();
    }

    @Test
    public void testCreatedValidationsPositiveTest() throws Exception {

        TestJSR303Model model = new TestJSR303Model();
        model.setIpAddress("2001:db8:85a3:8d3:1319:8a2e:370:7348");
        model.setBlank("  john  ");
        model.setCheckValue("Male");
        model.setUrl("http://www.contentquality.com/mynewtester/cynthia.exe?Url1=http://domain.tld/&rptmode=2kkkkkkkk0");
        model.setcCardValue("4111111111111111");
        model.setGivenDate(DateUtils.parseDate("yyyy-MM-dd", "2013-11-01"));

        // This all-valid model is the baseline that the single-field tests below also start from.
        Set<ConstraintViolation<TestJSR303Model>> constaintValidation = validator.validate(model);
        Assert.assertEquals(0, constaintValidation.size());
    }

    @Test
    public void testCreatedValidationsNegativeTest() throws Exception {

        TestJSR303Model model = new TestJSR303Model();
        model.setIpAddress("abcd");
        model.setBlank("   ");
        model.setCheckValue("Males");
        model.setUrl("://www.contentquality.com/mynewtester/cynthia.exe?Url1=http://domain.tld/&rptmode=2");
        model.setcCardValue("4111111111agsaugs7111111");
        // 2014-11-01 falls after the 2013-12-01 end of the model's date range.
        model.setGivenDate(DateUtils.parseDate("yyyy-MM-dd", "2014-11-01"));

        Set<ConstraintViolation<TestJSR303Model>> constaintValidation = validator.validate(model);
        // One violation per annotated field: each of the six values set above is expected to fail
        // its own constraint.
        Assert.assertEquals(6, constaintValidation.size());
    }

    @Test
    public void testCreatedValidationsNullValueTest() throws Exception {

        TestJSR303Model model = new TestJSR303Model();
        model.setIpAddress("");
        model.setBlank("");
        model.setCheckValue("");
        model.setUrl("");
        model.setcCardValue("");
        model.setGivenDate(null);

        Set<ConstraintViolation<TestJSR303Model>> constaintValidation = validator.validate(model);
        // With empty strings and a null date, only four of the six constraints are expected to
        // report, so two of them let these empty or null values through.
        Assert.assertEquals(4, constaintValidation.size());
    }

    @Test
    public void ipAddressTest() throws Exception {

        TestJSR303Model model = new TestJSR303Model();
        model.setIpAddress("2001:db8:85a3:8d3:1319:8a2e:370:7348");
        model.setBlank("  john  ");
        model.setCheckValue("Male");
        model.setUrl("http://www.contentquality.com/mynewtester/cynthia.exe?Url1=http://domain.tld/&rptmode=2kkkkkkkk0");
        model.setcCardValue("4111111111111111");
        model.setGivenDate(DateUtils.parseDate("yyyy-MM-dd", "2013-11-01"));

        Set<ConstraintViolation<TestJSR303Model>> constaintValidation = validator.validate(model);
        Assert.assertEquals(0, constaintValidation.size());

        model.setIpAddress("2001:db8:85a3:0:0:8a2e:370:7334");
        constaintValidation = validator.validate(model);
        Assert.assertEquals(0, constaintValidation.size());

        model.setIpAddress("abcd");
        constaintValidation = validator.validate(model);
        // From here on, each expected count of one comes from the IP field, since every other
        // field still holds its valid value.
        Assert.assertEquals(1, constaintValidation.size());

        model.setIpAddress(" ");
        constaintValidation = validator.validate(model);
        Assert.assertEquals(1, constaintValidation.size());

        // A null address is also expected to be rejected by the IP constraint.
        model.setIpAddress(null);
        constaintValidation = validator.validate(model);
        Assert.assertEquals(1, constaintValidation.size());
    }

    @Test
    public void dateTest() throws Exception {

        TestJSR303Model model = new TestJSR303Model();
        model.setIpAddress("2001:db8:85a3:8d3:1319:8a2e:370:7348");
        model.setBlank("  john  ");
        model.setCheckValue("Male");
        model.setUrl("http://www.contentquality.com/mynewtester/cynthia.exe?Url1=http://domain.tld/&rptmode=2kkkkkkkk0");
        model.setcCardValue("4111111111111111");
        model.setGivenDate(DateUtils.parseDate("yyyy-MM-dd", "2013-11-01"));

        Set<ConstraintViolation<TestJSR303Model>> constaintValidation = validator.validate(model);
        Assert.assertEquals(0, constaintValidation.size());

        // Each pattern below parses to the same day, 1 November 2013, which lies inside the
        // 2013-10-01 to 2013-12-01 range, so the pattern used to build the Date does not change
        // the result; the last one adds a time of 11:55:20 on that day.
        model.setGivenDate(DateUtils.parseDate("ddMMyyyy", "01112013"));
        constaintValidation = validator.validate(model);
        Assert.assertEquals(0, constaintValidation.size());

        model.setGivenDate(DateUtils.parseDate("yyyyMMdd", "20131101"));
        constaintValidation = validator.validate(model);
        Assert.assertEquals(0, constaintValidation.size());

        model.setGivenDate(DateUtils.parseDate("dd-MM-yyyy:HH:mm:ss", "01-11-2013:11:55:20"));
        constaintValidation = validator.validate(model);
        Assert.assertEquals(0, constaintValidation.size());
    }

    @Test
    public void testRegexForFirstAndLastName() {
        // String.matches needs the whole string to fit one alternative. The first takes at least
        // two characters: a first character that is not a hyphen, apostrophe, period, slash or
        // digit, then letters, spaces and a few punctuation marks. The second takes letters only,
        // so "N" passes through it although it is too short for the first.
        String regx = "^[^\\-'./\\d][\\p{L} .'-/]+$|[\\p{L}]+$";

        Assert.assertFalse("Japanese with a Digit --> 4(ひらがな十七 or 平仮名", "4(ひらがな十七 or 平仮名".matches(regx));
        Assert.assertTrue("Japanese --> (ひらがな十七 or 平仮名", "(ひらがな十七 or 平仮名".matches(regx));

        Assert.assertTrue("English Name --> Patrick O'Brian", "Patrick O'Brian".matches(regx));
        Assert.assertFalse("English Name starting with - --> -Patrick O'Brian", "-Patrick O'Brian".matches(regx));
        Assert.assertFalse("English Name starting with . --> .Patrick O'Brian", ".Patrick O'Brian".matches(regx));
        Assert.assertFalse("English Name starting with \'--> 'Patrick O'Brian", "\'Patrick O'Brian".matches(regx));

        // The trailing semicolon is outside both character classes, so neither alternative can
        // match the whole string.
        Assert.assertFalse("English with special character --> Patrick O'Brian; ->", "Patrick O'Brian;".matches(regx));
        Assert.assertFalse("Japanese with special character --> (ひらがな十七 or 平仮名; ->",
                ("(ひらがな十七 ;or 平仮名").matches(regx));

        // A leading digit is refused by the first alternative and is not a letter for the second.
        Assert.assertFalse("Chinese with a Digit --> 4韶州土话韶州土話 ->", "4韶州土话韶州土話".matches(regx));
        Assert.assertTrue("Chinese --> 中国/中國  ->", "中国/中國".matches(regx));

        Assert.assertFalse("Nguyễn Tấn Dũng?  ->", "Nguyễn Tấn Dũng?".matches(regx));
        Assert.assertTrue("Nguyễn Tấn Dũng  ->", "Nguyễn Tấn Dũng".matches(regx));

        Assert.assertTrue("N  ->", "N".matches(regx));

    }

}
