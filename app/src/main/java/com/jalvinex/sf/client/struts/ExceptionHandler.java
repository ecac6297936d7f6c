package com.jalvinex.sf.client.struts;

import com.galroto.ctf.access.service.AccessControlService;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.PermissionDeniedException;
import com.galroto.ctf.common.exceptions.VersionMismatchException;
import com.jalvinex.sf.client.common.access.AccessControl;
import com.jalvinex.sf.client.util.InvalidUrlException;
import com.jalvinex.sf.client.util.SessionManager;
import com.jalvinex.sf.common.events.AbortEventException;
import com.jalvinex.sf.common.util.PluggablePrefixUtil;
import com.jalvinex.sf.common.util.RequestUtil;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.CannotEditProjectAccessException;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.access.rbac.RoleNotFoundException;
import com.jalvinex.sf.server.services.core.InvalidPathException;
import com.jalvinex.sf.server.types.DocManApplication;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.ItemPath;
import com.jalvinex.sf.server.types.ObjectKey;
import com.jalvinex.sf.server.types.Path;
import com.jalvinex.sf.server.types.ProjectGroupType;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.ProjectType;
import com.jalvinex.sf.server.types.UserSessionKey;
import com.jalvinex.sf.server.types.WikiApplication;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionForward;

/**
 * Exception Handler...
 *
 */
public class ExceptionHandler {

    /**
     * Maps an exact exception class to the JSP to forward to; filled once in the constructor and
     * only read afterwards.
     */
    private Map mExceptionMap = new HashMap();
    /**
     * Created eagerly so the map is ready before the first static lookup.
     */
    private static final ExceptionHandler smInstance = new ExceptionHandler();

    public static final String JSP_404 = "/common/jsp/errors/404.jsp";
    public static final String JSP_PERMISSION_DENIED = "/common/jsp/errors/permission_denied.jsp";

    /**
     * Creates the exception handler and set up the entry in the hash map that does the matching between
     * Exception and jsp to dispatch to.
     */
    private ExceptionHandler() {

        // set up the jsps to dispatch to on the basis of Exception class
        mExceptionMap.put(RBACPermissionDeniedException.class, JSP_PERMISSION_DENIED);
        mExceptionMap.put(InvalidUrlException.class, JSP_404);
        mExceptionMap.put(InvalidPathException.class, JSP_404);
        mExceptionMap.put(NoSuchObjectException.class, JSP_404);
        mExceptionMap.put(RoleNotFoundException.class, JSP_404);
        mExceptionMap.put(VersionMismatchException.class, "/common/jsp/errors/VersionMismatchException.jsp");
        mExceptionMap.put(AbortEventException.class, "/common/jsp/errors/abort_event.jsp");
        mExceptionMap.put(CannotEditProjectAccessException.class, JSP_404);
    }

    /**
     * Returns the appropriate error forward for the specified exception.
     *
     * @param exceptionClass Class of the exception
     * @param request        Request object
     * @return An ActionForward to error page
     */
    public static ActionForward getExceptionForward(final Class exceptionClass,
                                                    final HttpServletRequest request) {
        // Computed first because both the button bar flag and the RBAC masking below depend on it;
        // it never throws and reports false on any failure.
        boolean hasViewPermission = hasViewPermission(request);
        if (!hasViewPermission) {
            // so that the button bar will be omitted
            request.setAttribute("omitProjectButtonBar", Boolean.TRUE);
        }

        // Put the integrated application prefixes, separated by "|", into the request
        final ArrayList<String> prefixes = PluggablePrefixUtil.getInstance().getPluggableComponentPrefixes();
        // Joins the prefixes with "|": ["a", "b"] gives "a|b", and an empty list gives an empty
        // attribute.
        final StringBuffer prefixBuffer = new StringBuffer();
        Iterator<String> prefixIter = prefixes.iterator();
        while (prefixIter.hasNext()) {
            final String pref = prefixIter.next();
            prefixBuffer.append(pref);
            prefixBuffer.append("|");
        }

        String prefixIA = prefixBuffer.toString();
        if (prefixIA.length() > 0) {
            // Drops the trailing separator left by the loop.
            prefixIA = prefixIA.substring(0, prefixIA.length() - 1);
        }
        request.setAttribute("integratedAppPrefixes", prefixIA);

        // MUST handle this before the generic mapping to the permission denied page
        if ((exceptionClass.equals(RBACPermissionDeniedException.class)) &&
                SessionManager.isLoggedIn(request.getSession())) {
            // if user has no view permission on this object then do not show the error
            if (!hasViewPermission) {
                // the user should not see the error, just page not found
                return new ActionForward("error", JSP_404, false, true);
            }
        }

        // Anonymous users get the permission page here rather than the 404 the map would give.
        if (exceptionClass.equals(InvalidPathException.class) &&
                !SessionManager.isLoggedIn(request.getSession())) {
            return new ActionForward("error", JSP_PERMISSION_DENIED, false, true);
        }

        // Same rule for missing objects: the permission page for anonymous users, a 404 through
        // the map otherwise.
        if (exceptionClass.equals(NoSuchObjectException.class) &&
                !SessionManager.isLoggedIn(request.getSession())) {
            return new ActionForward("error", JSP_PERMISSION_DENIED, false, true);
        }

        if (exceptionClass.equals(CannotEditProjectAccessException.class) &&
                !SessionManager.isLoggedIn(request.getSession())) {
            return new ActionForward("error", JSP_404, false, true);
        }

        // Logged-in users see a 404; PermissionDeniedException has no map entry, so for anonymous
        // users this method returns null.
        if ((exceptionClass.equals(PermissionDeniedException.class)) &&
                SessionManager.isLoggedIn(request.getSession())) {
            // if logged in we don't want to show them permission denied message
            // so instead of telling them they don't have permission to view the
            // object, we'll just say that it can't be found.
            return new ActionForward("error", JSP_404, false, true);
        }


        // Exact class match only; subclasses of mapped exceptions find no entry. A logged-in RBAC
        // denial with view permission reaches here and gets the permission page.
        String forwardString = (String) smInstance.mExceptionMap.get(exceptionClass);
        if (forwardString != null) {
            return new ActionForward("error", forwardString, false, true);
        }

        // Null means no error page is known; callers must handle it.
        return null;
    }

