/*
 * Builds the toolbar of navigation buttons that the button_bar.vm Velocity template draws, using
 * one of three sets: personal pages, site administration tools, or the tools of the current
 * project. Each instance reads the current request through SfActionServlet when it is constructed,
 * and its field initializer works out which button name to highlight from the request's module,
 * input action, parameters and attributes, using a static module-to-action table. getHtml decides
 * whether the bar appears at all. initializeContext builds the button list for the matching set
 * and puts it, the selected name and that name's index into the template context. Link ids of
 * integrated applications found along the way are copied into a shared concurrent entry of the
 * static table, so later instances resolve them without a service call.
 */
package com.jalvinex.sf.client.uiframework;

import com.galroto.ctf.access.service.AccessControlService;
import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.base.text.HTMLEncoder;
import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.common.exceptions.InvalidUsernameException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.server.types.LicenseType;
import com.galroto.ctf.core.service.CoreService;
import com.galroto.ctf.linkedapplication.service.LinkedApplicationService;
import com.galroto.ctf.pluggable.service.PluggableService;
import com.jalvinex.sf.client.apps.linkedapplication.ViewLinkedApplicationAction;
import com.jalvinex.sf.client.apps.sfmain.ViewIframedAction;
import com.jalvinex.sf.client.common.access.AccessControl;
import com.jalvinex.sf.client.common.preferences.TrackerViewPreferences;
import com.jalvinex.sf.client.struts.AbstractAction;
import com.jalvinex.sf.client.struts.SfActionServlet;
import com.jalvinex.sf.client.util.SessionManager;
import com.jalvinex.sf.common.access.rbac.Operation;
import com.jalvinex.sf.common.configuration.SfConfiguration;
import com.jalvinex.sf.common.util.MessageUtil;
import com.jalvinex.sf.common.util.RequestUtil;
import com.jalvinex.sf.common.wiki.parser.TextParserUtil;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.configuration.ConfigurationDO;
import com.jalvinex.sf.server.services.core.ProjectToolbarPreference;
import com.jalvinex.sf.server.services.linkedapplication.LinkedApplicationList;
import com.jalvinex.sf.server.services.linkedapplication.LinkedApplicationRow;
import com.jalvinex.sf.server.services.pluggable.LinkPluggableComponentList;
import com.jalvinex.sf.server.services.pluggable.LinkPluggableComponentRow;
import com.jalvinex.sf.server.services.pluggable.PluggableComponentList;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.CategoryType;
import com.jalvinex.sf.server.types.DiscussionAppFolderType;
import com.jalvinex.sf.server.types.FolderKey;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.GroupType;
import com.jalvinex.sf.server.types.IntegrationType;
import com.jalvinex.sf.server.types.ItemKey;
import com.jalvinex.sf.server.types.PluggableComponentKey;
import com.jalvinex.sf.server.types.PluggableLinkType;
import com.jalvinex.sf.server.types.ProjectGroupType;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.ProjectType;
import com.jalvinex.sf.server.types.ReportType;
import com.jalvinex.sf.server.types.RoleType;
import com.jalvinex.sf.server.types.SysToolsType;
import com.jalvinex.sf.server.types.TaskAppFolderType;
import com.jalvinex.sf.server.types.TrackerApplication;
import com.jalvinex.sf.server.types.TrackerType;
import com.jalvinex.sf.server.types.UserKey;
import com.jalvinex.sf.server.types.UserSessionKey;
import com.jalvinex.sf.server.types.UserType;
import com.jalvinex.sf.server.types.WikiPageType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;

import org.apache.velocity.Template;
import org.apache.velocity.context.Context;

/**
 * Widget whose only per-instance state is the selected button name, fixed at construction, and a
 * small map of link ids. All button definitions and lookup tables are static and shared by every
 * instance.
 */
public class ButtonBar extends TemplatedWidget {

    /**
     * Constants to indicate the type of buttons being displayed.
     */
    public static final int TYPE_PROJECT = 1;
    public static final int TYPE_PERSONAL = 2;
    public static final int TYPE_ADMIN = 3;

    // to enable the use of a "wildcard" in page map
    private static final String WILDCARD = "*";

    /**
     * Membership tables for the personal and admin sets. getHtml and initializeContext test
     * mSelected against their names to decide which set a page belongs to. The static block at the
     * end of the class fills them once per class load.
     */
    private static final ButtonList MY_BUTTONS = new ButtonList();
    private static final ButtonList ADMIN_BUTTONS = new ButtonList();

    /**
     * Actions of the global module that highlight the Groups button. getSelected reads this set
     * only when the module is global, because sfmain requests are resolved through smPageMap
     * instead.
     */
    private static final Set<String> smGroupsActionSet = new HashSet<String>();

    /**
     * MY_BUTTONS insertion order is the order in which the personal buttons are displayed, because
     * initializeContext copies its list unchanged. ADMIN_BUTTONS is only used for name lookups,
     * because determineAdminButtons builds the displayed admin bar per user.
     */
    private static void initializeButtonLists() {
        MY_BUTTONS.add(MY_PAGE);
        MY_BUTTONS.add(DASHBOARD);
        MY_BUTTONS.add(MY_PROJECTS);
        MY_BUTTONS.add(MONITORING);
        MY_BUTTONS.add(MY_SETTINGS);

        ADMIN_BUTTONS.add(PROJECTS);
        ADMIN_BUTTONS.add(SITE_WIDE_REPORTS);
        ADMIN_BUTTONS.add(PROJECT_GROUPS);
        ADMIN_BUTTONS.add(USERS);
        ADMIN_BUTTONS.add(GROUPS);
        ADMIN_BUTTONS.add(ROLES);
        ADMIN_BUTTONS.add(INTEGRATION);
        ADMIN_BUTTONS.add(CATEGORIZATION);
        ADMIN_BUTTONS.add(SYSTEM_TOOLS);
        ADMIN_BUTTONS.add(DISPLAY_LICENSE_KEY);
        ADMIN_BUTTONS.add(DISPLAY_IDENTITY);
        ADMIN_BUTTONS.add(INTEGRATED_APPS);
    }

    /**
     * Module name -> (input action -> button name). A module map may hold WILDCARD as a default
     * for actions it does not list. The "intApp" entry is filled at runtime and maps link ids to
     * application GUIDs.
     */
    private static Map<String, Map> smPageMap = new HashMap<String, Map>();

    /**
     * Link id to integrated-app GUID pairs gathered by this instance. It is declared above
     * mSelected, and instance fields are initialized in textual order, so the map already exists
     * when the mSelected initializer runs getSelected, which may write to it. After each write the
     * whole map is copied into the shared intApp entry.
     */
    private HashMap mIntegratedAppDataMap = new HashMap();

