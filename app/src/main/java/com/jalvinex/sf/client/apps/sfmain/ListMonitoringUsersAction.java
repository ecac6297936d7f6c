/*
 * Shows who monitors a folder, item, forum, topic or team and applies changes to user, group and
 * guest email subscriptions. protectedExecute resolves the monitored object from objid, id or the
 * URL and checks view permission on it. A submitted "add" or "addGroup" goes straight to
 * findForward, which builds the picker page's parameters. Any other request first applies add or
 * remove requests for users, and for groups and guests when forum-creation permission holds. It
 * then loads the list for the selected tab and sets the page attributes through setMessages and
 * setProjectAdminPermission. The steps share state through request attributes and the
 * DynaActionForm fields users, userGroups, emailIds and removeEmailIds.
 */
package com.jalvinex.sf.client.apps.sfmain;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.common.exceptions.InvalidUsernameException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.PermissionDeniedException;
import com.galroto.ctf.common.server.team.domain.Team;
import com.galroto.ctf.discussion.service.DiscussionService;
import com.galroto.ctf.monitoring.service.MonitoringService;
import com.galroto.ctf.security.servlet.filter.XSSRequestUtil;
import com.galroto.ctf.team.service.TeamService;
import com.jalvinex.sf.client.common.UserPickerUtil;
import com.jalvinex.sf.client.common.access.AccessControl;
import com.jalvinex.sf.client.struts.AbstractAction;
import com.jalvinex.sf.client.struts.RequestProcessor;
import com.jalvinex.sf.client.util.InvalidUrlException;
import com.jalvinex.sf.client.util.UiUtil;
import com.jalvinex.sf.common.access.rbac.Operation;
import com.jalvinex.sf.common.configuration.SfConfiguration;
import com.jalvinex.sf.common.discussion.permission.ForumPermissionSettingUtil;
import com.jalvinex.sf.common.util.MessageUtil;
import com.jalvinex.sf.common.util.RequestUtil;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.configuration.ConfigurationDO;
import com.jalvinex.sf.server.services.core.FolderDO;
import com.jalvinex.sf.server.services.core.InvalidPathException;
import com.jalvinex.sf.server.services.core.ItemDO;
import com.jalvinex.sf.server.services.core.ProjectDO;
import com.jalvinex.sf.server.services.discussion.DiscussionConstants;
import com.jalvinex.sf.server.services.discussion.DiscussionUtil;
import com.jalvinex.sf.server.services.discussion.ForumDO;
import com.jalvinex.sf.server.services.monitoring.MonitoringUserRow;
import com.jalvinex.sf.server.types.DiscussionAppFolderType;
import com.jalvinex.sf.server.types.DiscussionApplication;
import com.jalvinex.sf.server.types.FolderKey;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.FolderType;
import com.jalvinex.sf.server.types.ForumType;
import com.jalvinex.sf.server.types.ItemKey;
import com.jalvinex.sf.server.types.ItemPath;
import com.jalvinex.sf.server.types.ObjectKey;
import com.jalvinex.sf.server.types.ObjectType;
import com.jalvinex.sf.server.types.Path;
import com.jalvinex.sf.server.types.PlanningApplication;
import com.jalvinex.sf.server.types.PlanningFolderType;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.TeamApplication;
import com.jalvinex.sf.server.types.TeamKey;
import com.jalvinex.sf.server.types.TeamType;
import com.jalvinex.sf.server.types.TopicType;
import com.jalvinex.sf.server.types.TrackerAppFolderType;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.DynaActionForm;

/**
 * List all Monitoring subscriptions for a folder or item
 */
public class ListMonitoringUsersAction extends AbstractAction {

    /**
     * @see com.jalvinex.sf.client.struts.AbstractAction#isXSSCheckEnabled()
     */
    public boolean isXSSCheckEnabled() {
        // Returning true turns on the XSS check that AbstractAction controls through this flag;
        // selectedTab is also stripped here and sanitized again before it goes into a forward URL.
        return true;
    }

    /**
     * List of monitoring subscriptions.
     */
    public static final String MONITORING_SUBSCRIPTION_LIST = "monitoringSubscriptionList";

    public static final String FORM_FILTERBOX_FILTER = "Filter";

    public static final String FORM_FILTERBOX_RESET = "Reset";

    public static final String FILTER_ANY_VALUE = "";

