package com.jalvinex.sf.server.integration.scm.cvsadapter;

import com.galroto.ctf.access.service.AccessControlService;
import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.common.exceptions.InvalidUsernameException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.core.service.CoreService;
import com.galroto.ctf.integration.service.IntegrationService;
import com.galroto.ctf.scm.service.ScmService;
import com.galroto.ctf.user.service.UserService;
import com.jalvinex.sf.common.access.rbac.RBACConstants;
import com.jalvinex.sf.common.configuration.SfGlobalOptions;
import com.jalvinex.sf.common.configuration.SfGlobalOptionsManager;
import com.jalvinex.sf.common.execution.UserAlreadyExistsFault;
import com.jalvinex.sf.common.filter.BooleanFilter;
import com.jalvinex.sf.common.filter.Filter;
import com.jalvinex.sf.common.filter.FilterAndCombiner;
import com.jalvinex.sf.common.filter.StringFilter;
import com.jalvinex.sf.common.user.UserStatus;
import com.jalvinex.sf.externalintegration.IntegrationFault;
import com.jalvinex.sf.server.apps.scm.RepositoryListQuery;
import com.jalvinex.sf.server.common.querygenerator.Query;
import com.jalvinex.sf.server.common.querygenerator.QueryConstants;
import com.jalvinex.sf.server.common.querygenerator.clause.EqualityClause;
import com.jalvinex.sf.server.common.querygenerator.element.FieldElement;
import com.jalvinex.sf.server.common.util.NewServiceLookupUtil;
import com.jalvinex.sf.server.fields.sfmain.ProjectMembershipFields;
import com.jalvinex.sf.server.integration.scm.SynchronizedManagedScmAdapter;
import com.jalvinex.sf.server.integration.scm.soap.CvsSoapStub;
import com.jalvinex.sf.server.integration.scm.soap.ScmSoapStub;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.event.UserEvent;
import com.jalvinex.sf.server.services.integration.ExternalSystemDO;
import com.jalvinex.sf.server.services.integration.ExternalSystemInvalidException;
import com.jalvinex.sf.server.services.scm.RepositoryDO;
import com.jalvinex.sf.server.services.scm.RepositoryList;
import com.jalvinex.sf.server.services.scm.RepositoryRow;
import com.jalvinex.sf.server.services.scm.ScmLimitationException;
import com.jalvinex.sf.server.services.search.SearchQuerySyntaxException;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.services.user.UserList;
import com.jalvinex.sf.server.services.user.UserListFilter;
import com.jalvinex.sf.server.services.user.UserRow;
import com.jalvinex.sf.server.types.ExternalSystemKey;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.NamedValue;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.RepositoryKey;
import com.jalvinex.sf.server.types.RepositoryType;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Keeps CVS accounts and repository access in step with site users and repository visibility
 * through the SOAP stub. Two shared groups are kept: "sfall" for every pushed user and "sfunrest"
 * for users who are not restricted. Each repository also has its own access group, named by the
 * repository guid.
 */
@SuppressWarnings("unchecked")
public class CvsAdapter extends SynchronizedManagedScmAdapter implements CvsAdapterIF {

    private static final Logger smLogger = Logger.getLogger(CvsAdapter.class);

    /**
     * Appended to the host and port when the stub is built in createSoapStub.
     */
    private static final String SOAP_PATH = "/integration/services/CvsScmServerDaemon";

    /**
     * Only systems in the SCM adapter category are initialized remotely; other categories only get
     * the system lookup.
     */
    public void initializeExternalSystem() throws ExternalSystemInvalidException {
        // first create the SOAP stub
        CvsSoapStub stub = getCvsSoapStub();
        // find out what adapter category (SCM) is
        IntegrationService integrationService = ServiceUtil.getIntegrationService();
        ExternalSystemDO extSystem = null;
        try {
            extSystem = integrationService.getExternalSystemData(new ExternalSystemKey(getSystemId()));
        } catch (NoSuchObjectException e) {
            smLogger.error("No SystemId found for " + getSystemId(), e);
            throw new SfSystemException("No SystemId found for " + getSystemId(), e);
        }
        assert extSystem != null;

        // second invoke initializeExternalSystem of the external system
        if ("SCM".equals(extSystem.getAdapterCategory())) {
            try {
                stub.initializeExternalSystem(getSystemId().getGuid());
            } catch (Exception e) {
                // the exception type is not preserved by the remote call, so the
                // message is analyzed to find out what went wrong

                String message = "Unable to initialize external system. Another integration already exists";
                String message2 = "Unable to write properties";

                // The remote call does not preserve the exception type, so this matches on message
                // text. Only these two texts become ExternalSystemInvalidException, which reports
                // a parameter problem to the user. Any other failure, or a change of wording on
                // the remote side, becomes an SfSystemException.
                if (e.getMessage() == null
                        || ((!e.getMessage().contains(message)) && (!e.getMessage().contains(message2)))) {
                    throw new SfSystemException(e);
                }

                throw new ExternalSystemInvalidException("Verify parameters for valid hostname. Detailed Error: "
                        + e.getMessage());
            }
        }
    }

