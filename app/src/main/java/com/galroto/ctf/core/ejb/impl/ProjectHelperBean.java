/*
 * Stateless bean that owns the project hierarchy: it creates and deletes projects and branch
 * containers, re-parents projects, answers membership and listing queries, and adds or removes
 * members. Each project is a Project row whose dotted path places it in the tree, and parent links
 * live in AncestorProject rows typed "primary" for a direct non-branch parent and "ancestor" for
 * branch parents and inherited ancestors. Creation runs the private createProject, which writes
 * the row and fixes its final path, then adds the root folder, applications, default user-class
 * roles, an optional home page and the parent link. Re-parenting deletes and rebuilds
 * AncestorProject rows under one shared lock. ProjectCache maps paths to keys, "ProjectDOCache"
 * holds lightweight ProjectDO copies and ProjectHierarchyCache short-cuts parent lookups, while
 * the RBAC and toolbar caches are cleared after a parent change made through addProjectParent or
 * removeProjectParents.
 */
package com.galroto.ctf.core.ejb.impl;

import com.galroto.ctf.access.service.AccessControlService;
import com.galroto.ctf.applicationregistry.service.ApplicationRegistryService;
import com.galroto.ctf.attachment.service.AttachmentService;
import com.galroto.ctf.authentication.service.AuthenticationService;
import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.cache.UserDisplayPermissionCache;
import com.galroto.ctf.cache.service.CacheService;
import com.galroto.ctf.common.CTFObject;
import com.galroto.ctf.common.exceptions.InvalidUsernameException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.ObjectAlreadyExistsException;
import com.galroto.ctf.common.exceptions.TemplateDisabledException;
import com.galroto.ctf.common.exceptions.VersionMismatchException;
import com.galroto.ctf.common.helper.AbstractHelperBean;
import com.galroto.ctf.common.server.user.domain.User;
import com.galroto.ctf.configuration.service.ConfigurationHelperBean;
import com.galroto.ctf.core.IProject;
import com.galroto.ctf.core.ejb.ProjectHelper;
import com.galroto.ctf.core.model.AncestorProject;
import com.galroto.ctf.core.model.Folder;
import com.galroto.ctf.core.model.Project;
import com.galroto.ctf.core.model.ProjectMembership;
import com.galroto.ctf.core.model.ProjectMembershipRequest;
import com.galroto.ctf.core.repository.AncestorProjectRepository;
import com.galroto.ctf.core.repository.FolderRepository;
import com.galroto.ctf.core.repository.ProjectMembershipRepository;
import com.galroto.ctf.core.repository.ProjectMembershipRequestRepository;
import com.galroto.ctf.core.repository.ProjectRepository;
import com.galroto.ctf.core.service.CoreService;
import com.galroto.ctf.dataobject.attachment.AttachmentData;
import com.galroto.ctf.field.ejb.impl.FieldHelperBean;
import com.galroto.ctf.filestorage.service.FileStorageService;
import com.galroto.ctf.integration.model.ExternalSystem;
import com.galroto.ctf.integration.service.IntegrationService;
import com.galroto.ctf.messaging.service.MessagingService;
import com.galroto.ctf.monitoring.service.MonitoringService;
import com.galroto.ctf.news.service.NewsService;
import com.galroto.ctf.page.ejb.impl.PageHelperBean;
import com.galroto.ctf.page.service.PageService;
import com.galroto.ctf.pluggable.service.PluggableService;
import com.galroto.ctf.rbac.service.RBACService;
import com.galroto.ctf.scm.service.ScmService;
import com.galroto.ctf.user.service.UserService;
import com.jalvinex.sf.common.BadParameterException;
import com.jalvinex.sf.common.ChangeParentNotAllowedException;
import com.jalvinex.sf.common.ChildProjectsFoundException;
import com.jalvinex.sf.common.InvalidNameException;
import com.jalvinex.sf.common.InvalidParentProjectException;
import com.jalvinex.sf.common.InvalidParentProjectIdException;
import com.jalvinex.sf.common.InvalidProjectIdException;
import com.jalvinex.sf.common.Localizer;
import com.jalvinex.sf.common.ParentProjectPermissionDeniedException;
import com.jalvinex.sf.common.ParentRoleUsedInChildProjectsException;
import com.jalvinex.sf.common.SelfParentException;
import com.jalvinex.sf.common.access.rbac.Operation;
import com.jalvinex.sf.common.access.rbac.RBACConstants;
import com.jalvinex.sf.common.configuration.SfConfiguration;
import com.jalvinex.sf.common.configuration.SfGlobalOptions;
import com.jalvinex.sf.common.configuration.SfGlobalOptionsManager;
import com.jalvinex.sf.common.filestorage.RawFileStorage;
import com.jalvinex.sf.common.filter.Filter;
import com.jalvinex.sf.common.filter.PostProcessorFilter;
import com.jalvinex.sf.common.listing.DataListSortOrder;
import com.jalvinex.sf.common.user.UserStatus;
import com.jalvinex.sf.server.apps.sfmain.access.rbac.RbacPermissionQuery;
import com.jalvinex.sf.server.apps.sfmain.access.rbac.RbacPermissionQueryIF;
import com.jalvinex.sf.server.apps.sfmain.core.CoreUtil;
import com.jalvinex.sf.server.apps.sfmain.core.FolderDeleteListener;
import com.jalvinex.sf.server.apps.sfmain.core.ProjectAdminsInfo;
import com.jalvinex.sf.server.apps.sfmain.core.ProjectCache;
import com.jalvinex.sf.server.apps.sfmain.core.ProjectHierarchyCache;
import com.jalvinex.sf.server.apps.sfmain.core.ProjectListPostProcessor;
import com.jalvinex.sf.server.apps.sfmain.core.ProjectListQuery;
import com.jalvinex.sf.server.apps.sfmain.core.ProjectQuery;
import com.jalvinex.sf.server.apps.sfmain.monitoring.MonitoringEventFilter;
import com.jalvinex.sf.server.apps.wiki.WikiHelperLocal;
import com.jalvinex.sf.server.common.DataSource;
import com.jalvinex.sf.server.common.dao.DAO;
import com.jalvinex.sf.server.common.dao.RBACQueries;
import com.jalvinex.sf.server.common.dao.XidQueries;
import com.jalvinex.sf.server.common.pce.ComponentVisibility;
import com.jalvinex.sf.server.common.querygenerator.Query;
import com.jalvinex.sf.server.common.querygenerator.QueryConstants;
import com.jalvinex.sf.server.common.querygenerator.clause.EqualityClause;
import com.jalvinex.sf.server.common.querygenerator.clause.InClause;
import com.jalvinex.sf.server.common.querygenerator.clause.JoinClause;
import com.jalvinex.sf.server.common.querygenerator.element.FieldElement;
import com.jalvinex.sf.server.common.util.NewServiceLookupUtil;
import com.jalvinex.sf.server.common.util.TfKeyGenerator;
import com.jalvinex.sf.server.fields.pluggable.LinkPluggableComponentFields;
import com.jalvinex.sf.server.fields.sfmain.AncestorProjectFields;
import com.jalvinex.sf.server.fields.sfmain.ProjectFields;
import com.jalvinex.sf.server.fields.sfmain.ProjectMembershipFields;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.access.rbac.RoleDO;
import com.jalvinex.sf.server.services.access.rbac.RoleGroupList;
import com.jalvinex.sf.server.services.access.rbac.RoleGroupRow;
import com.jalvinex.sf.server.services.access.rbac.RoleList;
import com.jalvinex.sf.server.services.access.rbac.RoleNotFoundException;
import com.jalvinex.sf.server.services.access.rbac.RoleRow;
import com.jalvinex.sf.server.services.access.rbac.RoleUserList;
import com.jalvinex.sf.server.services.access.rbac.RoleUserRow;
import com.jalvinex.sf.server.services.application.ApplicationManagerIF;
import com.jalvinex.sf.server.services.configuration.ConfigurationDO;
import com.jalvinex.sf.server.services.core.ColumnComparator;
import com.jalvinex.sf.server.services.core.DataList;
import com.jalvinex.sf.server.services.core.DataListComparator;
import com.jalvinex.sf.server.services.core.DataListIterator;
import com.jalvinex.sf.server.services.core.DataListSorter;
import com.jalvinex.sf.server.services.core.DetailedProjectList;
import com.jalvinex.sf.server.services.core.ExtraDetailedProjectList;
import com.jalvinex.sf.server.services.core.InvalidPathException;
import com.jalvinex.sf.server.services.core.PathList;
import com.jalvinex.sf.server.services.core.PathRow;
import com.jalvinex.sf.server.services.core.ProjectDO;
import com.jalvinex.sf.server.services.core.ProjectList;
import com.jalvinex.sf.server.services.core.ProjectMemberList;
import com.jalvinex.sf.server.services.core.ProjectRow;
import com.jalvinex.sf.server.services.core.ProjectStatus;
import com.jalvinex.sf.server.services.core.ProjectToolbarPreference;
import com.jalvinex.sf.server.services.core.RemoveOnlyProjectAdminException;
import com.jalvinex.sf.server.services.event.ProjectEvent;
import com.jalvinex.sf.server.services.event.ProjectMembershipEvent;
import com.jalvinex.sf.server.services.filestorage.StoredFileDO;
import com.jalvinex.sf.server.services.group.GroupList;
import com.jalvinex.sf.server.services.integration.ExternalSystemInvalidException;
import com.jalvinex.sf.server.services.page.PageDO;
import com.jalvinex.sf.server.services.pluggable.LinkPluggableComponentList;
import com.jalvinex.sf.server.services.pluggable.LinkPluggableComponentRow;
import com.jalvinex.sf.server.services.search.SearchEvent;
import com.jalvinex.sf.server.services.search.SearchQuerySyntaxException;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.services.user.UserList;
import com.jalvinex.sf.server.services.user.UserRow;
import com.jalvinex.sf.server.services.wiki.WikiPageDO;
import com.jalvinex.sf.server.types.ExternalSystemKey;
import com.jalvinex.sf.server.types.FolderKey;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.FolderType;
import com.jalvinex.sf.server.types.GuidKey;
import com.jalvinex.sf.server.types.ItemPath;
import com.jalvinex.sf.server.types.LinkedApplicationApplication;
import com.jalvinex.sf.server.types.NamedValues;
import com.jalvinex.sf.server.types.PageApplication;
import com.jalvinex.sf.server.types.PageKey;
import com.jalvinex.sf.server.types.Path;
import com.jalvinex.sf.server.types.PathHelper;
import com.jalvinex.sf.server.types.PluggableLinkType;
import com.jalvinex.sf.server.types.ProjectGroupType;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.ProjectMembershipKey;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.ProjectType;
import com.jalvinex.sf.server.types.SfProjectNameHandler;
import com.jalvinex.sf.server.types.UserKey;
import com.jalvinex.sf.server.types.UserSessionKey;
import com.jalvinex.sf.server.types.WikiApplication;
import com.jalvinex.sf.server.types.WikiPageKey;

import java.io.IOException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import javax.ejb.EJB;
import javax.ejb.Stateless;
import javax.inject.Inject;
import javax.persistence.NoResultException;

@Stateless
public class ProjectHelperBean extends AbstractHelperBean implements ProjectHelper {
	/**
	 * Monitor for every parent change: both addProjectParent and removeProjectParents hold it
	 * across their delete-then-recreate of AncestorProject rows. As a static string constant it is
	 * the same object for every bean instance, so two re-parentings in one JVM cannot interleave.
	 * Java monitors are reentrant, so removeProjectParents can call addProjectParent while already
	 * holding it.
	 */
	private static final String smChangeParentLock = "smCHANGE_PARENT_LOCK";
	private static final String REQUEST_PROJECT_ID = "projectId";
	/**
	 * Global options are read once when the class loads; a change to them needs a restart before
	 * REMOTE_PUBLISHING_REPO_ROOT sees it.
	 */
	private static final SfGlobalOptions smConfig = SfGlobalOptionsManager.getOptions();
	/**
	 * Base directory for remote-publishing repositories; constructRepoPath joins it with a
	 * candidate repository name through Paths.get to test whether that path is already taken.
	 */
	private static final String REMOTE_PUBLISHING_REPO_ROOT = smConfig.getOption("subversion_branding.repository_base");
	@Inject Logger logger;
	@Inject ProjectRepository projectRepository;
	@Inject FolderRepository folderRepository;
	@Inject AncestorProjectRepository ancestorProjectRepository;
	@Inject ProjectMembershipRepository projectMembershipRepository;
	@Inject ProjectMembershipRequestRepository projectMembershipRequestRepository;
	@Inject ProjectGroupHelperBean projectGroupHelper;
	@Inject FolderHelperBean folderHelper;
	@Inject ItemHelperBean itemHelper;
	@Inject PreferenceHelperBean preferenceHelper;

	@EJB CoreService coreService;
	@Inject ConfigurationHelperBean configurationHelperBean;
	@EJB ApplicationRegistryService applicationRegistryService;
	@EJB AttachmentService attachmentService;
	@EJB MonitoringService monitoringService;
	@EJB MessagingService messagingService;
	@EJB FileStorageService fileStorageService;
	@EJB IntegrationService integrationService;
	@EJB NewsService newsService;
	@EJB AuthenticationService authenticationService;
	@EJB UserService userService;
	@EJB AccessControlService accessControlService;

	@Inject PageHelperBean pageHelper;
	@EJB PageService pageService;
	@EJB RBACService rBACService;
	@EJB CacheService cacheService;
	@EJB ScmService scmService;
	@EJB PluggableService pluggableService;
	@EJB WikiHelperLocal mWikiHelper;

	@Inject FieldHelperBean fieldHelperBean;

	/**
	 * Throws ObjectAlreadyExistsException when any non-deleted project below parentPath already
	 * has exactly this title. The LIKE pattern is the parent path plus ".%", so with parent
	 * "projects" it matches "projects.a" and also "projects.a.b", meaning uniqueness holds across
	 * the whole subtree, not only among direct children; the parent itself is never compared.
	 */
	@Override
	public void verifyUniqueTitle(ProjectPath parentPath, String title) throws ObjectAlreadyExistsException {
		Query query = new Query();
		ProjectFields project = new ProjectFields();
		FieldElement titleElement = query.addMember(project.title(), "title");
		FieldElement pathElement = query.addMember(project.path(), "path");
		FieldElement deletedElement = query.addMember(project.deleted(),
				"deleted");
		query.addSelect(titleElement);
		query.addWhere(new EqualityClause(titleElement,
				EqualityClause.EQUALS, title));
		// The "." before "%" keeps sibling prefixes out: with parent "projects.a" the pattern does
		// not match "projects.ab".
		query.addWhere(new EqualityClause(pathElement,
				EqualityClause.LIKE, parentPath.getPathString() + "." + "%"));
		query.addWhere(new EqualityClause(deletedElement,
				EqualityClause.EQUALS,
				QueryConstants.BOOLEAN_FALSE));
		// Only the title column is selected; a single returned row is enough to reject the title.
		List results = query.selectSingle(null);
		if (results.size() > 0) {
			throw new ObjectAlreadyExistsException(title);
		}
	}

	/**
	 * Full creation path for a normal project: it checks the parent branch and title, records the
	 * founder as creator, builds the base project with its home page, adds a "status" field on
	 * "docman.root", then makes the founder project admin and stores the computed access level.
	 * Checks that fail throw before any row is written.
	 */
	@Override
	public ProjectDO createProject(Project parentProject, String projectName, String title, String description,
								   String founderUsername)
	throws ObjectAlreadyExistsException, BadParameterException, InvalidUsernameException, InvalidNameException {
		// The parent must be the /projects branch itself or lie below it; a parent under the
		// workspaces or templates branch is rejected with BadParameterException.
		if (!ProjectPath.PROJECTS_BRANCH.isSubProject(getProjectPath(parentProject)) &&
				!ProjectPath.PROJECTS_BRANCH.equals(getProjectPath(parentProject))) {
			throw new BadParameterException("parentProject must be descendent of /projects branch.");
		}

		verifyUniqueTitle(ProjectPath.createProjectPathFromString(parentProject.getPath()), title);
		// Stores the founder as the created-by user so the private createProject stamps createdBy
		// and lastModifiedBy; an empty name leaves the current setting unchanged.
		setCreatedByUser(founderUsername);

		ProjectDO projectData = createBaseProject(parentProject, projectName, title, description);
		ProjectKey project = projectData.key();

		// The field is created on the new project's path with values "Draft" and "Final", the
		// second array "Open" and "Close", and "Draft" and "Open" passed as the defaults.
		fieldHelperBean.createStatusField(projectData.getPath(), "docman.root", "status", new String[]{"Draft", "Final"}, new String[]{"Open", "Close"},"Draft","Open");

		try {

			// A null founder or the literal "nobody" gets no admin role, so the project may start
			// without an administrator.
			if ((founderUsername != null) && !"nobody".equals(founderUsername)) {
				accessControlService.makeProjectAdmin(founderUsername,
						projectData.getPath(), new UserSessionKey[0]);
			}

			// Calculate and set the access level for the newly created project
			accessControlService.initializeProjectAccessLevel(project);
			// initializeProjectAccessLevel must run first; setProjectAccessLevel then reads the
			// computed level back, saves it on the Project row and returns it so the returned
			// ProjectDO carries the same value without a reload.
			int accessLevel = setProjectAccessLevel(project);
			projectData.setAccessLevel(accessLevel);
		} catch (NoSuchObjectException e) {
			// NoSuchObjectException here would mean the project just created cannot be found, so
			// it is turned into the unchecked SfSystemException.
			throw new SfSystemException(e);
		}

		return projectData;
	}

	/**
	 * Same checks as createProject, but the base project is built without the page application or
	 * a home page. The status field is not added here because createBaseProjectWithoutHomePage
	 * adds it itself.
	 */
	@Override
	public ProjectDO createProjectWithoutHomePage(Project parentProject, String projectName, String title,
			String description, String founderUsername)
	throws ObjectAlreadyExistsException, BadParameterException, InvalidUsernameException, InvalidNameException {
		if (!ProjectPath.PROJECTS_BRANCH.isSubProject(getProjectPath(parentProject)) &&
				!ProjectPath.PROJECTS_BRANCH.equals(getProjectPath(parentProject))) {
			throw new BadParameterException("parentProject must be descendent of /projects branch.");
		}

		verifyUniqueTitle(ProjectPath.createProjectPathFromString(parentProject.getPath()), title);
		setCreatedByUser(founderUsername);

		// The false flag means not a content-and-structure template; the page application stays
		// disabled through the five-argument overload.
		ProjectDO projectData = createBaseProjectWithoutHomePage(parentProject, projectName,
				title, description, false);
		ProjectKey project = projectData.key();

			try {
				if ((founderUsername != null) && !"nobody".equals(founderUsername)) {
					accessControlService.makeProjectAdmin(founderUsername,
							projectData.getPath(), new UserSessionKey[0]);
				}

				// Calculate and set the access level for the newly created project
				accessControlService.initializeProjectAccessLevel(project);
			} catch (NoSuchObjectException e) {
				throw new SfSystemException(e);
			}

			// Unlike createProject, the access level is read and stored outside the try block; the
			// order after initializeProjectAccessLevel is the same.
			int accessLevel = setProjectAccessLevel(project);
			projectData.setAccessLevel(accessLevel);

		return projectData;
	}

	/**
	 * Convenience overload: not a content-and-structure template.
	 */
	@Override
	public ProjectDO createBaseProject(Project parentProject, String projectName, String title,
			String description)
	throws ObjectAlreadyExistsException, InvalidNameException {
		return createBaseProject(parentProject, projectName, title, description, false);
	}

	/**
	 * Convenience overload that fixes the status to ACTIVE.
	 */
	@Override
	public ProjectDO createBaseProject(Project parentProject, String projectName, String title,
			String description, boolean isContentAndStructureTemplate)
	throws ObjectAlreadyExistsException, InvalidNameException {
		return createBaseProject(parentProject, projectName, title, description,
				isContentAndStructureTemplate, ProjectStatus.ACTIVE);
	}

