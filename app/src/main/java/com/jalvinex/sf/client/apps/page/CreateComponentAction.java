/*
 * Builds the form for adding a component to a page, and when the form is submitted it creates that
 * component through the page service. Each request checks the create permission, resolves the page
 * key, and puts shared display data into request attributes: free-form page links, license flags,
 * planning folders, the metrics frame URL, validation messages and the list of component types.
 * The component type list is the built-in types plus integrated app components from the pluggable
 * service. A submitted form runs through a type dispatch that calls one page service creation
 * method and then forwards to the page view. Validation failures and plain page loads go through
 * gotoInputForward back to the input form. The license flags are stored in instance fields in
 * protectedExecute and then read by constructForALMUser, so those two steps must run in that
 * order.
 */
package com.jalvinex.sf.client.apps.page;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.ObjectAlreadyExistsException;
import com.galroto.ctf.common.server.types.LicenseType;
import com.galroto.ctf.page.service.PageService;
import com.galroto.ctf.planning.service.PlanningFolderService;
import com.galroto.ctf.pluggable.service.PluggableService;
import com.jalvinex.sf.client.common.access.AccessControl;
import com.jalvinex.sf.client.common.util.PagePreferenceUtil;
import com.jalvinex.sf.client.struts.AbstractAction;
import com.jalvinex.sf.client.struts.RequestProcessor;
import com.jalvinex.sf.client.util.PlanningFolderUtil;
import com.jalvinex.sf.client.util.SessionMessages;
import com.jalvinex.sf.client.util.UiUtil;
import com.jalvinex.sf.common.util.MessageUtil;
import com.jalvinex.sf.common.wiki.WikiHelper;
import com.jalvinex.sf.customization.tools.ApiTool;
import com.jalvinex.sf.server.common.pce.ComponentVisibility;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.core.FolderList;
import com.jalvinex.sf.server.services.core.FolderRow;
import com.jalvinex.sf.server.services.page.PageConstants;
import com.jalvinex.sf.server.services.page.PageList;
import com.jalvinex.sf.server.services.page.PageRow;
import com.jalvinex.sf.server.services.planning.PlanningFolderList;
import com.jalvinex.sf.server.services.pluggable.LinkPluggableComponentList;
import com.jalvinex.sf.server.services.pluggable.LinkPluggableComponentRow;
import com.jalvinex.sf.server.services.search.SearchQuerySyntaxException;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.PageKey;
import com.jalvinex.sf.server.types.PageType;
import com.jalvinex.sf.server.types.PlanningApplication;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/*
 * This action class loads up a form for creating a new page component.
 * 
 * @see AbstractAction
 */
public class CreateComponentAction extends AbstractAction {

    /**
     * Used only to log failures when loading integrated app page component parameters.
     */
    private static final Logger smLogger = Logger.getLogger(CreateComponentAction.class);

    /**
     * Each of these four license flags is set from the user's license map on every request in
     * protectedExecute and read by constructForALMUser and the request attributes that follow.
     */
    private boolean isALMUser;

    private boolean isScmUser;

    private boolean isCollaborationUser;

    private boolean isTrackerUser;

