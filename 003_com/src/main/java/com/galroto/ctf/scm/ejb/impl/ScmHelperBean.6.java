package com.galroto.ctf.scm.ejb.impl;

import com.galroto.ctf.access.service.AccessControlService;
import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.common.exceptions.InvalidUsernameException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.core.IFolder;
import com.galroto.ctf.core.service.CoreService;
import com.galroto.ctf.integration.model.ExternalSystem;
import com.galroto.ctf.integration.service.IntegrationService;
import com.galroto.ctf.scm.model.RepositoryParam;
import com.galroto.ctf.scm.repository.ScmParamRepository;
import com.galroto.ctf.scm.service.ExternalIntegrationUpdateEvent;
import com.galroto.ctf.scm.service.ScmAccessChangeEventPass;
import com.jalvinex.sf.common.access.rbac.Operation;
import com.jalvinex.sf.common.filter.DateFilterable;
import com.jalvinex.sf.common.filter.Filter;
import com.jalvinex.sf.common.filter.FilterAndCombiner;
import com.jalvinex.sf.common.filter.Filterable;
import com.jalvinex.sf.common.filter.NoSuchFilterException;
import com.jalvinex.sf.common.filter.StringFilter;
import com.jalvinex.sf.common.filter.StringFilterable;
import com.jalvinex.sf.server.apps.scm.RepositoryListQuery;
import com.jalvinex.sf.server.common.querygenerator.Query;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.event.Event;
import com.jalvinex.sf.server.services.event.FolderEvent;
import com.jalvinex.sf.server.services.event.GroupEvent;
import com.jalvinex.sf.server.services.event.ProjectEvent;
import com.jalvinex.sf.server.services.event.ProjectMembershipEvent;
import com.jalvinex.sf.server.services.event.ReplicaEvent;
import com.jalvinex.sf.server.services.event.RoleEvent;
import com.jalvinex.sf.server.services.event.RoleGroupEvent;
import com.jalvinex.sf.server.services.event.RoleOperationEvent;
import com.jalvinex.sf.server.services.event.TeamEvent;
import com.jalvinex.sf.server.services.event.UserPasswordEvent;
import com.jalvinex.sf.server.services.integration.ExternalSystemInvalidException;
import com.jalvinex.sf.server.services.integration.ScmAdapter;
import com.jalvinex.sf.server.services.scm.ReplicaServerDO;
import com.jalvinex.sf.server.services.scm.RepositoryDO;
import com.jalvinex.sf.server.services.scm.RepositoryList;
import com.jalvinex.sf.server.services.scm.RepositoryListFilter;
import com.jalvinex.sf.server.services.scm.RepositoryParamDO;
import com.jalvinex.sf.server.services.scm.RepositoryRow;
import com.jalvinex.sf.server.services.scm.ScmFileList;
import com.jalvinex.sf.server.services.scm.ScmFileRow;
import com.jalvinex.sf.server.services.scm.ScmLimitationException;
import com.jalvinex.sf.server.services.search.SearchQuerySyntaxException;
import com.jalvinex.sf.server.types.ExternalSystemKey;
import com.jalvinex.sf.server.types.FolderKey;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.IntegrationType;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.RepositoryKey;
import com.jalvinex.sf.server.types.RepositoryType;
import com.jalvinex.sf.server.types.UserSessionKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import javax.ejb.EJB;
import javax.ejb.EJBException;
import javax.enterprise.context.Dependent;
import javax.inject.Inject;
import javax.persistence.NoResultException;

/**
 * Forwards platform events to the adapters of the external systems listed under the "SCM" type. In
 * each handler, checked lookup failures are rethrown as SfSystemException.
 */
@Dependent
public class ScmHelperBean {

	@Inject
	private ScmParamRepository paramRepository;

	@EJB
	private CoreService coreService;

	@EJB
	private IntegrationService integrationService;

	@Inject
	private Logger smLogger;