	/**
	 * Builds a project with everything except founder admin rights: row and path, root folder,
	 * create event, all applications including pages, four default user-class roles and, for
	 * non-group projects, toolbar preference, publishing repository and home page; finally it
	 * links the parent. Checked exceptions from the parent link become SfSystemException.
	 */
	@Override
	public ProjectDO createBaseProject(Project parentProject, String projectName, String title,
			String description, boolean isContentAndStructureTemplate, ProjectStatus status)
	throws ObjectAlreadyExistsException, InvalidNameException {
		// The name is only checked when given; an empty name is derived from the title later in
		// determineValidProjectName.
		if (!StringUtil.isEmpty(projectName)) {
			if (!SfProjectNameHandler.validate(projectName)) {
				throw new InvalidNameException("Project name is invalid: " + projectName);
			}
		}

		// createProject persists the row and computes the final path; the root folder needs that
		// path, so it must come after, and getProjectData reads the finished row.
		Project project = createProject(parentProject, projectName, title, description, status);
		folderHelper.createRootFolder(project);
		// The one-argument getProjectData builds a lightweight DO without parent data, which is
		// why the lightweight flag is reset to false right after.
		ProjectDO projectData = getProjectData(project);
		ProjectPath projectPath = projectData.getPath();

		// Set lightweight as false -- if it's not a lightweight project
		projectData.setLightWeight(false);

		// Add project into the pending list
		ProjectCache.getInstance().addPending(projectPath);

		// The create event fires before applications, roles and the parent link exist, so
		// listeners see only the row and its root folder.
		ProjectEvent.notifyCreate(projectData);

		try {
			// The last argument enables the page application, which createDefaultProjectHome needs
			// later to create the home page.
			enableAllApplications(projectData.key(), isContentAndStructureTemplate, true);
		} catch (NoSuchObjectException e) {
			throw new SfSystemException(e);
		}

		// Make default user classes for the project
		rBACService.createUserClassRole(projectPath, RBACConstants.DEFAULT_USER_CLASS_ALL,
				new UserSessionKey[0]);

		// This and the neighbouring calls create the four default user-class roles (ALL,
		// AUTHENTICATED, UNRESTRICTED, MEMBER); deleteProject later deletes one role per class
		// returned by getAllDefaultUserClasses.
		rBACService.createUserClassRole(projectPath,
				RBACConstants.DEFAULT_USER_CLASS_AUTHENTICATED,
				new UserSessionKey[0]);

		rBACService.createUserClassRole(projectPath,
				RBACConstants.DEFAULT_USER_CLASS_UNRESTRICTED,
				new UserSessionKey[0]);

		rBACService.createUserClassRole(projectPath, RBACConstants.DEFAULT_USER_CLASS_MEMBER,
				new UserSessionKey[0]);

		// Project groups skip the toolbar preference, the publishing repository and the home page.
		if (!projectPath.isProjectGroup()) {
			try {
				// The toolbar preference is stored on the project's root folder, so that folder's
				// key is resolved from the root folder path first.
				FolderKey folderKey = folderHelper.getFolderKey(folderHelper.getFolderLocal(projectPath.getRootFolderPath()));
				preferenceHelper.setPreference(ProjectType.getType(), null, folderKey,"ProjectToolbar", new ProjectToolbarPreference());
			} catch (InvalidUsernameException e) {
				throw new SfSystemException(e);
			}

			// Repository creation is best effort: every exception is only logged at debug level
			// and the project is still created, just without a publishing repository.
			try {
				createRemotePublishRepository(projectPath);
			} catch (ExternalSystemInvalidException e) {
				logger.debug("ExternalSystemInvalidException during create remote-publish repo:" + e);
			} catch (Exception e) {
				logger.debug("Exception during create remote-publish repo:" + e);
			}

			// don't create default home for content and structure templates
			if (!isContentAndStructureTemplate) {
				// Content-and-structure templates skip this, so they have no default home page.
				createDefaultProjectHome(projectData, false);
			}
		}

		// With createContext true and the /projects branch as parent, the private overload writes
		// one "ancestor" row directly without permission checks; for any other parent it runs the
		// full public addProjectParent, and each checked failure becomes SfSystemException.
		try{
			addProjectParent(project, parentProject, true);
		} catch(SelfParentException e){
			throw new SfSystemException(e);
		} catch(InvalidParentProjectException e) {
			throw new SfSystemException(e);
		} catch (ParentProjectPermissionDeniedException e) {
			throw new SfSystemException(e);
		} catch (InvalidProjectIdException e) {
			throw new SfSystemException(e);
		} catch (InvalidParentProjectIdException e) {
			throw new SfSystemException(e);
		} catch (ChangeParentNotAllowedException e) {
			throw new SfSystemException(e);
		} catch (ParentRoleUsedInChildProjectsException e) {
			throw new SfSystemException(e);
		}

		return projectData;
	}

	@Override
	public ProjectDO createBaseProjectWithoutHomePage(Project parentProject, String projectName,
			String title, String description, boolean isContentAndStructureTemplate)
	throws ObjectAlreadyExistsException, InvalidNameException {
		return createBaseProjectWithoutHomePage(parentProject, projectName, title, description,
				isContentAndStructureTemplate, false);
	}

	/**
	 * Variant that can leave out the page application, creates the status field itself and creates
	 * the publishing repository for every project including groups. It sets no toolbar preference,
	 * creates no home page and makes no AncestorProject link for the new project.
	 */
	@Override
	public ProjectDO createBaseProjectWithoutHomePage(Project parentProject, String projectName,
			String title, String description, boolean isContentAndStructureTemplate,
			boolean enablePageAppForProject)
	throws ObjectAlreadyExistsException, InvalidNameException {
		if (!StringUtil.isEmpty(projectName)) {
			if (!SfProjectNameHandler.validate(projectName)) {
				throw new InvalidNameException("Project name is invalid: " + projectName);
			}
		}

		Project project = createProject(parentProject, projectName, title, description,
				ProjectStatus.ACTIVE);
		folderHelper.createRootFolder(project);
		ProjectDO projectData = getProjectData(project);
		ProjectPath projectPath = projectData.getPath();

		// Set lightweight as false -- if it's not a lightweight project
		projectData.setLightWeight(false);

		// Add project into the pending list
		ProjectCache.getInstance().addPending(projectPath);

		ProjectEvent.notifyCreate(projectData);

		try {
			// With enablePageAppForProject false the page application is skipped by
			// enableAllApplications.
			enableAllApplications(projectData.key(), isContentAndStructureTemplate,
					enablePageAppForProject);
		} catch (NoSuchObjectException e) {
			throw new SfSystemException(e);
		}

		// Same status field definition as in createProject.
		fieldHelperBean.createStatusField(projectPath, "docman.root", "status", new String[]{"Draft", "Final"}, new String[]{"Open", "Close"},"Draft","Open");

		// Failures to create the repository are only logged at debug level, as in
		// createBaseProject.
		try {
			createRemotePublishRepository(projectPath);
		} catch (ExternalSystemInvalidException e) {
			logger.debug("ExternalSystemInvalidException during create remote-publish repo:" + e);
		} catch (Exception e) {
			logger.debug("Exception during create remote-publish repo:" + e);
		}

		// Make default user classes for the project
		rBACService.createUserClassRole(projectPath, RBACConstants.DEFAULT_USER_CLASS_ALL, new UserSessionKey[0]);

		// The four default user-class roles are created after the repository here, the reverse of
		// createBaseProject; each role call is independent of the repository.
		rBACService.createUserClassRole(projectPath, RBACConstants.DEFAULT_USER_CLASS_AUTHENTICATED, new UserSessionKey[0]);

		rBACService.createUserClassRole(projectPath, RBACConstants.DEFAULT_USER_CLASS_UNRESTRICTED, new UserSessionKey[0]);

		rBACService.createUserClassRole(projectPath, RBACConstants.DEFAULT_USER_CLASS_MEMBER, new UserSessionKey[0]);

		return projectData;
	}

	/**
	 * Looks up membership by username through the private query.
	 */
	@Override
	public boolean isProjectMember(Project project, String username) throws InvalidUsernameException {
		return isProjectMember(project, username, true);
	}

	/**
	 * Looks up membership by the user's guid instead of the username.
	 */
	@Override
	public boolean isProjectMember(Project project, UserKey userKey) {
		return isProjectMember(project, userKey.getGuid(), false);
	}

	/**
	 * Detaches the project from its parents and re-attaches it to the /projects branch. The caller
	 * needs ADMIN on both the project and its current primary parent. Under the lock it deletes
	 * the project's own ancestor rows and its children's inherited rows, except rows that match
	 * project-group rows, then re-links through addProjectParent if no primary parent is left.
	 */
	@Override
	public void removeProjectParents(String projectId) throws
	InvalidProjectIdException,
	RBACPermissionDeniedException,
	ParentRoleUsedInChildProjectsException{

		Project project = null;
		try {
			project = projectRepository.find(projectId);
		} catch (NoResultException e) {
			throw new InvalidProjectIdException(projectId);
		}
		// Snapshot with parent id and hierarchy path, taken before any change, for the update
		// event.
		ProjectDO originalProjectDO = getProjectData(project, true, true);

		// Any NoSuchObjectException from the parent lookup becomes SfSystemException.
		try {
			boolean hasProjectAdminPermissions =
				accessControlService.hasGeneralPermission(
						getProjectPath(project),
						ProjectType.CATEGORY_ADMIN.ADMIN,
						new UserSessionKey[0]);
			String parentProjectId = getPrimaryParent(new ProjectKey(
					project.getId()).getGuid());
			ProjectKey parentProjectKey = (ProjectKey)coreService
			.getObjectKey(parentProjectId, new UserSessionKey[0]);
			ProjectPath parentProjectPath =
				getProjectPath(parentProjectKey);

			boolean hasParentProjectAdminPermissions =
				accessControlService.hasGeneralPermission(
						parentProjectPath,
						ProjectType.CATEGORY_ADMIN.ADMIN,
						new UserSessionKey[0]);
			// Both flags are always evaluated by the non-short-circuit &; the call fails unless
			// the user is admin of both projects.
			if (!(hasProjectAdminPermissions & hasParentProjectAdminPermissions)) {
				throw new RBACPermissionDeniedException(
						"User must have Project Administrator permissions to remove parent.");
			}
		} catch (NoSuchObjectException e) {
			throw new SfSystemException(e);
		}


		// The project is attached to /projects
		String parentProjectId = null;
		// The new parent is always the /projects branch.
		parentProjectId = getProjectKey(ProjectPath.PROJECTS_BRANCH).getGuid();

		// Everything from the role check to the re-link runs under the shared lock so it cannot
		// interleave with another parent change.
		synchronized (smChangeParentLock) {

			if(!isParentChangeAllowed(projectId, parentProjectId)) {
				throw new ParentRoleUsedInChildProjectsException(project.getTitle());
			}

			Collection<AncestorProject> allParents = null;
			Collection<AncestorProject> allMyChildren = null;
			Collection<AncestorProject> projectGroupIds = null;

			// Project-group rows are compared with contains, which relies on AncestorProject
			// equality; rows that match are removed from the working collections below and
			// therefore stay in the table.
			projectGroupIds = ancestorProjectRepository.findByProjectGroupType();

			// Get all the children and parents
			allParents = ancestorProjectRepository.findAllParentsForProject(projectId);
			// allParents are the project's own ancestor rows and allMyChildren the rows of
			// descendants; both are deleted after the group rows are filtered out.
			allMyChildren = ancestorProjectRepository.findAllMyChildrenWithMyAncestors(projectId);

			// ProjectGroups may be a parent of a project but it may not be defined as a project
			// since projectGroup is a different object type
			Iterator<AncestorProject> allParentsIterator = allParents.iterator();
			// Iterator.remove only drops the entry from the collection, not from the database.
			while(allParentsIterator.hasNext()){
				AncestorProject parentAncestorProject = allParentsIterator.next();
				if(projectGroupIds.contains(parentAncestorProject)){
					allParentsIterator.remove();
				}
			}

			Iterator<AncestorProject> allMyChildrenIterator = allMyChildren.iterator();
			while(allMyChildrenIterator.hasNext()){
				AncestorProject childerAncestorProject = allMyChildrenIterator.next();
				if(projectGroupIds.contains(childerAncestorProject)){
					allMyChildrenIterator.remove();
				}
			}

			// These null checks run after the collections were already iterated above.
			if(allMyChildren != null){
				// Remove the inherited ancestors of the children
				removeAncestorProjects(allMyChildren);
			}
			if(allParents != null){
				// Remove the parent for the project
				removeAncestorProjects(allParents);
			}

			// getPrimaryParents follows primary rows upward; after the deletions above an empty
			// list means no primary parent is left, so the project is linked to /projects.
			List parent = getPrimaryParents(projectId);

			// When a primary row still remains, no new link is made and only caches and the event
			// follow.
			if(parent.size() == 0){
				try {
					// The public addProjectParent repeats validation and permission checks; its
					// failures are only logged here, and the method still clears caches and fires
					// the update event.
					addProjectParent(projectId, parentProjectId);
				} catch (SelfParentException e) {
					logger.error(e.getMessage(), e);
				} catch (InvalidParentProjectException e) {
					logger.error(e.getMessage(), e);
				} catch (ParentProjectPermissionDeniedException e) {
					logger.error(e.getMessage(), e);
				} catch (InvalidParentProjectIdException e) {
					logger.error(e.getMessage(), e);
				} catch (ChangeParentNotAllowedException e) {
					logger.error(e.getMessage(), e);
				}
			}

		}


		// Clear cached permission entries
		RbacPermissionQuery.invalidateResourceCacheForUser("");
		// Inherited permissions depend on the ancestry, so the RBAC resource cache for the
		// project's path, its cached toolbar and the user display permission cache are all cleared
		// after the change.
		RbacPermissionQuery.invalidateResourceCacheForPath(getProjectPath(project));
		cacheService.removeCachedObject("ProjectToolbarCache", new ProjectKey(project.getId()));
		UserDisplayPermissionCache.clear();

		// The update event carries the before and after snapshots, both with parent id and
		// hierarchy path.
		ProjectDO updatedProjectDO = getProjectData(project, true, true);
		ProjectEvent.notifyUpdate(originalProjectDO, updatedProjectDO);

	}


	/**
	 * Makes parentProjectId the parent of projectId and rebuilds the ancestor rows of the project
	 * and all its descendants. The order is: validate ids and permissions, check that inherited
	 * roles stay visible, refuse a cycle, delete the old ancestry of the project and its children,
	 * then recreate the rows. Everything runs under smChangeParentLock so two re-parentings in
	 * this JVM cannot interleave their delete-then-recreate steps.
	 */
	@Override
	public void addProjectParent(String projectId, String parentProjectId) throws
	SelfParentException,
	InvalidParentProjectException,
	ParentProjectPermissionDeniedException,
	InvalidProjectIdException,
	InvalidParentProjectIdException,
	ChangeParentNotAllowedException,
	ParentRoleUsedInChildProjectsException{
		// Reentrant: removeProjectParents and deleteProject may call this while already holding
		// the same lock.
		synchronized (smChangeParentLock) {
			// Returns {project, parent}; it throws for a self parent, unknown ids, moving the look
			// project outside /projects, or missing permissions.
			Project[] projectAndParentLocal = validateProjectForInheritance(projectId, parentProjectId);
			if(!isParentChangeAllowed(projectId, parentProjectId)) {
				throw new ParentRoleUsedInChildProjectsException(projectAndParentLocal[0].getTitle());
			}
			Project project = projectAndParentLocal[0];
			Project parentProject = projectAndParentLocal[1];
			AncestorProject projectInPP = null;

			// getProjectLocal also rejects deleted projects unless the delete context flag is set,
			// so a deleted parent or project fails here even though validation found its row.
			try {
				getProjectLocal(new ProjectKey(parentProjectId));
			} catch (NoSuchObjectException e1) {
				throw new InvalidParentProjectIdException(e1.getMessage());
			}

			try {
				getProjectLocal(new ProjectKey(projectId));
			} catch (NoSuchObjectException e1) {
				throw new InvalidProjectIdException(e1.getMessage());
			}

			// Snapshot with parent id and hierarchy path taken before any row changes, used in the
			// update event at the end.
			ProjectDO oldProjectData = getProjectData(project, true, true);

			try {
				// A found row is later re-pointed to the new parent instead of a new one being
				// created; when none exists it stays null.
				projectInPP = ancestorProjectRepository.findByProjectId(projectId);
			} catch (NoResultException e) {
				logger.debug("Project not found in ancestor project table " + e.getMessage());
			}

			// Labels stored in AncestorProject.parentTypeDescription; "primary" rows are the ones
			// getPrimaryParent and the immediate-subproject query follow.
			String ptlPrimary = "primary";
			String ptlAncestor = "ancestor";
			Collection<AncestorProject> inheritedAncestors = null;
			Collection<AncestorProject> directAncestors = null;
			Collection<AncestorProject> myChildren = null;
			Collection<AncestorProject> projectGroupIds = null;


			// inheritedAncestors and directAncestors are deleted below; myChildren only supplies
			// the descendant projects that get rebuilt rows; projectGroupIds marks rows to keep.
			inheritedAncestors = ancestorProjectRepository.findAllMyChildrenWithMyAncestors(projectId);
			directAncestors = ancestorProjectRepository.findAllAncestorProjects(projectId);
			myChildren = ancestorProjectRepository.findAllChildrenProjects(projectId);
			projectGroupIds = ancestorProjectRepository.findByProjectGroupType();

			Map<String, Project> projects = new HashMap<String, Project>();
			// childrensFound is read before filtering, so a project whose only inherited rows are
			// project-group rows still counts as having children.
			Iterator<AncestorProject> inheritedIter = inheritedAncestors.iterator();

			// Check if there are child projects with inherited ancestors
			boolean childrensFound = inheritedIter.hasNext();

			// ProjectGroups may be a parent of a project but it may not be defined as a project
			// since projectGroup is a different object type
			filterProjectGroupsFromProjects(inheritedIter,
					projectGroupIds,
					projects);

			// Same filtering for the child rows; the map is keyed by project id, so a child
			// reached through several rows appears once.
			Iterator<AncestorProject> myChildrenIter = myChildren.iterator();
			filterProjectGroupsFromProjects(myChildrenIter,
					projectGroupIds,
					projects);

			//Filter Out the ProjectGroups from the original ancestor projects Map
			Iterator<AncestorProject> myDirectAncestorIter = directAncestors.iterator();
			// Project-group links are taken out of directAncestors so they survive the deletion
			// below.
			while(myDirectAncestorIter.hasNext()){
				AncestorProject directAncestorProject = myDirectAncestorIter.next();
				if(projectGroupIds.contains(directAncestorProject)){
					myDirectAncestorIter.remove();
				}
			}

			// The cycle check comes before the deletions and reads only rows that list this project
			// as ancestor. An equal id also counts as a child. It throws
			// InvalidParentProjectException.
			if(isParentAChildOfProject(projectId, parentProjectId)){
				throw new InvalidParentProjectException("A child project cannot be set as a parent project.");
			}

			// Convert the existing inheritance to parent
			removeAncestorProjects(inheritedAncestors);
			// After these removals only the filtered-out project-group rows remain for this
			// project and its descendants.
			removeAncestorProjects(directAncestors);

			// Make the new parent to the Project
			if(projectInPP == null){
				// A branch parent (/projects or project groups) gives an "ancestor" row, any other
				// parent a "primary" row. So a top-level project has no primary row and
				// getPrimaryParent returns null for it.
				if(ProjectPath.PROJECTS_BRANCH.equals(getProjectPath(parentProject))
						|| ProjectPath.PROJECT_GROUPS_BRANCH.equals(getProjectPath(parentProject))){
					if (logger.isDebugEnabled()) {
						logger.debug("Creating the ancestor parent - Projects for "
								+ project.getId() + " : " + parentProject.getId());
					}
					createAncestorProject(project, parentProject, ptlAncestor);
				}else{
					logger.debug("Creating primary parent " + project.getId() + ":" +
							parentProject.getId());
					createAncestorProject(project, parentProject, ptlPrimary);
				}
			}else{
				// The existing row is re-pointed to the new parent in place.
				projectInPP.setAncestorProject(parentProject);
			}

			// Every ancestor of the new parent also becomes an ancestor of the project; a row is
			// only created when the find throws NoResultException, so existing links are not
			// duplicated.
			Collection<AncestorProject> ancestors = ancestorProjectRepository.findAllParentsForProject(parentProjectId);

			Iterator ansIter = ancestors.iterator();

			// Tracks whether the children were already linked to the new parent
			boolean childrenWithParentOnce = false;
			// Example: new parent P with ancestors A1 and A2, and one child C. The loop gives the
			// project rows to A1 and A2, and gives C rows to P (first pass only), A1 and A2.
			while(ansIter.hasNext()){
				AncestorProject ancestorProject = (AncestorProject)ansIter.next();
				try {
					ancestorProjectRepository.findAncestorsByProjectIdAndAncestorId(projectId, ancestorProject.getAncestorProject().getId());
				} catch(NoResultException fe){
					logger.debug("Creating 2: " + project.getId() + " | " + ancestorProject.getAncestorProject().getId());
					createAncestorProject(project, ancestorProject.getAncestorProject(), ptlAncestor);
				}

				// Children are only rebuilt when inherited rows existed; the project itself is
				// skipped because it was linked above.
				if(childrensFound){
					Iterator projIter = projects.keySet().iterator();
					while(projIter.hasNext()){
						Project eachChildrenProject = projects.get(projIter.next());
						// Filter the Project Id which is already considered for inherited parents
						if(eachChildrenProject.getId().equals(projectId)){continue;}
						// The link from each child to the new parent itself is made only on the
						// first ancestor pass, so it is not repeated.
						if(!childrenWithParentOnce){
							logger.debug("Creating 3: " + eachChildrenProject.getId() + " | " + parentProject.getId());
							createAncestorProject(eachChildrenProject, parentProject, ptlAncestor);
						}
						logger.debug("Creating 4: " + eachChildrenProject.getId() + " | " + ancestorProject.getAncestorProject().getId());
						createAncestorProject(eachChildrenProject, ancestorProject.getAncestorProject(), ptlAncestor);
					}
				}
				childrenWithParentOnce = true;
			}

			// When the new parent has no ancestors the loop above never ran, so each child gets
			// just a row to the new parent here.
			if(!childrenWithParentOnce){
				Iterator projIter = projects.keySet().iterator();
				while(projIter.hasNext()){
					Project eachChildrenProject = projects.get(projIter.next());
					// Filter the Project Id which is already considered for inherited parents
					if(eachChildrenProject.getId().equals(projectId)){continue;}
					logger.debug("Creating 5: " + eachChildrenProject.getId() + " | " + parentProject.getId());
					createAncestorProject(eachChildrenProject, parentProject, ptlAncestor);
				}
			}

			// Clear cached permission entries
			RbacPermissionQuery.invalidateResourceCacheForUser("");
			// Caches are cleared while the lock is still held, so a later parent change sees fresh
			// permissions.
			RbacPermissionQuery.invalidateResourceCacheForPath(getProjectPath(project));
			cacheService.removeCachedObject("ProjectToolbarCache", new ProjectKey(project.getId()));
			UserDisplayPermissionCache.clear();

			// The after snapshot for the update event is read while the lock is still held, before
			// any other parent change can run.
			ProjectDO newProjectData = getProjectData(project, true, true);
			ProjectEvent.notifyUpdate(oldProjectData, newProjectData);

		}
	}


