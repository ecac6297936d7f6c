package com.jalvinex.sf.common.filter;

/**
 * A filter keeping the rows whose true/false field has a given value.
 */
public class BooleanFilter extends Filter {

    private static final long serialVersionUID = 1L;

    /** The field filtered on. */
    private final BooleanFilterable mTarget;

    /** The value kept. */
    private final Boolean mValue;

    private BooleanFilter(BooleanFilterable target, Boolean value) {
        mTarget = target;
        mValue = value;
    }

    public static BooleanFilter newEqualsFilter(BooleanFilterable target, Boolean value) {
        return new BooleanFilter(target, value);
    }

    /**
     * @return the field filtered on
     */
    public BooleanFilterable getTarget() {
        return mTarget;
    }

    /**
     * @return the value kept
     */
    public Boolean getValue() {
        return mValue;
    }
}
