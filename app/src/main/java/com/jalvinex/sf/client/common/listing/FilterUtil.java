/*
 * Turns list filter settings into a map from element name to values, and turns each entry into a
 * Filter for a FilterableCollection. Element names have the form prefix, delimiter, type,
 * delimiter, field, for example "_filter!!numeric!!priority". getFilterParams picks the source of
 * the map: a saved filter, forced values, a submitted form, a remove request or stored
 * preferences. It copies each entry into a request attribute and saves it back to preferences.
 * generateFilter parses a name back into its type and field and hands it to a per-type builder.
 * Forced values take effect only if addForcedFilter runs before getFilterParams in the same
 * request.
 */
package com.jalvinex.sf.client.common.listing;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.search.service.SearchService;
import com.jalvinex.sf.client.common.preferences.PreferenceType;
import com.jalvinex.sf.client.common.preferences.Preferences;
import com.jalvinex.sf.client.util.SessionManager;
import com.jalvinex.sf.client.util.SfRequestUtils;
import com.jalvinex.sf.common.filter.ArtifactMultiselectFilter;
import com.jalvinex.sf.common.filter.BooleanFilter;
import com.jalvinex.sf.common.filter.BooleanFilterable;
import com.jalvinex.sf.common.filter.DateFilter;
import com.jalvinex.sf.common.filter.DateFilterable;
import com.jalvinex.sf.common.filter.FieldValueFilter;
import com.jalvinex.sf.common.filter.FieldValueFilterable;
import com.jalvinex.sf.common.filter.Filter;
import com.jalvinex.sf.common.filter.FilterOrCombiner;
import com.jalvinex.sf.common.filter.FilterableCollection;
import com.jalvinex.sf.common.filter.MultiselectFilterable;
import com.jalvinex.sf.common.filter.NoSuchFilterException;
import com.jalvinex.sf.common.filter.NumericFilter;
import com.jalvinex.sf.common.filter.NumericFilterable;
import com.jalvinex.sf.common.filter.ObjectTypeFilter;
import com.jalvinex.sf.common.filter.ObjectTypeFilterable;
import com.jalvinex.sf.common.filter.StringFilter;
import com.jalvinex.sf.common.filter.StringFilterable;
import com.jalvinex.sf.common.util.DateUtil;
import com.jalvinex.sf.common.util.MessageUtil;
import com.jalvinex.sf.common.util.RequestUtil;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.field.FieldDO;
import com.jalvinex.sf.server.services.field.FieldValueDO;
import com.jalvinex.sf.server.services.search.SearchOrFilterDO;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.FolderKey;
import com.jalvinex.sf.server.types.SearchOrFilterFieldMap;
import com.jalvinex.sf.server.types.SearchOrFilterKey;
import com.jalvinex.sf.server.types.SfMainApplication;
import com.jalvinex.sf.server.types.TrackerKey;
import com.jalvinex.sf.server.types.UserKey;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;

/**
 * Holds no instance state; the state it shares between calls lives in request attributes, the
 * "appliedFilterManager" session attribute and the "filterFieldValueMap" session map.
 */
public class FilterUtil {

    /**
     * Separates the three parts of an element name. getFieldName and the type parser use
     * StringTokenizer, which splits on every '!' and skips empty tokens. The sub-field parsers use
     * String.split, which matches "!!" as a whole.
     */
    public static final String FILTER_DELIMITER = "!!";

    public static final String FILTER_PREFIX = "_filter";

    /**
     * Starts with FILTER_PREFIX but continues with "_or", so "_filter_or!!..." names do not match
     * the "_filter!!" test used for AND parameters.
     */
    public static final String FILTER_OR_PREFIX = "_filter_or";

    public static final String FILTER_ANY_VALUE = "";

    /**
     * Option value for "no value". String filters map it to an empty string; multiselect filters
     * map it to NONE_WITH_FIELD_ID plus the field GUID.
     */
    public static final String FILTER_NONE_VALUE = "_none_";

    public static final String FILTER_PRIORITY_NONE_VALUE = "0";

    public static final String FILTER_MULTIPLE_DELIMITER = ",";

    public static final String TYPE_NUMERIC = "numeric";

    public static final String TYPE_STRING = "string";

    public static final String TYPE_OBJECT_TYPE = "object-type";

    public static final String TYPE_BOOLEAN = "boolean";

    public static final String TYPE_CONTAINS = "contains";

    public static final String TYPE_DATE = "date";

    public static final String TYPE_DATE_FROM = "dateFrom";

    public static final String TYPE_DATE_TO = "dateTo";

    public static final String TYPE_DATE_RANGE = "dateRange";

    public static final String TYPE_USER = "user";

    /**
     * Request attribute key for the map that addForcedFilter builds and getFilterParams checks
     * before the form and preferences.
     */
    private static final String FILTER_FORCED_PARAMS = "_filter_forced";

    /**
     * A date-range value equal to this means one calendar month back rather than thirty days.
     */
    public static final int LAST_MONTH = 30;

    public static final String TYPE_MULTISELECT_TYPE = "multiselect";

    public static final String TYPE_SELECT_TYPE = "select";

    public static final String APPLIED_FILTER_MANAGER_ID = "appliedFilterManager";