	/**
	 * Adds a user as a direct member, clears the user's pending membership requests, fires the
	 * member event, clears the user's news cache and sends a templated mail. A user who is already
	 * a member causes no change and no mail; an unknown username throws from getUserData before
	 * anything else.
	 */
	@Override
	public void addProjectMember(Project project, String username) throws InvalidUsernameException,
	RBACPermissionDeniedException {
		// Loaded first so an unknown username fails before any permission check or write.
		UserDO user = userService.getUserData(username, false, false, new UserSessionKey[0]);
		if(!isProjectMember(project, username)) {
			boolean isSiteAdmin = authenticationService.getCurrentUserPOJO(new UserSessionKey[0]).isSuperUser();
			boolean isHostedMode = configurationHelperBean.getConfiguration()
			.getIsHostedMode();
			// In hosted mode only site admins may add members.
			if(isHostedMode && !isSiteAdmin){
				throw new RBACPermissionDeniedException("Not supported in hosted mode");
			}
			try {
				UserKey userKey = user.key();

				// createProjectMembership throws ObjectAlreadyExistsException if a row exists;
				// since membership was just checked, that case is turned into SfSystemException. A
				// NoResultException from the request lookup is ignored.
				createProjectMembership(new ProjectKey(project.getId()), userKey);

				// Delete any pending membership requests from the user
				Collection<ProjectMembershipRequest> requests = projectMembershipRequestRepository
				.findPendingByUserAndProject(
						new ProjectKey(project.getId()).getGuid(),
						userKey.getGuid());
				for (ProjectMembershipRequest pendingRequestLocal : requests)
				{
					projectMembershipRequestRepository
					.remove(pendingRequestLocal);
				}
			} catch (ObjectAlreadyExistsException e) {
				throw new SfSystemException(e);
			} catch (NoResultException e) {}


			ProjectPath projectPath = getProjectPath(project);

			ProjectDO projectDO = null;
			try {
				// The result is not used; the lookup only makes an unknown path fail with
				// NoResultException, which is wrapped.
				projectRepository.findByPath(projectPath.getPathString());
				// Full DO with parent id and hierarchy path, used for the event and the mail
				// context.
				projectDO = getProjectData(getProjectKey(projectPath), true, true);
			} catch (NoSuchObjectException e) {
				throw new SfSystemException(e);
			} catch (NoResultException e) {
				throw new SfSystemException(e);
			}

			// Notify listeners of project member event after the membership has been added
			ProjectMembershipEvent.notifyAddMembers(projectDO, user);

			String viewUrl = SfConfiguration.getConfiguration().getRootUrl();
			HashMap context = new HashMap();

			// The link in the mail differs by type: a group gives rootUrl +
			// "/rbac/do/viewProjectGroupDetails/" + path string, a project gives rootUrl +
			// "/projects/" + project name, e.g. ".../projects/alpha" for the name "alpha".
			if(projectPath.isProjectGroup()){
				context.put("projectOrGroup", "mail_subject_projectGroup");
				viewUrl += "/rbac/do/viewProjectGroupDetails/"
				+ projectDO.getPath().getPathString();
				context.put("url", viewUrl);
			}else{
				context.put("projectOrGroup", "mail_subject_project");
				viewUrl += "/projects/" + getProjectPath(project).getProjectName();
				context.put("url", viewUrl);
			}

			context.put("project", projectDO);
			// The user's news cache is cleared because the set of projects feeding it has changed.
			newsService.clearCache(username);

			try {
				// No mail for membership in the root project
				if(!getProjectPath(project).equals(ProjectPath.ROOT_PROJECT_PATH)) {
					// A disabled template raises TemplateDisabledException, which is ignored so
					// the membership stays added.
					messagingService.sendTemplatedSystemEmail(user, "project_member_added", context, new UserSessionKey[0]);
				}
			} catch (TemplateDisabledException e) {
				// Ignore the exception if the email template is disabled
			}
		}
	}

	/**
	 * Removes a direct member with the same guards as adding plus an admin guard, then clears
	 * news, removes the membership and mails the removed user. A user who is not a member causes
	 * no change.
	 */
	@Override
	public void removeProjectMember(Project project, String username) throws InvalidUsernameException,
	RemoveOnlyProjectAdminException {
		ProjectDO projectDO = getProjectData(project);
		UserDO userDO = userService.getUserData(username, false, false, new UserSessionKey[0]);

		boolean isSiteAdmin = authenticationService.getCurrentUserPOJO(new UserSessionKey[0]).isSuperUser();
		boolean isHostedMode = configurationHelperBean.getConfiguration().getIsHostedMode();
		// The hosted-mode check runs before the membership check, so even removing a non-member
		// throws for a non-admin in hosted mode.
		if(isHostedMode && !isSiteAdmin){
			throw new SfSystemException("only site admins can remove project members in hosted mode");
		}
		// Site admins skip the last-admin guard.
		if(isProjectMember(project, username)) {
			if(!isSiteAdmin) {
				List projectAdmins = null;
				try {
					projectAdmins =
						accessControlService.listUsersWithPermissionOnObject(new ProjectKey(project.getId()),
								ProjectType.CATEGORY_ADMIN.ADMIN,
								false, false, false, false, true, false, new UserSessionKey[0]);
				} catch (NoSuchObjectException e1) {
					throw new SfSystemException(e1);
				}
				// Only the single-admin case is guarded: with exactly one admin whose username
				// equals the one being removed, RemoveOnlyProjectAdminException is thrown; with
				// zero or two or more admins removal goes ahead.
				if(projectAdmins.size() == 1) {
					UserRow onlyUser  = (UserRow) projectAdmins.get(0);
					if(onlyUser.getUsername().equals(username)){
						throw new RemoveOnlyProjectAdminException();
					}
				}
			}


			newsService.clearCache(username);
			// The news cache is cleared before the forced removal.
			removeProjectMemberForced(project, username);

			// No mail when users remove themselves; the current user's id is compared with the
			// removed user's guid.
			if(!authenticationService.getCurrentUserPOJO(new UserSessionKey[0]).getId().equals(userDO.key().getGuid())) {
				try {
					HashMap context = new HashMap();
					context.put("project", projectDO);
					if(getProjectPath(project).isProjectGroup()) {
						context.put("projectOrGroup", "mail_subject_projectGroup");
					} else {
						context.put("projectOrGroup", "mail_subject_project");
					}
					messagingService.sendTemplatedSystemEmail(userDO, "project_member_removed", context, new UserSessionKey[0]);
				} catch (TemplateDisabledException e) {
					// Ignore the exception if the email template is disabled
				}
			}
		}
	}

	/**
	 * Removes the membership without hosted-mode or admin checks. A user who is not a member makes
	 * findByProjectMember throw, which becomes SfSystemException. After the membership it removes
	 * pending requests and requested roles, then fires the remove event.
	 */
	@Override
	public void removeProjectMemberForced(Project project, String username) throws InvalidUsernameException {

		UserDO user = userService.getUserData(username, false, false, new UserSessionKey[0]);
		UserKey userKey = user.key();

		ProjectKey projectKey = new ProjectKey(project.getId());

		try {
			// Only the direct membership row is deleted; group-based access is not touched here.
			ProjectMembership projectMembership = projectMembershipRepository.findByProjectMember(
					projectKey.getGuid(),
					userKey.getGuid());
			projectMembershipRepository.remove(projectMembership);
		} catch (NoResultException e) {
			throw new SfSystemException(e);
		}
		try {
			// Delete any pending membership requests from the user
			Collection<ProjectMembershipRequest> requests = projectMembershipRequestRepository.findPendingByUserAndProject(projectKey.getGuid(), userKey.getGuid());
			for (ProjectMembershipRequest pendingRequestLocal : requests) {
				projectMembershipRequestRepository.remove(pendingRequestLocal);
			}
		} catch (NoResultException e) {}

		// Role requests the user made in this project are deleted as well, so none stay pending
		// after removal.
		rBACService.deleteRequestedRolesByUserAndProject(userKey.getGuid(), projectKey.getGuid(), new UserSessionKey[0]);

		// Notify listeners of project member event after the membership items have been removed
		try {
			// Full DO with parent data for the event; NoSuchObjectException is wrapped with a
			// message.
			ProjectMembershipEvent.notifyRemoveMembers(getProjectData(projectKey, true, true), user);
		} catch (NoSuchObjectException e) {
			throw new SfSystemException("Unable to remove member from project.",
					e);
		}
	}

	/**
	 * Groups directly assigned to the project; a query syntax error returns null instead of
	 * throwing.
	 */
	public GroupList getProjectGroups(Project project) {
		try {
			return ProjectQuery.executeProjectGroupsQuery(
					new ProjectKey(project.getId()), false, null);
		} catch (SearchQuerySyntaxException e) {
			return null;
		}
	}

	/**
	 * Same query with a caller filter; here the syntax exception reaches the caller.
	 */
	public GroupList getProjectGroups(Project project, Filter filter) throws SearchQuerySyntaxException {
		return ProjectQuery.executeProjectGroupsQuery(new ProjectKey(project.getId()), false, filter);
	}

	/**
	 * When includeInheritedGroups is true, groups inherited through the hierarchy are included; a
	 * syntax error returns null.
	 */
	public GroupList getProjectGroups(Project project, boolean includeInheritedGroups) {
		try {
			return ProjectQuery.executeProjectGroupsQuery(new ProjectKey(
					project.getId()), includeInheritedGroups, null);
		} catch (SearchQuerySyntaxException e) {
			return null;
		}
	}

	/**
	 * This and the following overloads delegate to ProjectQuery by project path, differing only in
	 * filter, inherited members and the startWith/endAt row window.
	 */
	public ProjectMemberList getProjectMembers(Project project) {
		return ProjectQuery.executeProjectMembersQuery(getProjectPath(project), false);
	}

	public ProjectMemberList getProjectMembers(Project project, boolean includeInheritedMembers) {
		return ProjectQuery.executeProjectMembersQuery(getProjectPath(project), includeInheritedMembers);
	}

	public ProjectMemberList getProjectMembers(Project project, Filter filter)
	throws SearchQuerySyntaxException {
		return ProjectQuery.executeProjectMembersQuery(getProjectPath(project), filter, false);
	}
	public ProjectMemberList getProjectMembers(Project project, Filter filter, boolean includeInheritedMembers)
	throws SearchQuerySyntaxException {
		return ProjectQuery.executeProjectMembersQuery(getProjectPath(project), filter, includeInheritedMembers);

	}
	public ProjectMemberList getProjectMembers(Project project, Filter filter, boolean includeInheritedMembers,
			int startWith,int endAt)
	throws SearchQuerySyntaxException {
		return ProjectQuery.executeProjectMembersQuery(getProjectPath(project), filter, includeInheritedMembers,
				startWith,endAt);

	}

	/**
	 * Users who posted in the named forums of the project, as computed by ProjectQuery.
	 */
	@Override
	public UserList getProjectPosters(Project project, String[] forums) {
		return ProjectQuery.executeProjectPostersQuery(new ProjectKey(project.getId()), forums);
	}

	/**
	 * The folder is turned into a FolderPath from its project path and folder path before
	 * querying; recursive is passed through.
	 */
	@Override
	public ProjectMemberList getProjectMembersAndItemCreators(Folder folder,
			Filter filter, boolean recursive) {
		return ProjectQuery.executeProjectMembersAndItemCreatorsQuery(getFolderPath(folder), filter, recursive);
	}

	/**
	 * Admin list of the project at the key's path; a deleted or unknown key throws
	 * NoSuchObjectException from getProjectPath.
	 */
	@Override
	public UserList getProjectsProjectAdmins(ProjectKey projectKey) throws NoSuchObjectException{
		return ProjectQuery.executeProjectAdmins(getProjectPath(projectKey));
	}

	@Override
	public ProjectMemberList getProjectMembersAndItemEditors(Folder folder,
			Filter filter, boolean recursive) {
		return ProjectQuery.executeProjectMembersAndItemEditorsQuery(getFolderPath(folder), filter, recursive);
	}

	@Override
	public ProjectMemberList getProjectMembersAndFolderCreators(Folder folder,
			Filter filter, boolean recursive) {
		return ProjectQuery.executeProjectMembersAndFolderCreatorsQuery(getFolderPath(folder), filter, recursive);
	}

	/**
	 * Two-argument form without hierarchy paths.
	 */
	@Override
	public ProjectList getProjectListForUser(String requestingUserId,
			String requestedUserId) throws RBACPermissionDeniedException, InvalidUsernameException {
		return getProjectListForUser(requestingUserId, requestedUserId, false);
	}

	@Override
	public ProjectList getProjectListForUser(String requestingUserId,
			String requestedUserId, boolean fetchHierarchyPath) throws RBACPermissionDeniedException, InvalidUsernameException {
		ProjectList projectList = null;
		// No filter is passed, so a SearchQuerySyntaxException is swallowed and null returned.
		try {
			projectList = getProjectListForUser(requestingUserId, requestedUserId, fetchHierarchyPath, null);
		} catch (SearchQuerySyntaxException e) {}
		return projectList;
	}

	/**
	 * Projects where requestedUserId is a direct member, cut down to those requestingUserId may
	 * view under /projects, so one user viewing another's list only sees projects they can view
	 * themselves.
	 */
	@Override
	public ProjectList getProjectListForUser(String requestingUserId,
			String requestedUserId, boolean fetchHierarchyPath, Filter filter) throws
			RBACPermissionDeniedException,
			InvalidUsernameException ,
			SearchQuerySyntaxException {

		Query query = ProjectListQuery.getProjectListForMemberQuery(requestedUserId);

		ProjectFields project = new ProjectFields();
		// The permission clause is joined on the query's "projectPathString" field with VIEW on
		// the /projects branch.
		RbacPermissionQueryIF.addPermissionCheckToQuery(query,
				project,
				query.getFieldElement("projectPathString"),
				ProjectPath.PROJECTS_BRANCH,
				requestingUserId,
				ProjectType.CATEGORY_VIEW.VIEW);

		// The post-processor adds hierarchy paths only when fetchHierarchyPath is true; the second
		// argument true asks for parent details.
		query.addPostProcessor(new ProjectListPostProcessor(fetchHierarchyPath, true));

		if(filter!=null){
			query.addFilter(filter);
		}

		return (ProjectList)query.execute(new ProjectList());
	}

	/**
	 * With includeGroupMembership true, also adds projects reached through group membership, with
	 * the same view check.
	 */
	@Override
	public ProjectList getProjectListForUser(String requestingUserId,
			String requestedUserId, boolean fetchHierarchyPath, Filter filter, boolean includeGroupMembership) throws
			RBACPermissionDeniedException,
			InvalidUsernameException ,
			SearchQuerySyntaxException{
		// The direct list is built first, so in the merge its rows win over group rows with the
		// same id.
		ProjectList projectList = getProjectListForUser(requestingUserId, requestedUserId, fetchHierarchyPath, filter);
		if(!includeGroupMembership){
			return projectList;
		}

		// Like the direct list, these group-membership rows get a view-permission check for
		// requestingUserId.
		Query groupMembershipQuery = ProjectListQuery.getProjectListForGroupMemberQuery(requestedUserId);
		RbacPermissionQueryIF.addPermissionCheckToQuery(groupMembershipQuery,
				new ProjectFields(),
				groupMembershipQuery.getFieldElement("projectPathString"),
				ProjectPath.PROJECTS_BRANCH,
				requestingUserId,
				ProjectType.CATEGORY_VIEW.VIEW);
		if(filter!=null){
			groupMembershipQuery.addFilter(filter);
		}
		groupMembershipQuery.addPostProcessor(new ProjectListPostProcessor(fetchHierarchyPath, true));
		ProjectList groupProjectList = (ProjectList)groupMembershipQuery.execute(new ProjectList());
		// Duplicates by project guid are dropped, keeping the first occurrence.
		projectList = mergeProjectList(projectList, groupProjectList);
		// Sorts by title with String.compareTo, which is case-sensitive: "Zeta" sorts before
		// "alpha".
		Collections.sort(projectList, new Comparator() {

			@Override
			public int compare(Object o1, Object o2) {
			   return ((ProjectRow)o1).getTitle().compareTo(((ProjectRow)o2).getTitle());
            }
		});
		return projectList;
	}

	/**
	 * Members of the folder's project together with users assigned there, recursively when asked.
	 */
	public UserList getProjectMembersAndAssignedMembers(Folder folder,boolean recursive) {
		return ProjectQuery.executeProjectMembersAndAssignedMembersQuery(getFolderPath(folder),recursive);
	}

	/**
	 * Direct memberships without hierarchy paths but with parent details.
	 */
	public ProjectList getUserProjects(String username) throws InvalidUsernameException {
		return getUserProjects(username, false);
	}

	public ProjectList getUserProjects(String username,
			boolean fetchHierarchyPath) throws InvalidUsernameException {
		return getUserProjects(username, fetchHierarchyPath, true);
	}

	/**
	 * No permission check: all direct memberships of the user are returned. Post-processing and
	 * primary parent details are only added when includeParent or fetchHierarchyPath is true.
	 */
	public ProjectList getUserProjects(String username,
			boolean fetchHierarchyPath, boolean includeParent)
	throws InvalidUsernameException {
		Query projectQuery = ProjectListQuery
		.getProjectListForMemberQuery(username);
		if (includeParent || fetchHierarchyPath) {
			projectQuery.addPostProcessor(new ProjectListPostProcessor(
					fetchHierarchyPath, includeParent));
		}
		ProjectList list = (ProjectList) projectQuery
		.execute(new ProjectList());
		if (includeParent || fetchHierarchyPath) {
			ProjectListQuery.setPrimaryParentDetails(list);
		}
		return list;
	}