    /**
     * @see com.jalvinex.sf.client.struts.AbstractAction#protectedExecute(ActionMapping,
     *      ActionForm, HttpServletRequest, HttpServletResponse)
     */
    public ActionForward protectedExecute(ActionMapping mapping, ActionForm form, HttpServletRequest request,
            HttpServletResponse response) throws RBACPermissionDeniedException, InvalidPathException,
            NoSuchObjectException, PermissionDeniedException {
        // Collects the guest email validation messages from addRemoveGuestMonitoring; they are
        // saved to the request at the end, even when empty.
        ActionErrors errors = new ActionErrors();
        DiscussionService discussion = ServiceUtil.getDiscussionService();
        UserSessionKey sessionKey = getSessionKey();
        // Anonymous sessions are rejected before any request parameter is read or any service is
        // called.
        if (!isLoggedIn()) {
            throw new RBACPermissionDeniedException();
        }
        Map params = new HashMap();
        FolderDO folderDO = null;
        // Only "groups" and "emails" select special lists; null defaults to "users", and any other
        // value also leads to the user subscription list.
        String tab = XSSRequestUtil.stripXSS(request.getParameter("selectedTab"));
        if (null == tab) {
            tab = "users";
        }
        // When both objid and id are present, objid wins; only objid is copied into a request
        // attribute, so later steps (getObjectPath, findForward's returnTo) can tell the two cases
        // apart.
        String id = null;
        // The monitored object is given either as objid or as id
        if (!StringUtil.isEmpty(request.getParameter("objid"))) {
            id = request.getParameter("objid");
            request.setAttribute("objid", id);
        }
        else if (!StringUtil.isEmpty(request.getParameter("id"))) {
            id = request.getParameter("id");
        }
        ObjectKey objectMonitored = null;
        Path pathMonitored = null;
        if (null != id) {
            // The registry maps the id string to a key of any type; a team key takes its path from
            // the URL, while other keys get their path from the core service for this session.
            objectMonitored = ServiceUtil.getApplicationRegistryService().getObjectKey(id);
            pathMonitored = (objectMonitored instanceof TeamKey) ? getPath() : getCoreService().getObjectPath(
                    objectMonitored, new UserSessionKey[] { sessionKey });
        } else {
            // With neither parameter, the object and path come from the URL the action was mapped
            // to.
            objectMonitored = getObjectKey();
            pathMonitored = getPath();
        }
        // The view permission is checked here, on the object that objid, id or else the URL names
        // (a team's on the URL's object): the mapping's check finds no object named by id.
        ObjectKey viewedObject = (objectMonitored instanceof TeamKey) ? getObjectKey() : objectMonitored;
        // For a non-team key, viewedObject is objectMonitored itself, so an unresolved object ends
        // here with an InvalidUrlException. For a team, the URL must also name an object.
        if (viewedObject == null) {
            throw new InvalidUrlException(request.getRequestURI());
        }
        AccessControl.checkViewPermission(request, viewedObject);
        // Exposes the monitored object's guid and key to the page for every path below, including
        // the list view.
        if (null != objectMonitored) {
            request.setAttribute("objectId", objectMonitored.getGuid());
            request.setAttribute("objectKey", objectMonitored);
        }
        // Handle forward once form is submitted from either of the ListBox
        String submittedValue = getSubmittedValue();
        boolean isSubmitted = isSubmitted();
        // Only "add" and "addGroup" submits leave early; no subscription is changed and no list is
        // built on that path.
        boolean nextPage = isSubmitted && ("add".equals(submittedValue) || "addGroup".equals(submittedValue));
        if (nextPage) {
            return findForward(request, mapping, id, objectMonitored, pathMonitored, discussion, params, tab);
        }
        // Add monitoring users, or remove them for this object if this feature
        // is enabled in config
        ConfigurationDO config = SfConfiguration.getConfiguration();
        // The configuration flag gates only user removal; adding users from the userids parameter
        // and removing groups are not gated by it.
        boolean userMonitoringRemoveEnabled = config.getUserMonitoringRemoveEnabled();
		String addedUserIds = request.getParameter("userids");
		boolean removeUsers = isSubmitted && userMonitoringRemoveEnabled && "removeUsers".equals(submittedValue);
		// userids is a comma-separated list of user ids coming back from the picker; when it is
		// non-empty, the helper adds users and ignores the remove request.
		if (!StringUtil.isEmpty(addedUserIds) || removeUsers) {
			addRemoveUsersMonitoringSubscriptions(request, form, mapping, sessionKey, objectMonitored, addedUserIds, removeUsers);
        }
        // Forum data used for guest subscription
        ForumDO forumDO = null;
        ProjectPath path = null;
        // For setting if forum level group project creation permission present or not
        boolean hasForumCreatePermission = false;
        Team team = null; 
        // Only forums fill folderDO, path, forumDO and hasForumCreatePermission; for every other
        // type they stay null or false, so the group and guest block below is skipped.
        if (objectMonitored.getObjectType() instanceof ForumType) {
            folderDO = getCoreService().getFolderData((FolderKey) objectMonitored,
                    new UserSessionKey[] { getSessionKey() });
            path = getCoreService().getProjectPath(folderDO.getProjectId(),
                    new UserSessionKey[] { sessionKey });
            forumDO = discussion.getForumData(folderDO.getPath(), new UserSessionKey[] { sessionKey });
            // Permission is CREATE_FORUM on the project's discussion application folder; it gates
            // group and guest subscription handling for this forum.
            hasForumCreatePermission = getAccessControlService().hasPermission(path, 
                    DiscussionAppFolderType.CATEGORY_CREATE.CREATE_FORUM, 
                    DiscussionApplication.getApplicationFolder(path),
                    new UserSessionKey[] { sessionKey });
        } else if (objectMonitored.getObjectType() instanceof TeamType) {
            // Loads the team with the session guid so the user list can come from
            // getMonitoringUsers instead of the object-based query.
            TeamService teamService = ServiceUtil.getTeamService();
            team = teamService.getTeamData(objectMonitored.getGuid(),
                    new String[] { sessionKey.getGuid() });
            request.setAttribute("isTeamMonitoring", "true");
        }
        
        // True only in the forum branch, so forumDO and path are non-null everywhere inside this
        // block.
        if (hasForumCreatePermission) {
            // Handle Group monitoring even though monitoring is not enabled for
            // topics/forums
            String selectedGroupIds = request.getParameter("groupids");
            // Group removal depends only on the submitted value, not on the configuration flag
            // used for users.
            boolean removeGroup = isSubmitted && "removeGroup".equals(submittedValue);
            if (!StringUtil.isEmpty(selectedGroupIds) || removeGroup) {
                addRemoveGroupMonitoring(form, request, sessionKey, objectMonitored, selectedGroupIds, removeGroup);
            }

            // Handle Guest monitoring even though monitoring is not enabled for
            // topics/forums
            if (isSubmitted && ("addEmail".equals(submittedValue) || "removeEmail".equals(submittedValue))) {
                // Guest add and remove run only on a submit naming one of the two email actions;
                // the helper re-checks private forum and email monitoring rules itself.
                addRemoveGuestMonitoring(form, errors, request, sessionKey, pathMonitored, objectMonitored, forumDO,
                        path, submittedValue, isSubmitted);
            }
            MonitoringService monitoringService = ServiceUtil.getMonitoringService();
            // Handle Guest Subscription even though monitoring is not enabled
            // for topics/forums
            request.setAttribute("allowGroupSubscription", "true");
            // Sets allowGuestSubscription only when the forum is public and guests may subscribe,
            // using the same test as addRemoveGuestMonitoring.
            setGuestSubscriptionAttribute(forumDO, request, sessionKey, path, objectMonitored);
            // lists all subscribed groups or guest emails for the selected tab
            if ("groups".equals(tab)) {
                // The groups tab lists group subscriptions; the emails tab lists guest emails only
                // for a public forum and otherwise leaves the attribute unset.
                request.setAttribute("subscribedGroups", monitoringService.getGroupMonitoringSubscriptions(
                        objectMonitored, new UserSessionKey[] { sessionKey }));
            } else if ("emails".equals(tab) && !forumDO.getPrivateForum()) {
                request.setAttribute("subscribedGuestEmails", monitoringService.getGuestMonitoringSubscriptions(
                        objectMonitored, new UserSessionKey[] { sessionKey }));
            }
        }
        // The user list is built for every tab other than emails and groups, including forums
        // whose group or guest tab was not chosen.
        if (!"emails".equals(tab) && !"groups".equals(tab)) {
            List subscriptionsList = null;
            // A team whose data was loaded uses the team-based query; all other objects ask for
            // subscriptions by object with the "update" argument.
            if (objectMonitored.getObjectType() instanceof TeamType && null != team) {
                subscriptionsList = ServiceUtil.getMonitoringService().getMonitoringUsers(team,
                        new UserSessionKey[] { sessionKey });
            } else {
                subscriptionsList = ServiceUtil.getMonitoringService().getMonitoringSubscriptionsByObject(objectMonitored,
                    "update", new UserSessionKey[] { sessionKey });
            }   
            // Sort discussion subscribers by full name
            if (objectMonitored.getObjectType().getApplicationName().equalsIgnoreCase("Discussion")) {
                // Discussion subscribers are ordered case-insensitively by full name: "alice
                // Brown" sorts before "Bob Adams". Rows from other applications keep the order the
                // service returned.
                Collections.sort(subscriptionsList, new Comparator() {
                    public int compare(Object obj1, Object obj2) {
                        MonitoringUserRow monitoringUserRow1 = (MonitoringUserRow) obj1;
                        MonitoringUserRow monitoringUserRow2 = (MonitoringUserRow) obj2;
                        return monitoringUserRow1.getFullName().compareToIgnoreCase(monitoringUserRow2.getFullName());
                    }
                });
            }
            request.setAttribute("subscriptionsList", subscriptionsList);
            // The isDiscussionMonitoring flag uses the same case-insensitive application name test
            // as the sort above.
            if(objectMonitored.getObjectType().getApplicationName().equalsIgnoreCase("Discussion")){
                request.setAttribute("isDiscussionMonitoring", "true");
            }
        }
        // Runs for every object type on the list path and may load folder, team or item data again
        // to find the project.
        setProjectAdminPermission(request, objectMonitored, sessionKey);
        request.setAttribute("selectedTab", tab);
        // The boolean is stored autoboxed, so the page reads a Boolean rather than a "true" string
        // as with the other flags.
        request.setAttribute("userMonitoringRemoveEnabled", userMonitoringRemoveEnabled);
        setMessages(request, objectMonitored.getObjectType());
        saveErrors(request, errors);        
        // params is still empty here, because only findForward fills it and that path returns
        // earlier.
        return findForward(mapping, "list", params);
    }
    /**
     *  Finds the next action forward page depending on the add operation selected on listMonitoringUsers page
     * @param request
     * @param mapping
     * @param id
     * @param objectMonitored
     * @param pathMonitored
     * @param discussion
     * @param params
     * @param selectedTab
     * @return
     * @throws NoSuchObjectException
     * @throws PermissionDeniedException
     */
    private ActionForward findForward(HttpServletRequest request, ActionMapping mapping, String id,
            ObjectKey objectMonitored, Path pathMonitored, DiscussionService discussion, Map params,
            String selectedTab) throws NoSuchObjectException, PermissionDeniedException {
        // With an explicit id, the path resolved from it is pushed into the request context:
        // folders through setFolderPath and items through RequestProcessor. Team paths already
        // come from the URL and are left alone.
        if (null != id) {
            if (objectMonitored.getObjectType() instanceof FolderType) {
                setFolderPath((FolderPath) pathMonitored);
            } else if (!(objectMonitored.getObjectType() instanceof TeamType)) {
                RequestProcessor.setItemPath(request, (ItemPath) pathMonitored);
            }
        }
        // The user picker is configured with a view operation, chosen by application, that is
        // stored with its configuration id; "addGroup" gets no picker id.
        if ("add".equals(getSubmittedValue())) {
            Operation viewOperation = null;
            // For discussion objects the path is treated as a folder path. A folder holding
            // Discussion.Post items is resolved to its parent folder so the forum's private flag
            // can be read.
            if (objectMonitored.getObjectType().getApplicationName().equalsIgnoreCase("Discussion")) {
                FolderPath folderPath = null;
                folderPath = (FolderPath) pathMonitored;
                FolderKey folderId = getCoreService().getFolderKey(folderPath,
                        new UserSessionKey[] { getSessionKey() });
                FolderDO folderDO = getCoreService().getFolderData(folderId,
                        new UserSessionKey[] { getSessionKey() });
                FolderPath forumFolderPath = null;
                forumFolderPath = folderDO.getPath();
                if (folderDO.getContainedType().getTypeString().equalsIgnoreCase("Discussion.Post")) {
                    FolderDO forumFolderDO = getCoreService().getFolderData(folderDO.getParentFolderId(),
                            new UserSessionKey[] { getSessionKey() });
                    forumFolderPath = forumFolderDO.getPath();
                } else {
                    forumFolderPath = folderDO.getPath();
                }
                ForumDO forumDO = discussion.getForumData(forumFolderPath, new UserSessionKey[] { getSessionKey() });
                // Private forums and private topics (prefixes "forum" and "topc") use their
                // private-view operations. Public ones, and other discussion types, fall back to
                // the type's own "view.view" operation.
                if (forumDO.getPrivateForum() && objectMonitored.getObjectType().getPrefix().equalsIgnoreCase("forum"))
                    viewOperation = ForumType.CATEGORY_VIEW.VIEW_PRIVATE_FORUM;
                else if (forumDO.getPrivateForum()
                        && objectMonitored.getObjectType().getPrefix().equalsIgnoreCase("topc"))
                    viewOperation = TopicType.CATEGORY_VIEW.VIEW_PRIVATE_TOPIC;
                else
                    viewOperation = objectMonitored.getObjectType().findOperationByName("view.view");
            } else if (!(PlanningApplication.getName().equals(objectMonitored.getObjectType().getApplicationName())|| 
                    TeamApplication.getName().equals(objectMonitored.getObjectType().getApplicationName()))) {
                // Applications other than planning and team use their type's "view.view"
                // operation.
                viewOperation = objectMonitored.getObjectType().findOperationByName("view.view");
            } else {
                // Planning and team objects fall back to the tracker folder VIEW operation.
                viewOperation = TrackerAppFolderType.CATEGORY_VIEW.VIEW;
            }
            params.put("_userPickerId", UserPickerUtil.getConfigurationId("dummy_form", "dummy_element", UserPickerUtil.MULTIPLE_ALL,
                    viewOperation));
        }
        // A team opened through objid returns to the list page with its team selected. Path string
        // P and objid T give "/sfmain/do/listMonitoringUsers/P?selectedTeamId=T".
        if ((objectMonitored instanceof TeamKey) && !StringUtil.isEmpty(pathMonitored.getPathString())
                && !StringUtil.isEmpty(request.getParameter("objid"))) {
            params.put("returnTo", "/sfmain/do/listMonitoringUsers/" + pathMonitored.getPathString()
                    + "?selectedTeamId=" + request.getParameter("objid"));
        } else if (!(StringUtil.isEmpty(request.getParameter("objid")))) {
            // Otherwise an objid request returns through a generated URL carrying objid, taken
            // from the request's item key, under the request's folder path.
            TreeMap treeMap = new TreeMap();
            treeMap.put("objid", RequestUtil.getItemKey(request).getGuid());
            String url = UiUtil.generateUrlForJavascript("", "/sfmain", "/do/listMonitoringUsers",
                    RequestUtil.getFolderPath(request), treeMap);
            params.put("returnTo", url);
        } else {
            // Without objid, the return URL is the list page for the monitored path alone.
            params.put("returnTo", "/sfmain/do/listMonitoringUsers/" + pathMonitored.getPathString());
        }
        params.put("isAdd", "true");
        params.put("objectIdMonitored", objectMonitored.getGuid());
        // selectedTab is sanitized and HTML-escaped here because it travels on to the next page as
        // a parameter.
        params.put("selectedTab", sanitizeAndEscapeHtml(selectedTab));
        // Only "add" and "addGroup" reach this method, so anything other than "add" forwards to
        // the group page.
        return "add".equals(getSubmittedValue()) ? findForward(mapping, "add", params) : findForward(mapping,
                "addGroup", params);
    }

