package com.galroto.ctf.core.ejb.impl;

import com.galroto.ctf.access.service.AccessControlService;
import com.galroto.ctf.authentication.service.AuthenticationService;
import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.common.exceptions.InvalidUsernameException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.TemplateDisabledException;
import com.galroto.ctf.common.helper.AbstractHelperBean;
import com.galroto.ctf.common.server.user.domain.User;
import com.galroto.ctf.core.ejb.ProjectHelper;
import com.galroto.ctf.core.model.Project;
import com.galroto.ctf.core.model.ProjectMembershipRequest;
import com.galroto.ctf.core.repository.ProjectMembershipRequestRepository;
import com.galroto.ctf.messaging.service.MessagingService;
import com.galroto.ctf.user.service.UserService;
import com.jalvinex.sf.common.filter.Filter;
import com.jalvinex.sf.server.common.querygenerator.Aggregators;
import com.jalvinex.sf.server.common.querygenerator.BindVariable;
import com.jalvinex.sf.server.common.querygenerator.Query;
import com.jalvinex.sf.server.common.querygenerator.clause.EqualityClause;
import com.jalvinex.sf.server.common.querygenerator.clause.OrCombiner;
import com.jalvinex.sf.server.common.querygenerator.element.FieldElement;
import com.jalvinex.sf.server.fields.FieldsUtil;
import com.jalvinex.sf.server.fields.sfmain.ProjectMembershipRequestFields;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.core.ProjectDO;
import com.jalvinex.sf.server.services.core.ProjectMembershipRequestDO;
import com.jalvinex.sf.server.services.core.ProjectMembershipRequestList;
import com.jalvinex.sf.server.services.core.ProjectMembershipRequestRow;
import com.jalvinex.sf.server.services.search.SearchQuerySyntaxException;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.services.user.UserRow;
import com.jalvinex.sf.server.types.ProjectGroupType;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.ProjectMembershipRequestKey;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.ProjectType;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.ejb.EJB;
import javax.enterprise.context.Dependent;
import javax.inject.Inject;
import javax.persistence.NoResultException;

/**
 * Handling necessary operations on the ProjectMembershipRequest.
 */
@Dependent
public class ProjectMembershipRequestHelperBean extends AbstractHelperBean {
    /**
     * Used as a bind variable name in the list query, as a member alias and condition name in the
     * count query, and as the "projectPath" key in email contexts, so changing it affects all of
     * these.
     */
    private static final String PROJECT_PATH = "projectPath";

    private static final String REQUEST_TYPE = "requestType";

    /**
     * Bind variable name for the subproject pattern; it must match the key put into the parameter
     * map in listPendingProjectMembershipRequests.
     */
    private static final String PROJECT_PATH_WILDCARD_PATTERN = "pathPattern";

    @Inject
    Logger logger;

    @Inject
    ProjectMembershipRequestRepository projectMembershipRequestRepository;

    @EJB
    MessagingService messagingService;

    @EJB
    AuthenticationService authenticationService;

    @EJB
    UserService userService;

    @EJB
    AccessControlService accessControlService;

    @EJB
    ProjectHelper projectHelper;

