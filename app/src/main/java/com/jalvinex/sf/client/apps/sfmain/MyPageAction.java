/*
 * Builds the signed-in user's personal start page as a Struts action. It gathers per-user data
 * from the platform services, stores it as request attributes under the key constants declared
 * below, and forwards to the "view" mapping. protectedExecute first sends a redirect to the
 * workspace URL built by getRedirectHref and returns null once that is sent. The page-building
 * steps after that read the license map into the mode fields and fill in recent items, admin
 * counts and mail approvals, then prepare the one tab chosen by getSelectedTab. Approval totals
 * come from either the list-building methods (approval tab) or the count-only methods (other
 * tabs), and both report through ApprovalRequestInfo.
 */
package com.jalvinex.sf.client.apps.sfmain;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.common.exceptions.InvalidUsernameException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.PermissionDeniedException;
import com.galroto.ctf.common.server.types.LicenseType;
import com.galroto.ctf.dataobject.news.NewsPostData;
import com.galroto.ctf.discussion.service.DiscussionService;
import com.galroto.ctf.document.service.DocumentService;
import com.galroto.ctf.news.service.NewsService;
import com.galroto.ctf.rbac.service.RBACService;
import com.galroto.ctf.task.service.TaskService;
import com.galroto.ctf.tracker.service.TrackerService;
import com.jalvinex.sf.client.common.listing.DataListUtil;
import com.jalvinex.sf.client.common.util.RequestUtils;
import com.jalvinex.sf.client.common.util.RssFeedUtil;
import com.jalvinex.sf.client.struts.AbstractAction;
import com.jalvinex.sf.client.util.SessionMessages;
import com.jalvinex.sf.common.access.rbac.Operation;
import com.jalvinex.sf.common.configuration.SfConfiguration;
import com.jalvinex.sf.common.util.MessageUtil;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.access.rbac.RoleNotFoundException;
import com.jalvinex.sf.server.services.auditing.RecentObjectList;
import com.jalvinex.sf.server.services.auditing.RecentObjectRow;
import com.jalvinex.sf.server.services.auditing.RecentProjectList;
import com.jalvinex.sf.server.services.changeapproval.ChangeApprovalItemList;
import com.jalvinex.sf.server.services.configuration.ConfigurationDO;
import com.jalvinex.sf.server.services.core.CustomDataRow;
import com.jalvinex.sf.server.services.core.DataList;
import com.jalvinex.sf.server.services.core.ProjectList;
import com.jalvinex.sf.server.services.core.ProjectMembershipRequestList;
import com.jalvinex.sf.server.services.core.ProjectRow;
import com.jalvinex.sf.server.services.core.RoleRequestDO;
import com.jalvinex.sf.server.services.core.RoleRequestList;
import com.jalvinex.sf.server.services.core.RoleRequestRow;
import com.jalvinex.sf.server.services.discussion.ForumSummaryList;
import com.jalvinex.sf.server.services.discussion.ForumSummaryRow;
import com.jalvinex.sf.server.services.docman.CreatedReviewList;
import com.jalvinex.sf.server.services.docman.OutstandingReviewList;
import com.jalvinex.sf.server.services.search.SearchQuerySyntaxException;
import com.jalvinex.sf.server.services.taskmgr.TaskList;
import com.jalvinex.sf.server.services.tracker.ArtifactList;
import com.jalvinex.sf.server.types.NewsApplication;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.ProjectType;
import com.jalvinex.sf.server.types.UserSessionKey;
import com.jalvinex.sf.server.types.UserType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * All page data reaches the view as request attributes, so the string constants here are the
 * contract between this action and the page that renders it.
 */
public class MyPageAction extends AbstractAction {
	/**
	 * The four tab names are compared with getSelectedTab() in protectedExecute to choose which
	 * tab's data is loaded.
	 */
	public static final String ASSIGNED_TO_ME_TAB = "assignedToMe";
	public static final String CREATED_BY_ME_TAB = "createdByMe";
	public static final String AWAITING_APPROVAL_TAB = "myApproval";
	public static final String NEWS_TAB = "news";

	/**
	 * Attribute keys under which the view finds each list or count; renaming one means renaming it
	 * in the view as well.
	 */
	public static final String CONFIGURATION = "config";
	public static final String RECENT_PROJECT_LIST = "recentProjects";
	public static final String RECENT_REPOSITORY_LIST = "recentRepositories";
	public static final String RECENT_OBJECT_LIST = "recentObjects";
	public static final String RECENT_NEWS_COUNT = "recentNewsCount";
	public static final String PENDING_PROJECTS_COUNT = "pendingProjectsCount";
	public static final String PENDING_USERS_COUNT = "pendingUsersCount";
	public static final String REPOSITORY_REQUESTS_COUNT = "repositoryRequestsCount";
	public static final String ARTIFACTS_ASSIGNED_TO_ME = "myArts";
	public static final String TASKS_ASSIGNED_TO_ME = "myTasks";
	public static final String ARTIFACTS_CREATED_BY_ME = "myCreatedArts";
	public static final String TASKS_CREATED_BY_ME = "myCreatedTasks";
	public static final String SHOW_APPROVALS_TAB = "showApprovals";
	public static final String APPROVALS_COUNT = "approvalsCount";
	public static final String TASK_APPROVALS_COUNT = "taskApprovalsCount";
	public static final String ADD_REQUESTS_COUNT = "addReqCount";
	public static final String REMOVE_REQUESTS_COUNT = "removeReqCount";
	public static final String CREATED_REVIEW_LIST = "createdReviews";
	public static final String OUTSTANDING_REVIEW_LIST = "outstandingReviews";
	public static final String TASK_APPROVALS_LIST = "taskApprovalList";
	public static final String ROLE_REQUEST_APPROVALS_LIST = "roleRequestApprovalList";
	public static final String ROLE_REQUESTS_COUNT = "roleRequestsCount";