    /**
     * Every value is a button name, and a page is highlighted when its value equals the getName of
     * a button in the displayed list. Example: module sfmain with action viewIframed maps to
     * buildAndTest, which is the name BuildTestButton passes to its superclass.
     */
    private static void initializePageMap() {
        Map<String, String> sfMainMap = new HashMap<String, String>();
        sfMainMap.put("viewProject", PROJECT_HOME.getName());
        sfMainMap.put("listSubprojects", PROJECT_HOME.getName());
        sfMainMap.put("joinProject", PROJECT_HOME.getName());
        sfMainMap.put("requestRole", PROJECT_HOME.getName());

        // SCM pages reached through these sfmain actions highlight the scm button rather than the
        // module name.
        sfMainMap.put("topInclude", SCM.getName());
        sfMainMap.put("thirdPartyTop", SCM.getName());

        // Membership and project editing pages are grouped under the project Admin button.
        sfMainMap.put("userMembership", PROJECT_ADMIN.getName());
        sfMainMap.put("listProjectMembers", PROJECT_ADMIN.getName());
        sfMainMap.put("listProjectMembershipRequests", PROJECT_ADMIN.getName());
        sfMainMap.put("editProject", PROJECT_ADMIN.getName());

        // These four actions map to Info here, but getSelected returns Admin for them earlier when
        // the request attribute showProjectAdminMenu is true. The table value applies only when
        // that attribute is absent or false.
        sfMainMap.put("projectInfo", PROJECT_INFO.getName());
        sfMainMap.put("usersPermissions", PROJECT_INFO.getName());
        sfMainMap.put("listUsersRoles", PROJECT_INFO.getName());
        sfMainMap.put("listUserGroupsRoles", PROJECT_INFO.getName());
        sfMainMap.put("editMonitoringNotification", MONITORING.getName());
        sfMainMap.put("editMonitoredApplications", MONITORING.getName());
        sfMainMap.put("listMonitoredObjects", MONITORING.getName());
        sfMainMap.put("listUsersAdmin", USERS.getName());
        sfMainMap.put("listUsersStatus", USERS.getName());
        // The same group actions are repeated in smGroupsActionSet, which covers requests whose
        // module is global rather than sfmain.
        sfMainMap.put("listGroupsAdmin", GROUPS.getName());
        sfMainMap.put("viewGroup", GROUPS.getName());
        sfMainMap.put("editGroup", GROUPS.getName());
        sfMainMap.put("addGroupMembers", GROUPS.getName());
        sfMainMap.put("removeGroupMembers", GROUPS.getName());
        sfMainMap.put("createGroup", GROUPS.getName());
        sfMainMap.put("createUser", USERS.getName());
        sfMainMap.put("createMultipleUser", USERS.getName());
        sfMainMap.put("listProjectsAdmin", PROJECTS.getName());

        sfMainMap.put("listRolesAdmin", ROLES.getName());
        sfMainMap.put("createSiteWideRole", ROLES.getName());
        sfMainMap.put("createGlobalRole", ROLES.getName());

        sfMainMap.put("listSystems", INTEGRATION.getName());
        sfMainMap.put("createSystem", INTEGRATION.getName());
        sfMainMap.put("editSystem", INTEGRATION.getName());
        sfMainMap.put("editReplica", INTEGRATION.getName());
        sfMainMap.put("listProjectGroupsAdmin", PROJECT_GROUPS.getName());

        // Personal pages. Each maps to a member of MY_BUTTONS, so reaching one makes
        // initializeContext show the personal set.
        sfMainMap.put("myPage", MY_PAGE.getName());
        sfMainMap.put("dashboard", DASHBOARD.getName());
        sfMainMap.put("myProjects", MY_PROJECTS.getName());
        sfMainMap.put("projectTemplateDetail", MY_PROJECTS.getName());
        sfMainMap.put("myMonitoringSettings", MONITORING.getName());
        sfMainMap.put("changePassword", MY_SETTINGS.getName());
        sfMainMap.put("viewUser", MY_SETTINGS.getName());
        sfMainMap.put("serverStatus", SYSTEM_TOOLS.getName());
        sfMainMap.put("systemTools", SYSTEM_TOOLS.getName());
        sfMainMap.put("listLogFile", SYSTEM_TOOLS.getName());
        sfMainMap.put("buildInfo", SYSTEM_TOOLS.getName());
        sfMainMap.put("broadcastMessage", SYSTEM_TOOLS.getName());
        sfMainMap.put("auditLogList", SYSTEM_TOOLS.getName());
        sfMainMap.put("adhocQuery", SYSTEM_TOOLS.getName());
        sfMainMap.put("configureLogging", SYSTEM_TOOLS.getName());
        sfMainMap.put("appConfiguration", SYSTEM_TOOLS.getName());
        // The various My Page list views all keep the My Page button highlighted.
        sfMainMap.put("viewAllMyTaskApprovals", MY_PAGE.getName());
        sfMainMap.put("viewAllMyArtifacts", MY_PAGE.getName());
        sfMainMap.put("viewAllMyTasks", MY_PAGE.getName());
        sfMainMap.put("viewMyOutstandingReviews", MY_PAGE.getName());
        sfMainMap.put("viewAllMyCreatedArtifacts", MY_PAGE.getName());
        sfMainMap.put("viewAllMyCreatedTasks", MY_PAGE.getName());
        sfMainMap.put("viewAllMyCreatedDocumentReview", MY_PAGE.getName());
        sfMainMap.put("viewAllMyProjectMembershipAddRequest", MY_PAGE.getName());
        sfMainMap.put("viewAllMyProjectMembershipRemoveRequest", MY_PAGE.getName());
        sfMainMap.put("viewAllMyRoleRequestsForApproval", MY_PAGE.getName());

        // License and identity pages map to the admin buttons of the same names, so they open with
        // the admin bar.
        sfMainMap.put("displayLicense", DISPLAY_LICENSE_KEY.getName());
        sfMainMap.put("identity", DISPLAY_IDENTITY.getName());

        sfMainMap.put("configureBuildTest", PROJECT_ADMIN.getName());
        // There is no button constant for this value. The literal equals the name that
        // BuildTestButton passes to its superclass, so the iframed build page highlights that
        // button.
        sfMainMap.put("viewIframed", "buildAndTest");
        sfMainMap.put("configureProjectTools", PROJECT_ADMIN.getName());
        sfMainMap.put("listPotentialParentProjects", PROJECT_ADMIN.getName());

        // Both entry actions are also checked explicitly at the top of getSelected. The create and
        // edit actions rely on this table.
        sfMainMap.put("integratedAppAdmin", INTEGRATED_APPS.getName());
        sfMainMap.put("configureIntegratedAppAdmin", INTEGRATED_APPS.getName());
        sfMainMap.put("createIntegratedApplication", INTEGRATED_APPS.getName());
        sfMainMap.put("editIntegratedApplication", INTEGRATED_APPS.getName());

        sfMainMap.put("listCustomEventHandlers", SYSTEM_TOOLS.getName());
        sfMainMap.put("addCustomEventHandler", SYSTEM_TOOLS.getName());

        // Filled here rather than in its own method, so it is ready by the time the static block
        // finishes.
        smGroupsActionSet.add("listGroupsAdmin");
        smGroupsActionSet.add("viewGroup");
        smGroupsActionSet.add("editGroup");
        smGroupsActionSet.add("addGroupMembers");
        smGroupsActionSet.add("removeGroupMembers");
        smGroupsActionSet.add("createGroup");

        // rbac is the only module with a WILDCARD entry. Its listed project-group actions
        // highlight Project Groups, and every other rbac action highlights the project Admin
        // button. Example: rbac with editProjectGroup gives projectGroups, and rbac with
        // permissionAdmin gives admin.
        Map<String, String> rbacMap = new HashMap<String, String>();
        rbacMap.put(WILDCARD, PROJECT_ADMIN.getName());
        rbacMap.put("viewProjectGroupDetails", PROJECT_GROUPS.getName());
        rbacMap.put("editProjectGroup", PROJECT_GROUPS.getName());
        rbacMap.put("addProjectToProjectGroup", PROJECT_GROUPS.getName());
        rbacMap.put("removeProjectFromProjectGroup", PROJECT_GROUPS.getName());

        // Tracker administration actions map to Admin. Unlisted tracker actions fall back to the
        // module name tracker, which is also the Tracker button's name.
        Map<String, String> trackerMap = new HashMap<String, String>();
        trackerMap.put("adminTracker", PROJECT_ADMIN.getName());
        trackerMap.put("adminTrackers", PROJECT_ADMIN.getName());
        trackerMap.put("createTracker", PROJECT_ADMIN.getName());
        trackerMap.put("createField", PROJECT_ADMIN.getName());
        trackerMap.put("editField", PROJECT_ADMIN.getName());
        trackerMap.put("editTracker", PROJECT_ADMIN.getName());
        trackerMap.put("editTransition", PROJECT_ADMIN.getName());
        trackerMap.put("adminTrackerUnits", PROJECT_ADMIN.getName());
        trackerMap.put("adminEditUnits", PROJECT_ADMIN.getName());

        // Viewing a planning folder highlights the Tracker button, while administering planning
        // folders highlights Admin.
        Map<String, String> planningMap = new HashMap<String, String>();
        planningMap.put("viewPlanningFolder", TRACKER.getName());
        planningMap.put("adminPlanningFolders", PROJECT_ADMIN.getName());

        Map<String, String> projectBoardsMap = new HashMap<String, String>();
        projectBoardsMap.put("viewPlanningBoard", TRACKER.getName());

        Map<String, String> taskMap = new HashMap<String, String>();
        taskMap.put("adminGeneralSettings", PROJECT_ADMIN.getName());

        Map<String, String> discussionMap = new HashMap<String, String>();
        discussionMap.put("adminDiscussion", PROJECT_ADMIN.getName());

        Map<String, String> wikiMap = new HashMap<String, String>();
        wikiMap.put("adminWiki", PROJECT_ADMIN.getName());

        // Project-level linked application actions fall under the project Admin button, and the
        // site-level ones under the Integration admin button.
        Map<String, String> linkedApplicationMap = new HashMap<String, String>();
        linkedApplicationMap.put("createLinkedApplication", PROJECT_ADMIN.getName());
        linkedApplicationMap.put("editLinkedApplication", PROJECT_ADMIN.getName());
        linkedApplicationMap.put("createSiteLinkedApplication", INTEGRATION.getName());
        linkedApplicationMap.put("editSiteLinkedApplication", INTEGRATION.getName());

        Map<String, String> categorizationMap = new HashMap<String, String>();
        categorizationMap.put("adminCategories", CATEGORIZATION.getName());

        // editIntegratedApplication maps to admin here but to integratedApps in sfMainMap. The
        // request's module decides which table, and so which button, applies.
        Map pluggableComponentMap = new HashMap();
        pluggableComponentMap.put("listPluggableComponent", PROJECT_ADMIN.getName());
        pluggableComponentMap.put("listPluggableApplications", PROJECT_ADMIN.getName());
        pluggableComponentMap.put("configurePluggableApplication", PROJECT_ADMIN.getName());
        pluggableComponentMap.put("editIntegratedApplication", PROJECT_ADMIN.getName());

        Map<String, String> globalMap = new HashMap<String, String>();
        globalMap.put("siteWideReports", SITE_WIDE_REPORTS.getName());

        // Keys are compared with RequestUtil.getBundle of the request, so each key must equal a
        // bundle name exactly for its table to be used.
        smPageMap.put("sfmain", sfMainMap);
        smPageMap.put("rbac", rbacMap);
        smPageMap.put("tracker", trackerMap);
        smPageMap.put("taskmgr", taskMap);
        smPageMap.put("linkedapplication", linkedApplicationMap);
        smPageMap.put("categorization", categorizationMap);
        smPageMap.put("wiki", wikiMap);
        smPageMap.put("discussion", discussionMap);
        smPageMap.put("pluggable", pluggableComponentMap);
        smPageMap.put("planning", planningMap);
        smPageMap.put("global", globalMap);
        smPageMap.put("projectboards", projectBoardsMap);
        // intApp starts empty and is filled at runtime with link ids as keys and integrated-app
        // GUIDs as values. It is a ConcurrentHashMap, so putAll from one instance and get from
        // another can run at the same time without extra locking.
        smPageMap.put("intApp", new ConcurrentHashMap<String, String>());

    }

    /**
     * Computed once, from the request that is current when the bar is constructed. getHtml and
     * initializeContext compare it with button names, so a button is highlighted only when this
     * value equals its getName.
     */
    private String mSelected = getSelected();

    private static final Logger smLogger = Logger.getLogger(ButtonBar.class);

    /**
     * Equals the ROLES button name, so returning it highlights the admin Roles button.
     */
    private static final String SITE_WIDE_ROLES = "roles";

    /**
     * Used both by getSelected and as the name of the PROJECT_GROUPS button, so the returned value
     * and the button name always match.
     */
    private static final String PROJECT_GROUPS_BUTTON = "projectGroups";

