package com.galroto.ctf.scm.service.impl;

import com.galroto.ctf.access.service.AccessControlService;
import com.galroto.ctf.authentication.service.AuthenticationService;
import com.galroto.ctf.base.SfApplicationException;
import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.cache.service.CacheService;
import com.galroto.ctf.common.exceptions.InvalidUsernameException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.ObjectAlreadyExistsException;
import com.galroto.ctf.common.exceptions.TemplateDisabledException;
import com.galroto.ctf.common.exceptions.VersionMismatchException;
import com.galroto.ctf.common.interceptor.Profiled;
import com.galroto.ctf.common.interceptor.SessionInterceptor;
import com.galroto.ctf.common.util.TransactionUtil;
import com.galroto.ctf.configuration.service.ConfigurationHelperBean;
import com.galroto.ctf.core.IFolder;
import com.galroto.ctf.event.service.EventService;
import com.galroto.ctf.event2.service.Event2Service;
import com.galroto.ctf.integration.service.IntegrationService;
import com.galroto.ctf.messaging.service.MessagingService;
import com.galroto.ctf.monitoring.service.MonitoringService;
import com.galroto.ctf.orchestrate.listeners.CommitSourceListener;
import com.galroto.ctf.rbac.service.RBACService;
import com.galroto.ctf.request.service.RequestApprovalService;
import com.galroto.ctf.scheduler.service.SchedulerService;
import com.galroto.ctf.scm.ejb.impl.ReplicationHelperBean;
import com.galroto.ctf.scm.ejb.impl.ScmFileHelperBean;
import com.galroto.ctf.scm.ejb.impl.ScmHelperBean;
import com.galroto.ctf.scm.model.Repository;
import com.galroto.ctf.scm.repository.ScmRepository;
import com.galroto.ctf.scm.service.ExternalIntegrationUpdateEvent;
import com.galroto.ctf.scm.service.ScmAccessChangeEventPass;
import com.galroto.ctf.scm.service.ScmService;
import com.galroto.ctf.scm.service.ScmServiceRemote;
import com.galroto.tf.server.apps.replication.domain.ReplicaCommand;
import com.galroto.tf.server.apps.replication.domain.ReplicaCommandExecution;
import com.galroto.tf.server.apps.replication.domain.ReplicaServer;
import com.jalvinex.sf.common.InvalidNameException;
import com.jalvinex.sf.common.access.rbac.Operation;
import com.jalvinex.sf.common.filter.Filter;
import com.jalvinex.sf.common.filter.NoSuchFilterException;
import com.jalvinex.sf.server.apps.scm.CouldNotCreateReplicaCommandException;
import com.jalvinex.sf.server.apps.scm.ExternalIntegrationUpdateEventsListener;
import com.jalvinex.sf.server.apps.scm.IllegalCommandExecutionChangeException;
import com.jalvinex.sf.server.apps.scm.ReplicaCommandCleanupJob;
import com.jalvinex.sf.server.apps.scm.ReplicaEventsListener;
import com.jalvinex.sf.server.apps.scm.RolePathCacheEventListener;
import com.jalvinex.sf.server.apps.scm.RolePathGraph;
import com.jalvinex.sf.server.apps.scm.RoleRelatedChangeFilter;
import com.jalvinex.sf.server.apps.scm.RoleRelatedChangeListener;
import com.jalvinex.sf.server.apps.scm.ScmAccessChangeFilter;
import com.jalvinex.sf.server.apps.scm.ScmAccessChangeListener;
import com.jalvinex.sf.server.apps.scm.ScmCommitEventListener;
import com.jalvinex.sf.server.apps.scm.ScmGroupEventsListener;
import com.jalvinex.sf.server.apps.scm.ScmProjectEventsListener;
import com.jalvinex.sf.server.apps.scm.ScmRepositoryEventListener;
import com.jalvinex.sf.server.apps.scm.TeamEventsListener;
import com.jalvinex.sf.server.services.Service;
import com.jalvinex.sf.server.services.ServiceMetaData;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.access.rbac.RoleList;
import com.jalvinex.sf.server.services.access.rbac.RolePathList;
import com.jalvinex.sf.server.services.access.rbac.RolePathRow;
import com.jalvinex.sf.server.services.access.rbac.RoleRow;
import com.jalvinex.sf.server.services.event.Event;
import com.jalvinex.sf.server.services.event.FolderEvent;
import com.jalvinex.sf.server.services.event.GroupEvent;
import com.jalvinex.sf.server.services.event.GroupMembershipEvent;
import com.jalvinex.sf.server.services.event.ProjectEvent;
import com.jalvinex.sf.server.services.event.ProjectMembershipEvent;
import com.jalvinex.sf.server.services.event.ReplicaEvent;
import com.jalvinex.sf.server.services.event.RoleMembershipEvent;
import com.jalvinex.sf.server.services.event.TeamEvent;
import com.jalvinex.sf.server.services.event.UserEvent;
import com.jalvinex.sf.server.services.event.UserPasswordEvent;
import com.jalvinex.sf.server.services.event2.Event2Filter;
import com.jalvinex.sf.server.services.integration.ExternalSystemDO;
import com.jalvinex.sf.server.services.integration.ScmSystemDO;
import com.jalvinex.sf.server.services.integration.ScmSystemRequest;
import com.jalvinex.sf.server.services.messaging.MessagingTemplateDO;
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
import com.jalvinex.sf.server.types.RepositoryType;
import com.jalvinex.sf.server.types.RequestKey;
import com.jalvinex.sf.server.types.RoleKey;
import com.jalvinex.sf.server.types.SessionKey;
import com.jalvinex.sf.server.types.UserKey;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.annotation.PostConstruct;
import javax.ejb.ConcurrencyManagement;
import javax.ejb.ConcurrencyManagementType;
import javax.ejb.DependsOn;
import javax.ejb.EJB;
import javax.ejb.Local;
import javax.ejb.Remote;
import javax.ejb.Singleton;
import javax.inject.Inject;
import javax.interceptor.Interceptors;
import javax.persistence.NoResultException;

@Profiled
@Singleton
@Local(ScmService.class)
@Remote(ScmServiceRemote.class)
@Interceptors(SessionInterceptor.class)
@DependsOn({ "events-impl.jar#EventServiceImpl",
	"events-impl.jar#Event2ServiceImpl",
	"core.jar#CacheServiceImpl",
	"core.jar#MessagingServiceImpl",
	"core.jar#MonitoringServiceImpl",
	"core.jar#SchedulerServiceImpl" })
