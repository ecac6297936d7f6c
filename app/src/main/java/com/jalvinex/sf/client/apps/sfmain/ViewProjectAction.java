/*
 * Builds the data for a project's home view and forwards to the project home template. The request
 * handler checks view permission, rejects root and branch paths, loads the project, its members,
 * admins, categories and sanitized news into one ViewProjectData object, then passes that object
 * to helpers that add to it. The page helper resolves the current page, its navigation tree,
 * configure mode, license flags, document folders and the expanded-navigation cookie. The
 * remote-publishing helper maps the request URL to a file under the configured publish directory,
 * or to a help page when none is found. Both helpers also set request attributes for the template;
 * rendering happens only if neither returns a forward.
 */
package com.jalvinex.sf.client.apps.sfmain;

import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.categorization.service.CategorizationService;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.server.types.LicenseType;
import com.galroto.ctf.dataobject.attachment.AttachmentData;
import com.galroto.ctf.dataobject.news.NewsPostData;
import com.galroto.ctf.group.service.GroupService;
import com.galroto.ctf.news.service.NewsService;
import com.galroto.ctf.page.service.PageService;
import com.jalvinex.sf.client.apps.page.PageNav;
import com.jalvinex.sf.client.apps.page.PceActionUtil;
import com.jalvinex.sf.client.apps.page.ProjectPagePreferences;
import com.jalvinex.sf.client.common.access.AccessControl;
import com.jalvinex.sf.client.struts.AbstractAction;
import com.jalvinex.sf.client.struts.SfActionServlet;
import com.jalvinex.sf.client.uiframework.TemplatedWidget;
import com.jalvinex.sf.client.util.FieldUtil;
import com.jalvinex.sf.client.util.SessionManager;
import com.jalvinex.sf.client.util.SessionMessages;
import com.jalvinex.sf.client.util.TreeUtil;
import com.jalvinex.sf.common.TeamForgeCookie;
import com.jalvinex.sf.common.configuration.SfConfiguration;
import com.jalvinex.sf.common.filter.FilterOrCombiner;
import com.jalvinex.sf.common.filter.StringFilter;
import com.jalvinex.sf.common.util.HtmlSanitizer;
import com.jalvinex.sf.common.util.MessageUtil;
import com.jalvinex.sf.common.util.RequestUtil;
import com.jalvinex.sf.common.util.TagUtils;
import com.jalvinex.sf.customization.widgets.Button;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.configuration.ConfigurationDO;
import com.jalvinex.sf.server.services.core.InvalidPathException;
import com.jalvinex.sf.server.services.core.ProjectDO;
import com.jalvinex.sf.server.services.core.ProjectMemberList;
import com.jalvinex.sf.server.services.core.ProjectMemberRow;
import com.jalvinex.sf.server.services.docman.DocumentFolderListFilter;
import com.jalvinex.sf.server.services.group.GroupList;
import com.jalvinex.sf.server.services.integration.ExternalSystemInvalidException;
import com.jalvinex.sf.server.services.page.PageComponentDO;
import com.jalvinex.sf.server.services.page.PageComponentSettingDO;
import com.jalvinex.sf.server.services.page.PageDO;
import com.jalvinex.sf.server.services.page.PageList;
import com.jalvinex.sf.server.services.page.PageRow;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.services.user.UserList;
import com.jalvinex.sf.server.services.user.UserRow;
import com.jalvinex.sf.server.types.FolderKey;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.NewsAppFolderType;
import com.jalvinex.sf.server.types.NewsPostType;
import com.jalvinex.sf.server.types.PageKey;
import com.jalvinex.sf.server.types.PageType;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.ProjectType;
import com.jalvinex.sf.server.types.SfMainApplication;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Struts action called when a user wants to see a particular project.
 *
 *
 * @see ViewProjectData
 * @see AbstractAction
 */
