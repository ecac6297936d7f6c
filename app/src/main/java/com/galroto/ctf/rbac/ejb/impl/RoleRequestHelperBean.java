/*
 * Manages role requests, which are stored as generic approval requests of the role type whose
 * named values carry a role guid and a project guid. Creating a request goes through the request
 * approval service and then emails the project's admins, or site-wide admins when the project has
 * none. Approving or rejecting first checks the request type, then changes the request state;
 * approval also adds the requester to the role in that project, and both then email the requester.
 * The remaining methods delete, list or count pending role requests filtered by user, project or
 * role, or by the caller's admin permission on projects. Two converters turn a raw request into a
 * RoleRequestDO: a full one that looks up users, role and project, and a light one that copies
 * only the raw request fields.
 */
package com.galroto.ctf.rbac.ejb.impl;

import com.galroto.ctf.access.service.AccessControlService;
import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.common.exceptions.InvalidRequestStateException;
import com.galroto.ctf.common.exceptions.InvalidUsernameException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.ObjectAlreadyExistsException;
import com.galroto.ctf.common.exceptions.TemplateDisabledException;
import com.galroto.ctf.common.server.user.domain.User;
import com.galroto.ctf.core.service.CoreService;
import com.galroto.ctf.messaging.service.MessagingService;
import com.galroto.ctf.rbac.service.RBACService;
import com.galroto.ctf.request.service.RequestApprovalService;
import com.galroto.ctf.user.service.UserService;
import com.jalvinex.sf.server.common.DataSource;
import com.jalvinex.sf.server.common.querygenerator.Aggregators;
import com.jalvinex.sf.server.common.querygenerator.Query;
import com.jalvinex.sf.server.common.querygenerator.QueryConstants;
import com.jalvinex.sf.server.common.querygenerator.clause.EqualityClause;
import com.jalvinex.sf.server.common.querygenerator.element.FieldElement;
import com.jalvinex.sf.server.fields.sfmain.ProjectFields;
import com.jalvinex.sf.server.fields.sfmain.RequestFields;
import com.jalvinex.sf.server.fields.sfmain.RequestNamedValueFields;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.access.rbac.RoleDO;
import com.jalvinex.sf.server.services.access.rbac.RoleNotFoundException;
import com.jalvinex.sf.server.services.access.rbac.RoleNotRequestableException;
import com.jalvinex.sf.server.services.core.ProjectDO;
import com.jalvinex.sf.server.services.core.ProjectList;
import com.jalvinex.sf.server.services.core.ProjectRow;
import com.jalvinex.sf.server.services.core.RoleRequestDO;
import com.jalvinex.sf.server.services.core.RoleRequestList;
import com.jalvinex.sf.server.services.core.RoleRequestRow;
import com.jalvinex.sf.server.services.requestapproval.RequestDO;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.services.user.UserRow;
import com.jalvinex.sf.server.types.NamedValues;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.ProjectType;
import com.jalvinex.sf.server.types.RequestKey;
import com.jalvinex.sf.server.types.RoleKey;
import com.jalvinex.sf.server.types.RoleType;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.ejb.EJB;
import javax.enterprise.context.Dependent;
import javax.inject.Inject;

@Dependent
public class RoleRequestHelperBean {

	/**
	 * Named-value keys written into every role request at creation and used later to filter and
	 * decode requests; the count query matches the literal "projectId", which must stay equal to
	 * REQUEST_PROJECT_ID.
	 */
	private static final String REQUEST_ROLE_ID = "roleId";
	private static final String REQUEST_PROJECT_ID = "projectId";
	/**
	 * Request type string that tags role requests in the approval service; approve and reject
	 * compare against it, and the other methods call the same RoleType accessor directly.
	 */
	private static final String ROLE_REQUEST_TYPE = RoleType.getType().getTypeString();

	/**
	 * Used only to log a disabled template when notifying admins of a new request.
	 */
	@Inject
	private Logger smLogger;

	@EJB
	RBACService rBACService;

	@EJB
	UserService userService;

	@EJB
	RequestApprovalService requestApprovalService;

	@EJB
	CoreService coreService;

	@EJB
	MessagingService messagingService;

	@EJB
	AccessControlService accessControlService;

