/*
 * Creates templates from projects and projects from templates, deletes and lists templates, and
 * summarizes a template's folders and item counts. Both creation paths build a base project
 * through the core service, then call duplicateContents. That method maps application-level
 * folders and copies units, folder hierarchies, settings, categories, chosen items, boards, the
 * home page and the toolbar preference, then lets each application reconcile its data.
 * TemplateConstants strings in contentChoices decide what is copied. Each creation raises the
 * AutoMonitoringEventFilter override flag and resets it in a finally block, and duplication always
 * clears four templating cache entries keyed by source and target guids.
 */
package com.galroto.ctf.template.ejb.impl;

import com.galroto.ctf.access.service.AccessControlService;
import com.galroto.ctf.applicationregistry.service.ApplicationRegistryService;
import com.galroto.ctf.authentication.service.AuthenticationService;
import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.cache.service.CacheService;
import com.galroto.ctf.categorization.service.CategorizationService;
import com.galroto.ctf.common.exceptions.InvalidProjectException;
import com.galroto.ctf.common.exceptions.InvalidTaskboardPreferenceException;
import com.galroto.ctf.common.exceptions.InvalidTrackerEffortException;
import com.galroto.ctf.common.exceptions.InvalidTrackerException;
import com.galroto.ctf.common.exceptions.InvalidTrackerStatusException;
import com.galroto.ctf.common.exceptions.InvalidUsernameException;
import com.galroto.ctf.common.exceptions.KanbanboardNotConfiguredException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.ObjectAlreadyExistsException;
import com.galroto.ctf.common.exceptions.PermissionDeniedException;
import com.galroto.ctf.common.exceptions.TaskboardNotConfiguredException;
import com.galroto.ctf.common.exceptions.VersionMismatchException;
import com.galroto.ctf.common.server.team.domain.Team;
import com.galroto.ctf.configuration.service.ConfigurationHelperBean;
import com.galroto.ctf.core.model.Folder;
import com.galroto.ctf.core.model.Project;
import com.galroto.ctf.core.repository.ProjectRepository;
import com.galroto.ctf.core.service.CoreService;
import com.galroto.ctf.field.ejb.impl.FieldHelperBean;
import com.galroto.ctf.kanbanboard.service.KanbanboardService;
import com.galroto.ctf.page.service.PageService;
import com.galroto.ctf.planning.service.PlanningFolderService;
import com.galroto.ctf.search.service.SearchService;
import com.galroto.ctf.taskboard.service.TaskboardService;
import com.galroto.ctf.team.service.TeamService;
import com.galroto.ctf.tracker.service.TrackerService;
import com.jalvinex.sf.common.ChildProjectsFoundException;
import com.jalvinex.sf.common.InvalidNameException;
import com.jalvinex.sf.common.ParentRoleUsedInChildProjectsException;
import com.jalvinex.sf.common.filter.Filter;
import com.jalvinex.sf.common.util.ParameterStoreUtil;
import com.jalvinex.sf.server.apps.sfmain.core.CoreUtil;
import com.jalvinex.sf.server.apps.sfmain.core.TemplateListPostProcessor;
import com.jalvinex.sf.server.apps.sfmain.monitoring.automonitoring.AutoMonitoringEventFilter;
import com.jalvinex.sf.server.common.querygenerator.Aggregators;
import com.jalvinex.sf.server.common.querygenerator.Query;
import com.jalvinex.sf.server.common.querygenerator.QueryConstants;
import com.jalvinex.sf.server.common.querygenerator.clause.EqualityClause;
import com.jalvinex.sf.server.common.querygenerator.clause.JoinClause;
import com.jalvinex.sf.server.common.querygenerator.element.FieldElement;
import com.jalvinex.sf.server.fields.sfmain.FolderFields;
import com.jalvinex.sf.server.fields.sfmain.ItemFields;
import com.jalvinex.sf.server.fields.sfmain.ProjectFields;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.application.ApplicationManagerIF;
import com.jalvinex.sf.server.services.application.ApplicationTemplatingException;
import com.jalvinex.sf.server.services.categorization.CategoryList;
import com.jalvinex.sf.server.services.categorization.CategoryRow;
import com.jalvinex.sf.server.services.configuration.ConfigurationDO;
import com.jalvinex.sf.server.services.core.DataList;
import com.jalvinex.sf.server.services.core.GenericDataRow;
import com.jalvinex.sf.server.services.core.ProjectDO;
import com.jalvinex.sf.server.services.core.ProjectList;
import com.jalvinex.sf.server.services.core.ProjectStatus;
import com.jalvinex.sf.server.services.core.ProjectToolbarPreference;
import com.jalvinex.sf.server.services.field.DisabledAndRequiredException;
import com.jalvinex.sf.server.services.field.FieldException;
import com.jalvinex.sf.server.services.field.FieldValueAlreadyExistsException;
import com.jalvinex.sf.server.services.field.FieldValueLengthException;
import com.jalvinex.sf.server.services.field.FieldValueRequiredException;
import com.jalvinex.sf.server.services.field.HiddenAndRequiredException;
import com.jalvinex.sf.server.services.field.InvalidDefaultFieldValueException;
import com.jalvinex.sf.server.services.field.InvalidFieldPatternException;
import com.jalvinex.sf.server.services.field.InvalidFieldValueException;
import com.jalvinex.sf.server.services.field.InvalidFlagFieldHierarchyException;
import com.jalvinex.sf.server.services.field.InvalidParentFieldException;
import com.jalvinex.sf.server.services.search.SearchQuerySyntaxException;
import com.jalvinex.sf.server.services.template.TemplateConstants;
import com.jalvinex.sf.server.services.tracker.CannotDisableFieldException;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.CategoryKey;
import com.jalvinex.sf.server.types.FolderKey;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.PageApplication;
import com.jalvinex.sf.server.types.PageKey;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.ProjectType;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.ejb.EJB;
import javax.enterprise.context.Dependent;
import javax.inject.Inject;

/**
 * Bean to support templating in Ctf
 */
@Dependent
public class TemplateHelperBean {

