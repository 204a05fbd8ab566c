/*
 * Implements the Url check by parsing the value with java.net.URI and requiring a scheme.
 */
package com.citrix.cpbm.validator.constraint;

import java.net.URI;
import java.net.URISyntaxException;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

public class UrlValidator implements ConstraintValidator<Url, String> {

    @Override
    public void initialize(Url constraint) {
    }

    @Override
    public boolean isValid(String value, ConstraintValidatorContext context) {
        // Blank values are not rejected here.
        if (value == null || value.length() == 0) {
            return true;
        }
        try {
            // "example.com/x" parses but has no scheme and fails; "mailto:a" passes.
            return new URI(value).getScheme() != null;
        } catch (URISyntaxException e) {
            // Unparsable input, such as one containing spaces, fails instead of throwing.
            return false;
        }
    }
}
