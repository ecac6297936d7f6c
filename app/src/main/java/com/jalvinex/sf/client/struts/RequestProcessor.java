/*
 * Prepares each Struts request before its action runs. processPreprocess copies configuration
 * flags, login state, the categorization setting and date patterns into request and session
 * attributes. It then splits the request URI at fixed positions into module, action, project,
 * folder, item and trailing item data, and stores them as path objects. processPath chooses the
 * action from the first segment of the path info, and the static setters keep the project, folder
 * and item attributes consistent with each other. For mappings flagged inputThroughAction,
 * processValidate stores errors and clears the submit instead of forwarding, and
 * processActionPerform then puts the typed values back into the form.
 */
package com.jalvinex.sf.client.struts;

import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.categorization.service.CategorizationService;
import com.jalvinex.sf.client.util.SessionManager;
import com.jalvinex.sf.common.configuration.SfConfiguration;
import com.jalvinex.sf.common.util.DateUtil;
import com.jalvinex.sf.common.util.RequestUtil;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.configuration.ConfigurationDO;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.ItemPath;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.struts.Globals;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.tiles.TilesRequestProcessor;

public class RequestProcessor extends TilesRequestProcessor {

    /**
     * Request attribute names under which processPreprocess publishes the configuration object and
     * its flags for pages.
     */
    public static final String SF_CONFIG = "sf_config";
    public static final String IS_HOSTED_MODE = "isHostedMode";
    public static final String IS_SELF_CREATION_ENABLED = "isSelfCreationEnabled";
    public static final String IS_USING_EXTERNAL_AUTHENTICATION = "isUsingExternalAuthentication";
    public static final String IS_USING_BROWSER_CACHE_PASSWORD = "isUsingBrowserCachePassword";
    public static final String IS_APPROVAL_REQUIRED_FOR_NEW_USERS = "isApprovalRequiredForNewUsers";
    public static final String IS_REQUIRE_ASSOCIATION_ON_DOCUMENT_CREATE = "isRequireAssociationOnDocumentCreate";
    public static final String IS_DISABLE_DOCUMENT_STATUS_BUTTON = "isDisableDocumentStatusButton";
    public static final String IS_DISABLE_DOCUMENT_REVIEW = "isDisableDocumentReview";
    public static final String IS_CATEGORIZATION_ENABLED = "isCategorizationEnabled";
    public static final String IS_TOP_BUTTONS = "isTopButtons";
    
    /** Constants for the page-scope request attribute containing the display timezone. */
    public static final String DISPLAY_TIMEZONE = "displayTimezone";

    /**
     * Positions in the request URI split on "/". For example
     * /ctx/sfmain/do/go/proj.a/docs/item1/x/y splits into "", ctx, sfmain, do, go, proj.a, docs,
     * item1, x, y, so module is sfmain, action go, project proj.a, folder docs, item item1 and
     * item data x/y.
     */
    private static final int MODULE_INDEX = 2;
    private static final int ACTION_INDEX = 4;
    private static final int PROJECTPATH_INDEX = 5;
    private static final int FOLDERPATH_INDEX = 6;
    private static final int ITEMPATH_INDEX = 7;
    private static final int ITEMDATA_INDEX = 8;

    public static final String NOACTION = "/home";
    
    /**
     * isSubmitted does not count a submit or sfsubmit parameter that has this value.
     */
    public static final String IGNORE_SUBMIT = "_ignore_submit";