	/**
	 * Every SCM system receives the event in list order. The first lookup failure stops delivery
	 * to the systems after it.
	 */
	public void handleGroupEvent(GroupEvent event)
			throws ScmLimitationException {

		List<ExternalSystem> systems = integrationService.listExternalSystems(
				"SCM", new UserSessionKey[0]);
		for (ExternalSystem systemRow : systems) {
			ExternalSystemKey externalSystemKey = new ExternalSystemKey(
					systemRow.getId());
			try {
				ScmAdapter scmAdapter = (ScmAdapter) integrationService
						.getConnection(externalSystemKey, new UserSessionKey[0]);
				scmAdapter.handleGroupEvent(event);
			} catch (NoSuchObjectException e) {
				throw new SfSystemException(e);
			} catch (ExternalSystemInvalidException e) {
				throw new SfSystemException(e);
			}
		}
	}

	public void handleUserPasswordEvent(UserPasswordEvent event,
			ScmAccessChangeEventPass pass) {

		// This handler acts only on passes other than Synchronous.
		if (pass == ScmAccessChangeEventPass.Synchronous) {
			return;
		}

		String username = event.getUsername();
		String password = event.getPassword();
		String cryptedPassword = event.getCryptedPassword();

		try {
			setPassword(username, password, cryptedPassword);
		} catch (InvalidUsernameException e) {
			throw new SfSystemException(e);
		}
	}

	public void handleProjectEvent(ProjectEvent event)
			throws ScmLimitationException {

		List<ExternalSystem> systems = integrationService.listExternalSystems(
				"SCM", new UserSessionKey[0]);
		for (ExternalSystem systemRow : systems) {
			ExternalSystemKey externalSystemKey = new ExternalSystemKey(
					systemRow.getId());
			try {
				ScmAdapter scmAdapter = (ScmAdapter) integrationService
						.getConnection(externalSystemKey, new UserSessionKey[0]);
				scmAdapter.handleProjectEvent(event);
			} catch (NoSuchObjectException e) {
				throw new SfSystemException(e);
			} catch (ExternalSystemInvalidException e) {
				throw new SfSystemException(e);
			}
		}
	}

	/**
	 * Only repositories in the event's project that the caller's view listing returns are
	 * considered. Operations other than "addMember" and "removeMember" do nothing.
	 */
	public void handleProjectMembershipEvent(ProjectMembershipEvent event,
			ScmAccessChangeEventPass pass) throws ScmLimitationException {

		if (pass == ScmAccessChangeEventPass.Synchronous) {
			return;
		}

		ProjectPath path = event.getProjectPath();

		RepositoryList repositoriesInProjectList = null;
		try {
			repositoriesInProjectList = listRepositories(path,
					RepositoryType.CATEGORY_VIEW.VIEW);
		} catch (RBACPermissionDeniedException e) {
			throw new SfSystemException(e);
		}

		// List only for the single user this event refers to
		RepositoryList allUserRepositoriesList = null;
		try {
			Query reposQuery = RepositoryListQuery
					.getQueryWithPermission(event.getUsername());
			allUserRepositoriesList = (RepositoryList) reposQuery
					.execute(new RepositoryList());
		} catch (InvalidUsernameException e) {
			throw new SfSystemException(e);
		} catch (RBACPermissionDeniedException e) {
			// If the user's repositories cannot be listed, the user is treated as having access to
			// none. That skips every addMember call, while removeMember still runs.
			allUserRepositoriesList = new RepositoryList();
		}

		HashSet<Object> withAccessRepositories = new HashSet<Object>();
		Iterator iterator = allUserRepositoriesList.iterator();
		while (iterator.hasNext()) {
			RepositoryRow row = (RepositoryRow) iterator.next();
			withAccessRepositories.add(row.getId());
		}

		try {
			Iterator reposIter = repositoriesInProjectList.iterator();
			while (reposIter.hasNext()) {
				RepositoryRow row = (RepositoryRow) reposIter.next();
				RepositoryKey repositoryId = (RepositoryKey) row.getId();
				ScmAdapter adapter = (ScmAdapter) integrationService
						.getConnection(row.getSystemId(), new UserSessionKey[0]);

				boolean hasPermission = withAccessRepositories
						.contains(repositoryId);

				// An add is forwarded only for repositories the user can reach. A remove is
				// forwarded for every repository in the project, whatever the user's access.
				if (hasPermission && "addMember"
						.equals(event.getEventOperation())) {
					adapter.handleAddMemberEvent(row.getProjectId(),
							repositoryId, row.getPath(),
							row.getRepositoryPath(), event.getUserData());
				} else if ("removeMember".equals(event.getEventOperation())) {
					adapter.handleRemoveMemberEvent(row.getProjectId(),
							repositoryId, row.getPath(),
							row.getRepositoryPath(), event.getUserData());
				}
			}
		} catch (NoSuchObjectException e) {
			throw new SfSystemException(e);
		} catch (ExternalSystemInvalidException e) {
			throw new SfSystemException(e);
		}
	}

