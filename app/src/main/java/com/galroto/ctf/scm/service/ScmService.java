package com.galroto.ctf.scm.service;

import com.galroto.ctf.base.SfApplicationException;
import com.galroto.ctf.common.exceptions.InvalidUsernameException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.ObjectAlreadyExistsException;
import com.galroto.ctf.common.exceptions.VersionMismatchException;
import com.galroto.ctf.core.IFolder;
import com.galroto.ctf.scm.model.Repository;
import com.galroto.tf.server.apps.replication.domain.ReplicaServer;
import com.jalvinex.sf.common.InvalidNameException;
import com.jalvinex.sf.common.access.rbac.Operation;
import com.jalvinex.sf.common.filter.Filter;
import com.jalvinex.sf.common.filter.NoSuchFilterException;
import com.jalvinex.sf.server.apps.scm.CouldNotCreateReplicaCommandException;
import com.jalvinex.sf.server.apps.scm.IllegalCommandExecutionChangeException;
import com.jalvinex.sf.server.services.ServiceMetaData;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.access.rbac.RoleList;
import com.jalvinex.sf.server.services.event.Event;
import com.jalvinex.sf.server.services.event.GroupEvent;
import com.jalvinex.sf.server.services.event.GroupMembershipEvent;
import com.jalvinex.sf.server.services.event.ProjectEvent;
import com.jalvinex.sf.server.services.event.ProjectMembershipEvent;
import com.jalvinex.sf.server.services.event.ReplicaEvent;
import com.jalvinex.sf.server.services.event.RoleMembershipEvent;
import com.jalvinex.sf.server.services.event.TeamEvent;
import com.jalvinex.sf.server.services.event.UserEvent;
import com.jalvinex.sf.server.services.event.UserPasswordEvent;
import com.jalvinex.sf.server.services.scm.AuthorizedKeysList;
import com.jalvinex.sf.server.services.scm.CommitDO;
import com.jalvinex.sf.server.services.scm.CommitEvent;
import com.jalvinex.sf.server.services.scm.CommitList;
import com.jalvinex.sf.server.services.scm.CouldNotCreateReplicaException;
import com.jalvinex.sf.server.services.scm.CouldNotCreateRepositoryException;
import com.jalvinex.sf.server.services.scm.IllegalRepositoryMoveException;
import com.jalvinex.sf.server.services.scm.InvalidCommitMessageException;
import com.jalvinex.sf.server.services.scm.NoSuchRepositoryException;
import com.jalvinex.sf.server.services.scm.ReplicaCommandExecutionDO;
import com.jalvinex.sf.server.services.scm.ReplicaCommandExecutionList;
import com.jalvinex.sf.server.services.scm.ReplicaRepositoryList;
import com.jalvinex.sf.server.services.scm.ReplicaRequestDO;
import com.jalvinex.sf.server.services.scm.ReplicaRequestList;
import com.jalvinex.sf.server.services.scm.ReplicaServerDO;
import com.jalvinex.sf.server.services.scm.ReplicableScmExternalSystemList;
import com.jalvinex.sf.server.services.scm.RepositoryAccessRequestList;
import com.jalvinex.sf.server.services.scm.RepositoryDO;
import com.jalvinex.sf.server.services.scm.RepositoryList;
import com.jalvinex.sf.server.services.scm.RepositoryParamDO;
import com.jalvinex.sf.server.services.scm.RepositoryReplicaServerList;
import com.jalvinex.sf.server.services.scm.RepositoryRequestDO;
import com.jalvinex.sf.server.services.scm.RepositoryRequestList;
import com.jalvinex.sf.server.services.scm.RepositoryWithReplicasDO;
import com.jalvinex.sf.server.services.scm.RolePathListDO;
import com.jalvinex.sf.server.services.scm.ScmExternalSystemList;
import com.jalvinex.sf.server.services.scm.ScmFileList;
import com.jalvinex.sf.server.services.scm.ScmFileRow;
import com.jalvinex.sf.server.services.scm.ScmLimitationException;
import com.jalvinex.sf.server.services.scm.SystemRequestList;
import com.jalvinex.sf.server.services.search.SearchQuerySyntaxException;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.CommitKey;
import com.jalvinex.sf.server.types.ExternalSystemKey;
import com.jalvinex.sf.server.types.FolderKey;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.ItemPath;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.ReplicaCommandExecutionKey;
import com.jalvinex.sf.server.types.ReplicaServerKey;
import com.jalvinex.sf.server.types.RepositoryKey;
import com.jalvinex.sf.server.types.RequestKey;
import com.jalvinex.sf.server.types.RoleKey;
import com.jalvinex.sf.server.types.UserKey;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Local business interface of the ScmServiceImpl session bean.
 */
public interface ScmService {

    void start(ServiceMetaData serviceInfo) throws SfApplicationException;

    /**
     * Called automatically by the service layer when the project is created,
     * and initializes everything that needs to be created.
     *
     * @param projectId
     *            the Id of the project to initialize
     * @param rootFolderId
     *            the Id of the folder in which repositories for this project
     *            will be created.
     */
    void initialize(ProjectKey projectId, FolderKey rootFolderId);

    /**
     * Create a new repository under the specified project.
     *
     * @param project
     *            - path of the project to create the repository in.
     * @param repositoryDirectoryName
     *            - the directory name of the new repository.
     * @param title
     *            - new repository title
     * @param description
     *            - repository description.
     * @param requireArtifactIdOnCommit
     *            whether this repository requires all commits to reference an
     *            artifact by user-readable identifier
     * @param systemId
     *            the ExternalSystemKey of the system in which to create the
     *            repository
     * @param comment
     *            if this repository is being requested, a user supplied comment
     *            is optional.
     * @return the newly created SCM repository.
     * @throws com.jalvinex.sf.common.InvalidNameException
     *             if the repository name is illegal.
     * @throws com.jalvinex.sf.server.services.scm.CouldNotCreateRepositoryException
     *             if there was a problem creating the repository.
     * @throws NoSuchObjectException
     *             if the parent project did not exist or is a project group.
     * @throws com.jalvinex.sf.server.services.scm.ScmLimitationException
     *             if the underlying SCM implementation is unable to support
     *             this request
     */
    RepositoryDO createRepository(ProjectPath project, String repositoryDirectoryName, String title, String description,
            boolean requireArtifactIdOnCommit, ExternalSystemKey systemId, String comment,
            boolean hideMonitoringDetails, boolean searchEnabled, UserSessionKey... sessionKey)
            throws NoSuchObjectException, CouldNotCreateRepositoryException, InvalidNameException,
            ScmLimitationException, ObjectAlreadyExistsException;