	/**
	 * Caps the rows fetched for each summary table. The assigned-to-me lists ask for one row more,
	 * so the view can tell that more exist.
	 */
	private static final int ROWS_PER_TABLE = 10;
    /**
     * Recent project, repository and object titles are cut to this length before they are stored
     * in the request.
     */
    public static final int MAX_OBJECT_TITLE_LENGTH = 30;

	/**
	 * License-derived mode flags are instance state. They are assigned at the start of each
	 * protectedExecute call and then read by the tab-preparing methods, so those methods depend on
	 * protectedExecute having set them first.
	 */
	boolean isScmMode;
	boolean isAlmMode;
	boolean isVcMode;
	boolean isCollaborationMode;
	boolean isTrackerMode;

	@Override
	public ActionForward protectedExecute(ActionMapping actionMapping, ActionForm actionForm,
										  HttpServletRequest request, HttpServletResponse httpServletResponse)
			throws RBACPermissionDeniedException, NoSuchObjectException {

		// The session key, user data and user name used throughout the page come from the
		// logged-in user, so this check must come first.
		requireUserLoggedIn();
		// The href is the workspace path plus any pending session message keys. When it is
		// non-empty, the response is redirected, and null is returned so Struts does not forward
		// as well.
		String redirectHref = getRedirectHref(request);
		if(!StringUtil.isEmpty(redirectHref)) {
			try {
				httpServletResponse.sendRedirect(redirectHref);
				return null;
			} catch(IOException ex) {
				// A failed redirect is rethrown unchecked as SfSystemException, because the method
				// signature does not allow IOException.
				throw new SfSystemException(ex);
			}
		}

		UserSessionKey userSessionKey = getSessionKey();
		Map<LicenseType, Boolean> licenseMap = getUserLicenseMap();
		ProjectKey projectId;
		// Get the displayed project
		ProjectPath projectPath;
		// Permissions-checking services
		TaskService taskMgr = ServiceUtil.getTaskService();
		NewsService news = ServiceUtil.getNewsService();
		RBACService rbac = ServiceUtil.getRBACService();
		// The whole configuration object is exposed so the view can read settings directly.
		request.setAttribute(CONFIGURATION, SfConfiguration.getConfiguration());

	    //read in config info for disableDocumentReview
        boolean disableDocumentReview = SfConfiguration.getConfiguration().getDisableDocumentReview();
        request.setAttribute("disableDocumentReview", disableDocumentReview);

		// Each of these five license types must have an entry in the map. An absent entry would
		// make booleanValue() fail with a NullPointerException.
		isScmMode = licenseMap.get(LicenseType.SCM).booleanValue();
		isAlmMode = licenseMap.get(LicenseType.ALM).booleanValue();
		isVcMode = licenseMap.get(LicenseType.VC).booleanValue();
		isCollaborationMode = licenseMap.get(LicenseType.COLLABORATION).booleanValue();
		isTrackerMode = licenseMap.get(LicenseType.TRACKERS).booleanValue();

		// The same flags are mirrored into the request, so the view shows the same sections that
		// the data below was loaded for.
		request.setAttribute("almMode", isAlmMode);
		request.setAttribute("scmMode", isScmMode);
		request.setAttribute("vcMode", isVcMode);
		request.setAttribute("collaborationMode", isCollaborationMode);
		request.setAttribute("trackerMode", isTrackerMode);

		//*** Get the current project key and path from the request. If none provided, use Projects branch
		projectPath = getProjectPath();
		projectId = getProjectKey();
		// With no project in context, the page works at the Projects branch. The matching key is
		// looked up so that project-scoped calls below still receive a valid key.
		if (projectPath == null) {
			projectPath = ProjectPath.PROJECTS_BRANCH;
			projectId = getCoreService().getProjectKey(projectPath, new UserSessionKey[]{userSessionKey});
		}

		// A fromUrlKey parameter is passed through to the view unchanged.
		if (request.getParameter("fromUrlKey") != null) {
			String fromUrlKey = request.getParameter("fromUrlKey");
			request.setAttribute("fromUrlKey", fromUrlKey);
		}

		// Set the recent project list in the request
		setRecentProjectListInRequest(request, userSessionKey);
		// Recent repositories are only loaded when one of the SCM, ALM or VC licenses is active.
		if (isAlmMode || isScmMode || isVcMode) {
			setMyRecentRepositories(request, userSessionKey);
		}
		ApprovalRequestInfo approvalRequestInfo;
		boolean hasSomeApprovalPermission = false;
		int approvalCount = 0;
		Hashtable<String, List<RoleRequestDO>> addRoleRequest = null;

		int recentNewsCount = news.getRecentNewsCount(7, this.getUserData().getUsername(), new UserSessionKey[]{userSessionKey});
		request.setAttribute(RECENT_NEWS_COUNT, new Integer(recentNewsCount));
		// Site-admin and user-activation counts are set here, independently of which tab is
		// selected.
		setPendingUserAndProjectsAndRepRequestsInRequest(request, userSessionKey);

		// Count the mails awaiting approval
		if (isAlmMode || isScmMode || isCollaborationMode) {
			DiscussionService discussion = ServiceUtil.getDiscussionService();
			ForumSummaryList mailApprovalList = null;
			try {
				int approvalMailCount = setMailApprovalList(request, userSessionKey, discussion);
				// Only a positive mail count is added; a zero count still marks approval
				// permission as present.
				if (approvalMailCount > 0) {
					approvalCount += approvalMailCount;
				}
				hasSomeApprovalPermission = true;
			} catch (RBACPermissionDeniedException ex) {
				// No big deal
			}
		}

		// The && binds tighter than ||, so the license check only guards the no-tab default. An
		// explicit assignedToMe tab is prepared whatever the license. For example, with no tab
		// selected and only SCM licensed, this branch is skipped and control reaches the news
		// branch.
		if ((isAlmMode || isCollaborationMode || isTrackerMode) && this.getSelectedTab() == null || ASSIGNED_TO_ME_TAB.equals(this.getSelectedTab())) {
			prepareAssignedToMeTab(request, projectId, projectPath);
		}

		else if (CREATED_BY_ME_TAB.equals(this.getSelectedTab())) {
			// With none of the ALM, Collaboration or Trackers licenses, the created-by-me tab is
			// left with no data at all.
			if (isAlmMode || isCollaborationMode || isTrackerMode) {
				try {
					prepareCreatedByMeTab(request, projectId, projectPath);
				}
				catch (SearchQuerySyntaxException ex) {
					throw new SfSystemException(ex);
				}
			}
		}

		else if (AWAITING_APPROVAL_TAB.equals(this.getSelectedTab())) {
			// On the approval tab, the full request lists are put into the request, and their
			// counts are added to the total.
			approvalRequestInfo = setApprovalRequestsTaskRolesProjects(request, userSessionKey, rbac, taskMgr, projectId, projectPath, isAlmMode);
			if (approvalRequestInfo.isHasPermissions()) {
				hasSomeApprovalPermission = true;
			}
			approvalCount += approvalRequestInfo.getNumberRequests();
		}
		else if (this.getSelectedTab() == null || this.getSelectedTab().equals(NEWS_TAB)) {
			ProjectList myProjects;
			try {
				myProjects = this.getCoreService().getProjectsForUser(getUserName(), new UserSessionKey[]{this.getSessionKey()});
			}
			catch (InvalidUsernameException ex) {
				throw new SfSystemException(ex);
			}
			// Paths of the user's own projects are collected into an array sized to the project
			// list, filled in list order.
			ProjectPath[] myProjectsArray = new ProjectPath[myProjects.size()];
			int i = 0;
			for (Iterator iterator = myProjects.iterator(); iterator.hasNext();) {
				ProjectRow projectRow = (ProjectRow)iterator.next();
				myProjectsArray[i] = projectRow.getPath();
				i++;
			}
			prepareNewsTab(request, projectPath, myProjectsArray);
		}
		else {
			// Unrecognized selected tab. Should never get here.
			throw new SfSystemException();
		}

		// Every tab except the approval tab still needs the approval badge count. These calls only
		// count requests and do not build lists; the approval tab already added its counts above,
		// so nothing is counted twice.
		if (!AWAITING_APPROVAL_TAB.equals(this.getSelectedTab())) {
			approvalRequestInfo = getCountsForApprovalRequestsProjectsTasksRoles(request, userSessionKey, rbac, taskMgr, projectId,
					projectPath, isAlmMode);
			if (approvalRequestInfo.isHasPermissions()) {
				hasSomeApprovalPermission = true;
			}
			approvalCount += approvalRequestInfo.getNumberRequests();
		}
		// The approvals tab is shown when at least one of the mail, membership, role or task
		// approval checks succeeded without a permission denial.
		request.setAttribute(SHOW_APPROVALS_TAB, hasSomeApprovalPermission);
		request.setAttribute(APPROVALS_COUNT, new Integer(approvalCount));

		request.setAttribute("username", getUserData().getUsername());

		RequestUtils.getUserProjectList();
		return actionMapping.findForward("view");
	}