	/**
	 * Resolves an ApplicationManagerIF for each registered application name; every per-application
	 * copy step in duplicateContents goes through it.
	 */
	@EJB
	ApplicationRegistryService appRegistryService;

	@Inject
	ConfigurationHelperBean confService;

	@EJB
	CategorizationService categoryService;

	@EJB
	CoreService coreService;

	/**
	 * Holds the templating caches that duplicateContents clears in its finally block and from
	 * which copyProjectHomePage reads the copied home page id.
	 */
	@EJB
	CacheService cacheService;

	@EJB
	PlanningFolderService planFolderService;

	@EJB
	TrackerService trackerService;

	@EJB
	PageService pageService;

	@EJB
	AuthenticationService authService;

	@EJB
	SearchService searchService;

	@EJB
	AccessControlService accessControlService;

	/**
	 * Used only by getProjectTemplate to load a Project entity by id.
	 */
	@Inject
	ProjectRepository projectRepository;

	@Inject
	FieldHelperBean fieldHelperBean;

	@Inject
	TaskboardService taskboardService;

	@EJB
	KanbanboardService kanbanboardService;

	/**
	 * Creates an empty template with no content choices and a null status, checks title uniqueness
	 * and enables the Page application. Because contentChoices is empty, duplicateContents copies
	 * only what it copies unconditionally, such as units, non-planning and non-team folder
	 * hierarchies, settings, categories and the toolbar preference, and it builds a fresh default
	 * home page.
	 */
	public ProjectDO createProjectTemplate(ProjectKey sourceProjectId, String title,
			String description) throws RBACPermissionDeniedException,
			ObjectAlreadyExistsException, ApplicationTemplatingException {

		return this
				.createProjectTemplate(sourceProjectId, title, description, new String[0],
						null, true, true);
	}

	/**
	 * Shared creation path. It denies the call in hosted mode unless the current user is a super
	 * user, then creates the base project under the templates branch. It copies the source's
	 * access level onto the new project, applies templateStatus and duplicates the chosen
	 * contents. Checked lookup and update failures on the base project are wrapped in
	 * SfSystemException.
	 */
	private ProjectDO createProjectTemplate(ProjectKey sourceProjectId, String title,
			String description, String[] contentChoices, String templateStatus,
			boolean verifyTitleUniqueness, boolean enablePageAppForProject)
			throws RBACPermissionDeniedException, ObjectAlreadyExistsException,
			ApplicationTemplatingException {

		try {
			// Raised for the whole creation; the finally block resets it to FALSE whether creation
			// returns or throws.
			AutoMonitoringEventFilter.OVERRIDE_SET_TO_FALSE.set(Boolean.TRUE);

			ConfigurationDO configData = confService.getConfiguration();
			// A null current user is treated as not a super user, so in hosted mode the call is
			// then denied.
			UserDO currentUserDO = authService.getCurrentUserData(false,
					new UserSessionKey[0]);
			boolean isHostedMode = configData.getIsHostedMode();
			boolean isSuperUser = false;
			if (currentUserDO != null) {
				isSuperUser = currentUserDO.getIsSuperUser();
			}
			if (isHostedMode && !isSuperUser) {
				throw new RBACPermissionDeniedException();
			}

			// The parent is loaded before the uniqueness check. With verifyTitleUniqueness false,
			// as when a replaced template keeps its title, the check is skipped.
			Project parent = this.coreService
					.getProjectLocal(ProjectPath.TEMPLATES_BRANCH);
			if (verifyTitleUniqueness) {
				this.coreService
						.verifyUniqueProjectTitle(ProjectPath.TEMPLATES_BRANCH, title);
			}

			ProjectDO targetProjectData = null;
			try {
				Project sourceProject = coreService.getProjectLocal(sourceProjectId);
				// The fifth argument is true only when at least one content choice is given; the
				// public three-argument overload always passes false here.
				targetProjectData = this.coreService.createBaseProjectWithoutHomePage(
						parent, null, title, description, (contentChoices.length > 0),
						enablePageAppForProject);
				// Status and access level are set on the returned data object and persisted only
				// by the setProjectData call below; templateStatus is null for the three-argument
				// overload.
				targetProjectData.setStatus(templateStatus);
				targetProjectData.setAccessLevel(sourceProject.getAccessLevel());

				this.coreService
						.setProjectData(targetProjectData, new UserSessionKey[0]);
			} catch (InvalidNameException e) {
				throw new SfSystemException(e);
			} catch (VersionMismatchException e) {
				throw new SfSystemException(e);
			} catch (NoSuchObjectException e) {
				throw new SfSystemException(e);
			}

			// Runs with fromTemplate false, because the source here is an ordinary project being
			// turned into a template.
			this.duplicateContents(sourceProjectId, targetProjectData, contentChoices,
					false, enablePageAppForProject);

			return targetProjectData;
		} finally {
			AutoMonitoringEventFilter.OVERRIDE_SET_TO_FALSE.set(Boolean.FALSE);
		}

	}

	/**
	 * Creates a template, optionally replacing an existing one given by its id string. With no
	 * template to replace, the new template is ACTIVE and its title must be unique. When
	 * replacing, the old template's status is kept and a blank title falls back to the old title.
	 * The old template is deleted before the new one is created, so a reused title no longer
	 * collides.
	 */
	public ProjectDO createOrReplaceProjectTemplate(ProjectKey sourceProjectId,
			String title, String description, String[] contentChoices,
			String templateToReplace, boolean enablePageAppForProject)
			throws RBACPermissionDeniedException, ObjectAlreadyExistsException,
			ApplicationTemplatingException, NoSuchObjectException,
			ParentRoleUsedInChildProjectsException, ChildProjectsFoundException {
		String templateStatus = ProjectStatus.ACTIVE.toString();
		boolean verifyTitleUniqueness = true;

		if (templateToReplace != null) {
			ProjectKey templateKey = new ProjectKey(templateToReplace);
			Project project = this.coreService.getProjectLocal(templateKey);
			templateStatus = project.getStatus();
			// Example: the old title is Sprint Kit. An empty title gives Sprint Kit with no
			// uniqueness check, and the title Sprint Kit also skips the check, while the title
			// Release Kit is checked against the templates branch.
			if (StringUtil.isEmpty(title)) {
				title = project.getTitle();
				verifyTitleUniqueness = false;
			} else if (project.getTitle().equals(title)) {
				verifyTitleUniqueness = false;
			}
			// Calls deleteProject with its flag argument false, the negation of sendNotification
			// true.
			this.deleteTemplate(templateKey, true);
		}
		return this
				.createProjectTemplate(sourceProjectId, title, description, contentChoices,
						templateStatus, verifyTitleUniqueness, enablePageAppForProject);
	}

