/*
 * Backs the report REST endpoints with project lookup and permission checks. It turns a project id
 * or path string into a ProjectPath, then decides whether a user may view, list, create, edit or
 * delete reports in that project, or use the objects a report type touches. The checks combine
 * project membership, super-user status and page-create permission with license state, project
 * lock state and the buttons visible on the project toolbar. Static maps built at class load link
 * report types, form-config object names and application names to the operations or toolbar button
 * names that get checked. findAll wraps ReportService in a paginating sort-and-filter for one
 * session guid.
 */
package com.galroto.ctf.rest.reports.controller;

import com.galroto.ctf.access.service.AccessControlService;
import com.galroto.ctf.common.exceptions.InvalidUsernameException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.field.Field;
import com.galroto.ctf.common.filter.SortAndFilterImpl;
import com.galroto.ctf.common.pagination.PaginatedDomainDataLoader;
import com.galroto.ctf.common.pagination.PaginationDetail;
import com.galroto.ctf.common.pagination.SortAndFilter;
import com.galroto.ctf.common.server.report.domain.ReportDetail;
import com.galroto.ctf.common.server.report.domain.ReportTypeMetaData;
import com.galroto.ctf.common.server.types.LicenseType;
import com.galroto.ctf.common.server.types.ReportCategory;
import com.galroto.ctf.common.server.types.ReportType;
import com.galroto.ctf.configuration.service.ConfigurationHelperBean;
import com.galroto.ctf.core.service.CoreService;
import com.galroto.ctf.pluggable.service.PluggableService;
import com.galroto.ctf.report.service.ReportCacheService;
import com.galroto.ctf.report.service.ReportService;
import com.galroto.ctf.rest.controller.AbstractController;
import com.jalvinex.sf.common.access.rbac.Operation;
import com.jalvinex.sf.server.services.configuration.ConfigurationDO;
import com.jalvinex.sf.server.services.core.ProjectDO;
import com.jalvinex.sf.server.services.core.ProjectToolbarPreference;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.DiscussionApplication;
import com.jalvinex.sf.server.types.DocManApplication;
import com.jalvinex.sf.server.types.FolderKey;
import com.jalvinex.sf.server.types.FrsApplication;
import com.jalvinex.sf.server.types.ObjectKey;
import com.jalvinex.sf.server.types.PackageType;
import com.jalvinex.sf.server.types.PageAppFolderType;
import com.jalvinex.sf.server.types.ProjectGroupType;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.ProjectType;
import com.jalvinex.sf.server.types.ReleaseType;
import com.jalvinex.sf.server.types.RepositoryType;
import com.jalvinex.sf.server.types.ScmApplication;
import com.jalvinex.sf.server.types.TaskMgrApplication;
import com.jalvinex.sf.server.types.TaskType;
import com.jalvinex.sf.server.types.TrackerApplication;
import com.jalvinex.sf.server.types.TrackerType;
import com.jalvinex.sf.server.types.UserSessionKey;
import com.jalvinex.sf.server.types.WikiApplication;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class ReportsController extends AbstractController {


	@Inject
	protected ReportService reportService;
	
	@Inject
	protected ReportCacheService reportCacheService;
	
	@Inject
	protected CoreService coreService;	
	
    @Inject
    protected ConfigurationHelperBean configurationHelperBean;
    
    @Inject
    protected PluggableService pluggableService;
    
	@Inject
	protected AccessControlService accessControlService;
    
    /**
     * Report type values for which isDatamartEnabledReportType returns true: artifact closed,
     * artifact created and SCM commits.
     */
    private static final List<String> DATA_MART_REPORT_TYPES;
    /**
     * Maps a report type id to the view operation that getAssociatedObjectsPermissions adds for
     * it; only Tracker and Task report types have an entry.
     */
    private static final Map<String, Operation> TYPE_PERMISSION_MAP;
    /**
     * Keys are the "object" values read from each entry of a form config's "fields" array;
     * tracker, plan and team share one operation, and the returned Set holds it only once.
     */
    private static final Map<String, Operation> OBJECTS_PERMISSION_MAP;
    /**
     * Maps an application name to the toolbar button type that must be visible before an operation
     * of that application passes hasReportObjectsPermission.
     */
    private static final Map<String, String> APP_TOOL_BAR_MAP;
    
    /**
     * JSON keys used when walking a report's form config: the fields array, and the object name
     * inside each field.
     */
    private static final String FIELDS = "fields";
    private static final String OBJECT = "object";

    static {
    	DATA_MART_REPORT_TYPES = new ArrayList<String>();
    	DATA_MART_REPORT_TYPES.add(ReportType.ArtifactClosed.getValue());
    	DATA_MART_REPORT_TYPES.add(ReportType.ArtifactCreated.getValue());
    	DATA_MART_REPORT_TYPES.add(ReportType.ScmCommits.getValue());
	}
    
    static {
    	TYPE_PERMISSION_MAP = new HashMap<String, Operation>();
    	TYPE_PERMISSION_MAP.put(ReportType.Tracker.getValue(), TrackerType.CATEGORY_VIEW.VIEW);
    	TYPE_PERMISSION_MAP.put(ReportType.Task.getValue(), TaskType.CATEGORY_VIEW.VIEW);
    }
    
    static {
    	OBJECTS_PERMISSION_MAP = new HashMap<String, Operation>();
    	OBJECTS_PERMISSION_MAP.put("tracker", TrackerType.CATEGORY_VIEW.VIEW);
    	OBJECTS_PERMISSION_MAP.put("plan", TrackerType.CATEGORY_VIEW.VIEW);
    	OBJECTS_PERMISSION_MAP.put("reps", RepositoryType.CATEGORY_VIEW.VIEW);
    	OBJECTS_PERMISSION_MAP.put("proj", ProjectType.CATEGORY_VIEW.VIEW);
    	OBJECTS_PERMISSION_MAP.put("rel", ReleaseType.CATEGORY_VIEW.VIEW);
    	OBJECTS_PERMISSION_MAP.put("pkg", PackageType.CATEGORY_VIEW.VIEW);
    	OBJECTS_PERMISSION_MAP.put("team", TrackerType.CATEGORY_VIEW.VIEW);
    }
    
    static {
    	APP_TOOL_BAR_MAP = new HashMap<String, String>();
    	APP_TOOL_BAR_MAP.put(TrackerApplication.getName(), "trackers");
    	APP_TOOL_BAR_MAP.put(DocManApplication.getName(), "documents");
    	APP_TOOL_BAR_MAP.put(TaskMgrApplication.getName(), "tasks");
    	APP_TOOL_BAR_MAP.put(ScmApplication.getName(), "SCM");
    	APP_TOOL_BAR_MAP.put(DiscussionApplication.getName(), "discussions");
    	APP_TOOL_BAR_MAP.put(FrsApplication.getName(), "FRS");    	
    	APP_TOOL_BAR_MAP.put(WikiApplication.getName(), "wiki");
    }
	
	
	
	/**
	 * Resolves the path of the project or project group identified by the given id or path.
	 * 
	 * @param projectIdStr the id or path of the project as a String 
	 * @param sessionKey the sessionKey of the user
	 * @return the ProjectPath that is found
	 * 
	 * @throws NoSuchObjectException if the object is not a project or project group
	 */
	protected ProjectPath getProjectPath(String projectIdStr, 
			UserSessionKey sessionKey)
			throws NoSuchObjectException {
		ObjectKey objKey = null;
		// A string starting with the projects branch or project groups branch path is parsed as a
		// path; any other string is passed to getObjectKey as an object id.
		if (projectIdStr.startsWith(ProjectPath.PROJECTS_BRANCH.getPathString())
				|| projectIdStr.startsWith(ProjectPath.PROJECT_GROUPS_BRANCH
						.getPathString())) {
			ProjectPath tmpPath = new ProjectPath(projectIdStr);
			objKey = coreService.getObjectKey(tmpPath,
					new UserSessionKey[] { sessionKey });
		} else {
			objKey = coreService.getObjectKey(projectIdStr,
					new UserSessionKey[] { sessionKey });
		}
		// Only project and project group keys are accepted; an id or path that resolves to any
		// other object type falls through to the NoSuchObjectException below.
		if (objKey.getObjectType().equals(ProjectType.getType())
		    || objKey.getObjectType().equals(ProjectGroupType.getType())) {

			ProjectPath nextPartialProjectPath =
				(ProjectPath) coreService.getObjectPath(objKey,
									new UserSessionKey[] {sessionKey});

			return nextPartialProjectPath;
		}
		throw new NoSuchObjectException(projectIdStr);
	}
	
	
	/**
	 * Grants viewing to a project member, a super user or anyone with page-create permission; this
	 * check does not look at the license or at whether the project is locked.
	 */
	protected boolean hasReportViewPermission(UserSessionKey sessionKey,
			UserDO currentUser, ProjectPath projectPath) {
		if (currentUser == null) {
			return false;
		}
		boolean isProjectMember = false;
		ProjectKey projectKey = coreService.getProjectKey(projectPath,
				new UserSessionKey[] { sessionKey });
		try {
			// A lookup failure leaves isProjectMember false, so super-user status or page-create
			// permission can still grant access.
			isProjectMember = coreService.isProjectMember(projectKey, currentUser.getUsername(),
					new UserSessionKey[] { sessionKey });
		} catch (NoSuchObjectException | InvalidUsernameException e) {
			// TODO leaving returning false if no such project key
		}
		// Page-create permission, checked while ignoring the license, is what lets a non-member
		// count as a page admin.
		boolean isPageAdmin = accessControlService.hasGeneralPermissionIgnoringLicense(projectPath,
				PageAppFolderType.CATEGORY_CREATE.CREATE_PAGE, new UserSessionKey[] { sessionKey });
		return isProjectMember || currentUser.getIsSuperUser() || isPageAdmin;
	}

	
	/**
	 * Requires a valid license and an unlocked project, then applies the same member, super user
	 * or page admin grant as viewing.
	 */
	protected boolean hasCreateReportPermission(UserSessionKey sessionKey,
			UserDO currentUser, ProjectPath projectPath) {
		if (currentUser == null) {
			return false;
		}
		if (!accessControlService.isLicenseValid(new UserSessionKey[] {sessionKey})) {
			return false;
		}
		// Starts as true so that a project whose data cannot be found is treated as locked. For
		// example, a NoSuchObjectException keeps this true, and the method returns false even for
		// a super user.
		boolean isProjectLocked = true;
		try {
			ProjectKey projectKey = coreService.getProjectKey(projectPath,
					new UserSessionKey[] { sessionKey });
			ProjectDO projectDO = coreService.getProjectData(projectKey,
					new UserSessionKey[] { sessionKey });
			isProjectLocked = projectDO.getLocked();
		} catch (NoSuchObjectException e) {
		}

		boolean isProjectMember = false;
		ProjectKey projectKey = coreService.getProjectKey(projectPath,
				new UserSessionKey[] { sessionKey });
		try {
			isProjectMember = coreService.isProjectMember(projectKey,
					currentUser.getUsername(),
					new UserSessionKey[] { sessionKey });
		} catch (NoSuchObjectException | InvalidUsernameException e) {
			// TODO leaving returning false if no such project key
		}

		boolean isPageAdmin = accessControlService.hasGeneralPermissionIgnoringLicense(
				projectPath, 
				PageAppFolderType.CATEGORY_CREATE.CREATE_PAGE,
				new UserSessionKey[] { sessionKey });
		// The lock test is applied first, so a locked project denies creation to every user, super
		// users included.
		return !isProjectLocked
				&& (isProjectMember || currentUser.getIsSuperUser() || isPageAdmin);
	}

	/**
	 * Listing needs the "reports" button among the project's visible toolbar buttons plus the
	 * member, super user or page admin grant; the license and the lock state are not consulted.
	 */
	protected boolean hasReportListPermission(UserSessionKey sessionKey,
			UserDO currentUser, ProjectPath projectPath) {
		if (currentUser == null) {
			return false;
		}
		FolderKey projectRootFolderKey = coreService.getFolderKey(
				projectPath.getRootFolderPath(),
				new UserSessionKey[] { sessionKey });
		ProjectToolbarPreference toolPref;
		try {
			// Any exception here, including a failed cast, is treated as a missing preference.
			toolPref = (ProjectToolbarPreference) coreService
					.getPreferenceValue(ProjectType.getType(), null,
							projectRootFolderKey, "ProjectToolbar",
							new UserSessionKey[] { sessionKey });
		} catch (Exception e) {
			toolPref = null;
		}
		// A default preference is used when none is stored, so the visible button set can still be
		// computed.
		if (toolPref == null) {
			toolPref = new ProjectToolbarPreference();
		}
		Set<String> visibleButtonTypeList = getVisibleButtonTypeSet(sessionKey,projectPath, toolPref);

		// The set is empty when the project is not found, and then listing is denied.
		boolean isReportsConfigured = visibleButtonTypeList.contains("reports");
		
		boolean isProjectMember = false;
		ProjectKey projectKey = coreService.getProjectKey(projectPath,
				new UserSessionKey[] { sessionKey });
		try {
			isProjectMember = coreService.isProjectMember(projectKey, currentUser.getUsername(),
					new UserSessionKey[] { sessionKey });
		} catch (NoSuchObjectException | InvalidUsernameException e) {
			// TODO leaving returning false if no such project key
		}
		boolean isPageAdmin = 
				accessControlService.hasGeneralPermissionIgnoringLicense(projectPath,PageAppFolderType.CATEGORY_CREATE.CREATE_PAGE,
				new UserSessionKey[] { sessionKey });
		return isReportsConfigured
				&& (isProjectMember || currentUser.getIsSuperUser() || isPageAdmin );
	}

	/**
	 * Uses the same rules as create: a valid license, an unlocked project, and membership,
	 * super-user status or page-create permission.
	 */
	protected boolean hasEditReportPermission(UserSessionKey sessionKey,
			UserDO currentUser, ProjectPath projectPath) {
		if (currentUser == null) {
			return false;
		}
		if (!accessControlService.isLicenseValid(new UserSessionKey[] {sessionKey})) {
			return false;
		}
		
		// Defaults to locked, so missing project data denies editing.
		boolean isProjectLocked = true;
		try {
			ProjectKey projectKey = coreService.getProjectKey(projectPath,
					new UserSessionKey[] { sessionKey });
			ProjectDO projectDO = coreService.getProjectData(projectKey,
					new UserSessionKey[] { sessionKey });
			isProjectLocked = projectDO.getLocked();
		} catch (NoSuchObjectException e) {
		}
		boolean isProjectMember = false;
		ProjectKey projectKey = coreService.getProjectKey(projectPath,
				new UserSessionKey[] { sessionKey });
		try {
			isProjectMember = coreService.isProjectMember(projectKey,
					currentUser.getUsername(),
					new UserSessionKey[] { sessionKey });
		} catch (NoSuchObjectException | InvalidUsernameException e) {
		}
		boolean isPageAdmin = 
				accessControlService.hasGeneralPermissionIgnoringLicense(projectPath,PageAppFolderType.CATEGORY_CREATE.CREATE_PAGE,
				new UserSessionKey[] { sessionKey });

		return !isProjectLocked
				&& (isProjectMember || currentUser.getIsSuperUser() || isPageAdmin );
	}

	/**
	 * Uses the same rules as create and edit; a project whose data cannot be loaded counts as
	 * locked, so deletion is denied.
	 */
	protected boolean hasDeleteReportPermission(UserSessionKey sessionKey,
			UserDO currentUser, ProjectPath projectPath) {
		if (currentUser == null) {
			return false;
		}
		if (!accessControlService.isLicenseValid(new UserSessionKey[] {sessionKey})) {
			return false;
		}
		
		boolean isProjectLocked = true;
		try {
			ProjectKey projectKey = coreService.getProjectKey(projectPath,
					new UserSessionKey[] { sessionKey });
			ProjectDO projectDO = coreService.getProjectData(projectKey,
					new UserSessionKey[] { sessionKey });
			isProjectLocked = projectDO.getLocked();
		} catch (NoSuchObjectException e) {
		}
		boolean isProjectMember = false;
		ProjectKey projectKey = coreService.getProjectKey(projectPath,
				new UserSessionKey[] { sessionKey });
		try {
			isProjectMember = coreService.isProjectMember(projectKey,
					currentUser.getUsername(),
					new UserSessionKey[] { sessionKey });
		} catch (NoSuchObjectException | InvalidUsernameException e) {
		}

		boolean isPageAdmin = accessControlService.hasGeneralPermissionIgnoringLicense(
				projectPath, 
				PageAppFolderType.CATEGORY_CREATE.CREATE_PAGE,
				new UserSessionKey[] { sessionKey });
		return  !isProjectLocked
			&& (isProjectMember || currentUser.getIsSuperUser() || isPageAdmin);
	}
	
	/**
	 * Checks whether the user may use every object a report type depends on. It denies when the
	 * license has expired, but project membership plays no part. With no associated operations the
	 * loop does nothing and the result is true.
	 */
	protected boolean hasReportObjectsPermission(UserSessionKey sessionKey, UserDO currentUser,  ProjectPath projectPath,  ReportTypeMetaData metaData){
		
		if (currentUser == null) {
			return false;
		}
		if (accessControlService.hasLicenseExpired(new UserSessionKey[] {sessionKey})) {
			return false;
		}
		// The toolbar preference is loaded the same way as in hasReportListPermission, with the
		// same fallback to a default preference.
		FolderKey projectRootFolderKey = coreService.getFolderKey(
				projectPath.getRootFolderPath(),
				new UserSessionKey[] { sessionKey });
		ProjectToolbarPreference toolPref;
		try {
			toolPref = (ProjectToolbarPreference) coreService
					.getPreferenceValue(ProjectType.getType(), null,
							projectRootFolderKey, "ProjectToolbar",
							new UserSessionKey[] { sessionKey });
		} catch (Exception e) {
			toolPref = null;
		}
		if (toolPref == null) {
			toolPref = new ProjectToolbarPreference();
		}
		Set<String> visibleButtonTypeList = getVisibleButtonTypeSet(sessionKey,projectPath, toolPref);
		boolean hasPermission = true;
		getAssociatedObjectsPermissions(metaData);
		for (Operation operation : getAssociatedObjectsPermissions(metaData)) {
			// Because && binds tighter than ||, an operation fails in two ways. It fails if its
			// application is in APP_TOOL_BAR_MAP and that button is hidden, or, separately, if the
			// user lacks the general permission. For example, if an operation's application maps
			// to "trackers" and the toolbar hides "trackers", access is denied even though the
			// permission is held.
			if (operation.getObjectType() != null && APP_TOOL_BAR_MAP.containsKey(operation.getObjectType().getApplicationName())
					&& !visibleButtonTypeList.contains(APP_TOOL_BAR_MAP.get(operation.getObjectType().getApplicationName())) || !accessControlService.hasGeneralPermission(projectPath, operation, new UserSessionKey[] {sessionKey}) ) {
				hasPermission = false;
				// One failing operation decides the result, so the remaining operations are not
				// checked.
				break;
			}
		}
		return hasPermission;
	}

	
	/**
	 * Returns the report-generation flag from the global configuration obtained through
	 * configurationHelperBean.
	 */
	protected boolean isDatamartConfigured(UserSessionKey sessionKey) {
		ConfigurationDO configuration = configurationHelperBean.getConfiguration();
		return configuration.getReportsEnableReportGeneration();
	}
	
    /**
     * Events count as configured when a plug named "EventQ" is registered; a null user or a
     * NoSuchObjectException from the lookup gives false.
     */
    protected boolean isEventsConfigured(UserSessionKey sessionKey, UserDO currentUser) {
        if (currentUser == null) {
            return false;
        }
        try {
            String plugId = pluggableService.getPlugIdByPlugName("EventQ", new UserSessionKey[] {sessionKey});
            return plugId != null;
        } catch (NoSuchObjectException e) {
            return false;
        }
    }
	
	/**
	 * Exact string match against the three data-mart report type values.
	 */
	protected boolean isDatamartEnabledReportType(String reportType) {
		return DATA_MART_REPORT_TYPES.contains(reportType);
	}


	/**
	 * Only the session guid is kept; the delegate passes it to ReportService for each batch and
	 * count request.
	 */
	protected SortAndFilter<Field, ReportDetail> findAll(UserSessionKey sessionKey) {
		return new SortAndFilterImpl(new ReportDetailServiceDelegate(sessionKey.getGuid()));
	}
	
	/**
	 * Returns the toolbar buttons the user can see in the project, or an empty set when the
	 * project is not found.
	 */
	private Set<String> getVisibleButtonTypeSet(
			UserSessionKey sessionKey,		
			ProjectPath projectPath,
			ProjectToolbarPreference toolPref) {
			ProjectKey projectKey = coreService.getProjectKey(
					projectPath, new UserSessionKey[] { sessionKey });
			try {
				return accessControlService.getVisibleProjectButtonSet(projectKey, toolPref, 
					new UserSessionKey[] {sessionKey});
			} catch (NoSuchObjectException e) {
				return new HashSet();
			}	
		}
	
	/*
	 * Collects the permissions needed for a report: the permission mapped to its report type,
	 * page view permission for categories other than activity and table reports,
	 * and the permissions mapped to the objects referenced by the fields of its formConfig json.
	 */
	private static Set<Operation> getAssociatedObjectsPermissions(ReportTypeMetaData metaData) {	
		
		Set<Operation> permissions = new HashSet<Operation> ();
		String reportType = metaData.getReportType().getId();
		// A type with no map entry adds nothing here.
		if (reportType != null && TYPE_PERMISSION_MAP.get(reportType) != null) {
				permissions.add(TYPE_PERMISSION_MAP.get(reportType));
		}
		String reportCategory = metaData.getReportCategory().getId();
		// Every category other than activity and table reports also needs page view permission; a
		// null category adds nothing.
		if (reportCategory != null && !reportCategory.equals(ReportCategory.ActivityReports.getValue()) && !reportCategory.equals(ReportCategory.TableReports.getValue())) {
			permissions.add(PageAppFolderType.CATEGORY_VIEW.VIEW);
		}
		
		if (metaData.getFormConfig() != null ) {
			JSONObject formConfigJson;
			try {
				// If the form config cannot be parsed, the method returns the permissions
				// collected so far.
				formConfigJson = (JSONObject) new JSONParser().parse(metaData.getFormConfig());
				JSONArray fieldsArray = (JSONArray) formConfigJson.get(FIELDS);
				Iterator  iterator = fieldsArray.iterator();
				while (iterator.hasNext()) {
					JSONObject field = (JSONObject) iterator.next();
					String obj = (String) field.get(OBJECT);
					// Object names not in OBJECTS_PERMISSION_MAP are ignored.
					if (obj != null && OBJECTS_PERMISSION_MAP.containsKey(obj)) {
								permissions.add(OBJECTS_PERMISSION_MAP.get(obj));
					}
				}
			} catch (ParseException e) {
			}
		}

		return permissions;
	}
    
	/**
	 * Returns false for a null license list. Otherwise each requirement flag set on the report
	 * type must be met by at least one listed license type, and ALM meets both the ALM and the SCM
	 * requirement. For example, a type needing SCM and collaboration passes with [VC,
	 * COLLABORATION] but fails with [VC].
	 */
	public static boolean hasLicenseTypePermission(ReportTypeMetaData metaData, List<LicenseType> licenseTypes) {	
		com.galroto.ctf.common.server.report.domain.ReportType reportType = metaData.getReportType();
		return  (
				(licenseTypes != null) && (
				(!reportType.isAlmRequired() || licenseTypes.contains(LicenseType.ALM) || licenseTypes.contains(LicenseType.TRACKERS)) && 
				(!reportType.isScmRequired() || licenseTypes.contains(LicenseType.SCM) || licenseTypes.contains(LicenseType.VC) || licenseTypes.contains(LicenseType.ALM)) &&
			 	(!reportType.isDevOpsRequired() || licenseTypes.contains(LicenseType.DEVOPS)) &&
		    	(!reportType.isCollabRequired() || licenseTypes.contains(LicenseType.COLLABORATION))));		
	}
	    
	/**
	 * Adapts ReportService to the pagination loader interface for one session; each call wraps the
	 * stored guid in a one-element array.
	 */
	private class ReportDetailServiceDelegate implements PaginatedDomainDataLoader {
		private String mUserSessionKey;

		public ReportDetailServiceDelegate(String userSessionKey) {
			mUserSessionKey = userSessionKey;
		}

		public Iterable<ReportDetail> loadNextBatch(PaginationDetail paginationDetail) {
			return reportService.loadNextBatch(paginationDetail, new String[] {mUserSessionKey});
		}

		public int count(PaginationDetail paginationDetail) {
			return reportService.count(paginationDetail, new String[] {mUserSessionKey});
		}
	}

}
