/*
 * Implements the core service as one singleton EJB that handles projects, folders, items,
 * memberships, transaction context, item locks, broadcast messages, the site log level and folder
 * column preferences. Most public methods turn keys or paths into entities through
 * getProjectLocal, getFolderLocal or getItemLocal, then pass the work to an injected helper bean,
 * repository or other service. Many list methods turn RBACPermissionDeniedException into an empty
 * result, and unexpected checked exceptions are often wrapped in SfSystemException. Many writes
 * call checkForReadOnly first, which fails once the license is no longer valid. start() runs at
 * deployment: it verifies the schema, registers event listeners, builds the project hierarchy
 * cache, seeds the log level and schedules the daily version job, while per-thread flags and
 * caches live in ThreadLocal fields because the one instance is called by many threads at once.
 */
package com.galroto.ctf.core.service.impl;

import com.galroto.ctf.access.service.AccessControlService;
import com.galroto.ctf.applicationregistry.service.ApplicationRegistryService;
import com.galroto.ctf.attachment.service.AttachmentService;
import com.galroto.ctf.authentication.service.AuthenticationService;
import com.galroto.ctf.base.SfApplicationException;
import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.cache.service.CacheService;
import com.galroto.ctf.common.exceptions.InvalidObjectGuidException;
import com.galroto.ctf.common.exceptions.InvalidRequestStateException;
import com.galroto.ctf.common.exceptions.InvalidUsernameException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.ObjectAlreadyExistsException;
import com.galroto.ctf.common.exceptions.TemplateDisabledException;
import com.galroto.ctf.common.exceptions.VersionMismatchException;
import com.galroto.ctf.common.interceptor.Profiled;
import com.galroto.ctf.common.interceptor.ServerStartUpSessionInterceptor;
import com.galroto.ctf.common.interceptor.SessionInterceptor;
import com.galroto.ctf.common.interceptor.ThreadTransactionContext;
import com.galroto.ctf.common.model.FolderPreference;
import com.galroto.ctf.common.repository.FolderPreferenceRepository;
import com.galroto.ctf.common.server.user.domain.User;
import com.galroto.ctf.configuration.service.ConfigurationHelperBean;
import com.galroto.ctf.core.IFolder;
import com.galroto.ctf.core.IItem;
import com.galroto.ctf.core.IProject;
import com.galroto.ctf.core.ejb.ProjectActivityHelper;
import com.galroto.ctf.core.ejb.ProjectHelper;
import com.galroto.ctf.core.ejb.impl.FolderHelperBean;
import com.galroto.ctf.core.ejb.impl.ItemHelperBean;
import com.galroto.ctf.core.ejb.impl.PreferenceHelperBean;
import com.galroto.ctf.core.ejb.impl.ProjectGroupHelperBean;
import com.galroto.ctf.core.ejb.impl.ProjectMembershipRequestHelperBean;
import com.galroto.ctf.core.ejb.impl.ProjectRequestHelperBean;
import com.galroto.ctf.core.ejb.impl.SchemaVersionHelperBean;
import com.galroto.ctf.core.model.Folder;
import com.galroto.ctf.core.model.Item;
import com.galroto.ctf.core.model.Project;
import com.galroto.ctf.core.model.ProjectActivity;
import com.galroto.ctf.core.repository.FolderRepository;
import com.galroto.ctf.core.repository.ProjectActivityRepository;
import com.galroto.ctf.core.repository.ProjectRepository;
import com.galroto.ctf.core.service.CoreService;
import com.galroto.ctf.core.service.CoreServiceRemote;
import com.galroto.ctf.event.processor.CustomEventProcessor;
import com.galroto.ctf.event.service.EventService;
import com.galroto.ctf.event2.service.Event2Service;
import com.galroto.ctf.messaging.service.MessagingService;
import com.galroto.ctf.rbac.service.RBACService;
import com.galroto.ctf.registry.service.RegistryService;
import com.galroto.ctf.scheduler.service.SchedulerService;
import com.galroto.ctf.user.service.UserService;
import com.jalvinex.sf.client.util.PropertyOverridesMessageResources;
import com.jalvinex.sf.common.BadParameterException;
import com.jalvinex.sf.common.ChangeParentNotAllowedException;
import com.jalvinex.sf.common.ChildProjectsFoundException;
import com.jalvinex.sf.common.InvalidNameException;
import com.jalvinex.sf.common.InvalidParentProjectException;
import com.jalvinex.sf.common.InvalidParentProjectIdException;
import com.jalvinex.sf.common.InvalidProjectGroupMemberException;
import com.jalvinex.sf.common.InvalidProjectIdException;
import com.jalvinex.sf.common.Localizer;
import com.jalvinex.sf.common.ParentProjectPermissionDeniedException;
import com.jalvinex.sf.common.ParentRoleUsedInChildProjectsException;
import com.jalvinex.sf.common.SelfParentException;
import com.jalvinex.sf.common.access.LicenseControl;
import com.jalvinex.sf.common.access.rbac.Operation;
import com.jalvinex.sf.common.core.LockInfo;
import com.jalvinex.sf.common.filter.Filter;
import com.jalvinex.sf.common.filter.FilterAndCombiner;
import com.jalvinex.sf.common.filter.PostProcessorFilter;
import com.jalvinex.sf.common.filter.StringFilter;
import com.jalvinex.sf.common.logger.LoggerUtil;
import com.jalvinex.sf.common.user.UserStatus;
import com.jalvinex.sf.common.util.MessageBundleCache;
import com.jalvinex.sf.common.wiki.parser.TextParserUtil;
import com.jalvinex.sf.server.apps.sfmain.core.CtfUpdateVersionChecker;
import com.jalvinex.sf.server.apps.sfmain.core.CtfUpdateVersionJob;
import com.jalvinex.sf.server.apps.sfmain.core.FolderDeleteListener;
import com.jalvinex.sf.server.apps.sfmain.core.ItemLock;
import com.jalvinex.sf.server.apps.sfmain.core.ItemLockManager;
import com.jalvinex.sf.server.apps.sfmain.core.ProjectActivityFilter;
import com.jalvinex.sf.server.apps.sfmain.core.ProjectActivityListener;
import com.jalvinex.sf.server.apps.sfmain.core.ProjectAdminsInfo;
import com.jalvinex.sf.server.apps.sfmain.core.ProjectCache;
import com.jalvinex.sf.server.apps.sfmain.core.ProjectHierarchyCache;
import com.jalvinex.sf.server.apps.sfmain.core.ProjectMembershipFilter;
import com.jalvinex.sf.server.apps.sfmain.core.ProjectMembershipListener;
import com.jalvinex.sf.server.apps.sfmain.core.UserLockManager;
import com.jalvinex.sf.server.apps.sfmain.messaging.TemplateFileLoader;
import com.jalvinex.sf.server.apps.sfmain.registry.SystemRegistryKeys;
import com.jalvinex.sf.server.common.querygenerator.Query;
import com.jalvinex.sf.server.common.util.NewServiceLookupUtil;
import com.jalvinex.sf.server.services.Service;
import com.jalvinex.sf.server.services.ServiceMetaData;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.application.ApplicationManagerIF;
import com.jalvinex.sf.server.services.application.ApplicationTemplatingException;
import com.jalvinex.sf.server.services.attachment.AttachmentDO;
import com.jalvinex.sf.server.services.authentication.InvalidSessionKeyException;
import com.jalvinex.sf.server.services.common.FolderPreferenceDO;
import com.jalvinex.sf.server.services.core.DataList;
import com.jalvinex.sf.server.services.core.DetailedProjectList;
import com.jalvinex.sf.server.services.core.ExtraDetailedProjectList;
import com.jalvinex.sf.server.services.core.FolderDO;
import com.jalvinex.sf.server.services.core.FolderList;
import com.jalvinex.sf.server.services.core.InvalidPathException;
import com.jalvinex.sf.server.services.core.ItemDO;
import com.jalvinex.sf.server.services.core.ItemList;
import com.jalvinex.sf.server.services.core.MostActiveProjectList;
import com.jalvinex.sf.server.services.core.ObjectDO;
import com.jalvinex.sf.server.services.core.PathList;
import com.jalvinex.sf.server.services.core.ProjectDO;
import com.jalvinex.sf.server.services.core.ProjectList;
import com.jalvinex.sf.server.services.core.ProjectMemberList;
import com.jalvinex.sf.server.services.core.ProjectMemberListFilter;
import com.jalvinex.sf.server.services.core.ProjectMembershipRequestDO;
import com.jalvinex.sf.server.services.core.ProjectMembershipRequestList;
import com.jalvinex.sf.server.services.core.ProjectRequestDO;
import com.jalvinex.sf.server.services.core.ProjectRequestList;
import com.jalvinex.sf.server.services.core.ProjectRow;
import com.jalvinex.sf.server.services.core.RemoveOnlyProjectAdminException;
import com.jalvinex.sf.server.services.core.VersionInformationList;
import com.jalvinex.sf.server.services.docman.DocumentDO;
import com.jalvinex.sf.server.services.field.FieldValueLengthException;
import com.jalvinex.sf.server.services.filestorage.StoredFileDO;
import com.jalvinex.sf.server.services.group.GroupList;
import com.jalvinex.sf.server.services.messaging.CouldNotSendMessageException;
import com.jalvinex.sf.server.services.messaging.InvalidMessageDestinationException;
import com.jalvinex.sf.server.services.messaging.InvalidMessageSourceException;
import com.jalvinex.sf.server.services.messaging.InvalidMessageTransportException;
import com.jalvinex.sf.server.services.messaging.MessageDestination;
import com.jalvinex.sf.server.services.messaging.MessageSource;
import com.jalvinex.sf.server.services.messaging.MessageTransport;
import com.jalvinex.sf.server.services.messaging.MessagingTemplateDO;
import com.jalvinex.sf.server.services.messaging.TextMessage;
import com.jalvinex.sf.server.services.registry.InvalidRegistryKeyException;
import com.jalvinex.sf.server.services.search.SearchQuerySyntaxException;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.services.user.UserList;
import com.jalvinex.sf.server.services.user.UserRow;
import com.jalvinex.sf.server.types.FolderKey;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.FolderPreferenceKey;
import com.jalvinex.sf.server.types.FolderType;
import com.jalvinex.sf.server.types.ItemKey;
import com.jalvinex.sf.server.types.ItemPath;
import com.jalvinex.sf.server.types.NamedValues;
import com.jalvinex.sf.server.types.ObjectKey;
import com.jalvinex.sf.server.types.ObjectType;
import com.jalvinex.sf.server.types.Path;
import com.jalvinex.sf.server.types.PlanningFolderKey;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.ProjectMembershipRequestKey;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.ProjectType;
import com.jalvinex.sf.server.types.RequestKey;
import com.jalvinex.sf.server.types.RoleKey;
import com.jalvinex.sf.server.types.SessionKey;
import com.jalvinex.sf.server.types.TeamKey;
import com.jalvinex.sf.server.types.TransactionKey;
import com.jalvinex.sf.server.types.UserKey;
import com.jalvinex.sf.server.types.UserSessionKey;
import com.jalvinex.sf.server.types.VersionedObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.ejb.ConcurrencyManagement;
import javax.ejb.ConcurrencyManagementType;
import javax.ejb.DependsOn;
import javax.ejb.EJB;
import javax.ejb.EJBException;
import javax.ejb.Local;
import javax.ejb.Remote;
import javax.ejb.Singleton;
import javax.inject.Inject;
import javax.interceptor.ExcludeClassInterceptors;
import javax.interceptor.Interceptors;
import javax.persistence.NoResultException;

/**
 * Bean-managed concurrency means the container does not serialize calls to this singleton, so
 * instance fields are shared by all calling threads and per-request state is kept in ThreadLocals.
 * DependsOn makes the container start the listed services before this one, which start() needs
 * because it registers listeners with the event services and uses the registry and scheduler.
 * SessionInterceptor wraps every business method except those marked ExcludeClassInterceptors.
 */
@Profiled
@Singleton
@Local(CoreService.class)
@Remote(CoreServiceRemote.class)
@DependsOn({ "events-impl.jar#EventServiceImpl", "events-impl.jar#Event2ServiceImpl",
		"RegistryServiceImpl", "AuditingServiceImpl", "UserServiceImpl",

		"SchedulerServiceImpl" })
@Interceptors(SessionInterceptor.class)
@ConcurrencyManagement(ConcurrencyManagementType.BEAN)
public class CoreServiceImpl extends Service implements CoreService {
	// Holds the per-thread transaction key and its locks; every transaction-context and
	// lock-clearing method below delegates to it.
	@Inject
	ThreadTransactionContext transactionContext;
	@Inject
	Logger logger;
	@Inject
	ProjectRepository projectRepository;
	@Inject
	FolderRepository folderRepository;
	@Inject
	FolderPreferenceRepository folderPrefRepository;
	@Inject
	ProjectActivityRepository projectActivityRepository;
	@Inject
	ItemHelperBean itemHelper;
	@Inject
	FolderHelperBean folderHelper;
	// Receives the bulk of the project operations; this class mostly resolves entities and
	// forwards to it.
	@EJB
	ProjectHelper projectHelper;
	@Inject
	ProjectRequestHelperBean projectRequestHelper;
	@Inject
	ProjectMembershipRequestHelperBean projectMembershipRequestHelper;
	@EJB
	ProjectActivityHelper projectActivityHelper;
	@Inject
	ProjectGroupHelperBean projectGroupHelper;
	@Inject
	PreferenceHelperBean preferenceHelper;
	@Inject
	SchemaVersionHelperBean schemaVersionHelper;
	// Resolves GUIDs to object keys and finds the ApplicationManagerIF for an object type's
	// application.
	@EJB
	ApplicationRegistryService appRegistryService;
	// System registry that stores the persisted application server log level under
	// SystemRegistryKeys.CONFIG_PATH.
	@EJB
	RegistryService regService;
	// Supplies the hosted-mode switch used to refuse project requests and the system default
	// locale used for notification mail.
	@Inject
	ConfigurationHelperBean configurationHelperBean;

	// Scheduler service
	@EJB
	SchedulerService schedulerService;

	// Used by addImages to store image files as attachments.
	@EJB
	AttachmentService attachmentService;

	// Messaging service to send notification messages
	@EJB
	MessagingService messagingService;

	// Gives the current user for founder checks, the log-level permission check and session setup.
	@EJB
	AuthenticationService authenticationService;

	// Used only by setTransactionContext(String) to load a user through its cache.
	@EJB
	UserService userService;

	// Supplies the license check behind checkForReadOnly, the project admin lists for disable
	// notifications, and project group admin grants.
	@EJB
	AccessControlService accessControlService;

	// Events
	@EJB
	EventService eventService;
	// Accepts asynchronous listeners subscribed by event name patterns such as "object.project.*".
	@EJB
	Event2Service event2Service;
	// Caches broadcast templates, broadcast hide flags and the log level in the "LongHoursCache"
	// region.
	@EJB
	CacheService cacheService;
	// Used when a user is removed, to delete the roles that user had requested.
	@EJB
	RBACService rBACService;
	// A second reference of the same type as appRegistryService; it is used only in
	// getFolderPreferenceDataLocal to turn a stored folder id into a FolderKey.
	@EJB
	ApplicationRegistryService appRegService;

	// Registry value name under SystemRegistryKeys.CONFIG_PATH that holds the application server
	// log level read and written by start, getLogLevel and setLogLevel.
	private static final String JBOSS_REGISTRY_NAME = "logging.jboss";
	// The four names below identify the version-check job and its trigger in the scheduler;
	// start() passes all four to scheduleJob.
	private static final String CTF_UPDATE_VERSION_TRIGGER_GROUP = "ctfUpdateVersionTriggerGroup";
	private static final String CTF_UPDATE_VERSION_JOB_GROUP = "ctfUpdateVersionJobGroup";
	private static final String CTF_UPDATE_VERSION_TRIGGER_NAME = "ctfUpdateVersionTrigger";
	private static final String CTF_UPDATE_VERSION_JOB_NAME = "ctfUpdateVersionJob";

	// Statistics Listeners
	private ProjectActivityFilter mProjectActivityFilter = new ProjectActivityFilter();

	// Filter and listener instances live in fields so start() registers exactly these objects;
	// each is registered once, in start().
	private ProjectMembershipFilter mProjectMembershipFilter = new ProjectMembershipFilter();

	// Registered asynchronously for item, folder and project events, together with
	// mProjectActivityFilter.
	private ProjectActivityListener mProjectActivityListener = new ProjectActivityListener();

	// Registered synchronously with eventService together with mProjectMembershipFilter.
	private ProjectMembershipListener mProjectMembershipListener = new ProjectMembershipListener();

	// Registered asynchronously for "object.folder.*" events with no filter.
	private FolderDeleteListener mFolderDeleteListener = new FolderDeleteListener();

	// Per-thread Boolean telling statistics code to skip the current work; a thread that never set
	// it reads as false through isIgnoreStatistics.
	private ThreadLocal mIgnoreStatistics = new ThreadLocal();
	// Per-thread cache from project path to its child project paths, read only while
	// useCacheForChildProjectPaths is true for that thread; initialValue gives each thread its own
	// empty HashMap, so threads never see each other's entries.
	private ThreadLocal<Map<ProjectPath, List<String>>> mChildProjectPathsForProject = new ThreadLocal<Map<ProjectPath, List<String>>>() {
		protected Map<ProjectPath, List<String>> initialValue() {
			return new HashMap<ProjectPath, List<String>>();
		}
	};
	// Per-thread switch for the child-path cache above; it starts false, so caching happens only
	// after setCacheUsageForChildProjectPaths(true) on the same thread.
	private ThreadLocal<Boolean> useCacheForChildProjectPaths = new ThreadLocal<Boolean>() {
		protected Boolean initialValue() {
			return false;
		}
	};

	// Shared by all threads, not thread-local; it stays null until setCtfNewVersion is called and
	// getCtfNewVersion returns whatever was last set.
	private String mCtfNewVersion;

	/**
	 * @see com.jalvinex.sf.server.services.Service#initialize(ServiceMetaData)
	 */
	@ExcludeClassInterceptors
	public void initialize(ServiceMetaData serviceInfo)
			throws SfApplicationException {
		// Container lifecycle hook; the one-time project setup is left to projectHelper.
		projectHelper.initializeSourceForge();

	}

