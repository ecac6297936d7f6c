package com.galroto.ctf.scm.ejb.impl;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.common.exceptions.InvalidRequestStateException;
import com.galroto.ctf.common.exceptions.InvalidUsernameException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.ObjectAlreadyExistsException;
import com.galroto.ctf.common.exceptions.TemplateDisabledException;
import com.galroto.ctf.common.server.messaging.MimeAttachment;
import com.galroto.ctf.configuration.service.ConfigurationHelperBean;
import com.galroto.ctf.core.IFolder;
import com.galroto.ctf.core.service.CoreService;
import com.galroto.ctf.integration.service.IntegrationService;
import com.galroto.ctf.messaging.service.MessagingService;
import com.galroto.ctf.request.service.RequestApprovalService;
import com.galroto.ctf.scm.model.Repository;
import com.galroto.ctf.scm.repository.ScmRepository;
import com.galroto.ctf.user.service.UserService;
import com.jalvinex.sf.common.InvalidNameException;
import com.jalvinex.sf.common.Localizer;
import com.jalvinex.sf.server.apps.scm.ScmHelperQuery;
import com.jalvinex.sf.server.common.querygenerator.Query;
import com.jalvinex.sf.server.common.querygenerator.QueryCombiner;
import com.jalvinex.sf.server.services.access.rbac.RoleList;
import com.jalvinex.sf.server.services.core.ProjectDO;
import com.jalvinex.sf.server.services.integration.ExternalSystemDO;
import com.jalvinex.sf.server.services.integration.ScmSystemDO;
import com.jalvinex.sf.server.services.requestapproval.RequestDO;
import com.jalvinex.sf.server.services.scm.CouldNotCreateRepositoryException;
import com.jalvinex.sf.server.services.scm.NoSuchRepositoryException;
import com.jalvinex.sf.server.services.scm.RepositoryAccessRequestList;
import com.jalvinex.sf.server.services.scm.RepositoryAccessRequestRow;
import com.jalvinex.sf.server.services.scm.RepositoryDO;
import com.jalvinex.sf.server.services.scm.RepositoryParamDO;
import com.jalvinex.sf.server.services.scm.ScmLimitationException;
import com.jalvinex.sf.server.services.scm.SystemRequestList;
import com.jalvinex.sf.server.services.scm.SystemRequestRow;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.ExternalSystemKey;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.NamedValues;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.RepositoryKey;
import com.jalvinex.sf.server.types.RepositoryType;
import com.jalvinex.sf.server.types.RequestKey;
import com.jalvinex.sf.server.types.ScmApplication;
import com.jalvinex.sf.server.types.UserSessionKey;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import javax.ejb.EJB;
import javax.enterprise.context.Dependent;
import javax.inject.Inject;
import javax.persistence.NoResultException;

/**
 * Handles SCM request workflows: system requests, repository access requests and repository
 * creation requests. Each approval or rejection changes the request state and then sends a
 * templated notification. Disabled templates are skipped silently.
 */
@Dependent
public class ScmHelperBean {
    @Inject
    private ScmRepository scmRepo;

    @EJB
    private UserService userService;

    @EJB
    private CoreService coreService;

    @EJB
    private IntegrationService integrationService;

    @EJB
    private RequestApprovalService requestApprovalService;

    @EJB
    private MessagingService messagingService;

    @Inject
    private ConfigurationHelperBean configurationHelperBean;

    /** The access request request type */
    private static final String ACCESS_REQUEST_TYPE = RepositoryType.getType().getTypeString() + ".ACCESS";

