package com.galroto.ctf.rbac.ejb.impl;

import com.galroto.ctf.access.service.AccessControlService;
import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.common.exceptions.NameAlreadyExistsException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.ObjectAlreadyExistsException;
import com.galroto.ctf.common.exceptions.VersionMismatchException;
import com.galroto.ctf.core.model.Project;
import com.galroto.ctf.core.service.CoreService;
import com.galroto.ctf.dataobject.rbac.RoleOperationData;
import com.galroto.ctf.rbac.model.Role;
import com.galroto.ctf.rbac.model.RoleGroup;
import com.galroto.ctf.rbac.model.RolePath;
import com.galroto.ctf.rbac.repository.RoleGroupRepository;
import com.galroto.ctf.rbac.repository.RoleOperationRepository;
import com.galroto.ctf.rbac.repository.RolePathRepository;
import com.galroto.ctf.rbac.repository.RoleRepository;
import com.jalvinex.sf.common.access.NoSuchOperationClusterException;
import com.jalvinex.sf.common.access.rbac.Operation;
import com.jalvinex.sf.common.access.rbac.RBACConstants;
import com.jalvinex.sf.server.apps.sfmain.access.rbac.RbacPermissionQuery;
import com.jalvinex.sf.server.apps.sfmain.access.rbac.RolePathListQuery;
import com.jalvinex.sf.server.common.querygenerator.Aggregators;
import com.jalvinex.sf.server.common.querygenerator.Query;
import com.jalvinex.sf.server.common.querygenerator.QueryConstants;
import com.jalvinex.sf.server.common.querygenerator.clause.EqualityClause;
import com.jalvinex.sf.server.common.querygenerator.element.FieldElement;
import com.jalvinex.sf.server.fields.sfmain.OperationClusterFields;
import com.jalvinex.sf.server.fields.sfmain.RoleFields;
import com.jalvinex.sf.server.services.access.rbac.InvalidResourceException;
import com.jalvinex.sf.server.services.access.rbac.OperationClusterList;
import com.jalvinex.sf.server.services.access.rbac.Resource;
import com.jalvinex.sf.server.services.access.rbac.RoleDO;
import com.jalvinex.sf.server.services.access.rbac.RoleNotFoundException;
import com.jalvinex.sf.server.services.access.rbac.RoleNotRequestableException;
import com.jalvinex.sf.server.services.access.rbac.RolePathList;
import com.jalvinex.sf.server.services.access.rbac.RolePathRow;
import com.jalvinex.sf.server.services.core.DataList;
import com.jalvinex.sf.server.services.core.GenericDataRow;
import com.jalvinex.sf.server.services.event.RolePathEvent;
import com.jalvinex.sf.server.types.DocumentType;
import com.jalvinex.sf.server.types.ObjectType;
import com.jalvinex.sf.server.types.PlanningFolderType;
import com.jalvinex.sf.server.types.ProjectGroupType;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.RepositoryKey;
import com.jalvinex.sf.server.types.RoleKey;
import com.jalvinex.sf.server.types.TaskType;
import com.jalvinex.sf.server.types.TrackerType;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.ejb.EJB;
import javax.enterprise.context.Dependent;
import javax.inject.Inject;
import javax.persistence.NoResultException;

/**
 * Helper for role data: group assignments, operation clusters, operations, repository paths and
 * the per-project default user class roles. It keeps no state besides the injected repositories
 * and services, so each call works only from its arguments and the stored data.
 */
@Dependent
public class RoleHelperBean {
    /**
     * Injected role repository.
     */
    @Inject
    RoleRepository roleRepository;

    /**
     * Injected role group repository.
     */
    @Inject
    RoleGroupRepository roleGroupRepository;

    /**
     * Injected role path repository.
     */
    @Inject
    RolePathRepository rolePathRepository;

    /**
     * Injected role operation repository.
     */
    @Inject
    RoleOperationRepository roleOperationRepo;

    /**
     * Core service used to resolve project ids and paths.
     */
    @EJB
    CoreService coreService;

    /**
     * Access control service used to flush the visible project buttons cache.
     */
    @EJB
    AccessControlService accessControlService;

