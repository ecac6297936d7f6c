package com.jalvinex.sf.client.struts;

import com.galroto.ctf.access.service.AccessControlService;
import com.galroto.ctf.applicationregistry.service.ApplicationRegistryService;
import com.galroto.ctf.auditing.service.AuditingService;
import com.galroto.ctf.auth.util.CookieUtil;
import com.galroto.ctf.authentication.service.AuthenticationService;
import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.base.profiler.PageRecord;
import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.common.exceptions.InvalidUsernameException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.server.access.ReadWriteStatus;
import com.galroto.ctf.common.server.types.LicenseType;
import com.galroto.ctf.core.service.CoreService;
import com.galroto.ctf.security.servlet.filter.XSSRequestUtil;
import com.galroto.ctf.user.service.UserService;
import com.jalvinex.sf.client.apps.page.DeletePageComponentAction;
import com.jalvinex.sf.client.common.ExtendedCollectionUtils;
import com.jalvinex.sf.client.common.MenuBarData;
import com.jalvinex.sf.client.common.ReservedParams;
import com.jalvinex.sf.client.common.RowStyle;
import com.jalvinex.sf.client.common.access.AccessControl;
import com.jalvinex.sf.client.util.CacheGroup;
import com.jalvinex.sf.client.util.CacheManager;
import com.jalvinex.sf.client.util.InvalidUrlException;
import com.jalvinex.sf.client.util.ItemHistoryManager;
import com.jalvinex.sf.client.util.SessionManager;
import com.jalvinex.sf.client.util.SessionMessages;
import com.jalvinex.sf.client.util.SmartReturnManager;
import com.jalvinex.sf.client.util.UiUtil;
import com.jalvinex.sf.common.AuthCookie;
import com.jalvinex.sf.common.access.rbac.Operation;
import com.jalvinex.sf.common.configuration.SfConfiguration;
import com.jalvinex.sf.common.events.AbortEventException;
import com.jalvinex.sf.common.util.HtmlSanitizer;
import com.jalvinex.sf.common.util.MessageUtil;
import com.jalvinex.sf.common.util.RequestUtil;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.authentication.InvalidSessionKeyException;
import com.jalvinex.sf.server.services.authentication.InvalidUserSessionException;
import com.jalvinex.sf.server.services.configuration.ConfigurationDO;
import com.jalvinex.sf.server.services.core.ItemDO;
import com.jalvinex.sf.server.services.core.ProjectDO;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.FolderKey;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.FolderType;
import com.jalvinex.sf.server.types.IntegratedAppObjectKey;
import com.jalvinex.sf.server.types.ItemKey;
import com.jalvinex.sf.server.types.ItemPath;
import com.jalvinex.sf.server.types.ObjectKey;
import com.jalvinex.sf.server.types.ObjectType;
import com.jalvinex.sf.server.types.Path;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.ProjectType;
import com.jalvinex.sf.server.types.ReportType;
import com.jalvinex.sf.server.types.RoleType;
import com.jalvinex.sf.server.types.UserKey;
import com.jalvinex.sf.server.types.UserSessionKey;
import com.jalvinex.sf.server.types.VersionedObject;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.tiles.actions.TilesAction;

public abstract class AbstractAction extends TilesAction implements ReservedParams {

    public static final String HELP_TOPIC_ID = "helpTopicId";
    private static final String PROJECT_DATA = "projectData";
    public static final String USERNAME_PARAM = "username";

    public static final String SMART_RETURN_PARAM_NAME = "smartReturnMap";
    public static final String LASTEST_SMART_RETURN_PARAM_NAME = "latestSmartReturnKey";
    public static final String TRACK_HISTORY_PARAM_NAME = "historyTrack";
    public static final String TRACK_EDIT_HISTORY_PARAM_NAME = "editHistoryTrack";
    public static final String ACTION_PAGE_TITLE = "pageTitle";
    public static final String CURRENT_ITEM_GUID = "currentItemGuid";
    public static final String TRACK_HISTORY_REMOVED_KEYS = "deletedKey";

    // Initialize Logger
    private static final Logger smLogger = Logger.getLogger(AbstractAction.class);

    // cache of application name to root folder name
    private static Map smApplicationRootFolderMap = new HashMap();

    private ReadWriteStatus mReadWriteStatus;

    // guid of the nobody user, cached to avoid repeated service calls
    private static String smNobodyUserId;

    public static final String DISCUSSION_PRIVATE = "private";
    public static final String DISCUSSION_PUBLIC = "public";
    protected static final String DOCUMENTS_LIST_PATH = "/ctf/documents/list/";

    /**
     * This method takes a reference to a request object and retrieves the
     * SmartReturnMap from the session
     * @param request
     */
    protected Map getSmartReturnMapFromSession(HttpServletRequest request) {
        // A map created here is stored on the session, so later requests in the same session share
        // it. ConcurrentHashMap rejects null keys and values.
        HttpSession httpSession = SessionManager.getSession(request);
        Map smartReturnMap = (Map) httpSession.getAttribute(SMART_RETURN_PARAM_NAME);
        // if no smart return mapping is found in the session create one
        if (smartReturnMap == null) {
            // use a concurrent map so that multiple threads don't gum up the
            // Session and keep hanging/becoming unresponsive
            smartReturnMap = new ConcurrentHashMap();
            httpSession.setAttribute(SMART_RETURN_PARAM_NAME, smartReturnMap);
        }
        return smartReturnMap;
    }

    /**
     * This method takes a reference to a request object and retrieves the
     * LatestSmartReturnKey from the session
     * @param request
     */
    protected String getLatestSmartReturnFromSession(HttpServletRequest request) {
        HttpSession httpSession = SessionManager.getSession(request);
        return (String) httpSession.getAttribute(LASTEST_SMART_RETURN_PARAM_NAME);
    }

    /**
     * This method takes a reference to a request and sets the
     * LatestSmartReturnKey
     * @param request
     */
    protected void setLatestSmartReturnFromSession(HttpServletRequest request, String fromUrlKey) {
        HttpSession httpSession = SessionManager.getSession(request);
        httpSession.setAttribute(LASTEST_SMART_RETURN_PARAM_NAME, fromUrlKey);
    }

    /**
     * This method takes a reference to a request object and retrieves the post
     * and get parameters from the request object and stores them in a map.
     * @param request
     * @return
     */
    protected Map getParameterMapFromRequest(HttpServletRequest request) {
        Map result = new HashMap();
        if (request.getParameterMap() != null) {
            result = new HashMap(request.getParameterMap());
        }
        return result;
    }

    /**
     * The key is the current time in milliseconds. Two entries made in the same millisecond get
     * the same key, and the later put replaces the earlier one.
     */
    private String fromUrlKey() {
        return Long.toString(Calendar.getInstance().getTime().getTime());
    }

    /**
     * This method sets a mapping parameter in at a Java Action level that
     * allow a subclass to decide if the history track and smart return
     * parameters should be stored in the session for that action and specific
     * request.
     * 
     * @return
     */
    protected boolean isHistoryEnabledAction() {
        return false;
    }

    /**
     * Return true to enable the XSS Request Checking
     * @return
     */
    protected boolean isXSSCheckEnabled() {
        return false;
    }

    /**
     * This method sets a mapping parameter in at a Java Action level that
     * controls whether new entry for an action has to be generated
     * 
     * @return
     */
    protected boolean generateNewSmartReturnKey() {
        return true;
    }

    /**
     * This method sets a mapping parameter in at a Java Action level that
     * allow a subclass to decide if the history track and smart return
     * parameters should be stored in the session for that action and specific
     * request.
     * 
     * @return
     */
    protected boolean isTrackableAction() {
        return false;
    }

    /**
     * This method sets a mapping parameter in at a Java Action level that
     * says to track the folder or project key instead of the item key.
     * 
     * By default the item key is used.
     */
    protected boolean ignoreItemPathForTrackAction() {
        return false;
    }

