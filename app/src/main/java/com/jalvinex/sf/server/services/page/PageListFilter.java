package com.jalvinex.sf.server.services.page;

import com.jalvinex.sf.common.filter.SearchFilterable;
import com.jalvinex.sf.common.filter.StringFilter;
import com.jalvinex.sf.common.filter.StringFilterable;

/**
 * The fields of a {@link PageList} that filters can be set on.
 */
public class PageListFilter {

    /** The text of the page, for searches. */
    public static final SearchFilterable PAGE = new TextField("page");

    /** The id of the page. */
    public static final StringFilterable ID = new TextField("id");

    /** The folder path of the page. */
    public static final SearchFilterable PATH_STRING = new TextField("pathString");

    /** The path of the page's project. */
    public static final SearchFilterable PROJECT_PATH_STRING = new TextField("projectPathString");

    private PageListFilter() {
    }

    /**
     * A text column of the list.
     */
    private static class TextField implements StringFilterable, SearchFilterable {

        private static final long serialVersionUID = -1922262442003113306L;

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