	/**
	 * 
	 * Creates a role request
	 * 
	 * @param roleKey
	 *            key of the role for which the request is created
	 * @param projectKey
	 *            key of the project in which the role is being requested
	 * @return a role request object
	 * @throws RoleNotFoundException
	 * @throws NoSuchObjectException
	 * @throws RoleNotRequestableException
	 */
	public RoleRequestDO createRoleRequest(RoleKey roleKey, ProjectKey projectKey) throws RoleNotFoundException,
			RoleNotRequestableException, NoSuchObjectException {

		// Create role request
		NamedValues requestData = new NamedValues();

		// Guids are stored as strings; the converters read them back and wrap them in new RoleKey
		// and ProjectKey objects.
		requestData.put(REQUEST_ROLE_ID, roleKey.getGuid());
		requestData.put(REQUEST_PROJECT_ID, projectKey.getGuid());

		// Create role request
		RequestDO requestDO = requestApprovalService.createRequest(ROLE_REQUEST_TYPE, requestData);
		// The request already exists in the approval service at this point, so an exception from
		// conversion or messaging leaves it in place.
		RoleRequestDO result = null;
		try {
			result = convertRequestToRoleRequest(requestDO);
			// The requester's username comes from the converted request's creator, not from a
			// parameter, so admins are told who actually created it.
			sendPendingRoleMessage(roleKey, projectKey, result.getCreatedByUsername());
		} catch (InvalidUsernameException e) {
			// InvalidUsernameException is not in this method's throws clause, so it is wrapped in
			// SfSystemException.
			throw new SfSystemException(
				e);
		}
		return result;
	}

	/**
	 * Approves a role request
	 * 
	 * @param roleRequestKey
	 *            role request key
	 * @throws InvalidUsernameException
	 * @throws RoleNotFoundException
	 * @throws RoleNotRequestableException
	 * @throws NoSuchObjectException
	 * @throws ObjectAlreadyExistsException
	 * @throws InvalidRequestStateException
	 */
	public void approveRoleRequest(RequestKey roleRequestKey) throws NoSuchObjectException,
			InvalidRequestStateException, InvalidUsernameException, ObjectAlreadyExistsException,
			RoleNotFoundException, RoleNotRequestableException {

		// Get request details for this request key
		RequestDO request = requestApprovalService.getRequestData(roleRequestKey);

		// check if the request is a role request
		if (!request.getRequestType().equals(ROLE_REQUEST_TYPE)) {
			// Rejects non-role requests before any state change, so a request of another type is
			// never approved here.
			throw new SfSystemException("The request is not a role request, hence cannot approve...!!!");
		}
		// Conversion also loads the role and project, so a deleted role or project stops approval
		// with RoleNotFoundException or NoSuchObjectException.
		RoleRequestDO roleRequest = convertRequestToRoleRequest(request);

		// get user name and role id for this request
		String userName = roleRequest.getCreatedByUsername();
		String roleIdStr = roleRequest.getRoleId();
		// The role key is rebuilt from the guid string stored in the request data.
		RoleKey roleId = new RoleKey(roleIdStr);

		// check if role is requestable

		RoleDO roleDO = rBACService.getRole(roleId);
		// Requestability is checked at approval time, not only at creation, so a role made
		// non-requestable afterwards cannot be approved; the exception is thrown before
		// approveRequest, leaving the request pending.
		if (!roleDO.getRequestable()) {
			throw new RoleNotRequestableException();
		}

		// approve request
		requestApprovalService.approveRequest(roleRequestKey, null);

		// add user to the project
		String projectPath = roleRequest.getProjectPathString();
		// Uses the project path string filled by the full converter; the light converter does not
		// set it.
		ProjectPath scopeProject = new ProjectPath(projectPath);
		rBACService.addUser(userName, roleId, scopeProject);

		UserDO userDO = userService.getUserData(userName, false, false);

		// The project is fetched again by id so the full ProjectDO can be handed to the email
		// template.
		ProjectDO projectDO = coreService.getProjectData(new ProjectKey(roleRequest.getProjectId()));

		// send approval email
		java.util.Map context = new HashMap();
		
		// Template variables for the approval email; unlike the rejection email, this one also
		// gets the full project object.
		context.put("roleTitle", roleRequest.getRoleTitle());
		context.put("projectTitle", roleRequest.getProjectTitle());
		context.put("userFullName", userDO.getFullName());
		context.put("project", projectDO);
		try {
			// A disabled template is swallowed, so the approval and role membership stand without
			// an email.
			messagingService.sendTemplatedSystemEmail(userDO, "role_request_approval", context);
		} catch (TemplateDisabledException e) {
			// ignore.
		}
	}

