/*
 * Static helpers that answer permission questions for the current web request by delegating to the
 * access control service, and the core service where a path must be resolved. Each call first
 * takes the user session key from the request's HTTP session and passes it to the service as a
 * one-element array. Project scope comes either from the request (through RequestUtil), from a
 * given path or key, or from the root project path for site-wide checks. The check methods turn a
 * negative answer into an RBACPermissionDeniedException, while the has methods return a boolean.
 * The populate methods collect boolean results into one map stored as a request attribute, so that
 * later code handling the same request can read them.
 */
package com.jalvinex.sf.client.common.access;

import com.galroto.ctf.access.service.AccessControlService;
import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.common.exceptions.InvalidUsernameException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.core.service.CoreService;
import com.jalvinex.sf.client.util.SessionManager;
import com.jalvinex.sf.common.access.rbac.Operation;
import com.jalvinex.sf.common.util.RequestUtil;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.core.InvalidPathException;
import com.jalvinex.sf.server.services.core.ProjectToolbarPreference;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.FolderType;
import com.jalvinex.sf.server.types.ItemPath;
import com.jalvinex.sf.server.types.ItemType;
import com.jalvinex.sf.server.types.ObjectKey;
import com.jalvinex.sf.server.types.Path;
import com.jalvinex.sf.server.types.PathHelper;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.ProjectType;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

public class AccessControl {

    /**
     * Request attribute name under which every populate method stores the shared map from
     * permission keys to Boolean values.
     */
    public static final String PERMISSON_MAP = "perm";

    public static final String PERM_GLOBAL_VIEW = "globalView";

    public static final String PERM_GLOBAL_EDIT = "globalEdit";

    public static void checkPermission(HttpServletRequest request, String username, ProjectPath projectPath, Operation operation, ObjectKey objectKey)
            throws RBACPermissionDeniedException {
        UserSessionKey userSessionKey = SessionManager.getUserSessionKey(request.getSession());
        try {
            getAccessControlService().checkPermission(username, projectPath, operation, objectKey, new UserSessionKey[] { userSessionKey });
        } catch (InvalidUsernameException e) {
            // Since this method does not declare SfSystemException, it must be unchecked, so an
            // unknown username reaches callers as an unchecked failure rather than as a permission
            // denial.
            throw new SfSystemException(e);
        }
    }
    
    public static void checkPermission(HttpServletRequest request, ProjectPath projectPath, Operation operation, ObjectKey objectKey)
            throws RBACPermissionDeniedException {
        UserSessionKey userSessionKey = SessionManager.getUserSessionKey(request.getSession());
        getAccessControlService().checkPermission(projectPath, operation, objectKey, new UserSessionKey[] { userSessionKey });
    }

    public static void checkPermission(HttpServletRequest request, Operation operation, ObjectKey objectKey)
            throws RBACPermissionDeniedException, NoSuchObjectException {
        UserSessionKey userSessionKey = SessionManager.getUserSessionKey(request.getSession());
        // Unlike the other checkPermission overloads, the project scope is not supplied here; it
        // is derived from the object's path, and a key the core service cannot resolve propagates
        // as NoSuchObjectException.
        Path objectPath = getCoreService().getObjectPath(objectKey, new UserSessionKey[] { userSessionKey });
        ProjectPath projectPath = PathHelper.getProjectPath(objectPath);
        getAccessControlService().checkPermission(projectPath, operation, objectKey, new UserSessionKey[] { userSessionKey });
    }

    public static void checkPermission(HttpServletRequest request, Operation operation, Path objectPath)
            throws RBACPermissionDeniedException {
        UserSessionKey userSessionKey = SessionManager.getUserSessionKey(request.getSession());
        ProjectPath projectPath = PathHelper.getProjectPath(objectPath);
        getAccessControlService().checkPermission(projectPath, operation, objectPath, new UserSessionKey[] { userSessionKey });
    }

