/*
 * Popup action that shows every permission a role grants. executePopup loads the role and
 * classifies it as site, global or project. It lets the viewer through only with site-wide role
 * admin permission or membership in the role. It then lists the role's permission clusters,
 * inherited or direct, and turns each cluster's resources into nested maps stored on the request
 * under the cluster name. Pluggable clusters are also merged into one shared "pluggablePerm" map
 * and may count as site clusters, based on the admin pluggable permissions.
 * putApplicationFoldersOnRequest then adds folders, repositories, path-level settings and
 * pluggable permission lists, logging rather than propagating most service failures.
 */
package com.jalvinex.sf.client.apps.rbac;

import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.common.exceptions.InvalidUsernameException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.server.types.LicenseType;
import com.galroto.ctf.integration.model.ExternalSystem;
import com.galroto.ctf.pluggable.service.PluggableService;
import com.galroto.ctf.rbac.service.RBACService;
import com.galroto.ctf.scm.service.ScmService;
import com.jalvinex.sf.client.common.listing.DataListUtil;
import com.jalvinex.sf.client.struts.AbstractPopupAction;
import com.jalvinex.sf.client.struts.RequestProcessor;
import com.jalvinex.sf.client.util.SessionManager;
import com.jalvinex.sf.common.util.RequestUtil;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.access.rbac.Resource;
import com.jalvinex.sf.server.services.access.rbac.RoleDO;
import com.jalvinex.sf.server.services.access.rbac.RoleNotFoundException;
import com.jalvinex.sf.server.services.access.rbac.RolePathList;
import com.jalvinex.sf.server.services.access.rbac.RolePathRow;
import com.jalvinex.sf.server.services.core.ColumnComparator;
import com.jalvinex.sf.server.services.core.DataListComparator;
import com.jalvinex.sf.server.services.core.DataListSorter;
import com.jalvinex.sf.server.services.core.FolderList;
import com.jalvinex.sf.server.services.core.ProjectDO;
import com.jalvinex.sf.server.services.pluggable.PluggableComponentList;
import com.jalvinex.sf.server.services.scm.RepositoryList;
import com.jalvinex.sf.server.services.scm.RepositoryRow;
import com.jalvinex.sf.server.types.PluggableComponentKey;
import com.jalvinex.sf.server.types.ProjectGroupType;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.RepositoryKey;
import com.jalvinex.sf.server.types.RoleKey;
import com.jalvinex.sf.server.types.RoleType;
import com.jalvinex.sf.server.types.UserKey;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Popup action that lists all permissions of a role.
 */
public class ListAllMyPermissionsAction extends AbstractPopupAction
{
    /**
     * The role id comes from this parameter and goes straight into RoleKey without a check.
     */
    protected static final String ROLE_ID_PARAM = "roleid";

    /**
     * Used only by putApplicationFoldersOnRequest to log the service exceptions it swallows.
     */
    private static final Logger smLogger = Logger.getLogger(ListAllMyPermissionsAction.class);

