package com.jalvinex.sf.common.filter;

import com.jalvinex.sf.server.types.FieldKey;

/**
 * A filter on a multi-select or user field of a document: the rows kept are those where one of the
 * selected values is among the given ones. A user field filter also names its field, and its
 * "none" choice is made specific to that field.
 */
public class DocumentMultiselectFilter extends Filter {

    private static final long serialVersionUID = 1L;

    /** The value a filter form sends for "no value". */
    private static final String NONE_VALUE = "_none_";

    /** The prefix that, followed by the field id, stands for "no value" of one field. */
    private static final String NONE_WITH_FIELD_ID = "-noneID-";

    /** The field filtered on. */
    private final MultiselectFilterable mTarget;

    /** The values kept. */
    private final String[] mMatch;

    /** The user field filtered on, or null. */
    private final FieldKey mFieldKey;

    private DocumentMultiselectFilter(MultiselectFilterable target, String[] match, FieldKey fieldKey) {
        mTarget = target;
        mMatch = match;
        mFieldKey = fieldKey;
    }

    /**
     * @param target the field filtered on
     * @param values the value ids kept
     */
    public static DocumentMultiselectFilter newInFilter(MultiselectFilterable target, String[] values) {
        return new DocumentMultiselectFilter(target, values, null);
    }

    /**
     * @param target the user field filtered on
     * @param values the user ids kept; "_none_" keeps the documents with no user in this field
     * @param fieldKey the field
     */
    public static DocumentMultiselectFilter getMultiSelectUserFieldFilter(MultiselectFilterable target, String[] values,
            FieldKey fieldKey) {
        String[] match = new String[values.length];
        for (int i = 0; i < values.length; i++) {
            match[i] = (NONE_VALUE.equals(values[i]) && fieldKey != null)
                    ? NONE_WITH_FIELD_ID + fieldKey.getGuid() : values[i];
        }
        return new DocumentMultiselectFilter(target, match, fieldKey);
    }

    /**
     * @return the field filtered on
     */
    public MultiselectFilterable getTarget() {
        return mTarget;
    }

    /**
     * @return the values kept, as a String[]
     */
    public Object getMatch() {
        return mMatch;
    }

    /**
     * @return the user field of a user field filter, otherwise null
     */
    public FieldKey getFieldKey() {
        return mFieldKey;
    }
}
