package com.jalvinex.sf.server.services.taskmgr;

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
 * The columns of a {@link TaskGroupList} that filters can be set on.
 */
public class TaskGroupListFilter implements FilterableCollection, Serializable {

    private static final long serialVersionUID = -2345903451268228447L;

    /** The key of the task group. */
    public static final StringFilterable ID = new TextColumn("id");

    /** The path of the project. */
    public static final StringFilterable PROJECT_PATH_STRING = new TextSearchColumn("projectPathString");

    /** The text columns of the task group, for searches. */
    public static final SearchFilterable TASK_GROUP = new SearchColumn("taskGroup");

    /** The filterable columns by the name filters ask for. */
    private static final Map<String, Filterable> smFilterables = new HashMap<String, Filterable>();

    static {
        smFilterables.put("id", ID);
        smFilterables.put("title", new TextColumn("title"));
        smFilterables.put("pathString", new TextColumn("pathString"));
        smFilterables.put("projectPathString", PROJECT_PATH_STRING);
        smFilterables.put("taskGroup", TASK_GROUP);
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
     * Text searched by a search filter: the text columns of the list (or, for comments and
     * attachments, the texts attached to the listed objects).
     */
    static class SearchColumn implements SearchFilterable {

        private static final long serialVersionUID = 2941218293125303328L;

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

        private static final long serialVersionUID = 333425103839504782L;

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

        private static final long serialVersionUID = -1478071878524484662L;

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
}
