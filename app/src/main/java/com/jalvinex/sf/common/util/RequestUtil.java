package com.jalvinex.sf.common.util;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.jalvinex.sf.client.struts.GlobalRequestProcessor;
import com.jalvinex.sf.client.struts.RequestProcessor;
import com.jalvinex.sf.client.util.SessionManager;
import com.jalvinex.sf.common.configuration.SfConfiguration;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.configuration.ConfigurationDO;
import com.jalvinex.sf.server.services.core.PathList;
import com.jalvinex.sf.server.services.core.PathRow;
import com.jalvinex.sf.server.services.group.InvalidGroupnameException;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.FolderKey;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.GroupKey;
import com.jalvinex.sf.server.types.ItemKey;
import com.jalvinex.sf.server.types.ItemPath;
import com.jalvinex.sf.server.types.ObjectKey;
import com.jalvinex.sf.server.types.ObjectType;
import com.jalvinex.sf.server.types.Path;
import com.jalvinex.sf.server.types.PlanningFolderType;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;

/**
 * Reads what the request processors found in a request: the module and action, the project,
 * folder and item paths of the URL (/sf/&lt;module&gt;/do/&lt;action&gt;/&lt;project&gt;/&lt;folder&gt;/&lt;item&gt;/&lt;data&gt;)
 * and the keys of those objects, the original URLs, and the user of the session.
 * <p>
 * Keys are looked up once per request and kept in request attributes next to their paths.
 */
public final class RequestUtil {

    /** URI segment index of the action name ("", "sf", module, "do", action). */
    private static final int ACTION_INDEX = 4;

    /** The value of the "myProjectGroup" attribute, appended to project group paths. */
    private static final String MY_PROJECT_GROUP = "myProjectGroup";

    /** Module of the planning boards (swim lanes). */
    private static final String PROJECT_BOARDS_MODULE = "projectboards";

    /** Bundle used when the request names no module. */
    private static final String COMMON_BUNDLE = "common";

    /** Separator of {@link #getFolderFullDisplayPath(PathList)}. */
    private static final String DEFAULT_DISPLAY_PATH_SEPARATOR = " > ";

    /**
     * An instance is put into requests for the views; its methods are the static ones.
     */
    public RequestUtil() {
    }

    /*
     * ************************ User ************************
     */

    /**
     * @return the session key of the logged in user (or of the anonymous user)
     */
    public static UserSessionKey getUserSessionKey(HttpServletRequest request) {
        return SessionManager.getUserSessionKey(request);
    }

    /**
     * @return the data of the logged in user, or null
     */
    public static UserDO getUserData(HttpServletRequest request) {
        return SessionManager.getUserData(request);
    }

    /**
     * @return true if a user is logged in on the session of the request
     */
    public static boolean isLoggedIn(HttpServletRequest request) {
        return SessionManager.isLoggedIn(request.getSession());
    }

    /**
     * @return the locale of the request: see {@link #getLocale(HttpServletRequest, ConfigurationDO)}
     */
    public static Locale getUserLocale(HttpServletRequest request) {
        return getLocale(request, SfConfiguration.getConfiguration());
    }

    /**
     * The locale of a request is the logged in user's locale; without one, the first browser
     * locale the site supports (same language); without one, the site's default locale.
     *
     * @param request the request, may be null
     * @param configuration the site configuration
     * @return the locale to render the request with
     */
    public static Locale getLocale(HttpServletRequest request, ConfigurationDO configuration) {
        Locale defaultLocale = (configuration != null && configuration.getSystemDefaultLocale() != null)
                ? configuration.getSystemDefaultLocale() : Locale.getDefault();
        if (request == null) {
            return defaultLocale;
        }
        UserDO user = (request.getSession(false) == null) ? null : SessionManager.getUserData(request);
        if (user != null && user.getLocale() != null) {
            return user.getLocale();
        }
        List<Locale> supported = (configuration == null) ? null : configuration.getSystemSupportedLocales();
        if (supported != null) {
            for (Enumeration<Locale> browserLocales = request.getLocales(); browserLocales.hasMoreElements();) {
                Locale browserLocale = browserLocales.nextElement();
                for (Locale locale : supported) {
                    if (locale.getLanguage().equals(browserLocale.getLanguage())) {
                        return locale;
                    }
                }
            }
        }
        return defaultLocale;
    }

