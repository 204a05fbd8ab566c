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
 * The date lies between startDate and endDate, both included; null passes.
 */
@Documented
@Constraint(validatedBy = DateRangeValidator.class)
@Target({ FIELD, METHOD })
@Retention(RUNTIME)
public @interface DateRange {

    String message() default "{com.citrix.cpbm.validator.constraint.DateRange.message}";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};

    /** The first valid date, in {@link #format()}. */
    String startDate();

    /** The last valid date, in {@link #format()}. */
    String endDate();

    String format();
}