    /**
     * Runs the remote initialization first; if it throws, no users are pushed. Afterwards "sfall"
     * receives every non-removed user with a password, and "sfunrest" receives the subset who are
     * not restricted.
     */
    @Override
    public void initializeExternalSystem(NamedValue[] parameters) throws ExternalSystemInvalidException {
        // inviking the actual SOAP call
        initializeExternalSystem();
        UserService user = ServiceUtil.getUserService();
        // populate users into their respective access lists
        UserList allUsers;
        try {
            allUsers = user.listNonRemovedUsers(null);
        } catch (SearchQuerySyntaxException e) {
            throw new SfSystemException(e);
        }
        List<String> unrestrictedUsers = new ArrayList<String>();
        List<String> userNameList = new ArrayList<String>();
        int iCounter = 0;
        for (Object anAllUsers : allUsers) {
            UserRow userRow = (UserRow) anAllUsers;

            // Users whose password is null are left out of both groups here. synchronizeSystem, by
            // contrast, adds every non-removed user.
            if (userRow.getPassword() != null) {
                userNameList.add(userRow.getUsername());
                if (!userRow.getIsRestrictedUser()) {
                    unrestrictedUsers.add(userRow.getUsername());
                }
            }
        }
        String[] allUsernames = userNameList.toArray(new String[0]);
        addUsersToAccessGroup(allUsernames, "sfall");

        // Copies the list into an array of the same size and order.
        String[] unrestrictedUsernames = new String[unrestrictedUsers.size()];
        iCounter = 0;
        for (Object unrestrictedUser : unrestrictedUsers) {
            unrestrictedUsernames[iCounter++] = (String) unrestrictedUser;
        }
        addUsersToAccessGroup(unrestrictedUsernames, "sfunrest");
    }

    /**
     * Creates and returns the SOAP stub for the SCM system.
     * 
     * @param isSecure
     *            true if its a secure stub
     * @param host
     *            the host
     * @param port
     *            the port
     * @return the SOAP stub
     */
    @Override
    public ScmSoapStub createSoapStub(boolean isSecure, String host, int port)
            throws ExternalSystemInvalidException {
        // get the options
        SfGlobalOptions options = SfGlobalOptionsManager.getOptions();
        // get the stub
        return new CvsSoapStub(isSecure, host, port, SOAP_PATH, options
                .getOption("sfmain.integration.security.shared_secret"), options.getOptionInt("scm.soap.timeout",
                Integer.MAX_VALUE), options.getOptionInt("scm.sync.permissions.soap.timeout", Integer.MAX_VALUE));
    }

    /**
     * Handles CREATE, UPDATE, DELETE user events.
     * 
     * @param event
     *            the user event
     */
    @Override
    public void handleUserEvent(UserEvent event) throws ScmLimitationException {
        // A "create" event uses only the update object and a "delete" event uses only the
        // original. An "update" event reads both.
        UserDO originalData = (UserDO) event.getOriginalDO();
        UserDO changedData = (UserDO) event.getUpdateDO();
        // on user update we should do something only if it becomes restricted or
        // removed or inactive
        if (event.getEventOperation().equals("update")) {
            // check if now user becomes restricted or removed
            boolean isRestrictedChange = (originalData.getIsRestrictedUser() != changedData.getIsRestrictedUser());
            boolean isStatusChange = !originalData.getStatus().equals(changedData.getStatus());
            // Expiry is inferred from the full name alone: it must change and the new name must
            // end with "(expired)". For example, "Jo Smith" changing to "Jo Smith (expired)"
            // counts; a name that already ended that way and does not change does not count.
            boolean isPCKExpiredUser = !originalData.getFullName().equals(changedData.getFullName())
                    && changedData.getFullName().endsWith("(expired)");
            // or if user has become inactive
            if (isRestrictedChange || isStatusChange || isPCKExpiredUser) {
                // Updates that touch none of these three aspects, such as an email change, send
                // nothing to CVS.
                updateUser(changedData, originalData, isRestrictedChange, isStatusChange, isPCKExpiredUser);
            }
        } else if (event.getEventOperation().equals("create")) {
            createUser(changedData);
        } else if (event.getEventOperation().equals("delete")) {
            deleteUser(originalData.getUsername());
        }
    }