    @Override
    protected boolean processPreprocess(HttpServletRequest request, HttpServletResponse response) {

        // Wrap the request for Servlet 2.3 compatibility
        request = new StrutsServlet23CompatabilityRequestWrapper(request);

        // Records the return and original URL attributes; the call does nothing when they were
        // already set earlier for this request.
        RequestProcessor.initializeRequest(request);

        String projectString = null;
        String folderString = null;
        String itemString = null;
        String dataString = null;
        String myProjectGroupString = null;

        // The session key is used only below, to ask the categorization service whether
        // categorization is enabled.
        UserSessionKey sessionKey = SessionManager.getUserSessionKey(request);

        ConfigurationDO configuration = SfConfiguration.getConfiguration();
        // Pages get the whole configuration object as well as the separate flags set below.
        request.setAttribute(SF_CONFIG, configuration);
        request.setAttribute(IS_HOSTED_MODE, configuration.getIsHostedMode());

        // Get the information in the session
        boolean isLoggedIn = SessionManager.isLoggedIn(request.getSession());
        request.setAttribute("isLoggedIn", isLoggedIn);
        // getUserData is reached only when logged in, because && stops at false.
        boolean isSuperUser = isLoggedIn && SessionManager.getUserData(request).getIsSuperUser();
        request.setAttribute("isSuperUser", isSuperUser);

        // Stored inverted: the attribute is true when self creation is not disabled.
        boolean allowUserCreation = !configuration.getDisableUserSelfCreation();
        request.setAttribute(IS_SELF_CREATION_ENABLED, allowUserCreation);

        boolean externalAuthentication = configuration.getIsUsingExternalUserAuthentication();
        request.setAttribute(IS_USING_EXTERNAL_AUTHENTICATION, externalAuthentication);

        boolean requireApproval = configuration.getApproveNewUserAccounts();
        request.setAttribute(IS_APPROVAL_REQUIRED_FOR_NEW_USERS, requireApproval);

        boolean useCachePassword = configuration.getUseBrowserCachePassword();
        request.setAttribute(IS_USING_BROWSER_CACHE_PASSWORD, useCachePassword);
        
        CategorizationService catApi = ServiceUtil.getCategorizationService();
        // The service is queried on every request, with a one-element key array.
        boolean isCategorizationEnabled = catApi.isCategorizationEnabled(new UserSessionKey[] { sessionKey });
        request.setAttribute(IS_CATEGORIZATION_ENABLED, isCategorizationEnabled);

        request.setAttribute(IS_REQUIRE_ASSOCIATION_ON_DOCUMENT_CREATE, configuration.getRequireAssociationOnDocumentCreate());
        request.setAttribute(IS_TOP_BUTTONS, configuration.getTopButtons());
        request.setAttribute(IS_DISABLE_DOCUMENT_STATUS_BUTTON, configuration.getDisableDocumentStatusButton());
        request.setAttribute(IS_DISABLE_DOCUMENT_REVIEW, configuration.getDisableDocumentReview());
        
        // Store the locale in the session for Struts
        HttpSession session = request.getSession();
        // The locale is rewritten into the session on each request, under the key Struts reads for
        // its message lookups.
        session.setAttribute("org.apache.struts.action.LOCALE", RequestUtil.getLocale(request, configuration));
        
        // The three date patterns are computed once per session: only an empty or missing
        // dateTimeTZPattern enters the block, and the block sets all three together.
        if (StringUtil.isEmpty((String) session.getAttribute("dateTimeTZPattern"))) {
            session.setAttribute("datePattern", DateUtil.getDatePattern(request, null));
            session.setAttribute("dateTimePattern", DateUtil.getDateTimePattern(request, null));
            session.setAttribute("dateTimeTZPattern", DateUtil.getDateTimeTZPattern(request, null));
        }
        
        // Initialize the display timezone
        request.setAttribute(RequestProcessor.DISPLAY_TIMEZONE, DateUtil.getDisplayTimezoneString(request));

        // Break url in to components
        String[] urlSplit = request.getRequestURI().split("/");

        // Get the number of components (the first one should be empty)
        int splitLength = urlSplit.length;

        // The URI needs at least three pieces here; a shorter split makes this index throw.
        String module = urlSplit[MODULE_INDEX];

        // Get the module path
        request.setAttribute("modulePath", module);

        // Get the action name
        String action = null;
        // inputAction is set only when the URI reaches the action piece; otherwise action stays
        // null, and the go/auditLog test below never matches it.
        if (splitLength > RequestProcessor.ACTION_INDEX) {
            action = urlSplit[RequestProcessor.ACTION_INDEX];
            request.setAttribute("inputAction", action);
        }

        // Get the projectPath
        if (splitLength > PROJECTPATH_INDEX) {
            projectString = StringUtil.removeJsessionId(urlSplit[PROJECTPATH_INDEX]);

            // A go or audit log action only refers to a project path when the target contains a
            // '.'; otherwise the target is an object id (ReservedParams.getSpecifiedObjectKey)
            if (("go".equals(action) || "auditLog".equals(action)) && (projectString.indexOf('.') == -1)) {
                // Example: /ctx/m/do/go/1234 yields no project path, while /ctx/m/do/go/proj.a
                // keeps proj.a.
                projectString = null;
            }
        }

        // Get the folderPath
        if (splitLength > FOLDERPATH_INDEX) {
            // Under the project groups branch, the piece at FOLDERPATH_INDEX is a group marker,
            // not a folder. folderString stays null, so the project branch below is taken, and
            // there a marker beginning with myProjectGroup sets the my-project-group flag.
            if (projectString != null 
               && projectString.startsWith(ProjectPath.PROJECT_GROUPS_BRANCH.getProjectPathString())) {
                myProjectGroupString = urlSplit[FOLDERPATH_INDEX];
            }
            else {
                folderString = StringUtil.removeJsessionId(urlSplit[FOLDERPATH_INDEX]);
            }
        }

        // Get the itemPath
        if (splitLength > ITEMPATH_INDEX) {
            // The item piece is read whenever present, but it becomes a path only when
            // folderString is set too.
            itemString = StringUtil.removeJsessionId(urlSplit[ITEMPATH_INDEX]);
        }

        // Get the item data
        if (splitLength > ITEMDATA_INDEX) {
            // Everything from ITEMDATA_INDEX to the end is joined back with slashes, so x/y/z in
            // the URI becomes the single string x/y/z.
            StringBuffer itemData = new StringBuffer().append(urlSplit[ITEMDATA_INDEX]);

            for (int i = ITEMDATA_INDEX + 1; i < splitLength; i++) {
                itemData.append("/");
                itemData.append(urlSplit[i]);
            }
            dataString = StringUtil.removeJsessionId(itemData.toString());
        }

        // Convert to server types
        if (   (projectString != null)
            && (  !"devtools".equals(module)
               || !(projectString.endsWith(".html")
                   || projectString.equals("runStatus")))) {
            // Reached when there is a project piece, except in the devtools module, where a piece
            // ending in .html or equal to runStatus is left alone. The path is built from the
            // lowercased string, but the templates test and goPath use the string as typed.
            ProjectPath projectPath = new ProjectPath(projectString.toLowerCase());

            // Template paths get a placeholder project path
            if (projectString.startsWith(ProjectPath.TEMPLATES_BRANCH + ".")) {
                // The folder and item paths below are then built on this placeholder.
                projectPath = new ProjectPath("foo");
            }

            // The deepest available level wins: an item path needs both folder and item pieces, a
            // folder piece alone sets the folder path, and otherwise only the project path and
            // goPath are set.
            if (folderString != null) {
                FolderPath folderPath = new FolderPath(projectPath, folderString);

                if (itemString != null) {
                    ItemPath itemPath = new ItemPath(folderPath, itemString);
                    setItemPath(request, itemPath);

                    if (dataString != null) {
                        // Item data is published only together with an item path.
                        request.setAttribute("itemData", dataString);
                    }
                } else {
                    setFolderPath(request, folderPath);
                }
            } else {
                setProjectPath(request, projectPath);
                if (myProjectGroupString != null && myProjectGroupString.startsWith("myProjectGroup")) {
                    RequestUtil.setMyProjectGroup(request);                   
                }
                setGoPath(request, projectString);
            }
        }

        // The parent's result is ignored and true is returned, so processing always goes on to the
        // action.
        super.processPreprocess(request, response);
        return true;
    }

