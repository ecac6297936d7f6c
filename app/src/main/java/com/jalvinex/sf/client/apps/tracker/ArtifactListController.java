/*
 * Struts Tiles controller that fills request attributes for an artifact list page: the rows, the
 * column count, the filter choices, the button and column flags, and the cache keys for export and
 * mass update. perform first makes sure preferredColumns is set, because every mode reads its
 * size. It then picks one of three modes from the tile attributes. Search mode and
 * cross-application mode list artifacts they are given, with filtering turned off. Normal mode
 * either reuses a list supplied by the tile or asks TrackerService for one page of artifacts.
 * Every mode ends by preparing the list through DataListUtil and storing an export source or
 * factory in CacheManager.
 */
package com.jalvinex.sf.client.apps.tracker;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.common.exceptions.InvalidUsernameException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.PermissionDeniedException;
import com.galroto.ctf.core.service.CoreService;
import com.galroto.ctf.dataobject.PaginatedData;
import com.galroto.ctf.dataobject.field.TransitionData;
import com.galroto.ctf.dataobject.tracker.ArtifactData;
import com.galroto.ctf.field.service.FieldService;
import com.galroto.ctf.frs.service.FrsService;
import com.galroto.ctf.group.service.GroupService;
import com.galroto.ctf.rbac.service.RBACService;
import com.galroto.ctf.tracker.service.TrackerService;
import com.jalvinex.sf.client.apps.tracker.query.listpage.ArtifactListPageQueryUtil;
import com.jalvinex.sf.client.common.access.AccessControl;
import com.jalvinex.sf.client.common.listing.DataListUtil;
import com.jalvinex.sf.client.common.listing.FilterDeletedException;
import com.jalvinex.sf.client.common.listing.FilterException;
import com.jalvinex.sf.client.common.listing.FilterManager;
import com.jalvinex.sf.client.common.listing.FilterUtil;
import com.jalvinex.sf.client.common.listing.ListInfo;
import com.jalvinex.sf.client.common.listing.MultiSortListPreferences;
import com.jalvinex.sf.client.util.CacheGroup;
import com.jalvinex.sf.client.util.CacheManager;
import com.jalvinex.sf.client.util.DynamicTree;
import com.jalvinex.sf.client.util.PlanningFolderUtil;
import com.jalvinex.sf.client.util.SessionManager;
import com.jalvinex.sf.client.util.SessionMessages;
import com.jalvinex.sf.client.util.TreeUtil;
import com.jalvinex.sf.client.util.UiUtil;
import com.jalvinex.sf.common.Localizer;
import com.jalvinex.sf.common.filter.Filter;
import com.jalvinex.sf.common.filter.FilterableCollection;
import com.jalvinex.sf.common.filter.StringFilter;
import com.jalvinex.sf.common.filter.StringFilterable;
import com.jalvinex.sf.common.util.MessageUtil;
import com.jalvinex.sf.common.util.RequestUtil;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.access.rbac.RoleList;
import com.jalvinex.sf.server.services.access.rbac.RoleRow;
import com.jalvinex.sf.server.services.core.DataList;
import com.jalvinex.sf.server.services.field.FieldDO;
import com.jalvinex.sf.server.services.field.TransitionConstants;
import com.jalvinex.sf.server.services.frs.ReleaseList;
import com.jalvinex.sf.server.services.frs.ReleaseListFilter;
import com.jalvinex.sf.server.services.group.GroupList;
import com.jalvinex.sf.server.services.group.GroupRow;
import com.jalvinex.sf.server.services.search.SearchQuerySyntaxException;
import com.jalvinex.sf.server.services.tracker.ArtifactDetailList;
import com.jalvinex.sf.server.services.tracker.ArtifactDetailListFilter;
import com.jalvinex.sf.server.services.tracker.ArtifactDetailRow;
import com.jalvinex.sf.server.services.tracker.ArtifactList;
import com.jalvinex.sf.server.services.tracker.TrackerDO;
import com.jalvinex.sf.server.services.tracker.TrackerUnitDO;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.ArtifactType;
import com.jalvinex.sf.server.types.FieldKey;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.ReleaseKey;
import com.jalvinex.sf.server.types.RoleKey;
import com.jalvinex.sf.server.types.SfMainApplication;
import com.jalvinex.sf.server.types.TrackerApplication;
import com.jalvinex.sf.server.types.TrackerKey;
import com.jalvinex.sf.server.types.TrackerType;
import com.jalvinex.sf.server.types.UserKey;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.tiles.ComponentContext;
import org.apache.struts.tiles.Controller;

/**
 * Tiles Controller with no instance fields; every value it works out goes into request attributes
 * for the page to render, and its list state is held by DataListUtil, FilterManager and
 * CacheManager.
 */
public class ArtifactListController implements Controller {

    /** Logger instance for this class */
    private static final Logger smLogger = Logger.getLogger(ArtifactListController.class);

    /**
     * List name shared by DataListUtil, FilterManager, FilterUtil and the list preferences, so the
     * filter state, sort, paging and preferences of this page are all stored under one name.
     */
    public static final String ARTIFACT_LIST = "artifactList";

    /**
     * Tile attribute that carries a prebuilt ArtifactList; cross-application mode reads it, and so
     * does normal mode when the tile sets it instead of having artifacts fetched.
     */
    private static final String INCOMING_ARTIFACT_LIST = "tileArtifactList";

    public static final String APPLICATION_NAME = "applicationName";

    /**
     * Request attribute name; perform fills it from the default that TrackerFieldsUtil gives for
     * the request.
     */
    public static final String SHOW_MONITORING_STATUS = "showMonitoringStatus";