	/**
	 * get the object path
	 * 
	 * @param request
	 * @return
	 */
	private Path getObjectPath(HttpServletRequest request) {
		// Called again for each user in checkMonitorForUserAndAdd and once in
		// addRemoveGroupMonitoring. objid, when present, is resolved through the core service and
		// its guid is written back to the "objid" attribute.
		String objectId = request.getParameter("objid");
		ObjectKey key = null;
		if (!StringUtil.isEmpty(objectId)) {
			try {
				key = getCoreService().getObjectKey(objectId,
						new UserSessionKey[] { getSessionKey() });
				request.setAttribute("objid", key.getGuid());
				return getCoreService().getObjectPath(key,
						new UserSessionKey[] { getSessionKey() });
			} catch (NoSuchObjectException e) {
				// An objid that names no object is reported as an invalid path, with the URL's
				// path and the original exception as its cause.
				throw new InvalidPathException(getPath(), e);
			}
		} else {
			// Without objid the URL's path is used, and a URL that names no path is rejected the
			// same way protectedExecute rejects a missing object.
			if (getPath() == null) {
				throw new InvalidUrlException(request.getRequestURI());
			}
			return getPath();
		}
	}
    
    /**
     * Chooses localized hover text, footer text, page title and breadcrumb for the monitored type
     * and stores all four as request attributes.
     */
    private void setMessages(HttpServletRequest request, ObjectType objectType) {
        
        boolean isFolder = objectType instanceof FolderType;
        boolean isTopicType = objectType instanceof TopicType;
        boolean isPlanningFolderType = objectType instanceof PlanningFolderType;
        boolean isTeam = objectType instanceof TeamType;
        
        String monitoredApplicationMessage = MessageUtil.renderString(request,
                "sfmain", "list_monitoring_users_monitored_application_folder_hover");
        String monitoredApplicationFooter = MessageUtil.renderString(request,
                "sfmain", "list_monitoring_users_monitored_application_folder_footer");
        
        // Planning folders are tested first, so they get the ancestor messages even though they
        // may also match the folder test below.
        if(isPlanningFolderType) {
            monitoredApplicationMessage = MessageUtil.renderString(request,
                "sfmain", "list_monitoring_users_folder_ancestor_hover");
            monitoredApplicationFooter = MessageUtil.renderString(request,
                    "sfmain", "list_monitoring_users_folder_ancestor_footer");
        } else if((isFolder ||isTeam) && !isTopicType) {
            monitoredApplicationMessage = MessageUtil.renderString(request,
                "sfmain", "list_monitoring_users_monitored_application_hover");
            monitoredApplicationFooter = MessageUtil.renderString(request,
                    "sfmain", "edit_monitoring_subscriptions_project.apps");
            
        }
        
        request.setAttribute("monitoredApplicationMessage", monitoredApplicationMessage);
        request.setAttribute("monitoredApplicationFooter", monitoredApplicationFooter);

        String pageTitle = "list.monitoring.users.item.pagetitle";
        String pageHeader = "list.monitoring.users.item.breadcrumb";

        // Title keys depend only on the folder and team tests; every other type, items included,
        // keeps the item keys set just above.
        if (isFolder) {
            
            pageTitle = "list.monitoring.users.folder.pagetitle";
            pageHeader = "list.monitoring.users.folder.breadcrumb";
        } else if (isTeam) {
            
            pageTitle = "list.monitoring.users.team.pagetitle";
            pageHeader = "list.monitoring.users.team.breadcrumb";
        }
        
        request.setAttribute("pageTitle", MessageUtil.renderString(request, "sfmain", pageTitle));
        request.setAttribute("pageHeader", MessageUtil.renderString(request, "sfmain", pageHeader));
    }
    
