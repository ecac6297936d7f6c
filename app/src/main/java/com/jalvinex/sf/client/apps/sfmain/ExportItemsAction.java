/*
 * Struts popup action that exports listed items to a download file in two passes. A first,
 * unsubmitted request fills the dialog: available and preselected columns, charsets, the user's
 * encoding, the saved form state for the folder and hidden values to post back. A submitted
 * request with chosen fields gets a data list from the EXPORT cache or from a list factory,
 * narrows it by any selected items, and renders it with ExportHelperUtil. The result is stored in
 * the DOWNLOAD cache group and a download link is returned. The two passes share state through
 * request parameters, CacheManager keys and the per-folder user preference
 * EXPORT_ITEMS_FORM_STATE. Column sets and permission checks depend on the application name:
 * planning, tracker, tracker_report, taskmgr, task_report, search or frs.
 */
package com.jalvinex.sf.client.apps.sfmain;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.base.util.FileUtil;
import com.galroto.ctf.common.exceptions.InvalidUsernameException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.PermissionDeniedException;
import com.jalvinex.sf.client.apps.taskmgr.TaskFieldsUtil;
import com.jalvinex.sf.client.apps.tracker.ArtifactPFTreeViewExportListFactory;
import com.jalvinex.sf.client.apps.tracker.TrackerFieldsUtil;
import com.jalvinex.sf.client.apps.tracker.TrackerUtil;
import com.jalvinex.sf.client.common.ExportHelperUtil;
import com.jalvinex.sf.client.common.access.AccessControl;
import com.jalvinex.sf.client.common.listing.DataListUtil;
import com.jalvinex.sf.client.struts.AbstractPopupAction;
import com.jalvinex.sf.client.util.CacheGroup;
import com.jalvinex.sf.client.util.CacheManager;
import com.jalvinex.sf.client.util.ExportListFactory;
import com.jalvinex.sf.client.util.PlanningFolderTreeViewUtil;
import com.jalvinex.sf.client.util.PlanningFolderUtil;
import com.jalvinex.sf.common.access.rbac.Operation;
import com.jalvinex.sf.common.configuration.SfConfiguration;
import com.jalvinex.sf.common.filter.Filter;
import com.jalvinex.sf.common.filter.FilterAndCombiner;
import com.jalvinex.sf.common.filter.StringFilter;
import com.jalvinex.sf.common.util.DateUtil;
import com.jalvinex.sf.common.util.MessageUtil;
import com.jalvinex.sf.common.util.RequestUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.core.CustomDataList;
import com.jalvinex.sf.server.services.core.DataList;
import com.jalvinex.sf.server.services.core.FolderDO;
import com.jalvinex.sf.server.services.core.ProjectDO;
import com.jalvinex.sf.server.services.field.FieldDO;
import com.jalvinex.sf.server.services.reporting.ArtifactReportList;
import com.jalvinex.sf.server.services.search.SearchQuerySyntaxException;
import com.jalvinex.sf.server.services.tracker.ArtifactDetailList;
import com.jalvinex.sf.server.services.tracker.ArtifactListFilter;
import com.jalvinex.sf.server.types.FolderKey;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.NamedValue;
import com.jalvinex.sf.server.types.Path;
import com.jalvinex.sf.server.types.PathHelper;
import com.jalvinex.sf.server.types.PlanningFolderKey;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.ReleaseType;
import com.jalvinex.sf.server.types.SfMainApplication;
import com.jalvinex.sf.server.types.TaskGroupType;
import com.jalvinex.sf.server.types.TrackerAppFolderType;
import com.jalvinex.sf.server.types.TrackerApplication;
import com.jalvinex.sf.server.types.TrackerType;
import com.jalvinex.sf.server.types.UserSessionKey;
import com.jalvinex.sf.server.types.UserType;

import java.nio.charset.Charset;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;

/**
 * This class handles exporting display data.
 */
public class ExportItemsAction extends AbstractPopupAction {

    /**
     * Preference name for the export form state. doExportItems saves it per user and folder, and
     * prepareExport reads it back to refill the dialog.
     */
    public static final String EXPORT_ITEMS_FORM_STATE = "exportItemsFormState";

    // The data list key parameter name used for cached exporting.
    public static final String DATA_LIST_KEY = "dataListKey";

    // The data list factory key parameter name used for live exporting.
    public static final String DATA_LIST_FACTORY_KEY = "dataListFactoryKey";

    /** Parameter name for the isCrossTrackerExport key. */
    public static final String IS_CROSS_TRACKER_EXPORT_KEY = "isCrossTrackerExport";

    /** Parameter name for the origin token key in the PlanningFolder page */
    public static final String ORIGIN_TOKEN = "originToken";

    /** Map key for storing the columns that are selected, but not necessarily displayed */
    public static final String COLUMN_MAP_KEY = "columnMapKey";

    /** Map key for storing reports filter that are selected */
    public static final String EXPORT_FILTER_KEY = "exportFilterKey";

    // The application name.
    public static final String APPLICATION_NAME = "applicationName";

    /**
     * Request parameter holding the context path as a string. When it is null or empty, both
     * passes fall back to the action's current folder path.
     */
    private static final String CONTEXT_PATH = "contextPath";
    
