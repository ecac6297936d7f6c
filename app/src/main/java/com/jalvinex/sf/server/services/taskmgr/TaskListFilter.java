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
 * The columns of a {@link TaskList} that filters can be set on.
 */
public class TaskListFilter implements FilterableCollection, Serializable {

    private static final long serialVersionUID = -110751406776540199L;

    /** The key of the task. */
    public static final StringFilterable ID = new TextColumn("id");

    /** The title. */
    public static final SearchFilterable TITLE = new TextSearchColumn("title");

    /** The description. */
    public static final SearchFilterable DESCRIPTION = new TextSearchColumn("description");

    /** What was accomplished. */
    public static final SearchFilterable ACCOMPLISHED = new TextSearchColumn("accomplished");

    /** What is planned. */
    public static final SearchFilterable PLANNED = new TextSearchColumn("planned");

    /** The open issues. */
    public static final SearchFilterable ISSUES = new TextSearchColumn("issues");

    /** The status. */
    public static final StringFilterable STATUS = new TextColumn("status");

    /** The priority. */
    public static final NumericFilterable PRIORITY = new NumberColumn("priority");

    /** The start date. */
    public static final DateFilterable START_DATE = new DateColumn("startDate");

    /** The end date. */
    public static final DateFilterable END_DATE = new DateColumn("endDate");

    /** The username of the assignee. */
    public static final StringFilterable ASSIGNED_TO_USERNAME = new TextColumn("assignedToUsername");

    /** The username of the creator. */
    public static final StringFilterable CREATED_BY_USERNAME = new TextColumn("createdByUsername");

    /** The path of the task group within its project. */
    public static final StringFilterable FOLDER_PATH = new TextColumn("folderPath");

    /** The path of the project. */
    public static final StringFilterable PROJECT_PATH = new TextColumn("projectPath");

    /** The title of the project (the project choice of My Page's task lists). */
    public static final StringFilterable PROJECT_TITLE = new TextColumn("projectTitle");

    /** The text columns of the task, for searches. */
    public static final SearchFilterable TASK = new SearchColumn("task");

    /** The comments of the task, for searches. */
    public static final SearchFilterable COMMENT = new SearchColumn("comment");

    /** The attachments of the task, for searches. */
    public static final SearchFilterable ATTACHMENT = new SearchColumn("attachment");

    /** The filterable columns by the name filters ask for. */
    private static final Map<String, Filterable> smFilterables = new HashMap<String, Filterable>();

    static {
        smFilterables.put("id", ID);
        smFilterables.put("title", TITLE);
        smFilterables.put("description", DESCRIPTION);
        smFilterables.put("accomplished", ACCOMPLISHED);
        smFilterables.put("planned", PLANNED);
        smFilterables.put("issues", ISSUES);
        smFilterables.put("status", STATUS);
        smFilterables.put("priority", PRIORITY);
        smFilterables.put("startDate", START_DATE);
        smFilterables.put("endDate", END_DATE);
        smFilterables.put("assignedToUsername", ASSIGNED_TO_USERNAME);
        smFilterables.put("createdByUsername", CREATED_BY_USERNAME);
        smFilterables.put("folderPath", FOLDER_PATH);
        smFilterables.put("projectPath", PROJECT_PATH);
        smFilterables.put("projectTitle", PROJECT_TITLE);
        smFilterables.put("task", TASK);
        smFilterables.put("comment", COMMENT);
        smFilterables.put("attachment", ATTACHMENT);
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

        private static final long serialVersionUID = 1323247830816038034L;

        private final String mFieldName;

        DateColumn(String fieldName) {
            mFieldName = fieldName;
        }

        public String getFieldName() {
            return mFieldName;
        }
    }

    /**
     * A numeric column of the list, for numeric filters.
     */
    static class NumberColumn implements NumericFilterable {

        private static final long serialVersionUID = 3548616789691854297L;

        private final String mFieldName;

        NumberColumn(String fieldName) {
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

        private static final long serialVersionUID = -3111136891558009077L;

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

        private static final long serialVersionUID = -4082971054958630653L;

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

        private static final long serialVersionUID = -1356250048272968567L;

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