    /**
     * Builds the workspace URL with one _message parameter per non-empty session message key. For
     * example, keys "a", "" and "b" give "/ctf/workspace?_message=a&_message=b". The result always
     * starts with the workspace path, so it is never empty.
     */
    private String getRedirectHref(HttpServletRequest request) {
        String result = "/ctf/workspace";
		try {
			String[] msgKeys = SessionMessages.getMessageKeys(request);
            if(msgKeys != null && msgKeys.length > 0) {
                StringBuilder queryBuilder = new StringBuilder();
                for(String msgKey : msgKeys) {
                    if(!StringUtil.isEmpty(msgKey)) {
                        // An ampersand goes between parameters but not before the first one. An
                        // empty key adds nothing, so skipped keys leave no stray separators.
                        if(queryBuilder.length() > 0){
                            queryBuilder.append('&');
                        }
                        queryBuilder.append("_message=" + msgKey);
                    }
                }
                if(queryBuilder.length() > 0) {
                    result = result + "?" + queryBuilder.toString();
                }
            }
        } catch(Exception exception) {
        }
        return result;
    }

    /**
     * Puts site-level admin flags and pending counts into the request. Each count is fetched only
     * when the user holds the matching site-wide permission.
     */
    private void setPendingUserAndProjectsAndRepRequestsInRequest(HttpServletRequest request, UserSessionKey userSessionKey) {
		// Check whether you are a site administrator
        Operation projectApprovalOperation = ProjectType.CATEGORY_ADMIN.SITE_WIDE_PROJECT_ADMIN;
        Operation userActivateoperation = UserType.CATEGORY_EDIT.ACTIVATE;
        // The returned set holds permission strings in the form "objectType.category.name". The
        // two strings built below use that same form, so contains() can match them.
        Set<String> permissionsSet = this.hasPermissionsInSiteWideClusterIgnoringLicense(new Operation[] { projectApprovalOperation,
				userActivateoperation });
        String projectApprovalOperationStr = projectApprovalOperation.getObjectType().getTypeString() + "."
                + projectApprovalOperation.getCategoryName() + "." + projectApprovalOperation.getName();
        String userActivateOperationStr = userActivateoperation.getObjectType().getTypeString() + "."
                + userActivateoperation.getCategoryName() + "." + userActivateoperation.getName();

		// Site project admins get both the pending project request count and the repository
		// request count. Non-admins get only a false flag and no count attributes.
		if (permissionsSet.contains(projectApprovalOperationStr)) {
			request.setAttribute("isSiteAdmin", Boolean.TRUE);
			int pendingProjectsCount = this.getCoreService().getPendingProjectRequestsCount(new UserSessionKey[]{userSessionKey});
			request.setAttribute(PENDING_PROJECTS_COUNT, new Integer(pendingProjectsCount));
			int repositoryRequestsCount = ServiceUtil.getScmService().getRepositoryRequestsCount(new UserSessionKey[]{userSessionKey});

			request.setAttribute(REPOSITORY_REQUESTS_COUNT, new Integer(repositoryRequestsCount));
		}
		else {
			request.setAttribute("isSiteAdmin", Boolean.FALSE);
		}
		// User activation permission is checked on its own, so a user can have either, both or
		// neither of the admin sections.
		if (permissionsSet.contains(userActivateOperationStr)) {
			request.setAttribute("hasUserActivatePermission", Boolean.TRUE);
			int pendingUsersCount = this.getUserService().getPendingUserRequestsCount(new UserSessionKey[]{userSessionKey});
			request.setAttribute(PENDING_USERS_COUNT, new Integer(pendingUsersCount));
		}
		else {
			request.setAttribute("hasUserActivatePermission", Boolean.FALSE);
		}
	}

