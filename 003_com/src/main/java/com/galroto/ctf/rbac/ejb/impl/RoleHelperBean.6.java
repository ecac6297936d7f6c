package com.galroto.ctf.rbac.ejb.impl;

import com.galroto.ctf.applicationregistry.service.ApplicationRegistryService;
import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.cache.service.CacheService;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.ObjectAlreadyExistsException;
import com.galroto.ctf.core.IProject;
import com.galroto.ctf.core.model.Project;
import com.galroto.ctf.core.service.CoreService;
import com.galroto.ctf.group.model.Group;
import com.galroto.ctf.group.service.GroupService;
import com.galroto.ctf.pluggable.service.PluggableService;
import com.galroto.ctf.rbac.model.OperationCluster;
import com.galroto.ctf.rbac.model.Role;
import com.galroto.ctf.rbac.model.RoleGroup;
import com.galroto.ctf.rbac.repository.OperationClusterRepository;
import com.galroto.ctf.rbac.repository.RoleDefaultUserClassRepo;
import com.galroto.ctf.rbac.repository.RoleGroupRepository;
import com.galroto.ctf.rbac.repository.RoleOperationRepository;
import com.galroto.ctf.rbac.repository.RoleRepository;
import com.jalvinex.sf.common.access.NoSuchOperationClusterException;
import com.jalvinex.sf.common.access.OperationClusterUtil;
import com.jalvinex.sf.common.access.rbac.Operation;
import com.jalvinex.sf.server.services.access.rbac.InvalidResourceException;
import com.jalvinex.sf.server.services.access.rbac.RoleDO;
import com.jalvinex.sf.server.services.access.rbac.RoleNotFoundException;
import com.jalvinex.sf.server.services.core.InvalidPathException;
import com.jalvinex.sf.server.services.event.RoleGroupEvent;
import com.jalvinex.sf.server.services.event.RoleOperationClusterEvent;
import com.jalvinex.sf.server.services.event.RoleOperationEvent;
import com.jalvinex.sf.server.services.event.RoleUserClassMembershipEvent;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.GroupKey;
import com.jalvinex.sf.server.types.PluggableLinkType;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.ProjectType;
import com.jalvinex.sf.server.types.RoleKey;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.ejb.EJB;
import javax.enterprise.context.Dependent;
import javax.inject.Inject;
import javax.persistence.NoResultException;

@Dependent
public class RoleHelperBean
{
    @Inject
    RoleRepository roleRepository;
    @Inject
    RoleGroupRepository roleGroupRepository;
    @Inject
    OperationClusterRepository operationClusterRepo;
    @Inject
    RoleDefaultUserClassRepo roleDefaultUserRepo;
    @Inject
    RoleOperationRepository roleOperationRepo;

    @EJB CoreService coreService;
    @EJB CacheService cacheService;
    @EJB GroupService groupService;
    @EJB PluggableService pluggableService;
    @EJB ApplicationRegistryService appRegistryService;

