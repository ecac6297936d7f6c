/*
 * Renders the site menu bar through a Velocity template, choosing either the normal or the blank
 * variant. The constructor captures the menu data, the blank-menu flag and the selected menu name
 * from the request bound to SfActionServlet, while initializeContext reads the current request
 * again. initializeContext fills the context with the integrated-app prefixes, the broadcast
 * message, the escaped base URL, the update text, the username, the link id and the quick-search
 * settings. For logged-in users it also stores, as a request attribute, the first site admin page
 * the user may view.
 */
package com.jalvinex.sf.client.uiframework;

import com.galroto.ctf.access.service.AccessControlService;
import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.jalvinex.sf.client.common.MenuBarData;
import com.jalvinex.sf.client.common.preferences.QuickSearchPreferences;
import com.jalvinex.sf.client.struts.AbstractAction;
import com.jalvinex.sf.client.struts.SfActionServlet;
import com.jalvinex.sf.client.util.Encoder;
import com.jalvinex.sf.client.util.SessionManager;
import com.jalvinex.sf.client.util.UiUtil;
import com.jalvinex.sf.common.configuration.SfConfiguration;
import com.jalvinex.sf.common.util.MessageUtil;
import com.jalvinex.sf.common.util.PluggablePrefixUtil;
import com.jalvinex.sf.common.util.RequestUtil;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.CategoryType;
import com.jalvinex.sf.server.types.GroupType;
import com.jalvinex.sf.server.types.IntegrationType;
import com.jalvinex.sf.server.types.ProjectGroupType;
import com.jalvinex.sf.server.types.ProjectType;
import com.jalvinex.sf.server.types.RoleType;
import com.jalvinex.sf.server.types.SysToolsType;
import com.jalvinex.sf.server.types.UserSessionKey;
import com.jalvinex.sf.server.types.UserType;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.apache.velocity.Template;
import org.apache.velocity.context.Context;

/**
 * Widget to render the correct MenuBar in the HTML page.
 * Examples of usage are:
 * <code>
    new MenuBar().getHtml()
 * </code>
 *
 */
public class MenuBar extends TemplatedWidget {

    /**
     * Name of the request attribute that holds the site admin page path; initializeContext sets it
     * only for logged-in users, and the value can be null.
     */
    public static final String SITE_ADMIN_URL = "siteAdminURL";

    private static final String TEMPLATE_PATH = "menu_bar.vm";
    private static final String BLANK_TEMPLATE_PATH = "blank_menu_bar.vm";

    private MenuBarData mMenuBarData;
    /**
     * Set in the constructor from the "showBlankMenuBar" request attribute, and read by
     * getTemplate to choose which template to load.
     */
    private boolean mShowBlankMenu = false;

    // the name of the active menu item
    private String mSelected;

    public MenuBar() {
        // get the menubar profile
        HttpServletRequest request = SfActionServlet.getRequest();
        mMenuBarData = new MenuBarData(request);

        // Boolean.TRUE.equals yields false when the attribute is missing or is not Boolean.TRUE,
        // so the normal menu is the default.
        mShowBlankMenu = Boolean.TRUE.equals(request.getAttribute("showBlankMenuBar"));
        
        // The selection is computed once, from the URI of the request that is current at
        // construction.
        mSelected = getSelected();
    }

    @Override
    protected Template getTemplate() {

        if (mShowBlankMenu) {
            return TemplateManager.getTemplate(BLANK_TEMPLATE_PATH);
        } else {
            return TemplateManager.getTemplate(TEMPLATE_PATH); // no need to cache the template because the runtime is already doing it.
        }
    }