    /**
     * Set up the date range radio buttons.
     *
     * @param request the HTTP servlet request
     */
    private void setDateRange(HttpServletRequest request) {
        // Builds two parallel lists, so the display label at index i pairs with the value at index
        // i: last day with "1", last week with "7" and last month with "30".
        List dateRangeDisplays = new ArrayList();
        Locale userLocale = RequestUtil.getUserLocale(request);

        // the display names
        String propertyString = Localizer.getLocalizedApplicationString("list.artifacts.filter.lastdayoption",
            "tracker", userLocale);
        // Formatting with no arguments still applies MessageFormat quoting, so a doubled
        // apostrophe in the localized pattern is shown as one apostrophe.
        propertyString = MessageFormat.format(propertyString, (Object[]) null);
        dateRangeDisplays.add(propertyString);
        propertyString = Localizer.getLocalizedApplicationString("list.artifacts.filter.lastweekoption",
            "tracker", userLocale);
        propertyString = MessageFormat.format(propertyString, (Object[]) null);
        dateRangeDisplays.add(propertyString);
        propertyString = Localizer.getLocalizedApplicationString("list.artifacts.filter.lastmonthoption",
            "tracker", userLocale);
        propertyString = MessageFormat.format(propertyString, (Object[]) null);
        dateRangeDisplays.add(propertyString);
        request.setAttribute("dateRangeDisplays", dateRangeDisplays);

        // and the displayed values
        List dateRangeValues = new ArrayList();
        // Values are day counts kept as strings, added in the same order as the three labels above
        // so the radio buttons line up.
        dateRangeValues.add("1");
        dateRangeValues.add("7");
        dateRangeValues.add("30");
        request.setAttribute("dateRangeValues", dateRangeValues);
    }

    /**
     * Entry point for Tiles. The order matters: mode flags and preferred columns first, then
     * exactly one mode setup, then the mass update progress key and the none label, which every
     * mode receives.
     */
    public void perform(ComponentContext tileContext, HttpServletRequest request, HttpServletResponse response,
            ServletContext servletContext) throws ServletException, IOException {
        // The flag is only set when the tile asks for it; if not, the attribute stays unset and is
        // not set to false.
        if (isListArtifactsModeEnabled(tileContext)) {
            request.setAttribute("listArtifactMode", Boolean.TRUE);
        }

        // Set in every mode, before the mode is chosen.
        request.setAttribute(SHOW_MONITORING_STATUS, TrackerFieldsUtil.getShowMonitoringStatusDefaultValue(request));

        // This call has to be present above isSearchModeEnabeld call, as search mode also requires preferredColumns.
        setPreferredColumns(request);

        // create an all columns map
        TrackerUtil.setAllColumnsMap(request);
        // Search mode wins over cross-application mode. Each check returns false when tileContext
        // is null, so a request without a tile context always gets normal mode.
        if (isSearchModeEnabled(tileContext)) {
            request.setAttribute("showSelectColumns", Boolean.FALSE);
            configureSearchMode(request);
            // Clears the nine button flags that setShowButtons controls, including any that
            // configureSearchMode set just before; the clipboard, monitor, export and configure
            // flags keep the values the mode gave them.
            setShowButtons(request, Boolean.FALSE);
            request.setAttribute("searchMode", Boolean.TRUE);
        } else if (isCrossApplication(tileContext)) {
            request.setAttribute("showSelectColumns", Boolean.FALSE);
            configureCrossAppMode(tileContext, request);
            setShowButtons(request, Boolean.FALSE);
        } else {
            // all other modes except search mode and cross application
            try {
                // The checked PermissionDeniedException is wrapped in the unchecked
                // SfSystemException, so it passes up through perform.
                configureNormalTrackerListingMode(tileContext, request);
            } catch (PermissionDeniedException e) {
                throw new SfSystemException(e);
            }
            // The same hasPerm variable holds two separate checks on the current folder path, edit
            // and then create artifact, and each result goes into its own attribute.
            Boolean hasPerm = false;
            FolderPath trackerPath = RequestUtil.getFolderPath(request);
            hasPerm = AccessControl.hasPermission(request, ArtifactType.CATEGORY_EDIT.EDIT, trackerPath);
            request.setAttribute("hasArtifactEditPerm", hasPerm);
            hasPerm = AccessControl.hasPermission(request, TrackerType.CATEGORY_CREATE.CREATE_ARTIFACT, trackerPath);
            request.setAttribute("hasArtifactCreatePerm", hasPerm);
        }

        // create a mass update progress object
        String progressCacheKey = request.getParameter("progressGuid");
        // Each render stores a new progress object in the tracker session cache and gives the page
        // its cache key as progressCacheKey.
        MassUpdateProgress updateProgress = new MassUpdateProgress(0, "massUpdate");
        progressCacheKey = CacheManager.storeObject(CacheGroup.TRACKER_SESSION, request, updateProgress);
        request.setAttribute("progressCacheKey", progressCacheKey);
        // Put a none value in the request
        request.setAttribute("noneValue", MessageUtil.renderString(request, SfMainApplication.getName(), "value.none"));
    }

