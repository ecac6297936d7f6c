package com.jalvinex.sf.client.apps.user.query.listpage;

import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.common.server.user.domain.User;
import com.galroto.ctf.query.ResultPreference;
import com.galroto.ctf.query.SortBy;
import com.galroto.ctf.query.filter.Equality;
import com.galroto.ctf.query.filter.Filterable;
import com.galroto.ctf.query.filter.In;
import com.galroto.ctf.query.filter.Like;
import com.galroto.ctf.query.module.user.listpage.UserListPageQuery;
import com.galroto.ctf.query.module.user.listpage.filter.LicenseTypeFilter;
import com.jalvinex.sf.client.common.listing.DataListUtil;
import com.jalvinex.sf.client.common.listing.FilterUtil;
import com.jalvinex.sf.client.common.listing.MultiSortListPreferences;
import com.jalvinex.sf.common.listing.DataListSortOrder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.persistence.criteria.Root;
import javax.servlet.http.HttpServletRequest;

public class UserListPageQueryUtil {
    private static final String FILTER_VALUE_EMPTY = "";
    private static final String FILTER_VALUE_ANY = "any";
    private static Logger smLogger = Logger.getLogger(UserListPageQueryUtil.class);
    /**
     * Maps the column names used by list pages and request parameters to query fields. Filter
     * names not in this map drop every request filter, and sort columns not in it are skipped.
     */
    private static Map<String, UserListPageQuery.SupportedField> legacyColumnNamesToFieldMap = new HashMap<String, UserListPageQuery.SupportedField>();

    static {
        legacyColumnNamesToFieldMap.put("id", UserListPageQuery.SupportedField.ID);
        legacyColumnNamesToFieldMap.put("fullName", UserListPageQuery.SupportedField.FULL_NAME);
        legacyColumnNamesToFieldMap.put("username", UserListPageQuery.SupportedField.USERNAME);
        legacyColumnNamesToFieldMap.put("companyName", UserListPageQuery.SupportedField.COMPANY_NAME);
        legacyColumnNamesToFieldMap.put("email", UserListPageQuery.SupportedField.EMAIL);
        legacyColumnNamesToFieldMap.put("isRestrictedUser", UserListPageQuery.SupportedField.IS_RESTRICTED_USER);
        legacyColumnNamesToFieldMap.put("isSuperUser", UserListPageQuery.SupportedField.IS_SUPER_USER);
        legacyColumnNamesToFieldMap.put("status", UserListPageQuery.SupportedField.STATUS);
        legacyColumnNamesToFieldMap.put("licenseType", UserListPageQuery.SupportedField.LICENSE_TYPE);
    }

    private Root<User> userRoot = null;

    public static List<String> getSelectedFields() {
        List<String> fields = new ArrayList<String>();
        for (UserListPageQuery.SupportedField field : legacyColumnNamesToFieldMap.values()) {
            fields.add(field.getName());
        }
        return fields;
    }