	 /**
	  * Links a group to a role within a scope project. The role must exist, not be deleted and
	  * have status "A", and the scope project must fall under the role's creation project unless
	  * the role is Global.
	  */
	 public void addGroup(RoleKey roleId, GroupKey groupId, ProjectPath scopeProject) throws RoleNotFoundException, ObjectAlreadyExistsException {
		ProjectKey scopeProjectId = coreService.getProjectKey(scopeProject);
		try {
			Role role = roleRepository.find(roleId.getGuid());
			if (role.getDeleted()) {
				throw new RoleNotFoundException(new RoleKey(role.getId()));
			}
			RoleDO roleData = convertRoleToDO(role);
			if( !roleData.getStatus().equals("A")) {
				throw new RoleNotFoundException(roleId);
			}
			Group group = groupService.getGroupHandle(new GroupKey(groupId));
			// The scope is accepted if it is a sub-project or child project of the project the
			// role was created in. Global roles are accepted in any scope.
			if(coreService.isSubProject(new ProjectKey(getCreatedInProjectLocal(role).getId()), scopeProjectId) || "Global".equals(roleData.getRoleType()) || coreService.isChildProject(new ProjectKey(getCreatedInProjectLocal(role).getId()), scopeProjectId)) {
				// A role created in a project group can be tied to groups only in that same
				// project group, not in any project below it.
				if (roleData.getCreatedInProject().isProjectGroup()) {
					if (!scopeProject.equals(roleData.getCreatedInProject())) {
						// can't associate this group with the same Role
						// in another project
						throw new InvalidPathException(scopeProject);
					}
				}
				try {
					// A successful lookup means the link already exists, so it is reported as a
					// duplicate. NoResultException is the normal path that leads to creation.
					roleGroupRepository.findByGroupId(groupId.getGuid(), roleId.getGuid(), scopeProjectId.getGuid());
					throw new ObjectAlreadyExistsException(groupId.getGuid());
				} catch (NoResultException e) {
					IProject project = coreService.getProjectHandle(scopeProjectId);
					roleGroupRepository.create(role, group, (Project) project);
					String groupFullName = groupService.getGroupData(new GroupKey(groupId)).getFullName();
                    // The event is raised only after the link row is created, so listeners never
                    // see a link that failed to persist.
                    RoleGroupEvent.notifyAddGroups(roleData, new String[]{groupFullName});
				}
			}else {
				throw new InvalidPathException(scopeProject);
			}
		} catch (NoResultException e) {
			throw new RoleNotFoundException(roleId, e);
		}catch (NoSuchObjectException e) {
				throw new SfSystemException(e);
			}

	}
	 
	 public void removeGroup(RoleKey roleId, GroupKey groupId, ProjectPath scopeProject) throws RoleNotFoundException, NoSuchObjectException {

		try {
			ProjectKey projectId = coreService.getProjectKey(scopeProject);
			RoleGroup roleGroup = roleGroupRepository.findByGroupId(groupId.getGuid(),
					roleId.getGuid(), projectId.getGuid());
			// The group name is read before the link is removed, because the event below needs it
			// and the link is gone afterwards.
			String groupFullName = getGroupLocal(roleGroup).getFullName();
			roleGroupRepository.remove(roleGroup);
            RoleDO roleData = getRole(roleId);
            RoleGroupEvent.notifyRemoveGroups(roleData, new String [] {groupFullName});
        } catch (NoResultException e) {
			// The message joins the three keys with "_", giving for example "grp1_role2_alpha" for
			// group grp1, role guid role2 and project alpha.
			throw new NoSuchObjectException(groupId + "_" + roleId.getGuid() + "_" + scopeProject.getProjectName(), e);
		}
	 
	 }
	 
	 /**
	  * Mirrors addGroup for default user classes, but the role status must be "U" rather than "A".
	  * Only sub-projects of the creation project qualify, with no Global exception.
	  */
	 private void addDefaultUserClass(RoleKey roleId, Integer defaultUserClassId, ProjectPath scopeProject) throws RoleNotFoundException, ObjectAlreadyExistsException {

		 ProjectKey scopeProjectId = coreService.getProjectKey(scopeProject);
		try {
			Role role = roleRepository.find(roleId.getGuid());
			if(role.getDeleted()) 
			{
				throw new RoleNotFoundException(new RoleKey(role.getId()));
			}
			RoleDO roleData = convertRoleToDO(role);
			if( !roleData.getStatus().equals("U")) {
				throw new RoleNotFoundException(roleId);
			}

			if(coreService.isSubProject(roleData.getCreatedInProjectId(), scopeProjectId)) {
				try {
					roleDefaultUserRepo.findByName(defaultUserClassId, roleId.getGuid(), scopeProjectId.getGuid());
					throw new ObjectAlreadyExistsException(defaultUserClassId.toString());
				} catch (NoResultException e) {
					IProject project = coreService.getProjectHandle(scopeProjectId);
					roleDefaultUserRepo.create(role, defaultUserClassId, (Project) project);
					RoleUserClassMembershipEvent.notifyAddMembers(roleData, scopeProject, new Integer[] {defaultUserClassId});
				}
			}else {
				throw new InvalidPathException(scopeProject);
			}
		} catch (NoResultException e) {
			throw new RoleNotFoundException(roleId, e);
		}catch (NoSuchObjectException e) {
			throw new SfSystemException(e);
		}

		}
	 