    /**
     * Entry point for every request; it is final so subclasses put their work in protectedExecute
     * and keep this order. The order matters: clear the thread's transaction key, check XSS, bind
     * the request to SfActionServlet (every helper below reads it from there), set the context,
     * check access, prepare messages, set read/write status, check XSRF, run the subclass, then
     * track history. Moving a step earlier than the thread-local binding makes the helpers it
     * calls see no request or the previous one.
     */
    public final ActionForward execute(ActionMapping actionMapping, ActionForm actionForm, HttpServletRequest request, HttpServletResponse response)
            throws Exception {


        // Clear any SessionTransactionKeys that are still in ThreadLocal
        getAuthenticationService().clearTransactionKey();

        // This runs outside the try, so a rejected request gets a bare 404 forward. No page record
        // is started for it, no event message is added and no history is tracked.
        if (!checkXSS(request, response)) {
            response.setStatus(HttpServletResponse.SC_NOT_FOUND);
            return new ActionForward("404");
        }

        // Get config settings
        ConfigurationDO sfConfig = SfConfiguration.getConfiguration();

        PageRecord pageRecord = PageRecord.getPageRecord();
        if (pageRecord != null) {
            pageRecord.startPageProcessing();
        }

        ActionForward forward = null;

        try {

            // Checking the Request parameter for invalid URL's.
            String reqparam = request.getParameter("returnToUrl");
            // Each of these three redirect-target parameters is rejected when it carries a CR or
            // LF. checkHttpSplit returns false for an absent parameter, so requests without them
            // pass.
            if (checkHttpSplit(reqparam)) {
                throw new InvalidUrlException(reqparam);
            }

            reqparam = request.getParameter("_submitterURL");
            if (checkHttpSplit(reqparam)) {
                throw new InvalidUrlException(reqparam);
            }

            reqparam = request.getParameter("monitorReturnTo");
            if (checkHttpSplit(reqparam)) {
                throw new InvalidUrlException(reqparam);
            }

            // Add request to thread local so we don't have to pass it
            // every time
            SfActionServlet.setRequest(request);

            // Set user in header unless configured not to
            if (!sfConfig.getSuppressCtfUserNameHeader()) {
                // getUserName reads the request through SfActionServlet.getRequest(), so it
                // depends on the setRequest call just above.
                response.setHeader("CtfUserName", getUserName());
            }

            // Touch the open session
            SessionManager.touchOpenSession(request);

            // Set request context from the action mapping
            setContext(actionMapping);

            // Verify user has access rights to this mapping/request object
            verifyAccess(actionMapping);

            // Prepare session messages (takes messages stored in request and
            // saves in in session for later display)
            SessionMessages.prepareMessages(request);

            // Store session timeout messages as a map in scope
            storeSessionTimeoutMessages(request);

            // See if maximum content length exceeded
            if (RequestProcessor.isFileMaxSizeExceeded(request)) {
                SessionMessages.addSessionMessage(request, "common", "error.max_file_size");
            }

            // This runs after verifyAccess, so a request that is denied access never creates a
            // smart-return entry.
            enableSmartReturnHistory(request);

            // always set this attribute which indicating that we need to display
            // the warning of some kind.
            request.setAttribute("displayWarning", Boolean.TRUE);
            UserSessionKey sessionKey = SessionManager.getUserSessionKey(request);
            // The status is stored on the instance before protectedExecute runs, so subclasses can
            // read it through getReadWriteStatus and isReadOnlyStatus. Both calls return null or a
            // stale value if used before this point.
            mReadWriteStatus = getAccessControlService().getReadWriteStatus(new UserSessionKey[] { sessionKey });
            request.setAttribute("isReadOnly", isReadOnlyStatus(sessionKey));

            // Set Url Base
            RequestUtil.setUrlBase(request, null);

            //Verify the _xsrftoken cookie value matches the _xsrftoken form field value for protected urls
            if (isSubmitted() && isXsrfProtected() && !hasValidXsrfToken(request)) {
                // Only POST requests marked as submitted are checked, and a subclass can opt out
                // through isXsrfProtected. forward is still null on this return, so the finally
                // block adds the event message to the request.
                smLogger.error("Forbidden URL >> " + request.getRequestURI());
                response.setStatus(HttpServletResponse.SC_FORBIDDEN);
                return findForward(actionMapping, "403");
            }

            // Determine and set the project group under which the
            // selected project falls.
            RequestUtil.setMyProjectGroupByParam(request, "from");

            // Execute internal logic
            forward = protectedExecute(actionMapping, actionForm, request, response);
            // trackAction runs only when protectedExecute returns normally, so any exception skips
            // history tracking. It reads request attributes the subclass may set, such as
            // pageTitle, auditObject and deletedKey, so it has to run after the subclass.
            trackAction(request);
            return forward;

        } catch (InvalidUserSessionException e) {
            // Do not log exception

            // Invalidate session to force user to re-login
            request.getSession().invalidate();

            // Redirect browser to current page so that redirect will display
            // login page
            return findURL(RequestUtil.getReturnUrl(request));
        } catch (IOException e) {
            // Check for ClientAbortException using string comparison.
            String className = e.getClass().getName();
            // ClientAbortException is matched by class-name suffix, so no servlet-container class
            // needs to be imported. Returning null tells Struts the response is already handled,
            // and nothing is rethrown.
            if (className != null && className.endsWith("ClientAbortException")) {
                smLogger.info("Client aborted connection");
                return null;
            }
            // Convert exception to runtime exception.
            throw new SfSystemException(e);
        } catch (AbortEventException e) {
            // just display input page with error and details
            String errorMessage = UiUtil.getErrorStringFromEventException(e);
            SessionMessages.addSessionMessage(request, "common", "error.abort-event", errorMessage);

            smLogger.error("Handling event failure for PageId [" + PageRecord.getCurrentId() + "] Caught Exception: " + e.getClass().getName()
                    + ".  Requested Path: " + request.getRequestURI(), e);

            // Re-initialize input page
            if (request.getAttribute("formAction") == null) {
                // The input page may use formAction to post back. A value the subclass set before
                // the failure is kept.
                request.setAttribute("formAction", actionMapping.getPath());
            }
            return findInputForward(actionMapping);
        } catch (Exception e) {
            // Find a pretty forward
            forward = ExceptionHandler.getExceptionForward(e.getClass(), request);
            // ExceptionHandler maps the exception class to an error page. When it has no mapping,
            // the exception is rethrown to the servlet filter instead.
            if (forward != null) {
                if (forward.getPath().equals("/common/jsp/errors/404.jsp")) {
                    if (smLogger.isInfoEnabled()) {
                        smLogger.info("Handling 404 redirect for requested path: " + request.getRequestURI());
                    }
                    response.setStatus(HttpServletResponse.SC_NOT_FOUND);
                }
                if (smLogger.isDebugEnabled()) {
                    smLogger.debug("PageId[" + PageRecord.getCurrentId() + "] Handled Exception: " + e.getClass().getName() + ".  Requested Path: "
                            + request.getRequestURI());
                }
                return forward;
            } else {
                // Re-throw the exception so it reaches the Servlet Filter.
                if (smLogger.isDebugEnabled()) {
                    smLogger.debug("PageId[" + PageRecord.getCurrentId() + "] Caught Exception: " + e.getClass().getName() + ".  Requested Path: "
                            + request.getRequestURI(), e);
                }
                throw e;
            }
        } finally {

            // if forward is null or we have some other forward that is not a redirect
            // we go ahead and put the message in the session.
            if (forward == null || !forward.getRedirect()) {
                // A redirect already carries the session messages as URL parameters (see
                // addMessagesToMap), so event messages are stored only when the response is
                // rendered directly or there is no forward.
                SessionMessages.addEventMessage(request);
            }

        }
    }

    /**
     * GET requests are always checked. POST requests are checked only when a subclass enables
     * isXSSCheckEnabled, limited by getIncludedParams and getExcludedParams. Any other method
     * passes unchecked. A false result means XSSRequestUtil rejected the request.
     */
    private boolean checkXSS(HttpServletRequest request, HttpServletResponse response) throws IOException {
        if ("GET".equalsIgnoreCase(request.getMethod())) {
            if (!XSSRequestUtil.validateParams(request, response)) {
                return false;
            }
        }
        // XSS check for POST request enable it only for Actions that return previous inputs in the forwarded jsp page
        else if (isXSSCheckEnabled() && "POST".equalsIgnoreCase(request.getMethod())) {
            if (!XSSRequestUtil.validateParams(request, response, getIncludedParams(), getExcludedParams())) {
                return false;
            }

        }
        return true;
    }

    /**
     * Returns true when the value contains a carriage return or line feed. URL-encoding turns them
     * into %0D and %0A, and lowercasing makes a single match work; for example "a\r\nb" becomes
     * "a%0d%0ab". A null value returns false.
     */
    private boolean checkHttpSplit(String paramval) {
        String encodedRtnUrl = null;
        if (paramval != null) {

            try {
                encodedRtnUrl = URLEncoder.encode(paramval, "UTF-8").toLowerCase();
            } catch (Exception e) {
                // nothing to do; this will not throw exception
            }
            if ((encodedRtnUrl.contains("%0d") || encodedRtnUrl.contains("%0a"))) {
                return true;
            }
        }
        return false;
    }

    protected ReadWriteStatus getReadWriteStatus() {
        return mReadWriteStatus;
    }

    protected boolean isReadOnlyStatus(UserSessionKey sessionKey) {
        // Read-only when the system is ReadOnlyAny or ReadOnlySCM, or when the license for this
        // session has expired.
        return (getReadWriteStatus() == ReadWriteStatus.ReadOnlyAny || getReadWriteStatus() == ReadWriteStatus.ReadOnlySCM || getAccessControlService()
                .hasLicenseExpired(new UserSessionKey[] { sessionKey }));
    }

    private void setContext(ActionMapping actionMapping) {
        // The rowStyle attribute is set on every request handled through an SfActionMapping.
        if (actionMapping instanceof SfActionMapping) {
            SfActionServlet.getRequest().setAttribute("rowStyle", new RowStyle());
            SfActionMapping sfActionMapping = (SfActionMapping) actionMapping;
            String defaultFolder = sfActionMapping.getDefaultFolder();
            if (!StringUtil.isEmpty(defaultFolder)) {
                // If we have no folder path
                FolderPath folderPath = getFolderPath();
                // The mapping's default folder is used only when the URL names no folder but does
                // name a project. It is stored so later getFolderPath calls return it.
                if (folderPath == null) {
                    // Use the mapping's default folder within the project
                    ProjectPath projectPath = getProjectPath();
                    if (projectPath != null) {
                        folderPath = new FolderPath(projectPath, defaultFolder);
                        RequestProcessor.setFolderPath(SfActionServlet.getRequest(), folderPath);
                    }
                }
            }

            String helpTopicId = sfActionMapping.getHelpTopicId();
            if (helpTopicId != null) {
                SfActionServlet.getRequest().setAttribute(HELP_TOPIC_ID, helpTopicId);
            }
        }
    }

