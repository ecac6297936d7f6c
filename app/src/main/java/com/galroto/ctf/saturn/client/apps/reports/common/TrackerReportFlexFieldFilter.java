/*
 * Maps a custom field's filter type key to the code that adds a matching filter to a
 * FilterCombiner for a custom report. Each constant holds a short key ("fv", "multiselect", "d" or
 * "user"). getInstance finds a constant by that key, ignoring case. The caller then calls getValue
 * with the combiner, the chosen value and the field. getValue builds a filter from an
 * ArtifactReportListFilter lookup and adds it. The lookup map is filled once, when the enum class
 * loads.
 */
package com.galroto.ctf.saturn.client.apps.reports.common;

import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.saturn.client.apps.reports.DateRange;
import com.jalvinex.sf.common.filter.ArtifactMultiselectFilter;
import com.jalvinex.sf.common.filter.DateFilter;
import com.jalvinex.sf.common.filter.DateFilterable;
import com.jalvinex.sf.common.filter.FieldValueFilter;
import com.jalvinex.sf.common.filter.FieldValueFilterable;
import com.jalvinex.sf.common.filter.FilterCombiner;
import com.jalvinex.sf.common.filter.FilterableCollection;
import com.jalvinex.sf.common.filter.MultiselectFilterable;
import com.jalvinex.sf.server.services.field.FieldDO;
import com.jalvinex.sf.server.services.reporting.ArtifactReportListFilter;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.TreeMap;

/**
 * Class gets the different filter types of filter to be used for custom report
 * filters.
 */
public enum TrackerReportFlexFieldFilter {

    FV("fv") {
        @Override
        public void getValue(FilterCombiner filter, Object value, String memberName,
                FieldDO flexField) throws Exception {
            // The filterable is found by reflection. The column name, upper-cased, must match a
            // public static field of ArtifactReportListFilter; for example "priority" looks up
            // PRIORITY. If there is no such field, getField throws NoSuchFieldException, which
            // getValue passes on to the caller.
            Class artifactReportListFilter = ArtifactReportListFilter.class;
            // Look up the static filterable constant named after the column
            Field field = artifactReportListFilter.getField(memberName.toUpperCase());
            // The target is null because the field is static, so no instance is needed.
            FieldValueFilterable fieldValue = (FieldValueFilterable)field.get(null);
            // A null value adds no filter. Otherwise the value must be a String[] of allowed
            // values, or the cast throws ClassCastException.
            if (value != null) {
                FieldValueFilter flexFieldFilter = FieldValueFilter.newInFilter(fieldValue,
                        (String[])value);
                filter.add(flexFieldFilter);
            }

        }
    },
    MULTISELECT("multiselect") {
        @Override
        public void getValue(FilterCombiner filter, Object value, String memberName,
                FieldDO flexField) throws Exception {
            ArtifactReportListFilter reportFilter = new ArtifactReportListFilter();
            // The lookup uses the field's own member name, not the memberName argument. A field
            // with an empty member name adds no filter.
            if (!StringUtil.isEmpty(flexField.getMemberName())) {
                MultiselectFilterable multiselectFilterable =
                        reportFilter.getMultiselectFilterable(flexField.getMemberName());
                // A name that ArtifactReportListFilter does not know returns null here, and then
                // no filter is added.
                if (multiselectFilterable != null) {
                    filter.add(ArtifactMultiselectFilter.newInFilter(multiselectFilterable,
                            (String[])value));
                }
            }
        }
    },
    DATE("d") {
        @Override
        public void getValue(FilterCombiner filter, Object value, String memberName,
                FieldDO flexField) throws Exception {
            FilterableCollection filterables = new ArtifactReportListFilter();
            // Unlike the multiselect cases, the date lookup uses the memberName argument.
            DateFilterable dateFilterable = filterables.getDateFilterable(memberName);
            // The value must be a DateRange; its start and end dates become the bounds of a
            // between filter.
            filter
                    .add(DateFilter.newBetweenFilter(dateFilterable,
                            ((DateRange)value).getStartDate(), ((DateRange)value).getEndDate()));
        }
    },
    USER("user") {
        @Override
        public void getValue(FilterCombiner filter, Object value, String memberName,
                FieldDO flexField) throws Exception {
            ArtifactReportListFilter reportFilter = new ArtifactReportListFilter();
            if (!StringUtil.isEmpty(flexField.getMemberName())) {
                MultiselectFilterable multiselectFilterable =
                        reportFilter.getMultiselectFilterable(flexField.getMemberName());
                if (multiselectFilterable != null) {

                    // This is the multiselect path again, but it builds a user-field filter and
                    // also passes the field's id.
                    filter.add(ArtifactMultiselectFilter.getMultiSelectUserFieldFilter(
                            multiselectFilterable, (String[])value, flexField.getId()));
                }
            }
        }
    };

    /**
     * Holds the short key that getInstance looks up and that toString returns.
     */
    private final String mColumn;

    private TrackerReportFlexFieldFilter(String memberName) {
        mColumn = memberName;
    }

    /**
     * Gets the column name of the filter object
     * 
     * @return column of filter
     */
    public String getColumnName() {
        return mColumn;
    }

    /**
     * Returns the filter type for given name provided
     * 
     * @param name
     *            name of the filter
     * @return filter corresponding to given name
     */
    public static TrackerReportFlexFieldFilter getInstance(String name) {
        // Returns null for an unknown name. Matching ignores case, so "FV" and "fv" both return
        // FV.
        return trackerTypeMap.get(name);
    }

    @Override
    public String toString() {
        // Returns the short key rather than the constant's name, so FV.toString() is "fv" while
        // FV.name() is "FV".
        return getColumnName();
    }


    /**
     * The case-insensitive comparator is what lets getInstance ignore case. Enum constants are
     * built before this static field, so the static block below can read values().
     */
    private static Map<String, TrackerReportFlexFieldFilter> trackerTypeMap =
            new TreeMap<String, TrackerReportFlexFieldFilter>(String.CASE_INSENSITIVE_ORDER);

    // static block to map the enums to its corresponding name
    static {
        for (TrackerReportFlexFieldFilter type : TrackerReportFlexFieldFilter.values()) {
            // Keys come from getColumnName. Two constants whose keys differ only in case would
            // overwrite each other in this map.
            trackerTypeMap.put(type.getColumnName(), type);
        }
    }

    /**
     * Adds the filter with value to the combiner.
     * 
     * @param filter
     *            FilterCombiner
     * @param value
     *            object value
     * @param memberName
     *            column name of the field
     * @param flexField
     *            FieldDO object
     * @throws Exception
     *             Exception
     */
    public abstract void getValue(FilterCombiner filter, Object value, String memberName,
            FieldDO flexField) throws Exception;
}