	 /**
	  * Creates the shared "no_cluster" row only if it is missing, so repeated calls are harmless.
	  * It has no role and a wildcard resource, and it groups operations granted outside any
	  * cluster.
	  */
	 public void addDefaultCluster()
	 {
		Collection<OperationCluster> operationClusters = operationClusterRepo.findDefaultByName("no_cluster");
		if (operationClusters.isEmpty())
		    operationClusterRepo.create("no_cluster", null,  com.jalvinex.sf.server.services.access.rbac.Resource.WILDCARD.getResourceName(), com.jalvinex.sf.server.services.access.rbac.Resource.WILDCARD.getResourceValue());
	}

	/**
	 * Only the target role is checked for deletion, because the source role is only read. Clusters
	 * are copied first and loose operations second.
	 */
	public void copyRoleContents(RoleKey sourceRoleId, RoleKey targetRoleId) throws RoleNotFoundException {
        Role targetRole;
	    RoleDO targetRoleDO;
		try {
			targetRole = roleRepository.find(targetRoleId.getGuid());
			if(targetRole.getDeleted()) {
				throw new RoleNotFoundException(targetRoleId);
			}
		} catch (NoResultException e) {
			throw new RoleNotFoundException(targetRoleId, e);
		}
		targetRoleDO = convertRoleToDO(targetRole);
        copyClusters(sourceRoleId, targetRoleDO, targetRole);
        copyOperations(sourceRoleId, targetRoleDO, targetRole);
    }

    /**
     * Each source operation is re-added to the target under "no_cluster" in template mode.
     * Duplicates and resources the target rejects are skipped, so one bad entry does not stop the
     * copy.
     */
    private void copyOperations(RoleKey sourceRoleId, RoleDO targetRoleDO, Role targetRole) throws RoleNotFoundException {
        Map operations = listOperations(sourceRoleId, false);
        for (Iterator j = operations.entrySet().iterator(); j.hasNext();) {
            Map.Entry entry = (Map.Entry) j.next();
            Operation operation = (Operation) entry.getKey();
            Set resources = (Set) entry.getValue();
            for (Iterator k = resources.iterator(); k.hasNext();) {
                com.jalvinex.sf.server.services.access.rbac.Resource resource = (com.jalvinex.sf.server.services.access.rbac.Resource) k
                        .next();
                try {
                	addOperation(targetRoleDO, targetRole, operation, resource, getNoClusterOperation(), true);
                } catch (ObjectAlreadyExistsException e) {
                    // ignore
                } catch (InvalidResourceException e) {
                    // ignore
                }
            }
        }
    }