    RepositoryDO createRepository(ProjectPath project, String repositoryDirectoryName, String title, String description,
            boolean requireArtifactIdOnCommit, ExternalSystemKey systemId, String comment,
            boolean hideMonitoringDetails, boolean searchEnabled, RepositoryParamDO[] params,
            UserSessionKey... sessionKey) throws NoSuchObjectException, CouldNotCreateRepositoryException,
            InvalidNameException, ScmLimitationException, ObjectAlreadyExistsException;

    RepositoryDO createRepository(ProjectPath project, String repositoryDirectoryName, String title, String description,
            boolean requireArtifactIdOnCommit, ExternalSystemKey systemId, String comment, UserSessionKey... sessionKey)
            throws NoSuchObjectException, CouldNotCreateRepositoryException, InvalidNameException,
            ScmLimitationException, ObjectAlreadyExistsException;

    RepositoryDO approveRepositoryRequest(RequestKey requestKey, String comment, UserSessionKey... sessionKey)
            throws NoSuchObjectException, CouldNotCreateRepositoryException, ScmLimitationException;

    void rejectRepositoryRequest(RequestKey requestKey, String comment, UserSessionKey... sessionKey)
            throws NoSuchObjectException;

    /**
     * Returns a RoleList of the DIRECT or INDIRECT roles for the given user
     * across the SCM association.
     *
     * @param username
     *            - username
     * @param exsyId
     *            - external system id
     * @return Role list
     */
    RoleList getUserIndirectRoleList(String username, String exsyId, UserSessionKey... sessionKey);

    /**
     * Returns a RoleList of the ALL roles for the given user across the SCM
     * association.
     *
     * @param username
     *            - username
     * @param exsyId
     *            - external system id
     *
     * @return Role list
     */
    RoleList getUserAllRoleList(String username, String exsyId, UserSessionKey... sessionKey);

    /**
     * Returns a RoleList of the DIRECT roles for the given user across the SCM
     * association.
     *
     * @param username
     *            - username
     * @param exsyId
     *            - external system id
     *
     * @return Role list
     */
    RoleList getUserRoleList(String username, String exsyId, UserSessionKey... sessionKey);

    /**
     * Get the information about a repository.
     *
     * @param repositoryId
     *            - the repository to retrieve information about.
     * @return a repository data object.
     * @throws NoSuchObjectException
     *             if the repository does not exist.
     */
    RepositoryDO getRepositoryData(RepositoryKey repositoryId, UserSessionKey... sessionKey)
            throws NoSuchObjectException;

    /**
     * Get the information about a repository.
     *
     * @param repositoryPath
     *            - the path to the repository folder that represents a
     *            repository
     * @return a repository data object
     */
    RepositoryDO getRepositoryData(FolderPath repositoryPath, UserSessionKey... sessionKey);

    /**
     * Retrieve repository data from the external system and repository path
     * that uniquely identify a repository
     *
     * @param systemId
     *            - the external system key
     * @param repositoryPath
     *            - the path to the repository
     * @return a repository data object
     * @throws NoSuchRepositoryException
     *             if the repository does not exist.
     */
    RepositoryDO getRepositoryData(ExternalSystemKey systemId, String repositoryPath, UserSessionKey... sessionKey)
            throws NoSuchRepositoryException;

    /**
     * Get information about a particular commit.
     *
     * @param itemId
     *            - the commit key to retrieve information about.
     * @return the commit data object
     * @throws NoSuchObjectException
     *             if the commit does not exist.
     */
    CommitDO getCommitData(CommitKey itemId, UserSessionKey... sessionKey) throws NoSuchObjectException;

    /**
     * Get information about a particular commit based on provided itemPath.
     *
     * @param itemPath
     *            - item path of a commit.
     * @return the commit data object.
     */
    CommitDO getCommitData(ItemPath itemPath, UserSessionKey... sessionKey);

    /**
     * Get information about a particular commit, filling in only the revision
     * of the commit data.
     *
     * @param itemId
     *            - the commit key to retrieve information about.
     * @return the commit data object
     * @throws NoSuchObjectException
     *             if the commit does not exist.
     */
    CommitDO getCommitDataRevisionFileOnly(CommitKey itemId, UserSessionKey... sessionKey) throws NoSuchObjectException;

    /**
     * Get a commit key from the revision.
     *
     * @param repositoryKey
     *            - the repository key
     * @param revision
     *            - the scm revision
     * @return the commitKey object
     * @throws NoSuchObjectException
     *             if the commit does not exist.
     */
    CommitKey getCommitKey(RepositoryKey repositoryKey, String revision, UserSessionKey... sessionKey)
            throws NoSuchObjectException;

    /**
     * Validate the given commit message. If it is a valid commit message (which
     * it will be for systems not configured to enforce specific syntax in the
     * commit message), the string will be returned untouched. If the system is
     * configured to enforce specific commit message syntax, and the given
     * string conforms, the original string will simply be returned. If the
     * session is configured to enforce specific commit message syntax, and the
     * given commit message string does not conform to this syntax but can be
     * understood to be close to the correct syntax, a reformatted string will
     * be returned. An example would be if the client constructed the commit
     * message using just the artifact id rather than the full prefix, ie simply
     * "1234" rather than "artifact 1234". If the given string does not conform
     * to the syntax and cannot be understood to be close to the correct syntax,
     * null will be returned. Clients can use this to check if their message is
     * incorrectly formatted and provide positive feedback to the user.
     *
     * @param repositoryPath
     *            - the repository path that we're checking the syntax on.
     * @param commitMessage
     *            - the sample commit message
     * @return the original or reformatted string if it is valid, or null if not
     */
    String isValidCommitMessage(FolderPath repositoryPath, String commitMessage, UserSessionKey... sessionKey);

    /**
     * This method should return the common path of a list of files in a commit.
     * Each entry in scmFileList needs a relative path from the root folder of
     * the repository (not /ProjectName/SCMRepoName).
     *
     * @param scmFileList
     * @return common path.
     */
    String calculateCommitCommonPath(ScmFileList scmFileList, UserSessionKey... sessionKey);