public class ViewProjectAction
    extends AbstractAction {

    /** Logger for this class */
    private static final Logger smLogger = Logger.getLogger(ViewProjectAction.class);

    /**
     * Name under which the filled ViewProjectData is registered with the templated widget before
     * the "view" forward.
     */
    public static final String PROJECT = "project";
    public static final int SUBPROJECTS_BOX_LIMIT = 3;

    /** Where this action forwards (sfmain/project_home.vm) */
    private static final String TEMPLATE_PATH =
        "sfmain/project_home.vm";

    /**
     * Parameter that indicates if user's setting is ON/OFF for Project Configure Mode
     */
    private static final String TOGGLE_PPE_CONFIG_MODE = "toggle_pages_config";

    /** Project Home Pages Related */

    private static final String TOKEN = ".";

    /**
     * Used both as the session message category for page errors and as the key prefix that decides
     * whether trackAction records the visit.
     */
    private static final String PAGE_PREFIX = "page";

    /**
     * Home page setting of a project that turns on remote publishing, checked in protectedExecute
     * and again in handleRemotePublishPage.
     */
    private static final String REMOTE_PUBLISH_CHECK = "remote-publishing";

    /**
     * Marker looked for in the request URL; the text after it is treated as the project name
     * followed by a path inside the published site.
     */
    private static final String PROJECT_ROOT_PATH = "sf/projects/";

    /**
     * First segment of every published-page path; projectHomeFileExists and isDirectory strip
     * everything up to the first separator, so this segment never reaches the file system.
     */
    private static final String PUBISH_DIR = "publish/";

    /**
     * Appended after the publish folder name to reach a site's default page, giving e.g.
     * "publish/X/www/index.html".
     */
    private static final String PROJECT_HOME_FILE = "/www/index.html";

    /**
     * Default file name tried first when a published URL names a directory.
     */
    private static final String INDEX_HTML = "index.html";

    /**
     * Fallback default file name, tried only when index.html is not found in the directory.
     */
    private static final String INDEX_HTM = "index.htm";

    /**
     * Generates the form data and forwards to the sfmain/project_home.vm template.
     *
     * @param actionMapping
     * @param actionForm unused
     * @param request
     * @param response
     * @return appropriate forward
     * @throws com.galroto.ctf.common.exceptions.NoSuchObjectException
     */
    @Override
    protected ActionForward protectedExecute( final ActionMapping actionMapping,
                                              final ActionForm actionForm,
                                              final HttpServletRequest request,
                                              final HttpServletResponse response )
        throws NoSuchObjectException, ExternalSystemInvalidException, RBACPermissionDeniedException {

        // Single holder for everything the template shows; the helpers below write into this same
        // instance, so its state builds up across the whole request.
        ViewProjectData actionData = new ViewProjectData();
        actionData.setServletConfig( getServlet().getServletConfig());
        actionData.setSessionKey(getSessionKey());

        // The token attribute is optional; when absent an empty string is stored, so the template
        // never receives null.
        Object xsrfCookie = request.getAttribute("_xsrftoken");
        String xsrfCookieValue = "";
        if (xsrfCookie != null)
        {
            xsrfCookieValue = xsrfCookie.toString();
        }
        actionData.setXsrftoken(xsrfCookieValue);

        // projectPath and projectId come from the current request context; projectDO stays null
        // unless the block below loads it.
        ProjectPath projectPath = getProjectPath();
        ProjectKey projectId = getProjectKey();
        ProjectDO projectDO = null;


        // check permissions
        if ( !AccessControl.hasPermission(
            request, ProjectType.CATEGORY_VIEW.VIEW, projectPath)) {
            // Denial is raised before any project data is loaded, so a user without view rights
            // triggers no service calls.
            throw new RBACPermissionDeniedException();
        }

        // The project root and the project branches cannot be viewed as a project
        validateProjectPath(projectPath);

        // The same session key is passed to every service call below, wrapped in a one-element
        // array.
        GroupService grpService = ServiceUtil.getGroupService();
        UserSessionKey userSessionKey = getSessionKey();
        // Configuration drives hosted mode, join restrictions and whether remote publishing is
        // disabled.
        ConfigurationDO config = SfConfiguration.getConfiguration();

        // Stays null until it is read from the user's preferences after the project block;
        // handlePceHomePage and the error handler both depend on it.
        String homePageIdString = null;

        // Project, member, admin and category data are loaded only when a project path is present.
        if ( projectPath != null ) {

            projectDO =
                getCoreService().getProjectData( projectId, true, true, new UserSessionKey[] { userSessionKey });

            // Members are held in their own list; the combined members-and-admins list below
            // drives the admin check, the member list drives the membership check.
            ProjectMemberList memberList =
                getCoreService().getProjectMembers( projectId, false, new UserSessionKey[]{userSessionKey});

            UserList adminList = new UserList();
            adminList = getCoreService().getProjectMembersAndAdmins((ProjectKey)projectDO.getId(), new UserSessionKey[]{userSessionKey});


            GroupList adminGroupList = new GroupList();
            adminGroupList = grpService.getMemberGroupsWithAdminPermission((ProjectKey)projectDO.getId(),
            		                                new UserSessionKey[]{userSessionKey});


            // currently getting categories for project given guid
            CategorizationService categorization = ServiceUtil.getCategorizationService();
            // Categories are looked up by the project's key and stored directly for the template.
            actionData.setCategoryList(categorization.getProjectCategories(
                projectDO.key(), new UserSessionKey[] {userSessionKey}));

            actionData.setHostedMode(config.getIsHostedMode());

            actionData.setProjectId(projectDO.key().getGuid());
            actionData.setProjectData(projectDO);
            actionData.setProjectPath(projectDO.getPath().getPathString());
            actionData.setAdminList(adminList);
            actionData.setAdminGroupList(adminGroupList);
            actionData.setMemberList(memberList);
            actionData.setPreserveHtmlHead(projectDO.getPreserveHtmlHead());

            // With no current user the admin flag is left unset, so the template treats the viewer
            // as a non-admin.
            UserDO currentUser = getUserData();
            
            // populate whether or not the current user is an admin for this project and member
            if ( currentUser != null )
            {
            	// Super users count as project admins without a lookup; other users are matched by
            	// username against the members-and-admins list, stopping at the first match.
            	if ( !currentUser.getIsSuperUser() )
            {
            	 for ( Object anAdminList : adminList )
                 {
                	 final UserRow userRow = (UserRow) anAdminList;
                     if ( userRow.getUsername().equals(currentUser.getUsername()) )
                	 {
                    	 actionData.setProjectAdmin(true);
                    	 break;
                	 }
                 }
            }
            	else
            	{
            		actionData.setProjectAdmin(true);
            	}

            }

            // Membership compares the session's user name with each member row; the loop does not
            // stop early, but any single match sets the flag.
            boolean isProjectMember = false;
            Iterator iter = memberList.iterator();
            while (iter.hasNext()) {
                ProjectMemberRow row = (ProjectMemberRow) iter.next();
                if (SessionManager.getUserName(request).equals(row.getUsername())) {
                    isProjectMember = true;
                }
            }
            actionData.setProjectMember(isProjectMember);

                // Disk usage and quota are fetched only in hosted mode; otherwise both fields keep
                // their defaults.
                if (this.isHostedMode()) {
                    long diskUsage = ServiceUtil.getFileStorageService().getProjectDiskUsage(
                        this.getProjectKey(),
                        new UserSessionKey[]{userSessionKey});
                    long diskQuota = getCoreService().getProjectQuota(this.getProjectKey(),
                        new UserSessionKey[]{userSessionKey});
                    actionData.setDiskUsage(diskUsage);
                    actionData.setDiskQuota(diskQuota);
                }
        }

            // News is loaded for every request, even when the project block above was skipped.
            NewsService news = ServiceUtil.getNewsService();
            List<NewsPostData> newsList = news.getNews(getProjectPath(),
                new UserSessionKey[]{SessionManager.getUserSessionKey(request)});
            for (NewsPostData obj : newsList) {
                // Each title is first sanitized and then HTML-escaped, so any markup left after
                // sanitizing is shown as text.
                obj.setTitle(StringEscapeUtils.escapeHtml(HtmlSanitizer.sanitize(obj.getTitle())));
                // The body goes through the same sanitize-then-escape steps; links are replaced
                // only after escaping, so the markup they add is not escaped again.
                obj.setNewsPostBody(TagUtils.replaceLinks(
                        StringEscapeUtils.escapeHtml(
                                HtmlSanitizer.sanitize(
                                        obj.getNewsPostBody())), request));
            }
            actionData.setNewsList(newsList);


        // The project home page id is a per-user preference stored under "projectHomePageId" for
        // this project path.
        homePageIdString =
                getPreferenceStringValue(userSessionKey, projectPath, "projectHomePageId");

        // handlePceHomePage fills the page-related fields of actionData; a non-null forward from
        // it ends the request early.
        try{

        final ActionForward forward = handlePceHomePage(actionMapping, request, response, userSessionKey, 
                projectId, actionData, homePageIdString, projectPath);
        if (forward != null) {
            return forward;
        }
        } catch(InvalidPathException ipe){
            
            // An InvalidPathException while building the page view is answered by reloading the
            // configured home page and forwarding to its path through the "invalidPage" forward.
            PageService pageApp = ServiceUtil.getPageService();
            PageDO homePage =
                pageApp.getPageData( new PageKey(homePageIdString), new UserSessionKey[]{userSessionKey});
            
            // The message is queued in the session under the page category, so it can appear after
            // the forward.
            SessionMessages.addSessionMessage( request, PAGE_PREFIX, "page.doesnt.exist.error" );
            return findForward(actionMapping,homePage.getPath(),"invalidPage");
        }


        // ------------------------------------------------------
        // Diplay Join/Request Project as Role button appropriately
        // ------------------------------------------------------
        if (isLoggedIn() && !isHostedMode() && !config. getRestrictJoinProject()) {
            // Buttons are offered only to logged-in users outside hosted mode when joining is not
            // restricted: non-members get a join button, members who are not admins get a
            // request-role button, and admins get neither.
            if (!actionData. isProjectMember()) {
                // The button URL is the context path plus "/sfmain/do/joinProject/" plus the
                // project path string, e.g. "/ctx/sfmain/do/joinProject/" followed by that path.
                Button joinProjectButton = new Button(request);
                joinProjectButton.setUrl(request.getContextPath() + "/sfmain/do/joinProject/" +
                        getProjectPath().getProjectPathString());
                joinProjectButton.setApplicationName("sfmain");
                joinProjectButton.setLabelKey("view_project.left_nav.project_box.join_button");
                joinProjectButton.setButtonStyle("btn-rounded");
                actionData.setJoinProjectButton(joinProjectButton);
            } else {
                if (!actionData. isProjectAdmin()) {
                    // Same layout as the join button, pointing at the requestRole action for this
                    // project.
                    Button requestRoleButton = new Button(request);
                    requestRoleButton.setUrl(request.getContextPath() + "/sfmain/do/requestRole/" +
                            getProjectPath().getProjectPathString());
                    requestRoleButton.setApplicationName("sfmain");
                    requestRoleButton.setLabelKey("view_project.left_nav.project_box.request_role_button");
                    requestRoleButton.setButtonStyle("btn-rounded");
                    actionData.setRequestRoleButton(requestRoleButton);
                }
            }
        }

        // The published site replaces the page view only when the URL does not contain "/sf/go",
        // the project's home page is set to remote publishing, and remote publishing is not
        // disabled in configuration.
        if (RequestUtil.getRequestUrl(request).indexOf("/sf/go") < 0 &&
                REMOTE_PUBLISH_CHECK.equals(projectDO.getHomePage()) && !config.getDisableRemotePublishing()) {

            try {
                // A NoSuchObjectException here is logged and processing continues with the normal
                // page render.
                final ActionForward forward = handleRemotePublishPage(actionMapping, request, projectDO, actionData);
            if (forward != null) {
                return forward;
            }
            } catch(NoSuchObjectException ipe){
                smLogger.error( ipe.getMessage(), ipe);

            }
        }

        // Render page
        TemplatedWidget.makeTemplatedWidget( PROJECT, actionData, TEMPLATE_PATH);

        // Reached when neither helper returned a forward; the template reads the widget registered
        // just above.
        return actionMapping.findForward("view");
    }

    /**
     *
     * @param actionMapping
     * @param request
     * @param projectDO
     * @param actionData
     * @return
     * @throws com.galroto.ctf.common.exceptions.NoSuchObjectException
     * @throws com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException
     * @throws com.jalvinex.sf.server.services.integration.ExternalSystemInvalidException
     */
    private ActionForward handleRemotePublishPage( ActionMapping actionMapping, HttpServletRequest request,
            ProjectDO projectDO, ViewProjectData actionData)
            throws NoSuchObjectException, RBACPermissionDeniedException, ExternalSystemInvalidException {
        // Maps the request URL to a page inside the publish directory and records either that page
        // or a generated help page in actionData; every path through this method returns null.
        String requestUrl = RequestUtil.getRequestUrl(request);

        // URL segments are split and rejoined with the platform file separator, which is "/" on
        // Unix-like hosts.
        String delimeter = File.separator;

        String templatePath = null;
            boolean publishOption = false;
            boolean remoteHelp = false;

            // When called from protectedExecute this is always true, because the caller checks the
            // same home page setting.
            if (projectDO.getHomePage().equals(REMOTE_PUBLISH_CHECK)) {
                publishOption = true;
            }

        // Position of "sf/projects/" in the full request URL; the branch below requires it to
        // appear after the first character.
        int index = requestUrl.indexOf(PROJECT_ROOT_PATH);

        // The checkout string is needed on every branch, either for its last segment or for the
        // help page.
        String checkoutString = FieldUtil.checkOutString(getSessionKey(), getProjectPath(), getUserName());

        if (index > 0) {

            // For a URL ending in "sf/projects/myproj/docs/a.html" this gives
            // "myproj/docs/a.html", which splits into ["myproj","docs","a.html"].
            String projectHome = requestUrl.substring(index + PROJECT_ROOT_PATH.length());

            String[] temp = projectHome.split(delimeter);
            // The project segment from the URL is replaced by the text after the last "/" of the
            // checkout string, here called X, which is the folder name used under the publish
            // directory.
            temp[0] = checkoutString.substring(checkoutString.lastIndexOf("/") + 1);

            if (temp.length > 1) {

                // Every element is followed by a separator, so the example becomes
                // "X/docs/a.html/" with a trailing separator.
                for (int i = 0; i < temp.length; i++) {
                    if (templatePath != null) {
                        templatePath = templatePath + temp[i] + delimeter;
                    } else {
                        templatePath = temp[i] + delimeter;
                    }
                }

                // Drops the leading X segment, leaving "docs/a.html/" in the example.
                templatePath = templatePath.substring(templatePath.indexOf(delimeter) + 1);
                // Rebuilds the full path as "publish/X/www/docs/a.html/"; X is added back in this
                // fixed position.
                templatePath = PUBISH_DIR + temp[0] + File.separator + "www" + delimeter + templatePath;

                // An existing file is shown as the project home page, and the "disableOn"
                // attribute is set for the template.
                if (projectHomeFileExists(templatePath)) {

                    actionData.setProjectHomePagePresent(true);
                    request.setAttribute("disableOn", true);
                    actionData.setProjectHomePage(templatePath);

                } else if (templatePath.indexOf(INDEX_HTML) > 0 && !projectHomeFileExists(templatePath)) {

                    // A requested index.html that does not exist produces the remote help page
                    // instead, with the checkout string shown in it and set as a request
                    // attribute.
                    request.setAttribute("checkoutString", checkoutString);
                    String helpContents = constructRemoteHelpPage(checkoutString);
                    request.setAttribute("disableOn", true);
                    actionData.setShowRemoteHelp(true);
                    actionData.setRemoteHelpPage(helpContents);

                } else {

                    // For a directory the path already ends with a separator, so "index.html",
                    // then "index.htm", is appended; if neither exists, the site's www/index.html
                    // is used without checking that it exists.
                    if (isDirectory(templatePath)) {

                        String dirPath = templatePath + INDEX_HTML;
                        String htmPath = templatePath + INDEX_HTM;

                        if (projectHomeFileExists(dirPath)) {
                            actionData.setProjectHomePage(dirPath);
                        } else if (projectHomeFileExists(htmPath)) {
                            actionData.setProjectHomePage(htmPath);
                        } else {
                            templatePath = PUBISH_DIR + temp[0] + PROJECT_HOME_FILE;
                            actionData.setProjectHomePage(templatePath);
                        }

                    } else {
                        // Any other path that is neither a file nor a directory also falls back to
                        // the site's www/index.html.
                        templatePath = PUBISH_DIR + temp[0] + PROJECT_HOME_FILE;
                        actionData.setProjectHomePage(templatePath);
                    }
                    // Both fallback branches mark the home page as present, even though the chosen
                    // file was not checked.
                    request.setAttribute("disableOn", true);
                    actionData.setProjectHomePagePresent(true);

                }

            //Project Home Page Request - no static and freemarker page
            } else if (temp.length == 1 && publishOption) {

                // Reached when the URL ends at the project segment, e.g. "sf/projects/myproj" or
                // "sf/projects/myproj/", since split drops trailing empty strings; this gives
                // "publish/X/www/index.html".
                templatePath = PUBISH_DIR + temp[0] + PROJECT_HOME_FILE;
                // Replacing ".html" gives "publish/X/www/index.htm", tried when the .html file is
                // absent.
                String htmFile = templatePath.replace(".html", ".htm");

                if (projectHomeFileExists(templatePath)) {
                    actionData.setProjectHomePagePresent(true);
                    request.setAttribute("disableOn", true);
                    actionData.setProjectHomePage(templatePath);
                } else if (projectHomeFileExists(htmFile)) {
                    request.setAttribute("disableOn", true);
                    actionData.setProjectHomePagePresent(true);
                    actionData.setProjectHomePage(htmFile);
                } else {

                    // Neither default file exists, so the help page explaining how to publish is
                    // shown instead.
                    request.setAttribute("checkoutString", checkoutString);
                    String helpContents = constructRemoteHelpPage(checkoutString);
                    request.setAttribute("disableOn", true);
                    actionData.setShowRemoteHelp(true);
                    actionData.setRemoteHelpPage(helpContents);

                }

            }

        // Request URL without the project root path
        } else {

            
            // Without "sf/projects/" in the URL the folder name comes from the project name plus
            // "-publishing"; for a project named demo this is
            // "publish/demo-publishing/www/index.html".
            if (publishOption) {

                templatePath = PUBISH_DIR + getProjectPath().getProjectName() + "-publishing" + PROJECT_HOME_FILE;
                String htmFile = templatePath.replace(".html", ".htm");

                if (projectHomeFileExists(templatePath)) {

                    actionData.setProjectHomePagePresent(true);
                    request.setAttribute("disableOn", true);
                    actionData.setProjectHomePage(templatePath);

                } else if (projectHomeFileExists(htmFile)) {
                    request.setAttribute("disableOn", true);
                    actionData.setProjectHomePagePresent(true);
                    actionData.setProjectHomePage(htmFile);

                } else {

                    request.setAttribute("checkoutString", checkoutString);
                    String helpContents = constructRemoteHelpPage(checkoutString);
                    request.setAttribute("disableOn", true);
                    actionData.setShowRemoteHelp(true);
                    actionData.setRemoteHelpPage(helpContents);
                }
            }
        }
        // Results are passed back only through actionData and request attributes.
        return null;

    }

        /**
     *
     * @param actionMapping
     * @param request
     * @param response
     * @param userSessionKey
     * @param projectId
     * @param actionData
     * @return
     * @throws com.galroto.ctf.common.exceptions.NoSuchObjectException
     * @throws com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException
     */
    private ActionForward handlePceHomePage( ActionMapping actionMapping, HttpServletRequest request, HttpServletResponse response, UserSessionKey userSessionKey,
             ProjectKey projectId, ViewProjectData actionData, String homePageIdString, ProjectPath projectPath)
            throws NoSuchObjectException, RBACPermissionDeniedException {
        // All project pages are loaded once and reused for the tab list and for building every
        // navigation subtree.
        PageService pageApp = ServiceUtil.getPageService();
        PageList allPages = pageApp.getProjectPages( projectId, new UserSessionKey[]{userSessionKey});

        PageDO currentPageDO = null;


            FolderPath pageFolderPath = getFolderPath();
            // With no folder path in the request the home page from preferences is shown;
            // otherwise the folder path is resolved to a page key and that page is loaded.
            if(pageFolderPath == null){
            //homepage
                currentPageDO = pageApp.getPageData( new PageKey(homePageIdString), new UserSessionKey[]{userSessionKey});
            }
            else {
            //all the other pages
                PageKey pageKey = (PageKey)getCoreService().getObjectKey(pageFolderPath, new UserSessionKey[] {userSessionKey});
                currentPageDO = pageApp.getPageData( pageKey, new UserSessionKey[]{userSessionKey});
            }

            // Page admin needs both page-create permission and a valid license; delete permission
            // is checked separately and does not depend on the license.
            boolean isLicenseValid = getAccessControlService().isLicenseValid(
                    new UserSessionKey[]{userSessionKey});
            boolean isPageAdmin = PceActionUtil.hasPageCreatePermission(request,
                    projectPath) && isLicenseValid;
            boolean hasPageDeletePermissions = PceActionUtil.hasPageDeletePermission(request, projectPath);
            actionData.setPageAdmin(isPageAdmin);

            ProjectPagePreferences pref = ProjectPagePreferences.getPreferences(request);

            //Toggle the preference if the request parameter is found
            if (isPageAdmin || hasPageDeletePermissions) {
                // The toggle parameter is honoured only for users who can create or delete pages;
                // Boolean.parseBoolean treats any value other than "true", ignoring case, as
                // false, and the new mode is saved to the user's preferences.
                String configModeStr = request.getParameter(TOGGLE_PPE_CONFIG_MODE);
                if (StringUtils.isNotEmpty(configModeStr)) {
                    boolean newMode = Boolean.parseBoolean(configModeStr);
                    pref.setConfigureMode(newMode);
                    pref.saveUserPreferences(request);
                }
            }

            // Configure mode counts only when the user can also create or delete pages, so a stale
            // preference gives no edit rights to others.
            actionData.setConfigAdminMode(
            		(pref.isConfigureMode() && isPageAdmin)
            		|| (pref.isConfigureMode() && hasPageDeletePermissions));
            actionData.setPageDeletePermission(pref.isConfigureMode() && hasPageDeletePermissions);
            // Both flags are also exposed as strings in request attributes, for templates that
            // read request attributes rather than actionData.
            request.setAttribute("hasPageDeletePerm", Boolean.toString(hasPageDeletePermissions));
            request.setAttribute(TOGGLE_PPE_CONFIG_MODE,
                    Boolean.toString(pref.isConfigureMode()));

            // top level pages shown to the user
            final PageList userVisibleTopLevelPages = PceActionUtil.getProjectPageTabs(
                    request, allPages, projectPath, actionData.isConfigAdminMode(), homePageIdString);

            // homePageIdString is dereferenced here, so it must be non-null whenever the page view
            // is built.
            actionData.setIsCurrentPageHomePage(homePageIdString.equals(currentPageDO.key().getGuid()));
            actionData.setFolderPath( currentPageDO.getPath().getPathString());
            actionData.setCurrentPageData( currentPageDO );
            // The navigation list must be set before isTopLevel, determineExpandedNavs and
            // isPageAvailable run, because each of them reads it back from actionData.
            actionData.setNavPageList( getSubpages( userVisibleTopLevelPages, allPages, currentPageDO, actionData, actionData.isConfigAdminMode()));
            actionData.setIsCurrentPageTopLevelPage(isTopLevel(currentPageDO, actionData));
            actionData.setIsCurrentPageFreeFormPage(isCurrentPageFreeForm(currentPageDO));
            // Uses the request's folder path rather than the loaded page, so on the home page,
            // where there is no folder path, this is false.
            actionData.setIsParentPageFreeFormPage(isParentFreeForm(currentPageDO, userSessionKey));

            actionData.setSessionKey(userSessionKey);

            PageComponentDO[] comps =  currentPageDO.getComponents();
            // Arrays.asList wraps the component array without copying it.
            actionData.setComponentList(Arrays.asList(comps));

            // Determine currentuser license
            final Map<LicenseType, Boolean> licenseMap = getUserLicenseMap();
            // Each lookup is unboxed to a primitive boolean, so every license type read here must
            // have an entry in the map, or the unboxing throws NullPointerException.
            final boolean isSCMUser = licenseMap.get(LicenseType.SCM);
            final boolean isALMUser = licenseMap.get(LicenseType.ALM);
            final boolean isVCUser = licenseMap.get(LicenseType.VC);
            final boolean isDevOpsUser = licenseMap.get(LicenseType.DEVOPS);
            final boolean isTrackersUser = licenseMap.get(LicenseType.TRACKERS);
            final boolean isCollaborationUser = licenseMap.get(LicenseType.COLLABORATION);
            actionData.setIsALMUser(isALMUser);
            actionData.setIsSCMUser(isSCMUser);
            actionData.setIsVCUser(isVCUser);
            actionData.setIsDevOpsUser(isDevOpsUser);
            actionData.setIsTrackersUser(isTrackersUser);
            actionData.setIsCollaborationUser(isCollaborationUser);

            // Document folder data is loaded only for users holding an ALM or collaboration
            // license.
            if ((isALMUser || isCollaborationUser) ) {
                //Populate document folders list only if it is in edit mode AND
                //Documents component is available on the page else skip the loading of
                // document folder list which is an heavy operation
                if (actionData.isConfigAdminMode()) {
                    // In configure mode the full folder list is loaded once if any documents
                    // component is on the page, for the editors to choose from.
                    for (PageComponentDO comp : comps) {
                        if (comp != null && "documents".equals(comp.getComponentType())) {
                            actionData.setDocumentFolders(PceActionUtil.getDocumentFolders(getSessionKey(), getProjectPath()));
                            break;
                        }
                    }
                } else {
                    // Outside configure mode only the folders that the page's documents components
                    // point to are loaded, combined with OR into one filter.
                    FilterOrCombiner filter = new FilterOrCombiner();

                    for (PageComponentDO comp : comps) {
                        if (comp != null && "documents".equals(comp.getComponentType())) {
                            // Reads the first setting of each documents component as its folder
                            // path, so such a component must have at least one setting; a null
                            // value adds no filter.
                            PageComponentSettingDO settingDO = comp.getSettings().get(0);
                            String path = settingDO.getSettingValue();
                            if (path != null) {
                                FolderPath folderPath = FolderPath.createFolderPathFromString(path);
                                filter.add(StringFilter.newEqualsFilter(
                                        DocumentFolderListFilter.PATH_STRING, folderPath.getFolderPathString()));
                            }
                        }
                    }
                    // With no paths collected the lighter query is skipped and the document
                    // folders stay unset.
                    if (filter.size() > 0) {
                        actionData.setDocumentFolders(PceActionUtil.getDocumentFoldersLight(
                                getSessionKey(), getProjectPath(), filter));
                    }
                }
            }

            // The cookie-based expansion state is computed from the navigation list already stored
            // in actionData.
            final Map expandedNavs = determineExpandedNavs(request, response, projectId,
                    currentPageDO.key(),
                    actionData.getNavPageList());
            actionData.setExpandedNavs(expandedNavs);

            // The top parent path is used both for the availability check and for the HTML edit
            // permission below.
            final FolderPath topParent = PceActionUtil.getTopParent(currentPageDO);

            // When the page is not available, a message naming it is queued and only the folder
            // path and current page data are switched to the home page; the navigation and flags
            // computed earlier stay as they were.
            if (!isPageAvailable(currentPageDO, request, homePageIdString,
                    actionData, topParent)) {
                SessionMessages.addSessionMessage(request, PAGE_PREFIX,
                        "error.view_page.not_found",
                        new Object[]{currentPageDO.getTitle()});
                currentPageDO = pageApp.getPageData(new PageKey(homePageIdString), new UserSessionKey[]{userSessionKey});
                actionData.setFolderPath(currentPageDO.getPath().getPathString());
                actionData.setCurrentPageData(currentPageDO);
            }

            //-----------------------------------------------------------
            //   Check if custom logo has been set
            //-----------------------------------------------------------
            List<AttachmentData> attachList = ServiceUtil.getAttachmentService().
                    listAttachments(getProjectKey(),
                    false, new UserSessionKey[] {getSessionKey()});

            // The first attachment named exactly "ProjectLogo" becomes the custom logo, linked as
            // the project path string plus "?id=" and the attachment id.
            for (int i = 0; i < attachList.size(); i++) {
                AttachmentData row = attachList.get(i);
                if (row.getFileName().equals("ProjectLogo")) {
                    actionData.setUseCustomProjectLogo(true);
                    actionData.setCustomLogoPathString(getProjectPath().getPathString() +
                            "?id=" + row.getAttachmentId());
                    break;
                }
            }


            //-----------------------------------------------------------
            //   Output page as request attributes
            //-----------------------------------------------------------
            request.setAttribute("pageTitle", currentPageDO.getTitle());
            // These attributes are read after any fallback above, so they describe the page
            // actually shown.
            request.setAttribute("isHomePage", actionData.isCurrentPageHomePage());
            request.setAttribute("isPageAdmin", isPageAdmin);
            // Gives e.g. "currentPage_" followed by the page guid, an id used by the template.
            request.setAttribute("pageTitleId", "currentPage_" + currentPageDO.key().getGuid());
            request.setAttribute("pageIdString", currentPageDO.key().getGuid());
            request.setAttribute("folderPath", currentPageDO.getPath());
            request.setAttribute("homePageId", homePageIdString);
            request.setAttribute("hasMetricsComponent", PceActionUtil.hasLifecycleMetricsComponent(currentPageDO));
            request.setAttribute("hasChartComponent", PceActionUtil.hasChartComponent(currentPageDO));
            request.setAttribute("hasReportsComponent", PceActionUtil.hasReportsComponent(currentPageDO));


            //populate html editing flag in request
            if (isHtmlEditable(topParent, request)) {
                // HTML editing needs the edit-HTML permission on the top parent path; with no top
                // parent it is off.
                actionData.setHtmlEditable(true);
            } else {
                actionData.setHtmlEditable(false);
            }

            //-----------------------------------------------------------
            //  populate permission map for components to decide
            //  whether to show the buttons with respective permissions
            //-----------------------------------------------------------
            AccessControl.populatePermissionMapGeneral(request, NewsPostType.CATEGORY_DELETE.DELETE);
            // The permission map is filled for deleting news posts and creating posts, then read
            // back as a whole for the components.
            AccessControl.populatePermissionMapGeneral(request, NewsAppFolderType.CATEGORY_CREATE.CREATE_POST);
            final Map permissionMap = AccessControl.getPermissionMapGeneral(request);
            actionData.setPermissionMapGeneral(permissionMap);

        // Results are passed back only through actionData and request attributes.
        return null;
    }

    /**
     * Returns a Map where the keys are Page IDs and the values are Booleans
     * to indicate if the page is expanded or not. Reads the project's page
     * cookie and sets the expanded Page ID as "true"
     *
     * @param request
     * @param response
     * @param projectId current project ID
     * @param currentPageId current page ID
     * @param pageNavs top level pages of the current project
     * @return the Map of Page ID keys and expand/collapse Boolean values
     */
    private Map determineExpandedNavs( final HttpServletRequest request,
                                       final HttpServletResponse response,
                                       final ProjectKey projectId, final PageKey currentPageId, final ArrayList<PageNav> pageNavs) {
        // The cookie is per project, named "page_" plus the project guid, and holds expanded page
        // ids joined by "&"; for a value "p1&p7" the map starts as {p1: true, p7: true}.
        final String cookieName = "page_" + projectId.getGuid();
        final Map<String, Boolean> expandedNav = new HashMap<String, Boolean>();
        final Cookie[] cookies = request.getCookies();
        Cookie projectPrefCookie = null;

        if ( cookies != null ) {
            for (Cookie cookie : cookies) {
                if (cookieName.equals(cookie.getName())) {
                    projectPrefCookie = cookie;
                    String cookieVal = cookie.getValue();
                    String[] pageIds = cookieVal.split("&");
                    if (pageIds != null) {
                        for (String pageId : pageIds) {
                            expandedNav.put(pageId, true);
                        }
                    }
                    // Only the first cookie with this name is read.
                    break;
                }
            }
        }

        if ( pageNavs != null ) {
            String addNavPageId = null;

            // Expand the current top level nav, or its parent nav when the cookie
            // exists, and add it to the cookie if it is not there yet.
            for (PageNav pageNav : pageNavs) {

               // A top-level nav that is the current page is always expanded; a nav that only
               // contains the current page is expanded only when the cookie already exists, so a
               // first visit to a subpage expands nothing.
               if ( pageNav.getPage().getId().equals( currentPageId )) {
                    addNavPageId = pageNav.getPage().getId().getGuid();
                    break;
                } else {
                     if ( projectPrefCookie != null ) {
                         if ( pageNav.hasChild( currentPageId )) {
                             addNavPageId = pageNav.getPage().getId().getGuid();
                             break;
                         }
                     }
                }
            }

            if ( addNavPageId != null ) {
                if ( projectPrefCookie != null ) {
                    if ( !expandedNav.containsKey( addNavPageId )) {
                        // The id is appended to the existing value with "&", unless that value is
                        // blank: "p1" becomes "p1&p9", and an empty value becomes just "p9".
                        String cookieVal = projectPrefCookie.getValue().trim();
                        if ( cookieVal.length() != 0 ) {
                            cookieVal += "&";
                        }
                        // A new cookie with the same name replaces the browser's copy; it is
                        // scoped to "/sf" with a lifetime from TreeUtil for 86400 seconds.
                        projectPrefCookie = new TeamForgeCookie(cookieName, cookieVal + addNavPageId);
                        projectPrefCookie.setMaxAge(TreeUtil.getCookieExpiry(86400));
                        projectPrefCookie.setPath("/sf");
                        response.addCookie(projectPrefCookie);
                    }
                } else {
                      // With no cookie yet, one is created holding just the current top-level page
                      // id.
                      projectPrefCookie = new TeamForgeCookie(cookieName, addNavPageId);
                      projectPrefCookie.setMaxAge(TreeUtil.getCookieExpiry(86400));
                      projectPrefCookie.setPath("/sf");
                      response.addCookie(projectPrefCookie);
                }

                // The id is added to the returned map too, so the current request shows it
                // expanded without waiting for the cookie to come back.
                expandedNav.put( addNavPageId, true);
            }

            return expandedNav;
        } else {
            return expandedNav;
        }
    }

    /**
     * Decides whether the current page may be shown: the home page always may; a page with no top
     * parent may not; a page whose parent path contains the home page id may; otherwise view
     * permission on the parent is checked and, outside configure mode, the page must appear in the
     * navigation list.
     */
    private boolean isPageAvailable(PageDO currentPageDO, HttpServletRequest request,
            String homePageIdString, ViewProjectData actionData, FolderPath parentPath) 
            throws RBACPermissionDeniedException {
        if (currentPageDO.key().getGuid().equals(homePageIdString)){
        	// Home Page
            return true;
        }
      
        if (parentPath == null) {
            return false;
        }
        
        // This is a plain substring test on the parent path string, not a check of each path
        // segment.
        if (parentPath.getPathString().contains(homePageIdString)){
        	// Found the home page ID in the path
        	return true;
        }
        
        AccessControl.checkPermission(request, PageType.CATEGORY_VIEW.VIEW,
                parentPath);
        // In configure mode any page that passed the permission check is available, including
        // pages hidden from navigation.
        return actionData.isConfigAdminMode() ? true
                : isPageVisible(currentPageDO, actionData);
    }
    

    /**
     * Returns false for a missing top parent rather than checking permission on a null path.
     */
    private boolean isHtmlEditable(FolderPath parentPath, HttpServletRequest request) {
        if (parentPath == null) {
            return false;
        }

        return AccessControl.hasPermission(request,
                PageType.CATEGORY_EDIT.EDIT_HTML, parentPath);
    }

    /**
     * A page is visible when it is one of the navigation entries or a child of one, as reported by
     * hasChild; with no navigation list nothing is visible.
     */
    private boolean isPageVisible(PageDO currentPageDO,
                                  ViewProjectData actionData) {
        final ArrayList<PageNav> subpages = actionData.getNavPageList();
        if ( subpages != null ) {
            for (final PageNav page : subpages) {
                if ( page.getPage().getId().equals(currentPageDO.getId())
                    || page.hasChild(currentPageDO.getId())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Works from the request's folder path: its parent is resolved to a key, and only when that
     * key is a page key is the parent page loaded and its free-form flag returned; every other
     * case gives false.
     */
    private boolean isParentFreeForm( PageDO currentPageDO, UserSessionKey userSessionKey )
            throws NoSuchObjectException {
        final FolderPath folderPath = getFolderPath();
        if ( folderPath != null ) {
              final FolderPath parentFolderPath = folderPath.getParentFolderPath();
              if ( parentFolderPath != null ) {
                     final FolderKey parentFolderKey =
                          getCoreService().getFolderKey(parentFolderPath, new UserSessionKey[] {userSessionKey});
                      if ( (Object) parentFolderKey instanceof PageKey ) {
                          final PageService pageApp =  ServiceUtil.getPageService();
                          final PageDO parentPageDO =
                             pageApp.getPageData((PageKey) (Object) parentFolderKey, new UserSessionKey[] {userSessionKey});
                         if (parentPageDO != null )
                         {

                           return parentPageDO.getFreeForm();
                         }

                     }
               }
        }

        return false;
    }

    /**
     * Reports the loaded page's own free-form flag.
     */
    private boolean isCurrentPageFreeForm( PageDO currentPageDO )
           {

                 return currentPageDO.getFreeForm();


    }

    /**
     * True only when the page matches a navigation entry that reports itself as a top-level page.
     */
    private boolean isTopLevel( PageDO currentPageDO, ViewProjectData actionData ) {
        final ArrayList<PageNav> subpages = actionData.getNavPageList();
        if ( subpages != null ) {
            for (final PageNav page : subpages) {
                if ( page.getPage().getId().equals(currentPageDO.getId()) &&
                    page.isTopLevelPage()) {
                    return true;
                }
            }
        }
        return false;
    }



    /**
     * Returns an ArrayList of PageNav objects for the given top level pages,
     * each holding its subpages, or null if there is nothing to navigate
     *
     * @param tabs    All root Pages for the current project
     * @param allPages All Pages for the current project
     * @param currentPageDO
     * @param actionData
     * @param configMode
     * @return        ArrayList of PageNav objects
     */
    private ArrayList<PageNav> getSubpages( final PageList tabs, final PageList allPages,
                                            final PageDO currentPageDO, final ViewProjectData actionData, final boolean configMode) {
        // Builds one navigation node per visible top-level page, each holding its subtree, and
        // records the current top-level page id on actionData.
        Iterator it = tabs.iterator();

        // Tokens are split on ".", and a path with fewer than two tokens gives no navigation; for
        // tokens A.B.C the current top page id becomes B.
        StringTokenizer newRowTokenizer = new StringTokenizer(currentPageDO.getPath().getFolderPathString(),
                TOKEN);
        if (newRowTokenizer.countTokens() < 2) {
            return null;
        }
        
        // Drop the first token which indicates project root
        newRowTokenizer.nextToken();

        // The second token is the id of the top level page
        String tabId = newRowTokenizer.nextToken();
        actionData.setCurrentTopPageId(tabId);
        
        ArrayList<PageNav> tempList = new ArrayList<PageNav>();
        
        // Each tab's children are added recursively starting at depth 1, so the depth values
        // passed to PageNav count levels below the tab.
        while ( it.hasNext() ) {
            PageRow row = (PageRow) it.next();
            PageNav nav = new PageNav( row );
            tempList.add(nav);
            
            // Populate children of top level folders
            addSubpageNodes(nav, allPages, configMode, 1);
        }
        // Returns null when there are no tabs or a single tab with no children, so no navigation
        // is shown for a lone page.
        if (tempList.isEmpty()) {
            return null;
        } else if (tempList.size() == 1) {
            PageNav anav = tempList.get(0);
            if (!anav.hasChildren()) {
                return null;
            }
        }    
        return tempList;
    }
    
    /**
     * For each node the whole page list is scanned for rows whose parent folder path string equals
     * the node's path, so the work grows with pages times nodes; hidden rows and their whole
     * subtrees are skipped unless in configure mode.
     */
    private void addSubpageNodes(final PageNav nav, final PageList allPages,
    		       final boolean configMode, final int depth) {
    	Iterator it = allPages.iterator();
    	  while ( it.hasNext() ) {
    	         final PageRow aRow = (PageRow) it.next();
    	        
    	         if (aRow.getParentFolderPathString().equals(nav.getPage().getPathString()) && 
    	        		 (aRow.getVisible() || configMode)) {
    	        	 final PageNav newNav = new PageNav(aRow, depth);
    	        	 nav.addChild(newNav);    	 
    	        	 addSubpageNodes(newNav, allPages, configMode, depth + 1);
    	         }
    	  }
    }

    /**
     * Always true, so every view through this action is eligible for history.
     */
    @Override
    protected boolean isHistoryEnabledAction() {
        return true;
    }

    @Override
    protected boolean isTrackableAction() {
        return true;
    }

    /**
     * Tracking is passed to the parent only when the object key's guid starts with "page", so
     * plain project views without a page key are not tracked.
     */
    @Override
    protected void trackAction(HttpServletRequest request) {
        if (getObjectKey() != null && getObjectKey().getGuid().indexOf(PAGE_PREFIX) == 0) {
            super.trackAction(request);
        }
    }

    /**
     * Drops everything up to the first separator, i.e. the "publish/" segment, resolves the rest
     * against the configured publish directory, and requires a regular file inside that directory;
     * "publish/X/www/index.html" is checked as "X/www/index.html".
     */
    private boolean projectHomeFileExists(String templatePath) {

        int index = templatePath.indexOf(File.separator);
        templatePath = templatePath.substring(index + 1);
        File domainFile = new File(SfConfiguration.getConfiguration().getRemotePublishDir(), templatePath);
        return (isInsidePublishDir(domainFile) && domainFile.isFile());

    }

    /**
     * Same resolution as projectHomeFileExists, but requires a directory inside the publish
     * directory.
     */
    private boolean isDirectory(String templatePath) {

        int index = templatePath.indexOf(File.separator);
        templatePath = templatePath.substring(index + 1);
        File domainFile = new File(SfConfiguration.getConfiguration().getRemotePublishDir(), templatePath);
        return (isInsidePublishDir(domainFile) && domainFile.isDirectory());

    }

    /**
     * Both paths are made absolute and normalized before comparing, so "X/../../other" resolves
     * outside the base and returns false; a path the file system cannot represent also returns
     * false.
     */
    private boolean isInsidePublishDir(File domainFile) {
        try {
            Path base = new File(SfConfiguration.getConfiguration().getRemotePublishDir(), "")
                    .getAbsoluteFile().toPath().normalize();
            Path target = domainFile.getAbsoluteFile().toPath().normalize();
            return target.startsWith(base);
        } catch (java.nio.file.InvalidPathException e) {
            return false;
        }
    }

    /**
     * Rejects the root project, the projects branch, the project groups branch and anything under
     * the groups branch (whose path string starts with that branch followed by "."), because none
     * of these is a viewable project.
     */
    private void validateProjectPath(final ProjectPath projectPath) throws InvalidPathException {

        if (ProjectPath.ROOT_PROJECT_PATH.equals(projectPath) ||
                ProjectPath.PROJECTS_BRANCH.equals(projectPath) ||
                ProjectPath.PROJECT_GROUPS_BRANCH.equals(projectPath) ||
                projectPath.getProjectPathString().startsWith(ProjectPath.PROJECT_GROUPS_BRANCH + ".")) {
                throw new InvalidPathException(projectPath);
        }
    }

    /**
     * Builds the help table as an HTML string from localized messages for the current request,
     * with the checkout string inserted as given after the first step.
     */
    private String constructRemoteHelpPage(final String checkoutString) {

        StringBuffer sbf = new StringBuffer();
        sbf.append("<table class=\"Container\">");
        sbf.append("<tr class=\"ContainerHeader\"> <td>");
        sbf.append(MessageUtil.renderString(SfActionServlet.getRequest(), SfMainApplication.getName(),
         "remote.help.title_bar"));
        sbf.append("</td></tr>");
        sbf.append("<tr><td class=\"ContainerBodyWithPaddedBorder\" valign=\"middle\">");
        sbf.append("<br/>");
        sbf.append(MessageUtil.renderString(SfActionServlet.getRequest(), SfMainApplication.getName(),
         "remote.help.introduction"));
        sbf.append("<br/><br/><b>");
        sbf.append(MessageUtil.renderString(SfActionServlet.getRequest(), SfMainApplication.getName(),
         "remote.help.header1"));
        sbf.append("</b><p>");
        sbf.append(MessageUtil.renderString(SfActionServlet.getRequest(), SfMainApplication.getName(),
         "remote.help.para1"));
        sbf.append("</p><p>");
        sbf.append(MessageUtil.renderString(SfActionServlet.getRequest(), SfMainApplication.getName(),
         "remote.help.para2"));
        sbf.append("</p>");
        // Each of the four info items is preceded by the same bullet image, whose alt text is also
        // localized.
        sbf.append("<c:out value=\"${itemClass}\"/><img src=\"/sf-images/icons/big_bullet.gif\" height=\"9\" width=\"9\" hspace=\"5\" alt=\"");
        sbf.append(MessageUtil.renderString(SfActionServlet.getRequest(), SfMainApplication.getName(), "icon.bullet.text"));
        sbf.append("\">");
        sbf.append(MessageUtil.renderString(SfActionServlet.getRequest(), SfMainApplication.getName(),
         "remote.help.info1"));
        sbf.append("<br/><br/>");
        sbf.append("<c:out value=\"${itemClass}\"/><img src=\"/sf-images/icons/big_bullet.gif\" height=\"9\" width=\"9\" hspace=\"5\" alt=\"");
        sbf.append(MessageUtil.renderString(SfActionServlet.getRequest(), SfMainApplication.getName(), "icon.bullet.text"));
        sbf.append("\">");
        sbf.append(MessageUtil.renderString(SfActionServlet.getRequest(), SfMainApplication.getName(),
         "remote.help.info2"));
        sbf.append("<br/><br/>");
        sbf.append("<c:out value=\"${itemClass}\"/><img src=\"/sf-images/icons/big_bullet.gif\" height=\"9\" width=\"9\" hspace=\"5\" alt=\"");
        sbf.append(MessageUtil.renderString(SfActionServlet.getRequest(), SfMainApplication.getName(), "icon.bullet.text"));
        sbf.append("\">");
        sbf.append(MessageUtil.renderString(SfActionServlet.getRequest(), SfMainApplication.getName(),
         "remote.help.info3"));
        sbf.append("<br/><br/>");
        sbf.append("<c:out value=\"${itemClass}\"/><img src=\"/sf-images/icons/big_bullet.gif\" height=\"9\" width=\"9\" hspace=\"5\" alt=\"");
        sbf.append(MessageUtil.renderString(SfActionServlet.getRequest(), SfMainApplication.getName(), "icon.bullet.text"));
        sbf.append("\">");
        sbf.append(MessageUtil.renderString(SfActionServlet.getRequest(), SfMainApplication.getName(),
         "remote.help.info4"));
        sbf.append("<br/><br/><b>");
        sbf.append(MessageUtil.renderString(SfActionServlet.getRequest(), SfMainApplication.getName(),
         "remote.help.header2"));
        sbf.append("</b><br/><br/>");
        sbf.append(MessageUtil.renderString(SfActionServlet.getRequest(), SfMainApplication.getName(),
         "remote.help.step1"));
        sbf.append("&nbsp;&nbsp;");
        // Sits right after the step1 text, so the first instruction is followed by the checkout
        // string.
        sbf.append(checkoutString);
        sbf.append("<br/><br/>");
        sbf.append(MessageUtil.renderString(SfActionServlet.getRequest(), SfMainApplication.getName(),
         "remote.help.step2"));
        sbf.append("<br/><br/>");
        sbf.append(MessageUtil.renderString(SfActionServlet.getRequest(), SfMainApplication.getName(),
         "remote.help.step3"));
        sbf.append("<br/><br/>");
        sbf.append(MessageUtil.renderString(SfActionServlet.getRequest(), SfMainApplication.getName(),
         "remote.help.step4"));
        sbf.append("<br/><br/><p>");
        sbf.append(MessageUtil.renderString(SfActionServlet.getRequest(), SfMainApplication.getName(),
         "remote.help.para3"));
        sbf.append("</p><br/><br/>");
        sbf.append("</td></tr></table>");

        // The returned HTML is stored on actionData as the remote help page for the template.
        return sbf.toString();

    }
}
