package com.jalvinex.sf.client.apps.tracker.query.listpage;

import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.query.ResultPreference;
import com.galroto.ctf.query.SortBy;
import com.galroto.ctf.query.filter.AbstractFilter;
import com.galroto.ctf.query.filter.DateRange;
import com.galroto.ctf.query.filter.Equality;
import com.galroto.ctf.query.filter.Filterable;
import com.galroto.ctf.query.filter.In;
import com.galroto.ctf.query.filter.Like;
import com.galroto.ctf.query.filter.combiner.Or;
import com.galroto.ctf.query.module.tracker.filter.ArtifactTagsFilter;
import com.galroto.ctf.query.module.tracker.listpage.ArtifactListPageQuery;
import com.galroto.ctf.query.module.tracker.listpage.filter.MultiSelectUserFieldFilter;
import com.galroto.ctf.query.module.tracker.listpage.filter.MultiSelectValueFieldFilter;
import com.galroto.ctf.query.module.tracker.listpage.filter.ReleaseFilter;
import com.galroto.ctf.relationship.model.RelationshipType;
import com.jalvinex.sf.client.common.listing.DataListUtil;
import com.jalvinex.sf.client.common.listing.FilterUtil;
import com.jalvinex.sf.client.common.listing.MultiSortListPreferences;
import com.jalvinex.sf.common.listing.DataListSortOrder;
import com.jalvinex.sf.server.services.field.FieldDO;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

/**
 * Translates legacy list-page column names and request parameters into the field names, filters,
 * sort order and paging the artifact list query expects.
 */
public class ArtifactListPageQueryUtil {

    private static final String FLEX_MULTISELECT_FIELD_NAME_PREFIX = "multiselect-";
    private static final String FLEX_USER_FIELD_NAME_PREFIX = "user-";
    private static final String FILTER_VALUE_ANY = "any";
    private static final String FILTER_VALUE_EMPTY = "";

    private static Logger smLogger = Logger.getLogger((com.jalvinex.sf.client.apps.tracker.query.listpage.ArtifactListPageQueryUtil.class));

    // Static Map to store legacy "columnName" to SupportedField mappings

    private static Map<String, ArtifactListPageQuery.SupportedField> legacyColumnNamesToFieldMap = new HashMap<>();