    /**
     * Requests with no "RepositorySystem" value, or with an unknown system, are passed to
     * deleteRequest and skipped. Only resolvable requests are added to the result.
     */
    private void addRequestsToList(Collection pendingRequets, SystemRequestList result) {
        Iterator iterator = pendingRequets.iterator();
        while (iterator.hasNext()) {
            RequestDO requestDO = (RequestDO) iterator.next();
            NamedValues requestData = requestDO.getRequestData();
            SystemRequestRow requestRow = new SystemRequestRow();

            String systemIdString = (String) requestData.get("RepositorySystem");
            if (systemIdString == null) {
                // Bad requests. Delete them
                deleteRequest(requestDO.key(), "No associated system for request.");
                continue;
            }
            ExternalSystemKey systemId = new ExternalSystemKey(systemIdString);
            ExternalSystemDO systemData;
            try {
                systemData = integrationService.getExternalSystemData(systemId);
            } catch (NoSuchObjectException e) {
                // Bad requests. Delete them
                deleteRequest(requestDO.key(), "Invalid system for request.");
                continue;
            }

            requestRow.setId(requestDO.key());
            requestRow.setCreatedDate(requestDO.getCreatedDate());
            requestRow.setUsername((String) requestData.get("username"));
            requestRow.setRepositoryList((String) requestData.get("updatedUserAccess"));
            requestRow.setSystemAction((String) requestData.get("systemAction"));
            requestRow.setSystemId(requestRow.getSystemId());
            requestRow.setSystemTitle(systemData.getTitle());
            result.add(requestRow);
        }
    }

    public int getRepositoryAccessRequestsCount() {
        return requestApprovalService.getRequestsCount(ACCESS_REQUEST_TYPE, "Pending");
    }

    /**
     * Listing also prunes pending requests. A request whose repository, project or external system
     * cannot be resolved is passed to deleteRequest and left out of the result. A request with
     * neither "Repository" nor "repositoryId" is pruned the same way.
     */
    public RepositoryAccessRequestList listRepositoryAccessRequests() {
        RepositoryAccessRequestList result = new RepositoryAccessRequestList();

        Collection pendingRequests = requestApprovalService.listRequests(ACCESS_REQUEST_TYPE, "Pending");
        Iterator iterator = pendingRequests.iterator();
        while (iterator.hasNext()) {
            RepositoryAccessRequestRow requestRow = new RepositoryAccessRequestRow();
            RequestDO requestDO = (RequestDO) iterator.next();

            NamedValues requestData = requestDO.getRequestData();

            RepositoryDO repositoryData = null;
            if (requestData.containsKey("Repository")) {
                String folderPathStr = (String) requestData.get("Repository");
                FolderPath repositoryPath = FolderPath.createFolderPathFromString(folderPathStr);

                // We should not have requests for non-existing repositories.
                // Delete if one is encountered
                if (coreService.doesFolderExist(repositoryPath)) {
                    repositoryData = getRepositoryData(repositoryPath);
                }
            } else if (requestData.containsKey("repositoryId")) {
                RepositoryKey repositoryId = new RepositoryKey((String) requestData.get("repositoryId"));
                try {
                    repositoryData = getRepositoryData(repositoryId);
                } catch (NoSuchObjectException e) {
                    // repositoryData is already null
                    repositoryData = null;
                }
            }
            if (repositoryData == null) {
                deleteRequest(requestDO.key(), "Invalid repository request: " + requestDO.key().getGuid());
                continue;
            }
            FolderPath repositoryPath = repositoryData.getPath();

            if (!coreService.doesProjectExist(repositoryPath.getProjectPath())) {
                deleteRequest((RequestKey) requestDO.getId(), "Invalid Project Path - " + repositoryPath.getProjectPath());
                continue;
            }

            ProjectDO projectData;
            try {
                projectData = coreService.getProjectData(repositoryData.getProjectId());
            } catch (NoSuchObjectException e) {
                // The project path was just confirmed to exist. A lookup failure by project id is
                // treated as a system error, not as a bad request.
                throw new SfSystemException(e);
            }
            requestRow.setProjectPath(repositoryPath.getProjectPath());
            requestRow.setProjectTitle(projectData.getTitle());

            ExternalSystemKey systemKey = repositoryData.getSystemId();
            ExternalSystemDO systemDO;
            try {
                systemDO = integrationService.getExternalSystemData(systemKey);
            } catch (NoSuchObjectException e) {
                deleteRequest((RequestKey) requestDO.getId(), "Invalid System Key - " + systemKey);
                continue;
            }

            requestRow.setId((RequestKey) requestDO.getId());
            requestRow.setSystem(systemDO.getId().getGuid());
            requestRow.setSystemTitle(systemDO.getTitle());
            requestRow.setRepositoryId(repositoryData.key());
            requestRow.setRepositoryPath(repositoryPath);
            requestRow.setRepositoryTitle(repositoryData.getTitle());
            requestRow.setCreatedDate(requestDO.getCreatedDate());
            requestRow.setComment((String) requestData.get("Comment"));
            requestRow.setUserList((String) requestData.get("AccessList"));
            requestRow.setGrantList((String) requestData.get("grantAccess"));
            requestRow.setRevokeList((String) requestData.get("revokeAccess"));
            result.add(requestRow);
        }
        return result;
    }