    /**
     * Checks run in priority order: the user's own project groups, integrated-app admin, site-wide
     * role editing, project-group member and role pages, project info pages with the admin menu,
     * the global module rules, and then the per-module tables. The first match wins. The fallback
     * is the module name, and docman, scm, frs, wiki, discussion, taskmgr and tracker are also
     * button names, so tracker with action listTrackers yields tracker and still highlights the
     * Tracker button.
     */
    private String getSelected() {
        HttpServletRequest request = SfActionServlet.getRequest();

        // check if we are now in project group
        boolean projectGroup = RequestUtil.isProjectGroup(request);
        // Only project groups in the user's own view select My Projects. Other project groups
        // continue to the action checks below.
        if (projectGroup) {
            projectGroup = RequestUtil.isMyProjectGroup(request);
            if (projectGroup) {
                return MY_PROJECTS.getName();
            }
        }
        // The module comes from the request bundle and the action from the inputAction attribute.
        // The checks below call equals on the action, so that attribute must be set before the bar
        // is built.
        String modulePath = RequestUtil.getBundle(request);
        UserSessionKey session = SessionManager.getUserSessionKey(request);
        String inputAction = (String) request.getAttribute("inputAction");
        // Both integrated-app administration entry pages select Integrated Apps before any module
        // lookup, whatever module serves them.
        if (inputAction.equals("integratedAppAdmin") || inputAction.equals("configureIntegratedAppAdmin"))
            return INTEGRATED_APPS.getName();
        else if ((inputAction.equals("editRole") && RequestUtil.getProjectPath(request).equals(
                ProjectPath.PROJECTS_BRANCH))
                || (inputAction.equals("editRoleInformation") && RequestUtil.getProjectPath(request).equals(
                        ProjectPath.PROJECTS_BRANCH))) {
            // Role editing at the projects branch path is site-wide administration, so Roles is
            // selected. The same actions on a real project path skip this branch and continue to
            // the project-group and table checks.
            return SITE_WIDE_ROLES;
        } else if ((inputAction.equals("listProjectMembers") || inputAction.equals("addUser")
                || inputAction.equals("permissionAdmin") || inputAction.equals("editRole")
                || inputAction.equals("addGroup") || inputAction.equals("addGroupsToRole")
                || inputAction.equals("addGroupRoles") || inputAction.equals("createRole") || inputAction.equals("editRoleInformation"))
                && RequestUtil.isProjectGroup(request)) {
            // Have to figure out if this is a my project group action or an
            // action being utilized as part of My Page
            if (RequestUtil.isMyProjectGroup(request)) {
                // Was an attempt, from My Page, to reach one of the
                // project group pages
                return PROJECT_GROUPS_BUTTON;
            } else
                // Was an attempt, from Global Administration, to reach
                // one of the project group pages
                return PROJECT_GROUPS_BUTTON;
        } else {
            // These pages normally map to Info through sfMainMap. When the action has set
            // showProjectAdminMenu to true, Admin is returned instead, so the project Admin button
            // is highlighted.
            if (inputAction.equals("projectInfo") || inputAction.equals("usersPermissions")
                    || inputAction.equals("listUsersRoles") || inputAction.equals("listUserGroupsRoles")) {
                String showProjectAdminButton = (String) request.getAttribute("showProjectAdminMenu");
                if ("true".equalsIgnoreCase(showProjectAdminButton)) {
                    return PROJECT_ADMIN.getName();
                }
            }

            // The global module is resolved here by action and request URI, not by smPageMap.
            // siteWideReports is the only action matched by name before the URI checks.
            if ("global".equals(modulePath)) {
                if (inputAction.equals("siteWideReports"))
                    return SITE_WIDE_REPORTS.getName();
                /*
                 * User pages: only highlight "My Settings" when the user is viewing his own data.
                 */

                String uri = request.getRequestURI();

                // User pages are recognized by substrings of the request URI, so any URI that
                // contains, for example, view_user anywhere qualifies.
                if (uri.indexOf("/editUserPreferences") != -1 || uri.indexOf("/createAuthorizedKeys") != -1
                        || uri.indexOf("view_user") != -1 || uri.indexOf("/viewUserRoles") != -1
                        || uri.indexOf("/viewUserGroups") != -1) {

                    UserDO currentUser = SessionManager.getUserData(SfActionServlet.getRequest());
                    String username = AbstractAction.getViewedUsername(request);

                    // My Settings is selected only when the viewed user is the logged-in user. A
                    // viewed name of nobody, or any other user's name, returns global, which is no
                    // button name, so nothing is highlighted. With no viewed name the viewed user
                    // key is compared instead, and a missing key counts as the user's own page.
                    if (username != null && (username.equals("nobody") || !username.equals(currentUser.getUsername()))) {
                        return modulePath;
                    } else {
                        UserKey userKey = AbstractAction.getViewedUserKey(request);
                        if (userKey != null && !userKey.equals(currentUser.key()))
                            return modulePath;
                        else
                            return MY_SETTINGS.getName();
                    }
                } else if (smGroupsActionSet.contains(inputAction)) {
                    return GROUPS.getName();
                } else {
                    return modulePath;
                }
            } else {
                // Modules without a table, such as scm, docman or frs, return their own name.
                // Because those names equal built-in button names, the matching project button is
                // still highlighted.
                if (!smPageMap.containsKey(modulePath)) {
                    // we don't know how to highlight this page on the
                    // button bar, so just this module name and carry on
                    return modulePath;
                }
                Map moduleMap = smPageMap.get(modulePath);

                // check the map for a lookup on the current module,
                // if there is a wildcard entry, just use it and don't
                // bother looking for an entry for the current action
                if (moduleMap.containsKey(WILDCARD)) {
                    // A listed action takes precedence over the wildcard. Example for rbac:
                    // addProjectToProjectGroup yields projectGroups, while an unlisted action such
                    // as addUser yields admin.
                    if (inputAction != null && moduleMap.containsKey(inputAction)) {
                        return (String) moduleMap.get(inputAction);
                    }

                    return (String) moduleMap.get(WILDCARD);
                } else {
                    // Pluggable-application pages are recognized by a linkId parameter starting
                    // with prpl. For these the module table is skipped, and the link id is
                    // resolved to a GUID through intApp, the same GUID that getIntegratedButtons
                    // uses as the button name.
                    String linkId = request.getParameter("linkId");
                    String target = null;
                    if (linkId != null && linkId.startsWith("prpl")) {
                        if (smPageMap.containsKey("intApp")) {
                            target = (String) (smPageMap.get("intApp")).get(linkId);
                        }

                        // If the link id is not in intApp, the pluggable service is asked. A found
                        // id is recorded for later lookups. A null id leaves target null, so the
                        // module name is returned below. NoSuchObjectException is rethrown as
                        // SfSystemException.
                        if (target == null) {
                            PluggableService plugComp = ServiceUtil.getPluggableService();

                            try {
                                String intAppId = plugComp.findIntegratedAppIdByLinkId(linkId,
                                        new UserSessionKey[] { session });
                                if (intAppId != null) {
                                    // name is not needed just created for
                                    // synchronization of key values pair
                                    mIntegratedAppDataMap.put(linkId, intAppId);

                                    // Copies this instance's entries into the shared "intApp"
                                    // entry of the static page map, which later lookups by any
                                    // instance read.
                                    smPageMap.get("intApp").putAll(mIntegratedAppDataMap);
                                    target = intAppId;
                                }
                            } catch (NoSuchObjectException e) {
                                throw new SfSystemException(e);
                            }
                        }

                    } else {
                        // Requests without a prpl link id use the module's own table, and an
                        // unknown action gives null here.
                        target = (String) smPageMap.get(modulePath).get(inputAction);
                    }
                    if (target != null) {
                        return target;
                    }
                    // this module is known, but this action
                    // isn't... try to return action anyway in
                    // some cases.
                    // if logged into another webapp, return
                    // linked application with id
                    if ("linkedapplication".equals(modulePath)
                            && "viewLinkedApplication".equals(RequestUtil.getInputAction(request))) {
                        // For linked-application views the item key's GUID is returned. This
                        // highlights a LinkedApplicationButton whenever that GUID equals the
                        // button's name, which is its row id GUID.
                        return RequestUtil.getItemKey(request).getGuid();
                    } else {
                        return modulePath;
                    }
                }
            }
        }
    }

    /**
     * Both accessors are static so that the anonymous built-in buttons and the static permission
     * helpers can reach the services without an instance.
     */
    private static CoreService getCoreService() {
        return ServiceUtil.getCoreService();
    }

    private static AccessControlService getAccessControlService() {
        return ServiceUtil.getAccessControlService();
    }

    @Override
    protected Template getTemplate() {
        // initializeContext fills this template's context with urlBase, buttons, selected,
        // selectedIndex and httpTest.
        return TemplateManager.getTemplate("button_bar.vm");
    }

    @Override
    public String getHtml() {
        // Returns empty output when there is no current request or the request is flagged
        // login_invalid. Otherwise the bar is rendered in three cases: the selection is a personal
        // button and the session is logged in; the selection is an admin button and the user has
        // site-admin rights; or the request has a project path and no omitProjectButtonBar
        // attribute. Example: an anonymous user on myPage without a project path gets an empty
        // string.
        HttpServletRequest request = SfActionServlet.getRequest();
        if (request == null) {
            return "";
        }
        if (Boolean.TRUE.equals(request.getAttribute("login_invalid"))) {
            return "";
        }
        boolean hasSiteAdminPermissions = false;
        UserDO userData = SessionManager.getUserData(request);
        if (userData != null) {
            // Site-admin rights means super user, restricted site admin, or admin of some
            // integrated app. Because of short-circuit evaluation, the integrated-app check, which
            // calls several services, runs only when the first two are false.
            hasSiteAdminPermissions = userData.getIsSuperUser() || RequestUtil.isRestrictedSiteAdmin(request)
                    || hasIntegratedAppAdminPermission(SessionManager.getUserSessionKey(request));
        }

        if ((MY_BUTTONS.contains(mSelected) && SessionManager.isLoggedIn(request.getSession()))
                || (ADMIN_BUTTONS.contains(mSelected) && hasSiteAdminPermissions)
                || (RequestUtil.getProjectPath(request) != null && request.getAttribute("omitProjectButtonBar") == null)) {
            return super.getHtml();
        } else {
            return "";
        }
    }