    public static void checkPermission(HttpServletRequest request, Operation operation) throws RBACPermissionDeniedException {
        Path path;
        // The operation's object type decides which request path is read, so an item operation is
        // checked against the item path even when the request also carries folder and project
        // paths.
        if (operation.getObjectType() instanceof ItemType) {
            path = RequestUtil.getItemPath(request);
        } else if (operation.getObjectType() instanceof FolderType) {
            path = RequestUtil.getFolderPath(request);
        } else if (operation.getObjectType() instanceof ProjectType) {
            path = RequestUtil.getProjectPath(request);
        } else {
            // Any object type other than item, folder or project is treated as a system error and
            // not as a denial.
            throw new SfSystemException("Unknown type in operation: " + operation.getObjectType());
        }

        if (path == null) {
            // The exception is built with a null path because no usable path was found, and it
            // leaves before any service call.
            throw new InvalidPathException(path);
        } else {
            checkPermission(request, operation, path);
        }
    }

    public static void checkGeneralPermission(HttpServletRequest request, Operation operation) throws RBACPermissionDeniedException {
        if (!hasGeneralPermission(request, operation)) {
            throw new RBACPermissionDeniedException();
        }
    }

    public static void checkSiteWideGeneralPermission(HttpServletRequest request, Operation operation) throws RBACPermissionDeniedException {
        if (!hasSiteWideGeneralPermission(request, operation)) {
            throw new RBACPermissionDeniedException();
        }
    }

    /**
     * The project scope always comes from the request, whatever project the object key belongs to;
     * a request without a project path raises InvalidPathException instead of returning false.
     */
    public static boolean hasPermission(HttpServletRequest request, Operation operation, ObjectKey objectKey) {
        UserSessionKey userSessionKey = SessionManager.getUserSessionKey(request.getSession());
        ProjectPath projectPath = RequestUtil.getProjectPath(request);
        if (projectPath == null) {
            throw new InvalidPathException(projectPath);
        } else {
            return getAccessControlService().hasPermission(projectPath, operation, objectKey, new UserSessionKey[] { userSessionKey });
        }
    }
    
    public static boolean hasPermission(HttpServletRequest request, Operation operation, Path objectPath) {
        UserSessionKey userSessionKey = SessionManager.getUserSessionKey(request.getSession());
        ProjectPath projectPath = RequestUtil.getProjectPath(request);
        if (projectPath == null) {
            throw new InvalidPathException(projectPath);
        } else {
            return getAccessControlService().hasPermission(projectPath, operation, objectPath, new UserSessionKey[] { userSessionKey });
        }
    }
    
    public static boolean hasFolderPermission(HttpServletRequest request, Operation operation, FolderPath folderPath) {
    	UserSessionKey userSessionKey = SessionManager.getUserSessionKey(request.getSession());
    	// Here the project scope comes from the folder path itself and not from the request, so
    	// folderPath must not be null.
    	return getAccessControlService().hasPermission(folderPath.getProjectPath(), operation, folderPath, new UserSessionKey[] { userSessionKey });
    }

    /**
     * Uses the most specific path the request carries, preferring item over folder over project;
     * for example, a request with folder and project paths but no item path is checked against the
     * folder path.
     */
    public static boolean hasPermission(HttpServletRequest request, Operation operation) {
        ItemPath itemPath = RequestUtil.getItemPath(request);
        FolderPath folderPath = RequestUtil.getFolderPath(request);
        ProjectPath projectPath = RequestUtil.getProjectPath(request);
        
        Path path = null;
        if (itemPath != null) {
            path = itemPath;
        } else if (folderPath != null) {
            path = folderPath;
        } else if (projectPath != null) {
            path = projectPath;
        } else {
            throw new InvalidPathException(path);
        }
        
        // Because path is declared as Path, this resolves to the Path overload even when a
        // ProjectPath was chosen, so the request must still supply a project path there or
        // InvalidPathException is thrown.
        return hasPermission(request, operation, path);
    }