	/**
	 * Stores recent projects, then recent objects through setMyRecentHistory, so both always
	 * arrive together.
	 */
	private void setRecentProjectListInRequest(HttpServletRequest request, UserSessionKey userSessionKey) {
		RecentProjectList recentProjectList = ServiceUtil.getAuditingService().listRecentProjects(
				new UserSessionKey[]{userSessionKey});
		request.setAttribute(RECENT_PROJECT_LIST, recentProjectList);
		setMyRecentHistory(request, userSessionKey);
	}

	/**
	 * Puts the forums with mails awaiting approval into the request.
	 *
	 * @return the total number of mails awaiting approval
	 */
	private int setMailApprovalList(HttpServletRequest request, UserSessionKey userSessionKey, DiscussionService discussion)
			throws RBACPermissionDeniedException {

		int i = 0;
		ForumSummaryList mailApprovalList = null;
		try {
			// Counts pending mails per forum for the current project path, passed through from
			// getProjectPath(). A PermissionDeniedException is wrapped as a system exception,
			// while RBACPermissionDeniedException propagates, so the caller can treat it as "no
			// approval rights".
			mailApprovalList = discussion.countApprovalMailsAllProjects(this.getProjectPath(), new UserSessionKey[]{userSessionKey});
		}
		catch (PermissionDeniedException e) {
			throw new SfSystemException(e);

		}
		int approvalMailCount = 0;
		request.setAttribute("mailApprovalList", mailApprovalList);
		// The total is the sum of each forum row's pending post count. For example, forums with 2
		// and 3 pending posts give 5.
		for (Iterator iterator = mailApprovalList.iterator(); iterator.hasNext(); i++) {

			ForumSummaryRow dataRow = (ForumSummaryRow)iterator.next();
			approvalMailCount += dataRow.getPendingPostCount().intValue();
		}
		request.setAttribute("mailApprovalCount", approvalMailCount);

		return approvalMailCount;
	}

