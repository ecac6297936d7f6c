package com.jalvinex.sf.client.common.listing;

import com.galroto.ctf.base.text.StringUtil;
import com.jalvinex.sf.client.common.preferences.FolderColumnPreferences;
import com.jalvinex.sf.client.common.preferences.PreferenceType;
import com.jalvinex.sf.common.listing.DataListSortOrder;
import com.jalvinex.sf.server.services.core.ColumnComparator;
import com.jalvinex.sf.server.services.core.CustomDataList;
import com.jalvinex.sf.server.services.core.DataList;
import com.jalvinex.sf.server.services.core.DataListComparator;
import com.jalvinex.sf.server.services.core.DataListIterator;
import com.jalvinex.sf.server.services.core.DataListSorter;
import com.jalvinex.sf.server.services.core.FolderList;
import com.jalvinex.sf.server.services.scm.CommitList;
import com.jalvinex.sf.server.services.scm.CommitRow;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * Static helpers that turn a DataList plus request parameters and saved preferences into a
 * ListInfo on the request. Sort uses "_sortby" and "_sorder", page size uses "_pagesize", page
 * number uses "_pagenum" or "<listname>_pagenum".
 */
public abstract class DataListUtil {

    public static final String ARTIFACT_LIST = "artifactList";

    /**
     * Creates and saves a <code>ListInfo</code> object on the HTTP request for the provided
     * <code>DataList</code>. Performs only in-memory pagination.
     * <p/>
     * This is the default method for most list handling.
     *
     * @param request    HTTP request.
     * @param listname   name of the list.
     * @param dataList   the data list.
     */
    public static void prepareDataList(HttpServletRequest request, String appName, String listname, DataList dataList) {
        // Same as the boolean overload with useDefaultSortOrder false.
        prepareDataList(request, appName, listname, dataList, false);
    }

    /**
     * Creates and saves a <code>ListInfo</code> object on the HTTP request for the provided
     * <code>DataList</code>. Performs only in-memory pagination.
     * <p/>
     * This is the default method for handling multiple lists in a page.
     *
     * @param request    HTTP request.
     * @param listname   name of the list.
     * @param dataList   the data list.
     */
    public static void prepareDataListForMultipleListsDisplay(HttpServletRequest request, String appName, String listname,
                                                              DataList dataList) {
        // Reads the page number from "<listname>_pagenum", so several lists on one page page
        // independently.
        prepareDataListForMultipleListsDisplay(request, appName, listname, dataList, false);
    }

    /**
     * Creates and saves a <code>ListInfo</code> object on the HTTP request for the provided
     * <code>DataList</code>. Use this method if you want to override the default multiple sort
     * size. Performs only in-memory pagination.
     *
     * @param request       HTTP request.
     * @param listname      name of the list.
     * @param dataList      the data list.
     * @param multiSortSize the number of columns to allow in a multi-column sort
     *                      (1 means single-column sorting only).
     */
    public static void prepareDataList(HttpServletRequest request, String appName, String listname, DataList dataList, int multiSortSize) {
        // Uses listname as the preference name, with no special comparators, no visible-column
        // cleanup and a single list per page.
        prepareDataList(request, appName, listname, dataList, listname, false, null, multiSortSize, null, false);
    }

    /**
     * Creates and saves a <code>ListInfo</code> object on the HTTP request for the provided
     * <code>DataList</code>. Use this method if you want to specify special comparators
     * for the list. Performs only in-memory pagination.
     *
     * @param request            HTTP request.
     * @param listname           name of the list.
     * @param dataList           the data list.
     * @param specialComparators special comparators to use for the list.
     */
    public static void prepareDataList(HttpServletRequest request, String appName, String listname, DataList dataList,
                                       Map specialComparators) {
        prepareDataList(request, appName, listname, dataList, false, specialComparators);
    }

    /**
     * Creates and saves a <code>ListInfo</code> object on the HTTP request for the provided
     * <code>DataList</code>. Use this method if you want to specify the visible columns for the list.
     * Performs only in-memory pagination.
     *
     * @param request        HTTP request.
     * @param listname       name of the list.
     * @param dataList       the data list.
     * @param visibleColumns set of columns that are visible in the list.
     */
    public static void prepareDataList(HttpServletRequest request, String appName, String listname, DataList dataList,
                                       Map specialComparators, Collection<String> visibleColumns) {
        // Same as the other overloads, the default multi-sort size is 3.
        prepareDataList(request, appName, listname, dataList, listname, false, specialComparators, MultiSortListPreferences.DEFAULT_MULTISORT_COLUMNS, visibleColumns, false);
    }