    @Override
    public void initializeContext(Context context) {
        context.put("menuBar", mMenuBarData);
        
        // build "|"-separated prefixes for integrated applications
        ArrayList<String> prefixes = PluggablePrefixUtil.getInstance().getPluggableComponentPrefixes();
        // Each prefix is appended followed by "|", and the trailing separator is cut off below;
        // for example, ["a","b"] gives "a|b|" and then "a|b".
        StringBuffer prefixBuffer = new StringBuffer();
        
        for (Iterator<String> prefixIter = prefixes.iterator(); prefixIter.hasNext();) {
        	String pref = prefixIter.next();
        	prefixBuffer.append(pref);
        	prefixBuffer.append("|");
        }
        
        String prefixIA = prefixBuffer.toString();
        // This guard covers the case with no prefixes, where the buffer is empty and substring(0,
        // -1) would throw.
        if (prefixIA.length() > 0) {
        	prefixIA = prefixIA.substring(0, prefixIA.length() - 1);
        }
        context.put("integratedAppPrefixes",prefixIA);

        HttpServletRequest request = SfActionServlet.getRequest();
        checkBroadcastMessage(context, request);

        String urlBase = request.getParameter("base");
        if( urlBase == null )
            urlBase = "";
        // The raw "base" parameter is HTML-escaped before it is stored, so both the JSP request
        // attribute and the template receive only the escaped value.
        urlBase = Encoder.encodeHtml(urlBase);
        request.setAttribute("urlBase", urlBase);
        context.put("urlBase", urlBase);

        context.put("updateInfo", getTFUpdate());
        // The site admin lookup needs the user data and session key, so it runs only for logged-in
        // users.
        if(  AbstractAction.isLoggedIn())
            SfActionServlet.getRequest().setAttribute(SITE_ADMIN_URL, getSiteAdminURL());

        // Populate the link id parameter passed in the request, if any
        if(request.getParameter("linkId") != null){
            // The link id comes straight from the request, so it is HTML-escaped before it reaches
            // the template.
            context.put("linkId", Encoder.encodeHtml(request.getParameter("linkId")));
        }
        context.put("selected", mSelected);
        context.put("currentUsername", getCurrentUsername());


        // Populate the Quick Search window with info from the quick search profile if it
        // exists.  Otherwise default to the object ID.
        addSearchableApplications(request, context);
    }


    private void addSearchableApplications(HttpServletRequest request, Context context) {
        SfConfiguration.getConfiguration();

        // The stored quick-search preference names either "objectId" or an application key from
        // the searchable-applications map.
        QuickSearchPreferences prefs = new QuickSearchPreferences(SessionManager.getUserName(request));
        String qkSrchApp = prefs.getUserPreferenceValue(request);

        Map<String, String> applications = UiUtil.getSearchableApplications(request);

        // set default field name
        String jumpFieldLabel = MessageUtil.renderCommonString(request, "top.search.quickJumpID");

        // check to see if an application is set and if so, display its name
        if (!"objectId".equals(qkSrchApp)) {
            // The label defaults to the common "quick jump ID" string and is replaced by the
            // application's display name when its key matches the preference. Because map keys are
            // unique, at most one entry can match.
            for (Map.Entry<String, String> entry : applications.entrySet()) {
                if (qkSrchApp.equals(entry.getKey())) {
                    jumpFieldLabel = entry.getValue();
                }
            }
        }

        context.put("applications", applications);
        // The preference value is escaped for HTML because the template renders it.
        context.put("qkSrchApp", Encoder.encodeHtml(qkSrchApp));
        context.put("jumpFieldLabel", jumpFieldLabel);
    }