    /**
     * Returns only the first segment of the extra path info as the action path, so that the URL
     * components following the action name are not treated as part of the action path.
     */
    protected String processPath(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String path;

        // For an include request, look for the path attribute
        path = (String) request.getAttribute("javax.servlet.include.path_info");

        if (path == null) {
            path = request.getPathInfo();
        }

        if ((path != null) && (path.length()) > 0) {
            // Examples: /go/proj.a/docs gives nextslash 3 and the action /go; /home has no second
            // slash and is returned whole; a bare / falls to /home.
            int nextslash = path.indexOf("/", 1);

            if (nextslash > 0) {
                path = path.substring(0, nextslash);
            } else if (path.length() > 1) {
                return path;
            } else {
                // No action given: go to the home page instead of failing
                return "/home";
            }

            return (path);
        }

        // Otherwise, build the path from the servlet path and this extra info
        path = (String) request.getAttribute("javax.servlet.include.servlet_path");

        if (path == null) {
            path = request.getServletPath();
        }

        // Without path info, the servlet path is used: with prefix /admin, /admin/edit.do becomes
        // /edit once the prefix and the extension are removed.
        String prefix = moduleConfig.getPrefix();

        // A servlet path outside this module's prefix is answered with 400 Bad Request, and the
        // null return makes Struts stop processing the request.
        if (!path.startsWith(prefix)) {
            log.error(getInternal().getMessage("processPath", request.getRequestURI()));
            response.sendError(HttpServletResponse.SC_BAD_REQUEST, getInternal().getMessage("processPath",
                    request.getRequestURI()));

            return (null);
        }

        path = path.substring(prefix.length());

        int slash = path.lastIndexOf("/");
        int period = path.lastIndexOf(".");

        // The extension is cut only when its dot follows the last slash, so a dot in a directory
        // name such as /v1.2/edit is left in place.
        if ((period >= 0) && (period > slash)) {
            path = path.substring(0, period);
        }

        return (path);
    }

