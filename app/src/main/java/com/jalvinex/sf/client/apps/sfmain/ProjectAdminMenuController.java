/*
 * Tiles controller that runs before the project admin menu renders. It records in the request
 * which admin sections the current user may see for the current project, and where the menu's
 * first link points. Each permission is tested independently with
 * hasGeneralPermissionIgnoringLicense against the project path taken from the request. A match
 * sets a "...Permission" attribute to "true" and, for application areas, also stores that
 * application's folder. The first if/else sets top to "project" for project admins and to
 * "projectInfo" otherwise, and later blocks change top only while it is null. Nothing is returned;
 * the menu reads only these request attributes.
 */
package com.jalvinex.sf.client.apps.sfmain;

import com.jalvinex.sf.client.common.access.AccessControl;
import com.jalvinex.sf.common.configuration.SfConfiguration;
import com.jalvinex.sf.common.util.RequestUtil;
import com.jalvinex.sf.server.types.ApplicationType;
import com.jalvinex.sf.server.types.DiscussionAppFolderType;
import com.jalvinex.sf.server.types.DiscussionApplication;
import com.jalvinex.sf.server.types.DocManApplication;
import com.jalvinex.sf.server.types.DocumentFolderType;
import com.jalvinex.sf.server.types.EnvironmentType;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.LinkedApplicationApplication;
import com.jalvinex.sf.server.types.PlanningAppFolderType;
import com.jalvinex.sf.server.types.PlanningApplication;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.ProjectType;
import com.jalvinex.sf.server.types.ReleaseManagementApplication;
import com.jalvinex.sf.server.types.RoleType;
import com.jalvinex.sf.server.types.TaskAppFolderType;
import com.jalvinex.sf.server.types.TaskMgrApplication;
import com.jalvinex.sf.server.types.TrackerApplication;
import com.jalvinex.sf.server.types.TrackerType;
import com.jalvinex.sf.server.types.WikiApplication;
import com.jalvinex.sf.server.types.WikiPageType;

import java.io.IOException;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.tiles.ComponentContext;
import org.apache.struts.tiles.Controller;

/**
 * Defines the project admin menu actions for the menu and creates the "firstLink" attribute
 * based on the logged in users permission for the current project.
 *
 */