	/**
	 * @see com.jalvinex.sf.server.services.Service#start(ServiceMetaData)
	 */
	@ExcludeClassInterceptors
	public void start(ServiceMetaData serviceInfo)
			throws SfApplicationException {
		// Lifecycle overload that ignores serviceInfo and runs the same startup as start().
		start();
	}

	/**
	 * @see com.jalvinex.sf.server.services.Service
	 */
	@ExcludeClassInterceptors
	@Interceptors({ ServerStartUpSessionInterceptor.class })
	public void start() throws SfApplicationException {
		// Startup order matters: schema check, license expiry, listeners, hierarchy cache, log
		// level, then version check and scheduling.
		if (logger.isDebugEnabled()) {
			logger.debug("Starting Core Service...");
		}

		// Runs before any listener is registered, so if it throws, start() ends with nothing
		// registered and nothing scheduled.
		schemaVersionHelper.verifySchemaVersion();

		// calculateExpiration on server startup
		LicenseControl.getInstance().calculateExpiration(false);

		// Add event listeners.
		event2Service.registerAsynchronousEventListener(mProjectActivityListener, 1500,
				mProjectActivityFilter, new String[] { "object.item.*",
						"object.folder.*", "object.project.*" });

		// ProjectCache's listener is subscribed twice, asynchronously here for "object.project.*"
		// with no filter and synchronously just below with ProjectCache's own filter, so cached
		// projects are cleared by both event paths.
		event2Service.registerAsynchronousEventListener(ProjectCache.getEventListener(), 1000, null,
				new String[] { "object.project.*" });

		// listen for events to clear ProjectCache
		eventService.registerEventListener(ProjectCache.getEventListener(), ProjectCache
				.getEventFilter());

		// Membership events reach the statistics listener synchronously, unlike the activity
		// listener above, which is asynchronous.
		eventService.registerEventListener(mProjectMembershipListener,
				mProjectMembershipFilter);
		// Folder events go to the delete listener asynchronously with no extra filter beyond the
		// "object.folder.*" pattern.
		event2Service.registerAsynchronousEventListener(mFolderDeleteListener, 1000, null,
				new String[] { "object.folder.*" });

		// Register CustomEventProcessor to listen from object changes
		eventService.registerEventListener(new CustomEventProcessor.CustomEventDelegator(),
				new CustomEventProcessor.CustomEventFilter());

		// A second, separate CustomEventDelegator instance is registered on the asynchronous bus
		// for every "object.*" event, screened by the async filter rather than the synchronous one
		// used just above.
		event2Service.registerAsynchronousEventListener(new CustomEventProcessor.CustomEventDelegator(), 1000,
				new CustomEventProcessor.CustomEventAsyncFilter(), new String[] { "object.*" });

		// Initialize ProjectHierarchyCache
		projectHelper.initializeProjectHierarchy();

		// Marked ready only after initializeProjectHierarchy has built the hierarchy, and its
		// change and delete listeners are registered after that, so they update a cache that
		// already exists.
		ProjectHierarchyCache.setCacheReady();
		// listen for project hierarchy change
		eventService.registerEventListener(ProjectHierarchyCache.getEventListener(),
				ProjectHierarchyCache.getEventFilter());
		// listen for project hierarchy change on project delete
		eventService.registerEventListener(ProjectHierarchyCache.getProjectDeleteEventListener(),
				ProjectHierarchyCache.getEventFilter());

		// initialize logging levels for the appserver
		if (!regService.registryKeyExists(SystemRegistryKeys.CONFIG_PATH)) {
			// The path must exist before the get and set calls below can read or write the log
			// level value.
			regService.createRegistryPath(SystemRegistryKeys.CONFIG_PATH);
		}
		// A first start has no stored level; later starts reuse the value persisted by
		// setLogLevel.
		String jbossLogLevel = regService.getRegistryValue(SystemRegistryKeys.CONFIG_PATH,
				JBOSS_REGISTRY_NAME);
		// Storing the default means getLogLevel and the comparison in setLogLevel find a value
		// from now on; for example a fresh site gets "INFO" written and applied.
		if (jbossLogLevel == null) {
			jbossLogLevel = "INFO";
			regService.setRegistryValue(SystemRegistryKeys.CONFIG_PATH, JBOSS_REGISTRY_NAME, jbossLogLevel);
		}
		// The level read from or just written to the registry is applied to the running server
		// logger on each start.
		logger.info("Setting the Log Level of Application Server Logger to " + jbossLogLevel);
		LoggerUtil.setSiteLogLevel(jbossLogLevel);

		//Run the CTF version checker.
		runCtfVersionCheckerFirstTime();
		//scheduler job runs every day at midnight.
		schedulerService.scheduleJob(CTF_UPDATE_VERSION_JOB_NAME, CTF_UPDATE_VERSION_JOB_GROUP, CtfUpdateVersionJob.class, CTF_UPDATE_VERSION_TRIGGER_NAME,
				CTF_UPDATE_VERSION_TRIGGER_GROUP, "0 0 0 * * ?");

		// The version checker ran once synchronously above, before the daily job was scheduled.
		if (logger.isDebugEnabled()) {
			logger.debug("Started Core Service.");
		}
	}

	/**
	 * @see com.jalvinex.sf.server.services.Service
	 */
	@ExcludeClassInterceptors
	public String status(ServiceMetaData serviceInfo)
			throws SfApplicationException {
		// Returns a fixed status string; no health check is performed.
		return "Service running normally.";
	}

	@ExcludeClassInterceptors
	public void flushPendingChanges() {
		// Writes pending entity changes to the database now instead of at transaction end;
		// fakeProjectActivityLastModified relies on this.
		projectRepository.flush();
	}

	public ProjectDO createProject(String projectName, String title,
			String description, UserSessionKey... sessionKey)
			throws RBACPermissionDeniedException, ObjectAlreadyExistsException,
			BadParameterException, InvalidNameException {
		// Stops here with SfSystemException when the license is invalid, before any lookup.
		checkForReadOnly();
		// The current user is taken from the authentication context, not from the sessionKey
		// argument.
		User userData = authenticationService
				.getCurrentUserPOJO(new UserSessionKey[0]);
		String founderUsername = null;
		// Superusers are not recorded as founder: founderUsername stays null for them, while any
		// other user becomes the founder.
		if (!userData.isSuperUser()) {
			founderUsername = userData.getUsername();
		}
		// New top-level projects are created under the fixed PROJECTS_BRANCH parent.
		Project project = getProjectLocal(ProjectPath.PROJECTS_BRANCH);
		try {
			return projectHelper.createProject(project, projectName, title,
					description, founderUsername);
		} catch (InvalidUsernameException e) {
			// The founder name comes from the logged-in user, so an invalid username here is
			// reported as a system error rather than to the caller.
			throw new SfSystemException(e); // NoSuchObjectException of
			// founder username
		}
	}

	@ExcludeClassInterceptors
	public ProjectDO createProjectWithoutHomePage(String projectName,
			String title, String description)
			throws RBACPermissionDeniedException, ObjectAlreadyExistsException,
			BadParameterException, InvalidNameException {
		// Same founder rules as createProject, but the helper builds the project without a home
		// page.
		checkForReadOnly();
		User userData = authenticationService
				.getCurrentUserPOJO(new UserSessionKey[0]);
		String founderUsername = null;
		if (!userData.isSuperUser()) {
			founderUsername = userData.getUsername();
		}
		Project project = getProjectLocal(ProjectPath.PROJECTS_BRANCH);
		try {
			return projectHelper.createProjectWithoutHomePage(project,
					projectName, title, description, founderUsername);
		} catch (InvalidUsernameException e) {
			// Invalid founder names are wrapped as system errors, as in createProject.
			throw new SfSystemException(e); // NoSuchObjectException of
			// founder username
		}
	}

	@ExcludeClassInterceptors
	public ProjectDO createProject(ProjectKey parentId, String projectName,
			String title, String description)
			throws RBACPermissionDeniedException, NoSuchObjectException,
			ObjectAlreadyExistsException, BadParameterException,
			InvalidNameException {
		// The read-only check runs before the parent key is resolved.
		checkForReadOnly();
		User userData = authenticationService
				.getCurrentUserPOJO(new UserSessionKey[0]);
		String founderUsername = null;
		if (!userData.isSuperUser()) {
			founderUsername = userData.getUsername();
		}
		try {
			// Unlike the first overload, the parent comes from parentId; an unknown key raises
			// NoSuchObjectException from getProjectLocal.
			return projectHelper.createProject(getProjectLocal(parentId),
					projectName, title, description, founderUsername);
		} catch (InvalidUsernameException e) {
			throw new SfSystemException(e); // NoSuchObjectException of
			// founder username
		}
	}

	@ExcludeClassInterceptors
	public ProjectDO createProject(ProjectKey parentId, String projectName,
			String title, String description, String founderUsername)
			throws RBACPermissionDeniedException, NoSuchObjectException,
			ObjectAlreadyExistsException, BadParameterException,
			InvalidUsernameException, InvalidNameException {
		// The caller names the founder, so an InvalidUsernameException reaches the caller instead
		// of being wrapped.
		checkForReadOnly();
		return projectHelper.createProject(getProjectLocal(parentId),
				projectName, title, description, founderUsername);
	}

	public ProjectRequestDO createProjectRequest(String projectName,
			String title, String description,
			ProjectKey templateId,
			UserSessionKey... sessionKey) throws ObjectAlreadyExistsException,
			BadParameterException, RBACPermissionDeniedException,
			InvalidNameException {
		// Requests are filed against the PROJECTS_BRANCH project.
		checkForReadOnly();
		Project project = getProjectLocal(ProjectPath.PROJECTS_BRANCH);
		// In hosted mode every project request is refused as a permission error, whoever asks.
		if (configurationHelperBean.getConfiguration().getIsHostedMode()) {
			throw new RBACPermissionDeniedException();
		} else {
			return projectRequestHelper.createProjectRequest(project,
					projectName, title, description,
					templateId);

		}
	}

	public ProjectRequestDO createProjectRequest(String projectName,
			String title, String description,
			ProjectKey templateId,
			Map integratedAppParam, UserSessionKey... sessionKey)
			throws ObjectAlreadyExistsException, BadParameterException,
			RBACPermissionDeniedException, InvalidNameException {
		// Same hosted-mode rule as the overload above; integratedAppParam is passed through to the
		// helper.
		Project project = getProjectLocal(ProjectPath.PROJECTS_BRANCH);
		if (configurationHelperBean.getConfiguration().getIsHostedMode()) {
			throw new RBACPermissionDeniedException();
		} else {
			return projectRequestHelper.createProjectRequest(project,
					projectName, title, description,
					templateId, integratedAppParam);

		}
	}

	public ProjectRequestDO getProjectRequestData(RequestKey requestKey,
			UserSessionKey... sessionKey) throws NoSuchObjectException {
		checkForReadOnly();
		// Pure delegation; an unknown request key surfaces as NoSuchObjectException from the
		// helper.
		return projectRequestHelper.getProjectRequestData(requestKey);
	}

	public ProjectDO approveProjectRequest(RequestKey requestKey,
			String comment, ProjectKey templateId,
			UserSessionKey... sessionKey) throws NoSuchObjectException,
			RBACPermissionDeniedException, ObjectAlreadyExistsException,
			InvalidRequestStateException, BadParameterException,
			InvalidNameException, ApplicationTemplatingException {
		checkForReadOnly();
		// The helper creates the project from the request, optionally from templateId, and returns
		// its data.
		return projectRequestHelper.approveProjectRequest(requestKey, comment,
				templateId);
	}

	public void rejectProjectRequest(RequestKey requestKey, String comment,
			UserSessionKey... sessionKey) throws NoSuchObjectException,
			RBACPermissionDeniedException, InvalidRequestStateException {
		checkForReadOnly();
		// The helper records the rejection with the comment; state errors come back as
		// InvalidRequestStateException.
		projectRequestHelper.rejectProjectRequest(requestKey, comment);
	}

	public boolean isProjectMember(ProjectKey projectId, String username,
			UserSessionKey... sessionKey) throws NoSuchObjectException,
			InvalidUsernameException {
		// Resolves the project first, so an unknown key fails before the username is checked.
		return projectHelper.isProjectMember(getProjectLocal(projectId),
				username);
	}

	public boolean isProjectMember(ProjectKey projectId, UserKey userKey,
			UserSessionKey... sessionKey) throws NoSuchObjectException {
		// Key-based variant, used by handlerUserRemoved for the root project check.
		return projectHelper.isProjectMember(getProjectLocal(projectId),
				userKey);
	}

	public void addProjectParent(String projectId, String parentProjectId,
			UserSessionKey... sessionKey) throws SelfParentException,
			InvalidParentProjectException,
			ParentProjectPermissionDeniedException, InvalidProjectIdException,
			InvalidParentProjectIdException, RBACPermissionDeniedException,
			ChangeParentNotAllowedException,
			ParentRoleUsedInChildProjectsException {
		// Special branches are rejected by validateProject as if missing, and either case reaches
		// the caller as InvalidProjectIdException.
		try {
			validateProject(new ProjectKey(projectId));
		} catch (NoSuchObjectException e) {
			throw new InvalidProjectIdException(projectId, e);
		}
		// A parentProjectId without contents means "no parent", so the project becomes a top-level
		// project instead of being given a parent.
		if (!StringUtil.isEmptyContents(parentProjectId)) {
			try {
				validateProject(new ProjectKey(parentProjectId));
			} catch (NoSuchObjectException e) {
				throw new InvalidParentProjectIdException(parentProjectId, e);
			}
			// The parent is validated the same way as the child before the link is made.
			projectHelper.addProjectParent(projectId, parentProjectId);
		} else {
			// No parent project. Set the project as a top level project
			this.projectHelper.removeProjectParents(projectId);
		}
	}

	public void removeProjectParents(String projectId,
			UserSessionKey... sessionKey) throws InvalidProjectIdException,
			RBACPermissionDeniedException,
			ParentRoleUsedInChildProjectsException {
		// Same validation as addProjectParent, so special branches cannot be unparented.
		try {
			validateProject(new ProjectKey(projectId));
		} catch (NoSuchObjectException e) {
			throw new InvalidProjectIdException(projectId, e);
		}
		projectHelper.removeProjectParents(projectId);
	}

	public void addProjectMember(ProjectKey projectId, String username,
			UserSessionKey... sessionKey) throws NoSuchObjectException,
			InvalidUsernameException, RBACPermissionDeniedException {
		// The project is resolved before the username is validated by the helper.
		projectHelper.addProjectMember(getProjectLocal(projectId), username);
	}

	public void removeProjectMember(ProjectKey projectId, String username,
			UserSessionKey... sessionKey) throws NoSuchObjectException,
			InvalidUsernameException, RemoveOnlyProjectAdminException {
		// Removing the last project admin is refused with RemoveOnlyProjectAdminException.
		projectHelper
				.removeProjectMember(getProjectLocal(projectId), username);
	}

	@ExcludeClassInterceptors
	public void removeProjectMemberForced(ProjectKey projectId, String username)
			throws NoSuchObjectException, InvalidUsernameException {
		// Used by handlerUserRemoved; it skips the interceptor and does not declare
		// RemoveOnlyProjectAdminException.
		projectHelper.removeProjectMemberForced(getProjectLocal(projectId),
				username);
	}

	@ExcludeClassInterceptors
	public ProjectMemberList getActiveProjectMembers(ProjectKey projectId)
			throws NoSuchObjectException {
		// Matches members whose status equals the ACTIVE value, with no extra filter.
		Filter activeFilter = StringFilter.newEqualsFilter(
				ProjectMemberListFilter.STATUS, UserStatus.ACTIVE.getValue());
		try {
			return projectHelper.getProjectMembers(getProjectLocal(projectId),
					activeFilter, false);
		} catch (SearchQuerySyntaxException e) {
			// The filter is built here, so a syntax error means a coding fault and is wrapped.
			throw new SfSystemException(e);
		}
	}

	public ProjectMemberList getActiveProjectMembers(ProjectKey projectId,
			Filter filter) throws SearchQuerySyntaxException,
			NoSuchObjectException {
		// Passes -1 for both startWith and endAt and leaves their meaning to the helper.
		return getActiveProjectMembers(projectId, filter, -1, -1);
	}

	/**
	 * Retrieves project members, with a status of 'Active', that match the
	 * given filter.
	 * 
	 * @param projectId
	 *            The ID of the project whose members are being retrieved.
	 */
	public ProjectMemberList getActiveProjectMembers(ProjectKey projectId,
			Filter filter, int startWith, int endAt)
			throws SearchQuerySyntaxException, NoSuchObjectException {
		// The caller's filter is ANDed with the ACTIVE status filter, so a member must match both;
		// for example a name filter for "jo" returns only active members matching "jo".
		Filter activeFilter = StringFilter.newEqualsFilter(
				ProjectMemberListFilter.STATUS, UserStatus.ACTIVE.getValue());
		FilterAndCombiner combiner = new FilterAndCombiner(new Filter[] { filter,
				activeFilter });
		return projectHelper.getProjectMembers(getProjectLocal(projectId),
				combiner, false, startWith, endAt);
	}

	public ProjectMemberList getProjectMembers(ProjectKey projectId,
			boolean includeUsersHavingInheritedRolePermissions,
			UserSessionKey... sessionKey) throws NoSuchObjectException {
		// The flag decides whether users who get access only through inherited roles are listed
		// too.
		return projectHelper.getProjectMembers(getProjectLocal(projectId),
				includeUsersHavingInheritedRolePermissions);
	}

	public ProjectMemberList getProjectMembers(ProjectKey projectId,
			Filter filter,
			boolean includeUsersHavingInheritedRolePermissions,
			UserSessionKey... sessionKey) throws SearchQuerySyntaxException,
			NoSuchObjectException {
		// Filtered variant; a bad filter surfaces as SearchQuerySyntaxException.
		return projectHelper.getProjectMembers(getProjectLocal(projectId),
				filter, includeUsersHavingInheritedRolePermissions);
	}

	public UserList getProjectPosters(ProjectKey projectId, String[] forums,
			UserSessionKey... sessionKey) throws NoSuchObjectException {
		// Lists users who posted in the given forums of the project.
		return projectHelper.getProjectPosters(getProjectLocal(projectId),
				forums);
	}

	public GroupList getProjectGroups(ProjectKey projectId,
			UserSessionKey... sessionKey) throws NoSuchObjectException {
		// Only the project's own groups; the next overload can add inherited ones.
		return projectHelper.getProjectGroups(getProjectLocal(projectId));
	}