    /**
     * Delete all the group assignments associated with a role.
     *
     * @param roleId Specifies the role to delete the group assignments.
     */
    public void removeAllGroups(RoleKey roleId) {

        try {

            // The role guid is the only filter, so every group assignment of the role is removed,
            // whatever group it names.
            Collection roleGroupList = this.roleGroupRepository.findRoleGroups(roleId.getGuid());

            Iterator i = roleGroupList.iterator();
            while (i.hasNext()) {

                RoleGroup roleGroup = (RoleGroup) i.next();

                this.roleGroupRepository.remove(roleGroup);
            }

        } catch (NoResultException e) {

            // The role guid goes into the system exception so the failing role can be identified.
            throw new SfSystemException(roleId.getGuid(), e);
        }
    }

    /**
     * List which resources are associated to a cluster assigned to a role.
     *
     * @param roleId Specifies the role to return the clusters for.
     * @param ignoreFolders When true, only clusters on the "*" resource
     * are listed.
     * @param excludeALMClusters When true, exclude any clusters set up for tracker,
     * document, task and planningfolder artifacts.
     * @return Returns a TreeMap of <String,TreeSet> where the key is
     * the cluster name and the value is the TreeSet of resources associated
     * to that cluster.
     */
    public Map listClusters(RoleKey roleId, boolean ignoreFolders, boolean excludeALMClusters) {

        Query query = new Query();

        OperationClusterFields fields = new OperationClusterFields();

        FieldElement roleIdField = query.addMember(fields.role().id(), "role_id");
        FieldElement clusterField = query.addMember(fields.clusterName(), "cluster_name");
        FieldElement resourceIdField = query.addMember(fields.resourceName(), "resource_id");
        FieldElement resourceValueField = query.addMember(fields.resourceValue(), "resource_value");

        // The cluster column is compared against the "no_cluster" marker, so operation rows stored
        // without a real cluster are kept apart from named clusters.
        query.addWhere(new EqualityClause(roleIdField, 0, roleId.getGuid()));
        query.addWhere(new EqualityClause(clusterField, 1, "no_cluster"));

        if (ignoreFolders) {

            // Only rows on the "*" resource pass, so folder-specific clusters drop out of the
            // result.
            query.addWhere(new EqualityClause(resourceIdField, 0, "*"));
        }

        if (excludeALMClusters) {

            // There is one clause per artifact type. Each pattern is the lowercased application
            // name followed by %, so as a LIKE pattern it covers every cluster name with that
            // prefix, not one exact name.
            query.addWhere(new EqualityClause(clusterField, 7,
                    TrackerType.getType().getApplicationName().toLowerCase() + "%"));
            query.addWhere(new EqualityClause(clusterField, 7,
                    DocumentType.getType().getApplicationName().toLowerCase() + "%"));
            query.addWhere(new EqualityClause(clusterField, 7,
                    TaskType.getType().getApplicationName().toLowerCase() + "%"));
            query.addWhere(new EqualityClause(clusterField, 7,
                    PlanningFolderType.getType().getApplicationName().toLowerCase() + "%"));
        }

        query.addSelect(clusterField);
        query.addSelect(resourceIdField);
        query.addSelect(resourceValueField);

        // TreeMap keeps the clusters sorted by name. The TreeSet values need Resource to be
        // Comparable, and resources that compare equal collapse into one entry.
        TreeMap map = new TreeMap();
        DataList list = query.execute();

        Iterator i = list.iterator();
        while (i.hasNext()) {

            GenericDataRow row = (GenericDataRow) i.next();

            // Row indexes follow the addSelect order above: cluster, resource id, resource value.
            String cluster = (String) row.get(0);
            String resourceId = (String) row.get(1);
            String resourceValue = (String) row.get(2);

            Resource resource = new Resource(resourceId, resourceValue);

            if (map.containsKey(cluster)) {

                /*
                 * If the same cluster has already been seen, then only add
                 * the new resource to the resource set.
                 */
                TreeSet resourceList = (TreeSet) map.get(cluster);
                resourceList.add(resource);

            } else {

                // Create new resource/cluster associations
                TreeSet resourceList = new TreeSet();
                resourceList.add(resource);

                map.put(cluster, resourceList);
            }
        }

        return map;
    }
	
