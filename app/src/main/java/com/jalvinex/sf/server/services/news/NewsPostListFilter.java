package com.jalvinex.sf.server.services.news;

import com.jalvinex.sf.common.filter.SearchFilterable;
import com.jalvinex.sf.common.filter.StringFilter;
import com.jalvinex.sf.common.filter.StringFilterable;

/**
 * The columns of a {@link NewsPostList} that filters can be set on; each column's field name is the
 * name of the list query's member it filters.
 */
public class NewsPostListFilter {

    /** The key of the news post. */
    public static final StringFilterable ID = new TextColumn("id");

    /** The path of the post's project. */
    public static final StringFilterable PROJECT_PATH_STRING = new TextColumn("projectPathString");

    /** The text columns of the post, for searches. */
    public static final SearchFilterable NEWS_POST = new SearchColumn("newsPost");

    private NewsPostListFilter() {
    }

    /**
     * A text column of the list, for {@link StringFilter}s and searches.
     */
    private static class TextColumn implements StringFilterable, SearchFilterable {

        private static final long serialVersionUID = -4394443453049327709L;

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

        private static final long serialVersionUID = -3519602002606052390L;

        private final String mFieldName;

        SearchColumn(String fieldName) {
            mFieldName = fieldName;
        }

        public String getFieldName() {
            return mFieldName;
        }
    }

}
