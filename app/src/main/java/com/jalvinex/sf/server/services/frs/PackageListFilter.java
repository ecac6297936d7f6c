/*
 * Declares the four columns of a package list that accept filters and answers the filter
 * framework's questions about them. Each column is keyed in a static map by its field name. The is
 * methods report whether a name maps to a column of a given kind, and the get methods return that
 * column or throw NoSuchFilterException through one shared lookup. Three columns are text columns
 * that take string filters and searches, and "package" is a search column. The map is filled once
 * in the static block and only read afterwards, and all instances share it.
 */
package com.jalvinex.sf.server.services.frs;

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
 * The columns of a {@link PackageList} that filters can be set on; each column's field name is the
 * name of the list query's member it filters.
 */
public class PackageListFilter implements FilterableCollection, Serializable {

    private static final long serialVersionUID = -2592584555165410125L;

    /** The key of the package. */
    public static final StringFilterable ID = new TextColumn("id");

    /** The folder path of the package. */
    public static final StringFilterable PATH_STRING = new TextColumn("pathString");

    /** The path of the package's project. */
    public static final StringFilterable PROJECT_PATH_STRING = new TextColumn("projectPathString");

    /** The text columns of the package, for searches. */
    public static final SearchFilterable PACKAGE = new SearchColumn("package");

    /** The filterable columns by field name. */
    private static final Map<String, Filterable> smFilterables = new HashMap<String, Filterable>();

    static {
        // Keys come from each column's own field name, so a column's field name is the name
        // callers must pass. If two columns had the same field name, the later put would replace
        // the earlier column.
        smFilterables.put(ID.getFieldName(), ID);
        smFilterables.put(PATH_STRING.getFieldName(), PATH_STRING);
        smFilterables.put(PROJECT_PATH_STRING.getFieldName(), PROJECT_PATH_STRING);
        smFilterables.put(PACKAGE.getFieldName(), PACKAGE);
    }

    /**
     * An unknown name gives null from the map, and instanceof on null is false, so an unknown name
     * reports false rather than throwing.
     */
    public boolean isStringFilterable(String name) {
        return smFilterables.get(name) instanceof StringFilterable;
    }

    public boolean isDateFilterable(String name) {
        return smFilterables.get(name) instanceof DateFilterable;
    }

    /**
     * Each answer depends only on which interfaces the column classes below implement, not on any
     * per-column setting.
     */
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
     * The cast cannot fail, since get has already checked the column against StringFilterable; the
     * same holds for each typed getter below.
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
        // An unknown name gives null, which also fails isInstance, so an unknown name and a name
        // of the wrong kind raise the same exception.
        Filterable filterable = smFilterables.get(name);
        // The same name can pass for one kind and fail for another, because isInstance checks the
        // column's class against the requested interface. For example, get("id",
        // SearchFilterable.class) returns the text column, since TextColumn implements
        // SearchFilterable.
        if (!kind.isInstance(filterable)) {
            throw new NoSuchFilterException(name);
        }
        return filterable;
    }

    /**
     * A text column of the list, for {@link StringFilter}s and searches.
     */
    private static class TextColumn implements StringFilterable, SearchFilterable {

        private static final long serialVersionUID = -3413697366303654259L;

        private final String mFieldName;

        /**
         * The field name must equal the name of the list query's member that the column filters.
         */
        TextColumn(String fieldName) {
            mFieldName = fieldName;
        }

        public String getFieldName() {
            return mFieldName;
        }

        /**
         * Returns a new array on each call, so a caller that changes it does not affect later
         * calls; every text column offers these same six operations.
         */
        public int[] getStringFilterOperations() {
            return new int[] { StringFilter.CONTAINS, StringFilter.STARTS_WITH, StringFilter.ENDS_WITH,
                StringFilter.EQUALS, StringFilter.NOT_EQUALS, StringFilter.IN };
        }
    }

    /**
     * The text columns of the list, searched together by a search filter.
     */
    private static class SearchColumn implements SearchFilterable {

        private static final long serialVersionUID = 719179162181501741L;

        private final String mFieldName;

        SearchColumn(String fieldName) {
            mFieldName = fieldName;
        }

        public String getFieldName() {
            return mFieldName;
        }
    }

}