    /**
     * List names passed to DataListUtil.prepareDataList. Search exports pass ARTIFACT_SEARCH_LIST
     * as the last name, and tracker and planning exports pass ARTIFACT_LIST for both.
     */
    public static final String ARTIFACT_LIST = "artifactList";
    public static final String ARTIFACT_SEARCH_LIST = "artifactSearchList";

    /**
     * A submission is valid only if it carries at least one selected field. Otherwise an error
     * keyed "selectedFields" is saved and the dialog is prepared again, so the user sees the error
     * next to the field list. An unsubmitted request always goes to prepareExport.
     */
    @Override
    public ActionForward executePopup(ActionMapping actionMapping, ActionForm actionForm, HttpServletRequest request,
            HttpServletResponse response) throws RBACPermissionDeniedException, SearchQuerySyntaxException,
            NoSuchObjectException, PermissionDeniedException {
        // Get parameters
        ExportItemsForm form = (ExportItemsForm) actionForm;

        UserSessionKey sessionKey = getSessionKey();
        boolean validSubmission = isSubmitted();

        if (isSubmitted()) {
            /*
             * Check for previous selected fields
             */
            String[] columnNames = form.getSelectedFields();
            // Only the first entry is checked for emptiness, so {"", "id"} is rejected just like
            // null or an empty array.
            if (columnNames == null || columnNames.length == 0 || "".equals(columnNames[0])) {
            	ActionErrors errors = new ActionErrors();
            	errors.add("selectedFields",new ActionMessage("error.export-items.selectedFields-required"));
            	saveErrors(request, errors);
                validSubmission = false;
            }
        }

        // Render the appropriate forward
        if (validSubmission) {
            // Reaching this point means the form holds a non-empty selected field list, which
            // doExportItems relies on when it reads its length.
            return doExportItems(actionMapping, request, form, sessionKey);
        }
        // else
        return prepareExport(actionMapping, request, form, sessionKey);

    }