    /**
     * This method lists the clusters of the active project roles created in the given projectId.
     * @param projectId
     * @return List
     */	
    public List listClusterForDefaultAccessPermissions(String projectId){
    	    	
    	// Builds one row per cluster assignment of the undeleted project roles with status "U"
    	// created in the given project.
    	Query query = new Query();
    	OperationClusterFields operationClusterFields = new OperationClusterFields();
    	RoleFields roleFields = new RoleFields();
  		
     	FieldElement operationClusterRoleIdField = query.addMember(operationClusterFields.role().id(), "operation_Cluster_role_id");
     	
    	FieldElement clusterField = query.addMember(operationClusterFields.clusterName(), "clusterName");
    	FieldElement resourceValueField = query.addMember(operationClusterFields.resourceValue(), "resourceValue");
    	FieldElement roleIdField = query.addMember(roleFields.id(), "roleId");
    	FieldElement roleTitleField = query.addMember(roleFields.title(), "roleTitle"); 
    	FieldElement projectIdField = query.addMember(roleFields.createdInProject().id(), "roleProjectId"); 
        FieldElement roleDeletedField = query.addMember(roleFields.deleted(), "deleted");
        
        FieldElement roleTypeField = query.addMember(roleFields.type(), "roleType");
        FieldElement roleStatusField = query.addMember(roleFields.status(), "roleStatus");
        
        // This joins each cluster row to its owning role; without it the query would pair every
        // cluster with every role.
        query.addWhere(new EqualityClause(operationClusterRoleIdField, 0,roleIdField));       
        query.addWhere(new EqualityClause(clusterField, 1, "no_cluster"));
    	query.addWhere(new EqualityClause(projectIdField, 0,  projectId));
    	query.addWhere(new EqualityClause(roleDeletedField, 0, QueryConstants.BOOLEAN_FALSE));
    	query.addWhere(new EqualityClause(roleTypeField, 0, "Project"));
    	query.addWhere(new EqualityClause(roleStatusField, 0, "U"));
    	
        query.addSelect(clusterField);
        query.addSelect(resourceValueField);
        query.addSelect(roleIdField);
        query.addSelect(roleTitleField);
        
        // The selected columns are cluster name, resource value, role id and role title, in that
        // order.
        return  (OperationClusterList) query.execute(new OperationClusterList());
    }

    /**
     * Returns the list of all operations assigned to the specified role.
     *
     * @param roleId Specifies the role id.
     * @param includeCluster If true, include those operations that are
     * also assigned to a cluster.
     * @return Returns a Map of operations associated with the role. The key
     * contains value objects of type Operation and the value contains a set
     * of value objects of type Resource.
     */
    public Map listOperations(RoleKey roleId, boolean includeCluster) {

        List<RoleOperationData> roleOperationList;

        // Without includeCluster only rows stored under the "no_cluster" marker are read, so
        // operations that come from a cluster are left out.
        if (!includeCluster) {
            
        	roleOperationList = this.roleOperationRepo.findOperations(roleId.getGuid(), "no_cluster");

        } else {

            roleOperationList = this.roleOperationRepo.findAllOperations(roleId.getGuid());
        }

        HashMap map = new HashMap();

        for (RoleOperationData row : roleOperationList) {

            String operationName = row.getOperationName();
            String operationCategory = row.getOperationCategory();
            String objectTypeString = row.getObjectTypeId();

            String resourceId = row.getResourceName();
            String resourceValue = row.getResourceValue();

            ObjectType objectType = ObjectType.findObjectType(objectTypeString);

            // The map groups by Operation equality. Every key built here passes null for the last
            // two constructor arguments, so rows differing only in type, category and name stay
            // separate.
            Operation operation = new Operation(objectType, operationCategory, operationName, null, null);

            Resource resource = new Resource(resourceId, resourceValue);

            // The same operation on several resources yields one key whose set holds every
            // resource. Duplicate resources collapse as HashSet entries.
            if (map.containsKey(operation)) {

                // Operation and resource map has already been seen
                HashSet resourceList = (HashSet) map.get(operation);
                resourceList.add(resource);

            } else {

                // Create new role operation resource association
                HashSet resourceList = new HashSet();
                resourceList.add(resource);

                map.put(operation, resourceList);
            }
        }
        return map;
    }

    /**
     * Returns the list of eventq operation names assigned to the specified role.
     *
     * @param roleId Specifies the role id to list eventqueue operations
     * for.
     * @return Returns a List of operation names.
     */
    public List<String> listEventqOperations(String roleId)  {

        return this.roleOperationRepo.findEventqOperationsByRole(roleId);
    }