    /**
     * Creates a user.
     * 
     * @param userData
     *            the user data
     */
    public void createUser(UserDO userData) throws ScmLimitationException {
        // Steps run in this order: create the account, add it to the groups, rebuild the affected
        // repository lists, and set the status last. An inactive user is therefore created and
        // grouped first, then disabled.
        AccessControlService access = ServiceUtil.getAccessControlService();
        String username = userData.getUsername();

        // - create "user" with "encrypted password"
        try {
            // An existing account is tolerated, so updateUser can reuse this method when a user
            // leaves REMOVED.
            createUserOnExternalSystem(username);
        } catch (UserAlreadyExistsFault f) {
            // ignore if user already exists
        }

        // once the user is created, we need to add them to the sfall group
        // and if they are not restricted, also add them to the common
        // sfunrest group.
        addUsersToAccessGroup(new String[] {username}, "sfall");
        if (!userData.getIsRestrictedUser()) {
            addUsersToAccessGroup(new String[] {username}, "sfunrest");
        }

        // then we need to add the new user to their repositories with RBAC
        // access.
        // --- For the new user, get a list of all repositories.
        // --- For each repository in a project with restricted members,
        // --- check the access level and recalculate the repository's
        // --- access list if it is unrestricted.
        Set projectsWithRestrictedMembers = getProjectsWithRestrictedUsers();

        // Only repositories the user may view are listed. Only those in projects with restricted
        // members get their explicit access list rebuilt.
        try {
            Query reposQuery = RepositoryListQuery.getQueryWithPermission(getSystemId(), username);
            RepositoryList repositoryList = (RepositoryList) reposQuery.execute(new RepositoryList());
            for (Object aRepositoryList : repositoryList) {
                RepositoryRow row = (RepositoryRow) aRepositoryList;
                // only projects that have members whose
                // "is_restricted_user" field is true need special handling.
                if (projectsWithRestrictedMembers.contains(row.getProjectId())) {
                    // modify the repository ACL now for that user
                    // by fetching the repository and then checking the
                    // access security setting.
                    RepositoryKey repositoryId = (RepositoryKey) row.getId();
                    ProjectKey projectId = row.getProjectId();
                    FolderPath folderPath = row.getPath();
                    Integer accessLevel = access.getObjectVisibility(projectId, folderPath,
                            RepositoryType.CATEGORY_VIEW.VIEW);
                    if (RBACConstants.DEFAULT_USER_CLASS_UNRESTRICTED.equals(accessLevel)) {
                        handleUnrestrictedProject(repositoryId, folderPath, row.getRepositoryPath());
                    }
                }
            }
        } catch (RBACPermissionDeniedException e) {
            // ignore, since we simply don't add them to any repositories.
        } catch (InvalidUsernameException e) {
            throw new SfSystemException(e);
        } catch (NoSuchObjectException e) {
            throw new SfSystemException(e);
        }

        // if user is inactive, disable after creation
        setUsersStatus(new String[] {username}, new String[] {userData.getStatus().toString()});
    }

    /**
     * Returns the distinct ids of projects that have at least one restricted member. The set is
     * empty when no such project exists.
     */
    private Set getProjectsWithRestrictedUsers() {
        Query query = new Query();

        ProjectMembershipFields pmFields = new ProjectMembershipFields();
        // get the project id field from the membership table.
        FieldElement projectIdField = query.addMember(pmFields.project().id(), "project_id");
        // get the is restricted user field from the user table
        FieldElement userRestrictionField = query.addMember(pmFields.member().isRestrictedUser(), "user_restricted");
        // set the query to be "distinct"
        query.setDistinct(true);
        // build the where clause so that only restricted users
        // matching this membership are returned.
        query.addWhere(new EqualityClause(userRestrictionField, EqualityClause.EQUALS, QueryConstants.BOOLEAN_TRUE));
        // identify what should be returned.

        query.addSelect(projectIdField);
        // return the distinct projects.
        return (Set) query.selectSingle(new HashSet(), null);
    }

    /**
     * Create user on external system, using the NEW way of querying the user's encrypted password if we can.
     * 
     * @param username
     *            the username to create
     */
    protected void createUserOnExternalSystem(String username) throws UserAlreadyExistsFault {
        com.galroto.ctf.common.services.user.UserService userService = NewServiceLookupUtil.getInstance()
                .getNewUserService();
        String encryptedPassword;
        try {
            encryptedPassword = userService.getPassword(username);
        } catch (InvalidUsernameException e) {
            // An unknown username still gets an account, created with a null password.
            encryptedPassword = null;
        }

        try {
            // UserAlreadyExistsFault is not caught here and reaches the caller. Every caller in
            // this class ignores it.
            getCvsSoapStub().createUser(username, encryptedPassword);
        } catch (IntegrationFault integrationFault) {
            throw new SfSystemException(integrationFault);
        }
    }

