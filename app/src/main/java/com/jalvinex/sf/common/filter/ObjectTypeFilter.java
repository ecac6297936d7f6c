package com.jalvinex.sf.common.filter;

/**
 * A filter keeping the rows whose object type is one of a set of type names.
 */
public class ObjectTypeFilter extends Filter {

    private static final long serialVersionUID = 1L;

    /** The field filtered on. */
    private final ObjectTypeFilterable mTarget;

    /** The object type names kept. */
    private final String[] mMatch;

    private ObjectTypeFilter(ObjectTypeFilterable target, String[] match) {
        mTarget = target;
        mMatch = match;
    }

    /**
     * @param target the field filtered on
     * @param objectTypeNames the object type names kept
     */
    public static ObjectTypeFilter newlnFilter(ObjectTypeFilterable target, String[] objectTypeNames) {
        return new ObjectTypeFilter(target, objectTypeNames);
    }

    /**
     * @return the field filtered on
     */
    public ObjectTypeFilterable getTarget() {
        return mTarget;
    }

    /**
     * @return the object type names kept, as a String[]
     */
    public Object getMatch() {
        return mMatch;
    }
}