    /**
     * Configure the Tracker listing page in normal mode. A normal Tracker listing mode is where we select artifacts in
     * a tracker and display their fields.
     */
    private void configureNormalTrackerListingMode(ComponentContext tileContext, HttpServletRequest request)
            throws PermissionDeniedException {
        // Service calls in this block can throw RBACPermissionDeniedException,
        // SearchQuerySyntaxException or NoSuchObjectException; the catches at the end wrap each
        // one in SfSystemException.
        try {
            TrackerService tracker = ServiceUtil.getTrackerService();
            // these are all visible when viewing a normal artifact list
            request.setAttribute("showMonitorButton", Boolean.TRUE);
            request.setAttribute("showImportButton", Boolean.TRUE);
            request.setAttribute("showExportButton", Boolean.TRUE);
            // Project and tracker columns start hidden; at the top folder level the tile-list
            // branch turns the tracker column back on in getSavedArtifactListOnTile.
            request.setAttribute("showProjectColumn", Boolean.FALSE);
            request.setAttribute("showTrackerColumn", Boolean.FALSE);
            request.setAttribute("showCheckboxes", Boolean.TRUE);
            request.setAttribute("showConfigureButton", Boolean.TRUE);
            UserSessionKey sessionKey = SessionManager.getUserSessionKey(request.getSession());
            // Precondition: setPreferredColumns has already filled preferredColumns. Two is added
            // for the checkbox and metastatus columns, so 5 preferred columns give numCols 7; the
            // top-level tile case overwrites this with size plus 3.
            int numCols = ((Collection) request.getAttribute("preferredColumns")).size();
            numCols = numCols + 2; // for checkbox and metastatus column
            request.setAttribute("numCols", new Integer(numCols));

            // put in a map of which checkboxes to display
            AccessControl.populatePermissionMap(request, ArtifactType.CATEGORY_DELETE.DELETE);
            AccessControl.populatePermissionMap(request, ArtifactType.CATEGORY_EDIT.EDIT);
            AccessControl.populatePermissionMapMonitoring(request);
            // put in a map of which the user can add to (based on status transitions)
            FieldDO statusField = getAuthorizedFieldDO(request, sessionKey);
            // retrieve the folder path
            FolderPath folderPath = RequestUtil.getFolderPath(request);
            // setup export artifacts
            ArtifactExportListFactory exportListFactory = null;
            // Every field of the current folder, including those with null values, is kept as
            // "fields" and later merged with the request columns by TrackerUtil.getAllFields.
            FieldService fieldService = ServiceUtil.getFieldService();
            FieldDO[] fields = fieldService.getAllFieldsWithNulls(RequestUtil.getFolderKey(request),
                new UserSessionKey[] { sessionKey });
            request.setAttribute("fields", fields);
            // determine the columns

            Set preferredColumns = new LinkedHashSet();
            // Each branch below assigns the list; in the tile branch it is the supplied list, and
            // in the other branch it is either a detailed list or a page wrapped from database
            // results.
            ArtifactList artifactList;
            // A tile that supplies its own list skips fetching and filtering; the buttons are
            // hidden and only the column chooser may still appear.
            if (tileContext != null && tileContext.getAttribute(INCOMING_ARTIFACT_LIST) != null) {
                // The column chooser is shown only when singleTrackerLevel is present on the
                // request, whatever its value.
                if (request.getAttribute("singleTrackerLevel") != null) {
                    request.setAttribute("showSelectColumns", Boolean.TRUE);
                } else {
                    request.setAttribute("showSelectColumns", Boolean.FALSE);
                }
                setShowButtons(request, Boolean.FALSE);
                artifactList = getSavedArtifactListOnTile(tileContext, request);
                // Add the Common Details Columns on the Top Level Project Page
                Collection requestPreferredColumns = (Collection) request.getAttribute("preferredColumns");
                // When the request has no preferredColumns the ordered set stays empty. The
                // LinkedHashSet keeps the user's column order and drops repeats, so adding
                // folderTitle when it is already listed changes nothing.
                if (requestPreferredColumns != null) {
                    Iterator iterator = requestPreferredColumns.iterator();
                    while (iterator.hasNext()) {
                        preferredColumns.add(iterator.next());
                    }
                    // At the top folder level the rows can come from several trackers, so a
                    // folderTitle column is added after the preferred ones.
                    if (isTopFolderLevel(request)) {
                        preferredColumns.add("folderTitle");
                    }
                }

                // The folder key is cast to TrackerKey and trackerUnitMultiplier is set only when
                // the folder path string contains a dot; otherwise this branch leaves the
                // attribute unset.
                if (folderPath.getFolderPathString().indexOf('.') != -1) {
                    TrackerKey trackerKey = (TrackerKey) RequestUtil.getFolderKey(request);
                    request.setAttribute("trackerUnitMultiplier", getUnitMultiplier(sessionKey, tracker, trackerKey));
                }
            } else {
                // Normal listing of one tracker: buttons on, add and clipboard buttons decided by
                // permissions, filters applied, and rows fetched here.
                setShowButtons(request, Boolean.TRUE);
                // statusField is null at the top folder level, and then showAddButton keeps the
                // TRUE that setShowButtons just set.
                if (statusField != null) {
                    // The add button is shown only if the user's roles allow at least one status
                    // transition out of the new state; see hasTransitions.
                    request.setAttribute("showAddButton", hasTransitions(request, statusField.getId()));
                }
                // The attribute is compared with the string "true", so a missing attribute or any
                // other string hides the clipboard buttons.
                if ("true".equals((String) request.getAttribute("hasCreateArtifactPermissions"))) {
                    request.setAttribute("showClipboardButtons", Boolean.TRUE);
                } else {
                    request.setAttribute("showClipboardButtons", Boolean.FALSE);
                }
                request.setAttribute("showExportButton", Boolean.TRUE);
                // show select table columns box
                request.setAttribute("showSelectColumns", Boolean.TRUE);

                // Cut needs delete permission and paste needs create-artifact permission; copy is
                // given no operation.
                request.setAttribute("cutOperation", ArtifactType.CATEGORY_DELETE.DELETE);
                request.setAttribute("copyOperation", null);
                request.setAttribute("pasteOperation", TrackerType.CATEGORY_CREATE.CREATE_ARTIFACT);
                request.setAttribute("showCustomPasteButton", Boolean.TRUE);

                // The paste action URL targets /do/pasteArtifacts in the tracker application, for
                // the current request path.
                String pasteActionUrl = UiUtil.generateUrl(request.getContextPath(), "/tracker",
                    "/do/pasteArtifacts", RequestUtil.getRequestPath(request), null);
                request.setAttribute("customPasteActionUrl", pasteActionUrl);

                // determine what filters are active to set FilterEngine defaults
                applyParameterizedFilters(request);
                // Folder fields merged with the column definitions from the request; the filter,
                // field selection and sort all resolve column names against this array.
                FieldDO[] allFields = TrackerUtil.getAllFields(request, fields);
                // Get existing artifacts
                Filter filter = getCurrentFilter(request, allFields);
                // In this branch the folder key is assumed to be a TrackerKey; the cast throws
                // ClassCastException if it is not.
                TrackerKey trackerKey = (TrackerKey) RequestUtil.getFolderKey(request);
                // determine the columns
                Iterator iterator = ((Collection) request.getAttribute("preferredColumns")).iterator();
                // Copies the preferred columns into the ordered set, which decides both the
                // fetched fields and the displayed columns.
                while (iterator.hasNext()) {
                    preferredColumns.add(iterator.next());
                }

                // For saved search results shown as a tile, the whole detailed list is fetched
                // with the current filter and paged in memory later; otherwise only one page is
                // read from the database.
                if (isCompSavedSearchResultModeEnabled(tileContext)) {
                    // Artifacts on a tracker when saved search results as a tile is selected for commons details.
                    artifactList = tracker.listArtifactsDetailed(trackerKey, filter, preferredColumns, false,
                        new UserSessionKey[] { sessionKey });
                } else {
                    // Artifacts on a tracker, paged by the database
                    Map<String, String[]> filterParams = Collections.EMPTY_MAP;
                    // A filter that has been deleted leaves filterParams as the empty map, so
                    // every artifact in the tracker matches.
                    try {
                        filterParams = FilterUtil.getFilterParams(request, "tracker", ARTIFACT_LIST);
                    } catch (FilterDeletedException fde) {
                        // a deleted filter is treated as no filters
                    }

                    // Work on a copy of the list preferences
                    MultiSortListPreferences listPrefs = (MultiSortListPreferences) DataListUtil.getListPreferences(
                        request, "tracker", null, ARTIFACT_LIST).clone();

                    // One query returns a single page and the total count: fields from the
                    // preferred columns, filters from the saved filter parameters, sort from the
                    // cloned preferences, and page size and number from the results preference.
                    PaginatedData<ArtifactData> artifactDataList = tracker.getArtifacts(trackerKey,
                        ArtifactListPageQueryUtil.getSelectedFields(preferredColumns, allFields),
                        ArtifactListPageQueryUtil.getFilters(filterParams, allFields),
                        ArtifactListPageQueryUtil.getSortBy(request, listPrefs, allFields),
                        ArtifactListPageQueryUtil.getResultsPreference(request, listPrefs),
                        new UserSessionKey[] { sessionKey });

                    // Wrap the paginated data in an ArtifactDetailList
                    artifactList = new ArtifactDetailList();
                    // The wrapper holds only the current page, so it is marked as paginated by the
                    // database and takes the full match count from the query, which lets paging
                    // show all pages.
                    artifactList.setDatabasePaginated(true);
                    artifactList.setTotalCount((int) (artifactDataList.getTotalCount()));

                    // Get userKey for monitored artifacts
                    UserKey userKey = null;
                    // userKey stays null when the session has no user data; each row receives it
                    // together with its ArtifactData.
                    UserDO currentUserDO = SessionManager.getUserData(request);
                    if (currentUserDO != null) {
                        userKey = new UserKey(SessionManager.getUserData(request).getId());
                    }

                    // Now set all fields as attributes
                    for (ArtifactData artifactData : artifactDataList.getPaginatedList()) {
                        // Rows are added in the order the database returned them, which already
                        // follows the requested sort.
                        artifactList.add(new ArtifactDetailRow(artifactData, userKey));
                    }
                }

                // Both fetch paths set the multiplier for the same tracker key.
                request.setAttribute("trackerUnitMultiplier", getUnitMultiplier(sessionKey, tracker, trackerKey));

                // setup export artifacts
                exportListFactory = new ArtifactExportListFactory(trackerKey, filter, preferredColumns);
                // The forced filters are applied again before the filter drop-downs are built. A
                // missing field or folder here becomes a session message instead of a failed page.
                try {
                    applyParameterizedFilters(request);
                    prepareFieldNamesAndValues(request, statusField);
                } catch (NoSuchObjectException e) {
                    // Other page attributes set earlier stay in place; only the filter choice
                    // lists that were not yet filled are missing.
                    SessionMessages.addSessionMessage(request, "common", "invalid.filter.error");
                }
            }

            // The planning folder tree belongs to the project, so it is looked up by the project
            // path of the current folder.
            ProjectPath projectPath = folderPath.getProjectPath();
            // The GUID of the project's planning folder key is also the cache id of its tree.
            String planningFolderTreeId = PlanningFolderUtil.getPlanningAppFolderKey(sessionKey, projectPath).getGuid();
            DynamicTree tree = (DynamicTree) CacheManager.getObject(CacheGroup.PLANNING_TREE, request,
                planningFolderTreeId);
            // On a cache miss the planning tree is rebuilt for the project.
            if (tree == null) {
                tree = TreeUtil.rebuildTree("planning", (planningFolderTreeId), request, sessionKey,
                    projectPath, false, true);
            }

            // Comparator for planning folder twisty sort
            Map specialComparators = new HashMap();
            // The planningFolderTitle column is sorted by a comparator named by class, which
            // receives the tree's node sequence, so planning folders sort in tree order and not by
            // title.
            specialComparators.put("planningFolderTitle",
                new Object[] { "com.jalvinex.sf.common.util.PlanningFolderComparator", tree.getTreeNodeSequence() });

            // Applies the stored sort, paging and preferences to the list, using the chosen
            // columns and the planning folder comparator.
            DataListUtil.prepareDataList(request, "tracker", ARTIFACT_LIST, artifactList,
                specialComparators, preferredColumns);
            ListInfo listInfo = DataListUtil.getListInfo(request, ARTIFACT_LIST);
            // The page size is swapped only for this second prepare: with a user page size of 25
            // and a search display count of 10, the tile shows 10 rows and 25 is then put back.
            // trackerSearchDisplayCount must be an Integer, because unboxing null throws.
            if (isCompSavedSearchResultModeEnabled(tileContext)) {
                // Use the search display count as page size for this list, then restore the user's page size
                MultiSortListPreferences listPref = listInfo.getPreferences();
                int userPrefPageSize = listPref.getPageSize();
                listPref.setPageSize((Integer) request.getAttribute("trackerSearchDisplayCount"));
                request.setAttribute("compSavedSearchResultMode", Boolean.TRUE);
                request.setAttribute("showCheckboxes", Boolean.FALSE);
                DataListUtil.prepareDataList(request, "tracker", ARTIFACT_LIST, artifactList,
                    ARTIFACT_LIST, false, null, MultiSortListPreferences.DEFAULT_MULTISORT_COLUMNS, null, false, listPref);
                listPref.setPageSize(userPrefPageSize);
            }
            // Gives the page its current page number as a query fragment, for example
            // "_pagenum=3".
            request.setAttribute("pagenum", "_pagenum=" + listInfo.getPageNumber());
            // store the format that is needed for exporting
            if (exportListFactory != null) {
                // Only the branch that fetches its own artifacts creates an export factory, so the
                // tile-list branch gives no export key. One key is published under both attribute
                // names.
                String dataListKey = CacheManager.storeObject(CacheGroup.EXPORT, request, exportListFactory);
                request.setAttribute("artifactListKey", dataListKey);
                request.setAttribute("artifactListFactoryKey", dataListKey);
            }
        } catch (RBACPermissionDeniedException e) {
            // The three checked service exceptions are wrapped alike in SfSystemException.
            throw new SfSystemException(e);
        } catch (SearchQuerySyntaxException e) {
            throw new SfSystemException(e);
        } catch (NoSuchObjectException e) {
            throw new SfSystemException(e);
        }
    }

