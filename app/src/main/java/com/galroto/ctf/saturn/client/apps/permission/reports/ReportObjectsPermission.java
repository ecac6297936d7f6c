/*
 * Decides whether the current user may work with report objects in a project. A null user or an
 * expired license gives false before any project lookup. Otherwise the project's toolbar
 * preference is loaded and turned into the set of visible button types. Every requested operation
 * must then pass the general permission check. If the operation's application maps to a toolbar
 * button, that button must also be visible.
 */
package com.galroto.ctf.saturn.client.apps.permission.reports;

import com.galroto.ctf.access.service.AccessControlService;
import com.galroto.ctf.core.service.CoreService;
import com.galroto.ctf.saturn.client.apps.permission.DisplayComponent;
import com.jalvinex.sf.client.common.access.AccessControl;
import com.jalvinex.sf.common.access.rbac.Operation;
import com.jalvinex.sf.server.services.core.ProjectToolbarPreference;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.DiscussionApplication;
import com.jalvinex.sf.server.types.DocManApplication;
import com.jalvinex.sf.server.types.FolderKey;
import com.jalvinex.sf.server.types.FrsApplication;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.ProjectType;
import com.jalvinex.sf.server.types.ScmApplication;
import com.jalvinex.sf.server.types.TaskMgrApplication;
import com.jalvinex.sf.server.types.TrackerApplication;
import com.jalvinex.sf.server.types.UserSessionKey;
import com.jalvinex.sf.server.types.WikiApplication;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.enterprise.context.Dependent;
import javax.inject.Inject;

@Dependent
public class ReportObjectsPermission implements DisplayComponent<Boolean, ReportObjectsPermissionRequest> {
	
	/**
	 * Maps an application name to the button type that AccessControl.getVisibleButtonTypeSet
	 * reports. Operations of an application not in this map skip the visibility test and need only
	 * the general permission.
	 */
	private static final Map<String, String> APP_TOOL_BAR_MAP = new HashMap<String, String>();
	@Inject
    AccessControlService accessControlService;
	@Inject
    CoreService coreService;

	/**
     * For all the supported applications and their respective toolbar name. Current implementation
     * is hardcoded.
     */
    static {
    	APP_TOOL_BAR_MAP.put(TrackerApplication.getName(), "trackers");
    	APP_TOOL_BAR_MAP.put(DocManApplication.getName(), "documents");
    	APP_TOOL_BAR_MAP.put(TaskMgrApplication.getName(), "tasks");
    	APP_TOOL_BAR_MAP.put(ScmApplication.getName(), "SCM");
    	APP_TOOL_BAR_MAP.put(DiscussionApplication.getName(), "discussions");
    	APP_TOOL_BAR_MAP.put(FrsApplication.getName(), "FRS");
    	APP_TOOL_BAR_MAP.put(WikiApplication.getName(), "wiki");
    }
	
	@Override
	public Class<ReportObjectsPermissionRequest> getInputType() {
		return ReportObjectsPermissionRequest.class;
	}

	@Override
	public Boolean get(UserSessionKey sessionKey, UserDO currentUser,
			ReportObjectsPermissionRequest reportObjectsPermissionRequest) {
		// Both refusals come before any service lookup, so an anonymous user or an expired license
		// never reaches project data.
		if (currentUser == null) {
			return false;
		}
		
		if (accessControlService.hasLicenseExpired(sessionKey)) {
		    return false;
		}
		
		ProjectPath projectPath = ProjectPath.fromMercury(reportObjectsPermissionRequest.getProjectPath());
		// The toolbar preference below is read against the project's root folder, so its key is
		// resolved first.
		FolderKey projectRootFolderKey = coreService.getFolderKey(projectPath.getRootFolderPath(), sessionKey);
		ProjectToolbarPreference toolPref = null;
        // Any exception from the lookup, or a null result, leaves toolPref null, and the default
        // preference below is used instead of failing the check.
        try {
            toolPref = (ProjectToolbarPreference)coreService.getPreferenceValue(ProjectType.getType(), null, projectRootFolderKey, "ProjectToolbar", sessionKey);
        }
        catch (Exception e) {
        	//do nothing for exception.
        }
        if (toolPref == null) {
            toolPref = new ProjectToolbarPreference();
        }
        Set<String> visibleButtonTypeList = AccessControl.getVisibleButtonTypeSet(sessionKey, projectPath, toolPref);
        
        // Starts true, so an empty permission set grants access. The loop sets it false at the
        // first failing operation and stops there.
        boolean hasPermission = true;
		for (Operation operation : reportObjectsPermissionRequest.getPermissions()) {
			// For example, a tracker operation in a project whose toolbar hides "trackers" fails
			// here even if hasGeneralPermission would pass. Because of short-circuiting,
			// hasGeneralPermission is then not called. An operation with a null object type or an
			// unmapped application is judged by hasGeneralPermission alone.
			if ((operation.getObjectType() != null && 
					APP_TOOL_BAR_MAP.containsKey(operation.getObjectType().getApplicationName()) && 
					!visibleButtonTypeList.contains(APP_TOOL_BAR_MAP.get(operation.getObjectType().getApplicationName()))) 
					|| !accessControlService.hasGeneralPermission(projectPath, operation, sessionKey)) {
				hasPermission = false;
				break;
			}
		}
		return hasPermission;
	}

}
