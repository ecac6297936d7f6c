package com.jalvinex.sf.server.services.docman;

import com.jalvinex.sf.common.filter.BooleanFilterable;
import com.jalvinex.sf.common.filter.DateFilterable;
import com.jalvinex.sf.common.filter.FieldValueFilterable;
import com.jalvinex.sf.common.filter.Filterable;
import com.jalvinex.sf.common.filter.FilterableCollection;
import com.jalvinex.sf.common.filter.MultiselectFilterable;
import com.jalvinex.sf.common.filter.NoSuchFilterException;
import com.jalvinex.sf.common.filter.NumericFilterable;
import com.jalvinex.sf.common.filter.ObjectTypeFilterable;
import com.jalvinex.sf.common.filter.SearchFilterable;
import com.jalvinex.sf.common.filter.StringFilter;
import com.jalvinex.sf.common.filter.StringFilterable;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * The columns of a {@link DocumentList} that filters can be set on. A column's field name is the
 * alias of the list query's member it filters; columns are looked up by the same name.
 */
public class DocumentListFilter implements FilterableCollection, Serializable {

    private static final long serialVersionUID = 2557785299280248828L;

    /** The key of the document. */
    public static final StringFilterable ID = new TextColumn("id");

    /** The name of the document item. */
    public static final SearchFilterable NAME = new TextSearchColumn("name");

    /** The title. */
    public static final SearchFilterable TITLE = new TextSearchColumn("title");

    /** The description. */
    public static final SearchFilterable DESCRIPTION = new TextSearchColumn("description");

    /** The name of the file of the version. */
    public static final SearchFilterable FILE_NAME = new TextSearchColumn("fileName");

    /** The key of the stored file of the version. */
    public static final SearchFilterable STORED_FILE_ID = new TextSearchColumn("storedFileId");

    /** The username of the creator of the document. */
    public static final StringFilterable CREATED_BY = new TextColumn("createdBy");

    /** When the document was created. */
    public static final DateFilterable DATE_CREATED = new DateColumn("dateCreated");

    /** The username of the user who changed the document last. */
    public static final StringFilterable LAST_MODIFIED_BY = new TextColumn("lastModifiedBy");

    /** The full name of the user who changed the document last. */
    public static final StringFilterable LAST_MODIFIED_BY_FULL_NAME = new TextColumn("lastModifiedByFullName");

    /** When the document was changed last. */
    public static final DateFilterable DATE_LAST_MODIFIED = new DateColumn("dateLastModified");

    /** The username of the creator of the version. */
    public static final StringFilterable VERSION_CREATED_BY = new TextColumn("versionCreatedBy");

    /** The status of the version. */
    public static final FieldValueFilterable VERSION_STATUS = new ValueColumn("versionStatus");

    /** The path of the document folder within its project. */
    public static final StringFilterable FOLDER_PATH_STRING = new TextSearchColumn("folderPathString");

    /** The path of the project. */
    public static final StringFilterable PROJECT_PATH_STRING = new TextSearchColumn("projectPathString");

    /** The text columns of the document version, for searches. */
    public static final SearchFilterable DOCUMENT_VERSION = new SearchColumn("documentVersion");

    /** The filterable columns by the name filters ask for. */
    private static final Map<String, Filterable> smFilterables = new HashMap<String, Filterable>();

    static {
        smFilterables.put("id", ID);
        smFilterables.put("name", NAME);
        smFilterables.put("title", TITLE);
        smFilterables.put("description", DESCRIPTION);
        smFilterables.put("fileName", FILE_NAME);
        smFilterables.put("storedFileId", STORED_FILE_ID);
        smFilterables.put("createdBy", CREATED_BY);
        smFilterables.put("dateCreated", DATE_CREATED);
        smFilterables.put("lastModifiedBy", LAST_MODIFIED_BY);
        smFilterables.put("lastModifiedByFullName", LAST_MODIFIED_BY_FULL_NAME);
        smFilterables.put("dateLastModified", DATE_LAST_MODIFIED);
        smFilterables.put("versionCreatedBy", VERSION_CREATED_BY);
        smFilterables.put("versionStatus", VERSION_STATUS);
        smFilterables.put("folderPathString", FOLDER_PATH_STRING);
        smFilterables.put("projectPathString", PROJECT_PATH_STRING);
        smFilterables.put("documentVersion", DOCUMENT_VERSION);
    }

    /**
     * @return the filterable columns of the list by name
     */
    static Map<String, Filterable> filterables() {
        return smFilterables;
    }

    /**
     * @return the filterable columns of this collection by name
     */
    Map<String, Filterable> getFilterables() {
        return smFilterables;
    }

    /**
     * @param name the name of a column
     * @return true if the list has a column of that name that takes text filters
     */
    public boolean isStringFilterable(String name) {
        return getFilterables().get(name) instanceof StringFilterable;
    }

    /**
     * @param name the name of a column
     * @return true if the list has a column of that name that takes date filters
     */
    public boolean isDateFilterable(String name) {
        return getFilterables().get(name) instanceof DateFilterable;
    }

    /**
     * @param name the name of a column
     * @return true if the list has a column of that name that takes numeric filters
     */
    public boolean isNumericFilterable(String name) {
        return getFilterables().get(name) instanceof NumericFilterable;
    }

    /**
     * @param name the name of a column
     * @return true if the list has a column of that name that takes boolean filters
     */
    public boolean isBooleanFilterable(String name) {
        return getFilterables().get(name) instanceof BooleanFilterable;
    }