    /**
     * Builds the dialog model and returns the input forward. The column map maps each field key to
     * its display label. It comes from a cached copy or from getColumnsMap. Preselected keys are
     * moved out of it into selectedColumnsMap, so the available list and the selected list shown
     * on the page never share a key. All values the submit pass needs are put back on the request
     * as attributes.
     */
    private ActionForward prepareExport(ActionMapping actionMapping, HttpServletRequest request, ExportItemsForm form,
            UserSessionKey sessionKey) throws NoSuchObjectException, RBACPermissionDeniedException, SfSystemException {
        // Retrieve parameters from request
        String dataListKey = request.getParameter(DATA_LIST_KEY);
        String dataListFactoryKey = request.getParameter(DATA_LIST_FACTORY_KEY);
        String applicationName = request.getParameter(APPLICATION_NAME);
        String contextPathString = request.getParameter(CONTEXT_PATH);
        // The origin token is passed on as an attribute so the page can post it back.
        // getExportDataList treats the value "planningFolder" as a request to build a planning
        // folder tree view list.
        if (request.getParameter(ORIGIN_TOKEN) != null){
        	request.setAttribute(ORIGIN_TOKEN, request.getParameter(ORIGIN_TOKEN));
        }
        String isCrossTrackerExport = request.getParameter(IS_CROSS_TRACKER_EXPORT_KEY);
        // A missing cross-tracker flag is rendered as the string "false", so the hidden field
        // always has a value.
        if (isCrossTrackerExport == null) {
            isCrossTrackerExport = "false";
        }
        Map columns = null;

        String columnMapKey = request.getParameter(COLUMN_MAP_KEY);
        if (columnMapKey != null) {
            // A column map cached under EXPORT_OPTIONS wins over the computed one. A copy is used
            // here, because the remove calls below must not change the shared cached map.
            columns = (Map) CacheManager.getObject(CacheGroup.EXPORT_OPTIONS, request, columnMapKey);
            if (columns != null) {
                columns = new LinkedHashMap(columns);
            }
        }

        Path contextPath;
        // An empty context path string means the export runs in the folder the action is currently
        // on.
        if (contextPathString == null || "".equals(contextPathString)) {
            contextPath = getFolderPath();
        } else {
            contextPath = PathHelper.getPathFromString(contextPathString);
        }

        // Only folder contexts get a permission check and a restored form state. Project paths and
        // other paths skip both.
        if (contextPath instanceof FolderPath) {
            FolderPath folderPath = (FolderPath) contextPath;
            checkPermission(request, applicationName, folderPath);

            FolderKey folderKey = getCoreService().getFolderKey(folderPath, sessionKey);
            FolderDO folderDO = getCoreService().getFolderData(folderKey, sessionKey);
            try {
                // Restores the form state this user last saved for this folder. An invalid user
                // name is wrapped as a system error rather than being shown as a form error.
                form.setState((Map) getCoreService().getPreferenceValue(folderDO.getType(), getUserName(),
                        folderKey, EXPORT_ITEMS_FORM_STATE, getSessionKey()));
            } catch (InvalidUsernameException e) {
                throw new SfSystemException(e);
            }
        }

        // retrieve the fields that can be exported
        if (columns == null) {
            columns = getColumnsMap(request, applicationName, contextPath);
        }
        // load encoding options associated with this user
        String encodingPreference = null;
        try {
            // The encoding comes from a user-level preference named "EncodingInExport". An empty
            // value falls back to the system default export encoding from SfConfiguration.
            encodingPreference = (String) getCoreService().getPreferenceValue(UserType.getType(), getUserName(), null,
                    "EncodingInExport", true, getSessionKey());
        } catch (InvalidUsernameException e) {
            throw new SfSystemException(e);
        }
        if (StringUtil.isEmpty(encodingPreference)) {
            encodingPreference = SfConfiguration.getConfiguration().getSystemDefaultExportEncoding();
        }
        form.setEncoding(encodingPreference);
        // get the list of charsets supported on this system
        List charsetNames = new ArrayList();
        try {
            // Charset.availableCharsets returns a sorted map, so the dialog lists charsets in name
            // order. Each entry pairs the charset name as given with its lower-case form.
            Set charsetLists = Charset.availableCharsets().keySet();
            Iterator i = charsetLists.iterator();
            while (i.hasNext()) {
                String nextCharset = i.next().toString();
                charsetNames.add(new NamedValue(nextCharset, nextCharset.toLowerCase()));
            }
        } catch (Exception e) {
            // by default we should at least support UTF-8
            charsetNames.add(new NamedValue("UTF-8", "utf-8"));
        }
        request.setAttribute("availableCharsets", charsetNames);
        // retrieve the default selected columns for the application

        List<String> selectedColumns = getSelectedColumnList(request, applicationName, contextPath);

        /*
         * because tags is added for filtering, we must remove it, the summing add will retrieve all selected tags for this
         * artifact and make a comma delimited string
         */
        if (columns != null && columns.containsKey("tags"))
            columns.remove("tags");

        // A LinkedHashMap keeps the preference order of the preselected columns. Keys the column
        // map lacks are skipped. Each match is removed from columns, so a repeated key is kept
        // only once. Example: preferences [id, title, priority, title] with no "priority" in
        // columns give {id, title}, and the second "title" finds nothing left.
        Map<String, String> selectedColumnsMap = new LinkedHashMap<String, String>();
        for (String columnName : selectedColumns) {
            if (columns.get(columnName) != null) {
                selectedColumnsMap.put(columnName, (String) columns.get(columnName));
                columns.remove(columnName);
            }
        }

        // set names and ids as request parameters as String[] to render with ognl.
        // set fieldsValue
        if (columns != null) {
            // Keys and labels are read from the same map, so fieldValues[i] and fieldNames[i]
            // describe the same column.
            request.setAttribute("fieldValues", columns.keySet().toArray(new String[0]));
        }

        // set fieldNames
        if (columns != null) {
            request.setAttribute("fieldNames", columns.values().toArray(new String[0]));
        }

        // set selectedFieldsValue
        if (selectedColumnsMap != null) {
            // selectedColumns and selectedFieldNames are index-aligned in the same way, in
            // preference order.
            request.setAttribute("selectedColumns", selectedColumnsMap.keySet().toArray(new String[0]));
        }

        // set selectedFieldsNames
        if (selectedColumnsMap != null) {
            request.setAttribute("selectedFieldNames", selectedColumnsMap.values().toArray(new String[0]));
        }

        // Initialize HTML hidden parameters from request parameters
        request.setAttribute("applicationNameValue", applicationName);
        request.setAttribute("contextPathValue", contextPathString);
        request.setAttribute("dataListKeyValue", dataListKey);
        request.setAttribute("dataListFactoryKeyValue", dataListFactoryKey);
        request.setAttribute("isCrossTrackerExport", isCrossTrackerExport);
        request.setAttribute("columnMapKeyValue", columnMapKey);
        request.setAttribute("exportFilterKeyValue", request.getParameter(EXPORT_FILTER_KEY));
        request.setAttribute("isPlannedTrackerArtifacts", request.getParameter("isPlannedTrackerArtifacts"));

        return actionMapping.getInputForward();
    }