    /**
     * Appends admin buttons to buttonList in display order. Super users get a fixed set at once.
     * Other users get one button for each administration type in the view-permission set returned
     * by the access control service.
     */
    private void determineAdminButtons(HttpServletRequest request, ArrayList<Button> buttonList) {
        UserSessionKey sessionKey = SessionManager.getUserSessionKey(request);
        ButtonList adminButtonList = new ButtonList();

        boolean isSuperUser = false;

        UserDO currentUserData = SessionManager.getUserData(request);
        if (currentUserData != null) {
            isSuperUser = currentUserData.getIsSuperUser();
        }

        if (isSuperUser) { // Action that only super user is allowed to
            // perform
            // Display the Global Administration tabs
            adminButtonList.add(PROJECTS);

            // For super users, Site-Wide Reports appears only when report generation is enabled in
            // the site configuration. For other users only their view permission decides.
            ConfigurationDO configurationDO = SfConfiguration.getConfiguration();
            // Using this site wide flag to enable\disable reporting feature
            if (configurationDO.getReportsEnableReportGeneration()) {
                adminButtonList.add(SITE_WIDE_REPORTS);
            }
            adminButtonList.add(PROJECT_GROUPS);
            adminButtonList.add(USERS);

            adminButtonList.add(GROUPS);
            adminButtonList.add(ROLES);
            adminButtonList.add(INTEGRATION);
            // Even for super users, Integrated Apps depends on hasIntegratedAppAdminPermission.
            // Its one-argument form returns true immediately when AbstractAction.isSuperUser
            // reports a super user.
            if (hasIntegratedAppAdminPermission(sessionKey)) {
                adminButtonList.add(INTEGRATED_APPS);
            }
            adminButtonList.add(CATEGORIZATION);
            adminButtonList.add(SYSTEM_TOOLS);

            adminButtonList.add(DISPLAY_LICENSE_KEY);
            adminButtonList.add(DISPLAY_IDENTITY);
            buttonList.addAll(adminButtonList.getButtons());
            // Returning here skips the per-permission checks below, which would otherwise add a
            // second copy of each button.
            return;
        }

        // Get the viewable tabs based on permission != superuser
        // Check every administrative tab to see if the user has the specified
        // permission
        Set<String> viewPermSet;
        // If this lookup throws NoSuchObjectException, no admin buttons are added and buttonList
        // is left as it was.
        try {
            viewPermSet = getAccessControlService().getViewPermForAllSiteAdministrationTools(currentUserData.key(),
                    new UserSessionKey[] { sessionKey });
        } catch (NoSuchObjectException e) {
            return;
        }

        // Each admin type is tested by its type string. The checks run in display order, so
        // reordering them reorders the bar.
        if (viewPermSet.contains(ProjectType.getType().getTypeString()))
            adminButtonList.add(PROJECTS);

        if (viewPermSet.contains(ReportType.getType().getTypeString()))
            adminButtonList.add(SITE_WIDE_REPORTS);

        if (viewPermSet.contains(ProjectGroupType.getType().getTypeString()))
            adminButtonList.add(PROJECT_GROUPS);

        if (viewPermSet.contains(UserType.getType().getTypeString()))
            adminButtonList.add(USERS);

        if (viewPermSet.contains(GroupType.getType().getTypeString()))
            adminButtonList.add(GROUPS);

        if (viewPermSet.contains(RoleType.getType().getTypeString()))
            adminButtonList.add(ROLES);

        if (viewPermSet.contains(IntegrationType.getType().getTypeString()))
            adminButtonList.add(INTEGRATION);

        if (viewPermSet.contains(CategoryType.getType().getTypeString()))
            adminButtonList.add(CATEGORIZATION);

        if (viewPermSet.contains(SysToolsType.getType().getTypeString()))
            adminButtonList.add(SYSTEM_TOOLS);

        // Integrated Apps needs both at least one pluggable component listed for the session and
        // admin permission on one of them. A permission denial while listing leaves the button
        // out.
        PluggableService plugComponents = ServiceUtil.getPluggableService();
        try {
            PluggableComponentList integratedApps = plugComponents.listPluggableComponents(new UserSessionKey[] { sessionKey });
            boolean hasIntegratedApp = !(integratedApps.isEmpty());
            if (hasIntegratedApp && hasIntegratedAppAdminPermission(sessionKey)) {
                adminButtonList.add(INTEGRATED_APPS);
            }
        } catch (RBACPermissionDeniedException e) {
            // Just ignore since this is not a big issue.
            // If the Integrated apps is more configurable then this should
            // report a system error later
        }
        buttonList.addAll(adminButtonList.getButtons());
    }

    /**
     * Convenience form with the super-user shortcut enabled, used by getHtml and
     * determineAdminButtons.
     */
    public static boolean hasIntegratedAppAdminPermission(UserSessionKey sessionKey) {
        return hasIntegratedAppAdminPermission(sessionKey, true);
    }

    /**
     * Answers whether the session may administer any integrated application at site level,
     * returning at the first permission found. Service failures while listing components or
     * resolving link ids are rethrown as SfSystemException. When checkSuperUser is false, super
     * users go through the same per-plugin checks as everyone else.
     */
    public static boolean hasIntegratedAppAdminPermission(UserSessionKey sessionKey, boolean checkSuperUser) {

        if (checkSuperUser && AbstractAction.isSuperUser()) {
            return true;
        }

        PluggableComponentList linkPlugComponents = null;
        PluggableService plugComponents = ServiceUtil.getPluggableService();
        try {
            linkPlugComponents = plugComponents.listPluggableComponents(new UserSessionKey[] { sessionKey });
        } catch (RBACPermissionDeniedException e) {
            throw new SfSystemException(e);
        }

        // Built with each component GUID as both key and value, and passed to
        // getAdminPluggablePermission as the set of plugins to query.
        HashMap plugList = new HashMap();

        List dataList = linkPlugComponents.getColumnList("id");
        Iterator iterator = dataList.iterator();
        PluggableComponentKey plugRow;
        while (iterator.hasNext()) {
            plugRow = (PluggableComponentKey) iterator.next();
            plugList.put(plugRow.getGuid(), plugRow.getGuid());
        }

        // Admin permissions per integrated app
        Map adminIntegratedAppList = plugComponents.getAdminPluggablePermission(plugList,
                new UserSessionKey[] { sessionKey });

        // Loop through all the integrated apps and their permissions
        Iterator it = adminIntegratedAppList.entrySet().iterator();

        Map.Entry entry;
        Map.Entry ent;

        ArrayList perList;
        Map permMap;
        Iterator itt;

        // A single PluggableLinkType instance is reused to look up every operation by name inside
        // the loops.
        PluggableLinkType plt = new PluggableLinkType();
        String plugId;
        String prplId = null;
        while (it.hasNext()) {

            // Keys of the permission result are plugin ids. Values are lists of maps whose values
            // are permission names. Empty inner maps are skipped.
            entry = (Map.Entry) it.next();
            plugId = (String) entry.getKey();

            try {
                // Resolves this plugin's link on the root project. The folder path built from it
                // below is where each permission is checked.
                prplId = plugComponents.getLinkIdByProjectAndPlugId(getCoreService().getProjectKey(
                        ProjectPath.ROOT_PROJECT_PATH, new UserSessionKey[] { sessionKey }).getGuid(),
                        plugId, new UserSessionKey[] { sessionKey });
            } catch (Exception e) {
                throw new SfSystemException(e);
            }

            perList = (ArrayList) entry.getValue();

            itt = perList.iterator();
            while (itt.hasNext()) {

                permMap = (Map) itt.next();
                if (!permMap.isEmpty()) {
                    Iterator itPerm = permMap.entrySet().iterator();
                    while (itPerm.hasNext()) {
                        ent = (Map.Entry) itPerm.next();
                        String perm = (String) ent.getValue();

                        // The user qualifies as soon as he holds one of
                        // these permissions on the site-level app link
                        Operation op = plt.findOperationByName(plugId + "." + perm + "." + perm);

                        // The operation name is the plugin id followed by the permission name
                        // twice, joined by dots. For a plugin id p and permission admin that is
                        // p.admin.admin. The permission is checked at the root project path
                        // against the folder named by the site-level link id.
                        FolderPath folderPath = new FolderPath(ProjectPath.ROOT_PROJECT_PATH, prplId);
                        if (getAccessControlService().hasGeneralPermission(ProjectPath.ROOT_PROJECT_PATH, op,
                                folderPath, new UserSessionKey[] { sessionKey })) {
                            return true;
                        }
                    }
                }
            }
        }
        // Reached when no plugin grants any listed permission, including when no components are
        // listed at all.
        return false;
    }