    /**
     * Used to retrieve information about the role to be displayed on the Permissions screen.
     *
     * @param actionMapping
     * @param actionForm
     * @param request
     * @param response
     * @return
     * @throws RoleNotFoundException
     * @throws RBACPermissionDeniedException
     * @throws NoSuchObjectException
     */
    @Override
    public ActionForward executePopup(ActionMapping actionMapping,
                             ActionForm actionForm,
                             HttpServletRequest request,
                             HttpServletResponse response)
        throws RoleNotFoundException, RBACPermissionDeniedException, NoSuchObjectException
    {
        requireUserLoggedIn();
        boolean isSiteWideRole = false;
        boolean isGlobalRole = false;
        boolean isProjectRole = false;

        RBACService rbac = ServiceUtil.getRBACService();

        UserSessionKey sessionKey = getSessionKey();

        String roleId = request.getParameter(ROLE_ID_PARAM);

        // This key is used for the membership check below, while the role itself is fetched with a
        // second key built from the same id.
        RoleKey roleKey = new RoleKey(roleId);

        RoleDO roleData = rbac.getRole(new RoleKey(roleId), sessionKey);
        // Only "Site" and "Global" are matched exactly; every other type string is handled as a
        // project role.
        String roleType = roleData.getRoleType();

//      Check for the role type to get the project key
        if (roleType.equals("Site")) {
            //set the project path to the root project
            isSiteWideRole = true;
            request.setAttribute("isSiteWideRole", isSiteWideRole);
            // Site roles reset the request's project path to the root project before getProjectKey
            // is called further down.
            RequestProcessor.setProjectPath(request, ProjectPath.ROOT_PROJECT_PATH);
        } else if (roleType.equals("Global")) {
            isGlobalRole = true;
            request.setAttribute("isGlobalRole",isGlobalRole);
        } else {
            isProjectRole = true;
            request.setAttribute("isProjectRole",isProjectRole);
            ProjectPath roleCreatedInProjectPath = roleData.getCreatedInProject();
            // The creating project's title is looked up only for roles made below the root, so
            // root-created project roles get no createdInProject attribute.
            if(!roleCreatedInProjectPath.equals(ProjectPath.ROOT_PROJECT_PATH))
            {
                ProjectKey roleCreatedInProjectKey = getCoreService().getProjectKey(
                            roleCreatedInProjectPath, sessionKey);
                    ProjectDO roleCreatedInProject = getCoreService().getProjectData(roleCreatedInProjectKey, sessionKey);
                    request.setAttribute("createdInProject", roleCreatedInProject.getTitle());
            }
        }
        request.setAttribute("role", roleData);
        ProjectKey projectKey = getProjectKey();

        ProjectDO projectData = getCoreService().getProjectData(projectKey, sessionKey);

//     Check if the logged in user has the Permisssion to view all permission details of a role
        if (hasPermission(request, projectData) || rbac.isUserInRole(getUserData().getId(), roleKey, sessionKey)) {
//     Check if the role that we are viewing is inherited or not.
            String projectId = projectKey.getGuid();
            // The role counts as inherited when it was created in a different project than the one
            // being viewed, for example a role from a parent project opened from a child project.
            boolean isInheritedRole = projectId.equals(roleData.getCreatedInProjectId().getGuid())?false:true;
//      Block to put folder, project or workflow level permission along with repository/application folders on the request to be used by jsp
            PluggableService plugComp = ServiceUtil.getPluggableService();
            PluggableComponentList linkPlugComponents = (PluggableComponentList) plugComp
        	                     .listPluggableComponents(RequestUtil.getProjectKey(request), true, SessionManager.getUserSessionKey(request));
        	// Each component guid maps to itself, giving the id set that
        	// getAdminPluggablePermission expects.
        	HashMap plugIdMap = new HashMap();
        	List dataList = linkPlugComponents.getColumnList("id");
    		
	    	for (Iterator iterator = dataList.iterator(); iterator.hasNext();) 
    		{
	    		PluggableComponentKey plugRow = (PluggableComponentKey) iterator.next();
	    		plugIdMap.put(plugRow.getGuid(), plugRow.getGuid());
    		}
	    	Map plugList = plugComp.getAdminPluggablePermission(plugIdMap, sessionKey);
	    	Map<LicenseType, Boolean> licenseMap = getUserLicenseMap();
	    	// ALM mode is taken from the ALM entry of the user's license map.
	    	boolean isAlmMode = (Boolean.valueOf(licenseMap.get(LicenseType.ALM)));
    		Map currentClusters;
            // The boolean passed to the cluster listing is true outside ALM mode and false in it,
            // for both the inherited and the direct listing.
            if (isInheritedRole) {
            	if(!isAlmMode)
            		currentClusters = rbac.listInheritedRoleClusters(roleData.getId(), true, sessionKey);
            	else
            		currentClusters = rbac.listInheritedRoleClusters(roleData.getId(), false, sessionKey);
            } else {
	        	if(!isAlmMode)
	        		currentClusters = rbac.listClusters(roleData.getId(), true, sessionKey);
	        	else
	        		currentClusters = rbac.listClusters(roleData.getId(), false, sessionKey);

            }
	        // Clusters are split into project-level and site-level counts, which are put on the
	        // request after the loop.
	        int clusterSize = 0;
	        int siteClusterSize = 0;
	        Set currentSet = currentClusters.entrySet();
	        for (Iterator i = currentSet.iterator(); i.hasNext(); )
	        {
	            Map.Entry entry = (Map.Entry)i.next();
	            String cluster = (String)entry.getKey();
	            // A "sitewide_" prefix marks a site cluster; every other cluster, including
	            // pluggable ones, is first counted as a project cluster.
	            if(cluster.startsWith("sitewide_"))
	            	siteClusterSize++; 
	            else
	            	clusterSize++;

	            Set resourceSet = (Set)entry.getValue();
	            // The wildcard resource becomes "wildcard" mapped to TRUE, and any other resource
	            // becomes name mapped to (value mapped to TRUE). For example, resources (tracker,
	            // t1) and (tracker, t2) give {tracker: {t1: TRUE, t2: TRUE}}.
	            HashMap resourceMap = new HashMap();
	            for (Iterator j = resourceSet.iterator(); j.hasNext(); )
	            {
	                Resource resource = (Resource)j.next();
	                String resourceName, resourceValue;
	                if (resource.equals(Resource.WILDCARD))
	                {
	                    resourceValue = "wildcard";
	                    resourceName = "wildcard";
	                    resourceMap.put(resourceName,Boolean.TRUE);
	                }
	                else
	                {
	                    resourceName = resource.getResourceName();
	                    resourceValue = resource.getResourceValue();
	                    // Values with the same resource name accumulate in one inner map instead
	                    // of replacing each other.
	                    HashMap insideMap = (HashMap)resourceMap.get(resourceName);
	                    if (insideMap == null)
	                        insideMap = new HashMap();
	                    insideMap.put(resourceValue,Boolean.TRUE);
	                    resourceMap.put(resourceName,insideMap);
	                }
	            }
	            // Each cluster's map is stored under its own cluster name.
	            request.setAttribute(cluster,resourceMap);
	            // For "pluggable_foo" the permission is "foo". If that permission appears in the
	            // admin pluggable permissions, the earlier project-cluster increment is undone and
	            // the cluster is counted as a site cluster instead.
	            if(cluster.startsWith("pluggable_"))
	            {
	            	String permission = cluster.substring("pluggable_".length());
	            	if(isAdminPluggableCluster(permission, plugList)) {
	            		siteClusterSize++;
	            		clusterSize--;
	            	}
	            	cluster = "pluggablePerm";
	            	// All pluggable permissions build up in one request attribute, so it must be
	            	// read back before each addition instead of being recreated.
	            	resourceMap = (HashMap)request.getAttribute(cluster);
	            	if(resourceMap==null)
	            		resourceMap = new HashMap();
		            resourceMap.put(permission,Boolean.TRUE);
	            }
	            // For non-pluggable clusters this repeats the store made above; for pluggable ones
	            // it saves the shared "pluggablePerm" map.
	            request.setAttribute(cluster,resourceMap);
	        }
	        // The counts are stored as strings, not numbers.
	        request.setAttribute("CLUSTER_SIZE",String.valueOf(clusterSize));
	        request.setAttribute("SITE_CLUSTER_SIZE",String.valueOf(siteClusterSize));
	        // Folder and repository data is added only after the permission check has passed.
	        putApplicationFoldersOnRequest(request, roleData.key());
	        
        } else {
//      The user may not view this role's permissions
            throw new RBACPermissionDeniedException();
        }
        return actionMapping.findForward("view");
    }
    