    /**
     * Creates and saves a <code>ListInfo</code> object on the HTTP request for the provided
     * <code>DataList</code>. Use this method if you want to specify the special comparators for the list.
     * Performs only in-memory pagination.
     *
     * @param request           HTTP request.
     * @param listname          name of the list.
     * @param dataList          the data list.
     * @param useDefaultSortOrder if true, the default sort order should replace any sort order
     *                            specified on the request.  This is useful in cases where you only want to
     *                            specify the sort column from the request
     * @param specialComparators special comparators to use for the list.
     */
    public static void prepareDataList(HttpServletRequest request, String appName, String listname, DataList dataList,
                                       boolean useDefaultSortOrder, Map specialComparators) {
        prepareDataList(request, appName, listname, dataList, listname, useDefaultSortOrder, specialComparators);
    }

    /**
     * Creates and saves a <code>ListInfo</code> object on the HTTP request for the provided
     * <code>DataList</code>. Use this method if you want to specify the special comparators
     * and if multiple lists are present in a page for the list.  Performs only in-memory pagination.
     *
     * @param request           HTTP request.
     * @param listname          name of the list.
     * @param dataList          the data list.
     * @param useDefaultSortOrder if true, the default sort order should replace any sort order
     *                            specified on the request.  This is useful in cases where you only
     *                            want to specify the sort column from the request
     * @param specialComparators special comparators to use for the list.
     * @param multipleListsInPage if true, multiple lists are present in the page.
     */
    public static void prepareDataList(HttpServletRequest request, String appName, String listname, DataList dataList,
                                       boolean useDefaultSortOrder, Map specialComparators, boolean multipleListsInPage) {
        prepareDataList(request, appName, listname, dataList, listname, useDefaultSortOrder, specialComparators, MultiSortListPreferences.DEFAULT_MULTISORT_COLUMNS, null, multipleListsInPage);
    }

    /**
     * Creates and saves a <code>ListInfo</code> object on the HTTP request for the provided
     * <code>DataList</code>. Uses the list name as the list preferences name.  Performs only in-memory pagination.
     *
     * @param request           HTTP request.
     * @param listname          name of the list.
     * @param dataList          the data list.
     * @param useDefaultSortOrder if true, the default sort order should replace any sort order
     *                            specified on the request.  This is useful in cases where you only want to
     *                            specify the sort column from the request
     */
    public static void prepareDataList(HttpServletRequest request, String appName, String listname, DataList dataList, boolean useDefaultSortOrder) {
        prepareDataList(request, appName, listname, dataList, listname, useDefaultSortOrder);
    }

    /**
     * Creates and saves a <code>ListInfo</code> object on the HTTP request for the provided
     * <code>DataList</code>. Uses the list name as the list preferences name.  Performs only in-memory pagination.
     *
     * @param request           HTTP request.
     * @param listname          name of the list.
     * @param dataList          the data list.
     * @param useDefaultSortOrder if true, the default sort order should replace any sort order
     *                            specified on the request.  This is useful in cases where you only want to
     *                            specify the sort column from the request
     */
    public static void prepareDataListForMultipleListsDisplay(HttpServletRequest request, String appName, String listname,
                                                              DataList dataList, boolean useDefaultSortOrder) {
        // The true flag selects the per-list page number parameter.
        prepareDataList(request, appName, listname, dataList, listname, useDefaultSortOrder, true);
    }

    /**
     * Saves a <code>ListInfo</code> object on the HTTP request for the provided
     * <code>DataList</code>. Uses specified list preferences name.  Performs only in-memory pagination.
     *
     * @param request            HTTP request.
     * @param listname           name of the list.
     * @param dataList           the data list.
     * @param listPrefName       name of the list preference.  Typically this is the same as listname,
     *                           though it must not be unique from one page to another.  The same listPref
     *                           could be used as a baseline for two or more differently defined ListInfos
     * @param useDefaultSortOrder if true, the default sort order should replace any sort order
     *                           specified on the request.  This is useful in cases where you only want to
     *                           specify the sort column from the request
     */
    public static void prepareDataList(HttpServletRequest request, String appName, String listname, DataList dataList,
                                       String listPrefName, boolean useDefaultSortOrder) {
        prepareDataList(request, appName, listname, dataList, listPrefName, useDefaultSortOrder, null);
    }