    public static boolean hasPermission(HttpServletRequest request, Operation operation, ProjectPath projectPath) {
        if (projectPath == null) {
            throw new InvalidPathException(projectPath);
        } else {
            UserSessionKey userSessionKey = SessionManager.getUserSessionKey(request.getSession());
            // The project path is passed both as the scope and as the object being checked.
            return getAccessControlService().hasPermission(projectPath, operation, projectPath, new UserSessionKey[] { userSessionKey });
        }
    }

    public static boolean hasGeneralPermission(HttpServletRequest request, Operation operation) {
        UserSessionKey userSessionKey = SessionManager.getUserSessionKey(request.getSession());
        ProjectPath projectPath = RequestUtil.getProjectPath(request);
        if (projectPath == null) {
            throw new InvalidPathException(projectPath);
        } else {
            // Checks the operation across the request's project rather than on one object; a
            // missing project path raises InvalidPathException and does not return false.
            return getAccessControlService().hasGeneralPermission(projectPath, operation, new UserSessionKey[] { userSessionKey });
        }
    }

    public static boolean hasSiteWideGeneralPermission(HttpServletRequest request, Operation operation) {
        UserSessionKey userSessionKey = SessionManager.getUserSessionKey(request.getSession());
        return hasSiteWideGeneralPermission(userSessionKey, operation);
    }

    /**
     * Checks a general permission on the root project path.
     */
    public static boolean hasSiteWideGeneralPermission(UserSessionKey userSessionKey, Operation operation) {
        // The root project path stands for the whole site, so this needs no request and works with
        // any session key the caller holds.
        return getAccessControlService().hasGeneralPermission(ProjectPath.ROOT_PROJECT_PATH, operation, new UserSessionKey[] { userSessionKey });
    }

    public static boolean hasGeneralPermissionIgnoringLicense(HttpServletRequest request, Operation operation, ProjectPath projectPath) {
        UserSessionKey userSessionKey = SessionManager.getUserSessionKey(request.getSession());
        // Same as a general permission check on the given project, but through the service method
        // that ignores licensing; the project path is taken as given and is not checked for null
        // here.
        return getAccessControlService().hasGeneralPermissionIgnoringLicense(projectPath, operation, new UserSessionKey[] { userSessionKey });
    }

    public static boolean hasSiteWideGeneralPermissionIgnoringLicense(HttpServletRequest request, Operation operation) {
        UserSessionKey userSessionKey = SessionManager.getUserSessionKey(request.getSession());
        return getAccessControlService().hasGeneralPermissionIgnoringLicense(ProjectPath.ROOT_PROJECT_PATH, operation, new UserSessionKey[] { userSessionKey });
    }

    public static boolean hasGeneralPermission(HttpServletRequest request, Operation operation, FolderPath folder) {
        UserSessionKey userSessionKey = SessionManager.getUserSessionKey(request.getSession());
        ProjectPath projectPath = RequestUtil.getProjectPath(request);
        if (projectPath == null) {
            throw new InvalidPathException(projectPath);
        } else {
            // The project scope comes from the request, with the folder as the extra argument to
            // the service.
            return getAccessControlService().hasGeneralPermission(projectPath, operation, folder, new UserSessionKey[] { userSessionKey });
        }
    }
    
    public static void checkViewPermission(HttpServletRequest request, ObjectKey targetKey, boolean checkLicenseType)
        throws NoSuchObjectException, RBACPermissionDeniedException {
        UserSessionKey userSessionKey = SessionManager.getUserSessionKey(request.getSession());
        String username = SessionManager.getUserName(request);
        boolean viewOK;
        try {
            // The service receives both the username from the session and the session key, plus
            // the flag that says whether the license type counts.
            viewOK = getAccessControlService().hasViewPermission(username, targetKey, checkLicenseType, new UserSessionKey[] { userSessionKey });
        } catch (InvalidUsernameException e) {
            // An unknown username is treated as no view permission, so the caller sees the same
            // RBACPermissionDeniedException as for a real denial.
            viewOK = false;
        }
        if (!viewOK) {
            throw new RBACPermissionDeniedException();
        }
    }
    
