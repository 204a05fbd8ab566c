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
 * The value is one of the listed values.
 */
@Documented
@Constraint(validatedBy = ListValidator.class)
@Target({ FIELD, METHOD })
@Retention(RUNTIME)
public @interface List {

    String message() default "{com.citrix.cpbm.validator.constraint.List.message}";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};

    /** The accepted values, matched exactly. */
    String[] value();
}