    /**
     * Saves a <code>ListInfo</code> object on the HTTP request for the provided
     * <code>DataList</code>. Uses specified list preferences name.  Performs only in-memory pagination.
     *
     * @param request            HTTP request.
     * @param listname           name of the list.
     * @param dataList           the data list.
     * @param listPrefName       name of the list preference.  Typically this is the same as listname,
     *                           though it must not be unique from one page to another.  The same listPref
     *                           could be used as a baseline for two or more differently defined ListInfos
     * @param useDefaultSortOrder if true, the default sort order should replace any sort order
     *                           specified on the request.  This is useful in cases where you only want to
     *                           specify the sort column from the request
     * @param multipleListsInPage if true, multiple lists are present in the page.
     */
    public static void prepareDataList(HttpServletRequest request, String appName, String listname, DataList dataList,
                                       String listPrefName, boolean useDefaultSortOrder, boolean multipleListsInPage) {
        // Null listPrefs in the final call makes the saved or ad hoc preferences load.
        prepareDataList(request, appName, listname, dataList, listPrefName, useDefaultSortOrder, null, MultiSortListPreferences.DEFAULT_MULTISORT_COLUMNS, null, multipleListsInPage);
    }

    /**
     * Creates and saves a <code>ListInfo</code> object on the HTTP request for the provided
     * <code>DataList</code>. Use specified list preferences name.  Performs only in-memory pagination.
     *
     * @param request            HTTP request.
     * @param listname           name of the list.
     * @param dataList           the data list.
     * @param listPrefName       name of the list preference.  See other details in other likewise
     *                           method overloadings in this class.
     * @param useDefaultSortOrder if true, the default sort order should replace any sort order
     *                           specified on the request.  This is useful in cases where you only
     *                           want to specify the sort column from the request
     * @param specialComparators special comparators for this list.
     */
    public static void prepareDataList(HttpServletRequest request, String appName, String listname, DataList dataList,
                                       String listPrefName, boolean useDefaultSortOrder, Map specialComparators) {
        prepareDataList(request, appName, listname, dataList, listPrefName, useDefaultSortOrder, specialComparators, MultiSortListPreferences.DEFAULT_MULTISORT_COLUMNS, null, false);
    }

    /**
     * Creates and saves a <code>ListInfo</code> object on the HTTP request for the provided
     * <code>DataList</code>. Only this method supports multi-sort at the present time.  Performs
     * only in-memory pagination.
     *
     * @param request            HTTP request.
     * @param listname           name of the list.
     * @param dataList           the data list.
     * @param listPrefName       name of the list preference.  See other details in other likewise
     *                           method overloadings in this class.
     * @param useDefaultSortOrder if true, the default sort order should replace any sort order
     *                           specified on the request.  This is useful in cases where you only
     *                           want to specify the sort column from the request
     * @param specialComparators special comparators for this list.
     * @param multiSortSize      the number of columns to allow in a multi-column sort
     *                           (1 means no multi-column sorting should be supported)
     * @param visibleColumns     visibleColumns for this list.
     * @param multipleListsInPage if TRUE there are multiple lists in the page in which the
     *                           request came from.
     */
    public static void prepareDataList(HttpServletRequest request, String appName, String listname, DataList dataList,
                                       String listPrefName, boolean useDefaultSortOrder, Map specialComparators,
                                       int multiSortSize, Collection<String> visibleColumns, boolean multipleListsInPage) {
        prepareDataList(request, appName, listname, dataList, listPrefName, useDefaultSortOrder, specialComparators, multiSortSize, visibleColumns,
                multipleListsInPage, null);
    }