@ConcurrencyManagement(ConcurrencyManagementType.BEAN)
public class ScmServiceImpl extends Service
		implements ScmService {

	@Inject
	private ScmRepository scmRepository;
	@Inject
	private ScmHelperBean mScmHelper;
	@Inject
	private ReplicationHelperBean mReplicationHelper;
	@Inject
	private ScmFileHelperBean mScmFileHelper;
	@EJB
	private EventService eventService;

	/**
	 * The event2 service.
	 */
	@EJB
	private Event2Service event2Service;
	@EJB
	private CacheService cacheService;
	@EJB
	private AccessControlService accessControlService;
	@EJB
	private RBACService rBACService;
	@EJB
	private MessagingService messagingService;

	/**
	 * The monitoring service.
	 */
	@EJB
	private MonitoringService monitoringService;

	@EJB
	private AuthenticationService authenticationService;

	@EJB
	private RequestApprovalService requestApprovalService;

	@Inject
	private ConfigurationHelperBean configurationHelperBean;
	@EJB
	private SchedulerService schedulerService;
	@EJB
	private IntegrationService integrationService;
	@Inject
	private Logger smLogger;

	// Relative path probed by checkTrunkExistsInRepository. The trailing slash is part of the
	// value given to the file helper.
	private static final String TRUNK_DIR = "trunk/";
	// Role id given to the final entry of getRolePathsList, the entry holding the repository-wide
	// permission rather than the paths of a real role.
	private final static String USER_DAP = "USERDAP";
	// Trigger and job names and groups for the cleanup job scheduled in start(). They are the
	// job's identity in the scheduler, so keep them stable. The cron expression "0 0 0 * * ?" is
	// seconds-first: second 0, minute 0, hour 0, every day, so the job runs once a day at
	// midnight.
	private final static String COMMAND_CLEANUP_TRIGGER = "CommandCleanupTrigger";
	private final static String COMMAND_TRIGGER_GROUP = "CommandTriggerGroup";
	private final static String COMMAND_CLEANUP_JOB = "CommandCleanupJob";
	private final static String COMMAND_JOB_GROUP = "CommandJobGroup";

	// Runs the same registration as the @PostConstruct hook. Calling it on an instance that has
	// already started registers every listener a second time.
	public void start(ServiceMetaData serviceInfo)
			throws SfApplicationException {
		start();
	}

	/**
	 * Called automatically when this EJB is instanciated, once all
	 * dependencies have been injected. Handles initialization of internal data
	 * structures.
	 */
	@PostConstruct
	private void start() {
		if (smLogger.isDebugEnabled()) {
			smLogger.debug("Starting Scm Service...");
		}

		// hook up listeners for user, password and project membership changes
		// IMPORTANT: The user change listener must be able to tolerate getting
		// the same event twice
		// (once from the synchronous and once from the asynchronous listener)
		event2Service
				.registerSynchronousEventListener(
						new ScmAccessChangeListener(), 1000,
						new ScmAccessChangeFilter(), new String[] {
								"object.user.*", "userPassword.*",
								"ProjectMembership.*" });
		// A separate listener instance with the same filter and patterns as the synchronous
		// registration above. The two registrations share no state through the listener object.
		event2Service
				.registerAsynchronousEventListener(
						new ScmAccessChangeListener(), 1000,
						new ScmAccessChangeFilter(), new String[] {
								"object.user.*", "userPassword.*",
								"ProjectMembership.*" });

		// Role changes are registered only on the asynchronous path, unlike the user and
		// membership changes above, which also go through the synchronous one.
		event2Service.registerAsynchronousEventListener(
				new RoleRelatedChangeListener(), 1000,
				new RoleRelatedChangeFilter(), new String[] { "RoleEvent.*",
						"RoleGroup.*", "RoleMembership.*", "RoleOperation.*",
						"RoleUserClassMembership.*" });

		// Register the scmCommitEventListener which listens for commit events.
		event2Service.registerAsynchronousEventListener(
				new ScmCommitEventListener(), 1000,
				null, new String[] { "object.Commit.*", "object.Commit.hide_monitoring_details.*" });

		// Register the scmRepositoryEventListener which listens for repository
		// (folder) events.
		event2Service.registerAsynchronousEventListener(
				new ScmRepositoryEventListener(), 1000,
				new ScmRepositoryEventListener.ScmRepositoryEventFilter(),
				new String[] { "object.folder.*" });

		// Accept-all filter: match returns true for every event whose name fits the patterns, and
		// filterPass returns false for every Event object. Only the pattern list limits what this
		// listener receives.
		event2Service.registerAsynchronousEventListener(
				new ScmGroupEventsListener(), 50, new Event2Filter() {

					@Override
					public boolean match(Map<String, Object> properties) {
						return true;
					}

					@Override
					public boolean filterPass(Event oldEvent) {
						return false;
					}
				}, new String[] { "GroupMembership.*", "object.group.*" });

		// Same accept-all filter as for group events; only the object.project.* pattern limits
		// delivery.
		event2Service.registerAsynchronousEventListener(
				new ScmProjectEventsListener(), 50, new Event2Filter() {

					@Override
					public boolean match(Map<String, Object> properties) {
						return true;
					}

					@Override
					public boolean filterPass(Event oldEvent) {
						return false;
					}
				}, new String[] { "object.project.*" });

		// Same accept-all filter; only object.replica.* events reach this listener.
		event2Service.registerAsynchronousEventListener(
				new ReplicaEventsListener(), 50, new Event2Filter() {

					@Override
					public boolean match(Map<String, Object> properties) {
						return true;
					}

					@Override
					public boolean filterPass(Event oldEvent) {
						return false;
					}
				}, new String[] { "object.replica.*" });

		// Same accept-all filter; only object.team.* events reach this listener.
		event2Service.registerAsynchronousEventListener(
				new TeamEventsListener(), 50, new Event2Filter() {

					@Override
					public boolean match(Map<String, Object> properties) {
						return true;
					}

					@Override
					public boolean filterPass(Event oldEvent) {
						return false;
					}
				}, new String[] { "object.team.*" });

		// Unlike the other listeners, this one subscribes to exact create events rather than
		// wildcards: repository creation and both commit variants, including the one that hides
		// monitoring details.
		event2Service.registerAsynchronousEventListener(
				new CommitSourceListener(), 50, new Event2Filter() {

					@Override
					public boolean match(Map<String, Object> properties) {
						return true;
					}

					@Override
					public boolean filterPass(Event oldEvent) {
						return false;
					}
				}, new String[] { "object.folder.Repository.create",
				                  "object.Commit.create",
				                  "object.Commit.hide_monitoring_details.create" });

		// register external integration update listener
		event2Service.registerAsynchronousEventListener(
				new ExternalIntegrationUpdateEventsListener(), 50, new Event2Filter() {

					@Override
					public boolean match(Map<String, Object> properties) {
						return true;
					}

					@Override
					public boolean filterPass(Event event) {
						return false;
					}
				}, new String[] { "object.externalIntegrationUpdate.*" });

		// Register monitoring templates. If these templates exist they'll be
		// linked to events so monitoring works.

		boolean isNewSessionContext = TransactionUtil
				.createSystemUserTransaction();
		// Reused for both commit templates; each try overwrites it.
		MessagingTemplateDO createCommitTemplateDO = null;

		try {
			// If this template is missing or disabled, the commit event is left unlinked and
			// startup continues, and neither case is logged.
			createCommitTemplateDO = messagingService
					.getMessagingTemplateData("scm_commit_create");
			monitoringService.createMonitoringTemplateLink(
					createCommitTemplateDO.key(), "create",
					"object.Commit");

		} catch (TemplateDisabledException e) {
			// if template is disabled, skip...
		} catch (NoSuchObjectException e) {
			// do nothing
		}

		try {
			// Links the hide-monitoring-details commit variant. Unlike the template above, a
			// missing template is logged as an error, while a disabled one is still skipped
			// silently.
			createCommitTemplateDO = messagingService
					.getMessagingTemplateData("scm_commit_create_hide_monitoring_details");
			monitoringService.createMonitoringTemplateLink(
					createCommitTemplateDO.key(), "create",
					"object.Commit.hide_monitoring_details");
		} catch (TemplateDisabledException e) {
			// if template is disabled, skip...
		} catch (NoSuchObjectException e) {
			smLogger.error("No Such Object Foudn Exception" + e);
		}

		try {
			// The inner try handles only a missing template, so the outer catch is left for
			// TemplateDisabledException. The null check then skips linking when the lookup failed.
			MessagingTemplateDO repositoryMovedTemplateDO = null;
			try {
				repositoryMovedTemplateDO = messagingService
						.getMessagingTemplateData("scm_repository_moved");
			} catch (NoSuchObjectException e) {
				smLogger.error("No Such Object Foudn Exception" + e);
			}
			if (repositoryMovedTemplateDO != null) {
				// The move template is linked to the repository folder category derived from the
				// type, not to a literal category string like the commit templates.
				monitoringService.createMonitoringTemplateLink(
						repositoryMovedTemplateDO.key(), "move", FolderEvent
								.getEventCategory(RepositoryType.getType()));
			}
		} catch (TemplateDisabledException e) {
			// if template is disabled, skip...
		}

		// The context is cleared only when createSystemUserTransaction started it here, so a
		// context that existed before start() is left in place.
		if (isNewSessionContext) {
			TransactionUtil.clearTransactionContext();
		}

		// Register Role Path Cache
		RolePathCacheEventListener rolePathEventListener = new RolePathCacheEventListener();
		eventService
				.registerEventListener(rolePathEventListener,
						rolePathEventListener.getEventFilter());

		// Schedule the command cleanup job based on the start of the service.
		schedulerService.scheduleJob(COMMAND_CLEANUP_JOB, COMMAND_JOB_GROUP,
				ReplicaCommandCleanupJob.class, COMMAND_CLEANUP_TRIGGER,
				COMMAND_TRIGGER_GROUP, "0 0 0 * * ?");

		if (smLogger.isDebugEnabled()) {
			smLogger.debug("Started Scm Service.");
		}
	}

	/**
	 * Called automatically by the service layer when the project is created,
	 * and initializes everything that needs to be created.
	 * 
	 * @param projectId
	 *            the Id of the project to initialize
	 * @param rootFolderId
	 *            the Id of the folder in which repositories for this project
	 *            will be created.
	 * @see #createRepository(com.jalvinex.sf.server.types.ProjectPath,
	 *      String, String, String, boolean, ExternalSystemKey,
	 *      String, UserSessionKey...)
	 */
	@Override
	public void initialize(ProjectKey projectId, FolderKey rootFolderId) {
		mScmHelper.initialize(projectId, rootFolderId);
	}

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
	@Override
	public RepositoryDO createRepository(ProjectPath project,
			String repositoryDirectoryName, String title, String description,
			boolean requireArtifactIdOnCommit, ExternalSystemKey systemId,
			String comment, boolean hideMonitoringDetails,
			boolean searchEnabled, UserSessionKey... sessionKey)
			throws NoSuchObjectException, CouldNotCreateRepositoryException,
			InvalidNameException, ScmLimitationException,
			ObjectAlreadyExistsException {
		// Repositories are not supported in project groups.
		if (project.isProjectGroup()) {
			// Project groups cannot hold repositories, so they are reported as missing. Callers
			// see the same exception as for an unknown project.
			throw new NoSuchObjectException(project.getPathString());
		}
		// Delegates with null params. The project-group check is repeated in the target overload
		// because that overload is also public.
		return createRepository(project, repositoryDirectoryName, title,
				description, requireArtifactIdOnCommit, systemId, comment,
				hideMonitoringDetails, searchEnabled, null, sessionKey);
	}

	public RepositoryDO createRepository(ProjectPath project,
			String repositoryDirectoryName, String title, String description,
			boolean requireArtifactIdOnCommit, ExternalSystemKey systemId,
			String comment, boolean hideMonitoringDetails,
			boolean searchEnabled, RepositoryParamDO[] params,
			UserSessionKey... sessionKey) throws NoSuchObjectException,
			CouldNotCreateRepositoryException, InvalidNameException,
			ScmLimitationException, ObjectAlreadyExistsException {
		// Repositories are not supported in project groups.
		if (project.isProjectGroup()) {
			throw new NoSuchObjectException(project.getPathString());
		}
		// params may be null, as the overload above passes it.
		return mScmHelper.createRepository(project, repositoryDirectoryName,
				title, description, requireArtifactIdOnCommit, systemId,
				comment, hideMonitoringDetails, searchEnabled, params);
	}

	public RepositoryDO createRepository(ProjectPath project,
			String repositoryDirectoryName, String title, String description,
			boolean requireArtifactIdOnCommit, ExternalSystemKey systemId,
			String comment, UserSessionKey... sessionKey)
			throws NoSuchObjectException, CouldNotCreateRepositoryException,
			InvalidNameException, ScmLimitationException,
			ObjectAlreadyExistsException {
		// Repositories are not supported in project groups.
		if (project.isProjectGroup()) {
			throw new NoSuchObjectException(project.getPathString());
		}
		// This overload always creates the repository with hideMonitoringDetails and searchEnabled
		// false and with no parameters.
		return mScmHelper.createRepository(project, repositoryDirectoryName,
				title, description, requireArtifactIdOnCommit, systemId,
				comment, false, false, null);
	}

	public RepositoryDO approveRepositoryRequest(RequestKey requestKey,
			String comment, UserSessionKey... sessionKey)
			throws NoSuchObjectException, CouldNotCreateRepositoryException,
			ScmLimitationException {
		return mScmHelper.approveRepositoryRequest(requestKey, comment);
	}

	public void rejectRepositoryRequest(RequestKey requestKey, String comment,
			UserSessionKey... sessionKey) throws NoSuchObjectException {
		mScmHelper.rejectRepositoryRequest(requestKey, comment);
	}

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
	@Override
	public RoleList getUserIndirectRoleList(String username, String exsyId,
			UserSessionKey... sessionKey) {
		return mScmHelper.getUserIndirectRoleList(username, exsyId);
	}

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
	@Override
	public RoleList getUserAllRoleList(String username, String exsyId,
			UserSessionKey... sessionKey) {
		return mScmHelper.getUserAllRoleList(username, exsyId);
	}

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
	@Override
	public RoleList getUserRoleList(String username, String exsyId,
			UserSessionKey... sessionKey) {
		return mScmHelper.getUserRoleList(username, exsyId);
	}

	/**
	 * Get the information about a repository.
	 * 
	 * @param repositoryId
	 *            - the repository to retrieve information about.
	 * @return a repository data object.
	 * @throws NoSuchObjectException
	 *             if the repository does not exist.
	 */
	@Override
	public RepositoryDO getRepositoryData(RepositoryKey repositoryId,
			UserSessionKey... sessionKey) throws NoSuchObjectException {
		return mScmHelper.getRepositoryData(repositoryId);
	}

	/**
	 * Get the information about a repository.
	 * 
	 * @param repositoryPath
	 *            - the path to the repository folder that represents a
	 *            repository
	 * @return a repository data object
	 */
	@Override
	public RepositoryDO getRepositoryData(FolderPath repositoryPath,
			UserSessionKey... sessionKey) {
		return mScmHelper.getRepositoryData(repositoryPath);
	}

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
	@Override
	public RepositoryDO getRepositoryData(ExternalSystemKey systemId,
			String repositoryPath, UserSessionKey... sessionKey)
			throws NoSuchRepositoryException {
		return mScmHelper.getRepositoryData(systemId, repositoryPath);

	}

	/**
	 * Get information about a particular commit.
	 * 
	 * @param itemId
	 *            - the commit key to retrieve information about.
	 * @return the commit data object
	 * @throws NoSuchObjectException
	 *             if the commit does not exist.
	 */
	@Override
	public CommitDO getCommitData(CommitKey itemId, UserSessionKey... sessionKey)
			throws NoSuchObjectException {
		return mScmHelper.getCommitData(itemId);
	}

	/**
	 * Get information about a particular commit based on provided itemPath.
	 * 
	 * @param itemPath
	 *            - item path of a commit.
	 * @return the commit data object.
	 */
	public CommitDO getCommitData(ItemPath itemPath,
			UserSessionKey... sessionKey) {
		return mScmHelper.getCommitData(itemPath);
	}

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
	public CommitDO getCommitDataRevisionFileOnly(CommitKey itemId,
			UserSessionKey... sessionKey) throws NoSuchObjectException {
		return mScmHelper.getCommitDataRevisionFileOnly(itemId);
	}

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
	public CommitKey getCommitKey(RepositoryKey repositoryKey,
			String revision, UserSessionKey... sessionKey)
			throws NoSuchObjectException {
		return mScmHelper.getCommitKey(repositoryKey, revision);
	}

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
	@Override
	public String isValidCommitMessage(FolderPath repositoryPath,
			String commitMessage, UserSessionKey... sessionKey) {
		return mScmHelper.isValidCommitMessage(repositoryPath, commitMessage);
	}

	/**
	 * This method should return the common path of a list of files in a commit.
	 * Each entry in scmFileList needs a relative path from the root folder of
	 * the repository (not /ProjectName/SCMRepoName).
	 * 
	 * @param scmFileList
	 * @return common path.
	 */
	public String calculateCommitCommonPath(ScmFileList scmFileList,
			UserSessionKey... sessionKey) {
		return mScmHelper.calculateCommitCommonPath(scmFileList);
	}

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
	@Override
	public CommitDO createCommit(FolderPath repositoryPath, String title,
			String commitMessage, ScmFileRow[] files, String unifiedDiff,
			UserSessionKey... sessionKey) throws InvalidCommitMessageException {
		// The helper may return null. In that case no commit was added and nothing is forwarded to
		// the integrated application.
		CommitDO commitDO = mScmHelper.createCommit(repositoryPath, title,
				commitMessage, files, unifiedDiff);

		// add the integration application SCM commit if the commit is added
		if (commitDO != null) {
			// The session key comes from the authentication service; the sessionKey argument is
			// not read here.
			SessionKey currentSessionKey = authenticationService
					.getCurrentSessionKey();
			// Keyed by the new commit's GUID, so the integrated entry refers to the same commit.
			mScmHelper.createIntegratedApplicationCommit(commitDO.getId()
					.getGuid(), repositoryPath, commitMessage, files,
					unifiedDiff, currentSessionKey);
		}

		return commitDO;
	}

	public CommitList listCommits(FolderPath repositoryPath, Filter filters,
			UserSessionKey... sessionKey) throws RBACPermissionDeniedException,
			SearchQuerySyntaxException {
		return mScmHelper.listCommits(repositoryPath, filters);
	}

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
	public CommitList listRecentCommits(FolderPath repositoryPath, int count,
			UserSessionKey... sessionKey) throws RBACPermissionDeniedException,
			SearchQuerySyntaxException {
		return mScmHelper.listRecentCommits(repositoryPath, count);
	}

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
	public CommitList listCommits(ProjectPath projectPath, Filter filters,
			boolean recursive, UserSessionKey... sessionKey)
			throws RBACPermissionDeniedException, SearchQuerySyntaxException {
		return mScmHelper.listCommits(projectPath, filters, recursive);
	}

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
	public CommitList listCommitStatistics(ProjectPath projectPath,
			Filter filters, boolean recursive, UserSessionKey... sessionKey)
			throws SearchQuerySyntaxException {
		return mScmHelper.listCommitStatistics(projectPath, filters, recursive);
	}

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
	public Filter getRepositoryListFilter(Map<String, Object> filterMap,
			UserSessionKey... sessionKey) throws NoSuchFilterException,
			NoSuchObjectException, SearchQuerySyntaxException {
		// The only method here that passes sessionKey on to the helper.
		return mScmHelper.getRepositoryListFilter(filterMap, sessionKey);
	}

	/**
	 * Get a list of repositories under the specified project which the user
	 * can view.
	 * 
	 * @param project
	 *            - the project to query repositories under.
	 * @return a list of repositories.
	 */
	public RepositoryList listRepositories(ProjectPath project,
			UserSessionKey... sessionKey) throws RBACPermissionDeniedException {
		// Without an explicit operation, the list is limited to repositories the user may view.
		return mScmHelper.listRepositories(project,
				RepositoryType.CATEGORY_VIEW.VIEW);
	}

	public RepositoryList listRepositories(ProjectPath project, Filter filter,
			UserSessionKey... sessionKey) throws RBACPermissionDeniedException,
			SearchQuerySyntaxException {
		return mScmHelper.listRepositories(project, filter);
	}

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
	public RepositoryList listRepositories(ProjectPath project,
			Operation operation, UserSessionKey... sessionKey)
			throws RBACPermissionDeniedException {
		return mScmHelper.listRepositories(project, operation);
	}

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
	@Override
	public RepositoryList listRepositories(ExternalSystemKey systemId,
			UserSessionKey... sessionKey) throws RBACPermissionDeniedException {
		return mScmHelper.listRepositories(systemId);
	}

	public RepositoryList listRepositoriesDetailed(ExternalSystemKey systemId,
			UserSessionKey... sessionKey) throws RBACPermissionDeniedException {
		return mScmHelper.listRepositoriesDetailed(systemId);
	}

	/**
	 * List all the repositories configured under an SCM external system under a
	 * project.
	 * 
	 * @param project
	 * @param systemId
	 *            - the system id to list repositories for.
	 * @return list of repositories for the given system id.
	 */
	public RepositoryList listRepositories(ProjectPath project,
			ExternalSystemKey systemId, UserSessionKey... sessionKey)
			throws RBACPermissionDeniedException {
		return mScmHelper.listRepositories(project, systemId);
	}

	/**
	 * Get a list of repositories under the specified project, as well as
	 * additional details regarding each repository.
	 * 
	 * @param project
	 *            the project to query repositories under.
	 * @return a list of repositories, with RepositoryDO's for each entry
	 */
	public RepositoryList listRepositoriesDetailed(ProjectPath project,
			UserSessionKey... sessionKey) throws RBACPermissionDeniedException {
		// This signature does not declare SearchQuerySyntaxException, so it is rethrown unchecked
		// as SfSystemException.
		try {
			return mScmHelper.listRepositoriesDetailed(project);
		} catch (SearchQuerySyntaxException e) {
			throw new SfSystemException(e);
		}
	}

	public RepositoryList listRepositoriesDetailed(ProjectPath project,
			Filter filter, UserSessionKey... sessionKey)
			throws RBACPermissionDeniedException, SearchQuerySyntaxException {
		return mScmHelper.listRepositoriesDetailed(project, filter);
	}

	/**
	 * Lists cross projects repositories summary.
	 */
	public RepositoryList listCrossProjectRepositorySummary(
			List<ProjectKey> projectKeyList, UserSessionKey... sessionKey)
			throws RBACPermissionDeniedException,
			SearchQuerySyntaxException, NoSuchObjectException {
		return mScmHelper
				.listCrossProjectRepositorySummary(projectKeyList);
	}

	/**
	 * Lists cross projects repositories summary - detailed version.
	 */
	public RepositoryList listCrossProjectRepositorySummaryDetailed(
			List<ProjectKey> projectKeyList, UserSessionKey... sessionKey)
			throws RBACPermissionDeniedException,
			SearchQuerySyntaxException, NoSuchObjectException {
		return mScmHelper
				.listCrossProjectRepositorySummaryDetailed(projectKeyList);

	}

	/**
	 * List all Scm external systems defined in the system.
	 * 
	 * @return list of external systems.
	 */
	public ScmExternalSystemList getScmExternalSystemsList(
			UserSessionKey... sessionKey) {
		return mScmHelper.listScmExternalSystems();
	}

	/**
	 * List external systems that can support replication, i.e. Subversion and
	 * MOCK systems.
	 * 
	 * @return list of external systems that are capable of supporting
	 *         replication.
	 */
	public ReplicableScmExternalSystemList getReplicableScmExternalSystemsList(
			UserSessionKey... sessionKey) {
		// By default, only systems whose adapter is named Subversion or MOCK_SCM count as
		// replicable.
		String[] adapterNames = { "Subversion",
				"MOCK_SCM" };
		return this.getReplicableScmExternalSystemsList(adapterNames,
				sessionKey);
	}

	/**
	 * List external systems that can support replication, i.e. Adapters that are
	 * in the include set.
	 * 
	 * @return list of external systems that are capable of supporting
	 *         replication.
	 */
	public ReplicableScmExternalSystemList getReplicableScmExternalSystemsList(
			String[] adapterNames, UserSessionKey... sessionKey) {
		// A null array is passed on as a null set, not an empty one. Duplicate names collapse in
		// the set.
		final Set<String> adapterNamesSet = adapterNames == null ? null : new HashSet<String>(
						Arrays.asList(adapterNames));
		return mReplicationHelper
				.getReplicableScmExternalSystems(adapterNamesSet);
	}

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
	public void setPassword(String username, String password,
			String cryptedPassword, UserSessionKey... sessionKey)
			throws InvalidUsernameException {
		mScmHelper.setPassword(username, password, cryptedPassword);
	}

	public RepositoryRequestList listRepositoryRequests(
			UserSessionKey... sessionKey) {
		return mScmHelper.listRepositoryRequests();
	}

	public int getRepositoryRequestsCount(UserSessionKey... sessionKey) {
		// Counts only requests of the repository type that are in the "Pending" state.
		return requestApprovalService.getRequestsCount(
				RepositoryType.getType().getTypeString(),
				"Pending");
	}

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
	public void approveSystemRequest(RequestKey requestKey, String comment,
			UserSessionKey... sessionKey) throws NoSuchObjectException {
		mScmHelper.approveSystemRequest(requestKey, comment);
	}

	public void rejectSystemRequest(RequestKey requestKey, String comment,
			UserSessionKey... sessionKey) throws NoSuchObjectException {
		mScmHelper.rejectSystemRequest(requestKey, comment);
	}

	public SystemRequestList listSystemRequests(UserSessionKey... sessionKey) {
		return mScmHelper.listSystemRequests();
	}

	/**
	 * Fetch all repository access requests.
	 * 
	 * @return a list of repository access requests
	 */
	public RepositoryAccessRequestList listRepositoryAccessRequests(
			UserSessionKey... sessionKey) {
		return mScmHelper.listRepositoryAccessRequests();
	}

	public int getSystemRequestsCount(UserSessionKey... sessionKey) {
		// Sum of pending external-system requests and pending repository-delete requests; both
		// count as system requests.
		int count = requestApprovalService
				.getRequestsCount(
						ScmSystemRequest.EXTERNAL_SYSTEM_REQUEST_TYPE,
						"Pending");

		count += requestApprovalService
				.getRequestsCount(
						ScmSystemRequest.REPOSITORY_DELETE_REQUEST_TYPE,
						"Pending");

		return count;
	}

	/**
	 * Returns the number of repository access requests.
	 * 
	 * @return the number of repository access requests
	 */
	public int getRepositoryAccessRequestsCount(UserSessionKey... sessionKey) {
		return mScmHelper.getRepositoryAccessRequestsCount();
	}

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
	public void createRepositoryAccessRequest(RepositoryKey repositoryId,
			String[] users, String comment, UserSessionKey... sessionKey)
			throws NoSuchObjectException {
		mScmHelper.createRepositoryAccessRequest(repositoryId, users, comment);
	}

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
	public void approveRepositoryAccessRequest(RequestKey requestKey,
			String comment, UserSessionKey... sessionKey)
			throws NoSuchObjectException {
		mScmHelper.approveRepositoryAccessRequest(requestKey, comment);

	}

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
	public void rejectRepositoryAccessRequest(RequestKey requestKey,
			String comment, UserSessionKey... sessionKey)
			throws NoSuchObjectException {
		mScmHelper.rejectRepositoryAccessRequest(requestKey, comment);
	}

	/**
	 * Get the details of a repository request.
	 * 
	 * @param requestKey
	 *            key of the request
	 * @return RepositoryRequestDO object
	 * @throws NoSuchObjectException
	 *             if repository request was not found
	 */
	public RepositoryRequestDO getRepositoryRequestData(RequestKey requestKey,
			UserSessionKey... sessionKey) throws NoSuchObjectException {
		return mScmHelper.getRepositoryRequestData(requestKey);
	}

	/**
	 * List registered replica servers for an external system.
	 * 
	 * @param approvedOnly
	 *            if true, list registered and approved replica servers
	 * @return the collection of all registered replica servers
	 */
	public Collection<ReplicaServerDO> listReplicas(ExternalSystemKey systemId,
			boolean approvedOnly, UserSessionKey... sessionKey) {
		return mReplicationHelper.listReplicas(systemId, approvedOnly);
	}

	/**
	 * List replicas for all external systems.
	 * 
	 * @param approvedOnly
	 *            if true, list registered and approved replica servers
	 * @return the collection of all registered replica servers
	 */
	public Collection<ReplicaServerDO> listReplicas(boolean approvedOnly,
			UserSessionKey... sessionKey) {
		return mReplicationHelper.listReplicas(approvedOnly);
	}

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
	@Override
	public String registerReplica(String name, String description,
			String hostname, int consolePort, int portNumber, boolean useSsl,
			String viewerContextPath, ExternalSystemKey systemId,
			String comment, UserSessionKey... sessionKey)
			throws CouldNotCreateReplicaException,
			CouldNotCreateReplicaCommandException, ObjectAlreadyExistsException {
		return mReplicationHelper.registerReplica(name, description, hostname,
				consolePort, portNumber, useSsl, viewerContextPath, systemId,
				comment);
	}

	/**
	 * List all the registered replica requests.
	 * 
	 * @return a list of replica requests
	 */
	public ReplicaRequestList listReplicaRequests(UserSessionKey... sessionKey) {
		return mReplicationHelper.listReplicaRequests();
	}

	/**
	 * Marks a replica ready for replication against a replicate repository
	 * 
	 * @param replicaId
	 *            the id of the registered replica server to mark ready
	 * @param repositoryId
	 *            the id of the repository that is replicated
	 */
	@Override
	public void markReplicaReady(String replicaId, String repositoryId) {
		mReplicationHelper.markReplicaReady(replicaId, repositoryId);
	}

	/**
	 * deletes replicated repository associated to a replica
	 * 
	 * @param replicaId
	 *            the id of the registered replica server
	 * @param repositoryId
	 *            the id of the repository that is replicated
	 */
	@Override
	public void deleteReplicaRepository(String replicaId, String repositoryId) {
		mReplicationHelper.deleteReplicaRepository(replicaId, repositoryId);
	}

	/**
	 * Returns the number of pending replica requests in the system
	 * 
	 * @return the number of replica requests
	 */
	public int getReplicaRequestsCount(UserSessionKey... sessionKey) {
		// Replica requests are counted by the literal type "Scm.Replica", which must match the
		// type replica requests are filed under.
		return requestApprovalService.getRequestsCount(
				"Scm.Replica",
				"Pending");
	}

	/**
	 * Get the details of a replica request.
	 * 
	 * @param requestKey
	 *            key of the request
	 * @return ReplicaRequestDO object
	 * @throws NoSuchObjectException
	 *             if replica request was not found
	 */
	public ReplicaRequestDO getReplicaRequestData(RequestKey requestKey,
			UserSessionKey... sessionKey) throws NoSuchObjectException {
		return mReplicationHelper.getReplicaRequestData(requestKey);
	}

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
	public ReplicaServer approveReplicaRequest(RequestKey requestKey,
			String comment, UserSessionKey... sessionKey)
			throws NoSuchObjectException, CouldNotCreateReplicaException,
			CouldNotCreateReplicaCommandException, ScmLimitationException {
		return mReplicationHelper.approveReplicaRequest(requestKey, comment);
	}

	/**
	 * Reject a pending replica request.
	 * 
	 * @param requestKey
	 *            key of the request
	 * @param comment
	 *            message to add to the request, for example, reason to reject
	 */
	public void rejectReplicaRequest(RequestKey requestKey, String comment,
			UserSessionKey... sessionKey) throws NoSuchObjectException,
			CouldNotCreateReplicaCommandException {
		mReplicationHelper.rejectReplicaRequest(requestKey, comment);
	}

	/**
	 * Get the details of a replica server.
	 * 
	 * @param replicaServerId
	 *            the registered replica server key
	 * @return the corresponding replica server data object
	 * @throws NoSuchObjectException
	 *             if replica server could not be found
	 */
	@Override
	public ReplicaServerDO getReplicaServer(ReplicaServerKey replicaServerId,
			UserSessionKey... sessionKey) throws NoSuchObjectException {
		return mReplicationHelper.getReplicaServerDO(replicaServerId);
	}

	/**
	 * Update replica server details.
	 * 
	 * @param replicaServerDO
	 *            the DO object for the replica server
	 * @throws NoSuchObjectException
	 *             if replica server could not be found
	 */
	public void setReplicaServerData(ReplicaServerDO replicaServerDO,
			UserSessionKey... sessionKey) throws NoSuchObjectException,
			CouldNotCreateReplicaCommandException {
		mReplicationHelper.setReplicaServerData(replicaServerDO);
	}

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
	@Override
	public void updateReplicaUser(ReplicaServerKey replicaKey,
			UserKey userKey, UserSessionKey... sessionKey)
			throws NoSuchObjectException {
		mReplicationHelper.updateReplicaUser(replicaKey, userKey);
	}

	/**
	 * Delete a replica server.
	 * 
	 * @param key
	 *            the registered replica server key
	 * @throws NoSuchObjectException
	 *             if the the registered replica server is not found
	 */
	@Override
	public void deleteReplica(ReplicaServerKey key, UserSessionKey... sessionKey)
			throws NoSuchObjectException {
		mReplicationHelper.deleteReplica(key);
	}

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
	public ReplicaCommandExecutionDO createReplicaCommand(String commandCode,
			ReplicaServerKey replicaServerId, UserSessionKey... sessionKey)
			throws NoSuchObjectException,
			CouldNotCreateReplicaCommandException {
		// The code is resolved by ReplicaCommand.retrieveByCode; this method does not check it
		// itself.
		final ReplicaCommand actionCommand = ReplicaCommand
				.retrieveByCode(commandCode);
		// A null repository makes this a server-wide command that is not tied to any replicated
		// repository.
		return mReplicationHelper.addCommand(actionCommand, replicaServerId,
				null);
	}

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
	public ReplicaCommandExecutionDO createReplicaCommand(String commandCode,
			ReplicaServerKey replicaServerId, RepositoryKey repositoryId,
			UserSessionKey... sessionKey) throws NoSuchObjectException,
			CouldNotCreateReplicaCommandException {
		final ReplicaCommand actionCommand = ReplicaCommand
				.retrieveByCode(commandCode);
		return mReplicationHelper.createReplicaCommand(actionCommand,
				replicaServerId, repositoryId);
	}

	/**
	 * Get the replica server commands details.
	 * 
	 * @param cmdKey
	 *            the replica command key
	 * @return the command data object
	 * @throws NoSuchObjectException
	 *             if the specified replica server command is not found
	 */
	public ReplicaCommandExecutionDO getReplicaCommand(
			ReplicaCommandExecutionKey cmdKey, UserSessionKey... sessionKey)
			throws NoSuchObjectException {
		return mReplicationHelper.getCommand(cmdKey);
	}

	/**
	 * Get queued application level commands for a particular replica server,
	 * and report their progress as transmitted.
	 * 
	 * @param replicaServerId
	 *            the replica's server id
	 * @return a list of queued commands containing application-level commands
	 * @throws NoSuchObjectException
	 */
	@Override
	public ReplicaCommandExecutionList getQueuedReplicaCommands(
			ReplicaServerKey replicaServerId, UserSessionKey... sessionKey)
			throws NoSuchObjectException {
		// The typed null routes the call to the array overload below, which replaces it with an
		// empty array.
		ReplicaCommandExecutionKey[] commandKeys = null;
		return this.getQueuedReplicaCommands(replicaServerId, commandKeys,
				sessionKey);
	}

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
	@Override
	public ReplicaCommandExecutionList getQueuedReplicaCommands(
			ReplicaServerKey replicaServerId,
			ReplicaCommandExecutionKey[] commandKeys,
			UserSessionKey... sessionKey) throws NoSuchObjectException {
		// The retransmission limit is read from configuration on every call, not once at startup.
		final int maxReplicaCmdsRetransmission = configurationHelperBean
				.getConfiguration().getMaxNumberReplicaCommandRetransmissions();
		// The helper always receives a non-null array.
		if (commandKeys == null) {
			commandKeys = new ReplicaCommandExecutionKey[0];
		}
		return mReplicationHelper.getQueuedCommands(replicaServerId,
				commandKeys, maxReplicaCmdsRetransmission);
	}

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
	public ReplicaCommandExecutionList getCommands(
			ReplicaServerKey replicaServerId, int startIndex, int numberOfRows,
			UserSessionKey... sessionKey) throws NoSuchObjectException {
		return mReplicationHelper.getCommands(replicaServerId, startIndex,
				numberOfRows);
	}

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
	public ReplicaCommandExecutionList getCommands(
			ReplicaServerKey replicaServerId, RepositoryKey repositoryId,
			String commandStatus, String commandType, Date dateRangeStart,
			Date dateRangeEnd, int startIndex, int numberOfRows,
			UserSessionKey... sessionKey) throws NoSuchObjectException {
		return mReplicationHelper.getCommands(replicaServerId, repositoryId,
				commandStatus, commandType, dateRangeStart, dateRangeEnd,
				startIndex, numberOfRows);
	}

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
	public long getCommandsCount(ReplicaServerKey replicaServerId,
			RepositoryKey repositoryId, String commandStatus,
			String commandType, Date dateRangeStart, Date dateRangeEnd,
			UserSessionKey... sessionKey) throws NoSuchObjectException {
		return mReplicationHelper.getCommandsCount(replicaServerId,
				repositoryId, commandStatus, commandType, dateRangeStart,
				dateRangeEnd);
	}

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
	public ReplicaCommandExecutionList getCommandsForReplicatedRepository(
			ReplicaServerKey replicaServerId, RepositoryKey repositoryId,
			int startIndex, int numberOfRows, UserSessionKey... sessionKey)
			throws NoSuchObjectException {
		return mReplicationHelper.getCommandsForReplicatedRepository(
				replicaServerId, repositoryId, startIndex, numberOfRows);
	}

	/**
	 * Get the transmitted commands of a particular replica server.
	 * 
	 * @param replicaServerId
	 *            the replica's server id
	 * @return the list of transmitted commands
	 * @throws NoSuchObjectException
	 */
	public ReplicaCommandExecutionList getTransmittedReplicaCommands(
			ReplicaServerKey replicaServerId, UserSessionKey... sessionKey)
			throws NoSuchObjectException {
		return mReplicationHelper.getCommands(replicaServerId,
				ReplicaCommandExecution.CommandExecutionState.TRANSMITTED);
	}

	/**
	 * Get the acknowledged commands of a particular replica server.
	 * 
	 * @param replicaServerId
	 *            the replica's server id
	 * @return the list of acknowledged commands
	 * @throws NoSuchObjectException
	 */
	public ReplicaCommandExecutionList getAckowledgedReplicaCommands(
			ReplicaServerKey replicaServerId, UserSessionKey... sessionKey)
			throws NoSuchObjectException {
		return mReplicationHelper.getCommands(replicaServerId,
				ReplicaCommandExecution.CommandExecutionState.ACKNOWLEDGED);
	}

	/**
	 * Get the successfully executed commands of a particular replica server.
	 * 
	 * @param replicaServerId
	 *            the replica's server id
	 * @return the list of succeeded commands
	 */
	public ReplicaCommandExecutionList getSucceededReplicaCommands(
			ReplicaServerKey replicaServerId, UserSessionKey... sessionKey)
			throws NoSuchObjectException {
		// Filtered by execution result, unlike the transmitted and acknowledged lists, which are
		// filtered by execution state.
		return mReplicationHelper.getCommands(replicaServerId,
				ReplicaCommandExecution.CommandExecutionResult.SUCCEEDED);
	}

	/**
	 * Get the failed commands of a particular replica server.
	 * 
	 * @param replicaServerId
	 *            the replica's server id
	 * @return the list of failed commands
	 */
	public ReplicaCommandExecutionList getFailedReplicaCommands(
			ReplicaServerKey replicaServerId, UserSessionKey... sessionKey)
			throws NoSuchObjectException {
		return mReplicationHelper.getCommands(replicaServerId,
				ReplicaCommandExecution.CommandExecutionResult.FAILED);
	}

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
	@Override
	public void acknowledgeCommand(ReplicaServerKey replicaServerKey,
			ReplicaCommandExecutionKey commandKey, boolean succeeded,
			UserSessionKey... sessionKey) throws NoSuchObjectException,
			IllegalCommandExecutionChangeException {
		// Both keys are checked before anything is written, so an invalid call records no replica
		// contact.
		if (replicaServerKey == null) {
			throw new IllegalArgumentException(
					"The replica server key must be provided.");
		}
		if (commandKey == null) {
			throw new IllegalArgumentException(
					"The command key must be provided.");
		}

		// update the replica's last connection date to now
		mReplicationHelper.logReplicaContact(replicaServerKey);

		ReplicaCommandExecution.CommandExecutionResult result;
		// The boolean maps to SUCCEEDED or FAILED; the state is ACKNOWLEDGED either way.
		result = succeeded ? ReplicaCommandExecution.CommandExecutionResult.SUCCEEDED
				: ReplicaCommandExecution.CommandExecutionResult.FAILED;
		// The contact date has already been written by the time this update runs.
		mReplicationHelper.updateCommand(commandKey,
				ReplicaCommandExecution.CommandExecutionState.ACKNOWLEDGED, result);
	}

	@Override
	public String notifyReplicationStarted(ReplicaServerKey replicaServerKey,
			RepositoryKey repositoryKey, UserSessionKey... sessionKey)
			throws NoSuchObjectException,
			CouldNotCreateReplicaCommandException,
			IllegalCommandExecutionChangeException {
		return mReplicationHelper.notifyReplicationStarted(replicaServerKey,
				repositoryKey);
	}

	@Override
	public void notifyReplicationCompleted(ReplicaServerKey replicaServerKey,
			ReplicaCommandExecutionKey commandKey, boolean succeeded,
			UserSessionKey... sessionKey) throws NoSuchObjectException,
			IllegalCommandExecutionChangeException {
		// Same boolean-to-result mapping as acknowledgeCommand, but no null checks are done here.
		ReplicaCommandExecution.CommandExecutionResult result;
		result = succeeded ? ReplicaCommandExecution.CommandExecutionResult.SUCCEEDED
				: ReplicaCommandExecution.CommandExecutionResult.FAILED;
		mReplicationHelper.notifyReplicationCompleted(replicaServerKey,
				commandKey, result);
	}

	@Override
	public void notifyReplicationReset(ReplicaServerKey replicaServerKey,
			UserSessionKey... sessionKey) throws NoSuchObjectException,
			IllegalCommandExecutionChangeException {
		mReplicationHelper.notifyReplicationReset(replicaServerKey);
	}

	/**
	 * Delete stale replica commands.
	 * 
	 * @param staleThreshold
	 *            number of days a command is considered stale
	 */
	@Override
	public void purgeStaleReplicaCommands(int staleThreshold,
			UserSessionKey... sessionKey) {
		mReplicationHelper.purgeStaleReplicaCommands(staleThreshold);
	}

	/**
	 * Delete replication commands
	 * 
	 * @param commandKeys
	 *            the list of commands to be deleted
	 */
	public void deleteReplicaCommands(
			ReplicaCommandExecutionKey[] commandKeys,
			UserSessionKey... sessionKey) {
		// commandKeys must not be null. A key that no longer exists is skipped so the remaining
		// keys are still deleted; any other exception stops the loop.
		for (final ReplicaCommandExecutionKey commandKey : commandKeys) {
			try {
				mReplicationHelper.deleteCommand(commandKey);
			} catch (final NoSuchObjectException ex) {
				// continue with next command
			}
		}
	}

	public RepositoryWithReplicasDO getRepositoryReplicaMap(
			Collection repositories, UserSessionKey... sessionKey) {
		return mReplicationHelper.getRepositoryReplicaMap(repositories);
	}

	public RepositoryReplicaServerList listRepositoryReplicas(
			RepositoryKey repositoryKey, UserSessionKey... sessionKey) {
		return mReplicationHelper.listRepositoryReplicas(repositoryKey);
	}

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
	public void replicateRepository(RepositoryKey repositoryKey,
			Collection replicaKeys, UserSessionKey... sessionKey)
			throws NoSuchObjectException, CouldNotCreateReplicaCommandException {
		mReplicationHelper.replicateRepository(repositoryKey, replicaKeys);
	}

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
	public void removeRepositoryFromReplicas(RepositoryKey repositoryKey,
			Collection replicaKeys, UserSessionKey... sessionKey)
			throws NoSuchObjectException, CouldNotCreateReplicaCommandException {
		mReplicationHelper.removeRepositoryFromReplicas(repositoryKey,
				replicaKeys);
	}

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
	public void createAuthorizedKeysFile(String username, String authorizedKeys,
			UserSessionKey... sessionKey) throws InvalidUsernameException {
		mScmHelper.createAuthorizedKeysFile(username, authorizedKeys);
	}

	/**
	 * Returns the authorized keys of the user.
	 * 
	 * @param username
	 *            the username of the user
	 * @return the string with all the public keys
	 */
	public String getAuthorizedKeys(String username,
			UserSessionKey... sessionKey) {
		return mScmHelper.getAuthorizedKeys(username);
	}

	/**
	 * Get the internal code browser changes href of a repository.
	 * 
	 * @param repository
	 *            the repository folder
	 * @param repositoryData
	 *            the repository data for the repository.
	 * @return the internal code browser changes href
	 */
	public String getInternalCodeBrowserChangesHref(FolderPath repository,
			RepositoryDO repositoryData, UserSessionKey... sessionKey) {
		return mScmHelper.getInternalCodeBrowserChangesHref(repository,
				repositoryData);
	}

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
	public String getInternalCodeBrowserCommitHref(FolderPath repository,
			CommitDO commitData, RepositoryDO repositoryData,
			UserSessionKey... sessionKey) {
		return mScmHelper.getInternalCodeBrowserCommitHref(repository,
				commitData, repositoryData);
	}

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
	public String getScmViewerUrl(FolderPath repository, String file,
			String revision, boolean showDiff, UserSessionKey... sessionKey) {
		return mScmHelper
				.getScmViewerUrl(repository, file, revision, showDiff);
	}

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
	public String getScmReplicaViewerUrl(FolderPath repository, String file,
			String revision, ReplicaServerKey replicaId,
			UserSessionKey... sessionKey) {
		return mReplicationHelper.getScmReplicaViewerUrl(repository, file,
				revision, replicaId);
	}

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
	public String getScmApiUrl(FolderPath repository, String replicaId,
			UserSessionKey... sessionKey) throws NoSuchObjectException {

		// An empty replicaId asks the SCM helper for the repository's own URL; any other value
		// asks the replication helper for the replica's URL.
		if (StringUtil.isEmpty(replicaId)) {
			return mScmHelper.getScmApiUrl(repository);
		} else {
			return mReplicationHelper.getScmApiUrl(repository, replicaId);
		}
	}

	/**
	 * Get the scm API url.
	 * 
	 * @param systemKey
	 *            external system key
	 * @return external system url
	 * @throws NoSuchObjectException
	 */
	public String getScmApiUrl(ExternalSystemKey systemKey,
			UserSessionKey... sessionKey) throws NoSuchObjectException {
		return mScmHelper.getScmApiUrl(systemKey);
	}

	/**
	 * Whether to view the SCM content in an external viewer inside a new
	 * window.
	 * 
	 * @param repository
	 *            path to the repository
	 * @return true if this SCM repository's content should be shown in a new
	 *         window, false otherwise.
	 */
	public Boolean scmViewerInNewWindow(FolderPath repository,
			UserSessionKey... sessionKey) {
		return mScmHelper.scmViewerInNewWindow(repository);
	}

	/**
	 * Whether this repository represents a managed SCM repository.
	 * 
	 * @param repository
	 *            The repository folder path
	 * @return true if this repository represents a managed SCM repository,
	 *         false otherwise.
	 */
	public Boolean isManagedScmRepository(FolderPath repository,
			UserSessionKey... sessionKey) {
		return mScmHelper.isManagedScmRepository(repository);
	}

	/**
	 * Synchronize an external system.
	 * 
	 * @param systemKey
	 *            external system key
	 */
	@Override
	public void synchronizeExternalSystem(ExternalSystemKey systemKey,
			UserSessionKey... sessionKey) throws NoSuchObjectException {
		mScmHelper.synchronizeExternalSystem(systemKey);

	}

	/**
	 * Synchronize database repository with external repository
	 * 
	 * @param systemId
	 *            external system id
	 * @param repositoryId
	 *            repository id
	 */
	public void synchronizeRepository(ExternalSystemKey systemId,
			RepositoryKey repositoryId, UserSessionKey... sessionKey)
			throws NoSuchObjectException, ScmLimitationException {
		mScmHelper.synchronizeRepository(systemId, repositoryId);

	}

	/**
	 * Sets RepositoryDO object directly.
	 * 
	 * @param repositoryData
	 *            the repository data object containing explicit data to set.
	 */
	public void setRepositoryData(RepositoryDO repositoryData,
			UserSessionKey... sessionKey) throws NoSuchObjectException,
			VersionMismatchException, ScmLimitationException {
		mScmHelper.setRepositoryData(repositoryData);
	}

	public void updateRepositoryData(RepositoryDO repositoryData,
			UserSessionKey... sessionKey) throws NoSuchObjectException,
			VersionMismatchException, ScmLimitationException {
		mScmHelper.updateRepositoryData(repositoryData);
	}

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
	@Override
	public FolderPath getFolderPathFromRepositoryDirectory(
			ExternalSystemKey systemId, String repositoryDir,
			UserSessionKey... sessionKey) throws NoSuchRepositoryException {
		return mScmHelper.getFolderPathFromRepositoryDirectory(systemId,
				repositoryDir);
	}

	/**
	 * Delete the repository.
	 * 
	 * @param repositoryKey
	 *            repository key
	 */
	public void deleteRepository(RepositoryKey repositoryKey,
			UserSessionKey... sessionKey) throws NoSuchObjectException,
			ScmLimitationException {
		mScmHelper.deleteRepository(repositoryKey);

	}

	/**
	 * Adds a cached role path calculation to the set of cached values
	 * associated with a given role.
	 * 
	 * @param roleKey
	 *            role key
	 * @param cacheKey
	 *            role path calculation cache key
	 */
	public void addRolePathCacheKey(RoleKey roleKey, String cacheKey,
			UserSessionKey... sessionKey) {
		// Recorded through a static call on RolePathCacheEventListener, not on this bean.
		RolePathCacheEventListener.addCacheKey(roleKey, cacheKey);
	}

	/**
	 * Returns a set of all role path calculation cache keys associated with a
	 * given role.
	 * 
	 * @param roleKey
	 *            role key
	 * @return set of role path calculation cache keys for the given role
	 */
	public Set<String> getRolePathCacheKeys(RoleKey roleKey,
			UserSessionKey... sessionKey) {
		return RolePathCacheEventListener.getCacheKeys(roleKey);
	}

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
	@Override
	public String[] getRolePaths(String username, String systemId,
			String repositoryName, UserSessionKey... sessionKey)
			throws NoSuchObjectException, NoSuchRepositoryException,
			InvalidUsernameException {
		// With an invalid license, users who would get commit get view instead. Users without
		// access are not affected.
		boolean isReadOnly = !accessControlService
				.isLicenseValid(new UserSessionKey[0]);
		// Throws NoSuchObjectException if systemId is not an SCM system, and
		// NoSuchRepositoryException if no repository matches the name.
		RepositoryDO repoDO = getRepoDetails(systemId, repositoryName);
		// Roles are looked up in the repository's project, not in the repository.
		RoleList roleList = rBACService.listRolesByUser(username, repoDO
				.getPath().getProjectPath(), true, new UserSessionKey[0]);
		// A sorted set yields one cache key per set of roles, whatever order the roles come back
		// in, and it drops duplicate ids.
		SortedSet<String> sortedSet = new TreeSet<String>();
		RoleRow roleRow = null;
		for (Object obj : roleList) {
			roleRow = (RoleRow) obj;
			sortedSet.add(roleRow.getId().getGuid());
		}
		// For example, repository GUID "rep1" with roles {"r2","r1"} gives the key "rep1:r1,r2".
		String cacheKey = constructRolePathCacheKey(repoDO.key(), sortedSet);
		// Holds the repository-wide entry under "rbac" and, for users with fine-grained
		// permission, the role-path permissions under "fgp". calculatePerms merges both at the
		// end.
		RolePathGraph userRoleGraph = new RolePathGraph();
		// Access takes precedence over view. Holding ACCESS yields commit, or view when the
		// license is invalid, even if RBAC view is also granted. Holding neither yields none.
		if (accessControlService.hasPermission(username,
				RepositoryType.CATEGORY_USE.ACCESS, repoDO.key(),
				new UserSessionKey[0])) {
			userRoleGraph.addRolePath("rbac", isReadOnly ? RolePathGraph.ROW_VIEW
					: RolePathGraph.ROW_COMMIT);
		} else if (accessControlService.hasPermission(username,
				RepositoryType.CATEGORY_VIEW.RBAC, repoDO.key(),
				new UserSessionKey[0])) {
			userRoleGraph.addRolePath("rbac", RolePathGraph.ROW_VIEW);
		} else {
			userRoleGraph.addRolePath("rbac", RolePathGraph.ROW_NONE);
		}
		// Role paths count only for users with the FGP permission on this repository. Everyone
		// else gets just the repository-wide entry.
		if (accessControlService.hasPermission(username,
				RepositoryType.CATEGORY_FGP.FGP, repoDO.key(),
				new UserSessionKey[0])) {
			// The cache is keyed by repository and role set, not by user, so users with the same
			// roles share one entry.
			String[] perms = (String[]) cacheService.getCachedObject(
					"RolePathCache", cacheKey);
			if (perms == null) {
				// On a cache miss, the permissions are computed from the role paths of every role
				// the user holds.
				RolePathGraph roleGraph = new RolePathGraph();
				RoleKey roleKey = null;
				for (Object obj : roleList) {
					roleRow = (RoleRow) obj;
					roleKey = roleRow.getId();
					RolePathList rolePathList = rBACService.listRolePaths(
							roleKey, repoDO.key(), true, false,
							new UserSessionKey[0]);
					roleGraph.addRolePaths(roleRow.getId().getGuid(),
							rolePathList);
					// Records the key under each role so the keys that depend on that role can be
					// found later through getRolePathCacheKeys. This happens only on a miss; a
					// cache hit does not record the key again.
					addRolePathCacheKey(roleKey, cacheKey);
				}
				// A user with no roles gets the key "rep1:" for repository "rep1". That key is
				// never cached, so this branch runs on every call for such users.
				perms = roleGraph.calculatePerms();
				// only cache when the user has at least one role
				if (sortedSet.size() != 0) {
					cacheService.putCachedObject("RolePathCache", cacheKey,
							perms);
				}
			}
			// The fgp entry is added whether perms came from the cache or were just computed.
			userRoleGraph.addPerms("fgp", perms);
		}
		return userRoleGraph.calculatePerms();
	}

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
	 * 
	 */
	@Override
	public RolePathListDO[] getRolePathsList(String username,
			String systemId, String repositoryName, UserSessionKey... sessionKey) throws NoSuchObjectException, NoSuchRepositoryException,
			InvalidUsernameException {
		// Uses the same repository lookup and license check as getRolePaths, but nothing here is
		// cached.
		final RepositoryDO repoDO = this.getRepoDetails(systemId,
				repositoryName);
		final boolean isReadOnly = !accessControlService
				.isLicenseValid(new UserSessionKey[0]);
		final RoleList roleList = rBACService.listRolesByUser(username,
				repoDO.getPath().getProjectPath(), true, new UserSessionKey[0]);
		// One slot per role plus one for USERDAP. When roleList is null, only the USERDAP slot
		// exists.
		RolePathListDO[] rolePathListDO = new RolePathListDO[(roleList != null ? roleList
				.size() + 1 : 1)];
		// i counts filled slots, so the USERDAP entry goes directly after the last role entry.
		int i = 0;
		// Per-role entries are produced only for users with the FGP permission on the repository.
		if (accessControlService
				.hasPermission(
						username,
						RepositoryType.CATEGORY_FGP.FGP,
						repoDO.key(), new UserSessionKey[0])) {
			RoleKey roleKey = null;
			RoleRow roleRow = null;
			for (Object obj : roleList) {
				roleRow = (RoleRow) obj;
				roleKey = roleRow.getId();
				RolePathList rolePathList = rBACService
						.listRolePaths(roleKey, repoDO.key(), true,
								false, new UserSessionKey[0]);
				// Roles without role paths on this repository get no entry, and their slots stay
				// null after the USERDAP entry. For example, three roles of which one has paths
				// give [role, USERDAP, null, null].
				if (rolePathList != null && rolePathList.size() > 0) {
					rolePathListDO[i] = new RolePathListDO();
					rolePathListDO[i].setRepoRoleId(roleRow.getId()
							.getGuid());
					// i advances only here, once the entry has both its id and its paths.
					rolePathListDO[i++]
							.setRepoPathAndPerm(getRoleAndPermOrder(rolePathList));
				}
			}
		}
		rolePathListDO[i] = new RolePathListDO();
		rolePathListDO[i].setRepoRoleId(USER_DAP);
		// Same precedence as getRolePaths: access yields commit (view under an invalid license),
		// RBAC view yields view, and otherwise none. The path is always the root "/".
		if (accessControlService.hasPermission(
				username,
				RepositoryType.CATEGORY_USE.ACCESS,
				repoDO.key(), new UserSessionKey[0])) {
			rolePathListDO[i].setRepoPathAndPerm(isReadOnly ? new String[] { "view:/" }
					: new String[] { "commit:/" });
		} else if (accessControlService
						.hasPermission(username, RepositoryType.CATEGORY_VIEW.RBAC, repoDO
										.key(), new UserSessionKey[0])) {
			rolePathListDO[i].setRepoPathAndPerm(new String[] { "view:/" });
		} else {
			rolePathListDO[i].setRepoPathAndPerm(new String[] { "none:/" });
		}
		return rolePathListDO;
	}

	/**
	 * Get order array for roles.
	 * 
	 * @param rolePathList
	 *            List of role paths.
	 * @return Order array.
	 */
	private String[] getRoleAndPermOrder(RolePathList rolePathList) {
		// Entries keep the list's order. For example, a row of type "view" with value "/trunk"
		// becomes "view:/trunk".
		int i = 0;
		String[] perms = new String[rolePathList.size()];
		RolePathRow row = null;
		for (Object obj : rolePathList) {
			row = (RolePathRow) obj;
			perms[i++] = row.getType() + ":"
					+ row.getValue();
		}
		return perms;
	}

	/**
	 * Get repository basic details.
	 * 
	 * @param systemId
	 *            External system id.
	 * @param repositoryName
	 *            Repository name.
	 * @return Repository basic details.
	 */
	private RepositoryDO getRepoDetails(String systemId, String repositoryName)
			throws NoSuchObjectException, NoSuchRepositoryException {

		// systemId is turned into an external system key without any check of its own.
		ExternalSystemKey systemIdKey = new ExternalSystemKey(systemId);
		ExternalSystemDO systemData = integrationService
				.getExternalSystemData(systemIdKey);
		// An external system that is not an SCM system is reported the same way as a missing one.
		if (!(systemData instanceof ScmSystemDO)) {
			throw new NoSuchObjectException(systemId);
		}
		ScmSystemDO scmSystemData = (ScmSystemDO) systemData;
		// The repository path depends on the adapter. "SCM Adapter" ignores the root path and uses
		// "/tmp/" plus the name. MOCK_SCM uses the bare name. Any other adapter appends the name
		// to the root, e.g. root "/svnroot" and name "proj" give "/svnroot/proj".
		String repositoryDir = scmSystemData.getRepositoryRootPath();
		if ("SCM Adapter"
				.equals(scmSystemData.getAdapterName())) {
			repositoryDir = "/tmp/" + repositoryName;
		} else if ("MOCK_SCM".equals(systemData
				.getAdapterName())) {
			repositoryDir = repositoryName;
		} else {
			repositoryDir = repositoryDir + "/" + repositoryName;
		}
		// Goes through the public overload, which throws NoSuchRepositoryException when the path
		// matches nothing.
		return getRepositoryData(systemIdKey, repositoryDir);
	}

	/**
	 * Construct the role paths cache key.
	 * 
	 * @param repoKey
	 *            Repository key.
	 * @param roleIds
	 *            Role ids.
	 * @return the cache key.
	 */
	private String constructRolePathCacheKey(RepositoryKey repoKey,
			SortedSet<String> roleIds) {
		// Builds "<repository GUID>:<role ids joined by commas>" in the set's sorted order, e.g.
		// "rep1:r1,r2". An empty set gives "rep1:" with nothing after the colon. The caller passes
		// a sorted set so that equal role sets always produce equal keys.
		StringBuffer buf = new StringBuffer();
		buf.append(repoKey.getGuid());
		buf.append(":");
		// A comma goes before every id except the first, so the key never ends in a comma.
		boolean firstRole = true;
		for (String roleId : roleIds) {
			if (firstRole) {
				firstRole = false;
			} else {
				buf.append(",");
			}
			buf.append(roleId);
		}
		return buf.toString();
	}

	/**
	 * Send sync password mail.
	 * 
	 * @param systemKey
	 * @param newUsers
	 */
	@Override
	public void sendSyncPasswordMail(ExternalSystemKey systemKey,
			String[] newUsers, UserSessionKey... sessionKey)
			throws InvalidUsernameException {
		mScmHelper.sendSyncPasswordMail(systemKey, newUsers);
	}

	/**
	 * Handle events of the user.
	 * 
	 * @param event
	 *            User events.
	 * @param pass
	 * @throws ScmLimitationException
	 */
	@Override
	public void handleUserEvent(UserEvent event,
			ScmAccessChangeEventPass pass, UserSessionKey... sessionKey)
			throws ScmLimitationException {
		mScmHelper.handleUserEvent(event, pass);
	}

	/**
	 * Handle role membership events.
	 * 
	 * @param event
	 *            RoleMembershipEvent.
	 */
	@Override
	public void handleSiteWideRoleMembershipEvent(RoleMembershipEvent event,
			UserSessionKey... sessionKey) {
		mScmHelper.handleSiteWideRoleMembershipEvent(event);
	}

	/**
	 * Handles role related event
	 * 
	 * @param event
	 */
	@Override
	public void handleRoleRelatedEvent(Event event, UserSessionKey... sessionKey) {
		mScmHelper.handleRoleRelatedEvent(event);
	}

	/**
	 * Handle commit events.
	 * 
	 * @param event
	 *            CommitEvent.
	 */
	@Override
	public void handleCommitEvent(CommitEvent event,
			UserSessionKey... sessionKey) {
		// Commit events go to the replication helper, unlike the other handlers here, which go to
		// the SCM helper.
		mReplicationHelper.handleCommitEvent(event);
	}

	/**
	 * Handle project events.
	 * 
	 * @param event
	 *            ProjectEvent.
	 */
	@Override
	public void handleProjectEvent(ProjectEvent event,
			UserSessionKey... sessionKey) throws ScmLimitationException {
		mScmHelper.handleProjectEvent(event);
	}

	/**
	 * Handle project membership events.
	 * 
	 * @param event
	 * @param pass
	 * 
	 * @throws ScmLimitationException
	 */
	@Override
	public void handleProjectMembershipEvent(ProjectMembershipEvent event,
			ScmAccessChangeEventPass pass, UserSessionKey... sessionKey)
			throws ScmLimitationException {
		mScmHelper.handleProjectMembershipEvent(event, pass);
	}

	@Override
	public void handleProjectRoleUpdate(ProjectPath projectPath,
			Operation operation, UserSessionKey... sessionKey)
			throws ScmLimitationException {
		mScmHelper.handleProjectRoleUpdate(projectPath, operation);
	}

	@Override
	public void handleProjectRoleUpdateOnSingleRepo(ProjectPath projectPath,
			String repoPath, Operation operation, UserSessionKey... sessionKey)
			throws ScmLimitationException {
		mScmHelper.handleProjectRoleUpdateOnSingleRepo(projectPath, repoPath,
				operation);
	}

	/**
	 * Handle user password events.
	 * 
	 * @param event
	 *            UserPasswordEvent.
	 */
	@Override
	public void handleUserPasswordEvent(UserPasswordEvent event,
			ScmAccessChangeEventPass pass, UserSessionKey... sessionKey) {
		mScmHelper.handleUserPasswordEvent(event, pass);
	}

	/**
	 * Handle group membership events.
	 * 
	 * @param event
	 *            GroupMembershipEvent.
	 */
	@Override
	public void handleGroupMembershipEvent(GroupMembershipEvent event,
			UserSessionKey... sessionKey) throws ScmLimitationException {
		mScmHelper.handleGroupMembershipEvent(event);
	}

	/**
	 * Handle group events.
	 * 
	 * @param event
	 *            GroupEvent.
	 */
	@Override
	public void handleGroupEvent(GroupEvent event, UserSessionKey... sessionKey)
			throws ScmLimitationException {
		mScmHelper.handleGroupEvent(event);
	}

	public AuthorizedKeysList listAuthorizedKeys(UserSessionKey... sessionKey) {
		return mScmHelper.listAuthorizedKeys();
	}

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
	public void moveRepository(RepositoryKey repositoryKey,
			ProjectKey projectKey, UserSessionKey... sessionKey)
			throws NoSuchObjectException, ObjectAlreadyExistsException,
			IllegalRepositoryMoveException {
		mScmHelper.moveRepository(repositoryKey, projectKey);
	}

	/**
	 * Returns the SCM id (for example, git's sha id) for the given version id.
	 * 
	 * @param versionId
	 * @param externalSystemId
	 * @param repopath
	 * @return SCMId 
	 * @throws RBACPermissionDeniedException
	 *             if the user does not have read permission for the repository
	 * 
	 */
	@Override
	public String getCommitID(String versionId, String externalSystemId,
			String repopath, UserSessionKey... sessionKey)
			throws NoSuchObjectException, RBACPermissionDeniedException {

		return mScmHelper.getCommitID(versionId, externalSystemId, repopath);

	}

	/**
	 * Returns the SCM admin users of the integration.
	 * 
	 * @return user list
	 * @throws NoSuchObjectException
	 * 
	 */
	@Override
	public UserDO[] getIntegrationScmAdmins(UserSessionKey... sessionKey)
			throws NoSuchObjectException {

		return mScmHelper.getIntegrationScmAdmins();

	}

	/**
	 * Returns whether there is a trunk directory present in the repository
	 * 
	 * @param repositoryDO
	 *            object of the current Repository.
	 * @return boolean true if trunk is present else false
	 */

	public boolean checkTrunkExistsInRepository(RepositoryDO repositoryDO,
			UserSessionKey... sessionKey) {
		String scmAdapterName = repositoryDO.getScmAdapterName();

		// Git repositories always report false without any file lookup.
		if ("Git"
				.equals(scmAdapterName)) {
			return false; // Git repositories are not checked for a trunk
		}

		// The repository id is wrapped in a new RepositoryKey; the trailing false is passed to the
		// helper unchanged.
		return mScmFileHelper.doesFileExist(new RepositoryKey(
				repositoryDO.getId()), TRUNK_DIR, false);
	}

	/**
	 * Gets search-enabled repositories under the specified projects.
	 * 
	 * @param projectPaths the projects to query repositories under.
	 * @return a list of repositories under the specified projects
	 * @throws RBACPermissionDeniedException
	 * @throws SearchQuerySyntaxException
	 */
	@Override
	public RepositoryList listSearchableRepositories(ProjectPath[] projectPaths,
			UserSessionKey... sessionKey) throws RBACPermissionDeniedException,
			SearchQuerySyntaxException {
		return mScmHelper.listSearchableRepositories(projectPaths);
	}

	@Override
    public void updateCommit(CommitDO commitData, UserSessionKey... sessionKey)
            throws NoSuchObjectException, InvalidCommitMessageException,
            VersionMismatchException {
        mScmHelper.updateCommit(commitData);
    }

	/**
	 * Prepare the repository for deletion and delete its replicated
	 * repositories.
	 *
	 * @param repository - the repository to prepare for deletion
	 * @param projectDeleteContext indicates whether this deletion is in the context of a project deletion
	 * @see #deleteRepositoryReal(com.jalvinex.sf.server.types.RepositoryKey, com.jalvinex.sf.server.types.UserSessionKey[])
	 */
	@Override
    public void prepareForDeleteRepository(IFolder repository, boolean projectDeleteContext, UserSessionKey... sessionKey) {
        // The helper's preparation runs before the replicated copies are deleted. The repository
        // itself is removed later by deleteRepositoryReal.
        mScmHelper.prepareForDeleteRepository(repository, projectDeleteContext);
        mReplicationHelper.deleteReplicatedRepositories(repository);
    }

	/**
	 * Deletes the repository.
	 *
	 * @throws NoSuchObjectException
	 */
	@Override
    public void deleteRepositoryReal(RepositoryKey repositoryKey, UserSessionKey... sessionKey)
            throws NoSuchObjectException {
        mScmHelper.deleteRepositoryReal(repositoryKey);
    }

    public Repository findBySystemIdAndRepositoryPath(String systemId,
            String repositoryPath) throws NoSuchObjectException {
        try {
            // JPA throws NoResultException when no row matches. Here it becomes the checked
            // NoSuchObjectException, with the cause kept.
            return scmRepository
                    .findBySystemIdAndRepositoryPath(systemId, repositoryPath);
        } catch (NoResultException e) {
            throw new NoSuchObjectException(repositoryPath, e);
        }
    }

	/**
	 * List the replicated repositories of a given replica.
	 * 
	 * @param replicaKey	the ID of the replica server
	 *
	 * @return The list of the repositories replicated on the replica.
	 */
	public ReplicaRepositoryList listReplicaRepositories(
			ReplicaServerKey replicaKey, UserSessionKey... sessionKey)
			throws NoSuchObjectException {
		return mReplicationHelper.listReplicaRepositories(replicaKey);
	}

	/**
	 * Handle replica events.
	 * 
	 * @param event
	 *            replica events.
	 */
	@Override
	public void handleReplicaEvent(ReplicaEvent event,
			UserSessionKey... sessionKey) throws ScmLimitationException {
		mScmHelper.handleReplicaEvent(event);

	}

	/**
	 * Handles team events.
	 * 
	 * @param event
	 */
	@Override
	public void handleTeamEvent(TeamEvent event, UserSessionKey... sessionKey)
			throws ScmLimitationException {
		mScmHelper.handleTeamEvent(event);

	}

	/**
	 * Handles external integration jobs events.
	 * 
	 * @param event
	 */
	@Override
	public void handleExternalIntegrationUpdateEvent(ExternalIntegrationUpdateEvent event, UserSessionKey... sessionKey)
			throws ScmLimitationException{
		mScmHelper.handleExternalIntegrationUpdateEvent(event);
	}

	public RepositoryList listRepositoriesIgnorePermissionCheck(
			ProjectPath project, UserSessionKey... sessionKey) {
		// Lists every repository of the project with no permission check, unlike listRepositories.
		return mScmHelper.listRepositoriesWithoutPermissionCheck(project);
	}
}