    static {
        // Lookups are exact and case-sensitive. Several legacy names map to the same field, and
        // names missing from here fall through to flex field handling. The map is filled once here
        // and only read afterwards.
        legacyColumnNamesToFieldMap.put("id", ArtifactListPageQuery.SupportedField.ID);
        legacyColumnNamesToFieldMap.put("title", ArtifactListPageQuery.SupportedField.TITLE);
        legacyColumnNamesToFieldMap.put("description", ArtifactListPageQuery.SupportedField.DESCRIPTION);
        legacyColumnNamesToFieldMap.put("priority", ArtifactListPageQuery.SupportedField.PRIORITY);
        legacyColumnNamesToFieldMap.put("status", ArtifactListPageQuery.SupportedField.STATUS);
        legacyColumnNamesToFieldMap.put("category", ArtifactListPageQuery.SupportedField.CATEGORY);
        legacyColumnNamesToFieldMap.put("customer", ArtifactListPageQuery.SupportedField.CUSTOMER);
        legacyColumnNamesToFieldMap.put("artifactGroup", ArtifactListPageQuery.SupportedField.GROUP);

        legacyColumnNamesToFieldMap.put("actualEffort", ArtifactListPageQuery.SupportedField.ACTUAL_EFFORT);
        legacyColumnNamesToFieldMap.put("remainingEffort", ArtifactListPageQuery.SupportedField.REMAINING_EFFORT);
        legacyColumnNamesToFieldMap.put("estimatedEffort", ArtifactListPageQuery.SupportedField.ESTIMATED_EFFORT);
        legacyColumnNamesToFieldMap.put("points", ArtifactListPageQuery.SupportedField.POINTS);
        legacyColumnNamesToFieldMap.put("autoSummingPoints", ArtifactListPageQuery.SupportedField.AUTOSUMMING_POINTS);
        legacyColumnNamesToFieldMap.put("autosumming", ArtifactListPageQuery.SupportedField.AUTOSUMMING);

        legacyColumnNamesToFieldMap.put("closeDate", ArtifactListPageQuery.SupportedField.CLOSE_DATE);

        legacyColumnNamesToFieldMap.put("teamTitle", ArtifactListPageQuery.SupportedField.TEAM);
        legacyColumnNamesToFieldMap.put("planningFolderTitle", ArtifactListPageQuery.SupportedField.PLANNING_FOLDER);
        legacyColumnNamesToFieldMap.put("resolvedInReleaseTitle", ArtifactListPageQuery.SupportedField.RESOLVED_IN_RELEASE);
        legacyColumnNamesToFieldMap.put("reportedInReleaseTitle", ArtifactListPageQuery.SupportedField.REPORTED_IN_RELEASE);

        legacyColumnNamesToFieldMap.put("assignedToFullname", ArtifactListPageQuery.SupportedField.ASSIGNED_TO);
        legacyColumnNamesToFieldMap.put("assignedToUsername", ArtifactListPageQuery.SupportedField.ASSIGNED_TO);
        legacyColumnNamesToFieldMap.put("submittedByFullname", ArtifactListPageQuery.SupportedField.CREATED_BY);
        legacyColumnNamesToFieldMap.put("submittedByUsername", ArtifactListPageQuery.SupportedField.CREATED_BY);
        legacyColumnNamesToFieldMap.put("submittedDate", ArtifactListPageQuery.SupportedField.DATE_CREATED);

        legacyColumnNamesToFieldMap.put("lastModifiedDate", ArtifactListPageQuery.SupportedField.DATE_LAST_MODIFIED);
        legacyColumnNamesToFieldMap.put("monitoringUserId", ArtifactListPageQuery.SupportedField.MONITORING);
    }

    /**
     * Utility method to transform legacy permanent/preferred field names to field names the
     * query service expects.
     *
     * @param legacyPreferredFieldNames field names from user preferences.
     * @param allFields                 all fields returned for project.
     * @return returns a list of field names that query service expects
     */
    public static List<String> getSelectedFields(Set<String> legacyPreferredFieldNames, FieldDO[] allFields) {

        // The version field is always first, whatever the preferences hold.
        List<String> selectedFields = new ArrayList<>();
        // Always fetch the version.

        selectedFields.add(ArtifactListPageQuery.SupportedField.VERSION.getName());
        // The result can hold duplicates. Both assigned-to columns add the same name, and "id"
        // together with "title" adds the title twice. Order follows the set's iteration order.
        legacyPreferredFieldNames.forEach(legacyFieldName -> {
            if (legacyColumnNamesToFieldMap.containsKey(legacyFieldName)) {
                ArtifactListPageQuery.SupportedField supportedField = legacyColumnNamesToFieldMap.get(legacyFieldName);
                selectedFields.add(supportedField.getName());

                // Always add title if ID field is requested
                if (supportedField == ArtifactListPageQuery.SupportedField.ID) {
                    // A requested ID always brings the title with it.
                    selectedFields.add(ArtifactListPageQuery.SupportedField.TITLE.getName());
                }


            } else if (legacyFieldName.startsWith(FLEX_USER_FIELD_NAME_PREFIX)) {
                // Flex user field starts with user- with the rest of the name being field name
                selectedFields.add(legacyFieldName.substring(FLEX_USER_FIELD_NAME_PREFIX.length()));
            } else if (legacyFieldName.startsWith(FLEX_MULTISELECT_FIELD_NAME_PREFIX)) {
                // Multi select field starts with multiselect- with the rest of the name being field name
                selectedFields.add(legacyFieldName.substring(FLEX_MULTISELECT_FIELD_NAME_PREFIX.length()));
            } else {
                // Flex field( text, date, and single select )
                String flexFieldName = null;
                // The first field whose member name matches wins. An unmatched name other than
                // "tags" throws, and unlike getFilters this method does not catch it.
                for (FieldDO fieldDO : allFields
                ) {
                    if (legacyFieldName.equals(fieldDO.getMemberName())) {
                        flexFieldName = fieldDO.getName();
                        break;
                    }
                }
                if (flexFieldName != null) {
                    selectedFields.add(flexFieldName);
                } else {
                    // tags have no flex field, so give them special treatment
                    if ("tags".equals(legacyFieldName)) {
                        // Tags match only the exact lowercase "tags" here, while getFilters
                        // accepts any case.
                        selectedFields.add(legacyFieldName);
                    } else {
                        // not a recognized field. Throw exception as a field requested is not supported.
                        throw new IllegalArgumentException("Unsupported field : " + legacyFieldName);
                    }
                }
            }

        });

        return selectedFields;
    }