    private void copyClusters(RoleKey sourceRoleId, RoleDO targetRoleDO, Role targetRole)
            throws RoleNotFoundException {
        String sourceProjectId = getRole(sourceRoleId).getCreatedInProjectId().getGuid();
        String targetProjectId = targetRoleDO.getCreatedInProjectId().getGuid();
        Map clusters = listClusters(sourceRoleId, false, false);
        // The cache key is the source project guid followed directly by the target guid. For
        // example, "proj1001" and "proj1002" give "proj1001proj1002". With no cache entry, folder
        // resources are copied unchanged.
        Map pageCache = (HashMap) cacheService.getCachedObject("TemplatedPageCache", sourceProjectId
                + targetProjectId);
        // This maps a source pluggable link id to the target project's link id for the same plug.
        // It lets each source link be resolved once per copy.
        Map<String, String> oldNewIntegratedIdMap = new HashMap<String, String>();
        for (Iterator j = clusters.entrySet().iterator(); j.hasNext();) {
            Map.Entry entry = (Map.Entry) j.next();
            String cluster = (String) entry.getKey();
            Set resources = (Set) entry.getValue();
            for (Iterator k = resources.iterator(); k.hasNext();) {
                com.jalvinex.sf.server.services.access.rbac.Resource resource = (com.jalvinex.sf.server.services.access.rbac.Resource) k
                        .next();
                // If this is copying operations from a template role, and its folder-based
                // cluster for page_view or html_edit, replace the source folder with the
                // corresponding folder name in this project.
                if ((cluster.equals("page_view") || cluster.equals("html_edit"))
                        && resource.getResourceName().equals("folder")) {
                    if (pageCache != null) {
                        resource = new com.jalvinex.sf.server.services.access.rbac.Resource(resource
                                .getResourceName(),(String) pageCache.get(resource
                                .getResourceValue()));
                    }
                }
                try {
                    // for pluggable link_to operation clusters
                    if (cluster.startsWith("pluggable_")) {
                        // do we already have previous matching new value from per integrated app id
                        if (oldNewIntegratedIdMap.containsKey(resource.getResourceValue())) {
                            // A resource remapped here is always renamed to "folder", whatever its
                            // original resource name was.
                            resource = new com.jalvinex.sf.server.services.access.rbac.Resource("folder", (String) oldNewIntegratedIdMap.get(resource.getResourceValue()));
                        } else {
                            // lookup plugId for the linkId
                            try {
                                String plugId =  pluggableService.getPlugIdByLinkId(resource.getResourceValue());
                                // lookup linkId and store mapping for same plugId for this project
                                String targetIntAppId = pluggableService.getLinkIdByProjectAndPlugId(targetProjectId, plugId);
                                oldNewIntegratedIdMap.put(resource.getResourceValue(), targetIntAppId);
                                resource = new com.jalvinex.sf.server.services.access.rbac.Resource("folder", targetIntAppId);
                            } catch (NoSuchObjectException e) {
                                // keep the original resource
                            }
                        }
                    }
                    // Template mode skips the per-operation duplicate lookup. The cluster-level
                    // duplicate check still applies.
                    addCluster(targetRoleDO, targetRole, cluster, resource, true);
                } catch (ObjectAlreadyExistsException e) {
                    // ignore
                } catch (InvalidResourceException e) {
                    // ignore
                } catch (NoSuchOperationClusterException e) {
                    // An unknown cluster name aborts the whole copy, unlike duplicates and invalid
                    // resources, which are skipped.
                    throw new SfSystemException(e);
                }
            }
        }
    }
	 
	 public void addCluster(final RoleKey roleId, final String clusterName, final com.jalvinex.sf.server.services.access.rbac.Resource resource) throws InvalidResourceException, RoleNotFoundException, ObjectAlreadyExistsException, NoSuchOperationClusterException {
        Role role;
		try {
			role = roleRepository.find(roleId.getGuid());
	        if(role.getDeleted()) {
	        	throw new RoleNotFoundException(roleId);
	        }
		} catch (NoResultException e) {
			throw new RoleNotFoundException(roleId, e);
		}
        addCluster(convertRoleToDO(role), role, clusterName, resource, false);
	}
	 