    private String getSiteAdminURL() {
        // check if the user has access to other admin tool pages in order of their menu display

        String siteAdminURL = null;

        // Superusers go straight to the project admin list, which skips the permission query.
        if (AbstractAction.isSuperUser()) {
            return "/sfmain/do/listProjectsAdmin";
        }

        Set<String> viewPermSet;

        try {
            // This returns the set of type strings for the site administration tools the user may
            // view, and each is matched below against a tool type.
            viewPermSet = MenuBar.getAccessControlService()
                    .getViewPermForAllSiteAdministrationTools(AbstractAction.getUserData().key(),
                            new UserSessionKey[]{AbstractAction.getSessionKey()});

        }
        catch (NoSuchObjectException e) {
            // If the lookup object is missing, there is no admin link, and the caller stores null.
            return null;
        }

        // The checks run in menu display order, and the first permission found decides the page.
        // For example, a user who can view only groups and roles gets
        // "/global/do/listGroupsAdmin". The integrated-app check uses ButtonBar rather than the
        // permission set, and it comes before the integration type check. If nothing matches, the
        // result is null.
        if (viewPermSet.contains(ProjectType.getType().getTypeString())) {
            siteAdminURL = "/sfmain/do/listProjectsAdmin";
        }
        else if (viewPermSet.contains(ProjectGroupType.getType().getTypeString())) {
            siteAdminURL = "/sfmain/do/listProjectGroupsAdmin";
        }
        else if (viewPermSet.contains(UserType.getType().getTypeString())) {
            siteAdminURL = "/sfmain/do/editUsersStatus";
        }
        else if (viewPermSet.contains(GroupType.getType().getTypeString())) {
            siteAdminURL = "/global/do/listGroupsAdmin";
        }
        else if (viewPermSet.contains(RoleType.getType().getTypeString())) {
            siteAdminURL = "/sfmain/do/listRolesAdmin";
        }
        else if (viewPermSet.contains(CategoryType.getType().getTypeString())) {
            siteAdminURL = "/categorization/do/adminCategories";
        }
        else if (viewPermSet.contains(SysToolsType.getType().getTypeString())) {
            siteAdminURL = "/sfmain/do/systemTools";
        }
        else if( ButtonBar.hasIntegratedAppAdminPermission(
            SessionManager.getUserSessionKey(SfActionServlet.getRequest())))
        {
            siteAdminURL = "/sfmain/do/integratedAppAdmin";
        }
        else if (viewPermSet.contains(IntegrationType.getType().getTypeString())) {
            siteAdminURL = "/sfmain/do/listSystems";
        }

        return siteAdminURL;
    }


    private String getTFUpdate() {
        // The update text comes from the configured auto-update file; when that file does not
        // exist, an empty string is returned.
        String autoUpdateFile = SfConfiguration.getConfiguration().getAutoUpdateFile();
        File f = new File(autoUpdateFile);

        StringBuilder contents = new StringBuilder();

        if (f.exists()) {
            try {
                // reads with the platform default charset
                BufferedReader updateMsg = new BufferedReader(new InputStreamReader(new FileInputStream(f)));
                try {
                    String line;
                    while ((line = updateMsg.readLine()) != null) {
                        contents.append(line);
                        // A platform line separator follows every line read, including the last
                        // one, so a file with two lines produces text ending in a separator.
                        contents.append(System.getProperty("line.separator"));
                    }
                }
                finally {
                    // Closing the reader in finally releases the file even when a read fails; any
                    // failure is wrapped in SfSystemException.
                    updateMsg.close();
                }
            }
            catch (Exception e) {
                throw new SfSystemException("Unable to read autoupdate file : " + autoUpdateFile, e);
            }
        }

        return contents.toString();
    }


    /**
     * return the name of the selected menu for the current request URI
     * @return String
     */
    private String getSelected() {
        String selected = "";
        String uri = SfActionServlet.getRequest().getRequestURI();
        if (uri != null) {
            // The matching is a plain substring test on the whole URI, so "/sfmain/do/dashboard"
            // selects "myworkspace". The branches are tried in order, and an unmatched or null URI
            // leaves the selection empty.
            if (uri.indexOf("/do/myPage") != -1 || uri.indexOf("/do/dashboard") != -1 || uri.indexOf("/do/myProjects") != -1 || uri.indexOf("/do/listMonitoredObjects") != -1) {
                selected = "myworkspace";
            }
            else if (uri.indexOf("do/listProjectsAdmin") != -1) {
                selected = "admin";
            }
            else if (uri.indexOf("do/search") != -1) {
                selected = "search";
            }
        }
        return selected;
    }

    private String getCurrentUsername() {
        String username = "";
        HttpServletRequest request = SfActionServlet.getRequest();
        if (SessionManager.isLoggedIn(request.getSession())) {
            UserDO userDO = RequestUtil.getUserData(request);
            if (userDO != null) {
                username = userDO.getUsername();
                // Names longer than 15 characters are cut to their first 15 and followed by "...";
                // for example, a name of 20 characters is shown as 18 characters.
                if (username.length() > 15) {
                    username = userDO.getUsername().substring(0, 15) + "...";
                }
            }
        }
        return username;
    }

    private static AccessControlService getAccessControlService() {
        return ServiceUtil.getAccessControlService();
    }

}