	/**
	 * Rejects a role request
	 * 
	 * @param roleRequestKey
	 *            role request key
	 * 
	 * @throws NoSuchObjectException
	 * @throws InvalidRequestStateException
	 * @throws InvalidUsernameException
	 * @throws RoleNotFoundException
	 */
	public void rejectRoleRequest(RequestKey roleRequestKey) throws NoSuchObjectException,
			InvalidRequestStateException, InvalidUsernameException, RoleNotFoundException {

		// Get request details for this request key
		RequestDO request = requestApprovalService.getRequestData(roleRequestKey);

		// check if the request is a role request
		if (!request.getRequestType().equals(ROLE_REQUEST_TYPE)) {
			// Same type guard as approval, so a non-role request is never rejected here.
			throw new SfSystemException("The request is not a role request, hence cannot approve...!!!");
		}
		// Converting before rejecting loads the role and project titles needed for the email; a
		// missing role throws RoleNotFoundException before the request is rejected.
		RoleRequestDO roleRequest = convertRequestToRoleRequest(request);

		// reject the request
		requestApprovalService.rejectRequest(roleRequestKey, null);

		// get the user who made this request
		String userName = roleRequest.getCreatedByUsername();
		// The requester is looked up after the rejection is recorded, so an unknown username
		// throws with the request already rejected.
		UserDO userDO = userService.getUserData(userName, false, false);

		// send rejection email
		java.util.Map context = new HashMap();
		context.put("roleTitle", roleRequest.getRoleTitle());
		context.put("projectTitle", roleRequest.getProjectTitle());
		context.put("userFullName", userDO.getFullName());
		try {
			// A disabled rejection template is ignored; the rejection itself is not rolled back.
			messagingService.sendTemplatedSystemEmail(userDO, "role_request_rejection", context);
		} catch (TemplateDisabledException e) {
			// ignore
		}
	}

	/**
	 * Deletes all pending requests for the given user
	 * 
	 * @param userId
	 *            ID of the user
	 */
	public void deleteRequestedRolesByUser(String userId) {
		try {
			// Returns the keys of this user's pending role requests; an empty list deletes
			// nothing.
			List requestIdsList = requestApprovalService.listRequestIdsWithName(
				RoleType.getType().getTypeString(), "Pending", userId, null);
			for (Iterator iterator = requestIdsList.iterator(); iterator.hasNext();) {
				RequestKey requestId = (RequestKey) iterator.next();
				// Deletions are not undone if a later one throws; NoSuchObjectException is wrapped
				// in SfSystemException.
				requestApprovalService.deleteRequest(requestId);
			}
		} catch (NoSuchObjectException e) {
			throw new SfSystemException(
				e);
		}

	}

	/**
	 * Deletes all the requests for the given project
	 * 
	 * @param projectId
	 *            ID of the project
	 */
	public void deleteRequestedRolesByProject(String projectId) {
		try {
			// The returned map is keyed by RequestKey; only the keys are used, to delete each
			// pending request whose projectId value matches.
			Map requestIdsList = requestApprovalService.listRequestsByUserWithNameValue(
				RoleType.getType().getTypeString(), "Pending", null, REQUEST_PROJECT_ID,
				projectId);
			for (Iterator iterator = requestIdsList.keySet().iterator(); iterator.hasNext();) {
				RequestKey requestId = (RequestKey) iterator.next();
				requestApprovalService.deleteRequest(requestId);
			}
		} catch (NoSuchObjectException e) {
			throw new SfSystemException(
				e);
		}

	}

	/**
	 * Deletes the requests for the given project & user combination
	 * 
	 * @param userId
	 *            ID of the user
	 * @param projectId
	 *            ID of the project
	 */
	public void deleteRequestedRolesByUserAndProject(String userId, String projectId) {
		try {
			// Same as the project-wide deletion, but the user id further limits the pending
			// requests matched.
			Map requestIdsList = requestApprovalService.listRequestsByUserWithNameValue(
				RoleType.getType().getTypeString(), "Pending", userId, REQUEST_PROJECT_ID,
				projectId);
			for (Iterator iterator = requestIdsList.keySet().iterator(); iterator.hasNext();) {
				RequestKey requestId = (RequestKey) iterator.next();
				requestApprovalService.deleteRequest(requestId);
			}
		} catch (NoSuchObjectException e) {
			throw new SfSystemException(
				e);
		}
	}