    /**
     * The guard on _originalRequestUrl makes this run once per request, so a later forwarded or
     * included pass keeps the first URL values. The query string goes through
     * StringUtil.encodeUrlParams for the return attributes, but _originalRequestQueryString stores
     * it unchanged and is null when there was none.
     */
    protected static void initializeRequest(HttpServletRequest request) {
        if (request.getAttribute("_originalRequestUrl") == null) {

            // Create a _returnUrl attribute containing the original requested URL
            if (request.getQueryString() != null) {
                request.setAttribute("_returnUrl", request.getRequestURL().append("?").append(
                        StringUtil.encodeUrlParams(request.getQueryString())).toString());
            } else {
                request.setAttribute("_returnUrl", request.getRequestURL().toString());
            }

            // Create a _returnUri attribute containing the original requested URI
            if (request.getQueryString() != null) {
                request.setAttribute("_returnUri", request.getRequestURI() + "?"
                        + StringUtil.encodeUrlParams(request.getQueryString()));
            } else {
                request.setAttribute("_returnUri", request.getRequestURI());
            }

            request.setAttribute("_originalRequestUrl", request.getRequestURL().toString());
            request.setAttribute("_originalRequestUri", request.getRequestURI());
            request.setAttribute("_originalRequestQueryString", request.getQueryString());
        }
    }

    /**
     * Setting a project removes every folder and item attribute and the key attributes, so no
     * deeper path left from an earlier call survives.
     */
    public static void setProjectPath(ServletRequest request, ProjectPath projectPath) {
        request.setAttribute("projectPath", projectPath);

        request.removeAttribute("projectKey");
        request.removeAttribute("folderPath");
        request.removeAttribute("folderKey");
        request.removeAttribute("itemPath");
        request.removeAttribute("itemKey");
    }

    public static void setGoPath(ServletRequest request, String goPath) {
        request.setAttribute("goPath", goPath);
    }


    /**
     * The project path is taken from the folder, so the two always agree; any item left from
     * before is removed.
     */
    public static void setFolderPath(HttpServletRequest request, FolderPath folderPath) {
        request.setAttribute("projectPath", folderPath.getProjectPath());
        request.removeAttribute("projectKey");

        request.setAttribute("folderPath", folderPath);
        request.removeAttribute("folderKey");

        request.removeAttribute("itemPath");
        request.removeAttribute("itemKey");
    }

    /**
     * Sets all three levels from the item but, unlike the other setters, removes no key
     * attributes.
     */
    public static void setItemPath(ServletRequest request, ItemPath itemPath) {
        FolderPath folderPath = itemPath.getFolderPath();

        request.setAttribute("projectPath", folderPath.getProjectPath());
        request.setAttribute("folderPath", folderPath);
        request.setAttribute("itemPath", itemPath);
    }
    