	/**
	 * Creates a project under the projects branch from an active template and copies all template
	 * content. It then makes the creator a project admin and records an activity entry. Search
	 * indexing of the new project runs in the finally block whenever the base project was created,
	 * even if a later step throws.
	 */
	public ProjectDO createProjectFromTemplate(ProjectKey templateId, String name,
			String title, String description, String creator, Map additionalParams)
			throws RBACPermissionDeniedException, ObjectAlreadyExistsException,
			InvalidUsernameException, ApplicationTemplatingException,
			InvalidNameException {

		// Stored before any other work so later templating steps can read the extra parameters; a
		// null map leaves the store untouched.
		if (null != additionalParams) {
			ParameterStoreUtil.setTemplateParameters(additionalParams);
		}
		// Set before the try, but the finally block below still resets it to FALSE on every exit
		// from the try.
		AutoMonitoringEventFilter.OVERRIDE_SET_TO_FALSE.set(Boolean.TRUE);
		ProjectDO targetProjectData = null;
		try {

			ProjectDO templateDO;
			try {
				templateDO = coreService
						.getProjectData(templateId, new UserSessionKey[0]);
			} catch (NoSuchObjectException e) {
				throw new SfSystemException(e);
			}

			// Only an active template can be used to create a project.
			if (!ProjectStatus.ACTIVE.getValue().equals(templateDO.getStatus())) {
				throw new ApplicationTemplatingException("Template " + templateId
						+ " is not active: can not be used to create a project");
			}

			Project parent = this.coreService.getProjectLocal(ProjectPath.PROJECTS_BRANCH);
			// Unlike template creation, title uniqueness under the projects branch is always
			// checked here.
			coreService.verifyUniqueProjectTitle(ProjectPath.PROJECTS_BRANCH, title);
			targetProjectData = this.coreService.createBaseProject(parent, name, title,
					description, true, creator);

			// Adds a status field named status to the new project's docman.root folder, with the
			// value arrays Draft/Final and Open/Close and the defaults Draft and Open.
			fieldHelperBean.createStatusField(targetProjectData.getPath(), "docman.root",
					"status", new String[] { "Draft", "Final" }, new String[] { "Open",
							"Close" }, "Draft", "Open");

			try {
				targetProjectData.setAccessLevel(templateDO.getAccessLevel());
				// Stores the template's guid as the new project's template id; it is persisted
				// together with the access level by the setProjectData call.
				targetProjectData.setTemplateId(templateId.getGuid());
				coreService.setProjectData(targetProjectData, new UserSessionKey[0]);
			} catch (VersionMismatchException e) {
				throw new SfSystemException(e);
			} catch (NoSuchObjectException e) {
				throw new SfSystemException(e);
			}

			// Projects made from a template always receive all content. duplicateContents runs
			// with fromTemplate true and the Page application enabled.
			String contentChoices[] = { TemplateConstants.INCLUDE_ALL_CONTENT.toString() };
			this.duplicateContents(templateId, targetProjectData, contentChoices, true,
					true);

			if (creator != null) {
				try {
					// An ObjectAlreadyExistsException here is swallowed, so an existing admin
					// assignment does not abort creation.
					this.accessControlService.makeProjectAdmin(creator, targetProjectData
							.getPath(), new UserSessionKey[0]);
				} catch (ObjectAlreadyExistsException e) {
					// Ignore
				}
			}

			coreService.createProjectActivityEntry(targetProjectData.getPath());

			return targetProjectData;
		} finally {
			AutoMonitoringEventFilter.OVERRIDE_SET_TO_FALSE.set(Boolean.FALSE);
			// Index all contents of the newly created project
			if (targetProjectData != null) {
				// A non-null targetProjectData is the sign that the base project exists; failures
				// before createBaseProject skip indexing.
				searchService.indexProjectContents(targetProjectData.key(),
						new UserSessionKey[0]);
			}
		}
	}

	/**
	 * The flag passed to deleteProject is the inverse of sendNotification: true gives false, false
	 * gives true.
	 */
	public void deleteTemplate(ProjectKey templateId, boolean sendNotification)
			throws NoSuchObjectException, ParentRoleUsedInChildProjectsException,
			ChildProjectsFoundException {
		this.coreService
				.deleteProject(templateId, !sendNotification, new UserSessionKey[0]);
	}

	/**
	 * Delegates to the deleteProject overload that takes no flag argument.
	 */
	public void deleteTemplate(ProjectKey templateId) throws NoSuchObjectException,
			ParentRoleUsedInChildProjectsException, ChildProjectsFoundException {
		this.coreService.deleteProject(templateId, new UserSessionKey[0]);
	}

