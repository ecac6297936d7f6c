/*
 * Builds the data for a popup in which the user picks a planning folder from a tree. It checks
 * view permission on the project's tracker application folder and loads the planning folders under
 * the project's root planning folder. It then works out the current selection, either from the
 * action's folder key or from the "folderKey" request parameter, and copies it into the form and
 * into request attributes. Finally it puts a virtual root row at the front of the list and builds
 * a dynamic tree whose expanded nodes are restored from a cookie. It renders that tree as HTML for
 * the selected path and returns the input forward.
 */
package com.jalvinex.sf.client.apps.tracker;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.core.service.CoreService;
import com.galroto.ctf.planning.service.PlanningFolderService;
import com.jalvinex.sf.client.common.access.AccessControl;
import com.jalvinex.sf.client.common.listing.FilterOnStatusPlanningFolderPreference;
import com.jalvinex.sf.client.struts.AbstractAction;
import com.jalvinex.sf.client.util.AbstractPlanningFolderUtil;
import com.jalvinex.sf.client.util.DynamicTree;
import com.jalvinex.sf.client.util.PlanningFolderUtil;
import com.jalvinex.sf.client.util.SessionMessages;
import com.jalvinex.sf.client.util.TreeUtil;
import com.jalvinex.sf.common.util.RequestUtil;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.core.FolderDO;
import com.jalvinex.sf.server.services.core.FolderList;
import com.jalvinex.sf.server.services.planning.PlanningFolderRow;
import com.jalvinex.sf.server.services.search.SearchQuerySyntaxException;
import com.jalvinex.sf.server.types.FolderKey;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.PlanningApplication;
import com.jalvinex.sf.server.types.PlanningFolderKey;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.TrackerAppFolderType;
import com.jalvinex.sf.server.types.TrackerApplication;
import com.jalvinex.sf.server.types.TrackerKey;
import com.jalvinex.sf.server.types.TrackerType;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.DynaActionForm;

public class PlanningFolderPopupAction extends AbstractAction {

    /**
     * Name of the form field that holds the selected artifact ids.
     */
    public static final String FORM_SELECTED_ARTIFACT_IDS = "selectedArtifactIds";

    /**
     * Name of the boolean form field that is true when no planning folder is selected.
     */
    public static final String FORM_IS_NONE_SELECTED = "isNoneSelected";

    /**
     * Form attribute for the id of the selected iteration
     */
    public static final String FORM_SELECTED_PLANNING_ID = "selectedPlanningId";