    public static boolean hasPermission(HttpServletRequest request, Operation operation, Path objectPath, boolean checkLicenseType) {
        UserSessionKey userSessionKey = SessionManager.getUserSessionKey(request.getSession());
        ProjectPath projectPath = RequestUtil.getProjectPath(request);
        if (projectPath == null) {
        	throw new InvalidPathException(projectPath);
        } else {
        	// Like the Path overload of hasPermission above, but passes on whether the license
        	// type should count in the decision.
        	return getAccessControlService().hasPermission(projectPath, operation, objectPath, checkLicenseType, new UserSessionKey[] { userSessionKey });
        }
    }

    public static void checkViewPermission(HttpServletRequest request, ObjectKey targetKey)
            throws NoSuchObjectException, RBACPermissionDeniedException {
        // The plain view check never asks for the license type to be taken into account.
        checkViewPermission(request, targetKey, false);
    }

    public static void populatePermissionMapGeneral(HttpServletRequest request, Operation operation) {
        Map permissionMap = (Map) request.getAttribute(PERMISSON_MAP);
        // The first populate call for a request creates the map; later calls reuse it, so entries
        // from different operations build up in one map.
        if (permissionMap == null) {
            permissionMap = new HashMap();
        }
        // The key joins type string, category name and operation name with dots; for example, type
        // "A", category "B" and name "c" give "A.B.c". Calling again with the same operation
        // replaces the earlier value.
        String permissionString = operation.getObjectType().getTypeString() + "." + operation.getCategoryName() + "." + operation.getName();

        Boolean permission = Boolean.FALSE;
        // hasGeneralPermission throws when the request has no project path, so in that case
        // nothing is added to the map.
        if (hasGeneralPermission(request, operation)) {
            permission = Boolean.TRUE;
        }
        // The key is always stored, with FALSE for a denial, so a page can tell a denied
        // permission from one that was never checked.
        permissionMap.put(permissionString, permission);

        // Add the map back to the request scope
        request.setAttribute(PERMISSON_MAP, permissionMap);
    }

    /**
     * Populate map with whether the current user has the operation's
     * permission in the site-wide cluster.
     * 
     * @param request
     * @param operation
     */
    public static void populatePermissionMapWithSiteWideCluster(HttpServletRequest request, Operation operation) {
        Map permissionMap = (Map) request.getAttribute(PERMISSON_MAP);
        if (permissionMap == null) {
            permissionMap = new HashMap();
        }
        String permissionString = operation.getObjectType().getTypeString() + "." + operation.getCategoryName() + "." + operation.getName();

        Boolean permission = Boolean.FALSE;

        UserSessionKey userSessionKey = SessionManager.getUserSessionKey(request.getSession());
        String username = SessionManager.getUserName(request);
        try {
            // The question goes to the service by username as well as by session key, so an
            // unknown user is handled in the catch below.
            if (getAccessControlService().hasPermissionInSiteWideCluster(username, operation, new UserSessionKey[] { userSessionKey })) {
                permission = Boolean.TRUE;
            }
        } catch (InvalidUsernameException e) {
            // Treated as no permission
        }
        // Stores FALSE when the service denies the permission or the username is invalid.
        permissionMap.put(permissionString, permission);
        // Add the map back to the request scope
        request.setAttribute(PERMISSON_MAP, permissionMap);
    }

    public static void populateSiteWidePermissionMapGeneral(HttpServletRequest request, Operation operation) {
        Map permissionMap = (Map) request.getAttribute(PERMISSON_MAP);
        if (permissionMap == null) {
            permissionMap = new HashMap();
        }
        String permissionString = operation.getObjectType().getTypeString() + "." + operation.getCategoryName() + "." + operation.getName();

        Boolean permission = Boolean.FALSE;
        // Checked against the root project path, so this works even when the request has no
        // project path.
        if (hasSiteWideGeneralPermission(request, operation)) {
            permission = Boolean.TRUE;
        }
        permissionMap.put(permissionString, permission);

        // Add the map back to the request scope
        request.setAttribute(PERMISSON_MAP, permissionMap);
    }