	/**
	 * Core copy routine shared by both creation paths. It first records application-level folder
	 * mappings and reads contentChoices into flags. It then copies in a fixed order: units and
	 * planning folder status, folder hierarchies, settings and the task board preference,
	 * categorizations, chosen items, the Kanban configuration, the home page, the toolbar
	 * preference, and finally each application's reconciliation. Checked failures are wrapped in
	 * SfSystemException, and the finally block always clears the templating caches for this source
	 * and target pair.
	 */
	private void duplicateContents(ProjectKey sourceProjectId,
			ProjectDO targetProjectData, String[] contentChoices, boolean fromTemplate,
			boolean enablePageAppForProject) throws RBACPermissionDeniedException,
			ApplicationTemplatingException {

		// The same name array drives folder mapping, folder copying, settings copying, item
		// copying and reconciliation, so every step sees the applications in the same order.
		String[] applicationNames = appRegistryService.getApplicationNames();
		boolean hasProjectHomePageOption = false;
		boolean hasPlanningFolderOption = false;
		boolean hasTeamOption = false;
		boolean hasTaskBoardOption = false;
		boolean hasKanbanBoardOption = false;

		try {
			// populate a map containing application level folder ids for source and
			// destination
			copyAllApplicationLevelsFoldersToMap(sourceProjectId, targetProjectData,
					applicationNames, enablePageAppForProject);

			// populate options chosen to duplicate contents into specific boolean
			// variables.
			for (String choice : contentChoices) {
				// INCLUDE_ALL_CONTENT turns on all five flags. Choices that only select item
				// content fall to default here and are handled in the second choice loop below.
				switch (TemplateConstants.fromString(choice)) {
				case INCLUDE_PLANNING_FOLDERS:
					hasPlanningFolderOption = true;
					break;
				case INCLUDE_TEAMS:
					hasTeamOption = true;
					break;
				case INCLUDE_PROJECT_PAGES:
					hasProjectHomePageOption = true;
					break;
				case INCLUDE_TASK_BOARD:
					hasTaskBoardOption = true;
					break;
				case INCLUDE_KANBAN_BOARD:
					hasKanbanBoardOption = true;
					break;
				case INCLUDE_ALL_CONTENT:
					hasProjectHomePageOption = true;
					hasPlanningFolderOption = true;
					hasTeamOption = true;
					hasTaskBoardOption = true;
					hasKanbanBoardOption = true;
					break;
				default:
					// for all other option values
					break;
				}
			}

			// (1) Copy tracker units
			trackerService.copyUnits(sourceProjectId, targetProjectData.key(),
					new UserSessionKey[0]);

			// Copy Planning Folder Status
			planFolderService.copyPlanningFolderStatus(sourceProjectId, targetProjectData
					.key(), new UserSessionKey[0]);

			// (2) Copy applications folders hierarchy
			ApplicationManagerIF mgr;
			// Planning and Team folder hierarchies are copied only when their options are set;
			// every other application's folders are always copied, whatever the choices.
			for (int i = 0; i < applicationNames.length; i++) {
				String applicationName = applicationNames[i];

				mgr = this.appRegistryService.getApplicationManager(applicationName);
				if (applicationName.equals("Planning")) {
					// if POF option is checked then only copy planning folders
					if (hasPlanningFolderOption) {
						mgr
								.copyApplicationFolders(sourceProjectId, targetProjectData
										.key());
					}
				} else if (applicationName.equals("Team")) {
					// if team option is checked then only copy teams
					if (hasTeamOption) {
						mgr
								.copyApplicationFolders(sourceProjectId, targetProjectData
										.key());
					}
				} else {
					mgr.copyApplicationFolders(sourceProjectId, targetProjectData.key());
				}
			}

			// (3) Copy application settings
			for (int i = 0; i < applicationNames.length; i++) {
				String applicationName = applicationNames[i];

				// Settings are copied for every registered application, regardless of the content
				// choices.
				ApplicationManagerIF manager = this.appRegistryService
						.getApplicationManager(applicationName);

				manager.copyApplicationSettings(sourceProjectId,
						targetProjectData.key());
			}

			// The task board preference is copied only when the task board option or
			// INCLUDE_ALL_CONTENT was chosen.
			if (hasTaskBoardOption) {
				// copy task board preference
				taskboardService.copyTaskBoardPreference(sourceProjectId, targetProjectData
						.key(), new String[0]);
			}

			// (4) Copy Project level categorizations
			copyCategorizationData(sourceProjectId, targetProjectData);
			// (5) Copy application contents.

			mgr = null;
			// A second pass over the choices selects which application's items to copy.
			// INCLUDE_ALL_CONTENT copies the items of every application except Page through
			// copyAllApplicationItems, and each single-content choice maps to one named manager.
			// Page items are left to the home page step below. Every case assigns mgr, so a
			// previous choice's manager is never reused.
			for (String choice : contentChoices) {
				// check content option and copy contents accordingly.
				switch (TemplateConstants.fromString(choice)) {
				case INCLUDE_PROJECT_PAGES:
					hasProjectHomePageOption = true;
					mgr = null;
					break;
				case INCLUDE_ALL_CONTENT:
					hasProjectHomePageOption = true;
					this.copyAllApplicationItems(sourceProjectId,
							targetProjectData.key(), applicationNames);
					mgr = null;
					break;
				case INCLUDE_TRACKER_CONTENT:
					// Example: the choices INCLUDE_TRACKER_CONTENT and INCLUDE_WIKI_CONTENT copy
					// items through the Tracker manager and then the Wiki manager, one per loop
					// pass.
					mgr = this.appRegistryService.getApplicationManager("Tracker");
					break;
				case INCLUDE_DOCUMENTS_CONTENT:
					mgr = this.appRegistryService.getApplicationManager("DocMan");
					break;
				case INCLUDE_TASKS_CONTENT:
					mgr = this.appRegistryService.getApplicationManager("TaskMgr");
					break;
				case INCLUDE_DISCUSSIONS_CONTENT:
					mgr = this.appRegistryService.getApplicationManager("Discussion");
					break;
				case INCLUDE_WIKI_CONTENT:
					mgr = this.appRegistryService.getApplicationManager("Wiki");
					break;
				case INCLUDE_SAVED_SEARCHES:
					mgr = this.appRegistryService.getApplicationManager("Search");
					break;
				default:
					// for all other option values
					mgr = null;
					break;
				}

				// copy content for the selected application
				if (mgr != null) {
					mgr.copyApplicationItems(sourceProjectId, targetProjectData.key());
				}
			}
			// copy Kanban Board Configuration
			if (hasKanbanBoardOption) {
				// The Kanban call takes guid strings rather than key objects.
				kanbanboardService.copyKanbanBoardConfiguration(
						sourceProjectId.getGuid(), targetProjectData.key().getGuid(),
						new String[0]);
			}
			// (6) Copy Project Home page contents if selected as option
			PageKey sourcePageKey = pageService.getProjectHomeKey(sourceProjectId,
					new UserSessionKey[0]);
			// Page items and the home page are copied only when the option is set and the source
			// has a home page. Otherwise a default home page is created if the Page application is
			// enabled; if neither holds, the target gets no home page from this step.
			if (hasProjectHomePageOption && (sourcePageKey != null)) {
				this.copyProjectHomePage(sourceProjectId, targetProjectData.key());
				// Link rewriting runs only on this branch, right after the page items are copied,
				// and fromTemplate is passed through to the page service.
				this.transformHtmlLinks(sourceProjectId, targetProjectData, contentChoices,
						fromTemplate);
			} else if (enablePageAppForProject) { // Only create new home page
				// if Page is enabled
				this.addNewHomePage(targetProjectData.key());
			}

			// copy project preference
			this.copyProjectPreference(sourceProjectId, targetProjectData.key());

			// Allow application to perform any reconciliation to their data.
			for (int i = 0; i < applicationNames.length; i++) {
				String applicationName = applicationNames[i];

				ApplicationManagerIF manager = this.appRegistryService
						.getApplicationManager(applicationName);

				// Reconciliation runs last, after every folder, setting and item copy, for every
				// registered application.
				manager.reconcileApplicationData(sourceProjectId, targetProjectData
						.key());
			}
		} catch (NoSuchObjectException e) {
			// Each checked failure from the copy steps becomes the cause of an SfSystemException,
			// so callers see only the declared RBAC and templating exceptions or unchecked ones.
			throw new SfSystemException(e);
		} catch (VersionMismatchException e) {
			throw new SfSystemException(e);
		} catch (FieldException e) {
			throw new SfSystemException(e);
		} catch (InvalidFieldValueException e) {
			throw new SfSystemException(e);
		} catch (CannotDisableFieldException e) {
			throw new SfSystemException(e);
		} catch (FieldValueAlreadyExistsException e) {
			throw new SfSystemException(e);
		} catch (FieldValueRequiredException e) {
			throw new SfSystemException(e);
		} catch (InvalidDefaultFieldValueException e) {
			throw new SfSystemException(e);
		} catch (DisabledAndRequiredException e) {
			throw new SfSystemException(e);
		} catch (FieldValueLengthException e) {
			throw new SfSystemException(e);
		} catch (InvalidFlagFieldHierarchyException e) {
			throw new SfSystemException(e);
		} catch (InvalidFieldPatternException e) {
			throw new SfSystemException(e);
		} catch (InvalidParentFieldException e) {
			throw new SfSystemException(e);
		} catch (HiddenAndRequiredException e) {
			throw new SfSystemException(e);
		} catch (InvalidProjectException e) {
			throw new SfSystemException(e);
		} catch (InvalidTrackerEffortException e) {
			throw new SfSystemException(e);
		} catch (InvalidTrackerException e) {
			throw new SfSystemException(e);
		} catch (InvalidTaskboardPreferenceException e) {
			throw new SfSystemException(e);
		} catch (TaskboardNotConfiguredException e) {
			throw new SfSystemException(e);
		} catch (InvalidTrackerStatusException e) {
			throw new SfSystemException(e);
		} catch (KanbanboardNotConfiguredException e) {
			throw new SfSystemException(e);
		} catch (PermissionDeniedException e) {
			throw new SfSystemException(e);
		} finally {
			// clear the templating caches
			this.cacheService.removeCachedObject("TemplatedPageCache", sourceProjectId
					.getGuid()
					+ targetProjectData.key().getGuid());
			// copyProjectHomePage reads this home page id cache under the source guid followed by
			// the target guid, the same concatenation used here. TemplateHtmlPageCache is keyed by
			// the target guid alone.
			this.cacheService.removeCachedObject("TemplatedProjectHomePageIdCache",
					sourceProjectId.getGuid() + targetProjectData.key().getGuid());
			this.cacheService.removeCachedObject("TemplateHtmlPageCache", targetProjectData
					.key().getGuid());
			this.cacheService.removeCachedObject("TemplatedObjectsCache", sourceProjectId
					.getGuid()
					+ targetProjectData.key().getGuid());
		}
	}

