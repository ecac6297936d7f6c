/*
 * Shows and saves the edit form for one component on a project page, as a Struts action.
 * protectedExecute resolves the page from the request's folder path and sets default request
 * attributes. A submit reloads the component, checks edit permission and saves it through one of
 * four routes: tracker settings, integrated-app parameters, chart slots, or the general fields in
 * constructComponents. A plain request loads the stored settings into the form and into request
 * attributes, chosen by component type, and forwards to the input page. Integrated-app parameters
 * are saved as one comma-joined string, with commas inside values swapped for "`~%!";
 * prepopulateIntegratedAppData reverses that swap.
 */
package com.jalvinex.sf.client.apps.page;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.VersionMismatchException;
import com.galroto.ctf.page.service.PageService;
import com.galroto.ctf.planning.service.PlanningFolderService;
import com.galroto.ctf.pluggable.service.PluggableService;
import com.galroto.ctf.search.service.SearchService;
import com.galroto.ctf.tracker.service.TrackerService;
import com.jalvinex.sf.client.apps.sfmain.ViewProjectData;
import com.jalvinex.sf.client.common.access.AccessControl;
import com.jalvinex.sf.client.struts.AbstractAction;
import com.jalvinex.sf.client.struts.RequestProcessor;
import com.jalvinex.sf.client.util.PlanningFolderUtil;
import com.jalvinex.sf.client.util.SessionMessages;
import com.jalvinex.sf.common.util.MessageUtil;
import com.jalvinex.sf.customization.tools.ApiTool;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.core.FolderList;
import com.jalvinex.sf.server.services.core.FolderRow;
import com.jalvinex.sf.server.services.core.InvalidPathException;
import com.jalvinex.sf.server.services.field.FieldValueLengthException;
import com.jalvinex.sf.server.services.page.PageComponentChartList;
import com.jalvinex.sf.server.services.page.PageComponentChartRow;
import com.jalvinex.sf.server.services.page.PageComponentDO;
import com.jalvinex.sf.server.services.page.PageComponentSettingDO;
import com.jalvinex.sf.server.services.page.PageConstants;
import com.jalvinex.sf.server.services.planning.PlanningFolderList;
import com.jalvinex.sf.server.services.pluggable.PluggableComponentDO;
import com.jalvinex.sf.server.services.search.SearchOrFilterList;
import com.jalvinex.sf.server.services.search.SearchQuerySyntaxException;
import com.jalvinex.sf.server.services.tracker.TrackerList;
import com.jalvinex.sf.server.types.FolderKey;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.LinkPluggableComponentFolderKey;
import com.jalvinex.sf.server.types.PageComponentKey;
import com.jalvinex.sf.server.types.PageKey;
import com.jalvinex.sf.server.types.PageType;
import com.jalvinex.sf.server.types.PlanningApplication;
import com.jalvinex.sf.server.types.PluggableComponentKey;
import com.jalvinex.sf.server.types.TrackerKey;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Every request runs through protectedExecute. The only field is the static logger, so helpers
 * pass data through arguments and request attributes rather than instance state.
 */