    public static void populateSiteWidePermissionMapGeneralIgnoringLicense(HttpServletRequest request, Operation operation) {
        Map permissionMap = (Map) request.getAttribute(PERMISSON_MAP);
        if (permissionMap == null) {
            permissionMap = new HashMap();
        }
        String permissionString = operation.getObjectType().getTypeString() + "." + operation.getCategoryName() + "." + operation.getName();

        Boolean permission = Boolean.FALSE;
        // Uses the license-ignoring site-wide check, so the stored value can be TRUE where the
        // licensed site-wide check would give FALSE.
        if (hasSiteWideGeneralPermissionIgnoringLicense(request, operation)) {
            permission = Boolean.TRUE;
        }
        permissionMap.put(permissionString, permission);

        // Add the map back to the request scope
        request.setAttribute(PERMISSON_MAP, permissionMap);
    }

    public static Map getPermissionMapGeneral(HttpServletRequest request) {
        // Returns null if no populate method has run for this request yet, and otherwise the live
        // map, not a copy.
        return (Map) request.getAttribute(PERMISSON_MAP);
    }

    public static void populatePermissionMap(HttpServletRequest request, Operation operation) {
        Map permissionMap = (Map) request.getAttribute(PERMISSON_MAP);
        if (permissionMap == null) {
            permissionMap = new HashMap();
        }
        String permissionString = operation.getObjectType().getTypeString() + "." + operation.getCategoryName() + "." + operation.getName();

        Boolean permission = Boolean.FALSE;
        // The path used follows the item, folder, project order of hasPermission(request,
        // operation), and its InvalidPathException leaves the map unchanged.
        if (hasPermission(request, operation)) {
            permission = Boolean.TRUE;
        }
        permissionMap.put(permissionString, permission);

        // Add the map back to the request scope
        request.setAttribute(PERMISSON_MAP, permissionMap);
    }

    /**
     * Populate map with the monitoring permission, granted to any logged-in
     * user.
     * 
     * @param request
     */
    public static void populatePermissionMapMonitoring(HttpServletRequest request) {
        Map permissionMap = (Map) request.getAttribute(PERMISSON_MAP);
        if (permissionMap == null) {
            permissionMap = new HashMap();
        }
        // This entry has a fixed key and does not follow the dotted type.category.name format used
        // by the other populate methods.
        String permissionString = "Monitoring";

        // Derive permissions
        Boolean permission = Boolean.FALSE;
        // Being logged in is enough; no operation or access control service call is involved.
        if (SessionManager.isLoggedIn(request.getSession())) {
            permission = Boolean.TRUE;
        }

        // Add to the map
        permissionMap.put(permissionString, permission);

        // Add the map back to the request scope
        request.setAttribute(PERMISSON_MAP, permissionMap);
    }
    
    /**
     * Returns current state of the license.
     */
    public static boolean isLicenseValid(UserSessionKey userSessionKey) {
    	// Only the session key is needed, so this can be called without a request.
    	return getAccessControlService().isLicenseValid(new UserSessionKey[] { userSessionKey });
    }

    public static Set<String> getVisibleButtonTypeSet(UserSessionKey userSessionKey, ProjectPath projectPath,
            ProjectToolbarPreference toolPref) {
        // The project path is first turned into a project key through the core service; a failure
        // there is not caught by the handler below.
        ProjectKey projectKey = getCoreService().getProjectKey(projectPath, new UserSessionKey[] { userSessionKey });
        try {
            // Only NoSuchObjectException from the button set lookup is caught, and it gives an
            // empty but modifiable set instead of an error.
            return getAccessControlService().getVisibleProjectButtonSet(projectKey, toolPref, new UserSessionKey[] { userSessionKey });
        } catch (NoSuchObjectException e) {
            // return an empty set
            return new HashSet<String>();
        }
    }

    private static CoreService getCoreService() {
        // Each call fetches the service from ServiceUtil again, so this class keeps no state of
        // its own between calls.
        return ServiceUtil.getCoreService();
    }

    private static AccessControlService getAccessControlService() {
        return ServiceUtil.getAccessControlService();
    }
}