	/**
	 * Adds the target project to each category the source belongs to, rebuilding each CategoryKey
	 * from the row's guid. A duplicate in the list surfaces as an SfSystemException carrying the
	 * ObjectAlreadyExistsException, and an empty list adds nothing.
	 */
	private void copyCategorizationData(ProjectKey sourceProjectId,
			ProjectDO targetProjectData) throws NoSuchObjectException {

		CategoryList categoryList = this.categoryService.getProjectCategories(
				sourceProjectId, new UserSessionKey[0]);

		Iterator iterator = categoryList.iterator();
		while (iterator.hasNext()) {
			CategoryRow categoryRow = (CategoryRow) iterator.next();
			CategoryKey categoryKey = new CategoryKey(categoryRow.getId().getGuid());

			try {
				categoryService.addProjectToCategory(targetProjectData.key(), categoryKey,
						new UserSessionKey[0]);
			} catch (ObjectAlreadyExistsException e) {
				// should not happen
				throw new SfSystemException(
						"Duplicate categories found in list while templating project", e);
			}
		}
	}

	/**
	 * Copies only the ProjectToolbar preference: it is read from the source project's root folder
	 * and written to the target's root folder through setPreference.
	 */
	private void copyProjectPreference(ProjectKey sourceProjectKey,
			ProjectKey targetProjectKey) throws RBACPermissionDeniedException,
			ApplicationTemplatingException, NoSuchObjectException {
		ProjectPath sourceProject = coreService.getProjectPath(sourceProjectKey,
				new UserSessionKey[0]);
		FolderKey folderKey = coreService.getFolderKey(sourceProject
				.getRootFolderPath(), new UserSessionKey[0]);

		ProjectToolbarPreference toolPref = null;
		try {
			// The cast fails with ClassCastException if the stored value has another type; a null
			// value passes the cast and is handed on as is.
			toolPref = (ProjectToolbarPreference) coreService.getPreferenceValue(
					ProjectType.getType(), null, folderKey, "ProjectToolbar",
					new UserSessionKey[0]);
		} catch (InvalidUsernameException e) {
			// This cannot happen
			throw new SfSystemException(e);
		}
		this.setPreference("ProjectToolbar", targetProjectKey, toolPref);
	}