	public GroupList getProjectGroups(ProjectKey projectId,
			boolean includeInheritedGroups, UserSessionKey... sessionKey)
			throws NoSuchObjectException {
		// includeInheritedGroups is passed straight to the helper.
		return projectHelper.getProjectGroups(getProjectLocal(projectId),
				includeInheritedGroups);
	}

	public GroupList getProjectGroups(ProjectKey projectId, Filter filter,
			UserSessionKey... sessionKey) throws NoSuchObjectException,
			SearchQuerySyntaxException {
		// Filtered variant of the group listing.
		return projectHelper.getProjectGroups(getProjectLocal(projectId),
				filter);
	}

	public UserList getProjectMembersAndAssignedMembers(FolderKey folderId,
			boolean recursive, UserSessionKey... sessionKey)
			throws NoSuchObjectException {
		// Works from a folder; recursive is passed to the helper to cover subfolders.
		return projectHelper.getProjectMembersAndAssignedMembers(
				getFolderLocal(folderId), recursive);
	}

	public ProjectMemberList getProjectMembersAndItemCreators(
			FolderKey folderId, boolean recursive,
			UserSessionKey... sessionKey) throws NoSuchObjectException {
		// Delegates with a null filter, so every member and creator is returned.
		return getProjectMembersAndItemCreators(folderId, null, recursive,
				new UserSessionKey[0]);
	}

	public ProjectMemberList getProjectMembersAndItemCreators(
			FolderKey folderId, Filter filter, boolean recursive,
			UserSessionKey... sessionKey) throws NoSuchObjectException {
		// The folder is resolved first, so a missing key fails before any query.
		return projectHelper.getProjectMembersAndItemCreators(
				getFolderLocal(folderId), filter, recursive);
	}

	public VersionInformationList getVersionInformationList(FolderKey folderId,
			UserSessionKey... sessionKey) throws NoSuchObjectException {
		// Unlike its neighbours, passes the key straight to folderHelper without resolving the
		// folder here.
		return folderHelper.getVersionInformationList(folderId);
	}

	public ProjectMemberList getProjectMembersAndItemEditors(FolderKey folderId,
			Filter filter, boolean recursive, UserSessionKey... sessionKey)
			throws NoSuchObjectException {
		// Same shape as the item-creator query, for item editors.
		return projectHelper.getProjectMembersAndItemEditors(
				getFolderLocal(folderId), filter, recursive);
	}

	public ProjectMemberList getProjectMembersAndFolderCreators(
			FolderKey folderId, Filter filter, boolean recursive,
			UserSessionKey... sessionKey) throws NoSuchObjectException {
		// Same shape again, for folder creators.
		return projectHelper.getProjectMembersAndFolderCreators(
				getFolderLocal(folderId), filter, recursive);
	}

	public ProjectList getUserProjects(String username,
			UserSessionKey... sessionKey) throws InvalidUsernameException {
		// The overloads of getUserProjects and getProjectsForUser below only add flags that are
		// passed to the helper unchanged.
		return projectHelper.getUserProjects(username);
	}

	public ProjectList getUserProjects(String username, boolean fetchHierarchyPath,
			UserSessionKey... sessionKey) throws InvalidUsernameException {
		// fetchHierarchyPath asks the helper to include hierarchy paths.
		return projectHelper.getUserProjects(username, fetchHierarchyPath);
	}

	public ProjectList getUserProjects(String username, boolean fetchHierarchyPath,
			boolean includeParent, UserSessionKey... sessionKey)
			throws InvalidUsernameException {
		// includeParent is forwarded as given.
		return projectHelper.getUserProjects(username, fetchHierarchyPath,
				includeParent);
	}

	public ProjectList getUserProjects(String username, boolean fetchHierarchyPath,
			boolean includeParent, boolean retrieveTemplateInfo,
			UserSessionKey... sessionKey) throws InvalidUsernameException {
		// retrieveTemplateInfo is forwarded as given.
		return projectHelper.getUserProjects(username, fetchHierarchyPath,
				includeParent, retrieveTemplateInfo);
	}

	public ProjectList getProjectsForUser(String username,
			UserSessionKey... sessionKey) throws InvalidUsernameException {
		// A different helper query from getUserProjects.
		return projectHelper.getProjectsForUser(username);
	}

	public ProjectList getProjectsForUser(String username, boolean fetchHierarchyPath,
			UserSessionKey... sessionKey) throws InvalidUsernameException {
		// Adds the hierarchy path flag to getProjectsForUser.
		return projectHelper.getProjectsForUser(username, fetchHierarchyPath);
	}

	public Set<String> getAllProjectsForUser(UserSessionKey... sessionKey) {
		// Always works on the logged-in user, never on a name passed in.
		UserDO loggedInUser = authenticationService.getCurrentUser();
		return projectHelper.getAllProjectPathsForUser(loggedInUser);
	}

	@ExcludeClassInterceptors
	public ProjectKey getProjectKey(ProjectPath projectPath,
			UserSessionKey... sessionKey) {
		// Excluded from the interceptor and used internally, for example to find the root project
		// key.
		return projectHelper.getProjectKey(projectPath);
	}

	public ProjectKey getFolderProjectKey(FolderKey folderKey,
			UserSessionKey... sessionKey) throws NoSuchObjectException {
		// The key is built from the GUID of the folder's owning project.
		Folder folderLocal = getFolderLocal(folderKey);
		return new ProjectKey(folderLocal.getProject().getId());
	}

	@ExcludeClassInterceptors
	public IProject getProjectHandle(ProjectKey projectKey)
			throws NoSuchObjectException {
		// The entity itself is returned as an IProject handle.
		return getProjectLocal(projectKey);
	}

	@ExcludeClassInterceptors
	public ProjectPath getProjectPath(IProject project) {
		// Path of an already-loaded project entity.
		return projectHelper.getProjectPath(project);
	}

	@Override
	public ProjectPath getProjectPath(ProjectKey projectKey,
			UserSessionKey... sessionKey) throws NoSuchObjectException {
		// Key-based path lookup; validateProject and addImages depend on it.
		return projectHelper.getProjectPath(projectKey);
	}

	@ExcludeClassInterceptors
	public ProjectDO getProjectData(ProjectKey projectKey,
			UserSessionKey... sessionKey) throws NoSuchObjectException {
		// Returns the project's data object; excluded from the interceptor.
		return projectHelper.getProjectData(projectKey);
	}

	public ProjectDO getProjectData(ProjectKey projectKey,
			boolean includeParentProjectId, boolean includeHierarchyPath,
			UserSessionKey... sessionKey) throws NoSuchObjectException {
		// The two flags control whether the parent id and hierarchy path are filled in.
		return projectHelper.getProjectData(projectKey, includeParentProjectId,
				includeHierarchyPath);
	}

	public ProjectList getDetailedSubprojectList(ProjectKey projectKey,
			Filter filters, UserSessionKey... sessionKey)
			throws SearchQuerySyntaxException,
			RBACPermissionDeniedException, NoSuchObjectException {

		// The helper's result is cast to ProjectList.
		return (ProjectList) projectHelper.getDetailedSubprojectList(
				projectKey, filters);
	}

	public int getSubprojectCount(ProjectKey projectKey,
			UserSessionKey... sessionKey) throws NoSuchObjectException {
		try {
			// A caller without permission sees zero subprojects instead of an error.
			return projectHelper.getSubprojectCount(projectKey);
		} catch (RBACPermissionDeniedException e) {
			return 0;
		}
	}

	@ExcludeClassInterceptors
	public List<String> getAllChildProjectPaths(ProjectKey projectKey)
			throws NoSuchObjectException {
		// Key-based variant that never uses the per-thread cache below.
		return projectHelper.getAllChildProjectPaths(projectKey);
	}

	@ExcludeClassInterceptors
	public List<String> getAllChildProjectPaths(ProjectPath projectPath)
			throws NoSuchObjectException {
		// When caching is off for this thread, the lookup falls straight through to the helper at
		// the end.
		boolean useCache = useCacheForChildProjectPaths.get();
		if (useCache) {
			if (logger.isDebugEnabled()) {
				logger.debug("Caching is enabled for getAllChildProjectPaths() data");
			}
			// The map belongs to the calling thread only, so no locking is needed.
			Map<ProjectPath, List<String>> childProjectPathsForProject = mChildProjectPathsForProject
					.get();
			List<String> childProjectPaths = childProjectPathsForProject
					.get(projectPath);
			// A stored list is returned as is; a path not yet seen on this thread is looked up and
			// stored.
			if (childProjectPaths != null) {
				if (logger.isDebugEnabled()) {
					logger.debug("getAllChildProjectPaths found project in cache "
							+ projectPath);
				}

				return childProjectPathsForProject.get(projectPath);
			}
			if (logger.isDebugEnabled()) {
				logger.debug("getAllChildProjectPaths could not find project in cache "
						+ projectPath);
			}
			// The fetched list is kept in the thread's map until the next call to
			// setCacheUsageForChildProjectPaths clears it.
			childProjectPaths = projectHelper
					.getAllChildProjectPaths(projectPath);
			childProjectPathsForProject.put(projectPath, childProjectPaths);
			return childProjectPaths;
		}
		// Without the thread flag, every call goes to the helper.
		return projectHelper.getAllChildProjectPaths(projectPath);
	}

	@ExcludeClassInterceptors
	public void setCacheUsageForChildProjectPaths(boolean useCache,
			UserSessionKey... sessionKey) {
		if (logger.isDebugEnabled()) {
			logger.debug("getAllChildProjectPaths Setting cache as " + useCache
					+ " and clearing the map");
		}
		// Callers switch caching on before a batch of lookups and off afterwards; each call, on or
		// off, also empties the thread's map, so entries from an earlier batch are never reused.
		useCacheForChildProjectPaths.set(useCache);
		// The map is created on first access by initialValue, so the null check is only a guard.
		if (mChildProjectPathsForProject.get() != null) {
			mChildProjectPathsForProject.get().clear();
		}
	}

	public List<String> getAllChildProjectIds(ProjectKey projectKey,
			UserSessionKey... sessionKey) throws NoSuchObjectException {
		// Returns child project ids rather than paths.
		return projectHelper.getAllChildProjectIds(projectKey);
	}

	@ExcludeClassInterceptors
	public ProjectList getAllDescendants(ProjectKey projectKey)
			throws NoSuchObjectException {
		// Returns every descendant project, not only direct children.
		return projectHelper.getAllDescendants(projectKey);
	}

	@ExcludeClassInterceptors
	public List<String> getAllAncestors(ProjectKey projectKey)
			throws NoSuchObjectException {
		// Ancestors of the project, as strings from the helper.
		return projectHelper.getAllAncestors(projectKey);
	}

	public ProjectList getSubprojectList(ProjectKey projectKey,
			UserSessionKey... sessionKey) throws NoSuchObjectException,
			RBACPermissionDeniedException {
		// Direct subprojects; permission errors are passed on to the caller here.
		return projectHelper.getSubprojectList(projectKey);
	}

	public ProjectList getSubprojectList(ProjectKey projectKey,
			boolean fetchHierarchyPath, UserSessionKey... sessionKey)
			throws NoSuchObjectException, RBACPermissionDeniedException {
		// Adds the hierarchy path flag.
		return projectHelper.getSubprojectList(projectKey, fetchHierarchyPath);
	}

	public ProjectList getSubprojectList(ProjectKey projectKey, int count,
			UserSessionKey... sessionKey) throws NoSuchObjectException,
			RBACPermissionDeniedException {
		// count is passed to the helper to limit the list.
		return projectHelper.getSubprojectList(projectKey, count);
	}

	public void setProjectData(ProjectDO projectData,
			UserSessionKey... sessionKey) throws VersionMismatchException,
			NoSuchObjectException {
		// The project is found from the id carried inside projectData, and the helper applies the
		// changes, raising VersionMismatchException on a stale version.
		projectHelper.setProjectData(getProjectLocal((ProjectKey) projectData
				.getId()), projectData);
	}

	public MostActiveProjectList listMostActiveProjects(int count,
			UserSessionKey... sessionKey) {
		try {
			// Without permission the caller gets an empty list instead of an error.
			return projectActivityHelper.listMostActiveProjects(count);
		} catch (RBACPermissionDeniedException e) {
			return new MostActiveProjectList();
		}
	}

	@ExcludeClassInterceptors
	public MostActiveProjectList listMostActiveProjects() {
		try {
			// No-count variant with the same empty-list fallback.
			return projectActivityHelper.listMostActiveProjects();
		} catch (RBACPermissionDeniedException e) {
			return new MostActiveProjectList();
		}
	}

	@ExcludeClassInterceptors
	public Map getProjectLastActivityMap() {
		try {
			// Without permission the caller gets an empty HashMap.
			return projectActivityHelper.getProjectLastActivityMap();
		} catch (RBACPermissionDeniedException e) {
			return new HashMap();
		}
	}

	@ExcludeClassInterceptors
	public void deleteProjectAndContainedItemsSynchronously(
			ProjectKey projectId, boolean noNotification)
			throws NoSuchObjectException,
			ParentRoleUsedInChildProjectsException, ChildProjectsFoundException {
		// Statistics are suppressed for this thread during the delete and turned back on in the
		// finally block, so a failed delete does not leave them suppressed.
		checkForReadOnly();
		setIgnoreStatistics(true);
		try {
			projectHelper.deleteProjectAndContainedItemsSynchronously(
					getProjectLocal(projectId), noNotification);
		} finally {
			setIgnoreStatistics(false);
		}
	}

	public void deleteProject(ProjectKey projectId,
			UserSessionKey... sessionKey) throws NoSuchObjectException,
			ParentRoleUsedInChildProjectsException, ChildProjectsFoundException {
		// The project is loaded before the group-branch check, and the read-only check follows
		// that check.
		Project project = getProjectLocal(projectId);
		// Project group branches cannot be deleted
		if (projectHelper.getProjectPath(project).isProjectGroup()) {
			// Project group branches are reported as missing, so callers cannot tell them apart
			// from unknown ids.
			throw new NoSuchObjectException(projectId.getGuid());
		}
		checkForReadOnly();
		// Same statistics suppression, restored in finally.
		setIgnoreStatistics(true);
		try {
			projectHelper.deleteProject(project);
		} finally {
			setIgnoreStatistics(false);
		}
	}

	public void deleteProject(ProjectKey projectId, boolean noNotification,
			UserSessionKey... sessionKey) throws NoSuchObjectException,
			ParentRoleUsedInChildProjectsException, ChildProjectsFoundException {
		// Same checks as the overload above, with the read-only check first.
		checkForReadOnly();
		Project project = getProjectLocal(projectId);
		// Project group branches cannot be deleted
		if (projectHelper.getProjectPath(project).isProjectGroup()) {
			throw new NoSuchObjectException(projectId.getGuid());
		}
		// noNotification is passed to the helper.
		setIgnoreStatistics(true);
		try {
			projectHelper.deleteProject(project, noNotification);
		} finally {
			setIgnoreStatistics(false);
		}
	}

	public void deleteProject(ProjectKey projectId, boolean noNotification,
			boolean forceDeleteEvenIfChildFound, UserSessionKey... sessionKey)
			throws NoSuchObjectException,
			ParentRoleUsedInChildProjectsException, ChildProjectsFoundException {
		// Same checks as the other delete overloads.
		checkForReadOnly();
		Project project = getProjectLocal(projectId);
		// Project group branches cannot be deleted
		if (projectHelper.getProjectPath(project).isProjectGroup()) {
			throw new NoSuchObjectException(projectId.getGuid());
		}
		setIgnoreStatistics(true);
		try {
			// The contained items are not deleted synchronously here; the last argument is false.
			projectHelper.deleteProject(project, noNotification,
					forceDeleteEvenIfChildFound, false);
		} finally {
			setIgnoreStatistics(false);
		}
	}

	public void deleteProject(Project project, boolean noNotification,
			boolean forceDeleteEvenIfChildFound,
			boolean deleteContainedItemsSync, UserSessionKey... sessionKey)
			throws ParentRoleUsedInChildProjectsException,
			ChildProjectsFoundException {
		// Takes an entity and does no read-only, group-branch or statistics handling; the caller
		// chooses all flags.
		projectHelper.deleteProject(project, noNotification,
				forceDeleteEvenIfChildFound, deleteContainedItemsSync);
	}

	@ExcludeClassInterceptors
	public IFolder createFolderExtension(FolderKey folderId,
			FolderKey parentFolderId, String name, String title,
			String description, FolderType folderType)
			throws ObjectAlreadyExistsException, InvalidNameException,
			NoSuchObjectException {
		// Creates the folder record for an extension folder under the resolved parent; an unknown
		// parent key fails first.
		return folderHelper.createFolderExtension(folderId,
				getFolderLocal(parentFolderId), name, title, description,
				folderType);
	}

	@ExcludeClassInterceptors
	public FolderKey getFolderKey(IFolder folder) {
		// The handle must be a Folder entity, because of the cast.
		return folderHelper.getFolderKey((Folder) folder);
	}

	@ExcludeClassInterceptors
	public FolderKey getFolderKey(FolderPath folderPath,
			UserSessionKey... sessionKey) {
		// Resolves the path through folderHelper; the InvalidPathException handling in
		// getObjectKey(Path) is tied to this lookup.
		return folderHelper.getFolderKey(getFolderLocal(folderPath));
	}

	public FolderKey getExistingFolderKey(FolderPath folderPath,
			UserSessionKey... sessionKey) throws NoSuchObjectException {
		// Lookup that raises NoSuchObjectException when no folder exists at the path.
		return folderHelper.getFolderKey(folderHelper
				.getExistingFolderLocal(folderPath));
	}

	public FolderKey getFolderKey(String folderGuid,
			UserSessionKey... sessionKey) throws NoSuchObjectException {
		// A GUID with no row comes back from the repository as NoResultException and is reported
		// as NoSuchObjectException with that GUID.
		try {
			return folderHelper.getFolderKey(folderRepository
					.find(folderGuid));
		} catch (NoResultException e) {
			throw new NoSuchObjectException(folderGuid);
		}
	}

	@ExcludeClassInterceptors
	public IFolder getFolderHandle(FolderPath folderPath) {
		// Returns the folder entity found at the path.
		return getFolderLocal(folderPath);
	}

