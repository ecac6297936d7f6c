package com.jalvinex.sf.server.integration.scm;

import com.galroto.ctf.access.service.AccessControlService;
import com.galroto.ctf.authentication.service.AuthenticationService;
import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.server.user.domain.User;
import com.galroto.ctf.scm.service.ScmService;
import com.jalvinex.sf.common.configuration.SfConfiguration;
import com.jalvinex.sf.common.user.UserStatus;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.event.UserEvent;
import com.jalvinex.sf.server.services.integration.ExternalSystemInvalidException;
import com.jalvinex.sf.server.services.integration.ScmAdapter;
import com.jalvinex.sf.server.services.integration.ScmRepositoryRequest;
import com.jalvinex.sf.server.services.integration.ScmSystemRequest;
import com.jalvinex.sf.server.services.scm.RepositoryDO;
import com.jalvinex.sf.server.services.scm.RepositoryList;
import com.jalvinex.sf.server.services.scm.ScmLimitationException;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.services.user.UserList;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.NamedValue;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.RepositoryKey;
import com.jalvinex.sf.server.types.RepositoryType;

/**
 * This class represents an unmanaged adapter. Unmanaged adapters vary from managed adapters because they require
 * no configuration of repositories.<p>
 * Also, this class implements a series of events handled by other adapters. For an unmanaged adapter,
 * these methods do nothing.
 */
public abstract class UnmanagedScmAdapter extends ScmAdapter {

    /**
     * Named smLogger, not mLogger, because it is static and shared by every subclass instance.
     */
    private static final Logger smLogger = Logger.getLogger(UnmanagedScmAdapter.class);

    //
    // Abstract Implementations
    //

    /**
     * Synchronize the system. For unmanaged systems this does nothing since no configuration is done.
     * <p>When handling configuration, it is important to do nothing if <code>isHostedMode()</code> returns true.</p>
     */
    @Override
    public void synchronizeSystem() {
        smLogger.debug("synchronizing system " + getSystemId() + " - do nothing since system is not managed.");
    }

    /**
     * Synchronize the repository. For unmanaged systems this is not supported.
     * You need only set the repository visibility if not in hosted mode.
     *
     * @param repositoryId id of the repository to synchronize
     * @throws com.galroto.ctf.common.exceptions.NoSuchObjectException
     *          if the specified repository object does not exist
     */
    @Override
    public void synchronizeRepository(RepositoryKey repositoryId) throws NoSuchObjectException {
        AccessControlService access = ServiceUtil.getAccessControlService();
        ScmService scm = ServiceUtil.getScmService();

        // Get the repository name
        RepositoryDO repositoryData = scm.getRepositoryData(repositoryId);
        // The system id comes from the stored repository data, not from this adapter's
        // getSystemId().
        String systemId = repositoryData.getSystemId().getGuid();
        // setupRepository only logs in this class. A subclass override still receives the
        // repository guid and the folder name of its path.
        setupRepository(systemId, repositoryId.getGuid(), repositoryData.getPath().getFolderName());

        // Set the repository visibility
        ProjectKey projectId = repositoryData.getProjectId();
        FolderPath path = repositoryData.getPath();
        access.getObjectVisibility(projectId, path, RepositoryType.CATEGORY_VIEW.VIEW);
        // This builds the repository's access list from users with view access. In hosted mode it
        // returns without creating a request.
        setRepositoryVisibility(projectId, repositoryId, path, repositoryData.getRepositoryPath());
    }