    /**
     * Adds a commit to the specified repository, and creates a corresponding
     * CommitDO object containing the new commit metadata.
     *
     * @param repositoryPath
     *            - the repository to add the commit to
     * @param title
     *            - new commit title
     * @param commitMessage
     *            - commit message.
     * @param files
     *            - files included in this commit.
     * @return the Commit object representing the new commit entry.
     * @throws com.jalvinex.sf.server.services.scm.InvalidCommitMessageException
     *             if the commit message has an invalid format.
     */
    CommitDO createCommit(FolderPath repositoryPath, String title, String commitMessage, ScmFileRow[] files,
            String unifiedDiff, UserSessionKey... sessionKey) throws InvalidCommitMessageException;

    CommitList listCommits(FolderPath repositoryPath, Filter filters, UserSessionKey... sessionKey)
            throws RBACPermissionDeniedException, SearchQuerySyntaxException;

    /**
     * Returns a list of recent commits for the given repository path. The
     * number of commits returned is <= count and ordered by descending commit
     * date. If the number of commits in the repository are less
     * than the count specified, then all commits for the repository are
     * returned.
     *
     * @param repositoryPath
     *            - the repository path that we're interested in getting commits
     *            for.
     * @param count
     *            - the number of commits requested
     *
     * @return list of most recent commits for the repository
     * @throws RBACPermissionDeniedException
     * @throws SearchQuerySyntaxException
     */
    CommitList listRecentCommits(FolderPath repositoryPath, int count, UserSessionKey... sessionKey)
            throws RBACPermissionDeniedException, SearchQuerySyntaxException;

    /**
     * List all the commits for a particular project. If recursive is true, this
     * will also return all commits for all subprojects of this project.
     *
     * @param projectPath
     *            - project path of commits.
     * @param filters
     *            - (optional, may be null) one or more filters to apply to the
     *            query.
     * @param recursive
     *            - whether or not to fetch commit for all subprojects of the
     *            project.
     * @return commit list of all projects.
     */
    CommitList listCommits(ProjectPath projectPath, Filter filters, boolean recursive, UserSessionKey... sessionKey)
            throws RBACPermissionDeniedException, SearchQuerySyntaxException;

    /**
     * List all the commit statistics of commits for a particular project. If
     * recursive is true, this will also return all commits for all subprojects
     * of this project.
     *
     * @param projectPath
     *            - project path of commits.
     * @param filters
     *            - (optional, may be null) one or more filters to apply to the
     *            query.
     *
     * @param recursive
     *            - whether or not to fetch commit for all subprojects of the
     *            project.
     * @return commit statistics list of all projects.
     */
    CommitList listCommitStatistics(ProjectPath projectPath, Filter filters, boolean recursive,
            UserSessionKey... sessionKey) throws SearchQuerySyntaxException;

    /**
     * Returns the filter to list repositories for a project using the provided
     * filters
     *
     * @param filterMap
     *            map of filter and filter value used to build the Filter
     * @return filter
     * @throws NoSuchFilterException
     * @throws SearchQuerySyntaxException
     */
    Filter getRepositoryListFilter(Map<String, Object> filterMap, UserSessionKey... sessionKey)
            throws NoSuchFilterException, NoSuchObjectException, SearchQuerySyntaxException;

    /**
     * Get a list of repositories under the specified project which the user
     * can view.
     *
     * @param project
     *            - the project to query repositories under.
     * @return a list of repositories.
     */
    RepositoryList listRepositories(ProjectPath project, UserSessionKey... sessionKey)
            throws RBACPermissionDeniedException;

    RepositoryList listRepositories(ProjectPath project, Filter filter, UserSessionKey... sessionKey)
            throws RBACPermissionDeniedException, SearchQuerySyntaxException;

    /**
     * Get a list of repositories under the specified project which can be
     * accessed with the specified operation, that is, if operation is view then
     * the list will return all repositories which user has the authorization to
     * view.
     *
     * @param project
     *            - the project to query repositories under.
     * @param operation
     *            - operation
     * @return a list of repositories.
     */
    RepositoryList listRepositories(ProjectPath project, Operation operation, UserSessionKey... sessionKey)
            throws RBACPermissionDeniedException;

    /**
     * List all the repositories configured under an SCM external system.
     *
     * @param systemId
     *            - the system id to list repositories for.
     * @return list of repositories for the given system id.
     * @throws com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException
     *             if the user does not have enough rights to view the
     *             Repository list for an external Scm system.
     */
    RepositoryList listRepositories(ExternalSystemKey systemId, UserSessionKey... sessionKey)
            throws RBACPermissionDeniedException;

    RepositoryList listRepositoriesDetailed(ExternalSystemKey systemId, UserSessionKey... sessionKey)
            throws RBACPermissionDeniedException;

    /**
     * List all the repositories configured under an SCM external system under a
     * project.
     *
     * @param project
     * @param systemId
     *            - the system id to list repositories for.
     * @return list of repositories for the given system id.
     */
    RepositoryList listRepositories(ProjectPath project, ExternalSystemKey systemId, UserSessionKey... sessionKey)
            throws RBACPermissionDeniedException;

    /**
     * Get a list of repositories under the specified project, as well as
     * additional details regarding each repository.
     *
     * @param project
     *            the project to query repositories under.
     * @return a list of repositories, with RepositoryDO's for each entry
     */
    RepositoryList listRepositoriesDetailed(ProjectPath project, UserSessionKey... sessionKey)
            throws RBACPermissionDeniedException;

    RepositoryList listRepositoriesDetailed(ProjectPath project, Filter filter, UserSessionKey... sessionKey)
            throws RBACPermissionDeniedException, SearchQuerySyntaxException;

    /**
     * Lists cross projects repositories summary.
     */
    RepositoryList listCrossProjectRepositorySummary(List<ProjectKey> projectKeyList, UserSessionKey... sessionKey)
            throws RBACPermissionDeniedException, SearchQuerySyntaxException, NoSuchObjectException;

    /**
     * Lists cross projects repositories summary - detailed version.
     */
    RepositoryList listCrossProjectRepositorySummaryDetailed(List<ProjectKey> projectKeyList,
            UserSessionKey... sessionKey) throws RBACPermissionDeniedException, SearchQuerySyntaxException,
            NoSuchObjectException;

    /**
     * List all Scm external systems defined in the system.
     *
     * @return list of external systems.
     */
    ScmExternalSystemList getScmExternalSystemsList(UserSessionKey... sessionKey);

    /**
     * List external systems that can support replication, i.e. Subversion and
     * MOCK systems.
     *
     * @return list of external systems that are capable of supporting
     *         replication.
     */
    ReplicableScmExternalSystemList getReplicableScmExternalSystemsList(UserSessionKey... sessionKey);

