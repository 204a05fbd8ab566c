package com.citrix.cpbm.validator.constraint;

import static java.lang.annotation.ElementType.FIELD;
import static java.lang.annotation.ElementType.METHOD;
import static java.lang.annotation.RetentionPolicy.RUNTIME;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.Target;

import javax.validation.Constraint;
import javax.validation.Payload;

/**
 * The value holds at least one character other than white space.
 */
@Documented
@Constraint(validatedBy = NotBlankValidator.class)
@Target({ FIELD, METHOD })
@Retention(RUNTIME)
public @interface NotBlank {

    String message() default "{com.citrix.cpbm.validator.constraint.NotBlank.message}";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};
}