    /**
     * Export pass. It resolves the data list and the context path, and saves the form state for
     * folders. It then builds the header row, chooses the row filter and list preparation by
     * application, and renders the export. The result is cached under DOWNLOAD, and the file name
     * and download link are set for the "exportResult" forward.
     */
    private ActionForward doExportItems(ActionMapping actionMapping, HttpServletRequest request, ExportItemsForm form,
            UserSessionKey sessionKey) throws RBACPermissionDeniedException, SearchQuerySyntaxException,
            NoSuchObjectException, SfSystemException, PermissionDeniedException {
        // Set application name.
        String applicationName = form.getApplicationName();
        String contextPathString = form.getContextPath();

        // get the appropriate data list (support for old and new method)
        Object cachedObject = getExportCachedObject(request, form);
        // The cached object is kept as well as the list, because the disabled-field lookups and
        // the planning tree view step below depend on its type.
        DataList dataList = getExportDataList(request, form, cachedObject);

        FolderPath folderPath = null;
        Path contextPath;
        if (contextPathString == null || "".equals(contextPathString)) {
            contextPath = getFolderPath();
        } else {
            contextPath = PathHelper.getPathFromString(contextPathString);
        }
        Map columns = null;

        // check to see if we should retrieve columns from cache
        String columnMapKey = request.getParameter(COLUMN_MAP_KEY);
        if (columnMapKey != null) {
            // The cached column map is only read in this pass, so it is used without a copy.
            columns = (Map) CacheManager.getObject(CacheGroup.EXPORT_OPTIONS, request, columnMapKey);
        }

        // check if this is for a folder, and if so store export form state for future use
        if (contextPath instanceof FolderPath) {
            folderPath = (FolderPath) contextPath;
            // The permission check runs before the form state is saved, so a denied user stores
            // nothing.
            checkPermission(request, applicationName, folderPath);

            FolderKey folderKey = getCoreService().getFolderKey(folderPath, sessionKey);
            FolderDO folderDO = getCoreService().getFolderData(folderKey, sessionKey);
            try {
                // Saving the submitted state here is what lets the next prepareExport for this
                // folder open with the same choices.
                getCoreService().setPreference(folderDO.getType(), getUserName(), getFolderKey(),
                        EXPORT_ITEMS_FORM_STATE, form.getState(), getSessionKey());
            } catch (InvalidUsernameException e) {
                throw new SfSystemException(e);
            }
        }

        if (columns == null) {
            columns = getColumnsMap(request, applicationName, folderPath);
        }

        // Rank mode holds only for planning exports whose session attribute "sortOrRankMode" is
        // "rank". It adds a leading "Rank" header and skips the planning list preparation below.
        boolean rankMode = "planning".equals(applicationName)
                && ("rank".equals(request.getSession().getAttribute(
                        "sortOrRankMode")));

        // names
        String[] columnNames = form.getSelectedFields();
        // Headers follow the order of the selected fields. Example: rank mode with fields [id,
        // title] gives ["Rank", label of id, label of title, item link label]. A field missing
        // from columns adds a null header.
        List<String> displayNames = new ArrayList<String>(columnNames.length);
        
        List<String> idColumns = new ArrayList<String>();
        if (rankMode) {
            displayNames.add("Rank");
        }
        for (int i = 0; i < columnNames.length; i++) {
            displayNames.add((String) columns.get(columnNames[i]));
            // The match ignores case, so "ID" or "Id" also counts as an id column that gets an
            // item link.
            if (columnNames[i].equalsIgnoreCase("id")) {
            	idColumns.add(columnNames[i]);
            }
        }
        
        // A single extra header for the item link is appended after all field headers when at
        // least one id column was chosen.
        if(idColumns.size() > 0){
            String s = MessageUtil.renderString(request, SfMainApplication.getName(), "export.items.itemlink");
            displayNames.add(s);
        }

        // Disabled fields and their key column come only from an ExportListFactory. For a cached
        // plain list, both are null.
        Map disabledFieldsMap = getDisabledFieldList(request, cachedObject);

        String columnNameForDisabledFieldsMapKey = getDisabledFieldsKeyColumnName(cachedObject);

        // The configured root URL is handed to the export so item links can be built as absolute
        // URLs.
        String urlPrefix = SfConfiguration.getConfiguration().getRootUrl();


        // A row filter may already be cached under the form's export filter key. It is null when
        // nothing is cached there.
        StringFilter exportFilter = (StringFilter) CacheManager.getObject(CacheGroup.EXPORT_OPTIONS, request, form.getExportFilterKey());
        
        // For search exports with no cached filter, the selected items become an IN filter on
        // artifact ID. The string is split on commas after removing square brackets, and spaces
        // are kept: "[12,34]" gives {"12", "34"}, while "[12, 34]" gives {"12", " 34"}.
        if(exportFilter == null && applicationName.equals("search") && 
        		!StringUtil.isEmpty(form.getSelectedItems())) {
            exportFilter = StringFilter.newInFilter(ArtifactListFilter.ID, form.getSelectedItems().replaceAll("[\\[\\]]", "").split(","));
            DataListUtil.prepareDataList(request, "tracker",
                    ARTIFACT_LIST, dataList, ARTIFACT_SEARCH_LIST, false);
        }
        // prepare data list for tracker and planning
        else if ("tracker".equals(applicationName) ||
        		("planning".equals(applicationName) && !rankMode)) {
            DataListUtil.prepareDataList(request, applicationName, ARTIFACT_LIST,
            		dataList, ARTIFACT_LIST, false);
            
            // for planning folder tree view, we need to create the correct export list.
            if (cachedObject instanceof ArtifactPFTreeViewExportListFactory) {
                ArtifactPFTreeViewExportListFactory exportFactory = (ArtifactPFTreeViewExportListFactory)cachedObject;

                PlanningFolderKey containerKey = (PlanningFolderKey) exportFactory.getAttribute("containerKey");
                // Closed artifacts are included only when the tree view type is "all" or "close".
                boolean includeClosedArtifacts = "all".equals(exportFactory.getViewType())
                        || "close".equals(exportFactory.getViewType());
                // re-initialize the datalist, it only holds top level artifacts, need child artifacts
                dataList = exportFactory.getChildArtifacts((ArtifactDetailList)dataList, containerKey, (Set)exportFactory.getExportColumns(), includeClosedArtifacts, sessionKey, RequestUtil.getProjectKey(request));
                // Selected items on a tree view replace any cached export filter with an ID
                // filter, because getDataList does not apply selected items to tree view
                // factories.
                if (!StringUtil.isEmpty(form.getSelectedItems())) {
                    exportFilter = StringFilter.newInFilter(ArtifactListFilter.ID, form.getSelectedItems().replaceAll("[\\[\\]]", "").split(","));
                }
            }
        }

        // object to hold contents and header information
        Object exportResult = ExportHelperUtil.getExportFromDataList(
                form.getExportType(), exportFilter, dataList, disabledFieldsMap,
                columnNameForDisabledFieldsMapKey, Arrays.asList(columnNames), idColumns,
                displayNames, urlPrefix, getLocale(request), applicationName,
                DateUtil.getDateTimePattern(request, null), (getUserData() != null) ? getUserData().getTimeZone() : DateUtil.getDisplayTimezone());

        // The rendered result lives in the DOWNLOAD cache group, and the returned key is what the
        // download link points at.
        String resultKey = CacheManager.storeObject(CacheGroup.DOWNLOAD, request, exportResult);

       
        // The export type string is appended directly after the generated name, with no separator
        // added here.
        String filename = generateFileName(contextPath) + form.getExportType();

        // Example: context path "/ctx", key "k" and encoding "utf-8" give
        // "/ctx/global/do/download/k/utf-8/" plus the file name. With no encoding, the encoding
        // segment is left out.
        String downloadLink = request.getContextPath() + "/global/do/download/" + resultKey + "/";
        if (form.getEncoding() == null) {
            downloadLink += filename;
        } else {
            downloadLink += form.getEncoding() + "/" + filename;
        }
        request.setAttribute("fileName", filename);
        request.setAttribute("downloadLink", downloadLink);

        return findForward(actionMapping, "exportResult");
    }