	@ExcludeClassInterceptors
	public IFolder getFolderHandle(FolderKey folderKey)
			throws NoSuchObjectException {
		// Deleted folders are not accepted, because getFolderLocal(FolderKey) passes false.
		return getFolderLocal(folderKey);
	}

	@ExcludeClassInterceptors
	public IFolder getFolderHandle(IItem item) {
		// The handle must be an Item entity.
		IFolder folder = ((Item) item).getFolder();
		// An item without a folder is treated as a system error rather than returning null.
		if (folder == null) {
			throw new SfSystemException("items's folder has been deleted");
		}
		return folder;
	}

	@ExcludeClassInterceptors
	public boolean validateFolderHierarchy() {
		// Result of folderHelper's hierarchy check.
		return folderHelper.validateFolderHierarchy();
	}

	@ExcludeClassInterceptors
	public IProject getProjectLocal(IItem item) {
		// Walks item, then folder, then project.
		return ((Item) item).getFolder().getProject();
	}

	@ExcludeClassInterceptors
	public IProject getProjectLocal(IFolder folder) {
		// Owning project of a folder entity.
		return ((Folder) folder).getProject();
	}

	@ExcludeClassInterceptors
	public FolderPath getFolderPath(IFolder folder) {
		// Path of an already-loaded folder entity.
		return folderHelper.getFolderPath((Folder) folder);
	}

	public FolderPath getFolderPath(FolderKey folderKey,
			UserSessionKey... sessionKey) throws NoSuchObjectException {
		// Resolves non-deleted folders only.
		return folderHelper.getFolderPath(getFolderLocal(folderKey));
	}

	public FolderDO getFolderData(FolderKey folderId,
			UserSessionKey... sessionKey) throws NoSuchObjectException {
		// Deleted folders are rejected.
		return folderHelper.getFolderData(getFolderLocal(folderId));
	}

	public FolderDO getFolderData(FolderKey folderId, boolean acceptDeleted,
			UserSessionKey... sessionKey) throws NoSuchObjectException {
		// acceptDeleted lets a caller read data of a folder that was deleted.
		return folderHelper.getFolderData(getFolderLocal(folderId,
				acceptDeleted));
	}

	public String makeUniqueFolderName(FolderKey parentFolderId,
			String folderName, UserSessionKey... sessionKey)
			throws ObjectAlreadyExistsException, NoSuchObjectException {
		// The helper derives a name not already used under the parent.
		return folderHelper.makeUniqueFolderName(
				getFolderLocal(parentFolderId), folderName);
	}

	public void setFolderData(FolderDO folderData,
			UserSessionKey... sessionKey) throws VersionMismatchException,
			NoSuchObjectException {
		// Read-only check first; VersionMismatchException reports a stale update.
		checkForReadOnly();
		folderHelper.setFolderData(getFolderLocal(folderData
				.getId()), folderData);
	}

	@ExcludeClassInterceptors
	public void setFolderMetaData(FolderDO folderData)
			throws VersionMismatchException, NoSuchObjectException {
		// Excluded from the interceptor and has no read-only check, unlike setFolderData.
		folderHelper.setFolderMetaData(
				getFolderLocal(folderData.getId()), folderData);
	}

	@ExcludeClassInterceptors
	public void setFolderMetaData(DocumentDO folderData)
			throws VersionMismatchException, NoSuchObjectException {
		// Document data carries its folder id as a generic key, so it is cast to FolderKey.
		folderHelper.setFolderMetaData(
				getFolderLocal((FolderKey) folderData.getId()), folderData);
	}

	@ExcludeClassInterceptors
	public void deleteFolder(FolderKey folderKey) throws NoSuchObjectException {
		// Read-only check before the helper deletes the folder.
		checkForReadOnly();
		folderHelper.deleteFolder(getFolderLocal(folderKey));
	}

	@ExcludeClassInterceptors
	public void deleteFolderPermanently(FolderKey folderKey)
			throws NoSuchObjectException {
		// Removes the entity through the repository rather than through folderHelper.deleteFolder.
		folderRepository.remove(getFolderLocal(folderKey));
	}

	public IItem createItemExtension(ItemKey key, IFolder folder, String title) {
		// The createItemExtension overloads fill in defaults and end in the six-argument version:
		// with no name, the key's GUID becomes the name, and a missing planning folder or team is
		// null; for example (key, folder, "T") becomes (key, folder, null, null, guid, "T").
		return createItemExtension(key, folder, null, key.getGuid(), title);
	}

	public IItem createItemExtension(ItemKey key, IFolder folder,
			PlanningFolderKey planningFolderKey, String title) {
		// Name defaults to the key's GUID.
		return createItemExtension(key, folder, planningFolderKey, key
				.getGuid(), title);
	}

	public IItem createItemExtension(ItemKey key, IFolder folder,
			PlanningFolderKey planningFolderKey, TeamKey teamKey, String title) {
		// Name defaults to the key's GUID; the team key is kept.
		return createItemExtension(key, folder, planningFolderKey, teamKey, key
				.getGuid(), title);
	}

	public IItem createItemExtension(ItemKey key, IFolder folder, String name,
			String title) {
		// No planning folder.
		return createItemExtension(key, folder, null, name, title);
	}

	public IItem createItemExtension(ItemKey key, IFolder folder,
			PlanningFolderKey planningFolderKey, String name, String title) {
		// No team key.
		return createItemExtension(key, folder, planningFolderKey, null, name,
				title);
	}

	public IItem createItemExtension(ItemKey key, IFolder folder,
			PlanningFolderKey planningFolderKey, TeamKey teamKey, String name,
			String title) {
		// The only overload that reaches itemHelper.
		return itemHelper.createItemExtension(key, folder, planningFolderKey,
				teamKey, name, title);
	}

	@ExcludeClassInterceptors
	public ItemKey getItemKey(IItem item) {
		// The handle must be an Item entity.
		return itemHelper.getItemKey((Item) item);
	}

	public ItemKey getItemKey(ItemPath itemPath, UserSessionKey... sessionKey) {
		// Key from path, delegated to itemHelper.
		return itemHelper.getItemKey(itemPath);
	}

	public ItemDO getItemData(ItemKey itemKey, UserSessionKey... sessionKey)
			throws NoSuchObjectException {
		// The folder-deleted check is not requested here.
		return itemHelper.getItemData(getItemLocal(itemKey));
	}

	public ItemDO getItemData(ItemKey itemKey, boolean checkFolderDelete,
			UserSessionKey... sessionKey) throws NoSuchObjectException {
		// checkFolderDelete lets the lookup fail for items whose folder is deleted.
		return itemHelper.getItemData(getItemLocal(itemKey, checkFolderDelete));
	}

	@ExcludeClassInterceptors
	public ItemDO getItemData(IItem item) {
		// Data of an already-loaded item entity.
		return itemHelper.getItemData((Item) item);
	}

	@ExcludeClassInterceptors
	public IFolder getItemFolder(IItem item) {
		// Folder of an item entity, through itemHelper.
		return itemHelper.getItemFolder((Item) item);
	}

	@ExcludeClassInterceptors
	public IItem setItemData(ItemDO itemData) throws VersionMismatchException,
			NoSuchObjectException, FieldValueLengthException {

		// The helper returns the updated item; FieldValueLengthException reports a value that is
		// too long.
		return itemHelper.setItemData(itemData);
	}

	@ExcludeClassInterceptors
	public void updateItemDate(ItemDO itemData) throws NoSuchObjectException {
		// Updates the item's date through itemHelper.
		itemHelper.updateItemDate(itemData);
	}

	@ExcludeClassInterceptors
	public void touchItem(ItemKey itemKey) throws NoSuchObjectException {
		// Touches the item through itemHelper.
		itemHelper.touchItem(itemKey);
	}

	@ExcludeClassInterceptors
	public IItem copyItemData(ItemDO itemDO, IItem item) {
		// Copies the data object's values onto the entity and returns it.
		return itemHelper.copyItemData(itemDO, (Item) item);
	}

	@ExcludeClassInterceptors
	public IItem copyItemData(ItemDO itemDO, ItemKey itemKey)
			throws NoSuchObjectException {
		// Resolves the key first, without the folder-deleted check, then copies.
		return copyItemData(itemDO, getItemHandle(itemKey));
	}

	@ExcludeClassInterceptors
	public IFolder copyFolderData(FolderDO folderDO, IFolder folder) {
		// Copies folder data onto the entity.
		return folderHelper.copyFolderData(folderDO, (Folder) folder);
	}

	@ExcludeClassInterceptors
	public IItem getItemHandle(ItemPath path) {
		// Item entity at the path.
		return getItemLocal(path);
	}

	@ExcludeClassInterceptors
	public IItem getItemHandle(ItemKey itemKey) throws NoSuchObjectException {
		// Defaults checkFolderNotDeleted to false.
		return getItemHandle(itemKey, false);
	}

	@ExcludeClassInterceptors
	public IItem getItemHandle(ItemKey itemKey, boolean checkFolderNotDeleted)
			throws NoSuchObjectException {
		// checkFolderNotDeleted is passed to itemHelper as the checkFolderDeleted flag.
		return getItemLocal(itemKey, checkFolderNotDeleted);
	}

	@ExcludeClassInterceptors
	public ItemPath getItemPath(IItem item) {
		// Path of an item entity.
		return itemHelper.getItemPath((Item) item);
	}

	public ItemPath getItemPath(ItemKey itemKey, UserSessionKey... sessionKey)
			throws NoSuchObjectException {
		// Path of an item by key.
		return itemHelper.getItemPath(itemKey);
	}

	@ExcludeClassInterceptors
	public void deleteItem(ItemKey itemId) throws NoSuchObjectException {

		// No read-only check, unlike moveItem.
		itemHelper.deleteItem(getItemLocal(itemId));
	}

	@ExcludeClassInterceptors
	public void moveItem(ItemKey itemId, FolderKey newFolderId)
			throws ObjectAlreadyExistsException, NoSuchObjectException {
		// Both the item and the target folder are resolved before the move; a name clash surfaces
		// as ObjectAlreadyExistsException.
		checkForReadOnly();
		itemHelper.moveItem(getItemLocal(itemId), getFolderLocal(newFolderId));
	}

	@ExcludeClassInterceptors
	public void moveItem(ItemKey itemId, FolderKey newFolderId,
			PlanningFolderKey planningFolderKey, TeamKey teamKey)
			throws ObjectAlreadyExistsException, NoSuchObjectException {
		checkForReadOnly();
		// Also moves the item into the given planning folder and team.
		itemHelper.moveItem(getItemLocal(itemId), getFolderLocal(newFolderId),
				planningFolderKey, teamKey);
	}

	public FolderList listFolders(FolderKey parentId,
			boolean includeDescendents, UserSessionKey... sessionKey)
			throws NoSuchObjectException {
		// includeDescendents switches between direct children and the whole subtree.
		return folderHelper.listFolders(getFolderLocal(parentId),
				includeDescendents);
	}

	public String[] getDecendentFolderIds(FolderPath parentFolderPath,
			UserSessionKey... sessionKey) throws NoSuchObjectException {
		// Works on a path; no entity is resolved here.
		return folderHelper.getDecendentFolderIds(parentFolderPath);
	}

	@ExcludeClassInterceptors
	public ItemList listItems(FolderKey folderId) {
		// The key is passed through without resolving the folder.
		return itemHelper.listItems(folderId);
	}

	@ExcludeClassInterceptors
	public Query getAllItemsQuery(FolderKey folderId, Operation operation)
			throws RBACPermissionDeniedException, NoSuchObjectException {
		// Builds a query for items in the folder limited by the RBAC operation.
		return itemHelper.getAllItemsQuery(getFolderLocal(folderId), operation);
	}

	@ExcludeClassInterceptors
	public void moveFolder(FolderKey folderId, FolderKey newParentId)
			throws ObjectAlreadyExistsException, NoSuchObjectException {
		// The last argument false means no substitution, so a name clash reaches the caller.
		checkForReadOnly();
		folderHelper.moveFolder(getFolderLocal(folderId),
				getFolderLocal(newParentId), false);
	}

	@ExcludeClassInterceptors
	public void moveFolderWithSubstitution(FolderKey folderId,
			FolderKey newParentId) throws NoSuchObjectException {
		checkForReadOnly();
		// With substitution true, a name clash is not expected from the helper, so if one arrives
		// it is wrapped as a system error.
		try {
			folderHelper.moveFolder(getFolderLocal(folderId),
					getFolderLocal(newParentId), true);
		} catch (ObjectAlreadyExistsException e) {
			throw new SfSystemException(e);
		}
	}

	public ProjectList getProjectList(Filter filters,
			UserSessionKey... sessionKey) throws SearchQuerySyntaxException {
		try {
			// Without permission the caller gets an empty ProjectList; query syntax errors still
			// propagate.
			return projectHelper.getProjectList(filters);
		} catch (RBACPermissionDeniedException e) {
			return new ProjectList();
		}
	}

	public ProjectList getProjectList(Filter filters, boolean fetchHierarchyPath,
			UserSessionKey... sessionKey) throws SearchQuerySyntaxException {
		try {
			// Same fallback with hierarchy paths.
			return projectHelper.getProjectList(filters, fetchHierarchyPath);
		} catch (RBACPermissionDeniedException e) {
			return new ProjectList();
		}
	}

	public ProjectList getNoDetailProjectList(Filter filters,
			UserSessionKey... sessionKey) throws SearchQuerySyntaxException {
		try {
			// Same empty-list fallback, logged at debug level.
			return projectHelper.getNoDetailProjectList(filters);
		} catch (RBACPermissionDeniedException e) {
			// Catch the exception.
			logger
					.debug("catching RBACException: returning an empty project list due to permission issues");
			return new ProjectList();
		}
	}

	public DetailedProjectList getDetailedProjectList(Filter filters,
			boolean retrieveProjectAdmins, UserSessionKey... sessionKey)
			throws SearchQuerySyntaxException {
		try {
			// Without permission an empty DetailedProjectList is returned.
			return projectHelper.getDetailedProjectList(filters, retrieveProjectAdmins);
		} catch (RBACPermissionDeniedException e) {
			// Catch the exception.
			return new DetailedProjectList();
		}
	}

	public DetailedProjectList getDetailedProjectList(Filter filters,
			boolean retrieveProjectAdmins, boolean retriveTemplateInfo,
			UserSessionKey... sessionKey) throws SearchQuerySyntaxException {
		try {
			// Adds the template info flag; same fallback.
			return projectHelper.getDetailedProjectList(filters, retrieveProjectAdmins,
					retriveTemplateInfo);
		} catch (RBACPermissionDeniedException e) {
			// Catch the exception.
			return new DetailedProjectList();
		}

	}

	public ProjectAdminsInfo getProjectAdmins(List projectIdList,
			UserSessionKey... sessionKey) {
		// Passes the raw id list to the helper.
		return projectHelper.getProjectAdmins(projectIdList);
	}

	public ProjectList getProjectsForOperation(String username,
			Operation operation, String objectId,
			UserSessionKey... sessionKey) throws InvalidUsernameException {
		// Projects where the user may perform the operation on the object.
		return projectHelper.getProjectsForOperation(username, operation,
				objectId);
	}

	public UserList getProjectMembersAndAdmins(ProjectKey projectKey,
			UserSessionKey... sessionKey) throws NoSuchObjectException {
		// Delegates to the helper's getProjectsProjectAdmins with the key.
		return projectHelper.getProjectsProjectAdmins(projectKey);
	}

	public ExtraDetailedProjectList getExtraDetailedProjectList(
			FolderPath categoryPath, FolderPath[] categoryFilters,
			Filter filter,
			PostProcessorFilter postprocessorFilter,
			UserSessionKey... sessionKey) throws SearchQuerySyntaxException,
			NoSuchObjectException {
		try {
			// Category-based listing; without permission an empty ExtraDetailedProjectList is
			// returned.
			return projectHelper.getExtraDetailedProjectList(categoryPath,
					categoryFilters, filter, postprocessorFilter);
		} catch (RBACPermissionDeniedException e) {
			return new ExtraDetailedProjectList();
		}
	}

	public ExtraDetailedProjectList searchProjectsAndCategories(
			Filter projectFilters, Filter categoryFilters,
			UserSessionKey... sessionKey) throws SearchQuerySyntaxException,
			NoSuchObjectException {
		try {
			// Same fallback for the combined project and category search.
			return projectHelper.searchProjectsAndCategories(projectFilters,
					categoryFilters);
		} catch (RBACPermissionDeniedException e) {
			return new ExtraDetailedProjectList();
		}
	}

	public ProjectRequestList listProjectRequests(UserSessionKey... sessionKey) {
		// Lists project requests through the helper.
		return projectRequestHelper.listProjectRequests();
	}

	public int getPendingProjectRequestsCount(UserSessionKey... sessionKey) {
		// Count of pending project requests.
		return projectRequestHelper.getPendingProjectRequestsCount();
	}

	@ExcludeClassInterceptors
	public boolean isSubProject(ProjectKey parentProjectId,
			ProjectKey childProjectId) throws NoSuchObjectException {
		// Both projects are resolved, so either key can raise NoSuchObjectException.
		return projectHelper.isSubProject(getProjectLocal(parentProjectId),
				getProjectLocal(childProjectId));
	}

	@ExcludeClassInterceptors
	public boolean isChildProject(ProjectKey parentProjectId,
			ProjectKey childProjectId) throws NoSuchObjectException {
		// Same as isSubProject but uses the helper's child test.
		return projectHelper.isChildProject(getProjectLocal(parentProjectId),
				getProjectLocal(childProjectId));
	}

	@ExcludeClassInterceptors
	public void enableAllApplications(ProjectKey projectId)
			throws NoSuchObjectException {
		// Enables every application on the project.
		projectHelper.enableAllApplications(projectId);
	}

	@ExcludeClassInterceptors
	public List listRestrictedMembers(ProjectKey projectId)
			throws NoSuchObjectException {
		// Restricted members of the project.
		return projectHelper.listRestrictedMembers(projectId);
	}

	@ExcludeClassInterceptors
	public List listActiveRestrictedMembers(ProjectKey projectId)
			throws NoSuchObjectException {
		// Active restricted members only.
		return projectHelper.listActiveRestrictedMembers(projectId);
	}

