/*
 * Provides the permission checks, project lookups and user lookups that REST controllers build on,
 * all by calling the injected access-control, core, configuration and user services. Every call
 * wraps the caller's single session key into the one-element array those services take. The
 * general-permission overloads all end in one five-argument check, which picks either the
 * license-ignoring or the license-aware service call; the throwing variants turn a false result
 * into a permission-denied exception. A project identifier may be a path under the projects or
 * project-groups branch or a plain id, and both lookup methods branch on that prefix.
 */
package com.galroto.ctf.rest.foundation.controller;

import com.galroto.ctf.access.service.AccessControlService;
import com.galroto.ctf.base.SfApplicationException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.configuration.service.ConfigurationHelperBean;
import com.galroto.ctf.core.service.CoreService;
import com.galroto.ctf.rest.controller.AbstractController;
import com.galroto.ctf.user.service.UserService;
import com.jalvinex.sf.common.access.rbac.Operation;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.configuration.ConfigurationDO;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.DocumentFolderType;
import com.jalvinex.sf.server.types.ObjectKey;
import com.jalvinex.sf.server.types.Path;
import com.jalvinex.sf.server.types.PathHelper;
import com.jalvinex.sf.server.types.ProjectGroupType;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.ProjectType;
import com.jalvinex.sf.server.types.RoleType;
import com.jalvinex.sf.server.types.TrackerType;
import com.jalvinex.sf.server.types.UserKey;
import com.jalvinex.sf.server.types.UserSessionKey;

import javax.inject.Inject;

public class FoundationController extends AbstractController {

    /**
     * hasGlobalPermission matches permission strings against this key and PERM_GLOBAL_EDIT with
     * equals, so any other string yields false.
     */
    private static final String PERM_GLOBAL_VIEW = "globalView";

    /**
     * User must be a superuser to have a global edit permission
     */
    private static final String PERM_GLOBAL_EDIT = "globalEdit";
    
    /**
     * The container injects these services; they are protected so subclasses can call them
     * directly as well as through the helpers below.
     */
    @Inject
    protected CoreService coreService;
    
    @Inject
    protected ConfigurationHelperBean configurationHelperBean;
    
    @Inject
    protected AccessControlService accessControlService;
    
    @Inject
    protected UserService userService;

    /**
     * Uses the root project path, so the operation is checked site-wide rather than within one
     * project; denial is thrown, not returned.
     */
    protected void checkGeneralPermission(String username, Operation op,
            UserSessionKey sessionKey) throws SfApplicationException{
        checkGeneralPermission(username, ProjectPath.ROOT_PROJECT_PATH, op,
                sessionKey);
    }
    
    /**
     * Same root-path check, but the caller chooses whether license validity is taken into account.
     */
    protected void checkGeneralPermission(String username,
            Operation op, UserSessionKey sessionKey,
            boolean ignoreLicense) throws SfApplicationException{
        checkGeneralPermission(username, ProjectPath.ROOT_PROJECT_PATH, op, sessionKey, ignoreLicense);
    }
    
    /**
     * Project-scoped form that always respects the license, passing false for ignoreLicense.
     */
    protected void checkGeneralPermission(String username, ProjectPath prjPath, Operation op,
            UserSessionKey sessionKey) throws SfApplicationException{
        checkGeneralPermission(username, prjPath, op, sessionKey, false);
    }
    
    /**
     * All throwing general checks end here; a false answer becomes an
     * RBACPermissionDeniedException carrying the operation.
     */
    protected void checkGeneralPermission(String username, ProjectPath prjPath, Operation op,
            UserSessionKey sessionKey, boolean ignoreLicense) throws SfApplicationException{
        boolean hasPermission = hasGeneralPermission(username, prjPath, op,
                sessionKey, ignoreLicense);
        
            if (!hasPermission) {
                throw new RBACPermissionDeniedException(op);
            }
        
    }
    
    /**
     * Non-throwing root-path variant for callers that branch on the answer instead of failing the
     * request.
     */
    protected boolean hasGeneralPermission(String username, Operation op,
            UserSessionKey sessionKey, boolean ignoreLicense) throws SfApplicationException {
        
        return  hasGeneralPermission(username, ProjectPath.ROOT_PROJECT_PATH, op, sessionKey, ignoreLicense);
    }
    