    /**
     * Helper method to handle both standard and Flex fields from filter params provided.
     *
     * @param filterParams Incoming user provided filter parameters.
     * @param allFields    all fields in project.
     * @return Returns a list of filters that are transformed to type that web service understands.
     */
    public static List<Filterable> getFilters(Map<String, String[]> filterParams, FieldDO[] allFields) {
        List<Filterable> filters;
        // A null or empty map yields an immutable empty list, so callers must not add to the
        // result.
        if (filterParams == null || filterParams.size() == 0) {
            filters = Collections.<Filterable>emptyList();
        } else {
            try {

                filters = new ArrayList<Filterable>();
                String filterString;
                Iterator iterator = filterParams.entrySet().iterator();

                while (iterator.hasNext()) {
                    Map.Entry entry = (Map.Entry) iterator.next();
                    filterString = (String) entry.getKey();

                    // Parameters with no values are skipped rather than treated as errors.
                    if ((String[]) entry.getValue() == null || ((String[]) entry.getValue()).length == 0) {
                        continue;
                    }

                    // some times when a dropdown filter is shown it might have a value of "", so lets
                    // look for such empty values and move to next. Also look for dropdowns and multiselects
                    // with a value of "any" to match the old behaviour with no filters

                    String[] filterValuesCopy = Arrays.copyOf((String[]) entry.getValue(), ((String[]) entry.getValue()).length);

                    // The values are copied because later branches rewrite entries in place
                    // ("_none_", "!!" stripping), and this keeps the caller's parameter arrays
                    // unchanged. A single empty value, or "any" on a select or multiselect
                    // parameter, drops the whole parameter even if other values were chosen.
                    boolean skip = false;
                    for (int j = 0; j < filterValuesCopy.length; j++) {
                        // indexOf > 0 requires the marker after the first character; a key that
                        // starts with the marker does not count.
                        if (FILTER_VALUE_EMPTY.equals(filterValuesCopy[j]) ||
                            (filterString.indexOf("!!select!!fv") > 0 && FILTER_VALUE_ANY.equals(filterValuesCopy[j])) ||
                            (filterString.indexOf("!!multiselect!!") > 0 && FILTER_VALUE_ANY.equals(filterValuesCopy[j]))) {
                            skip = true;
                            break;
                        }
                    }
                    if (skip) {
                        continue;
                    }

                    String fieldName = FilterUtil.getFieldName(filterString);

                    // The standard-name lookup runs before the prefix checks, so a mapped name is
                    // never read as a flex field. The "user-" check runs before the "multiselect-"
                    // check.
                    if (legacyColumnNamesToFieldMap.containsKey(fieldName)) {
                        // filter by this standard field
                        ArtifactListPageQuery.SupportedField supportedField = legacyColumnNamesToFieldMap.get(fieldName);
                        processStandardFilters(filters, filterValuesCopy, supportedField);

                    } else if (fieldName.startsWith(FLEX_USER_FIELD_NAME_PREFIX)) {
                        // filter by this flex user field, which is a multiselect
                        filters.add(new MultiSelectUserFieldFilter(fieldName.substring(FLEX_USER_FIELD_NAME_PREFIX.length()), filterValuesCopy));

                    } else if (fieldName.startsWith(FLEX_MULTISELECT_FIELD_NAME_PREFIX)) {
                        // filter by this multi select flex field
                        for (int j = 0; j < filterValuesCopy.length; j++) {
                            // For multiselect flex fields the "_none_" choice is sent as an empty
                            // string. Standard category, customer and group fields use "---"
                            // instead.
                            if ("_none_".equals(filterValuesCopy[j])) {
                                filterValuesCopy[j] = "";
                            }
                        }
                        filters.add(new MultiSelectValueFieldFilter(fieldName.substring(FLEX_MULTISELECT_FIELD_NAME_PREFIX.length()), filterValuesCopy));

                    } else {
                        // Flex field( text / date / single select )
                        String flexFieldName = null; //flex FieldDO field name
                        com.galroto.ctf.dataobject.field.FieldType fieldType = null;
                        for (FieldDO fieldDO : allFields
                        ) {
                            // Fields without a display type are never matched for filtering, even
                            // if their member name fits; getSelectedFields does not apply this
                            // check.
                            if (fieldDO.getFieldDisplayType() != null) {
                                if (fieldName.equals(fieldDO.getMemberName())) {
                                    flexFieldName = fieldDO.getName();
                                    // valueOf throws if the display type's name has no FieldType
                                    // constant. That failure is caught in getFilters and empties
                                    // the whole filter list.
                                    fieldType = com.galroto.ctf.dataobject.field.FieldType.valueOf(fieldDO.getFieldDisplayType().toString());
                                    break;
                                }
                            }
                        }
                        if (flexFieldName != null) {
                            switch (fieldType) {
                                // TEXT, DATE and tag filters use only the first value; any further
                                // values are ignored.
                                case TEXT:
                                    // filter by this text flex field
                                    filters.add(new Like(flexFieldName, filterValuesCopy[0], false));
                                    break;
                                case DATE:
                                    // filter by this date range flex field.
                                    processDateRangeFilter(flexFieldName, filterValuesCopy[0], filters);
                                    break;
                                case DROPDOWN:
                                    // filter by this single select flex field
                                    filters.add(new In(flexFieldName, filterValuesCopy));
                                    break;
                                default:
                                    throw new IllegalArgumentException("Unsupported flex field type" + fieldType);
                            }
                        } else {
                            // tags have no flex field, so give them special treatment
                            if ("tags".equalsIgnoreCase(fieldName)) {
                                // filter by a list of tags
                                filters.add(new ArtifactTagsFilter(fieldName, filterValuesCopy[0]));
                            } else {
                                throw new IllegalArgumentException("Unsupported field : " + fieldName);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // Any failure in any single parameter discards every filter, not just the bad one,
                // so the query then runs unfiltered. This includes a bad number, an unknown field
                // or an unmapped display type.
                smLogger.error("Filter processing encountered an error.", e);
                filters = Collections.<Filterable>emptyList();
            }
        }
        return filters;
    }

    /*
     * Process standard filters and add to filters list
     * @param filters input output filters list to be added with the transformed filters
     * @param filterValuesCopy provided filter values
     * @param supportedField supported standard list artifacts filter field name
     */
    private static void processStandardFilters(List<Filterable> filters, String[] filterValuesCopy,
                                               ArtifactListPageQuery.SupportedField supportedField) {
        switch (supportedField) {

            case ID:
            case TITLE:
            case DESCRIPTION:
                // Only the first value is used. A value that is blank after trimming adds no
                // filter at all.
                String value = filterValuesCopy[0].trim();
                if (value.length() > 0) {
                    filters.add(new Like(supportedField.getName(), value, false));
                }
                break;

            case PRIORITY:
                Integer[] priorities = new Integer[filterValuesCopy.length];
                for (int j = 0; j < filterValuesCopy.length; j++) {
                    // A non-numeric priority throws NumberFormatException, which empties the whole
                    // filter list in getFilters.
                    priorities[j] = Integer.valueOf(filterValuesCopy[j]);
                }
                filters.add(new In(supportedField.getName(), priorities));
                break;

            case ASSIGNED_TO:
            case CREATED_BY:
                filters.add(new In(supportedField.getName(), filterValuesCopy));
                break;

            case STATUS:

                // Status filter values are of two types - status class values and actual status values.
                // Both kinds are combined with an OR filter.
                List<String> statusClassFilterValues = new ArrayList<>();
                List<String> statusFilterValues = new ArrayList<>();

                // separate the status class filter values from the status filter values; status class
                // values contain "!!" followed by the status class
                for (int j = 0; j < filterValuesCopy.length; j++) {
                    // A delimiter at position 0 does not count, so "!!x" stays a plain status
                    // value. "a!!b" contributes "b" as a status class.
                    int delimPosition = filterValuesCopy[j].indexOf("!!");
                    if (delimPosition > 0) {
                        statusClassFilterValues.add(filterValuesCopy[j].substring(delimPosition + "!!".length()));
                    } else {
                        statusFilterValues.add(filterValuesCopy[j]);
                    }
                }

                List<AbstractFilter> statusFilters = new ArrayList<>();

                // we have any status class filter values
                if (!statusClassFilterValues.isEmpty()) {
                    statusFilters.add(new In(ArtifactListPageQuery.SupportedField.STATUS_CLASS.getName(), statusClassFilterValues.toArray(new String[]{})));
                }

                // we have any actual status values
                if (!statusFilterValues.isEmpty()) {
                    statusFilters.add(new In(supportedField.getName(), statusFilterValues.toArray(new String[]{})));
                }

                // one or the other may be missing so we have to check that there are any status filters present
                // at all and if there are add them using the OR filter
                if (!statusFilters.isEmpty()) {
                    // An artifact matches if it is in any listed status class or has any listed
                    // status. When only one kind was given, the Or holds a single filter.
                    filters.add(new Or(statusFilters.toArray(new AbstractFilter[]{})));
                }
                break;

            case CATEGORY:
            case CUSTOMER:
            case GROUP:
                for (int j = 0; j < filterValuesCopy.length; j++) {
                    if ("_none_".equals(filterValuesCopy[j])) {
                        // The "_none_" choice is sent as "---" for these standard fields.
                        filterValuesCopy[j] = "---";
                    }
                }
                filters.add(new In(supportedField.getName(), filterValuesCopy));
                break;

            case TEAM:
            case PLANNING_FOLDER:
                for (int j = 0; j < filterValuesCopy.length; j++) {
                    String val = filterValuesCopy[j];
                    // Keeps only the text after the last "!!", e.g. "a!!b!!c" becomes "c". Without
                    // any "!!" lastIndexOf gives -1 and the first character is cut off.
                    filterValuesCopy[j] = val.substring(val.lastIndexOf("!!") + "!!".length());
                }
                filters.add(new In(supportedField.getName(), filterValuesCopy));
                break;

            case RESOLVED_IN_RELEASE:
                for (int j = 0; j < filterValuesCopy.length; j++) {
                    String val = filterValuesCopy[j];
                    // keep only the part after the last "!!"
                    filterValuesCopy[j] = val.substring(val.lastIndexOf("!!") + "!!".length());
                }
                filters.add(new ReleaseFilter(supportedField.getName(), RelationshipType.ARTIFACT_RESOLVED_IN_RELEASE, filterValuesCopy));
                break;

            case REPORTED_IN_RELEASE:
                for (int j = 0; j < filterValuesCopy.length; j++) {
                    String val = filterValuesCopy[j];
                    filterValuesCopy[j] = val.substring(val.lastIndexOf("!!") + "!!".length());
                }
                filters.add(new ReleaseFilter(supportedField.getName(), RelationshipType.ARTIFACT_REPORTED_IN_RELEASE, filterValuesCopy));
                break;

            case ACTUAL_EFFORT:
            case REMAINING_EFFORT:
            case ESTIMATED_EFFORT:
            case POINTS:
                // Only the first value is used, as an exact equality match.
                filters.add(new Equality(supportedField.getName(), Float.valueOf(filterValuesCopy[0])));
                break;

            case AUTOSUMMING_POINTS:
            case AUTOSUMMING:
                // Any text other than "true", ignoring case, becomes false.
                filters.add(new Equality(supportedField.getName(), Boolean.valueOf(filterValuesCopy[0])));
                break;

            case CLOSE_DATE:
            case DATE_CREATED:
            case DATE_LAST_MODIFIED:
                processDateRangeFilter(supportedField.getName(), filterValuesCopy[0], filters);
                break;


            default:
                // Names that are in the legacy map but have no case above end here.
                // "monitoringUserId" maps to MONITORING and reaches this throw, which getFilters
                // turns into an empty filter list.
                throw new IllegalArgumentException("Unsupported filter : " + supportedField.getName());

        }

    }

    /*
     * Helper method to process standard and flex date range filter field
     * @param filterValue date range filter value in days as per incoming parameter
     * @param fieldName flex filter field name.
     * @param filters input output filters which the new filter transformation will be added.
     */
    private static void processDateRangeFilter(final String fieldName, final String filterValue, List<Filterable> filters) {
        int duration = Integer.parseInt(filterValue);

        // The range ends at midnight at the end of today in the server's default zone. With "7"
        // it runs from midnight seven days ago to that midnight. A non-numeric value throws
        // NumberFormatException here.
        ZonedDateTime endDate = LocalDate.now().plusDays(1).atStartOfDay(ZoneId.systemDefault());

        // A value of 30 means one calendar month back rather than 30 days, so the span is 28 to 31
        // days depending on the month. Every other value counts whole days back.
        ZonedDateTime startDate = duration == FilterUtil.LAST_MONTH
                ? LocalDate.now().minus(1, ChronoUnit.MONTHS).atStartOfDay(ZoneId.systemDefault())
                : LocalDate.now().minus(duration, ChronoUnit.DAYS).atStartOfDay(ZoneId.systemDefault());
        filters.add(new DateRange(fieldName, Date.from(startDate.toInstant()), Date.from(endDate.toInstant())));
    }

    /**
     * Helper method to return Query page no for return results
     *
     * @param request  Incoming http request param
     * @param pageSize passed in page size
     * @return page number
     */
    private static int getPageNumber(HttpServletRequest request, int pageSize) {
        int pageNumber = 1;
        String pageNumberStr = request.getParameter("_pagenum");

        // A missing, non-numeric, zero or negative page number yields page 1.
        if (!StringUtil.isEmpty(pageNumberStr)) {
            try {
                pageNumber = Integer.parseInt(pageNumberStr);
            } catch (NumberFormatException e) {
                // pagenum exists, but cannot be converted to an integer, so ignore
            }
        }

        // Return the first page if pagenum was invalid
        return (pageNumber > 0 ? pageNumber : 1);
    }

    /**
     * Utility method to fetch sorting fields for query service.
     * Incoming sort parameters are appended to the sorting columns of the preferences, with a max of three columns.
     *
     * @param request   incoming http request which would have sort preferences.
     * @param listPrefs artifact list preferences to fall back on in case request does not have sort parameters.
     * @param allFields all fields available in project.
     * @return ordered list of columns
     */
    public static List<SortBy> getSortBy(HttpServletRequest request, MultiSortListPreferences listPrefs, FieldDO[] allFields) {
        List<SortBy> sortByList;

        try {
            // MultiSort controls have a max of three columns
            if (MultiSortListPreferences.DEFAULT_MULTISORT_COLUMNS != listPrefs.getNumberOfMultisortsColumns()) {
                // This writes the column count back into the caller's preferences object.
                listPrefs.setNumberOfMultisortsColumns(MultiSortListPreferences.DEFAULT_MULTISORT_COLUMNS);
            }

            String sortColumnString = request.getParameter("_sortby");
            if (!StringUtil.isEmpty(sortColumnString)) {
                String sortColumn = DataListUtil.getValueFromSortParameter(sortColumnString);
                DataListSortOrder sortOrder = DataListSortOrder.ASCENDING;
                String sortOrderString = request.getParameter("_sorder");
                if (!StringUtil.isEmpty(sortOrderString)) {
                    sortOrderString = DataListUtil.getValueFromSortParameter(sortOrderString);
                }
                // A missing or unrecognised order leaves the sort ascending.
                if ("asc".equals(sortOrderString)) {
                    sortOrder = DataListSortOrder.ASCENDING;
                } else if ("desc".equals(sortOrderString)) {
                    sortOrder = DataListSortOrder.DESCENDING;
                }
                // The request's sort column goes into the caller's preferences, so it also affects
                // later use of that object.
                listPrefs.addSortColumn(sortColumn, sortOrder);
            }

            // convert list columns into SortBy objects for SF Search Data
            sortByList = new ArrayList<SortBy>();

            // see if we are sorting the artifactList
            boolean listArtifactsMode = request.getAttribute("listArtifactMode") != null ? ((Boolean) request.getAttribute("listArtifactMode")).booleanValue() : false;

            if (listPrefs.getSortColumns() != null) {
                for (int i = 0; i < listPrefs.getSortColumns().size(); i++) {
                    String legacyColumnName = listPrefs.getSortColumns().get(i);
                    // Sorting by Reported in Release or Resolved in Release is ignored on the artifact list
                    boolean sortBasedOnReleaseFields = ((listArtifactsMode && listPrefs.getName().equals("artifactList") &&
                            (legacyColumnName.equals("resolvedInReleaseTitle") || legacyColumnName.equals("reportedInReleaseTitle"))));
                    if (!sortBasedOnReleaseFields) {
                        if (legacyColumnNamesToFieldMap.containsKey(legacyColumnName)) {
                            // The SortBy flag is true only for a DESCENDING preference. Any other
                            // order sorts ascending.
                            sortByList.add(new SortBy(legacyColumnNamesToFieldMap.get(legacyColumnName).getName(),
                                    listPrefs.getSortOrders().get(i) == DataListSortOrder.DESCENDING));
                        } else {
                            // Get all flex fields and fetch ones that would match the one passed.
                            for (int j = 0; j < allFields.length; j++) {
                                FieldDO fieldDO = allFields[j];
                                // There is no break, so every field sharing the member name adds a
                                // SortBy. A column that matches nothing is silently dropped rather
                                // than rejected.
                                if (legacyColumnName.equals(fieldDO.getMemberName())) {
                                    sortByList.add(new SortBy(fieldDO.getName(), listPrefs.getSortOrders().get(i) == DataListSortOrder.DESCENDING));
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any failure drops all sorting, and the query runs in its default order.
            smLogger.error("SortBy processing encountered an error", e);
            sortByList = Collections.<SortBy>emptyList();
        }
        return sortByList;
    }

    /**
     * Utility method to fetch page size for the page.
     *
     * @param request   incoming request with page size parameters.
     * @param listPrefs default page size from preferences
     * @return returns page size
     */
    private static int getPageSize(HttpServletRequest request, MultiSortListPreferences listPrefs) {
        // -1 marks "no usable size in the request".
        int pageSize = -1;
        String pageSizeStr = request.getParameter("_pagesize");

        if (!StringUtil.isEmpty(pageSizeStr)) {
            try {
                pageSize = Integer.parseInt(pageSizeStr);
            } catch (NumberFormatException e) {
                // pageSize stays -1
            }
        }
        // A size that is missing, unparseable, zero or negative falls back to the preference size
        // if positive, otherwise 15.
        if (pageSize <= 0) {
            pageSize = listPrefs != null && listPrefs.getPageSize() > 0 ? listPrefs.getPageSize() : MultiSortListPreferences.DEFAULT_PAGE_SIZE;
        } else if (!listPrefs.isValidPageSize(pageSize)) {
            pageSize = MultiSortListPreferences.DEFAULT_PAGE_SIZE;
        }

        return pageSize;

    }

    /**
     * Helper method to return query results preference
     *
     * @param request   incoming http request
     * @param listPrefs preferences retrieved for the page.
     */
    public static ResultPreference getResultsPreference(HttpServletRequest request, MultiSortListPreferences listPrefs) {
        int pageSize = getPageSize(request, listPrefs);
        return new ResultPreference(getPageNumber(request, pageSize), pageSize, true);
    }
}