    /**
     * Joined with a field GUID to stand for "none" in a multiselect filter, so each field gets its
     * own none token.
     */
    public static final String NONE_WITH_FIELD_ID = "-noneID-";

    /**
     * These prefixes are tested against the third name segment, the field name, by
     * isUserDefinedFieldFilterParameter. "d" matches any field name that starts with d.
     */
    private static final String TEXT_FILTER_PREFIX = "text";

    public static final String SINGLE_SELECT_FILTER_PREFIX = "fv";

    private static final String MULTI_SELECT_FILTER_PREFIX = "multiselect";

    private static final String DATE_FILTER_PREFIX = "d";

    private static final String USER_FILTER_PREFIX = "user";

    /**
     * Sources are tried in a fixed order: a "filterId" parameter, then forced params, then a
     * filter submit, then a remove submit, then stored preferences. Each source except preferences
     * also saves the map back to preferences. The saved-filter branch returns early, so it skips
     * the session bookkeeping at the end.
     */
    public static Map getFilterParams(HttpServletRequest request, String appName, String listName)
            throws FilterDeletedException {
        Map filterValues = null;
        // A saved filter is loaded when the request names one. A filter the service no longer has
        // surfaces as FilterDeletedException.
        if (!StringUtil.isEmpty(request.getParameter("filterId"))) {
            UserSessionKey sessionKey = SessionManager.getUserSessionKey(request.getSession());
            SearchService search = ServiceUtil.getSearchService();

            try {
                SearchOrFilterDO filterDO = search.getSearchOrFilterData(new SearchOrFilterKey(request
                        .getParameter("filterId")), new UserSessionKey[] { sessionKey });
                filterValues = new HashMap();
                Iterator iterator = filterDO.getSearchOrFilterFields().entrySet().iterator();
                while (iterator.hasNext()) {

                    Map.Entry entry = (Map.Entry)iterator.next();
                    // Saved fields must hold String[] values so they match the shape of servlet
                    // parameter maps; any other value type aborts with SfSystemException.
                    if (!(entry.getValue() instanceof String[])) {
                        throw new SfSystemException("Unexpected type for filter field");
                    }
                    filterValues.put(entry.getKey(), (String[])entry.getValue());

                }

                // Set to "false" here, and the early return below means it is never switched to
                // "true" for a saved filter.
                request.setAttribute("saveFilterEnabled", "false");

                // Records which saved filter is applied to the folder. Later requests that fall
                // through to preferences read it back to restore the "filterName" attribute.
                AppliedFilterManager appliedFilter = new AppliedFilterManager(filterDO.getId(),
                        (TrackerKey)filterDO.getFolderId());
                request.getSession().setAttribute(APPLIED_FILTER_MANAGER_ID, appliedFilter);
                setFilterKey(request, filterDO.getId().toString());

                copyFilterParamsIntoRequestAttributes(request, filterValues);
                FilterPreferences.saveUserPreferences(request, listName, appName, filterValues);

                return filterValues;
            } catch (NoSuchObjectException ne) {
                throw new FilterDeletedException(ne);
            }
        } else {

            // Forced params win over a form submit, so code can pin a filter value even when the
            // user submits other filters.
            Map forcedFilterParams = getForcedFilterParams(request);

            if (forcedFilterParams != null) {
                filterValues = forcedFilterParams;
                FilterPreferences.saveUserPreferences(request, listName, appName, filterValues);
            } else if (FilterManager.isFilterSubmitted(request)) {
                filterValues = getFilterParamsFromHttpParams(request);
                FilterPreferences.saveUserPreferences(request, listName, appName, filterValues);
                // A new ad hoc filter replaces any applied saved filter, so the session marker is
                // dropped.
                request.getSession().removeAttribute(APPLIED_FILTER_MANAGER_ID);
            } else if (FilterManager.isFilterRemoveSubmitted(request)) {
                // Removing filters stores an empty map in preferences. The empty map also keeps
                // saveFilterEnabled false, because the block below only runs for a non-empty map.
                filterValues = new HashMap();
                request.setAttribute("saveFilterEnabled", "false");
                request.getSession().removeAttribute(APPLIED_FILTER_MANAGER_ID);
                FilterPreferences.saveUserPreferences(request, listName, appName, filterValues);
            } else {

                FilterPreferences filterPrefs = (FilterPreferences)Preferences.getPreferences(request,
                        PreferenceType.FILTERING, listName, appName);
                FolderKey key = RequestUtil.getFolderKey(request);
                if (filterPrefs != null && filterPrefs.isFilteringSupported()) {
                    // Tracker folders use the request-aware preference lookup; other folder kinds
                    // use the plain one.
                    if (key instanceof TrackerKey) {
                        filterValues = filterPrefs.getFilterParams(request);

                    } else {
                        filterValues = filterPrefs.getFilterParams();
                    }
                } else {
                    filterValues = new HashMap();
                }
                AppliedFilterManager appliedFilter = (AppliedFilterManager)request.getSession().getAttribute(
                        APPLIED_FILTER_MANAGER_ID);
                // Restores the applied saved filter's id for this tracker so the page can show
                // which saved filter is active.
                if (key instanceof TrackerKey) {
                    TrackerKey trackerKey = (TrackerKey)RequestUtil.getFolderKey(request);
                    if (appliedFilter != null) {
                        String filterId = appliedFilter.getFilterIdForTracker(trackerKey);
                        setFilterKey(request, filterId);
                    }
                }

            }
        }

        copyFilterParamsIntoRequestAttributes(request, filterValues);

        // Only non-empty maps are stored for a later save. The map is converted to a
        // SearchOrFilterFieldMap and kept in a session-wide map keyed by a 50-character random id.
        // That id is exposed as the "requestId" attribute, so a later request can find exactly
        // these values.
        if (filterValues != null && filterValues.size() != 0) {
            HttpSession session = request.getSession();

            SearchOrFilterFieldMap fieldsMap = new SearchOrFilterFieldMap();

            Iterator iterator = filterValues.entrySet().iterator();
            while (iterator.hasNext()) {

                Map.Entry entry = (Map.Entry)iterator.next();
                fieldsMap.putStringValues((String)entry.getKey(), (String[])entry.getValue());

            }
            request.setAttribute("saveFilterEnabled", "true");

            String requestId = SfRequestUtils.generateRandomString(50);

            Map filterFieldsMap = (Map)session.getAttribute("filterFieldValueMap");

            // The session map is created on first use and grows by one entry for each filtered
            // request that reaches this point.
            if (filterFieldsMap == null) {
                filterFieldsMap = new HashMap();

            }
            filterFieldsMap.put(requestId, fieldsMap);
            session.setAttribute("filterFieldValueMap", filterFieldsMap);

            request.setAttribute("requestId", requestId);

        }

        return filterValues;
    }

