package com.jalvinex.sf.server.services.categorization;

import com.jalvinex.sf.common.filter.SearchFilterable;
import com.jalvinex.sf.common.filter.StringFilter;
import com.jalvinex.sf.common.filter.StringFilterable;

/**
 * The fields of a {@link CategoryList} that filters can be set on.
 */
public class CategoryListFilter {

    /** The text of the category, for searches. */
    public static final SearchFilterable CATEGORY = new TextField("category");

    /** The title of the category. */
    public static final SearchFilterable TITLE = new TextField("title");

    /** The path of the project the categorization tree is kept in. */
    public static final SearchFilterable PROJECT_PATH_STRING = new TextField("projectPathString");

    private CategoryListFilter() {
    }

    /**
     * A text column of the list.
     */
    private static class TextField implements StringFilterable, SearchFilterable {

        private static final long serialVersionUID = 8862452905356281452L;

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