    @Override
    public ActionForward protectedExecute(ActionMapping actionMapping, ActionForm actionForm,
            HttpServletRequest request, HttpServletResponse response) throws NoSuchObjectException,
            RBACPermissionDeniedException {
        PageService pageApp = ServiceUtil.getPageService();
        PageComponentForm createForm = (PageComponentForm) actionForm;
        // check permission
        if (!AccessControl.hasPermission(request, PageType.CATEGORY_CREATE.CREATE_PAGE_COMPONENT)) {
            // Denied users fail before any page or service lookups are made.
            throw new RBACPermissionDeniedException();
        }
        // get the page id to add this component to
        PageKey pageId = (PageKey) getCoreService().getObjectKey(getFolderPath(),
                new UserSessionKey[] { getSessionKey() });
        // The page GUID is exposed to the form and is also passed to the lifecycle metrics frame
        // URL further down.
        request.setAttribute("pageIdString", pageId.getGuid());
        // build the links to the free form pages
        PageList freeformList = pageApp.getFreeformPages(pageId, new UserSessionKey[] { getSessionKey() });
        // Each free-form page becomes a tab-terminated "title=/sf/go/guid" entry, so two pages A
        // and B give "A=/sf/go/g1\tB=/sf/go/g2\t". No pages give an empty string.
        Iterator iterator = freeformList.iterator();
        String pgList = "";
        while (iterator.hasNext()) {
            PageRow pageRow = (PageRow) iterator.next();
            pgList = pgList + pageRow.getTitle() + "=/sf/go/" + pageRow.getId().getGuid() + "\t";
        }

        request.setAttribute("customLinks", pgList);

        // check if reports are enabled for the project
        UserSessionKey sessionKey = this.getSessionKey();
        FolderPath folderPath = this.getFolderPath();
        ProjectPath projectPath = folderPath.getProjectPath();
        // Report availability is a project-level preference, so it is looked up from the project
        // path rather than from the page.
        request.setAttribute("isReportEnabled", PagePreferenceUtil.isReportEnabled(projectPath));

        // SCM user ? ALM User ? Collab User ? Tracker user ?
        Map<LicenseType, Boolean> userLicense = this.getAccessControlService().getUserLicenseMap(
                new UserSessionKey[] { this.getSessionKey() });
        // These values are unboxed into the fields before constructForALMUser runs, because that
        // method reads the ALM and tracker flags to decide whether to load planning folders.
        this.isALMUser = userLicense.get(LicenseType.ALM);
        this.isScmUser = userLicense.get(LicenseType.SCM);
        this.isCollaborationUser = userLicense.get(LicenseType.COLLABORATION);
        this.isTrackerUser = userLicense.get(LicenseType.TRACKERS);

        // This must run before the submit branch and the chart defaulting below, because it stores
        // the planningFolderList attribute that both of them depend on.
        this.constructForALMUser(request, sessionKey, projectPath);
        
        request.setAttribute("customLinks", pgList);
        request.setAttribute("isScmUser", isScmUser);
        request.setAttribute("isALMUser", isALMUser);
        request.setAttribute("isCollaborationUser", isCollaborationUser);
        request.setAttribute("isTrackerUser", isTrackerUser);
        // True only when the form's default visibility code matches ComponentVisibility.VISIBLE.
        // Any other code makes the form show the component as not visible.
        request.setAttribute("componentVisibility", ComponentVisibility.VISIBLE.getCode() == createForm.getDefaultVisibility());
        request.setAttribute("componentLocation", createForm.getLocation());
        // set the lifecycle component
        setLifecycleMetricsComponent(request, pageId.getGuid());

        // The returned names include the built-in PageConstants types and also the names of
        // pluggable components that require a page component. This call also sets the integrated
        // app attributes that the form reads.
        String[] pageComp = displayIntegratedAppComponent(request, PageConstants.COMPONENT_TYPES);
        request.setAttribute("componentTypes", pageComp);

        addValidationMessages(request);

        /* check if form was submitted yet */
        if (isSubmitted()) {
            try {
                // create the component
                String title = createForm.getTitle().trim();
                // The length is checked after trimming, so a 101-character title with a trailing
                // space (102 characters in total) still passes at 101 only if trimming brings it
                // to 100 or fewer. Failures return to the form with an error message.
                if (title.length() > 100) {
                    SessionMessages.addSessionMessage(request, "page", "errors.maxlength",
                            new Object[] { Integer.valueOf(100) });
                    request.setAttribute("isError", Boolean.TRUE.toString());
                    return gotoInputForward(actionMapping, request);
                }

                int visibilityValue = createForm.getDefaultVisibility();
                // The numeric visibility from the form is turned into the enum that every creation
                // call below takes.
                ComponentVisibility compVisibility = ComponentVisibility.getVisibilityFromId(visibilityValue);

                String componentType = createForm.getType();
                // The folder key is cast through Object because its declared type is not PageKey.
                // All branches except html use this local.
                PageKey pageKey = (PageKey) (Object) getFolderKey();
                if ("html".equals(componentType)) {
                    pageApp.createHtmlComponent((PageKey) (Object) getFolderKey(), title, createForm.getContents(),
                            createForm.getLocation(), compVisibility, new UserSessionKey[] { getSessionKey() });
                } else if ("news".equals(componentType)) {
                    pageApp.createNewsComponent(pageKey, title, createForm.getLocation(), compVisibility,
                            new UserSessionKey[] { getSessionKey() });
                } else if ("graphs".equals(componentType)) {
                    pageApp.createGraphComponent(pageKey, title, createForm.getLocation(), compVisibility,
                            new UserSessionKey[] { getSessionKey() });
                } else if ("documents".equals(componentType)) {
                    pageApp.createDocumentsComponent(pageKey, title, createForm.getSelectedDocumentFolder(),
                            createForm.getLocation(), compVisibility, new UserSessionKey[] { getSessionKey() });
                } else if ("tracker".equals(componentType)) {
                    // Saved tracker search IDs arrive as one comma-separated string, so "12,34" is
                    // split into {"12","34"}.
                    pageApp.createTrackerComponent(pageKey, title, createForm.getSelectedTrackerSearchesIds().split(
                            ","), createForm.getDisplayRows(), createForm.getLocation(), compVisibility,
                            new UserSessionKey[] { getSessionKey() });
                } else if ("subprojects".equals(componentType)) {
                    pageApp.createSubprojectsComponent(pageKey, title, createForm.getNumberOfSubprojects(), createForm
                            .getLocation(), compVisibility, new UserSessionKey[] { getSessionKey() });
                } else if ("wiki".equals(componentType)) {
                    // If the topic is not valid, the entered title, topic and type are put back
                    // into the request so the form redisplays them next to the error that
                    // isValidWikiTopic queued.
                    if (!isValidWikiTopic(request, createForm.getWikiTopic())) {
                        request.setAttribute("componentTitle", createForm.getTitle());
                        request.setAttribute("wikiTopic", createForm.getWikiTopic());
                        request.setAttribute("componentType", "wiki");
                        request.setAttribute("isError", Boolean.TRUE.toString());
                        return gotoInputForward(actionMapping, request);
                    }
                    pageApp.createWikiComponent(pageKey, title, createForm.getWikiTopic(), createForm.getLocation(),
                            compVisibility, new UserSessionKey[] { getSessionKey() });
                } else if ("chart".equals(componentType)) {
                    // Handles the charts case
                    int numValidCharts = createForm.getNumCharts();
                    // The three arrays are sized to the chart count, and slot i-1 is filled from
                    // the form's i-th field set. For example, a count of 2 fills indexes 0 and 1
                    // from source/label/type 1 and 2. A count of 0 sends empty arrays, and any
                    // count above 3 reaches the default case and throws.
                    String[] chartSourceIds = new String[numValidCharts];
                    String[] chartLabels = new String[numValidCharts];
                    String[] chartTypes = new String[numValidCharts];
                    for (int i = 1; i <= numValidCharts; i++) {
                        switch (i) {
                        case 1: {
                            chartSourceIds[0] = createForm.getChartSource1();
                            // Labels are HTML-escaped before storage, so "<b>Q1</b>" is saved as
                            // "&lt;b&gt;Q1&lt;/b&gt;". Sources and types are passed through as
                            // they are.
                            chartLabels[0] = StringEscapeUtils.escapeHtml4(createForm.getChartLabel1());
                            chartTypes[0] = createForm.getChartType1();
                            break;
                        }
                        case 2: {
                            chartSourceIds[1] = createForm.getChartSource2();
                            chartLabels[1] = StringEscapeUtils.escapeHtml4(createForm.getChartLabel2());
                            chartTypes[1] = createForm.getChartType2();
                            break;
                        }
                        case 3: {
                            chartSourceIds[2] = createForm.getChartSource3();
                            chartLabels[2] = StringEscapeUtils.escapeHtml4(createForm.getChartLabel3());
                            chartTypes[2] = createForm.getChartType3();
                            break;
                        }
                        default: {
                            throw new SfSystemException("Unknown number");
                        }
                        }
                    }
                    // Invokes creation method
                    pageApp.createChartComponent(pageKey, title, chartSourceIds, chartTypes, chartLabels, createForm
                            .getLocation(), compVisibility, new UserSessionKey[] { getSessionKey() });
                } else if (!"metrics".equals(componentType)) {
                    // Any type other than the named built-ins and "metrics" is treated as an
                    // integrated app. The loop breaks after its first creation call, so at most
                    // one component is created. A "metrics" submission creates nothing here and
                    // goes straight on to the view forward.
                    for (int i = 0; i < PageConstants.COMPONENT_TYPES.length; i++) {
                        if (!PageConstants.COMPONENT_TYPES[i].equals(componentType)) {
                            // Integrated app component with a single parameter input.
                            String[] selectedParam = null;
                            // The plugin's input type decides the parameter shape. "text" sends a
                            // one-element array holding the text field, and "select" sends the
                            // form's selected values as they are.
                            String pceInputType = getPCEInputType(componentType);
                            String itemsPerPage = createForm.getNumberOfPCEResults();
                            if (pceInputType.equals("text")) {
                                selectedParam = new String[1];
                                selectedParam[0] = createForm.getSelectedIntegratedAppText();
                            } else if (pceInputType.equals("select")) {
                                selectedParam = createForm.getSelectedIntegratedAppSelect();
                            }

                            // When the form gives no results-per-page value, the component is
                            // created with 5 items per page.
                            if (itemsPerPage == null) {
                                itemsPerPage = "5";
                            }
                            // no value selected
                            if (createForm.getSelectedIntegratedAppText() == null && createForm.getSelectedIntegratedAppSelect() == null) {
                                // When neither the text nor the select value was submitted, the
                                // placeholder "*empty*" is sent as the single parameter, replacing
                                // whatever was chosen above.
                                selectedParam = new String[1];
                                selectedParam[0] = "*empty*";
                            }
                            pageApp.createIntegratedAppPageComponent(pageKey, title,
                                    getProjectLinkForIntegratedApp(componentType), selectedParam, createForm.getLocation(), compVisibility, itemsPerPage,
                                    new UserSessionKey[] { getSessionKey() });
                            break;
                        }
                    }
                }
                // The project path is stored on the request so that the view forward resolves
                // within this project.
                RequestProcessor.setProjectPath(request, getProjectPath());
                return findForward(actionMapping, folderPath, "view");
            } catch (ObjectAlreadyExistsException e) {
                // hopefully never thrown
                return findInputForward(actionMapping);
            }
        } // else standard page request
        // Default the chart sources to the first planning folder
        FolderList planningFolderList = (FolderList) request.getAttribute("planningFolderList");
        // On a plain page load, all three chart slots are preset to the first planning folder.
        // This happens only when constructForALMUser stored a non-empty list, that is, for ALM or
        // tracker users.
        if (planningFolderList != null && planningFolderList.size() > 0) {
            FolderRow pfRow = (FolderRow) planningFolderList.get(0);
            String[] planningDisplay = PlanningFolderUtil.generateNewPfPathForDisplay(sessionKey, pfRow.getPath());
            // The upper bound of 3 matches the chartCompMaxNumCharts attribute, so every chart
            // slot the form can show gets a default.
            for (int i = 1; i <= 3; i++) {
                request.setAttribute("chartSourcePlanningDisplay" + i, planningDisplay);
                request.setAttribute("chartSourcePlanningId" + i, pfRow.getId().getGuid());
                request.setAttribute("chartSourcePlanningPath" + i, pfRow.getPath().getPathString());
            }
        }
        // Defaults to an html component without errors
        request.setAttribute("isError", Boolean.FALSE.toString());
        // A fresh form opens on the html component type with no error state.
        request.setAttribute("componentType", "html");
        return gotoInputForward(actionMapping, request);
    }