    /**
     * Makes necessary entries to represent request for user to be added to project.
     * <br>If the message cannot be sent because the template has been disabled, the request is still saved.
     *
     * @param projectId         <code>ProjectKey</code> specifying project to which user is requesting to be added
     * @param username          Username of user requesting project addition
     * @param comment           Comment given for request
     * @throws InvalidUsernameException
     */
    public void requestProjectMembershipAdd(ProjectKey projectId, String username, String comment) throws InvalidUsernameException {
        // An unknown username throws InvalidUsernameException here, before any request is created.
        UserDO user = userService.getUserData(username, false, false,new UserSessionKey[0]);

        // Now try to create new request
        Project projectLocal;
        List adminList;
        try {
            projectLocal = projectHelper.getProjectLocal(projectId);
            // Throws SfSystemException if this user already has a pending "add" request for the
            // project, so nothing is saved and no email is sent. The request is stored before any
            // email work, so a disabled template leaves it in place.
            createProjectMembershipRequest(projectLocal, user, comment, null, "add", "pending");
            adminList = null;
        } catch (NoSuchObjectException e) {
            throw new SfSystemException(e);
        }

        // Next create email for project admins
        try {
            // Only users holding the admin permission on this project are notified; when there are
            // none, site admins are used instead.
            adminList = accessControlService.listUsersWithPermissionOnObject(projectId, ProjectType.CATEGORY_ADMIN.ADMIN, true, false, false, false, true, false, new UserSessionKey[0]);
        } catch (NoSuchObjectException e) {
            throw new SfSystemException(e);
        }

        Map context = new HashMap();

        // If no-one has administer permission, we get the site admins.  Also, in this case, we set a template tag so that the template shows
        // that no project admins exist.
        if (adminList == null || adminList.isEmpty()) {
            adminList = accessControlService.listUsersWithPermissionInSiteWideRole(ProjectType.CATEGORY_ADMIN.ADMIN);
            context.put("noOneHasResponsibilityForProject", Boolean.TRUE);
        }

        int i = 0;
        UserDO[] adminData = new UserDO[adminList.size()];
        // i advances with the iterator, so adminData[i] lines up with the list order. Each element
        // must be a UserRow.
        for (Iterator iterator = adminList.iterator(); iterator.hasNext(); i++) {
            String adminUsername = ((UserRow) iterator.next()).getUsername();
            adminData[i] = userService.getUserData(adminUsername,new UserSessionKey[0]);
        }

        ProjectDO projectDO = null;
        try {
            projectDO = projectHelper.getProjectData(projectId);
        } catch (NoSuchObjectException e) {
            throw new SfSystemException(e);
        }
        context.put("project", projectDO);
        context.put("user", user);
        context.put(PROJECT_PATH, projectDO.getPath().getPathString());
        context.put("requestComment", comment);

        try {
            messagingService.sendTemplatedSystemEmail(adminData, "project_member_add_request", context,new UserSessionKey[0]);
        } catch (TemplateDisabledException e) {
            // A disabled template only skips the email.
        }

    }

    /**
     * Makes necessary entries to represent request for user to be removed from project.
     *
     * @param projectId         <code>ProjectKey</code> specifying project to which user is requesting to be removed
     * @param username          Username of user requesting project member removal
     * @param comment           Comment given for request
     * @throws com.galroto.ctf.common.exceptions.InvalidUsernameException
     */
    public void requestProjectMembershipRemove(ProjectKey projectId, String username, String comment) throws InvalidUsernameException {
        // An unknown username throws InvalidUsernameException here, before any request is created.
        UserDO user = userService.getUserData(username, false, false,new UserSessionKey[0]);

        // Now try to create new request
        Project projectLocal;
        List adminList;
        try {
            projectLocal = projectHelper.getProjectLocal(projectId);
            // Same duplicate rule as for additions: a second pending "remove" request throws, but
            // a pending "add" does not block this one.
            createProjectMembershipRequest(projectLocal, user, comment, null, "remove", "pending");
            adminList = null;
        } catch (NoSuchObjectException e) {
            throw new SfSystemException(e);
        }

        // Next create email for project admins
        try {
            adminList = accessControlService.listUsersWithPermissionOnObject(projectId, ProjectType.CATEGORY_ADMIN.ADMIN, true, false, false, false, true, false,new UserSessionKey[0]);
        } catch (NoSuchObjectException e) {
            throw new SfSystemException(e);
        }

        Map context = new HashMap();

        // If no-one has administer permission, we get the site admins.  Also, in this case, we set a template tag so that the template shows
        // that no project admins exist.
        if (adminList == null || adminList.isEmpty()) {
            adminList = accessControlService.listUsersWithPermissionInSiteWideRole(ProjectType.CATEGORY_ADMIN.ADMIN);
            context.put("noOneHasResponsibilityForProject", Boolean.TRUE);
        }

        int i = 0;
        UserDO[] adminData = new UserDO[adminList.size()];
        for (Iterator iterator = adminList.iterator(); iterator.hasNext(); i++) {
            String adminUsername = ((UserRow) iterator.next()).getUsername();
            adminData[i] = userService.getUserData(adminUsername, false, false,new UserSessionKey[0]);
        }

        ProjectDO projectDO = null;
        try {
            projectDO = projectHelper.getProjectData(projectId);
        } catch (NoSuchObjectException e) {
            throw new SfSystemException(e);
        }
        context.put("project", projectDO);
        context.put("user", user);
        context.put(PROJECT_PATH, projectDO.getPath().getPathString());
        context.put("requestComment", comment);

        try {
            messagingService.sendTemplatedSystemEmail(adminData, "project_member_remove_request", context,new UserSessionKey[0]);
        } catch (TemplateDisabledException e) {
            // A disabled template only skips the email.
        }
    }