    /**
     * Builds the project bar. Home always comes first, then the built-in tools the user may see in
     * a fixed order (Tracker, Tasks, SCM, Build and Test, Releases, Documents, Wiki, Discussions,
     * Reports), then integrated and linked apps, and last either Admin or Info.
     */
    private void determineProjectButtons(HttpServletRequest request, ArrayList<Button> buttonList) {
        ProjectPath projectPath = RequestUtil.getProjectPath(request);
        UserSessionKey sessionKey = SessionManager.getUserSessionKey(request);
        FolderKey projectRootFolderKey = getCoreService().getFolderKey(projectPath.getRootFolderPath(),
                new UserSessionKey[] { sessionKey });
        // We look for a preference on the project folder that tells which
        // buttons to show.
        ProjectToolbarPreference toolPref;
        // Reads the ProjectToolbar preference on the project root folder. An invalid user name is
        // fatal. Any other exception, or a null value, falls back to a new default preference.
        try {
            toolPref = (ProjectToolbarPreference) getCoreService().getPreferenceValue(ProjectType.getType(), null,
                    projectRootFolderKey, "ProjectToolbar", new UserSessionKey[] { sessionKey });
        } catch (InvalidUsernameException e) {
            throw new SfSystemException(e);
        } catch (Exception e) {
            toolPref = null;
        }
        if (toolPref == null) {
            toolPref = new ProjectToolbarPreference();
        }
        // Converting the returned type names into flags makes the display order depend only on the
        // if statements below, not on the set's iteration order.
        Set<String> visibleButtonTypeList = AccessControl.getVisibleButtonTypeSet(sessionKey, projectPath, toolPref);
        ButtonList projectButtonList = new ButtonList();
        projectButtonList.add(PROJECT_HOME);
        boolean hasTrackerPerm = false;
        boolean hasDocManPerm = false;
        boolean hasTaskPerm = false;
        boolean hasScmPerm = false;
        boolean hasDiscussionPerm = false;
        boolean hasReportsPerm = false;
        boolean hasFrsPerm = false;
        boolean hasWikiPerm = false;
        for (String buttonType : visibleButtonTypeList) {
            if ("trackers".equals(buttonType)) {
                hasTrackerPerm = true;
            } else if ("documents".equals(buttonType)) {
                hasDocManPerm = true;
            } else if ("tasks".equals(buttonType)) {
                hasTaskPerm = true;
            } else if ("SCM".equals(buttonType)) {
                hasScmPerm = true;
            } else if ("discussions".equals(buttonType)) {
                hasDiscussionPerm = true;
            } else if ("reports".equals(buttonType)) {
                hasReportsPerm = true;
            } else if ("FRS".equals(buttonType)) {
                hasFrsPerm = true;
            } else if ("wiki".equals(buttonType)) {
                hasWikiPerm = true;
            } else {
                // Type names other than the eight handled here are logged as warnings and
                // otherwise ignored.
                smLogger.warn("Unknown button type: " + buttonType);
            }
        }
        if (hasTrackerPerm) {
            projectButtonList.add(TRACKER);
        }
        if (hasTaskPerm) {
            projectButtonList.add(TASK_MANAGER);
        }
        if (hasScmPerm) {
            projectButtonList.add(SCM);
        }
        // Build and Test does not come from the visible type set. It is added whenever
        // getBuildAndTestButton returns a button, which needs the buildAndTest preference and a
        // URL.
        Button buildAndTestButton = getBuildAndTestButton(request, projectPath, toolPref, projectRootFolderKey);
        if (buildAndTestButton != null) {
            projectButtonList.add(buildAndTestButton);
        }
        if (hasFrsPerm) {
            projectButtonList.add(FRS);
        }
        if (hasDocManPerm) {
            projectButtonList.add(DOCMAN);
        }
        if (hasWikiPerm) {
            projectButtonList.add(WIKI);
        }
        if (hasDiscussionPerm) {
            projectButtonList.add(FORUMS);
        }
        if (hasReportsPerm) {
            projectButtonList.add(REPORTING);
        }
        buttonList.addAll(projectButtonList.getButtons());
        // Integrated and linked apps. These come after the normal
        // built-in apps.
        buttonList.addAll(getIntegratedButtons(request, projectPath, toolPref, projectRootFolderKey));
    }

    /**
     * Returns null unless the buildAndTest preference is on and a URL is configured. The URL path
     * is HTML-encoded, the query is parameter-encoded, and linked-app parameters are added. The
     * BuildAndTestAppType preference then decides how it opens: absent or iframe means the iframed
     * page, and any other value goes to setWinOpenPref, which keeps only same or new.
     */
    private Button getBuildAndTestButton(HttpServletRequest request, ProjectPath projectPath,
            ProjectToolbarPreference toolPref, FolderKey projectRootFolderKey) {
        UserSessionKey sessionKey = SessionManager.getUserSessionKey(request);
        String targetUrl = getBuildAndTestUrl(sessionKey, request, projectRootFolderKey);
        BuildTestButton buildAndTestButton = null;

        if (toolPref.get("buildAndTest") && !StringUtil.isEmpty(targetUrl)) {
            // When the split yields a single part the encoded query stays empty, and the assembled
            // URL still ends with a question mark.
            String[] urlArray = StringUtil.splitURLPathAndQueryString(targetUrl);
            String encodedPath = HTMLEncoder.encode(urlArray[0]);
            String encodedQueryString = "";
            if (urlArray.length > 1) {
                encodedQueryString = StringUtil.encodeUrlParams(urlArray[1]);
            }
            boolean singleSignOnEnabled = ViewIframedAction.isBuildAndTestSingleSignOnEnabled(sessionKey,
                    projectRootFolderKey);
            StringBuffer targetUrlBuf = new StringBuffer(encodedPath + "?" + encodedQueryString);

            // The buffer is read back after addLinkedAppParams, so whatever that call adds to it
            // becomes part of the button's target URL.
            ViewLinkedApplicationAction.addLinkedAppParams(sessionKey, targetUrlBuf,
                    SessionManager.getUserName(request), RequestUtil.getProjectKey(request), null, singleSignOnEnabled);
            buildAndTestButton = new BuildTestButton(targetUrlBuf.toString());

            try {
                String overrideAppType = (String) getCoreService().getPreferenceValue(ProjectType.getType(), null,
                        projectRootFolderKey, "BuildAndTestAppType", new UserSessionKey[] { sessionKey });
                // useIframe replaces the assembled URL with the project's viewIframed page. In
                // iframe mode the external URL is therefore not the button target, and the window
                // mode is set to iframe separately.
                if (overrideAppType == null) {
                    buildAndTestButton.setWinOpenPref(Button.OPEN_IFRAME);
                    buildAndTestButton.useIframe(projectPath);
                } else {
                    if (Button.OPEN_IFRAME.equals(overrideAppType)) {
                        buildAndTestButton.useIframe(projectPath);
                    }

                    buildAndTestButton.setWinOpenPref(overrideAppType);
                }
            } catch (InvalidUsernameException e) {
                // keep the button with its default settings
            }
        }
        return buildAndTestButton;
    }

    /**
     * Returns pluggable-component buttons, then linked-application buttons, then exactly one of
     * Admin or Info. When a listing returns null, because there is no project, it is a template
     * project or access is denied, that group of buttons is omitted.
     */
    private ArrayList<Button> getIntegratedButtons(HttpServletRequest request, ProjectPath projectPath,
            ProjectToolbarPreference toolPref, FolderKey projectRootFolderKey) {
        ArrayList<Button> buttonList = new ArrayList<Button>();

        SessionManager.getUserSessionKey(request);

        LinkPluggableComponentList plugCompList = getPluggableComponents();
        String forRefreshImage;
        if (plugCompList != null) {
            PluggableComponentKey plugKey;
            String linkId;

            LinkPluggableComponentRow plugRow;

            Iterator iterator = plugCompList.iterator();
            while (iterator.hasNext()) {
                plugRow = (LinkPluggableComponentRow) iterator.next();
                plugKey = plugRow.getId();
                linkId = plugRow.getProjIntegratedAppId().getGuid();

                // The icon URL contains the project path and the link id, so each link has its own
                // icon address.
                String imageLocation = "/sf/pluggable/do/downloadPluggableApplicationIcon/"
                        + plugRow.getProjectPathString() + "/" + linkId;

                // The button name is the component GUID, which getSelected returns for this link
                // through intApp. The title is the component name shown as given, not a message
                // key.
                buttonList.add(new PluggableComponentButton(plugRow.getId().getGuid(), plugRow.getName(),
                        imageLocation, plugKey, linkId, "btn.integratedApp.text", plugRow.getLinkprefix(),
                        "integrated-linked-applications"));

                // name is not needed just created for synchronization of key
                // values pair
                mIntegratedAppDataMap.put(linkId, plugRow.getId().getGuid());
            }
            // Publishes this instance's link ids to the shared intApp map, so later getSelected
            // calls resolve them without calling the pluggable service.
            smPageMap.get("intApp").putAll(mIntegratedAppDataMap);
        }

        LinkedApplicationRow row;
        LinkedApplicationList linkedApps = getLinkedApplications();
        if (linkedApps != null) {
            Iterator iterator = linkedApps.iterator();
            while (iterator.hasNext()) {
                row = (LinkedApplicationRow) iterator.next();
                // The r query value is the icon key GUID, or def when the link has no icon, so
                // changing the icon produces a new image URL.
                if (row.getIconKey() != null) {
                    forRefreshImage = row.getIconKey().getGuid();
                } else {
                    forRefreshImage = "def";
                }

                String imageLocation = "/sf/linkedapplication/do/downloadLinkedApplicationIcon/"
                        + row.getPath().getPathString() + "?r=" + forRefreshImage;

                // The title is XML-escaped here because LinkedApplicationButton.getTitle returns
                // it unchanged, without message rendering.
                buttonList.add(new LinkedApplicationButton(row.getId().getGuid(),
                        TextParserUtil.escapeXml(row.getTitle()), imageLocation, row.getPath().getPathString(),
                        "integrated-linked-applications"));
            }
        }
        // Admin permission on the project, trackers, tasks, wiki or discussions, or tracker delete
        // permission, on this project earns the Admin button; otherwise Info is added. License
        // state is ignored for these checks.
        if (AccessControl.hasGeneralPermissionIgnoringLicense(request, ProjectType.CATEGORY_ADMIN.ADMIN, projectPath)
                || AccessControl.hasGeneralPermissionIgnoringLicense(request, TrackerType.CATEGORY_ADMIN.ADMIN,
                        projectPath)
                || AccessControl.hasGeneralPermissionIgnoringLicense(request, TaskAppFolderType.CATEGORY_ADMIN.ADMIN,
                        projectPath)
                || AccessControl.hasGeneralPermissionIgnoringLicense(request, TrackerType.CATEGORY_DELETE.DELETE,
                        projectPath)
                || AccessControl.hasGeneralPermissionIgnoringLicense(request, WikiPageType.CATEGORY_ADMIN.ADMIN,
                        projectPath)
                || AccessControl.hasGeneralPermissionIgnoringLicense(request,
                        DiscussionAppFolderType.CATEGORY_ADMIN.ADMIN, projectPath)) {
            buttonList.add(PROJECT_ADMIN);
        } else {
            buttonList.add(PROJECT_INFO);
        }
        return buttonList;
    }

