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
 * The value is a card number of digits alone that passes the Luhn check.
 */
@Documented
@Constraint(validatedBy = CreditCardValidator.class)
@Target({ FIELD, METHOD })
@Retention(RUNTIME)
public @interface CreditCard {

    String message() default "{com.citrix.cpbm.validator.constraint.CreditCard.message}";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};
}
