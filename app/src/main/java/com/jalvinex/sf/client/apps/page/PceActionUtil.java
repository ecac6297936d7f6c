package com.jalvinex.sf.client.apps.page;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.core.service.CoreService;
import com.jalvinex.sf.client.common.access.AccessControl;
import com.jalvinex.sf.client.struts.AbstractAction;
import com.jalvinex.sf.common.configuration.SfConfiguration;
import com.jalvinex.sf.common.filter.Filter;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.configuration.ConfigurationDO;
import com.jalvinex.sf.server.services.docman.DocumentFolderList;
import com.jalvinex.sf.server.services.docman.DocumentFolderRow;
import com.jalvinex.sf.server.services.page.PageComponentDO;
import com.jalvinex.sf.server.services.page.PageDO;
import com.jalvinex.sf.server.services.page.PageList;
import com.jalvinex.sf.server.services.page.PageRow;
import com.jalvinex.sf.server.services.search.SearchQuerySyntaxException;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.PageAppFolderType;
import com.jalvinex.sf.server.types.PageApplication;
import com.jalvinex.sf.server.types.PageKey;
import com.jalvinex.sf.server.types.PageType;
import com.jalvinex.sf.server.types.Path;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;

/**
 * Common utility methods for the PCE action classes.
 */
public class PceActionUtil {

    /**
     * Matches the value String.indexOf returns when there is no match.
     */
    private static final int NOT_FOUND = -1;

    public static final String SYSTEM_DEFAULT_LOCAL = "system_default_locale";

    private static final String PARAM_PAGE_ID = "page_id";

    /**
     * Used to skip past "page_id=". For example, a match at index 4 puts the value start at 4 + 7
     * + 1 = 12.
     */
    private static final int PARAM_PAGE_ID_LEN = PARAM_PAGE_ID.length();

    /**
     * Constructor
     *
     */
    public PceActionUtil() {
    }

    /**
     * Get the list of top level pages for this project.
     *
     * @param request the servlet request.
     * @param allPages the full page list for this project.
     * @param projectPath the project path.
     * @param configMode whether or not we are in config mode.
     * @return the list of top level pages for this proejct.
     */
    public static PageList getProjectPageTabs(HttpServletRequest request, PageList allPages, ProjectPath projectPath,
            boolean configMode) {
        // Only direct children of the page application folder are kept, in allPages order. Config
        // mode keeps every one of them. Otherwise a page needs to be visible and the user needs
        // VIEW permission on it.
        Iterator it = allPages.iterator();
        PageList tabList = new PageList();
        FolderPath headPath = PageApplication.getApplicationFolder(projectPath);
        while (it.hasNext()) {
            PageRow row = (PageRow) it.next();
            if (row.getParentFolderPath().equals(headPath) && (configMode || (row.getVisible() && AccessControl
                    .hasPermission(request, PageType.CATEGORY_VIEW.VIEW, row.getPath())))) {
                tabList.add(row);
            }
        }

        return tabList;
    }

    /**
     * Get the list of top level pages for this project.
     *
     * @param request the servlet request.
     * @param allPages the full page list for this project.
     * @param projectPath the project path.
     * @param configMode whether or not we are in config mode.
     * @param homePageIdString the project home page id string.
     * @return the list of top level pages for this proejct.
     */
    public static PageList getProjectPageTabs(HttpServletRequest request, PageList allPages, ProjectPath projectPath,
            boolean configMode, String homePageIdString) {
        Iterator it = allPages.iterator();
        PageList tabList = new PageList();
        FolderPath headPath = PageApplication.getApplicationFolder(projectPath);

        while (it.hasNext()) {
            PageRow row = (PageRow) it.next();
            // Besides the first overload's rules, the home page is always kept when a non-empty
            // home page id is given, even if it is hidden. Short-circuiting means the permission
            // check runs only when the earlier conditions fail.
            if (row.getParentFolderPath().equals(headPath)
                    && (configMode || (StringUtils.isNotEmpty(homePageIdString) && row.getId().getGuid().equals(homePageIdString))
                            || (row.getVisible() && AccessControl.hasPermission(request, PageType.CATEGORY_VIEW.VIEW, row.getPath())))) {
                tabList.add(row);
            }
        }

        return tabList;
    }