    /**
     * Returns count of pending project addition requests for specified project.
     *
     * @param projectId  ID of project about which we want count of pending project addition requests
     * @param filters    Filter to be applied
     * @param returnZeroIfNoPermissions
     *                   If true, and the requesting user does not have permissions on the project, zero is returned.
     *                   If false, the user does not have permissions on the project, RBACPermissionDeniedException will be thrown.
     * @return Count of pending requests
     * @throws SearchQuerySyntaxException
     * @throws RBACPermissionDeniedException
     * @throws NoSuchObjectException
     */
    public int getProjectMembershipAddRequestsCount(ProjectKey projectId, Filter filters, boolean returnZeroIfNoPermissions)
            throws SearchQuerySyntaxException, RBACPermissionDeniedException, NoSuchObjectException {
        return getPendingProjectMembershipRequestsCount(projectId, "add", filters, returnZeroIfNoPermissions);
    }

    /**
     * Returns count of pending project removal requests for specified project.
     *
     * @param projectId  ID of project about which we want count of pending project removal requests
     * @param filters    Filter to be applied
     * @param returnZeroIfNoPermissions
     *                   If true, and the requesting user does not have permissions on the project, zero is returned.
     *                   If false, the user does not have permissions on the project, RBACPermissionDeniedException will be thrown.
     * @return Count of pending requests
     * @throws SearchQuerySyntaxException
     * @throws RBACPermissionDeniedException
     * @throws NoSuchObjectException
     */
    public int getProjectMembershipRemoveRequestsCount(ProjectKey projectId, Filter filters, boolean returnZeroIfNoPermissions)
            throws SearchQuerySyntaxException, RBACPermissionDeniedException, NoSuchObjectException {
        return getPendingProjectMembershipRequestsCount(projectId, "remove", filters, returnZeroIfNoPermissions);
    }

    /**
     * Lists pending addition requests.
     *
     * @param projectId
     * @param filters
     * @param numRows
     * @return List of pending requests
     * @throws com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException
     *
     * @throws com.jalvinex.sf.server.services.search.SearchQuerySyntaxException
     *
     * @throws com.galroto.ctf.common.exceptions.NoSuchObjectException
     *
     */
    public ProjectMembershipRequestList listPendingProjectMembershipAddRequests(ProjectKey projectId, Filter filters, int numRows) throws RBACPermissionDeniedException, SearchQuerySyntaxException, NoSuchObjectException {
        return listPendingProjectMembershipRequests(projectId, "add", filters, numRows);
    }

    /**
     * Lists pending removal requests.
     *
     * @param projectId
     * @param filters
     * @param numRows
     * @return List of pending requests
     * @throws com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException
     *
     * @throws com.jalvinex.sf.server.services.search.SearchQuerySyntaxException
     *
     * @throws com.galroto.ctf.common.exceptions.NoSuchObjectException
     *
     */
    public ProjectMembershipRequestList listPendingProjectMembershipRemoveRequests(ProjectKey projectId, Filter filters, int numRows) throws RBACPermissionDeniedException, SearchQuerySyntaxException, NoSuchObjectException {
        return listPendingProjectMembershipRequests(projectId, "remove", filters, numRows);
    }

    /**
     * Returns true if the first pending request of the user for the project is a request to join it.
     *
     * @param projectId
     * @param username
     * @return <code>true</code> if there is a pending addition request; <code>false</code> otherwise.
     * @throws com.galroto.ctf.common.exceptions.InvalidUsernameException
     *
     */
    public boolean isUserPendingProjectAddRequest(ProjectKey projectId, String username) throws InvalidUsernameException {
        return isUserPendingProjectRequest(projectId, username, "add");
    }