	/**
	 * Deletes all requests for the given role
	 * 
	 * @param roleId ID of the role
	 */
	public void deleteRequestsByRole(String roleId){
		try {
			// Matches pending role requests whose roleId value equals the given role guid, for any
			// user and project.
			Map requestIdsList = requestApprovalService.listRequestsWithNameValue(
				RoleType.getType().getTypeString(), "Pending", REQUEST_ROLE_ID, roleId);
			for (Iterator iterator = requestIdsList.keySet().iterator(); iterator.hasNext();) {
				RequestKey requestId = (RequestKey) iterator.next();
				requestApprovalService.deleteRequest(requestId);
			}
		} catch (NoSuchObjectException e) {
			throw new SfSystemException(
				e);
		}
	}
	
	/**
	 * Deletes the requests for the given user & role combination only for a given project
	 * 
	 * @param username Username of the user
	 * @param roleId Id of the role
	 * @param projectId ID of the project
	 */
	public void deleteRequestsByUserAndRole(String username, String roleId, String projectId){
		try {
		    // The approval service filters by user id, so the username is first resolved through
		    // the user cache; an unknown name is wrapped at the end of the method.
		    User user = userService.getUserPOJOUsingCache(username);
		    String userId = user.getId();
			// Both entries must match, so only requests for this exact role and project pair are
			// deleted.
			Map<String, String> roleProjectDetails = new HashMap<String, String>();
			roleProjectDetails.put(REQUEST_ROLE_ID, roleId);
			roleProjectDetails.put(REQUEST_PROJECT_ID, projectId);
			Map requestIdsList = requestApprovalService.listRequestsByUserWithNameValue(
				RoleType.getType().getTypeString(), "Pending", userId, roleProjectDetails);
			for (Iterator iterator = requestIdsList.keySet().iterator(); iterator.hasNext();) {
				RequestKey requestId = (RequestKey) iterator.next();
				requestApprovalService.deleteRequest(requestId);
			}
		} catch (NoSuchObjectException e) {
			throw new SfSystemException(
				e);
		} catch (InvalidUsernameException e) {
			throw new SfSystemException(
				e);
		}
	}
	
	/**
	 * Lists all requested that are pending for the given project-user combination
	 * 
	 * @param userId
	 *            ID of the user
	 * @param projectId
	 *            ID of the project
	 * @return list of role ids
	 */
	public List listRequestedRolesByUserAndProject(String userId, String projectId) {

		// The map's values are each request's NamedValues, from which the requested role id is
		// read.
		Map pendingRequests = requestApprovalService.listRequestsByUserWithNameValue(ROLE_REQUEST_TYPE,
			"Pending", userId, REQUEST_PROJECT_ID, projectId);

		ArrayList result = new ArrayList();

		for (Iterator iterator = pendingRequests.values().iterator(); iterator.hasNext();) {
			NamedValues requestData = (NamedValues) iterator.next();
			// One entry is added per pending request, so a role requested twice in the same
			// project appears twice.
			String roleId = requestData.get(REQUEST_ROLE_ID);
			result.add(roleId);
		}
		return result;
	}

	/**
	 * List all requested that are pending for the given user
	 * 
	 * @param userId
	 *            ID of the user
	 * @return list of request keys
	 */
	public List listRequestedRolesByUser(String userId) {

		// Returns request keys rather than role ids; deleteRequestedRolesByUser casts the same
		// list's items to RequestKey.
		return requestApprovalService.listRequestIdsWithName(
			RoleType.getType().getTypeString(), "Pending", userId, null);
	}

	/**
	 * Checks if there is an existing request for the role, user & project combination
	 * 
	 * @param roleId
	 *            ID of the role
	 * @param userId
	 *            ID of the user
	 * @param projectId
	 *            ID of the project
	 * @return true if a request exists
	 */
	public boolean doesRoleRequestExists(String roleId, String userId, String projectId) {
		// Plain string equality on the role guid; for example, a pending request in that project
		// holding roleId "r1" makes a check for "r1" return true.
		List requestedRoles = listRequestedRolesByUserAndProject(userId, projectId);
		return requestedRoles.contains(roleId);
	}