    /**
     * The object cached under the form's data list key may be a list factory, a list, a map of
     * lists or null. Callers branch on its type.
     */
    private Object getExportCachedObject(HttpServletRequest request, ExportItemsForm form) {
        String dataListKey = form.getDataListKey();
        return CacheManager.getObject(CacheGroup.EXPORT, request, dataListKey);
    }

    /**
     * Resolves the rows to export from the cached object. A cached factory is regenerated with the
     * selected fields. Without a cache, a planning folder origin builds a new tree view factory. A
     * cached map or list is used directly, unless a live factory found by dataListFactoryKey lacks
     * the selected columns and is regenerated. The result may be null.
     */
    private DataList getExportDataList(HttpServletRequest request, ExportItemsForm form, Object cachedObject) throws RBACPermissionDeniedException, SearchQuerySyntaxException, NoSuchObjectException, PermissionDeniedException {
    	
        String[] selectedFields = form.getSelectedFields();
        Object o = null;
        if (cachedObject instanceof ExportListFactory) {
            ExportListFactory listFactory = (ExportListFactory) cachedObject;

            // The factory's columns are set to the selected fields before the list is generated,
            // so the rows carry exactly those columns.
            listFactory.updateListColumns(selectedFields);
            o = getDataList(request, listFactory, form);
        } else {
            if (cachedObject == null && request.getParameter(ORIGIN_TOKEN) != null
                    && "planningFolder".equals(request.getParameter(ORIGIN_TOKEN))) {

                // The action's current folder key is cast to PlanningFolderKey on this path.
                PlanningFolderKey planningFolderKey = (PlanningFolderKey) getFolderKey();
                String viewType = PlanningFolderTreeViewUtil.determinePlanningFolderViewType(request, planningFolderKey.getGuid());

                ArtifactPFTreeViewExportListFactory listFactory = new ArtifactPFTreeViewExportListFactory(planningFolderKey, viewType);
                // The new factory generates a list only when it lacks the selected columns.
                // Otherwise o stays null.
                if (listFactory != null && !listFactory.hasRequiredColumns(selectedFields)) {
                    listFactory.updateListColumns(selectedFields);
                    o = listFactory.generateList(request);
                }

            } else {
            	// A cached map of lists uses its "all" entry when there is one. Otherwise every
            	// entry is concatenated into one ArtifactReportList in the map's iteration order.
            	if (cachedObject instanceof HashMap) {
            		Map<String, CustomDataList> trackerArtifactMap = (HashMap)cachedObject;
            		if (trackerArtifactMap.containsKey("all")) {
            			o = (CustomDataList) trackerArtifactMap.get("all");
            		} else {
            			ArtifactReportList artifactList = new ArtifactReportList();
            			for (String key : trackerArtifactMap.keySet()) {
            				artifactList.addAll((ArtifactReportList) trackerArtifactMap.get(key));
            			}
            			o = artifactList;
            		}
            	} else {
            		o = (DataList) cachedObject;
            	}

                String dataListFactoryKey = form.getDataListFactoryKey();
                ExportListFactory listFactory = (ExportListFactory) CacheManager.getObject(CacheGroup.EXPORT, request,
                        dataListFactoryKey);
                // A live factory is regenerated only when the cached rows lack some selected
                // column. Otherwise the cached list is exported as it is.
                if (listFactory != null && !listFactory.hasRequiredColumns(selectedFields)) {
                    listFactory.updateListColumns(selectedFields);
                    o = listFactory.generateList(request);
                }
            }
        }
        return (DataList) o;
    }