    /**
     * Reads its settings from the request, the form and the inherited session, project and folder
     * getters. It writes every result into request attributes or form fields and always returns
     * the input forward.
     */
    @Override
    public ActionForward protectedExecute(ActionMapping mapping, ActionForm form, HttpServletRequest request,
                                          HttpServletResponse response) throws NoSuchObjectException,
            RBACPermissionDeniedException {
        PlanningFolderService planningApp = ServiceUtil.getPlanningFolderService();
        CoreService coreService = ServiceUtil.getCoreService();
        DynaActionForm popupForm = (DynaActionForm) form;
        UserSessionKey sessionKey = getSessionKey();
        ProjectPath projectPath = getProjectPath();
        FolderPath trackerAppFolderPath = TrackerApplication.getApplicationFolder(projectPath);
        // The permission check runs before any planning data is loaded.
        AccessControl.checkPermission(request, TrackerAppFolderType.CATEGORY_VIEW.VIEW, trackerAppFolderPath);
        FolderList<PlanningFolderRow> folderList;
        try {
            FolderPath appfolderPath = AbstractPlanningFolderUtil.getRootPlanningFolderPath(projectPath);
            folderList = planningApp.getPlanningFolderList(appfolderPath, null, true, false, false, sessionKey);
        } catch (SearchQuerySyntaxException e) {
            throw new SfSystemException(e);
        } catch (RBACPermissionDeniedException e) {
            // A permission denial on the listing leaves an empty list, so the popup still renders
            // with only the virtual root row added further down.
            folderList = new FolderList<PlanningFolderRow>();
        }

        // Handle errors
        if (isSubmitted()) {
            // Any submitted request that reaches this action queues the bad-selection message for
            // the tracker area.
            SessionMessages.addSessionMessage(request, "tracker",
                    "planning_folder_popup.badSelection.error");
        }

        // Reset the form's selections
        FolderKey folderKey = getFolderKey();
        // An empty id means "nothing selected" and selects the else branch further down.
        String selectedPlanningFolderId = "";
        String[] planningFolderDisplay = null;

        // The foldkey is populated even if it doesn't have a value, so replace it with null
        if (folderKey instanceof TrackerKey) {
            // Setting a tracker key to null makes the next check fall through to the request
            // parameter.
            folderKey = null;
        }

        // Look for the id of the selected icon in folderkey.
        if (folderKey instanceof PlanningFolderKey) {
            selectedPlanningFolderId = folderKey.getGuid();

            // If not found, look for it in the 'folderKey' attribute.
        } else if (request.getParameter("folderKey") != null) {
            selectedPlanningFolderId = request.getParameter("folderKey");
        }

        FolderPath selectedFolderPath;

        // If selected PF id is not empty, populate the 'selectedPlanningFolderId' attribute
        // and set the form's 'isNoneSelected' field to false.
        if (!selectedPlanningFolderId.isEmpty()) {

            // It might be an iteration path
            selectedFolderPath = getFolderPath();
            // The action's folder path is tried first and may be null.
            if (null != selectedFolderPath) {

                FolderDO folderDO = coreService.getFolderData(coreService.getFolderKey(selectedFolderPath, sessionKey),
                        sessionKey);
                // A path that points at a tracker is discarded, so the planning folder's own path
                // is looked up by id below.
                if (folderDO.getType().equals(TrackerType.getType())) {
                    selectedFolderPath = null;
                }
            }

            // Otherwise, set to the path of the selected iteration.
            if (null == selectedFolderPath) {
                // With a tracker path discarded, or no path at all, the folder's path comes from
                // the planning service using the selected id.
                selectedFolderPath = planningApp.getPlanningFolderData(new PlanningFolderKey(selectedPlanningFolderId),
                        sessionKey).getPath();
            }

            request.setAttribute("selectedPlanningFolderId", selectedPlanningFolderId);
            planningFolderDisplay = PlanningFolderUtil.generateNewPfPathForDisplay(sessionKey, selectedFolderPath);
            request.setAttribute("planningFolderDisplay", planningFolderDisplay);
            request.setAttribute("planningFolderPath", selectedFolderPath.getPathString());
            popupForm.set(FORM_IS_NONE_SELECTED, false);
            popupForm.set(FORM_SELECTED_PLANNING_ID, selectedPlanningFolderId);
        } else {
            // With nothing selected, the tree is rendered against the project's planning
            // application path. The "planningFolderPath" attribute holds the bare project path
            // instead.
            selectedFolderPath = new FolderPath(projectPath, PlanningApplication.getName());

            request.setAttribute("selectedPlanningFolderId", "");
            planningFolderDisplay = PlanningFolderUtil.generateNewPfPathForDisplay(sessionKey, null);
            request.setAttribute("planningFolderDisplay", planningFolderDisplay);
            request.setAttribute("planningFolderPath", projectPath.getPathString());
            popupForm.set(FORM_IS_NONE_SELECTED, true);
            popupForm.set(FORM_SELECTED_PLANNING_ID, "");
        }
        // The unassigned path is always the project path, whatever the selection.
        request.setAttribute("unassignedPlanningFolderPath", projectPath.getPathString());

        // The project guid is part of the tree id, so each project's tree has its own id. That id
        // is also used to look up the cookie that stores its expanded nodes.
        String treeId = "assignPlanningTree_" + getProjectKey().getGuid();

        PlanningFolderRow virtualRootPlanningFolder = PlanningFolderUtil.createVirtualRootPlanningFolderRow(request,
                sessionKey, projectPath);
        // Index 0 makes the virtual root the first row of the tree.
        folderList.add(0, virtualRootPlanningFolder);

        // Tree links point back to the action that opened this popup.
        String action = "/do/" + RequestUtil.getInputAction(request);

        String params = null;
        String identifier = getSanitizedParameter("identifier");
        // When an identifier is given, it is carried into the tree links, the "none" choice is
        // disallowed and the instruction text is hidden.
        if (!StringUtils.isEmpty(identifier)) {
            request.setAttribute("identifier", identifier);
            params = "identifier=" + identifier;
            request.setAttribute("isNoneAllowed", false);
            request.setAttribute("hidePlanningFolderInstruction", true);
        } else {
            request.setAttribute("isNoneAllowed", true);
        }

        if ("planForPopup".equals(RequestUtil.getInputAction(request))) {
            String progressCacheKey = (String) request.getAttribute("progressCacheKey");
            if (progressCacheKey != null) {
                String progressParam = "progressCacheKey=" + progressCacheKey;
                // For example, identifier "a1" and cache key "k9" give
                // "identifier=a1&progressCacheKey=k9". With no identifier the result is just
                // "progressCacheKey=k9".
                params = (params == null) ? progressParam : params + "&" + progressParam;
            }
        }

        // filter the tree
        FilterOnStatusPlanningFolderPreference preference = FilterOnStatusPlanningFolderPreference.getPreferences(request);
        // The same filter flag feeds both the page and the tree builder.
        request.setAttribute("filterActivePlanningFolder", preference.isFilterActive());

        // Build the planning tree, restoring the expanded nodes from the cookie
        DynamicTree tree = TreeUtil.getDynamicTree(request, treeId, "planning", folderList, "tracker", action, params,
                true, true, true, preference.isFilterActive());
        // The cookie reader fills the tree's own opened-node set, so it must run before getHtml
        // for the restored expansion to show.
        Set openedNodes = tree.getOpenedNodes();
        TreeUtil.getExpandedNodesFromCookie(request, tree.getTreeId(), openedNodes);
        String html = tree.getHtml(selectedFolderPath);
        request.setAttribute("output", html);

        String multiplePlanningFolderPopUpParameter = getSanitizedParameter("field_row");
        // A missing or empty request parameter falls back to a "field_row" value that an earlier
        // step put into the request.
        if (multiplePlanningFolderPopUpParameter == null || multiplePlanningFolderPopUpParameter.isEmpty()) {
            multiplePlanningFolderPopUpParameter = (String) request.getAttribute("field_row");
        }
        request.setAttribute("field_row", multiplePlanningFolderPopUpParameter);

        return findInputForward(mapping);
    }

    /**
     * Marks this action as one that is recorded in history.
     */
    @Override
    protected boolean isHistoryEnabledAction() {
        return true;
    }

}