    /**
     * Returns true if the first pending request of the user for the project is a request to leave it.
     *
     * @param projectId
     * @param username
     * @return <code>true</code> if there is a pending removal request; <code>false</code> otherwise.
     * @throws com.galroto.ctf.common.exceptions.InvalidUsernameException
     *
     */
    public boolean isUserPendingProjectRemoveRequest(ProjectKey projectId, String username) throws InvalidUsernameException {
        return isUserPendingProjectRequest(projectId, username, "remove");
    }

    /**
     * Gets <code>ProjectMembershipRequestDO</code> for first available pending request from user regardless of type (i.e. project addition or project removal).
     *
     * @param projectId
     * @param username
     * @return First available <code>ProjectMembershipRequestDO</code> for pending requests, or null if there is none.
     * @throws com.galroto.ctf.common.exceptions.NoSuchObjectException
     *
     * @throws com.galroto.ctf.common.exceptions.InvalidUsernameException
     *
     */
    public ProjectMembershipRequestDO getProjectMembershipRequestData(ProjectKey projectId, String username) throws InvalidUsernameException, NoSuchObjectException {
        try {
            Project project = projectHelper.getProjectLocal(projectId);
            User user = userService.getUserPOJOUsingCache(username,new UserSessionKey[0]);
            String userId = (user == null ? null : user.getId());
            // With an unknown username userId is null and is passed on as is.
            Collection<ProjectMembershipRequest> requests = projectMembershipRequestRepository.findPendingByUserAndProject(projectId.getGuid(), userId);
            // Only the first request returned is used; if both an "add" and a "remove" are
            // pending, which one comes back depends on the repository order.
            for (Iterator i = requests.iterator(); i.hasNext();) {
                ProjectMembershipRequest request = (ProjectMembershipRequest) i.next();
                ProjectMembershipRequestDO data = new ProjectMembershipRequestDO();
                data.setId(new ProjectMembershipRequestKey(request.getId()));
                data.setProjectPath(projectHelper.getProjectPath(project));
                data.setCreatedBy(username);
                data.setType(request.getType());
                data.setStatus(request.getStatus());
                data.setRequestComment(request.getRequestComment());
                data.setResponseComment(request.getResponseComment());
                return data;
            }
        } catch (NoResultException e) {
            // The missing object is identified as "<project guid>/<username>".
            throw new NoSuchObjectException(projectId.getGuid() + "/" + username, e);
        }
        // Reached when no pending request exists for this user and project.
        return null;
    }

    /**
     * Approve all pending requests made by user for the project.
     *
     * @param projectId
     * @param username
     * @param comment
     * @throws com.galroto.ctf.common.exceptions.InvalidUsernameException
     *
     * @throws com.galroto.ctf.common.exceptions.NoSuchObjectException
     *
     */
    public void approveProjectMembershipRequest(ProjectKey projectId, String username, String comment) throws InvalidUsernameException, NoSuchObjectException {
        try {

            User user = userService.getUserPOJOUsingCache(username,new UserSessionKey[0]);
            final String userId = (user == null ? null : user.getId());
            Collection<ProjectMembershipRequest> requests = projectMembershipRequestRepository.findPendingByUserAndProject(projectId.getGuid(), userId);

            // Only status and response comment change here; no email is sent and no membership is
            // granted in this method.
            for (Iterator i = requests.iterator(); i.hasNext();) {
                ProjectMembershipRequest request = (ProjectMembershipRequest) i.next();
                request.setResponseComment(comment);
                request.setStatus("approved");
            }
        } catch (NoResultException e) {
            throw new NoSuchObjectException(projectId.getGuid() + "/" + username);
        }

    }