    /**
     * @param name the name of a column
     * @return true if the list has a column of that name that takes field value filters
     */
    public boolean isFieldValueFilterable(String name) {
        return getFilterables().get(name) instanceof FieldValueFilterable;
    }

    /**
     * @param name the name of a column
     * @return true if the list has a column of that name that takes multi select filters
     */
    public boolean isMultiselectFilterable(String name) {
        return getFilterables().get(name) instanceof MultiselectFilterable;
    }

    /**
     * @param name the name of a column
     * @return true if the list has a column of that name that takes searches
     */
    public boolean isSearchFilterable(String name) {
        return getFilterables().get(name) instanceof SearchFilterable;
    }

    /**
     * @param name the name of a column
     * @return true if the list has a column of that name that takes object type filters
     */
    public boolean isObjectTypeFilterable(String name) {
        return getFilterables().get(name) instanceof ObjectTypeFilterable;
    }

    /**
     * @param name the name of a column
     * @return the column of that name
     * @throws NoSuchFilterException if the list has no such column of the kind
     */
    public StringFilterable getStringFilterable(String name) throws NoSuchFilterException {
        return (StringFilterable) get(name, StringFilterable.class);
    }

    /**
     * @param name the name of a column
     * @return the column of that name
     * @throws NoSuchFilterException if the list has no such column of the kind
     */
    public DateFilterable getDateFilterable(String name) throws NoSuchFilterException {
        return (DateFilterable) get(name, DateFilterable.class);
    }

    /**
     * @param name the name of a column
     * @return the column of that name
     * @throws NoSuchFilterException if the list has no such column of the kind
     */
    public NumericFilterable getNumericFilterable(String name) throws NoSuchFilterException {
        return (NumericFilterable) get(name, NumericFilterable.class);
    }

    /**
     * @param name the name of a column
     * @return the column of that name
     * @throws NoSuchFilterException if the list has no such column of the kind
     */
    public BooleanFilterable getBooleanFilterable(String name) throws NoSuchFilterException {
        return (BooleanFilterable) get(name, BooleanFilterable.class);
    }

    /**
     * @param name the name of a column
     * @return the column of that name
     * @throws NoSuchFilterException if the list has no such column of the kind
     */
    public FieldValueFilterable getFieldValueFilterable(String name) throws NoSuchFilterException {
        return (FieldValueFilterable) get(name, FieldValueFilterable.class);
    }

    /**
     * @param name the name of a column
     * @return the column of that name
     * @throws NoSuchFilterException if the list has no such column of the kind
     */
    public MultiselectFilterable getMultiselectFilterable(String name) throws NoSuchFilterException {
        return (MultiselectFilterable) get(name, MultiselectFilterable.class);
    }

    /**
     * @param name the name of a column
     * @return the column of that name
     * @throws NoSuchFilterException if the list has no such column of the kind
     */
    public ObjectTypeFilterable getObjectTypeFilterable(String name) throws NoSuchFilterException {
        return (ObjectTypeFilterable) get(name, ObjectTypeFilterable.class);
    }

    /**
     * @return the column of that name if it takes filters of the kind
     * @throws NoSuchFilterException if the list has no such column
     */
    private Filterable get(String name, Class<? extends Filterable> kind) throws NoSuchFilterException {
        Filterable filterable = getFilterables().get(name);
        if (!kind.isInstance(filterable)) {
            throw new NoSuchFilterException(name);
        }
        return filterable;
    }

    /**
     * A date column of the list, for date filters.
     */
    static class DateColumn implements DateFilterable {

        private static final long serialVersionUID = -3487472578832412600L;

        private final String mFieldName;

        DateColumn(String fieldName) {
            mFieldName = fieldName;
        }

        public String getFieldName() {
            return mFieldName;
        }
    }

    /**
     * The values of the multi select (or user) fields of the listed objects, for multi select
     * filters.
     */
    static class MultiselectColumn implements MultiselectFilterable {

        private static final long serialVersionUID = -4365594995468443898L;

        private final String mFieldName;

        MultiselectColumn(String fieldName) {
            mFieldName = fieldName;
        }

        public String getFieldName() {
            return mFieldName;
        }
    }

    /**
     * Text searched by a search filter: the text columns of the list (or, for comments and
     * attachments, the texts attached to the listed objects).
     */
    static class SearchColumn implements SearchFilterable {

        private static final long serialVersionUID = 103392432759970651L;

        private final String mFieldName;

        SearchColumn(String fieldName) {
            mFieldName = fieldName;
        }

        public String getFieldName() {
            return mFieldName;
        }
    }

    /**
     * A text column of the list, for {@link StringFilter}s.
     */
    static class TextColumn implements StringFilterable {

        private static final long serialVersionUID = -1694783135718634009L;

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
     * A text column of the list that takes both text filters and searches.
     */
    static class TextSearchColumn implements StringFilterable, SearchFilterable {

        private static final long serialVersionUID = -742202037127015235L;

        private final String mFieldName;

        TextSearchColumn(String fieldName) {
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
     * A column holding the value of a select field, for field value filters.
     */
    static class ValueColumn implements FieldValueFilterable {

        private static final long serialVersionUID = -1455211516054637084L;

        private final String mFieldName;

        ValueColumn(String fieldName) {
            mFieldName = fieldName;
        }

        public String getFieldName() {
            return mFieldName;
        }

        public StringFilterable getStringFilterable() {
            return new TextColumn(mFieldName);
        }
    }
}