    /**
     * List all paths for the given role and repository.
     *
     * @param roleKey Specifies the role to list the paths for.
     * @param repositoryKey Specifies the repository to list the paths for.
     * @param activeOnly When true will only list active paths.
     * @param excludeRootPaths When true will not show a setting of root.
     * @return Returns a list of paths.
     * @throws NoSuchObjectException
     */
    public RolePathList listRolePaths(RoleKey roleKey, RepositoryKey repositoryKey, boolean activeOnly,
            boolean excludeRootPaths) throws NoSuchObjectException {

        return RolePathListQuery.executeForRepo(roleKey, repositoryKey.getGuid(), activeOnly, excludeRootPaths);
    }

    /**
     * Unlike listRolePaths, this is not limited to one repository and returns only root path
     * settings of the role.
     */
    public RolePathList listRootRolePaths(RoleKey roleKey) {
        return RolePathListQuery.executeRootOnly(roleKey);
    }

    /**
     * Replace the assigned paths of the given role in the given repository.
     *
     * @param roleKey Specifies the role to which the new paths are associated.
     * @param repsotiroyKey Specifies the repo to which the new paths are associated.
     * @param newRolePaths Specifies the RolePathRow objects that should now reside in the resource
     * list for this repo.
     */
    public void setRolePaths(RoleKey roleKey, RepositoryKey repsotiroyKey, RolePathList newRolePaths) {

        try {

            /*
             * Build map for the changes so we can do rapid changes without
             * lots of nested loops.
             */
            Map<String, RolePathRow> newRolePathMap = new HashMap<String, RolePathRow>();

            // A null list leaves the map empty, so every existing path of the role in this
            // repository is deleted below.
            if (newRolePaths != null) {

                for (Object obj : newRolePaths) {
                    RolePathRow settingRow = (RolePathRow) obj;
                    String path = settingRow.getValue();
                    // Rows with an empty value are skipped and never become paths.
                    if (!StringUtil.isEmpty(path)) {
                        // Keys are normalised to a leading slash so they compare against stored
                        // values, for example "trunk" and "/trunk" both map to "/trunk". If two
                        // rows normalise to the same path, the later row wins.
                        if (!path.startsWith("/")) {
                            path = "/" + path;
                        }

                        newRolePathMap.put(path, settingRow);
                    }
                }
            }

            boolean isModified = false;
            /*
             * Now apply the changes to the existing role paths of this
             * role in this repository.
             */
            Collection existingRolePaths = this.rolePathRepository.findByRoleAndRepository(roleKey.getGuid(), repsotiroyKey.getGuid());

            for (Object obj : existingRolePaths) {

                RolePath rolePathLocal = (RolePath) obj;

                String pathValue = rolePathLocal.getValue();

                // Matching is by exact path string after the normalisation above.
                if (newRolePathMap.containsKey(pathValue)) {

                    /*
                     * The existing RolePath object exists in the new list of paths.
                     * Remove it from the map.
                     */
                    RolePathRow row = newRolePathMap.remove(pathValue);

                    // An existing path is kept and only its type is changed when it differs, so
                    // its row stays in place.
                    if (!rolePathLocal.getType().equals(row.getType())) {
                        rolePathLocal.setType(row.getType());
                        isModified = true;
                    }

                } else {

                    /*
                     * This existing role path is no longer in the list of paths,
                     * so delete it.
                     */
                    this.rolePathRepository.remove(rolePathLocal);
                    isModified = true;
                }
            }

            /*
             * Now loop through the remaining entries of newRolePathMap and
             * add new role paths.
             */
            for (Map.Entry<String, RolePathRow> entry : newRolePathMap.entrySet()) {
                RolePathRow pathRow = entry.getValue();

                String path = entry.getKey();

                // New paths with a type outside ROLE_PATH_SUPPORTED_TYPES are dropped without
                // error and do not count as a change.
                if (RBACConstants.ROLE_PATH_SUPPORTED_TYPES.contains(pathRow.getType())) {

                    this.rolePathRepository.create(roleKey.getGuid(), repsotiroyKey, pathRow.getType(), path);

                    isModified = true;
                }
            }

            // The update event fires only when a path was removed, retyped or created.
            // Resubmitting the same list sends no event.
            if (isModified) {
                /*
                 * If this was modified, then send an update notification
                 * for the role paths.
                 */
                RolePathEvent.notifyUpdateOperation(roleKey, repsotiroyKey);
            }

        } catch (NoResultException e) {

            throw new SfSystemException(e);
        }
    }

