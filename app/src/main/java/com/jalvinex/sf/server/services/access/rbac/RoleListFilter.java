/*
 * Decides which columns of a role list accept filters, and of which kind. Four text columns are
 * built once as static constants and stored in a static map under their field names: title,
 * description, projectTitle and projectPathString. These are the names RoleList.getBaseQuery gives
 * its selected members. The is-methods test a name against that map, and every getter goes through
 * one private lookup that returns the column or throws NoSuchFilterException.
 */
package com.jalvinex.sf.server.services.access.rbac;

import com.jalvinex.sf.common.filter.BooleanFilterable;
import com.jalvinex.sf.common.filter.DateFilterable;
import com.jalvinex.sf.common.filter.FieldValueFilterable;
import com.jalvinex.sf.common.filter.Filterable;
import com.jalvinex.sf.common.filter.FilterableCollection;
import com.jalvinex.sf.common.filter.MultiselectFilterable;
import com.jalvinex.sf.common.filter.NoSuchFilterException;
import com.jalvinex.sf.common.filter.NumericFilterable;
import com.jalvinex.sf.common.filter.ObjectTypeFilterable;
import com.jalvinex.sf.common.filter.StringFilter;
import com.jalvinex.sf.common.filter.StringFilterable;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * The columns of a {@link RoleList} that filters can be set on; each column's field name is the
 * name of the list query's member it filters.
 */
public class RoleListFilter implements FilterableCollection, Serializable {

    private static final long serialVersionUID = 1533076428179012303L;

    /** The title of the role. */
    public static final StringFilterable TITLE = new TextColumn("title");

    /** The description of the role. */
    public static final StringFilterable DESCRIPTION = new TextColumn("description");

    /** The title of the project. */
    public static final StringFilterable PROJECT_TITLE = new TextColumn("projectTitle");

    /** The path of the project. */
    public static final StringFilterable PROJECT_PATH_STRING = new TextColumn("projectPathString");

    /** The filterable columns by field name. */
    private static final Map<String, Filterable> smFilterables = new HashMap<String, Filterable>();

    static {
        // This block runs after the four constants above are set, because static initializers run
        // in textual order; placed above them, each getFieldName call would hit a null constant. A
        // repeated field name would quietly replace the earlier entry.
        smFilterables.put(TITLE.getFieldName(), TITLE);
        smFilterables.put(DESCRIPTION.getFieldName(), DESCRIPTION);
        smFilterables.put(PROJECT_TITLE.getFieldName(), PROJECT_TITLE);
        smFilterables.put(PROJECT_PATH_STRING.getFieldName(), PROJECT_PATH_STRING);
    }

    /**
     * A name missing from the map gives null, and instanceof on null is false, so unknown names
     * return false here and in each is-method below; for example "title" gives true and "deleted"
     * gives false.
     */
    public boolean isStringFilterable(String name) {
        return smFilterables.get(name) instanceof StringFilterable;
    }

    /**
     * All four stored columns are TextColumn instances, so this returns true only if that class
     * also counts as a DateFilterable.
     */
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
     * The cast cannot fail, because get has already checked the column against the requested kind.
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

    /**
     * Throws NoSuchFilterException unless the named column is an ObjectTypeFilterable.
     */
    public ObjectTypeFilterable getObjectTypeFilterable(String name) throws NoSuchFilterException {
        return (ObjectTypeFilterable) get(name, ObjectTypeFilterable.class);
    }

    /**
     * @return the column of that name if it takes filters of the kind
     * @throws NoSuchFilterException if the list has no such column
     */
    private static Filterable get(String name, Class<? extends Filterable> kind) throws NoSuchFilterException {
        // A null from the map also fails isInstance, so an unknown name and a column of the wrong
        // kind end in the same exception, which carries the name that was asked for.
        Filterable filterable = smFilterables.get(name);
        if (!kind.isInstance(filterable)) {
            throw new NoSuchFilterException(name);
        }
        return filterable;
    }

    /**
     * A text column of the list, for {@link StringFilter}s.
     */
    private static class TextColumn implements StringFilterable {

        private static final long serialVersionUID = -1212735363519856005L;

        /**
         * The query member this column filters; it is also the column's key in smFilterables.
         */
        private final String mFieldName;

        TextColumn(String fieldName) {
            mFieldName = fieldName;
        }

        public String getFieldName() {
            return mFieldName;
        }

        /**
         * Builds a new array on each call, so a caller that changes it does not affect later
         * callers; every text column offers the same six operations.
         */
        public int[] getStringFilterOperations() {
            return new int[] { StringFilter.CONTAINS, StringFilter.STARTS_WITH, StringFilter.ENDS_WITH,
                StringFilter.EQUALS, StringFilter.NOT_EQUALS, StringFilter.IN };
        }
    }
}