    /**
     * Updates a user.
     * 
     * @param newUserData
     *            the user data
     * @param originalData
     *            the user original data
     * @param isRestrictedChange
     *            if the user's restricted flag has changed
     * @param isStatusChanged
     *            if the user's status has changed
     * @param isPCKExpiredUser
     *            if the user is PCK and now expired based on the differences in their name attribute - "(expired)"
     */
    protected void updateUser(UserDO newUserData, UserDO originalData, boolean isRestrictedChange,
            boolean isStatusChanged, boolean isPCKExpiredUser)
            throws ScmLimitationException {
        // Group changes and repository list rebuilds happen only when the restricted flag changed.
        // After that, at most one status action runs.
        AccessControlService access = ServiceUtil.getAccessControlService();
        String username = newUserData.getUsername();

        if (isRestrictedChange) {
            // take the user out of the unrestricted access group, or add them to it.
            if (newUserData.getIsRestrictedUser()) {
                // A user who became restricted leaves "sfunrest". Repository lists rebuilt below
                // then grant access only through project membership.
                removeUsersFromAccessGroup(new String[] {username}, "sfunrest");
            } else {
                addUsersToAccessGroup(new String[] {username}, "sfunrest");
            }

            // add to the overall user list
            addUsersToAccessGroup(new String[] {username}, "sfall");

            // for the user, get a list of all repositories, then for
            // each repository, get the access level, and if the repository
            // is unrestricted, recalculate the list of users in the repository.
            try {
                // Unlike createUser, every viewable repository is checked, whatever the project's
                // membership.
                Query reposQuery = RepositoryListQuery.getQueryWithPermission(getSystemId(), username);
                RepositoryList repositoryList = (RepositoryList) reposQuery.execute(new RepositoryList());
                for (Object aRepositoryList : repositoryList) {
                    RepositoryRow row = (RepositoryRow) aRepositoryList;
                    // modify the repository ACL now for that user
                    // by fetching the repository and then checking the
                    // access security setting.
                    RepositoryKey repositoryId = (RepositoryKey) row.getId();
                    ProjectKey projectId = row.getProjectId();
                    FolderPath folderPath = row.getPath();
                    Integer accessLevel = access.getObjectVisibility(projectId, folderPath,
                            RepositoryType.CATEGORY_VIEW.VIEW);
                    if (RBACConstants.DEFAULT_USER_CLASS_UNRESTRICTED.equals(accessLevel)) {
                        handleUnrestrictedProject(repositoryId, folderPath, row.getRepositoryPath());
                    }
                }
            } catch (RBACPermissionDeniedException e) {
                // ignore, since we simply don't add them to any repositories.
            } catch (NoSuchObjectException e) {
                throw new SfSystemException(e);
            } catch (InvalidUsernameException e) {
                throw new SfSystemException(e);
            }
        }

        // update the statuses, if changed, only if changed.
        if (isStatusChanged && UserStatus.REMOVED.equals(originalData.getStatus())) {
            // A user coming back from REMOVED lost both group memberships in deleteUser. The full
            // createUser path restores those groups and the repository access lists, then sets the
            // new status.
            createUser(newUserData);
        } else if (isStatusChanged) {
            try {
                // For any other status change, make sure the account exists before pushing the new
                // status. An existing account is expected and ignored.
                createUserOnExternalSystem(username);
            } catch (UserAlreadyExistsFault f) {
                // ignore if user already exists
            }
            setUsersStatus(new String[] {username}, new String[] {newUserData.getStatus().toString()});
        }
        // if user is migrated in PCK then his PCK user name is changed
        // to PCKUserName+(expired) and status is ACTIVE
        // in that case we should explicitly disable user
        else if (isPCKExpiredUser && UserStatus.ACTIVE.equals(newUserData.getStatus())) {
            // The name-based expiry only acts when the status did not change and the new status is
            // ACTIVE. The account is then disabled, even though the site still shows it as active.
            setUsersStatus(new String[] {username}, new String[] {UserStatus.DISABLED.toString()});
        }
    }

    /**
     * Deletes a user.
     * 
     * @param username
     *            the username to delete
     */
    public void deleteUser(String username) {
        // mark the user as removed
        // we don't delete them outright
        removeUsersFromAccessGroup(new String[] {username}, "sfall");
        // The account is kept. Leaving both groups ends its shared access, and the REMOVED status
        // is pushed last.
        removeUsersFromAccessGroup(new String[] {username}, "sfunrest");
        setUsersStatus(new String[] {username}, new String[] {UserStatus.REMOVED.toString()});
    }