    /**
     * Loads the project's planning folders into the planningFolderList request attribute, but only
     * for ALM or tracker users, using the flags protectedExecute just set. A search syntax error
     * from the service results in an empty PlanningFolderList instead of an exception. The chart
     * component limit of 3 is set for every user.
     */
    private void constructForALMUser(HttpServletRequest request, UserSessionKey sessionKey, ProjectPath projectPath)
            throws RBACPermissionDeniedException, NoSuchObjectException {
        if (this.isALMUser || this.isTrackerUser) {
            PlanningFolderService planningApp = ServiceUtil.getPlanningFolderService();
            FolderPath planningFolderAppFolder = PlanningApplication.getApplicationFolder(projectPath);
            FolderList planningFolderList;
            try {
                planningFolderList = planningApp.listPlanningFolders(planningFolderAppFolder, null, true, 1,
                        new UserSessionKey[] { sessionKey });
            } catch (SearchQuerySyntaxException e) {
                planningFolderList = new PlanningFolderList();
            }
            request.setAttribute("planningFolderList", planningFolderList);
        }
        request.setAttribute("chartCompMaxNumCharts", Integer.valueOf(3));
    }

    /**
     * Sets common data needed for display and then forwards to the form
     * 
     * @param actionMapping
     *            ActionMapping
     * @param request
     *            HttpServletRequest
     */
    private ActionForward gotoInputForward(ActionMapping actionMapping, HttpServletRequest request)
            throws NoSuchObjectException, RBACPermissionDeniedException {
        request.setAttribute("formAction", "createComponent");
        request.setAttribute("isCreateComponent", "true");
        request.setAttribute("system_default_locale", PceActionUtil.getSystemDefaultLocale(getSessionKey()));
        // Builds a JavaScript-ready URL to the page app's addAttachment action for the current
        // folder, which the form uses for uploads.
        String url = UiUtil.generateUrlForJavascript("/sf", "/page", "/do/addAttachment", getFolderPath(), null);
        request.setAttribute("attachmentIdString", url);
        return findInputForward(actionMapping);
    }

