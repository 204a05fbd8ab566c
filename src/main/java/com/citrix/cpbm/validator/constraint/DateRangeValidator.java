package com.citrix.cpbm.validator.constraint;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

public class DateRangeValidator implements ConstraintValidator<DateRange, Date> {

    private Date start;

    private Date end;

    @Override
    public void initialize(DateRange constraint) {
        try {
            SimpleDateFormat format = new SimpleDateFormat(constraint.format());
            start = format.parse(constraint.startDate());
            end = format.parse(constraint.endDate());
        } catch (ParseException e) {
            throw new IllegalArgumentException("Bad date range bounds", e);
        }
    }

    @Override
    public boolean isValid(Date value, ConstraintValidatorContext context) {
        return value == null || !value.before(start) && !value.after(end);
    }
}