    /**
     * Returns the default user class role for a project.
     * @param projectPath The path of the project in which the
     * default user class role needs to be returned.
     */
    public RoleDO getUserClassRole(ProjectPath projectPath, Integer defaultUserClass) {

        try {

            // Both project lookups run without a user session, so no per-user check applies here.
            ProjectKey projectId = coreService.getProjectKey(projectPath, new UserSessionKey[0]);

            Project project = (Project) coreService.getProjectHandle(projectId);

            // A missing default user class role surfaces as NoResultException and is rethrown as a
            // system error. Callers iterating all classes therefore need a role for each one.
            Role role = this.roleRepository.findByDefaultUserClass(project.getId(), defaultUserClass);

            return convertRoleToDO(role);

        } catch (NoResultException e) {
            throw new SfSystemException(e);

        } catch (NoSuchObjectException e) {
            throw new SfSystemException(e);
        }
    }
    
    /**
     * This method creates the default user class role.
     */
    public RoleDO createUserClassRole(ProjectPath projectPath,Integer defaultUserClass) throws ObjectAlreadyExistsException {
    	
    	try {
    		
    		// The title embeds the class id, for example "Default User Class Role For 3".
    		RoleDO roleData = createRole( "Default User Class Role For "+defaultUserClass, projectPath, "Default User Class Role", true, false) ;   		

    		// Status "U" is set before saving. The default access level queries only count roles
    		// with status "U", so the new role is visible to them.
    		roleData.setStatus("U");
	    	saveRole(roleData);
	    	
	    	addDefaultUserClass(roleData.key(), defaultUserClass,projectPath);	    	
	    	
	    	// The role is read back after the class is attached so the returned object reflects
	    	// the stored state.
	    	roleData = getRole(roleData.key());
	    	
	    	return roleData; 

    	}catch (RoleNotFoundException e) {
    		
    		throw new com.galroto.ctf.base.SfSystemException(e);

    	} catch (VersionMismatchException e) {
    		
    		throw new com.galroto.ctf.base.SfSystemException(e);    
		
    	} catch (NameAlreadyExistsException e) {  		
    				
		} catch (RoleNotRequestableException e) {

		}
    	return null;
    }

    /**
     * This method finds the default access level of the operation in the given project
     * @param projectId Specifies the project for which default user class needs to be returned.
     * @param operation Specifies the operation for which default user class needs to be returned.
     * @param resource Specifies the resource of the operation for which default user class needs
     * to be returned.
     */
    public Integer getDefaultAccessLevel(ProjectKey projectId, Operation operation, Resource resource) {

        Query query = new Query();

        RoleFields role = new RoleFields();

        FieldElement defaultUserClassId = query.addMember(role.roleDefaultUserClasses().defaultUserClassId(), "default_user_class_id");
        // MIN picks the lowest default user class id among the roles that hold the operation. For
        // example, roles of classes 2 and 4 both granting it give 2.
        FieldElement minDefaultUserClassId = query.addOperator(Aggregators.MIN,defaultUserClassId, "min_class_id");
        FieldElement projectIdField    = query.addMember(role.createdInProject().id(), "project_id");
        FieldElement status         = query.addMember(role.status(), "status");
        FieldElement deleted               = query.addMember(role.deleted(), "deleted");
        FieldElement objectType    = query.addMember(role.roleOperations().objectTypeId(),"object_type");
        FieldElement operationCategory        = query.addMember(role.roleOperations().operationCategory(), "category");
        FieldElement operationName        = query.addMember(role.roleOperations().operationName(), "operation_name");
        FieldElement resourceName = query.addMember(role.roleOperations().resourceName(), "resource_name");
        FieldElement resourceValue = query.addMember(role.roleOperations().resourceValue(), "resource_value");

        query.addSelect(minDefaultUserClassId);

        // Only undeleted roles with status "U" created in this project count, and the operation
        // must match on type, category, name and exact resource.
        query.addWhere(new EqualityClause(projectIdField, 0, projectId.getGuid()));

        query.addWhere(new EqualityClause(deleted, 0, QueryConstants.BOOLEAN_FALSE));
        query.addWhere(new EqualityClause(status, 0, "U"));

        query.addWhere(new EqualityClause(objectType, 0, operation.getObjectType().getTypeString()));
        query.addWhere(new EqualityClause(operationCategory, 0,operation.getCategoryName()));
        query.addWhere(new EqualityClause(operationName, 0, operation.getName()));

        query.addWhere(new EqualityClause(resourceName, 0, resource.getResourceName()));
        query.addWhere(new EqualityClause(resourceValue, 0, resource.getResourceValue()));

        List result = query.selectSingle(null);

        // The aggregate yields a single row, so more than one is treated as a system error.
        if(result.size() > 1){
            throw new com.galroto.ctf.base.SfSystemException();
        }

        Integer minLevel = (Integer)result.get(0);

        // With no matching role MIN yields null, which maps to DEFAULT_USER_CLASS_NONE.
        if(minLevel==null){
            minLevel = RBACConstants.DEFAULT_USER_CLASS_NONE;
        }

        return minLevel;
    }