    /**
     * Return current filter or null if there is no filter or filter error occurs.
     *
     */

    private Filter getCurrentFilter(HttpServletRequest request, FieldDO[] fields) {
        // Returns null when there is no filter and also when the stored filter is deleted or
        // invalid; in those two cases the user sees a session message.
        Filter filter = null;
        try {
            FilterableCollection filterables = new ArtifactDetailListFilter();
            // ArtifactDetailListFilter supplies the filterable columns that FilterManager checks
            // the stored filter against.
            filter = FilterManager.getFilter(request, "tracker", ARTIFACT_LIST, filterables, fields);
        } catch (FilterDeletedException e) {
            SessionMessages.addSessionMessage(request, "tracker", "error.filter.deleted");
        } catch (FilterException e) {
            SessionMessages.addSessionMessage(request, "common", "invalid.filter.error");
        }
        return filter;
    }

    /**
     * Disables filtering and returns the artifact list passed in by the tile context.
     * 
     * @param tileContext
     * @param request
     * @return Artifact List
     */
    private ArtifactList getSavedArtifactListOnTile(ComponentContext tileContext, HttpServletRequest request) {
        // Filtering is turned off for this request before the supplied list is used, so no stored
        // filter is applied to it.
        FilterManager.disableFiltering(request);
        ArtifactList artifactList = (ArtifactList) tileContext.getAttribute(INCOMING_ARTIFACT_LIST);
        // At the top folder level the tracker column is shown and three extra columns are counted,
        // so 5 preferred columns give numCols 8, replacing the earlier value of 7.
        if (isTopFolderLevel(request)) {
            request.setAttribute("showTrackerColumn", Boolean.TRUE);
            int numCols = ((Collection) request.getAttribute("preferredColumns")).size();
            numCols = numCols + 3; // for checkbox,tracker and metastatus column
            request.setAttribute("numCols", new Integer(numCols));
        }
        return artifactList;
    }