	/**
	 * Same as the three-argument form but built on the template-info query; retrieveTemplateInfo
	 * itself is not read.
	 */
	public ProjectList getUserProjects(String username,
			boolean fetchHierarchyPath, boolean includeParent,
			boolean retrieveTemplateInfo) throws InvalidUsernameException {
		Query projectQuery = ProjectListQuery
		.getProjectListWithTemplateInfoForMember(username);
		if (includeParent || fetchHierarchyPath) {
			projectQuery.addPostProcessor(new ProjectListPostProcessor(
					fetchHierarchyPath, includeParent));
		}
		ProjectList list = (ProjectList) projectQuery
		.execute(new ProjectList());
		if (includeParent || fetchHierarchyPath) {
			ProjectListQuery.setPrimaryParentDetails(list);
		}
		return list;
	}

	@Override
	public ProjectList getProjectsForUser(String username)
	throws InvalidUsernameException {
		return getProjectsForUser(username, false);
	}

	/**
	 * Direct and group memberships of the user, merged and deduplicated, with no permission
	 * filter, then sorted by the "title" column ascending.
	 */
	@Override
	public ProjectList getProjectsForUser(String username,
			boolean fetchHierarchyPath) throws InvalidUsernameException {
		Query projectQuery = ProjectListQuery
		.getProjectListForMemberQuery(username);
		projectQuery.addPostProcessor(new ProjectListPostProcessor(
				fetchHierarchyPath, true));
		ProjectList projectList = (ProjectList) projectQuery
		.execute(new ProjectList());
		Query groupQuery = ProjectListQuery
		.getProjectListForGroupMemberQuery(username);
		groupQuery.addPostProcessor(new ProjectListPostProcessor(
				fetchHierarchyPath, true));
		ProjectList groupProjectList = (ProjectList) groupQuery
		.execute(new ProjectList());
		// Direct rows come first so they win on duplicate ids.
		projectList = mergeProjectList(projectList, groupProjectList);
		DataListSorter dataListSorter = new DataListSorter();
		DataListComparator titleComparator = new ColumnComparator("title",
				DataListSortOrder.ASCENDING);
		dataListSorter.addComparator(titleComparator);
		dataListSorter.sort(projectList);
		return projectList;

	}

	/**
	 * Paths of every project the user may view under /projects. Super users are refused with
	 * UnsupportedOperationException.
	 */
	public Set<String> getAllProjectPathsForUser(UserDO user) {
		// Collections.emptySet is immutable, so when the user has no viewable resources the caller
		// gets a set it cannot add to.
		Set<String> userProjectPaths = Collections.emptySet();
		if (user.getIsSuperUser()){
			throw new UnsupportedOperationException("This operation is not supported for admin users.");
		}
		ProjectPath rootPath = ProjectPath.PROJECTS_BRANCH;
		ProjectPath[] projectPaths = new ProjectPath[1];
		projectPaths[0] = rootPath;
		DataList resourceList = RbacPermissionQueryIF.getUserResourceList(
				user.getUsername(), projectPaths,
				ProjectType.CATEGORY_VIEW.VIEW, true, true);
		// The set removes duplicate paths from the resource rows.
		if (resourceList.size() > 0) {
			DataListIterator iter = resourceList.getListIterator();
			userProjectPaths = new HashSet<String>();
			while (iter.next()) {
				String projectPath = iter
				.getString("rbac_project_path_string");
				userProjectPaths.add(projectPath);
			}
		}
		return userProjectPaths;
	}

	/**
	 * Path-based lookup; a key lookup failure becomes InvalidPathException carrying the path.
	 */
	public Project getProjectLocal(ProjectPath projectPath) {
		try {
			return getProjectLocal(getProjectKey(projectPath));
		} catch (NoSuchObjectException e) {
			throw new InvalidPathException(projectPath, e);
		}
	}

	/**
	 * Cache first: a miss reads the project by path, stores the key and returns it; an unknown
	 * path throws InvalidPathException. Entries stay until removed, as deleteProject does for a
	 * deleted path.
	 */
	public ProjectKey getProjectKey(ProjectPath projectPath) {
		ProjectCache cache = ProjectCache.getInstance();
		ProjectKey projectKey = cache.getProjectKey(projectPath);

		// Null means the path has not been cached yet.
		if (projectKey == null) {
			Project project;
			try {
				project = projectRepository.findByPath(projectPath.getProjectPathString());
			} catch (NoResultException e) {
				throw new InvalidPathException(projectPath);
			}

			projectKey = new ProjectKey(project.getId());

			// Later lookups of the same path skip the database.
			cache.addToCache(projectPath, projectKey);
		}

		return projectKey;
	}

	/**
	 * Loads by guid and hides deleted projects, except while the
	 * FolderDeleteListener.PROJECT_DELETE_CONTEXT flag is true, when deleted rows are returned
	 * too.
	 */
	public Project getProjectLocal(ProjectKey projectId) throws NoSuchObjectException {
		try {
			Project project = projectRepository.find(projectId.getGuid());
			// get() is used directly, so the flag must already hold a Boolean here.
			boolean projectDeleteContext = FolderDeleteListener.PROJECT_DELETE_CONTEXT
			.get().booleanValue();
			if (projectDeleteContext == false && project.getDeleted()) {
				throw new NoSuchObjectException(projectId.getGuid());
			}
			return project;
		} catch (NoResultException e) {
			throw new NoSuchObjectException(projectId.getGuid(), e);
		}
	}

	/**
	 * Inverse of getProjectLocal: only deleted projects are returned, others throw
	 * NoSuchObjectException; getProjectHierarchy uses it to show deleted parents.
	 */
	private Project getDeletedProjectLocal(ProjectKey projectId) throws NoSuchObjectException {
		try {
			Project project = projectRepository.find(projectId.getGuid());
			if ( !project.getDeleted() ) {
				throw new NoSuchObjectException(projectId.getGuid());
			}
			return project;
		} catch (NoResultException e) {
			throw new NoSuchObjectException(projectId.getGuid(), e);
		}
	}

	/**
	 * Casts to Project, so any other IProject implementation throws ClassCastException.
	 */
	public ProjectPath getProjectPath(IProject iProject) {
		Project project = (Project) iProject;
		return getProjectPath(project);
	}

	/**
	 * Rejects deleted projects regardless of the delete context flag.
	 */
	public ProjectPath getProjectPath(ProjectKey projectKey)
	throws NoSuchObjectException {
		Project project;

		try {
			project = projectRepository.find(projectKey.getGuid());
			if( project.getDeleted() ) {
				throw new NoSuchObjectException(projectKey.getGuid()) ;
			}
		} catch (NoResultException e) {
			throw new NoSuchObjectException(projectKey.getGuid(), e);
		}
		return getProjectPath(project);
	}

	public ProjectDO getProjectData(ProjectKey projectKey)
	throws NoSuchObjectException {
		return getProjectData(projectKey, false, false);
	}

	/**
	 * Lightweight requests (both flags false) are served from "ProjectDOCache" when possible; full
	 * requests always read the row and are not cached.
	 */
	public ProjectDO getProjectData(ProjectKey projectKey,
			boolean includeParentProjectId, boolean includeHierarchyPath)
	throws NoSuchObjectException {
		try {
			// Return the projectDO only from cache when hierarchy path and parent project are not requested
			if (!includeHierarchyPath && !includeParentProjectId
					) {
				ProjectDO result = (ProjectDO) cacheService.getCachedObject(
						"ProjectDOCache", projectKey);
				if (result != null) {
					// Copies are handed out and stored, so a caller changing its ProjectDO does
					// not change the cached entry.
					return (ProjectDO) result.clone();
				}
			}
			Project project = getProjectLocal(projectKey);
			ProjectDO result = getProjectData(project,
					includeParentProjectId, includeHierarchyPath);
			// Cache the resulting project if the hierarchy path and parent project are not requested
			if (!includeHierarchyPath && !includeParentProjectId
					) {
				cacheService.putCachedObject("ProjectDOCache",
						projectKey, result.clone());
			}
			return result;
		} catch (CloneNotSupportedException e) {
			// Cloning is supported so this should never be thrown.
			throw new SfSystemException(e);
		}
	}

	/**
	 * Builds a lightweight DO straight from the row, without the cache.
	 */
	public ProjectDO getProjectData(Project project) {
		return getProjectData(project, false, false);
	}

	/**
	 * Immediate subprojects of the given project through ProjectListQuery; the column names fix
	 * the order of the detailed list.
	 */
	public DetailedProjectList getDetailedSubprojectList(ProjectKey projectKey, Filter filters)
	throws SearchQuerySyntaxException, RBACPermissionDeniedException, NoSuchObjectException {
		Project parent = getProjectLocal(projectKey);
		DetailedProjectList list = ProjectListQuery.getSubprojectList(
				parent.getId(), filters, new DetailedProjectList());
		list.setColumnNames(new String[]{ "id", "projectPathString", "title", "description", "status", "adminUsernames", "adminFullNames", "memberCount", "hierarchyPath", "dateCreated" });
		return list;
	}

	/**
	 * Counts the permission-filtered immediate subprojects of the current user, so different users
	 * can get different counts; deleteProject relies on this count.
	 */
	public int getSubprojectCount(ProjectKey projectKey)
	throws NoSuchObjectException, RBACPermissionDeniedException {
		return getSubprojectList(projectKey).size();
	}

	public List<String> getAllChildProjectPaths(ProjectKey projectKey)
	throws NoSuchObjectException {
		return getAllChildProjectPathsOrIds(projectKey, true);
	}

	/**
	 * A missing or deleted project yields an empty list instead of an exception.
	 */
	public List<String> getAllChildProjectPaths(ProjectPath projectPath)
	throws NoSuchObjectException {
		Collection<AncestorProject> children = null;
		List<String> paths = new ArrayList<String>();
		Project project = null;
		try {
			project = projectRepository.findByPath(projectPath.getPathString());
		} catch (NoResultException re) {
			// Ignoring the no result exception and continuing with the empty
			// project assigned
		}
		// Children that are deleted are left out below.
		if ( project != null && false == project.getDeleted()) {
			children = ancestorProjectRepository.findAllChildrenProjects(project.getId());
		}
		if(children != null){
			for (AncestorProject ap : children) {
				Project pl = ap.getProject();
				if ( false == pl.getDeleted() ) {
					String path = pl.getPath();
					paths.add(path);
				}
			}
		}
		return paths;
	}

	public List<String> getAllChildProjectIds(ProjectKey projectKey)
	throws NoSuchObjectException {
		return getAllChildProjectPathsOrIds(projectKey, false);
	}

	/**
	 * All projects with any ancestor row to this project, of either type, without a permission
	 * filter, ordered by title.
	 */
	public ProjectList getAllDescendants(ProjectKey projectKey)
	throws NoSuchObjectException {
		Project parent = getProjectLocal(projectKey);
		Query subProjectsQuery = getSubprojectListQuery(parent, false);
		return (ProjectList) subProjectsQuery.execute(new ProjectList());
	}

	/**
	 * Ids of all non-deleted projects the repository lists as ancestors of the key.
	 */
	@Override
	public List<String> getAllAncestors(ProjectKey projectKey) throws NoSuchObjectException {
		Collection<AncestorProject> ancestors = null;

		ancestors = ancestorProjectRepository.findAllAncestorProjects(projectKey.getGuid());

		List<String> ancestorProjectIDs = new ArrayList<String>();

		for (AncestorProject ap : ancestors) {
			Project pl = ap.getAncestorProject();
			if(false == pl.getDeleted())
				ancestorProjectIDs.add(pl.getId());
		}

		return(ancestorProjectIDs);
	}

	/**
	 * Count 0 means no limit; these overloads reach the private getSubprojectList.
	 */
	public ProjectList getSubprojectList(ProjectKey projectKey)
	throws NoSuchObjectException, RBACPermissionDeniedException {
		return getSubprojectList(projectKey, 0, false);
	}

	public ProjectList getSubprojectList(ProjectKey projectKey, boolean fetchHierarchyPath)
	throws NoSuchObjectException, RBACPermissionDeniedException {
		return getSubprojectList(projectKey, 0, fetchHierarchyPath);
	}

	/**
	 * A positive count limits the query to that many rows.
	 */
	public ProjectList getSubprojectList(ProjectKey projectKey, int count)
	throws NoSuchObjectException, RBACPermissionDeniedException {
		return getSubprojectList(projectKey, count, false);
	}

	/**
	 * Saves editable fields from the DO onto the row after a version check, mails members when the
	 * lock flag flips, and fires an update event. Reserved system projects are refused except the
	 * look project.
	 */
	public void setProjectData(Project project, ProjectDO projectData)
	throws VersionMismatchException {
		// isReservedProject covers root, branches and look project; the second clause exempts the
		// look project.
		if (isReservedProject(project) &&
				!ProjectPath.LOOK_PROJECT_PATH.equals(getProjectPath(project))) {
			throw new SfSystemException();
		}

		UserDO user = authenticationService.getCurrentUser();
		ProjectDO originalData = getProjectData(project, true,true);
		// Throws VersionMismatchException when the caller's DO is based on an older version,
		// before anything is written.
		originalData.checkVersionMismatch(projectData);
		touch(user, projectData.getVersion(), project);

		project.setTitle(projectData.getTitle());
		project.setDescription(projectData.getDescription());
		project.setStatus(projectData.getStatus());
		project.setHomePage(projectData.getHomePage());

		// The stored flag is compared before setLocked below overwrites it; locking sends a
		// "locked" mail and unlocking an "unlocked" one, while no change sends nothing.
		if(!project.getLocked() && projectData.getLocked()) {
			sendLockedNotification(true,projectData);
		}else if(project.getLocked() && !projectData.getLocked()){
			sendLockedNotification(false,projectData);
		}

		// A null template id keeps the stored one.
		if(projectData.getTemplateId() != null){
			project.setTemplateId(projectData.getTemplateId() );
		}
		project.setLocked(projectData.getLocked());
		project.setPreserveHtmlHead(projectData.getPreserveHtmlHead());
		project.setAccessLevel(projectData.getAccessLevel());

		// The after snapshot is taken from the updated row for the event.
		ProjectDO updatedData = getProjectData(project, true,true);
		ProjectEvent.notifyUpdate(originalData, updatedData);
	}

	/**
	 * Deletes with folder contents removed synchronously, refusing when children exist.
	 */
	public void deleteProjectAndContainedItemsSynchronously(Project project,
			boolean noNotification) throws
			ParentRoleUsedInChildProjectsException,
			ChildProjectsFoundException{
		deleteProject(project,noNotification,false, true);
	}

	/**
	 * Deletes a project after checks on roles and children, optionally moving children to the
	 * grandparent. It then removes integrations, roles, requested roles, the root folder, the row
	 * and ancestor links, sends notifications unless told not to, and clears caches. Both
	 * ParentRoleUsedInChildProjectsException branches throw before anything is deleted.
	 */
	public void deleteProject(Project project ,
			boolean noNotification,
			boolean forceDeleteEvenIfChildFound,
			boolean deleteContainedItemsSync)
				throws
				ParentRoleUsedInChildProjectsException,
				ChildProjectsFoundException
	{
		// Root, branches and the look project can never be deleted.
		if (isReservedProject(project)) {
			throw new SfSystemException();
		}
		String projectId = project.getId();
		String parentProjectId = null;
		try {
			AncestorProject ancestorProject = null;

			// The parent found here is where children are moved when force is used.
			ancestorProject = ancestorProjectRepository.findByProjectId(projectId);
			parentProjectId = ancestorProject.getAncestorProject().getId();

			logger.debug("delete project move children : parentProjectId "+parentProjectId + " forceDeleteEvenIfChildFound "+forceDeleteEvenIfChildFound);

		} catch (NoResultException e) {
			// Ignore no result exception as we don't have primary parent.
		}

		// No parent row means the project hangs from /projects; isParentRoot is also true when the
		// found parent is the /projects branch.
		boolean isParentRoot = false;
		if ( parentProjectId == null ) {
			parentProjectId = getProjectKey(ProjectPath.PROJECTS_BRANCH).getGuid();
			logger.debug("delete project move children : parentProjectId "+parentProjectId);
			isParentRoot = true;
		}

		if ( !isParentRoot ) {
			isParentRoot = (getProjectKey(ProjectPath.PROJECTS_BRANCH).getGuid().equals(parentProjectId));
		}

		// Refused when the project's own roles are used by its children; otherwise, for a non-root
		// parent, children's inherited roles must stay visible under the parent.
		if(false == isMyRolesUsedInMyChildren(projectId)){
			// For a root parent no role visibility check is done.
			if(isParentRoot || isParentChangeAllowed(projectId, parentProjectId)){
				ProjectPath projectPath = getProjectPath(project);
				ProjectDO projectData = getProjectData(project, true, true);

				boolean isProjectGroup = projectPath.isProjectGroup();

				int subProjectsCount = 0;

				try {
					// With force, children are not counted; without it, groups count member
					// projects and projects count permission-visible subprojects, and a permission
					// error leaves the count at 0.
					if (forceDeleteEvenIfChildFound == true) {
						subProjectsCount = 0;
					} else {
						try {
							subProjectsCount = isProjectGroup ?
									projectGroupHelper.getMemberProjectCount(new ProjectKey(project.getId())) :
										getSubprojectCount(new ProjectKey(project.getId()));
						} catch (RBACPermissionDeniedException e) {
						}
					}
				} catch (NoSuchObjectException e) {
					throw new SfSystemException(e);
				}

				boolean childProjectsPresent = (subProjectsCount > 0);

				// Throws before any deletion, so nothing is changed when children block the
				// delete.
				if ((forceDeleteEvenIfChildFound == false) &&
						(childProjectsPresent == true)) {
					throw new ChildProjectsFoundException(isProjectGroup);
				}
				// Integrated applications are removed after the child check, so they are kept
				// when ChildProjectsFoundException is thrown.
				deletePluggableComponents(project);
				// Each primary child gets this project's parent, e.g. deleting B in A > B > C
				// makes C a child of A. Branch-linked children carry "ancestor" rows, so the type
				// check skips them.
				if(forceDeleteEvenIfChildFound == true) {
					try {
						Collection<AncestorProject> children = ancestorProjectRepository.findAllPrimaryChildrenProjects(projectId);
						logger.debug("delete project move children: children.size() " + children.size());
						Iterator<AncestorProject> iter = children.iterator();
						while (iter.hasNext()) {
							AncestorProject child = iter.next();
							if ("primary".equals(child.getParentTypeDescription())) {
								String childProjectId = child.getProject().getId();
								logger.debug("deleteProject move child: project " + childProjectId + ";parent " + parentProjectId);
								// The public addProjectParent runs its full validation and
								// permission checks for each child; a role conflict is rethrown as
								// is, other exceptions are wrapped.
								addProjectParent(childProjectId, parentProjectId);
							}
						}

					} catch (ParentRoleUsedInChildProjectsException pe) {
						throw pe;
					} catch (Exception e){
						throw new SfSystemException(e);
					}
				}
				UserList projectMembers = null;
				try{
					// Recipients are collected while the project still exists.
					projectMembers = (UserList)coreService.getActiveProjectMembers(projectData.key());
				} catch (NoSuchObjectException e) {
					throw new SfSystemException(e);
				}

				// Users monitoring the project's contents who are not members, so nobody gets two
				// mails.
				UserList monitoringUsers = getUniqueMonitoringUsers(projectMembers, projectData);

				UserDO userData = authenticationService.getCurrentUser();
				Map context = new HashMap();
				context.put("originalProject", projectData);
				context.put("lastModifiedBy", userData.getFullName());
				context.put("time", new Date());

				// Messages are built before deletion while data can still be read; the
				// isProjectMember flag is put into the context only after the monitoring users'
				// messages are built.
				List monitoringUsersEmailList = monitoringService.createMonitoringMessages(userData.getUsername(), monitoringUsers, null, "delete",
				"object.project", context, projectData.key(), null);
				context.put("isProjectMember", Boolean.TRUE);
				List projectMembersEmailList = monitoringService.createMonitoringMessages(userData.getUsername(), projectMembers, null, "delete",
				"object.project", context, projectData.key(), null);

				// Both lists are combined and sent after the deletions, and only when
				// noNotification is false.
				projectMembersEmailList.addAll(monitoringUsersEmailList);
				projectMembers.addAll(monitoringUsers);


				// Restore the bypass flag to its original state when done, so the calling code on
				// this thread doesn't think it has bypassed monitoring when it hasn't
				boolean bypassingMonitoring = MonitoringEventFilter.isBypassingMonitoring();
				try
				{
					// Don't send monitoring messages while deleting
					MonitoringEventFilter.setBypassingMonitoring(true);

					// The delete event fires while monitoring is bypassed and before any data is
					// removed.
					ProjectEvent.notifyDelete(projectData);

					// Roles are deleted before assignments: one default role per user class, then
					// every custom role of the project, then user and group role assignments.
					try {
						// delete the default project roles
						List<Integer> allUserClasses = rBACService.getAllDefaultUserClasses(new UserSessionKey[0]);
						for(Integer aUserClass : allUserClasses) {
							RoleDO roleDO = rBACService.getUserClassRole(projectPath, aUserClass, new UserSessionKey[0]);
							rBACService.deleteRole(roleDO.key(), new UserSessionKey[0]);
						}

						// delete all custom roles in this project
						RoleList roleList = rBACService.listRolesByProject(projectPath, false, new UserSessionKey[0]);
						for (Iterator iter = roleList.iterator(); iter.hasNext();) {
							rBACService.deleteRole(((RoleRow) iter.next()).getId(), new UserSessionKey[0]);
						}
						// Assignment removal is the last role step.
						removeRoleAssignments(projectPath);
					} catch (RoleNotFoundException e) {
						throw new SfSystemException(e);
					}

					// Pending role requests for the project are deleted too.
					rBACService.deleteRequestedRolesByProject(projectId, new UserSessionKey[0]);

					// The root folder and its contents go first, synchronously when requested;
					// delete() then marks the row deleted and renames its path.
					folderHelper.deleteRootFolder(project, deleteContainedItemsSync);
					delete(userData, project);

					Collection<AncestorProject> ancestorProjects = null;
					// The project's own ancestor links are removed.
					ancestorProjects = ancestorProjectRepository.findAllParentsForProject(project.getId());

					for(AncestorProject ancestorProject : ancestorProjects){
						ancestorProjectRepository.remove(ancestorProject);
					}

					// For a group, rows pointing at the group are removed too, which ends its
					// member projects' links to it.
					if(isProjectGroup) {
						Collection<AncestorProject> childrenProjects = ancestorProjectRepository.findAllChildrenProjects(project.getId());
						for(AncestorProject childrenProject: childrenProjects){
							ancestorProjectRepository.remove(childrenProject);
						}
					}
					// The messages were built earlier, so sending works after the project is gone.
					if (noNotification == false){
						monitoringService.sendMonitoringMessages(projectMembersEmailList);
					}
				}
				finally
				{
					// Runs on every exit, so an exception cannot leave monitoring bypassed for the
					// rest of the thread.
					MonitoringEventFilter.setBypassingMonitoring(bypassingMonitoring);
				}

				// Caches and the search index are only updated when the deletion finished.
				ProjectCache.getInstance().removeFromCache(projectPath);
				cacheService.removeCachedObject("ProjectDOCache", projectData.getId());
				SearchEvent.requestObjectDeindex(new ProjectKey(project.getId()), true);
			}else{
				throw new ParentRoleUsedInChildProjectsException(project.getTitle());
			}

		}else{
			throw new ParentRoleUsedInChildProjectsException(project.getTitle());
		}
	}




