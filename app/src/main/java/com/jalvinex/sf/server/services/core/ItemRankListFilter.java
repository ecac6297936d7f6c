package com.jalvinex.sf.server.services.core;

import com.jalvinex.sf.common.filter.StringFilter;
import com.jalvinex.sf.common.filter.StringFilterable;

/**
 * The columns of a {@link ItemRankList} that filters can be set on; each column's field name is the
 * name of the list query's member it filters.
 */
public class ItemRankListFilter {

    /** The ranked item. */
    public static final StringFilterable ITEM_ID = new TextColumn("itemId");

    private ItemRankListFilter() {
    }

    /**
     * A text column of the list, for {@link StringFilter}s.
     */
    private static class TextColumn implements StringFilterable {

        private static final long serialVersionUID = -9221843570143424336L;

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
}