    /**
     * Creates and saves a <code>ListInfo</code> object on the HTTP request for the provided
     * <code>DataList</code>. Only this method supports multi-sort at the present time.  Performs
     * only in-memory pagination.
     *
     * @param request            HTTP request.
     * @param listname           name of the list.
     * @param dataList           the data list.
     * @param listPrefName       name of the list preference.  See other details in other likewise
     *                           method overloadings in this class.
     * @param useDefaultSortOrder if true, the default sort order should replace any sort order
     *                           specified on the request.  This is useful in cases where you only
     *                           want to specify the sort column from the request
     * @param specialComparators special comparators for this list.
     * @param multiSortSize      the number of columns to allow in a multi-column sort
     *                           (1 means no multi-column sorting should be supported)
     * @param visibleColumns     visibleColumns for this list.
     * @param multipleListsInPage if TRUE there are multiple lists in the page in which the
     *                           request came from.
     * @param listPrefs          list preferences
     */
    public static void prepareDataList(HttpServletRequest request, String appName, String listname, DataList dataList,
                                       String listPrefName, boolean useDefaultSortOrder, Map specialComparators,
                                       int multiSortSize, Collection<String> visibleColumns, boolean multipleListsInPage,
                                       MultiSortListPreferences listPrefs) {
        // Caller-supplied preferences are used as given. Otherwise they are loaded and cloned
        // before the edits below.
        if ( listPrefs == null ){
            listPrefs = (MultiSortListPreferences)getListPreferences(request, appName,
                getDefaultSortColumnName(dataList), listPrefName).clone();
        }
        
        String sortColumnString = request.getParameter("_sortby");
        boolean prefChanged = false;
        
        // Passing a different multiSortSize rewrites the preference, and the change is saved
        // later.
        if (multiSortSize != listPrefs.getNumberOfMultisortsColumns()) {
            listPrefs.setNumberOfMultisortsColumns(multiSortSize);
            prefChanged = true;
        }

        // The request attribute, if set, must be a Boolean, or the cast fails.
        boolean listArtifactsMode = (request.getAttribute("listArtifactMode") != null) ? ((Boolean) request.getAttribute("listArtifactMode")).booleanValue() : false;

        // cleanup sort columns not in visibleColumns (removed from configuration)
        if (visibleColumns != null) {
            List<String> toRemove = new ArrayList<String>();
            for (String column : listPrefs.getSortColumns()) {
                // In artifact list mode the two release title columns are never kept as sort
                // columns on the artifact list.
                boolean removeReleaseColumnsSort = (listArtifactsMode && listname.equals(ARTIFACT_LIST)) && (column.equals("resolvedInReleaseTitle") || column.equals("reportedInReleaseTitle"));
                
                // Dropping a column only because it is not visible does not set prefChanged. Only
                // the release title case forces a save. The id column shows the title too (as
                // FilterManager.filterApplies has it), so the title is visible where the id is.
                if (!visibleColumns.contains(column) && !("title".equals(column) && visibleColumns.contains("id"))) {
                    toRemove.add(column);
                }

                if (removeReleaseColumnsSort) {
                    if (!toRemove.contains(column))
                        toRemove.add(column);
                     prefChanged |= true;                  
                }
            }
            
            // Removal happens after the loop so the sort column collection is not changed while it
            // is being iterated.
            for (String column : toRemove) {
                listPrefs.removeSortColumn(column);
            }
        }
        
        // change sort columns if necessary
        if (!StringUtil.isEmpty(sortColumnString)) {
            // The parameter has the form "listname(column)". A sort for another list on the same
            // page is ignored.
            String sortList = getListNameFromSortParameter(sortColumnString);
            
            // if the sort parameter is for the list that we're looking at...
            if (sortList.equals(listname)) {
                String sortColumn = getValueFromSortParameter(sortColumnString);
                
                // A release title column requested by the user is not added as a sort in artifact
                // list mode. This mirrors the cleanup above.
                boolean isReleaseColumnsSort = (listArtifactsMode && listname.equals(ARTIFACT_LIST)) && (sortColumn.equals("resolvedInReleaseTitle") || sortColumn.equals("reportedInReleaseTitle"));

                // Ascending is used when useDefaultSortOrder is set or "_sorder" is missing or
                // unrecognised.
                DataListSortOrder sortOrder = DataListSortOrder.ASCENDING;
                if (!useDefaultSortOrder) {
                    String sortOrderString = request.getParameter("_sorder");
                    if (!StringUtil.isEmpty(sortOrderString)) {
                        // "_sorder" uses the same "listname(value)" form. A bare "asc" gives ""
                        // here and so falls back to ascending.
                        sortOrderString = getValueFromSortParameter(sortOrderString);
                    }
                    if ("asc".equals(sortOrderString)) {
                        sortOrder = DataListSortOrder.ASCENDING;
                    } else if ("desc".equals(sortOrderString)) {
                        sortOrder = DataListSortOrder.DESCENDING;
                    }
                }

                // sort only if it is not as above.
                if (!isReleaseColumnsSort) {
                    listPrefs.addSortColumn(sortColumn, sortOrder);
                    prefChanged |= true;
                }
            }
        }

        //retrieve the pageInfo
        int totalEntriesCount = dataList.isDatabasePaginated() ? dataList.getTotalCount() : dataList.size();
        // The page count comes from the full total for database-paginated lists, and from the
        // loaded row count otherwise.
        int[] pageInfo = retrievePageInfo(request, listname, listPrefs, prefChanged, multipleListsInPage, totalEntriesCount);
        int pageNumber = pageInfo[1];

        //create and save the listInfo
        createAndSaveListInfo(request, listPrefs, listname, dataList, pageNumber, specialComparators, visibleColumns, 0, 0);
    }