    /**
     * List external systems that can support replication, i.e. Adapters that are
     * in the include set.
     *
     * @return list of external systems that are capable of supporting
     *         replication.
     */
    ReplicableScmExternalSystemList getReplicableScmExternalSystemsList(String[] adapterNames,
            UserSessionKey... sessionKey);

    /**
     * Sets a system password for a ScmExternalSystem user.
     *
     * @param username
     *            the corresponding user's name
     * @param password
     *            the unencrypted password the user is setting
     * @param cryptedPassword
     *            the crypted password
     * @throws InvalidUsernameException
     *             if the user does not have an active association with the
     *             ExternalSystem
     */
    void setPassword(String username, String password, String cryptedPassword, UserSessionKey... sessionKey)
            throws InvalidUsernameException;

    RepositoryRequestList listRepositoryRequests(UserSessionKey... sessionKey);

    int getRepositoryRequestsCount(UserSessionKey... sessionKey);

    /**
     * Approve a pending request.
     *
     * @param requestKey
     *            key of the request
     * @param comment
     *            message to add to the request, for example, success or failure
     * @throws NoSuchObjectException
     *             if the request was not found
     */
    void approveSystemRequest(RequestKey requestKey, String comment, UserSessionKey... sessionKey)
            throws NoSuchObjectException;

    void rejectSystemRequest(RequestKey requestKey, String comment, UserSessionKey... sessionKey)
            throws NoSuchObjectException;

    SystemRequestList listSystemRequests(UserSessionKey... sessionKey);

    /**
     * Fetch all repository access requests.
     *
     * @return a list of repository access requests
     */
    RepositoryAccessRequestList listRepositoryAccessRequests(UserSessionKey... sessionKey);

    int getSystemRequestsCount(UserSessionKey... sessionKey);

    /**
     * Returns the number of repository access requests.
     *
     * @return the number of repository access requests
     */
    int getRepositoryAccessRequestsCount(UserSessionKey... sessionKey);

    /**
     * Creates an access request for a repository.
     *
     * @param repositoryId
     *            the corresponding repository id
     * @param users
     *            a list of system users requesting access to the repository.
     * @param comment
     *            a user supplied comment, optional.
     * @throws NoSuchObjectException
     *             if the repository does not exist
     */
    void createRepositoryAccessRequest(RepositoryKey repositoryId, String[] users, String comment,
            UserSessionKey... sessionKey) throws NoSuchObjectException;

    /**
     * Approve a pending repository access request.
     *
     * @param requestKey
     *            key of the request
     * @param comment
     *            message to add to the request, for example, success or failure
     * @throws NoSuchObjectException
     *             if the request was not found
     */
    void approveRepositoryAccessRequest(RequestKey requestKey, String comment, UserSessionKey... sessionKey)
            throws NoSuchObjectException;

    /**
     * Reject a repository access request
     *
     * @param requestKey
     *            key of the request
     * @param comment
     *            message to add to the request, for example, reason to reject
     * @throws NoSuchObjectException
     *             if the request was not found
     */
    void rejectRepositoryAccessRequest(RequestKey requestKey, String comment, UserSessionKey... sessionKey)
            throws NoSuchObjectException;

    /**
     * Get the details of a repository request.
     *
     * @param requestKey
     *            key of the request
     * @return RepositoryRequestDO object
     * @throws NoSuchObjectException
     *             if repository request was not found
     */
    RepositoryRequestDO getRepositoryRequestData(RequestKey requestKey, UserSessionKey... sessionKey)
            throws NoSuchObjectException;

    /**
     * List registered replica servers for an external system.
     *
     * @param approvedOnly
     *            if true, list registered and approved replica servers
     * @return the collection of all registered replica servers
     */
    Collection<ReplicaServerDO> listReplicas(ExternalSystemKey systemId, boolean approvedOnly,
            UserSessionKey... sessionKey);

    /**
     * List replicas for all external systems.
     *
     * @param approvedOnly
     *            if true, list registered and approved replica servers
     * @return the collection of all registered replica servers
     */
    Collection<ReplicaServerDO> listReplicas(boolean approvedOnly, UserSessionKey... sessionKey);

    /**
     * Register a replica server.
     *
     * @param name
     *            the replica server name
     * @param description
     *            description for the replica server
     * @param hostname
     *            the FQDN of the replica server
     * @param portNumber
     *            replica server application port number
     * @param systemId
     *            the external system to which the new replica belongs
     * @param comment
     *            if this replica is being requested, a user supplied comment is
     *            optional.
     * @return the ID of the new replica server
     * @throws ObjectAlreadyExistsException
     */
    String registerReplica(String name, String description, String hostname, int consolePort, int portNumber,
            boolean useSsl, String viewerContextPath, ExternalSystemKey systemId, String comment,
            UserSessionKey... sessionKey) throws CouldNotCreateReplicaException, CouldNotCreateReplicaCommandException,
            ObjectAlreadyExistsException;

    /**
     * List all the registered replica requests.
     *
     * @return a list of replica requests
     */
    ReplicaRequestList listReplicaRequests(UserSessionKey... sessionKey);

    /**
     * Marks a replica ready for replication against a replicate repository
     *
     * @param replicaId
     *            the id of the registered replica server to mark ready
     * @param repositoryId
     *            the id of the repository that is replicated
     */
    void markReplicaReady(String replicaId, String repositoryId);

    /**
     * deletes replicated repository associated to a replica
     *
     * @param replicaId
     *            the id of the registered replica server
     * @param repositoryId
     *            the id of the repository that is replicated
     */
    void deleteReplicaRepository(String replicaId, String repositoryId);

    /**
     * Returns the number of pending replica requests in the system
     *
     * @return the number of replica requests
     */
    int getReplicaRequestsCount(UserSessionKey... sessionKey);

    /**
     * Get the details of a replica request.
     *
     * @param requestKey
     *            key of the request
     * @return ReplicaRequestDO object
     * @throws NoSuchObjectException
     *             if replica request was not found
     */
    ReplicaRequestDO getReplicaRequestData(RequestKey requestKey, UserSessionKey... sessionKey)
            throws NoSuchObjectException;

    /**
     * Approve a pending replica request.
     *
     * @param requestKey
     *            key of the request
     * @param comment
     *            message to add to the request, for example, success or failure
     * @throws NoSuchObjectException
     *             if the request was not found
     * @throws com.jalvinex.sf.server.services.scm.ScmLimitationException
     *             if the underlying SCM implementation is unable to support
     *             this request
     */
    ReplicaServer approveReplicaRequest(RequestKey requestKey, String comment, UserSessionKey... sessionKey)
            throws NoSuchObjectException, CouldNotCreateReplicaException, CouldNotCreateReplicaCommandException,
            ScmLimitationException;