    @Override
    public void initializeContext(Context context) {
        // Chooses the set with its own priority: personal first, then admin when the selection is
        // an admin button, the path is the projects branch or the page is a project group, and
        // otherwise the project set. Along the way it sets urlBase and, for the first two sets,
        // sectionTitle as request attributes.
        HttpServletRequest request = SfActionServlet.getRequest();

        // The base parameter, or an empty string when it is absent, is stored both on the request
        // and in the template context.
        String urlBase = request.getParameter("base");
        if (urlBase == null) {
            urlBase = "";
        }
        request.setAttribute("urlBase", urlBase);

        ArrayList<Button> buttonList = new ArrayList<Button>();

        if (MY_BUTTONS.contains(mSelected)) {
            buttonList.addAll(MY_BUTTONS.getButtons());
            /*
             * Removing the buttons an SCM-only user may not use.
             */
            buttonList = removeButtonsForScmUser(request, buttonList);
            request.setAttribute("sectionTitle", MessageUtil.renderCommonString(SfActionServlet.getRequest(),
                    "header.mypage"));

        }

        else if (ADMIN_BUTTONS.contains(mSelected) || RequestUtil.getProjectPath(request).equals(ProjectPath.PROJECTS_BRANCH)
                || RequestUtil.isProjectGroup(request)) {
            determineAdminButtons(request, buttonList);
            request.setAttribute("sectionTitle", MessageUtil.renderCommonString(SfActionServlet.getRequest(),
                    "buttonbar.admin.sectionTitle"));

        }

        else {
            determineProjectButtons(request, buttonList);
        }

        // selectedIndex is the position of the first button named mSelected, and equals the list
        // size when none matches. Example: with Home, Tracker and Admin and mSelected tracker it
        // is 1; with mSelected global it is 3.
        int selectCount = 0;
        for (Button button : buttonList) {
            if (button.getName().equals(mSelected)) {
                break;
            } else {
                selectCount++;
            }
        }

        // httpTest is true when the User-Agent header contains httpunit. It is false when the
        // header is missing.
        String ua = request.getHeader("User-Agent");
        boolean isHttpTest = ((ua != null) && (ua.indexOf("httpunit") != -1));

        context.put("urlBase", urlBase);
        context.put("buttons", buttonList);
        context.put("selected", mSelected);
        context.put("selectedIndex", selectCount);
        context.put("httpTest", isHttpTest);
    }

    /**
     * Returns null when there is no project path, when the project lies under the templates
     * branch, or when the user lacks view permission.
     */
    private LinkedApplicationList getLinkedApplications() {
        HttpServletRequest request = SfActionServlet.getRequest();
        LinkedApplicationService linkedApplicationService = ServiceUtil.getLinkedApplicationService();
        ProjectPath projectPath = RequestUtil.getProjectPath(request);
        if (projectPath != null) {
            String projectPathString = projectPath.getProjectPathString();
            // Template projects are recognized by a path string that begins with the templates
            // branch followed by a dot.
            if (!projectPathString.startsWith(ProjectPath.TEMPLATES_BRANCH + ".")) {
                try {
                    ProjectKey projectKey = RequestUtil.getProjectKey(request);
                    return linkedApplicationService.listLinkedApplications(projectKey,
                            new UserSessionKey[] { SessionManager.getUserSessionKey(request) });
                } catch (RBACPermissionDeniedException e) {
                    // If the user has no view permission, return null
                    // rather than throwing an exception & cluttering the
                    // UI.
                    return null;
                }
            }
        }
        return null;
    }

    /**
     * Same guards as getLinkedApplications. In addition, a denied permission or a missing object
     * is logged as a warning with the project path, and null is returned.
     */
    private LinkPluggableComponentList getPluggableComponents() {
        HttpServletRequest request = SfActionServlet.getRequest();
        PluggableService plugComponents = ServiceUtil.getPluggableService();
        ProjectPath projectPath = RequestUtil.getProjectPath(request);
        if (projectPath != null) {
            String projectPathString = projectPath.getProjectPathString();
            if (!projectPathString.startsWith(ProjectPath.TEMPLATES_BRANCH + ".")) {
                try {
                    ProjectKey projectKey = RequestUtil.getProjectKey(request);
                    return plugComponents.listPluggableComponents(projectKey,
                            new UserSessionKey[] { SessionManager.getUserSessionKey(request) });
                } catch (RBACPermissionDeniedException e) {
                    // Just ignore since this is not a big issue.
                    // If the Integrated apps is more configurable, then
                    // this should report a system error later.
                    smLogger.warn("User does not have permission to view integrated applications from project: "
                            + projectPathString);
                    return null;
                } catch (NoSuchObjectException e) {
                    smLogger.warn("Pluggable application requested does not exist: " + projectPathString);
                    // ignore as well
                    return null;
                }
            }
        }
        return null;
    }

    /**
     * SCM user should not have Dashboard access. <br>
     * <b>UX-Explanation:</b>
     * <ul>
     * <li>The ALM room DashBoard is nothing but the report and filtering options. As SCM user, we cannot see the
     * needed objects that can be filtered to be able to create as report</li>
     * </ul>
     * 
     * @param request
     * @param buttonList
     * @return
     */
    private ArrayList removeButtonsForScmUser(HttpServletRequest request, ArrayList buttonList) {
        // Without an ALM license Dashboard is removed. Button does not override equals, so the
        // list removes the DASHBOARD instance itself.
        UserSessionKey sessionKey = SessionManager.getUserSessionKey(request);
        boolean isAlmMode = getAccessControlService().hasRequiredLicense(LicenseType.ALM,
                new UserSessionKey[] { sessionKey });
        if (!isAlmMode)
            buttonList.remove(DASHBOARD);
        return buttonList;
    }

    /**
     * Project button whose target is a URL fixed at construction rather than computed from the
     * request. setUrlOverride marks it so that isUrlOverride reports true.
     */
    public class BuildTestButton extends Button {
        private String mUrl;

        public BuildTestButton(String url) {
            super(TYPE_PROJECT, "buildAndTest", "buttonbar.project.build_and_test",
                    "/sf-images/project/project-buildtesticon.png", "btn.buildTest.text",
                    "sprite-project-toolbar sprite-project-buildtesticon");
            mUrl = url;
            setUrlOverride(true);
        }

        @Override
        public String getTargetUrl() {
            return mUrl;
        }

        /**
         * Replaces any stored URL with the project's viewIframed page. The window mode is not
         * changed here.
         */
        public void useIframe(ProjectPath projectPath) {
            mUrl = "/sfmain/do/viewIframed/" + projectPath.getProjectPathString();
        }
    }

    /**
     * Returns the project's BuildAndTestOverride preference, or the site default message when that
     * is empty, or an empty string when neither is set. An invalid user name is treated as having
     * no override.
     */
    public static String getBuildAndTestUrl(UserSessionKey sessionKey, HttpServletRequest request,
            FolderKey projectRootFolderKey) {
        String targetUrl;
        try {
            targetUrl = (String) getCoreService().getPreferenceValue(ProjectType.getType(), null,
                    projectRootFolderKey, "BuildAndTestOverride", new UserSessionKey[] { sessionKey });
        } catch (InvalidUsernameException e) {
            targetUrl = "";
        }
        if (StringUtil.isEmpty(targetUrl)) {
            String systemUrl = MessageUtil.renderStringIfExists(request, "sfmain",
                    "configure_build_and_test.systemUrl.default");
            targetUrl = (StringUtil.isEmpty(systemUrl)) ? "" : systemUrl;
        }
        return targetUrl;
    }

    /**
     * Keeps the ordered buttons and their names in step, so contains can test by name. Adding the
     * same button twice lists it twice but records its name once.
     */
    private static class ButtonList {
        private List<Button> mButtons = new ArrayList<Button>();
        private Set<String> mButtonNames = new HashSet<String>();

        public void add(Button button) {
            mButtons.add(button);
            mButtonNames.add(button.getName());
        }

        public void remove(Button button) {
            mButtons.remove(button);
            mButtonNames.remove(button.getName());
        }

        public void clear() {
            mButtons.clear();
            mButtonNames.clear();
        }

        /**
         * Returns the live list, not a copy, so callers that change it change this ButtonList.
         * initializeContext copies it with addAll before changing anything.
         */
        public List<Button> getButtons() {
            return mButtons;
        }

        public boolean contains(String buttonName) {
            return mButtonNames.contains(buttonName);
        }
    }

    /**
     * Base class of every toolbar button. It holds a name used for selection, message keys for the
     * title and alt text, an image, a CSS class, a type constant and a window mode. Subclasses
     * supply getTargetUrl, which is usually computed from the current request at render time.
     */
    public abstract static class Button {
		private String mName;
        protected String mTitle;
        private String mImageLocation;
		private int mButtonType;
        private boolean mUrlOverride;
        private String mWinOpenType;

        /**
         * Window modes. These strings are also the accepted values of the BuildAndTestAppType
         * project preference read in getBuildAndTestButton.
         */
        public static final String OPEN_SAME_WINDOW = "same";
        public static final String OPEN_NEW_WINDOW = "new";
        public static final String OPEN_IFRAME = "iframe";
        protected String mButtonAlt;
        protected String mClassName;
        /**
         * The only values setWinOpenPref keeps. Anything else falls back to the same-window mode.
         */
        private static final Set<String> smAllowedWinOpenTypes = new HashSet<String>();

