package com.jalvinex.sf.server.services.tracker;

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
 * The columns of an {@link ArtifactList} that filters can be set on. A column's field name is the
 * alias of the list query's member it filters; columns are looked up by the same name.
 */
public class ArtifactListFilter implements FilterableCollection, Serializable {

    private static final long serialVersionUID = 3013327968795973681L;

    /** The key of the artifact. */
    public static final StringFilterable ID = new TextColumn("id");

    /** The title. */
    public static final StringFilterable TITLE = new TextColumn("title");

    /** The description. */
    public static final StringFilterable DESCRIPTION = new TextColumn("description");

    /** The status. */
    public static final FieldValueFilterable STATUS = new ValueColumn("status");

    /** The class of the status: "Open" or "Close". */
    public static final StringFilterable STATUS_CLASS = new TextColumn("statusClass");

    /** The category. */
    public static final FieldValueFilterable CATEGORY = new ValueColumn("category");

    /** The customer. */
    public static final FieldValueFilterable CUSTOMER = new ValueColumn("customer");

    /** The group. */
    public static final FieldValueFilterable ARTIFACT_GROUP = new ValueColumn("artifactGroup");

    /** The priority. */
    public static final NumericFilterable PRIORITY = new NumberValueColumn("priority");

    /** The estimated effort. */
    public static final NumericFilterable ESTIMATED_EFFORT = new NumberColumn("estimatedEffort");

    /** The actual effort. */
    public static final NumericFilterable ACTUAL_EFFORT = new NumberColumn("actualEffort");

    /** The remaining effort. */
    public static final NumericFilterable REMAINING_EFFORT = new NumberColumn("remainingEffort");

    /** The story points. */
    public static final NumericFilterable POINTS = new NumberColumn("points");

    /** Whether the efforts are summed up from the children. */
    public static final BooleanFilterable AUTOSUMMING = new FlagColumn("autosumming");

    /** Whether the points are summed up from the children. */
    public static final BooleanFilterable AUTO_SUMMING_POINTS = new FlagColumn("autoSummingPoints");

    /** When the artifact was closed. */
    public static final DateFilterable CLOSE_DATE = new DateColumn("closeDate");

    /** The username of the assignee. */
    public static final StringFilterable ASSIGNED_TO_USERNAME = new TextColumn("assignedToUsername");

    /** The full name of the assignee. */
    public static final StringFilterable ASSIGNED_TO_FULLNAME = new TextColumn("assignedToFullname");

    /** The username of the submitter. */
    public static final StringFilterable SUBMITTED_BY_USERNAME = new TextColumn("submittedByUsername");

    /** The full name of the submitter. */
    public static final StringFilterable SUBMITTED_BY_FULLNAME = new TextColumn("submittedByFullname");

    /** When the artifact was submitted. */
    public static final DateFilterable SUBMITTED_DATE = new DateColumn("submittedDate");

    /** When the artifact was changed last. */
    public static final DateFilterable LAST_MODIFIED_DATE = new DateColumn("lastModifiedDate");

    /** The key of the tracker. */
    public static final StringFilterable FOLDER_ID = new TextColumn("folderId");

    /** The path of the tracker within its project. */
    public static final StringFilterable FOLDER_PATH_STRING = new TextSearchColumn("folderPathString");

    /** The key of the project. */
    public static final StringFilterable PROJECT_ID = new TextColumn("projectId");

    /** The path of the project. */
    public static final StringFilterable PROJECT_PATH_STRING = new TextSearchColumn("projectPathString");

    /** The title of the project (the project choice of My Page's artifacts I submitted). */
    public static final StringFilterable PROJECT_TITLE = new TextColumn("projectTitle");

    /** The key of the planning folder. */
    public static final StringFilterable PLANNING_FOLDER_ID = new TextColumn("planningFolderId");

    /** The key of the team. */
    public static final StringFilterable TEAM_ID = new TextColumn("teamId");