	/**
	 * Removes every integrated application listed for the project; a permission or lookup failure
	 * becomes SfSystemException and stops the delete.
	 */
	private void deletePluggableComponents(Project project) {
		try {
			LinkPluggableComponentList<LinkPluggableComponentRow> pluggableApps = pluggableService.listPluggableComponents(new ProjectKey(project.getId()), true, new UserSessionKey[0]);
			for (LinkPluggableComponentRow row : pluggableApps) {
				pluggableService.removeProjectIntegratedApplication(row.getProjIntegratedAppId(), project, false, new UserSessionKey[0]);
			}
		} catch (RBACPermissionDeniedException | NoSuchObjectException e) {
			throw new SfSystemException(e);
		}

	}

	/**
	 * Default delete: notifications on, no force, asynchronous folder contents.
	 */
	@Override
	public void deleteProject(Project project)
	throws ParentRoleUsedInChildProjectsException,
	ChildProjectsFoundException {
		deleteProject(project, false, false, false);
	}

	public void deleteProject(Project project, boolean noNotification)
	throws ParentRoleUsedInChildProjectsException,
	ChildProjectsFoundException {
		deleteProject(project, noNotification, false, false);
	}

	/**
	 * Project lists through ProjectListQuery; the boolean true is passed through and the hierarchy
	 * variant adds fetchHierarchyPath.
	 */
	public ProjectList getProjectList(Filter filters)
	throws SearchQuerySyntaxException, RBACPermissionDeniedException {
		return ProjectListQuery.getProjectList(filters, null, true);
	}

	public ProjectList getProjectList(Filter filters,
			boolean fetchHierarchyPath) throws SearchQuerySyntaxException,
			RBACPermissionDeniedException {
		return ProjectListQuery.getProjectList(filters, null, true,
				fetchHierarchyPath);
	}

	/**
	 * List without detail columns for the given filter.
	 */
	public ProjectList getNoDetailProjectList(Filter filters)
	throws SearchQuerySyntaxException, RBACPermissionDeniedException {
		return ProjectListQuery.getNoDetailProjectList(filters);
	}

	/**
	 * The column names fix the detail order; the variant below adds template id, name and deleted
	 * flag.
	 */
	public DetailedProjectList getDetailedProjectList(Filter filters, boolean retrieveProjectAdmins)
	throws SearchQuerySyntaxException, RBACPermissionDeniedException {
		DetailedProjectList list = ProjectListQuery.getDetailedProjectList(filters, retrieveProjectAdmins, new DetailedProjectList());
		list.setColumnNames(new String[]{ "id", "projectPathString", "title", "description", "status", "primaryParentTitle",
				"adminUsernames", "adminFullNames", "adminGroupNames", "memberProjects", "memberCount", "hierarchyPath", "dateCreated" });
		return list;
	}
	public DetailedProjectList getDetailedProjectList(Filter filters, boolean retrieveProjectAdmins, boolean retriveTemplateInfo)
	throws SearchQuerySyntaxException, RBACPermissionDeniedException {
		DetailedProjectList list = ProjectListQuery.getDetailedProjectList(filters, retrieveProjectAdmins, retriveTemplateInfo, new DetailedProjectList());
		list.setColumnNames(new String[]{ "id", "projectPathString", "title", "description", "status", "primaryParentTitle",
				"adminUsernames", "adminFullNames", "adminGroupNames", "memberProjects", "memberCount", "hierarchyPath", "dateCreated","templateId","templateName", "templateDeleted" });
		return list;
	}

	/**
	 * Non-deleted projects where the user may perform the operation, ordered by path, optionally
	 * only those using the integrated application objectId. Inactive users, expired licences and
	 * user licence limits give an empty list.
	 */
	@Override
	public ProjectList getProjectsForOperation(final String username,
			final Operation operation,
			final String objectId) throws InvalidUsernameException {

		// The cached user is used; its status must equal ACTIVE's value.
		User user = userService.getUserPOJOUsingCache(username, new UserSessionKey[0]);

		// Only active users get projects
		if (!(user.getStatus().equals(UserStatus.ACTIVE.getValue())) ||
				// If the license has expired do not allow modification of any resources
				RbacPermissionQuery.restrictedByLicenseExpirationOrProjectLock(operation, null) ||
				// Check if user needs a valid license or is allowed to modify the given project.
				RbacPermissionQuery.restrictedByUserLicense(user, operation)) {

			return new ProjectList();
		}

		// Base query limited to non-deleted rows whose path is a project path.
		ProjectFields project = new ProjectFields();
		Query query = ProjectList.getBaseQuery(project);
		query.addWhere(new EqualityClause(query.getFieldElement("deleted"),
				EqualityClause.EQUALS, QueryConstants.BOOLEAN_FALSE));
		query.addIsProjectCondition("projectPathString", true);

		// Super users see all projects; others are restricted to the paths their RBAC resource
		// list allows.
		if (!user.isSuperUser()) {
			DataList resourceList = RbacPermissionQueryIF
			.getUserResourceList(username,
					ProjectPath.PROJECTS_BRANCH,
					operation, true, true);
			List<String> projectPathList = new ArrayList<String>();
			DataListIterator it = resourceList.getListIterator();
			while (it.next()) {
				String projectPath = it
				.getString("rbac_project_path_string");
				// contains keeps each path once in the IN list.
				if (!projectPathList.contains(projectPath)) {
					projectPathList.add(projectPath);
				}
			}
			query.addWhere(new InClause(query.getFieldElement("projectPathString"),
					projectPathList));
		}
		// Locked projects are left out for every operation except view and pluggable-link
		// operations.
		if (!operation.getCategoryName().equals("view")
				&& !operation.getObjectType().getObjectTypeName().equals(
						PluggableLinkType.getObjectType().getObjectTypeName())) {
			query.addWhere(new EqualityClause(query.getFieldElement("locked"),
					EqualityClause.EQUALS,
					QueryConstants.BOOLEAN_FALSE));
		}
		// An objectId joins integrated application rows and keeps projects where that application
		// id appears.
		if (!StringUtil.isEmptyContents(objectId)){
			FieldElement projectId = query.addMember(project.id(), "project.id");
			LinkPluggableComponentFields plugComponentFields = new LinkPluggableComponentFields();
			FieldElement iaProjectId = query.addMember(plugComponentFields.project().id(), "ia.project.id");
			FieldElement iaId = query.addMember(plugComponentFields.pluggableId().id(), "ia.id");
			query.addWhere(new JoinClause(projectId, iaProjectId));
			query.addWhere(new EqualityClause(iaId, EqualityClause.EQUALS, objectId));

		}
		// Ordering by path string puts parents before their children.
		query.addOrderByColumn(query.getFieldElement("projectPathString"));
		return (ProjectList) query.execute(new ProjectList());
	}

	/**
	 * Pass-through search of projects and categories.
	 */
	public ExtraDetailedProjectList searchProjectsAndCategories(Filter projectFilters, Filter categoryFilters)
	throws SearchQuerySyntaxException, RBACPermissionDeniedException, NoSuchObjectException {
		return ProjectListQuery.searchProjectsAndCategories(projectFilters, categoryFilters, new ExtraDetailedProjectList());
	}

	public ExtraDetailedProjectList getExtraDetailedProjectList(FolderPath categoryPath, FolderPath[] categoryFilters,
			Filter filter, PostProcessorFilter postProcessor )
	throws SearchQuerySyntaxException, RBACPermissionDeniedException, NoSuchObjectException {
		return ProjectListQuery.getExtraDetailedProjectList(categoryPath, categoryFilters, filter, postProcessor);
	}

	/**
	 * True when the repository finds a row for the path.
	 */
	public boolean doesProjectExist(ProjectPath projectPath) {
		try {
			projectRepository.findByPath(projectPath.getProjectPathString());
			return true;
		}catch (NoResultException e) {
			return false;
		}
	}

	/**
	 * Bootstrap that can run repeatedly: each system project and folder is created only when
	 * missing. Root, /projects and project groups get a root folder, a linked-applications folder
	 * and all application root folders; workspaces, communities and templates only get their row.
	 */
	public void initializeProjectHierarchy() {
		Project rootProject;
		logger.debug("initializeProjectHierarchy: checking for root project.");
		try {
			rootProject = projectRepository.findByPath(ProjectPath.ROOT_PROJECT_PATH.getProjectPathString());
		} catch (NoResultException e) {
			// createRootProject refuses when a root row exists, even a deleted one.
			rootProject = createRootProject();
		}

		// This local shadows the injected userService field; it is the service that supplies the
		// system user.
		com.galroto.ctf.common.services.user.UserService userService =
			NewServiceLookupUtil.getInstance().getNewUserService();
		// The system user becomes current before folders and applications are created, and is set
		// again before the /projects branch's linked-applications folder.
		authenticationService.setCurrentUserPOJO(userService.getSystemUserData(new String[0]));
		createRootFolder(rootProject);

		createLinkedAppFolder(rootProject);

		try {
			createAllApplicationRootFolders(new ProjectKey(rootProject.getId()), false, true);
		} catch (NoSuchObjectException e) {
			logger.fatal("Unable to create Application Root Folders for Root project!", e);
			throw new SfSystemException(e);
		}

		Project projectsBranchLocal;

		try {
			projectsBranchLocal = projectRepository.findByPath(ProjectPath.PROJECTS_BRANCH.getPathString());
		} catch (NoResultException e) {
			// The private createProject only writes the row and path; no roles, events or parent
			// links are made for branches. Because the root has no parentProject, branch rows get
			// no createdBy.
			try {
				projectsBranchLocal = createProject(rootProject,
						ProjectPath.PROJECTS_BRANCH.getProjectName(), "Projects", "Container for all projects in the hierarchy.", ProjectStatus.ACTIVE);
			} catch (ObjectAlreadyExistsException e1) {
				throw new SfSystemException(e1);
			}
		}

		// Safe to repeat: createRootFolder checks for the "." folder first.
		createRootFolder(projectsBranchLocal);

		authenticationService.setCurrentUserPOJO(userService.getSystemUserData(new String[0]));
		createLinkedAppFolder(projectsBranchLocal);

		try {
			createAllApplicationRootFolders(new ProjectKey(projectsBranchLocal.getId()), false, true);
		} catch (NoSuchObjectException e) {
			logger.fatal("Unable to create Application Root Folders for PROJECTS branch!", e);
			throw new SfSystemException(e);
		}

		// Each branch is only created when its path lookup fails.
		try {
			projectRepository.findByPath(ProjectPath.WORKSPACES_BRANCH.getPathString());
		} catch (NoResultException e) {
			try {
				createProject(rootProject, ProjectPath.WORKSPACES_BRANCH.getProjectName(), "Workspaces", "Container for all workspaces in the hierarchy.", 
						ProjectStatus.ACTIVE);
			} catch (ObjectAlreadyExistsException e1) {
				throw new SfSystemException(e1);
			}
		}

		try {
			projectRepository.findByPath(ProjectPath.COMMUNITIES_BRANCH.getPathString());
		} catch (NoResultException e) {
			try {
				createProject(rootProject, ProjectPath.COMMUNITIES_BRANCH.getProjectName(), "Communities",
						"Container for all communities in the hierarchy.", ProjectStatus.ACTIVE);
			} catch (ObjectAlreadyExistsException e1) {
				throw new SfSystemException(e1);
			}
		}

		try {
			projectRepository.findByPath(ProjectPath.TEMPLATES_BRANCH.getPathString());
		} catch (NoResultException e) {
			try {
				createProject(rootProject, ProjectPath.TEMPLATES_BRANCH.getProjectName(), "Templates", "Container for all project templates in the hierarchy.", ProjectStatus.ACTIVE);
			} catch (ObjectAlreadyExistsException e1) {
				throw new SfSystemException(e1);
			}
		}

		// The project groups branch follows the same pattern through a helper that returns the
		// row.
		Project projectGroupLocal = createProjetGroupBranchIfNotCreated(rootProject);

		createRootFolder(projectGroupLocal);
		createLinkedAppFolder(projectGroupLocal);

		try {
			createAllApplicationRootFolders(new ProjectKey(projectGroupLocal.getId()), false, true);
		} catch (NoSuchObjectException e) {
			logger.fatal("Unable to create Application Root Folders for GROUPS branch!", e);
			throw new SfSystemException(e);
		}
	}

	/**
	 * True when the child's path is the parent's path or lies below it. With parent "projects.a",
	 * child "projects.a" or "projects.a.b" gives true, and "projects.ab" or "projects" gives false.
	 */
	public boolean isSubProject(Project parentProject, Project childProject) {
		String parentString = parentProject.getPath();
		String childString = childProject.getPath();
		return childString.equals(parentString) || childString.startsWith(parentString + ".");
	}

	/**
	 * True when any AncestorProject row of either type links the child to the parent, so inherited
	 * ancestors count as well as direct parents.
	 */
	@Override
	public boolean isChildProject(Project parentProject, Project childProject) {
		final Query query = new Query();
		final AncestorProjectFields projectFields = new AncestorProjectFields();
		FieldElement projectId = query.addMember(
				projectFields.project().id(), "projectId");
		final FieldElement parentProjectId = query
		.addMember(projectFields.ancestorProject().id(), "parentProjectId");
		query.addWhere(new EqualityClause(projectId,
				EqualityClause.EQUALS,
				childProject.getId()));
		query.addWhere(new EqualityClause(parentProjectId,
				EqualityClause.EQUALS,
				parentProject.getId()));
		query.addSelect(projectId);
		// Only the project id is selected; any row is enough.
		List list = query.execute();
		return(!list.isEmpty());
	}

	/**
	 * Enables one application, not as a content-and-structure template.
	 */
	public void enableApplication(Project project, String applicationName) {
		enableApplication(project, applicationName, false);
	}