	/**
	 * Writes one preference on the root folder of the given project, first resolving the project
	 * key to a path and the root folder path to a folder key.
	 */
	private void setPreference(String preferenceName, ProjectKey projectKey, Object value)
			throws NoSuchObjectException {
		try {
			ProjectPath targetProjectPath = coreService.getProjectPath(projectKey,
					new UserSessionKey[0]);
			FolderKey targetFolderKey = coreService.getFolderKey(targetProjectPath
					.getRootFolderPath(), new UserSessionKey[0]);

			coreService.setPreference(ProjectType.getType(), null, targetFolderKey,
					preferenceName, value, new UserSessionKey[0]);
		} catch (InvalidUsernameException e) {
			// This cannot happen
			throw new SfSystemException(e);
		}
		return;
	}

	/**
	 * Copies the Page application items, then looks up TemplatedProjectHomePageIdCache under the
	 * source guid plus target guid key and points the target's home page at that id. If no id is
	 * cached, the target's home key is left unchanged. This must run inside duplicateContents,
	 * before its finally block removes that cache entry.
	 */
	private void copyProjectHomePage(ProjectKey sourceProjectKey,
			ProjectKey targetProjectKey) throws RBACPermissionDeniedException,
			ApplicationTemplatingException, NoSuchObjectException {
		ApplicationManagerIF mgr = this.appRegistryService
				.getApplicationManager("Page");
		mgr.copyApplicationItems(sourceProjectKey, targetProjectKey);

		// Get the cached home page id from cache
		String cachedPageId = (String) this.cacheService.getCachedObject(
				"TemplatedProjectHomePageIdCache", sourceProjectKey.getGuid()
						+ targetProjectKey.getGuid());
		if (cachedPageId != null) {
			pageService.setProjectHomeKey(coreService.getProjectPath(targetProjectKey,
					new UserSessionKey[0]), new PageKey(cachedPageId), new UserSessionKey[0]);
		}
	}

	/**
	 * Reloads the project data by key and has the core service create a default home page; a
	 * missing project becomes an SfSystemException.
	 */
	private void addNewHomePage(ProjectKey targetProjectKey) {

		ProjectDO targetProjectData = null;
		try {
			targetProjectData = coreService.getProjectData(targetProjectKey,
					new UserSessionKey[0]);
		} catch (NoSuchObjectException e) {
			throw new SfSystemException(e);
		}
		this.coreService.createDefaultProjectHome(targetProjectData, false);

	}

	/**
	 * Copies items for every application except Page, whose items are copied only by
	 * copyProjectHomePage.
	 */
	private void copyAllApplicationItems(ProjectKey sourceProjectId,
			ProjectKey targetProjectKey, String[] applicationNames)
			throws RBACPermissionDeniedException, ApplicationTemplatingException,
			NoSuchObjectException {
		for (int i = 0; i < applicationNames.length; i++) {
			String applicationName = applicationNames[i];
			if (!applicationName.equals("Page")) {
				ApplicationManagerIF mgr = this.appRegistryService
						.getApplicationManager(applicationName);
				mgr.copyApplicationItems(sourceProjectId, targetProjectKey);
			}
		}
	}

	/**
	 * Loads a project by id through the repository, with no check that it lies in the templates
	 * branch, and converts it; an unknown id becomes an SfSystemException.
	 */
	public ProjectDO getProjectTemplate(String templateId) {

		Project project;
		try {
			project = projectRepository.findById(templateId);
		} catch (NoSuchObjectException e) {
			throw new SfSystemException(e);
		}

		return convertToProjectDO(project);
	}

	/**
	 * Copies ten fields from the entity onto a new ProjectDO and wraps the path string in a
	 * ProjectPath; other ProjectDO fields keep their defaults.
	 */
	private ProjectDO convertToProjectDO(Project project) {
		ProjectDO projectData = new ProjectDO();
		projectData.setPath(new ProjectPath(project.getPath()));
		projectData.setTitle(project.getTitle());
		projectData.setDescription(project.getDescription());
		projectData.setTemplateId(project.getTemplateId());
		projectData.setHomePage(project.getHomePage());
		projectData.setLocked(project.getLocked());
		projectData.setStatus(project.getStatus());
		projectData.setPreserveHtmlHead(project.getPreserveHtmlHead());
		projectData.setAccessLevel(project.getAccessLevel());
		projectData.setDeleted(project.getDeleted());
		return projectData;
	}

	public ProjectList listTemplates(Filter filter) throws SearchQuerySyntaxException {
		return listTemplates(filter, false);
	}

	/**
	 * Lists non-deleted projects whose path starts with the templates branch name followed by a
	 * dot, ordered by title and narrowed by the caller's filter. With includeProjectCount true, a
	 * TemplateListPostProcessor is attached to the query.
	 */
	public ProjectList listTemplates(Filter filter, boolean includeProjectCount)
			throws SearchQuerySyntaxException {
		ProjectFields project = new ProjectFields();
		Query query = ProjectList.getBaseQuery(project);
		query.addWhere(new EqualityClause(query.getFieldElement("deleted"), EqualityClause.EQUALS,
				QueryConstants.BOOLEAN_FALSE));
		// Example: for a templates branch named T, the pattern is T.%, which matches T.alpha but
		// not the branch project T itself.
		query.addWhere(new EqualityClause(query.getFieldElement("projectPathString"), EqualityClause.LIKE,
				ProjectPath.TEMPLATES_BRANCH.getProjectName() + "." + "%"));
		query.addOrderByColumn(query.getFieldElement("title"));
		query.addFilter(filter);

		if (includeProjectCount) {
			query.addPostProcessor(new TemplateListPostProcessor(includeProjectCount));
		}

		return (ProjectList) query.execute(new ProjectList());
	}