    /**
     * Generates the factory's list, narrowed to the selected item IDs when any are given and the
     * factory is not a tree view one. The ID filter is added only for the duration of the
     * generateList call. An existing AND combiner gets the filter added and then removed. Any
     * other filter is wrapped in a new combiner, and the original filter is put back afterwards.
     * The restoring step runs only after generateList returns.
     */
    private DataList getDataList(HttpServletRequest request, ExportListFactory listFactory, ExportItemsForm form)
            throws RBACPermissionDeniedException, SearchQuerySyntaxException, NoSuchObjectException,
            PermissionDeniedException {
        DataList dataList = null;
        // Tree view factories are skipped here because doExportItems applies their selected-item
        // filter after fetching child artifacts.
        if (!StringUtil.isEmpty(form.getSelectedItems()) && !(listFactory instanceof ArtifactPFTreeViewExportListFactory)) {
            StringFilter filter = StringFilter.newInFilter(ArtifactListFilter.ID, form.getSelectedItems().replaceAll("[\\[\\]]", "").split(","));
            if (listFactory.getListFilter() instanceof FilterAndCombiner) {
                ((FilterAndCombiner) listFactory.getListFilter()).add(filter);
                dataList = (DataList) listFactory.generateList(request);
                ((FilterAndCombiner) listFactory.getListFilter()).remove(filter);
            } else {
                Filter listFilter = listFactory.getListFilter();
                FilterAndCombiner andCombiner = new FilterAndCombiner();
                andCombiner.add(filter);
                andCombiner.add(listFilter);
                listFactory.setListFilter(andCombiner);
                dataList = (DataList) listFactory.generateList(request);
                listFactory.setListFilter(listFilter);
            }
        } else {
            dataList = (DataList) listFactory.generateList(request);
        }
        return dataList;
    }

    /**
     * Returns the column the disabled-field map is keyed by. This is only available from an
     * ExportListFactory, and the method returns null for any other cached object.
     */
    private String getDisabledFieldsKeyColumnName(Object cachedObject) {
        if (cachedObject instanceof ExportListFactory) {
            ExportListFactory listFactory = (ExportListFactory) cachedObject;

            return listFactory.getDisabledFieldsKeyColumnName();
        }
        return null;
    }

    /**
     * Returns disabled fields only when the cached object is an ExportListFactory, and null
     * otherwise. The null is passed on to the export as is.
     */
    private Map getDisabledFieldList(HttpServletRequest request, Object cachedObject) throws RBACPermissionDeniedException, SearchQuerySyntaxException, NoSuchObjectException {
        if (cachedObject instanceof ExportListFactory) {
            ExportListFactory listFactory = (ExportListFactory) cachedObject;

            return listFactory.getDisabledFields(request);
        }

        return null;
    }

    /*
     * Generates file name: PROJECT_x-FOLDER_y-YYYYMMDD-HHMM
     */
    private String generateFileName(Path path) throws NoSuchObjectException {
        // A null or project path is named "CROSS-FOLDER". A folder path is named by the project
        // GUID and the folder GUID joined with "-". Any other path uses its path string after the
        // first dot.
        String componentName;
        if (path == null || path instanceof ProjectPath) {
            componentName = "CROSS-FOLDER";
        } else if (path instanceof FolderPath) {
        	// TODO: change to use titles - improve the performance
        	UserSessionKey sessionKey = getSessionKey();
        	FolderPath folderPath = (FolderPath) path;
            FolderKey folderKey = getCoreService().getFolderKey(folderPath, sessionKey);
            FolderDO folderDO = getCoreService().getFolderData(folderKey, sessionKey);
            ProjectDO projectDO = getCoreService().getProjectData(folderDO.getProjectId(), sessionKey);
            componentName = projectDO.getId().getGuid() + "-" + folderDO.getId().getGuid();
        } else {
            String pathString = path.getPathString();
            // When the path string has no dot, indexOf returns -1, so the whole string is kept.
            // Example: "projects.alpha" gives "alpha".
            componentName = pathString.substring(pathString.indexOf(".") + 1);
        }

        // The name part is capped at 200 characters before the characters are cleaned and the
        // timestamp is added.
        if (componentName.length() > 200) {
            componentName = componentName.substring(0, 200);
        }
        String validatedComponentName = FileUtil.replaceInvalidChars(componentName);
        // we can't have '.' in file extension as it will replace other
        // '.' characters, so replace it here.
        validatedComponentName = validatedComponentName.replace('.', '-');

        // get the current timestamp in format yyyyMMdd-HHmm
        String dateFormat = "yyyyMMdd-HHmm";
        // A new SimpleDateFormat is created on each call, and it uses the JVM's default time zone
        // and locale for the timestamp.
        DateFormat format = new SimpleDateFormat(dateFormat);
        String dateComponent = format.format(new Date());

        return validatedComponentName + "-" + dateComponent;
    }

