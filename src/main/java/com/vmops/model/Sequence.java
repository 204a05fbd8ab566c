/*
 * Maps one row of sequences, storing a counter's state: its unique name, last value, bounds, step,
 * rotation flag and output pattern. It holds no logic to advance or format the counter; code that
 * hands out values must read these fields, compute the next value and store it with setValue. The
 * constructors chain, each one adding fields to those set by the one before.
 */
package com.vmops.model;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

/**
 * A named counter that hands out values between bounds, by a step, optionally rotating and
 * formatted by a pattern.
 */
@Entity
@Table(name = "sequences")
public class Sequence extends EntityBase {

    private static final long serialVersionUID = 1L;

    /**
     * Not null and unique, so the name alone picks out one counter.
     */
    @Column(name = "name", nullable = false, unique = true)
    private String name;

    /** The last value handed out. */
    @Column(name = "current_value")
    private Long value;

    /**
     * Bounds are nullable Long objects, so a counter built with only a name has neither a minimum
     * nor a maximum.
     */
    @Column(name = "min_value")
    private Long min;

    @Column(name = "max_value")
    private Long max;

    @Column(name = "rotate")
    private boolean rotate;

    /**
     * Defaults to 1 for every constructor except the five-argument one, which sets whatever step
     * it is given, null included.
     */
    @Column(name = "step")
    private Long step = 1L;

    /** How values are written: a java.util.Formatter pattern, e.g. "B7%07d01"; null gives the plain number. */
    @Column(name = "pattern")
    private String pattern;

    public Sequence() {
    }

    public Sequence(String name) {
        this.name = name;
    }

    public Sequence(String name, Long min, Long max, boolean rotate) {
        this(name);
        this.min = min;
        this.max = max;
        this.rotate = rotate;
    }

    public Sequence(String name, Long min, Long max, boolean rotate, Long step) {
        this(name, min, max, rotate);
        this.step = step;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Long getValue() {
        return value;
    }

    public void setValue(Long value) {
        this.value = value;
    }

    public Long getMin() {
        return min;
    }

    public void setMin(Long min) {
        this.min = min;
    }

    public Long getMax() {
        return max;
    }

    public void setMax(Long max) {
        this.max = max;
    }

    public boolean isRotate() {
        return rotate;
    }

    public void setRotate(boolean rotate) {
        this.rotate = rotate;
    }

    public Long getStep() {
        return step;
    }

    public void setStep(Long step) {
        this.step = step;
    }

    public String getPattern() {
        return pattern;
    }

    public void setPattern(String pattern) {
        this.pattern = pattern;
    }
}