	/**
	 * Builds the full approval-tab data: membership, role and task requests. Each category is
	 * tried on its own; a permission denial in one skips just that category, and any success marks
	 * the user as having some approval permission.
	 */
	private ApprovalRequestInfo setApprovalRequestsTaskRolesProjects(HttpServletRequest request, UserSessionKey userSessionKey,
																	 RBACService rbac, TaskService taskMgr, ProjectKey projectId,
																	 ProjectPath projectPath, boolean isAlmMode) throws NoSuchObjectException {
		int approvalCount = 0;
		boolean hasSomeApprovalPermission = false;
		try {
			// The membership counts here are sizes of lists capped at ROWS_PER_TABLE each, so this
			// adds at most 20, whereas the count-only path on other tabs uses the service's
			// counts.
			int requestsCount = setProjectMembershipRequestsListsInRequest(request, userSessionKey, projectId);
			hasSomeApprovalPermission = true;
			approvalCount += requestsCount;
		}
		catch (RBACPermissionDeniedException ex) {
		}
		catch (SearchQuerySyntaxException ex) {
			throw new SfSystemException(ex);
		}
		try {
			int roleRequestCount = setRolesApprovalRequestsListInRequest(request, userSessionKey, rbac, projectId, projectPath);
			approvalCount += roleRequestCount;
			hasSomeApprovalPermission = true;
		}
		catch (RBACPermissionDeniedException ex) {
			// User simply does not have permission to edit any Roles.
		}
		// Task change approvals exist only under the ALM license.
		if (isAlmMode) {
			try {
				int taskApprovalsCount = setTasksApprovalRequestsListInRequest(request, userSessionKey, taskMgr, projectPath);
				hasSomeApprovalPermission = true;
				approvalCount += taskApprovalsCount;
			}
			catch (RBACPermissionDeniedException ex) {

			}
			catch (SearchQuerySyntaxException ex) {
				throw new SfSystemException(ex);
			}
		}
		return new ApprovalRequestInfo(hasSomeApprovalPermission, approvalCount);

	}

	/**
	 * Adds the service's pending add and remove membership request counts for the project, with no
	 * table cap. Used when only the approval badge total is needed.
	 */
	private int getCountForProjectMembershipRequests(HttpServletRequest request, UserSessionKey userSessionKey, ProjectKey projectId)
			throws SearchQuerySyntaxException, RBACPermissionDeniedException, NoSuchObjectException {

		int addRequestCount = this.getCoreService().getProjectMembershipAddRequestsCount(projectId, null, false,
				new UserSessionKey[]{userSessionKey});
		int removeRequestCount = this.getCoreService().getProjectMembershipRemoveRequestsCount(projectId, null, false,
				new UserSessionKey[]{userSessionKey});

		return addRequestCount + removeRequestCount;

	}

	/**
	 * Stores up to ROWS_PER_TABLE pending add and remove membership requests. Each count attribute
	 * is the size of its capped list, so either one is at most 10.
	 */
	private int setProjectMembershipRequestsListsInRequest(HttpServletRequest request, UserSessionKey userSessionKey, ProjectKey projectId)
			throws SearchQuerySyntaxException, RBACPermissionDeniedException, NoSuchObjectException {

		ProjectMembershipRequestList addRequestList = this.getCoreService().listPendingProjectMembershipAddRequests(projectId, null,
				ROWS_PER_TABLE, new UserSessionKey[]{userSessionKey});
		request.setAttribute("addRequestList", addRequestList);
		int addRequestCount = addRequestList.size();
		request.setAttribute(ADD_REQUESTS_COUNT, addRequestCount);

		ProjectMembershipRequestList removeRequestList = this.getCoreService().listPendingProjectMembershipRemoveRequests(projectId,
				null, ROWS_PER_TABLE, new UserSessionKey[]{userSessionKey});
		request.setAttribute("removeRequestList", removeRequestList);
		int removeRequestCount = removeRequestList.size();
		request.setAttribute(REMOVE_REQUESTS_COUNT, new Integer(removeRequestCount));
		return removeRequestCount + addRequestCount;

	}

	private int setRolesApprovalRequestsListInRequest(HttpServletRequest request, UserSessionKey userSessionKey, RBACService rbac,
													  ProjectKey projectId, ProjectPath projectPath)
			throws RBACPermissionDeniedException, NoSuchObjectException {
		// The map is keyed by project id, and each value is that project's list of pending role
		// requests for the view's grouped table.
		Hashtable<String, List<RoleRequestDO>> addRoleRequest = new Hashtable<String, List<RoleRequestDO>>();

		// On the Projects branch, requests are fetched for every project the user can approve.
		// Inside a project, only that project's requests are fetched, and they are filed under its
		// guid only when there is at least one.
		if (ProjectPath.PROJECTS_BRANCH.equals(projectPath)) {
			addRoleRequest = rbac.listRoleRequestsAwaitingApprovalByUser(new UserSessionKey[]{userSessionKey});
		}
		else {
			try {
				RoleRequestList addRoleRequestList = rbac.listRoleRequestsAwaitingApprovalByUser(projectId.getGuid(),
						new UserSessionKey[]{userSessionKey});
				if (addRoleRequestList.size() > 0) {
					addRoleRequest.put(projectId.getGuid(), getRoleRequestDOFromRequestList(addRoleRequestList));
				}
			}
			catch (RoleNotFoundException ex) {
				SessionMessages.addSessionMessage(request, "rbac", "Role.request.role.notfound");
			}
			catch (InvalidUsernameException ex) {
				SessionMessages.addSessionMessage(request, "rbac", "Role.request.invalid.username");
			}
		}

		int roleRequestCount = getPendingRoleRequestsCount(addRoleRequest);
		request.setAttribute(ROLE_REQUESTS_COUNT, roleRequestCount);
		request.setAttribute(ROLE_REQUEST_APPROVALS_LIST, addRoleRequest);
		return roleRequestCount;
	}