    /**
     * Reject a pending replica request.
     *
     * @param requestKey
     *            key of the request
     * @param comment
     *            message to add to the request, for example, reason to reject
     */
    void rejectReplicaRequest(RequestKey requestKey, String comment, UserSessionKey... sessionKey)
            throws NoSuchObjectException, CouldNotCreateReplicaCommandException;

    /**
     * Get the details of a replica server.
     *
     * @param replicaServerId
     *            the registered replica server key
     * @return the corresponding replica server data object
     * @throws NoSuchObjectException
     *             if replica server could not be found
     */
    ReplicaServerDO getReplicaServer(ReplicaServerKey replicaServerId, UserSessionKey... sessionKey)
            throws NoSuchObjectException;

    /**
     * Update replica server details.
     *
     * @param replicaServerDO
     *            the DO object for the replica server
     * @throws NoSuchObjectException
     *             if replica server could not be found
     */
    void setReplicaServerData(ReplicaServerDO replicaServerDO, UserSessionKey... sessionKey)
            throws NoSuchObjectException, CouldNotCreateReplicaCommandException;

    /**
     * Updates a replica server with the reference to the user to consider
     * when authorizing against the replica server.
     *
     * @param replicaKey
     *            the the registered replica server key
     * @param userKey
     *            the user key
     * @throws NoSuchObjectException
     */
    void updateReplicaUser(ReplicaServerKey replicaKey, UserKey userKey, UserSessionKey... sessionKey)
            throws NoSuchObjectException;

    /**
     * Delete a replica server.
     *
     * @param key
     *            the registered replica server key
     * @throws NoSuchObjectException
     *             if the the registered replica server is not found
     */
    void deleteReplica(ReplicaServerKey key, UserSessionKey... sessionKey) throws NoSuchObjectException;

    /**
     * Create a non-repository specific command for the specified replica server.
     *
     * @param commandCode
     *            the replica command code
     * @param replicaServerId
     *            the replica server to log the command for
     * @return the newly generated command
     * @throws NoSuchObjectException
     *             if the specified replication server is not found
     * @throws com.jalvinex.sf.server.apps.scm.CouldNotCreateReplicaCommandException
     *             if there was a problem creating the replica command
     */
    ReplicaCommandExecutionDO createReplicaCommand(String commandCode, ReplicaServerKey replicaServerId,
            UserSessionKey... sessionKey) throws NoSuchObjectException, CouldNotCreateReplicaCommandException;

    /**
     * Create a command for the specified replica server upon a replicated
     * repository.
     *
     * @param commandCode
     *            the replica command code
     * @param replicaServerId
     *            the replica server to log the command for
     * @param repositoryId
     *            the id of the repository executing the command
     * @return the newly generated command
     * @throws NoSuchObjectException
     *             if the specified replication server is not found or the
     *             repository is not replicated into the replica server
     * @throws com.jalvinex.sf.server.apps.scm.CouldNotCreateReplicaCommandException
     *             if there was a problem creating the replica command
     */
    ReplicaCommandExecutionDO createReplicaCommand(String commandCode, ReplicaServerKey replicaServerId,
            RepositoryKey repositoryId, UserSessionKey... sessionKey) throws NoSuchObjectException,
            CouldNotCreateReplicaCommandException;

    /**
     * Get the replica server commands details.
     *
     * @param cmdKey
     *            the replica command key
     * @return the command data object
     * @throws NoSuchObjectException
     *             if the specified replica server command is not found
     */
    ReplicaCommandExecutionDO getReplicaCommand(ReplicaCommandExecutionKey cmdKey, UserSessionKey... sessionKey)
            throws NoSuchObjectException;

    /**
     * Get queued application level commands for a particular replica server,
     * and report their progress as transmitted.
     *
     * @param replicaServerId
     *            the replica's server id
     * @return a list of queued commands containing application-level commands
     * @throws NoSuchObjectException
     */
    ReplicaCommandExecutionList getQueuedReplicaCommands(ReplicaServerKey replicaServerId, UserSessionKey... sessionKey)
            throws NoSuchObjectException;

    /**
     * Get queued application level commands for a particular replica server, and
     * report their progress as transmitted.
     *
     * @param replicaServerId
     *            the replica's server id
     * @param commandKeys
     * 			  The filtered list of commands
     * @return a list of queued commands containing application-level commands
     * @throws NoSuchObjectException
     */
    ReplicaCommandExecutionList getQueuedReplicaCommands(ReplicaServerKey replicaServerId,
            ReplicaCommandExecutionKey[] commandKeys, UserSessionKey... sessionKey) throws NoSuchObjectException;

    /**
     * Get replica commands for a replica server, with paging support
     *
     * @param replicaServerId
     *            the ID of the replica
     * @param startIndex
     *            The index of the first record to return
     * @param numberOfRows
     *            The amount of rows that need to be returned
     * @return a list of replica commands
     * @throws NoSuchObjectException
     */
    ReplicaCommandExecutionList getCommands(ReplicaServerKey replicaServerId, int startIndex, int numberOfRows,
            UserSessionKey... sessionKey) throws NoSuchObjectException;

    /**
     * Get replica commands for a given replica server, repository, status,
     * type, and date range with paging support
     *
     * @param replicaServerId
     *            the ID of the replica
     * @param repositoryId
     *            the ID of the repository
     * @param commandStatus
     *            the status of the command execution
     * @param commandType
     *            the type of the command being executed
     * @param dateRangeStart
     *            The start date to use in the date range
     * @param dateRangeEnd
     *            The end date to use in the date range
     * @param startIndex
     *            The index of the first record to return
     * @param numberOfRows
     *            The amount of rows that need to be returned
     * @return a list of replica commands
     * @throws NoSuchObjectException
     */
    ReplicaCommandExecutionList getCommands(ReplicaServerKey replicaServerId, RepositoryKey repositoryId,
            String commandStatus, String commandType, Date dateRangeStart, Date dateRangeEnd, int startIndex,
            int numberOfRows, UserSessionKey... sessionKey) throws NoSuchObjectException;