    /**
     * Adds application folders, SCM repositories, path-level settings and pluggable permission
     * lists to the request. The two try blocks are independent: a failure in the SCM block leaves
     * its later attributes unset but still lets the pluggable block run.
     */
    private void putApplicationFoldersOnRequest(HttpServletRequest request, RoleKey roleKey)
    {
        PluggableService plugComp = ServiceUtil.getPluggableService();
        UserSessionKey sessionKey = getSessionKey();
        ProjectPath projectPath = getProjectPath();
        // appFolders is set outside both try blocks, so the two caught exception types do not
        // prevent it from being set.
        FolderList appFolders = getCoreService().listFoldersForRole(projectPath, roleKey, sessionKey);
        request.setAttribute("appFolders", appFolders);
        try {
			RBACService rbac = ServiceUtil.getRBACService();
            ScmService scm = ServiceUtil.getScmService();
            RepositoryList scmFolders = null;
            scmFolders = scm.listRepositories(getProjectPath(), sessionKey);
            // The repository list is cast to FolderList so it can be sorted by title in place
            // before it is exposed.
            DataListUtil.sortFolderListByTitle((FolderList) scmFolders);
            request.setAttribute("scmFolders", scmFolders);
			Map<String, Boolean> fgpSupportMap = new HashMap<String, Boolean>();
            List<ExternalSystem> externalSystemsList =ServiceUtil.getIntegrationService().listExternalSystems(null, sessionKey);
            for(ExternalSystem systemRow : externalSystemsList){
            	// Path-level support is true only for external systems whose adapter is
            	// "Subversion" or "MOCK_SCM", keyed by external system id.
            	if("Subversion".equals(systemRow.getAdapterName()) || "MOCK_SCM".equals(systemRow.getAdapterName()))
            		fgpSupportMap.put(systemRow.getId(), true);
            	else
            		fgpSupportMap.put(systemRow.getId(), false);
            }
            request.setAttribute("fgpSupport", fgpSupportMap);
                       
            Map<String, String> fgpRootPathsToTypeMap = new HashMap<String, String>();
			RolePathList rootRolePathList = rbac.listRootRolePaths(roleKey,sessionKey);
            for (Object obj : rootRolePathList) {
                RolePathRow row = (RolePathRow)obj;
                // Keyed by repository guid; if two root paths share a repository, the later row's
                // type wins.
                fgpRootPathsToTypeMap.put(row.getRepositoryId().getGuid(), row.getType());
            }
            request.setAttribute("fgpRootPath", fgpRootPathsToTypeMap);
			
			Map<String, RolePathList> fgpRolePaths = new HashMap<String, RolePathList>();	
			for (Object obj: scmFolders) {
                RepositoryRow row = (RepositoryRow)obj;
                RepositoryKey repositoryKey = (RepositoryKey) row.getId();
                // Each repository is queried once and its role paths are sorted on the "value"
                // column before being stored under the repository guid.
                RolePathList fgpList = rbac.listRolePaths(roleKey, repositoryKey,  false, true, sessionKey);
                DataListComparator comparator = new ColumnComparator("value", true);
                DataListSorter dataListSorter = new DataListSorter();
                dataListSorter.addComparator(comparator);
                dataListSorter.sort(fgpList);
                fgpRolePaths.put(row.getId().getGuid(),fgpList);
            }  
            request.setAttribute("fgpSetting",fgpRolePaths);
        }
        catch(RBACPermissionDeniedException e1)
        {
            smLogger.error(e1.getMessage(), e1);
        }
        catch (NoSuchObjectException e) {
            smLogger.error(e.getMessage(), e);
        }
        try {
    	// This lookup uses a two-argument call, unlike the three-argument one in executePopup.
    	PluggableComponentList linkPlugComponents = plugComp.listPluggableComponents(RequestUtil.getProjectKey(request),
    			SessionManager.getUserSessionKey(request));
    	request.setAttribute("linkPlugComponents", linkPlugComponents);
    	HashMap plugList = new HashMap();
    	List dataList = linkPlugComponents.getColumnList("id");
		
    	for (Iterator iterator = dataList.iterator(); iterator.hasNext();) 
    	{
    		PluggableComponentKey plugRow = (PluggableComponentKey) iterator.next();
    		// As in executePopup, each component guid maps to itself to form the id set.
    		plugList.put(plugRow.getGuid(), plugRow.getGuid());
    	}
    	Map permissionList = plugComp.getPluggablePermission(plugList, new UserSessionKey[] { getSessionKey() });
    	Map adminPermissionList = plugComp.getAdminPluggablePermission(plugList, new UserSessionKey[] { getSessionKey() });
        // Entry sets rather than the maps themselves are exposed to the page.
        request.setAttribute("permissionList", permissionList.entrySet());
        request.setAttribute("adminPermissionList", adminPermissionList.entrySet());
        }catch (NoSuchObjectException e) {
        	smLogger.error(e.getMessage(), e);
        } catch(RBACPermissionDeniedException e) {
        	smLogger.error(e.getMessage(), e);
        }
    }