	/**
	 * Copies each role request row field by field into a new RoleRequestDO, in list order. A null
	 * list gives an empty list.
	 */
	private List<RoleRequestDO> getRoleRequestDOFromRequestList(RoleRequestList roleRequestList) {

		RoleRequestDO roleRequestDO = null;
		List<RoleRequestDO> roleRequestDOs = new ArrayList<RoleRequestDO>();
		if (roleRequestList != null)
			for (Object row : roleRequestList) {
				roleRequestDO = new RoleRequestDO();
				RoleRequestRow roleRequestRow = (RoleRequestRow)row;
				roleRequestDO.setId(roleRequestRow.getId());
				roleRequestDO.setRoleId(roleRequestRow.getRoleId());
				roleRequestDO.setProjectId(roleRequestRow.getProjectId());
				roleRequestDO.setDateCreated(roleRequestRow.getCreatedDate());
				roleRequestDO.setCreatedByFullName(roleRequestRow.getCreatedByFullName());
				roleRequestDO.setCreatedByUsername(roleRequestRow.getCreatedByUsername());
				roleRequestDO.setDateLastModified(roleRequestRow.getLastModifiedDate());
				roleRequestDO.setLastModifiedByUsername(roleRequestRow.getLastModifiedUsername());
				roleRequestDO.setLastModifiedByFullName(roleRequestRow.getLastModifiedUserFullName());
				roleRequestDO.setProjectPathString(roleRequestRow.getProjetPath());
				roleRequestDO.setProjectTitle(roleRequestRow.getProjetTitle());
				roleRequestDO.setRoleTitle(roleRequestRow.getRoleTitle());
				roleRequestDO.setRoleType(roleRequestRow.getRoleType());
				roleRequestDO.setStatus(roleRequestRow.getStatus());
				roleRequestDOs.add(roleRequestDO);
			}

		return roleRequestDOs;
	}

	/**
	 * Count-only task approval lookup for the badge total, with no list fetched.
	 */
	private int getCountsForTaskApprovalRequests(HttpServletRequest request, UserSessionKey userSessionKey, TaskService taskMgr,
												 ProjectPath projectPath) throws SearchQuerySyntaxException, RBACPermissionDeniedException,
			NoSuchObjectException {

		return taskMgr.getChangeApprovalItemCount(projectPath, null, new UserSessionKey[]{userSessionKey});

	}

	/**
	 * Counts role requests awaiting this user's approval under the given path, without building
	 * any list.
	 */
	private int getCountsForRoleApprovalRequests(RBACService rbac, UserSessionKey userSessionKey, String username, ProjectPath projectPath)
			throws SearchQuerySyntaxException, RBACPermissionDeniedException, NoSuchObjectException {

		return rbac.countRoleRequestsAwaitingApprovalByUser(username, projectPath, new UserSessionKey[]{userSessionKey});

	}

	private int setTasksApprovalRequestsListInRequest(HttpServletRequest request, UserSessionKey userSessionKey, TaskService taskMgr,
													  ProjectPath projectPath) throws SearchQuerySyntaxException,
			RBACPermissionDeniedException, NoSuchObjectException {
		// The table holds at most ROWS_PER_TABLE items, but the count attribute and return value
		// are the full count. For example, 25 pending items show 10 rows and report 25.
		ChangeApprovalItemList taskApprovalList = taskMgr.getChangeApprovalItemList(projectPath, null, ROWS_PER_TABLE,
				new UserSessionKey[]{userSessionKey});
		int taskApprovalsCount = taskMgr.getChangeApprovalItemCount(projectPath, null, new UserSessionKey[]{userSessionKey});
		request.setAttribute(TASK_APPROVALS_COUNT, new Integer(taskApprovalsCount));
		request.setAttribute(TASK_APPROVALS_LIST, taskApprovalList);
		return taskApprovalsCount;

	}

	/**
	 * Each recent object's title is cut to MAX_OBJECT_TITLE_LENGTH in place on the row before the
	 * list is stored, so the view receives the shortened titles.
	 */
	private void setMyRecentHistory(HttpServletRequest request, UserSessionKey userSessionKey) {
		RecentObjectList recentObjectList = ServiceUtil.getAuditingService().listRecentObjects(new UserSessionKey[]{userSessionKey});
		String title;
		RecentObjectRow row;
        for(Iterator iterator = recentObjectList.iterator(); iterator.hasNext();) {
            row = (RecentObjectRow)iterator.next();
            title = row.getTitle();
            title =  StringUtil.cutString(title, MAX_OBJECT_TITLE_LENGTH, true);
            row.setTitle(title);
        }

        request.setAttribute(RECENT_OBJECT_LIST, recentObjectList);
	}

	/**
	 * Same title cutting as for recent objects, applied to recently used repositories.
	 */
	private void setMyRecentRepositories(HttpServletRequest request, UserSessionKey userSessionKey) {
		RecentObjectList recentObjectList = ServiceUtil.getAuditingService().listRecentRepositories(
				new UserSessionKey[]{userSessionKey});
		String title;
		RecentObjectRow row;
		for(Iterator iterator = recentObjectList.iterator(); iterator.hasNext();) {
			row = (RecentObjectRow)iterator.next();
			title = row.getTitle();
			title =  StringUtil.cutString(title, MAX_OBJECT_TITLE_LENGTH, true);
			row.setTitle(title);
		}

		request.setAttribute(RECENT_REPOSITORY_LIST, recentObjectList);
	}