    /**
     * Resolves page size and page number for a list. Returns {pageSize, pageNumber, pageCount}.
     * Saves the preferences when prefChanged was passed in true or when the size changed.
     */
    public static int[] retrievePageInfo(HttpServletRequest request, String listname, MultiSortListPreferences listPrefs,
        boolean prefChanged, boolean multipleListsInPage, int totalEntriesCount) {
        //retrieve the requested page size
        final int defaultPageSize = MultiSortListPreferences.DEFAULT_PAGE_SIZE;
        int pageSize = listPrefs.getPageSize();
        if (listPrefs.isPagingSupported()) {
            String pageSizeStr = request.getParameter("_pagesize");
            if (!StringUtil.isEmpty(pageSizeStr)) {
                try {
                    pageSize = Integer.parseInt(pageSizeStr);
                    // Zero or negative sizes fall back to 15 instead of being rejected.
                    if (pageSize <= 0) {
                        pageSize = defaultPageSize;
                    }

                    // A size change marks the preference for saving. An unparsable value leaves
                    // the saved size untouched.
                    prefChanged |= (pageSize != listPrefs.getPageSize());
                    listPrefs.setPageSize(pageSize);
                } catch (NumberFormatException e) {
                    // ignore
                }
            }
        }

        // validate the page size for artifact list
        boolean listArtifactsMode = (request.getAttribute("listArtifactMode") != null) ? ((Boolean) request.getAttribute("listArtifactMode")).booleanValue() : false;
        // for composite search result we don't restrict page size
        boolean compSavedSearchResultMode = (request.getAttribute("compSavedSearchResultMode") != null) ? ((Boolean) request.getAttribute("compSavedSearchResultMode")).booleanValue() : false;
        // In tracker artifact list mode, a saved size above 250 resets to 15. Invalid sizes also
        // reset, unless this is a composite saved search result.
        if ((listPrefs.getAppName().equals("tracker") && listArtifactsMode && listPrefs.getName().equals(ARTIFACT_LIST) &&
                listPrefs.getPageSize() > 250)
                                            || (!listPrefs.isValidPageSize(pageSize) && !compSavedSearchResultMode)) {
            pageSize = defaultPageSize;
            listPrefs.setPageSize(pageSize);
            prefChanged = true;
        }

        // save the updated page size if changed
        if (prefChanged) {
            // Only saved when something changed, so plain page views do not write preferences.
            listPrefs.saveUserPreferences(request);
        }
        // Exposed for the view, even when paging is not supported.
        request.setAttribute("_pagesize", new Integer(pageSize));

        //calculate the pageCount based on the page size
        int pageCount = (totalEntriesCount + pageSize - 1) / pageSize;

        //retrieve the requested page number
        int pageNumber = 1;
        // Ceiling division above: 31 entries at size 15 give (31 + 14) / 15 = 3 pages. Zero
        // entries give 0 pages, so the clamp below leaves pageNumber at 0.
        if (listPrefs.isPagingSupported()) {
            String pageNumberStr = null;
            if (multipleListsInPage) {
                // With several lists on a page, each list reads its own "<listname>_pagenum".
                pageNumberStr = request.getParameter(listname + "_pagenum");
            } else {
                pageNumberStr = request.getParameter("_pagenum");
            }
            if (!StringUtil.isEmpty(pageNumberStr)) {
                try {
                    pageNumber = Integer.parseInt(pageNumberStr);
                } catch (NumberFormatException e) {
                    // ignore
                }
            }
            // Out-of-range numbers are clamped, not rejected. Page 9 of 3 becomes 3.
            if (pageNumber <= 0) {
                pageNumber = 1;
            } else if (pageNumber > pageCount) {
                pageNumber = pageCount;
            }
        }
        
        // Index 0 is the size, 1 the number, 2 the count. prepareDataList uses only index 1.
        int[] pageInfo = new int[3];
        pageInfo[0] = pageSize; 
        pageInfo[1] = pageNumber;
        pageInfo[2] = pageCount;
        
        return pageInfo;
    }

    /**
     * The ListInfo is stored under the attribute names written by saveOnRequest.
     */
    public static void createAndSaveListInfo(HttpServletRequest request, MultiSortListPreferences listPrefs, String listname
                                             , DataList dataList, int pageNumber, Map specialComparators
                                             , Collection<String> visibleColumns
                                             , int pageCount, int itemCount) {
        // store the list and the list page on the request
        ListInfo listInfo = new ListInfo(request, listPrefs, listname, dataList, pageNumber, specialComparators, visibleColumns, pageCount, itemCount);
        saveOnRequest(request, listInfo);
    }