	/**
	 * Helper method to convert request data to role request data
	 * 
	 * @param requestData
	 * @throws InvalidUsernameException
	 * @throws RoleNotFoundException
	 * @throws NoSuchObjectException
	 */
	private RoleRequestDO convertRequestToRoleRequest(RequestDO requestData) throws InvalidUsernameException,
			RoleNotFoundException, NoSuchObjectException {
		// get user data
		User createdByUserData = userService.getUserPOJOUsingCache(requestData.getCreatedBy());
		User lastModifiedByUserData = userService.getUserPOJOUsingCache(requestData.getLastModifiedBy());
		// prepare the role request data
		RoleRequestDO roleRequestData = new RoleRequestDO();
		roleRequestData.setId(requestData.key());
		roleRequestData.setCreatedByUsername(createdByUserData.getUsername());
		roleRequestData.setCreatedByFullName(createdByUserData.getFullName());
		roleRequestData.setDateCreated(requestData.getCreatedDate());
		roleRequestData.setLastModifiedByUsername(lastModifiedByUserData.getUsername());
		roleRequestData.setLastModifiedByFullName(lastModifiedByUserData.getFullName());
		roleRequestData.setDateLastModified(requestData.getLastModifiedDate());
		roleRequestData.setStatus(requestData.getRequestStatus());

		// get role data
		NamedValues resultData = requestData.getRequestData();
		// Role and project ids are read from the named values stored at creation; role and project
		// lookups below throw if either no longer exists.
		String projectId = resultData.get(REQUEST_PROJECT_ID);
		String roleId = resultData.get(REQUEST_ROLE_ID);

		RoleDO roleData = rBACService.getRole(new RoleKey(roleId));
		roleRequestData.setRoleTitle(roleData.getTitle());
		roleRequestData.setRoleType(roleData.getRoleType());
		roleRequestData.setRoleId(roleId);
		roleRequestData.setProjectId(projectId);

		// get project data
		ProjectDO projectData = coreService.getProjectData(new ProjectKey(projectId));
		roleRequestData.setProjectTitle(projectData.getTitle());
		// The path string stored here is what approveRoleRequest turns back into a ProjectPath for
		// addUser.
		roleRequestData.setProjectPathString(projectData.getPath().getPathString());

		return roleRequestData;
	}

	/**
	 * Helper method to convert request data to role request data without user and project
	 * 
	 * @param requestData
	 */
	private RoleRequestDO convertRequestToRoleRequestWithoutUserProjectData(RequestDO requestData) {

		// prepare the role request data
		RoleRequestDO roleRequestData = new RoleRequestDO();
		// Light conversion with no lookups: the username fields get the raw creator and modifier
		// values, and no full names, role title or project data are set; callers fill project
		// fields themselves.
		roleRequestData.setId(requestData.key());
		roleRequestData.setCreatedByUsername(requestData.getCreatedBy());
		roleRequestData.setDateCreated(requestData.getCreatedDate());
		roleRequestData.setLastModifiedByUsername(requestData.getLastModifiedBy());
		roleRequestData.setDateLastModified(requestData.getLastModifiedDate());
		roleRequestData.setStatus(requestData.getRequestStatus());

		NamedValues resultData = requestData.getRequestData();
		roleRequestData.setRoleId(resultData.get(REQUEST_ROLE_ID));
		roleRequestData.setProjectId(resultData.get(REQUEST_PROJECT_ID));
		return roleRequestData;
	}