    public void approveSystemRequest(RequestKey requestKey, String comment) throws NoSuchObjectException {
        approveOrRejectSystemRequest(requestKey, comment, true);
    }

    public void rejectSystemRequest(RequestKey requestKey, String comment) throws NoSuchObjectException {
        approveOrRejectSystemRequest(requestKey, comment, false);
    }

    /**
     * Request data is read before the state change because approving or rejecting may alter the
     * stored request. The system lookup, the repository deletion and the notification all run
     * after the state change. An exception from them propagates with the request already approved
     * or rejected.
     */
    private void approveOrRejectSystemRequest(RequestKey requestKey, String comment, boolean isApprove)
            throws NoSuchObjectException {
        RequestDO requestData = requestApprovalService.getRequestData(requestKey);
        try {
            if (isApprove) {
                requestApprovalService.approveRequest(requestKey, comment);
            } else {
                requestApprovalService.rejectRequest(requestKey, comment);
            }
        } catch (NoSuchObjectException e) {
            // Only an unknown key at getRequestData reaches the caller as NoSuchObjectException.
            // Failures of the state change itself become SfSystemException.
            throw new SfSystemException(e);
        } catch (InvalidRequestStateException e) {
            throw new SfSystemException(e);
        }

        Map context = new HashMap();
        context.put("comment", comment);

        NamedValues requestValues = requestData.getRequestData();
        ExternalSystemKey systemId = new ExternalSystemKey((String) requestValues.get("RepositorySystem"));
        ExternalSystemDO systemData = integrationService.getExternalSystemData(systemId);

        String action = (String) requestValues.get("systemAction");
        // The repository is removed only when a "deleteRepository" request is approved. Every
        // other action, and every rejection, only sends the notification.
        if ("deleteRepository".equals(action) && isApprove) {
            deleteRepositoryReal(new RepositoryKey(requestValues.get("repositoryId")));
        }

        UserDO requestedUserData;
        try {
            requestedUserData = userService.getUserData(requestData.getCreatedBy(), false, false);
        } catch (InvalidUsernameException e) {
            throw new SfSystemException(e);
        }

        // Send the Notification
        String username = (String) requestValues.get("username");
        // "N/A" stands in for requests that carry no username, so the template always receives a
        // value.
        if (username == null) {
            username = "N/A";
        }
        // The action label always comes from the English bundle, whatever the recipients' locale.
        // The key is built from the stored action, for example
        // "approve_system_request.action.deleteRepository".
        String actionString = Localizer.getLocalizedCommonString("approve_system_request.action." + action,
                Locale.ENGLISH);

        context.put("username", username);
        context.put("action", actionString);
        context.put("createdOn", requestData.getCreatedDate());
        context.put("systemTitle", systemData.getTitle());

        try {
            // The recipients are the integration SCM admins, plus site admins when the
            // configuration asks for them, with the requester appended last. For example, 3 admins
            // give a 4-element array with the requester at index 3.
            UserDO[] admins = configurationHelperBean.getConfiguration().getNotifySiteAdminsForSiteActivities()
                    ? getIntegrationScmAdminsAndSiteAdmins()
                    : getIntegrationScmAdmins();
            UserDO[] adminsAndRequestedUser = new UserDO[admins.length + 1];
            System.arraycopy(admins, 0, adminsAndRequestedUser, 0, admins.length);
            adminsAndRequestedUser[admins.length] = requestedUserData;
            messagingService.sendSystemEmail(adminsAndRequestedUser,
                    "scm_system_request_approved", context);

        } catch (TemplateDisabledException ignore) {
        }
    }