    /**
     * Creates and saves a <code>ListInfo</code> object on the HTTP request for the provided
     * <code>DataList</code>.  The list will not include information about all entries in the list,
     * but only on the entries on the current page.
     *
     * @param request                HTTP request.
     * @param listname               name of the list.
     * @param dataList               the data list.
     * @param listPrefName           name of the list preference.  See  listPrefName documentation
     *                               in other likewise prepareDataList method overloadings on this class.
     * @param useDefaultSortOrder    if true, the default sort order should replace any sort order
     *                               specified on the request.  This is useful in cases where you only
     *                               want to specify the sort column from the request
     * @param specialComparators     special comparators for this list.
     * @param visibleColumns         visible columns
     * @param multipleListsInPage    if TRUE, multiple lists are present in the page.
     */
    public static void prepareTruncatedDataList(HttpServletRequest request, String appName, String listname,
                                                DataList dataList, String listPrefName, boolean useDefaultSortOrder,
                                                Map specialComparators, Collection<String> visibleColumns,
                                                boolean multipleListsInPage) {

        // use the most recently configured sort order (if supplied)
        String defaultSortColumnName = getDefaultSortColumnName(dataList);
        // The stored preferences are cloned before sort and page edits are applied.
        MultiSortListPreferences listPrefs = (MultiSortListPreferences)getListPreferences(request, appName,
            defaultSortColumnName, listPrefName).clone();
        boolean prefChanged = false;
        
        String sortColumnString = request.getParameter("_sortby");
        if (!StringUtil.isEmpty(sortColumnString)) {
            String sortList = getListNameFromSortParameter(sortColumnString);
            // if the sort parameter is for the list that we're looking at...
            if (sortList.equals(listname)) {
                String sortColumn = getValueFromSortParameter(sortColumnString);
                DataListSortOrder sortOrder = DataListSortOrder.ASCENDING;
                if (!useDefaultSortOrder) {
                    String sortOrderString = request.getParameter("_sorder");
                    if (!StringUtil.isEmpty(sortOrderString)) {
                        sortOrderString = getValueFromSortParameter(sortOrderString);
                    }
                    if ("asc".equals(sortOrderString)) {
                        sortOrder = DataListSortOrder.ASCENDING;
                    } else if ("desc".equals(sortOrderString)) {
                        sortOrder = DataListSortOrder.DESCENDING;
                    }
                }
                // Unlike prepareDataList, no release column or visible column filtering happens
                // here.
                listPrefs.addSortColumn(sortColumn, sortOrder);
                prefChanged = true;
            }
        }

        // Starts at the saved size. Without a usable "_pagesize" the request attribute matches
        // the size the preference keeps.
        int pageSize = listPrefs.getPageSize();
        if (listPrefs.isPagingSupported()) {
            String pageSizeStr = request.getParameter("_pagesize");
            if (pageSizeStr != null && pageSizeStr.length() != 0) {
                try {
                    pageSize = Integer.parseInt(pageSizeStr);
                    // Here an invalid size becomes 15. This includes zero or negative values, if
                    // isValidPageSize rejects them.
                    if (!listPrefs.isValidPageSize(pageSize)) {
                        pageSize = MultiSortListPreferences.DEFAULT_PAGE_SIZE;
                    }
                    prefChanged |= (pageSize != listPrefs.getPageSize());
                    listPrefs.setPageSize(pageSize);
                } catch (NumberFormatException e) {
                    // ignore (keep using the previous pageSize)
                }
            }
        }

        // save the updated page size if changed
        if (prefChanged) {
            listPrefs.saveUserPreferences(request);
        }
        request.setAttribute("_pagesize", new Integer(pageSize));

        //retrieve the requested page number (if any)
        int pageNumber = 1;
        if (listPrefs.isPagingSupported()) {
            // unfortunately, we assume stuff about the structure of this, i.e. pageCount is properly defined only for non-truncated lists...
            // we should fix this later
            int pageCount = Math.max(dataList.getPageCount(listPrefs.getPageSize()), 1);
            String pageNumberStr = null;
            if (multipleListsInPage) {
                pageNumberStr = request.getParameter(listname + "_pagenum");
            } else {
                pageNumberStr = request.getParameter("_pagenum");
            }
            pageNumber = 1;
            if (!StringUtil.isEmpty(pageNumberStr)) {
                try {
                    pageNumber = Integer.parseInt(pageNumberStr);
                } catch (NumberFormatException e) {
                    // ignore
                }
            }
            if (pageNumber < 1) {
                pageNumber = 1;
            } else if (pageNumber > pageCount) {
                pageNumber = pageCount;
            }
        }

        // store the list and the list page on the request
        ListInfo listInfo = new ListInfo(request, listPrefs, listname, dataList, pageNumber, specialComparators, visibleColumns, 0, 0);
        saveOnRequest(request, listInfo);
    }

