package com.galroto.ctf.rest.foundation.controller;

import com.galroto.ctf.base.SfApplicationException;
import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.discussion.service.DiscussionService;
import com.galroto.ctf.rbac.service.RBACService;
import com.galroto.ctf.rest.foundation.entities.GetProjectApprovalRequestSummary;
import com.galroto.ctf.rest.foundation.entities.GetServerApprovalRequestSummary;
import com.galroto.ctf.rest.foundation.entities.GetTypeApprovalRequestSummaryEntity;
import com.galroto.ctf.rest.hypermedia.Link;
import com.galroto.ctf.rest.hypermedia.ResourceSpace;
import com.galroto.ctf.scm.service.ScmService;
import com.jalvinex.sf.common.access.rbac.Operation;
import com.jalvinex.sf.common.util.NetworkUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.core.ProjectMembershipRequestList;
import com.jalvinex.sf.server.services.core.ProjectMembershipRequestRow;
import com.jalvinex.sf.server.services.core.RoleRequestDO;
import com.jalvinex.sf.server.services.discussion.ForumSummaryList;
import com.jalvinex.sf.server.services.discussion.ForumSummaryRow;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.PostType;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.ProjectMembershipRequestType;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.ProjectType;
import com.jalvinex.sf.server.types.RepositoryType;
import com.jalvinex.sf.server.types.RoleType;
import com.jalvinex.sf.server.types.UserSessionKey;
import com.jalvinex.sf.server.types.UserType;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;

/**
 * Controller for retrieving information about approval requests pending on TF
 * server where the current user has permission to take an action. Does not handle 
 * actions on the requests, as those are done naturally with the appropriate objects.
 */
@Api(value = "Approval Requests", consumes = "application/json", produces = "application/json")
@Path("/approval-requests")
public class ApprovalRequestController extends FoundationController {

    @Inject
    protected RBACService rbacService;
    @Inject
    protected DiscussionService discussionService;
    @Inject
    protected ScmService scmService;