    /**
     * boolean result indicating whether it is top level of project.
     * 
     * @param request
     * @return true if top level of project otherwise false
     */
    private boolean isTopFolderLevel(HttpServletRequest request) {
        // True only when the request path equals the tracker application folder of the current
        // project, that is, the project-wide tracker page and not one tracker.
        return RequestUtil.getRequestPath(request).equals(
            TrackerApplication.getApplicationFolder(RequestUtil.getProjectPath(request)));
    }

    /**
     * Below the top level, populates the create artifact permission map and returns the status field.
     * 
     * @param request
     * @param sessionKey
     * @return the status field, or null at the top level
     * @throws NoSuchObjectException
     */
    private FieldDO getAuthorizedFieldDO(HttpServletRequest request, UserSessionKey sessionKey)
            throws NoSuchObjectException {
        FieldDO statusField = null;
        // At the top folder level there is no single tracker, so no create permission map is
        // filled and null is returned.
        if (!isTopFolderLevel(request)) {
            AccessControl.populatePermissionMap(request, TrackerType.CATEGORY_CREATE.CREATE_ARTIFACT);
            FieldService fieldService = ServiceUtil.getFieldService();
            // Looks up the "status" field of the current tracker folder; its key is later used to
            // check transitions and its values fill the status filter.
            statusField = fieldService.getFieldData(RequestUtil.getFolderKey(request), "status",
                new UserSessionKey[] { sessionKey });
        }
        return statusField;
    }

    /**
     * Sets up only the buttons shown based on the Boolean value.
     * 
     * @param request
     * @param bool
     */
    private void setShowButtons(HttpServletRequest request, Boolean bool) {
        // Sets nine flags to the same value. The clipboard, monitor, export and configure flags
        // are not changed here.
        request.setAttribute("showAddButton", bool);
        request.setAttribute("showMassUpdateButton", bool);
        request.setAttribute("showPlanForButton", bool);
        request.setAttribute("showDeleteButton", bool);
        request.setAttribute("showEditButton", bool);
        request.setAttribute("showInLineEditButton", bool);
        request.setAttribute("showInLineEditSaveButton", bool);
        request.setAttribute("showInLineEditCancelButton", bool);
        request.setAttribute("showImportButton", bool);
    }

    /**
     * Cross application mode is used when displaying an Artifact list from a different application using the
     * tile:artifactlist component.
     * 
     * The list doesn't have filters.
     * 
     * @param tileContext
     * @param request
     */
    private void configureCrossAppMode(ComponentContext tileContext, HttpServletRequest request) {
        // Filtering is off and the supplied list is shown as it is, with default data list
        // settings.
        FilterManager.disableFiltering(request);
        ArtifactList artifactList = (ArtifactList) tileContext.getAttribute(INCOMING_ARTIFACT_LIST);
        DataListUtil.prepareDataList(request, "tracker", ARTIFACT_LIST, artifactList);
        String isPlannedArtifactList = (String) request.getAttribute("isPlannedArtifactList");
        String dataListKey = null;
        // When isPlannedArtifactList is absent or empty, the list object itself is cached for
        // export; otherwise a planned-artifact factory for the project, release and required
        // columns is cached.
        if (StringUtil.isEmpty(isPlannedArtifactList)) {
            dataListKey = CacheManager.storeObject(CacheGroup.EXPORT, request, artifactList);
        } else {
            // The page that includes this tile must set releaseKey and requiredColumns when it
            // marks the list as planned; the casts expect those types.
            ReleaseKey releaseKey = (ReleaseKey) request.getAttribute("releaseKey");
            Set requiredColumns = (Set) request.getAttribute("requiredColumns");
            FolderPath folderPath = RequestUtil.getFolderPath(request);
            ProjectPath projectPath = folderPath.getProjectPath();
            PlannedArtifactExportListFactory exportListFactory = new PlannedArtifactExportListFactory(projectPath,
                releaseKey, requiredColumns);
            if (exportListFactory != null) {
                dataListKey = CacheManager.storeObject(CacheGroup.EXPORT, request, exportListFactory);
            }
        }
        // Export uses the same cache key under both attribute names.
        request.setAttribute("artifactListKey", dataListKey);
        request.setAttribute("artifactListFactoryKey", dataListKey);
        request.setAttribute("artifactList", artifactList);
        request.setAttribute("showProjectColumn", Boolean.FALSE);
        request.setAttribute("showTrackerColumn", Boolean.TRUE);
        // these are hidden in this mode
        request.setAttribute("showMonitorButton", Boolean.FALSE);
        request.setAttribute("showCheckboxes", Boolean.FALSE);
        request.setAttribute("showInLineEditButton", Boolean.FALSE);
        request.setAttribute("showInLineEditSaveButton", Boolean.FALSE);
        request.setAttribute("showInLineEditCancelButton", Boolean.FALSE);
        request.setAttribute("showConfigureButton", Boolean.TRUE);
        request.setAttribute("showExportButton", Boolean.TRUE);
        request.setAttribute("showImportButton", Boolean.FALSE);

        // update the number of columns
        int numCols = ((Collection) request.getAttribute("preferredColumns")).size();
        // Two is added for the tracker and metastatus columns, so 4 preferred columns give 6.
        numCols = numCols + 2; // for Tracker and Metastatus column
        request.setAttribute("numCols", new Integer(numCols));
        // Page number for the list prepared above, given to the page as "_pagenum=N".
        ListInfo listInfo = DataListUtil.getListInfo(request, ARTIFACT_LIST);
        request.setAttribute("pagenum", "_pagenum=" + listInfo.getPageNumber());
    }