    // @todo this should be removed once we move to a generic export architecture.
    private Map getColumnsMap(HttpServletRequest request, String applicationName, Path path) {
        // Maps each exportable field key to its display label for the given application and path.
        // It returns null for unknown application names, and for planning when the current folder
        // is not a planning folder.
        if (applicationName.equals("planning")) {
            // The planning check tests the action's current folder path with PlanningFolderUtil,
            // while the instanceof check tests the path argument.
            if (path instanceof FolderPath && PlanningFolderUtil.isPlanningFolder(getFolderPath())) {
                return TrackerFieldsUtil.getColumnMap(request, new FieldDO[0], true, false, true);
            }
        } else if (applicationName.equals("tracker")
                || applicationName.equals("tracker_report")) {
            if (path instanceof FolderPath) {
                // For tracker folder paths, a flag passed to getColumnMap tells whether the
                // request is at the tracker application's top folder.
                return TrackerFieldsUtil.getColumnMap(request, (FolderPath) path, isTopFolderLevel(request));
            } else if (path instanceof ProjectPath) {
                return TrackerFieldsUtil.getColumnMap(request, new FieldDO[0], true, false, false);
            } else {
                return TrackerFieldsUtil.getColumnMap(request, new FieldDO[0], true, true, false);
            }
        } else if (applicationName.equals("taskmgr")
                || applicationName.equals("task_report")) {
            if (path instanceof FolderPath) {
                return TaskFieldsUtil.getColumnMap(request, false);
            } else {
                return TaskFieldsUtil.getColumnMap(request, true);
            }
        } else if (applicationName.equals("search")) {
            // Search uses the column map variant without dependency columns.
            return TrackerFieldsUtil.getColumnMapWithoutDependency(request, new FieldDO[0], true, true, false);
        } else if (applicationName.equals("frs")) {
            return getColumnMapForFrs(request);
        }
        return null;
    }

    /**
     * Column map for exporting release data.
     */
    public Map getColumnMapForFrs(HttpServletRequest request) {
        // Fixed column set for release (frs) exports. The LinkedHashMap insertion order is the
        // order the dialog shows, and every label comes from the tracker message bundle.
        Map columnMap = new LinkedHashMap();
        
        String trackerAppName = "tracker";
        
        columnMap.put("id", MessageUtil.renderString(request, trackerAppName, "Artifact.id"));
        columnMap.put("priority", MessageUtil.renderString(request, trackerAppName, "Artifact.priority"));
        columnMap.put("projectTitle", MessageUtil.renderString(request, trackerAppName, "Artifact.projectTitle"));
        columnMap.put("folderTitle", MessageUtil.renderString(request, trackerAppName, "Artifact.folderTitle"));
        columnMap.put("folderId", MessageUtil.renderString(request, trackerAppName, "Artifact.folderId"));
        columnMap.put("title", MessageUtil.renderString(request, trackerAppName, "Artifact.title"));
        columnMap.put("name", MessageUtil.renderString(request, trackerAppName, "Artifact.name"));
        columnMap.put("description", MessageUtil.renderString(request, trackerAppName, "Artifact.description"));
        columnMap.put("artifactGroup", MessageUtil.renderString(request, trackerAppName, "Artifact.group"));
        columnMap.put("status", MessageUtil.renderString(request, trackerAppName, "Artifact.status"));
        columnMap.put("category", MessageUtil.renderString(request, trackerAppName, "Artifact.category"));
        columnMap.put("customer", MessageUtil.renderString(request, trackerAppName, "Artifact.customer"));
        columnMap.put("submittedByUsername", MessageUtil.renderString(request, trackerAppName, "Artifact.submittedByUsername"));
        columnMap.put("submittedByFullname", MessageUtil.renderString(request, trackerAppName, "Artifact.submittedByFullname"));
        columnMap.put("submittedDate", MessageUtil.renderString(request, trackerAppName, "Artifact.submittedDate"));
        columnMap.put("closeDate", MessageUtil.renderString(request, trackerAppName, "Artifact.closeDate"));
        columnMap.put("lastModifiedDate", MessageUtil.renderString(request, trackerAppName, "Artifact.lastModifiedDate"));
        columnMap.put("assignedToUsername", MessageUtil.renderString(request, trackerAppName, "Artifact.assignedToUsername"));
        columnMap.put("assignedToFullname", MessageUtil.renderString(request, trackerAppName, "Artifact.assignedToFullname"));
        columnMap.put("estimatedEffort", MessageUtil.renderString(request, trackerAppName, "Artifact.estimatedEffort"));
        columnMap.put("actualEffort", MessageUtil.renderString(request, trackerAppName, "Artifact.actualEffort"));
        columnMap.put("remainingEffort", MessageUtil.renderString(request, trackerAppName, "Artifact.remainingEffort"));
        columnMap.put("points", MessageUtil.renderString(request, trackerAppName, "Artifact.points"));
        columnMap.put("autosumming", MessageUtil.renderString(request, trackerAppName, "Artifact.autosumming"));
        columnMap.put("autoSummingPoints", MessageUtil.renderString(request, trackerAppName, "Artifact.autoSummingPoints"));
        // The planned-for column exists only when the request parameter isPlannedTrackerArtifacts
        // is "true". getVisibleColumnListForFrs follows the same rule.
        if("true".equals(request.getParameter("isPlannedTrackerArtifacts"))){
        	columnMap.put("planningFolderTitle", MessageUtil.renderString(request, trackerAppName, "Artifact.plannedFor"));
        }
        columnMap.put("teamTitle", MessageUtil.renderString(request, trackerAppName, "Artifact.team"));
        return columnMap;
    }