    /**
     * Creates and saves a <code>ListInfo</code> object on the HTTP request for the provided
     * <code>DataList</code>.  The list will not include information about all entries in the list,
     * but only on the entries on the current page.  for further details, see javadoc for others
     * like overloads of this method in this class.
     *
     * @param request                HTTP request.
     * @param listname               name of the list.
     * @param dataList               the data list.
     * @param listPrefName           name of the list preference.
     * @param useDefaultSortOrder    if true, the default sort order should replace any sort order
     *                               specified on the request.  This is useful in cases where you only
     *                               want to specify the sort column from the request
     * @param specialComparators     special comparators for this list.
     * @param visibleColumns         specify which columns are visible in the list
     * @see #prepareDataList
     */
    public static void prepareTruncatedDataList(HttpServletRequest request, String appName, String listname,
                                                DataList dataList, String listPrefName, boolean useDefaultSortOrder,
                                                Map specialComparators, Collection<String> visibleColumns) {
        prepareTruncatedDataList(request, appName, listname, dataList, listPrefName, useDefaultSortOrder, specialComparators, visibleColumns, false);
    }
    // ---------------------------------------------------------------------------
    // ~Utility methods

    /**
     * Saves the folder column preferences and, if given, the sort columns of the artifact list.
     * @param request servlet request
     * @param prefType preference type (PreferenceType.LISTING;)
     * @param folderName name of the folder to be updated
     * @param appName application name (PluginManager.TRACKER,...)
     * @param configurationId URL of the configuration
     * @param configurationName name of the configuration
     * @param visibleColumns comma separated visible columns string
     * @param sortColumns comma separated sort columns
     * @param sortOrders comma separated sort orders
     */
    public static void saveFolderAndSortPreferences(HttpServletRequest request, PreferenceType prefType, String folderName,
                                                     String appName, String configurationId, String configurationName,
                                                     String visibleColumns, String sortColumns, String sortOrders) {

        // save the folder column preferences
        String[] colArray = visibleColumns.split(",");
        // visibleColumns must be non-null, since it is split on commas.
        FolderColumnPreferences prefs = new FolderColumnPreferences(prefType, folderName, appName,
            configurationId, configurationName, colArray);
        prefs.saveUserPreferences(request);

        // modify the sort columns of the artifact list if sort columns were given
        if (!StringUtil.isEmpty(sortColumns)) {
            MultiSortListPreferences listPrefs;
            listPrefs = MultiSortListPreferences.getPreferences(request, PreferenceType.LISTING, ARTIFACT_LIST, appName);
            if (listPrefs != null) {
                listPrefs.setSortColumns(sortColumns, sortOrders, ",");
            }
        }
    }
    
    /**
     * Returns the preferences for the current list
     *
     * @param request servlet request
     * @param appName application name
     * @param defaultSortColumnName sort column used when no saved preferences exist
     * @param listPrefName name of the list preference
     * @return the saved list preferences, or ad hoc preferences if none are saved
     */
    public static MultiSortListPreferences getListPreferences(HttpServletRequest request, String appName, String defaultSortColumnName, String listPrefName) {
        // use the most recently configured sort order (if supplied)
        MultiSortListPreferences listPrefs = MultiSortListPreferences.getPreferences(request, PreferenceType.LISTING, listPrefName, appName);
        // With nothing saved, ad hoc preferences are built using the default sort column.
        if (listPrefs == null) {
            listPrefs = MultiSortListPreferences.getAdhocPreferences(listPrefName, appName, defaultSortColumnName);
        }
        return listPrefs;
    }

    /**
     * Returns the first column, or null when the list has no columns.
     */
    public static String getDefaultSortColumnName(DataList dataList) {
        String[] columnNames = dataList.getColumnNames();
        return (columnNames != null && columnNames.length > 0 ? columnNames[0] : null);
    }

    /**
     * This is a utility method which calculates the normalizer for the progress bar.
     * @param dataList The data list for which normalizer needs to be calculated
     * @param column The name of the column for which normalizer needs to be calculated
     * @return Normalizer value for the column
     */
    public static double calculateNormalizer(DataList dataList, String column) {
        // Returns the largest value in the column, used as the divisor for progress bars. The
        // result is never 0: an empty list, or a column with no value above 0, gives 1.0. Example:
        // values 0.2, 0.8 and null give 0.8.
        if ( dataList.size() == 0 ){
            return 1.0;
        }

        double max = 0.0d;

        int colIdx = dataList.getColumnIndex( column );

        DataListIterator iter = dataList.getListIterator();

        while (iter.next()) {
            // The column must hold Float or null, or the cast fails. Nulls and negatives never
            // raise max.
            Float val = (Float)iter.getColumnData(colIdx);
            if (val != null) {
                if (val.floatValue() > max) {
                    max = val.floatValue();
                }
            }
        }

        if (max == 0.0d) {
            max = 1.0d;
        }

        return max;
    }

