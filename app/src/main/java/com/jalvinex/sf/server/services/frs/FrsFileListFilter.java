package com.jalvinex.sf.server.services.frs;

import com.jalvinex.sf.common.filter.SearchFilterable;
import com.jalvinex.sf.common.filter.StringFilter;
import com.jalvinex.sf.common.filter.StringFilterable;

/**
 * The columns of a {@link FrsFileList} that filters can be set on; each column's field name is the
 * name of the list query's member it filters.
 */
public class FrsFileListFilter {

    /** The key of the file. */
    public static final StringFilterable ID = new TextColumn("id");

    /** The folder path of the file's package. */
    public static final StringFilterable PACKAGE_PATH_STRING = new TextColumn("packagePathString");

    /** The path of the file's project. */
    public static final StringFilterable PROJECT_PATH_STRING = new TextColumn("projectPathString");

    /** The text columns of the file, for searches. */
    public static final SearchFilterable FRS_FILE = new SearchColumn("frsFile");

    private FrsFileListFilter() {
    }

    /**
     * A text column of the list, for {@link StringFilter}s and searches.
     */
    private static class TextColumn implements StringFilterable, SearchFilterable {

        private static final long serialVersionUID = -1725128578810483276L;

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
     * The text columns of the list, searched together by a search filter.
     */
    private static class SearchColumn implements SearchFilterable {

        private static final long serialVersionUID = 3966188612100716474L;

        private final String mFieldName;

        SearchColumn(String fieldName) {
            mFieldName = fieldName;
        }

        public String getFieldName() {
            return mFieldName;
        }
    }

}
