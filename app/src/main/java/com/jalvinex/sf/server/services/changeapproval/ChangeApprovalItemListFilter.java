/*
 * Tells a filter framework which named columns of the pending change list accept which kind of
 * filter. A static map, filled once when the class loads, holds eight text fields and one date
 * field. The is-methods look a name up in that map and test the type of what they find. Each
 * get-method asks its is-method first and only then casts, so an unknown name or a name of the
 * wrong kind ends in NoSuchFilterException. Numeric, boolean, field value, multiselect and object
 * type filters are never offered.
 */
package com.jalvinex.sf.server.services.changeapproval;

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

import java.util.HashMap;
import java.util.Map;

/**
 * The fields of a {@link ChangeApprovalItemList} that filters can be set on: the text columns of
 * the list and the date the changes were asked for.
 */
public class ChangeApprovalItemListFilter implements FilterableCollection {

    /** The fields by name. */
    private static final Map<String, Filterable> smFilterables = new HashMap<String, Filterable>();

    static {
        // These names are the same as the text properties of ChangeApprovalItemRow; each becomes a
        // TextField keyed by its own name.
        for (String name : new String[] { "title", "itemName", "createdByUsername", "createdByFullName",
            "projectTitle", "projectPathString", "folderTitle", "folderPathString" }) {
            smFilterables.put(name, new TextField(name));
        }
        // dateCreated is the only date column; putting a name twice would replace the earlier
        // entry.
        smFilterables.put("dateCreated", new DateField("dateCreated"));
    }

    public boolean isStringFilterable(String name) {
        // An unknown name gives null, and null is never an instance, so the answer is false rather
        // than an exception; "dateCreated" maps to a DateField and also gives false.
        return smFilterables.get(name) instanceof StringFilterable;
    }

    public boolean isDateFilterable(String name) {
        return smFilterables.get(name) instanceof DateFilterable;
    }

    /**
     * No numeric column is registered, so this is false for every name, as are the three checks
     * below.
     */
    public boolean isNumericFilterable(String name) {
        return false;
    }

    public boolean isBooleanFilterable(String name) {
        return false;
    }

    public boolean isFieldValueFilterable(String name) {
        return false;
    }

    public boolean isMultiselectFilterable(String name) {
        return false;
    }

    public StringFilterable getStringFilterable(String name) throws NoSuchFilterException {
        // Checking first keeps the cast safe: asking for "dateCreated" here throws
        // NoSuchFilterException instead of ClassCastException.
        if (!isStringFilterable(name)) {
            throw new NoSuchFilterException(name);
        }
        return (StringFilterable) smFilterables.get(name);
    }

    public DateFilterable getDateFilterable(String name) throws NoSuchFilterException {
        if (!isDateFilterable(name)) {
            throw new NoSuchFilterException(name);
        }
        return (DateFilterable) smFilterables.get(name);
    }

    /**
     * Throws for every name, since the map holds no numeric field.
     */
    public NumericFilterable getNumericFilterable(String name) throws NoSuchFilterException {
        throw new NoSuchFilterException(name);
    }

    public BooleanFilterable getBooleanFilterable(String name) throws NoSuchFilterException {
        throw new NoSuchFilterException(name);
    }

    public FieldValueFilterable getFieldValueFilterable(String name) throws NoSuchFilterException {
        throw new NoSuchFilterException(name);
    }

    public MultiselectFilterable getMultiselectFilterable(String name) throws NoSuchFilterException {
        throw new NoSuchFilterException(name);
    }

    public ObjectTypeFilterable getObjectTypeFilterable(String name) throws NoSuchFilterException {
        throw new NoSuchFilterException(name);
    }

    /**
     * A text column of the list.
     */
    private static class TextField implements StringFilterable {

        private static final long serialVersionUID = -3786094577848934719L;

        private final String mFieldName;

        TextField(String fieldName) {
            mFieldName = fieldName;
        }

        public String getFieldName() {
            return mFieldName;
        }

        /**
         * A new array on each call, so a caller that changes it does not change later answers.
         */
        public int[] getStringFilterOperations() {
            return new int[] { StringFilter.CONTAINS, StringFilter.STARTS_WITH, StringFilter.ENDS_WITH,
                StringFilter.EQUALS, StringFilter.NOT_EQUALS, StringFilter.IN };
        }
    }

    /**
     * A date column of the list.
     */
    private static class DateField implements DateFilterable {

        private static final long serialVersionUID = 1529104376962532212L;

        private final String mFieldName;

        /**
         * A date column lists no operations; it only carries its column name.
         */
        DateField(String fieldName) {
            mFieldName = fieldName;
        }

        public String getFieldName() {
            return mFieldName;
        }
    }
}