    /**
     * An empty id leaves "filterName" unset. A null id passes the check, and the servlet API
     * treats setting a null value as removing the attribute.
     */
    private static void setFilterKey(HttpServletRequest request, String filterId) {
        if (!"".equals(filterId)) {
            request.setAttribute("filterName", filterId);
        }

    }

    /**
     * Handles the OR variant. It reads "_filter_or!!" parameters and the FILTERING_OR preferences,
     * and stores single String values rather than String[]. It does no saved-filter or session
     * bookkeeping.
     */
    public static Map getHttpOrFilterParams(HttpServletRequest request, String appName, String listName) {
        Map filterValues = null;
        if (FilterManager.isFilterSubmitted(request)) {
            filterValues = getOrFilterParamsFromHttpParams(request);
            FilterPreferences.saveUserOrPreferences(request, listName, appName, filterValues);
        } else if (FilterManager.isFilterRemoveSubmitted(request)) {
            filterValues = new HashMap();
            FilterPreferences.saveUserOrPreferences(request, listName, appName, filterValues);
        } else {
            FilterPreferences filterPrefs = (FilterPreferences)Preferences.getPreferences(request,
                    PreferenceType.FILTERING_OR, listName, appName);

            if (filterPrefs != null && filterPrefs.isFilteringSupported()) {
                filterValues = filterPrefs.getFilterParams();
            } else {
                filterValues = new HashMap();
            }
        }

        copyFilterParamsIntoRequestAttributes(request, filterValues);
        return filterValues;
    }

    /**
     * Returns null unless addForcedFilter has already run for this request.
     */
    private static Map getForcedFilterParams(HttpServletRequest request) {

        return (Map)request.getAttribute(FILTER_FORCED_PARAMS);
    }

    /**
     * Same as the five-argument form with no field list. Multiselect, select and user types need a
     * field, so they cannot be built through this overload.
     */
    public static Filter generateFilter(FilterableCollection filterables, String elementName, String filterValue,
            HttpServletRequest request) throws FilterCreationException, NoSuchFilterException {

        return generateFilter(filterables, elementName, filterValue, request, null);
    }

    public static Filter generateFilter(FilterableCollection filterables, String elementName, String filterValue,
            HttpServletRequest request, FieldDO[] fields) throws FilterCreationException, NoSuchFilterException {

        return generateFilter(filterables, elementName, new String[] { filterValue }, request, fields);
    }