	/**
	 * Thin delegate to the page service, passing no session keys.
	 */
	private void transformHtmlLinks(ProjectKey sourceProjectId,
			ProjectDO targetProjectData, String[] contentChoices, boolean fromTemplate) {
		pageService.transformHtmlLinks(sourceProjectId, targetProjectData, contentChoices,
				fromTemplate, new UserSessionKey[0]);
	}

	/**
	 * Builds a map from each application-level folder guid in the source project to the matching
	 * folder guid in the target, and registers it with CoreUtil.addInObjectsMap for this source
	 * and target pair. Only applications whose manager asks for it are mapped. Page is skipped
	 * when the Page application is disabled, and an application with no source folder is left out.
	 * Lookup failures for the target folder are not caught here.
	 */
	@SuppressWarnings("unchecked")
	private void copyAllApplicationLevelsFoldersToMap(ProjectKey sourceProjectId,
			ProjectDO targetProjectData, String[] applicationNames,
			boolean enablePageAppForProject) throws NoSuchObjectException {
		ProjectDO sourceProject = coreService.getProjectData(sourceProjectId,
				new UserSessionKey[0]);

		ApplicationManagerIF mgr;
		FolderPath sourcePath;
		FolderPath targetPath;

		Map applLevelFolderMap = new HashMap();

		for (int i = 0; i < applicationNames.length; i++) {
			String applicationName = applicationNames[i];
			mgr = this.appRegistryService.getApplicationManager(applicationName);

			if (mgr.isCopyApplicationLevelFolderToObjectsMap()) {
				// Skip over Pages when the Page application is not enabled
				if (!enablePageAppForProject
						&& PageApplication.getName().equals(applicationName)) {
					continue;
				}

				sourcePath = mgr.getApplicationPath(sourceProject.getPath());
				targetPath = mgr.getApplicationPath(targetProjectData.getPath());

				Folder sourceFolderLocal = null;
				try {
					sourceFolderLocal = coreService.findByPath(sourcePath
							.getProjectPathString(), sourcePath.getFolderPathString());
				} catch (NoSuchObjectException e) {
					// If no DB level folder for the app, it fine, skip over for next app
					// level folder.
				}

				if (sourceFolderLocal != null) {
					applLevelFolderMap.put(coreService.getFolderKey(sourceFolderLocal)
							.getGuid(), coreService.getFolderKey(targetPath,
							new UserSessionKey[0]).getGuid());
				}
			}
		}

		// duplicateContents calls this method first, so the map is registered before any folder or
		// item is copied.
		CoreUtil.addInObjectsMap(sourceProjectId, targetProjectData.key(),
				applLevelFolderMap);
	}

	/**
	 * Groups the titles of the template's top-level folders by application into a map keyed
	 * trackers, discussions, documents, releases, tasks and projectPages. A key appears only when
	 * at least one matching folder exists, and folders of other applications are ignored.
	 */
	public Map listTemplateFolderDetail(ProjectKey templateId)
			throws NoSuchObjectException {
		ProjectFields projectFields = new ProjectFields();
		FolderFields folderFields = new FolderFields();

		Query query = new Query();
		FieldElement folderPath = query.addMember(folderFields.path(), "folderPath");
		query.addSelect(folderPath);
		FieldElement folderTitle = query.addMember(folderFields.title(), "folderTitle");
		query.addSelect(folderTitle);
		// The folder's project id is joined to the project id, which is then restricted to the
		// template key's string form.
		FieldElement folderProjectId = query.addMember(folderFields.project().id(),
				"folderProjectId");
		FieldElement projectId = query.addMember(projectFields.id(), "projectid");
		query.addWhere(new JoinClause(projectId, folderProjectId));
		query.addWhere(new EqualityClause(projectId, EqualityClause.EQUALS, templateId.toString()));

		DataList retList = query.execute();
		Iterator it = retList.iterator();

		Map<String, List<String>> mapping = new HashMap<String, List<String>>(retList
				.size());

		// Each list is sized to the full row count, an upper bound for any one application.
		List<String> trackers = new ArrayList<String>(retList.size());
		List<String> discussions = new ArrayList<String>(retList.size());
		List<String> docs = new ArrayList<String>(retList.size());
		List<String> frs = new ArrayList<String>(retList.size());
		List<String> taskFolders = new ArrayList<String>(retList.size());
		List<String> projectPages = new ArrayList<String>(retList.size());

		while (it.hasNext()) {
			GenericDataRow dataRow = (GenericDataRow) it.next();
			// Folder path and title
			String fPath = (String) dataRow.get(0);
			String fTitle = (String) dataRow.get(1);
			// Not selecting subfolders by adding top level folder check
			if (fPath.startsWith("tracker.")) {
				// Example: tracker.bugs is kept, while tracker.bugs.ui matches tracker[.].*[.].*
				// and is skipped. The startsWith checks need a dot after the prefix, so a bare
				// root such as tracker is never listed.
				if (this.isPathTopLevelFolder(fPath, "tracker")) {
					trackers.add(fTitle);
					// Putting the same list again on every match is harmless, and it makes the key
					// appear only once a folder is found.
					mapping.put("trackers", trackers);
				}
			} else if (fPath.startsWith("discussion.")) {
				if (this.isPathTopLevelFolder(fPath, "discussion")) {
					discussions.add(fTitle);
					mapping.put("discussions", discussions);
				}
			} else if (fPath.startsWith("docman.root.")) {
				// Documents live under docman.root, so the docman prefix is dropped and the check
				// runs against root. Example: docman.root.specs becomes root.specs and is kept,
				// while docman.root.specs.old becomes root.specs.old, matches the nested pattern
				// and is skipped.
				if (this.isPathTopLevelFolder(
						fPath.substring(fPath.indexOf('.') + 1), "root")) {
					docs.add(fTitle);
					mapping.put("documents", docs);
				}
			} else if (fPath.startsWith("frs.")) {
				if (this.isPathTopLevelFolder(fPath, "frs")) {
					frs.add(fTitle);
					mapping.put("releases", frs);
				}
			} else if (fPath.startsWith("taskmgr.")) {
				if (this.isPathTopLevelFolder(fPath, "taskmgr")) {
					taskFolders.add(fTitle);
					mapping.put("tasks", taskFolders);
				}
			} else if (fPath.startsWith("page.")) {
				if (this.isPathTopLevelFolder(fPath, "page")) {
					projectPages.add(fTitle);
					mapping.put("projectPages", projectPages);
				}
			} // end for else-if
		}// end for while

		return mapping;
	}

