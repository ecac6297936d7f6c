/*
 * Fills request attributes for planning-folder navigation. The folder list gets a virtual root row
 * for the tracker list prepended. A rendered HTML tree keeps its expanded nodes in a cookie. URLs
 * and show/hide flags drive the edit, reorder, add and delete buttons. perform only resolves the
 * session key and calls the static populatePlanningFolders, which does all the work in a fixed
 * order. It builds the folder list, then the tree, then swaps the selection for the root when
 * needed and renders the HTML. Only after that come the reorder URL, the current title and the
 * permission-gated attributes that read them.
 */
package com.jalvinex.sf.client.apps.tracker;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.core.service.CoreService;
import com.galroto.ctf.planning.service.PlanningFolderService;
import com.jalvinex.sf.client.common.ClipboardUtil;
import com.jalvinex.sf.client.common.access.AccessControl;
import com.jalvinex.sf.client.common.listing.FilterOnStatusPlanningFolderPreference;
import com.jalvinex.sf.client.util.AbstractPlanningFolderUtil;
import com.jalvinex.sf.client.util.DynamicTree;
import com.jalvinex.sf.client.util.PlanningFolderUtil;
import com.jalvinex.sf.client.util.SessionManager;
import com.jalvinex.sf.client.util.TreeUtil;
import com.jalvinex.sf.client.util.UiUtil;
import com.jalvinex.sf.common.configuration.SfConfiguration;
import com.jalvinex.sf.common.util.RequestUtil;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.configuration.ConfigurationDO;
import com.jalvinex.sf.server.services.core.FolderDO;
import com.jalvinex.sf.server.services.core.FolderList;
import com.jalvinex.sf.server.services.planning.PlanningFolderList;
import com.jalvinex.sf.server.services.planning.PlanningFolderRow;
import com.jalvinex.sf.server.services.search.SearchQuerySyntaxException;
import com.jalvinex.sf.server.types.FolderKey;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.PlanningAppFolderType;
import com.jalvinex.sf.server.types.PlanningApplication;
import com.jalvinex.sf.server.types.PlanningFolderKey;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.TrackerApplication;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.io.IOException;
import java.util.Set;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.tiles.ComponentContext;
import org.apache.struts.tiles.Controller;

/**
 * Struts controller that populates the planning folder list and the folder tree
 * used to navigate planning folders.
 * 
 */
public class PlanningFolderNavController implements Controller {

	/**
	 * Request attribute name under which the folder list, including the virtual root row, is
	 * stored for the page.
	 */
	public static final String PLANNING_FOLDER_LIST = "planningFolderList";