    /**
     * @return true if the user of the request is a site administrator without being a super user:
     *         a user holding at least one site-wide role
     */
    public static boolean isRestrictedSiteAdmin(HttpServletRequest request) {
        UserDO user = getUserData(request);
        if (user == null || user.getIsSuperUser()) {
            return false;
        }
        return ServiceUtil.getRBACService().listSitewideRolesByUser(user.getUsername(),
                new UserSessionKey[] { getUserSessionKey(request) }).size() > 0;
    }

    /**
     * Single sign-on of linked applications hands the user's credentials to another application,
     * so only super users may turn it on.
     *
     * @return true if the user of the request may edit the single sign-on setting
     */
    public static boolean isSSOEditable(HttpServletRequest request) {
        UserDO user = getUserData(request);
        return user != null && user.getIsSuperUser();
    }

    /**
     * @return true if the site license is valid for the user of the request
     */
    public static boolean isLicenseValid(HttpServletRequest request) {
        return ServiceUtil.getAccessControlService().isLicenseValid(new UserSessionKey[] { getUserSessionKey(request) });
    }

    /**
     * @return true if the site license (or trial) has expired
     */
    public static boolean isLicenseExpired(HttpServletRequest request) {
        return ServiceUtil.getAccessControlService().hasLicenseExpired(
                new UserSessionKey[] { getUserSessionKey(request) });
    }

    /**
     * @return true if the browser is Internet Explorer 6 or 7
     */
    public static boolean isIE6or7(HttpServletRequest request) {
        String userAgent = request.getHeader("User-Agent");
        return userAgent != null && (userAgent.contains("MSIE 6") || userAgent.contains("MSIE 7"));
    }

    /*
     * ************************ Module and action ************************
     */

    /**
     * @return the module of the request, such as "tracker", or null
     */
    public static String getModule(HttpServletRequest request) {
        return (String) request.getAttribute("modulePath");
    }

    /**
     * @return the application (module) name of the request, such as "tracker", or null
     */
    public static String getApplicationName(HttpServletRequest request) {
        return getModule(request);
    }

    /**
     * @return the message bundle of the request's module ("common" when there is no module)
     */
    public static String getBundle(HttpServletRequest request) {
        String module = getModule(request);
        return StringUtil.isEmpty(module) ? COMMON_BUNDLE : module;
    }

    /**
     * @return the action name of the request, such as "listArtifacts", or null
     */
    public static String getInputAction(HttpServletRequest request) {
        return (String) request.getAttribute("inputAction");
    }

    /**
     * @return true if the request is for a planning board (whose rows are swim lanes)
     */
    public static boolean isPlanningFolderBoardSwimLane(HttpServletRequest request) {
        return PROJECT_BOARDS_MODULE.equals(getModule(request));
    }

    /**
     * @return the value of the submit button pressed ("sfsubmit" or "submit" parameter), or null
     */
    public static String getSubmittedValue(ServletRequest request) {
        String value = request.getParameter("sfsubmit");
        return (value != null) ? value : request.getParameter("submit");
    }

    /*
     * ************************ URLs ************************
     */

    /**
     * @return the URI of the original request (before any forward), in a new buffer that the
     *         caller may append to
     */
    public static StringBuffer getRequestUri(HttpServletRequest request) {
        String uri = (String) request.getAttribute("_originalRequestUri");
        return new StringBuffer((uri != null) ? uri : request.getRequestURI());
    }

    /**
     * @return the URL of the original request (before any forward)
     */
    public static String getRequestUrl(HttpServletRequest request) {
        String url = (String) request.getAttribute("_originalRequestUrl");
        return (url != null) ? url : request.getRequestURL().toString();
    }

    /**
     * @return the query string of the original request, or null
     */
    public static String getQueryString(HttpServletRequest request) {
        return (request.getAttribute("_originalRequestUrl") != null)
                ? (String) request.getAttribute("_originalRequestQueryString") : request.getQueryString();
    }