    /**
     * The type token picks the builder. Date, date-from, date-to, boolean and date-range use only
     * filterValues[0]. Multiselect, select and user use the FieldDO found by getField, so fields
     * must contain an enabled match for the name. A name with too few or too many parts fails with
     * FilterCreationException before dispatch.
     */
    public static Filter generateFilter(FilterableCollection filterables, String elementName, String[] filterValues,
            HttpServletRequest request, FieldDO[] fields) throws FilterCreationException, NoSuchFilterException {

        String filterFieldName = getFilterParamNameFromString(elementName);
        String filterType = getFilterParamTypeFromString(elementName);
        FieldDO field = null;
        if (fields != null) {
            field = getField(fields, filterFieldName);
        }

        if (filterType.equals(TYPE_STRING) || filterType.equals(TYPE_CONTAINS)) {
            return generateStringFilter(filterables, filterFieldName, filterValues, filterType);
        } else if (filterType.equals(TYPE_NUMERIC)) {
            return generateNumericFilter(filterables, filterFieldName, filterValues);
        } else if (filterType.equals(TYPE_DATE) || filterType.equals(TYPE_DATE_FROM) || filterType.equals(TYPE_DATE_TO)) {
            return generateDateFilter(filterables, filterFieldName, filterValues[0], filterType, request);
        } else if (filterType.equals(TYPE_BOOLEAN)) {
            return generateBooleanFilter(filterables, filterFieldName, filterValues[0]);
        } else if (filterType.equals(TYPE_MULTISELECT_TYPE)) {
            return generateMultiselectTypeFilter(filterables, field, filterValues);

        } else if (filterType.equals(TYPE_SELECT_TYPE)) {
            return generateSelectTypeFilter(filterables, field, filterValues);
        } else if (filterType.equals(TYPE_OBJECT_TYPE)) {
            return generateObjectTypeFilter(filterables, filterFieldName, filterValues);
        } else if (filterType.equals(TYPE_DATE_RANGE)) {
            // A date-range value is a day count ending now. For example "7" becomes a start date
            // from DateUtil.getPreviousDate(Calendar.DATE, 7) and an end date of the current time,
            // both formatted for display and then parsed again.
            String startDate = getStartDateValueForRange(filterValues[0], request);
            String endDate = getEndDateValueForRange(request);
            return generateDateRangeFilter(filterables, filterFieldName, startDate, endDate, TYPE_DATE_RANGE, request);
        } else if (filterType.equals(TYPE_USER)) {
            return generateUserFilter(filterables, field, filterValues);
        } else {
            throw new FilterCreationException("Invalid Filter Type");
        }
    }

    /**
     * Text after the first '-' is the lookup name, but only when '-' is not the first character.
     * For example "x-status" looks up "status" and "-status" stays "-status". Fields with an empty
     * member name, or a member name of "user" or "multiselect", are matched by getName(). All
     * others are matched by member name. Disabled fields are skipped, the first match wins, and
     * null means no match.
     */
    public static FieldDO getField(FieldDO[] fields, String name) {
        String fieldName = name;
        int pos = name.indexOf('-');
        if (pos > 0) {
            fieldName = name.substring(pos + 1);
        }
        for (int i = 0; i < fields.length; i++) {
            if (StringUtil.isEmpty(fields[i].getMemberName()) || TYPE_USER.equals(fields[i].getMemberName())
                    || TYPE_MULTISELECT_TYPE.equals(fields[i].getMemberName())) {
                if (fields[i].getName().equals(fieldName) && !fields[i].getIsDisabled() ) {
                    return fields[i];
                }

            } else if (fieldName.equals(fields[i].getMemberName()) && !fields[i].getIsDisabled()) {
                return fields[i];
            }

        }
        return null;
    }

    private static String getStartDateValueForRange(String filterValue, HttpServletRequest request) {
        // Throws NumberFormatException for a value that is not an integer. LAST_MONTH asks for a
        // calendar month instead of a day count.
        int dateDiff = Integer.parseInt(filterValue);
        Date dateRange = null;
        if (dateDiff == LAST_MONTH) {
            dateRange = DateUtil.getPreviousDate(Calendar.MONTH, 1);
        } else {
            dateRange = DateUtil.getPreviousDate(Calendar.DATE, dateDiff);
        }
        return DateUtil.formatDisplayDate(dateRange, request);
    }

    private static String getEndDateValueForRange(HttpServletRequest request) {

        GregorianCalendar calendar = new GregorianCalendar();
        return DateUtil.formatDisplayDate(calendar.getTime(), request);

    }

    /**
     * A value of the form "sub!!value" targets a sub-field, while plain values target fieldName;
     * "_none_" becomes "" and others are trimmed. When both kinds are present the result is an OR.
     * For example ["owner!!bob", "open"] gives StringFilter.in(owner, [bob]) OR
     * FieldValueFilter.in(field, [open]). Only the last sub-field name seen is kept, and the mixed
     * case ignores a contains type and builds "in" filters.
     */
    private static Filter generateStringFilter(FilterableCollection filterables, String fieldName,
            String[] filterValues, String type) throws NoSuchFilterException {
        List<String> fieldValues = new ArrayList<String>();
        List<String> subFieldValues = new ArrayList<String>();
        String subFieldName = null;
        for (int i = 0; i < filterValues.length; i++) {
            String subFldName = getSubFieldNameFromFilterValue(filterValues[i]);
            if (subFldName != null) {
                subFieldName = subFldName;
                subFieldValues.add(getSubFieldValueFromFilterValue(filterValues[i]));
            } else {
                String filterValue = !StringUtil.isEmpty(filterValues[i]) ? filterValues[i].trim() : "";
                fieldValues.add("_none_".equals(filterValue) ? "" : filterValue);
            }
        }
        if (subFieldName == null) {
            return generateStringFieldValueFilter(filterables, fieldName, fieldValues.toArray(new String[fieldValues
                    .size()]), type);
        } else if (fieldValues.isEmpty()) {
            return generateStringFieldValueFilter(filterables, subFieldName, subFieldValues
                    .toArray(new String[subFieldValues.size()]), type);
        } else {
            FilterOrCombiner orCombiner = new FilterOrCombiner();
            StringFilterable stringFilterable = filterables.getStringFilterable(subFieldName);
            FieldValueFilterable fieldValueFilterable = filterables.getFieldValueFilterable(fieldName);
            orCombiner.add(StringFilter.newInFilter(stringFilterable, subFieldValues
                    .toArray(new String[subFieldValues.size()])));
            orCombiner.add(FieldValueFilter.newInFilter(fieldValueFilterable, fieldValues
                    .toArray(new String[fieldValues.size()])));
            return orCombiner;
        }

    }