    /**
     * Gets the {@link Filterable}'s for this request.
     * NOTE: If there are no filters then this method will return a { @link List } of size zero.<br/>
     * NOTE: If there is some issue with processing the filters for this request this method will return only the super user filter, if any.<br/>
     *
     * @param filterParams    filter parameters
     * @param allFields       a list of all fields that are available for the entity
     * @param noSuperUsers    whether super users are excluded
     * @return a { @link List } of { @link Filterable }'s
     */
    public static List<Filterable> getFilters(Map<String, String[]> filterParams, List<String> allFields, boolean noSuperUsers) {
        boolean noFilters = false;

        // A null or empty parameter map means no filters come from the request. The super-user
        // exclusion can still apply.
        if (null == filterParams || filterParams.size() == 0) {
            noFilters = true;
        }

        try {
            List<Filterable> filters = new ArrayList<Filterable>();

            // we pre-populate filters with super user filter
            if (noSuperUsers) {
                // Added before any request filter, so super users stay excluded even when every
                // request parameter is skipped.
                filters.add(new Equality("superUser", Boolean.valueOf("false")));
            }
            // if we have no super users and no filters then return the user filter
            if (noSuperUsers && noFilters) {
                return filters;
            }
            // if there are no filters and no super users then bail
            if (noFilters) {
                return Collections.EMPTY_LIST;
            }
            //we have filters, lets process them
            Iterator i = filterParams.entrySet().iterator();

            while (i.hasNext()) {
                Map.Entry entry = (Map.Entry) i.next();

                String filterString = (String) entry.getKey();

                // A parameter with no values adds no filter.
                if (null == (String[]) entry.getValue() || ((String[]) entry.getValue()).length == 0) {
                    continue;
                } else {
                    // The values are copied, so processStandardFilters can write into the array
                    // without touching the caller's parameter map.
                    String[] filterValuesCopy = Arrays.copyOf((String[]) entry.getValue(), ((String[]) entry.getValue()).length);
                    // If any value is empty, we don't want to add the filter so we skip processing
                    boolean skip = false;
                    // If we've got a filter value of "" or "any", we do not create and the filter.
                    // We assume "" if valid for any filter and "any" is the value we send so our dropdowns always
                    // have an option that does not filter.
                    for (int j = 0; j < filterValuesCopy.length; j++) {
                        // One blank value drops the whole parameter. "any" drops only select and
                        // multiselect parameters, which are recognised by a marker after the key's
                        // first character. On any other field, "any" is matched as ordinary text.
                        if (FILTER_VALUE_EMPTY.equals(filterValuesCopy[j])
                                || filterString.indexOf("!!select!!fv") > 0 && FILTER_VALUE_ANY.equals(filterValuesCopy[j])
                                || filterString.indexOf("!!multiselect!!") > 0 && FILTER_VALUE_ANY.equals(filterValuesCopy[j])) {
                            skip = true;
                            break;
                        }
                    }
                    if (skip) {
                        continue;
                    }
                    String fieldName = FilterUtil.getFieldName(filterString);
                    if (legacyColumnNamesToFieldMap.containsKey(fieldName)) {
                        UserListPageQuery.SupportedField supportedField = legacyColumnNamesToFieldMap.get(fieldName);
                        processStandardFilters(filters, filterValuesCopy, supportedField);
                    } else {
                        // An unknown field stops all request filtering. The catch below keeps
                        // only the super-user exclusion, not a partial list.
                        throw new IllegalArgumentException("Unsupported field : " + fieldName);
                    }
                }
            }

            return filters;
        }
        catch (Exception e) {
            // Any failure drops the request filters but keeps the super-user exclusion, so the
            // result looks the same as having no request filters at all.
            smLogger.error("Filter processing encountered an error.", e);
            return getFilters(null, allFields, noSuperUsers);
        }
    }

    private static void processStandardFilters(List<Filterable> filters, String[] filterValuesCopy, UserListPageQuery.SupportedField supportedField) {
        switch (supportedField) {
            case ID:
            case USERNAME:
            case FULL_NAME:
                // Text fields use only the first value; any further values are ignored.
                filters.add(new Like(supportedField.getName(), filterValuesCopy[0], false));
                break;
            case EMAIL:
                filters.add(new Like(supportedField.getName(), filterValuesCopy[0], false));
                break;
            case COMPANY_NAME:
                filters.add(new Like(supportedField.getName(), filterValuesCopy[0], false));
                break;
            case STATUS:
                for (int j = 0; j < filterValuesCopy.length; j++) {
                    String val = filterValuesCopy[j];
                    filterValuesCopy[j] = val;
                }
                // Status and license type use every value, so a multiselect becomes one set match.
                filters.add(new In(supportedField.getName(), filterValuesCopy));
                break;
            case LICENSE_TYPE:
                for (int j = 0; j < filterValuesCopy.length; j++) {
                    String val = filterValuesCopy[j];
                    filterValuesCopy[j] = val;
                }
                filters.add(new LicenseTypeFilter(supportedField.getName(), filterValuesCopy));
                break;
            case IS_RESTRICTED_USER:
                // Boolean.valueOf gives true only for "true", ignoring case. Any other value, such
                // as "yes" or "1", filters on false.
                filters.add(new Equality(supportedField.getName(), Boolean.valueOf(filterValuesCopy[0])));
                break;
            case IS_SUPER_USER:
                filters.add(new Equality(supportedField.getName(), Boolean.valueOf(filterValuesCopy[0])));
                break;
            default:
                // Reached only when a field is in the column map but has no case here.
                throw new IllegalArgumentException("Unsupported filter : " + supportedField.getName());
        }
    }

    private static int getPageNumber(HttpServletRequest request, int pageSize) {
        // Get the page number
        int pageNumber = 1;
        // A missing, non-numeric, zero or negative page number falls back to page 1. For example,
        // "abc" or "-3" both give 1.
        String pageNumberStr = request.getParameter("_pagenum");
        if (!StringUtil.isEmpty(pageNumberStr)) {
            try {
                pageNumber = Integer.parseInt(pageNumberStr);
            }
            catch (NumberFormatException e) {
                // Use page 1
            }
        }

        if (pageNumber <= 0) {
            pageNumber = 1;
        }
        return pageNumber;
    }