    /**
     * The license-ignoring service call takes no username, so with ignoreLicense true the decision
     * rests on the path, the operation and the session key only.
     */
    protected boolean hasGeneralPermission(String username, ProjectPath prjPath, Operation op,
            UserSessionKey sessionKey, boolean ignoreLicense) throws SfApplicationException {
        
        boolean hasPermission = false;
        if(ignoreLicense) {
            hasPermission = accessControlService.hasGeneralPermissionIgnoringLicense(prjPath, op,
                    new UserSessionKey[] { sessionKey });
        } else {
            hasPermission = accessControlService.hasGeneralPermission(username, prjPath, op,
                    new UserSessionKey[] { sessionKey });
        }
        return hasPermission;
    }
    
    /**
     * Derives the project from the object's own path, so callers need only pass the object path.
     */
    protected void checkPermission(String username, Operation op,
            Path objectPath, UserSessionKey sessionKey) throws SfApplicationException{
        
        ProjectPath prjPath = PathHelper.getProjectPath(objectPath);
        checkPermission(username, prjPath, op, objectPath, sessionKey);
        
    }
    
    /**
     * The access-control service signals denial itself, so this method returns nothing.
     */
    protected void checkPermission(String username, ProjectPath prjPath , Operation op,
            Path objectPath, UserSessionKey sessionKey) throws SfApplicationException{
        
        accessControlService.checkPermission(username, prjPath, op, objectPath,
                new UserSessionKey[] { sessionKey });
        
    }
    
    /**
     * Same as the path-based check, but identifies the object by key instead of by path.
     */
    protected void checkPermission(String username, ProjectPath prjPath, Operation op,
			ObjectKey objectKey, UserSessionKey sessionKey) throws SfApplicationException {
    	accessControlService.checkPermission(username, prjPath, op, objectKey,
				new UserSessionKey[] { sessionKey });
	}
    
    protected boolean hasGlobalViewPermission(UserDO userDO, UserSessionKey sessionKey){
        return hasGlobalPermission(userDO, PERM_GLOBAL_VIEW, sessionKey);
    }
    
    protected boolean hasGlobalEditPermission(UserDO userDO, UserSessionKey sessionKey){
        return hasGlobalPermission(userDO, PERM_GLOBAL_EDIT, sessionKey);
    }
    
    /**
     * Global view needs only superuser status, while global edit also needs a valid license, which
     * is checked first. For example, a superuser on a server with an invalid license gets true for
     * view and false for edit. Any other permission string gets false.
     */
    protected boolean hasGlobalPermission(UserDO userDO, String permissionType, UserSessionKey sessionKey){
        if(PERM_GLOBAL_VIEW.equals(permissionType)){
            return userDO.getIsSuperUser();
        }else if(PERM_GLOBAL_EDIT.equals(permissionType)){
            if (!accessControlService.isLicenseValid(new UserSessionKey[] { sessionKey })) {
                return false;
            }
            return userDO.getIsSuperUser();
        }
        return false;
    }
    
    
    /**
     * 
     * @param userName
     * @param projectPath
     * @param sessionKey
     * @return true if the user is a general admin of a project.
     * @throws SfApplicationException
     */
    protected boolean hasGeneralAdminPermission(String userName,
            ProjectPath projectPath, UserSessionKey sessionKey)
            throws SfApplicationException {
        // True if the user holds any one of five operations in the project: project, tracker or
        // document-folder admin, or removing or adding role users. Every check ignores the
        // license, and the chain stops at the first true.
        return hasGeneralPermission(userName, projectPath,
                ProjectType.CATEGORY_ADMIN.ADMIN, sessionKey, true)
                || hasGeneralPermission(userName, projectPath,
                        TrackerType.CATEGORY_ADMIN.ADMIN, sessionKey, true)
                || hasGeneralPermission(userName, projectPath,
                        DocumentFolderType.CATEGORY_ADMIN.ADMIN, sessionKey,
                        true)
                || hasGeneralPermission(userName, projectPath,
                        RoleType.CATEGORY_EDIT.REMOVE_USER, sessionKey, true)
                || hasGeneralPermission(userName, projectPath,
                        RoleType.CATEGORY_EDIT.ADD_USER, sessionKey, true);
    }
    
    
    /**
     * Gets the path of project
     * @param projectIdStr Project Path or project id string
     * @param sessionKey {@link UserSessionKey}
     * @return project path of a project.
     * @throws NoSuchObjectException
     */
    protected ProjectPath getProjectPath(String projectIdStr, UserSessionKey sessionKey) throws NoSuchObjectException {
        // Strings that start with the projects or project-groups branch prefix are resolved as
        // paths; any other string is looked up as an object id.
        ObjectKey objKey = null;
        if( projectIdStr.startsWith(ProjectPath.PROJECTS_BRANCH.getPathString()) || projectIdStr.startsWith(ProjectPath.PROJECT_GROUPS_BRANCH.getPathString())){
            ProjectPath tmpPath = new ProjectPath(projectIdStr);
            objKey = coreService.getObjectKey(tmpPath, new UserSessionKey[] { sessionKey });
        }else{
            objKey = coreService.getObjectKey(projectIdStr, new UserSessionKey[] { sessionKey });
        }
       
        // Rejects keys that resolve to anything but a project or a project group and reports the
        // caller's original string, so the cast below only receives project paths.
        if (!objKey.getObjectType().equals(ProjectType.getType()) 
                && !objKey.getObjectType().equals(ProjectGroupType.getType())) {
            throw new NoSuchObjectException(projectIdStr);
        }
        return (ProjectPath)coreService.getObjectPath(objKey, new UserSessionKey[] { sessionKey });
    }
    