    /**
     * Reject all pending requests made by user for the project.
     * <br>If the message cannot be sent because the template has been disabled, the rejection is still completed.
     *
     * @param projectId
     * @param username
     * @param comment
     * @throws com.galroto.ctf.common.exceptions.InvalidUsernameException
     *
     * @throws com.galroto.ctf.common.exceptions.NoSuchObjectException
     *
     */
    public void rejectProjectMembershipRequest(ProjectKey projectId, String username, String comment) throws InvalidUsernameException, NoSuchObjectException {
        UserDO user = userService.getUserData(username, false, false,new UserSessionKey[0]);

        String requestType = null;
        try {

            // UserDO ids are keys, so the guid is taken; the User-based methods use getId()
            // directly.
            String userId = (user == null ? null : user.getId().getGuid());
            Collection<ProjectMembershipRequest> requests = projectMembershipRequestRepository.findPendingByUserAndProject(projectId.getGuid(), userId);

            for (Iterator i = requests.iterator(); i.hasNext();) {
                ProjectMembershipRequest request = (ProjectMembershipRequest) i.next();
                request.setResponseComment(comment);
                request.setStatus("denied");
                // If several requests are pending, the email gets the type of the last one
                // iterated. If none is pending, it stays null and the rejection email is still
                // sent.
                requestType = request.getType();
            }
        } catch (NoResultException e) {
            throw new NoSuchObjectException(projectId.getGuid() + "/" + username);
        }

        // Send an email to user to confirm rejection and provide the reason.
        ProjectDO projectDO = projectHelper.getProjectData(projectId);
        Map context = new HashMap();

        context.put("project", projectDO);
        context.put("user", user);
        context.put(REQUEST_TYPE, requestType);
        context.put("requestComment", comment);

        try {
            messagingService.sendTemplatedSystemEmail(user, "project_member_reject_request", context,new UserSessionKey[0]);
        } catch (TemplateDisabledException e) {
            // A disabled template only skips the email.
        }

    }

    /**
     * Marks all pending requests made by user as denied.
     *
     * @param username
     * @throws com.galroto.ctf.common.exceptions.InvalidUsernameException
     *
     */
    public void removeProjectMembershipRequestsForUser(String username) throws InvalidUsernameException {
        User user = userService.getUserPOJOUsingCache(username,new UserSessionKey[0]);
        try {

            String userId = (user == null ? null : user.getId());
            // Covers pending requests across all projects, not one project.
            Collection<ProjectMembershipRequest> requests = projectMembershipRequestRepository.findPendingByUser(userId);

            for (Iterator i = requests.iterator(); i.hasNext();) {
                ProjectMembershipRequest requestLocal = (ProjectMembershipRequest)i.next();

                requestLocal.setStatus("denied");
            }
        } catch (NoResultException e) {
            // A missing result is reported as an unknown username, not as a missing object.
            throw new InvalidUsernameException(username, e);
        }
    }

    /**
     * Creates new <code>ProjectMembershipRequest</code> object, fills in details, and persists it.
     *
     * @param project
     * @param user
     * @param requestComment
     * @param responseComment
     * @param type
     * @param status
     * @return The newly created <code>ProjectMembershipRequest</code> object.
     */
    private ProjectMembershipRequest createProjectMembershipRequest(Project project, UserDO user, String requestComment, String responseComment, String type, String status) {
        // First make sure that there are no other requests of this type and status from this user for given project
        try {
            // The user must be non-null here because its id is dereferenced. Only pending requests
            // are scanned, and a duplicate needs both type and status to match, so one "add" and
            // one "remove" may be pending at once.
            Collection<ProjectMembershipRequest> requests = projectMembershipRequestRepository.findPendingByUserAndProject(project.getId(), user.getId().getGuid());

            for (Iterator i = requests.iterator(); i.hasNext();) {
                ProjectMembershipRequest request = (ProjectMembershipRequest) i.next();
                if (request.getType().equals(type) && request.getStatus().equals(status)) {
                    throw new SfSystemException("Attempt to create duplicate request: " + project.getTitle() + " : " + user.getUsername());
                }
            }
        } catch (NoResultException e) {
            // do nothing
        }

        ProjectMembershipRequest membershipRequest = new ProjectMembershipRequest();
        membershipRequest.setRequestComment(requestComment);
        membershipRequest.setResponseComment(responseComment);

        membershipRequest.setType(type);
        membershipRequest.setStatus(status);

        // Created and last-modified share one timestamp, so a new request has no later
        // modification.
        Date dateNow = getCurrentDate();
        membershipRequest.setDateCreated(dateNow);
        membershipRequest.setDateLastModified(dateNow);
        membershipRequest.setVersion(100);

        projectMembershipRequestRepository.create(membershipRequest);

        membershipRequest.setProject(project.getId());

        String userId = (user == null ? null : user.getId().getGuid());

        membershipRequest.setCreatedBy(userId);
        membershipRequest.setLastModifiedBy(userId);

        return membershipRequest;
    }