    /**
     * Returns true as soon as any key in any permission map, across all lists in plugList, equals
     * the given name, and false if none does. Empty maps are skipped, and each value of plugList
     * must be an ArrayList of maps or the casts fail.
     */
    private boolean isAdminPluggableCluster(String clusterName, Map plugList) {
    	for (Iterator it = plugList.entrySet().iterator(); it.hasNext();) {
			Map.Entry al = (Map.Entry) it.next();
			ArrayList perList = (ArrayList) al.getValue();
			for (Iterator itt = perList.iterator(); itt.hasNext();) {
				Map permMap = (Map) itt.next();
				if(!permMap.isEmpty()){
					for (Iterator itPerm = permMap.entrySet().iterator(); itPerm.hasNext();) {
						Map.Entry ent = (Map.Entry) itPerm.next();
						String perm = (String) ent.getKey();
						if(perm.equals(clusterName))
							return true;
					}
				}

			}
		}
		return false;
	}
    
    /**
     * The result is always the site-wide role admin check. For project groups the general admin
     * check runs first, and if it throws RBACPermissionDeniedException the method returns false
     * instead. An invalid user name also yields false.
     */
    private boolean hasPermission(HttpServletRequest request, ProjectDO projectData){
        try
        {
            boolean hasRoleAdminPermission = getAccessControlService().hasPermissionInSiteWideCluster(getUserName(), RoleType.CATEGORY_ADMIN.ADMIN, getSessionKey());
            if (projectData.getPath().isRootProject())
            {
                return hasRoleAdminPermission;
            }
            else if(RequestUtil.isProjectGroup(request))
            {
                checkGeneralPermission(projectData.getPath(), ProjectGroupType.CATEGORY_ADMIN.ADMIN );
                return hasRoleAdminPermission;
            }
            return hasRoleAdminPermission;
        }
        catch (RBACPermissionDeniedException e)
        {
            return false;
        }
        catch (InvalidUsernameException e)
        {
            return false;
        }
    }

}