    /**
     * Returns the amount of total commands of a given replica server,
     * repository, status, type, and date range.
     *
     * @param replicaServerId
     *            the ID of the replica
     * @param repositoryId
     *            the ID of the repository
     * @param commandStatus
     *            the status of the command execution
     * @param commandType
     *            the type of the command being executed
     * @param dateRangeStart
     *            The start date to use in the date range
     * @param dateRangeEnd
     *            The end date to use in the date range
     * @return a long with the amount of commands
     * @throws NoSuchObjectException
     */
    long getCommandsCount(ReplicaServerKey replicaServerId, RepositoryKey repositoryId, String commandStatus,
            String commandType, Date dateRangeStart, Date dateRangeEnd, UserSessionKey... sessionKey)
            throws NoSuchObjectException;

    /**
     * Get repository specific commands for a particular replica server and
     * repository, with paging support.
     *
     * @param replicaServerId
     *            the ID of the replica
     * @param repositoryId
     *            the ID of the repository
     * @param startIndex
     *            The index of the first record to return
     * @param numberOfRows
     *            The amount of rows that need to be returned
     * @return a list of replica commands applied to a replication
     * @throws NoSuchObjectException
     */
    ReplicaCommandExecutionList getCommandsForReplicatedRepository(ReplicaServerKey replicaServerId,
            RepositoryKey repositoryId, int startIndex, int numberOfRows, UserSessionKey... sessionKey)
            throws NoSuchObjectException;

    /**
     * Get the transmitted commands of a particular replica server.
     *
     * @param replicaServerId
     *            the replica's server id
     * @return the list of transmitted commands
     * @throws NoSuchObjectException
     */
    ReplicaCommandExecutionList getTransmittedReplicaCommands(ReplicaServerKey replicaServerId,
            UserSessionKey... sessionKey) throws NoSuchObjectException;

    /**
     * Get the acknowledged commands of a particular replica server.
     *
     * @param replicaServerId
     *            the replica's server id
     * @return the list of acknowledged commands
     * @throws NoSuchObjectException
     */
    ReplicaCommandExecutionList getAckowledgedReplicaCommands(ReplicaServerKey replicaServerId,
            UserSessionKey... sessionKey) throws NoSuchObjectException;

    /**
     * Get the successfully executed commands of a particular replica server.
     *
     * @param replicaServerId
     *            the replica's server id
     * @return the list of succeeded commands
     */
    ReplicaCommandExecutionList getSucceededReplicaCommands(ReplicaServerKey replicaServerId,
            UserSessionKey... sessionKey) throws NoSuchObjectException;

    /**
     * Get the failed commands of a particular replica server.
     *
     * @param replicaServerId
     *            the replica's server id
     * @return the list of failed commands
     */
    ReplicaCommandExecutionList getFailedReplicaCommands(ReplicaServerKey replicaServerId, UserSessionKey... sessionKey)
            throws NoSuchObjectException;

    /**
     * Acknowledge the completion of a particular replica command.
     *
     * @param replicaServerKey
     *            the replica server for which the command is executed
     * @param commandKey
     *            the command key for
     * @param succeeded
     *            indicator the command was successful
     * @throws NoSuchObjectException
     *             if the command does not exist
     * @throws IllegalCommandExecutionChangeException
     */
    void acknowledgeCommand(ReplicaServerKey replicaServerKey, ReplicaCommandExecutionKey commandKey, boolean succeeded,
            UserSessionKey... sessionKey) throws NoSuchObjectException, IllegalCommandExecutionChangeException;

    String notifyReplicationStarted(ReplicaServerKey replicaServerKey, RepositoryKey repositoryKey,
            UserSessionKey... sessionKey) throws NoSuchObjectException, CouldNotCreateReplicaCommandException,
            IllegalCommandExecutionChangeException;

    void notifyReplicationCompleted(ReplicaServerKey replicaServerKey, ReplicaCommandExecutionKey commandKey,
            boolean succeeded, UserSessionKey... sessionKey) throws NoSuchObjectException,
            IllegalCommandExecutionChangeException;

    void notifyReplicationReset(ReplicaServerKey replicaServerKey, UserSessionKey... sessionKey)
            throws NoSuchObjectException, IllegalCommandExecutionChangeException;

    /**
     * Delete stale replica commands.
     *
     * @param staleThreshold
     *            number of days a command is considered stale
     */
    void purgeStaleReplicaCommands(int staleThreshold, UserSessionKey... sessionKey);

    /**
     * Delete replication commands
     *
     * @param commandKeys
     *            the list of commands to be deleted
     */
    void deleteReplicaCommands(ReplicaCommandExecutionKey[] commandKeys, UserSessionKey... sessionKey);

    RepositoryWithReplicasDO getRepositoryReplicaMap(Collection repositories, UserSessionKey... sessionKey);

    RepositoryReplicaServerList listRepositoryReplicas(RepositoryKey repositoryKey, UserSessionKey... sessionKey);

    /**
     * Replicate the specified repository to the list of provided replica
     * servers
     *
     * @param repositoryKey
     *            the repository to be replicated
     * @param replicaKeys
     *            list of replica keys
     * @throws NoSuchObjectException
     * @throws com.jalvinex.sf.server.apps.scm.CouldNotCreateReplicaCommandException
     *             if there was a problem creating the replica command
     */
    void replicateRepository(RepositoryKey repositoryKey, Collection replicaKeys, UserSessionKey... sessionKey)
            throws NoSuchObjectException, CouldNotCreateReplicaCommandException;

    /**
     * Remove the specified repository from the replica servers specified by
     * their keys
     *
     * @param repositoryKey
     *            the replicated repository
     * @param replicaKeys
     *            list of replica keys
     * @throws NoSuchObjectException
     * @throws com.jalvinex.sf.server.apps.scm.CouldNotCreateReplicaCommandException
     *             if there was a problem creating the replica command
     */
    void removeRepositoryFromReplicas(RepositoryKey repositoryKey, Collection replicaKeys, UserSessionKey... sessionKey)
            throws NoSuchObjectException, CouldNotCreateReplicaCommandException;

    /**
     * Updates the authorized keys file of the user with the given public keys.
     *
     * @param username
     *            the username of the user whose authorized keys file is being
     *            updated
     * @param authorizedKeys
     *            the string with all the public keys
     * @throws InvalidUsernameException
     *             if username is not valid in the system
     */
    void createAuthorizedKeysFile(String username, String authorizedKeys, UserSessionKey... sessionKey)
            throws InvalidUsernameException;

    /**
     * Returns the authorized keys of the user.
     *
     * @param username
     *            the username of the user
     * @return the string with all the public keys
     */
    String getAuthorizedKeys(String username, UserSessionKey... sessionKey);