    /**
     * Returns basic query for retrieving project membership requests based on given filter parameters, project path, and requesting user.
     *
     * @param filters
     * @param projectPath
     * @return Basic <code>Query</code> object with select and where clauses in place.
     * @throws com.jalvinex.sf.server.services.search.SearchQuerySyntaxException
     *
     * @throws com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException
     *
     */
    private Query getPendingProjectMembershipRequestsQuery(Filter filters, ProjectPath projectPath) throws SearchQuerySyntaxException, RBACPermissionDeniedException {
        Query query = new Query();
        ProjectMembershipRequestFields fields = new ProjectMembershipRequestFields();

        // Add fields for selection and join tables
        FieldElement idField = query.addMember(fields.id(), "id");
        FieldElement createdByField = query.addMember(fields.createdBy().username(), "createdBy");
        FieldElement createdByFullNameField = query.addMember(fields.createdBy().fullName(),"createdByFullName");
        FieldElement dateCreatedField = query.addMember(fields.dateCreated(), "dateCreated");
        FieldElement lastModifiedByField = query.addMember(fields.lastModifiedBy().username(), "lastModifiedBy");
        FieldElement lastModifiedByFullNameField = query.addMember(fields.lastModifiedBy().fullName(),"lastModifiedByFullName");
        FieldElement dateLastModified = query.addMember(fields.dateLastModified(),"dateLastModified");
        FieldElement projectPathField = query.addMember(fields.project().path(), "projectPath");
        FieldElement projectTitleField = query.addMember(fields.project().title(), "projectTitle");
        FieldElement typeField = query.addMember(fields.type(), "type");
        FieldElement statusField = query.addMember(fields.status(),"status");
        FieldElement requestCommentField = query.addMember(fields.requestComment(),"requestComment");
        FieldElement responseCommentField = query.addMember(fields.responseComment(),"responseComment");

        // Add fields to select
        query.addSelect(idField);
        query.addSelect(projectPathField);
        query.addSelect(projectTitleField);
        query.addSelect(createdByField);
        query.addSelect(createdByFullNameField);
        query.addSelect(dateCreatedField);
        query.addSelect(lastModifiedByField);
        query.addSelect(lastModifiedByFullNameField);
        query.addSelect(dateLastModified);

        query.addSelect(typeField);
        query.addSelect(statusField);
        query.addSelect(requestCommentField);
        query.addSelect(responseCommentField);

        // Add global conditions for queries of these types: the project itself or any of its subprojects
        OrCombiner orCombiner = new OrCombiner();
        // Matches the project itself (exact path) or any subproject (pattern); both values are
        // bound only when the query runs.
        orCombiner.add(new EqualityClause(projectPathField, EqualityClause.EQUALS, new BindVariable(PROJECT_PATH)));
        orCombiner.add(new EqualityClause(projectPathField, EqualityClause.LIKE, new BindVariable(PROJECT_PATH_WILDCARD_PATTERN)));
        query.addWhere(orCombiner);

        // Status is a literal here, while the request type is bound per call.
        query.addWhere(new EqualityClause(statusField, EqualityClause.EQUALS, "pending"));

        query.addWhere(new EqualityClause(typeField, EqualityClause.EQUALS, new BindVariable(REQUEST_TYPE)));

        // Add the Filters
        query.addFilter(filters);

        // Add the Permissions
        User user = authenticationService.getCurrentUserPOJO(new UserSessionKey[0]);

        boolean hasSiteWideDeletePerm = false;
        try {
            // Paths under the project groups branch are checked against the group delete
            // permission; all other paths use the project delete permission, both at the root
            // path.
            if (projectPath.getPathString().startsWith(ProjectPath.PROJECT_GROUPS_BRANCH.getPathString())){
                 hasSiteWideDeletePerm =   accessControlService.hasGeneralPermission(user.getUsername(), ProjectPath.ROOT_PROJECT_PATH,ProjectGroupType.CATEGORY_DELETE.DELETE,new UserSessionKey[0]);
            } else{
                hasSiteWideDeletePerm = accessControlService.hasGeneralPermission(user.getUsername(),ProjectPath.ROOT_PROJECT_PATH,ProjectType.CATEGORY_DELETE.DELETE_PROJECT,new UserSessionKey[0]);
            }
        } catch (InvalidUsernameException e) {
           logger.error(e.getMessage(),e);
        }

        // With the site-wide delete permission no permission clause is added, so every matching
        // request is visible.
        if (hasSiteWideDeletePerm) {
            boolean tableLock = query.getTableLock();
            query.setTableLock(true);
            query.setTableLock(tableLock);
        } else  {
            // May throw RBACPermissionDeniedException, which this method passes on to its caller.
            accessControlService.addPermissionCheckToQuery(query, FieldsUtil.getFields(ProjectType.getType().getFieldsClassName()),
                    projectPathField, projectPath, ProjectType.CATEGORY_ADMIN.ADMIN);
        }
        return query;
    }


