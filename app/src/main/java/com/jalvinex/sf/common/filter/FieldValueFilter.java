package com.jalvinex.sf.common.filter;

/**
 * A filter on a select field, comparing the chosen value with a text or a set of texts.
 */
public class FieldValueFilter extends Filter {

    private static final long serialVersionUID = 1L;

    /** The value contains the text. */
    public static final int CONTAINS = 1;

    /** The value equals the text. */
    public static final int EQUALS = 4;

    /** The value equals one of the texts. */
    public static final int IN = 6;

    /** The field filtered on. */
    private final FieldValueFilterable mTarget;

    /** One of the operation constants. */
    private final int mOperation;

    /** The text, or for IN the array of texts. */
    private final Object mMatch;

    private FieldValueFilter(FieldValueFilterable target, int operation, Object match) {
        mTarget = target;
        mOperation = operation;
        mMatch = match;
    }

    public static FieldValueFilter newEqualsFilter(FieldValueFilterable target, String match) {
        return new FieldValueFilter(target, EQUALS, match);
    }

    public static FieldValueFilter newContainsFilter(FieldValueFilterable target, String match) {
        return new FieldValueFilter(target, CONTAINS, match);
    }

    public static FieldValueFilter newInFilter(FieldValueFilterable target, String[] matches) {
        return new FieldValueFilter(target, IN, matches);
    }

    /**
     * @return the field filtered on
     */
    public FieldValueFilterable getTarget() {
        return mTarget;
    }

    /**
     * @return one of the operation constants
     */
    public int getOperation() {
        return mOperation;
    }

    /**
     * @return the text compared with, a String[] for an IN filter
     */
    public Object getMatch() {
        return mMatch;
    }
}