    /**
     * Search mode is used when displaying a list of artifacts from search results.
     * 
     * @param request
     */
    private void configureSearchMode(HttpServletRequest request) {
        // Search results come from the resultsList request attribute and are shown as they are,
        // with filtering off.
        FilterManager.disableFiltering(request);
        ArtifactList artifactList = (ArtifactList) request.getAttribute("resultsList");
        // Prepares the results list for search mode using the searchScore column.
        DataListUtil.prepareListForSearchMode(request, artifactList, "searchScore");
        // The list is prepared under the artifactSearchList name.
        DataListUtil.prepareDataList(request, "tracker", ARTIFACT_LIST, artifactList,
            "artifactSearchList", false);
        // The results list object itself is cached as the export source.
        String dataListKey = CacheManager.storeObject(CacheGroup.EXPORT, request, artifactList);

        request.setAttribute("artifactListKey", dataListKey);
        request.setAttribute("artifactListFactoryKey", dataListKey);
        request.setAttribute("artifactList", artifactList);
        // these are only visible when viewing search results
        request.setAttribute("showProjectColumn", Boolean.TRUE);
        request.setAttribute("showTrackerColumn", Boolean.TRUE);
        // these are not visible when viewing search results
        request.setAttribute("showClipboardButtons", Boolean.FALSE);
        request.setAttribute("showAddButton", Boolean.FALSE);
        request.setAttribute("showMassUpdateButton", Boolean.FALSE);
        request.setAttribute("showPlanForButton", Boolean.FALSE);
        request.setAttribute("showDeleteButton", Boolean.FALSE);
        request.setAttribute("showEditButton", Boolean.FALSE);
        request.setAttribute("showMonitorButton", Boolean.FALSE);
        request.setAttribute("showConfigureButton", Boolean.FALSE);
        request.setAttribute("showInLineEditButton", Boolean.FALSE);
        request.setAttribute("showInLineEditSaveButton", Boolean.FALSE);
        request.setAttribute("showInLineEditCancelButton", Boolean.FALSE);
        // these are visible when viewing search results
        request.setAttribute("showExportButton", Boolean.TRUE);
        request.setAttribute("showImportButton", Boolean.FALSE);
        request.setAttribute("showCheckboxes", Boolean.TRUE);
        // update the number of columns
        int numCols = ((Collection) request.getAttribute("preferredColumns")).size();
        // Four is added for the project, tracker, select-all and metastatus columns, so 6
        // preferred columns give 10.
        numCols = numCols + 4; // for Project and Tracker column, plus select all and Metastatus column
        request.setAttribute("numCols", new Integer(numCols));
        ListInfo listInfo = DataListUtil.getListInfo(request, ARTIFACT_LIST);
        request.setAttribute("pagenum", "_pagenum=" + listInfo.getPageNumber());
    }

    /**
     * Returns true if the artifact list must be displayed in search mode. Search mode is used when displaying a list of
     * artifacts from search results. False, when false or null.
     */
    private boolean isSearchModeEnabled(ComponentContext tileContext) {
        // String.valueOf turns a missing attribute into "null", which Boolean.valueOf reads as
        // false; a Boolean TRUE or any casing of the string "true" enables the mode.
        return tileContext != null && Boolean.TRUE.equals(Boolean.valueOf(String.valueOf(tileContext.getAttribute("searchMode"))));
    }

    /**
     * Returns true if the list of artifacts to be displayed on a tile or a sub tile.
     * 
     * @param tileContext
     */
    private boolean isListArtifactsModeEnabled(ComponentContext tileContext) {
        // Same parsing as the search mode check: only an attribute equal to true in any casing
        // enables it.
        return tileContext != null && Boolean.TRUE.equals(Boolean.valueOf(String.valueOf(tileContext.getAttribute("listArtifactMode"))));
    }

    /**
     * Returns true if the saved search results has to be displayed as tile. False, when false or null.
     */
    private boolean isCompSavedSearchResultModeEnabled(ComponentContext tileContext) {
        // Same parsing; normal mode reads this both to pick the detailed fetch and to resize the
        // page.
        return tileContext != null && Boolean.TRUE.equals(Boolean.valueOf(String.valueOf(tileContext.getAttribute("compSavedSearchResultMode"))));
    }

    /**
     * Returns true if the tile context marks the list as cross application. False, if not.
     * 
     * @param tileContext the component context
     */
    private boolean isCrossApplication(ComponentContext tileContext) {
        // Same parsing; a missing attribute or a null context means the list is not
        // cross-application.
        return tileContext != null && Boolean.TRUE.equals(Boolean.valueOf(String.valueOf(tileContext.getAttribute("crossApplication"))));
    }