	private void prepareCreatedByMeTab(HttpServletRequest request, ProjectKey projectKey, ProjectPath projectPath)
	throws SearchQuerySyntaxException, NoSuchObjectException {
		UserSessionKey userSessionKey = getSessionKey();
		// If tracking software is installed, get artifacts created by me
		if (isAlmMode || isTrackerMode) {
			TrackerService trackers = ServiceUtil.getTrackerService();
			ArtifactList artifacts = null;
			try {
				artifacts = trackers.listMyCreatedArtifacts(projectKey, null, ROWS_PER_TABLE, true, new UserSessionKey[]{userSessionKey});
			}
			catch (RBACPermissionDeniedException ex) {
				artifacts = new ArtifactList();
			}
			request.setAttribute(ARTIFACTS_CREATED_BY_ME, artifacts);
		}

		// If task management software is installed, include tasks created by
		// me
		if (isAlmMode) {
			TaskList tasks = null;
			TaskService taskMgr = ServiceUtil.getTaskService();
			try {
				// Unlike artifacts, a permission denial here leaves TASKS_CREATED_BY_ME unset, so
				// the view must handle a missing attribute.
				tasks = taskMgr.listMyCreatedTasks(projectPath, null, ROWS_PER_TABLE, new UserSessionKey[]{userSessionKey});
				request.setAttribute(TASKS_CREATED_BY_ME, tasks);
			}
			catch (SearchQuerySyntaxException ex) {
				throw new SfSystemException(ex);
			}
			catch (RBACPermissionDeniedException ex) {
			}
		}

		// If documentation management software is installed, include reviews
		// created by me
		try {
			// Created reviews are prepared through DataListUtil under the "sfmain" key, and their
			// row count is stored separately. A PermissionDeniedException leaves both unset.
			if (isAlmMode || isCollaborationMode) {
				CreatedReviewList createdReviews = ServiceUtil.getDocumentService().listCreatedReviews(projectPath, this.getUserName(),
						null, ROWS_PER_TABLE, new UserSessionKey[]{userSessionKey});
				DataListUtil.prepareDataList(request, "sfmain", CREATED_REVIEW_LIST, (DataList) createdReviews);
				request.setAttribute("createdReviewsCount", new Integer(createdReviews.size()));
			}
		}
		catch (PermissionDeniedException ex) {
		}

	}

	private void prepareAssignedToMeTab(HttpServletRequest request, ProjectKey projectKey, ProjectPath projectPath)
			throws NoSuchObjectException {
		UserSessionKey userSessionKey = getSessionKey();
		// Link the RSS feed of assigned artifacts if feeds are enabled
		ConfigurationDO configDO = SfConfiguration.getConfiguration();
		if (configDO.getEnableRss() && configDO.getEnableTrackerFeed()) {
			// Identity comparison works for the workspace case, because protectedExecute assigns
			// the constant itself when no project path is given. Inside a project, the feed title
			// and feed path both carry the project guid.
			if (projectPath == ProjectPath.PROJECTS_BRANCH) {
				RssFeedUtil.linkPage(request, "My Artifacts", "assigned");
			}
			else {
				String projectIdString = projectKey.getGuid();
				RssFeedUtil.linkPage(request, projectIdString + ": My Artifacts", "assigned/" + projectIdString);
			}
		}
		else {
			// With RSS or the tracker feed disabled, this flag lets the view hide the feed link.
			request.setAttribute("NoArtifactFeed", "true");
		}
		// If tracking software is installed, get artifacts assigned to me
		if (isAlmMode || isTrackerMode) {
			TrackerService trackers = ServiceUtil.getTrackerService();
			ArtifactList artifacts = null;
			try {
				// Asks for ROWS_PER_TABLE + 1 rows. The stored size tells the view whether more
				// than ten exist: a size of 11 means there are more assigned artifacts than the
				// table shows.
				artifacts = trackers.listMyAssignedArtifacts(projectKey, null, ROWS_PER_TABLE + 1, true, new UserSessionKey[]{userSessionKey});
			}
			catch (SearchQuerySyntaxException ex) {
				throw new SfSystemException(ex);
			}
			catch (RBACPermissionDeniedException ex) {
				artifacts = new ArtifactList();
			}
			request.setAttribute(ARTIFACTS_ASSIGNED_TO_ME, artifacts);
			// Let the View know exactly how many artifacts are in the list -
			// if we got more than ten,
			// the user will have to view all artifacts assigned to him
			request.setAttribute(ARTIFACTS_ASSIGNED_TO_ME + "Size", artifacts.size());
		}

		// If documentation management software is installed, include any
		// outstanding reviews
		if (isAlmMode || isCollaborationMode) {
			DocumentService docMan = ServiceUtil.getDocumentService();
			try {
				// Unlike the other lookups on this tab, every failure while listing outstanding
				// reviews, including a permission denial, ends the request with a system
				// exception.
				OutstandingReviewList<CustomDataRow> outstandingReviews = docMan.listOutstandingReviews(projectPath, getUserName(), null,
						ROWS_PER_TABLE, new UserSessionKey[]{userSessionKey});
				DataListUtil.prepareDataList(request, "sfmain", OUTSTANDING_REVIEW_LIST, outstandingReviews);
			}
			catch (SearchQuerySyntaxException ex) {
				throw new SfSystemException(ex);
			}
			catch (InvalidUsernameException ex) {
				// This should not happen
				throw new SfSystemException(ex);
			}
			catch (PermissionDeniedException ex) {
				throw new SfSystemException(ex);
			}

			// If task management software is installed, include tasks assigned
			// to me
			if (isAlmMode) {
				TaskList tasks = null;
				TaskService taskMgr = ServiceUtil.getTaskService();
				try {
					tasks = taskMgr.listMyAssignedTasks(projectPath, null, ROWS_PER_TABLE + 1, new UserSessionKey[]{userSessionKey});
					request.setAttribute(TASKS_ASSIGNED_TO_ME, tasks);
					request.setAttribute(TASKS_ASSIGNED_TO_ME + "Size", new Integer(tasks.size()));
				}
				catch (SearchQuerySyntaxException ex) {
					throw new SfSystemException(ex);
				}
				catch (RBACPermissionDeniedException ex) {
				}
			}
		}
	}