    /**
     * Handles adding a repository member. The project id is input primarily for convenience/performance.
     * 
     * @param projectId
     *            the project id which contains the repository
     * @param repositoryId
     *            the repository id of the added repository
     * @param repositoryPath
     *            the repository path
     * @param userData
     *            the user data
     */
    @Override
    public void handleAddMemberEvent(ProjectKey projectId, RepositoryKey repositoryId, FolderPath repositoryPath,
            String repositoryDirectory, UserDO userData)
            throws ScmLimitationException {
        // Only MEMBER and NONE levels track individual members here. At ALL or AUTHENTICATED the
        // change does not alter access, so nothing is sent.
        AccessControlService access = ServiceUtil.getAccessControlService();
        Integer level = access.getObjectVisibility(projectId, repositoryPath, RepositoryType.CATEGORY_VIEW.VIEW);
        try {
            if (level.equals(RBACConstants.DEFAULT_USER_CLASS_MEMBER)
                    || level.equals(RBACConstants.DEFAULT_USER_CLASS_NONE)) {
                // if we only have "members" allowed, then we can just add the user.
                setRepositoryAccessLevel(repositoryDirectory, repositoryId, level);
                // add the user's username
                addUsersToAccessGroup(new String[] {userData.getUsername()}, repositoryId.getGuid());
            } else if (level.equals(RBACConstants.DEFAULT_USER_CLASS_UNRESTRICTED)) {
                // for restricted
                handleUnrestrictedProject(repositoryId, repositoryPath, repositoryDirectory);
            }

        } catch (NoSuchObjectException e) {
            throw new SfSystemException(e);
        }
    }

    /**
     * Handles removing a repository member. The project id is input primarily for convenience/performance.
     * 
     * @param projectId
     *            the project id which contains the repository
     * @param repositoryId
     *            the repository id of the removed repository
     * @param repositoryPath
     *            the repository path
     * @param userData
     *            the user data
     */
    @Override
    public void handleRemoveMemberEvent(ProjectKey projectId, RepositoryKey repositoryId, FolderPath repositoryPath,
            String repositoryDirectory, UserDO userData)
            throws ScmLimitationException {
        // Mirrors handleAddMemberEvent. At ALL or AUTHENTICATED nothing is sent.
        AccessControlService access = ServiceUtil.getAccessControlService();
        Integer level = access.getObjectVisibility(projectId, repositoryPath, RepositoryType.CATEGORY_VIEW.VIEW);
        try {
            if (level.equals(RBACConstants.DEFAULT_USER_CLASS_MEMBER)
                    || level.equals(RBACConstants.DEFAULT_USER_CLASS_NONE)) {
                // if we only have "members" allowed, then we can just remove the user.
                setRepositoryAccessLevel(repositoryDirectory, repositoryId, level);
                // remove the user's username
                removeUsersFromAccessGroup(new String[] {userData.getUsername()}, repositoryId.getGuid());
            } else if (level.equals(RBACConstants.DEFAULT_USER_CLASS_UNRESTRICTED)) {
                // if we have restricted users, it doesn't matter much if the user was presently a member of the
                // group or not. the change to their membership only impacts restricted users.
                handleUnrestrictedProject(repositoryId, repositoryPath, repositoryDirectory);
            }
        } catch (NoSuchObjectException e) {
            throw new SfSystemException(e);
        }
    }

    /**
     * Set user statuses.
     * 
     * @param usernames
     *            the usernames to set it for
     * @param statuses
     *            the statuses to set on the user
     */
    public void setUsersStatus(String[] usernames, String[] statuses) {
        // The two arrays are parallel: statuses[i] applies to usernames[i].
        try {
            getCvsSoapStub().setUsersStatus(usernames, statuses);
        } catch (Exception e) {
            throw new SfSystemException(e);
        }
    }

    /**
     * Synchronizes the system.
     */
    @Override
    public void synchronizeSystem() {
        // Only adds users to groups and pushes statuses. No one is removed from "sfall" or
        // "sfunrest" here.
        UserService userService = ServiceUtil.getUserService();

        try {
            // create a list of all valid users, plus a list of unrestricted
            // users and their current status.
            List<String> allUsers = new ArrayList<String>();
            List<String> unrestrictedUsers = new ArrayList<String>();
            List<String> statusList = new ArrayList<String>();

            // get all users that are "non-removed"
            UserList userList = userService.listNonRemovedUsers(null);
            for (Object aUserList : userList) {
                UserRow userRow = (UserRow) aUserList;
                allUsers.add(userRow.getUsername());
                // This list is kept index-aligned with allUsers for setUsersStatus.
                statusList.add(userRow.getStatus());
                if (!userRow.getIsRestrictedUser()) {
                    unrestrictedUsers.add(userRow.getUsername());
                }
            }

            if (smLogger.isDebugEnabled()) {
                smLogger.debug("synchronizeSystem(" + getSystemId() + "): adding ALL_USERS (" + allUsers.size() + "), "
                        + "UNRESTRICTED_USERS (" + unrestrictedUsers.size() + ") to system.");
            }

            String[] allArray = allUsers.toArray(new String[allUsers.size()]);
            // add all the users to the permissions server
            addUsersToAccessGroup(allArray, "sfall");
            // add all unrestricted users specifically
            addUsersToAccessGroup(unrestrictedUsers.toArray(new String[unrestrictedUsers.size()]),
                    "sfunrest");

            // set all users' status
            setUsersStatus(allArray, statusList.toArray(new String[statusList.size()]));
        } catch (SearchQuerySyntaxException e) {
            // should not happen
            throw new SfSystemException(e);
        }
    }