    /**
     * @return the URI to come back to the original request, query included
     */
    public static String getReturnUri(HttpServletRequest request) {
        String uri = (String) request.getAttribute("_returnUri");
        return (uri != null) ? uri : appendQuery(getRequestUri(request).toString(), request);
    }

    /**
     * @return the URL to come back to the original request, query included
     */
    public static String getReturnUrl(HttpServletRequest request) {
        String url = (String) request.getAttribute("_returnUrl");
        return (url != null) ? url : appendQuery(getRequestUrl(request), request);
    }

    /**
     * Sets the base put in front of the application's links on the page: the given one, or none
     * (links relative to the server) for null.
     */
    public static void setUrlBase(HttpServletRequest request, String urlBase) {
        request.setAttribute("urlBase", (urlBase == null) ? "" : urlBase);
    }

    /**
     * @return the base put in front of the application's links ("" for links relative to the
     *         server)
     */
    public static String getUrlBase(HttpServletRequest request) {
        String urlBase = (String) request.getAttribute("urlBase");
        return (urlBase == null) ? "" : urlBase;
    }

    /**
     * Returns the part of the request URI that follows the action name. For example,
     * "/sf/tracker/do/viewArtifact/projects.p/tracker/artf1001" gives "projects.p/tracker/artf1001"
     * and "/sf/sfmain/do/myPage" gives "".
     *
     * The URL components that the global request processor stored for the request (which may have
     * been replaced during the request) are used when there are any.
     *
     * @return the path after the action, without leading slash; null when the URI has no action
     */
    public static String getExtraPath(HttpServletRequest request) {
        if (GlobalRequestProcessor.getUrlComponents(request) != null) {
            return GlobalRequestProcessor.getExtraPath(request);
        }
        String uri = request.getRequestURI();
        if (uri == null) {
            return null;
        }
        int semicolon = uri.indexOf(';');
        if (semicolon >= 0) {
            uri = uri.substring(0, semicolon);
        }
        String[] segments = uri.split("/");
        if (segments.length <= ACTION_INDEX) {
            return null;
        }
        StringBuilder extraPath = new StringBuilder();
        for (int i = ACTION_INDEX + 1; i < segments.length; i++) {
            if (extraPath.length() > 0) {
                extraPath.append('/');
            }
            extraPath.append(segments[i]);
        }
        return extraPath.toString();
    }

    /**
     * Checks a URL that the request asks to be sent to: it must not hold line breaks (raw or
     * encoded), which would let it split the response.
     *
     * @param url the URL, may be null
     * @return the URL unchanged
     * @throws SfSystemException if the URL holds a line break
     */
    public static String sanitzeForwardUrl(String url) {
        if (url == null) {
            return null;
        }
        String lower = url.toLowerCase(Locale.ENGLISH);
        if (url.indexOf('\r') >= 0 || url.indexOf('\n') >= 0 || lower.contains("%0d") || lower.contains("%0a")) {
            throw new SfSystemException("Invalid URL: line breaks are not allowed");
        }
        return url;
    }

    /**
     * @return the context relative URI of the trackers tab of the request's project, with the
     *         request's parameters
     */
    public static String prepareTrackersTabURI(HttpServletRequest request) {
        StringBuilder uri = new StringBuilder("/tracker/do/listTrackers/");
        uri.append(getProjectPath(request).getProjectPathString());
        String queryString = request.getQueryString();
        if (!StringUtil.isEmpty(queryString)) {
            uri.append('?').append(queryString);
        }
        return uri.toString();
    }

    /*
     * ************************ Paths and keys ************************
     */

    /**
     * @return the project path of the request, or null
     */
    public static ProjectPath getProjectPath(HttpServletRequest request) {
        return (ProjectPath) request.getAttribute("projectPath");
    }

    /**
     * @return the folder path of the request, or null
     */
    public static FolderPath getFolderPath(HttpServletRequest request) {
        return (FolderPath) request.getAttribute("folderPath");
    }

    /**
     * @return the item path of the request, or null
     */
    public static ItemPath getItemPath(HttpServletRequest request) {
        return (ItemPath) request.getAttribute("itemPath");
    }

    /**
     * @return the URL segments after the item, or null
     */
    public static String getItemData(ServletRequest request) {
        return (String) request.getAttribute("itemData");
    }