	@ExcludeClassInterceptors
	public boolean checkAndSetTransactionContext(SessionKey sessionKey)
			throws InvalidSessionKeyException {
		// Sets up this thread's transaction context from the session key; the boolean comes from
		// ThreadTransactionContext.
		return transactionContext.checkAndSetTransactionContext(sessionKey);
	}

	@ExcludeClassInterceptors
	public boolean checkAndSetTransactionContext() {
		// No-argument variant.
		return transactionContext.checkAndSetTransactionContext();
	}

	@ExcludeClassInterceptors
	public void setTransactionContext(SessionKey sessionKey)
			throws InvalidSessionKeyException {
		// The session context is set before a new transaction key is created for this thread.
		authenticationService.setSessionContext(sessionKey);
		createTransactionKey();
	}

	public String verifyTransactionContext(UserSessionKey... sessionKey)
			throws InvalidSessionKeyException {
		// Returns the GUID of this thread's current transaction key.
		return unsafeGetTransactionKeyId();
	}

	@ExcludeClassInterceptors
	public void setTransactionContext(String userName)
			throws InvalidUsernameException {
		// Here the key is created first, then the user loaded through the user cache becomes the
		// current user.
		createTransactionKey();
		User user = userService
				.getUserPOJOUsingCache(userName, new UserSessionKey[0]);
		authenticationService.setCurrentUserPOJO(user);
	}

	@ExcludeClassInterceptors
	public TransactionKey createTransactionKey() {
		return transactionContext.createTransactionKey();
	}

	public void createUserLock(String userId, String lock,
			UserSessionKey... sessionKey) throws InvalidUsernameException {
		// Creates a user lock through UserLockManager's shared instance.
		UserLockManager.getInstance().createLock(userId, lock);
	}

	public void requestProjectMembershipAdd(ProjectKey projectId,
			String username, String comment, UserSessionKey... sessionKey)
			throws InvalidUsernameException {
		// Records a pending request to add the user.
		projectMembershipRequestHelper.requestProjectMembershipAdd(projectId,
				username, comment);
	}

	public void requestProjectMembershipRemove(ProjectKey projectId,
			String username, String comment, UserSessionKey... sessionKey)
			throws InvalidUsernameException {
		// Records a pending request to remove the user.
		projectMembershipRequestHelper.requestProjectMembershipRemove(
				projectId, username, comment);
	}

	public boolean isUserPendingProjectAddRequest(ProjectKey projectId,
			String username, UserSessionKey... sessionKey)
			throws InvalidUsernameException, NoSuchObjectException {
		// True when an add request is pending.
		return projectMembershipRequestHelper.isUserPendingProjectAddRequest(
				projectId, username);
	}

	public boolean isUserPendingProjectRemoveRequest(ProjectKey projectId,
			String username, UserSessionKey... sessionKey)
			throws InvalidUsernameException, NoSuchObjectException {
		// True when a remove request is pending.
		return projectMembershipRequestHelper
				.isUserPendingProjectRemoveRequest(projectId, username);
	}

	public ProjectMembershipRequestList listPendingProjectMembershipAddRequests(
			ProjectKey projectId, Filter filters, int numRows,
			UserSessionKey... sessionKey) throws RBACPermissionDeniedException,
			SearchQuerySyntaxException, NoSuchObjectException {
		// numRows is passed to the helper to limit the result.
		return projectMembershipRequestHelper
				.listPendingProjectMembershipAddRequests(projectId, filters,
						numRows);
	}

	public ProjectMembershipRequestList listPendingProjectMembershipRemoveRequests(
			ProjectKey projectId, Filter filters, int numRows,
			UserSessionKey... sessionKey) throws RBACPermissionDeniedException,
			SearchQuerySyntaxException, NoSuchObjectException {
		// Same for remove requests.
		return projectMembershipRequestHelper
				.listPendingProjectMembershipRemoveRequests(projectId, filters,
						numRows);
	}

	public int getProjectMembershipAddRequestsCount(ProjectKey projectId,
			Filter filters, boolean returnZeroIfNoPermissions,
			UserSessionKey... sessionKey) throws SearchQuerySyntaxException,
			RBACPermissionDeniedException, NoSuchObjectException {
		// returnZeroIfNoPermissions is passed through for the helper to apply.
		return projectMembershipRequestHelper
				.getProjectMembershipAddRequestsCount(projectId, filters,
						returnZeroIfNoPermissions);
	}

	public int getProjectMembershipRemoveRequestsCount(ProjectKey projectId,
			Filter filters, boolean returnZeroIfNoPermissions,
			UserSessionKey... sessionKey) throws SearchQuerySyntaxException,
			RBACPermissionDeniedException, NoSuchObjectException {
		// Same for remove requests.
		return projectMembershipRequestHelper
				.getProjectMembershipRemoveRequestsCount(projectId, filters,
						returnZeroIfNoPermissions);
	}

	public void approveProjectMembershipRequest(ProjectKey projectId,
			String username, String comment, UserSessionKey... sessionKey)
			throws InvalidUsernameException, NoSuchObjectException {
		// The request's type is read before the approval call, so it is known afterwards.
		ProjectMembershipRequestDO requestData = projectMembershipRequestHelper
				.getProjectMembershipRequestData(projectId, username);
		// The request is approved first, then membership is changed below.
		projectMembershipRequestHelper.approveProjectMembershipRequest(
				projectId, username, comment);
		// Only "add" and "remove" are handled; any other type raises SfSystemException after the
		// request has already been approved.
		if (requestData.getType().equals("add")) {
			try {
				projectHelper.addProjectMember(getProjectLocal(projectId),
						username);
			} catch (RBACPermissionDeniedException e) {
				// A permission failure while adding is wrapped because the method does not declare
				// it.
				throw new SfSystemException(e);
			}
		} else if (requestData.getType().equals("remove")) {
			try {
				projectHelper.removeProjectMember(getProjectLocal(projectId),
						username);
			} catch (RemoveOnlyProjectAdminException e) {
				// Removing the only admin is wrapped because the method does not declare it.
				throw new SfSystemException(e);
			}
		} else {
			throw new SfSystemException();
		}
	}

	public void rejectProjectMembershipRequest(ProjectKey projectId,
			String username, String comment, UserSessionKey... sessionKey)
			throws InvalidUsernameException, NoSuchObjectException {
		// Rejection goes to the helper; membership is not changed.
		projectMembershipRequestHelper.rejectProjectMembershipRequest(
				projectId, username, comment);
	}

	public void removeProjectMembershipRequest(ProjectMembershipRequestKey key)
			throws NoSuchObjectException {
		// Deletes the request record by key.
		projectMembershipRequestHelper.removeProjectMembershipRequest(key);
	}

	@ExcludeClassInterceptors
	public void removeProjectMembershipRequestsForUser(String username)
			throws InvalidUsernameException {
		// Clears every membership request for the user; handlerUserRemoved does the same through
		// the helper directly.
		projectMembershipRequestHelper
				.removeProjectMembershipRequestsForUser(username);
	}

	@ExcludeClassInterceptors
	public TransactionKey getTransactionKey() {
		// This thread's transaction key as held by ThreadTransactionContext.
		return transactionContext.getTransactionKey();
	}

	public String unsafeGetTransactionKeyId() {
		// Calls getGuid on the key returned by getTransactionKey.
		return getTransactionKey().getGuid();
	}

	@ExcludeClassInterceptors
	public boolean hasTransactionKey() {
		// True when this thread has a transaction key.
		return transactionContext.hasTransactionKey();
	}

	@ExcludeClassInterceptors
	public void clearLocks(UserSessionKey... sessionKey) {
		// Clears the locks of the current transaction context.
		transactionContext.clearLocks();
	}

	@ExcludeClassInterceptors
	public void unsafeClearLocksByTx(String txId) {
		// Wraps the given id in a TransactionKey so locks of another transaction can be cleared.
		TransactionKey transactionKey = new TransactionKey(txId);
		transactionContext.clearLocks(transactionKey);
	}

	@ExcludeClassInterceptors
	public void clearTransactionContext() {
		// Clears this thread's transaction context.
		transactionContext.clearTransactionContext();
	}

	@ExcludeClassInterceptors
	public void clearTransactionKey() {
		// Clears the transaction key only.
		transactionContext.clearTransactionKey();
	}

	public void clearFinishedTransactionLocks(UserSessionKey... sessionKey) {
		// Clears locks of finished transactions.
		transactionContext.clearFinishedTransactionLocks();
	}

	@ExcludeClassInterceptors
	public void unsafeClearFinishedTransactionLocks() {
		// Same as clearFinishedTransactionLocks, without interceptor or session argument.
		transactionContext.clearFinishedTransactionLocks();
	}

	public ObjectKey getObjectKey(Path path, UserSessionKey... sessionKey) {
		// Dispatch by path subclass: project, folder or item.
		if (path instanceof ProjectPath) {
			return getProjectKey((ProjectPath) path);
		} else if (path instanceof FolderPath) {
			// Folder lookups go through the container and may arrive wrapped in EJBException.
			try {
				return getFolderKey((FolderPath) path);
			} catch (EJBException e) {
				// InvalidPathException is rethrown as itself without being declared, so callers
				// see a path error instead of the wrapper; other EJBExceptions are rethrown
				// unchanged.
				if (e.getCausedByException() instanceof InvalidPathException) {
					throw (InvalidPathException) e.getCausedByException();
				}
				throw e;
			}
		} else if (path instanceof ItemPath) {
			// Items are resolved to the entity first, then to a key.
			IItem item = getItemLocal((ItemPath) path);
			return getItemKey(item);
		} else {
			// A null path reaches this branch too and shows as "null" in the message.
			throw new SfSystemException("Unknown path: '"
					+ (path != null ? path.getPathString() : null) + "'");
		}
	}

	public Path getObjectPath(ObjectKey objectKey, UserSessionKey... sessionKey)
			throws NoSuchObjectException {
		// The reverse of getObjectKey(Path), dispatching on the key subclass.
		if (objectKey instanceof ProjectKey) {
			return getProjectPath((ProjectKey) objectKey);
		} else if (objectKey instanceof FolderKey) {
			return getFolderPath((FolderKey) objectKey);
		} else if (objectKey instanceof ItemKey) {
			return getItemPath((ItemKey) objectKey);
		} else {
			// Unknown key kinds are reported as missing objects.
			throw new NoSuchObjectException(objectKey.getGuid());
		}
	}

	public ObjectKey getObjectKey(String objid, UserSessionKey... sessionKey)
			throws NoSuchObjectException {
		// This variant always validates the object.
		return getObjectKey(objid, true, new UserSessionKey[0]);
	}

	public ObjectKey getObjectKey(String objectGuid, boolean validate,
			UserSessionKey... sessionKey) throws NoSuchObjectException {
		ObjectKey objectKey;
		try {
			// A GUID the registry cannot parse becomes NoSuchObjectException carrying that GUID.
			objectKey = appRegistryService.getObjectKeyFromGuid(objectGuid);
		} catch (InvalidObjectGuidException e) {
			throw new NoSuchObjectException(objectGuid, e);
		}
		// With validate false the key is returned without checking that the object exists.
		if (validate) {
			validateObject(objectKey);
		}
		return objectKey;
	}

	public ObjectKey getVersionedObjectKey(VersionedObject versionedObject,
			UserSessionKey... sessionKey) throws NoSuchObjectException {
		// The application is found from the base object's type, then its manager builds the
		// versioned key.
		ObjectKey baseObjectKey = versionedObject.getObjectKey();
		ObjectType baseObjectType = baseObjectKey.getObjectType();
		ApplicationManagerIF appManager = appRegistryService
				.getApplicationManager(baseObjectType.getApplicationName());
		return appManager.getVersionedObjectKey(versionedObject);
	}

	public VersionedObject getVersionedObject(ObjectKey objectKey,
			UserSessionKey... sessionKey) throws NoSuchObjectException {
		// The application manager for the key's type returns the versioned object.
		ObjectType objectType = objectKey.getObjectType();
		ApplicationManagerIF appManager = appRegistryService
				.getApplicationManager(objectType.getApplicationName());
		return appManager.getVersionedObject(objectKey);
	}

	@ExcludeClassInterceptors
	public void validateObject(ObjectKey objectKey)
			throws NoSuchObjectException {
		// Each application's manager checks its own objects; a missing object raises
		// NoSuchObjectException.
		ObjectType objectType = objectKey.getObjectType();
		ApplicationManagerIF appManager = appRegistryService
				.getApplicationManager(objectType.getApplicationName());
		appManager.validateObject(objectKey);
	}

	public void setPreference(ObjectType objectType, String username,
			FolderKey folderId, String preferenceName, Object preferenceValue,
			UserSessionKey... sessionKey) throws InvalidUsernameException {
		// The preference is stored per object type, user and folder.
		preferenceHelper.setPreference(objectType, username, folderId,
				preferenceName, preferenceValue);
	}

	public Object getPreferenceValue(ObjectType objectType, String username,
			FolderKey folderId, String preferenceName,
			UserSessionKey... sessionKey) throws InvalidUsernameException {
		// Defaults exactMatch to false.
		return getPreferenceValue(objectType, username, folderId,
				preferenceName, false, new UserSessionKey[0]);
	}

	@ExcludeClassInterceptors
	public Object getPreferenceValue(ObjectType objectType, String username,
			FolderKey folderId, String preferenceName, boolean exactMatch,
			UserSessionKey... sessionKey) throws InvalidUsernameException {
		// exactMatch is passed to preferenceHelper as given.
		return preferenceHelper.getPreferenceValue(objectType, username,
				folderId, preferenceName, exactMatch);
	}

	public void moveObjects(ObjectKey[] objectIds, FolderKey destinationFolderId,
			UserSessionKey... sessionKey) throws ObjectAlreadyExistsException,
			SfApplicationException {
		// Read-only check before the helper moves all the objects.
		checkForReadOnly();
		folderHelper.moveObjects(objectIds, destinationFolderId);
	}

	public PathList listAncestors(Path path, UserSessionKey... sessionKey) {
		// Ancestors of any path type.
		return folderHelper.listAncestors(path);
	}

	public PathList listFolderAncestors(FolderPath folderPath,
			UserSessionKey... sessionKey) {
		// Ancestors of a folder path.
		return folderHelper.listFolderAncestors(folderPath);
	}

	@ExcludeClassInterceptors
	public FolderList listFoldersAndParentFolders(FolderPath[] paths) {
		// Folders at the given paths together with their parent folders.
		return folderHelper.listFoldersAndParentFolders(paths);
	}

	public FolderList listFoldersForRole(ProjectPath projectPath,
			RoleKey roleId, UserSessionKey... sessionKey) {
		// Folders in the project that the role applies to.
		return folderHelper.listFoldersForRole(projectPath, roleId);
	}

	public String getTitleFromId(String id, UserSessionKey... sessionKey)
			throws NoSuchObjectException {
		// Resolves and validates the id, so unknown ids raise NoSuchObjectException.
		ObjectKey key = getObjectKey(id);

		// Each supported kind is loaded only to read its title; other key types raise
		// SfSystemException.
		if (key instanceof ProjectKey) {
			ProjectDO projectData = getProjectData((ProjectKey) key);
			return projectData.getTitle();
		} else if (key instanceof FolderKey) {
			FolderDO folderData = getFolderData((FolderKey) key);
			return folderData.getTitle();
		} else if (key instanceof ItemKey) {
			ItemDO itemData = getItemData((ItemKey) key);
			return itemData.getTitle();
		} else {
			throw new SfSystemException();
		}
	}

	public Map getItemCounts(FolderKey topFolderKey, Operation operation,
			UserSessionKey... sessionKey) throws NoSuchObjectException,
			RBACPermissionDeniedException {
		// Item counts under the folder for the given operation.
		return folderHelper.getItemCounts(getFolderLocal(topFolderKey),
				operation);
	}

	public Map getSubFolderCounts(FolderKey topFolderKey, Operation operation,
			UserSessionKey... sessionKey) throws NoSuchObjectException,
			RBACPermissionDeniedException {
		// Subfolder counts under the folder for the given operation.
		return folderHelper.getSubFolderCounts(getFolderLocal(topFolderKey),
				operation);
	}

	public Map getLatestCreatedSubFolders(FolderKey topFolderId,
			Operation operation, Filter filter, UserSessionKey... sessionKey)
			throws RBACPermissionDeniedException, SearchQuerySyntaxException,
			NoSuchObjectException {
		// Recent subfolders under the folder, filtered.
		return folderHelper.getLatestCreatedSubFolders(
				getFolderLocal(topFolderId), operation, filter);
	}

	public boolean doesProjectExist(ProjectPath projectPath,
			UserSessionKey... sessionKey) {
		// Existence test by project path.
		return projectHelper.doesProjectExist(projectPath);
	}

	@ExcludeClassInterceptors
	public boolean doesFolderExist(FolderKey parentFolderId, String folderName)
			throws NoSuchObjectException {
		// The parent must exist; the child path is built from the parent's path plus folderName
		// and then tested.
		Folder parentFolder = getFolderLocal(parentFolderId);
		return folderHelper.doesFolderExist(new FolderPath(folderHelper
				.getFolderPath(parentFolder), folderName));
	}

	@ExcludeClassInterceptors
	public boolean doesFolderExist(FolderPath folderPath) {
		// Existence test by folder path.
		return folderHelper.doesFolderExist(folderPath);
	}

	public boolean doesItemExist(ItemPath itemPath, UserSessionKey... sessionKey) {
		// Existence test by item path.
		return itemHelper.doesItemExist(itemPath);
	}

	public boolean doesObjectExist(Path path, UserSessionKey... sessionKey) {
		// Dispatch by path type; any other type, or null, raises SfSystemException.
		if (path instanceof ProjectPath) {
			return doesProjectExist((ProjectPath) path);
		} else if (path instanceof FolderPath) {
			return doesFolderExist((FolderPath) path);
		} else if (path instanceof ItemPath) {
			return doesItemExist((ItemPath) path);
		} else {
			throw new SfSystemException();
		}
	}

	@ExcludeClassInterceptors
	public boolean doesItemExist(ItemKey key) {
		// Existence test by item key.
		return itemHelper.doesItemExist(key);
	}

	public List getObjectTypePrefixList(UserSessionKey... sessionKey) {
		// Type prefixes known to the application registry.
		return appRegistryService.getObjectTypePrefixList();
	}

	public void setProjectQuota(ProjectKey projectId, long quota,
			UserSessionKey... sessionKey) throws NoSuchObjectException,
			RBACPermissionDeniedException {
		// Read-only check before the quota is changed.
		checkForReadOnly();
		projectHelper.setProjectQuota(projectId, quota);
	}

