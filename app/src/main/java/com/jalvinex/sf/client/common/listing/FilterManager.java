package com.jalvinex.sf.client.common.listing;

import com.galroto.ctf.base.text.StringUtil;
import com.jalvinex.sf.client.util.SessionMessages;
import com.jalvinex.sf.common.filter.Filter;
import com.jalvinex.sf.common.filter.FilterAndCombiner;
import com.jalvinex.sf.common.filter.FilterOrCombiner;
import com.jalvinex.sf.common.filter.FilterableCollection;
import com.jalvinex.sf.common.filter.NoSuchFilterException;
import com.jalvinex.sf.common.util.RequestUtil;
import com.jalvinex.sf.server.services.field.FieldDO;
import com.jalvinex.sf.server.services.field.FieldDisplayType;
import com.jalvinex.sf.server.services.field.FieldValueDO;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;

/**
 * Utility class for working with filters
 */
public class FilterManager {
    /**
     * Name of the FILTER_CHECK request attribute.
     */
    public static final String FILTER_CHECK = "_allowFilter";
    /**
     * Value of the FILTER_CHECK attribute that marks filtering as enabled.
     */
    public static final String FILTER_CHECK_TRUE = "true";
    /**
     * Value of the FILTER_CHECK attribute that marks filtering as disabled (see disableFiltering).
     */
    public static final String FILTER_CHECK_FALSE = "false";
    /**
     * Indicates that the current request is an apply request.
     */
    public static final String MODE_APPLY = "_filterApply";
    /**
     * Indicates that the current request is a remove request
     */
    public static final String MODE_REMOVE = "_filterRemove";
    /**
     * Should be set by screens that have the possibility of having a filter
     * applied. It will ensure the filter table is displayed.
     */
    public static final String FILTER_ROW_DISPLAY = "_filterRowDisplay";
    /**
     * Delimiter between filter values in the filter attributes table.
     */
    public static final String FILTER_DELIMITER = "!!";
    /**
     * Special filter parameter value that indicates if the filter being applied
     * requires "any value" null filter to be applied to it.
     */
    public static final String ANY_VALUE_ID = "any";

    /**
     * Enables filtering for this request ONLY. You must call enableFiltering in
     * each action that you want to all filtering to be supported.
     *
     * @param request not null
     */
    public static void enableFiltering(final ServletRequest request) {
        // Removes the attribute instead of setting FILTER_CHECK_TRUE. isFilteringEnabled treats a
        // missing attribute as enabled, so this undoes an earlier disableFiltering in the same
        // request.
        request.removeAttribute(FILTER_CHECK);
    }

    /**
     * Disable filtering for this request ONLY.
     *
     * @param request not null
     */
    public static void disableFiltering(final ServletRequest request) {
        request.setAttribute(FILTER_CHECK, FILTER_CHECK_FALSE);
    }

    /**
     * Return whether filtering is enabled for this request.
     *
     * @param request not null
     */
    public static boolean isFilteringEnabled(final ServletRequest request) {
        // Only the exact string FILTER_CHECK_FALSE disables filtering. A missing attribute,
        // FILTER_CHECK_TRUE or any other value, including Boolean.FALSE, counts as enabled.
        return !(FILTER_CHECK_FALSE.equals(request.getAttribute(FILTER_CHECK)));
    }

    /**
     * Gets whether this request was submitted to apply a filter.
     *
     * @param request the http request.
     * @return true if the submitted mode is the apply mode, otherwise false.
     */
    public static boolean isFilterSubmitted(final ServletRequest request) {
        final String mode = RequestUtil.getSubmittedValue(request);
        // The constant is on the left, so a null submitted mode gives false and never a
        // NullPointerException.
        return MODE_APPLY.equals(mode);
    }

    /**
     * Gets whether this request was submitted to remove a filter.
     *
     * @param request the http request.
     * @return true if the submitted mode is the remove mode, otherwise false.
     */
    public static boolean isFilterRemoveSubmitted(final ServletRequest request) {
        final String mode = RequestUtil.getSubmittedValue(request);
        return MODE_REMOVE.equals(mode);
    }

    /**
     * Forces display of the filter row. This is set as a request attribute.
     * It should be set in the action that displays any page with filtering
     * support.
     *
     * @param request not null
     */
    public static void forceFilterRowDisplay(final HttpServletRequest request) {
        request.setAttribute(FILTER_ROW_DISPLAY, Boolean.TRUE);
    }

    /**
     * Constructs filter instance for the given filterables and request
     * parameters.
     *
     * @param request     not null
     * @param appName     not null
     * @param listName    not null
     * @param filterables not null
     * @return A filter or null.
     */
    public static Filter getFilter(final HttpServletRequest request, final String appName, final String listName,
            final FilterableCollection filterables) throws FilterException {
        // Null fields means every filter parameter becomes a filter, with no preferred-column or
        // value-validity check.
        return getAndFilter(request, appName, listName, filterables, null, new FilterAndCombiner());
    }