    /**
     * Treats a topic as valid when WikiHelper.getWikiPage returns without throwing for this
     * project. Any exception makes it invalid and queues a session message: a message naming the
     * topic for a non-empty topic, or an empty-topic message when the topic is null or "".
     */
    private boolean isValidWikiTopic(HttpServletRequest request, String wikiTopic) {
        try {
            WikiHelper.getWikiPage(getSessionKey(), getProjectPath(), wikiTopic);
            return true;
        } catch (Exception e) {
            if (wikiTopic != null && !wikiTopic.equals("")) {
                SessionMessages.addSessionMessage(request, "page", "error.invalid_wiki_topic", new Object[] { wikiTopic });
            } else {
                SessionMessages.addSessionMessage(request, "page", "error.empty_wiki_topic");
            }
            return false;
        }
    }

    /**
     * Returns the given component types unchanged when the project has no pluggable components.
     * Otherwise it returns a copy with the name of each pluggable component marked as requiring a
     * page component appended. For each such component it fetches its parameters in the request's
     * locale. A fetch failure is logged and recorded in the iaError map under the component's
     * GUID, while the component stays in the list. The matching rows are also stored as
     * plugCompList for the form.
     */
    private String[] displayIntegratedAppComponent(HttpServletRequest request, String[] pageComponent)
            throws NoSuchObjectException, RBACPermissionDeniedException {
        com.galroto.ctf.pluggable.service.PluggableService plugComp = ServiceUtil.getPluggableService();
        List<String> pageComp = new ArrayList<String>();
        List<LinkPluggableComponentRow> pluggableList = new ArrayList<LinkPluggableComponentRow>();
        LinkPluggableComponentRow lpcrRow = null;
        try {
            LinkPluggableComponentList plugCompList = plugComp.listPluggableComponents(getProjectKey(),
                    new UserSessionKey[] { getSessionKey() });
            // On this early return the iaError and plugCompList attributes are not set at all.
            if (plugCompList == null || plugCompList.size() <= 0) {
                return pageComponent;
            }
            Iterator it = plugCompList.iterator();
            // Create a new list and add existing page components and
            // integrated app.
            for (int j = 0; j < pageComponent.length; j++) {
                pageComp.add(pageComponent[j]);
            }
            int i = 0;
            Map iaErrorMap = new HashMap();
            while (it.hasNext()) {
                lpcrRow = (LinkPluggableComponentRow) it.next();
                if (lpcrRow.getIsPageComponentRequired().equals("true")) {
                    pluggableList.add(lpcrRow);
                    pageComp.add(lpcrRow.getName());
                    i++;
                    String projectId = getProjectKey().getGuid();
                    String[] textData = null;
                    try {
                        textData = plugComp.getPageComponentParameters(lpcrRow.getId(), projectId, request
                                .getLocale().toString(), new UserSessionKey[] { getSessionKey() });
                    } catch (SfSystemException e) {
                        smLogger.info("Error retrieving the page component parameters for " + lpcrRow.getId()
                                + " in project: " + projectId, e);
                        iaErrorMap.put(lpcrRow.getId().getGuid(), MessageUtil.renderString(request, "page",
                                "error.int_app_connection", new Object[] { lpcrRow.getName() }));
                    }

                    // These attributes are overwritten for each matching component, so with
                    // several components the values of the last select-type and last text-type
                    // component remain. A failed select fetch stores null, while a failed text
                    // fetch leaves any earlier value in place.
                    if (lpcrRow.getPceInputType().equals("select")) {
                        List textDataAsList = textData == null ? null : Arrays.asList(textData);
                        request.setAttribute("integratedAppSelect", textDataAsList);
                    }

                    if (lpcrRow.getPceInputType().equals("text")) {
                        if (textData != null) {
                            request.setAttribute("integratedAppText", textData[0]);
                        }
                    }
                }
            }
            request.setAttribute("iaError", iaErrorMap);
            request.setAttribute("plugCompList", pluggableList);
        } catch (NoSuchObjectException e) {
            // Both service failures are rethrown with the project GUID added to the message.
            throw new NoSuchObjectException("IntegratedApp component not found for projectID" + getProjectKey().getGuid(), e);
        } catch (RBACPermissionDeniedException e) {
            throw new RBACPermissionDeniedException("RBACPermissionDeniedException for projectID" + getProjectKey().getGuid() + e);
        }
        return pageComp.toArray(new String[0]);
    }

