/*
 * Bean Validation check behind NotBlank: a String passes only when it is not null and something
 * remains after trimming.
 */
package com.citrix.cpbm.validator.constraint;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

public class NotBlankValidator implements ConstraintValidator<NotBlank, String> {

    @Override
    public void initialize(NotBlank constraint) {
    }

    @Override
    public boolean isValid(String value, ConstraintValidatorContext context) {
        // Null fails here, unlike Url; "   " trims to length 0 and fails, while " a " passes.
        return value != null && value.trim().length() > 0;
    }
}