    public void approveRepositoryAccessRequest(RequestKey requestKey, String comment) throws NoSuchObjectException {
        approveOrRejectRepositoryAccessRequest(requestKey, comment, true);
    }

    public void rejectRepositoryAccessRequest(RequestKey requestKey, String comment) throws NoSuchObjectException {
        approveOrRejectRepositoryAccessRequest(requestKey, comment, false);
    }

    /**
     * The repository is identified by "repositoryId" when present. Otherwise the "Repository"
     * folder path is used. Having neither is a system error, raised after the request has already
     * changed state.
     */
    private void approveOrRejectRepositoryAccessRequest(RequestKey requestKey, String comment, boolean isApprove)
            throws NoSuchObjectException {
        RequestDO requestData = requestApprovalService.getRequestData(requestKey);
        try {
            if (isApprove) {
                requestApprovalService.approveRequest(requestKey, comment);
            } else {
                requestApprovalService.rejectRequest(requestKey, comment);
            }
        } catch (NoSuchObjectException e) {
            throw new SfSystemException(e);
        } catch (InvalidRequestStateException e) {
            throw new SfSystemException(e);
        }

        Map context = new HashMap();
        context.put("comment", comment);

        NamedValues requestValues = requestData.getRequestData();

        String repositoryIdStr = (String) requestValues.get("repositoryId");
        FolderPath repositoryPath;
        RepositoryDO repositoryData;
        if (repositoryIdStr == null) {
            // Older requests identify the repository by its folder path
            String folderPathString = (String) requestValues.get("Repository");
            if (folderPathString == null) {
                throw new SfSystemException("Repository request has no repository information.");
            }
            repositoryPath = FolderPath.createFolderPathFromString(folderPathString);
            repositoryData = getRepositoryData(repositoryPath);
        } else {
            RepositoryKey repositoryId = new RepositoryKey(repositoryIdStr);
            repositoryData = getRepositoryData(repositoryId);
            repositoryPath = repositoryData.getPath();
        }

        String users = (String) requestValues.get("AccessList");

        // Get the project title and system title needed for the email's content
        ProjectDO projectData = coreService.getProjectData(repositoryData.getProjectId());
        ExternalSystemDO systemData = integrationService.getExternalSystemData(repositoryData.getSystemId());

        context.put("repositoryTitle", repositoryData.getTitle());
        context.put("repositoryName", repositoryPath.getFolderName());
        context.put("userList", users);
        context.put("projectTitle", projectData.getTitle());
        context.put("systemTitle", systemData.getTitle());

        try {
            // Only the requester is notified, in the context of the repository's project. An
            // unknown requester username becomes SfSystemException, while a disabled template
            // sends nothing.
            messagingService.sendTemplatedApplicationEmail(
                    new UserDO[] { userService.getUserData(requestData.getCreatedBy(), false, false) },
                    "scm_repository_access_request_approved", context,
                    new MimeAttachment[] {}, (ProjectKey) projectData.getId(), ScmApplication.getName());
        } catch (InvalidUsernameException e) {
            throw new SfSystemException(e);
        } catch (TemplateDisabledException e) {
            // can be safely ignored here
        }
    }

    /**
     * Direct and indirect role queries are combined, so the list holds roles granted to the user
     * directly as well as indirectly.
     */
    public RoleList getUserAllRoleList(String username, String exsyId) {
        // Get direct and indirect roles for this user
        Query directRoles = ScmHelperQuery.getDirectRolesQuery(username, exsyId);
        Query indirectRoles = ScmHelperQuery.getIndirectRolesQuery(username, exsyId);
        QueryCombiner combinedQuery = new QueryCombiner();
        combinedQuery.addQuery(directRoles);
        combinedQuery.addQuery(indirectRoles);
        RoleList roleList = (RoleList) combinedQuery.execute(new RoleList());
        return roleList;
    }

