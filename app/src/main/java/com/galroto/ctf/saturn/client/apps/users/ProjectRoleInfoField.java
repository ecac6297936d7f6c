/*
 * Describes the two sortable fields of a ProjectRoleInfo row: each constant pairs a JSON name with
 * a getter and a comparator built from them, and forValue maps a name back to its constant.
 */
package com.galroto.ctf.saturn.client.apps.users;

import com.galroto.ctf.saturn.client.apps.comparators.Field;
import com.galroto.ctf.saturn.client.apps.comparators.Function;
import com.galroto.ctf.saturn.client.apps.comparators.GenericComparator;
import com.galroto.ctf.saturn.client.apps.comparators.SortHelper;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.jalvinex.sf.common.filter.Filterable;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

public enum ProjectRoleInfoField implements Field<ProjectRoleInfo> {

    /**
     * The name for Title is "project", not "title", so requests must use "project" to sort by
     * getTitle.
     */
    Title("project", new TitleGet(), SortHelper.getStringComparator()), Description("description",
            new DescriptionGet(), SortHelper.getStringComparator());

    private String mFieldName;

    private Comparator<ProjectRoleInfo> mComparator;

    private Function<ProjectRoleInfo, ?> mGetFunction;

    <R extends Comparable<R>> ProjectRoleInfoField(String fieldName, Function<ProjectRoleInfo, R> getFunction,
            Comparator<? super R> delegate) {
        mFieldName = fieldName;
        mGetFunction = getFunction;
        // Only one constructor exists, and no constant carries a legacy filter field.
        mComparator = new GenericComparator<ProjectRoleInfo, R>(getFunction, delegate);
    }

    @Override
    public String getFieldName() {
        return mFieldName;
    }

    @Override
    public Comparator<ProjectRoleInfo> getComparator() {
        return mComparator;
    }

    @Override
    public Object get(ProjectRoleInfo instance) {
        return mGetFunction.apply(instance);
    }

    /**
     * Filled in the static block after all constants exist, since an enum constructor cannot touch
     * this static field.
     */
    private static final Map<String, ProjectRoleInfoField> smMapping;

    static {
        smMapping = new HashMap<>();
        for (ProjectRoleInfoField field : ProjectRoleInfoField.values()) {
            smMapping.put(field.getFieldName(), field);
        }
    }

    @JsonCreator
    public static ProjectRoleInfoField forValue(String value) {
        // Unknown or mismatched-case names give null, e.g. "Title" gives null while "project"
        // gives Title.
        return smMapping.get(value);
    }

    @Override
    public Filterable getLegacyFilterField() {
        // Always null, so these fields cannot be used with legacy filters.
        return null;
    }

    private static final class TitleGet implements Function<ProjectRoleInfo, String> {

        @Override
        public String apply(ProjectRoleInfo input) {
            // Each getter returns null for null input rather than throwing.
            return input != null ? input.getTitle() : null;
        }

    }

    private static final class DescriptionGet implements Function<ProjectRoleInfo, String> {

        @Override
        public String apply(ProjectRoleInfo input) {
            return input != null ? input.getDescription() : null;
        }

    }

    @Override
    public com.galroto.ctf.common.field.Field getMercuryField() {
        return null;
    }

}