    /**
     * Returns count of unprocessed requests of the specified type for the specified project.
     *
     * @param projectId
     * @param requestType
     *                   Either <code>"add"</code> or <code>"remove"</code>
     * @param filters
     * @param returnZeroIfNoPermissions
     *                   If False, and the user does not have permission on the project specified by <code>projectId</code>,
     *                   RBACPermissionDeniedException is thrown.
     * @return Number of pending requests.
     * @throws com.jalvinex.sf.server.services.search.SearchQuerySyntaxException
     *
     * @throws com.galroto.ctf.common.exceptions.NoSuchObjectException
     *
     * @throws com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException
     *
     */
    private int getPendingProjectMembershipRequestsCount(ProjectKey projectId, String requestType, Filter filters, boolean returnZeroIfNoPermissions) throws SearchQuerySyntaxException, NoSuchObjectException, RBACPermissionDeniedException {
        ProjectPath projectPath = projectHelper.getProjectPath(projectId);
        Query query = new Query();
        ProjectMembershipRequestFields fields = new ProjectMembershipRequestFields();

        FieldElement id = query.addMember(fields.id(), "id");
        FieldElement projectPathField = query.addMember(fields.project().path(), PROJECT_PATH);
        FieldElement typeField = query.addMember(fields.type(), "type");
        FieldElement statusField = query.addMember(fields.status(), "status");

        FieldElement requestCount = query.addOperator(Aggregators.COUNT, id, "requestCount");
        query.addProjectOrSubprojectCondition(PROJECT_PATH, projectPath.getProjectPathString(), true, true);

        query.addWhere(new EqualityClause(statusField, EqualityClause.EQUALS, "pending"));
        query.addWhere(new EqualityClause(typeField, EqualityClause.EQUALS, requestType));
        // Add the Filters
        query.addFilter(filters);
        // Add the Permissions
        try {
            // Adds the admin permission condition; denial is handled below according to
            // returnZeroIfNoPermissions.
            accessControlService.addPermissionCheckToQuery(query, FieldsUtil.getFields(ProjectType.getType().getFieldsClassName()),
                    projectPathField, projectPath, ProjectType.CATEGORY_ADMIN.ADMIN);

        } catch (RBACPermissionDeniedException e) {
            // When zero is requested on denial, the query is never executed.
            if (!returnZeroIfNoPermissions) {
                throw e;
            } else {
                return 0;
            }
        }

        query.addSelect(requestCount);
        // An aggregate count should give a single row: more than one is treated as a system error,
        // and none counts as 0.
        List countList = query.selectSingle(null);
        if (countList.size() > 1) {
            throw new SfSystemException();
        } else if (countList.size() == 0) {
            return 0;
        } else {
            // The count value is expected to be an Integer; any other type fails the cast.
            Integer count = (Integer) countList.get(0);
            return count.intValue();
        }
    }