    /**
     * A string filterable is preferred over a field-value filterable for the same name. A contains
     * filter uses only the first value; a string filter uses all values as an "in" set.
     */
    private static Filter generateStringFieldValueFilter(FilterableCollection filterables, String fieldName,
            String[] filterValues, String type) throws NoSuchFilterException {
        if (filterables.isStringFilterable(fieldName)) {
            StringFilterable stringFilterable = filterables.getStringFilterable(fieldName);

            if (type.equals(TYPE_STRING)) {
                return StringFilter.newInFilter(stringFilterable, filterValues);
            } else if (type.equals(TYPE_CONTAINS)) {
                return StringFilter.newContainsFilter(stringFilterable, filterValues[0]);
            } else {
                throw new NoSuchFilterException(fieldName);
            }
        } else if (filterables.isFieldValueFilterable(fieldName)) {
            FieldValueFilterable fieldValueFilterable = filterables.getFieldValueFilterable(fieldName);
            if (type.equals(TYPE_STRING)) {
                return FieldValueFilter.newInFilter(fieldValueFilterable, filterValues);
            } else if (type.equals(TYPE_CONTAINS)) {
                return FieldValueFilter.newContainsFilter(fieldValueFilterable, filterValues[0]);
            } else {
                throw new NoSuchFilterException(fieldName);
            }
        } else {
            throw new NoSuchFilterException(fieldName);
        }

    }

    private static Filter generateObjectTypeFilter(FilterableCollection filterables, String fieldName,
            String[] filterValue) throws NoSuchFilterException {
        ObjectTypeFilterable objectTypeFilterable = filterables.getObjectTypeFilterable(fieldName);

        return ObjectTypeFilter.newlnFilter(objectTypeFilterable, filterValue);

    }

    /**
     * Both bounds are parsed with the same rounding flag. Any type other than date range is
     * reported as a missing filter for the field.
     */
    private static Filter generateDateRangeFilter(FilterableCollection filterables, String fieldName,
            String startFilterValue, String endFilterValue, String filterType, HttpServletRequest request)
            throws NoSuchFilterException, FilterCreationException {

        DateFilterable dateFilterable = filterables.getDateFilterable(fieldName);
        try {

            if (filterType.equals(TYPE_DATE_RANGE)) {
                Date startDate = DateUtil.convertStringToRoundedDate(startFilterValue, false, request, true);
                Date endDate = DateUtil.convertStringToRoundedDate(endFilterValue, false, request, true);
                return DateFilter.newBetweenFilter(dateFilterable, startDate, endDate);
            } else {
                throw new NoSuchFilterException(fieldName);
            }
        } catch (ParseException e) {
            throw new FilterCreationException("Invalid Date", e);
        }

    }

    /**
     * Display time zone conversion is used only when a request is given. A leading '>' builds an
     * after filter and '<' builds a before filter, with the marker stripped first. A bare date
     * builds a between filter from the false-rounded to the true-rounded form of the same date. A
     * date that does not parse becomes FilterCreationException.
     */
    private static Filter generateDateFilter(FilterableCollection filterables, String fieldName, String filterValue,
            String filterType, HttpServletRequest request) throws NoSuchFilterException, FilterCreationException {
        DateFilterable dateFilterable = filterables.getDateFilterable(fieldName);
        boolean useDisplayTimeZone = request != null;

        try {
            if (filterType.equals(TYPE_DATE)) {
                if (isGreaterThanComparison(filterValue)) {
                    Date dateValue = DateUtil.convertStringToRoundedDate(filterValue.substring(1), false, request,
                            useDisplayTimeZone);
                    return DateFilter.newAfterFilter(dateFilterable, dateValue);
                } else if (isLessThanComparison(filterValue)) {
                    Date dateValue = DateUtil.convertStringToRoundedDate(filterValue.substring(1), true, request,
                            useDisplayTimeZone);
                    return DateFilter.newBeforeFilter(dateFilterable, dateValue);
                } else {
                    Date startDate = DateUtil
                            .convertStringToRoundedDate(filterValue, false, request, useDisplayTimeZone);
                    Date endDate = DateUtil.convertStringToRoundedDate(filterValue, true, request, useDisplayTimeZone);
                    return DateFilter.newBetweenFilter(dateFilterable, startDate, endDate);
                }
            } else if (filterType.equals(TYPE_DATE_FROM)) {
                Date startDate = DateUtil.convertStringToRoundedDate(filterValue, false, request, useDisplayTimeZone);
                return DateFilter.newAfterFilter(dateFilterable, startDate);
            } else if (filterType.equals(TYPE_DATE_TO)) {
                Date endDate = DateUtil.convertStringToRoundedDate(filterValue, true, request, useDisplayTimeZone);
                return DateFilter.newBeforeFilter(dateFilterable, endDate);
            } else {
                throw new NoSuchFilterException(fieldName);
            }
        } catch (ParseException e) {
            throw new FilterCreationException("Invalid Date", e);
        }
    }