    /**
     * Get URL to an internal web viewer for a Source Repository Module, or an individual file
     * (in a target version, relative to a specified prior version, if applicable).
     * For unmanaged systems, this always returns null, unless overridden by the SCM adapter parameters.
     *
     * @param repositoryDirectoryName name (e.g. path) of the Source Repository Module directory in the SCM system
     * @param filePath                relative path name (e.g. "/dir/file") of a file in the repository.
     *                                If non-<code>null</code>, no URL is returned.
     * @param targetVersion           target version of a file (e.g. branch name, tag, or revision number), or
     *                                <code>null</code> for the default branch.
     *                                If non-<code>null</code>, no URL is returned.
     * @param diff                    whether a diff view is requested.
     * @return the configured SCM viewer URL of the repository, or null if none is configured or a file or
     *         version was given.
     */
    @Override
    public String getScmViewerUrl(String repositoryDirectoryName, String filePath, String targetVersion, boolean diff) {
        // A URL is only offered for the repository as a whole. Any file path or target version
        // gives null, even when ScmViewerUrl is configured.
        if (filePath == null && targetVersion == null) {
            String scmViewerUrl = getAdapterParameter("ScmViewerUrl");
            // An empty ScmViewerUrl parameter is treated the same as an absent one.
            if (scmViewerUrl != null && scmViewerUrl.length() > 0) {
                return scmViewerUrl;
            }
        }
        return null;
    }

    //
    // Overridden Implementations
    //

    /**
     * Is the repository managed by this adapter? For unmanaged types, this method should return false,
     * indicating that no Related Software can be created since the adapter does not configure the repositories.
     */
    @Override
    public Boolean isManaged() {
        // This returns a Boolean object rather than a primitive, because the overridden signature
        // uses one.
        return Boolean.FALSE;
    }

    /**
     * Setup a repository. This is only implemented for managed adapters. For unmanaged adapters, nothing
     * is done.
     */
    @Override
    public void setupRepository(String systemId, String repositoryId, String repositoryName) {
        if (smLogger.isDebugEnabled()) {
            smLogger.debug("Got call to setup unmanaged repository");
        }
    }

    /**
     * Handle a user related event. For unmanaged adapters, this is responsible for managing the restricted
     * users list.
     * <pre>
     * Handles the following events:
     *
     * - user create  -- adds to restricted users list.
     * - user update  -- updates so If the isRestrictedUser attribute changed, the user is either added to or removed
     * from restricted users, or if the status changed the user is either disabled or enabled.
     * - user delete  -- removes from restricted users list.
     * </pre>
     *
     * @param userEvent event describing the change to the user
     */
    @Override
    public void handleUserEvent(UserEvent userEvent) throws ScmLimitationException {
        // If hosted mode, do nothing
        if (isHostedMode()) {
            if (smLogger.isDebugEnabled()) {
                smLogger.debug("Since hosted mode, request is not created for user event");
            }
            // In hosted mode no request is created for any user operation, including create and
            // delete.
            return;
        }

        // The user data before and after the change.
        UserDO originalData = (UserDO)userEvent.getOriginalDO();
        // For create, only the updated data is read, and for delete only the original data. Which
        // one is filled depends on the event.
        UserDO changedData = (UserDO)userEvent.getUpdateDO();

        // Handle based on event operation type.
        if (userEvent.getEventOperation().equals("update")) {
            // If the restricted property changed, or status changed, then submit a request to update the restricted
            // users.
            boolean isRestrictedChange = originalData.getIsRestrictedUser() != changedData.getIsRestrictedUser();
            // The restricted flag and the status are checked independently, so a single update can
            // change both.
            boolean isStatusChange = !originalData.getStatus().equals(changedData.getStatus());
            // Updates that touch neither field, such as a name change, create no request.
            if (isRestrictedChange || isStatusChange) {
                updateUser(changedData, isRestrictedChange, isStatusChange);
            }
        }
        else if (userEvent.getEventOperation().equals("create")) {
            // Create the user.
            createUser(changedData);
        }
        else if (userEvent.getEventOperation().equals("delete")) {
            // Delete the user.
            deleteUser(originalData.getUsername());
        }
    }

    /**
     * Create request to create a user
     *
     * @param userData user to create
     */
    public void createUser(UserDO userData) {
        if (smLogger.isDebugEnabled()) {
            smLogger.debug("Creating request to create user");
        }

        // Get the repositories user has access to, if any.
        RepositoryList repositoryList = getRepositoryListForUser(userData);

        // Create request
        ScmSystemRequest request = ScmSystemRequest.createAddUserRequest(this, userData.getUsername(), repositoryList);
        request.createNewRequest();
    }