    /**
     * Retrieves a summary of the approval requests on TF server where the current
     * user has permission to take an action. Returns a 
     * {@linkplain GetServerApprovalRequestSummary} containing  a count of
     * requests by type and project of the pending requests where there is an 
     * action that the current user is allowed to take. Hence, there may be some
     * requests in TF for an object but the count might be zero if there is no
     * action that the current user can take.
     *
     * @param projectId (optional) The identifier for the project to filter
     * requests to. Without this filter, all projects on the site 
     * accessible by user are included 
     * 
     * @param sessionKey The user session
     * @param userDO The current user
     * @param resourceSpace The resource space of the request
     * @return requests summary
     * @throws SfApplicationException
     */
    @GET
    @ApiOperation(
            value = "Gets a summary of pending approval requests on TF server",
            response = GetServerApprovalRequestSummary.class,
            nickname = "getApprovalRequestSummary"
    )
    @ApiResponses({
            @ApiResponse(code = 403, message = "Permission denied"),
            @ApiResponse(code = 404, message = "Invalid object id")
    })
    @Path("/summary")
    public GetServerApprovalRequestSummary getApprovalRequestSummary(
            @ApiParam(value = "Project identifier", required = false) @QueryParam("projectId") String projectId,
            @Context UserSessionKey sessionKey, @Context UserDO userDO, @Context ResourceSpace resourceSpace) throws SfApplicationException {
        boolean includeProjectRequests;
        boolean includeUserRequests;
        boolean includeRepositoryRequests;
        // These three request types are always queried. Permission is settled by each service
        // call, where a denial counts as zero.
        boolean includeRoleRequests = true;
        boolean includeProjectMembershipRequests = true;
        boolean includePostRequests = true;

        ProjectType projectType = ProjectType.getType();
        UserType userType = UserType.getType();
        RepositoryType repositoryType = RepositoryType.getType();

        // Determine what kind of requests the user is allowed to take
        // action on
        Operation prjApprovalOperation = ProjectType.CATEGORY_ADMIN.SITE_WIDE_PROJECT_ADMIN;
        Operation userActivateOperation = UserType.CATEGORY_EDIT.ACTIVATE;
        Operation[] pendingPermissions = new Operation[]{prjApprovalOperation, userActivateOperation};

        // Note that we need a site-wide permission check, over the entire site cluster
        Set<String> perms = accessControlService.hasPermissionsInSiteWideClusterIgnoringLicense(pendingPermissions, new UserSessionKey[]{sessionKey});

        // Whoever holds the site-wide project admin operation sees pending project requests and,
        // through the next assignment, repository requests too.
        includeProjectRequests = perms.contains(prjApprovalOperation.getOperationString());
        includeUserRequests = perms.contains(userActivateOperation.getOperationString());
        // SCM repository requests are not associated with projects, and
        // they are only included for the site-wide admin
        includeRepositoryRequests = includeProjectRequests;

        String ctfUrlBase = NetworkUtil.getMainSfUrl();
        // A missing main URL falls back to a path relative to the server root, so the links still
        // resolve on the same host.
        if (StringUtil.isEmpty(ctfUrlBase)) {
            // Build a provider URL relative to the server root.  This will work for Ctf
            // since it is always under the main server root. Paths would need to be updated 
            // if CTF was moved to a different route, like /sp/
            ctfUrlBase = "/sf/";
        }
        // Every link below appends a segment such as "sfmain/do/..." with no leading slash, so the
        // base must end in "/" or the two parts would run together.
        if (!ctfUrlBase.endsWith("/")) {
            ctfUrlBase += "/";
        }

        // Get counts of each type of approval request
        int totalRequestCount = 0;
        Map<String, GetTypeApprovalRequestSummaryEntity> serverTypeRequests = new HashMap<>();
        Map<String, GetProjectApprovalRequestSummary> prjRequests = new HashMap<>();

        if (includeProjectRequests) {
            int prjCount = coreService.getPendingProjectRequestsCount(new UserSessionKey[]{sessionKey});
            // A zero count adds no entry, so a type missing from the server map means nothing is
            // pending or the user has no permission.
            if (prjCount > 0) {
                GetTypeApprovalRequestSummaryEntity summary
                        = new GetTypeApprovalRequestSummaryEntity(projectType.getObjectTypeName(), prjCount, null);
                summary.getLinks().add("webUrl", ctfUrlBase + "sfmain/do/listProjectsAdmin?selectedTab=pendingProjects", "GET");
                serverTypeRequests.put(summary.getRequestType(), summary);
                totalRequestCount += prjCount;
            }
        }

        // Always at server level, not project
        if (includeUserRequests) {
            int userCount = userService.getPendingUserRequestsCount(new UserSessionKey[]{sessionKey});
            if (userCount > 0) {
                GetTypeApprovalRequestSummaryEntity summary
                        = new GetTypeApprovalRequestSummaryEntity(userType.getObjectTypeName(), userCount, null);
                summary.getLinks().add("webUrl", ctfUrlBase + "sfmain/do/listUsersAdmin?selectedTab=pendingUsers", "GET");
                serverTypeRequests.put(summary.getRequestType(), summary);
                totalRequestCount += userCount;
            }
        }
        if (includeRepositoryRequests) {
            int repoCount = scmService.getRepositoryRequestsCount(new UserSessionKey[]{sessionKey});
            if (repoCount > 0) {
                // Not associated with any project
                GetTypeApprovalRequestSummaryEntity summary
                        = new GetTypeApprovalRequestSummaryEntity(repositoryType.getObjectTypeName(), repoCount, null);
                summary.getLinks().add("webUrl", ctfUrlBase + "sfmain/do/listSystems?selectedTab=integrationRequests", "GET");
                serverTypeRequests.put(summary.getRequestType(), summary);
                totalRequestCount += repoCount;
            }
        }

        // Role requests are gathered before the projectId filter is resolved and are not passed
        // the root path, so they cover every project the user can approve, even when projectId is
        // given.
        if (includeRoleRequests) {
            totalRequestCount += setRoleRequests(prjRequests, ctfUrlBase, sessionKey);
        }
        // An empty projectId means all projects, through the projects branch. Otherwise, only
        // membership and post requests below this path are counted.
        ProjectPath rootProjectPath = StringUtil.isEmpty(projectId) ? ProjectPath.PROJECTS_BRANCH : getProjectPath(projectId, sessionKey);
        ProjectKey rootProjectId = coreService.getProjectKey(rootProjectPath, new UserSessionKey[]{sessionKey});

        if (includeProjectMembershipRequests) {
            totalRequestCount += setProjectMembershipRequests(rootProjectId, prjRequests, ctfUrlBase, sessionKey);
        }

        if (includePostRequests) {
            totalRequestCount += setDiscussionPostRequests(rootProjectPath, prjRequests, ctfUrlBase, sessionKey);
        }

        // The summary is built with no count; the total of the server-level and project-level
        // requests is added once here.
        GetServerApprovalRequestSummary result = new GetServerApprovalRequestSummary(serverTypeRequests, prjRequests, null);
        result.incrementRequestCount(totalRequestCount);
        result.getLinks().addSelf(Link.toMethod(ApprovalRequestController.class, "getApprovalRequestSummary").getHref());
        return result;
    }

