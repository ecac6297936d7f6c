package com.jalvinex.sf.server.services.statistics;

import com.jalvinex.sf.common.filter.DateFilterable;
import com.jalvinex.sf.common.filter.StringFilter;
import com.jalvinex.sf.common.filter.StringFilterable;

/**
 * The fields of a {@link DocumentStatisticList} that filters can be set on.
 */
public class DocumentStatisticListFilter {

    /** The path of the project the statistic is about. */
    public static final StringFilterable CONTEXT = new TextField("context");

    /** The day the statistic is about. */
    public static final DateFilterable STAT_DATE = new DateField("statDate");

    private DocumentStatisticListFilter() {
    }

    /**
     * A text column of the list.
     */
    private static class TextField implements StringFilterable {

        private static final long serialVersionUID = 4155015608120214965L;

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

    /**
     * A date column of the list.
     */
    private static class DateField implements DateFilterable {

        private static final long serialVersionUID = 2790685036966112738L;

        private final String mFieldName;

        DateField(String fieldName) {
            mFieldName = fieldName;
        }

        public String getFieldName() {
            return mFieldName;
        }
    }
}