    /**
     * Determines if the first pending request of the user for the project is of the given type.
     *
     * @param projectId
     * @param username
     * @param requestType
     * @return <code>true</code> if user has a pending request of that type; <code>false</code> otherwise.
     * @throws com.galroto.ctf.common.exceptions.InvalidUsernameException
     *
     */
    private boolean isUserPendingProjectRequest(ProjectKey projectId, String username, String requestType) throws InvalidUsernameException {
        User user = userService.getUserPOJOUsingCache(username,new UserSessionKey[0]);
        String userId = (user == null ? null : user.getId());

        // With an unknown username userId is null and is passed on as is.
        Collection<ProjectMembershipRequest> requests = projectMembershipRequestRepository.findPendingByUserAndProject(projectId.getGuid(), userId);
        // Only the first pending request is compared; if it is of the other type, this returns
        // false even when a matching request is also pending.
        for (Iterator i = requests.iterator(); i.hasNext();) {
            ProjectMembershipRequest requestLocal = (ProjectMembershipRequest)i.next();
            return requestType.equals(requestLocal.getType());
        }
        return false;

    }

    /**
     * Lists pending requests of the specified type for specified project.
     *
     * @param projectId
     * @param requestType
     *                   Either <code>"add"</code> or <code>"remove"</code>
     * @param filters
     * @param numRows
     * @return List of pending requests
     * @throws com.galroto.ctf.common.exceptions.NoSuchObjectException
     *
     * @throws com.jalvinex.sf.server.services.search.SearchQuerySyntaxException
     *
     * @throws com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException
     *
     */
    private ProjectMembershipRequestList listPendingProjectMembershipRequests(ProjectKey projectId, String requestType, Filter filters, int numRows) throws SearchQuerySyntaxException, RBACPermissionDeniedException, NoSuchObjectException {
        // The project path drives both the path conditions and the permission check in the query.
        ProjectPath projectPath = projectHelper.getProjectPath(projectId);
        Query query = getPendingProjectMembershipRequestsQuery(filters, projectPath);

        // These keys must match the BindVariable names used in
        // getPendingProjectMembershipRequestsQuery, or the query runs with unbound variables.
        Map paramMap = new HashMap();
        paramMap.put(PROJECT_PATH, projectPath.getProjectPathString());
        // For path "projects.foo" this binds "projects.foo.%", used with the second path clause to
        // reach subprojects.
        paramMap.put(PROJECT_PATH_WILDCARD_PATTERN, projectPath.getProjectPathString() + "." + "%");
        paramMap.put(REQUEST_TYPE, requestType);

        // The row range passed is 0 to numRows - 1, e.g. numRows 10 gives 0..9.
        ProjectMembershipRequestList list = (ProjectMembershipRequestList) query.execute(new ProjectMembershipRequestList(), paramMap, 0, numRows - 1);

        // Delete duplicate requests of the same user for the same project.
        List<String> tmpList = new ArrayList<String>();
        for (Iterator i = list.iterator(); i.hasNext();) {
            ProjectMembershipRequestRow row = (ProjectMembershipRequestRow) i.next();
            // Key example: creator "jdoe" on path "projects.foo" gives "jdoe-projects.foo".
            String userNameProjectPath = row.getCreatedBy() + "-" + row.getProjectPath();
            if (!tmpList.contains(userNameProjectPath)) {
                tmpList.add(userNameProjectPath);
            } else {
                try {
                    // The stored request is deleted before the row leaves the list; if deletion
                    // fails, the SfSystemException ends the loop and no list is returned.
                    removeProjectMembershipRequest(row.getId());
                } catch (NoSuchObjectException e) {
                    throw new SfSystemException(e);
                }
                i.remove();
            }

        }


        return list;
    }

    public void removeProjectMembershipRequest(ProjectMembershipRequestKey key) throws NoSuchObjectException {
        try{
            // A missing request surfaces as NoSuchObjectException carrying the request guid.
            ProjectMembershipRequest projectMembershipRequest = projectMembershipRequestRepository.find(key.getGuid());
            projectMembershipRequestRepository.remove(projectMembershipRequest);
        } catch (NoResultException e){
            throw new NoSuchObjectException(key.getGuid(), e );
        }
    }
}