    /**
     * This method finds the default access level of the Cluster in the given project
     * @param projectId Specifies the project for which default user class needs to be returned.
     * @param cluster Specifies the cluster for which default user class needs to be returned.
     * @param resource Specifies the resource of the cluster for which default user class needs
     * to be returned.
     */
    public Integer getDefaultAccessLevel(ProjectKey projectId, String cluster, Resource resource) {

        // This is the cluster counterpart of the operation lookup: the lowest default user class
        // id among active project roles holding this cluster on this exact resource.
        Query query = new Query();

        RoleFields role = new RoleFields();

        FieldElement defaultUserClassId = query.addMember(role.roleDefaultUserClasses().defaultUserClassId(), "default_user_class_id");
        FieldElement minDefaultUserClassId = query.addOperator(Aggregators.MIN,defaultUserClassId, "min_class_id");
        FieldElement projectIdField    = query.addMember(role.createdInProject().id(), "project_id");
        FieldElement status         = query.addMember(role.status(), "status");
        FieldElement deleted               = query.addMember(role.deleted(), "deleted");
        FieldElement resourceName = query.addMember(role.operationClusters().resourceName(), "resource_name");
        FieldElement resourceValue = query.addMember(role.operationClusters().resourceValue(), "resource_value");
        FieldElement clusterName        = query.addMember(role.operationClusters().clusterName(), "cluster_name");

        query.addSelect(minDefaultUserClassId);

        query.addWhere(new EqualityClause(projectIdField, 0, projectId.getGuid()));

        query.addWhere(new EqualityClause(deleted, 0, QueryConstants.BOOLEAN_FALSE));
        query.addWhere(new EqualityClause(status, 0, "U"));

        query.addWhere(new EqualityClause(resourceName, 0, resource.getResourceName()));
        query.addWhere(new EqualityClause(resourceValue, 0, resource.getResourceValue()));

        query.addWhere(new EqualityClause(clusterName, 0, cluster));

        List result = query.selectSingle(null);

        if(result.size() > 1){
            throw new com.galroto.ctf.base.SfSystemException();
        }

        Integer minLevel = (Integer)result.get(0);

        if(minLevel==null){
            minLevel = RBACConstants.DEFAULT_USER_CLASS_NONE;
        }

        return minLevel;
    }
	
	
    /**
     * This method returns all the default user levels 
     * @return List containing all the default user levels
     */
	public List getAllDefaultUserClasses(){
		
 		// A new list is built per call, so callers may change it. The giveXToDefaultUserClass
 		// methods visit the classes in this order.
 		List list = new ArrayList();
	    list.add(RBACConstants.DEFAULT_USER_CLASS_ALL);
	    list.add(RBACConstants.DEFAULT_USER_CLASS_AUTHENTICATED);
	    list.add(RBACConstants.DEFAULT_USER_CLASS_UNRESTRICTED);
	    list.add(RBACConstants.DEFAULT_USER_CLASS_MEMBER);
	    
	    return list;
	}