	/**
	 * Sets the visibility of each repository in the project. The first failing adapter call aborts
	 * the rest.
	 */
	public void handleProjectRoleUpdate(ProjectPath projectPath,
			Operation operation) throws ScmLimitationException {

		try {
			RepositoryList repositoryList = listRepositories(projectPath,
					RepositoryType.CATEGORY_VIEW.VIEW);
			Iterator reposIter = repositoryList.iterator();
			while (reposIter.hasNext()) {
				RepositoryRow row = (RepositoryRow) reposIter.next();

				RepositoryKey repositoryId = (RepositoryKey) row.getId();
				ProjectKey projectId = row.getProjectId();
				FolderPath path = row.getPath();
				String repositoryDirectory = row.getRepositoryPath();
				ScmAdapter adapter = (ScmAdapter) integrationService
						.getConnection(row.getSystemId(), new UserSessionKey[0]);
				adapter.setRepositoryVisibility(projectId, repositoryId, path,
						repositoryDirectory, operation);
			}
		} catch (NoSuchObjectException e) {
			throw new SfSystemException(e);
		} catch (ExternalSystemInvalidException e) {
			throw new SfSystemException(e);
		} catch (RBACPermissionDeniedException e) {
			throw new SfSystemException(e);
		}
	}

	public void handleProjectRoleUpdateOnSingleRepo(ProjectPath projectPath,
			String repoPath, Operation operation)
			throws ScmLimitationException {

		// Only the view operation is handled. Any other operation returns without changes.
		if (!RepositoryType.CATEGORY_VIEW.VIEW.equals(operation)) {
			return;
		}

		try {
			RepositoryList repositoryList = listRepositories(projectPath,
					RepositoryType.CATEGORY_VIEW.VIEW);
			Iterator reposIter = repositoryList.iterator();
			while (reposIter.hasNext()) {
				RepositoryRow row = (RepositoryRow) reposIter.next();

				RepositoryKey repositoryId = (RepositoryKey) row.getId();
				ProjectKey projectId = row.getProjectId();
				FolderPath path = row.getPath();
				String repositoryDirectory = row.getRepositoryPath();
				// The match is on the folder path string. The break means at most one repository,
				// the first match, is updated.
				if (repoPath.equals(path.getFolderPathString())) {
					ScmAdapter adapter = (ScmAdapter) integrationService
							.getConnection(row.getSystemId(),
									new UserSessionKey[0]);
					adapter.setRepositoryVisibility(projectId, repositoryId,
							path, repositoryDirectory, operation);
					break;
				}
			}
		} catch (ScmLimitationException e) {
			throw new SfSystemException(e);
		} catch (NoSuchObjectException e) {
			throw new SfSystemException(e);
		} catch (ExternalSystemInvalidException e) {
			throw new SfSystemException(e);
		} catch (RBACPermissionDeniedException e) {
			throw new SfSystemException(e);
		}

	}