	/**
	 * Check if the folder path is a top level app folder.
	 * 
	 * @param folderPath the folder path to check
	 * @param appTool the application prefix of the path
	 * @return Return true if folder path is top level.
	 */
	private boolean isPathTopLevelFolder(String folderPath, String appTool) {
		// IF for indexof eliminates expensive regex to check if the app level folder
		return (folderPath.indexOf('.') > 0)
				&& !folderPath.matches(appTool + "[.].*[.].*");
	}

	/**
	 * Counts the template's items per application area by running one COUNT query per folder-path
	 * pattern, then counts teams by iterating the team service result. It returns seven counts as
	 * strings, keyed trackers, documents, tasks, discussions, wiki, projectPages and team.
	 */
	public Map listTemplateItemDetail(ProjectKey templateId)
			throws NoSuchObjectException {

		DataList retList = null;

		Query query = null;
		FieldElement folderPath = null;

		FolderFields folderFields = new FolderFields();
		Map<String, String> mapping = new HashMap<String, String>(10);

		// Fetching tracker folders
		query = this.getBaseItemCountQuery(templateId);
		folderPath = query.addMember(folderFields.path(), "folderPath");
		query.addWhere(new EqualityClause(folderPath, EqualityClause.LIKE, "tracker.%"));
		retList = query.execute();
		// The aggregate query yields a single row whose first column holds the Integer count; the
		// same read repeats for every area below.
		mapping.put("trackers", ((Integer) ((GenericDataRow) retList.get(0)).get(0))
				.toString());

		// Fetching Documents/folders
		query = this.getBaseItemCountQuery(templateId);
		folderPath = query.addMember(folderFields.path(), "folderPath");
		query.addWhere(new EqualityClause(folderPath, EqualityClause.LIKE, "docman.%"));
		retList = query.execute();
		mapping.put("documents", ((Integer) ((GenericDataRow) retList.get(0)).get(0))
				.toString());

		// Fetching tasks folders
		query = this.getBaseItemCountQuery(templateId);
		folderPath = query.addMember(folderFields.path(), "folderPath");
		query.addWhere(new EqualityClause(folderPath, EqualityClause.LIKE, "taskmgr.%"));
		retList = query.execute();
		mapping.put("tasks", ((Integer) ((GenericDataRow) retList.get(0)).get(0))
				.toString());

		// Fetching discussion items in sub-folders (3 level folder)
		query = this.getBaseItemCountQuery(templateId);
		folderPath = query.addMember(folderFields.path(), "folderPath");
		// Example: an item in discussion.forum.topic is counted and one in discussion.forum is
		// not, because the pattern needs a second dot after discussion.
		query.addWhere(new EqualityClause(folderPath, EqualityClause.LIKE, "discussion.%.%"));
		retList = query.execute();
		mapping.put("discussions", ((Integer) ((GenericDataRow) retList.get(0)).get(0))
				.toString());

		// Fetching wiki
		query = this.getBaseItemCountQuery(templateId);
		folderPath = query.addMember(folderFields.path(), "folderPath");
		// Wiki uses exact equality rather than a prefix, so only items in the folder whose path is
		// exactly wiki are counted.
		query.addWhere(new EqualityClause(folderPath, EqualityClause.EQUALS, "wiki"));
		retList = query.execute();
		mapping.put("wiki", ((Integer) ((GenericDataRow) retList.get(0)).get(0))
				.toString());

		// Fetching Project Pages
		query = this.getBaseItemCountQuery(templateId);
		folderPath = query.addMember(folderFields.path(), "folderPath");
		query.addWhere(new EqualityClause(folderPath, EqualityClause.LIKE, "page.%"));
		retList = query.execute();
		mapping.put("projectPages", ((Integer) ((GenericDataRow) retList.get(0)).get(0))
				.toString());

		// Fetching Teams related to a project
		// to count the number of teams firstly fetch the teams having same project
		// name then add a counter to the Integer type variable
		TeamService teamService = ServiceUtil.getTeamService();
		// The count is built by walking the returned Iterable, which offers no size method.
		Integer teamsCount = 0;
		try {
			Iterable<Team> teams = teamService.getTeamsIgnoreLicense(templateId.getGuid(),
					new String[0]);
			for (@SuppressWarnings("unused")
			Team team : teams) {
				teamsCount = teamsCount + 1;
			}
		} catch (InvalidProjectException e) {
			// Both failures are rethrown as SfSystemException without the original exception
			// attached.
			throw new SfSystemException();
		} catch (PermissionDeniedException e) {
			throw new SfSystemException();
		}

		// Since query string is not passed for counting team so passing as string
		mapping.put("team", teamsCount.toString());

		return mapping;
	}

	/**
	 * Base query shared by the item counts. It selects the COUNT of item ids, joins each item to
	 * its folder and limits the folders to the template project. Callers add the folder path
	 * member and their own path condition before executing.
	 */
	private Query getBaseItemCountQuery(ProjectKey templateId) {
		FolderFields folderFields = new FolderFields();
		ItemFields itemFields = new ItemFields();

		Query query = new Query();
		FieldElement itemId = query.addMember(itemFields.id(), "itemId");
		FieldElement itemCount = query.addOperator(Aggregators.COUNT, itemId, "itemCount");
		query.addSelect(itemCount);

		FieldElement folderId = query.addMember(folderFields.id(), "folderId");
		FieldElement itemFolderId = query.addMember(itemFields.folder().id(),
				"itemFolderId");
		query.addWhere(new JoinClause(folderId, itemFolderId));

		FieldElement projectId = query.addMember(folderFields.project().id(), "projectId");
		query.addWhere(new EqualityClause(projectId, EqualityClause.EQUALS, templateId.toString()));

		return query;
	}

}