	/**
	 * Creates the project's home page with a news component. For wiki migration it adds a wiki
	 * component and copies a project logo; otherwise it makes sure a wiki "$ProjectHome" page
	 * exists and adds a graph component. The page guid is stored as "projectHomePageId" on the
	 * root folder.
	 */
	public void createDefaultProjectHome(ProjectDO projectData, boolean isWikiProjectPage) {
		try {
			// The creator from the DO is used as created-by user for the new page and components.
			setCreatedByUser(projectData.getCreatedBy());

			//create page
			String projectHomePageTitle = CoreUtil.getSystemLocalizedApplicationString("page.project_home.name", "page");
			// Null selects the default page template.
			PageDO page = pageHelper.createPage(new ProjectKey(projectData.getId()),
					null, //default page template
					projectHomePageTitle,
					true);
			//add news component
			pageHelper.createNewsComponent(page.key(),
					CoreUtil.getSystemLocalizedApplicationString("project_news_tile.title", "sfmain"), true, ComponentVisibility.VISIBLE);

			// The root folder key is where both preferences below are written.
			FolderKey rootFolderKey = folderHelper.getFolderKey(folderHelper.getFolderLocal(projectData.getPath().getRootFolderPath()));

			boolean createDefaultComponents = false;
			// The wiki branch is used by migrateProjectsToUseProjectPages for projects whose old
			// home was a wiki page.
			if (isWikiProjectPage) {
				try {
					FolderPath wikiAppPath = WikiApplication.getApplicationFolder(projectData.getPath());
					ItemPath wikiPagePath = new ItemPath(wikiAppPath, "$ProjectHome");
					// When the wiki page is missing, the graph component is created instead.
					if (itemHelper.doesItemExist(wikiPagePath)) {
						WikiPageKey wikiPageId = (WikiPageKey)itemHelper.getItemKey(wikiPagePath);
						WikiPageDO wikiPageDO = mWikiHelper.getWikiPageData(wikiPageId);

						pageHelper.createWikiComponent(page.key(),
								CoreUtil.getSystemLocalizedApplicationString("view_project.content.project_home_page", "sfmain"),
								wikiPageDO.getName(),
								true, ComponentVisibility.VISIBLE);
						RawFileStorage rawFileStorage = null;
						//attempt to migrate a project_logo attachment if it exists
						List<AttachmentData>attachments = attachmentService.listAttachments(wikiPageId, false, new UserSessionKey[0]);
						for (Object attachment : attachments) {
							AttachmentData attachmentRow = (AttachmentData) attachment;
							// The lowercased name must be exactly project_logo with gif, png, jpg
							// or jpeg: "Project_Logo.PNG" matches, "project_logo.png.bak" does
							// not.
							if (attachmentRow.getFileName().toLowerCase().matches("project_logo\\.(gif|png|jpg|jpeg)")) {
								rawFileStorage = fileStorageService.getRawFileStorage(new UserSessionKey[0]);
								try {
									// The raw file is copied first, then a stored file named
									// "ProjectLogo" is created from the copy and attached to the
									// project; an IOException only logs a warning.
									GuidKey guidKey = rawFileStorage.copyStoredFile(
											new GuidKey(attachmentRow.getRawFileId()));

									StoredFileDO attachmentStoredFileDO = fileStorageService.createStoredFile(guidKey,
																								            "ProjectLogo",
																								            attachmentRow.getMimeType(),
																								            attachmentRow.getFileSize(),
																								            new UserSessionKey[0]);
									attachmentService.createAttachment(projectData.key(), attachmentStoredFileDO.key(), new UserSessionKey[0]);
								} catch (IOException ioe) {
									logger.warn("Failed to migrate custom project logo for " + projectData.getId().getGuid(), ioe);
								}
							}
						}
					} else {
						logger.warn("Migrating a project that should have wiki project home but does not: " + projectData.getId().getGuid());
						createDefaultComponents = true;
					}
				} catch (NoSuchObjectException nsoe) {
					createDefaultComponents = true;
					logger.warn("Migrating a project that should have wiki project home but does not: " + projectData.getId().getGuid(), nsoe);
				} catch (ObjectAlreadyExistsException ee) {
					createDefaultComponents = true;
					logger.warn("Creating duplicated wiki component for " + projectData.getId().getGuid() + " during migration", ee);
				}
				// Clears the old wiki home preference after migration.
				preferenceHelper.setPreference(FolderType.getType(), null, rootFolderKey, "useWikiHomePage", null);
			} else {
				// New projects always get the graph component.
				createDefaultComponents = true;
				try {
					// The wiki home page is created only if missing, with empty utf-8 content and
					// no attachments.
					if (!mWikiHelper.hasWikiHomePage(projectData.key())) {
						RawFileStorage rawFileStorage = fileStorageService.getRawFileStorage(new UserSessionKey[0]);
						try {
							GuidKey fileKey = rawFileStorage.storeTextFile("", "utf-8");
							long fileSize = rawFileStorage.getFileSize(fileKey);
							StoredFileDO [] attachments = null;
							mWikiHelper.createWikiPage(projectData.key(), "$ProjectHome", "Project Home Page", "", fileKey, fileSize, attachments);
						} catch (java.io.IOException e) {
							throw new SfSystemException(e);
						}
					}
				} catch (NoSuchObjectException e) {
					throw new SfSystemException(e);
				}
			}
			// Set true for new projects and for migrations whose wiki home was missing or
			// duplicated.
			if (createDefaultComponents) {
				//create graphs dialog
				pageHelper.createGraphComponent(page.key(),
						CoreUtil.getSystemLocalizedApplicationString("view_project.content.project_statistics", "sfmain"),
						true, ComponentVisibility.VISIBLE);
			}

			//set Project Home Page Id
			preferenceHelper.setPreference(FolderType.getType(), null, rootFolderKey, "projectHomePageId", page.key().getGuid());
		} catch (InvalidUsernameException e) {
			logger.warn("Exception toop place during creation of default project home for " + projectData.key().getGuid(), e);
		} catch (NoSuchObjectException e) {
			logger.warn("Exception toop place during creation of default project home for " + projectData.key().getGuid(), e);
		} catch (ObjectAlreadyExistsException e) {
			logger.warn("Exception toop place during creation of default project home for " + projectData.key().getGuid(), e);
		} finally {
			// Runs on every exit and clears the created-by user, including one a caller set before
			// this call.
			authenticationService.clearCreatedByUser();
		}
	}

	/**
	 * Enables every registered application including pages, not as a template.
	 */
	public void enableAllApplications(ProjectKey projectId) throws NoSuchObjectException {
		enableAllApplications(projectId, false, true);
	}

	/**
	 * Disabling is left to the application's own manager.
	 */
	public void disableApplication(Project project, String applicationName) {
		ApplicationManagerIF mgr = applicationRegistryService.getApplicationManager(applicationName);
		mgr.disableApplication(new ProjectKey(project.getId()));
	}

	/**
	 * Usernames of restricted members of the project, whatever their status.
	 */
	public List listRestrictedMembers(ProjectKey projectId){
		Query query = new Query();
		ProjectMembershipFields pmFields = new ProjectMembershipFields();
		FieldElement projectIdField = query.addMember(pmFields.project().id(),"project_id");
		FieldElement memberNameField = query.addMember(pmFields.member().username(),"member_name");
		FieldElement isRestrictedField = query.addMember(pmFields.member().isRestrictedUser(),"is_restricted");

		query.addSelect(memberNameField);
		query.addWhere(new EqualityClause(projectIdField,EqualityClause.EQUALS,projectId.getGuid()));
		query.addWhere(new EqualityClause(isRestrictedField,EqualityClause.EQUALS,QueryConstants.BOOLEAN_TRUE));

		return query.selectSingle(null);
	}

	/**
	 * Same as listRestrictedMembers but only members whose status equals ACTIVE.
	 */
	@Override
	public List listActiveRestrictedMembers(ProjectKey projectId)
	{
		Query query = new Query();
		ProjectMembershipFields pmFields = new ProjectMembershipFields();
		FieldElement projectIdField = query.addMember(pmFields.project().id(),"project_id");
		FieldElement memberNameField = query.addMember(pmFields.member().username(),"member_name");
		FieldElement isRestrictedField = query.addMember(pmFields.member().isRestrictedUser(),"is_restricted");
		FieldElement status = query.addMember(pmFields.member().status(), "status");

		query.addSelect(memberNameField);
		query.addWhere(new EqualityClause(projectIdField,EqualityClause.EQUALS,projectId.getGuid()));
		query.addWhere(new EqualityClause(isRestrictedField,EqualityClause.EQUALS,QueryConstants.BOOLEAN_TRUE));
		query.addWhere(new EqualityClause(status, EqualityClause.EQUALS, UserStatus.ACTIVE.toString()));

		return query.selectSingle(null);
	}

	/**
	 * Builds path rows from the topmost project under a branch down to the given project. For
	 * "projects.a.b" the list is "projects.a", then "projects.a.b"; the root and the branch
	 * directly below it are left out.
	 */
	public PathList listAncestors(Path path) {
		ProjectPath projectPath = PathHelper.getProjectPath(path);
		List projectPathList = new ArrayList();
		// Stops at null, at the root, or at a project whose parent is the root; add(0, …) makes
		// the list top-down.
		while(projectPath != null && !projectPath.isRootProject() && !projectPath.getParentProjectPath().isRootProject()) {
			projectPathList.add(0, projectPath);
			projectPath = projectPath.getParentProjectPath();
		}

		try {
			PathList ancestorList = new PathList();
			// A missing project for any path makes the whole call throw InvalidPathException.
			for(Iterator iterator = projectPathList.iterator(); iterator.hasNext();) {
				projectPath = (ProjectPath)iterator.next();
				Project project = projectRepository.findByPath(projectPath.getProjectPathString());
				PathRow pathRow = new PathRow();
				pathRow.setTitle(project.getTitle());
				pathRow.setPath(projectPath);
				pathRow.setType(ProjectType.getType());
				ancestorList.add(pathRow);
			}

			return ancestorList;
		} catch (NoResultException nrse) {
			throw new InvalidPathException(path, nrse);
		}
	}

	/**
	 * Map from project id to its hierarchy string; null or empty input gives an empty map.
	 */
	public NamedValues getProjectsHierarchy(List projectIDs) {
		NamedValues projectsPath = new NamedValues();

		if (projectIDs == null || projectIDs.isEmpty() ) return projectsPath;

		Iterator it = projectIDs.iterator();

		while (it.hasNext()) {
			String projectID = (String) it.next();
			projectsPath.put(projectID,getProjectHierarchy(projectID));
		}

		return  projectsPath;
	}

	/**
	 * Walks primary parent rows upward and prepends each parent title, stopping at a missing row
	 * or the /projects branch. With separator ">" and C under B under A it returns "A > B"; the
	 * project's own title is not included.
	 */
	public String getProjectHierarchy(String projectID) {
		StringBuffer projectHierarchy = new StringBuffer();
		Project project = null;
		AncestorProject projectParentLocal = null;
		ProjectKey rootProjectKey = getProjectKey( ProjectPath.PROJECTS_BRANCH);
		ConfigurationDO configurationDO = configurationHelperBean.getConfiguration();
		// The configured separator gets a space on each side.
		String projectPathSeparator = " " + configurationDO.getProjectPathSeparator() + " ";
		String parentProjectID = null;

		boolean hasParents = true;
		while(hasParents){
			// When the hierarchy cache is ready and says no parent, the repository is not queried
			// and the walk ends.
			if(!ProjectHierarchyCache.isCacheReady() || ProjectHierarchyCache.hasParent(projectID)) {
				try {
					projectParentLocal = ancestorProjectRepository.findByProjectId(projectID);
					parentProjectID = projectParentLocal.getAncestorProject().getId();
				} catch (NoResultException e) {
					// No primary row: projectParentLocal stays null and the walk ends.
				}
			}

			// Reaching the /projects branch ends the walk without adding its title.
			if(projectParentLocal == null || rootProjectKey.getGuid().equals(parentProjectID)){
				hasParents = false;
			}else{
				try {
					project = getProjectLocal( new ProjectKey(parentProjectID));
					projectHierarchy.insert(0, projectPathSeparator + project.getTitle());
					if (logger.isDebugEnabled()) {
						logger.debug("Project Id: " + projectID + " , parent project id: " + parentProjectID);
					}
				} catch (NoSuchObjectException e) {
					// A deleted parent is shown as "$title$"; a parent that cannot be found at all
					// adds nothing and the walk still continues upward.
					try {
						// The parent may be deleted; deleted titles are wrapped in '$'
						project = getDeletedProjectLocal( new ProjectKey(parentProjectID));

						projectHierarchy.insert(0, projectPathSeparator + "$" + project.getTitle() + "$");
						if (logger.isDebugEnabled()) {
							logger.debug("Project Id: " + projectID + " , DELETED parent project id: " + parentProjectID);
						}
					} catch (NoSuchObjectException e2) {
						if (logger.isDebugEnabled()) {
							logger.debug("Could not find parent project with Id "+ parentProjectID);
						}
					}
				}
			}
			// State is reset so the next pass starts from the parent.
			projectParentLocal = null;
			project = null;
			projectID = parentProjectID;
			parentProjectID = null;
		}
		// Every title was prepended with a separator, so the leading one is stripped.
		if(projectHierarchy.toString().startsWith(projectPathSeparator)){
			return(projectHierarchy.substring(projectPathSeparator.length()));
		}
		return(projectHierarchy.toString());

	}

	/**
	 * Returns project id, title, primary parent id and parent title for the project and each of
	 * its ancestors. Only projects that have a primary row appear.
	 */
	public DataList getProjectHierarchyPathDataList(String projectId) {

		Query query = new Query();

		AncestorProjectFields ancestorJoinFields = new AncestorProjectFields();

		ProjectFields projectFields = ancestorJoinFields.project();
		ProjectFields ancestorProjectFields = ancestorJoinFields.ancestorProject();

		FieldElement projectIdField = query.addMember(projectFields.id(), "project_id");
		FieldElement projectTitleField = query.addMember(projectFields.title(), "project_title");

		FieldElement parentProjectId = query.addMember(ancestorProjectFields.id(), "parent_project_id");
		FieldElement parentProjectTitle = query.addMember(ancestorProjectFields.title(), "parent_project_title");
		FieldElement parentTypeField = query.addMember(ancestorJoinFields.parentTypeDescription(), "parent_type");

		// Only primary links are returned.
		query.addWhere(new EqualityClause(parentTypeField, EqualityClause.EQUALS, "primary"));

		query.addSelect(projectIdField);
		query.addSelect(projectTitleField);
		query.addSelect(parentProjectId);
		query.addSelect(parentProjectTitle);


		// Executing a sub query to get all the ancestor project id for the given project
		AncestorProjectFields ancestorJoinFields2 = new AncestorProjectFields();

		Query subQuery = new Query();

		FieldElement ancestorProjectId = subQuery.addMember(ancestorJoinFields2.ancestorProject().id(), "ancestor_project_id");
		FieldElement currentProjectId = subQuery.addMember(ancestorJoinFields2.project().id(), "current_project_id");

		subQuery.addSelect(ancestorProjectId);
		subQuery.addWhere(new EqualityClause(currentProjectId, EqualityClause.EQUALS, projectId));

		// The subquery lists ancestor ids of every type for the project.
		DataList ancestorProjects = subQuery.execute();

		// The project itself is added so its own primary link is included.
		ancestorProjects.add(projectId);

		// Make sure we are only retrieving the details for current project and the ancestor projects
		query.addWhere(new InClause(projectIdField, ancestorProjects));
		// Rows are not sorted here.
		DataList hierarchyPathList = query.execute();

		return (hierarchyPathList);
	}

	/**
	 * Id of the primary parent, or null when there is no such row or the hierarchy cache says no
	 * parent.
	 */
	public String getPrimaryParent(String projectID) {

		String parentProjectID = null;
		try {

			if(!ProjectHierarchyCache.isCacheReady() || ProjectHierarchyCache.hasParent(projectID)) {

				AncestorProject ancestorProject = ancestorProjectRepository.findByProjectId(
						projectID);
				parentProjectID = ancestorProject.getAncestorProject().getId();
			}
		} catch (NoResultException e) {
			// Ignore the no result exception as we assume that the given project is top level parent.
			logger.debug("No result exception during findByProjectId on ancestor project : " + e.getMessage());
		}
		return parentProjectID;
	}


	/**
	 * Admin users come from one query, admin group names from another, set on the same result.
	 */
	public ProjectAdminsInfo getProjectAdmins(List projectIdList) {

		ProjectAdminsInfo projectAdminsInfo = ProjectListQuery.getProjectAdmins(projectIdList);
		projectAdminsInfo.setProjectAdminGroupnamesMap(ProjectListQuery.getProjectAdminGroups(projectIdList));
		return projectAdminsInfo;
		}

	/**
	 * ProjectDOs of primary ancestors, top-down, stopping at /projects. Ancestors that are deleted
	 * or missing are skipped, and any lookup error ends the walk.
	 */
	public List getPrimaryParents(String projectID) {

		List projects = new ArrayList();

		AncestorProject projectParentLocal = null;
		ProjectKey rootProjectKey = getProjectKey( ProjectPath.PROJECTS_BRANCH);

		String parentProjectID = null;

		boolean hasParents = true;
		while(hasParents){
			try {
				// The cache short-cut is the same as in getProjectHierarchy.
				if(!ProjectHierarchyCache.isCacheReady() || ProjectHierarchyCache.hasParent(projectID)) {

					projectParentLocal = ancestorProjectRepository.findByProjectId(projectID);
						parentProjectID = projectParentLocal.getAncestorProject().getId();
						}

					} catch (Exception e) {
				logger.debug("Project not found in ancestor project table " + e.getMessage());
			}

			// The /projects branch is never included.
			if(projectParentLocal == null || rootProjectKey.getGuid().equals(parentProjectID)){
				hasParents = false;
			}else{
				try {
					// Inserting at index 0 makes the list top-down.
					projects.add(0, getProjectData(new ProjectKey(parentProjectID), true,true));
					if (logger.isDebugEnabled()) {
						logger.debug("Project Id: " + projectID + " , parent project id: " + parentProjectID);
					}
				} catch (NoSuchObjectException e) {
				}
				}

			projectParentLocal = null;
			projectID = parentProjectID;
			parentProjectID = null;
		}
		return(projects);

	}

	/**
	 * Only super users may set the quota; project groups report NoSuchObjectException. New
	 * projects start at -1.
	 */
	public void setProjectQuota(ProjectKey projectId, long quota) throws NoSuchObjectException, RBACPermissionDeniedException {
		if (!authenticationService.getCurrentUserPOJO(new UserSessionKey[0]).isSuperUser()){
			throw new RBACPermissionDeniedException();
		}

		Project project = getProjectLocal(projectId);
		if (getProjectPath(project).isProjectGroup()) {
			throw new NoSuchObjectException(projectId.getGuid());
		}

		project.setQuota(quota);
	}

	/**
	 * Project groups have no quota and report NoSuchObjectException.
	 */
	public long getProjectQuota(ProjectKey projectId) throws NoSuchObjectException {
		Project project = getProjectLocal(projectId);

		if (getProjectPath(project).isProjectGroup()) {
			throw new NoSuchObjectException(projectId.getGuid());
		}

		return project.getQuota();
	}

	/**
	 * Candidate parents for the project through ProjectListQuery; the columns include the primary
	 * parent title.
	 */
	public DetailedProjectList getPotentialParentProjects(Project project, Filter filters)
	throws SearchQuerySyntaxException, NoSuchObjectException, RBACPermissionDeniedException {
		DetailedProjectList list = ProjectListQuery.getPotentialParentProjects(
				project.getId(), filters, new DetailedProjectList());
		list.setColumnNames(new String[]{ "id", "projectPathString", "title", "primaryParentTitle", "description", "status", "adminUsernames", "adminFullNames", "memberCount", "hierarchyPath", "dateCreated" });
		return list;
	}

	public void initializeSourceForge() {
		DataSource.getDataSource();//not using the return value, the call primes the data source
	}

	/**
	 * Gives every project found without pages a default home page. Projects with a home page key
	 * are skipped; the rest use the wiki form when "useWikiHomePage" is set, otherwise the
	 * statistics form. Failures are logged per project.
	 */
	public void migrateProjectsToUseProjectPages() {
		if (logger.isInfoEnabled()) {
			logger.info("Starting migration of existing projects to use project pages.");
		}
		long startTime = System.currentTimeMillis();
		List projectList = ProjectListQuery.listProjectsWithoutPages();

		if (logger.isInfoEnabled()) {
			logger.info("Found " + projectList.size() + " projects that need to be migrated to user project pages.");
		}

		int totalProjectsConverted = 0;

		for (Object projectObj : projectList) {
			ProjectKey projectId = (ProjectKey)projectObj;
			try {
				ProjectDO projectData = getProjectData(projectId);

				FolderKey projectRootFolderKey = folderHelper.getFolderKey(folderHelper.getFolderLocal(projectData.getPath().getRootFolderPath()));

				//double check if the page component references a valid Project Home Page
				PageKey projectHomeId = pageService.getProjectHomeKey(projectData.key(), new UserSessionKey[0]);

				// A non-null home key means the project already uses pages.
				if (projectHomeId != null) {//means the project is already using project pages, skip.
					if (logger.isInfoEnabled()) {
						logger.info("Project " + projectId.getGuid() + " already using project pages: skip migration.");
					}
				} else {

					// initialize the pageService
					pageService.initialize(projectId, projectRootFolderKey);

					//check if the project is using the old wiki 'Project Home Page'
					String prefValue = (String)preferenceHelper.getPreferenceValue(FolderType.getType(), null, projectRootFolderKey, "useWikiHomePage", false);
					// Boolean.valueOf ignores case, so "TRUE" selects the wiki form.
					if ((prefValue != null) && (Boolean.valueOf(prefValue))) {
						if (logger.isInfoEnabled()) {
							logger.info("Converting wiki home " + projectId.getGuid() + " to use project pages");
						}
						createDefaultProjectHome(projectData, true);
					} else {
						if (logger.isInfoEnabled()) {
							logger.info("Converting stat home " + projectId.getGuid() + " to use project pages");
						}
						createDefaultProjectHome(projectData, false);
					}
					totalProjectsConverted++;
				}
			}catch(InvalidUsernameException e){
				logger.warn("Exception occurred during migration of project to project pages" + projectId.getGuid(), e);
			}catch (NoSuchObjectException e){
				logger.warn("Exception occurred during migration of project to project pages" + projectId.getGuid(), e);
			}
		}


		if (logger.isInfoEnabled()) {
			logger.info("Converting " + totalProjectsConverted + " projects to use Project Pages took " + (System.currentTimeMillis() - startTime) + " ms");
		}
	}

	/**
	 * Sets the created-by user for later writes; an empty name is ignored, an unknown one becomes
	 * SfSystemException.
	 */
	@Override
	public void setCreatedByUser(String createdByUsername) {
		if (!StringUtil.isEmpty(createdByUsername)){
			try{
				authenticationService.setCreatedByUserPOJO(userService.getUserPOJOUsingCache(createdByUsername, new UserSessionKey[0]));
			}catch(InvalidUsernameException e){
				throw new SfSystemException(e);
			}
		}
	}