    /**
     * Sets the visibility of a repository.
     * 
     * @param projectId
     *            the project id which contains the repository
     * @param repositoryId
     *            the repository id
     * @param repositoryPath
     *            the repository path
     * @param repositoryDirectory
     *            the repository directory
     */
    @Override
    public void setRepositoryVisibility(ProjectKey projectId, RepositoryKey repositoryId, FolderPath repositoryPath,
            String repositoryDirectory)
            throws ScmLimitationException {
        AccessControlService access;
        try {
            access = ServiceUtil.getAccessControlService();
            Integer level = access.getObjectVisibility(projectId, repositoryPath, RepositoryType.CATEGORY_VIEW.VIEW);
            // At ALL or AUTHENTICATED only the level is needed. Any repository group left behind
            // is cleared separately by synchronizeRepository.
            if (RBACConstants.DEFAULT_USER_CLASS_ALL.equals(level)
                    || RBACConstants.DEFAULT_USER_CLASS_AUTHENTICATED.equals(level)) {
                // if all or authenticated, just set the repository access level.
                setRepositoryAccessLevel(repositoryDirectory, repositoryId, level);
            } else if (level.equals(RBACConstants.DEFAULT_USER_CLASS_MEMBER)
                    || level.equals(RBACConstants.DEFAULT_USER_CLASS_NONE)) {
                // if we only have "members" allowed, we can just
                // set the repository access level directly
                setRepositoryAccessLevel(repositoryDirectory, repositoryId, level);
                // , then we should strip the list of all existing users from the repository
                // and re-add the members to it.
                setRepositoryUserList(projectId, repositoryId, level);
            } else if (level.equals(RBACConstants.DEFAULT_USER_CLASS_UNRESTRICTED)) {
                // for restricted
                handleUnrestrictedProject(repositoryId, repositoryPath, repositoryDirectory);
            }
        } catch (NoSuchObjectException e) {
            throw new SfSystemException(e);
        }
    }

    /**
     * Sets the access of a repository with unrestricted visibility, depending on whether its project has restricted
     * members.
     * 
     * @param repositoryId
     *            the repository id
     * @param folderPath
     *            the folder path
     * @param repositoryDir
     *            the repository directory
     */
    private void handleUnrestrictedProject(RepositoryKey repositoryId, FolderPath folderPath, String repositoryDir)
            throws NoSuchObjectException, ScmLimitationException {
        // For a repository with unrestricted visibility. If the project has no restricted members,
        // the CVS level is set to UNRESTRICTED and the access list is left as it is. Otherwise,
        // access is narrowed to NONE plus an explicit list of every non-removed unrestricted user
        // and the project's restricted members.
        CoreService core = ServiceUtil.getCoreService();
        UserService user = ServiceUtil.getUserService();
        ProjectPath projectPath = folderPath.getProjectPath();
        // The project key is derived from the folder path rather than passed in.
        ProjectKey projectId = core.getProjectKey(projectPath);
        // first get the restricted members of the project
        List restrictedMembers = core.listRestrictedMembers(projectId);
        // get the access level of the repository
        Integer scmLevel = getAccessLevel(repositoryId, repositoryDir);
        if (restrictedMembers.size() == 0) {
            // not restricted - so set level "unrestricted" as appropriate.
            if (!scmLevel.equals(RBACConstants.DEFAULT_USER_CLASS_UNRESTRICTED)) {
                // Skips the remote call when the CVS level already matches.
                setRepositoryAccessLevel(repositoryDir, repositoryId, RBACConstants.DEFAULT_USER_CLASS_UNRESTRICTED);
            }
        } else {
            // restricted - get list of "unrestricted users who are not removed" plus the restricted members
            UserList unrestricted;
            try {
                Filter unrestrictedFilter =
                        BooleanFilter.newEqualsFilter(UserListFilter.IS_RESTRICTED_USER, Boolean.FALSE);
                // Disabled users still match this filter. Only REMOVED users are left out.
                Filter unremovedUserFilter = StringFilter.newNotEqualsFilter(UserListFilter.STATUS,
                        UserStatus.REMOVED.toString());
                Filter filter = new FilterAndCombiner(new Filter[] {unrestrictedFilter, unremovedUserFilter});
                unrestricted = user.listUsers(filter, false);

            } catch (SearchQuerySyntaxException e) {
                throw new SfSystemException(e);
            }
            // The array is sized exactly and filled in two passes, unrestricted users first. For
            // example, 3 unrestricted users and 2 restricted members give 5 entries at indexes 0
            // to 4.
            String[] usernames = new String[unrestricted.size() + restrictedMembers.size()];
            int jCounter = 0;
            for (Object anUnrestricted : unrestricted) {
                UserRow userRow = (UserRow) anUnrestricted;
                usernames[jCounter++] = userRow.getUsername();
            }
            for (Object restrictedMember : restrictedMembers) {
                usernames[jCounter++] = (String) restrictedMember;
            }
            // now set the access list so only those users (who are unrestricted, plus the restricted members of this
            // project) have access

            setAccessList(usernames, repositoryId);
            // set the repository access to "none" unless it already is that.
            if (!RBACConstants.DEFAULT_USER_CLASS_NONE.equals(scmLevel)) {
                // Under NONE, only the explicit list set just above grants access. That list is
                // written before the level changes.
                setRepositoryAccessLevel(repositoryDir, repositoryId, RBACConstants.DEFAULT_USER_CLASS_NONE);
            }
        }
    }