        static {
            smAllowedWinOpenTypes.add(OPEN_NEW_WINDOW);
            smAllowedWinOpenTypes.add(OPEN_SAME_WINDOW);
            smAllowedWinOpenTypes.add(OPEN_IFRAME);
        }

        public Button(int type, String name, String title, String imageLocation, String buttonText, String className) {
            mButtonType = type;
            mName = name;
            mTitle = title;
            mImageLocation = imageLocation;
            mUrlOverride = false;
            // New buttons open in the same window unless setWinOpenPref changes that.
            mWinOpenType = OPEN_SAME_WINDOW;
            mButtonAlt = buttonText;
            mClassName = className;
        }

        public String getName() {
            return mName;
        }

        /**
         * mTitle is a message key rendered for the current request. The subclasses that hold
         * literal titles override this method.
         */
        public String getTitle() {
            return MessageUtil.renderCommonString(SfActionServlet.getRequest(), mTitle);
        }

        public String getImageLocation() {
            return mImageLocation;
        }

        public String getWinOpenPref() {
            return mWinOpenType;
        }

        /**
         * Unknown values, including null, reset the mode to same. Example: setWinOpenPref("popup")
         * leaves the mode as same, while setWinOpenPref("new") stores new.
         */
        public void setWinOpenPref(String openInType) {
            if (smAllowedWinOpenTypes.contains(openInType)) {
                mWinOpenType = openInType;
            } else {
                mWinOpenType = OPEN_SAME_WINDOW;
            }
        }

        public int getButtonType() {
            return mButtonType;
        }

		public abstract String getTargetUrl();

        public boolean isUrlOverride() {
            return mUrlOverride;
        }

        public void setUrlOverride(boolean override) {
            mUrlOverride = override;
        }

        public String getButtonAlt() {
            // A null alt key is replaced by an empty key before rendering. The stored field keeps
            // the empty key afterwards.
            if (mButtonAlt == null) {
                mButtonAlt = "";
            }
            return MessageUtil.renderCommonString(SfActionServlet.getRequest(), mButtonAlt);
        }

        public String getClassName() {
            return mClassName;
        }
    }

    /**
     * Button for a pluggable component linked to the project. It stores the link id for its URL
     * and a prefix that is passed to its alt text.
     */
    public static class PluggableComponentButton extends Button {
        private PluggableComponentKey mPlugId;
        private String mPrplId;
        private String mPrefix = "";

        PluggableComponentButton(String name, String title, String iconUrl, PluggableComponentKey plugKey, String linkId,
                String buttonAlt, String prefix, String className) {
            // The superclass also receives buttonAlt, and the assignment below stores the same
            // value again.
            super(TYPE_PROJECT, name, title, iconUrl, buttonAlt, className);
            mPlugId = plugKey;
            mPrplId = linkId;
            mButtonAlt = buttonAlt;
            mPrefix = prefix;
        }

        @Override
        public String getTitle() {
            // The title is the component name as listed, shown without a message lookup.
            return mTitle;
        }

        @Override
        public String getTargetUrl() {

            HttpServletRequest currentRequest = SfActionServlet.getRequest();
            // The project path comes from the request current at render time, not from the row the
            // button was built from.
            return "/pluggable/do/viewPluggableComponent/" + RequestUtil.getProjectPath(currentRequest) + "/" + mPrplId;
        }

        @Override
        public String getButtonAlt() {
            if (mButtonAlt == null) {
                mButtonAlt = "";
            }
            // The prefix is passed as the single argument of the alt message.
            return MessageUtil.renderCommonString(SfActionServlet.getRequest(), mButtonAlt, new String[] { mPrefix });
        }
    }

    /**
     * Button for a project's linked application. Its alt key is fixed to btn.linked.text, and its
     * name is the application row's GUID.
     */
    public static class LinkedApplicationButton extends Button {
        private String mLinkedAppPath;

        LinkedApplicationButton(String name, String title, String imageLocation, String linkedAppPath, String className) {
            super(TYPE_PROJECT, name, title, imageLocation, "btn.linked.text", className);
            mLinkedAppPath = linkedAppPath;
        }

        @Override
        public String getTitle() {
            return mTitle;
        }

        @Override
        public String getTargetUrl() {
            // Example: with linked app path p and an item key of GUID g the target is
            // /linkedapplication/do/viewLinkedApplication/p/g. With only a folder key, its GUID is
            // used instead. With neither, the URL ends at p.
            String objectIdString = "";
            ItemKey itemKey = RequestUtil.getItemKey(SfActionServlet.getRequest());
            if (itemKey != null) {
                objectIdString = "/" + itemKey.getGuid();
            } else {
                FolderKey folderKey = RequestUtil.getFolderKey(SfActionServlet.getRequest());
                if (folderKey != null) {
                    objectIdString = "/" + folderKey.getGuid();
                }
            }
            return "/linkedapplication/do/viewLinkedApplication/" + mLinkedAppPath + objectIdString;
        }
    }

    // *******************************************
    // Built in buttons
    // *******************************************
    private static final Button PROJECT_HOME = new Button(TYPE_PROJECT, "home", "buttonbar.project.home",
            "/sf-images/project/project-homeicon.png", "btn.projectHome.text",
            "sprite-project-toolbar sprite-project-homeicon") {
        @Override
        public String getTargetUrl() {

            // Uses only the project name, not the full project path.
            HttpServletRequest currentRequest = SfActionServlet.getRequest();
            return "/projects/" + RequestUtil.getProjectPath(currentRequest).getProjectName();
        }
    };

    private static final Button TRACKER = new Button(TYPE_PROJECT, "tracker", "buttonbar.project.tracker",
            "/sf-images/project/project-trackericon.png", "btn.tracker.text",
            "sprite-project-toolbar sprite-project-trackericon") {
        @Override
        public String getTargetUrl() {

            // The tracker view preference for the tracker application folder chooses the landing
            // page: listView and artfView list trackers, planView opens the planning board, and
            // any other value opens the task board. Each call looks up the folder key through the
            // core service.
            HttpServletRequest currentRequest = SfActionServlet.getRequest();
            FolderPath appFolder = TrackerApplication.getApplicationFolder(RequestUtil.getProjectPath(currentRequest));
            FolderKey appFolderKey = getCoreService().getFolderKey(appFolder,
                    new UserSessionKey[] { SessionManager.getUserSessionKey(currentRequest) });
            TrackerViewPreferences preferences = TrackerViewPreferences.getPreferences(currentRequest,
                    appFolderKey.getGuid());
            if ("listView".equals(preferences.getTrackerView()) || "artfView".equals(preferences.getTrackerView())) {
                return "/tracker/do/listTrackers/" + RequestUtil.getProjectPath(currentRequest) + "/tracker";
            } else if (preferences.getTrackerView().equals("planView")) {
                return "/projectboards/do/viewPlanningBoard/" + RequestUtil.getProjectPath(currentRequest) + "/tracker";
            } else {
                return "/ctf/tracker/getTaskBoard/" + RequestUtil.getProjectPath(currentRequest) + "/tracker";
            }
        }
    };

    private static final Button DOCMAN = new Button(TYPE_PROJECT, "docman", "buttonbar.project.docman",
            "/sf-images/project/project-documentsicon.png", "btn.docman.text",
            "sprite-project-toolbar sprite-project-documentsicon") {
        @Override
        public String getTargetUrl() {

            HttpServletRequest currentRequest = SfActionServlet.getRequest();
            return "/docman/do/listDocuments/" + RequestUtil.getProjectPath(currentRequest) + "/docman.root";
        }
    };

    private static final Button TASK_MANAGER = new Button(TYPE_PROJECT, "taskmgr", "buttonbar.project.tasks",
            "/sf-images/project/project-tasksicon.png", "btn.tasks.text",
            "sprite-project-toolbar sprite-project-tasksicon") {
        @Override
        public String getTargetUrl() {

            HttpServletRequest currentRequest = SfActionServlet.getRequest();
            return "/taskmgr/do/viewSummary/" + RequestUtil.getProjectPath(currentRequest) + "/taskmgr";
        }
    };

    private static final Button SCM = new Button(TYPE_PROJECT, "scm", "buttonbar.project.scm",
            "/sf-images/project/project-scmicon.png", "btn.scm.text",
            "sprite-project-toolbar sprite-project-scmicon") {
        @Override
        public String getTargetUrl() {

            HttpServletRequest currentRequest = SfActionServlet.getRequest();
            return "/scm/do/listRepositories/" + RequestUtil.getProjectPath(currentRequest) + "/scm";
        }
    };

    private static final Button FORUMS = new Button(TYPE_PROJECT, "discussion", "buttonbar.project.forums",
            "/sf-images/project/project-forumsicon.png", "btn.discussion.text",
            "sprite-project-toolbar sprite-project-forumsicon") {
        @Override
        public String getTargetUrl() {

            HttpServletRequest currentRequest = SfActionServlet.getRequest();
            return "/discussion/do/listForums/" + RequestUtil.getProjectPath(currentRequest) + "/discussion";

        }
    };

    private static final Button REPORTING = new Button(TYPE_PROJECT, "reporting", "buttonbar.project.reports",
            "/sf-images/project/project-reportsicon.png", "btn.reports.text",
            "sprite-project-toolbar sprite-project-reportsicon") {
        @Override
        public String getTargetUrl() {

            HttpServletRequest currentRequest = SfActionServlet.getRequest();
            return "/datamart/do/projectMetrics/" + RequestUtil.getProjectPath(currentRequest);
        }
    };

    private static final Button FRS = new Button(TYPE_PROJECT, "frs", "buttonbar.project.frs",
            "/sf-images/project/project-releasesicon.png", "btn.frs.text",
            "sprite-project-toolbar sprite-project-releasesicon") {
        @Override
        public String getTargetUrl() {

            HttpServletRequest currentRequest = SfActionServlet.getRequest();
            return "/frs/do/viewSummary/" + RequestUtil.getProjectPath(currentRequest) + "/frs";
        }
    };

