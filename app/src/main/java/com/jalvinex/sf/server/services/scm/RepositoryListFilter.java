/*
 * Describes which columns of a repository list accept which kinds of filters, by looking up a
 * column by field name in one static map. Six public constants define the columns: four text
 * columns built from TextColumn and two date columns built from DateColumn, each keyed in the map
 * by its field name in the static block. Every is…Filterable and get…Filterable method reads that
 * map, and the getters go through get, which throws NoSuchFilterException instead of returning
 * null. Instances have no fields of their own, so all of them share the same map.
 */
package com.jalvinex.sf.server.services.scm;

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
 * The columns of a {@link RepositoryList} that filters can be set on; each column's field name is
 * the name of the list query's member it filters.
 */
public class RepositoryListFilter implements FilterableCollection, Serializable {

    /**
     * Fixed so a serialized filter collection keeps its version across builds; the class has no
     * instance fields, so the static map is never serialized with it.
     */
    private static final long serialVersionUID = 3582698857736348742L;

    /** The key of the repository. */
    public static final StringFilterable ID = new TextColumn("id");

    /** The title of the repository. */
    public static final StringFilterable TITLE = new TextColumn("title");

    /** The description of the repository. */
    public static final StringFilterable DESCRIPTION = new TextColumn("description");

    /** The path of the repository's project. */
    public static final StringFilterable PROJECT_PATH_STRING = new TextColumn("projectPathString");

    /** When the repository was created. */
    public static final DateFilterable DATE_CREATED = new DateColumn("dateCreated");

    /** When the repository was changed last. */
    public static final DateFilterable DATE_LAST_MODIFIED = new DateColumn("dateLastModified");

    /** The filterable columns by field name. */
    private static final Map<String, Filterable> smFilterables = new HashMap<String, Filterable>();

    static {
        // Each column is keyed by its own field name, so a new constant must also be put here or
        // every lookup by its name fails; two columns with the same field name would leave only
        // the later one in the map.
        smFilterables.put(ID.getFieldName(), ID);
        smFilterables.put(TITLE.getFieldName(), TITLE);
        smFilterables.put(DESCRIPTION.getFieldName(), DESCRIPTION);
        smFilterables.put(PROJECT_PATH_STRING.getFieldName(), PROJECT_PATH_STRING);
        smFilterables.put(DATE_CREATED.getFieldName(), DATE_CREATED);
        smFilterables.put(DATE_LAST_MODIFIED.getFieldName(), DATE_LAST_MODIFIED);
    }

    /**
     * An unknown name makes the map return null, and instanceof on null is false, so every
     * is…Filterable method answers false rather than throwing.
     */
    public boolean isStringFilterable(String name) {
        return smFilterables.get(name) instanceof StringFilterable;
    }

    public boolean isDateFilterable(String name) {
        return smFilterables.get(name) instanceof DateFilterable;
    }

    public boolean isNumericFilterable(String name) {
        return smFilterables.get(name) instanceof NumericFilterable;
    }

    public boolean isBooleanFilterable(String name) {
        return smFilterables.get(name) instanceof BooleanFilterable;
    }

    public boolean isFieldValueFilterable(String name) {
        return smFilterables.get(name) instanceof FieldValueFilterable;
    }

    public boolean isMultiselectFilterable(String name) {
        return smFilterables.get(name) instanceof MultiselectFilterable;
    }

    /**
     * Each typed getter passes its interface to get and casts the result, so the cast cannot fail
     * once get has returned.
     */
    public StringFilterable getStringFilterable(String name) throws NoSuchFilterException {
        return (StringFilterable) get(name, StringFilterable.class);
    }

    public DateFilterable getDateFilterable(String name) throws NoSuchFilterException {
        return (DateFilterable) get(name, DateFilterable.class);
    }

    public NumericFilterable getNumericFilterable(String name) throws NoSuchFilterException {
        return (NumericFilterable) get(name, NumericFilterable.class);
    }

    public BooleanFilterable getBooleanFilterable(String name) throws NoSuchFilterException {
        return (BooleanFilterable) get(name, BooleanFilterable.class);
    }

    public FieldValueFilterable getFieldValueFilterable(String name) throws NoSuchFilterException {
        return (FieldValueFilterable) get(name, FieldValueFilterable.class);
    }

    public MultiselectFilterable getMultiselectFilterable(String name) throws NoSuchFilterException {
        return (MultiselectFilterable) get(name, MultiselectFilterable.class);
    }

    public ObjectTypeFilterable getObjectTypeFilterable(String name) throws NoSuchFilterException {
        return (ObjectTypeFilterable) get(name, ObjectTypeFilterable.class);
    }

    /**
     * @return the column of that name if it takes filters of the kind
     * @throws NoSuchFilterException if the list has no such column
     */
    private static Filterable get(String name, Class<? extends Filterable> kind) throws NoSuchFilterException {
        // For an unknown name, say "owner", the map gives null, kind.isInstance(null) is false and
        // NoSuchFilterException("owner") is thrown; a known column that does not implement kind is
        // refused the same way.
        Filterable filterable = smFilterables.get(name);
        if (!kind.isInstance(filterable)) {
            throw new NoSuchFilterException(name);
        }
        return filterable;
    }

    /**
     * A text column of the list, for {@link StringFilter}s and searches.
     */
    private static class TextColumn implements StringFilterable, SearchFilterable {

        private static final long serialVersionUID = 3350280355812894018L;

        private final String mFieldName;

        /**
         * Package-private constructor; the shown code creates instances only in the static
         * constants above.
         */
        TextColumn(String fieldName) {
            mFieldName = fieldName;
        }

        public String getFieldName() {
            return mFieldName;
        }

        /**
         * Returns a new array on each call, so a caller changing it leaves other callers' arrays
         * alone; all text columns offer the same six operations.
         */
        public int[] getStringFilterOperations() {
            return new int[] { StringFilter.CONTAINS, StringFilter.STARTS_WITH, StringFilter.ENDS_WITH,
                StringFilter.EQUALS, StringFilter.NOT_EQUALS, StringFilter.IN };
        }
    }

    /**
     * A date column of the list, for date filters.
     */
    private static class DateColumn implements DateFilterable {

        private static final long serialVersionUID = 240328802417081059L;

        /**
         * The field name is the only state of a date column; unlike a text column, it offers no
         * list of operations.
         */
        private final String mFieldName;

        DateColumn(String fieldName) {
            mFieldName = fieldName;
        }

        public String getFieldName() {
            return mFieldName;
        }
    }

}