    /**
     * Create request to update a user
     *
     * @param newUserData           user data after the update
     * @param isRestrictedChange    did the restricted flag change?
     * @param isStatusChange        did the status change?
     */
    public void updateUser(UserDO newUserData, boolean isRestrictedChange, boolean isStatusChange) {
        if (smLogger.isDebugEnabled()) {
            smLogger.debug("Creating request to update user");
        }

        // The new status decides both the enable/disable branch and whether the access update
        // below runs.
        UserStatus userStatus = newUserData.getStatus();

        // Handle status user changed to. If enabling (or active), then update ACL's. If disabling, remove user from
        // ACLs.
        if (isStatusChange) {
            ScmSystemRequest request;
            // Only ACTIVE enables the user. Every other status, whatever its value, creates a
            // disable request.
            if (UserStatus.ACTIVE.equals(userStatus)) {
                // Create request to enable the user with the current project ACL list.
                request = ScmSystemRequest.createEnableUserRequest(this, newUserData.getUsername(),
                        getRepositoryListForUser(newUserData));
            }
            else {
                // Creates request to disable the user.
                request = ScmSystemRequest.createDisableUserRequest(this, newUserData.getUsername());
            }
            // The enable or disable request is created before the access update. A reactivated
            // user whose restricted flag also changed gets both requests, in that order.
            request.createNewRequest();
        }

        // If the user is active and the restricted changed, then we need to create a request to update the restricted
        // status.
        if ((UserStatus.ACTIVE.equals(userStatus) && isRestrictedChange)) {
            // Get the set of repositories for the user.
            RepositoryList repositoryList = getRepositoryListForUser(newUserData);
            ScmSystemRequest request =
                ScmSystemRequest.createUpdateUserAccessRequest(this, newUserData.getUsername(), repositoryList);
            request.createNewRequest();
        }
    }

    /**
     * Create request to delete a user
     *
     * @param username username of user to delete
     */
    public void deleteUser(String username) {
        if (smLogger.isDebugEnabled()) {
            smLogger.debug("Creating request to delete user");
        }
        ScmSystemRequest request = ScmSystemRequest.createDeleteUserRequest(this, username);
        request.createNewRequest();
    }

    /**
     * Handle a project member has been added event. A member has been added to a project with access to repositoryPath.
     */
    @Override
    public void handleAddMemberEvent(ProjectKey projectId, RepositoryKey repositoryId, FolderPath repositoryPath,
                                     String repositoryDirectory, UserDO userData) {
        // If hosted mode, do nothing
        if (isHostedMode()) {
            if (smLogger.isDebugEnabled()) {
                smLogger.debug("Since hosted mode, request is not created for add member event");
            }
            return;
        }

        if (smLogger.isDebugEnabled()) {
            smLogger.debug("Creating request to grant a user access to a repository");
        }
        // A grant names only the repository and the username. The project and path arguments are
        // not used here.
        ScmRepositoryRequest request =
            ScmRepositoryRequest.createAccessGrantRequest(this, repositoryId, userData.getUsername());
        request.createNewRequest();
    }

    /**
     * Handle a project member has been removed event. A member has been removed from a project with access to
     * repositoryPath.
     */
    @Override
    public void handleRemoveMemberEvent(ProjectKey projectId, RepositoryKey repositoryId, FolderPath repositoryPath,
                                        String repositoryDirectory, UserDO userData) {
        // If hosted mode, do nothing
        if (isHostedMode()) {
            if (smLogger.isDebugEnabled()) {
                smLogger.debug("Since hosted mode, request is not created for remove member event");
            }
            return;
        }

        if (smLogger.isDebugEnabled()) {
            smLogger.debug("Creating request to revoke a users access from a repository");
        }
        // This mirrors the grant: it revokes access for one user on one repository.
        ScmRepositoryRequest request =
            ScmRepositoryRequest.createAccessRevokeRequest(this, repositoryId, userData.getUsername());
        request.createNewRequest();
    }

