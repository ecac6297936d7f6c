/*
 * Turns platform events and SCM calls for a Git external system into refresh requests on a
 * CtfSynchClient; it does not create or change repositories itself. createSoapStub builds that
 * client from host and port and gives it a fixed thread pool that all adapter instances share for
 * the same external-system GUID. Until createSoapStub has run, mCtfSynch is null and every trigger
 * method does nothing. Event handlers take an id or name from the event's update object, log at
 * debug level and skip when it is missing, and otherwise pass it to the matching trigger.
 * Code-browser URLs are built from the SCM service's folder path through GitScmAdapterUtil.
 */
package com.jalvinex.sf.server.integration.scm.gitadapter;

import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.common.exceptions.InvalidUsernameException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.ObjectAlreadyExistsException;
import com.galroto.ctf.common.util.ThreadUtil;
import com.galroto.ctf.scm.service.ExternalIntegrationUpdateEvent;
import com.galroto.ctf.scm.service.ScmService;
import com.jalvinex.sf.server.integration.scm.ManagedScmAdapter;
import com.jalvinex.sf.server.integration.scm.soap.ScmSoapStub;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RoleDO;
import com.jalvinex.sf.server.services.core.ProjectDO;
import com.jalvinex.sf.server.services.event.FolderEvent;
import com.jalvinex.sf.server.services.event.GroupEvent;
import com.jalvinex.sf.server.services.event.GroupMembershipEvent;
import com.jalvinex.sf.server.services.event.ProjectEvent;
import com.jalvinex.sf.server.services.event.ReplicaEvent;
import com.jalvinex.sf.server.services.event.RoleEvent;
import com.jalvinex.sf.server.services.event.RoleGroupEvent;
import com.jalvinex.sf.server.services.event.RoleMembershipEvent;
import com.jalvinex.sf.server.services.event.RoleOperationEvent;
import com.jalvinex.sf.server.services.event.TeamEvent;
import com.jalvinex.sf.server.services.event.UserEvent;
import com.jalvinex.sf.server.services.group.GroupDO;
import com.jalvinex.sf.server.services.integration.ExternalSystemInvalidException;
import com.jalvinex.sf.server.services.scm.CouldNotCreateRepositoryException;
import com.jalvinex.sf.server.services.scm.NoSuchRepositoryException;
import com.jalvinex.sf.server.services.scm.ScmLimitationException;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.ExternalSystemKey;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.NamedValue;
import com.jalvinex.sf.server.types.NamedValues;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.RepositoryKey;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class GitScmAdapter extends ManagedScmAdapter {

    public static final String ADAPTER_NAME = "Git";
    /**
     * Size of each per-system thread pool created in getExecutorServiceForExSysId.
     */
    private static final int MAX_NO_OF_PARALLEL_REFRESH_REQUESTS = 16;

    /**
     * Static, so adapter instances for the same external-system GUID reuse one pool. Access is
     * guarded by synchronizing on the map itself.
     */
    private static final Map<String, ExecutorService> smExsysIdToExecutorService =
	new HashMap<String, ExecutorService>();

    /**
     * {@inheritDoc}
     */
    @Override
    public String getAdapterName() {
        return ADAPTER_NAME;
    }

    /**
     * Constructor
     * 
     */
    public GitScmAdapter() {
	smLogger.debug("New GIT SCM Adapter created");
	// traceMethodCall returns at once, so this call has no effect.
	traceMethodCall(1);
    }

    /**
     * Creates the pool lazily on first request. The method lock is per instance, but the map is
     * static, so the inner lock on the map is what stops two instances from each creating a pool
     * for the same id.
     */
    private synchronized ExecutorService getExecutorServiceForExSysId(String extSysId) {
	synchronized (smExsysIdToExecutorService) {
	    ExecutorService es = smExsysIdToExecutorService.get(extSysId);
	    if (es == null) {
		es = Executors.newFixedThreadPool(MAX_NO_OF_PARALLEL_REFRESH_REQUESTS, ThreadUtil.THREAD_FACTORY);
		smExsysIdToExecutorService.put(extSysId, es);
	    }
	    return es;
	}
    }

    /**
     * Returns immediately and ignores its argument.
     */
    public static void traceMethodCall(int experimentNum) {
	return;
    }

    /** Logger */
    private static final Logger smLogger = Logger.getLogger(GitScmAdapter.class);
    /**
     * Null until createSoapStub runs. Every trigger method checks it, so calls made before then
     * are dropped silently.
     */
    private CtfSynchClient mCtfSynch = null;

    /**
     * {@inheritDoc}
     */
    @Override
    public String getRepositoryPath(String pRepositoryName) {
        return pRepositoryName;
    }

    @Override
    public boolean supportsCodeBrowser() {
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String createRepository(String systemId, RepositoryKey repositoryId, String repositoryName,
	    String repositoryDirectoryName) throws CouldNotCreateRepositoryException, ObjectAlreadyExistsException {

	// The existence check runs before any sync is requested. A failure to reach the server
	// surfaces as CouldNotCreateRepositoryException, not as the IOException.
	try {
	    if (this.mCtfSynch.projectExists(repositoryName)) {
		throw new ObjectAlreadyExistsException(repositoryName);
	    }
	} catch (IOException e) {
	    throw new CouldNotCreateRepositoryException("Cannot contact GerritForge SOAP Server", e);
	}

	smLogger.debug("[" + systemId + "] Creating repository '" + repositoryName + "' on directory '"
		+ repositoryDirectoryName + "' with repository ID=" + repositoryId);

	// No repository is made here; the server is only asked to sync this repository id.
	triggerRepoSync(repositoryId.toString());

	// With root "/git" and directory "foo", this returns "/git/foo".
	return getFullRepoPath(repositoryDirectoryName);
    }

    public String getFullRepoPath(String repositoryDirectoryName) {
	// Relies on the root set from the "RepositoryRootPath" parameter in initializeAdapter.
	return getRepositoryRoot() + "/" + repositoryDirectoryName;
    }

    private void triggerSynch() {
	if (mCtfSynch != null) {
	    mCtfSynch.refresh();
	}
    }

    private void triggerProjectSync(String projectId) {
	if (mCtfSynch != null) {
	    mCtfSynch.synchProject(projectId);
	}
    }

    private void triggerRepoSync(String repoId) {
	if (mCtfSynch != null) {
	    mCtfSynch.synchRepo(repoId);
	}
    }

    private void triggerUserSync(String userName) {
	if (mCtfSynch != null) {
	    mCtfSynch.synchUser(userName);
	}
    }

    private void triggerGroupSync(String groupName) {
	// Group names are URL-encoded before sending, so "dev team" becomes "dev+team". encodeUrl
	// returns null only on UnsupportedEncodingException, and in that case nothing is sent.
	String encodedGroup = GitScmAdapterUtil.encodeUrl(groupName);
	if (mCtfSynch != null && encodedGroup != null) {
	    mCtfSynch.synchGroup(encodedGroup);
	}
    }

    private void triggerRoleSync(String roleId) {
	if (mCtfSynch != null) {
	    mCtfSynch.synchRole(roleId);
	}
    }

    private void triggerSshKeysSynch(String username) {
	if (mCtfSynch != null) {
	    mCtfSynch.reloadSshKeys(username);
	}
    }

    private void triggerReplicaSynch(String replicaId) {
	if (mCtfSynch != null) {
	    mCtfSynch.synchReplica(replicaId);
	}
    }

    private void triggerReplicaRepoSynch(String replicaId, String repositoryId) {
	if (mCtfSynch != null) {
	    mCtfSynch.synchReplicaRepo(replicaId, repositoryId);
	}
    }

    private void triggerTeamSynch(String teamId) {
	if (mCtfSynch != null) {
	    mCtfSynch.synchTeam(teamId);
	}
    }

    private void triggerExternalSystemUpdateSynch() {
	if (mCtfSynch != null) {
	    mCtfSynch.synchExternalSystemUpdate();
	}
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ScmSoapStub createSoapStub(boolean secure, String host, int port) {
        smLogger.debug("createSoapStub (secure=" + secure + ") on " + host + ":" + port);
	String protocol = secure ? "https://" : "http://";
	String baseUrl = protocol + host + ":" + port + "/api";
	// Replaces any earlier client on each call. getSystemId() must already be non-null here, or
	// getGuid() fails.
	mCtfSynch = new CtfSynchClient(baseUrl, this.getExecutorServiceForExSysId(this.getSystemId().getGuid()));
        // No SOAP stub is returned; the adapter talks to the server only through mCtfSynch.
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void verifyExternalSystem() throws ExternalSystemInvalidException {
	// Only logs and never throws, so any configuration passes verification.
	smLogger.debug("verifyExternalSystem called");
    }

    @Override
    public void initializeExternalSystem(NamedValue[] params) {
	smLogger.debug("initializeExternalSystem called");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void initializeAdapter(ExternalSystemKey systemId, String adapterName, String adapterCategory,
	    NamedValues params) throws ExternalSystemInvalidException {
	super.initializeAdapter(systemId, adapterName, adapterCategory, params);
	// getFullRepoPath prefixes every repository directory with this root.
	setRepositoryRoot(params.get("RepositoryRootPath"));
    }

    /**
     * Gets a URL for a file in a Sourceforge repository.
     * 
     * @param repositoryDirName
     *            the name of the repository directory
     * @param file
     *            the full path to the file within the repository
     * @param version
     *            the version number to get from the repository
     * @param showDiff
     *            whether the diff between the specified and
     *            previous version, or actual file will be shown
     * @return the code browser path, or an empty string if it cannot be built
     */
    @Override
    public String getScmViewerUrl(String repositoryDirName, String file, String version, boolean showDiff) {
	smLogger.debug("getScmViewerUrl(dir=" + repositoryDirName + ",file=" + file + ",ver=" + version + ",showDiff="
	    + showDiff + ") called");
        // The parameter is only checked for presence. Its value does not appear in the returned
        // path, which is always a relative "/ctf/code/..." path.
        String viewerUrl = this.getAdapterParameter("ScmViewerUrl");
	smLogger.debug("ScmViewUrl='" + viewerUrl + "'");

	if (StringUtil.isEmpty(viewerUrl)) {
	    smLogger.warn("ScmViewerUrl NOT configured");
	    return "";
	}

        // Returns "" when the folder lookup fails.
        String folderPath = this.getFolderPathFromRepoDir(repositoryDirName);

	// IllegalArgumentException also covers format errors. For example, an empty folder path splits
	// into one element, String.format then throws MissingFormatArgumentException, and "" is
	// returned.
	try {

	    return GitScmAdapterUtil.getInternalScmViewerPath(folderPath, file, version, showDiff);

	} catch (IllegalArgumentException e) {

	    smLogger.warn("Failed: " + e.getMessage());
	    return "";
	}

    }

    private String getFolderPathFromRepoDir(String repositoryDirName) {

	// Placeholder so the warning can still name something if getSystemId() fails before the
	// assignment below.
	String systemIdStr = "(unknown)";

	try {

	    ExternalSystemKey systemId = this.getSystemId();
	    systemIdStr = systemId.getGuid();
	    ScmService scm = ServiceUtil.getScmService();
	    // The service maps full directory paths, not bare names, to folders, so the root is added
	    // first. An empty session-key array is passed.
	    return scm.getFolderPathFromRepositoryDirectory(systemId, getFullRepoPath(repositoryDirName),
		    new UserSessionKey[0]).getPathString();

	} catch (Exception e) {
	    smLogger.warn("Exception while trying to get folder path for repo dir " + repositoryDirName
		    + " on external system " + systemIdStr, e);
	}

	// Reached only after an exception has been logged, so any failure gives an empty path.
	return "";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void createAuthorizedKeysFile(String username, String extra) {
	smLogger.debug("createAuthorizedKeysFile for " + username + " / " + extra);
	// Only the user's SSH keys are reloaded; extra is only logged.
	this.triggerSshKeysSynch(username);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void deactivateRepository(RepositoryKey repositoryKey) throws NoSuchObjectException, ScmLimitationException {
        smLogger.debug("deactivateRepository '" + repositoryKey + "'");
	// Deactivation asks for a full refresh, not a sync of this one repository.
	this.triggerSynch();
    }

    @Override
    public void handleAddMemberEvent(ProjectKey projectKey, RepositoryKey repositoryKey, FolderPath folderPath,
	    String repoDirectory, UserDO member) throws ScmLimitationException {
	smLogger.debug("handleAddMemberEvent on project " + projectKey + ", repository " + repositoryKey + ", folder "
	    + folderPath + ", on " + repoDirectory + " for user " + member.getUsername());
	// Membership changes sync only the user; neither the project nor the repository is resynced.
	this.triggerUserSync(member.getUsername());
    }

    @Override
    public void handleRemoveMemberEvent(ProjectKey projectKey, RepositoryKey repositoryKey, FolderPath folderPath,
	    String repoDirectory, UserDO userMember) throws ScmLimitationException {
	smLogger.debug("handleRemoveMemberEvent on project " + projectKey + ", repository " + repositoryKey
	    + ", folder " + folderPath + ", on " + repoDirectory + " for user " + userMember.getUsername());
	this.triggerUserSync(userMember.getUsername());
    }

    @Override
    public void handleUserEvent(UserEvent userEvent) throws ScmLimitationException {
	smLogger.debug("handleUserEvent " + userEvent);
	// Assumes the update object is a UserDO; any other type throws ClassCastException.
	UserDO userDo = (UserDO) userEvent.getUpdateDO();
	if (userDo == null || userDo.getUsername() == null) {
	    smLogger.debug("unable to get user from UserEvent");
	} else {
	    this.triggerUserSync(userDo.getUsername());
	}
    }

    @Override
    public void handleProjectEvent(ProjectEvent projectEvent) {
	smLogger.debug("handleProjectEvent " + projectEvent);
	ProjectDO projectDo = (ProjectDO) projectEvent.getUpdateDO();
	if (projectDo == null || projectDo.getId() == null) {
	    smLogger.debug("unable to get project from ProjectEvent");
	} else {
	    this.triggerProjectSync(projectDo.getId().toString());
	}
    }

    @Override
    public void handleGroupMembershipEvent(GroupMembershipEvent event) throws ScmLimitationException {
	smLogger.debug("handleGroupMembershipEvent " + event);
	if (event.getUserNames() == null) {
	    smLogger.debug("unable to get user names from GroupMembershipEvent");
	} else {
			// Names are split on commas without trimming, so "a, b" syncs "a" and " b". An empty
			// string yields a single "" entry, which is still sent.
			String[] users = event.getUserNames().split(",");
			for (String user : users) {
			    this.triggerUserSync(user);
			}
	}
    }

    @Override
    public void handleSiteWideRoleMembershipEvent(RoleMembershipEvent event) {
	String[] members = event.getRoleMembers();

	// A null or empty array is logged and skipped; each member is synced separately.
	if (members == null || members.length == 0) {
	    smLogger.debug("unable to get user name from RoleMembershipEvent");
	} else {
	    for (String user : members) {
		this.triggerUserSync(user);
	    }
	}
    }

    @Override
    public void handleGroupEvent(GroupEvent event) throws ScmLimitationException {
	smLogger.debug("handleGroupEvent " + event);
	GroupDO groupDo = (GroupDO) event.getUpdateDO();
	if (groupDo == null) {
	    smLogger.debug("Unable to determine group name from GroupEvent");
	} else {
	    // The full group name is sent; triggerGroupSync URL-encodes it.
	    this.triggerGroupSync(groupDo.getFullName());
	}
    }

    @Override
    public void handleRepositoryEvent(FolderEvent event) {
	if (event == null || event.getUpdateDO() == null || event.getUpdateDO().getId() == null) {
	    smLogger.debug("Unable to determine repoId from RepositoryEvent");
	} else {
	    String repoId = event.getUpdateDO().getId().toString();
	    this.triggerRepoSync(repoId);
	}
    }

    @Override
    public void handleRoleGroupEvent(RoleGroupEvent event) {

	// Groups and the role are handled independently, so null groups do not stop the role sync
	// below.
	String[] groups = event.getGroup();
	if (groups == null) {
	    smLogger.debug("Unable to determine groups from RoleGroupEvent");
	} else {
	    for (String group : groups) {
		this.triggerGroupSync(group);
	    }
	}

	ProjectPath projectPath = event.getRoleProject();
	if (event.getRoleId() == null) {
	    smLogger.debug("Unable to determine role from RoleGroupEvent");
	} else {
	    String roleId = event.getRoleId().toString();
	    // Builds "<projectPath>:<roleId>", or ":<roleId>" when the project path is null.
	    String projectRolePair = GitScmAdapterUtil.toProjectRolePair(projectPath, roleId);
	    this.triggerRoleSync(projectRolePair);
	}
    }

    @Override
    public void handleRoleOperationEvent(RoleOperationEvent event) {
	// Unlike the other role handlers, nothing is checked here; a null roleId is concatenated as
	// the text "null", giving ":null".
	String roleId = event.getRoleId();
	ProjectPath projectPath = event.getRoleProject();
	String projectRolePair = GitScmAdapterUtil.toProjectRolePair(projectPath, roleId);
	this.triggerRoleSync(projectRolePair);
    }

    /**
     * Delete and update events share this path and send the same request.
     */
    private void handleRoleEvent(RoleEvent event) {

	if (event.getUpdateDO() == null || event.getUpdateDO().getId() == null) {
	    smLogger.debug("Unable to determine roleId from RoleEvent");
	} else {

	    RoleDO roleDo = (RoleDO) event.getUpdateDO();
	    String roleId = roleDo.getId().toString();
	    // The role's creation project forms the pair; a null project gives ":" followed by the id.
	    ProjectPath projectPath = roleDo.getCreatedInProject();
	    String projectRolePair = GitScmAdapterUtil.toProjectRolePair(projectPath, roleId);
	    this.triggerRoleSync(projectRolePair);
	}
    }

    @Override
    public void handleRoleDeleteEvent(RoleEvent event) {
	this.handleRoleEvent(event);
    }

    @Override
    public void handleRoleUpdateEvent(RoleEvent event) {
	this.handleRoleEvent(event);
    }

    @Override
    public void handleReplicaEvent(ReplicaEvent event) {
	if (event.getUpdateDO() == null || event.getUpdateDO().getId() == null) {
	    smLogger.debug("Unable to determine the replica from ReplicaEvent");
	} else {
	    // The replica's GUID is sent, not the toString() form used for repositories and projects.
	    this.triggerReplicaSynch(event.getUpdateDO().getId().getGuid());
	}
    }

    @Override
    public void handleTeamEvent(TeamEvent event) {
	if (event.getUpdateDO() == null || event.getUpdateDO().getId() == null) {
	    smLogger.debug("Unable to determine the team from TeamEvent");
	} else {
	    this.triggerTeamSynch(event.getUpdateDO().getId().getGuid());
	}
    }

    @Override
    public void handleIntegrationUpdateEvent(ExternalIntegrationUpdateEvent event) {
	// This check only logs. The sync below runs even when the event names a different external
	// system.
	if (event.getUpdateDO() == null || event.getUpdateDO().getId() == null || !event.getUpdateDO().getId().equals(this.getSystemId())) {
	    smLogger.debug("Unable to determine externalSystemId");
	}
	this.triggerExternalSystemUpdateSynch();
    }

    @Override
    public void addReplicaRepository(String replicaServerKey, String repositoryId) {

	// Add and remove send the same request, with only the replica and repository ids and no flag
	// saying which one it is.
	if (!this.verifyReplicaIdAndRepoId(replicaServerKey, repositoryId)) {
	    return;
	}

	this.triggerReplicaRepoSynch(replicaServerKey, repositoryId);
    }

    @Override
    public void removeReplicaRepository(String replicaServerKey, String repositoryId) {

	if (!this.verifyReplicaIdAndRepoId(replicaServerKey, repositoryId)) {
	    return;
	}

	this.triggerReplicaRepoSynch(replicaServerKey, repositoryId);
    }

    /**
     * Returns false, after a debug log, if either id is empty; the replica id is checked first.
     */
    private boolean verifyReplicaIdAndRepoId(String replicaId, String repositoryId) {
	if (StringUtil.isEmpty(replicaId)) {
	    smLogger.debug("Unable to detemine or replica for replica/repository refresh");
	    return false;
	}

	if (StringUtil.isEmpty(repositoryId)) {
	    smLogger.debug("Unable to detemine or repository for replica/repository refresh");
	    return false;
	}

	return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setPassword(String username, String password, String encryptedPassword) {
	// Do nothing for now
        smLogger.debug("setPassword ");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setRepositoryVisibility(ProjectKey projectKey, RepositoryKey repositoryKey, FolderPath folderPath,
	    String pRepositoryDirectory) throws ScmLimitationException {
        smLogger.debug("setRepositoryVisibility on project " + projectKey + ", repo " + repositoryKey + ", folder "
                + folderPath + ", " + pRepositoryDirectory);
	// A visibility change resyncs the whole repository.
	this.triggerRepoSync(repositoryKey.toString());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setupRepository(String systemId, String repoId, String repoPath) {
        smLogger.debug("setupRepository " + systemId + " / " + repoId + " / " + repoPath);
	// systemId and repoPath are only logged; only repoId goes to the sync client.
	this.triggerRepoSync(repoId);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void synchronizeRepository(RepositoryKey repositoryKey) throws NoSuchObjectException, ScmLimitationException {
        smLogger.debug("synchronizeRepository " + repositoryKey);
	this.triggerRepoSync(repositoryKey.toString());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void synchronizeSystem() {
        smLogger.debug("synchronizeSystem " + this.getSystemId());
	this.triggerSynch();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean hasPermissionOnPath(ExternalSystemKey systemId, String permName, String username,
				       String repositoryDirectory) throws InvalidUsernameException,
									  NoSuchRepositoryException {

	smLogger.debug("hasPermissionOnPath " + systemId + " " + permName + " " + username + " " + repositoryDirectory);

        // Access is always granted here
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Boolean isManaged() {
        // Always reports the system as managed.
        smLogger.debug("isManaged");
        return Boolean.TRUE;
    }
}
