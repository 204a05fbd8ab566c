package com.citrix.cpbm.validator.constraint;

import java.util.Arrays;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

public class ListValidator implements ConstraintValidator<List, String> {

    private java.util.List<String> values;

    @Override
    public void initialize(List constraint) {
        values = Arrays.asList(constraint.value());
    }

    @Override
    public boolean isValid(String value, ConstraintValidatorContext context) {
        return values.contains(value);
    }
}