    /**
     * Returns help topic path and id. The path is obtains by making an instance of MenuBarData
     * @return
     */
    protected String getHelpTopicPathAndId() {
        HttpServletRequest request = SfActionServlet.getRequest();
        String helpTopicPath = new MenuBarData(request).getHelpTopicPath();
        String helpTopicId = (String) request.getAttribute(HELP_TOPIC_ID);
        // The result is "/" followed by the help topic path and the topic id set from the mapping
        // in setContext.
        return "/" + helpTopicPath + helpTopicId;
    }

    /**
     * Internal logic of the action class. Concrete action classes implement this
     * method to perform processing steps.
     * 
     * @param actionMapping struts action mapping object
     * @param actionForm struts action form
     * @param request servlet request
     * @param response servlet response
     */
    protected abstract ActionForward protectedExecute(ActionMapping actionMapping, ActionForm actionForm, HttpServletRequest request,
            HttpServletResponse response) throws Exception;

    /**
     * This method ensures that the user has access to the current action mapping
     * and the associated request parameters.
     * 
     * @param actionMapping struts action mapping object
     * @throws RBACPermissionDeniedException if the user does not permission
     */
    private void verifyAccess(ActionMapping actionMapping) throws RBACPermissionDeniedException {
        // Only SfActionMapping carries login, object-type and permission settings. For a plain
        // ActionMapping nothing is checked here.
        if (actionMapping instanceof SfActionMapping) {
            SfActionMapping sfActionMapping = (SfActionMapping) actionMapping;

            // Check if action requires a logged in user
            if (sfActionMapping.isRequiresLogin()) {
                if (!isLoggedIn()) {
                    throw new RBACPermissionDeniedException();
                }
            }

            // Check if the STRUTS annotation defines the reportType, and whether it
            // matches this action
            String objectTypeName = sfActionMapping.getObjectType();
            // Report actions return here, before both the object-type match and the permission
            // checks below.
            if (objectTypeName != null && objectTypeName.equals(ReportType.getType().getObjectTypeName())) {
                // permissions are not validated here for report actions
                return;

            }

            // Check if this action defines an object type and path that match
            // request
            boolean hasObjectId = !StringUtil.isEmpty(SfActionServlet.getRequest().getParameter("objid"));
            if (objectTypeName != null) {
                ObjectType objectType = getRequestedObjectType();
                // The mapping's object type must match the type in the request URL. A request with
                // no type in the URL passes only when it names an object by objid. A mismatch is
                // reported as an invalid URL rather than a permission denial.
                if ((objectType == null && !hasObjectId) || (objectType != null && !objectTypeName.equals(objectType.getObjectTypeName()))) {
                    String objectTypeString = "null";
                    if (objectType != null) {
                        objectTypeString = objectType.getObjectTypeName();
                    }

                    smLogger.error("object type mismatch.  Expected: " + objectTypeName + ", Actual: " + objectTypeString);
                    throw new InvalidUrlException(SfActionServlet.getRequest().getRequestURI());
                }
            }

            // Check permissions if they are defined for this action
            Iterator permissionNames = sfActionMapping.getPermissionNames();
            // The check runs only when the mapping lists at least one permission name. The
            // iterator is fetched again below, because this one has only been peeked.
            if (permissionNames.hasNext()) {
                String permissionObjectTypeName = sfActionMapping.getPermissionObjectType();

                HttpServletRequest request = SfActionServlet.getRequest();

                ObjectKey objectKey = null;
                // An objid that names no object is ignored here. The check then falls through to
                // the type-based branch below, as if no objid had been given.
                if (!StringUtil.isEmpty(request.getParameter("objid"))) {
                    try {
                        objectKey = getCoreService().getObjectKey(request.getParameter("objid"), new UserSessionKey[] { getSessionKey() });
                    } catch (NoSuchObjectException e) {
                        // do nothing
                    }
                }

                // With a resolved object, every listed permission is checked against that object's
                // own type. The type may differ from the mapping's, which is why the lookup is by
                // operation name.
                if (objectKey != null) {

                    ObjectType permissionObjectType = objectKey.getObjectType();
                    // need to use findOperationByName in case the operation name doesn't match the objectType specified here.
                    Iterator iterator = sfActionMapping.getPermissionNames();
                    while (iterator.hasNext()) {
                        String permissionName = (String) iterator.next();
                        Operation operation = permissionObjectType.findOperationByName(permissionName);
                        try {
                            // When the object cannot be resolved during the check, it is repeated
                            // without the key.
                            AccessControl.checkPermission(request, operation, objectKey);
                        } catch (NoSuchObjectException e) {
                            // fall back to a check without the object key
                            AccessControl.checkPermission(request, operation);
                        }
                    }
                } else {
                    // The type used for the check is chosen in this order: permissionObjectType
                    // from the mapping, then the mapping's objectType, then the type found in the
                    // request URL.
                    ObjectType permissionObjectType;
                    if (permissionObjectTypeName == null) {
                        if (objectTypeName == null) {
                            permissionObjectType = getRequestedObjectType();
                        } else {
                            permissionObjectType = ObjectType.findObjectType(objectTypeName);
                        }
                    } else {
                        permissionObjectType = ObjectType.findObjectType(permissionObjectTypeName);
                    }
                    // A URL that names no object gives no type to check the permission on.
                    if (permissionObjectType == null) {
                        throw new InvalidUrlException(request.getRequestURI());
                    }
                    checkPermission(request, sfActionMapping, permissionObjectType);

                }
            }
        }
    }

    /**
     * Message texts are built once and cached through CacheManager. Every request still copies
     * them into request attributes, because pages read them from request scope.
     */
    protected void storeSessionTimeoutMessages(HttpServletRequest request) {
        Map<String, String> sessionTimeoutMessages = (HashMap<String, String>) CacheManager.getObject(CacheGroup.SESSION_TIMEOUT_MESSAGES, request,
                "sessionTimeoutMessages");
        if (sessionTimeoutMessages == null) {
            sessionTimeoutMessages = new HashMap<String, String>();

            SessionManager.getUserSessionKey(request);
            ConfigurationDO sfConfig = SfConfiguration.getConfiguration();

            // Store messages as a map in scope
            sessionTimeoutMessages.put("autoCompleteAction", sfConfig.getUseBrowserCachePassword() ? "on" : "off");
            sessionTimeoutMessages.put("sessionTimeoutHeader", MessageUtil.renderString(request, "common", "session_timeout.header"));
            sessionTimeoutMessages.put("sessionTimeoutNote", MessageUtil.renderString(request, "common", "session_timeout.note"));
            sessionTimeoutMessages.put("sessionTimeoutUsername", MessageUtil.renderString(request, "sfmain", "sfmain.prompt.username"));
            sessionTimeoutMessages.put("sessionTimeoutPassword", MessageUtil.renderString(request, "sfmain", "sfmain.prompt.password"));
            sessionTimeoutMessages.put("sessionTimeoutLoginButton", MessageUtil.renderString(request, "sfmain", "sfmain.login"));
            sessionTimeoutMessages.put("sessionTimeoutLoginFail", MessageUtil.renderString(request, "common", "session_timeout.login_fail"));

            CacheManager.storeObject(CacheGroup.SESSION_TIMEOUT_MESSAGES, request, "sessionTimeoutMessages", sessionTimeoutMessages);
        }
        for (Map.Entry<String, String> entry : sessionTimeoutMessages.entrySet()) {
            request.setAttribute(entry.getKey(), entry.getValue());
        }
    }

    /**
     * Checks only the first permission name from the mapping, without an object key. Subclasses
     * can override this to change the type-based check.
     */
    protected void checkPermission(HttpServletRequest request, SfActionMapping sfActionMapping, ObjectType permissionObjectType)
            throws RBACPermissionDeniedException {
        Iterator iterator = sfActionMapping.getPermissionNames();
        if (iterator.hasNext()) {
            String permissionName = (String) iterator.next();
            Operation operation = permissionObjectType.findOperationByName(permissionName);

            AccessControl.checkPermission(request, operation);
        }
    }

    protected ObjectType getRequestedObjectType() {
        return RequestUtil.getRequestedObjectType(SfActionServlet.getRequest());
    }

    protected ProjectPath getProjectPath() {
        return RequestUtil.getProjectPath(SfActionServlet.getRequest());
    }

    protected ProjectKey getProjectKey() {
        return RequestUtil.getProjectKey(SfActionServlet.getRequest());
    }

    protected FolderPath getFolderPath() {
        return RequestUtil.getFolderPath(SfActionServlet.getRequest());
    }

    protected FolderKey getFolderKey() {
        return RequestUtil.getFolderKey(SfActionServlet.getRequest());
    }

    /**
     * Returns the document root folder key of the given project.
     * @throws NoSuchObjectException
     */
    protected FolderKey getDocumentRootFolderKey(String projectPath) throws NoSuchObjectException {
        return ServiceUtil.getDocumentService().getDocumentFolderKey(projectPath, "docman.root",
                new UserSessionKey[] { getSessionKey() });
    }

