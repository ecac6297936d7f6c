package com.jalvinex.sf.server.services.changeapproval;

import com.jalvinex.sf.common.filter.StringFilter;
import com.jalvinex.sf.common.filter.StringFilterable;

/**
 * The fields of a {@link ChangePreferenceList} that filters can be set on.
 */
public class ChangePreferenceListFilter {

    /** The preference for the property. */
    public static final StringFilterable PREFERENCE_VALUE = new TextField("preferenceValue");

    private ChangePreferenceListFilter() {
    }

    /**
     * A text column of the list.
     */
    private static class TextField implements StringFilterable {

        private static final long serialVersionUID = -2962006391926813426L;

        private final String mFieldName;

        TextField(String fieldName) {
            mFieldName = fieldName;
        }

        public String getFieldName() {
            return mFieldName;
        }

        public int[] getStringFilterOperations() {
            return new int[] { StringFilter.CONTAINS, StringFilter.STARTS_WITH, StringFilter.ENDS_WITH,
                StringFilter.EQUALS, StringFilter.NOT_EQUALS, StringFilter.IN };
        }
    }
}