	/**
	 * Links the news feed for this user when RSS and the news feed are enabled; otherwise it sets
	 * a NoNewsFeed flag. It then stores the news posts.
	 */
	private void prepareNewsTab(HttpServletRequest request, ProjectPath projectPath, ProjectPath[] myProjectsArray) {
		UserSessionKey userSessionKey = getSessionKey();
		NewsService news = ServiceUtil.getNewsService();
		// Link the news RSS feed if feeds are enabled
		ConfigurationDO configDO = SfConfiguration.getConfiguration();
		if (configDO.getEnableRss() && configDO.getEnableNewsFeed()) {
			RssFeedUtil.linkPage(request, MessageUtil.renderString(request, NewsApplication.getName(), "feed_title"),
					"news?userName=" + this.getUserName());
		}
		else {
			request.setAttribute("NoNewsFeed", "true");
		}
		// Get actual news for this project or user's workspace
		List<NewsPostData> newsPostList = null;
		// The action's own project path is checked, not the parameter. The parameter was already
		// replaced by the Projects branch when no project was given, so only the original value
		// tells project news apart from workspace news.
		if (this.getProjectPath() != null) {
			newsPostList = news.getNews(projectPath, new UserSessionKey[]{userSessionKey});
		}
        else {
            newsPostList = news.getNewsForWorkspace(new UserSessionKey[] {userSessionKey});
        }
		request.setAttribute("newsList", newsPostList);
	}

	/**
	 * Sums the sizes of every project's request list. For example, projects with 2 and 3 pending
	 * role requests give 5.
	 */
	private int getPendingRoleRequestsCount(Hashtable<String, List<RoleRequestDO>> addRoleRequest) {
		int count = 0;
		for (Iterator i = addRoleRequest.values().iterator(); i.hasNext();) {
			count = count + ((List)(i.next())).size();
		}
		return count;

	}

	@Override
	protected boolean isHistoryEnabledAction() {
		return true;
	}

	/**
	 * Count-only counterpart of setApprovalRequestsTaskRolesProjects, used on every tab except the
	 * approval tab. Each category is tried independently; a permission denial skips it, while a
	 * query syntax error ends the request.
	 */
	private ApprovalRequestInfo getCountsForApprovalRequestsProjectsTasksRoles(HttpServletRequest request,
																							 UserSessionKey userSessionKey,
																							 RBACService rbac, TaskService taskMgr,
																							 ProjectKey projectId, ProjectPath projectPath,
																							 boolean isAlmMode) throws NoSuchObjectException {
		int approvalCount = 0;
		boolean hasSomeApprovalPermission = false;
		try {
			// This is an assignment, not an addition, because it is the first category counted and
			// the total starts at 0.
			approvalCount = getCountForProjectMembershipRequests(request, userSessionKey, projectId);
			hasSomeApprovalPermission = true;
		}
		catch (RBACPermissionDeniedException ex) {
		}
		catch (SearchQuerySyntaxException ex) {
			throw new SfSystemException(ex);
		}
		try {

			approvalCount += getCountsForRoleApprovalRequests(rbac, userSessionKey, getUserName(), projectPath);
			hasSomeApprovalPermission = true;
		}
		catch (RBACPermissionDeniedException ex) {
			// User simply does not have permission to edit any Roles.
		}
		catch (SearchQuerySyntaxException ex) {
			throw new SfSystemException(ex);
		}
		if (isAlmMode) {
			try {
				approvalCount += getCountsForTaskApprovalRequests(request, userSessionKey, taskMgr, projectPath);
				hasSomeApprovalPermission = true;
			}
			catch (RBACPermissionDeniedException ex) {
				// User simply does not have permission to look at any Tasks
			}
			catch (SearchQuerySyntaxException ex) {
				throw new SfSystemException(ex);
			}
		}
		return new ApprovalRequestInfo(hasSomeApprovalPermission, approvalCount);
	}
    /**
     * Pairs whether any approval category was accessible with the summed request count, so each
     * approval helper can return both to protectedExecute.
     */
    private class ApprovalRequestInfo {
        private int mNumberRequests = 0;
        private boolean mHasPermissions = false;
        private ApprovalRequestInfo(boolean hasPermissions, int numberRequests) {
            mNumberRequests = numberRequests;
            mHasPermissions = hasPermissions;
        }

        public int getNumberRequests() {
            return mNumberRequests;
        }

        public boolean isHasPermissions() {
            return mHasPermissions;
        }
    }


}