    /**
     * Get the list of document folders for this project. Document folder components
     * will also be created.
     * The list is retrieved by using the listDocumentFoldersBasic.
     *
     * @param sessionKey the user session key.
     * @param path the project path
     * @return the list of document folders for this project
     */
    public static ArrayList<DocumentComponentFolder> getDocumentFolders(UserSessionKey sessionKey, ProjectPath path) {
        ArrayList<DocumentComponentFolder> docFolders = new ArrayList<DocumentComponentFolder>();

        DocumentFolderList folderList;
        try {
            // A null filter is passed, so all folders are listed.
            folderList = ServiceUtil.getDocumentService().listDocumentFoldersBasic(path, null, sessionKey);
        }
        catch (SearchQuerySyntaxException e) {
            throw new SfSystemException(e);
        }
        catch (RBACPermissionDeniedException e) {
            return null;
        }

        Iterator it = folderList.iterator();

        DocumentComponentFolder rootFolder = null;
        while (it.hasNext()) {
            DocumentFolderRow row = (DocumentFolderRow) it.next();
            // The root is a row whose parent path string is "docman". If several rows match, each
            // is built, but only the last is kept.
            if (row.getParentFolderPathString().equals("docman")) {
                rootFolder = new DocumentComponentFolder(row);
                addSubFolders(row, rootFolder, folderList);
            }
        }

        // The root comes first, followed by its descendants in the order getAllChildren returns.
        docFolders.add(rootFolder);
        docFolders.addAll(rootFolder.getAllChildren());

        return docFolders;
    }

    /**
     * Get the list of document folders for this project. Document folder components
     * will also be created.
     * The list is retrieved by using the listDocumentFoldersBasic.
     *
     * @param sessionKey the user session key.
     * @param path the project path
     * @param filter the filter passed to the folder listing
     * @return the list of document folders for this project
     */
    public static ArrayList<DocumentComponentFolder> getDocumentFoldersLight(UserSessionKey sessionKey, ProjectPath path, Filter filter) {
        ArrayList<DocumentComponentFolder> docFolders = new ArrayList<DocumentComponentFolder>();

        DocumentFolderList folderList;
        try {
            folderList = ServiceUtil.getDocumentService().listDocumentFoldersBasic(path, filter, sessionKey);
        }
        catch (SearchQuerySyntaxException e) {
            throw new SfSystemException(e);
        }
        catch (RBACPermissionDeniedException e) {
            return null;
        }

        // Builds a flat list in listing order, with no child links.
        Iterator it = folderList.iterator();
        while (it.hasNext()) {
            DocumentFolderRow row = (DocumentFolderRow) it.next();
            DocumentComponentFolder folder = new DocumentComponentFolder(row);
            docFolders.add(folder);
        }

        return docFolders;
    }

    /**
     * Get the list of sub folders for a document folder.
     *
     * @param parentRow the parent folder.
     * @param parentFolder the corresponding parent folder component.
     * @param folderList the complete folder list for this project.
     */
    private static void addSubFolders(DocumentFolderRow parentRow, DocumentComponentFolder parentFolder,
            DocumentFolderList folderList) {
        // Scans the full list for every folder, so the cost grows with the square of the folder
        // count. The recursion depth follows the folder depth.
        Iterator it = folderList.iterator();
        while (it.hasNext()) {
            DocumentFolderRow row = (DocumentFolderRow) it.next();
            if (row.getParentFolderPathString().equals(parentRow.getPathString())) {
                DocumentComponentFolder aChild = new DocumentComponentFolder(row);
                parentFolder.addChild(aChild);
                addSubFolders(row, aChild, folderList);
            }
        }
    }