    /**
     * Get the internal code browser changes href of a repository.
     *
     * @param repository
     *            the repository folder
     * @param repositoryData
     *            the repository data for the repository.
     * @return the internal code browser changes href
     */
    String getInternalCodeBrowserChangesHref(FolderPath repository, RepositoryDO repositoryData,
            UserSessionKey... sessionKey);

    /**
     * Get the internal code browser commit href of repository.
     *
     * @param repository
     *            the repository folder
     * @param commitData
     *            the commit data
     * @param repositoryData
     *            the repository data for the repository.
     * @return the commit href
     */
    String getInternalCodeBrowserCommitHref(FolderPath repository, CommitDO commitData, RepositoryDO repositoryData,
            UserSessionKey... sessionKey);

    /**
     * Retrieve the external scm viewer URL
     *
     * @param repository
     *            path of repository
     * @param file
     *            path to the scm file
     * @param revision
     *            the revision id
     * @param showDiff
     *            true if diff content, false if regular content
     * @return the url to use for the connection
     */
    String getScmViewerUrl(FolderPath repository, String file, String revision, boolean showDiff,
            UserSessionKey... sessionKey);

    /**
     * Retrieve the replica scm viewer URL
     *
     * @param repository
     *            path to the repository
     * @param file
     *            path to the scm file
     * @param revision
     *            the revision id
     * @param replicaId
     *            replica id that the repository may be located on
     * @return the url to use for the connection
     */
    String getScmReplicaViewerUrl(FolderPath repository, String file, String revision, ReplicaServerKey replicaId,
            UserSessionKey... sessionKey);

    /**
     * Get the scm REST API url.
     *
     * @param repository
     *            path of repository
     * @param replicaId
     *            replica id that the repository may be located on
     *
     * @return externalSystemURL SCM REST API URL in the external system
     * @throws NoSuchObjectException
     */
    String getScmApiUrl(FolderPath repository, String replicaId, UserSessionKey... sessionKey)
            throws NoSuchObjectException;

    /**
     * Get the scm API url.
     *
     * @param systemKey
     *            external system key
     * @return external system url
     * @throws NoSuchObjectException
     */
    String getScmApiUrl(ExternalSystemKey systemKey, UserSessionKey... sessionKey) throws NoSuchObjectException;

    /**
     * Whether to view the SCM content in an external viewer inside a new
     * window.
     *
     * @param repository
     *            path to the repository
     * @return true if this SCM repository's content should be shown in a new
     *         window, false otherwise.
     */
    Boolean scmViewerInNewWindow(FolderPath repository, UserSessionKey... sessionKey);

    /**
     * Whether this repository represents a managed SCM repository.
     *
     * @param repository
     *            The repository folder path
     * @return true if this repository represents a managed SCM repository,
     *         false otherwise.
     */
    Boolean isManagedScmRepository(FolderPath repository, UserSessionKey... sessionKey);

    /**
     * Synchronize an external system.
     *
     * @param systemKey
     *            external system key
     */
    void synchronizeExternalSystem(ExternalSystemKey systemKey, UserSessionKey... sessionKey)
            throws NoSuchObjectException;

    /**
     * Synchronize database repository with external repository
     *
     * @param systemId
     *            external system id
     * @param repositoryId
     *            repository id
     */
    void synchronizeRepository(ExternalSystemKey systemId, RepositoryKey repositoryId, UserSessionKey... sessionKey)
            throws NoSuchObjectException, ScmLimitationException;

    /**
     * Sets RepositoryDO object directly.
     *
     * @param repositoryData
     *            the repository data object containing explicit data to set.
     */
    void setRepositoryData(RepositoryDO repositoryData, UserSessionKey... sessionKey) throws NoSuchObjectException,
            VersionMismatchException, ScmLimitationException;

    void updateRepositoryData(RepositoryDO repositoryData, UserSessionKey... sessionKey) throws NoSuchObjectException,
            VersionMismatchException, ScmLimitationException;

    /**
     * Get the path of a repository, given the external system id and
     * the directory name.
     *
     * @param systemId
     *            external system id
     * @param repositoryDir
     *            the repository directory
     * @return folderPath the path to the repository (if there is one)
     */
    FolderPath getFolderPathFromRepositoryDirectory(ExternalSystemKey systemId, String repositoryDir,
            UserSessionKey... sessionKey) throws NoSuchRepositoryException;

    /**
     * Delete the repository.
     *
     * @param repositoryKey
     *            repository key
     */
    void deleteRepository(RepositoryKey repositoryKey, UserSessionKey... sessionKey) throws NoSuchObjectException,
            ScmLimitationException;

    /**
     * Adds a cached role path calculation to the set of cached values
     * associated with a given role.
     *
     * @param roleKey
     *            role key
     * @param cacheKey
     *            role path calculation cache key
     */
    void addRolePathCacheKey(RoleKey roleKey, String cacheKey, UserSessionKey... sessionKey);

    /**
     * Returns a set of all role path calculation cache keys associated with a
     * given role.
     *
     * @param roleKey
     *            role key
     * @return set of role path calculation cache keys for the given role
     */
    Set<String> getRolePathCacheKeys(RoleKey roleKey, UserSessionKey... sessionKey);

    /**
     * Returns the permissions of a user on a repository, combining the
     * repository-wide access with the role path permissions. The role path
     * permissions are cached per repository and set of roles.
     *
     * @param username
     *            unique user name
     * @param systemId
     *            external system id
     * @param repositoryName
     *            repository name
     * @return the calculated permissions
     */
    String[] getRolePaths(String username, String systemId, String repositoryName, UserSessionKey... sessionKey)
            throws NoSuchObjectException, NoSuchRepositoryException, InvalidUsernameException;

    /**
     * <p>
     * Returns the role paths and permissions of a user in a repository, one
     * entry for each role of the user that has role paths on the repository,
     * followed by an entry with the id USERDAP that holds the repository-wide
     * permission.
     * </p>
     * Each entry holds the role id and an array of <type>:<value>
     * strings.
     *
     * @param username
     *            unique user name
     * @param systemId
     *            external system id
     * @param repositoryName
     *            repository name
     * @return The array of roles and role paths, perms for a user in a repo
     *         based on the RBAC model
     */
    RolePathListDO[] getRolePathsList(String username, String systemId, String repositoryName,
            UserSessionKey... sessionKey) throws NoSuchObjectException, NoSuchRepositoryException,
            InvalidUsernameException;

