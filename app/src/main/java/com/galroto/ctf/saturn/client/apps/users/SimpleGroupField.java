/*
 * Describes the SimpleGroup properties a client may name for sorting and field access. Each
 * constant binds a JSON field name, a null-safe getter, a GroupListFilter field, and a comparator
 * built once from that getter and a string comparator. A static map from field name to constant
 * backs forValue, which Jackson calls through JsonCreator to turn a string into a constant.
 * getMercuryField returns null for both constants.
 */
package com.galroto.ctf.saturn.client.apps.users;

import com.galroto.ctf.saturn.client.apps.comparators.Field;
import com.galroto.ctf.saturn.client.apps.comparators.Function;
import com.galroto.ctf.saturn.client.apps.comparators.GenericComparator;
import com.galroto.ctf.saturn.client.apps.comparators.SortHelper;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.jalvinex.sf.common.filter.Filterable;
import com.jalvinex.sf.server.services.group.GroupListFilter;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

public enum SimpleGroupField implements Field<SimpleGroup> {

    FullName("fullName", new FullNameGet(), GroupListFilter.FULL_NAME, SortHelper.getStringComparator()),
    Description("description", new DescriptionGet(), GroupListFilter.DESCRIPTION, SortHelper.getStringComparator()),
    ;

    private String mFieldName;
    private Comparator<SimpleGroup> mComparator;
    private Function<SimpleGroup, ?> mGetFunction;
    private Filterable mLegacyFilterField;

    /**
     * Filled in the static block, because enum constructors run before static fields are
     * initialized and could not reach this map.
     */
    private static final Map<String, SimpleGroupField> smMapping = new HashMap<String, SimpleGroupField>();

    static {
        for (SimpleGroupField f : values())
            smMapping.put(f.getFieldName(), f);
    }

    /**
     * R ties the getter's result type to the delegate comparator; the getter is stored untyped for
     * get().
     */
    private <R extends Comparable<R>> SimpleGroupField(String fieldName, Function<SimpleGroup, R> getFunction,
                                                       Filterable legacyFilterField, Comparator<? super R> delegate) {
        mFieldName = fieldName;
        mGetFunction = getFunction;
        mLegacyFilterField = legacyFilterField;
        mComparator = new GenericComparator<SimpleGroup, R>(getFunction, delegate);
    }

    public String getFieldName() {
        return mFieldName;
    }

    @Override
    public Comparator<SimpleGroup> getComparator() {
        return mComparator;
    }

    @Override
    public Filterable getLegacyFilterField() {
        return mLegacyFilterField;
    }

    @Override
    public com.galroto.ctf.common.field.Field getMercuryField() {
        return null;
    }

    @Override
    public Object get(SimpleGroup instance) {
        return mGetFunction.apply(instance);
    }

    @JsonCreator
    public static SimpleGroupField forValue(String value) {
        return smMapping.get(value);
    }

    private static final class FullNameGet implements Function<SimpleGroup, String> {
        @Override
        public String apply(SimpleGroup input) {
            // A null group yields null instead of throwing.
            return (input != null) ? input.getFullName() : null;
        }
    }

    private static final class DescriptionGet implements Function<SimpleGroup, String> {
        @Override
        public String apply(SimpleGroup input) {
            return (input != null) ? input.getDescription() : null;
        }
    }
}