	 /**
	  * Creates the cluster row, then one role-operation row for each operation it implies. The
	  * cluster is passed to each operation row so they stay grouped.
	  */
	 private void addCluster(final RoleDO roleDO, final Role role, final String clusterName, final com.jalvinex.sf.server.services.access.rbac.Resource resource, final boolean creationFromTemplate) throws InvalidResourceException, RoleNotFoundException, ObjectAlreadyExistsException, NoSuchOperationClusterException {

		 try {
			// A match means the same cluster and resource already exist on this role.
			operationClusterRepo.findByCluster(role, clusterName, resource.getResourceName(), resource.getResourceValue());
             throw new ObjectAlreadyExistsException(clusterName);
		} catch (NoResultException e) {

			// make sure resource is OK to associate with the project that
			// owns the role
			ProjectPath projectPath = roleDO.getCreatedInProject();
			// Folder existence is checked only for concrete folder-type values, and always against
			// the role's creation project. Wildcards and other resource names pass without a
			// check.
			if (!com.jalvinex.sf.server.services.access.rbac.Resource.WILDCARD.getResourceValue().equals(resource.getResourceValue())) {
				if(com.jalvinex.sf.server.services.access.rbac.Resource.FOLDER_RESOURCE_NAMES.contains(resource.getResourceName())) {
					if (!coreService.doesFolderExist(new FolderPath(projectPath, resource.getResourceValue()))) {
						throw new InvalidResourceException(resource);
					}
				} 
			}
			OperationCluster operationCluster = operationClusterRepo.create(clusterName, role, resource.getResourceName(), resource.getResourceValue());
			Operation[] operations = OperationClusterUtil.getClusterOperations(clusterName);
			if (clusterName.startsWith("pluggable_")) {
				// For pluggable clusters only the first operation of the cluster is granted.
				addOperation(roleDO, role, operations[0], resource, operationCluster, creationFromTemplate);
				// for site roles, add the view permission unless the pluggable is an admin tool
				try{
					String linkId = resource.getResourceValue();
					// This lookup confirms the link id resolves to a plug. If it does not,
					// NoSuchObjectException silently skips the Site view grant below.
					pluggableService.getPlugIdByLinkId(linkId);
					if(roleDO.getRoleType().equals("Site") && !"true".equalsIgnoreCase(pluggableService.getPluggablePermission(clusterName.substring("pluggable_".length())).getIsAdminTool()))	{
						// Site roles also get VIEW on "*"/"*", unless the pluggable is marked as
						// an admin tool.
						addOperation(roleDO, role, ProjectType.CATEGORY_VIEW.VIEW, new com.jalvinex.sf.server.services.access.rbac.Resource("*", "*"),operationCluster, creationFromTemplate);
					}
				}catch (NoSuchObjectException e1) {}
			} else {
				for (int i = 0; i < operations.length; i++) {
					Operation operation = operations[i];
					Map resourceMap = appRegistryService.getAvailableResourcePaths(operation);
					// Operations that do not accept this resource name are granted on the wildcard
					// instead, so every operation in the cluster is still recorded.
					if (resourceMap.containsKey(resource.getResourceName())) {
						addOperation(roleDO, role, operation, resource, operationCluster, creationFromTemplate);
					} else {
						addOperation(roleDO, role, operation, com.jalvinex.sf.server.services.access.rbac.Resource.WILDCARD, operationCluster, creationFromTemplate);
					}
				}
				
				// Site roles get VIEW on the same resource, except for site administration
				// clusters and project_admin.
				if(roleDO.getRoleType().equals("Site") && !OperationClusterUtil.isSiteAdministrationCluster(clusterName) && !"project_admin".equals(clusterName)) {
					addOperation(roleDO, role, ProjectType.CATEGORY_VIEW.VIEW, resource, operationCluster, creationFromTemplate);
				}
			}
			// One cluster event is raised after all of the cluster's operations, in addition to
			// each operation's own event.
			RoleOperationClusterEvent.notifyAddCluster(roleDO, clusterName, resource);
		}
	}

	public void addOperation(final RoleKey roleId, final Operation operation, final com.jalvinex.sf.server.services.access.rbac.Resource resource) throws RoleNotFoundException, ObjectAlreadyExistsException, InvalidResourceException {
		addOperation(roleId, operation, resource, getNoClusterOperation());
	}

	private void addOperation(final RoleDO roleDO, final Operation operation, final com.jalvinex.sf.server.services.access.rbac.Resource resource) throws RoleNotFoundException, ObjectAlreadyExistsException, InvalidResourceException {
		addOperation(roleDO, null, operation, resource, getNoClusterOperation(), false);
	}
	