    /**
     * This is a utility method which calculates the normalizer for the progress bar.
     * @param dataList The data list for which normalizer needs to be calculated
     * @param column The name of the column for which normalizer needs to be calculated
     * @return Normalizer value for the column
     */
    public static double calculateNormalizer(CommitList dataList, String column) {
        // Uses each row's search score, ignoring the column argument. An empty list gives 1.0.
        if ( dataList.size() == 0 ){
            return 1.0;
        }
        CommitRow row;
        double max = 0.0d;
        for ( int i = 0; i < dataList.size(); i++ ){
            row = (CommitRow)dataList.get(i);
            Float val = row.getSearchScore();
            if (val.floatValue() > max) {
                max = val.floatValue();
            }
        }

        if (max == 0.0d) {
            max = 1.0d;
        }

        return max;
    }


    /**Concatenates the list name and the value, with the value enclosed in parentheses
     * @param listName - The name of the list
     * @param sortParameter - The column name to be sorted
     * @return A string with the list name as well as the value to be sorted
     */
    public static String getSortParameter(String listName, String sortParameter) {
        // Builds the "listname(column)" form parsed by the two methods below. "artifactList" and
        // "title" give "artifactList(title)".
        return (listName + "(" + sortParameter + ")");
    }

    /**We get the listName from the sortParameter which is of the format: listname(columnName)
     * @param sortParameter - A string of the format listName(columnName)
     * @return returns listName.
     */
    public static String getListNameFromSortParameter(String sortParameter) {
        // Returns "" when there is no '(' or it is the first character. For example, "(title)"
        // gives "" and "artifactList(title)" gives "artifactList".
        int endIndex = sortParameter.indexOf('(');
        String listName = "";
        if (endIndex > 0) {
            listName = sortParameter.substring(0, endIndex);
        }
        return listName;
    }

    /**We get the value (which is the column to be sorted)
     * from  the sortParameter which is of the format: listname(columnName)
     * @param sortParameter - A string of the format listName(columnName)
     * @return returns the column name which is to be sorted.
     */
    public static String getValueFromSortParameter(String sortParameter) {
        String value = "";
        // Needs a '(' at index 1 or later and some ')'. Otherwise the result is "". "a(title)"
        // gives "title".
        int startIndex = sortParameter.indexOf('(') + 1;
        int endIndex = sortParameter.indexOf(')');
        if ((startIndex > 1) && (endIndex > 1)) {
            value = sortParameter.substring(startIndex, endIndex);
        }
        return value;
    }

    public static ListInfo getListInfo(HttpServletRequest request, String listname) {
        // Key must match the "Info" suffix written by saveOnRequest.
        return (ListInfo)request.getAttribute(listname + "Info");
    }

    /**
     * Three attributes per list: the list itself, its current page under "Page", and the ListInfo
     * under "Info".
     */
    private static void saveOnRequest(HttpServletRequest request, ListInfo listInfo) {
        String listname = listInfo.getListName();
        request.setAttribute(listname, listInfo.getList());
        request.setAttribute(listname + "Page", listInfo.getPageList());
        request.setAttribute(listname + "Info", listInfo);
    }

    /**
     * The three folder sorts below each sort in place, ascending on a single column.
     */
    public static void sortFolderListByTitle(FolderList folderList) {
        DataListComparator comparator = new ColumnComparator("title",
                DataListSortOrder.ASCENDING);
        DataListSorter dataListSorter = new DataListSorter();
        dataListSorter.addComparator(comparator);
        dataListSorter.sort(folderList);
    }

    public static void sortFolderListByFolderId(FolderList folderList) {
        DataListComparator comparator = new ColumnComparator("id",
                DataListSortOrder.ASCENDING);
        DataListSorter dataListSorter = new DataListSorter();
        dataListSorter.addComparator(comparator);
        dataListSorter.sort(folderList);
    }

    public static void sortFolderListByFolderDisplayPosition(FolderList folderList) {
        DataListComparator comparator = new ColumnComparator("displayPosition",
                DataListSortOrder.ASCENDING);
        DataListSorter dataListSorter = new DataListSorter();
        dataListSorter.addComparator(comparator);
        dataListSorter.sort(folderList);
    }

    public static void prepareListForSearchMode(HttpServletRequest request, CustomDataList dataList, String searchScoreColumn) {
        // The normalizer and search mode flag are set only when the list has the given score
        // column.
        if (dataList.isColumnAvailable(searchScoreColumn)) {
            double normalizer = DataListUtil.calculateNormalizer((DataList) dataList, searchScoreColumn);
            request.setAttribute("normalizer", new Double(normalizer));
            request.setAttribute("searchMode", Boolean.TRUE);
        }
    }
}