    protected void setFolderPath(FolderPath folderPath) {
        RequestProcessor.setFolderPath(SfActionServlet.getRequest(), folderPath);
    }

    protected ItemPath getItemPath() {
        return RequestUtil.getItemPath(SfActionServlet.getRequest());
    }

    /**
     * Returns an ItemKey object for the Item Path.
     * 
     * @return ItemKey
     */
    protected ItemKey getItemKey() {
        return RequestUtil.getItemKey(SfActionServlet.getRequest());
    }

    public Path getPath() {
        return RequestUtil.getRequestPath(SfActionServlet.getRequest());
    }

    /**
     * Method to get the ObjectKey from the request. May be a folder key or an
     * item key depending on if path contains "item"
     * 
     * @return ObjectKey
     */
    protected ObjectKey getObjectKey() {
        return RequestUtil.getRequestObjectKey(SfActionServlet.getRequest());
    }

    protected String getItemData() {
        return RequestUtil.getItemData(SfActionServlet.getRequest());
    }

    protected static String[] getGlobalContext() {
        return (String[]) SfActionServlet.getRequest().getAttribute("urlComponents");
    }

    /**
     * Returns true if the page has been posted back since the last visit
     * 
     * @return true if form has been submitted since last visit
     */
    protected boolean isSubmitted() {
        HttpServletRequest request = SfActionServlet.getRequest();
        // Both a POST request and the submitted marker set by RequestProcessor are needed.
        return ("POST".equalsIgnoreCase(request.getMethod())) && RequestProcessor.isSubmitted(request);
    }

    public String getSubmittedValue() {
        return RequestUtil.getSubmittedValue(SfActionServlet.getRequest());
    }

    /**
     * Clears the submitted marker of the current request
     */
    protected void clearSubmitted() {
        RequestProcessor.clearSubmitted(SfActionServlet.getRequest());
    }

    public static UserSessionKey getSessionKey() {
        return SessionManager.getUserSessionKey(SfActionServlet.getRequest().getSession());
    }

    protected String getUserName() {
        return SessionManager.getUserName(SfActionServlet.getRequest());
    }

    public static UserDO getUserData() {
        return SessionManager.getUserData(SfActionServlet.getRequest());
    }

    protected String getNobodyUserId() {
        // The id is cached in a static field shared by all requests. The first caller's session is
        // used to look it up.
        if (smNobodyUserId == null) {
            UserSessionKey sessionKey = getSessionKey();
            UserDO nobody = getUserService().getNobodyUserData(new UserSessionKey[] { sessionKey });
            smNobodyUserId = nobody.key().getGuid();
            return smNobodyUserId;
        } else {
            return smNobodyUserId;
        }
    }

    public static boolean isLoggedIn() {

        return SessionManager.isLoggedIn(SfActionServlet.getRequest().getSession(false));
    }

    public static boolean isSuperUser() {
        return isLoggedIn() && SessionManager.getUserData(SfActionServlet.getRequest()).getIsSuperUser();
    }

    public static String getViewedUsername(HttpServletRequest request) {
        // if we are on a userView page we have the username in the global context path
        final String[] urlComponents = getGlobalContext();
        // The first URL component takes priority. After that comes the username parameter, then
        // the username request attribute.
        if (urlComponents != null && urlComponents.length > 0 && !StringUtil.isEmpty(urlComponents[0])) {
            return urlComponents[0];
        }

        if (request.getParameter(USERNAME_PARAM) != null) {
            return request.getParameter(USERNAME_PARAM);
        } else if (request.getAttribute(USERNAME_PARAM) != null) {
            return (String) request.getAttribute(USERNAME_PARAM);
        }
        return null;
    }

    public static UserKey getViewedUserKey(HttpServletRequest request) {
        if (request.getParameter("objid") != null) {
            return new UserKey(request.getParameter("objid"));
        }
        return null;
    }

    protected boolean isHostedMode() {
        return (Boolean) SfActionServlet.getRequest().getAttribute("isHostedMode");
    }

    protected ConfigurationDO sfConfig() {
        return (ConfigurationDO) SfActionServlet.getRequest().getAttribute("sf_config");
    }

    protected void requireUserLoggedIn() throws RBACPermissionDeniedException {
        if (!isLoggedIn()) {
            throw new RBACPermissionDeniedException();
        }
    }

    protected boolean isRequireAssociationOnDocumentCreate() {
        HttpServletRequest request = SfActionServlet.getRequest();
        Boolean b = (Boolean) request.getAttribute("isRequireAssociationOnDocumentCreate");
        // A missing attribute counts as false.
        return b != null && b.booleanValue();
    }

    protected boolean isTopButtons() {
        HttpServletRequest request = SfActionServlet.getRequest();
        Boolean b = (Boolean) request.getAttribute("isTopButtons");
        return b != null && b.booleanValue();
    }

    protected boolean isDisableDocumentStatusButton() {
        HttpServletRequest request = SfActionServlet.getRequest();
        Boolean b = (Boolean) request.getAttribute("isDisableDocumentStatusButton");
        return b != null && b.booleanValue();
    }

    protected boolean isDisableDocumentReview() {
        Boolean b = (Boolean) SfActionServlet.getRequest().getAttribute("isDisableDocumentReview");
        return b != null && b.booleanValue();
    }

    protected void requireGlobalEditPerm() throws RBACPermissionDeniedException {
        if (!hasGlobalEditPermission()) {
            throw new RBACPermissionDeniedException();
        }
    }

    protected void requireGlobalEditPermExceptExpired() throws RBACPermissionDeniedException {
        // When the license is invalid, view permission is enough. Otherwise edit permission is
        // required.
        if (!getAccessControlService().isLicenseValid(new UserSessionKey[] { getSessionKey() })) {
            requireGlobalViewPerm();
        } else {
            requireGlobalEditPerm();
        }
    }

    protected void requireProjectAdminViewPermission(ProjectPath projectPath) throws RBACPermissionDeniedException {
        if (!AccessControl.hasGeneralPermissionIgnoringLicense(SfActionServlet.getRequest(), ProjectType.CATEGORY_ADMIN.ADMIN, projectPath)) {
            throw new RBACPermissionDeniedException();
        }
    }

    protected void requireProjectAdminEditPermission(ProjectPath projectPath) throws RBACPermissionDeniedException {

        if (!AccessControl.hasPermission(SfActionServlet.getRequest(), ProjectType.CATEGORY_ADMIN.ADMIN, projectPath)) {
            throw new RBACPermissionDeniedException();
        }
    }

    protected void requireGlobalViewPerm() throws RBACPermissionDeniedException {
        if (!hasGlobalViewPermission()) {
            throw new RBACPermissionDeniedException();
        }
    }

    /**
     * Non-redirect forwards are returned unchanged, so their messages stay in the request. For a
     * redirect, the first match in this order is appended to the path: wiki folder with objid,
     * item path, project group, folder, project, then the URL components joined with "/".
     */
    private ActionForward findForwardWithContext(ActionForward original, Map parameters) {
        // If original forward is a redirect
        if (original.getRedirect()) {
            // Get path
            HttpServletRequest request = SfActionServlet.getRequest();
            String pathExtension = null;

            // If objid request and path information includes the wiki folder
            if (!StringUtil.isEmpty(SfActionServlet.getRequest().getParameter("objid")) && getFolderPath() != null
                    && "wiki".equals(getFolderPath().getFolderPathString())) {
                pathExtension = getFolderPath().toStringFolderPath() + "/?" + "objid" + "=" + SfActionServlet.getRequest().getParameter("objid");
            }
            // If item path information
            else if ((getItemPath() != null) && !(this instanceof DeletePageComponentAction)) {
                pathExtension = getItemPath().toStringItemPath();
                if (getItemData() != null) {
                    pathExtension = pathExtension + "/" + getItemData();
                }
            } else if (RequestUtil.isProjectGroup(request) && RequestUtil.isMyProjectGroup(request)) {
                pathExtension = getProjectPath().toString() + request.getAttribute("myProjectGroup");
            }
            // Else if path information includes folder
            else if (getFolderPath() != null) {
                pathExtension = getFolderPath().toStringFolderPath();
            }
            // Else if path information includes project
            else if (getProjectPath() != null) {
                pathExtension = getProjectPath().toStringProjectPath();
            } else {
                // last resort use the global context
                String[] components = getGlobalContext();
                if (components != null && components.length > 0) {
                    StringBuffer buf = new StringBuffer();
                    buf.append(components[0]);
                    // Components are joined with "/"; for example ["alice", "profile"] gives
                    // "alice/profile".
                    for (int i = 1; i < components.length; ++i) {
                        buf.append("/");
                        buf.append(components[i]);
                    }
                    pathExtension = buf.toString();
                }
            }

            // Add path information (if any) to original path
            String path;
            if (pathExtension == null) {
                path = original.getPath();
            } else {
                path = original.getPath() + "/" + pathExtension;
            }

            // Add session messages to parameters and convert parameter map to
            // path
            parameters = SessionMessages.addMessagesToMap(SfActionServlet.getRequest(), parameters);
            path = addParametersToPath(path, parameters);
            // A new forward is built because the path changes. The name and context-relative flag
            // are copied, and the redirect flag stays true.
            return new ActionForward(original.getName(), path, true, original.getContextRelative());
        } else {
            return original;
        }
    }