    /**
     * Gets the reference project key based on the project id
     * 
     * @param projectIdStr
     * @return Project key identified by the given projectIdStr.
     * @throws NoSuchObjectException
     */
    protected ProjectKey getProjectKey(String projectIdStr, UserSessionKey sessionKey) throws NoSuchObjectException {
        ProjectKey key = null;
        // A path-form identifier goes through getProjectPath, which also confirms the object is a
        // project or group, before the core service turns the path into a key.
        if( projectIdStr.startsWith(ProjectPath.PROJECTS_BRANCH.getPathString())  || projectIdStr.startsWith(ProjectPath.PROJECT_GROUPS_BRANCH.getPathString())){
            ProjectPath path = getProjectPath(projectIdStr, sessionKey);
            key = coreService.getProjectKey(path, new UserSessionKey[] { sessionKey });
        } else {
            // A plain id is wrapped as-is, without checking that such a project exists.
            key = new ProjectKey(projectIdStr);
        }
        return key;
    }
    
    /**
     * Does the server DB allow case-insensitive username lookup?
     */
    protected boolean allowCaseInsensitiveLogin(UserSessionKey sessionKey) {
    	// If the config record is missing, assume false
        ConfigurationDO config = configurationHelperBean.getConfiguration();
        // The session key is not used here; a missing configuration record counts as false.
        return (config != null) && config.getAllowCaseInsensitiveLogin();
    }
    
    /**
     * Returns the raw {@link UserDO} instance identified by the specified user name,
     * taking into consideration the current case insensitivity flag value configured
     * on the server.
     * @param username the username of the user
     * @return the {@link UserDO} instance
     */
    protected UserDO getUserDataByUsername(String username, UserSessionKey sessionKey) throws SfApplicationException {
        // Reads the server's case-insensitivity flag on every call, so a configuration change
        // takes effect on the next lookup.
        return getUserDataByUsername(username,
                allowCaseInsensitiveLogin(sessionKey), sessionKey);
    }
    
    protected UserDO getUserById(String userid, UserSessionKey sessionKey)
            throws NoSuchObjectException {
        // The id string is wrapped into a key without validation; an unknown id surfaces as the
        // NoSuchObjectException the service declares.
        UserKey userKey = new UserKey(userid);
        return userService.getUserData(userKey,
                new UserSessionKey[] { sessionKey });
    }
    
    protected UserDO getUserDataByUsername(String username, boolean ignoreCase, UserSessionKey sessionKey)
            throws SfApplicationException {
        // Case-insensitive lookups use the four-flag service overload with the first flag true;
        // exact lookups use the three-flag overload with the first flag false.
        return ignoreCase ? userService.getUserData(username, true, false, false, 
                new UserSessionKey[] { sessionKey }) :
                    userService.getUserData(username, false, false, new UserSessionKey[] { sessionKey });
    }
}