	public void handleRoleRelatedEvent(Event event) {
		List<ExternalSystem> systems = integrationService.listExternalSystems(
				"SCM", new UserSessionKey[0]);
		for (ExternalSystem systemRow : systems) {
			ExternalSystemKey externalSystemKey = new ExternalSystemKey(
					systemRow.getId());
			try {
				ScmAdapter scmAdapter = (ScmAdapter) integrationService
						.getConnection(externalSystemKey, new UserSessionKey[0]);
				// The specific role event types are tested before the general RoleEvent branch. An
				// event that matches one of them is dispatched only there.
				if ((Object) event instanceof RoleGroupEvent) {
					scmAdapter.handleRoleGroupEvent(
							(RoleGroupEvent) (Object) event);
				} else if (event instanceof RoleOperationEvent) {
					scmAdapter.handleRoleOperationEvent(
							(RoleOperationEvent) event);
				} else if (event instanceof RoleEvent) {
					// Role events with an operation other than "delete" or "update" are not
					// forwarded.
					if (event.getEventOperation().equals("delete")) {
						scmAdapter.handleRoleDeleteEvent((RoleEvent) event);
					} else if (event.getEventOperation().equals("update")) {
						scmAdapter.handleRoleUpdateEvent((RoleEvent) event);
					}
				}
			} catch (NoSuchObjectException e) {
				throw new SfSystemException(e);
			} catch (ExternalSystemInvalidException e) {
				throw new SfSystemException(e);
			}
		}
	}

	/**
	 * Only the system whose key equals the replica's master system id receives the event. The
	 * break after delivery ends the loop, so at most one system is called. If no system matches,
	 * nothing happens.
	 */
	public void handleReplicaEvent(ReplicaEvent event) {
		List<ExternalSystem> systems = integrationService.listExternalSystems(
				"SCM", new UserSessionKey[0]);
		for (ExternalSystem systemRow : systems) {
			ExternalSystemKey externalSystemKey = new ExternalSystemKey(
					systemRow.getId());

			ReplicaServerDO replicaServerDO = (ReplicaServerDO) (Object) event
					.getUpdateDO();
			try {
				if (!externalSystemKey
						.equals(replicaServerDO.getMasterSystemId())) {
					// Skipping here also skips the break below, so the search goes on to the next
					// system.
					continue;
				}
				ScmAdapter scmAdapter = (ScmAdapter) integrationService
						.getConnection(externalSystemKey, new UserSessionKey[0]);
				scmAdapter.handleReplicaEvent(event);
			} catch (NoSuchObjectException e) {
				throw new SfSystemException(e);
			} catch (ExternalSystemInvalidException e) {
				throw new SfSystemException(e);
			}
			break;
		}
	}

	public void handleTeamEvent(TeamEvent event) {

		List<ExternalSystem> systems = integrationService.listExternalSystems(
				"SCM", new UserSessionKey[0]);
		for (ExternalSystem systemRow : systems) {
			ExternalSystemKey externalSystemKey = new ExternalSystemKey(
					systemRow.getId());
			try {
				ScmAdapter scmAdapter = (ScmAdapter) integrationService
						.getConnection(externalSystemKey, new UserSessionKey[0]);
				scmAdapter.handleTeamEvent(event);
			} catch (NoSuchObjectException e) {
				throw new SfSystemException(e);
			} catch (ExternalSystemInvalidException e) {
				throw new SfSystemException(e);
			}
		}
	}

	/**
	 * Unlike the broadcast handlers, only the one system named by the event key is called.
	 */
	public void handleExternalIntegrationUpdateEvent(
			ExternalIntegrationUpdateEvent event) {

		try {
			ExternalSystemKey externalSystemKey = new ExternalSystemKey(
					event.getKey().getGuid());
			ScmAdapter scmAdapter = (ScmAdapter) integrationService
					.getConnection(externalSystemKey, new UserSessionKey[0]);
			scmAdapter.handleIntegrationUpdateEvent(event);
		} catch (NoSuchObjectException e) {
			throw new SfSystemException(e);
		} catch (ExternalSystemInvalidException e) {
			throw new SfSystemException(e);
		}
	}

	/**
	 * If the adapter requires approval and the caller lacks site-wide SCM edit permission on the
	 * root project, only a delete request is created. Otherwise the repository is deleted at once.
	 */
	public void deleteRepository(RepositoryKey repositoryKey)
			throws NoSuchObjectException, ScmLimitationException {

		RepositoryDO repositoryDO = getRepositoryData(repositoryKey);
		ScmAdapter adapter = getScmAdapter(repositoryDO.getSystemId());
		AccessControlService accessService = ServiceUtil
				.getAccessControlService();

		if (adapter.requireApproval() && !accessService.hasGeneralPermission(
				ProjectPath.ROOT_PROJECT_PATH,
				IntegrationType.CATEGORY_EDIT.EDIT_SCM, new UserSessionKey[0])) {
			adapter.createDeleteRepositoryRequest(repositoryKey);
		} else {
			deleteRepositoryReal(repositoryKey);
		}
	}