    /**
     * Constructs filter instance for the given filterables and request
     * parameters. Only filters fields that are listed by the passing in fields
     * parameter. Filters with values that are not valid for their field are
     * skipped.
     *
     * @param request     not null
     * @param appName     not null
     * @param listName    not null
     * @param filterables not null
     * @return A filter or null.
     */
    public static Filter getFilter(final HttpServletRequest request, final String appName, final String listName,
            final FilterableCollection filterables, final FieldDO[] fields) throws FilterException {
        return getAndFilter(request, appName, listName, filterables, fields, new FilterAndCombiner());
    }

    /**
     * Constructs filter instance for the given filterables and request
     * parameters.
     *
     * @param request     not null
     * @param appName     not null
     * @param listName    not null
     * @param filterables not null
     * @return A filter or null.
     */
    public static Filter getAndFilter(final HttpServletRequest request, final String appName, final String listName,
            final FilterableCollection filterables, final FilterAndCombiner andFilter) throws FilterException {
        return getAndFilter(request, appName, listName, filterables, null, andFilter);
    }

    /**
     * Constructs filter instance for the given filterables and request
     * parameters. Only filters fields that are listed by the passing in fields
     * parameter. Filters with values that are not valid for their field are
     * skipped.
     *
     * @param request     not null
     * @param appName     not null
     * @param listName    not null
     * @param filterables not null
     * @return A filter or null.
     */
    public static Filter getAndFilter(final HttpServletRequest request, final String appName, final String listName,
            final FilterableCollection filterables, final FieldDO[] fields, final FilterAndCombiner andFilter)
            throws FilterException {
        // This method adds to the caller's combiner and returns that same object, so a reused
        // combiner keeps its earlier filters.
        final Map filterParams = FilterUtil.getFilterParams(request, appName, listName);
        // allColumnsMap is the collection of all available fields
        final Map allColumnsMap = (Map) request.getAttribute("allColumnsMap");
        // Returns null, not an empty combiner, when there are no filter params. The session
        // messages further down are then never added.
        if (filterParams.size() == 0) {
            return null;
        }

        // Collect the preferred columns so filters only apply to those columns
        final Collection preferredColumns = new HashSet();
        // Without the attribute the set stays empty, and filterApplies treats an empty set as "all
        // columns visible".
        if (request.getAttribute("preferredColumns") != null) {
            for (Iterator iterator = ((Collection) request.getAttribute("preferredColumns")).iterator();
                    iterator.hasNext();) {
                preferredColumns.add(iterator.next());
            }
        }
        // loop over the filters
        for (Iterator i = filterParams.entrySet().iterator(); i.hasNext();) {
            final Map.Entry entry = (Map.Entry) i.next();
            final String filterName = (String) entry.getKey();
            final String[] filterValues = (String[]) entry.getValue();

            // check if an empty string
            boolean result = false;
            // Stops at the first empty value. A single empty value skips the whole filter, e.g.
            // values {"open", ""} add no filter.
            for (int valueIndex = 0; valueIndex < filterValues.length && !result;
                    result = "".equals(filterValues[valueIndex]), valueIndex++) {
                ;
            }
            if (result) {
                continue;
            }

            try {
                // check to make sure that we actually support this filter
                if (fields == null) {
                    // No column or validity check on this path. generateFilter receives the null
                    // fields.
                    andFilter.add(FilterUtil.generateFilter(filterables, filterName, filterValues, request, fields));
                } else {
                    final String fieldName = FilterUtil.getFilterParamNameFromString(filterName);
                    final FieldDO field = FilterUtil.getField(fields, fieldName);
                    // A filter on a column that is not preferred is dropped silently, not
                    // reported.
                    if (filterApplies(fieldName, preferredColumns)) {
                        // the filter is applied only if every value is valid for the field
                        boolean isValid = true;
                        // Stops at the first invalid value. One invalid value drops the whole
                        // filter rather than only that value.
                        for (int k = 0; k < filterValues.length && isValid; isValid =
                                filterValueValid(field, filterValues[k]), k++) {
                            ;
                        }
                        if (isValid) {
                            andFilter.add(FilterUtil.generateFilter(filterables, filterName, filterValues, request,
                                    fields));
                        }
                    }
                }
            } catch (FilterCreationException e) {
                // Any creation failure aborts the whole build. Filters already added to the
                // caller's combiner stay in it.
                throw new FilterException(filterName, e);
            } catch (NoSuchFilterException e) {
                throw new FilterException(filterName, e);
            }
        }
        // If user came from save search page, generate session message.
        if (!StringUtil.isEmpty(request.getParameter("saved"))) {
            SessionMessages.addSessionMessage(request, "save.filter.success");
        }
        // Add a session message, if the filter for a saved search was removed.
        if (!StringUtil.isEmpty(request.getParameter("sessionExpired"))) {
            SessionMessages.addSessionMessage(request, "warning.list.artifacts.filter_criteria_session_expired");
        }
        // Non-null but possibly holding no filters, if every parameter was skipped.
        return andFilter;
    }