    /**
     * Adds one role entry per project to prjRequests and returns the number of role requests
     * added. A permission denial is treated as having no requests and returns 0.
     */
    private int setRoleRequests(Map<String, GetProjectApprovalRequestSummary> prjRequests, String ctfUrlBase, UserSessionKey sessionKey) throws SfApplicationException {
        int result = 0;
        Hashtable<String, List<RoleRequestDO>> roleRequests = null;
        try {
            roleRequests = rbacService.listRoleRequestsAwaitingApprovalByUser(new UserSessionKey[]{sessionKey});
        } catch (RBACPermissionDeniedException rbacpde) {
            // No permission, so no roles
        }
        if (roleRequests != null) {
            RoleType roleType = RoleType.getType();
            for (Map.Entry<String, List<RoleRequestDO>> prjRoleRequestsEntry : roleRequests.entrySet()) {
                List<RoleRequestDO> prjRoleRequests = prjRoleRequestsEntry.getValue();
                // A project whose request list is empty gets no summary and adds nothing to the
                // count.
                if (prjRoleRequests.size() > 0) {
                    // Route to the project admin page depends on the project path,
                    // and the same info is on the request, so just get it from the first one
                    RoleRequestDO roleRequest = prjRoleRequests.get(0);
                    String prjPath = roleRequest.getProjectPathString();
                    String prjTitle = roleRequest.getProjectTitle();
                    // Create (or get if it already exists) summary for the project of interest
                    GetProjectApprovalRequestSummary prjSummary = getProjectRequestSummary(prjPath, prjTitle, prjRequests, true);

                    // Summaries created by getProjectRequestSummary have a null project id. Role
                    // requests are the only source that fills it in, using the key of the returned
                    // table.
                    if (StringUtil.isEmpty(prjSummary.getProjectId())) {
                        prjSummary.setProjectId(prjRoleRequestsEntry.getKey());
                    }

                    // Create the type-specific entry for this project
                    GetTypeApprovalRequestSummaryEntity summary
                            = new GetTypeApprovalRequestSummaryEntity(roleType.getObjectTypeName(), prjRoleRequests.size(), null);
                    result += summary.getRequestCount();
                    summary.getLinks().add("webUrl", ctfUrlBase + "sfmain/do/userMembership/" + prjPath + "?selectedTab=pendingMembers", "GET");
                    // Store the type-specific entry, overwriting the entry
                    // for this type that may have been there already
                    prjSummary.getTypeSummaries().put(summary.getRequestType(), summary);
                }
            }
        }
        return result;
    }

    /**
     * Counts pending add and remove membership requests under prjId in two separate passes. Each
     * pass uses its own type key ("<type>.add" and "<type>.remove"), so the two never share an
     * entry. Returns the number of rows counted.
     */
    private int setProjectMembershipRequests(ProjectKey prjId,
            Map<String, GetProjectApprovalRequestSummary> prjRequests, String ctfUrlBase, UserSessionKey sessionKey) throws SfApplicationException {
        int result = 0;
        ProjectMembershipRequestList pmrl = null;
        try {
            pmrl = coreService.listPendingProjectMembershipAddRequests(prjId, null, -1, new UserSessionKey[]{sessionKey});
        } catch (RBACPermissionDeniedException rbacpde) {
            // No permission, so no project membership requests
        }
        if (pmrl != null) {
            String typeStr = ProjectMembershipRequestType.getType().getObjectTypeName() + "." + "add";
            for (Object pmrrObj : pmrl) {
                ProjectMembershipRequestRow pmrr = (ProjectMembershipRequestRow) pmrrObj;
                String aPrjPathStr = pmrr.getProjectPath();
                GetTypeApprovalRequestSummaryEntity typeSummary = getTypeRequestSummary(aPrjPathStr, pmrr.getProjectTitle(), typeStr, prjRequests, true);
                // The entry is shared by every row of the same project and type, so it grows by
                // one per row. For example, three add rows for one project give a count of 3.
                typeSummary.incrementRequestCount(1);
                ++result;
                // Make sure we have a link, even if we used an existing summary
                if (!typeSummary.getLinks().containsKey("webUrl")) {
                    typeSummary.getLinks().add("webUrl", ctfUrlBase + "sfmain/do/userMembership/" + aPrjPathStr + "?selectedTab=pendingMembers", "GET");
                }
            }
        }
        // Reset before the second call so that, if the remove listing is denied, the add list is
        // not counted again.
        pmrl = null;
        try {
            pmrl = coreService.listPendingProjectMembershipRemoveRequests(prjId, null, -1, new UserSessionKey[]{sessionKey});
        } catch (RBACPermissionDeniedException rbacpde) {
            // No permission, so no project membership requests
        }
        if (pmrl != null) {
            String typeStr = ProjectMembershipRequestType.getType().getObjectTypeName() + "." + "remove";
            for (Object pmrrObj : pmrl) {
                ProjectMembershipRequestRow pmrr = (ProjectMembershipRequestRow) pmrrObj;
                String aPrjPathStr = pmrr.getProjectPath();
                String aPrjTitle = pmrr.getProjectTitle();
                GetTypeApprovalRequestSummaryEntity typeSummary = getTypeRequestSummary(aPrjPathStr, aPrjTitle, typeStr, prjRequests, true);
                typeSummary.incrementRequestCount(1);
                ++result;
                // Make sure we have a link, even if we used an existing summary
                if (!typeSummary.getLinks().containsKey("webUrl")) {
                    typeSummary.getLinks().add("webUrl", ctfUrlBase + "sfmain/do/userMembership/" + aPrjPathStr + "?selectedTab=pendingMembers", "GET");
                }
            }
        }
        return result;
    }