	/**
	 * Sends an email to scope admins notifying them about a pending role request
	 * 
	 * @param roleKey
	 * @param projectKey
	 */
	private void sendPendingRoleMessage(RoleKey roleKey, ProjectKey projectKey, String username)
			throws InvalidUsernameException, RoleNotFoundException {

		// get list of scope admins
		List adminList = null;
		try {
			// Lists users with the project admin permission on this project; the boolean flags are
			// passed to the access control service unchanged.
			adminList = 
				accessControlService.listUsersWithPermissionOnObject(projectKey, ProjectType.CATEGORY_ADMIN.ADMIN,
					true, false, false, false, true, false);
		} catch (NoSuchObjectException e) {
			throw new SfSystemException(e);
		}
		java.util.Map context = new HashMap();
		// With no project admins, site-wide admins are notified instead and the template is told
		// that no one has responsibility for the project.
		if (adminList == null || adminList.isEmpty()) {
			adminList = accessControlService.listUsersWithPermissionInSiteWideRole(ProjectType.CATEGORY_ADMIN.ADMIN);
			context.put("noOneHasResponsibilityForProject", Boolean.TRUE);
		}
		// prepare users
		UserDO[] adminData = new UserDO[adminList.size()];
		int i = 0;
		for (Iterator iterator = adminList.iterator(); iterator.hasNext();) {
			String adminUsername = ((UserRow) iterator.next()).getUsername();
			adminData[i++] = userService.getUserData(adminUsername, false, false);
		}

		ProjectDO projectDO = null;
		try {
			// A missing project here is wrapped, since the method only declares the username and
			// role exceptions.
			projectDO = coreService.getProjectData(projectKey);
		} catch (NoSuchObjectException e) {
			throw new SfSystemException(
				e);
		}

		// prepare context
		UserDO userDO = userService.getUserData(username, false, false);
		RoleDO roleDO = rBACService.getRole(roleKey);

		context.put("project", projectDO);
		context.put("projectPath", projectDO.getPath().getPathString());
		context.put("user", userDO);
		context.put("role", roleDO);

		try {
			// A disabled template is logged, not thrown, so request creation still succeeds.
			messagingService.sendTemplatedSystemEmail(adminData, "project_role_add_request", context);
		} catch (TemplateDisabledException e) {
			smLogger.error(e.getMessage(), e);
		}

	}

	/**
	 * Get role request data by key
	 * 
	 * @param requestId
	 *            ID of the request
	 * @return RoleRequestDO object
	 * @throws NoSuchObjectException
	 * @throws InvalidUsernameException
	 * @throws RoleNotFoundException
	 */
	public RoleRequestDO getRoleRequestData(RequestKey requestId) throws NoSuchObjectException,
			InvalidUsernameException, RoleNotFoundException {
		// Fetches the raw request and runs the full conversion; unlike approve and reject, the
		// request type is not checked.
		RequestDO request = requestApprovalService.getRequestData(requestId);
		return convertRequestToRoleRequest(request);
	}

	/**
	 * Counts pending, undeleted role requests by joining request fields with the request's
	 * projectId named value, optionally joined to projects to filter by path and admin permission.
	 */
	public int countRoleRequestsAwaitingApprovalByUser(String username, ProjectPath projectPath)
			throws RBACPermissionDeniedException {

		// ***************************************************************************
		// Generate query
		// ***************************************************************************
		Query query = new Query();
		// set up query fields
		RequestNamedValueFields requestNamedValueFields = new RequestNamedValueFields();
		RequestFields requestFields = new RequestFields();

		FieldElement requestId = query.addMember(requestFields.id(), "rf_request_id");
		FieldElement requestStatus = query.addMember(requestFields.requestStatus(), "rf_status");
		FieldElement requestType = query.addMember(requestFields.requestType(), "rf_type");
		FieldElement nvRequestId = query.addMember(requestNamedValueFields.request().id(), "request_id");

		FieldElement nvName = query.addMember(requestNamedValueFields.name(), "name");
		FieldElement nvValue = query.addMember(requestNamedValueFields.value(), "value");
		FieldElement isDeleted = query.addMember(requestNamedValueFields.request().deleted(), "isDeleted");

		query.addWhere(new EqualityClause(nvName, EqualityClause.EQUALS, "projectId"));

		// Joins each named value row to its request, so only the projectId value of role requests
		// is counted.
		query.addWhere(new EqualityClause(nvRequestId, EqualityClause.EQUALS, requestId));
		query.addWhere(new EqualityClause(requestType, EqualityClause.EQUALS, ROLE_REQUEST_TYPE));
		query.addWhere(new EqualityClause(requestStatus, EqualityClause.EQUALS, "Pending"));

		query.addWhere(new EqualityClause(nvName, EqualityClause.EQUALS, "projectId"));
		// Excludes requests flagged deleted.
		query.addWhere(new EqualityClause(isDeleted, EqualityClause.EQUALS, QueryConstants.BOOLEAN_FALSE));

		// The selected value is COUNT over the request id, giving a single row with a single
		// number.
		FieldElement requestCount = query.addOperator(Aggregators.COUNT, requestId, "count");
		// add select field
		query.addSelect(requestCount);
		try {
			User user = userService.getUserPOJOUsingCache(username);
			// The project join is skipped only for a super user at the projects branch; for
			// example, a super user at a sub-project gets the join and path filter but no
			// permission check, while any other user always gets the join and the permission
			// check.
			if (!user.isSuperUser() || !projectPath.equals(ProjectPath.PROJECTS_BRANCH)) {
				ProjectFields projectFields = new ProjectFields();
				// add field elements
				FieldElement projectPathField = query.addMember(projectFields.path(), "project_path");
				FieldElement projectId = query.addMember(projectFields.id(), "project_id");

				String dbType = DataSource.getDatabaseType();
				// On Oracle the named value is wrapped in TO_CHAR before comparing with the
				// project id; other databases compare the columns directly.
				if ("Oracle".equals(dbType)) {
					FieldElement nvValue2 = query.addOperator("TO_CHAR", nvValue, "tochar");
					query.addWhere(new EqualityClause(projectId, EqualityClause.EQUALS, nvValue2));
				} else {
					query.addWhere(new EqualityClause(projectId, EqualityClause.EQUALS, nvValue));
				}

				// The projects branch means no path filter; any other path restricts the count to
				// that exact project path.
				if (!projectPath.equals(ProjectPath.PROJECTS_BRANCH)) {
					query.addWhere(new EqualityClause(projectPathField, EqualityClause.EQUALS, projectPath
						.getProjectPathString()));
				}

				if (!user.isSuperUser()) {
					// Restricts counted projects to those where the user holds the project admin
					// permission.
					accessControlService.addPermissionCheckToQuery(query, projectFields, projectPathField,
						ProjectType.CATEGORY_ADMIN.ADMIN);
				}

			}

		} catch (InvalidUsernameException e) {
			throw new SfSystemException(
				e);
		}

		List resultList = query.selectSingle(null);
		// Passes only when exactly one result row is returned; any other size throws
		// SfSystemException.
		if ((resultList.size() > 0) && (resultList.size() <= 1)) {
			return ((Integer) resultList.get(0)).intValue();
		}
		throw new SfSystemException();
	}

