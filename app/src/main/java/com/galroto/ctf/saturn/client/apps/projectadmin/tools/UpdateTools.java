/*
 * Saves a project's toolbar settings: which core tools and which linked applications are shown.
 * Permission is checked first, then core tool flags are written into the project's
 * "ProjectToolbar" preference, then linked application visibility is edited, and finally the
 * visible-buttons cache for the project and "UserDisplayPermissionCache" are cleared so the change
 * becomes visible. Any failure is reported as PermissionDenied or Error rather than thrown. Steps
 * are not rolled back, so a failure while editing linked applications leaves the core tool changes
 * saved.
 */
package com.galroto.ctf.saturn.client.apps.projectadmin.tools;

import com.galroto.ctf.access.service.AccessControlService;
import com.galroto.ctf.cache.service.CacheService;
import com.galroto.ctf.common.exceptions.InvalidUsernameException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.ObjectAlreadyExistsException;
import com.galroto.ctf.common.exceptions.VersionMismatchException;
import com.galroto.ctf.core.service.CoreService;
import com.galroto.ctf.linkedapplication.service.LinkedApplicationService;
import com.galroto.ctf.saturn.client.apps.common.Command;
import com.galroto.ctf.saturn.client.apps.common.Session;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.core.ProjectToolbarPreference;
import com.jalvinex.sf.server.services.field.FieldValueLengthException;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.FolderKey;
import com.jalvinex.sf.server.types.ProjectGroupType;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.ProjectType;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.Map;

import javax.enterprise.context.Dependent;
import javax.inject.Inject;

/**
 * @description Updates the core tools and linked applications in the project toolbar settings
 * for the specified project
 *
 */
@Dependent
public class UpdateTools implements Command<UpdateToolsRequest, UpdateToolsResponse> {
    
    @Inject
    private AccessControlService accessControlService;
    
    @Inject
    private CoreService coreService;
    
    @Inject
    private CacheService cacheService;
    
    @Inject
    private LinkedApplicationService linkedApplicationService;
   
    /**
     * Gets the class of the request data structure.
     *
     * @return the Class of the request.
     */
    @Override
    public Class<UpdateToolsRequest> getInputClass() {
        return UpdateToolsRequest.class;
    }

    @Override
    public UpdateToolsResponse execute(UserSessionKey sessionKey, UserDO currentUserData,
            UpdateToolsRequest input, Session session) {
        // A null user yields a null result rather than a response object.
        if (currentUserData == null) {
            return null;
        }
        UpdateToolsResponse response = new UpdateToolsResponse();
        try {
            ProjectPath projectPath = new ProjectPath(input.getProjectPath());
            // Throws instead of returning a flag, so a denied user reaches the catch before any
            // write.
            checkPermission(projectPath, sessionKey);
            updateCoreTools(projectPath, input.getCoreToolsMap(), sessionKey);
            updateLinkedApps(input.getLinkedAppsMap(), sessionKey);
            // The caches are flushed only after both updates, so rebuilt entries see the new
            // values.
            ProjectKey projectKey = coreService.getProjectKey(projectPath, new UserSessionKey[] { sessionKey });
            accessControlService.flushVisibleProjectButtonsCache(projectKey, new UserSessionKey[] { sessionKey });
            cacheService.clearCache("UserDisplayPermissionCache");
            response.setResponseType(UpdateToolsResponseType.Success);
        } catch(InvalidUsernameException | RBACPermissionDeniedException e) {
            response.setResponseType(UpdateToolsResponseType.PermissionDenied);
        } catch(Exception e) {
            response.setResponseType(UpdateToolsResponseType.Error);
        }
        return response;
    }

    /**
     * Updates the linked Apps
     * @param linkedAppMap
     * @param sessionKey
     */
    private void updateLinkedApps(Map<String, Boolean> linkedAppMap,
            UserSessionKey sessionKey) throws NoSuchObjectException, ObjectAlreadyExistsException, VersionMismatchException, 
            FieldValueLengthException {
        // The map goes to the service as given, key to visibility flag, in one call.
        linkedApplicationService.editLinkedApplicationVisibility(linkedAppMap,new UserSessionKey[] { sessionKey });
    }
    
    /**
     * Updates the core tools
     * @param projectPath
     * @param coreToolsMap
     * @param sessionKey
     * @throws InvalidUsernameException
     */
    private void updateCoreTools(ProjectPath projectPath, Map<String, Boolean> coreToolsMap,
            UserSessionKey sessionKey) throws InvalidUsernameException {
            // The toolbar preference is stored on the project's root folder.
            FolderKey projectRootFolderKey = coreService.getFolderKey(projectPath.getRootFolderPath(),
                    new UserSessionKey[] { sessionKey });
            // The cast expects the stored value to be a ProjectToolbarPreference; anything else
            // throws ClassCastException, reported as Error.
            ProjectToolbarPreference toolPref = (ProjectToolbarPreference) coreService.getPreferenceValue(
                    ProjectType.getType(), null, projectRootFolderKey,
                    "ProjectToolbar", new UserSessionKey[] { sessionKey });
            // Only keys in the map change; other tools keep their stored flags, and an empty map
            // writes the preference back unchanged.
            for(String key : coreToolsMap.keySet()) {
                toolPref.set(key, coreToolsMap.get(key));
            }
            coreService.setPreference(ProjectType.getType(), null, projectRootFolderKey,
                    "ProjectToolbar", toolPref,
                    new UserSessionKey[] { sessionKey });
    }
    
    /**
     * Checks whether user has permission to edit the toolbar settings for the selected project
     * @param projectPath
     * @param sessionKey
     * @throws RBACPermissionDeniedException
     * @throws InvalidUsernameException
     */
    private void checkPermission(ProjectPath projectPath, UserSessionKey sessionKey)
            throws RBACPermissionDeniedException, InvalidUsernameException {
        // Project group paths need the group ADMIN permission, and all other paths need
        // MANAGE_MEMBERSHIP.
        if(isProjectGroup(projectPath)) {
            accessControlService.checkGeneralPermission(projectPath, ProjectGroupType.CATEGORY_ADMIN.ADMIN,
                    new UserSessionKey[] { sessionKey });
        } else {
            accessControlService.checkGeneralPermission(projectPath, ProjectType.CATEGORY_ADMIN.MANAGE_MEMBERSHIP,
                    new UserSessionKey[] { sessionKey });
        }
    }

    /**
     * Checks whether the user is trying to update toolbar settings for projects under Project Groups
     * @param projectPath
     * @return isProjectGroup
     */
    private boolean isProjectGroup(ProjectPath projectPath) {
        boolean isProjectGroup=false;
        // A prefix test: true only when the path string starts at index 0 with the project groups
        // branch string; a null path gives false.
        if(null!=projectPath && projectPath.getProjectPathString().indexOf(ProjectPath.PROJECT_GROUPS_BRANCH.getProjectPathString())==0){
            isProjectGroup=true;
        }
        return isProjectGroup;
    }
}