    /**
     * Initialize the columns.
     */
    private void setPreferredColumns(HttpServletRequest request) {
        // no preferred columns yet, use the default columns
        if (request.getAttribute("preferredColumns") == null
                || ((Collection) request.getAttribute("preferredColumns")).size() == 0) {
            // Falls back to the tracker's default columns when none are set or the collection is
            // empty; the same fixed-size list becomes both the default and the preferred columns.
            String[] columns = TrackerFieldsUtil.getDefaultColumns(request);
            request.setAttribute("preferredDefaultColumns", Arrays.asList(columns));
            request.setAttribute("preferredColumns", Arrays.asList(columns));
        }
        if (request.getAttribute("preferredCustomColumns") == null
                || ((Collection) request.getAttribute("preferredCustomColumns")).size() == 0) {
            // An empty list is stored so that later code can take its size without a null check.
            request.setAttribute("preferredCustomColumns", new ArrayList());
        }
    }

    /**
     * Set up the priority, dates, status and other field display values for the filters.
     */
    private void prepareFieldNamesAndValues(HttpServletRequest request, FieldDO statusField)
            throws NoSuchObjectException {
        // Priority names and values are filled as parallel lists by TrackerUtil for the priority
        // filter.
        List priorityList = new ArrayList();
        List priorityNames = new ArrayList();
        TrackerUtil.populatePriorities(priorityList, priorityNames, request);
        request.setAttribute("priorityNames", priorityNames);
        request.setAttribute("priorityList", priorityList);
        // set up the date range radio buttons
        setDateRange(request);
        FrsService frs = ServiceUtil.getFrsService();
        TrackerService tracker = ServiceUtil.getTrackerService();
        UserSessionKey sessionKey = SessionManager.getUserSessionKey(request.getSession());
        TrackerKey trackerKey = (TrackerKey) RequestUtil.getFolderKey(request);
        // initialize drop-down values for "assigned to" and "submitted by"
        FilterUtil.setFilterValues(request, "assignedToUsername", "assignedToFilterValues");
        // Fills the assigned-to and submitted-by filter drop-downs from the current filter values.
        FilterUtil.setFilterValues(request, "submittedByUsername", "submittedByFilterValues");
        // The username and label of the nobody user are given to the page, so unassigned artifacts
        // can be filtered.
        request.setAttribute("nobodyUsername", ServiceUtil.getUserService().getNobodyUserData(
            new UserSessionKey[] { sessionKey }).getUsername());
        request.setAttribute("nobodyName", MessageUtil.renderCommonString(request, "common.nobody.text"));
        // build status list
        List statusNames = new ArrayList();
        List statusValues = new ArrayList();
        // Status choices exist only below the top folder level, where a status field was found;
        // otherwise statusNames and statusValues stay unset.
        if (statusField != null) {
            FilterUtil.populateFieldValues(statusField.getFieldValues(), statusNames, statusValues, statusField
                    .getIsRequired(), RequestUtil.getUserLocale(request));
            request.setAttribute("statusNames", statusNames);
            request.setAttribute("statusValues", statusValues);
        }
        // Meta-status choices: the value "Close" pairs with the Closed label, and both values
        // match the statusClass!!Open and statusClass!!Close forced filters in
        // applyParameterizedFilters.
        List statusClassNames = new ArrayList();
        List statusClassValues = new ArrayList();
        statusClassNames.add(MessageUtil.renderString(request, TrackerApplication.getName(),
            "list.artifacts.metaStatus.Open"));
        statusClassValues.add("Open");
        statusClassNames.add(MessageUtil.renderString(request, TrackerApplication.getName(),
            "list.artifacts.metaStatus.Closed"));
        statusClassValues.add("Close");
        request.setAttribute("statusClassNames", statusClassNames);
        request.setAttribute("statusClassValues", statusClassValues);
        // build category list
        loadFieldData(request, "category", "categoryNames", "categoryValues");
        // build customer list
        loadFieldData(request, "customer", "customerNames", "customerValues");
        // build group list
        loadFieldData(request, "group", "groupNames", "groupValues");
        // build planned for list
        loadReleasesData(request);
        // build planning folder list
        TrackerUtil.loadPlanningFolderIndexedData(request, "planningFolderNames", "planningFolderValues");
        // build team list
        TrackerUtil.loadTeamData(request, "teamNames", "teamValues");
        // load auto-summing field
        loadAutoSummingData(request, "autosummingNames", "autosummingValues", "autosumming");
        // load summable field
        loadAutoSummingData(request, "autoSummingPointNames", "autoSummingPointValues", "autoSummingPoints");
    }

    /**
     * Load the auto-summing filter names and values.
     * 
     */
    private void loadAutoSummingData(HttpServletRequest request, String namesKey, String valuesKey,
            String autoSummingFieldName) throws NoSuchObjectException {
        List filterAutoSummingDisplayList = new ArrayList();
        // Only the field name "autosumming" picks the autosumming labels; any other name gets the
        // autoSummingPoints labels.
        if ("autosumming".equals(autoSummingFieldName)) {
            filterAutoSummingDisplayList.add(MessageUtil.renderString(request, TrackerApplication.getName(),
                "list.artifacts.autosumming.true"));
            filterAutoSummingDisplayList.add(MessageUtil.renderString(request, TrackerApplication.getName(),
                "list.artifacts.autosumming.false"));
        } else {
            filterAutoSummingDisplayList.add(MessageUtil.renderString(request, TrackerApplication.getName(),
                "list.artifacts.autoSummingPoints.true"));
            filterAutoSummingDisplayList.add(MessageUtil.renderString(request, TrackerApplication.getName(),
                "list.artifacts.autoSummingPoints.false"));
        }
        request.setAttribute(namesKey, filterAutoSummingDisplayList);
        List autoSummingValuesList = new ArrayList();
        // Values TRUE then FALSE, in the same order as the two labels.
        autoSummingValuesList.add(Boolean.TRUE);
        autoSummingValuesList.add(Boolean.FALSE);
        request.setAttribute(valuesKey, autoSummingValuesList);
    }

    /**
     * Load data for arbitrary field.
     */
    private void loadFieldData(HttpServletRequest request, String fieldName, String namesKey, String valuesKey)
            throws NoSuchObjectException {
        // Looks up the named field for the current folder; the result is used directly, and a
        // missing field or folder surfaces as NoSuchObjectException.
        FieldDO field = ServiceUtil.getFieldService().getFieldData(RequestUtil.getFolderKey(request), fieldName,
            new UserSessionKey[] { SessionManager.getUserSessionKey(request.getSession()) });
        List names = new ArrayList();
        List values = new ArrayList();
        // Fills parallel name and value lists from the field's values, taking the field's required
        // flag and the user's locale into account.
        FilterUtil.populateFieldValues(field.getFieldValues(), names, values, field.getIsRequired(),
            RequestUtil.getUserLocale(request));
        request.setAttribute(namesKey, names);
        request.setAttribute(valuesKey, values);
    }