	/**
	 * Groups every pending role request by project id, then keeps only projects the current caller
	 * can administer, returning lightweight role requests per project guid.
	 */
	public Hashtable<String, List<RoleRequestDO>> listRoleRequestsAwaitingApprovalByUser()
			throws RBACPermissionDeniedException {

		Collection pendingRequests = requestApprovalService.listRequests(ROLE_REQUEST_TYPE, "Pending");
		Hashtable<String, List<RequestDO>> requestProjectMap = new Hashtable<String, List<RequestDO>>();
		ArrayList result = new ArrayList();
		for (Object obj : pendingRequests) {
			RequestDO requestDO = (RequestDO) obj;

			NamedValues namedValues = requestDO.getRequestData();
			String projectId = namedValues.get(REQUEST_PROJECT_ID);
			result.add(projectId);
			// Builds the project id to requests map so each project row below needs a single
			// lookup.
			if (requestProjectMap.containsKey(projectId)) {
				List<RequestDO> requestsList = requestProjectMap.get(projectId);
				requestsList.add(requestDO);
			} else {
				List<RequestDO> requestsList = new ArrayList<RequestDO>();
				requestsList.add(requestDO);
				requestProjectMap.put(projectId, requestsList);
			}
		}
		
		
		
		Hashtable<String, List<RoleRequestDO>> returnProjectMap = new Hashtable<String, List<RoleRequestDO>>();
		Query query = null;
		ProjectFields projectFields = new ProjectFields();
		// Base project query, then restricted by admin permission on the project path field it
		// defines under "projectPathString".
		query = ProjectList.getBaseQuery(projectFields);
				
		FieldElement projectPathField = query.getFieldElement("projectPathString");

		accessControlService.addPermissionCheckToQuery(query, projectFields, projectPathField,
			ProjectType.CATEGORY_ADMIN.ADMIN);
				
		ProjectList projects = (ProjectList) query.execute(new ProjectList());
		Iterator iterator = projects.iterator();
		while(iterator.hasNext()){
		    ProjectRow row = (ProjectRow)iterator.next();
		    // The project guid matches the projectId string stored at creation, which is
		    // projectKey.getGuid().
		    String projId = row.getId().getGuid();
		    List<RequestDO> requestDOs =    requestProjectMap.get(projId); 
	        // Projects the caller administers but that have no pending requests are left out of
	        // the result.
	        if(requestDOs!=null){
	            List<RoleRequestDO> roleRequestDOs = new ArrayList<RoleRequestDO>();
	            for(RequestDO req:requestDOs){
	                // Uses the light converter and takes path and title from the project row,
	                // avoiding per-request user and project lookups; role title and type stay
	                // unset.
	                RoleRequestDO roleRequestDO =   convertRequestToRoleRequestWithoutUserProjectData(req);
	                 roleRequestDO.setProjectPathString(row.getProjectPathString());
	                 roleRequestDO.setProjectTitle(row.getTitle());
	                 roleRequestDOs.add(roleRequestDO);
                }
	            returnProjectMap.put(projId, roleRequestDOs);
	        }
		    
		}
		return returnProjectMap;

	}

