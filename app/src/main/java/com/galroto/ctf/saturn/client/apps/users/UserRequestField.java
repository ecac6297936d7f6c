/*
 * Sortable, filterable fields of a user request. Each constant pairs a JSON field name with a
 * getter, a legacy filter field and a comparator built from the getter. A static map from field
 * name to constant lets Jackson turn a name such as applyDate back into a constant.
 */
package com.galroto.ctf.saturn.client.apps.users;

import com.galroto.ctf.saturn.client.apps.comparators.Field;
import com.galroto.ctf.saturn.client.apps.comparators.Function;
import com.galroto.ctf.saturn.client.apps.comparators.GenericComparator;
import com.galroto.ctf.saturn.client.apps.comparators.SortHelper;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.jalvinex.sf.common.filter.Filterable;
import com.jalvinex.sf.server.services.core.UserRequestListFilter;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

public enum UserRequestField implements Field<UserRequest> {
    /**
     * Full name and email sort with the shared string comparator on the getter's value.
     */
    FullName("fullName", new FullNameGet(), UserRequestListFilter.FULL_NAME,
            SortHelper.getStringComparator()), Email("email", new EmailGet(),
            UserRequestListFilter.EMAIL, SortHelper.getStringComparator()),
    /**
     * Apply date passes a null delegate comparator to GenericComparator.
     */
    ApplyDate("applyDate", new ApplyDateGet(),
            UserRequestListFilter.CREATED_DATE, null);

    private String mFieldName;
    private Function<UserRequest, ?> mGetFunction;
    private Comparator<UserRequest> mComparator;
    private Filterable mLegacyFilterField;
    private static final Map<String, UserRequestField> smMapping;

    static {
        // The static block runs after all constants are built, so values() is complete when the
        // map is filled; a duplicate field name would keep the last constant.
        smMapping = new HashMap<>();
        for (UserRequestField field : values()) {
            smMapping.put(field.getFieldName(), field);
        }
    }

    <R extends Comparable<R>> UserRequestField(String fieldName,
            Function<UserRequest, R> getFunction,
            Filterable legacyFilterField, Comparator<? super R> delegate) {
        mFieldName = fieldName;
        mGetFunction = getFunction;
        mLegacyFilterField = legacyFilterField;
        // The comparator is made once per constant and applies the delegate to the values the
        // getter extracts.
        mComparator = new GenericComparator<>(getFunction, delegate);
    }

    @Override
    public String getFieldName() {
        return mFieldName;
    }

    @Override
    public Comparator<UserRequest> getComparator() {
        return mComparator;
    }

    @Override
    public Filterable getLegacyFilterField() {
        return mLegacyFilterField;
    }

    @Override
    public Object get(UserRequest instance) {
        return mGetFunction.apply(instance);
    }

    @JsonCreator
    public static UserRequestField forValue(String value) {
        // An unknown or null name gives null instead of an exception.
        return smMapping.get(value);
    }

    private static final class FullNameGet implements
            Function<UserRequest, String> {
        @Override
        public String apply(UserRequest input) {
            // Each getter returns null for a null request rather than throwing.
            return (input != null ? input.getFullName() : null);
        }
    }

    private static final class EmailGet implements
            Function<UserRequest, String> {
        @Override
        public String apply(UserRequest input) {
            return (input != null ? input.getEmail() : null);
        }
    }

    private static final class ApplyDateGet implements
            Function<UserRequest, Long> {
        @Override
        public Long apply(UserRequest input) {
            return (input != null ? input.getApplyDate() : null);
        }
    }

    @Override
    public com.galroto.ctf.common.field.Field getMercuryField() {
        // Always returns null; no common field backs these fields.
        return null;
    }
}