    /**
     * Counts pending discussion posts under prjPath, one row per forum, and returns the sum across
     * all rows. Rows with no pending posts are skipped. A permission denial returns 0.
     */
    private int setDiscussionPostRequests(ProjectPath prjPath,
            Map<String, GetProjectApprovalRequestSummary> prjRequests, String ctfUrlBase, UserSessionKey sessionKey) throws SfApplicationException {
        int result = 0;

        // Discussion posts pending counts
        ForumSummaryList fsl = null;
        try {
            fsl = discussionService.countApprovalMailsAllProjects(prjPath, new UserSessionKey[]{sessionKey});
        } catch (RBACPermissionDeniedException rbacpde) {
            // No permission, so no post requests
        }
        if (fsl != null) {
            PostType postType = PostType.getType();
            for (Object forumObj : fsl) {
                ForumSummaryRow fsr = (ForumSummaryRow) forumObj;
                int postCount = fsr.getPendingPostCount();
                if (postCount > 0) {
                    String aPrjPathStr = fsr.getProjectPathString();
                    // The project summary is keyed by path and titled with the forum row's title.
                    GetProjectApprovalRequestSummary prjSummary
                            = getProjectRequestSummary(aPrjPathStr, fsr.getTitle(), prjRequests, true);
                    // Get (or create) the type-specific summary, shared by every forum
                    // row of the same project, and add this row's count to it
                    GetTypeApprovalRequestSummaryEntity summary
                            = getTypeRequestSummary(postType.getObjectTypeName(), prjSummary, true);
                    summary.incrementRequestCount(postCount);
                    result += postCount;
                    // Make sure we have a link, even if we used an existing summary
                    if (!summary.getLinks().containsKey("webUrl")) {
                        summary.getLinks().add("webUrl", ctfUrlBase + "discussion/do/listForums/" + aPrjPathStr, "GET");
                    }
                }

            }
        }
        return result;
    }

    /**
     * Looks up the summary keyed by project path. If it is missing, creates one with a null
     * project id when createIfMissing is true. Returns null only when it is missing and
     * createIfMissing is false.
     */
    private GetProjectApprovalRequestSummary getProjectRequestSummary(String projectPath, String projectTitle, Map<String, GetProjectApprovalRequestSummary> summaries, boolean createIfMissing) {
        GetProjectApprovalRequestSummary result = null;
        if (summaries.containsKey(projectPath)) {
            result = summaries.get(projectPath);
        }
        if (createIfMissing && result == null) {
            result = new GetProjectApprovalRequestSummary(null, projectPath, projectTitle, null, null);
            summaries.put(projectPath, result);
        }
        return result;
    }

    /**
     * Looks up the per-type entry of a project summary. If it is missing, creates one with a count
     * of 0 when createIfMissing is true. Callers add to the count themselves. Returns null only
     * when it is missing and createIfMissing is false.
     */
    private GetTypeApprovalRequestSummaryEntity getTypeRequestSummary(String type, GetProjectApprovalRequestSummary prjSummary, boolean createIfMissing) {
        Map<String, GetTypeApprovalRequestSummaryEntity> typeSummaries = prjSummary.getTypeSummaries();
        GetTypeApprovalRequestSummaryEntity result = null;
        if (typeSummaries.containsKey(type)) {
            result = typeSummaries.get(type);
        }
        if (createIfMissing && result == null) {
            result = new GetTypeApprovalRequestSummaryEntity(type, 0, null);
            typeSummaries.put(type, result);
        }
        return result;
    }

    /**
     * Resolves the project summary and then the type entry inside it. Returns null when either is
     * missing and createIfMissing is false.
     */
    private GetTypeApprovalRequestSummaryEntity getTypeRequestSummary(String projectPath, String projectTitle, String type, Map<String, GetProjectApprovalRequestSummary> summaries, boolean createIfMissing) {
        GetTypeApprovalRequestSummaryEntity result = null;
        GetProjectApprovalRequestSummary prjSummary = getProjectRequestSummary(projectPath, projectTitle, summaries, createIfMissing);
        if (prjSummary != null) {
            result = getTypeRequestSummary(type, prjSummary, createIfMissing);
        }
        return result;
    }
}
