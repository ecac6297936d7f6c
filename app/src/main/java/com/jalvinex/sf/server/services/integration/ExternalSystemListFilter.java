package com.jalvinex.sf.server.services.integration;

import com.jalvinex.sf.common.filter.StringFilter;
import com.jalvinex.sf.common.filter.StringFilterable;

/**
 * The fields of an {@link ExternalSystemList} that filters can be set on.
 */
public class ExternalSystemListFilter {

    /** The name of the adapter of the external system. */
    public static final StringFilterable ADAPTER_NAME = new TextField("adapterName");

    private ExternalSystemListFilter() {
    }

    /**
     * A text column of the list.
     */
    private static class TextField implements StringFilterable {

        private static final long serialVersionUID = 6114394473993124711L;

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