    private static final Button WIKI = new Button(TYPE_PROJECT, "wiki", "buttonbar.project.wiki",
            "/sf-images/project/project-wikiicon.png", "btn.wiki.text",
            "sprite-project-toolbar sprite-project-wikiicon") {
        @Override
        public String getTargetUrl() {

            HttpServletRequest currentRequest = SfActionServlet.getRequest();
            // Always opens the HomePage of the project wiki.
            return "/wiki/do/viewPage/" + RequestUtil.getProjectPath(currentRequest) + "/" + "wiki/" + "HomePage";
        }
    };

    /**
     * Its name, admin, is the value that sfMainMap, the tracker table and the rbac wildcard map
     * to, and getIntegratedButtons adds this button for project administrators.
     */
    private static final Button PROJECT_ADMIN = new Button(TYPE_PROJECT, "admin", "buttonbar.project.admin",
            "/sf-images/project/project-projectadminicon.png", "btn.projectAdmin.text",
            "sprite-project-toolbar sprite-project-projectadminicon old-top-menu") {
        @Override
        public String getTargetUrl() {

            HttpServletRequest currentRequest = SfActionServlet.getRequest();
            return "/sfmain/do/projectAdmin/" + RequestUtil.getProjectPath(currentRequest);
        }
    };

    /**
     * getIntegratedButtons shows this button instead of Admin to users without the listed admin
     * permissions.
     */
    private static final Button PROJECT_INFO = new Button(TYPE_PROJECT, "info", "buttonbar.project.info",
            "/sf-images/project/project-projectinfoicon.png", "btn.projectInfo.text",
            "sprite-project-toolbar sprite-project-projectinfoicon") {
        @Override
        public String getTargetUrl() {

            HttpServletRequest currentRequest = SfActionServlet.getRequest();
            return "/sfmain/do/projectInfo/" + RequestUtil.getProjectPath(currentRequest);
        }
    };

    /**
     * Like every admin and personal button, its target URL does not depend on the request.
     */
    private static final Button USERS = new Button(TYPE_ADMIN, "users", "buttonbar.admin.users",
            "/sf-images/icons/admin_users.png", "btn.adminUsers.text",
            "sprite-admin-toolbar sprite-admin_users old-top-menu") {
        @Override
        public String getTargetUrl() {
            return "/sfmain/do/editUsersStatus";
        }
    };

    private static final Button GROUPS = new Button(TYPE_ADMIN, "groups", "buttonbar.admin.groups",
            "/sf-images/icons/admin_groups.png", "btn.adminGroups.text",
            "sprite-admin-toolbar sprite-admin_groups old-top-menu") {
        @Override
        public String getTargetUrl() {
            return "/global/do/listGroupsAdmin";
        }
    };

    private static final Button PROJECTS = new Button(TYPE_ADMIN, "projects", "buttonbar.admin.projects",
            "/sf-images/icons/manage_projects.png", "btn.adminProjects.text",
            "sprite-admin-toolbar sprite-admin_projects old-top-menu") {
        @Override
        public String getTargetUrl() {
            return "/sfmain/do/listProjectsAdmin";
        }
    };

    private static final Button ROLES = new Button(TYPE_ADMIN, "roles", "buttonbar.admin.roles",
            "/sf-images/icons/admin_roles.png", "btn.adminRoles.text",
            "sprite-admin-toolbar sprite-admin_roles old-top-menu") {
        @Override
        public String getTargetUrl() {
            return "/sfmain/do/listRolesAdmin";
        }
    };

    private static final Button INTEGRATION = new Button(TYPE_ADMIN, "integration", "buttonbar.admin.integration",
            "/sf-images/icons/third_party_integrations.png", "btn.integration.text",
            "sprite-admin-toolbar sprite-admin_integrations old-top-menu") {
        @Override
        public String getTargetUrl() {
            return "/sfmain/do/listSystems";
        }
    };

    private static final Button CATEGORIZATION = new Button(TYPE_ADMIN, "categorizationButton",
            "buttonbar.admin.categorization", "/sf-images/icons/categorization.png", "btn.adminCategory.text",
            "sprite-admin-toolbar sprite-admin_categories old-top-menu") {
        @Override
        public String getTargetUrl() {

            return "/categorization/do/adminCategories";
        }
    };

    private static final Button SERVER_STATUS = new Button(TYPE_ADMIN, "serverStatus",
            "buttonbar.admin.server_status", "/sf-images/icons/server_status.gif", "btn.adminServerStatus.text", "") {
        @Override
        public String getTargetUrl() {
            return "/sfmain/do/serverStatus";
        }
    };

    /**
     * Many diagnostic and configuration actions in sfMainMap select this button by the name
     * systemTools.
     */
    private static final Button SYSTEM_TOOLS = new Button(TYPE_ADMIN, "systemTools",
            "buttonbar.admin.system_tools", "/sf-images/icons/system_tools.png", "btn.adminSystemTools.text",
            "sprite-admin-toolbar sprite-admin_system_tools old-top-menu") {
        @Override
        public String getTargetUrl() {
            return "/sfmain/do/systemTools";
        }
    };

    /**
     * Selected by the name integratedApps, both from sfMainMap and from the explicit
     * integratedAppAdmin checks at the top of getSelected.
     */
    private static final Button INTEGRATED_APPS = new Button(TYPE_ADMIN, "integratedApps",
            "buttonbar.admin.integratedApps", "/sf-images/icons/admin_integrated_app.png",
            "btn.adminIntegratedApps.text", "sprite-admin-toolbar sprite-admin_integrated_app old-top-menu") {
        @Override
        public String getTargetUrl() {
            return "/sfmain/do/integratedAppAdmin";
        }
    };

    /**
     * Selected through the siteWideReports action of the global module, which getSelected checks
     * by name.
     */
    private static final Button SITE_WIDE_REPORTS = new Button(TYPE_ADMIN, "siteWideReports",
            "buttonbar.admin.reports", "/sf-images/icons/admin_reports.png", "btn.siteReports.text",
            "sprite-admin-toolbar sprite-admin_reports old-top-menu") {

        @Override
        public String getTargetUrl() {
            return "/global/do/siteWideReports";
        }
    };

    /**
     * Named with PROJECT_GROUPS_BUTTON, so the value getSelected returns for project-group pages
     * always matches it.
     */
    private static final Button PROJECT_GROUPS = new Button(TYPE_ADMIN, PROJECT_GROUPS_BUTTON,
            "buttonbar.admin.projgroup", "/sf-images/icons/project-groups-admin.png",
            "btn.adminProjectGroups.text", "sprite-admin-toolbar sprite-admin_project_groups old-top-menu") {
        @Override
        public String getTargetUrl() {
            return "/sfmain/do/listProjectGroupsAdmin";
        }
    };

    private static final Button MY_PAGE = new Button(TYPE_PERSONAL, "myPage", "buttonbar.my.page",
            "/sf-images/my/my_page.png", "btn.myPage.text",
            "sprite-personal-toolbar sprite-personal_my_page") {
        @Override
        public String getTargetUrl() {
            return "/sfmain/do/myPage";
        }
    };

    private static final Button MONITORING = new Button(TYPE_PERSONAL, "monitoring", "buttonbar.my.monitoring",
            "/sf-images/my/monitoring.png", "btn.monitoring.text",
            "sprite-personal-toolbar sprite-personal_my_monitoring") {
        @Override
        public String getTargetUrl() {
            return "/sfmain/do/myMonitoringSettings";
        }
    };

    /**
     * removeButtonsForScmUser removes it from the personal bar for sessions without an ALM
     * license.
     */
    private static final Button DASHBOARD = new Button(TYPE_PERSONAL, "dashboard", "buttonbar.my.dashboard",
            "/sf-images/my/dashboard.png", "btn.dashboard.text", "sprite-personal-toolbar sprite-personal_dashboard") {
        @Override
        public String getTargetUrl() {
            return "/sfmain/do/dashboard";
        }
    };

    private static final Button MY_PROJECTS = new Button(TYPE_PERSONAL, "myProjects", "buttonbar.my.projects",
            "/sf-images/my/all_projects.png", "btn.myProjects.text",
            "sprite-personal-toolbar sprite-personal_my_projects") {
        @Override
        public String getTargetUrl() {
            return "/sfmain/do/myProjects";
        }
    };

    /**
     * getSelected selects it only when the viewed user is the current user.
     */
    private static final Button MY_SETTINGS = new Button(TYPE_PERSONAL, "mySettings", "buttonbar.my.settings",
            "/sf-images/my/my_settings.png", "btn.mySettings.text",
            "sprite-personal-toolbar sprite-personal_my_settings") {
        @Override
        public String getTargetUrl() {
            return "/global/do/viewUser";
        }
    };
    /**
     * The license and identity buttons use the same image file but different sprite classes.
     */
    private static final Button DISPLAY_LICENSE_KEY = new Button(TYPE_ADMIN, "displayLicense",
            "buttonbar.admin.license_key", "/sf-images/icons/license_icon.png", "btn.adminLicense.text",
            "sprite-admin-toolbar sprite-admin_license old-top-menu") {
        @Override
        public String getTargetUrl() {
            return "/sfmain/do/displayLicense";
        }
    };

    private static final Button DISPLAY_IDENTITY = new Button(TYPE_ADMIN, "identity", "buttonbar.admin.identity",
            "/sf-images/icons/license_icon.png", "btn.adminIdentity.text",
            "sprite-admin-toolbar sprite-admin_identity old-top-menu") {
        @Override
        public String getTargetUrl() {
            return "/ctf/identity";
        }
    };

    // Runs after all built-in buttons above have been created
    static {
        // Both initializers call getName on the Button constants, which are null until their
        // initializers above have run. Moving this block above them would add nulls to the lists
        // and make the getName calls throw.
        initializeButtonLists();
        initializePageMap();
    }

}