    /**
     * Used to return the top parent FolderPath of a page from the PageDO.
     *
     * @param currentPageDO - a PageDO.
     * @return parentPath - the FolderPath for the top parent.
     */
    public static FolderPath getTopParent(PageDO currentPageDO) {
        // Drops everything up to the first "/" and keeps the first two dot-separated segments. For
        // example, "p/page.a.b" gives "page.a". With no "/", the whole string is kept.
        String path = currentPageDO.getPath().getPathString();

        int pathIndex = path.indexOf("/");
        path = path.substring(pathIndex + 1);

        StringTokenizer st = new StringTokenizer(path, ".");
        // A path with fewer than two segments has no top parent, so null is returned.
        if (st.countTokens() < 2) {
            return null;
        }

        String prePath = st.nextToken();
        String postPath = st.nextToken();

        return new FolderPath(currentPageDO.getPath().getProjectPathString(), prePath + "." + postPath);
    }

    /**
     * Used to return a Path from an ObjectKey.
     *
     * @param pageId - String representation of the ObjectKey (guid)
     * @param sessionKey - a UserSessionKey object
     * @return path - the Path for the Obj
     */
    public static Path returnPath(String pageId, UserSessionKey sessionKey) {
        // Returns null for a null id or an unknown object. The lookup failure is not reported.
        Path path = null;
        if (pageId != null) {
            try {
                path = getCoreService().getFolderPath(getCoreService().getFolderKey(pageId, sessionKey), sessionKey);
            }
            catch (NoSuchObjectException e) {
            }
        }

        return path;
    }

    /**
     * Process the Smart Return feature for the project home page.
     * If the query string contains the page_id parameter, perform a lookup for the specified page and place it into the 
     * request attribute "pagePath"
     * @param request the Servlet request
     * @param sessionKey user session key
     * @return the page_id guid if the smart return feature was used, otherwise null
     */
    public static String processSmartReturn(HttpServletRequest request, UserSessionKey sessionKey) {
        // The raw query string is searched, without URL decoding. A null query string returns null
        // and sets no attribute.
        String queryString = request.getQueryString();
        if (queryString != null) {
            String pageIdStr = "";
            int paramIndex = queryString.indexOf(PARAM_PAGE_ID);
            if (paramIndex != NOT_FOUND && queryString.startsWith("=", paramIndex + PARAM_PAGE_ID_LEN)) {
                // The value ends at the first "&" after the match. For example,
                // "a=1&page_id=p12&b=2" yields "p12" (indexes 12 to 15).
                int paramValueStartIndex = paramIndex + PARAM_PAGE_ID_LEN + 1;
                int endParamValueIndex = queryString.indexOf("&", paramIndex);
                if (endParamValueIndex == NOT_FOUND) {
                    pageIdStr = queryString.substring(paramValueStartIndex);
                }
                else {
                    pageIdStr = queryString.substring(paramValueStartIndex, endParamValueIndex);
                }
            }

            try {
                // "pagePath" is set only when the lookup succeeds. A missing object returns null
                // and leaves the attribute unset.
                request.setAttribute("pagePath", getCoreService().getFolderPath(getCoreService()
                        .getFolderKey(pageIdStr, sessionKey), sessionKey));
                return pageIdStr;
            }
            catch (NoSuchObjectException e) {
                return null;
            }
        }
        return null;

    }

    /**
     * Gets the system default Locale.
     * @param sessionKey the session key
     * @return the system default Locale
     */
    public static String getSystemDefaultLocale(UserSessionKey sessionKey) {
        // The session key is not used. The language of the configured system locale is returned,
        // falling back to "en" when it is empty.
        ConfigurationDO config = SfConfiguration.getConfiguration();
        String local = config.getSystemDefaultLocale().getLanguage();
        if (StringUtils.isEmpty(local)) {
            local = "en";
        }
        return local;
    }

    /**
     * get the page ojbect key for the request
     *
     * @param currentPath the current folder path
     * @param sessionKey user session key
     * @return The page ojbect key
     */
    public static PageKey getCurrentPageId(UserSessionKey sessionKey, FolderPath currentPath) {
        PageKey currentPageId = null;
        // A folder path string of "page" takes the key from the projectHomePageId preference. Any
        // other path is resolved directly.
        if (!((currentPath == null) || (currentPath.getFolderPathString().equals("page")))) {
            // The resolved key must be a PageKey, or the cast throws.
            currentPageId = (PageKey) getCoreService().getObjectKey(currentPath, sessionKey);
        }
        else if (currentPath != null) {
            String pageHomePage = AbstractAction.getPreferenceStringValue(sessionKey, currentPath.getProjectPath(),
                    "projectHomePageId");
            currentPageId = new PageKey(pageHomePage);
        }
        return currentPageId;
    }