	/**
	 * Find the new id mapped to the given old id within a project
	 * @param oldId old GUID or Name
	 * @param projectPath project path for the new id
	 * @return the new id
	 */
	public String findNewId(String oldId, String projectPath) {

		// Only the first row's NEW_ID is used when several match; none throws SfSystemException.
		XidQueries xid = DAO.getInstance(XidQueries.class);
		List newIds = xid.getNewIdForProject(oldId, projectPath);

		if(newIds.isEmpty()) {
			throw new SfSystemException("Mapping not found " + oldId + ":" + projectPath);
		}
		// Each row is a map keyed by column name.
		Map row = (Map)newIds.get(0);
		String newId = (String) row.get("NEW_ID");

		return newId;
	}

	/**
	 * Find the new id mapped to the given old id where no project is involved
	 * @param oldId old GUID or Name
	 * @return the new id
	 */
	public String findNewIdWithoutProject(String oldId) {

		// Same lookup as findNewId without a project path.
		XidQueries xid = DAO.getInstance(XidQueries.class);
		List newIds = xid.getNewIdWithoutProject(oldId);

		if(newIds.isEmpty()) {
			throw new SfSystemException("Mapping not found " + oldId);
		}
		Map row = (Map)newIds.get(0);
		String newId = (String) row.get("NEW_ID");

		return newId;
	}


	/**
	 * Creates a publishing repository for each project listed without one; per-project failures
	 * are logged and the rest continue.
	 */
	public void migrateRemotePublishing() {
		if (logger.isInfoEnabled()) {
			logger.info("Starting migration of existing projects Enable remote publishing.");
		}
		long startTime = System.currentTimeMillis();
		ProjectList projectList = null;
		try {
			projectList = ProjectListQuery.getProjectsWithoutRemotePublishing();
		} catch (SearchQuerySyntaxException e) {
			logger.error(e.getMessage(), e);
		}


		if (logger.isInfoEnabled()) {
			logger.info("Found " + projectList.size() + " projects that need to be migrated for remote publishing.");
		}

		int totalProjectsConverted = 0;

		Iterator i = projectList.iterator();

		while (i.hasNext()) {
			ProjectRow projectRow = (ProjectRow) i.next();
			ProjectPath projectPath = projectRow.getPath();
			if(projectPath != null){
				try {
					createRemotePublishRepository(projectPath);
				} catch (Exception e) {
					logger.info("Unable to create publishing repo for project: " + projectPath);
					logger.error(e.getMessage(), e);
				}
			}
			// The counter grows for every row, whether or not a repository was created.
			totalProjectsConverted++;
		}

		if (logger.isInfoEnabled()) {
			logger.info("Converting " + totalProjectsConverted + " projects to use remote publishing "
					+ (System.currentTimeMillis() - startTime) + " ms");
		}
	}

	/**
	 * ProjectDOs for every ancestor row of the project; with includeBranchProject false the
	 * projects, project groups and templates branches are left out.
	 */
	public List getAllParents(String projectID, boolean includeBranchProject) {

		List<ProjectDO> projects = new ArrayList<ProjectDO>();

		Collection<AncestorProject> parents =
			ancestorProjectRepository.findAllParentsForProject(projectID);

		for(AncestorProject parent : parents){
			ProjectDO projectData = getProjectData( parent.getAncestorProject(), true, true);
			if(includeBranchProject){
				projects.add(projectData);
			} else {
				// Only these three branches are excluded; root is not in this list.
				boolean branchProject = (projectData.getPath().equals(ProjectPath.PROJECTS_BRANCH) ||
										projectData.getPath().equals(ProjectPath.PROJECT_GROUPS_BRANCH) ||
										projectData.getPath().equals(ProjectPath.TEMPLATES_BRANCH));
				if(branchProject == false) {
					projects.add(projectData);
				}
			}
		}
		return(projects);

	}
	/**
	 * Writes one link row with a fresh guid; duplicates are not checked here, callers look for
	 * existing rows first.
	 */
	public AncestorProject createAncestorProject(Project project, Project parentProject, String parentType) {
		AncestorProject ancestorProject = new AncestorProject();
		ancestorProject.setId(GuidKey.newKey().getGuid());
		ancestorProject.setProject(project);
		ancestorProject.setAncestorProject(parentProject);
		ancestorProject.setParentTypeDescription(parentType);
		ancestorProjectRepository.create(ancestorProject);
		return ancestorProject;
	}

	/**
	* Lists the paths or ids of the non-deleted child projects of the given project.
	*/
	private List<String> getAllChildProjectPathsOrIds(ProjectKey projectKey, boolean isPath)
	throws NoSuchObjectException {
		// Deleted children are skipped; isPath selects the path or the id.
		Collection<AncestorProject> children = ancestorProjectRepository
		.findAllChildrenProjects(projectKey.getGuid());
		List<String> childPathsOrIds = new ArrayList<String>();
		for (AncestorProject ap : children) {
			Project pl = ap.getProject();
			if (false == pl.getDeleted()) {
				if (isPath) {
					childPathsOrIds.add(pl.getPath());
				} else {
					childPathsOrIds.add(pl.getId());
				}
			}
		}
		return childPathsOrIds;
	}

	/**
	 * Reads the level from access control, saves it on the row and returns it.
	 */
	private int setProjectAccessLevel(ProjectKey projectKey) {
		int accessLevel = accessControlService.getProjectAccessLevel(projectKey,
				new UserSessionKey[0]);
		Project project;

		try {
			project = projectRepository.find(projectKey.getGuid());
			project.setAccessLevel(accessLevel);
		} catch (NoResultException e) {
			throw new SfSystemException(e);
		}

		return accessLevel;
	}

	/**
	 * Creates the project's remote-publishing repository on the first "SCM_INTERNAL" system whose
	 * adapter is "Subversion", with a name derived from the project name, then flushes pending
	 * changes.
	 */
	private void createRemotePublishRepository(ProjectPath projectPath) throws Exception {

		// Makes sure the project path resolves before anything is created.
		getProjectLocal(projectPath);
		User userData = authenticationService.getCurrentUserPOJO(new UserSessionKey[0]);
		UserSessionKey mSessionKey = (UserSessionKey) authenticationService.getCurrentSessionKey();
		// The first Subversion match is used.
		List<ExternalSystem> externalSystemList = integrationService.listExternalSystems("SCM_INTERNAL", new UserSessionKey[0]);

		ExternalSystemKey externalSysKey = null;

		Iterator i = externalSystemList.iterator();
		while (i.hasNext()) {
			ExternalSystem row = (ExternalSystem) i.next();
			if (row.getAdapterName().equals("Subversion")) {
				externalSysKey = new ExternalSystemKey(row.getId());
				break;
			}
		}
		userData.getUsername();
		ConfigurationDO config = configurationHelperBean.getConfiguration();
		Locale locale = config.getSystemDefaultLocale();

		final String repoName = Localizer
		.getLocalizedApplicationString("repository.remote.publish", "scm", locale);
		final String repoDesc = Localizer
		.getLocalizedApplicationString("repository.description", "scm", locale);
		String projectName = projectPath.getProjectName();

		// prefix names that don't start with a lowercase letter or contain other characters
		if (!projectName.matches("[a-z][a-z0-9_\\-]*")) {
			// Names that already start with a lowercase letter and use only lowercase letters,
			// digits, "_" or "-" are kept; others get "pub" in front, e.g. "Alpha" becomes
			// "pubAlpha".
			projectName = "pub" + projectName;
		}
		// "-publishing" is appended, e.g. "alpha-publishing".
		final String repoPath = constructRepoPath(projectName + "-publishing", externalSysKey.getGuid());
		// Not browsable, no import methods and no event.
		scmService.createRepository(
				projectPath, // createdEntityPath
				repoPath, // repositoryPath
				repoName, // name
				repoDesc, // title
				false, // browsable
				externalSysKey, // externalSystem
				"RemotePublish repository", // externalIdentifier
				false, // callImportMethods
				false, // sendEvent,
				new UserSessionKey[0]
		);
		// Pending changes are written right away.
		coreService.flushPendingChanges();
	}

	/**
	 * True when the project has a folder at "scm.Publishing".
	 */
	private boolean checkIfPublishingRepoExists(String projectId) {
		try {
			folderRepository.findByProjectAndPath(projectId, "scm.Publishing");
		} catch (NoResultException e) {
			logger.debug("remote publishing repo does not exist for proejcet " + projectId);
			return false;
		}

		logger.debug("remote publishing repo already exists for proejcet " + projectId);
		return true;
	}

	/**
	 * Tests whether root + name already exists for the system; if so it appends a random number
	 * from 0 to 98 and tries again. The returned value is the name, e.g. "alpha-publishing57"; the
	 * root only takes part in the lookup.
	 */
	private String constructRepoPath(String name, String externalSystemId) {
		String repositoryPath = Paths.get(REMOTE_PUBLISHING_REPO_ROOT, name).toString();
		try {
			scmService.findBySystemIdAndRepositoryPath(externalSystemId,
					repositoryPath);
			logger.debug("Remote publishing repo exists with this name: "
								+ name + ". Giving another try with a different name");
			// Recursion continues until a free name is found.
			name = constructRepoPath(name + new Random().nextInt(99), externalSystemId);
		} catch (NoSuchObjectException noe) {
			logger.debug("Remote publishing repo does not exist with this name. Create a new repo: " + name);
		}
		return name;
	}

	/**
	 * Membership query on either username or user id.
	 */
	private boolean isProjectMember(Project project, String userIdentifier, boolean isUsername) {
		Query query = new Query();

		ProjectMembershipFields projectMembershipFields = new ProjectMembershipFields();
		FieldElement projectId = query.addMember(projectMembershipFields.project().id(), "projectId");

		FieldElement user;
		if (isUsername) {
			user = query.addMember(projectMembershipFields.member().username(), "username");
		} else {
			user = query.addMember(projectMembershipFields.member().id(), "userid");
		}

		query.addWhere(new EqualityClause(projectId, EqualityClause.EQUALS, project.getId()));
		query.addWhere(new EqualityClause(user, EqualityClause.EQUALS, userIdentifier));
		query.addSelect(user);

		List list = query.execute();

		return !list.isEmpty();
	}

	/**
	 * A parent change is allowed when no roles from parents are used by the project or its
	 * children; otherwise the used roles must be visible under the new parent.
	 */
	private boolean isParentChangeAllowed(String projectId, String newParentProjectId){
		RBACQueries rbac = DAO.getInstance(RBACQueries.class);
		// Reads ROLES_COUNT_string from the first row; "0" allows the change outright.
		List parentRolesInChild = rbac.isParentRolesUsedByMeOrMyChildren(projectId);
		Map row = (Map)parentRolesInChild.get(0);
		String count = (String) row.get("ROLES_COUNT_string");

		boolean isParentRolesUsedByMeOrMyChildren = (Integer.parseInt(count) > 0);
		boolean parentChangeAllowed = false;

		if(isParentRolesUsedByMeOrMyChildren){
			parentChangeAllowed = isParentRolesVisibleWithNewParent(projectId, newParentProjectId);
		}else{
			parentChangeAllowed = true;
		}
		return parentChangeAllowed;
	}

	/**
	 * True when the count of roles visible with the new parent is above 0.
	 */
	private boolean isParentRolesVisibleWithNewParent(String projectId, String newParentProjectId){

		RBACQueries rbac = DAO.getInstance(RBACQueries.class);
		List parentRoleVisible = rbac.isParentRolesVisibleWithNewParent(projectId, newParentProjectId);
		Map row = (Map)parentRoleVisible.get(0);
		String count = (String) row.get("ROLES_COUNT_string");

		boolean parentChangeAllowed = (Integer.parseInt(count) > 0);

		return parentChangeAllowed;
	}

	/**
	 * True when the project's own roles are used in its children; deleteProject refuses then.
	 */
	private boolean isMyRolesUsedInMyChildren(String projectId){
		RBACQueries rbac = DAO.getInstance(RBACQueries.class);
		List parentRolesInChild = rbac.isMyRolesUsedInMyChildren(projectId);
		Map row = (Map)parentRolesInChild.get(0);
		String count = (String) row.get("ROLES_COUNT_string");

		return (Integer.parseInt(count) > 0);
	}

	/**
	 * Deletes each row of the given collection.
	 */
	private void removeAncestorProjects(Collection<AncestorProject> ancestorProjects){
		for(AncestorProject ancestorProject : ancestorProjects){
			ancestorProjectRepository.remove(ancestorProject);
		}
	}

	/**
	 * Creation helper: a /projects parent gets a direct "ancestor" row without checks, any other
	 * parent the full public method.
	 */
	private void addProjectParent (Project project, Project parentProject, boolean createContext)
	throws
	SelfParentException,
	InvalidParentProjectException,
	ParentProjectPermissionDeniedException,
	InvalidProjectIdException,
	InvalidParentProjectIdException,
	ChangeParentNotAllowedException,
	ParentRoleUsedInChildProjectsException {

		// getProjectPath is needed because equals compares ProjectPath objects.
		if(createContext && ProjectPath.PROJECTS_BRANCH.equals(getProjectPath(parentProject))){
			createAncestorProject(project, parentProject, "ancestor");
		}else{
			addProjectParent(project.getId(), parentProject.getId());
		}
	}
	/**
	 * Checks a parent change and returns {project, parent}. The ids must differ, both rows must
	 * exist, and the look project may only go to /projects. The user needs the relevant create
	 * permission on root or admin on both projects.
	 */
	private Project[] validateProjectForInheritance(String projectId, String parentProjectId)
	throws SelfParentException,
	InvalidParentProjectException,
	ParentProjectPermissionDeniedException,
	InvalidProjectIdException,
	InvalidParentProjectIdException,
	ChangeParentNotAllowedException{

		// Equal ids fail at once; a null id skips this check and fails in the lookups.
		if(projectId != null && parentProjectId != null && projectId.equals(parentProjectId)){
			throw new SelfParentException("A project cannot be its own parent.");
		}

		Project project = null;
		Project parentProject = null;

		try {
			project = projectRepository.find(projectId);
		} catch (NoResultException e) {
			throw new InvalidProjectIdException(projectId);
		}

		try {
			parentProject = projectRepository.find(parentProjectId);
		} catch (NoResultException e) {
			throw new InvalidParentProjectIdException(parentProjectId);
		}

		// The look project may only have /projects as parent.
		if ((ProjectPath.LOOK_PROJECT_PATH.equals(getProjectPath(
				project))) && !ProjectPath.PROJECTS_BRANCH.equals(getProjectPath(parentProject))) {
			throw new ChangeParentNotAllowedException("Cannot change parent for this project : system project");
		}

		boolean hasCreatePermissions = false;

		// A project-group parent needs group create permission; any other parent needs project
		// create permission, both checked on the root.
		if (ProjectPath.PROJECT_GROUPS_BRANCH.equals(getProjectPath(parentProject))) {
			hasCreatePermissions = accessControlService.hasGeneralPermission(
					ProjectPath.ROOT_PROJECT_PATH,
					ProjectGroupType.CATEGORY_CREATE.CREATE,
					new UserSessionKey[0]);
		} else {
			hasCreatePermissions = accessControlService.hasGeneralPermission(
					ProjectPath.ROOT_PROJECT_PATH,
					ProjectType.CATEGORY_CREATE.CREATE_PROJECT,
					new UserSessionKey[0]);
		}

		boolean hasProjectAdminPermissions =
			accessControlService.hasGeneralPermission(
					getProjectPath(project),
					ProjectType.CATEGORY_ADMIN.ADMIN,
					new UserSessionKey[0]);

		// A /projects parent counts as admin without a permission call.
		boolean hasParentProjectAdminPermissions =
			ProjectPath.PROJECTS_BRANCH.getProjectPathString().equals(parentProject.getPath()) ||
			accessControlService.hasGeneralPermission(
					getProjectPath(parentProject),
					ProjectType.CATEGORY_ADMIN.ADMIN,
					new UserSessionKey[0]);


		// Fails only when the user has no create permission and is not admin of both projects; the
		// non-short-circuit & evaluates every flag.
		if (!(hasCreatePermissions ) & !(hasProjectAdminPermissions & hasParentProjectAdminPermissions )) {
			throw new ParentProjectPermissionDeniedException(
			"User must have Project - Create permission to set parent");
		}

		return new Project[] {project, parentProject};
	}


	// Return true if the parent is a child of the current project
	// false otherwise
	private boolean isParentAChildOfProject(String projectId, String parentProjectId){
		// Equal ids count as a child, so a project cannot be its own parent.
		boolean isChild = false;
		if(projectId.equals(parentProjectId)){
			return true;
		}
		// Only rows that name this project as ancestor are read.
		Collection children = ancestorProjectRepository.findAllChildrenProjects(projectId);

		if(children != null){
			Iterator<AncestorProject> iter = children.iterator();

			while (iter.hasNext()) {
				AncestorProject each = iter.next();
				if(parentProjectId.equals(each.getProject().getId())){
					isChild = true;
					break;
				}

			}
		}

		return isChild;
	}

	/**
	 * Throws when the membership exists; otherwise creates a row with a key from TfKeyGenerator.
	 */
	private ProjectMembership createProjectMembership(ProjectKey projectKey, UserKey memberKey) throws ObjectAlreadyExistsException {
		try {
			ProjectMembership projectMembership = projectMembershipRepository
			.findByProjectMember(projectKey.getGuid(), memberKey.getGuid());
			throw new ObjectAlreadyExistsException(projectMembership.getId());
		} catch (NoResultException e) {
			ProjectMembership projectMembership = new ProjectMembership();
			// The key comes from generateOldWay for ProjectMembershipKey.
			projectMembership.setId(TfKeyGenerator.generateOldWay(ProjectMembershipKey.class).getGuid());
			projectMembership.setProject(projectKey.getGuid());
			projectMembership.setMember(memberKey.getGuid());
			projectMembershipRepository.create(projectMembership);
			return projectMembership;
		}
	}

	private ProjectPath getProjectPath(Project project) {
		return new ProjectPath(project.getPath());
	}

	/**
	 * Builds the DO from the row; parent id and hierarchy path are filled only when asked and when
	 * a primary parent exists. The DO is lightweight unless both flags are true.
	 */
	private ProjectDO getProjectData(Project project,
			boolean includeParentProjectId, boolean includeHierarchyPath) {
		ProjectDO projectData = new ProjectDO();
		projectData.setPath(getProjectPath(project));
		projectData.setTitle(project.getTitle());
		projectData.setDescription(project.getDescription());
		projectData.setTemplateId(project.getTemplateId());
		projectData.setHomePage(project.getHomePage());
		projectData.setLocked(project.getLocked());
		projectData.setStatus(project.getStatus());
		projectData.setPreserveHtmlHead(project.getPreserveHtmlHead());
		projectData.setAccessLevel(project.getAccessLevel());

		String projectId = new ProjectKey(project.getId()).getGuid();

		String parentProjectID = null;
		// Only a flag that needs it triggers the primary parent query.
		if (includeParentProjectId || includeHierarchyPath) {
			parentProjectID = getPrimaryParent(projectId);
		}

		// A top-level project has no primary row, so it gets neither parent id nor hierarchy path
		// even when both are asked for.
		if (parentProjectID != null) {
			if (includeParentProjectId) {
				projectData.setParentProjectId(new ProjectKey(parentProjectID));
			}

			if (includeHierarchyPath) {
				String hierarchyPath = ProjectHierarchyCache
				.getProjectHierarchyPathString(projectId);
				projectData.setHierarchyPath(hierarchyPath);
			}

		}
		// Lightweight unless both flags are true.
		if (!includeHierarchyPath || !includeParentProjectId) {
			projectData.setLightWeight(true);
		}
		// Copies created, modified and version data from the row.
		CoreUtil.copyMetaDataFromCTFObject(projectData, project);
		return projectData;
	}