    /**
     * Replaces the repository's access list. At NONE it holds users with view permission on the
     * repository; at MEMBER it holds the project's active members. Any other level throws
     * IllegalArgumentException, and setRepositoryVisibility calls this only with those two.
     */
    private void setRepositoryUserList(ProjectKey projectId, RepositoryKey repositoryId, Integer level)
            throws NoSuchObjectException, ScmLimitationException {
        AccessControlService access = ServiceUtil.getAccessControlService();
        CoreService core = ServiceUtil.getCoreService();
        if (smLogger.isDebugEnabled()) {
            smLogger.debug("Processing Repository: " + repositoryId);
        }
        UserList accessUsers;

        if (level.equals(RBACConstants.DEFAULT_USER_CLASS_NONE)) {
            // get a list of all users with view permission on the repository.
            accessUsers = access.listUsersWithPermissionOnObject(repositoryId,
                    RepositoryType.CATEGORY_VIEW.VIEW, false, false, true, false, false, false);
        } else if (level.equals(RBACConstants.DEFAULT_USER_CLASS_MEMBER)) {
            // get the list of all ACTIVE members of the parent project only
            accessUsers = (UserList) core.getActiveProjectMembers(projectId);
        } else {
            throw new IllegalArgumentException("Only member and rbac levels allowed");
        }
        if (smLogger.isDebugEnabled()) {
            smLogger.debug("User Access List: " + accessUsers);
        }
        // create a username list
        // add each of these users to the user list of the method.
        int index = 0;
        String[] usernames = new String[accessUsers.size()];
        for (Iterator iterator = accessUsers.iterator(); iterator.hasNext();) {
            UserRow userRow = (UserRow) iterator.next();
            usernames[index++] = userRow.getUsername();
        }

        setAccessList(usernames, repositoryId);
    }

    /**
     * Sets the access level of a repository.
     * 
     * @param repositoryDirectory
     *            the repository directory
     * @param repositoryId
     *            the repository id
     * @param level
     *            the access level
     */
    public void setRepositoryAccessLevel(String repositoryDirectory, RepositoryKey repositoryId, Integer level) {
        try {
            // The level is sent as its decimal string.
            getSoapStub().setRepositoryAccessLevel(repositoryDirectory, repositoryId.getGuid(), level.toString());
        } catch (Exception e) {
            throw new SfSystemException(e);
        }
    }

    /**
     * Returns the access level for a repository.
     * 
     * @param repositoryKey
     *            the repository key
     * @param repositoryDirectory
     *            the repository directory
     * @return the access level
     */
    public Integer getAccessLevel(RepositoryKey repositoryKey, String repositoryDirectory) {
        try {
            return getCvsSoapStub().getAccessLevel(repositoryKey.getGuid(), repositoryDirectory);
        } catch (Exception e) {
            throw new SfSystemException(e);
        }
    }

    @Override
    public String getScmViewerUrl(String repositoryDirName, String file, String version, boolean showDiff) {
        return CvsUtil.scmViewerUrl(getBaseScmViewerUrl(), repositoryDirName, file, version, showDiff);
    }

    /**
     * Called when a repository is deactivated.
     * 
     * @param repositoryId
     *            the repository id
     * @throws NoSuchObjectException
     *             if the repository does not exist
     */
    @Override
    public void deactivateRepository(RepositoryKey repositoryId) throws NoSuchObjectException, ScmLimitationException {
        // revoke access for all users
        ScmService scm = ServiceUtil.getScmService();

        // Access is revoked on the CVS side before the parent class deactivates the repository.
        RepositoryDO repositoryData = scm.getRepositoryData(repositoryId);
        setRepositoryAccessLevel(repositoryData.getRepositoryPath(), repositoryId,
                RBACConstants.DEFAULT_USER_CLASS_NONE);
        // call super
        super.deactivateRepository(repositoryId);
    }

