package com.jalvinex.sf.common.filter;

/**
 * A filter comparing a text field with a text (or, for IN, with a set of texts). Built with the
 * <code>new...Filter</code> factory methods.
 */
public class StringFilter extends Filter {

    private static final long serialVersionUID = 1L;

    /** The field contains the text. */
    public static final int CONTAINS = 1;

    /** The field starts with the text. */
    public static final int STARTS_WITH = 2;

    /** The field ends with the text. */
    public static final int ENDS_WITH = 3;

    /** The field equals the text. */
    public static final int EQUALS = 4;

    /** The field differs from the text. */
    public static final int NOT_EQUALS = 5;

    /** The field equals one of the texts. */
    public static final int IN = 6;

    /** The field filtered on. */
    private final StringFilterable mTarget;

    /** One of the operation constants. */
    private final int mOperation;

    /** The text, or for IN the array of texts. */
    private final Object mMatch;

    private StringFilter(StringFilterable target, int operation, Object match) {
        mTarget = target;
        mOperation = operation;
        mMatch = match;
    }

    public static StringFilter newEqualsFilter(StringFilterable target, String match) {
        return new StringFilter(target, EQUALS, match);
    }

    public static StringFilter newNotEqualsFilter(StringFilterable target, String match) {
        return new StringFilter(target, NOT_EQUALS, match);
    }

    public static StringFilter newContainsFilter(StringFilterable target, String match) {
        return new StringFilter(target, CONTAINS, match);
    }

    public static StringFilter newStartsWithFilter(StringFilterable target, String match) {
        return new StringFilter(target, STARTS_WITH, match);
    }

    public static StringFilter newEndsWithFilter(StringFilterable target, String match) {
        return new StringFilter(target, ENDS_WITH, match);
    }

    /**
     * @param target the field filtered on
     * @param matches the texts, one of which the field must equal
     */
    public static StringFilter newInFilter(StringFilterable target, String[] matches) {
        return new StringFilter(target, IN, matches);
    }

    /**
     * @return the field filtered on
     */
    public StringFilterable getTarget() {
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
