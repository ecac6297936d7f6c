/*
 * Fields of a user's role rows. Each constant holds a JSON field name, a getter and an optional
 * legacy filter field, and a static map lets Jackson resolve a field name back to a constant.
 */
package com.galroto.ctf.saturn.client.apps.users;

import com.galroto.ctf.saturn.client.apps.comparators.Field;
import com.galroto.ctf.saturn.client.apps.comparators.Function;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.jalvinex.sf.common.filter.Filterable;
import com.jalvinex.sf.server.services.access.rbac.RoleRow;
import com.jalvinex.sf.server.services.core.ProjectListFilter;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

public enum UserRoleField implements Field<RoleRow> {
    /**
     * Project and Description filter on the project list's title and description; Roles is built
     * with no getter and no filter field.
     */
    Project("project", new Project(), ProjectListFilter.TITLE), Description(
            "description", new Description(), ProjectListFilter.DESCRIPTION), Roles(
            "roles", null);

    private String mFieldName;
    private Function<RoleRow, ?> mGetFunction;
    private Comparator<RoleRow> mComparator;
    /**
     * Starts null so that constants made with the two-argument constructor have no filter field.
     */
    private Filterable mLegacyFilterField = null;
    private static final Map<String, UserRoleField> smMapping;

    static {
        // Filled after every constant exists, keyed by field name.
        smMapping = new HashMap<>();
        for (UserRoleField field : values()) {
            smMapping.put(field.getFieldName(), field);
        }
    }

    <R extends Comparable<R>> UserRoleField(String fieldName,
            Function<RoleRow, R> getFunction) {
        mFieldName = fieldName;
        mGetFunction = getFunction;
    }

    <R extends Comparable<R>> UserRoleField(String fieldName,
            Function<RoleRow, R> getFunction, Filterable legacyFilterField) {
        mFieldName = fieldName;
        mGetFunction = getFunction;
        mLegacyFilterField = legacyFilterField;
    }

    @Override
    public Comparator<RoleRow> getComparator() {
        return mComparator;
    }

    @JsonCreator
    public static UserRoleField forValue(String value) {
        // Returns null for a name that matches no constant.
        return smMapping.get(value);
    }

    @Override
    public String getFieldName() {
        return mFieldName;
    }

    @Override
    public Filterable getLegacyFilterField() {
        return mLegacyFilterField;
    }

    @Override
    public Object get(RoleRow instance) {
        // Delegates to the constant's getter on the given row.
        return mGetFunction.apply(instance);
    }

    private static final class Project implements Function<RoleRow, String> {
        @Override
        public String apply(RoleRow input) {
            // Returns null for a null row instead of throwing.
            return (input != null ? input.getProjectTitle() : null);
        }
    }

    private static final class Description implements
            Function<RoleRow, String> {
        @Override
        public String apply(RoleRow input) {
            return (input != null ? input.getDescription() : null);
        }
    }

    @Override
    public com.galroto.ctf.common.field.Field getMercuryField() {
        // Always null; no common field backs role fields.
        return null;
    }
}