	public long getProjectQuota(ProjectKey projectId,
			UserSessionKey... sessionKey) throws NoSuchObjectException {
		// Reads the quota through the helper.
		return projectHelper.getProjectQuota(projectId);
	}

	public AttachmentDO[] addImages(ProjectKey projectId,
			StoredFileDO[] imageFiles, ObjectDO objectData,
			UserSessionKey... sessionKey) throws NoSuchObjectException {
		// Project group branches are reported as missing, as in deleteProject.
		if (getProjectPath(projectId).isProjectGroup()) {
			throw new NoSuchObjectException(projectId.getGuid());
		}
		// The attachments go on objectData's object; projectId is only used for the check above.
		return attachmentService.createAttachments(objectData.getId(),
				imageFiles, new UserSessionKey[0]);
	}

	public void expireEventHandlerCache(UserSessionKey... sessionKey) {
		// Clears the custom event handler cache, passing an empty array.
		CustomEventProcessor.expireEventHandlerCache(new String[0]);
	}

	public void createManualItemLock(ItemKey itemKey,
			UserSessionKey... sessionKey) {
		// The lock is labelled "manual_lock".
		ItemLockManager itemLockManager = ItemLockManager.getInstance();
		ItemLock itemLock = itemLockManager.createLock(itemKey, "manual_lock");
		// Its transaction key is added to the manager's ignore list.
		itemLockManager.addToIgnore(itemLock.getTransactionKey());
	}

	public void forceRemoveItemLock(ItemKey itemKey,
			UserSessionKey... sessionKey) {
		// Removes the item's lock through forceRemoveLock.
		ItemLockManager.getInstance().forceRemoveLock(itemKey);
	}

	public void forceRemoveAllItemLocks(UserSessionKey... sessionKey) {
		// Removes every item lock held by the manager.
		ItemLockManager.getInstance().forceRemoveAllLocks();
	}

	@ExcludeClassInterceptors
	public LockInfo getItemLockInfo(ItemKey itemKey) {
		// Lock details for the item, from the shared manager.
		return ItemLockManager.getInstance().getLockInfo(itemKey);
	}

	public List getAllLocks(UserSessionKey... sessionKey) {
		// Every lock the manager holds.
		return ItemLockManager.getInstance().retrieveAllLocks();
	}

	@ExcludeClassInterceptors
	public boolean isIgnoreStatistics() {
		// A thread that never called setIgnoreStatistics reads as false.
		if (mIgnoreStatistics.get() != null)
			return ((Boolean) mIgnoreStatistics.get()).booleanValue();
		else
			return false;
	}

	@ExcludeClassInterceptors
	public void setIgnoreStatistics(boolean flag) {
		// Stored per thread; the delete methods set it to true and reset it in finally blocks.
		mIgnoreStatistics.set(new Boolean(flag));
	}

	public ProjectList getProjectListForUser(String callingUserId,
			String requestedUserId, UserSessionKey... sessionKey)
			throws RBACPermissionDeniedException, InvalidUsernameException {
		// Overloads below add hierarchy path, filter and group membership options in turn.
		return projectHelper.getProjectListForUser(callingUserId,
				requestedUserId);
	}

	public ProjectList getProjectListForUser(String callingUserId,
			String requestedUserId, boolean fetchHierarchyPath,
			UserSessionKey... sessionKey) throws RBACPermissionDeniedException,
			InvalidUsernameException {
		// Adds the hierarchy path flag.
		return projectHelper.getProjectListForUser(callingUserId,
				requestedUserId, fetchHierarchyPath);
	}

	public ProjectList getProjectListForUser(String callingUserId,
			String requestedUserId, boolean fetchHierarchyPath, Filter filter,
			UserSessionKey... sessionKey) throws RBACPermissionDeniedException,
			InvalidUsernameException, SearchQuerySyntaxException {
		// Adds a filter; its syntax errors propagate.
		return projectHelper.getProjectListForUser(callingUserId,
				requestedUserId, fetchHierarchyPath, filter);
	}

	public ProjectList getProjectListForUser(String requestingUserId,
			String requestedUserId, boolean fetchHierarchyPath, Filter filter,
			boolean includeGroupMembership, UserSessionKey... sessionKey)
			throws RBACPermissionDeniedException, InvalidUsernameException,
			SearchQuerySyntaxException {
		// includeGroupMembership is passed through to the helper.
		return projectHelper.getProjectListForUser(requestingUserId,
				requestedUserId, fetchHierarchyPath, filter, includeGroupMembership);
	}

	public void invalidateResourceBundleCache(String bundle,
			UserSessionKey... sessionKey) {

		// Only bundles already cached are touched; an unknown name does nothing.
		MessageBundleCache bundleCache = MessageBundleCache.getInstance();
		if (bundleCache.hasBundle(bundle)) {
			// The cached bundle is cast to PropertyOverridesMessageResources.
			PropertyOverridesMessageResources msgBundle = (PropertyOverridesMessageResources) bundleCache
					.getBundle(bundle);
			// Clearing the override locales and message formats makes the bundle rebuild them on
			// next use.
			msgBundle.getOverrideLocales().clear();
			msgBundle.getMessageFormats().clear();
		}
	}

	public void invalidateEmailTemplate(String templateName,
			UserSessionKey... sessionKey) {
		// Reloads the named template file.
		TemplateFileLoader.loadTemplateFile(templateName);
	}

	@ExcludeClassInterceptors
	public void migrateProjects() {
		// Runs the helper's project page migration.
		projectHelper.migrateProjectsToUseProjectPages();
	}

	@ExcludeClassInterceptors
	public String getPrimaryParent(String projectID) {
		// Primary parent of the project id.
		return projectHelper.getPrimaryParent(projectID);
	}

	public NamedValues getProjectsHierarchy(List projectIDs,
			UserSessionKey... sessionKey) {
		// Hierarchy data for the listed project ids.
		return projectHelper.getProjectsHierarchy(projectIDs);
	}

	@ExcludeClassInterceptors
	public String getProjectHierarchy(String projectID) {
		// Hierarchy string for one project id.
		return projectHelper.getProjectHierarchy(projectID);
	}

	@ExcludeClassInterceptors
	public DataList getProjectHierarchyPathDataList(String projectId) {
		// Hierarchy path of one project as a DataList.
		return projectHelper.getProjectHierarchyPathDataList(projectId);
	}

	public List getPrimaryParents(String projectID, UserSessionKey... sessionKey) {
		// Primary parents of the project id.
		return projectHelper.getPrimaryParents(projectID);
	}

	public DetailedProjectList getPotentialParentProjects(ProjectKey projectId,
			Filter filters, UserSessionKey... sessionKey)
			throws SearchQuerySyntaxException, NoSuchObjectException {
		try {
			// Without permission an empty DetailedProjectList is returned.
			return projectHelper.getPotentialParentProjects(
					getProjectLocal(projectId), filters);
		} catch (RBACPermissionDeniedException e) {
			return new DetailedProjectList();
		}
	}

	public String findNewId(String oldId, String projectPath,
			UserSessionKey... sessionKey) {
		// Looks up a new id for oldId within the project path.
		return projectHelper.findNewId(oldId, projectPath);
	}

	public String findNewIdWithoutProject(String oldId,
			UserSessionKey... sessionKey) {
		// Same lookup without a project.
		return projectHelper.findNewIdWithoutProject(oldId);
	}

	public void storeBroadcastMessage(String name, String message,
			Boolean canBeHidden, UserSessionKey... sessionKey) {
		// The stored message replaces what is cached under its name, so the cache entry is removed
		// right after the store.
		messagingService
				.storeBroadcastMessage(name, message, canBeHidden, new UserSessionKey[0]);
		// The next getBroadcastMessageTemplateDO call for this name reloads from messagingService.
		resetBroadCastMessageCache(name);
	}

	public void resetBroadcastMessageCanBeHidden(String name,
			UserSessionKey... sessionKey) {
		// Only evicts the cache entry for the name; nothing else is changed.
		resetBroadCastMessageCache(name);
	}

	public void removeBroadcastMessage(String name,
			UserSessionKey... sessionKey) {
		// Removes the message, then its cache entry.
		messagingService.removeBroadcastMessage(name, new UserSessionKey[0]);
		resetBroadCastMessageCache(name);
	}

	public MessagingTemplateDO getBroadcastMessageTemplateDO(String name,
			UserSessionKey... sessionKey) {
		// Templates are cached by name in "LongHoursCache".
		Object broadCastMessageTemplateObject = cacheService
				.getCachedObject("LongHoursCache", name);
		MessagingTemplateDO broadCastMessageTemplate;
		// On a miss the template is loaded from messagingService.
		if (broadCastMessageTemplateObject == null) {
			broadCastMessageTemplate = messagingService
					.getBroadcastMessageTemplateDO(name, new UserSessionKey[0]);
			// A missing template is replaced by an empty MessagingTemplateDO, which is cached too,
			// so later calls for the same name also hit the cache.
			if (broadCastMessageTemplate == null) { // To avoid Null Pointer
				// Exception.
				broadCastMessageTemplate = new MessagingTemplateDO();
			}
			// Stored under the message name, the key removed by resetBroadCastMessageCache.
			cacheService.putCachedObject("LongHoursCache", name,
					broadCastMessageTemplate);
		} else {
			broadCastMessageTemplate = (MessagingTemplateDO) broadCastMessageTemplateObject;
		}
		return broadCastMessageTemplate;
	}

	public String getBroadcastMessage(String name, UserSessionKey... sessionKey) {
		// Starts empty and is replaced by the template's description.
		String broadCastMessage = "";

		MessagingTemplateDO messagingTemplateDO = getBroadcastMessageTemplateDO(
				name, sessionKey);
		// The template always comes back non-null from getBroadcastMessageTemplateDO, so the
		// result is its description, which may itself be null.
		if (null != messagingTemplateDO)
			broadCastMessage = messagingTemplateDO.getDescription();
		return broadCastMessage;
	}

	public Boolean getBroadcastMessageCanBeHidden(String name, String type,
			UserSessionKey... sessionKey) {
		// The cache key here is the type argument, while the value is loaded from messagingService
		// by name.
		Boolean canBeHidden = (Boolean) cacheService.getCachedObject(
				"LongHoursCache", type);
		// The loaded flag is put in the cache without a null check.
		if (canBeHidden == null) {
			canBeHidden = messagingService.getBroadcastMessageCanBeHidden(name);
			cacheService.putCachedObject("LongHoursCache", type,
					canBeHidden);
		}
		return canBeHidden;

	}

	public void notifyDisabledUserStatus(UserDO userData,
			UserSessionKey... sessionKey) {
		// The email transport is fetched first, so a missing transport fails before any project
		// lookup.
		MessageTransport transport;
		try {
			transport = messagingService.getMessageTransport(
					"EmailTransport", new UserSessionKey[0]);
		} catch (InvalidMessageTransportException e) {
			throw new SfSystemException(e);
		}

		// The two maps are keyed by admin username: project titles to report and the locale to
		// write in.
		Map consolidateAdminProjectMap = null;
		Map userLocaleMap = null;

		// Used for the disabled user's own name handling and for admins without a locale.
		Locale defaultLocale = configurationHelperBean.getConfiguration().getSystemDefaultLocale();

		try {
			consolidateAdminProjectMap = new HashMap();
			userLocaleMap = new HashMap();
			// Every project of the disabled user is examined, and admins are collected per
			// project.
			ProjectList projects = projectHelper
					.getProjectsForUser(userData.getUsername());
			for (Iterator iterator = projects.iterator(); iterator.hasNext();) {
				ProjectRow projectRow = (ProjectRow) iterator.next();
				// Admins are the users holding the project's admin permission on its root folder
				// path.
				UserList projectAdmins = accessControlService
						.listUsersWithGeneralPermissionNoDefaultAccess(
								ProjectType.CATEGORY_ADMIN.ADMIN, projectRow.getPath()
										.getRootFolderPath(), null, false,
								true, new UserSessionKey[0]);
				Iterator<UserRow> it = projectAdmins.iterator();
				while (it.hasNext()) {
					UserRow user = it.next();
					String userName = user.getUsername();

					// Titles build up per admin; for example an admin of projects A and B ends up
					// with [A, B], so they get one mail listing both.
					List projectList = (ArrayList) (consolidateAdminProjectMap
							.get(userName));
					if (projectList == null) {
						projectList = new ArrayList();
					}
					projectList.add(projectRow.getTitle());
					consolidateAdminProjectMap.put(userName, projectList);
					// An admin's locale is taken the first time they are seen; a locale string
					// becomes a Locale, otherwise the system default is used.
					if (!userLocaleMap.containsKey(userName)) {
						userLocaleMap
								.put(
										userName,
										user.getLocale() != null ? new Locale(
												user.getLocale())
												: defaultLocale); //$NON-NLS-1$
					}

				}
			}
		} catch (InvalidUsernameException e) {
			// Lookup failures abort the whole notification as system errors before any mail is
			// sent.
			throw new SfSystemException(e);
		} catch (NoSuchObjectException e) {
			throw new SfSystemException(e);
		} catch (SearchQuerySyntaxException e) {
			throw new SfSystemException(e);
		}

		// One system source and one context map serve every message below.
		MessageSource messageSource = transport.createSystemSource();
		Map context = new HashMap();
		context.put("username", userData.getUsername()); //$NON-NLS-1$
		context.put("fullName", userData.getFullName()); //$NON-NLS-1$

		// The disabled user's own locale picks the suffix text to strip.
		Locale locale = userData.getLocale() != null ? userData.getLocale()
				: defaultLocale;
        // The localized suffix is looked up by a message key in the chosen locale.
        String suffix = Localizer.getLocalizedCommonString(
            "User.disabledUserSuffix", //$NON-NLS-1$
            locale); //$NON-NLS-1$
    
        // When the disabled user's full name ends with the localized suffix, the text before its
        // last occurrence replaces fullName in the context, so the suffix is not repeated in the
        // mail.
        if(userData.getFullName().endsWith(suffix)) {
          int suffixIndex = userData.getFullName().lastIndexOf(suffix);
          String newFullname = userData.getFullName().substring(0,suffixIndex);
          context.put("fullName", newFullname ); //$NON-NLS-1$ 
        }
		// One message per admin; the shared context is reused, so project_title is overwritten
		// each time.
		for (Iterator iter = consolidateAdminProjectMap.keySet().iterator(); iter
				.hasNext();) {
			String userName = (String) iter.next();

			List projectTitle = (ArrayList) consolidateAdminProjectMap
					.get(userName);
			// Titles become lines starting with a newline and "  - "; for titles A and B the value
			// is "\n  - A\n  - B".
			StringBuffer strBuf = new StringBuffer();
			for (Iterator projIt = projectTitle.iterator(); projIt.hasNext();) {
				String projTitle = (String) projIt.next();
				strBuf.append("\n  - ").append(projTitle); //$NON-NLS-1$
			}

			context.put("project_title", strBuf.toString()); //$NON-NLS-1$

			try {
				// Each admin's message uses that admin's locale, not the disabled user's.
				locale = (Locale) userLocaleMap.get(userName);
				// The "user_deactivate" template is filled with username, fullName and
				// project_title.
				TextMessage message = messagingService
						.getTextMessageFromTemplate(
								"user_deactivate", context, null, null, locale, null, //$NON-NLS-1$
								null, new UserSessionKey[0]);
				// The destination is the admin user, through the email transport.
				MessageDestination destination = transport
						.createUserDestination(userName);
				// Send the message.
				messagingService.sendMessage(message, messageSource,
						destination, new UserSessionKey[0]);
			} catch (TemplateDisabledException e) {
				// Not doing anything here.
			} catch (InvalidMessageDestinationException e) {
				// Failures are logged per admin, so one bad destination or template does not stop
				// the other mails; a disabled template is skipped without logging.
				logger.warn("Destination Invalid", e);
			} catch (NoSuchObjectException e) {
				logger.warn("Template not found", e);
			} catch (InvalidMessageSourceException e) {
				logger.warn("Invalid Message Source", e);
			} catch (CouldNotSendMessageException e) {
				logger.warn("Could Not Send Message", e);
			}
		}
	}

	@ExcludeClassInterceptors
	public boolean isProjectLocked(ProjectPath projectPath) {
		try {
			// Any row returned means the project is locked; the returned value itself is not used.
			projectRepository
					.findIfProjectLocked(projectPath.getProjectPathString());
			return true;
		} catch (NoResultException nre) {
			// NoResultException is the only way to get false.
			return false;
		}
	}

	public void migrateRemotePublishingData(UserSessionKey... sessionKey) {
		// Runs the helper's remote publishing migration.
		projectHelper.migrateRemotePublishing();
	}

	public List getAllParents(String projectID, boolean includeBranchProject,
			UserSessionKey... sessionKey) {
		// includeBranchProject decides whether branch projects appear in the list.
		return projectHelper.getAllParents(projectID, includeBranchProject);
	}

	/**
	 * Touches the version of an existing item.
	 */
	@ExcludeClassInterceptors
	public void touchItemVersion(ItemKey itemKey) throws NoSuchObjectException {
		// Delegated to itemHelper.
		itemHelper.touchItemVersion(itemKey);
	}

	/**
	 * Called when a User is removed.
	 */
	@ExcludeClassInterceptors
	public void handlerUserRemoved(UserDO userDO) throws NoSuchObjectException {
		// Uses the data object's username and key GUID.
		handlerUserRemoved(userDO.getUsername(), userDO.key().getGuid());
	}