    /**
     * @return the most specific path of the request (item, folder, then project), or null
     */
    public static Path getRequestPath(ServletRequest request) {
        Path path = (ItemPath) request.getAttribute("itemPath");
        if (path == null) {
            path = (FolderPath) request.getAttribute("folderPath");
        }
        if (path == null) {
            path = (ProjectPath) request.getAttribute("projectPath");
        }
        return path;
    }

    /**
     * @return the key of the request's project, or null if the request names none
     */
    public static ProjectKey getProjectKey(ServletRequest request) {
        ProjectKey projectKey = (ProjectKey) request.getAttribute("projectKey");
        ProjectPath projectPath = (ProjectPath) request.getAttribute("projectPath");
        if (projectKey == null && projectPath != null) {
            projectKey = ServiceUtil.getCoreService().getProjectKey(projectPath,
                    new UserSessionKey[] { sessionKey(request) });
            request.setAttribute("projectKey", projectKey);
        }
        return projectKey;
    }

    /**
     * @return the key of the request's folder, or null if the request names none
     */
    public static FolderKey getFolderKey(HttpServletRequest request) {
        FolderKey folderKey = (FolderKey) request.getAttribute("folderKey");
        FolderPath folderPath = getFolderPath(request);
        if (folderKey == null && folderPath != null) {
            try {
                folderKey = ServiceUtil.getCoreService().getExistingFolderKey(folderPath,
                        new UserSessionKey[] { getUserSessionKey(request) });
            } catch (NoSuchObjectException e) {
                // no live folder has that path (e.g. the action has just deleted it)
                return null;
            }
            request.setAttribute("folderKey", folderKey);
        }
        return folderKey;
    }

    /**
     * @return the key of the request's item, or null if the request names none
     */
    public static ItemKey getItemKey(HttpServletRequest request) {
        ItemKey itemKey = (ItemKey) request.getAttribute("itemKey");
        ItemPath itemPath = getItemPath(request);
        if (itemKey == null && itemPath != null) {
            itemKey = ServiceUtil.getCoreService().getItemKey(itemPath,
                    new UserSessionKey[] { getUserSessionKey(request) });
            request.setAttribute("itemKey", itemKey);
        }
        return itemKey;
    }

    /**
     * @return the key of the request's object: its item, else its folder, else its project; null
     *         if the request names none
     */
    public static ObjectKey getRequestObjectKey(HttpServletRequest request) {
        if (getItemPath(request) != null) {
            return getItemKey(request);
        }
        return getRequestFolderOrProjectKey(request);
    }

    /**
     * @return the key of the request's folder, else of its project; null if it names neither
     */
    public static ObjectKey getRequestFolderOrProjectKey(HttpServletRequest request) {
        if (getFolderPath(request) != null) {
            return getFolderKey(request);
        }
        return getProjectKey(request);
    }

    /**
     * @return the object type of the request's object, or null if the request names none
     */
    public static ObjectType getRequestedObjectType(HttpServletRequest request) {
        ObjectKey objectKey = getRequestObjectKey(request);
        return (objectKey == null) ? null : objectKey.getObjectType();
    }

    /**
     * @return the key of the group the request shows: the "objid" parameter, else the group
     *         whose name follows the action in the URL
     * @throws InvalidGroupnameException if no group has that name
     */
    public static GroupKey getViewedGroupKey(HttpServletRequest request) throws InvalidGroupnameException {
        String objectId = request.getParameter("objid");
        if (!StringUtil.isEmpty(objectId)) {
            return new GroupKey(objectId);
        }
        String groupName = null;
        String extraPath = getExtraPath(request);
        if (!StringUtil.isEmpty(extraPath)) {
            int slash = extraPath.indexOf('/');
            groupName = (slash >= 0) ? extraPath.substring(0, slash) : extraPath;
        }
        return ServiceUtil.getGroupService().getGroupKey(groupName, new UserSessionKey[] { getUserSessionKey(request) });
    }

    /*
     * ************************ Project groups ************************
     */

    /**
     * @return true if the request's project is a project group
     */
    public static boolean isProjectGroup(HttpServletRequest request) {
        return isProjectGroupPath(getProjectPath(request));
    }