	/**
	 * Deletes the repository folder directly, with no approval check.
	 */
	public void deleteRepositoryReal(RepositoryKey repositoryKey)
			throws NoSuchObjectException {
		coreService.deleteFolder(repositoryKey);
	}

	/**
	 * Removes every stored parameter of the repository.
	 */
	private void deleteRepositoryParams(RepositoryKey repositoryKey) {
		deleteRepositoryParams(
				paramRepository.findByRepositoryId(repositoryKey.getGuid()));
	}

	/**
	 * Removes only the stored parameters whose key appears in the given array. Parameters not
	 * named there are kept. Duplicate keys collapse in the set, and an empty array removes
	 * nothing.
	 */
	private void deleteRepositoryParams(RepositoryKey repositoryKey,
			RepositoryParamDO[] repositoryParamDO) {
		// Find all parameters for current repository
		Collection<RepositoryParam> params = paramRepository
				.findByRepositoryId(repositoryKey.getGuid());

		// Collect all parameter keys to be removed
		Set<String> toRemove = new HashSet<>(Arrays.asList(repositoryParamDO))
				.stream().map(new Function<RepositoryParamDO, String>() {

					@Override
					public String apply(RepositoryParamDO input) {
						return input.getParamKey();
					}

				}).collect(Collectors.toSet());

		// Collect all parameters from database according to the list with keys
		List<RepositoryParam> toBeRemoved = params.stream()
				.filter(new Predicate<RepositoryParam>() {

					@Override
					public boolean test(RepositoryParam input) {
						return toRemove.contains(input.getKey());
					}
				}).collect(Collectors.toList());

		deleteRepositoryParams(toBeRemoved);
	}

	/**
	 * Parameters are removed one by one in iteration order. Lookup or container failures are
	 * rethrown unchecked.
	 */
	private void deleteRepositoryParams(
			Iterable<RepositoryParam> paramsToDelete) {

		try {
			for (RepositoryParam p : paramsToDelete) {
				paramRepository.remove(p);
			}
		} catch (NoResultException | EJBException e) {
			throw new SfSystemException(e);
		}
	}

	/**
	 * Listeners are notified before the adapter deactivates the repository, so the notification
	 * has already gone out if deactivation then fails. Both failure paths are logged and rethrown
	 * unchecked.
	 */
	public void prepareForDeleteRepository(IFolder repository,
			boolean projectDeleteContext) {
		try {
			FolderKey repositoryKey = coreService.getFolderKey(repository);
			RepositoryDO repositoryDO = getRepositoryData(
					(RepositoryKey) repositoryKey);
			FolderEvent.notifyDelete(repositoryDO, projectDeleteContext);
			ScmAdapter adapter = getScmAdapter(repositoryDO.getSystemId());
			try {
				adapter.deactivateRepository(repositoryDO.key());
			} catch (ScmLimitationException e) {
				smLogger.error("prepareForDeleteRepository", e);
				throw new SfSystemException(e);
			}
		} catch (NoSuchObjectException e) {
			smLogger.error("prepareForDeleteRepository", e);
			throw new SfSystemException(e);
		}
	}