    /**
     * Synchronizes a repository.
     * 
     * @param repositoryKey
     *            the repository key
     */
    @Override
    public void synchronizeRepository(RepositoryKey repositoryKey) throws NoSuchObjectException, ScmLimitationException {
        // Order matters here: the repository is set up first, then visibility is applied, then any
        // leftover group is cleared. The level is read before setRepositoryVisibility runs, but
        // clearUnusedRepositoryGroup checks the remote level again before clearing anything.
        AccessControlService access = ServiceUtil.getAccessControlService();
        ScmService scm = ServiceUtil.getScmService();

        // get the repository
        RepositoryDO repositoryData = scm.getRepositoryData(repositoryKey);
        if (smLogger.isDebugEnabled()) {
            smLogger.debug("synchronizeRepository(" + repositoryKey.getGuid() + "): processing repository "
                    + repositoryData.getRepositoryPath());
        }
        String systemId = repositoryData.getSystemId().getGuid();

        // setup the repository
        setupRepository(systemId, repositoryKey.getGuid(), repositoryData.getRepositoryPath());

        // get the visibility level of the repository
        Integer level = access.getObjectVisibility(repositoryData.getProjectId(), repositoryData.getPath(),
                RepositoryType.CATEGORY_VIEW.VIEW);

        // set the repository visibility
        setRepositoryVisibility(repositoryData.getProjectId(), repositoryKey, repositoryData.getPath(), repositoryData
                .getRepositoryPath());

        // if the repository happens to be unrestricted, authenticated or everyone access.
        if (RBACConstants.DEFAULT_USER_CLASS_UNRESTRICTED.equals(level)
                || RBACConstants.DEFAULT_USER_CLASS_AUTHENTICATED.equals(level)
                || RBACConstants.DEFAULT_USER_CLASS_ALL.equals(level)) {
            // clear the list of any existing accessors of the repository group
            // unless the repository uses member or none access.
            clearUnusedRepositoryGroup(repositoryKey, repositoryData.getRepositoryPath());
        }
    }

    /**
     * Checks the level on the CVS side again instead of trusting the caller. A repository in a
     * project with restricted members was just set to NONE by handleUnrestrictedProject, so its
     * explicit list is kept rather than wiped.
     */
    private void clearUnusedRepositoryGroup(RepositoryKey repositoryKey, String repositoryDirectory)
            throws NoSuchObjectException, ScmLimitationException {
        // now get the current access level for the repository
        Integer accessLevel = getAccessLevel(repositoryKey, repositoryDirectory);
        if (!RBACConstants.DEFAULT_USER_CLASS_MEMBER.equals(accessLevel)
                && !RBACConstants.DEFAULT_USER_CLASS_NONE.equals(accessLevel)) {
            setAccessList(new String[] {}, repositoryKey);
        }
    }

    /**
     * Creates the authorized_keys file for a user on the external system.
     * 
     * @param username
     *            Username representing the user whose authorized_keys file to added.
     * @param authorizedKeys
     *            Public SSH key information representing the authorized_keys file.
     */
    @Override
    public void createAuthorizedKeysFile(String username, String authorizedKeys) {

        try {
            getCvsSoapStub().createAuthorizedKeysFile(username, authorizedKeys);
        } catch (Exception e) {
            throw new SfSystemException(e);

        }

    }

    /**
     * Returns the cvs adapter stub.
     * 
     * @return the stub material.
     */
    private CvsSoapStub getCvsSoapStub() {
        // The cast holds for stubs built by createSoapStub, which always returns a CvsSoapStub.
        return (CvsSoapStub) getSoapStub();
    }

    /**
     * This method handles looking up the new user's passwords and then setting them to the external systems; the
     * users are queued for the mail that tells them of their account.
     * 
     * @param newUsers
     *            the users who are new
     */
    @Override
    protected void handleNewUserPassword(String[] newUsers) {
        // Pushes the stored encrypted password for each new user. Usernames that no longer resolve
        // are skipped, and the remaining users are still processed.
        com.galroto.ctf.common.services.user.UserService userService = NewServiceLookupUtil.getInstance()
                .getNewUserService();
        for (String username : newUsers) {
            try {
                String encryptedPassword = userService.getPassword(username);
                setPassword(username, null, encryptedPassword);
            } catch (InvalidUsernameException e) {
                continue;
            }
        }
        super.handleNewUserPassword(newUsers);
    }

    @Override
    public void deleteExternalSystem() {
        try {
            // The remote side identifies the system by its guid.
            getCvsSoapStub().deleteExternalSystem(getSystemId().getGuid());
        } catch (Exception e) {
            throw new SfSystemException(e);
        }
    }
}