    /** The filterable columns by the name filters ask for. */
    private static final Map<String, Filterable> smFilterables = new HashMap<String, Filterable>();

    static {
        smFilterables.put("id", ID);
        smFilterables.put("title", TITLE);
        smFilterables.put("description", DESCRIPTION);
        smFilterables.put("status", STATUS);
        smFilterables.put("statusClass", STATUS_CLASS);
        smFilterables.put("category", CATEGORY);
        smFilterables.put("customer", CUSTOMER);
        smFilterables.put("artifactGroup", ARTIFACT_GROUP);
        smFilterables.put("priority", PRIORITY);
        smFilterables.put("estimatedEffort", ESTIMATED_EFFORT);
        smFilterables.put("actualEffort", ACTUAL_EFFORT);
        smFilterables.put("remainingEffort", REMAINING_EFFORT);
        smFilterables.put("points", POINTS);
        smFilterables.put("autosumming", AUTOSUMMING);
        smFilterables.put("autoSummingPoints", AUTO_SUMMING_POINTS);
        smFilterables.put("closeDate", CLOSE_DATE);
        smFilterables.put("assignedToUsername", ASSIGNED_TO_USERNAME);
        smFilterables.put("assignedToFullname", ASSIGNED_TO_FULLNAME);
        smFilterables.put("submittedByUsername", SUBMITTED_BY_USERNAME);
        smFilterables.put("submittedByFullname", SUBMITTED_BY_FULLNAME);
        smFilterables.put("submittedDate", SUBMITTED_DATE);
        smFilterables.put("lastModifiedDate", LAST_MODIFIED_DATE);
        smFilterables.put("folderId", FOLDER_ID);
        smFilterables.put("folderPathString", FOLDER_PATH_STRING);
        smFilterables.put("projectId", PROJECT_ID);
        smFilterables.put("projectPathString", PROJECT_PATH_STRING);
        smFilterables.put("projectTitle", PROJECT_TITLE);
        smFilterables.put("planningFolderId", PLANNING_FOLDER_ID);
        smFilterables.put("teamId", TEAM_ID);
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

        private static final long serialVersionUID = 3045631998164908009L;

        private final String mFieldName;

        DateColumn(String fieldName) {
            mFieldName = fieldName;
        }

        public String getFieldName() {
            return mFieldName;
        }
    }

    /**
     * A true/false column of the list, for boolean filters.
     */
    static class FlagColumn implements BooleanFilterable {

        private static final long serialVersionUID = 4003939750426119611L;

        private final String mFieldName;

        FlagColumn(String fieldName) {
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

        private static final long serialVersionUID = -1615876228610887533L;

        private final String mFieldName;

        MultiselectColumn(String fieldName) {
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

        private static final long serialVersionUID = -2829246387067230249L;

        private final String mFieldName;

        NumberColumn(String fieldName) {
            mFieldName = fieldName;
        }

        public String getFieldName() {
            return mFieldName;
        }
    }

    /**
     * A numeric column holding the value of a select field (e.g. the priority), for numeric and
     * field value filters.
     */
    static class NumberValueColumn implements NumericFilterable, FieldValueFilterable {

        private static final long serialVersionUID = 1380387038341111568L;

        private final String mFieldName;

        NumberValueColumn(String fieldName) {
            mFieldName = fieldName;
        }

        public String getFieldName() {
            return mFieldName;
        }

        public StringFilterable getStringFilterable() {
            return new TextColumn(mFieldName);
        }
    }

    /**
     * Text searched by a search filter: the text columns of the list (or, for comments and
     * attachments, the texts attached to the listed objects).
     */
    static class SearchColumn implements SearchFilterable {

        private static final long serialVersionUID = -741452722975606963L;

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

        private static final long serialVersionUID = 205277237299007199L;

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

        private static final long serialVersionUID = 3096752849859580306L;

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

        private static final long serialVersionUID = 89678927805488189L;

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