    /**
     * One value may be ">n", "<n", a range "a-b" or an exact number. For example "10-20" splits at
     * the first '-' into 10 and 20. "-5" has its '-' at index 0, so it is read as the number -5.
     * "5-" ends with '-', so it falls through to createNumber and fails. Several values form an
     * "in" set, and any unparsable value becomes NoSuchFilterException.
     */
    private static NumericFilter generateNumericFilter(FilterableCollection filterables, String fieldName,
            String[] filterValues) throws NoSuchFilterException {
        NumericFilterable numericFilterable = filterables.getNumericFilterable(fieldName);
        if (filterValues.length == 1) {
            String filterValue = filterValues[0];
            try {
                if (isGreaterThanComparison(filterValue)) {
                    Number numberValue = NumberUtils.createNumber(filterValue.substring(1));
                    return NumericFilter.newGreaterFilter(numericFilterable, numberValue);
                } else if (isLessThanComparison(filterValue)) {
                    Number numberValue = NumberUtils.createNumber(filterValue.substring(1));
                    return NumericFilter.newLessFilter(numericFilterable, numberValue);
                } else if (isBetweenComparison(filterValue)) {
                    // Splitting at the first '-' means a negative lower bound such as "-3-5" is
                    // not read as a range; it goes to the exact-number branch instead.
                    Number lowerBound = NumberUtils.createNumber(filterValue.substring(0, filterValue.indexOf("-")));
                    Number upperBound = NumberUtils.createNumber(filterValue.substring(filterValue.indexOf("-") + 1));
                    return NumericFilter.newBetweenFilter(numericFilterable, lowerBound, upperBound);

                }

                else {
                    Number numberValue = NumberUtils.createNumber(filterValue);
                    return NumericFilter.newEqualFilter(numericFilterable, numberValue);
                }

            } catch (NumberFormatException e) {
                throw new NoSuchFilterException(filterValues[0]);
            }
        } else {
            try {
                Number[] values = new Number[filterValues.length];
                for (int i = 0; i < filterValues.length; i++) {
                    values[i] = NumberUtils.createNumber(filterValues[i]);
                }
                return NumericFilter.newInFilter(numericFilterable, values);
            } catch (NumberFormatException e) {
                throw new NoSuchFilterException(e.getMessage());
            }

        }
    }

    private static BooleanFilter generateBooleanFilter(FilterableCollection filterables, String fieldName,
            String filterValue) throws NoSuchFilterException {
        BooleanFilterable booleanFilterable = filterables.getBooleanFilterable(fieldName);
        // Boolean.valueOf gives TRUE only for "true" in any letter case; any other text, or null,
        // gives FALSE.
        Boolean booleanValue = Boolean.valueOf(filterValue);
        return BooleanFilter.newEqualsFilter(booleanFilterable, booleanValue);
    }

    /**
     * Each entry becomes a request attribute named by its element name, so later code such as
     * setFilterValues can read a filter's values by that name.
     */
    private static void copyFilterParamsIntoRequestAttributes(HttpServletRequest request, Map filterParams) {
        Iterator i = filterParams.entrySet().iterator();
        while (i.hasNext()) {
            Map.Entry entry = (Map.Entry)i.next();
            request.setAttribute((String)entry.getKey(), entry.getValue());
        }
    }

    /**
     * Keeps every value of each "_filter!!" parameter as a String[]. OR parameters are left out
     * because "_filter_or" does not start with "_filter!!".
     */
    private static Map getFilterParamsFromHttpParams(ServletRequest request) {
        Map parameterMap = request.getParameterMap();
        Map filterParameterMap = new HashMap();
        for (Iterator i = parameterMap.entrySet().iterator(); i.hasNext();) {
            Map.Entry entry = (Map.Entry)i.next();
            String paramName = (String)entry.getKey();
            if (isFilterParameter(paramName)) {
                filterParameterMap.put(paramName, (String[])entry.getValue());
            }
        }
        return filterParameterMap;
    }

    private static Map getOrFilterParamsFromHttpParams(ServletRequest request) {
        Map parameterMap = request.getParameterMap();
        Map filterParameterMap = new HashMap();
        for (Iterator i = parameterMap.entrySet().iterator(); i.hasNext();) {
            Map.Entry entry = (Map.Entry)i.next();
            String paramName = (String)entry.getKey();
            // Only the first value of each OR parameter is kept, so repeated OR parameters lose
            // their later values.
            String paramValue = ((String[])entry.getValue())[0];
            if (isOrFilterParameter(paramName)) {
                filterParameterMap.put(paramName, paramValue);
            }
        }
        return filterParameterMap;
    }

    private static boolean isFilterParameter(String paramName) {

        return paramName.startsWith(FILTER_PREFIX + FILTER_DELIMITER);
    }

