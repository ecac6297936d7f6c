package com.jalvinex.sf.server.services.core;

import com.jalvinex.sf.common.filter.DateFilterable;
import com.jalvinex.sf.common.filter.StringFilter;
import com.jalvinex.sf.common.filter.StringFilterable;

/**
 * The columns of a {@link UserRequestList} that filters can be set on; each column's field name is the
 * name of the list query's member it filters.
 */
public class UserRequestListFilter {

    /** The full name of the requester. */
    public static final StringFilterable FULL_NAME = new TextColumn("fullName");

    /** The e-mail address of the requester. */
    public static final StringFilterable EMAIL = new TextColumn("email");

    /** When the request was made. */
    public static final DateFilterable CREATED_DATE = new DateColumn("createdDate");

    private UserRequestListFilter() {
    }

    /**
     * A text column of the list, for {@link StringFilter}s.
     */
    private static class TextColumn implements StringFilterable {

        private static final long serialVersionUID = 6156773772387326213L;

        private final String mFieldName;

        TextColumn(String fieldName) {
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

    /**
     * A date column of the list, for date filters.
     */
    private static class DateColumn implements DateFilterable {

        private static final long serialVersionUID = -7120856072942987232L;

        private final String mFieldName;

        DateColumn(String fieldName) {
            mFieldName = fieldName;
        }

        public String getFieldName() {
            return mFieldName;
        }
    }
}