	/**
	 * Called when a User is removed.
	 */
	public void handlerUserRemoved(String userName, String userId,
			UserSessionKey... sessionKey) throws NoSuchObjectException {
		try {
			// Clean-up runs in a fixed order: projects, project groups, the root project, pending
			// requests, then requested roles.
			UserKey userKey = new UserKey(userId);

			// Delete user from projects and project groups
			ProjectList projectList = getUserProjects(userName);
			// Removal is forced, so being a project's only admin does not block it.
			for (Iterator iterator = projectList.iterator(); iterator
					.hasNext();) {
				ProjectRow projectRow = (ProjectRow) iterator.next();
				removeProjectMemberForced(projectRow.getId(), userName);
			}
			// Project groups are listed separately from projects, so the user is removed from them
			// too.
			ProjectList projectGroupsList = getUserProjectGroups(userName);
			for (Iterator iterator = projectGroupsList.iterator(); iterator
					.hasNext();) {
				ProjectRow projectRow = (ProjectRow) iterator.next();
				removeProjectMemberForced(projectRow.getId(), userName);
			}

			// Delete user from the root project
			ProjectKey rootProjectKey = getProjectKey(ProjectPath.ROOT_PROJECT_PATH);
			if (isProjectMember(rootProjectKey, userKey)) {
				removeProjectMemberForced(rootProjectKey, userName);
			}

			// Delete outstanding requests.
			projectMembershipRequestHelper
					.removeProjectMembershipRequestsForUser(userName);

			// Delete roles requested by the user
			rBACService.deleteRequestedRolesByUser(userKey.getGuid(), new UserSessionKey[0]);
		} catch (InvalidUsernameException e) {
			// An unknown username is reported as NoSuchObjectException for that name.
			throw new NoSuchObjectException(userName, e);
		}
	}

	@ExcludeClassInterceptors
	public boolean validateUsername(String username) {
		// This local variable shadows the field and uses the user service from
		// NewServiceLookupUtil instead.
		com.galroto.ctf.common.services.user.UserService userService = NewServiceLookupUtil
				.getInstance().getNewUserService();
		// An empty String array is passed with the name.
		return userService.validateUsername(username, new String[0]);
	}

	// ========================================== public Methods ==============================
	public String getLogLevel(String logCategory,
			UserSessionKey... sessionKey) {
		String logLevel;
		// Only "JBOSS" is supported; any other category, including null, raises
		// IllegalArgumentException.
		if (!"JBOSS".equals(logCategory)) {
			throw new IllegalArgumentException("Unsupported Log Category");
		}

		// The level is cached under the category name, "JBOSS".
		logLevel = (String) cacheService.getCachedObject(
				"LongHoursCache", logCategory);
		// On a miss the persisted registry value is read and put in the cache.
		if (logLevel == null) {
			try {
				logLevel = regService.getRegistryValue(SystemRegistryKeys.CONFIG_PATH,
						JBOSS_REGISTRY_NAME);
			} catch (InvalidRegistryKeyException e) {
				// Registry errors are wrapped as system errors.
				throw new SfSystemException(e);
			}
			cacheService.putCachedObject("LongHoursCache",
					logCategory, logLevel);
		}
		return logLevel;
	}

	public void setLogLevel(String logCategory, String logLevel,
			UserSessionKey... sessionKey) throws RBACPermissionDeniedException {
		// Checks run in order: category, then level, then permission.
		if (!"JBOSS".equals(logCategory)) {
			throw new IllegalArgumentException("Unsupported Log Category");
		}
		// Only "INFO" and "DEBUG" are accepted; for example "WARN" raises
		// IllegalArgumentException.
		if (!"INFO".equals(logLevel) && !"DEBUG".equals(logLevel)) {
			throw new IllegalArgumentException("Unsupported Log Level");
		}

		// InvalidRegistryKeyException from the registry calls below is wrapped as a system error.
		try {
			// Only a logged-in super user may change the site log level
			if (authenticationService.isLoggedIn()
					&& authenticationService.getCurrentUser().getIsSuperUser()) {
				// The stored level is compared first, so asking for the current level changes
				// nothing and logs nothing.
				String currentLogLevel = regService.getRegistryValue(
						SystemRegistryKeys.CONFIG_PATH, JBOSS_REGISTRY_NAME);
				if (!logLevel.equals(currentLogLevel)) {
					// The running logger is changed before the registry, and the registry value is
					// what start() applies on the next boot.
					LoggerUtil.setSiteLogLevel(logLevel);
					regService.setRegistryValue(SystemRegistryKeys.CONFIG_PATH,
							JBOSS_REGISTRY_NAME, logLevel);
					logger
							.info("Log Level of Application Server Logger updated to "
									+ logLevel);
				}
			} else {
				// Anyone not logged in as a superuser gets a permission error, and the cache is
				// left unchanged.
				throw new RBACPermissionDeniedException(
						"User does not have permission to set the site log level");
			}
		} catch (InvalidRegistryKeyException e) {
			throw new SfSystemException(e);
		}
		// Reached only on success, so the next getLogLevel call returns the new level from the
		// cache.
		cacheService.putCachedObject("LongHoursCache",
				logCategory, logLevel);

	}

	public String getCtfNewVersion(UserSessionKey... sessionKey) {
		// Null until setCtfNewVersion has been called.
		return mCtfNewVersion;
	}

	@ExcludeClassInterceptors
	public void setCtfNewVersion(String ctfNewVersion) {
		// Logged and stored in the shared field seen by all threads.
		logger.info("Setting ctfNewVersion to " + ctfNewVersion);
		mCtfNewVersion = ctfNewVersion;
	}

	/**
	 * This method is used to find the list of sub folders
	 * 
	 * @param parentId
	 *            Parent UUID Folder GUID.
	 * @return Collection of sub folders
	 */
	@ExcludeClassInterceptors
	public Collection<Folder> findByParent(String parentId) {
		// Subfolders whose parent id matches, straight from the repository.
		return folderRepository.findByParent(parentId);
	}

	@ExcludeClassInterceptors
	public Folder findByPath(String projectPath, String folderPath)
			throws NoSuchObjectException {
		// A miss becomes NoSuchObjectException naming both paths.
		try {
			return folderRepository.findByPath(projectPath, folderPath);
		} catch (NoResultException nre) {
			throw new NoSuchObjectException("Folder not found with project path "
					+ projectPath + " and folder path " + folderPath);
		}
	}

	@ExcludeClassInterceptors
	public void reorderDisplayPosition(final String parentFolderId,
			final int displayPosition) {
		// Passes the parent id and position to folderHelper.
		folderHelper.reorderDisplayPosition(parentFolderId, displayPosition);
	}

	@ExcludeClassInterceptors
	public boolean updateFolderDisplayPosition(final FolderKey parentFolderKey,
			final FolderKey[] childFolderKeys) throws NoSuchObjectException {
		// Passes the parent and the new child order to the helper and returns its result.
		return folderHelper.updateFolderDisplayPosition(parentFolderKey,
				childFolderKeys);
	}

	@ExcludeClassInterceptors
	public void verifyUniqueProjectTitle(ProjectPath parentPath, String title)
			throws ObjectAlreadyExistsException {
		// Fails with ObjectAlreadyExistsException when the title is already used under the parent;
		// same call as verifyUniqueTitle.
		projectHelper.verifyUniqueTitle(parentPath, title);
	}

	@ExcludeClassInterceptors
	public ProjectDO createBaseProjectWithoutHomePage(
			Project parentProject,
			String projectName,
			String title,
			String description,
			boolean isContentAndStructureTemplate,
			boolean enablePageAppForProject)
			throws ObjectAlreadyExistsException, InvalidNameException {

		// The caller gives the parent entity and both flags.
		return projectHelper.createBaseProjectWithoutHomePage(parentProject,
				projectName, title, description, isContentAndStructureTemplate,
				enablePageAppForProject);
	}

	@ExcludeClassInterceptors
	public ProjectDO createBaseProject(Project parentProject,
			String projectName, String title, String description,
			boolean isContentAndStructureTemplate, String creator)
			throws ObjectAlreadyExistsException, InvalidNameException {
		// The creator is set on the helper before the project is created.
		projectHelper.setCreatedByUser(creator);
		return projectHelper.createBaseProject(parentProject, projectName,
				title, description, isContentAndStructureTemplate);
	}

	@ExcludeClassInterceptors
	public void createProjectActivityEntry(ProjectPath projectPath) {
		// Creates the activity row for the project path.
		projectActivityHelper.createProjectActivityEntry(projectPath);
	}

	@ExcludeClassInterceptors
	public void createDefaultProjectHome(ProjectDO projectData,
			boolean isWikiProjectPage) {
		// isWikiProjectPage is passed to the helper.
		projectHelper.createDefaultProjectHome(projectData, isWikiProjectPage);
	}

	@ExcludeClassInterceptors
	public void deleteContainedItems(Folder folder, boolean projectDeleteContext) {
		// projectDeleteContext is passed to the helper.
		folderHelper.deleteContainedItems(folder, projectDeleteContext);
	}

	@ExcludeClassInterceptors
	public Project getProjectLocal(final ProjectPath projectPath) {
		// Entity at the project path, through the helper.
		return projectHelper.getProjectLocal(projectPath);
	}

	@ExcludeClassInterceptors
	public Project getProjectLocal(final ProjectKey projectKey)
			throws NoSuchObjectException {
		// Entity for the key; an unknown key raises NoSuchObjectException.
		return projectHelper.getProjectLocal(projectKey);
	}

	@ExcludeClassInterceptors
	public Folder getFolderLocal(final FolderKey folderKey,
			final boolean acceptDeleted) throws NoSuchObjectException {
		// Every key-based folder lookup in this class ends here; acceptDeleted false rejects
		// deleted folders.
		return folderHelper.getFolderLocal(folderKey, acceptDeleted);
	}

	public ProjectDO createProjectGroup(String title, String description,
			UserSessionKey... sessionKey) throws RBACPermissionDeniedException,
			ObjectAlreadyExistsException, BadParameterException,
			InvalidNameException {
		// Groups are created without a read-only check.
		User userData = authenticationService
				.getCurrentUserPOJO(new UserSessionKey[0]);
		String founderUsername = null;
		// Superusers are not recorded as founder, as in createProject.
		if (!userData.isSuperUser()) {
			founderUsername = userData.getUsername();
		}
		// New groups live under PROJECT_GROUPS_BRANCH.
		Project project = getProjectLocal(ProjectPath.PROJECT_GROUPS_BRANCH);
		try {
			ProjectDO projectGroup = projectGroupHelper.createProjectGroup(
					project, title, description, founderUsername);
			// The creator, superuser or not, is made admin of the new group's path.
			accessControlService.makeProjectGroupAdmin(
					userData.getUsername(), projectGroup.getPath(),
					new UserSessionKey[0]);
			return projectGroup;
		} catch (InvalidUsernameException e) {
			// The username comes from the logged-in user, so failures are wrapped.
			throw new SfSystemException(e); // NoSuchObjectException of
			// founder username
		} catch (NoSuchObjectException e) {
			// This shouldn't happen as the current username has been validated
			// and must exist. But ignoring it
			return null;
		}
	}

	// Without permission an empty DetailedProjectList is returned.
	public DetailedProjectList listProjectGroups(final Filter filter,
			final UserSessionKey... sessionKey)
			throws SearchQuerySyntaxException {
		try {
			return projectGroupHelper.listProjectGroups(filter);
		} catch (RBACPermissionDeniedException e) {
			return new DetailedProjectList();
		}
	}

	public ProjectList getPotentialProjectsForProjectGroup(
			final ProjectKey projectGroupKey, final Filter filter,
			final UserSessionKey... sessionKey)
			throws SearchQuerySyntaxException, InvalidProjectIdException {
		// Without permission an empty ProjectList is returned.
		try {
			return projectGroupHelper.getPotentialProjectsForProjectGroup(
					projectGroupKey, filter);
		} catch (RBACPermissionDeniedException e) {
			return new ProjectList();
		}
	}

	public void addProjectToProjectGroup(final String[] projectIds,
			final String projectGroupId, final UserSessionKey... sessionKey)
			throws InvalidProjectIdException, InvalidProjectGroupMemberException {
		// A null or empty id array fails before any lookup.
		if (projectIds == null || projectIds.length == 0) {
			throw new InvalidProjectIdException("Project id is empty");
		}
		try {
			// The key is read from the project at LOOK_PROJECT_PATH.
			ProjectKey lookProjectKey = new ProjectKey(projectRepository
					.findByPath(ProjectPath.LOOK_PROJECT_PATH
							.getProjectPathString()).getId());

			// The ids are copied into a list only to test membership.
			ArrayList projectIdList = new ArrayList();
			for (int i = 0; i < projectIds.length; i++) {
				projectIdList.add(projectIds[i]);
			}
			// The look project may not join a group; for example ids [p1, look-guid] are refused
			// as a whole.
			if (projectIdList.contains(lookProjectKey.getGuid())) {
				throw new InvalidProjectGroupMemberException(lookProjectKey
						.getGuid()
						+ " is a invalid project group member.");
			}
		} catch (NoResultException npe) {
		}
		// When the look project is absent, NoResultException skips the check and all ids are
		// added.
		projectGroupHelper.addProjectToProjectGroup(projectIds, projectGroupId);
	}

	public List getProjectItemsByProjectGroup(
			final ProjectKey projectGroupKey, final UserSessionKey... sessionKey) {
		try {
			// Without permission an empty list is returned.
			return projectGroupHelper
					.getMemberProjectIDs(projectGroupKey);
		} catch (RBACPermissionDeniedException e) {
			return new ArrayList();
		}
	}

	public ProjectList getMemberProjectsForProjectGroup(
			final ProjectKey projectGroupKey, final Filter filter,
			final UserSessionKey... sessionKey)
			throws SearchQuerySyntaxException, InvalidProjectIdException {
		// Without permission an empty ProjectList is returned.
		try {
			return projectGroupHelper.getMemberProjectsForProjectGroup(
					projectGroupKey, filter);
		} catch (RBACPermissionDeniedException e) {
			return new ProjectList();
		}
	}

	public void removeProjectsFromProjectGroup(
			final String[] projectGroupMembers, final String projectGroupId,
			final UserSessionKey... sessionKey) throws InvalidProjectIdException {
		// The array is copied into a list sized to its length.
		ArrayList<String> removeProjectMemberList = new ArrayList<String>(
				projectGroupMembers.length);
		for (int i = 0; i < projectGroupMembers.length; i++) {
			removeProjectMemberList.add(projectGroupMembers[i]);
		}
		// A permission failure is wrapped because the method does not declare it.
		try {
			projectGroupHelper.removeProjectsFromProjectGroup(
					removeProjectMemberList, projectGroupId);
		} catch (RBACPermissionDeniedException e) {
			throw new SfSystemException(e);
		}
	}

	public DetailedProjectList getProjectGroupsForProject(final String projectId,
			final UserSessionKey... sessionKey) throws InvalidProjectIdException {
		// Defaults addPermissionCheck to false.
		return projectGroupHelper.getProjectGroupsForProject(projectId, false);
	}

	public DetailedProjectList getProjectGroupsForProject(final String projectId,
			final boolean addPermissionCheck, final UserSessionKey... sessionKey) throws InvalidProjectIdException {
		// addPermissionCheck is passed to the helper.
		return projectGroupHelper.getProjectGroupsForProject(projectId, addPermissionCheck);
	}
	
	@ExcludeClassInterceptors
	public ProjectList getUserProjectGroups(final String username)
			throws InvalidUsernameException {
		// Groups the user belongs to; handlerUserRemoved uses it.
		return projectGroupHelper.getUserProjectGroups(username);
	}

	public ProjectList getProjectGroupsListForUser(String requestingUserId,
			String requestedUserId, boolean fetchHierarchyPath, Filter filter,
			boolean includeGroupMembership, UserSessionKey... sessionKey)
			throws RBACPermissionDeniedException, InvalidUsernameException,
			SearchQuerySyntaxException {
		// Group counterpart of getProjectListForUser.
		return projectGroupHelper.getProjectGroupsListForUser(requestingUserId,
				requestedUserId, fetchHierarchyPath, filter, includeGroupMembership);
	}

	public void deleteProjectGroup(final ProjectKey projectGroupId,
			final boolean forceDeleteEvenIfMemberProjectFound,
			final UserSessionKey... sessionKey) throws NoSuchObjectException,
			ParentRoleUsedInChildProjectsException, ChildProjectsFoundException {
		// The flag lets a group with member projects be deleted.
		projectGroupHelper.deleteProjectGroup(projectGroupId,
				forceDeleteEvenIfMemberProjectFound);
	}

	public List getMemberProjectIDs(final ProjectKey projectGroupKey,
			final UserSessionKey... sessionKey)
			throws RBACPermissionDeniedException {
		// Ids of the group's member projects; permission errors reach the caller here, unlike
		// getProjectItemsByProjectGroup.
		return projectGroupHelper.getMemberProjectIDs(projectGroupKey);
	}

	@ExcludeClassInterceptors
	public void incrementProjectActivityCount(ProjectKey projectId)
			throws NoSuchObjectException {
		// Adds one to the project's activity count through the helper.
		projectActivityHelper.incrementProjectActivityCount(projectId);
	}
	
	@ExcludeClassInterceptors
	public void makeProjectMostActive(ProjectPath projectPath)
			throws RBACPermissionDeniedException {
		// Passes the project path to the helper.
		projectActivityHelper.makeProjectMostActive(projectPath);
	}
	
	@ExcludeClassInterceptors
	public void verifyUniqueTitle(ProjectPath parentPath, String title)
			throws ObjectAlreadyExistsException {
		// Same call as verifyUniqueProjectTitle.
		projectHelper.verifyUniqueTitle(parentPath, title);
	}

	public void removeProjectActivity(final String projectId)
			throws NoSuchObjectException {
		// Removes activity data for the project id.
		projectActivityHelper.removeProjectActivity(projectId);
	}

	@ExcludeClassInterceptors
	public void fakeProjectActivityLastModified(final ProjectKey projectId,
			final Date date) {
		// Reads the project's activity row and overwrites its last-modified date.
		ProjectActivity projectActivity = projectActivityRepository
				.findByProject(projectId.getGuid());
		projectActivity.setDateLastModified(date);
		// Flushed at once so the changed date is in the database before the call returns.
		flushPendingChanges();
	}
	
	@ExcludeClassInterceptors
	public Collection<Folder> getChildFolders(final Folder folder) {
		// Child folders of the folder entity.
		return folderHelper.getChildFolders(folder);
	}
	
	@ExcludeClassInterceptors
	public Folder findByProjectAndPath(String projectId, String folderPath)
			throws NoSuchObjectException {
		try {
			// A miss becomes NoSuchObjectException naming the project id and path.
			return folderRepository.findByProjectAndPath(projectId, folderPath);
		} catch (NoResultException nre) {
			throw new NoSuchObjectException(
					"Folder not found with project id " + projectId
							+ " and folder path " + folderPath);
		}
	}
	
