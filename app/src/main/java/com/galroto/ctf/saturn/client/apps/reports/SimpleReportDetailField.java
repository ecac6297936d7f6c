/*
 * Describes each sortable column of a listing of SimpleReportDetail rows. Every constant pairs a
 * client field name, a common Field descriptor, a getter function and a comparator that
 * GenericComparator builds from that getter and a delegate comparator. Jackson turns an incoming
 * string into a constant through forValue, which looks it up in a static map keyed by field name,
 * and get reads the matching value from a row.
 */
package com.galroto.ctf.saturn.client.apps.reports;

import com.galroto.ctf.common.field.ReportDetailField;
import com.galroto.ctf.saturn.client.apps.comparators.Field;
import com.galroto.ctf.saturn.client.apps.comparators.Function;
import com.galroto.ctf.saturn.client.apps.comparators.GenericComparator;
import com.galroto.ctf.saturn.client.apps.comparators.SortHelper;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.jalvinex.sf.common.filter.Filterable;

import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public enum SimpleReportDetailField implements Field<SimpleReportDetail> {

    Title("title", ReportDetailField.REPORT_TITLE, new TitleGet(), SortHelper.getStringComparator()),
    Type("type", ReportDetailField.REPORT_TYPE, new TypeGet(), SortHelper.getStringComparator()),
    Category("category", ReportDetailField.REPORT_CATEGORY, new CategoryGet(), SortHelper.getStringComparator()),
    CreatedBy("createdBy", ReportDetailField.REPORT_CREATED_BY, new CreatedByGet(), SortHelper.getStringComparator()),
    /**
     * The two date columns pass a null delegate instead of the string comparator, so how they
     * order rests on GenericComparator's handling of a null delegate.
     */
    DateCreated("dateCreated", ReportDetailField.REPORT_CREATED_DATE, new DateCreatedGet(), null),
    DateModified("dateModified", ReportDetailField.REPORT_MODIFIED_DATE, new DateModifiedGet(), null),
    AccessLevel("accessLevel", ReportDetailField.REPORT_ACCESS_LEVEL, new AccessLevelGet(), SortHelper.getStringComparator());

    private String mFieldName;
    private Comparator<SimpleReportDetail> mComparator;
    private Function<SimpleReportDetail, ?> mGetFunction;
    private com.galroto.ctf.common.field.Field mMercuryField;

    <R extends Comparable<R>> SimpleReportDetailField(final String fieldName,
        final com.galroto.ctf.common.field.Field mercuryField, 
        final Function<SimpleReportDetail, R> getFunction,
        final Comparator<? super R> delegate) {
        mFieldName = fieldName;
        mMercuryField = mercuryField;
        mGetFunction = getFunction;
        // The type parameter R ties the getter's return type to the delegate, so a String getter
        // can only be paired with a comparator accepting Strings; the getter is also kept on its
        // own as a wildcard so get can return its value as Object.
        mComparator = new GenericComparator<SimpleReportDetail, R>(getFunction, delegate);
    }
    
    @Override
    public String getFieldName() {
        return mFieldName;
    }

    @Override
    public Comparator<SimpleReportDetail> getComparator() {
        return mComparator;
    }
    
    @Override
    public Filterable getLegacyFilterField() {
        // Every constant returns null here; report details have no legacy filter field.
        return null;
    }

    @Override
    public Object get(SimpleReportDetail instance) {
        return mGetFunction.apply(instance);
    }

    @Override
    public com.galroto.ctf.common.field.Field getMercuryField() {
        return mMercuryField;
    }
    
    /**
     * Keyed by getFieldName and filled in the static block below, which runs after all constants
     * are constructed, so values() already holds all seven.
     */
    private static final Map<String, SimpleReportDetailField> smMapping = new HashMap<String, SimpleReportDetailField>();

    static {
        for (final SimpleReportDetailField field : SimpleReportDetailField.values()) {
            // A repeated field name would overwrite the earlier entry; all seven names are
            // distinct now.
            smMapping.put(field.getFieldName(), field);
        }
    }
    
    @JsonCreator
    public static SimpleReportDetailField forValue(final String value) {
        // Returns null for an unknown or null string: for example "title" gives Title, but "Title"
        // gives null because the HashMap lookup is case-sensitive.
        return smMapping.get(value);
    }

    /**
     * Each getter returns null for a null row instead of throwing, so get on a null row yields
     * null.
     */
    private static final class TitleGet implements Function<SimpleReportDetail, String> {
        public String apply(final SimpleReportDetail input) {
            return input != null ? input.getTitle() : null;
        }
    }

    private static final class TypeGet implements Function<SimpleReportDetail, String> {
        public String apply(final SimpleReportDetail input) {
            return input != null ? input.getType() : null;
        }
    }
    
    private static final class CategoryGet implements Function<SimpleReportDetail, String> {
        public String apply(final SimpleReportDetail input) {
            return input != null ? input.getCategory() : null;
        }
    }
    
    private static final class CreatedByGet implements Function<SimpleReportDetail, String> {
        public String apply(final SimpleReportDetail input) {
            return input != null ? input.getCreatedBy(): null;
        }
    }

    private static final class DateCreatedGet implements Function<SimpleReportDetail, Date> {
        public Date apply(final SimpleReportDetail input) {
            return input != null ? input.getDateCreated(): null;
        }
    }
    
    private static final class DateModifiedGet implements Function<SimpleReportDetail, Date> {
        public Date apply(final SimpleReportDetail input) {
            return input != null ? input.getDateModified(): null;
        }
    }
    
    private static final class AccessLevelGet implements Function<SimpleReportDetail, String> {
        public String apply(final SimpleReportDetail input) {
            return input != null ? input.getAccessLevel(): null;
        }
    }

}