	/**
	 * Returns the longest leading run of "/"-separated segments shared by all file names, written
	 * with a leading "/". For example, "trunk/src/A.java" and "trunk/src/b/B.java" give
	 * "/trunk/src". A single file gives its full name, such as "/trunk/src/A.java". No shared
	 * first segment gives "/". A null or empty list gives "".
	 */
	public String calculateCommitCommonPath(ScmFileList fileList) {
		List<String> commonPathParts = new ArrayList<String>();
		StringBuffer commonPathBuf = new StringBuffer();

		if (fileList != null && fileList.size() != 0) {
			boolean firstFile = true;
			for (Object obj : fileList) {
				ScmFileRow scmFileRow = (ScmFileRow) obj;
				String fileName = scmFileRow.getFilename();
				String[] filePathParts = fileName.split("/");
				// Once the common prefix is empty, no later file can extend it, so the loop stops
				// early.
				if (firstFile || commonPathParts.size() != 0) {
					int i = 0;
					// The first file seeds the prefix with all of its segments. Later files are
					// compared only up to the shorter of the two lengths.
					int numPartsToCheck = firstFile ? filePathParts.length
							: Math.min(filePathParts.length,
									commonPathParts.size());
					for (i = 0; i < numPartsToCheck; i++) {
						String filePathPart = filePathParts[i];
						if (firstFile) {
							commonPathParts.add(filePathPart);
						} else {
							String commonPathPart = commonPathParts.get(i);
							if (!filePathPart.equals(commonPathPart)) {
								// A mismatch on the first segment means nothing is shared.
								if (i == 0) {
									commonPathParts.clear();
									break;
								}
								// Keeps only the segments before the first mismatch.
								commonPathParts = commonPathParts.subList(0, i);
								break;
							}
						}
					}
				} else {
					break;
				}
				firstFile = false;
			}

			if (commonPathParts.size() == 0) {
				commonPathBuf.append("/");
			} else {
				for (String commonPathPart : commonPathParts) {
					commonPathBuf.append("/").append(commonPathPart);
				}
			}
		}
		return commonPathBuf.toString();
	}

	/**
	 * Builds an AND of one or more filters for each map entry. Each value must be a map whose
	 * "value" entry holds the match text. A null or empty map, or one that yields no filters,
	 * returns null rather than an empty combiner.
	 */
	public Filter getRepositoryListFilter(Map<String, Object> filterMap,
			UserSessionKey... sessionKey)
			throws NoSuchFilterException, NoSuchObjectException,
			SearchQuerySyntaxException {
		Filter filter = null;
		RepositoryListFilter repositoryListFilter = new RepositoryListFilter();
		if (filterMap != null && filterMap.size() > 0) {
			ArrayList<Filter> filterList = new ArrayList<Filter>();
			for (Map.Entry<String, Object> fieldFilter : filterMap.entrySet()) {
				String fieldName = fieldFilter.getKey();
				@SuppressWarnings("unchecked")
				Map<String, Object> filterInfo = (Map<String, Object>) fieldFilter
						.getValue();
				String filterType = null;
				if (repositoryListFilter.isStringFilterable(fieldName)) {
					filterType = "string";
				} else if (repositoryListFilter.isDateFilterable(fieldName)) {
					filterType = "date";
				}
				// A field that is neither string- nor date-filterable is rejected with its name.
				if (filterType == null) {
					throw new NoSuchFilterException(fieldName);
				}
				if ("string".equals(filterType)) {
					StringFilterable filterable = null;
					String match = (String) filterInfo.get("value");
					// ID and TITLE use the shared filterable constants. Other string fields are
					// looked up by name.
					if (fieldName.equals(((Filterable) RepositoryListFilter.ID)
							.getFieldName())) {
						filterable = (StringFilterable) RepositoryListFilter.ID;
					} else if (fieldName.equals(
							((Filterable) RepositoryListFilter.TITLE)
									.getFieldName())) {
						filterable = (StringFilterable) RepositoryListFilter.TITLE;
					} else {
						filterable = repositoryListFilter
								.getStringFilterable(fieldName);
					}
					// String fields always use a contains match.
					filterList.add(StringFilter.newContainsFilter(filterable,
							match));
				} else if ("date".equals(filterType)) {
					DateFilterable dateFilterable = repositoryListFilter
							.getDateFilterable(fieldName);
					Filter[] dateFilters = getDateFilters(dateFilterable,
							(String) filterInfo.get("value"));
					// A date value that produces no filters adds nothing for that field.
					if (dateFilters != null) {
						for (Filter dateFilter : dateFilters) {
							filterList.add(dateFilter);
						}
					}
				}
			}
			if (filterList.size() > 0) {
				Filter[] filterArray = (Filter[]) filterList.toArray(
						new Filter[filterList.size()]);
				filter = new FilterAndCombiner(filterArray);
			}
		}
		return filter;
	}
}
