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
 * The value is an IPv4 or IPv6 address; null and blank values are invalid.
 */
@Documented
@Constraint(validatedBy = IPAddressValidator.class)
@Target({ FIELD, METHOD })
@Retention(RUNTIME)
public @interface IPAddress {

    String message() default "{com.citrix.cpbm.validator.constraint.IPAddress.message}";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};
}