    /**
     * @return true if the project group was reached from the user's own project groups
     */
    public static boolean isMyProjectGroup(HttpServletRequest request) {
        return request.getAttribute(MY_PROJECT_GROUP) != null;
    }

    /**
     * Marks the request as showing one of the user's own project groups. The attribute holds the
     * path segment to add to the project group path in links.
     */
    public static void setMyProjectGroup(HttpServletRequest request) {
        request.setAttribute(MY_PROJECT_GROUP, "/" + MY_PROJECT_GROUP);
    }

    /**
     * Marks the request as showing one of the user's own project groups when the parameter says
     * the user came from there.
     *
     * @param parameterName the parameter naming where the user came from
     */
    public static void setMyProjectGroupByParam(HttpServletRequest request, String parameterName) {
        String from = request.getParameter(parameterName);
        if (from != null && from.startsWith(MY_PROJECT_GROUP)) {
            setMyProjectGroup(request);
        }
    }

    /**
     * Makes sure the request's project is a project group. The URL may name the project group by
     * its path, or by its id, in which case its path is put in the request.
     *
     * @return true if the request names a project group
     */
    public static boolean processProjectGroupIdInURL(HttpServletRequest request) {
        if (isProjectGroup(request)) {
            return true;
        }
        String goPath = (String) request.getAttribute("goPath");
        if (StringUtil.isEmpty(goPath) || goPath.indexOf('.') >= 0) {
            return false;
        }
        try {
            ProjectKey projectKey = new ProjectKey(goPath);
            ProjectPath projectPath = ServiceUtil.getCoreService().getProjectPath(projectKey,
                    new UserSessionKey[] { getUserSessionKey(request) });
            if (!isProjectGroupPath(projectPath)) {
                return false;
            }
            RequestProcessor.setProjectPath(request, projectPath);
            request.setAttribute("projectKey", projectKey);
            return true;
        } catch (NoSuchObjectException e) {
            return false;
        }
    }

    private static boolean isProjectGroupPath(ProjectPath projectPath) {
        return projectPath != null && projectPath.getProjectPathString().startsWith(
                ProjectPath.PROJECT_GROUPS_BRANCH.getProjectPathString() + ".");
    }

    /*
     * ************************ Planning folder display paths ************************
     */

    /**
     * @return the titles of the planning folders of the ancestor list, separated by " &gt; "
     */
    public static String getFolderFullDisplayPath(PathList paths) {
        return getFolderFullDisplayPath(paths, DEFAULT_DISPLAY_PATH_SEPARATOR);
    }

    /**
     * @param paths an ancestor list (projects, then folders from the top down)
     * @param separator the text between two titles
     * @return the titles of the planning folders of the list, top down
     */
    public static String getFolderFullDisplayPath(PathList paths, String separator) {
        StringBuilder displayPath = new StringBuilder();
        for (String title : getPlanningFolderTitles(paths)) {
            if (displayPath.length() > 0) {
                displayPath.append(separator);
            }
            displayPath.append(title);
        }
        return displayPath.toString();
    }

    /**
     * @param paths an ancestor list, may be null
     * @return the titles of the planning folders of the list, top down (empty for null)
     */
    public static String[] getNewPfPathForDisplay(PathList paths) {
        List<String> titles = getPlanningFolderTitles(paths);
        return titles.toArray(new String[titles.size()]);
    }

    private static List<String> getPlanningFolderTitles(PathList paths) {
        List<String> titles = new ArrayList<String>();
        if (paths == null) {
            return titles;
        }
        for (Iterator iterator = paths.iterator(); iterator.hasNext();) {
            PathRow row = (PathRow) iterator.next();
            if (PlanningFolderType.getType().equals(row.getType())) {
                titles.add(row.getTitle());
            }
        }
        return titles;
    }

    private static String appendQuery(String base, HttpServletRequest request) {
        String queryString = getQueryString(request);
        return StringUtil.isEmpty(queryString) ? base : base + "?" + queryString;
    }

    private static UserSessionKey sessionKey(ServletRequest request) {
        return (request instanceof HttpServletRequest) ? getUserSessionKey((HttpServletRequest) request) : null;
    }
}