    public static List<SortBy> getSortBy(HttpServletRequest request, MultiSortListPreferences listPrefs) {
        try {

            // The preferences are held at three sort columns before the request's column is added.
            if (MultiSortListPreferences.DEFAULT_MULTISORT_COLUMNS != listPrefs.getNumberOfMultisortsColumns()) {
                listPrefs.setNumberOfMultisortsColumns(MultiSortListPreferences.DEFAULT_MULTISORT_COLUMNS);
            }
            // Modify the sort columns based on the _sortby and _sorder parameters
            String sortColumnString = request.getParameter("_sortby");
            if (!StringUtil.isEmpty(sortColumnString)) {
                String sortColumn = DataListUtil.getValueFromSortParameter(sortColumnString);
                // Ascending unless _sorder decodes to exactly "desc"; a missing or unknown value
                // keeps ascending.
                DataListSortOrder sortOrder = DataListSortOrder.ASCENDING;
                String sortOrderString = request.getParameter("_sorder");
                if (!StringUtil.isEmpty(sortOrderString)) {
                    sortOrderString = DataListUtil.getValueFromSortParameter(sortOrderString);
                }
                if ("asc".equals(sortOrderString)) {
                    sortOrder = DataListSortOrder.ASCENDING;
                } else if ("desc".equals(sortOrderString)) {
                    sortOrder = DataListSortOrder.DESCENDING;
                }
                // This changes the passed-in preferences, so the caller's listPrefs also holds the
                // requested sort column afterwards.
                listPrefs.addSortColumn(sortColumn, sortOrder);
            }

            List<SortBy> sortByList = new ArrayList<SortBy>();

            // only sort columns that map to a supported field are used; others are skipped
            if (listPrefs.getSortColumns() != null) {

                for (int i = 0; i < listPrefs.getSortColumns().size(); i++) {
                    // Sort columns and sort orders are paired by index, so both lists must stay
                    // the same length. Skipping an unmapped column does not shift that pairing.
                    String legacyColumnName = listPrefs.getSortColumns().get(i);
                    if (legacyColumnNamesToFieldMap.containsKey(legacyColumnName)) {
                        sortByList.add(new SortBy(legacyColumnNamesToFieldMap.get(legacyColumnName).getName(),
                                (listPrefs.getSortOrders().get(i) == DataListSortOrder.DESCENDING) ? true : false));
                    }
                }
            }
            return sortByList;
        }
        catch (Exception e) {
            // Any failure gives no sorting instead of an error.
            smLogger.error("SortBy processing encountered an error", e);
            return Collections.EMPTY_LIST;
        }
    }

    /**
     * Get the page size.
     *
     * @param request   http servlet request
     * @param listPrefs - the data list preferences
     * @return the page size
     */
    private static int getPageSize(HttpServletRequest request, MultiSortListPreferences listPrefs) {
        // Get the page size
        int pageSize = -1;
        String pageSizeStr = request.getParameter("_pagesize");
        if (!StringUtil.isEmpty(pageSizeStr)) {
            try {
                pageSize = Integer.parseInt(pageSizeStr);
            }
            catch (NumberFormatException e) {
                // Use the default page size if not set
            }
        }
        // Fallback order: a positive _pagesize that listPrefs accepts wins. A positive size that
        // listPrefs rejects, or any size when listPrefs is null, becomes 15. A missing,
        // unparseable or non-positive size uses listPrefs' own size, or 15 if that is not
        // positive. For example, "0" with a stored size of 25 gives 25, and a rejected "7" gives
        // 15.
        if (pageSize <= 0) {
            pageSize = (listPrefs == null || listPrefs.getPageSize() <= 0) ? MultiSortListPreferences.DEFAULT_PAGE_SIZE
                    : listPrefs.getPageSize();
        } else if (listPrefs == null || !listPrefs.isValidPageSize(pageSize)) {
            // Make sure the page size is valid
            pageSize = MultiSortListPreferences.DEFAULT_PAGE_SIZE;
        }
        return pageSize;
    }

    public static ResultPreference getResultsPreference(HttpServletRequest request, MultiSortListPreferences listPrefs) {
        // The page size is resolved first because getPageNumber takes it.
        int pageSize = getPageSize(request, listPrefs);
        return new ResultPreference(getPageNumber(request, pageSize), pageSize, true);
    }
}
