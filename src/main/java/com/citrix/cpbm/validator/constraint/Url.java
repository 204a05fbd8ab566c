/*
 * Declares the Url constraint for fields and getters, kept at runtime so the validation provider
 * finds it and runs UrlValidator on the String value.
 */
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
 * The value is an absolute URL with a scheme; null and empty values pass.
 */
@Documented
@Constraint(validatedBy = UrlValidator.class)
@Target({ FIELD, METHOD })
@Retention(RUNTIME)
public @interface Url {

    // The default is a message key, resolved from the validation message bundle.
    String message() default "{com.citrix.cpbm.validator.constraint.Url.message}";

    // Empty groups place the constraint in the Default group.
    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};
}
