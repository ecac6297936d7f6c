/*
 * Maps the fixed, filterable columns of a project list to their kinds so that callers can look
 * them up by field name. Each public constant is one column whose field name is the key in a
 * static map, filled once when the class loads and only read after that. The is methods answer
 * whether a name is a column of a given kind, and the typed getters return that column or throw.
 * The nested column classes hold only a field name. The interface each one implements sets the
 * kind, and that kind is all the lookups test.
 */
package com.jalvinex.sf.server.services.core;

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
 * The columns of a {@link ExtraDetailedProjectList} that filters can be set on; each column's field name is the
 * name of the list query's member it filters.
 */
public class ExtraDetailedProjectListFilter implements FilterableCollection, Serializable {

    private static final long serialVersionUID = -878077694450831726L;

    /** The title. */
    public static final StringFilterable TITLE = new TextColumn("title");

    /** The description. */
    public static final StringFilterable DESCRIPTION = new TextColumn("description");

    /** The titles of the categories. */
    public static final StringFilterable CATEGORIES = new TextColumn("categories");

    /** When the project was last active. */
    public static final DateFilterable LAST_ACTIVITY = new DateColumn("lastActivity");

    /** The activity ranking. */
    public static final NumericFilterable ACTIVITY_RANKING = new NumberColumn("activityRanking");

    /** The number of members. */
    public static final NumericFilterable MEMBER_COUNT = new NumberColumn("memberCount");

    /** The number of downloads. */
    public static final NumericFilterable AGGREGATE_DOWNLOAD_COUNT = new NumberColumn("aggregateDownloadCount");

    /** Whether the project has a public package. */
    public static final BooleanFilterable HAS_PUBLIC_PACKAGE = new FlagColumn("hasPublicPackage");

    /** The filterable columns by field name. */
    private static final Map<String, Filterable> smFilterables = new HashMap<String, Filterable>();

    static {
        // The constants above must already be set when this block runs. That holds only because
        // they come first in the file, so moving the block above them would make getFieldName fail
        // on null. Two columns with the same field name would leave only the later one in the map.
        smFilterables.put(TITLE.getFieldName(), TITLE);
        smFilterables.put(DESCRIPTION.getFieldName(), DESCRIPTION);
        smFilterables.put(CATEGORIES.getFieldName(), CATEGORIES);
        smFilterables.put(LAST_ACTIVITY.getFieldName(), LAST_ACTIVITY);
        smFilterables.put(ACTIVITY_RANKING.getFieldName(), ACTIVITY_RANKING);
        smFilterables.put(MEMBER_COUNT.getFieldName(), MEMBER_COUNT);
        smFilterables.put(AGGREGATE_DOWNLOAD_COUNT.getFieldName(), AGGREGATE_DOWNLOAD_COUNT);
        smFilterables.put(HAS_PUBLIC_PACKAGE.getFieldName(), HAS_PUBLIC_PACKAGE);
    }

    /**
     * An unknown name makes the map return null, and instanceof on null is false. These checks
     * therefore answer false rather than throwing, unlike the typed getters below.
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
     * Each typed getter hands the kind to get, which has already checked that the column is an
     * instance of it, so the cast here cannot fail.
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

    /**
     * This getter and the two after it succeed only when a column in the map implements the asked
     * interface. For any other name they throw NoSuchFilterException.
     */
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
        // For example, getDateFilterable("owner") finds no entry, so filterable is null.
        Filterable filterable = smFilterables.get(name);
        // isInstance(null) is false, so a missing name and a column of the wrong kind both end in
        // the same exception.
        if (!kind.isInstance(filterable)) {
            throw new NoSuchFilterException(name);
        }
        return filterable;
    }

    /**
     * A text column of the list, for {@link StringFilter}s.
     */
    private static class TextColumn implements StringFilterable {

        private static final long serialVersionUID = -8186119808777749868L;

        private final String mFieldName;

        TextColumn(String fieldName) {
            mFieldName = fieldName;
        }

        public String getFieldName() {
            return mFieldName;
        }

        /**
         * A new array is built on each call, so a caller that changes the returned array does not
         * change what later callers get. Text columns offer six operations: contains, starts with,
         * ends with, equals, not equals and in.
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

        private static final long serialVersionUID = -6981784815100231145L;

        private final String mFieldName;

        /**
         * Only the field name is kept here. The date kind comes from the DateFilterable interface,
         * which is what isDateFilterable and getDateFilterable test.
         */
        DateColumn(String fieldName) {
            mFieldName = fieldName;
        }

        public String getFieldName() {
            return mFieldName;
        }
    }

    /**
     * A number column of the list, for numeric filters.
     */
    private static class NumberColumn implements NumericFilterable {

        private static final long serialVersionUID = -3351406125431982271L;

        private final String mFieldName;

        /**
         * The numeric kind comes from implementing NumericFilterable. ACTIVITY_RANKING,
         * MEMBER_COUNT and AGGREGATE_DOWNLOAD_COUNT all share this class and differ only in field
         * name.
         */
        NumberColumn(String fieldName) {
            mFieldName = fieldName;
        }

        public String getFieldName() {
            return mFieldName;
        }
    }

    /**
     * A true/false column of the list, for boolean filters.
     */
    private static class FlagColumn implements BooleanFilterable {

        private static final long serialVersionUID = 4070179892339805060L;

        private final String mFieldName;

        /**
         * The field name given here becomes the map key, so
         * getBooleanFilterable("hasPublicPackage") returns HAS_PUBLIC_PACKAGE.
         */
        FlagColumn(String fieldName) {
            mFieldName = fieldName;
        }

        public String getFieldName() {
            return mFieldName;
        }
    }
}
