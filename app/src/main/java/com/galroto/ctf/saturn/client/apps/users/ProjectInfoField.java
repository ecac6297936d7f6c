/*
 * Describes the sortable and filterable fields of a ProjectInfo row. Each constant bundles the
 * JSON field name, a getter function, an optional legacy filter field and a comparator built by
 * GenericComparator from that getter and a SortHelper comparator. Callers resolve a constant from
 * its name through forValue, then use get to read the value, getComparator to sort, or
 * getLegacyFilterField to filter.
 */
package com.galroto.ctf.saturn.client.apps.users;

import com.galroto.ctf.saturn.client.apps.comparators.Field;
import com.galroto.ctf.saturn.client.apps.comparators.Function;
import com.galroto.ctf.saturn.client.apps.comparators.GenericComparator;
import com.galroto.ctf.saturn.client.apps.comparators.SortHelper;
import com.galroto.ctf.saturn.client.apps.project.ProjectInfo;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.jalvinex.sf.common.filter.Filterable;
import com.jalvinex.sf.server.services.core.ProjectListFilter;

import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public enum ProjectInfoField implements Field<ProjectInfo> {

    /**
     * The first three constants use the four-argument constructor and carry a ProjectListFilter
     * field; ParentProject and ProjectMembers use the three-argument one, so their legacy filter
     * field is null.
     */
    ProjectName("title", new ProjectNameGet(), ProjectListFilter.TITLE, SortHelper
            .getStringComparator()),
    ProjectDescription("projectDescription", new ProjectDescriptionGet(), ProjectListFilter.DESCRIPTION,
            SortHelper.getStringComparator()), CreationDate("creationDate", new CreationDateGet(),
                    ProjectListFilter.DATE_CREATED, SortHelper.getDateComparator()), ParentProject(
                            "parentProject", new ParentProjectTitleGet(),
                            SortHelper.getStringComparator()), ProjectMembers("projectMembers",
                                    new ProjectMembersGet(), SortHelper.getIntegerComparator());

    private String mFieldName;

    private Comparator<ProjectInfo> mComparator;

    private Function<ProjectInfo, ?> mGetFunction;

    private Filterable mLegacyFilterField;

    <R extends Comparable<R>> ProjectInfoField(String fieldName, Function<ProjectInfo, R> getFunction,
            Filterable legacyFilterField, Comparator<? super R> delegate) {
        // R must be Comparable and is shared by the getter and the delegate, so the compiler
        // checks that each pair agrees.
        mFieldName = fieldName;
        mGetFunction = getFunction;
        mLegacyFilterField = legacyFilterField;
        // The comparator is built once per constant, so getComparator returns the same instance on
        // every call.
        mComparator = new GenericComparator<ProjectInfo, R>(getFunction, delegate);
    }

    <R extends Comparable<R>> ProjectInfoField(String fieldName, Function<ProjectInfo, R> getFunction,
            Comparator<? super R> delegate) {
        mFieldName = fieldName;
        mGetFunction = getFunction;
        // Set to null explicitly; getLegacyFilterField returns null for these constants, so
        // callers must handle a missing filter field.
        mLegacyFilterField = null;
        mComparator = new GenericComparator<ProjectInfo, R>(getFunction, delegate);
    }

    @Override
    public String getFieldName() {
        return mFieldName;
    }

    @Override
    public Comparator<ProjectInfo> getComparator() {
        return mComparator;
    }

    @Override
    public Filterable getLegacyFilterField() {
        return mLegacyFilterField;
    }

    @Override
    public Object get(ProjectInfo instance) {
        return mGetFunction.apply(instance);
    }

    /**
     * Built in the static block because enum constructors run before static fields are initialized
     * and cannot fill this map themselves.
     */
    private static final Map<String, ProjectInfoField> smMapping;

    static {
        smMapping = new HashMap<>();
        for (ProjectInfoField field : ProjectInfoField.values()) {
            smMapping.put(field.getFieldName(), field);
        }
    }

    @JsonCreator
    public static ProjectInfoField forValue(String value) {
        return smMapping.get(value);
    }

    private static final class ProjectNameGet implements Function<ProjectInfo, String> {

        @Override
        public String apply(ProjectInfo input) {
            return input != null ? input.getTitle() : null;
        }

    }

    private static final class ParentProjectTitleGet implements Function<ProjectInfo, String> {

        @Override
        public String apply(ProjectInfo input) {
            // Null input and a project without a primary parent both give null instead of
            // throwing.
            return input != null ? (input.getPrimaryParent() != null ? input.getPrimaryParent().getTitle()
                    : null) : null;
        }

    }

    private static final class ProjectDescriptionGet implements Function<ProjectInfo, String> {

        @Override
        public String apply(ProjectInfo input) {
            return input != null ? input.getDescription() : null;
        }

    }

    private static final class ProjectMembersGet implements Function<ProjectInfo, Integer> {

        @Override
        public Integer apply(ProjectInfo input) {
            return input != null ? input.getProjectMembers() : null;
        }

    }

    private static final class CreationDateGet implements Function<ProjectInfo, Date> {

        @Override
        public Date apply(ProjectInfo input) {
            return input != null ? input.getCreationDate() : null;
        }

    }

    @Override
    public com.galroto.ctf.common.field.Field getMercuryField() {
        // Always null, so no constant maps to a common.field.Field.
        return null;
    }

}