    public RoleList getUserIndirectRoleList(String username, String exsyId) {
        // Get indirect roles for this user
        Query indirectRoles = ScmHelperQuery.getIndirectRolesQuery(username, exsyId);
        RoleList roleList = (RoleList) indirectRoles.execute(new RoleList());
        return roleList;
    }

    public RoleList getUserRoleList(String username, String exsyId) {
        Query directRoles = ScmHelperQuery.getDirectRolesQuery(username, exsyId);
        RoleList roleList = (RoleList) directRoles.execute(new RoleList());
        return roleList;
    }

    /**
     * Both a missing row and a non-repository object are reported as NoSuchObjectException
     * carrying the GUID.
     */
    public RepositoryDO getRepositoryData(RepositoryKey repositoryId) throws NoSuchObjectException {
        try {
            Repository repository = (Repository) scmRepo.find(repositoryId.getGuid());
            return getRepositoryData(repository);
        } catch (NoResultException e) {
            throw new NoSuchObjectException(repositoryId.getGuid(), e);
        } catch (NoSuchRepositoryException e) {
            throw new NoSuchObjectException(repositoryId.getGuid(), e);
        }
    }

    /**
     * Folder data is copied first because the repository row is found by the folder's id. A folder
     * without a repository row raises SfSystemException, not NoSuchObjectException.
     */
    public RepositoryDO getRepositoryData(FolderPath repositoryPath) {
        try {

            RepositoryDO repositoryData = new RepositoryDO();
            IFolder folder = coreService.getFolderHandle(repositoryPath);
            coreService.copyFolderData(repositoryData, folder);

            Repository repository = (Repository) scmRepo.find((String) repositoryData.getId().getGuid());

            copyRepositoryData(repositoryData, repository);
            getAndCopySystemData(repositoryData);

            return repositoryData;
        } catch (NoResultException e) {
            throw new SfSystemException(e);
        }
    }