    protected ActionForward findForwardWithoutContext(ActionForward original, Map parameters) {
        // If original forward is a redirect
        if (original.getRedirect()) {
            // Get path
            String path = original.getPath();
            // Add session messages to parameters and convert parameter map to
            // path
            parameters = SessionMessages.addMessagesToMap(SfActionServlet.getRequest(), parameters);
            path = addParametersToPath(path, parameters);
            return new ActionForward(original.getName(), path, true, original.getContextRelative());
        } else {
            return original;
        }
    }

    protected ActionForward findInputForward(ActionMapping actionMapping, Map parameters) {
        ActionForward original = actionMapping.getInputForward();
        return findForwardWithContext(original, parameters);
    }

    protected ActionForward findInputForward(ActionMapping actionMapping) {
        return findInputForward(actionMapping, null);
    }

    protected ActionForward findForward(ActionMapping actionMapping, String forward, Map parameters) {
        ActionForward original = actionMapping.findForward(forward);

        if (original == null) {
            throw new SfSystemException("Cannot find struts forward '" + forward + "'");
        }

        return findForwardWithContext(original, parameters);
    }

    protected ActionForward findForward(ActionMapping actionMapping, String forward) {
        return findForward(actionMapping, forward, (Map) null);
    }

    protected ActionForward findForward(ActionMapping actionMapping, Path context, String forward) {
        return findForward(actionMapping, context, forward, null);
    }

    protected ActionForward findForward(ActionMapping actionMapping, Path context, String forward, Map parameters) {
        return findForward(actionMapping, context == null ? null : context.toString(), forward, parameters);
    }

    protected ActionForward findForward(ActionMapping actionMapping, String context, String forward) {
        return findForward(actionMapping, context, forward, null);
    }

    protected ActionForward findForward(ActionMapping actionMapping, String context, String forward, Map parameters) {
        ActionForward original = actionMapping.findForward(forward);
        if (context == null) {
            context = "";
        }
        if (context.length() > 0) {
            // A "/" is inserted only when neither side already provides one. For example "/proj"
            // plus "x" gives "/proj/x", and "/proj/" plus "x" gives "/proj/x".
            if (!context.startsWith("/") && !original.getPath().endsWith("/")) {
                context = "/" + context;
            }
        }

        // Add path information (if any) to original path
        String path = original.getPath() + context;

        // Add session messages to parameters and convert parameter map to path
        parameters = SessionMessages.addMessagesToMap(SfActionServlet.getRequest(), parameters);
        path = addParametersToPath(path, parameters);
        // Unlike findForwardWithContext, this overload appends the parameters and keeps the
        // original redirect flag even for a forward that does not redirect.
        return new ActionForward(original.getName(), path, original.getRedirect(), original.getContextRelative());
    }

    /**
     * Creates a redirecting action forward using a complete URL path.
     */
    protected ActionForward findURL(String path) {
        // Add session messages to parameters and convert parameter map to path
        Map parameters = SessionMessages.addMessagesToMap(SfActionServlet.getRequest(), null);
        path = addParametersToPath(path, parameters);
        // The forward is always a redirect and context-relative. Its name is not used to look up a
        // mapping.
        return new ActionForward("foo", path, true, true);
    }