	/**
	 * Finds the document folders within the project for the given list of paths.
	 * 
	 * @param projectId
	 * @param documentFolderPaths
	 */
	@ExcludeClassInterceptors
	public Collection<Folder> findDocumentFoldersByPathList(String projectId, Collection<String> documentFolderPaths) {
		// One repository query for all the paths.
		return folderRepository.findDocumentFoldersByPathList(projectId, documentFolderPaths);
	}
	
	/**
	 * Finds the document sub-folders within the project for the given list of parent folder ids.
	 * 
	 * @param projectId
	 * @param parentDocFolderIds
	 */
	@ExcludeClassInterceptors
	public Collection<Folder> findDocumentFoldersByParentIdList(String projectId, Collection<String> parentDocFolderIds) {
		// One query for all parent ids.
		return folderRepository.findDocumentFoldersByParentIdList(projectId, parentDocFolderIds);
	}
	
	/**
	 * Finds the document sub-folders for the given parent folder id.
	 * 
	 * @param projectId
	 * @param parentDocFolderId
	 */
	@ExcludeClassInterceptors
	public Collection<Folder> findDocumentFoldersByParentId(String projectId, String parentDocFolderId) {
		// Subfolders of one parent.
		return folderRepository.findDocumentFoldersByParentId(projectId, parentDocFolderId);
	}
	
	/**
	 * Filter the given {@link String} Collection of docFolderIds and retain only those which has sub-folders.
	 * 
	 * @param projectId
	 * @param docFolderIds
	 */
	@ExcludeClassInterceptors
	public Collection<String> filterDocumentFoldersWithSubFolders(String projectId, Collection<String> docFolderIds) {
		// Keeps only ids that have subfolders.
		return folderRepository.filterDocumentFoldersWithSubFolders(projectId, docFolderIds);
	}

	public List<Object[]> listProjectForTemplate(String templateId, UserSessionKey... sessionKey) {
		// Rows from the repository for projects using the template.
		return projectRepository.listProjectForTemplate(templateId);
	}
	
	@ExcludeClassInterceptors
	public Collection<Item> getItems(final Folder folder) {
		// Items of the folder entity.
		return folderHelper.getItems(folder);
	}
	
	public void clearProjectCache() {
		// Clears the shared ProjectCache by calling it through its full class name.
		com.jalvinex.sf.server.apps.sfmain.core.ProjectCache.clearCache();
	}
	// ========================================== private Methods ==============================

	private void runCtfVersionCheckerFirstTime() {
		// Runs the checker on the calling thread; start() calls it before scheduling the daily
		// job.
		new CtfUpdateVersionChecker().run();
	}

	private void validateProject(ProjectKey projectKey)
			throws NoSuchObjectException {
		// Special branches count as nonexistent, so callers cannot act on them by id.
		ProjectPath projectPath = getProjectPath(projectKey);
		if (ProjectPath.isSpecialBranch(projectPath)) {
			throw new NoSuchObjectException(projectKey.getGuid());
		}
	}

	private Folder getFolderLocal(FolderPath folderPath) {
		// Path-based lookup, through folderHelper.
		return folderHelper.getFolderLocal(folderPath);
	}

	private Folder getFolderLocal(FolderKey folderKey)
			throws NoSuchObjectException {
		// Defaults acceptDeleted to false.
		return getFolderLocal(folderKey, false);
	}

	private Item getItemLocal(ItemPath path) {
		// Item entity at the path.
		return itemHelper.getItemLocal(path);
	}

	private Item getItemLocal(ItemKey itemKey) throws NoSuchObjectException {
		// Item entity for the key, with no folder check.
		return itemHelper.getItemLocal(itemKey);
	}

	private Item getItemLocal(ItemKey itemKey, boolean checkFolderDeleted)
			throws NoSuchObjectException {
		// checkFolderDeleted is passed to itemHelper.
		return itemHelper.getItemLocal(itemKey, checkFolderDeleted);
	}

	private void resetBroadCastMessageCache(String name) {
		// Evicts the template entry cached under the message name.
		cacheService.removeCachedObject("LongHoursCache", name);
	}

	private void checkForReadOnly() {
		// Any write guarded by this fails with SfSystemException while the license is invalid.
		if (!accessControlService
				.isLicenseValid(new UserSessionKey[0])) {
			throw new SfSystemException("Site is in read-only mode");
		}
	}

	public String parseText(String projectPathStr, String text, String defaultValue, boolean escapeXml, boolean minimalEscapeXml, UserSessionKey... sessionKey) {
		try {
			// A malformed path fails here and is handled by the catch below.
			ProjectPath projectPath = new ProjectPath(projectPathStr);
			ProjectKey projectKey = getProjectKey(projectPath, sessionKey);

			// A null text falls back to defaultValue.
			if (text == null)
				text = defaultValue;
			// If both are null, the exception thrown here is also caught below and null is
			// returned.
			if (text == null)
				throw new SfSystemException("Both value and defaultValue are null");
			// Full escaping takes precedence; minimal escaping applies only when escapeXml is
			// false.
			if (escapeXml)
				text = (TextParserUtil.escapeXml(text));
			else if (minimalEscapeXml)
				text = (TextParserUtil.escapeXmlMinimal(text));

			// The text is translated in the context of the project path and key.
			return TextParserUtil.translate(projectPath, projectKey, text, sessionKey);
		} catch (Throwable e) {
			// Any failure is logged and the text is returned as it stood, which may already be
			// escaped.
			logger.error("Unable to parse the given description due to : "
					+ e.getMessage(), e);
			return text;
		}
	}

	public Item getItem(ItemKey itemKey) throws NoSuchObjectException {
		// Item entity for the key, with no folder check.
		return getItemLocal(itemKey);
	}


	public FolderPreferenceDO createFolderPreference(String name,
			FolderKey folderKey, String userName, List visibleColumns,
			boolean defaultPreference, String sortColumn, String sortOrder,
			UserSessionKey... sessionKey) throws InvalidUsernameException,
			NoSuchObjectException, ObjectAlreadyExistsException {
		// Preferences store the user id, not the username.
		String userid = getUserIdFromUsername(userName);
		// The column list is stored as one string, built with ',' as the separator argument.
		String visibleColsStr = StringUtil.listToString(visibleColumns, ","); //$NON-NLS-1$
		// Only one default per folder and user: the existing default is cleared before the new one
		// is created.
		if (defaultPreference) {
			try {
				FolderPreference defaultPreferenceBean = folderPrefRepository
						.findDefaultFolderPreference(folderKey.getGuid(),
								userid);
				// The shared "system" user's old default is deleted outright; any other user's old
				// default is kept and just loses its default flag.
				if(userName.equals("system")) { //$NON-NLS-1$
					folderPrefRepository.remove(defaultPreferenceBean);
				} else {
				 defaultPreferenceBean.setDefaultPreference(false);
				}
			} catch (NoResultException nre) {
			} catch (EJBException e) {
				throw new SfSystemException(e);
			}
		}
		// The new row is created, then read back through getFolderPreferenceData to build the
		// returned data object.
		FolderPreference folderPreference = folderPrefRepository.create(name,
				folderKey, userid, visibleColsStr, defaultPreference, sortColumn, sortOrder);

		return getFolderPreferenceData(new FolderPreferenceKey(folderPreference.getId()));
	}


	/**
	 * Get the folder preference data corresponding to the key.
	 *
	 * @param key The key for the user's the folder preference .
	 * @return The folder preference if it exists.
	 * @throws SfSystemException Thrown if there is an error.
	 * @throws NoSuchObjectException
	 */
	public FolderPreferenceDO getFolderPreferenceData(FolderPreferenceKey key)
			throws NoSuchObjectException {
		FolderPreference folderPreference;
		try {
			// The row is found by the key's GUID.
			folderPreference = folderPrefRepository.find(key.getGuid());
			// A row whose id differs from the requested GUID is treated as missing.
			if (!folderPreference.getId().equals(key.getGuid())) {
				throw new NoSuchObjectException(key.getGuid());
			}
		} catch (NoResultException e) {
			throw new NoSuchObjectException(key.getGuid());
		}
		// Conversion to the data object is done by getFolderPreferenceDataLocal.
		return getFolderPreferenceDataLocal(folderPreference);
	}

	public void setFolderPreferenceData(FolderPreferenceDO folderPreferenceDO,
			List<String> visibleColumns) throws NoSuchObjectException,
			InvalidUsernameException {
		FolderPreference folderPreference;
		try {
			// A missing row is reported as NoSuchObjectException with the key's GUID.
			folderPreference = folderPrefRepository.find(folderPreferenceDO
					.getKey().getGuid());
		} catch (NoResultException e) {
			throw new NoSuchObjectException(folderPreferenceDO.getKey()
					.getGuid());
		}

		// Name, folder and owner are copied from the data object onto the entity.
		folderPreference.setName(folderPreferenceDO.getName());
		folderPreference.setFolderId(folderPreferenceDO.getFolderKey()
				.getGuid());
		// The owner is stored as a user id looked up from the data object's username.
		String userId = getUserIdFromUsername(folderPreferenceDO.getUserName());
		folderPreference.setUserId(userId);

		// If this one becomes default, any other default for the same folder and user loses the
		// flag; the row being updated is left alone here.
		if (folderPreferenceDO.getDefaultPreference()) {
			try {
				FolderPreference defaultPreferenceBean = folderPrefRepository
						.findDefaultFolderPreference(folderPreferenceDO
								.getFolderKey().getGuid(), userId);
				if (!defaultPreferenceBean.getId().equals(
						folderPreferenceDO.getKey().getGuid())) {
					defaultPreferenceBean.setDefaultPreference(false);
				}
			} catch (NoResultException nre) {
			}
		}

		folderPreference.setDefaultPreference(folderPreferenceDO
				.getDefaultPreference());

		// Visible columns come from the separate argument, not from the data object.
		folderPreference.setVisibleColumns(StringUtil.listToString(
				visibleColumns, ",")); //$NON-NLS-1$
		folderPreference.setSortColumns(folderPreferenceDO.getSortColumns());
		folderPreference.setSortOrders(folderPreferenceDO.getSortOrders());
	}

	private FolderPreferenceDO getFolderPreferenceDataLocal(
			FolderPreference folderPreference) throws NoSuchObjectException {
		// Builds a data object from the entity, field by field.
		FolderPreferenceDO folderPreferenceData = new FolderPreferenceDO();
		folderPreferenceData.setKey(new FolderPreferenceKey(folderPreference
				.getId()));
		folderPreferenceData.setName(folderPreference.getName());

		String folderId = folderPreference.getFolderId();
		// The stored folder id is turned into a key through the application registry and cast to
		// FolderKey.
		FolderKey folderKey = (FolderKey) appRegService.getObjectKey(folderId);
		folderPreferenceData.setFolderKey(folderKey);

		// The stored user id is turned back into a username.
		String username = getUsernameFromUserId(folderPreference.getUserId());
		folderPreferenceData.setUserName(username);
		folderPreferenceData.setVisibleColumns(folderPreference
				.getVisibleColumns());
		folderPreferenceData.setDefaultPreference(folderPreference
				.getDefaultPreference());
		folderPreferenceData.setSortColumns(folderPreference.getSortColumns());
		folderPreferenceData.setSortOrders(folderPreference.getSortOrders());
		return folderPreferenceData;
	}

	/**
	 * Delete the folder preference.
	 *
	 * @param key
	 *            The key for the user's the folder preference .
	 * @throws SfSystemException
	 *             Thrown if there is an error.
	 */
	public void deleteFolderPreference(FolderPreferenceKey key) {
		try {
			// An unknown key makes the repository throw NoResultException, which is wrapped below.
			FolderPreference folderPreferenceLocal = folderPrefRepository.find(key.getGuid());

			// Check against "System" shared preference if present
			// and delete any "private" preference matching "system" preference
			if (folderPreferenceLocal.getUserId().equals(getUserIdFromUsername("system"))) {
				// Deleting a "system" preference also looks for the current user's private copy.
				UserDO userData = ServiceUtil.getAuthenticationService().getCurrentUserData(false, new UserSessionKey[0]);
				try {
					// The private copy is matched by name, current user id and folder.
					FolderPreference privatePreferenceLocal = folderPrefRepository.findFolderPreferenceByNameUserAndFolder(
							folderPreferenceLocal.getName(), userData.getId().getGuid(),
							folderPreferenceLocal.getFolderId());
					// The copy is removed only when its visible columns, sort columns and sort
					// orders all equal the shared one's.
					if ((folderPreferenceLocal.getVisibleColumns().equals(privatePreferenceLocal.getVisibleColumns())) &&
							(folderPreferenceLocal.getSortColumns().equals(privatePreferenceLocal.getSortColumns())) &&
							(folderPreferenceLocal.getSortOrders().equals(privatePreferenceLocal.getSortOrders())))
						folderPrefRepository.remove(privatePreferenceLocal);

				} catch (NoResultException nre) {
				}
			}

			// The requested preference is removed in every case that reaches here.
			folderPrefRepository.remove(folderPreferenceLocal);
		} catch (InvalidUsernameException e) {
			// User lookup, missing-row and container errors are all wrapped as system errors.
			throw new SfSystemException(e);
		} catch (NoResultException e) {
			throw new SfSystemException(e);
		} catch (EJBException ee) {
			throw new SfSystemException(ee);
		}
	}

	/**
	 * Returns a list of the column preferences for a folder for the current
	 * user.
	 *
	 * @param folderKey
	 *            The folder associated with the column preferences.
	 * @param userName
	 *            Get only the preferences for this user.
	 * @param includeSharedPreference
	 *            Get only the preferences for this user and shared user
	 *            "system"
	 * @return Returns a list of column preferences for a folder.
	 */
	public List<FolderPreference> listColumnPreferences(FolderKey folderKey, String userName,
			boolean includeSharedPreference) {
		List<FolderPreference> preferenceList = null;
		try {
			// The user's own preferences for the folder are loaded first.
			String userId = getUserIdFromUsername(userName);
			preferenceList = folderPrefRepository.findAllFolderPreferences(folderKey, userId);
			// Without shared preferences the list is returned as loaded.
			if(!includeSharedPreference) {
				return preferenceList;
			}
			//If asking for shared and current user's preferences then remove shared
			//row entry if it is same as another private preference row
			//and set default value to false if there is another preference set as default already
			FolderPreference sharedPreference = null;
			boolean hasDefault = false;
			// When "system" has no default for the folder, NoResultException skips everything
			// below and the user's list is returned unchanged.
			sharedPreference = folderPrefRepository.findDefaultFolderPreference(folderKey.getGuid(), getUserIdFromUsername("system")); //$NON-NLS-1$
			// Private rows that copy the shared default are dropped so it is not listed twice.
			for (Iterator<FolderPreference> prefIt = preferenceList.iterator(); prefIt.hasNext();) {
				FolderPreference folderPreference = prefIt.next();

				// A private row counts as a copy only if name, visible columns, sort columns and
				// sort orders all match.
				if((folderPreference.getName().equals(sharedPreference.getName())) &&
						(folderPreference.getVisibleColumns().equals(sharedPreference.getVisibleColumns())) &&
						(folderPreference.getSortColumns().equals(sharedPreference.getSortColumns())) &&
						(folderPreference.getSortOrders().equals(sharedPreference.getSortOrders()))) {
					// The iterator's remove is used so the list can be changed during the loop.
					prefIt.remove();
				} else if(folderPreference.getDefaultPreference()) {
					// Only private rows left in the list can set hasDefault.
					hasDefault = true;
				}
			}
			// The shared row is added as a new FolderPreference object built here, not through the
			// repository.
			FolderPreference  sharedPreferenceRow = new FolderPreference();
			// It is marked default only if no remaining private row is; for example two private
			// rows, one copying the shared default and none default, give a list of one private
			// row plus the shared row marked default.
			sharedPreferenceRow.setDefaultPreference(!hasDefault);
			sharedPreferenceRow.setId(sharedPreference.getId());
			sharedPreferenceRow.setName(sharedPreference.getName());
			// The row is labelled with the username "system".
			sharedPreferenceRow.setUserName("system"); //$NON-NLS-1$
			sharedPreferenceRow.setVisibleColumns(sharedPreference.getVisibleColumns());
			sharedPreferenceRow.setSortColumns(sharedPreference.getSortColumns());
			sharedPreferenceRow.setSortOrders(sharedPreference.getSortOrders());
			preferenceList.add(sharedPreferenceRow);
		} catch (InvalidUsernameException e) {
			// An unknown username is wrapped as a system error.
			throw new SfSystemException(e);
		} catch (NoResultException nre) {
		}
		return preferenceList;
	}

	private String getUserIdFromUsername(String username)
			throws InvalidUsernameException {
		// Uses the cached user lookup from ServiceUtil's user service; an unknown name raises
		// InvalidUsernameException.
		User user = ServiceUtil.getUserService().getUserPOJOUsingCache(
				username, new UserSessionKey[0]);
		return user.getId();
	}

	private String getUsernameFromUserId(String userid)
			throws NoSuchObjectException {
		// Reverse lookup through the same service.
		return ServiceUtil.getUserService().getUsername(userid, new UserSessionKey[0]);
	}

	public void setFolderPreferenceData(FolderPreferenceDO folderPreferenceDO,
			List<String> visibleColumns, UserSessionKey... sessionKey)
			throws NoSuchObjectException, InvalidUsernameException {
		// Session-key overload that drops the keys and delegates.
		setFolderPreferenceData(folderPreferenceDO, visibleColumns);
	}

	public FolderPreferenceDO getFolderPreferenceData(
			FolderPreferenceKey key, UserSessionKey... sessionKey)
			throws NoSuchObjectException {
		// Session-key overload of getFolderPreferenceData.
		return getFolderPreferenceData(key);
	}

	public void deleteFolderPreference(FolderPreferenceKey key,
			UserSessionKey... sessionKey) {
		// Session-key overload of deleteFolderPreference.
		deleteFolderPreference(key);
	}

	public List<FolderPreference> listColumnPreferences(FolderKey folderKey,
			String userName, boolean includeSharedPreference,
			UserSessionKey... sessionKey) {
		// Session-key overload of listColumnPreferences.
		return listColumnPreferences(folderKey, userName, includeSharedPreference);
	}

	public List<String> getAllParentFolders(final String folderId) {
		// Parent folder ids of the folder, from folderHelper.
		return folderHelper.getAllParentFolders(folderId);
	}

	public List<String> getAllChildFolders(final String folderId) {
		// Child folder ids of the folder, from folderHelper.
		return folderHelper.getAllChildFolders(folderId);
	}

}