    /**
     * Finds the owning project from folder, team or item data and exposes whether the current user
     * administers it as hasProjectAdminPermission.
     */
    private void setProjectAdminPermission(HttpServletRequest request, ObjectKey objectMonitored,
            UserSessionKey sessionKey) throws NoSuchObjectException, RBACPermissionDeniedException,
            PermissionDeniedException {
        ProjectKey projectKey = null;
        if (objectMonitored.getObjectType() instanceof FolderType) {
            FolderDO folderDO = getCoreService().getFolderData((FolderKey) objectMonitored,
                    new UserSessionKey[] { getSessionKey() });
            projectKey = folderDO.getProjectId();
        } else if (objectMonitored.getObjectType() instanceof TeamType) {
            TeamService teamService = ServiceUtil.getTeamService();
            Team team = teamService.getTeamData(objectMonitored.getGuid(),
                    new String[] { sessionKey.getGuid() });
            projectKey = new ProjectKey(team.getProjectId());
        } else {
            // Any key that is neither a folder nor a team is cast to ItemKey, so only items may
            // reach this branch.
            ItemDO itemDO = getCoreService().getItemData((ItemKey) objectMonitored,
                    new UserSessionKey[] { getSessionKey() });
            projectKey = itemDO.getProjectId();
        }
        // A null project key leaves hasProjectAdminPermission unset instead of false.
        if (null != projectKey) {
            ProjectDO projectDO = getCoreService().getProjectData(projectKey, new UserSessionKey[] { sessionKey });
            request.setAttribute("hasProjectAdminPermission", isProjectAdmin(projectDO));
        }
    }
    /**
     * Remove or Add monitoring users
     * 
     * @param request
     * @param form
     * @param mapping
     * @param sessionKey
     * @param objectMonitored
     * @param addedUserIds
     * @param removeUsers
     */
    private void addRemoveUsersMonitoringSubscriptions(HttpServletRequest request, ActionForm form,
            ActionMapping mapping, UserSessionKey sessionKey, ObjectKey objectMonitored, String addedUserIds,
            boolean removeUsers) {
        // Adding takes precedence: when user ids were picked, a remove request in the same call is
        // ignored.
        if (!StringUtil.isEmpty(addedUserIds)) {
            String[] userids = addedUserIds.split(",");
            checkMonitorForUserAndAdd(request, userids, objectMonitored, sessionKey);
        } else if (removeUsers) {
            DynaActionForm mapForm = (DynaActionForm) form;
            if (mapForm.get("users") != null) {
                try {
                    // Removes the user ids checked in the form's "users" array, passing "*" as the
                    // second argument, and wraps an unknown-username failure in SfSystemException.
                    ServiceUtil.getMonitoringService().removeUsersMonitoringSubscriptions((String[]) mapForm.get("users"),
                            "*", objectMonitored, new UserSessionKey[] { sessionKey });
                } catch (InvalidUsernameException e) {
                    throw new SfSystemException(e);
                }
                // Clears the form field after removal so the removed users are not submitted again
                // by the same form.
                mapForm.set("users", null);
            }
        }
    }
    /**
     * Adds monitoring to a user if he does not have monitoring and removes exception if he
     * has
     * 
     * @param request
     * @param userids
     * @param objKey
     * @param sessionKey
     * @throws SfSystemException
     */
    private void checkMonitorForUserAndAdd(HttpServletRequest request, String[] userids, ObjectKey objKey, UserSessionKey sessionKey)
            throws SfSystemException {
        // Resolves all ids to usernames in one call; an id missing from the map gives a null
        // userName for the service calls below.
        Map idToNameMap = getUserService().getUserIdToUsernameMap(userids,
                new UserSessionKey[] { getSessionKey() });
        MonitoringService monitoringService = ServiceUtil.getMonitoringService();
        for (int i = 0; i < userids.length; i++) {
            try {
                // Empty entries are skipped: "u1,,u2" splits into three entries and the middle one
                // is ignored. A trailing comma yields no entry, because split drops trailing empty
                // strings.
                if (!StringUtil.isEmpty(userids[i])) {
                    boolean isMonitored = false;
                    String userName = (String) idToNameMap.get(userids[i]);
                    // Getting object Path at the first instance was causing
                    // Null Pointer at the backend. So handled it by checking
                    // the objType here.
                    if (objKey.getObjectType() instanceof ForumType) {
                        // Forums use the individual check with -1 as the third argument; every
                        // other type uses the path-based check through getObjectPath.
                        isMonitored = monitoringService.isObjectMonitoredByUserIndividual(
                                objKey, userName, -1, new UserSessionKey[] { sessionKey });
                    }else{
                        isMonitored = monitoringService.isObjectMonitoredByUser(userName,
                            getObjectPath(request), objKey, new UserSessionKey[] { sessionKey });
                    }
                    if (!isMonitored) {
                        // When objid is present, objKey is re-resolved from it; the new key is
                        // used for this subscription, for the exception removal below and for
                        // every later user in the loop.
                        String objId = request.getParameter("objid");
                        if (objId != null){
                            objKey = getCoreService().getObjectKey(objId, new UserSessionKey[] { sessionKey });
                        }
                        monitoringService.createMonitoringSubscription(getObjectPath(request), objKey, userName,
                                new UserSessionKey[] { sessionKey });
                    }
                    // Runs for every non-empty id, whether or not a subscription was just created,
                    // so a user who was already monitoring also loses any exception on this
                    // object.
                    monitoringService.removeMonitoringSubscriptionException(objKey, userids[i],
                            new UserSessionKey[] { sessionKey });
                }
            } catch (InvalidUsernameException e) {
                // Either failure aborts the loop, so users after the failing one are not
                // processed.
                throw new SfSystemException(e);
            } catch (NoSuchObjectException e) {
                throw new SfSystemException(e);
            }
        }
    }
    /**
     * Remove or Add Monitoring Group
     * 
     * @param form
     * @param request
     * @param sessionKey
     * @param objectMonitored
     * @param selectedGroupIds
     * @param removeGroup
     */
    private void addRemoveGroupMonitoring(ActionForm form, HttpServletRequest request,UserSessionKey sessionKey,
            ObjectKey objectMonitored, String selectedGroupIds, boolean removeGroup) {
        // As with users, adding wins over removal. Group ids come comma-split from the groupids
        // parameter, and all are subscribed in one call on the object's path.
        MonitoringService monitoringService = ServiceUtil.getMonitoringService();
        if (!StringUtil.isEmpty(selectedGroupIds)) {
            String[] selectedGroupIdArray = selectedGroupIds.split(",");
            // Adding selected Group to Group monitoring
            monitoringService.createGroupMonitoringSubscription(getObjectPath(request), objectMonitored,
                    selectedGroupIdArray, new UserSessionKey[] { sessionKey });
        } else if (removeGroup) {
            DynaActionForm mapForm = (DynaActionForm) form;
            if (mapForm.get("userGroups") != null) {
                // Removes the groups checked in the form's "userGroups" array, passing "*" like
                // the user and guest removals.
                monitoringService.removeGroupMonitoringSubscriptions((String[]) mapForm.get("userGroups"), "*",
                        objectMonitored, new UserSessionKey[] { sessionKey });
            }
        }
    }
    /**
     * Remove or Add Guest Monitoring
     * 
     * @param form
     * @param errors
     * @param request
     * @param sessionKey
     * @param pathMonitored
     * @param objectMonitored
     * @param forumDO
     * @param projectPath
     * @param submittedValue
     * @param isSubmitted
     * @throws SfSystemException
     */
    private void addRemoveGuestMonitoring(ActionForm form, ActionErrors errors, HttpServletRequest request,
            UserSessionKey sessionKey, Path pathMonitored, ObjectKey objectMonitored, ForumDO forumDO, 
            ProjectPath projectPath, String submittedValue, boolean isSubmitted) {
        try {
            // Guests may be changed only on a public forum whose most restrictive email monitoring
            // setting is MONITOR_ALL_USERS, or where the "nobody" user can view the forum.
            // Otherwise the call does nothing and reports no error.
            boolean hasPermission = !forumDO.getPrivateForum();
            if (hasPermission) {
                Integer emailMonitoring = ForumPermissionSettingUtil.getMostRestrictiveForumEmailMonitoring(
                        projectPath, forumDO.getEmailMonitoring());
                hasPermission = (DiscussionConstants.MONITOR_ALL_USERS.equals(emailMonitoring))
                        || getAccessControlService().hasPermission(
                                "nobody",
                                projectPath,
                                ForumType.CATEGORY_VIEW.VIEW,
                                objectMonitored,
                                new UserSessionKey[] { sessionKey });
            }
            if (hasPermission) {
                MonitoringService monitoringService = ServiceUtil.getMonitoringService();

                DynaActionForm mapForm = (DynaActionForm) form;
                if (isSubmitted && "addEmail".equals(submittedValue)) {
                    String emails = (String) mapForm.get("emailIds");
                    if (!StringUtil.isEmpty(emails)) {
                        StringBuffer invalidEmails = new StringBuffer("");
                        boolean success = true;
                        String[] guestEmails = emails.trim().split("[,; ]+");
                        ConfigurationDO configuration=SfConfiguration.getConfiguration();
                        // The forum's own list address, built from the project path, list name and
                        // configured email domain, may not be subscribed as a guest.
                        String listAddress=DiscussionUtil.getFullForumListAddress(projectPath,
                        		forumDO.getListName(),configuration.getEmailFqdn());
                        // Every entry is checked even after a failure, so all invalid addresses
                        // are gathered into one message.
                        for (int i = 0; i < guestEmails.length; i++){
                            if(guestEmails[i].trim().equals(listAddress)){
                                // A list-address match fails the request without being added to
                                // invalidEmails, which selects the second message below.
                                success = false;
                            }
                            if(!isValidEmail(guestEmails[i].trim())){
                                success = false;
                                invalidEmails.append(",").append(guestEmails[i].trim());
                            }
                        }
                        // All or nothing: one bad entry means no guest is subscribed. On success
                        // the addresses are stored with arguments 1 and "A", and the input field
                        // is cleared.
                        if (success) {
                            monitoringService.createGuestMonitoringSubscriptions(pathMonitored, objectMonitored,
                                    guestEmails, 1, "A", new UserSessionKey[] { sessionKey });
                            mapForm.set("emailIds", "");
                        } else {
                            // invalidEmails starts each entry with a comma, so a length above one
                            // means at least one invalid address; dropping the first character
                            // turns ",bad1,bad2" into "bad1,bad2".
                            if (invalidEmails.length() > 1) {
                                invalidEmails.replace(0, 1, "");
                                errors.add("emailIds", new ActionMessage(
                                        "error.list_monitoring.invalid_emails",
                                        new Object[] { invalidEmails.toString() }));
                            } else
                                errors.add("emailIds", new ActionMessage(
                                        "error.list_monitoring.invalid_list_emails",
                                        new Object[] { listAddress}));
                        }                            
                    }
                } else if (isSubmitted && "removeEmail".equals(submittedValue)) {
                    // Removes the addresses checked in "removeEmailIds"; with none checked,
                    // nothing is sent to the service.
                    String[] removeEmails = (String[]) mapForm.get("removeEmailIds");
                    if (removeEmails != null) {
                        monitoringService.removeGuestMonitoringSubscriptions(removeEmails, "*", objectMonitored,
                                new UserSessionKey[] { sessionKey });
                    }
                }

            }
        } catch (InvalidUsernameException e) {
            // A failed "nobody" permission lookup or guest removal surfaces as an unchecked
            // SfSystemException.
            throw new SfSystemException(e);
        }
    }
    /**
     * Sets Guest subscription attribute based on condition
     * 
     * @param forumDO
     * @param request
     * @param sessionKey
     * @param projectPath
     * @param objectKey
     */
    private void setGuestSubscriptionAttribute(ForumDO forumDO, HttpServletRequest request, UserSessionKey sessionKey,
            ProjectPath projectPath, ObjectKey objectKey) {
        try {
            // Private forums never allow guest subscription, so allowGuestSubscription stays unset
            // for them.
            if (!forumDO.getPrivateForum()) {
                Integer emailMonitoring = ForumPermissionSettingUtil.getMostRestrictiveForumEmailMonitoring(
                        projectPath, forumDO.getEmailMonitoring());
                // Same rule as addRemoveGuestMonitoring: the most restrictive email monitoring
                // setting is MONITOR_ALL_USERS, or the "nobody" user may view the forum.
                if (DiscussionConstants.MONITOR_ALL_USERS.equals(emailMonitoring)
                        || getAccessControlService().hasPermission("nobody", projectPath,
                                ForumType.CATEGORY_VIEW.VIEW, objectKey, new UserSessionKey[] { sessionKey })) {
                    request.setAttribute("allowGuestSubscription", "true");
                }
            }
        } catch (InvalidUsernameException e) {
            throw new SfSystemException(e);
        }
    }
}