    /**
     * Resolves the link ID of the named integrated app within the current project. When the lookup
     * fails, the exception is rethrown with the app name in its message.
     */
    private String getProjectLinkForIntegratedApp(String appName) throws NoSuchObjectException {
        com.galroto.ctf.pluggable.service.PluggableService plugComp = ServiceUtil.getPluggableService();
        try {
            return plugComp.getLinkIdByPlugName(getProjectKey().getGuid(), appName, new UserSessionKey[] { getSessionKey() });
        } catch (NoSuchObjectException e) {
            throw new NoSuchObjectException("IntegratedApp component " + appName + " not found", e);
        }
    }

    /**
     * Looks up by plugin name whether the integrated app takes "text" or "select" input, which
     * decides how protectedExecute builds the parameter array. Unlike the link lookup, this call
     * is not scoped to a project.
     */
    private String getPCEInputType(String appName) throws NoSuchObjectException {
        PluggableService plugComp = ServiceUtil.getPluggableService();
        try {
            return plugComp.getPCEInputTypeByPlugName(appName, new UserSessionKey[] { getSessionKey() });
        } catch (NoSuchObjectException e) {
            throw new NoSuchObjectException("IntegratedApp component " + appName + " not found", e);
        }
    }

    /*
     * Puts the rendered validation messages into request attributes for use
     * by the form.
     */
    private void addValidationMessages(HttpServletRequest request) {
        request.setAttribute("needSourceValidationMessage", MessageUtil.renderString(request, "page",
                "create_component.error.no.source.selected"));
        request.setAttribute("needSavedTrackerSearches", MessageUtil.renderString(request, "page",
                "create_component.error.no.saved_tracker_searches.selected"));
    }

    /**
     * Builds the source URL for the lifecycle metrics selector frame. The URL carries the user
     * name, the session key from an ApiTool created with "soap60" for this request, and the page
     * GUID, along with fixed values for the box ID (box1), the create mode, the first tab selected
     * and one open tab. For page GUID "abc" the URL contains "&sfPageId=abc&sfBoxId=box1".
     */
    private void setLifecycleMetricsComponent(HttpServletRequest request, String pageId) {
        ApiTool soap60 = new ApiTool("soap60", request);
        StringBuilder src = new StringBuilder();
        src.append("/cli/app/reports/tools/selector.ctf")
                // add the user name
                .append("?sfUsername=" + getUserName())
                // add the session
                .append("&sfSession=" + soap60.getSessionKey())
                // add the pageId
                .append("&sfPageId=" + pageId)
                // add the component id
                .append("&sfBoxId=box1")
                // Add the type of component lifecycle is limited to right now
                .append("&sfPagecId=create")
                // add the selected tab id
                .append("&selectedTab=0")
                // add the number of open tabs
                .append("&noOfOpenTabs=1");
        request.setAttribute("metric_frame_src", src.toString());
    }
}