    /**
     * Determine whether or not the user has page admin permission.
     * Currently, this is defined as create page permission.
     *
     * @param request the request.
     * @param projectPath the project path
     * @return true if the user has page admin permission, false otherwise.
     */
    public static boolean hasPageAdminPermission(HttpServletRequest request, ProjectPath projectPath) {
        // Admin permission is checked as CREATE_PAGE on the application folder, the same check as
        // hasPageCreatePermission. Changing one does not change the other.
        FolderPath pageAppFolderPath = PageApplication.getApplicationFolder(projectPath);
        return AccessControl.hasPermission(request, PageAppFolderType.CATEGORY_CREATE.CREATE_PAGE, pageAppFolderPath);

    }

    /**
     * Check the current user's permission for Page Create action. Return a
     * boolean
     * 
     * @param request - the request.
     * @param projectPath - the project path.
     * @return - true if the user has permission for Page Create action.
     */
    public static boolean hasPageCreatePermission(HttpServletRequest request, ProjectPath projectPath) {
        FolderPath pageAppFolderPath = PageApplication.getApplicationFolder(projectPath);
        return AccessControl.hasPermission(request, PageAppFolderType.CATEGORY_CREATE.CREATE_PAGE, pageAppFolderPath);
    }

    /**
     * Check the current user's permission for Page Delete action. Return a
     * boolean
     * 
     * @param request - the request.
     * @param projectPath - the project path.
     * @return - true if the user has permission for Page Delete action.
     */
    public static boolean hasPageDeletePermission(HttpServletRequest request, ProjectPath projectPath) {
        FolderPath pageAppFolderPath = PageApplication.getApplicationFolder(projectPath);
        return AccessControl.hasPermission(request, PageAppFolderType.CATEGORY_DELETE.DELETE_PAGE, pageAppFolderPath);
    }

    /**
     * Verify that the user has page admin permission.
     *
     * @param request the request.
     * @param projectPath the project path.
     * @throws RBACPermissionDeniedException if the user does not have page admin permission.
     */
    public static void verifyPageAdminPermission(HttpServletRequest request, ProjectPath projectPath)
            throws RBACPermissionDeniedException {
        // The denial message carries the project path string.
        if (!hasPageAdminPermission(request, projectPath)) {
            throw new RBACPermissionDeniedException("User does not have RBAC permission for "
                    + projectPath.getProjectPathString());
        }
    }

    // True if the page holds a lifecycle metrics component
    public static boolean hasLifecycleMetricsComponent(PageDO pageDO) {
        // Null components are skipped. The type must equal "metrics" exactly.
        for (PageComponentDO pageComponent : pageDO.getComponents()) {
            if (pageComponent != null && pageComponent.getComponentType().equals("metrics")) {
                return true;
            }
        }

        return false;
    }

    // True if the page holds a chart component
    public static boolean hasChartComponent(PageDO pageDO) {
        // Null components are skipped. The type must equal "chart" exactly.
        for (PageComponentDO pageComponent : pageDO.getComponents()) {
            if (pageComponent != null && pageComponent.getComponentType().equals("chart")) {
                return true;
            }
        }

        return false;
    }

    // True if the page holds a reports component
    public static boolean hasReportsComponent(PageDO pageDO) {
        // Null components are skipped. The type must equal "reports" exactly.
        for (PageComponentDO pageComponent : pageDO.getComponents()) {
            if (pageComponent != null && pageComponent.getComponentType().equals("reports")) {
                return true;
            }
        }

        return false;
    }

    /**
     * The service is fetched on every call, not cached.
     */
    private static CoreService getCoreService() {
        return ServiceUtil.getCoreService();
    }
}