    /**
     * Keys must be Strings, and values Strings or String[]. A String[] value adds the key once per
     * element. Entries with a null key or value are skipped. For example "/a?x=1" with {y="2"}
     * gives "/a?x=1&y=2".
     */
    protected String addParametersToPath(String path, Map parameters) {
        if (parameters != null && parameters.size() > 0) {
            // Add parameters (if any) to path
            StringBuffer buf = new StringBuffer();
            buf.append(path);
            // The separator depends on whether the path already has a query string.
            if (path.indexOf("?") == -1) {
                buf.append("?");
            } else {
                buf.append("&");
            }

            try {
                // Add parameters as URL query parameters
                Iterator iterator = parameters.entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry entry = (Map.Entry) iterator.next();
                    if (entry.getKey() != null && entry.getValue() != null) {
                        if (entry.getValue() instanceof String[]) {
                            String[] valueArray = (String[]) entry.getValue();
                            for (int i = 0; i < valueArray.length; ++i) {
                                String value = valueArray[i];
                                buf.append(URLEncoder.encode((String) entry.getKey(), "UTF-8"));
                                buf.append("=");
                                buf.append(URLEncoder.encode(value, "UTF-8"));
                                buf.append("&");
                            }
                        } else {
                            buf.append(URLEncoder.encode((String) entry.getKey(), "UTF-8"));
                            buf.append("=");
                            buf.append(URLEncoder.encode((String) entry.getValue(), "UTF-8"));
                            buf.append("&");
                        }
                    }
                }
            } catch (UnsupportedEncodingException e) {
                // Change to runtime exception
                throw new SfSystemException(e);
            }

            // Delete last character which is an extra & character
            buf.deleteCharAt(buf.length() - 1);
            // If every entry was skipped, the deleted character is the "?" or "&" added above, so
            // the path comes back unchanged.
            path = buf.toString();
        }
        return path;
    }

    /**
     * Return all project information. Data is stored in request so that it is retrieved only once per request.
     * 
     * @return projectDO
     */
    protected ProjectDO getProjectData(boolean includeParentProjectId, boolean includeHierarchyPath) {
        // If we have a project path
        if (getProjectPath() != null) {
            // Retrieve from request if we have it
            ProjectDO projectDO = (ProjectDO) SfActionServlet.getRequest().getAttribute(PROJECT_DATA);
            // If we have it should still have the fields we need
            if (projectDO != null) {
                // The cached object is returned whatever flags are passed. The first call in a
                // request therefore decides whether the parent id and hierarchy path are filled
                // in.
                return projectDO;
            }

            try {
                projectDO = getCoreService().getProjectData(getProjectKey(), includeParentProjectId, includeHierarchyPath,
                        new UserSessionKey[] { getSessionKey() });
            } catch (NoSuchObjectException e) {
                // A project path that does not resolve is treated as a system failure, not as a
                // missing object.
                throw new SfSystemException(e);
            }

            // Store project in request
            SfActionServlet.getRequest().setAttribute(PROJECT_DATA, projectDO);
            return projectDO;
        } else {
            return null;
        }
    }

    protected ProjectDO getProjectData() {
        return getProjectData(false, false);
    }

    /*
     * Determines the ObjectKey of the specified object. The specified object can be a Project Path, Folder Path, Item Path,
     * GUID. The GUID can support version number in /<guid>/<version> format
     */
    public static ObjectKey getSpecifiedObjectKey(UserSessionKey sessionKey, String objectSpec) throws NoSuchObjectException {

        /*
        * If the part after the last / is a number, it is taken as the version and the rest is used as object spec.
        * Otherwise the entire string is the object spec. The object spec is first tried as an object key and
        * then as one of the path specs.
        */

        String mainId = objectSpec;
        // The spec has the form guid, project, project/folder or project/folder/item, with an
        // optional trailing /version. For example "p/f/i/3" gives version 3 and ItemPath p/f/i,
        // and "/guid/2" gives version 2 and the single token "guid". A trailing segment made only
        // of digits is always taken as a version.
        int version = -1;

        int index = objectSpec.lastIndexOf('/');
        if (index != -1) {
            String lastToken = objectSpec.substring(index + 1);
            if (lastToken != null && lastToken.length() != 0 && isInteger(lastToken)) {
                // A run of digits beyond the int range makes parseInt throw NumberFormatException.
                version = Integer.parseInt(lastToken);
                mainId = objectSpec.substring(0, index);
            }
        }
        // main id should be one of the ObjectKey or Path spec
        ObjectKey objectKey = null;
        Path objectPath = null;

        // StringTokenizer skips empty tokens, so leading, trailing or doubled slashes do not
        // change the count. An empty or all-slash spec gives 0 tokens and is rejected below.
        StringTokenizer tokenizer = new StringTokenizer(mainId, "/");
        int numTokens = tokenizer.countTokens();

        if (numTokens == 1) {
            String token = tokenizer.nextToken();

            // first assume guid resolves to an object key, otherwise treat it as a project path
            try {
                // Any failure to resolve a single token as a GUID makes it be treated as a project
                // path instead.
                objectKey = getCoreService().getObjectKey(token, new UserSessionKey[] { sessionKey });
            } catch (Exception e) {
                objectPath = new ProjectPath(token);
            }
        } else if (numTokens == 2) {
            objectPath = new FolderPath(tokenizer.nextToken(), tokenizer.nextToken());
        } else if (numTokens == 3) {
            objectPath = new ItemPath(tokenizer.nextToken(), tokenizer.nextToken(), tokenizer.nextToken());
        } else {
            throw new NoSuchObjectException(objectSpec);
        }

        if (objectKey == null) {

            // if the object doesn't exist throw a NoSuchObjectException
            if (!getCoreService().doesObjectExist(objectPath, new UserSessionKey[] { sessionKey })) {
                throw new NoSuchObjectException(objectSpec);
            }

            objectKey = getCoreService().getObjectKey(objectPath, new UserSessionKey[] { sessionKey });
        }

        // if we had a version number, we need to throw a VersionedObject in
        if (version > 0) {
            // A version of 0 is not applied; only versions above 0 select a versioned key.
            VersionedObject versionedObject = new VersionedObject(objectKey, version);
            objectKey = getCoreService().getVersionedObjectKey(versionedObject, new UserSessionKey[] { sessionKey });
        }

        return objectKey;
    }

    /**
     * Checks whether every character of the string is a digit.
     * 
     * @param s
     * @return true if yes, false otherwise.
     */
    public static boolean isInteger(String s) {
        // An empty string returns true, so callers must check the length first, as
        // getSpecifiedObjectKey does.
        char[] ch = s.toCharArray();
        for (int i = 0; i < ch.length; i++) {
            char c = ch[i];
            if (!Character.isDigit(c)) {
                return false;
            }
        }
        return true;
    }

    protected String getSelectedTab() {
        String parameterTab = SfActionServlet.getRequest().getParameter("selectedTab");
        // An empty selectedTab parameter counts as absent and falls back to the request attribute.
        if (StringUtil.isEmpty(parameterTab)) {
            return (String) SfActionServlet.getRequest().getAttribute("selectedTab");
        } else {
            return parameterTab;
        }
    }

    protected String getApplicationRootFolderName(String applicationName) {

        // The lookup and the service call run under the map's lock, so concurrent callers wait
        // while one of them queries the registry. A null result is stored, but the next call still
        // sees null and queries again.
        synchronized (smApplicationRootFolderMap) {
            String rootFolderName = (String) smApplicationRootFolderMap.get(applicationName);

            if (rootFolderName == null) {
                ApplicationRegistryService applicationRegistryService = ServiceUtil.getApplicationRegistryService();
                rootFolderName = applicationRegistryService.getApplicationRootFolderName(applicationName,
                        new UserSessionKey[] { SessionManager.getUserSessionKey(SfActionServlet.getRequest().getSession()) });
                smApplicationRootFolderMap.put(applicationName, rootFolderName);
            }

            return rootFolderName;
        }
    }

    protected Locale getLocale(HttpServletRequest request) {
        return RequestUtil.getUserLocale(request);
    }

    /**
     * Resets the private static property that caches the application root folder names
     */
    public static void resetApplicationRootFolderNameMap() {
        // Clears the cache under the same lock used for lookups, so a lookup never sees a partly
        // cleared map.
        synchronized (smApplicationRootFolderMap) {
            smApplicationRootFolderMap.clear();
        }
    }

    /**
     * Gets Map of errors for a given action form. This map is used for the Ajax application. If there are errors associated
     * with the action form, then an alert message will appear telling the user that there are errors.
     * 
     * @param request http request
     * @param applicationName name of application related to error
     * @param errors errors encountered during action
     * @return descriptive error message
     */
    public static Map getErrorMap(HttpServletRequest request, String applicationName, ActionErrors errors) {
        // Store errors in map so that they can become part of the AJAX response

        HashMap errorMap = new HashMap();
        // Each form property maps to a list of its messages, rendered in the order ActionErrors
        // returns them.
        Iterator iterator = errors.properties();
        while (iterator.hasNext()) {
            String key = (String) iterator.next();
            // create new list to hold the error messages
            List messageList = new ArrayList();
            // now process all the action errors
            Iterator msgIter = errors.get(key);
            while (msgIter.hasNext()) {
                ActionMessage message = (ActionMessage) msgIter.next();
                messageList.add(MessageUtil.renderString(request, applicationName, message.getKey(), message.getValues()));
            }
            errorMap.put(key, messageList);
        }

        return errorMap;
    }

    private void enableSmartReturnHistory(HttpServletRequest request) {
        if (isHistoryEnabledAction() && RequestUtil.getRequestUri(request) != null) {
            // When a subclass returns false, the latest key already in the session is reused. It
            // is null if this session has not created one yet.
            if (generateNewSmartReturnKey()) {
                String fromUrlKey = generateEntryForSmartReturn(request);
                setLatestSmartReturnFromSession(request, fromUrlKey);
            }

            // make the lastest smart return key available to the current request
            request.setAttribute("fromUrlKey", getLatestSmartReturnFromSession(request));

        }

    }

    protected String generateEntryForSmartReturn(HttpServletRequest request) {
        // Create a smartReturnManagement Object for the current request
        SmartReturnManager smartReturnManager = new SmartReturnManager(RequestUtil.getRequestUri(request).toString(),
                getParameterMapFromRequest(request));
        // Now store the smartReturn in the smart return map.
        Map smartReturnMap = getSmartReturnMapFromSession(request);
        // Generate new fromURLkey
        String fromUrlKey = fromUrlKey();
        smartReturnMap.put(fromUrlKey, smartReturnManager);
        return fromUrlKey;
    }

    /**
     * This method takes the requesturi and parameter map from
     * the request and stores this data in a history map
     * 
     * Each action provides the object_key associated
     * with its transaction as well an overriding description
     * 
     * @param request
     */
    protected void trackAction(HttpServletRequest request) {
        // Get the history track of the session
        ConcurrentSkipListMap historyTrack = getHistoryTrackInSession(request);
        // Read before the history update, so an auditObject attribute set by the subclass decides
        // which object the entry belongs to.
        ObjectKey objectKey = getTrackedObjectKey();

        request.setAttribute("currentItemHistoryManager", new ItemHistoryManager(RequestUtil.getRequestUri(request).toString(),
                getParameterMapFromRequest(request), objectKey));
        // Now store the track history in the session
        // Note: if isTrackableAction is not set we do not need to add
        // a history record but we still need to mark this page as visited

        // See if this is a tracked action. If so then update the history
        // object
        if (isTrackableAction() && RequestUtil.getRequestUri(request) != null) {
            // Store current action in the history
            ItemHistoryManager itemHistoryManager = new ItemHistoryManager(RequestUtil.getRequestUri(request).toString(),
                    getParameterMapFromRequest(request), objectKey);

            // Use the page title if we can find it. We expect actions
            // to set this explicitly and if not then we use the requesturi as the description
            if (request.getAttribute(ACTION_PAGE_TITLE) != null) {
                itemHistoryManager.setDescription((String) request.getAttribute(ACTION_PAGE_TITLE));
            }

            // The history is keyed by object key. Visiting the same object again replaces its
            // entry instead of adding one. ConcurrentSkipListMap rejects null keys and needs keys
            // that can be compared with each other, so a trackable action must resolve a non-null
            // object key.
            historyTrack.put(objectKey, itemHistoryManager);
            // set attributes
            request.setAttribute("currentItemHistoryManager", itemHistoryManager);

            // Applying the size restriction
            if (historyTrack.size() > 10) {
                // The history is kept at 10 entries. Once a put makes it 11, trimTree reduces it
                // to 10 using ItemHistoryManagerComparator.
                ExtendedCollectionUtils.trimTree(historyTrack, 10, new ExtendedCollectionUtils.ItemHistoryManagerComparator());
            }
        }

        // Remove the keys marked as deleted from the history
        ObjectKey[] selectedKeysToDelete = (ObjectKey[]) request.getAttribute(AbstractAction.TRACK_HISTORY_REMOVED_KEYS);
        // Subclasses request removal by setting the deletedKey attribute to an ObjectKey[].
        // Removal runs after the put, so a key that was just tracked can still be dropped in the
        // same request.
        if (selectedKeysToDelete != null) {
            for (int i = 0; i < selectedKeysToDelete.length; i++) {
                // A post that could not be rejected leaves a null slot (RejectCommentAction,
                // SelectTopicsAction), which the map cannot look up.
                if (selectedKeysToDelete[i] != null) {
                    historyTrack.remove(selectedKeysToDelete[i]);
                }
            }
        }

        String value = request.getHeader("View");
        if (value != null) {
            // The View header has the form key_description, split at the last underscore. For
            // example "abc_def_Title" gives the key "abc_def" and the description "Title". A value
            // without an underscore is ignored.
            int i = value.lastIndexOf('_');
            if (i != -1) {
                IntegratedAppObjectKey intAppKey = new IntegratedAppObjectKey(value.substring(0, i));
                String url = "/sf/go/" + intAppKey.getGuid();
                ItemHistoryManager item = new ItemHistoryManager(url, null, intAppKey);
                item.setDescription(value.substring(value.lastIndexOf('_') + 1));
                historyTrack.put(intAppKey, item);
                request.setAttribute("currentItemHistoryManager", item);
            }
        }

        // The attribute points at the live session map, so pages see every change made in this
        // request.
        request.setAttribute(TRACK_HISTORY_PARAM_NAME, historyTrack);
    }

    /*
     * The method returns an ObjectKey that needs to be tracked. Typically this is the object key in the request.
     * If the request attribute "auditObject" is set, that object is tracked instead.
     */
    protected ObjectKey getTrackedObjectKey() {
        HttpServletRequest request = SfActionServlet.getRequest();
        ObjectKey objectKey = (ObjectKey) request.getAttribute("auditObject");
        if (objectKey == null) {
            if (ignoreItemPathForTrackAction()) {
                objectKey = RequestUtil.getRequestFolderOrProjectKey(request);
            } else {
                objectKey = RequestUtil.getRequestObjectKey(request);
            }
        }
        return objectKey;
    }

    /**
     * This method takes a reference to a request object and retrieves the
     * HistoryTrackInSession from the session
     * @param request
     */
    protected ConcurrentSkipListMap getHistoryTrackInSession(HttpServletRequest request) {

        HttpSession httpSession = SessionManager.getSession(request);
        ConcurrentSkipListMap historyTrack = (ConcurrentSkipListMap) httpSession.getAttribute(TRACK_HISTORY_PARAM_NAME);

        // if no history track is found in the session create one
        if (historyTrack == null) {
            // use a concurrent map so that multiple threads don't gum up the
            // Session and keep hanging/becoming unresponsive
            historyTrack = new ConcurrentSkipListMap();
            httpSession.setAttribute(TRACK_HISTORY_PARAM_NAME, historyTrack);
        }
        return historyTrack;
    }

    /**
     * Utility method to set the actions page title and guid
     * 
     * @param itemDO
     */
    protected void setActionPageTitle(HttpServletRequest request, ItemDO itemDO) {
        request.setAttribute(AbstractAction.ACTION_PAGE_TITLE, itemDO.getTitle());
        request.setAttribute(AbstractAction.CURRENT_ITEM_GUID, itemDO.getId().getGuid());
    }

    // Return the boolean value for a given key string
    public boolean getPreferenceBooleanValue(UserSessionKey userSessionKey, ProjectPath projectPath, String preferenceKey) {

        FolderKey folderKey = getCoreService().getFolderKey(projectPath.getRootFolderPath(), new UserSessionKey[] { userSessionKey });
        try {

            String prefValue = (String) getCoreService().getPreferenceValue(FolderType.getType(), null, folderKey, preferenceKey,
                    new UserSessionKey[] { userSessionKey });

            if (prefValue == null) {
                return false;
            }
            // Any value other than "true", in any case, is false, and so is a missing preference.
            return (Boolean.valueOf(prefValue.toLowerCase())).booleanValue();

        } catch (InvalidUsernameException e) {
            throw new SfSystemException(e);
        }

    }

    // Return the value for a given key string
    public static String getPreferenceStringValue(UserSessionKey userSessionKey, ProjectPath projectPath, String preferenceKey) {

        FolderKey folderKey = getCoreService().getFolderKey(projectPath.getRootFolderPath(), new UserSessionKey[] { userSessionKey });
        try {

            String prefValue = (String) getCoreService().getPreferenceValue(FolderType.getType(), null, folderKey, preferenceKey,
                    new UserSessionKey[] { userSessionKey });

            return prefValue;

        } catch (InvalidUsernameException e) {
            throw new SfSystemException(e);
        }

    }

    public static boolean hasGlobalPermission(String permType, UserSessionKey sessionKey) {

        // "globalView" requires a super user. "globalEdit" also requires a valid license. Any
        // other type returns false.
        if ("globalView".equals(permType)) {
            return isSuperUser();
        } else if ("globalEdit".equals(permType)) {
            if (!AccessControl.isLicenseValid(sessionKey)) {
                return false;
            } else {
                return isSuperUser();
            }
        } else {
            return false;
        }
    }

    public boolean hasGlobalPermission(String permType) {

        return hasGlobalPermission(permType, getSessionKey());
    }

    public boolean hasGlobalViewPermission() {
        return hasGlobalPermission("globalView");
    }

    public boolean hasGlobalEditPermission() {
        return hasGlobalPermission("globalEdit");
    }

    public void checkGeneralSiteWidePermission(Operation operation) throws RBACPermissionDeniedException {
        boolean hasPermission = hasGeneralSiteWidePermission(operation);
        if (!hasPermission) {
            throw new RBACPermissionDeniedException();
        }
    }

    public void checkGeneralSiteWidePermissionIgnoringLicense(Operation operation) throws RBACPermissionDeniedException {
        boolean hasPermission = hasGeneralSiteWidePermissionIgnoringLicense(operation);
        if (!hasPermission) {
            throw new RBACPermissionDeniedException();
        }
    }

    public Set<String> hasPermissionsInSiteWideClusterIgnoringLicense(Operation[] operations) {
        return getAccessControlService().hasPermissionsInSiteWideClusterIgnoringLicense(operations, new UserSessionKey[] { getSessionKey() });

    }

    public boolean hasGeneralSiteWidePermission(Operation operation) {
        return getAccessControlService().hasGeneralPermission(ProjectPath.ROOT_PROJECT_PATH, operation, new UserSessionKey[] { getSessionKey() });
    }

    public boolean hasGeneralSiteWidePermissionIgnoringLicense(Operation operation) {
        return getAccessControlService().hasGeneralPermissionIgnoringLicense(ProjectPath.ROOT_PROJECT_PATH, operation,
                new UserSessionKey[] { getSessionKey() });
    }

    /**
     * Utility function for UI side to check permissions which could be applicable at siteWide level or at
     * project level. Site wide checks are used for the root and projects branch paths.
     * 
     * @param request HttpServletRequest
     * @param projectPath project path or branch level path
     * @param operation operation that we are checking for.
     * @param objectKey object the operation applies to
     * 
     * @throws RBACPermissionDeniedException Permission denied.
     */
    public void checkPermissionBasedOnProjectOrSiteWide(HttpServletRequest request, ProjectPath projectPath, Operation operation, ObjectKey objectKey)
            throws RBACPermissionDeniedException {
        // The root path and the projects branch are checked site-wide, not per project. Role
        // operations there are checked against the site-wide cluster.
        if (ProjectPath.PROJECTS_BRANCH.equals(projectPath) || ProjectPath.ROOT_PROJECT_PATH.equals(projectPath)) {
            if (operation.getObjectType() == RoleType.getType()) {
                checkSiteWideRolePermission(operation);
            } else {
                checkGeneralSiteWidePermission(operation);
            }
        } else {
            AccessControl.checkPermission(request, projectPath, operation, objectKey);
        }
    }

    /**
     * Internal Method to check whether the logged in user has the passed permission in the site wide cluster.
     * 
     * @param operation operation to be checked.
     * @throws RBACPermissionDeniedException If the permission is denied.
     */
    private void checkSiteWideRolePermission(Operation operation) throws RBACPermissionDeniedException {
        try {
            if (!getAccessControlService().hasPermissionInSiteWideCluster(getUserName(), operation, new UserSessionKey[] { getSessionKey() })) {
                throw new RBACPermissionDeniedException("Permission denied " + operation);
            }
        } catch (InvalidUsernameException e) {
            throw new RBACPermissionDeniedException("User " + getUserName() + " is invalid");
        }
    }

    public void checkGeneralPermission(ProjectPath projectPath, Operation operation) throws RBACPermissionDeniedException {
        // checks the general permissions for the given users.
        UserSessionKey session = getSessionKey();
        try {
            getAccessControlService().checkGeneralPermission(projectPath, operation, new UserSessionKey[] { session });
        } catch (InvalidUsernameException e) {
            throw new RBACPermissionDeniedException("Invalid Username");
        }
    }

    /**
     * Similar to checkGeneralPermission except ignores license restrictions. This function should be called only from actions
     * where the access is granted even when the license is expired.
     * 
     * @param projectPath subject being checked
     * @param operation operation being performed on projectPath
     * 
     * @throws RBACPermissionDeniedException if the permission is denied
     */
    public void checkGeneralPermissionIgnoringLicense(ProjectPath projectPath, Operation operation) throws RBACPermissionDeniedException {
        // checks the general permissions for the given users.
        if (!getAccessControlService().hasGeneralPermissionIgnoringLicense(projectPath, operation, new UserSessionKey[] { getSessionKey() })) {
            throw new RBACPermissionDeniedException("Invalid Username");
        }
    }

    public boolean isProjectAdmin(ProjectDO projectData) throws RBACPermissionDeniedException {
        try {
            checkPermissionBasedOnProjectOrSiteWide(SfActionServlet.getRequest(), projectData.getPath(), ProjectType.CATEGORY_ADMIN.ADMIN,
                    new ProjectKey(projectData.getId().getGuid()));
        } catch (RBACPermissionDeniedException rbacPermissionException) {
            // A denial is turned into false; nothing is thrown from here.
            return false;
        }
        return true;
    }

    /**
     * This is a utility function that will parse the full name of the passed in userDO and removed the (locked) and (expired)
     * string
     */
    protected void stripLockedAndExpiredString(UserDO userDO) {

        String fullName = userDO.getFullName();
        String updateFullName = "";
        int lockStrLen = "(Locked)".length();
        int expireStrLen = "(expired)".length();
        if (!StringUtil.isEmpty(fullName) && fullName.lastIndexOf("(Locked)") > -1) {
            // Only the first occurrence of the marker is cut out, and any text after it is kept.
            // For example "Bob (Locked) Jr" gives "Bob  Jr".
            updateFullName = fullName.substring(0, fullName.indexOf("(Locked)"));
            // If the locked string is not at the end of the full name.
            if (fullName.length() > fullName.indexOf("(Locked)") + lockStrLen) {
                updateFullName = updateFullName + fullName.substring(fullName.indexOf("(Locked)") + lockStrLen);
            }
            userDO.setFullName(updateFullName);
            fullName = updateFullName;
        }
        if (!StringUtil.isEmpty(fullName) && fullName.lastIndexOf("(expired)") > -1) {

            updateFullName = fullName.substring(0, fullName.indexOf("(expired)"));
            // If the expired string is not at the end of the full name.
            if (fullName.length() > fullName.indexOf("(expired)") + expireStrLen) {
                updateFullName = updateFullName + fullName.substring(fullName.indexOf("(expired)") + expireStrLen);
            }
            userDO.setFullName(updateFullName);
        }
    }

    /**
     * Return html formatted list of all rules
     */
    public static String getPasswordRules(HttpServletRequest request, String appName) {

        ConfigurationDO configDO = SfConfiguration.getConfiguration();

        String pwdRules = "<table>";
        boolean noPwdRules = false;

        if (configDO.getPasswordRequiresMixedCase()) {
            // noPwdRules becomes true once any rule row is added. If it stays false, a single
            // "none" row is written at the end.
            noPwdRules = true;
            pwdRules = pwdRules + "<tr><td>"
                    + MessageUtil.renderString(request, appName, "info.password_validation." + "requiresMixedCase") + "</td></tr>";
        }

        if (configDO.getPasswordRequiresNonAlphaNum()) {
            noPwdRules = true;
            pwdRules = pwdRules + "<tr><td>"
                    + MessageUtil.renderString(request, appName, "info.password_validation." + "requiresNonAlphaNum") + "</td></tr>";
        }

        if (configDO.getPasswordRequiresNumber()) {
            noPwdRules = true;
            pwdRules = pwdRules + "<tr><td>"
                    + MessageUtil.renderString(request, appName, "info.password_validation." + "requiresRequiresNumber") + "</td></tr>";
        }

        if (configDO.getMinimumPasswordLength() > 0) {
            noPwdRules = true;
            pwdRules = pwdRules + "<tr><td>"
                    + MessageUtil.renderString(request, appName, "info.password_validation." + "requiredLength",
                            new Object[] { Integer.valueOf(configDO.getMinimumPasswordLength()) }) + "</td></tr>";
        }

        if (configDO.getMaxPasswordLength() > 0) {
            noPwdRules = true;
            pwdRules = pwdRules + "<tr><td>"
                    + MessageUtil.renderString(request, appName, "info.password_validation." + "maxPasswordLength",
                            new Object[] { Integer.valueOf(configDO.getMaxPasswordLength()) }) + "</td></tr>";
        }

        if (configDO.getRequirePasswordSecurity()) {
            // Dictionary and history rules are listed only when password security is required.
            if (!configDO.getAllowPasswordDictionaryWord()) {
                noPwdRules = true;
                pwdRules = pwdRules + "<tr><td>"
                        + MessageUtil.renderString(request, appName, "info.password_validation." + "noDictionary") + "</td></tr>";

            }

            if (configDO.getPasswordHistoryAge() > 0) {
                noPwdRules = true;
                pwdRules = pwdRules + "<tr><td>"
                        + MessageUtil.renderString(request, appName, "info.password_validation." + "noHistory",
                                new Object[] { Integer.valueOf(configDO.getPasswordHistoryAge()) }) + "</td></tr>";

            }

        }

        if (!configDO.getAllowUsernameInPassword()) {
            noPwdRules = true;
            pwdRules = pwdRules + "<tr><td>" + MessageUtil.renderString(request, appName, "info.password_validation." + "noUsername")
                    + "</td></tr>";

        }

        if (!StringUtil.isEmpty(configDO.getForbiddenPassword())) {
            noPwdRules = true;
            pwdRules = pwdRules + "<tr><td>"
                    + MessageUtil.renderString(request, appName, "info.password_validation." + "noForbiddenPassword") + "</td></tr>";

        }

        if (!noPwdRules) {
            pwdRules = pwdRules + "<tr><td>" + MessageUtil.renderString(request, appName, "info.password_validation." + "none") + "</td></tr>";

        }

        pwdRules = pwdRules + "</table>";
        return pwdRules;
    }

    /**
     * Validate an e-mail address. Just check is it in nn@nn.nn format.
     * @param value String to check
     * @return true if passed String is nn@nn.nn format, false if not
     */
    protected boolean isValidEmail(String value) {
        return StringUtil.isEmpty(value) ? false : value.matches(".+@.+\\.[a-z]+");
    }

    protected boolean isHostAddress(String email) {
        ConfigurationDO configDO = SfConfiguration.getConfiguration();
        // This is a suffix test against the configured email FQDN or application host.
        return StringUtil.isEmpty(email) ? false : (email.endsWith(configDO.getEmailFqdn()) || email.endsWith(configDO
                .getApplicationHost()));
    }

    protected String getOneTimeToken() {
        try {
            return getAuthenticationService().getOneTimeToken(new UserSessionKey[] { getSessionKey() });
        } catch (InvalidSessionKeyException e) {
            // This is converted to the exception execute catches, which invalidates the HTTP
            // session and redirects to the login page.
            throw new InvalidUserSessionException();
        }
    }

    /**
     * Set the boolean keys to indicate if the documents/item text search is truncated
     */
    protected void setResultTruncated(boolean isTruncated) {
        if (isTruncated) {
            HttpServletRequest request = SfActionServlet.getRequest();
            request.setAttribute("isSearchResultTruncated", true);
            SessionMessages.addSessionMessage(request, "search", "warning.result.truncated");
        }
    }

    /**
     * Update the recent access table for the current user with the current object key
     */
    protected void updateRecentAccess(ObjectKey objectKey) {
        // Any failure is swallowed, with a debug log only, so the page still renders.
        try {
            getAuditingService().updateRecentAccess(getUserData().key(), objectKey, new UserSessionKey[] { getSessionKey() });
        } catch (Exception e) {
            // Catch any exceptions and log as debug. Ignore exception since updateRecentAccess is not critical.
            if (smLogger.isDebugEnabled()) {
                smLogger.debug("Failed to add ObjectId[" + objectKey.getGuid() + "] to recent access table: ", e);
            }
        }

    }

    protected void setCookies(HttpServletRequest request, HttpServletResponse response) {
        CookieUtil.setCookies(request, response);
    }

    protected static CoreService getCoreService() {
        return ServiceUtil.getCoreService();
    }

    protected static AuthenticationService getAuthenticationService() {
        return ServiceUtil.getAuthenticationService();
    }

    protected static UserService getUserService() {
        return ServiceUtil.getUserService();
    }

    protected static AccessControlService getAccessControlService() {
        return ServiceUtil.getAccessControlService();
    }

    protected static AuditingService getAuditingService() {
        return ServiceUtil.getAuditingService();
    }

    protected Map<LicenseType, Boolean> getUserLicenseMap() {

        final Map<LicenseType, Boolean> licenseMap = getAccessControlService().getUserLicenseMap(new UserSessionKey[] { getSessionKey() });
        return licenseMap;
    }

    protected boolean isCustomEventHandlersEnabled() {
        return sfConfig().getEnableCustomEventHandlers();
    }

    /**
     * Returned the input value after doing HTML sanitization of the value.
     * @return
     */
    protected String getSanitizedParameter(String name) {
        final String value = SfActionServlet.getRequest().getParameter(name);
        return sanitizeAndEscapeHtml(value);
    }

    /**
     *  Returned the html escaped input value.
     * @return
     */
    protected String getHtmlEscapedParameter(String name) {
        final String value = SfActionServlet.getRequest().getParameter(name);
        return escapeHtml(value);
    }

    /**
     * Returns the value after HTML sanitization and escaping of HTML characters
     * @param value
     * @return
     */
    protected String sanitizeAndEscapeHtml(String value) {
        if (!StringUtil.isEmpty(value)) {
            // The value is sanitized first and then escaped, so markup the sanitizer keeps is
            // still shown as text. Null and empty values are returned unchanged.
            value = StringEscapeUtils.escapeHtml4(HtmlSanitizer.sanitize(value));
        }
        return value;
    }

    /**
     * Returned the value after escaping HTML characters
    *
     * @param value
     * @return
     */
    protected String escapeHtml(String value) {
        if (!StringUtil.isEmpty(value)) {
            value = StringEscapeUtils.escapeHtml4(value);
        }
        return value;
    }

    /**
     * If an action uses some dynamic form fields and some static form fields (which retain a special character "|" used by some project
     * admin pages), then the action can override these methods and return a list of fields which needs XSS security check.
     * All other fields is assumed to be retained.
     *@return
     */
    public List<String> getIncludedParams() {
        return null;
    }

    /**
     * If an action uses some dynamic form fields and some static form fields (which retain a special character "|" used by some project
     * admin pages), then the action can override these methods and return a list of fields which needs XSS security check.
     * All other fields are assumed to be retained.
     * @return
     */
    public List<String> getExcludedParams() {
        return null;
    }

    /**
     *Return true to enable request forgery protection check for actions with POST
     */
    protected boolean isXsrfProtected() {
        return true;
    }

    /**
     * returns true if there is a valid token on the submitted form
     */
    protected boolean hasValidXsrfToken(HttpServletRequest request) {
        // Double-submit check: the _xsrftoken cookie and the _xsrftoken form field must both be
        // present and equal. If either is missing, the result is false.
        boolean isXsrfProtected = false;
        //Retrieve the value of the xsrf cookie if set
        String xsrfCookieValue = AuthCookie.getCookieValue(request.getCookies(), "_xsrftoken");
        // The the value of the xsrf parameter from the form
        String xsrfFormValue = request.getParameter("_xsrftoken");
        if (xsrfCookieValue == null || xsrfFormValue == null) {
            return isXsrfProtected;
        }
        //If the xsrf cookie and form parameter matches return true
        if ((xsrfCookieValue != null) && (xsrfFormValue != null) && xsrfCookieValue.equals(xsrfFormValue)) {
            isXsrfProtected = true;
        }
        return isXsrfProtected;
    }
}