    /**
     * Checks the third "!!" segment, the field name, against the user-defined field prefixes. For
     * example "_filter!!string!!text5" splits into three parts and returns true. A name with two
     * or fewer parts returns false.
     */
    public static boolean isUserDefinedFieldFilterParameter(String paramName) {
        String[] filterName = StringUtils.split(paramName, FILTER_DELIMITER);
        if (filterName != null && filterName.length > 2) {
            return (filterName[2].startsWith(TEXT_FILTER_PREFIX) || filterName[2]
                    .startsWith(SINGLE_SELECT_FILTER_PREFIX) || filterName[2].startsWith(MULTI_SELECT_FILTER_PREFIX)
                    || filterName[2].startsWith(DATE_FILTER_PREFIX) || filterName[2].startsWith(USER_FILTER_PREFIX));
        }
        return false;
    }

    private static boolean isOrFilterParameter(String paramName) {
        return paramName.startsWith(FILTER_OR_PREFIX + FILTER_DELIMITER);
    }

    /**
     * Adds to the request's forced map, creating it on first use, and stores a single value under
     * the full element name. A later call for the same name and type replaces the earlier value.
     */
    public static void addForcedFilter(HttpServletRequest request, String name, String type, String value) {
        Map forcedFilterParams = (Map)request.getAttribute(FILTER_FORCED_PARAMS);
        if (forcedFilterParams == null) {
            forcedFilterParams = new HashMap();
        }

        String filterName = getFilterElementName(name, type);
        forcedFilterParams.put(filterName, new String[] { value });
        request.setAttribute(FILTER_FORCED_PARAMS, forcedFilterParams);
    }

    /**
     * Fills two parallel lists, one of option values and one of display names. Unless the field is
     * required, a localized "none" option with value "_none_" goes first. Each field value is used
     * as both its value and its label.
     */
    public static void populateFieldValues(FieldValueDO[] fieldValues, List nameList, List valueList,
            boolean isRequired, Locale locale) {
        if (!isRequired) {

            String noneValueName = MessageUtil.renderString(locale, SfMainApplication.getName(), "value.none");
            valueList.add(FILTER_NONE_VALUE);
            nameList.add(noneValueName);
        }
        for (int i = 0; i < fieldValues.length; i++) {
            FieldValueDO fieldValueData = fieldValues[i];
            String fieldValue = fieldValueData.getValue();
            valueList.add(fieldValue);
            nameList.add(fieldValue);
        }

    }

    /**
     * Looks up prefix plus each suffix as a message key and returns the rendered strings in suffix
     * order.
     */
    public static List<String> getLocalizedStringList(HttpServletRequest request, String applicationName,
            String prefix, String[] suffixes) {

        List<String> list = new LinkedList<String>();

        for (int i = 0; i < suffixes.length; i++) {
            String suffix = suffixes[i];
            String fullKey = prefix + suffix;
            String result = MessageUtil.renderString(request, applicationName, fullKey);
            list.add(result);
        }
        return list;
    }

    /**
     * For example name "status" and type "date" give "_filter!!date!!status", which getFieldName
     * and the type parser turn back into "status" and "date".
     */
    public static String getFilterElementName(String name, String type) {

        StringBuffer result = new StringBuffer();
        result.append(FILTER_PREFIX);
        result.append(FILTER_DELIMITER);
        result.append(type);
        result.append(FILTER_DELIMITER);
        result.append(name);
        return result.toString();
    }

    /**
     * Gives "_filter_or!!type!!name"; the parsers accept this header as well.
     */
    public static String getFilterOrElementName(String name, String type) {
        StringBuffer result = new StringBuffer();
        result.append(FILTER_OR_PREFIX);
        result.append(FILTER_DELIMITER);
        result.append(type);
        result.append(FILTER_DELIMITER);
        result.append(name);
        return result.toString();
    }

    /**
     * Turns the parser's IllegalArgumentException into the checked FilterCreationException that
     * generateFilter declares.
     */
    public static String getFilterParamNameFromString(String paramName) throws FilterCreationException {
        try {
            return getFieldName(paramName);
        } catch (IllegalArgumentException e) {
            throw new FilterCreationException("Invalid element name:" + paramName);
        }

    }

    /**
     * Needs exactly three tokens and a recognised header, and returns the last token. Because each
     * '!' splits, a field name containing '!' changes the token count and is rejected.
     */
    public static String getFieldName(String filterString) {
        StringTokenizer stringTokenizer = new StringTokenizer(filterString, FILTER_DELIMITER);
        if (stringTokenizer.countTokens() == 3) {
            String header = stringTokenizer.nextToken();
            if (header.equals(FILTER_PREFIX) || header.equals(FILTER_OR_PREFIX)) {
                stringTokenizer.nextToken();
                return stringTokenizer.nextToken();
            }
        }
        throw new IllegalArgumentException("Malformed field string specified : " + filterString);

    }

    /**
     * Returns the middle token of a well-formed name and is used as the dispatch key in
     * generateFilter.
     */
    private static String getFilterParamTypeFromString(String name) throws FilterCreationException {
        StringTokenizer stringTokenizer = new StringTokenizer(name, FILTER_DELIMITER);
        if (stringTokenizer.countTokens() == 3) {
            String header = stringTokenizer.nextToken();
            if (header.equals(FILTER_PREFIX) || header.equals(FILTER_OR_PREFIX)) {
                return stringTokenizer.nextToken();
            }
        }
        throw new FilterCreationException("Invalid Filter Type");
    }