public class EditComponentAction
        extends AbstractAction
{
    /**
     * Used only when fetching integrated-app page component parameters fails, so the failure is
     * recorded while the form still renders.
     */
    private static final Logger smLogger = Logger.getLogger(EditComponentAction.class);

    /**
     * Returns the "view" forward after a tracker, integrated-app or chart save. Other submits get
     * whatever constructComponents returns, and every display request ends at the input forward.
     * Services raise the declared exceptions, and this method throws InvalidPathException itself
     * when the request carries no folder path.
     */
    public ActionForward protectedExecute(ActionMapping pActionMapping,
                                          ActionForm pActionForm,
                                          HttpServletRequest pRequest,
                                          HttpServletResponse pResponse)
            throws NoSuchObjectException, RBACPermissionDeniedException, VersionMismatchException, InvalidPathException {
        PageService pageApp = ServiceUtil.getPageService();
        PageComponentForm editForm = (PageComponentForm) pActionForm;
        UserSessionKey sessionKey = getSessionKey();
        FolderPath folderPath = getFolderPath();
	
        // Stops before any service lookup when no folder path was resolved for the request.
        if (folderPath == null) {
            throw new InvalidPathException(folderPath);
        }
        // The folder path names the page itself. The key the core service returns is cast to
        // PageKey, so a path that resolves to another object type fails here with a
        // ClassCastException.
        PageKey pageId = (PageKey) getCoreService().getObjectKey(folderPath,
                getSessionKey());
	
        // The page guid is exposed to the view in both branches. The metrics iframe URL reuses it
        // further down.
        pRequest.setAttribute("pageIdString", pageId.getGuid());

        // Default
        pRequest.setAttribute("isError", Boolean.FALSE.toString());
        // Both messages are rendered on every request, whether showing or saving, so the edit page
        // always has them available.
        addValidationMessages(pRequest);
	
        // Decides between saving a submitted form and showing the form for an existing component.
        if (isSubmitted()) {
            // This is an edit
	
            PageComponentKey compKey = new PageComponentKey(editForm.getComponentId());
            // The component is reloaded from the service by the form's component id. Settings are
            // then changed on the stored object rather than built from form data alone.
            PageComponentDO pageCompDO = pageApp.getPageComponentData(compKey,
                    sessionKey);
            // Throws RBACPermissionDeniedException before any setting is changed or saved.
            checkEditPage(pRequest, pageCompDO);
		
            // Branch order matters. The tracker submit value wins first, then any integrated-app
            // field, then the chart submit value; anything else falls through to
            // constructComponents.
            if ("tracker".equals(getSubmittedValue())) {
                // Tracker
                // Save some settings
                List settings = pageCompDO.getSettings();
                // Every setting whose key is not trackerSearch receives the display-row count. For
                // a tracker component holding trackerSearch and trackerCount, the first gets the
                // selected search ids and the second gets the row count.
                for (Object setting : settings) {
                    PageComponentSettingDO settingDO =
                            (PageComponentSettingDO) setting;
                    if ("trackerSearch".equals(settingDO.getSettingKey())) {
                        settingDO.setSettingValue
                                (editForm.getSelectedTrackerSearchesIds());
                    } else {
                        settingDO.setSettingValue
                                (editForm.getDisplayRows());
                    }
                }
                // A value that is too long becomes a session message and the user still lands on
                // "view". Other exceptions propagate.
                try {
                    pageApp.setPageComponentData(pageCompDO, sessionKey);
                } catch (FieldValueLengthException e) {
                    SessionMessages.addSessionMessage(pRequest,
                            "editPage.error", new Object[]{e.getMessage()});
                }
                return findForward(pActionMapping, "view");
            } else if (editForm.getSelectedIntegratedAppSelect() != null
                    || editForm.getSelectedIntegratedAppText() != null) {
                //Saving IntegratedApp chooser
                saveIntegratedAppData(pRequest, editForm, pageApp);
                // Reached when either integrated-app form field is non-null and the submit value
                // was not "tracker", whatever else was submitted.
                return findForward(pActionMapping, "view");
            } else if ("chart".equals(getSubmittedValue())) {
                // Chart
                saveChart(pRequest, sessionKey, editForm, pageCompDO);
                // saveChart reads numCharts from the form, so only that many chart slots are
                // written.
                return findForward(pActionMapping, "view");
            }
            // Handles the remaining submits: title, visibility and the single setting of
            // documents, wiki and subprojects components.
            return constructComponents(pActionMapping, pRequest, pageApp, editForm,
                    sessionKey, folderPath, pageCompDO);
        } else {
            // Show the edit form for an existing page component
            PageComponentKey compId =
                    new PageComponentKey(getItemKey());
                // On display the component id comes from the request's item key, not from the
                // form.
                PageComponentDO pageCompDO =
                        pageApp.getPageComponentData(compId, sessionKey);
                checkEditPage(pRequest, pageCompDO);
                // Every component type, integrated apps included, gets its stored title copied
                // into the form.
                editForm.setTitle(pageCompDO.getTitle());
		
                // Preparing
		
                if (!pageCompDO.getComponentType().equals("IntegratedApplication")) {
                    // Integrated-app components skip this block and are handled by
                    // prepopulateIntegratedAppData in the else branch.
                    List settings = pageCompDO.getSettings();
                    // Keyed by setting key. If two settings shared a key, the later one in the
                    // list would replace the earlier.
                    Map<String,PageComponentSettingDO> settingMap = new HashMap<String,PageComponentSettingDO>();
			
                    // Convert into a Map and unescape HTML
                    for (int i = 0; i < settings.size(); i++) {
                        PageComponentSettingDO settingDO = (PageComponentSettingDO)settings.get(i);
                        // Values are unescaped in place on the loaded objects. This branch never
                        // saves the component, so only the form and request attributes see the
                        // unescaped text.
                        settingDO.setSettingValue(StringEscapeUtils.unescapeHtml4((settingDO.getSettingValue())));
                        settingMap.put(settingDO.getSettingKey(), settingDO);
                    }
			
                    String componentType;
			
                    if ("tracker".equals(pageCompDO.getComponentType())) {
                        componentType = "tracker";
				
                        // A tracker component is expected to hold trackerSearch and trackerCount
                        // settings. A missing one raises a NullPointerException here or at the
                        // trackerCount lookup.
                        PageComponentSettingDO searchSetting =
                                settingMap.get("trackerSearch");
				
                        SearchService search = ServiceUtil.getSearchService();
				
                        // The stored value is a comma-separated id list, e.g. "s1,s2" becomes
                        // ["s1", "s2"], and only those searches are fetched for the selection
                        // list.
                        SearchOrFilterList searchList =
                                search.getPartialSearchOrFilterList(Arrays.asList(
                                        searchSetting.getSettingValue().split(",")), "public_search", sessionKey);
				
                        pRequest.setAttribute("searchList", searchList);
				
                        // The row count goes into the form and also into a separate request
                        // attribute for the view.
                        editForm.setDisplayRows
                                (settingMap.get("trackerCount").getSettingValue());
				
                        pRequest.setAttribute("trackerDisplayRows",
                                editForm.getDisplayRows());
                    } else if ("chart".equals(pageCompDO.getComponentType())) {
				
                        TrackerService trackerApp = ServiceUtil.getTrackerService();
				
                        // The project's trackers are offered as chart sources.
                        TrackerList trackerList =
                                trackerApp.listTrackers(getProjectKey(), sessionKey);
				
                        // The next attribute caps the form at three charts. That is the same count
                        // the slot switch below handles and the fill loop after it runs up to.
                        pRequest.setAttribute("trackerList", trackerList);
				
                        // List folders
				
                        pRequest.setAttribute("chartCompMaxNumCharts", 3);
				
                        PlanningFolderService planningApp = ServiceUtil.getPlanningFolderService();
				
                        // Planning folders are listed from the project's planning application
                        // folder.
                        FolderPath pfAppFolder =
                                PlanningApplication.getApplicationFolder(getProjectPath());
				
                        FolderList planningFolderList;
                        // A search syntax failure leaves an empty list. The form still renders,
                        // and the default-folder fill below is skipped because the size is 0.
                        try {
                            planningFolderList = planningApp.listPlanningFolders(pfAppFolder,
                                    null, true, sessionKey);
                        } catch (SearchQuerySyntaxException e) {
                            // Fall back to an empty folder list
                            planningFolderList = new PlanningFolderList();
                        }
				
                        pRequest.setAttribute("planningFolderList", planningFolderList);
				
                        componentType = "chart";
				
                        // Only the charts visible for this component are loaded into the form
                        // slots.
                        PageComponentChartList chartList =
                                ViewProjectData.getVisiblePageComponentChartList(
                                        sessionKey, pageCompDO, null,
                                        getProjectKey().getGuid());
				
                        // saveChart reads numCharts back on submit to know how many slots to
                        // collect.
                        editForm.setNumCharts(chartList.size());
				
                        for (int i = 0; i < chartList.size(); i++) {
                            PageComponentChartRow row =
                                    (PageComponentChartRow)chartList.get(i);
					
                            String chartSource = row.getChartSourceId();
					
                            FolderKey chartSourceKey = null;
                            FolderPath chartSourcePath = null;
					
                            // An empty source id skips the lookup, leaving the key null so the
                            // slot falls back to the first planning folder.
                            if (!StringUtils.isEmpty(chartSource)) {
                                // The guid is resolved to a folder key and path. If the folder no
                                // longer exists, both the key and the source id are cleared and
                                // the slot is treated as having no source.
                                try {
                                    chartSourceKey = getCoreService().getFolderKey(
                                            chartSource, sessionKey);
                                    chartSourcePath = getCoreService().getFolderPath(
                                            chartSourceKey, sessionKey);
						
                                } catch (NoSuchObjectException e) {
                                    chartSourceKey = null;
                                    chartSource = "";
                                }
                            }
					
                            // Slots are numbered from 1. A fourth visible chart would reach the
                            // default case and throw SfSystemException.
                            int pos = i+1;
                            switch (pos) {
                                case 1:
                                    editForm.setChartSource1(chartSource);
                                    // Titles are unescaped for editing; saveChart escapes them
                                    // again before storing.
                                    editForm.setChartLabel1(
                                            StringEscapeUtils.unescapeHtml4((row.getChartTitle())));
                                    editForm.setChartType1(row.getChartType());
                                    break;
                                case 2:
                                    editForm.setChartSource2(chartSource);
                                    editForm.setChartLabel2(
                                            StringEscapeUtils.unescapeHtml4((row.getChartTitle())));
                                    editForm.setChartType2(row.getChartType());
                                    break;
                                case 3:
                                    editForm.setChartSource3(chartSource);
                                    editForm.setChartLabel3(
                                            StringEscapeUtils.unescapeHtml4((row.getChartTitle())));
                                    editForm.setChartType3(row.getChartType());
                                    break;
                                default:
                                    throw new SfSystemException("Unknown number");
                            }
					
                            // Writes this slot's planning folder id, path and display attributes,
                            // suffixed with pos.
                            setPlanningFolderParams(pRequest, planningFolderList,
                                    pos, chartSourceKey, chartSourcePath);
                        }
				
                        // Empty slots get the first planning folder as their default. For example,
                        // with one chart the loop runs for i = 1 and 2, presetting slots 2 and 3.
                        if (planningFolderList.size() > 0) {
                            FolderRow pfRow =
                                    (FolderRow) planningFolderList.get(0);
					
                            for (int i = chartList.size();
                                    i < 3; i++) {
                                setPlanningFolderParams(pRequest,
                                        planningFolderList, i + 1,
                                        pfRow.getId(), pfRow.getPath());
                            }
                        }
                    } else if ("metrics".equals(pageCompDO.getComponentType())) {
                        componentType = "metrics";
                        
                        // Metrics editing is delegated to a framed page whose URL is built from
                        // the page and component guids.
                        setLifecycleMetricsComponent(pRequest, pageId.getGuid(), compId.getGuid());
                    } else if ("reports".equals(pageCompDO.getComponentType())) {
                        // Reports components need no extra request data.
                        componentType = "reports";
                    } else {
                        // Any type not handled above aborts the display with SfSystemException.
                        throw new SfSystemException("Unknown component type: " +
                                pageCompDO.getComponentType());
                    }
		
                    // Forward to the right place
		
                    pRequest.setAttribute("formAction", "editComponent");
                    // The component key object itself, not its guid string, is what the view
                    // receives.
                    pRequest.setAttribute("componentId", compId);
                    pRequest.setAttribute("componentType", componentType);
                    // The view gets the full list of standard component types.
                    pRequest.setAttribute("componentTypes", PageConstants.COMPONENT_TYPES);
                    return findInputForward(pActionMapping);
                } else {
                    // Integrated-app components set their own attributes, including a component
                    // type list with the app's name appended.
                    prepopulateIntegratedAppData(pRequest, pageCompDO, compId);
                    return findInputForward(pActionMapping);
                }
        }
    }

    /**
     * Saves a submit that is not a tracker, chart or integrated-app save. If the form's type is
     * not a standard component type, the component is treated as an integrated app: it is
     * reloaded, intAppNoOfItems is set and intAppParamName is reset, and it is saved. Then create
     * permission is checked, the title length is validated, and title, visibility and per-type
     * settings are applied. pageCompDO is saved only for standard types.
     */
    private ActionForward constructComponents(ActionMapping pActionMapping,
                                              HttpServletRequest pRequest,
                                              PageService pageApp,
                                              PageComponentForm editForm,
                                              UserSessionKey sessionKey,
                                              FolderPath folderPath,
                                              PageComponentDO pageCompDO)
            throws NoSuchObjectException, VersionMismatchException, RBACPermissionDeniedException {
        // A set is built from the standard type array for membership tests here and again before
        // saving.
        Set compSet = new HashSet();
        for (int i = 0; i < PageConstants.COMPONENT_TYPES.length; i++) {
            compSet.add(PageConstants.COMPONENT_TYPES[i]);
        }
        if (!compSet.contains(editForm.getType())) {
            PageComponentDO pageDO = pageApp.getPageComponentData(
                    new PageComponentKey(editForm.getComponentId()), sessionKey);
            editForm.setTitle(pageDO.getTitle());
            List settingsList = pageDO.getSettings();
            Iterator it = settingsList.iterator();
            while (it.hasNext()) {
                PageComponentSettingDO pageSetDO = (PageComponentSettingDO) it.next();
                if (pageSetDO.getSettingKey().equals("intAppNoOfItems")) {
                    // Without a submitted result count, the stored item count falls back to 5.
                    if (editForm.getNumberOfPCEResults() == null ) {
                        pageSetDO.setSettingValue("5");
                    } else {
                        pageSetDO.setSettingValue(editForm.getNumberOfPCEResults());
                    }
                }
                if (pageSetDO.getSettingKey().equals("intAppParamName")) {
                    // "*empty*" is the marker that prepopulateIntegratedAppData treats as no
                    // parameter selected.
                    pageSetDO.setSettingValue("*empty*");
                }
            }
            try {
                pageApp.setPageComponentData(pageDO, sessionKey);
            } catch (FieldValueLengthException e) {
                SessionMessages.addSessionMessage(pRequest,
                        "editPage.error", new Object[]{e.getMessage()});
            }
        }
        // The CREATE_PAGE_COMPONENT permission is checked on the project path before the title and
        // settings are applied.
        checkGeneralPermission(getProjectPath(),
                PageType.CATEGORY_CREATE.CREATE_PAGE_COMPONENT);
	
        // Only the trimmed title is measured. For example, 100 characters plus surrounding spaces
        // passes, and the untrimmed form value is what gets stored below.
        String title = editForm.getTitle().trim();
	
        final int maxTitleLength = 100;
        if (title.length() > maxTitleLength) {
            SessionMessages.addSessionMessage(pRequest, "page",
                    "errors.maxlength", maxTitleLength);
            // A title that is too long returns to "view" without saving the general fields.
            return findForward(pActionMapping, "view");
        }
	
        try {
            pageCompDO.setTitle(editForm.getTitle());
            pageCompDO.setVisibility(editForm.getDefaultVisibility());
            // Each of these three helpers returns at once unless the component is of its own type,
            // so at most one of them changes a setting.
            setDocumentFolder(pageCompDO, editForm.getSelectedDocumentFolder());
            setWikiTopic(pageCompDO, editForm.getWikiTopic());
            setNumberOfSubprojects(pageCompDO, editForm.getNumberOfSubprojects());
            // Non-standard types were already saved above, so only standard types are saved here.
            if (compSet.contains(editForm.getType())) {
                pageApp.setPageComponentData(pageCompDO, sessionKey);
            }
            // The project path is set on the request before forwarding to the page's view.
            RequestProcessor.setProjectPath(pRequest, getProjectPath());
            return findForward(pActionMapping, folderPath, "view");
        } catch (FieldValueLengthException e) {
            SessionMessages.addSessionMessage(pRequest,
                    "editPage.error", new Object[]{e.getMessage()});
            // A length error on save leads to the "success" forward rather than "view".
            return findForward(pActionMapping, "success");
        }
    }

    /**
     * Collects up to three chart slots into parallel arrays sized by numCharts, so slot n fills
     * index n-1. For example, numCharts 2 gives arrays of length 2 from slots 1 and 2. A count of
     * 0 saves empty arrays, and a count above 3 reaches the default case and throws
     * SfSystemException.
     */
    private void saveChart(HttpServletRequest pRequest, UserSessionKey sessionKey, PageComponentForm editForm
                          , PageComponentDO pageCompDO) throws NoSuchObjectException, VersionMismatchException {
        int numValidCharts = editForm.getNumCharts();
        String[] chartSourceIds = new String[numValidCharts];
        String[] chartLabels = new String[numValidCharts];
        String[] chartTypes = new String[numValidCharts];
	  
        for (int i = 1; i <= numValidCharts; i++) {
            switch (i) {
	        case 1:
	            chartSourceIds[0] = editForm.getChartSource1();
	            // Unescaping before escaping makes the stored label the same whether it arrived
	            // escaped or not. "&lt;b&gt;" and "<b>" both end up as "&lt;b&gt;".
	            chartLabels[0] =
	                StringEscapeUtils.unescapeHtml4((editForm.
	                                                getChartLabel1()));
	            chartLabels[0] =
	                StringEscapeUtils.escapeHtml4(chartLabels[0]);
	            chartTypes[0] = editForm.getChartType1();
	            break;
	        case 2:
	            chartSourceIds[1] = editForm.getChartSource2();
	            chartLabels[1] =
	                StringEscapeUtils.unescapeHtml4((editForm.
	                                                getChartLabel2()));
	            chartLabels[1] =
	                StringEscapeUtils.escapeHtml4(chartLabels[1]);
	            chartTypes[1] = editForm.getChartType2();
	            break;
	        case 3:
	            chartSourceIds[2] = editForm.getChartSource3();
	            chartLabels[2] =
	                StringEscapeUtils.unescapeHtml4((editForm.
	                                                getChartLabel3()));
	            chartLabels[2] =
	                StringEscapeUtils.escapeHtml4(chartLabels[2]);
	            chartTypes[2] = editForm.getChartType3();
	            break;
	        default:
	            throw new SfSystemException("Unknown number");
            }
        }
	  
        // Source ids, types and labels are passed in matching slot order, so index i of each array
        // describes the same chart.
        try {
            PageService pageApp = ServiceUtil.getPageService();
            pageApp.setChartComponentData(pageCompDO, chartSourceIds, chartTypes,
                    chartLabels, sessionKey);
        } catch (FieldValueLengthException e) {
            SessionMessages.addSessionMessage(pRequest,
                    "editPage.error", new Object[]{e.getMessage()});
        }
    }
  
    /**
     * Writes three attributes suffixed with the slot number, e.g. chartSourcePlanningId2 for slot
     * 2. A null key or a tracker key gets the first planning folder as the default. Any other key
     * is used directly, with its path and display only when a path is known. With an empty folder
     * list and a null key, display stays null and the id and path stay "".
     */
    private void setPlanningFolderParams(HttpServletRequest pRequest,
                                         FolderList planningFolderList,
                                         int chartNum,
                                         FolderKey chartSourceKey,
                                         FolderPath chartSourcePath) {
        UserSessionKey sessionKey = getSessionKey();
        String[] display = null;
        String planningFolderId = "";
        String pathString = "";
	
        // Tracker-sourced charts still get a planning folder preselected, so the planning choice
        // is filled in if the user switches source.
        if (chartSourceKey == null || (chartSourceKey instanceof TrackerKey)) {
            if (planningFolderList.size() > 0) {
                FolderRow pfRow =
                        (FolderRow) planningFolderList.get(0);
		
                planningFolderId = pfRow.getId().getGuid();
                pathString = pfRow.getPath().getPathString();
                display =
                        PlanningFolderUtil.generateNewPfPathForDisplay(sessionKey,
                                pfRow.getPath());
            }
        } else {
            planningFolderId = chartSourceKey.getGuid();
            if (chartSourcePath != null) {
                pathString = chartSourcePath.getPathString();
                display =
                        PlanningFolderUtil.generateNewPfPathForDisplay(sessionKey,
                                chartSourcePath);
            }
        }
	
        pRequest.setAttribute("chartSourcePlanningDisplay" + chartNum,
                display);
        pRequest.setAttribute("chartSourcePlanningId" + chartNum,
                planningFolderId);
        pRequest.setAttribute("chartSourcePlanningPath" + chartNum,
                pathString);
    }
  
    /**
     * A documents component keeps its folder path as its first setting; other types are left
     * untouched.
     */
    private void setDocumentFolder(PageComponentDO pComponentDO,
                                   String pFolderPathString) {
        if (!"documents".equals(pComponentDO.getComponentType())) return;
	
        // Assumes the component has at least one setting. The same holds for the wiki and
        // subprojects helpers below.
        Object aSetting = pComponentDO.getSettings().get(0);
	
        ((PageComponentSettingDO) aSetting).setSettingValue(pFolderPathString);
    }
  
    /**
     * A wiki component stores its topic as its first setting.
     */
    private void setWikiTopic(PageComponentDO pComponentDO,
            String wikiTopic) {
        if (!"wiki".equals(pComponentDO.getComponentType())) {
            return;
        }

        Object aSetting = pComponentDO.getSettings().get(0);

        ((PageComponentSettingDO) aSetting).setSettingValue(wikiTopic);
    }

    /**
     * A subprojects component stores its subproject count as its first setting, written as the
     * form's string.
     */
    private void setNumberOfSubprojects(PageComponentDO pComponentDO,
            String numberOfSubprojects) {
        if (!"subprojects".equals(pComponentDO.getComponentType())) {
            return;
        }

        Object aSetting = pComponentDO.getSettings().get(0);

        ((PageComponentSettingDO) aSetting).setSettingValue(numberOfSubprojects);
    }
  
    /**
     * Resolves the app name from the project link id, then the pluggable id from that name, and
     * loads the app's data. It puts the app into plugCompList and its name into componentType. It
     * returns a copy of pageComp with the app name appended, e.g. four standard types become five
     * entries. A failure to fetch parameters is logged and leaves textData null.
     */
    private String[] displayIntegratedAppComponent(HttpServletRequest pRequest,
                                                   String[] pageComp,
                                                   String projectLinkId)
            throws NoSuchObjectException {
        PluggableService plugComp = ServiceUtil.getPluggableService();
        String[] pageComponent = null;
        List plugCompList = new ArrayList();
        try {
            //Get the IntegratedApplication Name from the ID
            String integratedAppName = plugComp.getProjectIntegratedAppName(
                    new LinkPluggableComponentFolderKey(projectLinkId), getSessionKey());
        
            //Get the IntegratedApp ID from the name
            PluggableComponentKey plugCompKey =
                    new PluggableComponentKey(
                            plugComp.getPlugIdByPlugName(integratedAppName, getSessionKey()));
            // The app is looked up by name, so the link id only matters through the name it
            // yields.
            PluggableComponentDO compDO =
                    plugComp.getPluggableAppData(
                            plugCompKey, getSessionKey());
            plugCompList.add(compDO);
            //puts it in request as plugCompList
            pRequest.setAttribute("plugCompList", plugCompList);
            //need component name
            pRequest.setAttribute("componentType", compDO.getName());
            //changes the array size to accommodate for the append
            pageComponent = new String[pageComp.length+1];
            // pageComp is copied rather than changed, so the standard type array keeps its length.
            for (int j = 0; j < pageComp.length; j++) {
                pageComponent[j] = pageComp[j];
            }
            pageComponent[pageComp.length] = compDO.getName();

            String[] textData = null;

            String projectId = getProjectKey().getGuid();
            try {
                // Parameters are requested for this project in the request's locale.
                textData = plugComp.getPageComponentParameters(plugCompKey, projectId, pRequest.getLocale().toString(), getSessionKey());
            } catch (SfSystemException e) {
                smLogger.info("Error retrieving the page component parameters for " + plugCompKey + " in project: " + projectId, e);
                // The attribute name starts with the app's input type. For example, input type
                // "select" gives "selectpceError".
                pRequest.setAttribute(compDO.getPceInputType()+"pceError", MessageUtil.renderString(pRequest, "page", "error.int_app_connection", compDO.getName()));
            }

            // Only select-type apps get their parameter list exposed as integratedAppSelect, and
            // it is null when the fetch failed.
            if (compDO.getPceInputType().equals("select")) {
                // Arrays.asList cannot take a null array
                List textDataAsList = (textData == null ? null: Arrays.asList(textData));
                pRequest.setAttribute("integratedAppSelect",textDataAsList);
            }

            return pageComponent;
        } catch (NoSuchObjectException e) {
            // The lookup failure is rethrown with the project guid in the message and the original
            // exception as its cause.
            throw new NoSuchObjectException("IntegratedApp component not found for projectID" + getProjectKey().getGuid(), e);
        }
    }
  
    /**
     * Reads the link id, the item count and the saved parameters from the component's settings
     * into request attributes. It then builds the component type list through
     * displayIntegratedAppComponent. projectLink stays null if no intAppLink setting exists.
     */
    private void prepopulateIntegratedAppData(HttpServletRequest pRequest,
                                              PageComponentDO pageCompDO,
                                              PageComponentKey compId)
            throws NoSuchObjectException {
        pRequest.setAttribute("formAction", "editComponent");
        pRequest.setAttribute("componentId", compId);
        //save the projectLink and num per page
        List settingsList = pageCompDO.getSettings();
        Iterator it = settingsList.iterator();
        String projectLink = null;
        String itemsPerPage = null;
        while (it.hasNext()) {
            PageComponentSettingDO pageSetDO = (PageComponentSettingDO) it.next();
            if (pageSetDO.getSettingKey().equals("intAppLink")) {
                projectLink = pageSetDO.getSettingValue();
            }
            if (pageSetDO.getSettingKey().equals("intAppNoOfItems")) {
                itemsPerPage=pageSetDO.getSettingValue();
                pRequest.setAttribute("itemsPerPage", itemsPerPage);
            }
            //Master Parameter
            if (pageSetDO.getSettingKey().equals("intAppParamName")) {
                // Any value containing "*empty*" means no parameters were chosen, so no selection
                // attributes are set.
                if (!pageSetDO.getSettingValue().contains("*empty*")) {
                    // Splits the stored list and restores commas that saveIntegratedAppData
                    // replaced. For example, "a`~%!b,c" becomes ["a,b", "c"].
                    String [] content = pageSetDO.getSettingValue().split(",");
                
                    for (int i = 0; i < content.length; i++) {
                        if (content[i].contains("`~%!")) {
                            content[i] = content[i].replace("`~%!", ","); // Put the comma back in
                        }
                    }
                
                    pRequest.setAttribute("multiSelect", content);
                
                    // A value made only of commas splits into an empty array, so the first-item
                    // lookup is guarded.
                    if (content.length > 0 ) {
                        pRequest.setAttribute("integratedAppText", content[0]);
                    }
                }
            }
        }
      
        // The resulting list, with the app name appended, replaces the standard component types
        // for this view.
        String[] pageConstants = displayIntegratedAppComponent(pRequest,
                PageConstants.COMPONENT_TYPES, projectLink);
        pRequest.setAttribute("componentTypes", pageConstants);
    }
  
    /**
     * Reloads the component by the form's id and updates its integrated-app settings. The item
     * count changes only when the select field was submitted. For the parameter setting, free text
     * takes precedence; otherwise the selected values are joined with commas, or "*empty*" is
     * stored when none were chosen.
     */
    private void saveIntegratedAppData(HttpServletRequest pRequest,
            PageComponentForm editForm,
            PageService pageApp)
    throws NoSuchObjectException, VersionMismatchException {
        PageComponentDO pageCompDO = pageApp.getPageComponentData
        (new PageComponentKey(
                editForm.getComponentId()), getSessionKey());
        List settingsList = pageCompDO.getSettings();
        Iterator it = settingsList.iterator();
        while (it.hasNext()) {
            PageComponentSettingDO pageSetDO =
                (PageComponentSettingDO) it.next();
            // The item count is taken from the form only with a select submission. A text-only
            // submission keeps the stored count.
            if (editForm.getSelectedIntegratedAppSelect() != null && pageSetDO.getSettingKey().equals("intAppNoOfItems"))
            {
                pageSetDO.setSettingValue(editForm.
                                          getNumberOfPCEResults());
            }
            if (pageSetDO.getSettingKey().equals("intAppParamName")) {
                // When both fields are non-null, the text field is saved and the selection is
                // ignored.
                if (editForm.getSelectedIntegratedAppText() != null) {
                    pageSetDO.setSettingValue(editForm.getSelectedIntegratedAppText());
                } else if (editForm.getSelectedIntegratedAppSelect() !=
                           null)
                {
                    String[] selectedParam = editForm.getSelectedIntegratedAppSelect();
                    StringBuilder build = new StringBuilder();
                
                    // If no parameters are selected then the array will be empty.
                    // We want to put in a value that can be recognized by the component
                    if (selectedParam.length == 0)
                                build.append("*empty*");    
                    
                    // Commas inside a value are swapped before joining, so the join commas stay
                    // unambiguous. For example, ["a,b", "c"] is stored as "a`~%!b,c".
                    for (int i = 0; i < selectedParam.length; i++) {
                        if (selectedParam[i].contains(",")) {
                            selectedParam[i] = selectedParam[i].replace(",", "`~%!"); // We replace the comma with an unbelievable char sequence
                        }
                        
                        build.append(selectedParam[i]);

                        if (i + 1 < selectedParam.length) // dont append a comma if its the last value
                            build.append(",");
                    }
                
                    pageSetDO.setSettingValue(build.toString());
                }
            }
        }
    
        try {
            pageApp.setPageComponentData(pageCompDO,
                    getSessionKey());
        } catch (FieldValueLengthException e) {
            SessionMessages.addSessionMessage(pRequest,
                    "editPage.error", new Object[]{e.getMessage()});
        }  
    }

    /**
     * Both messages are rendered in advance from the "page" bundle, so the edit page can show them
     * without another request.
     */
    public void addValidationMessages(HttpServletRequest pRequest) {
        pRequest.setAttribute("needSourceValidationMessage",
                MessageUtil.renderString(pRequest, "page", "create_component.error.no.source.selected"));
        pRequest.setAttribute("needSavedTrackerSearches",
                MessageUtil.renderString(pRequest, "page", "create_component.error.no.saved_tracker_searches.selected"));
    }

    /**
     * Requires the page id and the pagec id to open the correct context
     */
    private void setLifecycleMetricsComponent(HttpServletRequest request, String pageId, String compId) {
        // The session key in the framed page URL comes from this ApiTool rather than from the
        // action's own session key.
        ApiTool soap60 = new ApiTool("soap60", request);
    	StringBuilder src = new StringBuilder();
    	
    	// The user, session, component and page ids and the request's box_id are passed to the
    	// framed page as query parameters.
    	src.append("/cli/app/reports/tools/editComponent.ctf").
    		append("?sfUsername=" + getUserName()).
    		append("&sfSession=" + soap60.getSessionKey()).
    		append("&sfPagecId=" + compId).
    		append("&sfPageId=" + pageId).
    		append("&sfBoxId=" + request.getParameter("box_id"));
    	
    	// selectedTab is forwarded only together with noOfOpenTabs, and only when noOfOpenTabs is
    	// present.
    	if (request.getParameter("noOfOpenTabs") != null) {
    		src.append("&noOfOpenTabs=" + request.getParameter("noOfOpenTabs")).
    			append("&selectedTab=" + request.getParameter("selectedTab"));
    	}
    	
    	request.setAttribute("metric_frame_src", src.toString());
    }

    /**
     * Refuses a user who may not edit the component's page: showing and saving a component both
     * need it.
     */
    private void checkEditPage(HttpServletRequest pRequest, PageComponentDO pageCompDO) throws RBACPermissionDeniedException {
        // The permission is checked against the folder taken from the component's stored path
        // rather than the request's folder path.
        if (!AccessControl.hasPermission(pRequest, PageType.CATEGORY_EDIT.EDIT_PAGE,
                pageCompDO.getPath().getFolderPath()))
        {
            throw new RBACPermissionDeniedException();
        }
    }
}