	/**
	 * Pending role requests for one project, each refetched by key and fully converted, then
	 * turned into list rows.
	 */
	public RoleRequestList listRoleRequestsAwaitingApprovalByUser(String projectId)
			throws RBACPermissionDeniedException,
			InvalidUsernameException, NoSuchObjectException,
			RoleNotFoundException {
		Map roleRequestMap = requestApprovalService.listRequestsWithNameValue(ROLE_REQUEST_TYPE,
				"Pending", REQUEST_PROJECT_ID, projectId);

		List<RoleRequestDO> roleRequests = new ArrayList<RoleRequestDO>();
		for (Object requestKeyObj : roleRequestMap.keySet()) {
			RequestKey key = (RequestKey)requestKeyObj;
			RoleRequestDO roleRequest = convertRequestToRoleRequest(requestApprovalService
					.getRequestData(key));
			// Loads the role's title and type onto the converted request.
			loadRoleDetails(roleRequest);
			roleRequests.add(roleRequest);
		}
		return convertRoleRequestDOToRoleRequestList(roleRequests);
	}

	/**
	 * A null or empty list yields an empty RoleRequestList.
	 */
	private RoleRequestList convertRoleRequestDOToRoleRequestList(List<RoleRequestDO> addRoleRequest) {
		RoleRequestList list = new RoleRequestList();
		if (addRoleRequest != null && addRoleRequest.size() > 0) {
			for (RoleRequestDO roleRequestDO : addRoleRequest) {
				RoleRequestRow row = new RoleRequestRow();
				row.setId(roleRequestDO.getId());
				row.setRoleId(roleRequestDO.getRoleId());
				row.setProjectId(roleRequestDO.getProjectId());
				row.setCreatedDate(roleRequestDO.getDateCreated());
				row.setCreatedByFullName(roleRequestDO.getCreatedByFullName());
				row.setCreatedByUsername(roleRequestDO.getCreatedByUsername());
				row.setLastModifiedDate(roleRequestDO.getDateLastModified());
				row.setLastModifiedUsername(roleRequestDO.getLastModifiedByUsername());
				row.setLastModifiedUserFullName(roleRequestDO.getLastModifiedByFullName());
				// Project path and title are copied from the converted request, so rows built from
				// the light converter need them filled first.
				row.setProjetPath(roleRequestDO.getProjectPathString());
				row.setProjetTitle(roleRequestDO.getProjectTitle());
				row.setRoleTitle(roleRequestDO.getRoleTitle());
				row.setRoleType(roleRequestDO.getRoleType());
				row.setStatus(roleRequestDO.getStatus());
				list.add(row);
			}
		}
		return list;
	}
	
	/**
	 * Count of pending role requests whose projectId value matches, computed by the approval
	 * service without loading the requests.
	 */
	public int getPendingRoleRequestCount(String projectId) {
		return requestApprovalService.getRequestsCountWithNameValue(ROLE_REQUEST_TYPE,
				"Pending", REQUEST_PROJECT_ID, projectId
			);
	}

	/**
	 * Looks up the role by the stored guid; a missing role throws RoleNotFoundException.
	 */
	private void loadRoleDetails(RoleRequestDO roleRequestDO) throws RoleNotFoundException {
		RoleDO role = rBACService.getRole(new RoleKey(roleRequestDO.getRoleId()));
		roleRequestDO.setRoleTitle(role.getTitle());
		roleRequestDO.setRoleType(role.getRoleType());
	}

}