	/**
	 * Returns the last "no_cluster" row found. Returns null if none exists, which
	 * addDefaultCluster prevents.
	 */
	private OperationCluster getNoClusterOperation() {
		OperationCluster operationCluster = null;

		try {
			Collection<OperationCluster> operationClusters = operationClusterRepo.findDefaultByName("no_cluster");

			if (operationClusters != null) {
				Iterator<OperationCluster> i = operationClusters.iterator();

				while (i.hasNext()) {
					operationCluster = i.next();
				}
			}
		} catch (NoResultException e) {
			throw new SfSystemException(e);
		}

		return operationCluster;
	}

	private void addOperation(final RoleKey roleId, final Operation operation, final com.jalvinex.sf.server.services.access.rbac.Resource resource, final OperationCluster operationCluster) throws RoleNotFoundException, ObjectAlreadyExistsException, InvalidResourceException {
		addOperation(getRole(roleId), null, operation, resource, operationCluster, false);
	}
	
	/**
	 * Central insert for role operations. A null role is loaded from roleDO's key. In template
	 * mode the duplicate lookup is skipped, so a repeated operation is inserted again instead of
	 * raising ObjectAlreadyExistsException.
	 */
	private void addOperation(final RoleDO roleDO, Role role, final Operation operation, final com.jalvinex.sf.server.services.access.rbac.Resource resource, final OperationCluster operationCluster, final boolean creationFromTemplate) throws RoleNotFoundException, ObjectAlreadyExistsException, InvalidResourceException {

		RoleKey roleId = roleDO.key();
		// Wildcard resources and pluggable link operations skip resource validation entirely.
		if (!com.jalvinex.sf.server.services.access.rbac.Resource.WILDCARD.equals(resource)
				&& !operation.getObjectType().equals(PluggableLinkType.getObjectType())) {
			Map resourceMap = appRegistryService.getAvailableResourcePaths(operation);
			// The resource name must be one the application registry lists for this operation.
			if (!resourceMap.containsKey(resource.getResourceName())) {
				throw new InvalidResourceException(resource);
			} else {
				// make sure project folder resources are OK to associate with
				// the project that owns the role
				ProjectPath projectPath = roleDO.getCreatedInProject();
				if (!com.jalvinex.sf.server.services.access.rbac.Resource.WILDCARD.getResourceValue().equals(resource.getResourceValue())) {
					if(com.jalvinex.sf.server.services.access.rbac.Resource.FOLDER_RESOURCE_NAMES.contains(resource.getResourceName())) {
						if (!coreService.doesFolderExist(new FolderPath(projectPath, resource.getResourceValue()))) {
							throw new InvalidResourceException(resource);
						}
					}
				}
			}
		}

		try {
			if(role == null){
				role = roleRepository.find(roleId.getGuid());
	            if(role.getDeleted()) {
	            	throw new RoleNotFoundException(new RoleKey(role.getId()));
	            }
			}
			if (!creationFromTemplate) {
				try {
					// A match on every field, including the cluster, counts as a duplicate. The
					// same operation under a different cluster is a separate row.
					roleOperationRepo.findByName(
							operation.getName(), 
							operation.getCategoryName(),
							operation.getObjectType().getTypeString(), 
							resource.getResourceName(), 
							resource.getResourceValue(), 
							role.getId(), 
							operationCluster);
					throw new ObjectAlreadyExistsException(operation.toString());
				} catch (NoResultException e) {
					roleOperationRepo.create(
							role, 
							operation.getName(), 
							operation.getCategoryName(), 
							operation.getObjectType(), 
							resource.getResourceName(), 
							resource.getResourceValue(), 
							operationCluster);
				}
			} else {
				roleOperationRepo.create(
						role, 
						operation.getName(), 
						operation.getCategoryName(), 
						operation.getObjectType(), 
						resource.getResourceName(), 
						resource.getResourceValue(), 
						operationCluster);
			}
			RoleOperationEvent.notifyAddOperation(roleDO, operation, resource.getResourceName(), resource.getResourceValue());
		} catch (NoResultException e) {
			throw new RoleNotFoundException(roleId, e);
		}

	}

}