    /**
     * The repository is created before the request is approved, so a failed creation leaves the
     * request pending. A name or duplicate failure becomes CouldNotCreateRepositoryException. Once
     * the repository exists, a failing approveRequest surfaces as SfSystemException.
     */
    public RepositoryDO approveRepositoryRequest(RequestKey requestKey, String comment) throws NoSuchObjectException,
            CouldNotCreateRepositoryException, ScmLimitationException {
        RequestDO requestData = requestApprovalService.getRequestData(requestKey);
        NamedValues values = requestData.getRequestData();
        ExternalSystemKey systemKey = new ExternalSystemKey((String) values.get("RepositorySystem"));
        ScmSystemDO systemDO = (ScmSystemDO) integrationService.getExternalSystemData(systemKey);
        NamedValues externalSystemParams = systemDO.getAdapterParams();
        ProjectPath projectPath = new ProjectPath((String) values.get("RepositoryProject"));
        String name = values.get("RepositoryName");
        String title = values.get("RepositoryTitle");
        String desc = values.get("RepositoryDescription");
        String reqArtifactStr = values.get("IdRequiredOnCommit");
        boolean requireArtifactOnCommit;
        // Boolean.valueOf gives true only for "true" in any letter case. A missing value or any
        // other text gives false. The same applies to the two flags below.
        requireArtifactOnCommit = Boolean.valueOf(reqArtifactStr).booleanValue();

        String reqMonitoringDetailsStr = values.get("HideMonitoringDetails");
        boolean hideMonitoringDetails;
        hideMonitoringDetails = Boolean.valueOf(reqMonitoringDetailsStr).booleanValue();

        String reqSearchEnabledDetailsStr = values.get("SearchEnabledDetails");
        boolean searchEnabled;
        searchEnabled = Boolean.valueOf(reqSearchEnabledDetailsStr).booleanValue();

        List params = new ArrayList();
        // Parameters are read from consecutive keys "RepositoryParam0", "RepositoryParam1" and so
        // on, and reading stops at the first missing index. Each value must contain a colon. It is
        // split at the first colon only, so "a:b:c" gives key "a" and value "b:c".
        for (int i = 0; values.get("RepositoryParam" + i) != null; i++) {
            String param = values.get("RepositoryParam" + i);
            String[] paramValues = param.split(":", 2);
            RepositoryParamDO paramDO = new RepositoryParamDO();
            paramDO.setParamKey(paramValues[0]);
            paramDO.setParamValue(paramValues[1]);
            params.add(paramDO);
        }

        RepositoryDO repositoryData;
        try {
            repositoryData = doCreateRepository(projectPath, name, title, desc, requireArtifactOnCommit, systemKey,
                    hideMonitoringDetails, searchEnabled, (RepositoryParamDO[]) params.toArray(new RepositoryParamDO[params
                            .size()]));
        } catch (InvalidNameException e) {
            throw new CouldNotCreateRepositoryException("The repository name is invalid", e);
        } catch (ObjectAlreadyExistsException e) {
            throw new CouldNotCreateRepositoryException("The repository already exists", e);
        }
        String path = repositoryData.getRepositoryPath();
        try {
            requestApprovalService.approveRequest(requestKey, comment);
        } catch (NoSuchObjectException e) {
            throw new SfSystemException(e);
        } catch (InvalidRequestStateException e) {
            throw new SfSystemException(e);
        }

        UserDO userData;
        try {
            userData = userService.getUserData(requestData.getCreatedBy(), false, false);
        } catch (InvalidUsernameException e) {
            throw new SfSystemException(e);
        }

        Map context = new HashMap();
        context.put("repositoryTitle", title);
        context.put("repositoryName", name);
        context.put("repositoryPath", path);
        context.put("repositoryDescription", desc);
        context.put("externalSystem", systemDO);
        context.put("comment", comment);
        context.put("requestedByUsername", requestData.getCreatedBy());
        // repositoryType
        String adapterName = repositoryData.getScmAdapterName();
        String repositoryType = adapterName;
        // The template expects lowercase type names for CVS and Subversion. Any other adapter name
        // is passed through unchanged.
        if ("CVS".equals(adapterName)) {
            repositoryType = "cvs";
        } else if ("Subversion".equals(adapterName)) {
            repositoryType = "subversion";
        }
        context.put("repositoryType", repositoryType);
        // check out string
        context.put("checkoutString", systemDO.getCheckoutString(userData.getUsername(), repositoryData.getRepositoryPath()));
        // external system host
        context.put("externalSystemHost", externalSystemParams.get("HostName"));

        try {
            messagingService.sendTemplatedSystemEmail(userData,
                    "scm_repository_request_approved", context);
        } catch (TemplateDisabledException e) {
            // If template is disabled, this email is ignored
        }
        return repositoryData;
    }

    /**
     * Request values are read before rejecting. The system lookup runs after the rejection, so an
     * unknown system surfaces as NoSuchObjectException once the request is already rejected.
     */
    public void rejectRepositoryRequest(RequestKey requestKey, String comment) throws NoSuchObjectException {
        RequestDO requestData = requestApprovalService.getRequestData(requestKey);
        NamedValues values = requestData.getRequestData();
        String name = values.get("RepositoryName");
        String title = values.get("RepositoryTitle");
        String desc = values.get("RepositoryDescription");
        ExternalSystemKey systemKey = new ExternalSystemKey((String) values.get("RepositorySystem"));
        try {
            requestApprovalService.rejectRequest(requestKey, comment);
        } catch (NoSuchObjectException e) {
            throw new SfSystemException(e);
        } catch (InvalidRequestStateException e) {
            throw new SfSystemException(e);
        }

        UserDO userData;
        try {
            userData = userService.getUserData(requestData.getCreatedBy(), false, false);
        } catch (InvalidUsernameException e) {
            throw new SfSystemException(e);
        }
        ExternalSystemDO systemData = integrationService.getExternalSystemData(systemKey);
        Map context = new HashMap();
        context.put("repositoryTitle", title);
        context.put("repositoryName", name);
        context.put("repositoryDescription", desc);
        context.put("externalSystem", systemData);
        context.put("comment", comment);
        try {
            messagingService.sendTemplatedSystemEmail(userData,
                    "scm_repository_request_rejected", context);
        } catch (TemplateDisabledException e) {
            // If template is disabled, this email is ignored
        }
    }

}