    /**
     * Checks if the current login user has the VIEW permission on the resource on which exception was thrown.
     *
     * @param request Request object
     * @return true if has view permisson <code>boolean</code>
     */
    private static boolean hasViewPermission(final HttpServletRequest request) {
        // Any exception, including one from the permission service, yields false.
        try {
            final UserSessionKey sessionKey = SessionManager.getUserSessionKey(request);
            final ProjectPath projectPath = RequestUtil.getProjectPath(request);
            boolean hasViewPermission = false;
            // Without a project path the request is site level and view is granted.
            if (projectPath != null) {

                final Path requestPath = RequestUtil.getRequestPath(request);
                final FolderPath documentRootFolderPath = new FolderPath(DocManApplication.getApplicationFolder(projectPath),
                        "root");
                final FolderPath projectRootFolderPath = new FolderPath(projectPath, ".");
                final ItemPath wikiHomePagePath = new ItemPath(WikiApplication.getApplicationFolder(projectPath), "HomePage");
                boolean isWikiHomePage = wikiHomePagePath.equals(requestPath);
                // Project-level pages, meaning folders directly under the project root, the
                // document root folder "root", or the wiki "HomePage", need the project VIEW
                // permission.
                if (requestPath instanceof FolderPath &&
                        (((FolderPath) requestPath).getParentFolderPath().equals(projectRootFolderPath) ||
                                ((FolderPath) requestPath).equals(documentRootFolderPath)) || isWikiHomePage) {
                    // check whether the user has the project view permission
                    if (getAccessControlService().hasPermission(SessionManager.getUserName(request), projectPath, ProjectType.CATEGORY_VIEW.VIEW, projectPath, new UserSessionKey[]{sessionKey})) {
                        hasViewPermission = true;
                    }
                } else if (RequestUtil.isProjectGroup(request)) {
                    // Project group pages use the group's general VIEW permission.
                    hasViewPermission = AccessControl.hasGeneralPermission(request,
                            ProjectGroupType.CATEGORY_VIEW.VIEW);
                } else {
                    // Other pages need "view.view" on the requested object; no object key leaves
                    // the result false.
                    final ObjectKey objectKey = RequestUtil.getRequestObjectKey(request);
                    if (objectKey != null) {
                        // users has the object view permission
                        if (getAccessControlService().hasPermission(SessionManager.getUserName(request), projectPath,
                                objectKey.getObjectType().findOperationByName("view.view"), objectKey,
                                new UserSessionKey[]{sessionKey})) {
                            hasViewPermission = true;
                        }
                    }
                }
            } else {
                // User has permission on site
                hasViewPermission = true;
            }

            return hasViewPermission;
        } catch (Exception e) {
            // on any failure, treat the user as having no view permission
        }
        return false;
    }

    private static AccessControlService getAccessControlService() {
        return ServiceUtil.getAccessControlService();
    }


}