    /**
     * This method gives the cluster to default user class and remove the cluster from the
     * non effective classes. This is a wrapper on top of addCluster and removeCluster.
     * @param projectKey Specifies the project for which cluster is added to default user class and removed from rejected default user classes.
     * @param cluster Specifies the cluster needs to be added.
     * @param resource Specifies the resource of the cluster to be added to default user classes.
     * @param defaultUserClassId specifies the default user class to which cluster needs to be added.
     */
	public void giveClusterToDefaultUserClass(ProjectKey projectKey, 
											String cluster,
											Resource resource,
											Integer defaultUserClassId) throws NoSuchObjectException, NoSuchOperationClusterException{										

		ProjectPath projectPath = coreService.getProjectPath(projectKey, new UserSessionKey[0]);

		List userClassList = getAllDefaultUserClasses();

		for (int i = 0; i < userClassList.size(); i++) {
				
			Integer currentDefaultUserClassId = (Integer)userClassList.get(i);
				
			RoleDO role = getUserClassRole(projectPath,currentDefaultUserClassId);

			// A class gets the cluster when the target is not NONE and its id is at least the
			// target id. Every other class loses it, for example target 2 keeps it on ids 2 and up
			// and removes it below. With NONE it is removed from every class.
			if (!defaultUserClassId.equals(RBACConstants.DEFAULT_USER_CLASS_NONE)
				&& currentDefaultUserClassId.intValue() >= defaultUserClassId.intValue()) {
							
				try {
					addCluster(role.key(), cluster, resource);		
				} catch (RoleNotFoundException e) {
					throw new com.galroto.ctf.base.SfSystemException(e);
				} catch (ObjectAlreadyExistsException e) {
					// Already assigned, nothing to do
				} catch (InvalidResourceException e) {
					throw new com.galroto.ctf.base.SfSystemException(e);
				}
	           	
			}else{
				try {
					removeCluster(role.key(), cluster, resource);			
				} catch (RoleNotFoundException e) {
					throw new com.galroto.ctf.base.SfSystemException(e);						
				}catch (NoSuchObjectException e){
				  // Nothing to remove so nothing to do
				}
			}
		}
	}
	
    /**
     * This method gives the operation to default user class and remove the operation from the
     * non effective classes. This is a wrapper on top of addOperation and removeOperation.
     * @param projectKey Specifies the project for which operation is added to default user class and removed from rejected default user classes.
     * @param operation Specifies the operation needs to be added.
     * @param resource Specifies the resource of the operation needs to be added.
     * @param defaultUserClassId specifies the default user class to which operation needs to be added.
     */
	public void giveOperationToDefaultUserClass(ProjectKey projectKey, 
												Operation operation,
												Resource resource,
												Integer defaultUserClassId) throws NoSuchObjectException{
						
		ProjectPath projectPath = coreService.getProjectPath(projectKey, new UserSessionKey[0]);
		
		/*
		 * Under the project groups branch the operation is always
		 * the project group view operation.
		 */
   		if (projectPath.getPathString().startsWith(ProjectPath.PROJECT_GROUPS_BRANCH.getProjectPathString())) {
   			// Under the project groups branch the given operation is replaced before any role is
   			// touched, so add and remove act on the view operation.
   			operation = ProjectGroupType.CATEGORY_VIEW.VIEW;
   		}
		
		List userClassList = getAllDefaultUserClasses();
				
		for (int i = 0; i < userClassList.size(); i++) {
			
			Integer currentDefaultUserClassId = (Integer)userClassList.get(i);
			
			RoleDO role = getUserClassRole(projectPath,currentDefaultUserClassId);

			// The same threshold rule applies as for clusters: ids at or above the target get the
			// operation, all others and every class for NONE lose it.
			if (!defaultUserClassId.equals(RBACConstants.DEFAULT_USER_CLASS_NONE)
				&& currentDefaultUserClassId.intValue() >= defaultUserClassId.intValue()) {
						
				try {
					addOperation(role, operation, resource);		
				} catch (RoleNotFoundException e) {
					throw new com.galroto.ctf.base.SfSystemException(e);
				} catch (ObjectAlreadyExistsException e) {
					// Already assigned, nothing to do
				} catch (InvalidResourceException e) {
					throw new com.galroto.ctf.base.SfSystemException(e);
				}
          	
			}else{
				try {
					removeOperation(role.key(), operation, resource);			
				} catch (RoleNotFoundException e) {
					throw new com.galroto.ctf.base.SfSystemException(e);						
				}catch (NoSuchObjectException e){
				  // Nothing to remove so nothing to do
				}
			}
		}
		// Caches are flushed only after every class has been updated, so they are not rebuilt from
		// a half-applied state.
		RbacPermissionQuery.invalidateResourceCacheForPath(projectPath);
		accessControlService.flushVisibleProjectButtonsCache(projectKey, new UserSessionKey[0]);		
	}
}