public class ProjectAdminMenuController implements Controller {
	public void perform(ComponentContext componentContext, HttpServletRequest request, HttpServletResponse httpServletResponse,
						ServletContext servletContext) throws ServletException, IOException {

		String top = null;
		// Resolved once from the request and shared by every check below.
		ProjectPath path = RequestUtil.getProjectPath(request);

		SfConfiguration.getConfiguration();


		// Only full project admins get the linked application folder.
		if (AccessControl.hasGeneralPermissionIgnoringLicense(request, ProjectType.CATEGORY_ADMIN.ADMIN, path)) {
			request.setAttribute("projectAdminPermission", "true");
			top = "project";

			// Linked Application.
			FolderPath linkedApplicationAppFolder = LinkedApplicationApplication.getApplicationFolder(path);
			request.setAttribute("linkedApplicationAppFolder", linkedApplicationAppFolder);

		}
		else {
			// The view-only branch also works out whether the member list is visible.
			request.setAttribute("projectViewOnlyPermission", Boolean.TRUE);
			top = "projectInfo";
			// Both project VIEW and project INFO VIEW are required, and both are checked with
			// hasPermission rather than hasGeneralPermissionIgnoringLicense.
			boolean canViewMembers = AccessControl.hasPermission(request, ProjectType.CATEGORY_VIEW.VIEW, path)
					&& AccessControl.hasPermission(request, ProjectType.CATEGORY_INFO.VIEW, path);
			request.setAttribute("canViewMemberList", canViewMembers);
		}
		// From here on each block is independent, so one user can collect several flags at once.
		if (AccessControl.hasGeneralPermissionIgnoringLicense(request, ProjectType.CATEGORY_ADMIN.MANAGE_MEMBERSHIP, path)) {
			request.setAttribute("userMembershipPermission", "true");
			if (top == null) {
				top = "userMembershipAdmin";
			}
		}

		// Either adding or removing users in roles is enough to show permission administration.
		if (AccessControl.hasGeneralPermissionIgnoringLicense(request, RoleType.CATEGORY_EDIT.ADD_USER, path)
				|| AccessControl.hasGeneralPermissionIgnoringLicense(request, RoleType.CATEGORY_EDIT.REMOVE_USER, path)) {
			request.setAttribute("permissionAdminPermission", "true");
			if (top == null) {
				top = "permissionAdmin";
			}
		}

		if (AccessControl.hasGeneralPermissionIgnoringLicense(request, DiscussionAppFolderType.CATEGORY_ADMIN.ADMIN, path)) {
			request.setAttribute("discussionAdminPermission", "true");
			// Discussion Application.
			FolderPath discussionApplicationFolder = DiscussionApplication.getApplicationFolder(path);
			request.setAttribute("discussionApplicationFolder", discussionApplicationFolder);

			if (top == null) {
				top = "discussion";
			}
		}

		// The environment and application blocks, admin and view alike, each store
		// ReleaseManagementApplication's folder for this path under the single key
		// relMgmtApplicationFolder; the key is set if any of the four checks passes.
		if (AccessControl.hasGeneralPermissionIgnoringLicense(request, EnvironmentType.CATEGORY_ADMIN.ADMIN, path)) {
			request.setAttribute("environmentAdminPermission", "true");
			// Environment.
			FolderPath RelMgmtApplicationFolder = ReleaseManagementApplication.getApplicationFolder(path);
			request.setAttribute("relMgmtApplicationFolder", RelMgmtApplicationFolder);

			if (top == null) {
				top = "environment";
			}
		}

		if (AccessControl.hasGeneralPermissionIgnoringLicense(request, ApplicationType.CATEGORY_ADMIN.ADMIN, path)) {
			request.setAttribute("applicationAdminPermission", "true");
			// Application.
			FolderPath RelMgmtApplicationFolder = ReleaseManagementApplication.getApplicationFolder(path);
			request.setAttribute("relMgmtApplicationFolder", RelMgmtApplicationFolder);

			if (top == null) {
				top = "application";
			}
		}

		// View permission is tested separately from admin, so environmentViewPermission can be set
		// without environmentAdminPermission, and vice versa.
		if (AccessControl.hasGeneralPermissionIgnoringLicense(request, EnvironmentType.CATEGORY_VIEW.VIEW, path)) {
			request.setAttribute("environmentViewPermission", "true");
			// Environment.
			FolderPath RelMgmtApplicationFolder = ReleaseManagementApplication.getApplicationFolder(path);
			request.setAttribute("relMgmtApplicationFolder", RelMgmtApplicationFolder);

			if (top == null) {
				top = "environment";
			}
		}

		if (AccessControl.hasGeneralPermissionIgnoringLicense(request, ApplicationType.CATEGORY_VIEW.VIEW, path)) {
			request.setAttribute("applicationViewPermission", "true");
			// Application.
			FolderPath RelMgmtApplicationFolder = ReleaseManagementApplication.getApplicationFolder(path);
			request.setAttribute("relMgmtApplicationFolder", RelMgmtApplicationFolder);

			if (top == null) {
				top = "application";
			}
		}

		// Either tracker admin or tracker delete on this project opens the tracker section.
		if (AccessControl.hasGeneralPermissionIgnoringLicense(request, TrackerType.CATEGORY_ADMIN.ADMIN, path)
				|| AccessControl.hasGeneralPermissionIgnoringLicense(request, TrackerType.CATEGORY_DELETE.DELETE, path)) {
			request.setAttribute("trackerAdminPermission", "true");
			// Tracker Application.
			FolderPath trackerApplicationFolder = TrackerApplication.getApplicationFolder(path);
			request.setAttribute("trackerApplicationFolder", trackerApplicationFolder);
			// This delete check takes no project path and is stored as the string "true" or
			// "false", whereas the other flags are either "true" or absent.
			boolean hasDeletePermissions = AccessControl.hasGeneralPermission(request, TrackerType.CATEGORY_DELETE.DELETE);
			request.setAttribute("hasDeletePermissions", String.valueOf(hasDeletePermissions));

			if (top == null) {
				top = "tracker";
			}
		}

		// Document folder admin enables the document section and exposes its application folder.
		if (AccessControl.hasGeneralPermissionIgnoringLicense(request, DocumentFolderType.CATEGORY_ADMIN.ADMIN, path)) {
			request.setAttribute("documentAdminPermission", "true");
			// Document Application.
			FolderPath documentapplicationFolder = DocManApplication.getApplicationFolder(path);
			request.setAttribute("documentApplicationFolder", documentapplicationFolder);

			if (top == null) {
				top = "docman";
			}
		}

		// Planning has only an admin-level check here; no view-level planning flag is produced.
		if (AccessControl.hasGeneralPermissionIgnoringLicense(request, PlanningAppFolderType.CATEGORY_ADMIN.ADMIN, path)) {
			request.setAttribute("planningFolderAdminPermission", "true");
			// Planning Application.
			FolderPath planningApplicationFolder = PlanningApplication.getApplicationFolder(path);
			request.setAttribute("planningApplicationFolder", planningApplicationFolder);

			if (top == null) {
				top = "planning";
			}
		}

		// Task folder admin enables the task section and exposes its application folder.
		if (AccessControl.hasGeneralPermissionIgnoringLicense(request, TaskAppFolderType.CATEGORY_ADMIN.ADMIN, path)) {
			request.setAttribute("taskAdminPermission", "true");
			// Task Manager Application.
			FolderPath taskApplicationFolder = TaskMgrApplication.getApplicationFolder(path);
			request.setAttribute("taskApplicationFolder", taskApplicationFolder);
			if (top == null) {
				top = "taskmgr";
			}
		}

		// Wiki page admin enables the wiki section and exposes its application folder.
		if (AccessControl.hasGeneralPermissionIgnoringLicense(request, WikiPageType.CATEGORY_ADMIN.ADMIN, path)) {
			request.setAttribute("wikiAdminPermission", "true");
			// Wiki Application.
			FolderPath wikiApplicationFolder = WikiApplication.getApplicationFolder(path);
			request.setAttribute("wikiApplicationFolder", wikiApplicationFolder);
			if (top == null) {
				top = "wiki";
			}
		}

		// Always set, even for view-only users, because the first if/else has already assigned
		// top.
		request.setAttribute("firstLink", top);
	}
}