    public static void setItemData(ServletRequest request, String itemData) {
        request.setAttribute("itemData", itemData);
    }

    /**
     * A submit attribute, as set by clearSubmitted, overrides the parameters. Otherwise submit or
     * sfsubmit with any value but IGNORE_SUBMIT counts: submit=Save gives true, and
     * submit=_ignore_submit gives false.
     */
    public static boolean isSubmitted(HttpServletRequest request) {
        Boolean isSub = (Boolean) request.getAttribute("submit");

        if (isSub != null) {
            return isSub.booleanValue();
        }
        if ((request.getParameter("submit") != null) && !request.getParameter("submit").equals(RequestProcessor.IGNORE_SUBMIT)) {
        	return true;
        }
        if ((request.getParameter("sfsubmit") != null) && !request.getParameter("sfsubmit").equals(RequestProcessor.IGNORE_SUBMIT)) {
        	return true;
        }
        return false;
    }

    /**
     * After this, isSubmitted returns false for the rest of the request, even if a submit
     * parameter was sent.
     */
    protected static void clearSubmitted(HttpServletRequest request) {
        request.setAttribute("submit", Boolean.FALSE);
    }

    /**
     * True only when Struts upload handling left the attribute set to TRUE; a missing attribute
     * means the limit was not exceeded.
     */
    public static boolean isFileMaxSizeExceeded(HttpServletRequest request) {
        Boolean isMaxLengthExceeded = (Boolean) request.getAttribute("org.apache.struts.upload.MaxLengthExceeded");

        return (isMaxLengthExceeded != null && isMaxLengthExceeded.booleanValue());
    }

    // Clear the cancel flag so that validation is not skipped for cancelled submits. A mapping with
    // inputThroughAction does not forward a failed check to its bare input page: the errors are
    // saved and the submit cleared, so that the action takes its input path, which loads the page's
    // lists (processActionPerform then puts the values typed back into the form).
    @Override
    protected boolean processValidate(HttpServletRequest request, HttpServletResponse response, ActionForm form,
        ActionMapping mapping) throws IOException, ServletException {
        request.removeAttribute("org.apache.struts.action.CANCEL");
        // Every mapping that reaches here must be an SfActionMapping, or the cast throws.
        if (!((SfActionMapping) mapping).isInputThroughAction()) {
            return super.processValidate(request, response, form, mapping);
        }
        // The form's own validate runs directly, and this branch returns true, so the action
        // executes even when errors were found.
        ActionErrors errors = form.validate(mapping, request);
        if (errors != null && !errors.isEmpty()) {
            request.setAttribute(Globals.ERROR_KEY, errors);
            // With the submit cleared, the action sees a request that is not submitted and takes
            // its input path.
            clearSubmitted(request);
        }
        return true;
    }

    // After a check that processValidate refused, the values typed go back over what the action's
    // input path wrote into the form: reset first, as Struts populates (a box left unticked sends
    // nothing), from the parameters by name (a multipart request has no parameter map).
    @Override
    protected ActionForward processActionPerform(HttpServletRequest request, HttpServletResponse response,
        Action action, ActionForm form, ActionMapping mapping) throws IOException, ServletException {
        // Worked out before the action runs, from what processValidate left: inputThroughAction
        // set, no submit, and saved errors.
        boolean refused = ((SfActionMapping) mapping).isInputThroughAction() && !isSubmitted(request)
            && request.getAttribute(Globals.ERROR_KEY) != null;
        ActionForward forward = super.processActionPerform(request, response, action, form, mapping);
        if (refused) {
            // Parameter values are copied name by name, keeping every value of a repeated name.
            Map<String, String[]> typed = new HashMap<String, String[]>();
            for (Enumeration<String> names = request.getParameterNames(); names.hasMoreElements();) {
                String name = names.nextElement();
                typed.put(name, request.getParameterValues(name));
            }
            form.reset(mapping, request);
            try {
                BeanUtils.populate(form, typed);
            } catch (ReflectiveOperationException e) {
                // Reflective failures from populate are rethrown as a ServletException, with the
                // cause kept.
                throw new ServletException(e);
            }
        }
        return forward;
    }
}