    private static boolean isLessThanComparison(String value) {
        return value.startsWith("<");
    }

    private static boolean isGreaterThanComparison(String value) {
        return value.startsWith(">");
    }

    /**
     * True only when a '-' appears after the first character and before the last. For example
     * "1-2" is true, while "-2" and "2-" are false.
     */
    private static boolean isBetweenComparison(String value) {
        return value.indexOf("-") > 0 && value.indexOf("-") < value.length() - 1;
    }

    /**
     * The -1 limit keeps a trailing empty part, so "owner!!" gives value "". Exactly two parts are
     * needed; "a!!b!!c" gives null and is treated as a plain value.
     */
    private static String getSubFieldValueFromFilterValue(String filterValue) {
        String[] tokens = filterValue.split(FILTER_DELIMITER, -1);
        if (tokens.length == 2) {
            return tokens[1];
        }
        return null;
    }

    /**
     * Uses the same two-part rule as the value parser, so both return null or non-null together
     * for the same input.
     */
    private static String getSubFieldNameFromFilterValue(String filterValue) {
        String[] tokens = filterValue.split(FILTER_DELIMITER, -1);
        if (tokens.length == 2) {
            return tokens[0];
        }
        return null;
    }

    /**
     * Copies the values and rewrites "_none_" into the field-specific none token so the
     * multiselect filter can tell which field's "none" was chosen. The filterable is looked up by
     * the field's member name.
     */
    private static Filter generateMultiselectTypeFilter(FilterableCollection filterables, FieldDO fieldDO,
            String[] filterValues) throws NoSuchFilterException {
        String[] values = new String[filterValues.length];
        for (int i = 0; i < filterValues.length; i++) {
            values[i] = filterValues[i];
            if (FILTER_NONE_VALUE.equals(filterValues[i])) {
                values[i] = NONE_WITH_FIELD_ID + fieldDO.getId().getGuid();
            }
        }

        return ArtifactMultiselectFilter.newInFilter(filterables.getMultiselectFilterable(fieldDO.getMemberName()),
                values);

    }

    /**
     * Values are passed through unchanged, so "_none_" is not rewritten here as it is for
     * multiselect fields.
     */
    private static Filter generateSelectTypeFilter(FilterableCollection filterables, FieldDO fieldDO,
            String[] filterValues) throws NoSuchFilterException {
        FieldValueFilterable selectFilterable = filterables.getFieldValueFilterable(fieldDO.getMemberName());
        return FieldValueFilter.newInFilter(selectFilterable, filterValues);

    }

    public static String getFilterElementNameWithCustomPrefix(String prefix, String name, String type) {

        StringBuffer result = new StringBuffer();
        result.append(prefix).append(FILTER_PREFIX).append(FILTER_DELIMITER).append(type).append(FILTER_DELIMITER)
                .append(name);
        return result.toString();
    }

    /**
     * Returns null when the collection has no multiselect filterable for the field, and
     * generateFilter passes that null on to its caller.
     */
    private static Filter generateUserFilter(FilterableCollection filterables, FieldDO fieldDO, String[] filterValues)
            throws NoSuchFilterException {
        MultiselectFilterable multiselectFilterable = filterables.getMultiselectFilterable(fieldDO.getMemberName());
        if (multiselectFilterable != null) {
            return ArtifactMultiselectFilter.getMultiSelectUserFieldFilter(multiselectFilterable, filterValues, fieldDO
                    .getId());
        }
        return null;
    }

    /**
     * Uses the current session's key for the user service lookup, so the result depends on the
     * caller's session.
     */
    public static UserDO getUserData(String userid, HttpServletRequest request) throws NoSuchObjectException {
        UserSessionKey sessionKey = SessionManager.getUserSessionKey(request.getSession());
        return ServiceUtil.getUserService().getUserData(new UserKey(userid), new UserSessionKey[] { sessionKey });

    }

    /**
     * Returns a new map holding only the entries whose names pass
     * isUserDefinedFieldFilterParameter; the values are the same objects as in the input.
     */
    public static Map getUserDefinedFieldsFilterParams(Map filterMap) {
        Map userDefinedFieldsFilterMap = new HashMap();
        Iterator i = filterMap.entrySet().iterator();
        while (i.hasNext()) {
            Map.Entry entry = (Map.Entry)i.next();
            if (isUserDefinedFieldFilterParameter((String)entry.getKey())) {
                userDefinedFieldsFilterMap.put((String)entry.getKey(), entry.getValue());
            }
        }
        return userDefinedFieldsFilterMap;
    }

    /**
     * Reads the String[] that copyFilterParamsIntoRequestAttributes stored under the string-type
     * element name and stores it comma-joined under filterValuesKey. Nothing is set when that
     * attribute is absent.
     */
    public static void setFilterValues(HttpServletRequest request, String fieldName, String filterValuesKey) {
        String filterName = FilterUtil.getFilterElementName(fieldName, TYPE_STRING);
        String[] usernames = (String[])request.getAttribute(filterName);
        if (usernames != null) {
            request.setAttribute(filterValuesKey, StringUtil.join(usernames, FILTER_MULTIPLE_DELIMITER));
        }
    }

}