	/**
	 * Lists projects joined to an ancestor row whose ancestor is the parent, ordered by title;
	 * onlyImmediateDescendants keeps primary rows only.
	 */
	private Query getSubprojectListQuery(Project parent, boolean onlyImmediateDescendants) {
		Query projectQuery = new Query();

		ProjectFields project = new ProjectFields();
		FieldElement projectId = projectQuery.addMember(project.id(), "id");
		FieldElement projectPath = projectQuery.addMember(project.path(), "projectPathString");
		FieldElement projectTitle = projectQuery.addMember(project.title(), "title");
		FieldElement projectDescription = projectQuery.addMember(project.description(), "description");
		FieldElement projectDateCreated = projectQuery.addMember(project.dateCreated(), "dateCreated");

		AncestorProjectFields projectParent = new AncestorProjectFields();
		FieldElement projectParentProjectId = projectQuery.addMember(projectParent.project().id(), "projectParentProjectId");
		FieldElement projectParentParentId = projectQuery.addMember(projectParent.ancestorProject().id(), "projectParentParentId");

		projectQuery.addWhere(new JoinClause(projectId, projectParentProjectId));
		projectQuery.addWhere(new EqualityClause(projectParentParentId, EqualityClause.EQUALS, parent.getId()));
		// Without this clause inherited descendants of every depth appear.
		if (onlyImmediateDescendants) {
			FieldElement parentTypeDescription = projectQuery.addMember(projectParent.parentTypeDescription(), "parentTypeDescr");
			projectQuery.addWhere(new EqualityClause(parentTypeDescription, EqualityClause.EQUALS, "primary"));
		}

		projectQuery.addSelect(projectId);
		projectQuery.addSelect(projectPath);
		projectQuery.addSelect(projectTitle);
		projectQuery.addSelect(projectDescription);
		projectQuery.addSelect(projectDateCreated);

		projectQuery.addOrderByColumn(projectTitle);
		return projectQuery;
	}

	/**
	 * Immediate subprojects visible to the current user, optionally limited to count rows.
	 */
	private ProjectList getSubprojectList(ProjectKey projectKey, int count, boolean fetchHierarchyPath)
	throws NoSuchObjectException, RBACPermissionDeniedException {
		Project parent = getProjectLocal(projectKey);

		Query subProjectsQuery = getSubprojectListQuery(parent, true);
		// Count 0 or below means no limit.
		if (count > 0) {
			subProjectsQuery.setLimit(count);
		}

		ProjectFields project = new ProjectFields();
		try {
			// The current user must resolve; otherwise SfSystemException.
			User currentUser = authenticationService.getCurrentUserPOJO(new UserSessionKey[0]);
			RbacPermissionQueryIF.addPermissionCheckToQuery(subProjectsQuery,
					project,
					subProjectsQuery.getFieldElement("projectPathString"),
					ProjectPath.PROJECTS_BRANCH,
					currentUser.getUsername(),
					ProjectType.CATEGORY_VIEW.VIEW);
		} catch (InvalidUsernameException ie) {
			throw new SfSystemException(ie.getMessage(), ie);
		}

		subProjectsQuery.addPostProcessor(new ProjectListPostProcessor(fetchHierarchyPath, true));

		return (ProjectList) subProjectsQuery.execute(new ProjectList());
	}

	/**
	 * Users monitoring the project's contents for "delete", minus those who are also members,
	 * removed from the returned list itself.
	 */
	private UserList getUniqueMonitoringUsers(UserList projectMembers, ProjectDO projectData) {
		UserList monitoringUsers = monitoringService.getUsersMonitoringProjectContents("delete",
				projectData, new UserSessionKey[0]);

		// remove duplicates, so that the same thing isn't monitored two times
		Map monitoringUsersMap = new HashMap();
		for (int i = 0; i < monitoringUsers.size(); i++) {
			UserRow monitoringUserRow = (UserRow)monitoringUsers.get(i);
			monitoringUsersMap.put(monitoringUserRow.getId().getGuid(), monitoringUserRow);
		}
		// Members are matched to monitoring rows by user guid.
		for (int i = 0; i < projectMembers.size(); i++) {
			UserRow projectMemberRow = (UserRow)projectMembers.get(i);
			String id = projectMemberRow.getId().getGuid();
			monitoringUsers.remove(monitoringUsersMap.get(id));
		}
		return monitoringUsers;
	}

	/**
	 * Removes every user and then every group role assignment in the project, each at its own
	 * scope.
	 */
	private void removeRoleAssignments(ProjectPath projectPath) {
		try {
			// delete the user role assignments
			RoleUserList roleUserList = rBACService.listUserRolesByProject(projectPath, new UserSessionKey[0]);
			for (Iterator iter = roleUserList.iterator(); iter.hasNext();) {
				RoleUserRow roleUser = (RoleUserRow)iter.next();
				rBACService.removeUser(
						roleUser.getUsername(),
						roleUser.getRole(),
						new ProjectPath(roleUser.getScope()), new UserSessionKey[0]);
			}

			// delete the group role assignments
			RoleGroupList roleGroupList = rBACService.listGroupRolesByProject(projectPath, new UserSessionKey[0]);
			for (Iterator iter = roleGroupList.iterator(); iter.hasNext();) {
				RoleGroupRow roleGroup = (RoleGroupRow)iter.next();
				rBACService.removeGroup(
						roleGroup.getId(),
						roleGroup.getRole(),
						new ProjectPath(roleGroup.getScope()),
						new UserSessionKey[0]);
			}
		} catch (RoleNotFoundException e) {
			throw new SfSystemException(e);
		} catch (NoSuchObjectException e) {
			throw new SfSystemException(e);
		}
	}

	/**
	 * Returns the project groups branch, creating its row if missing.
	 */
	private Project createProjetGroupBranchIfNotCreated(Project rootProject){
		Project projectGroupLocal;
		try {
			projectGroupLocal = projectRepository.findByPath(ProjectPath.PROJECT_GROUPS_BRANCH.getPathString());
		} catch (NoResultException e) {
			try {
				projectGroupLocal = createProject(rootProject, ProjectPath.PROJECT_GROUPS_BRANCH.getProjectName(), "Project Groups", 
						"Container for all project groups in the hierarchy.", ProjectStatus.ACTIVE);
			} catch (ObjectAlreadyExistsException e1) {
				throw new SfSystemException(e1);
			}
		}
		return projectGroupLocal;
	}

	/**
	 * Creates the root folder only when no folder "." exists for the project.
	 */
	private void createRootFolder(Project project) {
		// Ensure the root folder exists for the project
		try {
			folderRepository.findByProjectAndPath(project.getId(), ".");
		} catch (NoResultException e) {
			folderHelper.createRootFolder(project);
		}
	}

	/**
	 * Enables the linked-applications application only when its folder is missing.
	 */
	private void createLinkedAppFolder(Project project) {
		// Ensure that the Linked Applications folder for the project exists
		try {
			folderRepository.findByProjectAndPath(project.getId(), LinkedApplicationApplication.getApplicationFolderName());
		} catch (NoResultException e) {
			enableApplication(project, LinkedApplicationApplication.getName());
		}
	}

	/**
	 * Root, the five branches and the look project are reserved.
	 */
	private boolean isReservedProject(Project project) {
		ProjectPath projectPath = getProjectPath(project);
		return projectPath.isRootProject() ||
		ProjectPath.PROJECTS_BRANCH.equals(projectPath) ||
		ProjectPath.WORKSPACES_BRANCH.equals(projectPath) ||
		ProjectPath.COMMUNITIES_BRANCH.equals(projectPath) ||
		ProjectPath.TEMPLATES_BRANCH.equals(projectPath) ||
		ProjectPath.PROJECT_GROUPS_BRANCH.equals(projectPath) ||
		ProjectPath.LOOK_PROJECT_PATH.equals(projectPath);
	}

	/**
	 * Enables one application on the project's root folder through its manager.
	 */
	private void enableApplication(Project project,
			String applicationName,
			final boolean isContentAndStructureTemplate) {
		ApplicationManagerIF mgr = applicationRegistryService.getApplicationManager(applicationName);
		mgr.enableApplication(new ProjectKey(project.getId()),
				folderHelper.getFolderKey(project.getRootFolder()),
				isContentAndStructureTemplate);
	}

	/**
	 * Enables every registered application; the page application only when enablePageAppForProject
	 * is true. The first failure stops the loop and becomes SfSystemException.
	 */
	private void enableAllApplications(ProjectKey projectId,
			final boolean isContentAndStructureTemplate,
			final boolean enablePageAppForProject)
	throws NoSuchObjectException {
		Project project = getProjectLocal(projectId);
		String applicationNames[] = applicationRegistryService.getApplicationNames();

		for (int i = 0; i < applicationNames.length; i++) {
			String applicationName = applicationNames[i];
			// Names come from the registry in its own order.
			if (enablePageAppForProject ||
					!PageApplication.getName().equals(applicationName)) {
				try {
					// Earlier applications stay enabled when a later one fails.
					enableApplication(project, applicationName, isContentAndStructureTemplate);
				} catch (Exception e) {
					logger.error("enableAllApplication: error enabling application " + applicationName + " in project " + projectId);
					throw new SfSystemException(e);
				}
			}
		}
	}

	/**
	 * Like enableAllApplications but only for applications whose folder is missing.
	 */
	private void createAllApplicationRootFolders(ProjectKey projectId,
			final boolean isContentAndStructureTemplate,
			final boolean createPageAppRootFolder)
	throws NoSuchObjectException {
		Project project = getProjectLocal(projectId);
		String applicationNames[] = applicationRegistryService.getApplicationNames();

		for (int i = 0; i < applicationNames.length; i++) {
			String applicationName = applicationNames[i];
			if (createPageAppRootFolder ||
					!PageApplication.getName().equals(applicationName)) {
				try {
					createApplicationRootFolder(project, applicationName, isContentAndStructureTemplate);
				} catch (Exception e) {
					logger.error("createAllApplicationRootFolders: error creating application root folder for " + applicationName + " in project " + projectId);
					throw new SfSystemException(e);
				}
			}
		}
	}

	/**
	 * Checks the application path and enables the application only when its folder does not exist.
	 */
	private void createApplicationRootFolder(Project project,
			String applicationName,
			final boolean isContentAndStructureTemplate)
	{
		ApplicationManagerIF mgr = applicationRegistryService.getApplicationManager(applicationName);

		// An existing folder is only logged.
		if (folderHelper.doesFolderExist(mgr.getApplicationPath(getProjectPath(project)))) {
			logger.debug("Application folder " + mgr.getApplicationRootFolderName() + " already exists for project " + new ProjectKey(project.getId()));
		} else {
			logger.debug("Application folder " + mgr.getApplicationRootFolderName() + " doesn't exist for project " + new ProjectKey(project.getId())  + ". Going to create it.");
			mgr.enableApplication(new ProjectKey(project.getId()),
					folderHelper.getFolderKey(project.getRootFolder()),
					isContentAndStructureTemplate);
		}
	}
	/**
	 * Mails all members, including inherited ones, about a lock change; any of the three listed
	 * exceptions cancels the mail silently.
	 */
	private void sendLockedNotification(boolean isLocked,ProjectDO projectData){
		HashMap context = new HashMap();
		try {
			// Inherited members are included.
			UserList projectMembers = (UserList)getProjectMembers(getProjectLocal(projectData.key()),true);
			// The result is not used; an unknown last modifier throws and cancels the mail.
			userService.getUserPOJOUsingCache(projectData.getLastModifiedBy(), new UserSessionKey[0]);
			context.put("projectName",projectData.getTitle());
			UserDO userData = authenticationService.getCurrentUser();
			context.put("lastModifiedBy", userData.getFullName());
			// The context carries "locked" or "unlocked" as the string "true".
			if(isLocked){
				context.put("locked","true");
			}else{
				context.remove("locked");
				context.put("unlocked","true");
			}
			messagingService.sendTemplatedSystemEmail(projectMembers, "project_locked_notification", context, null, new UserSessionKey[0]);

		} catch (TemplateDisabledException e) {
		} catch (InvalidUsernameException e) {
		} catch (NoSuchObjectException e) {}
	}

	/**
	 * Joins two lists keeping order, list1 first, and drops repeated project guids. Example: [A,
	 * B] and [B, C] give [A, B, C].
	 */
	private ProjectList mergeProjectList(ProjectList list1, ProjectList list2){
		ProjectList mergedList = new ProjectList();
		Set targetProjectIDs = new HashSet(list1.size());
        for (Iterator iterator = list1.iterator(); iterator.hasNext();) {
	        ProjectRow projectRow = (ProjectRow) iterator.next();
	        if(!targetProjectIDs.contains(projectRow.getId().getGuid())){
	        	targetProjectIDs.add(projectRow.getId().getGuid());
	        	mergedList.add(projectRow);
	        }
        }

        for (Iterator iterator = list2.iterator(); iterator.hasNext();) {
	        ProjectRow projectRow = (ProjectRow) iterator.next();
	        if(!targetProjectIDs.contains(projectRow.getId().getGuid())){
	        	targetProjectIDs.add(projectRow.getId().getGuid());
	        	mergedList.add(projectRow);
	        }
        }

		 return mergedList;
	}

	/**
	 * Removes project group entries from the iterated collection and collects the remaining projects.
	 */
	private void filterProjectGroupsFromProjects(Iterator<AncestorProject> iterator, Collection<AncestorProject> projectGroups, Map<String, Project> projects) {
		// Project-group rows are removed from the collection; all others add their project to the
		// map.
		while (iterator.hasNext()) {
			AncestorProject ancestorProject = iterator.next();
			if(projectGroups.contains(ancestorProject)){
				iterator.remove();
			}else{
				projects.put(ancestorProject.getProject().getId(), ancestorProject.getProject());

				if (logger.isDebugEnabled()) {
					logger.debug("Filter ProjectGroups From Projects : " + ancestorProject.getProject().getId()
							+ " : " + ancestorProject.getAncestorProject().getId());
				}
			}
		}
	}

	/**
	 * Empty names come from the title, or the guid when the title yields nothing, then are made
	 * unique. A given name must be valid and free even among deleted projects.
	 */
	private String determineValidProjectName(String projectName, String title, ProjectKey projectId, Project parentProject)
	throws ObjectAlreadyExistsException {
		/* figure out what we're going to use as the project name */
		if (StringUtil.isEmpty(projectName)) {
			// The title is converted to a valid name.
			projectName = SfProjectNameHandler.convertToValidSfName(title);
			if (StringUtil.isEmpty(projectName)) {
				projectName = projectId.getGuid();
			}

			// apply further processing to make sure we have a unique projectName
			projectName = makeUniqueProjectName(parentProject, projectName);
		} else {
			// An invalid given name throws IllegalArgumentException.
			if (!SfProjectNameHandler.validate(projectName)) {
				throw new IllegalArgumentException("Project name is invalid: " + projectName);
			}

			/* if it did pass the test, we need to confirm that the project name provided is a valid one for this parent */
			ProjectPath projectPath = new ProjectPath(getProjectPath(parentProject), projectName);
			try {
				// Deleted rows are found too, but delete() renames their paths, so a deleted
				// project's old name is free again.
				if (projectRepository.findByPathWithDeleted(projectPath.getPathString()) != null) {
					throw new ObjectAlreadyExistsException(projectPath.getPathString());
				}
			} catch (NoResultException noResultException) {
			}
		}
		return projectName;
	}


	/**
	 * Tries name, name_2, …, name_20 (twenty candidates) and returns the first path not taken,
	 * even by deleted rows.
	 */
	private String makeUniqueProjectName(Project parentProject, String projectName) throws ObjectAlreadyExistsException {
		String appender = "";
		ProjectPath parentProjectPath = getProjectPath(parentProject);

		// count 0 uses no suffix; the suffix is set after each failed try.
		for (int count = 0; count < 20; ++count) {
			try {
				ProjectPath projectPath = new ProjectPath(parentProjectPath, projectName + appender);
				projectRepository.findByPathWithDeleted(projectPath.getPathString());
			} catch (NoResultException noProject) {
				return projectName + appender;
			}
			// After count 0 the suffix is "_2", after count 18 "_20".
			appender = "_" + (2+count);
		}

		throw new ObjectAlreadyExistsException(projectName);
	}


	/**
	 * Persists a new project row with defaults, then fixes its final path under the parent. The
	 * created-by user is stamped unless the parent is the root.
	 */
	private Project createProject(Project parentProject, String projectName, String title, String description,
								  ProjectStatus status)
	throws ObjectAlreadyExistsException {
		if (logger.isDebugEnabled()){
			logger.debug("Creates project with name '" + projectName + "'.");
		}
		if (parentProject == null){
			throw new IllegalArgumentException("Parent project must be specified.");
		}
		if (StringUtil.isEmpty(title)){
			throw new IllegalArgumentException("Project title must be specified");
		}
		if (description == null){
			throw new IllegalArgumentException("Project description must be specified");
		}
		// Defaults: version 100, not deleted, quota -1, home "project-page", unlocked, no
		// preserved HTML head.
		Project project = new Project();
		// A placeholder path is stored because the final name can need the generated id.
		project.setPath("tempProjectPath");

		project.setTitle(title);
		project.setDescription(description);
		project.setStatus(status.getValue());
		Date dateNow = getCurrentDate();
		project.setDateCreated(dateNow);
		project.setDateLastModified(dateNow);
		project.setVersion(100);
		project.setDeleted(false);
		project.setQuota(-1);
		project.setHomePage("project-page");
		project.setLocked(false);
		project.setPreserveHtmlHead(false);
		// The row must exist first so the id can be read.
		projectRepository.create(project);

		ProjectKey generatedProjectId = new ProjectKey(project.getId());
		// The id is the fallback name when the title gives none.
		projectName = determineValidProjectName(projectName, title, generatedProjectId, parentProject);

		ProjectPath projectPath = new ProjectPath(getProjectPath(parentProject), projectName);
		project.setPath(projectPath.getPathString());
		if (parentProject != null){
			project.setParentProject(parentProject.getId());
		}

		// "---" is the template id of new projects.
		project.setTemplateId("---");

		// Children of the root get no created-by data.
		if(!isRootProject(parentProject)) {
			UserDO createdByUser = createdByUser();
			String userId =  (createdByUser == null) ? null : createdByUser.getId().getGuid();
			project.setCreatedBy(userId);
			project.setLastModifiedBy(userId);
		}

		return project;
	}

	/**
	 * Creates the root row, refusing when one exists even if deleted.
	 */
	private Project createRootProject() {
		try {
			// Any existing row, deleted or not, means a duplicate.
			if ( projectRepository.findByPathWithDeleted(ProjectPath.ROOT_PROJECT_PATH.getProjectPathString()) != null) {
				throw new SfSystemException("Attempt to create duplicate root project");
			}
		} catch (NoResultException nre) {
			// Ok - doesn't exist so continue.
		}

		Project project = new Project();
		project.setPath(ProjectPath.ROOT_PROJECT_PATH.getProjectPathString());
		project.setTitle("Site");
		project.setDescription("Root project for the entire project hierarchy.");
		project.setStatus(ProjectStatus.ACTIVE.toString());
		Date dateNow = getCurrentDate();
		project.setDateCreated(dateNow);
		project.setDateLastModified(dateNow);
		// The root has version 0 and no parentProject.
		project.setVersion(0);
		project.setDeleted(false);
		project.setHomePage("project-page");
		project.setPreserveHtmlHead(false);

		projectRepository.create(project);
		return project;
	}

	/**
	 * True when parentProject is null, which holds for the root.
	 */
	private boolean isRootProject(Project project) {
		return (project.getParentProject() == null);
	}

	/**
	 * Folder path from its project path plus folder path.
	 */
	private FolderPath getFolderPath(Folder folder) {
		return new FolderPath(new ProjectPath(folder.getProject().getPath()),
				folder.getPath());
	}

	private ProjectKey getProjectKey(Project project) {
		return new ProjectKey(project.getId());
	}

	/**
	 * Marks the row deleted through the base class, then renames its path so the name can be
	 * reused.
	 */
	@Override
	public void delete(UserDO user,	CTFObject entity) {
		// we should delete the object to create the audit trail etc
		super.delete(user, entity);

		// after we delete, we want to change the path so if the name is reused, the uniqueness constraint of the database is satisfied
		Project project 	= (Project) entity;
		// The new path must not clash with a live project's path.
		String deletedPath 	= getPathForDeletedProject(project);
		project.setPath(deletedPath);
	}
	/**
	 * Prefixes the name with "$id$", e.g. "projects.alpha" with id "p1" becomes
	 * "projects.$p1$alpha".
	 */
	private String getPathForDeletedProject (Project project) {
		String id = project.getId();
		ProjectPath path = new ProjectPath(project.getPath());
		ProjectPath newPath = new ProjectPath( path.getParentProjectPath() , "$"+id+"$" + path.getProjectName() );
		return newPath.getPathString();
	}
}