    private static boolean filterValueValid(final FieldDO field, final String filterValue) {
        final FieldValueDO[] fieldValues = field.getFieldValues();
        // Checks run in order and the first match wins. Status values prefixed "statusClass!!" or
        // "status!!" pass without being looked up in the field values.
        if ("status".equals(field.getName()) && (filterValue.startsWith("statusClass" + FILTER_DELIMITER) || filterValue
                .startsWith("status" + FILTER_DELIMITER))) {
            return true;
        } else if ("priority".equals(field.getName()) && "0".equals(filterValue)) {
            return true;
        } else if (FieldDisplayType.MULTISELECT.equals(field.getFieldDisplayType()) && "_none_".equals(filterValue)) {
            return true;
        } else if (FieldDisplayType.MULTISELECT.equals(field.getFieldDisplayType()) || FieldDisplayType.DROPDOWN
                .equals(field.getFieldDisplayType()) && !StringUtil.isEmpty(field.getMemberName())) {
            for (final FieldValueDO fieldValue : fieldValues) {
                if (StringUtil.isEqual(fieldValue.getId().getGuid(), filterValue)) {
                    return true;
                }
            }
            return false;
        } else {
            // A DROPDOWN without a member name is matched on the value text, not the GUID, and
            // also accepts "_none_".
            if (FieldDisplayType.DROPDOWN.equals(field.getFieldDisplayType()) && StringUtil
                    .isEmpty(field.getMemberName())) {
                if ("_none_".equals(filterValue)) {
                    return true;
                }
                for (final FieldValueDO fieldValue : fieldValues) {
                    if (StringUtil.isEqual(fieldValue.getValue(), filterValue)) {
                        return true;
                    }
                }
                return false;
            }
        }
        // All other display types (text, date and so on) are never checked.
        return true;
    }

    /**
     * Filter names are mapped to the column that displays them before the preferred-column check,
     * e.g. assignedToUsername is checked against "assignedToFullname", and title against "id".
     */
    private static boolean filterApplies(final String fieldName, final Collection preferredColumns) {
        String conversionFieldName = fieldName;
        if (fieldName.equals("submittedByUsername")) {
            conversionFieldName = "submittedByFullname";
        }
        if (fieldName.equals("assignedToUsername")) {
            conversionFieldName = "assignedToFullname";
        }
        if (fieldName.equals("title")) {
            conversionFieldName = "id";
        }

        // Null, empty, or containing "*" means every filter applies.
        if (preferredColumns == null || preferredColumns.isEmpty() || preferredColumns.contains("*")) {
            return true;
        }
        return preferredColumns.contains(conversionFieldName);
    }

    /**
     * Constructs OR filter combiners for the given filterables and request
     * parameters.
     *
     * @param request     not null
     * @param appName     not null
     * @param listName    not null
     * @param filterables not null
     * @return The OR filter combiners, empty if there are none.
     */
    public static FilterOrCombiner[] getOrFilterCombiners(final HttpServletRequest request, final String appName,
            final String listName, final FilterableCollection filterables) throws FilterException {
        // Values here are single strings, unlike the String[] values of the AND params. Returns an
        // empty array, never null.
        final Map filterParams = FilterUtil.getHttpOrFilterParams(request, appName, listName);
        if (filterParams.size() == 0) {
            return new FilterOrCombiner[0];
        }
        // loop over the filters
        final List filterList = new ArrayList();
        for (Iterator i = filterParams.entrySet().iterator(); i.hasNext();) {
            final Map.Entry entry = (Map.Entry) i.next();
            final String filterName = (String) entry.getKey();
            String filterValue = (String) entry.getValue();

            // check if an empty string
            if (filterValue.equals("")) {
                // Empty values are skipped before "_none_" is rewritten, so a "_none_" filter
                // survives and matches the empty string.
                continue;
            }
            if (filterValue.equals("_none_")) {
                filterValue = "";
            }

            // Make OR filter out of list of fields.
            final FilterOrCombiner orCombiner = new FilterOrCombiner();
            // The key is a comma-separated list of filterable names that all get the same value,
            // OR-ed together. For example "title,description" with "x" gives title=x OR
            // description=x. StringTokenizer drops empty tokens, so a trailing comma adds nothing.
            final StringTokenizer tokenizer = new StringTokenizer(filterName, ",");
            while (tokenizer.hasMoreElements()) {
                try {
                    final String name = (String) tokenizer.nextElement();
                    final Filter filter = FilterUtil.generateFilter(filterables, name, filterValue, request);
                    orCombiner.add(filter);
                } catch (FilterCreationException e) {
                    throw new FilterException(filterName, e);
                } catch (NoSuchFilterException e) {
                    throw new FilterException(filterName, e);
                }
            }
            // One OR combiner per parameter entry, in map iteration order.
            filterList.add(orCombiner);
        }
        return (FilterOrCombiner[]) filterList.toArray(new FilterOrCombiner[0]);
    }

}
