package com.jalvinex.sf.server.services.wiki;

import com.jalvinex.sf.common.filter.DateFilterable;
import com.jalvinex.sf.common.filter.SearchFilterable;
import com.jalvinex.sf.common.filter.StringFilter;
import com.jalvinex.sf.common.filter.StringFilterable;

/**
 * The columns of a {@link WikiPageList} that filters can be set on; each column's field name is the
 * name of the list query's member it filters.
 */
public class WikiPageListFilter {

    /** The key of the page. */
    public static final StringFilterable ID = new TextColumn("id");

    /** The name of the page. */
    public static final TextColumn NAME = new TextColumn("name");

    /** The title of the page. */
    public static final SearchFilterable TITLE = new TextColumn("title");

    /** The username of the user who created the page. */
    public static final StringFilterable CREATED_BY = new TextColumn("createdBy");

    /** The username of the user who changed the page last. */
    public static final StringFilterable LAST_MODIFIED_BY = new TextColumn("lastModifiedBy");

    /** The username of the user who made the version. */
    public static final StringFilterable VERSION_CREATED_BY = new TextColumn("versionCreatedBy");

    /** When the page was created. */
    public static final DateFilterable DATE_CREATED = new DateColumn("dateCreated");

    /** When the page was changed last. */
    public static final DateFilterable DATE_LAST_MODIFIED = new DateColumn("dateLastModified");

    /** The folder path of the page. */
    public static final StringFilterable FOLDER_PATH_STRING = new TextColumn("folderPathString");

    /** The path of the page's project. */
    public static final StringFilterable PROJECT_PATH_STRING = new TextColumn("projectPathString");

    /** The text of the page, for searches. */
    public static final SearchFilterable WIKI_PAGE_CONTENT = new SearchColumn("wikiPageContent");

    /** The text columns of a version of the page, for searches. */
    public static final SearchFilterable WIKI_PAGE_VERSION = new SearchColumn("wikiPageVersion");

    /** The attachments of the page, for searches. */
    public static final SearchFilterable ATTACHMENT = new SearchColumn("attachment");

    private WikiPageListFilter() {
    }

    /**
     * A text column of the list, for {@link StringFilter}s and searches.
     */
    public static class TextColumn implements StringFilterable, SearchFilterable {

        private static final long serialVersionUID = -1535593757730551026L;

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

        private static final long serialVersionUID = -3982879022481016773L;

        private final String mFieldName;

        DateColumn(String fieldName) {
            mFieldName = fieldName;
        }

        public String getFieldName() {
            return mFieldName;
        }
    }

    /**
     * The text columns of the list, searched together by a search filter.
     */
    private static class SearchColumn implements SearchFilterable {

        private static final long serialVersionUID = 912523145949362880L;

        private final String mFieldName;

        SearchColumn(String fieldName) {
            mFieldName = fieldName;
        }

        public String getFieldName() {
            return mFieldName;
        }
    }

}