    /**
     * Change the visibility of a repository. The access list is set to the users with view access to the
     * repository path.
     */
    @Override
    public void setRepositoryVisibility(ProjectKey projectId, RepositoryKey repositoryId, FolderPath repositoryPath,
                                        String repositoryDirectory) {
        // If hosted mode, do nothing
        if (isHostedMode()) {
            if (smLogger.isDebugEnabled()) {
                smLogger.debug("Since hosted mode, request is not created for set repository visibility");
            }
            return;
        }

        AccessControlService access = ServiceUtil.getAccessControlService();

        // Set the ACL for the repository to the list of users with view access.
        if (smLogger.isDebugEnabled()) {
            smLogger.debug("Creating request to set a repository's visibility");
        }
        try {
            // The whole access list is replaced with the current view-access users, rather than
            // updated one user at a time.
            UserList userList = access.listUsersWithAccess(projectId, repositoryId, repositoryPath,
                    RepositoryType.CATEGORY_VIEW.VIEW);
            ScmRepositoryRequest request = ScmRepositoryRequest.createSetAccessListRequest(this, repositoryId, userList);
            request.createNewRequest();
        }
        catch (NoSuchObjectException e) {
            // The missing-object case is rethrown unchecked, because the overridden signature
            // declares no checked exception.
            throw new SfSystemException(e);
        }
    }

    /**
     * Deactivate a repository from the adapter.
     * <p>For unmanaged no configuration is done to the repository, so this method does nothing.</p>
     */
    @Override
    public void deactivateRepository(RepositoryKey repositoryId) {
        // do nothing.
    }

    /**
     * Initialize an external system on creation of the system. This method verifies the external system is reachable.
     */
    @Override
    public void initializeExternalSystem(NamedValue[] parameters) throws ExternalSystemInvalidException {
        if (smLogger.isDebugEnabled()) {
            smLogger.debug("Verifying the external system is reachable.");
        }
        try {
            // The adapter name tells the remote engine which adapter type is being verified.
            getSoapStub().verifyExternalSystem(getAdapterName());
        }
        catch (Exception e) {
            // Any failure, including an unreachable system, surfaces as SfSystemException rather
            // than the declared ExternalSystemInvalidException.
            throw new SfSystemException(e);
        }
    }

    /**
     * Set a users password in the scm.<p>
     * For the unmanaged adapter, this method does nothing since the password is not stored in the SCM.
     */
    @Override
    public void setPassword(String username, String password, String cryptedPassword) {
        if (smLogger.isDebugEnabled()) {
            smLogger.debug("Set password called on unmanaged SCM, ignoring.");
        }
    }

    //
    // Private Stuff
    //

    /**
     * Get list of repositories that the user has access to, or null if permission is denied.
     */
    private RepositoryList getRepositoryListForUser(UserDO userData) {
        AuthenticationService authService = ServiceUtil.getAuthenticationService();
        ScmService scm = ServiceUtil.getScmService();

        // The caller's identity is saved so it can be restored in the finally block.
        User currentUser = authService.getCurrentUserPOJO();
        // Repository listing is filtered by the current user's permissions, so the target user is
        // made current while listing.
        authService.setCurrentUser(userData);

        try {
            return scm.listRepositories(getSystemId());
        }
        catch (RBACPermissionDeniedException e) {
            // Denial yields null, not an empty list. Callers pass the null straight into their
            // requests.
            return null;
        }
        finally {
            // Runs on every exit path, so the caller's identity is restored even when listing
            // fails or is denied.
            authService.setCurrentUserPOJO(currentUser);
        }
    }

    /**
     * Check if hosted mode. If hosted mode is set, then SCM configuration is not performed. For virtual hosts there
     * is no external SCM system, so there is no configuration to perform. This method is used for those places that
     * want to call setup scripts to configure the SCM, but want to skip the step if in hosted mode.
     *
     * @return true if hosted mode, otherwise false
     */
    private boolean isHostedMode() {
        // Read on every call, so a configuration change takes effect without recreating the
        // adapter.
        return SfConfiguration.getConfiguration().getIsHostedMode();
    }
}