    /**
     * Returns the column keys preselected in the dialog, in display order. The list is empty for
     * unknown application names and for planning outside a planning folder.
     */
    private List<String> getSelectedColumnList(HttpServletRequest request, String applicationName, Path path) {
        List<String> selectedColumns = new ArrayList<String>();
        if (applicationName.equals("planning")) {
            if (path instanceof FolderPath && PlanningFolderUtil.isPlanningFolder(getFolderPath())) {
                selectedColumns = TrackerUtil.getPlanningFolderTreeViewColumns(request, getSessionKey(),
                        getProjectPath());
            }
        } else if (applicationName.equals("tracker")
                || applicationName.equals("tracker_report")) {
            if (path != null) {
                // The folder key is taken from the action's current folder path, not from the path
                // argument.
                FolderKey folderKey = getCoreService().getFolderKey(getFolderPath());

                selectedColumns = TrackerUtil.getTrackerPreferredColumns(request, getSessionKey(), folderKey);
                
                // identification title
                int artifactIDIndex = selectedColumns.indexOf("id");
                if (artifactIDIndex != -1) {
                    selectedColumns.add(artifactIDIndex + 1, "title");
                }
                // At the tracker's top folder, rows can come from several trackers, so folderTitle
                // is added as the last preselected column.
                if(isTopFolderLevel(request)){
                    selectedColumns.add("folderTitle");
                }
            } else {
                /*
                 * no specified path, use same columns as tracker search results page
                 */
                selectedColumns = getVisibleColumnListForTrackerSearch(false, true);
            }
        } else if (applicationName.equals("taskmgr")
                || applicationName.equals("task_report")) {
            if (path instanceof FolderPath) {
                selectedColumns = TaskFieldsUtil.getVisibleColumns(false);
            } else {
                selectedColumns = TaskFieldsUtil.getVisibleColumns(true);
            }
        } else if (applicationName.equals("search")) {
            selectedColumns = getVisibleColumnListForTrackerSearch(true, false);
        } else if (applicationName.equals("frs")) {
            selectedColumns = getVisibleColumnListForFrs(request);
        }
        
        return selectedColumns;
    }

    private boolean isTopFolderLevel(HttpServletRequest request) {
        // True when the request path equals the tracker application folder of the request's
        // project.
        return RequestUtil.getRequestPath(request).equals(TrackerApplication.getApplicationFolder(RequestUtil.getProjectPath(request)));
    }

    /**
     * Preselected release columns. folderTitle is always last, right after planningFolderTitle
     * when planned tracker artifacts are shown.
     */
    private List<String> getVisibleColumnListForFrs(HttpServletRequest request){
    	List<String> columnList = new ArrayList<String>();
        columnList.add("priority");
        columnList.add("id");
        columnList.add("title");
        columnList.add("assignedToFullname");
        columnList.add("teamTitle");
        columnList.add("submittedByFullname");
        columnList.add("status");
        columnList.add("category");
        if("true".equals(request.getParameter("isPlannedTrackerArtifacts"))){
        	columnList.add("planningFolderTitle");
        }
        columnList.add("folderTitle");
        return columnList;
    }

    /**
     * Preselected search columns. The flags add projectTitle at the front and monitoringUserId at
     * the end.
     */
    private List<String> getVisibleColumnListForTrackerSearch(final boolean includeProjectTitle,
            final boolean includeMonitorStatus) {
        List<String> columnList = new ArrayList<String>();
        if (includeProjectTitle) {
            columnList.add("projectTitle");
        }
        columnList.add("priority");
        columnList.add("id");
        columnList.add("title");
        columnList.add("assignedToFullname");
        columnList.add("teamTitle");
        columnList.add("submittedByFullname");
        columnList.add("status");
        columnList.add("category");
        columnList.add("folderTitle");
        if (includeMonitorStatus) {
            columnList.add("monitoringUserId");
        }
        return columnList;
    }

    /**
     * Check permission according to the requested application.
     */
    private void checkPermission(HttpServletRequest request, String applicationName, FolderPath folderPath)
            throws RBACPermissionDeniedException {
        // Maps the application name to the matching VIEW operation. Names with no mapping, such as
        // tracker_report, task_report and search, get no check here.
        Operation operation = null;
        if ("planning".equals(applicationName)) {
            operation = TrackerAppFolderType.CATEGORY_VIEW.VIEW;
        } else if ("tracker".equals(applicationName)) {
            operation = TrackerType.CATEGORY_VIEW.VIEW;
        } else if ("taskmgr".equals(applicationName)) {
            operation = TaskGroupType.CATEGORY_VIEW.VIEW;
        } else if ("frs".equals(applicationName)) {
            operation = ReleaseType.CATEGORY_VIEW.VIEW;
        }

        if (operation != null) {
            AccessControl.checkPermission(request, operation, folderPath);
        }
    }

}