    /* (non-Javadoc)
     * @see org.apache.struts.tiles.Controller#perform(org.apache.struts.tiles.ComponentContext, javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse, javax.servlet.ServletContext)
     */
    public void perform(
            ComponentContext tileContext, 
            HttpServletRequest request,
            HttpServletResponse response, 
            ServletContext servletContext) throws ServletException, IOException {
        UserSessionKey sessionKey = SessionManager.getUserSessionKey(request.getSession());

        // The session key is taken from the HTTP session; everything else comes from the request.
        populatePlanningFolders(request, response, sessionKey);
    }

    
    public static void populatePlanningFolders(HttpServletRequest request, HttpServletResponse response,
            UserSessionKey sessionKey) {
        PlanningFolderService planningApp = ServiceUtil.getPlanningFolderService();
        FolderPath folderPath = RequestUtil.getFolderPath(request);
        ProjectPath projectPath = folderPath.getProjectPath();
        // True when the request's folder is the trackers folder. The root planning folder is then
        // highlighted, and the root title is used when one is needed.
        Boolean selectionIsRootPlanningFolder = PlanningFolderUtil.isTrackersFolder(folderPath);
        FolderKey planningAppFolderKey = PlanningFolderUtil.getPlanningAppFolderKey(sessionKey, projectPath);
        // This value acts as a cache key in various places so it must be globally unique
        String treeId = planningAppFolderKey.getGuid();
        PlanningFolderUtil.getStatusField(request);
        // Get preferences
        FilterOnStatusPlanningFolderPreference preference = FilterOnStatusPlanningFolderPreference.getPreferences(request);
        // send preference for checkbox to jsp
        request.setAttribute("filterActivePlanningFolder", Boolean.valueOf(preference.isFilterActive()));

        PlanningFolderList<PlanningFolderRow> folderList;
        
      // If this is an httpunit test, print out additional <a> tags. This is somewhat ugly.
        String ua = request.getHeader("User-Agent");
        // A case-sensitive substring match on the User-Agent header; a request without the header
        // counts as not a test.
        boolean isHttpTest = ua != null && ua.indexOf("httpunit") != -1;
        request.setAttribute("isHttpTest", Boolean.valueOf(isHttpTest));

        try {
            FolderPath appfolderPath = AbstractPlanningFolderUtil.getRootPlanningFolderPath(projectPath);

            // Temporary list to modify
            folderList = planningApp.getPlanningFolderList(appfolderPath, null, true, false, false, new UserSessionKey[] { sessionKey });
            // This corresponds to Tracker list page. We show it as a "planning folder".
            PlanningFolderRow virtualRootPlanningFolder =
                PlanningFolderUtil.createVirtualRootPlanningFolderRow(request, sessionKey, projectPath);
            // Inserting at index 0 makes the tracker-list row the first entry, ahead of every real
            // planning folder.
            folderList.add(0, virtualRootPlanningFolder);
        } catch (SearchQuerySyntaxException e) {
            throw new SfSystemException(e);
        } catch (RBACPermissionDeniedException e) {
			// On a permission denial the list is empty, with no virtual root, but the tree is
			// still built from it.
			folderList = new PlanningFolderList();
		}

        request.setAttribute(PLANNING_FOLDER_LIST, folderList);
        String planningFolderViewURL = "/do/viewPlanningFolder";

        // The tree ID is the GUID of the project's planning application folder. Tree state and the
        // expanded-nodes cookie are therefore kept per project. The last argument applies the
        // user's active-status filter preference.
        DynamicTree tree = TreeUtil.getDynamicTree(request, treeId, "planning", folderList,
                "planning", planningFolderViewURL, null, true, true, preference.isFilterActive());
		
        // In the event that the root node has restricted permissions the node is empty (no tracker info displays).
		// We therefore set the link for root node in order to allow access to the tracker application (add new tracker, etc).
		FolderPath trackerAppFolderPath = TrackerApplication.getApplicationFolder(projectPath);
		String listTrackersUrl = UiUtil.generateUrl(request.getContextPath(), "/tracker", "/do/listTrackers", trackerAppFolderPath, null);
		// This keeps the root clickable, leading to the tracker list, even when the root node is
		// disabled for the user.
		tree.overrideLinkForDisabledRootFoldingNode(listTrackersUrl);

        Set openedNodes = tree.getOpenedNodes();
        // Check if user has any opened nodes cookie, if they have then
        // update openedNodes using
        // the list of TreeNodes in the cookie
        TreeUtil.getExpandedNodesFromCookie(request, tree.getTreeId(), openedNodes);
        // folderPath is replaced by the root planning folder path here. The HTML rendering and the
        // subfolder lookup below therefore both work on the root.
        if (selectionIsRootPlanningFolder) {
            // Highlight the virtual folder (node corresponding to Tracker app)
            folderPath = AbstractPlanningFolderUtil.getRootPlanningFolderPath(folderPath.getProjectPath());
            request.setAttribute("folderPath", folderPath);
            request.setAttribute("folderKey", ServiceUtil.getApplicationRegistryService().getObjectKey(treeId));
        }
        // The tree marks the node matching folderPath, which is the root when the trackers folder
        // was selected.
        String html = tree.getHtml(folderPath);
        request.setAttribute("output", html);
        // Store nodes in cookie and set expiry time to another day (86,400
        // seconds=1 day).
        TreeUtil.setOpenedNodesInCookie(response, tree.getTreeId(), tree.getExpandedNodes(), TreeUtil
                .getCookieExpiry(86400));

        // setup up "Edit Folder"/"Reorder" link
        String reorderUrl = null;
        try {
        	
            FolderList subfolders = planningApp.listPlanningFolders(folderPath, null, false, new UserSessionKey[] { sessionKey });

            // A reorder link only makes sense with two or more subfolders; with zero or one,
            // reorderUrl stays null.
            if (subfolders.size() > 1) {
                reorderUrl = UiUtil.generateUrl(
                        request.getContextPath(), 
                        "/planning", 
                        "/do/reorderFolders", 
                        RequestUtil.getRequestPath(request), 
                        null);
            }
        } catch (Exception e) {
            // The reorder link is optional; leave it unset on failure.
        }

        String currentPlanningFolderTitle = null;
        
        // At the root a title is set only when there is something to act on, a reorderable list or
        // a folder waiting to be pasted. Otherwise the title stays null and the button flags below
        // are decided by the root branch.
        if (selectionIsRootPlanningFolder) {
            ClipboardUtil.setPasteFolderClipboardAttributes(request);

            if (reorderUrl != null || ClipboardUtil.clipboardContainsFolderToPaste(request)) {
                currentPlanningFolderTitle = PlanningFolderUtil.getRootPlanningFolderTitle(request);
            }
        } else if (RequestUtil.getFolderKey(request) instanceof PlanningFolderKey) {
            // The title also decides whether the edit buttons are shown.
            currentPlanningFolderTitle = getCurrentFolderTitle(request, sessionKey);

            // The edit URL is set for every planning folder here, but it is cleared again at the
            // permission check when the user lacks admin rights.
            String editUrl = UiUtil.generateUrl(
                    request.getContextPath(), 
                    "/planning", 
                    "/do/editPlanningFolder", 
                    RequestUtil.getRequestPath(request), 
                    null);
            request.setAttribute("editUrl", editUrl);

            ClipboardUtil.setCutPasteDeleteFolderClipboardAttributes(
                    request,
                    PlanningAppFolderType.CATEGORY_ADMIN.ADMIN,
                    PlanningAppFolderType.CATEGORY_DELETE.DELETE,
                    PlanningApplication.getApplicationFolder(projectPath));
        }
        
        String addUrl = UiUtil.generateUrl(
                request.getContextPath(), 
                "/planning", 
                "/do/createPlanningFolder", 
                RequestUtil.getRequestPath(request), 
                null);

        // Admin permission on the planning application folder gates the reorder, add and edit
        // links. Only users without it are checked for delete permission.
        boolean hasPFAdminPerm = AccessControl.hasPermission(
                request, 
                PlanningAppFolderType.CATEGORY_ADMIN.ADMIN,
                PlanningApplication.getApplicationFolder(projectPath));

        // Stays false for admins, whose edit button is already enabled by the admin permission.
        boolean hasDeletePermission = false;
        if (hasPFAdminPerm) {
            request.setAttribute("reorderUrl", reorderUrl);
            request.setAttribute("addUrl", addUrl);
        } else {
            request.setAttribute("editUrl", null);
            hasDeletePermission = AccessControl.hasPermission(
                    request, 
                    PlanningAppFolderType.CATEGORY_DELETE.DELETE,
                    PlanningApplication.getApplicationFolder(projectPath));
        }

        request.setAttribute("currentPFTitle", currentPlanningFolderTitle);
        ConfigurationDO configDO = SfConfiguration.getConfiguration();
        request.setAttribute("description_editor", configDO
                .getPlanningFolderDescEditor());

        // Example: a non-admin with delete permission viewing a planning folder gets showEdit true
        // and showNew false. At the root with no title, only showNew is set.
        if (currentPlanningFolderTitle != null) {
            request.setAttribute("showEditPlanningFolderButton",
                    Boolean.valueOf(hasPFAdminPerm || hasDeletePermission));
            request.setAttribute("showNewPlanningFolderButton",
                    Boolean.valueOf(hasPFAdminPerm));
        } else if (selectionIsRootPlanningFolder) {
            request.setAttribute("showNewPlanningFolderButton",
                    Boolean.valueOf(hasPFAdminPerm));
        }
    }

    /**
     * Returns null when the request's folder key is not a PlanningFolderKey. A key for a folder
     * that no longer exists becomes an SfSystemException.
     */
    private static String getCurrentFolderTitle(HttpServletRequest request, UserSessionKey sessionKey) {
		String title = null;
		try {
			FolderKey folderKey = RequestUtil.getFolderKey(request);
			if (folderKey instanceof PlanningFolderKey) {
                FolderDO currentFolderDO = getCoreService().getFolderData(folderKey, new UserSessionKey[] { sessionKey });
				title = currentFolderDO.getTitle();
			}
			return title;
		} catch (NoSuchObjectException e) {
			throw new SfSystemException(e);
		}
	}
	
	private static CoreService getCoreService() {
		return ServiceUtil.getCoreService();
	}
}