    /**
     * Send sync password mail.
     *
     * @param systemKey
     * @param newUsers
     */
    void sendSyncPasswordMail(ExternalSystemKey systemKey, String[] newUsers, UserSessionKey... sessionKey)
            throws InvalidUsernameException;

    /**
     * Handle events of the user.
     *
     * @param event
     *            User events.
     * @param pass
     * @throws ScmLimitationException
     */
    void handleUserEvent(UserEvent event, ScmAccessChangeEventPass pass, UserSessionKey... sessionKey)
            throws ScmLimitationException;

    /**
     * Handle role membership events.
     *
     * @param event
     *            RoleMembershipEvent.
     */
    void handleSiteWideRoleMembershipEvent(RoleMembershipEvent event, UserSessionKey... sessionKey);

    /**
     * Handles role related event
     *
     * @param event
     */
    void handleRoleRelatedEvent(Event event, UserSessionKey... sessionKey);

    /**
     * Handle commit events.
     *
     * @param event
     *            CommitEvent.
     */
    void handleCommitEvent(CommitEvent event, UserSessionKey... sessionKey);

    /**
     * Handle project events.
     *
     * @param event
     *            ProjectEvent.
     */
    void handleProjectEvent(ProjectEvent event, UserSessionKey... sessionKey) throws ScmLimitationException;

    /**
     * Handle project membership events.
     *
     * @param event
     * @param pass
     *
     * @throws ScmLimitationException
     */
    void handleProjectMembershipEvent(ProjectMembershipEvent event, ScmAccessChangeEventPass pass,
            UserSessionKey... sessionKey) throws ScmLimitationException;

    void handleProjectRoleUpdate(ProjectPath projectPath, Operation operation, UserSessionKey... sessionKey)
            throws ScmLimitationException;

    void handleProjectRoleUpdateOnSingleRepo(ProjectPath projectPath, String repoPath, Operation operation,
            UserSessionKey... sessionKey) throws ScmLimitationException;

    /**
     * Handle user password events.
     *
     * @param event
     *            UserPasswordEvent.
     */
    void handleUserPasswordEvent(UserPasswordEvent event, ScmAccessChangeEventPass pass, UserSessionKey... sessionKey);

    /**
     * Handle group membership events.
     *
     * @param event
     *            GroupMembershipEvent.
     */
    void handleGroupMembershipEvent(GroupMembershipEvent event, UserSessionKey... sessionKey)
            throws ScmLimitationException;

    /**
     * Handle group events.
     *
     * @param event
     *            GroupEvent.
     */
    void handleGroupEvent(GroupEvent event, UserSessionKey... sessionKey) throws ScmLimitationException;

    AuthorizedKeysList listAuthorizedKeys(UserSessionKey... sessionKey);

    /**
     * Moves the repository to the destination project
     *
     * @param repositoryKey
     *            - the repository to be moved
     * @param projectKey
     *            - the destination project key
     * @throws NoSuchObjectException
     *             , ObjectAlreadyExistsException,
     *             IllegalRepositoryMoveException
     */
    void moveRepository(RepositoryKey repositoryKey, ProjectKey projectKey, UserSessionKey... sessionKey)
            throws NoSuchObjectException, ObjectAlreadyExistsException, IllegalRepositoryMoveException;

    /**
     * Returns the SCM id (for example, git's sha id) for the given version id.
     *
     * @param versionId
     * @param externalSystemId
     * @param repopath
     * @return SCMId
     * @throws RBACPermissionDeniedException
     *             if the user does not have read permission for the repository
     */
    String getCommitID(String versionId, String externalSystemId, String repopath, UserSessionKey... sessionKey)
            throws NoSuchObjectException, RBACPermissionDeniedException;

    /**
     * Returns the SCM admin users of the integration.
     *
     * @return user list
     * @throws NoSuchObjectException
     */
    UserDO[] getIntegrationScmAdmins(UserSessionKey... sessionKey) throws NoSuchObjectException;

    /**
     * Returns whether there is a trunk directory present in the repository
     *
     * @param repositoryDO
     *            object of the current Repository.
     * @return boolean true if trunk is present else false
     */
    boolean checkTrunkExistsInRepository(RepositoryDO repositoryDO, UserSessionKey... sessionKey);

    /**
     * Gets search-enabled repositories under the specified projects.
     *
     * @param projectPaths the projects to query repositories under.
     * @return a list of repositories under the specified projects
     * @throws RBACPermissionDeniedException
     * @throws SearchQuerySyntaxException
     */
    RepositoryList listSearchableRepositories(ProjectPath[] projectPaths, UserSessionKey... sessionKey)
            throws RBACPermissionDeniedException, SearchQuerySyntaxException;

    void updateCommit(CommitDO commitData, UserSessionKey... sessionKey) throws NoSuchObjectException,
            InvalidCommitMessageException, VersionMismatchException;

    /**
     * Prepare the repository for deletion and delete its replicated
     * repositories.
     *
     * @param repository - the repository to prepare for deletion
     * @param projectDeleteContext indicates whether this deletion is in the context of a project deletion
     */
    void prepareForDeleteRepository(IFolder repository, boolean projectDeleteContext, UserSessionKey... sessionKey);

    /**
     * Deletes the repository.
     *
     * @throws NoSuchObjectException
     */
    void deleteRepositoryReal(RepositoryKey repositoryKey, UserSessionKey... sessionKey) throws NoSuchObjectException;

    Repository findBySystemIdAndRepositoryPath(String systemId, String repositoryPath) throws NoSuchObjectException;

    /**
     * List the replicated repositories of a given replica.
     *
     * @param replicaKey	the ID of the replica server
     *
     * @return The list of the repositories replicated on the replica.
     */
    ReplicaRepositoryList listReplicaRepositories(ReplicaServerKey replicaKey, UserSessionKey... sessionKey)
            throws NoSuchObjectException;

    /**
     * Handle replica events.
     *
     * @param event
     *            replica events.
     */
    void handleReplicaEvent(ReplicaEvent event, UserSessionKey... sessionKey) throws ScmLimitationException;

    /**
     * Handles team events.
     *
     * @param event
     */
    void handleTeamEvent(TeamEvent event, UserSessionKey... sessionKey) throws ScmLimitationException;

    /**
     * Handles external integration jobs events.
     *
     * @param event
     */
    void handleExternalIntegrationUpdateEvent(ExternalIntegrationUpdateEvent event, UserSessionKey... sessionKey)
            throws ScmLimitationException;

    RepositoryList listRepositoriesIgnorePermissionCheck(ProjectPath project, UserSessionKey... sessionKey);
}