    /**
     * Handle the parameterized filters that might have been embedded in a tile's url.
     */
    private void applyParameterizedFilters(HttpServletRequest request) {
        // Extract the filter criteria parameters
        String openPriority = request.getParameter("openPriority");
        String closedPriority = request.getParameter("closedPriority");
        // openPriority wins over closedPriority. openPriority=2 forces status statusClass!!Open
        // and numeric priority 2, while closedPriority=all forces only statusClass!!Close.
        if (!StringUtil.isEmpty(openPriority)) {
            FilterUtil.addForcedFilter(request, "status", "string", "statusClass!!Open");
            if (!"all".equals(openPriority)) {
                FilterUtil.addForcedFilter(request, "priority", "numeric", openPriority);
            }
        } else if (!StringUtil.isEmpty(closedPriority)) {
            FilterUtil.addForcedFilter(request, "status", "string", "statusClass!!Close");
            if (!"all".equals(closedPriority)) {
                FilterUtil.addForcedFilter(request, "priority", "numeric", closedPriority);
            }
        }
    }

    /**
     * Returns true if there are transitions defined for this user from "new" to some other value
     */
    private boolean hasTransitions(HttpServletRequest request, FieldKey statusFieldKey) {
        // Collects the user's role keys in the current project, both direct and through groups,
        // then asks whether any status transition from new is allowed for them.
        GroupService groupService = ServiceUtil.getGroupService();
        RBACService rbacApi = ServiceUtil.getRBACService();
        UserSessionKey userSessionKey = SessionManager.getUserSessionKey(request);
        String userName = SessionManager.getUserName(request);
        // first get the roles for the current user and the current project
        ProjectPath projectPath = RequestUtil.getProjectPath(request);
        // Starts from the roles given to the user directly in this project; roles from each of the
        // user's groups are added to the same list.
        RoleList userRoleList = rbacApi.listRolesByUser(userName, projectPath,
            new UserSessionKey[] { userSessionKey });
        GroupList userGroupResult = null;
        try {
            // If the username is invalid the error is logged and group roles are skipped; the
            // direct roles are still checked.
            userGroupResult = groupService.getUserGroups(userName, new UserSessionKey[] { userSessionKey });
            Iterator iter = userGroupResult.iterator();
            while (iter.hasNext()) {
                GroupRow userGroupRow = (GroupRow) (iter.next());
                RoleList groupRoleList = rbacApi.listRolesByGroup(userGroupRow.getId(), projectPath,
                    new UserSessionKey[] { userSessionKey });
                userRoleList.addAll(groupRoleList);
            }
        } catch (InvalidUsernameException e) {
            smLogger.error(e.getMessage(), e);
        }
        // Copies the role ids into an array in list order for the transition query.
        RoleKey[] userRoles = new RoleKey[userRoleList.size()];
        for (int i = 0; i < userRoleList.size(); i++) {
            RoleRow roleRow = (RoleRow) userRoleList.get(i);
            userRoles[i] = roleRow.getId();
        }
        try {
            // Asks for the transitions allowed from the new wildcard value to any other status for
            // these roles.
            List<TransitionData> transitionList = ServiceUtil.getFieldService().listAllowedTransitions(
                statusFieldKey, TransitionConstants.WILDCARD_VALUE_NEW, userRoles, true,
                new UserSessionKey[] { userSessionKey });
            // One allowed transition is enough to show the add button.
            return transitionList.size() > 0;
        } catch (NoSuchObjectException e) {
            // A missing status field becomes an SfSystemException without the original cause.
            throw new SfSystemException();
        }
    }

    /**
     * Load the planned for data to the request.
     */
    private void loadReleasesData(HttpServletRequest request) throws NoSuchObjectException {
        FrsService frs = ServiceUtil.getFrsService();
        // Only releases whose status equals "active" are offered in the planned-for filter.
        StringFilterable filterable = ReleaseListFilter.STATUS;
        Filter filter = StringFilter.newEqualsFilter(filterable, "active");
        try {
            DataList releaseList = frs.listProjectReleases(RequestUtil.getProjectPath(request), filter, false,
                new UserSessionKey[] { SessionManager.getUserSessionKey(request.getSession()) });
            request.setAttribute("releaseList", releaseList);
        } catch (RBACPermissionDeniedException e) {
            // Without permission to list releases the page gets an empty ReleaseList, so it still
            // renders with no release choices.
            request.setAttribute("releaseList", new ReleaseList());
        } catch (PermissionDeniedException e) {
            request.setAttribute("releaseList", new ReleaseList());
        } catch (SearchQuerySyntaxException e) {
            // A bad query is wrapped in SfSystemException.
            throw new SfSystemException(e);
        }
    }

    /**
     * Retrieve the base unit multiplier of the unit used by the tracker, or 1 if it is not found.
     */
    private int getUnitMultiplier(UserSessionKey sessionKey, TrackerService tracker, TrackerKey trackerKey)
            throws NoSuchObjectException {
        // Reads the tracker to get its project and unit id, then scans the project's unit system
        // for that unit.
        TrackerDO trackerData = tracker.getTrackerData(trackerKey, false, new UserSessionKey[] { sessionKey });
        // Default of 1 when no unit in the project matches the tracker's unit id.
        int unitTrackerMultiplier = 1;
        List units = tracker.getUnitSystem(trackerData.getProjectId(), new UserSessionKey[] { sessionKey });
        for (int i = 0; i < units.size(); i++) {
            TrackerUnitDO u = (TrackerUnitDO) units.get(i);
            // Units are matched by GUID; the loop goes through the whole list, so if several units
            // matched, the last one's multiplier would be used.
            if (u.getId().getGuid().equals(trackerData.getTrackerUnitId().getGuid())) {
                unitTrackerMultiplier = u.getBaseUnitMultiplier();
            }
        }
        return unitTrackerMultiplier;
    }

    /**
     * Return a CoreService instance.
     *
     * @return a CoreService
     */
    private static CoreService getCoreService() {
        // Returns the CoreService that ServiceUtil provides.
        return ServiceUtil.getCoreService();
    }
}
