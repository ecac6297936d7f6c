package com.jalvinex.sf.common.filter;

/**
 * A filter comparing a numeric field with a number, a range or a set of numbers.
 */
public class NumericFilter extends Filter {

    private static final long serialVersionUID = 1L;

    /** The field equals the value. */
    public static final int EQUAL = 1;

    /** The field is greater than the value. */
    public static final int GREATER = 2;

    /** The field is greater than or equal to the value. */
    public static final int GREATER_EQUAL = 3;

    /** The field is less than the value. */
    public static final int LESS = 4;

    /** The field is less than or equal to the value. */
    public static final int LESS_EQUAL = 5;

    /** The field is between the lower and upper bound, both included. */
    public static final int BETWEEN = 6;

    /** The field equals one of the values. */
    public static final int IN = 7;

    /** The field filtered on. */
    private final NumericFilterable mTarget;

    /** One of the operation constants. */
    private final int mOperation;

    /** The compared values: one value, the two bounds of BETWEEN, or the values of IN. */
    private final Number[] mValues;

    private NumericFilter(NumericFilterable target, int operation, Number[] values) {
        mTarget = target;
        mOperation = operation;
        mValues = values;
    }

    public static NumericFilter newEqualFilter(NumericFilterable target, Number value) {
        return new NumericFilter(target, EQUAL, new Number[] { value });
    }

    public static NumericFilter newGreaterFilter(NumericFilterable target, Number value) {
        return new NumericFilter(target, GREATER, new Number[] { value });
    }

    public static NumericFilter newGreaterEqualFilter(NumericFilterable target, Number value) {
        return new NumericFilter(target, GREATER_EQUAL, new Number[] { value });
    }

    public static NumericFilter newLessFilter(NumericFilterable target, Number value) {
        return new NumericFilter(target, LESS, new Number[] { value });
    }

    public static NumericFilter newLessEqualFilter(NumericFilterable target, Number value) {
        return new NumericFilter(target, LESS_EQUAL, new Number[] { value });
    }

    public static NumericFilter newBetweenFilter(NumericFilterable target, Number lowerBound, Number upperBound) {
        return new NumericFilter(target, BETWEEN, new Number[] { lowerBound, upperBound });
    }

    public static NumericFilter newInFilter(NumericFilterable target, Number[] values) {
        return new NumericFilter(target, IN, values);
    }

    /**
     * @return the field filtered on
     */
    public NumericFilterable getTarget() {
        return mTarget;
    }

    /**
     * @return one of the operation constants
     */
    public int getOperation() {
        return mOperation;
    }

    /**
     * @return the value compared with; for BETWEEN the lower bound
     */
    public Number getValue() {
        return mValues[0];
    }

    /**
     * @return the upper bound of a BETWEEN filter, otherwise null
     */
    public Number getUpperBound() {
        return (mOperation == BETWEEN) ? mValues[1] : null;
    }

    /**
     * @return all values compared with (the values of an IN filter)
     */
    public Number[] getValues() {
        return mValues;
    }
}
