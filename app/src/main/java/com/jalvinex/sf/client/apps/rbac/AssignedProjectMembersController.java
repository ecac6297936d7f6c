/*
 * Tiles controller that prepares a role's member list for a project page. The assignList request
 * attribute picks the mode. In "direct" mode it lists the users assigned to the role at the
 * current path, plus the project's members. In any other mode it lists, when the project has
 * parents, the users who come from the parent paths. Those rows are collapsed to one per user,
 * with maps joining the titles each user has in projects and in project groups. In both modes it
 * also publishes localized license types and an IS_ROOT_PROJECT flag based on whether any parents
 * exist.
 */
package com.jalvinex.sf.client.apps.rbac;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.core.service.CoreService;
import com.galroto.ctf.rbac.service.RBACService;
import com.jalvinex.sf.client.common.listing.DataListUtil;
import com.jalvinex.sf.client.common.listing.FilterException;
import com.jalvinex.sf.client.common.listing.FilterManager;
import com.jalvinex.sf.client.common.listing.FilterUtil;
import com.jalvinex.sf.client.util.SessionManager;
import com.jalvinex.sf.client.util.SessionMessages;
import com.jalvinex.sf.common.filter.Filter;
import com.jalvinex.sf.common.filter.FilterableCollection;
import com.jalvinex.sf.common.util.RequestUtil;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RoleUserList;
import com.jalvinex.sf.server.services.access.rbac.RoleUserListFilter;
import com.jalvinex.sf.server.services.access.rbac.RoleUserRow;
import com.jalvinex.sf.server.services.core.DataList;
import com.jalvinex.sf.server.services.core.ProjectDO;
import com.jalvinex.sf.server.services.search.SearchQuerySyntaxException;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.RoleKey;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.tiles.ComponentContext;
import org.apache.struts.tiles.Controller;

public class AssignedProjectMembersController implements Controller {

	/**
	 * Shared name for the filter lookup and the prepared data list.
	 */
	public static final String LIST_NAME = "assignedProjectMembersList";
	

    public void perform(
        ComponentContext context, HttpServletRequest request, HttpServletResponse response, ServletContext servletContext)
        throws ServletException, IOException {
    	// Copied into an attribute so the tile can read the role id.
    	String roleId = request.getParameter("roleid");
        request.setAttribute("roleid", roleId);
		RBACService rbac = ServiceUtil.getRBACService();
		ProjectPath projectPath = RequestUtil.getProjectPath(request);
		ProjectKey projectKey = RequestUtil.getProjectKey(request);
        // Set by whoever includes this tile. It must be non-null, because equals is called on it
        // below.
        String assignList =  (String) request.getAttribute("assignList");
        request.setAttribute("assignList", assignList);
        Filter filter = null;
        // When the filter cannot be read, filter stays null and getUsers runs unfiltered after the
        // session message.
        try {
            FilterableCollection filterables = new RoleUserListFilter();
            filter = FilterManager.getFilter(request, "rbac", LIST_NAME, filterables);
        } catch (FilterException e) {
            SessionMessages.addSessionMessage(request, "common", "invalid.filter.error");
        }
        
        Set<String> validLicenseTypes = ServiceUtil.getUserService().getLicenseTypes(new UserSessionKey[] {SessionManager.getUserSessionKey(request)});
        // License types are turned into strings, then localized under the "licenseType." prefix.
        // The value list and the name list keep the same order.
        List<String> licenseTypeList = validLicenseTypes.stream()
                .map(v -> v.toString())
                .collect(Collectors.toList());       
        String[] licenseTypes = licenseTypeList.stream().toArray(String[]::new);
        List licenseTypeNames = FilterUtil.getLocalizedStringList(
                request, "sfmain", "licenseType.", licenseTypes);
        request.setAttribute("licenseTypeList", licenseTypeList);
        request.setAttribute("licenseTypeNames", licenseTypeNames);
        
        try {
            RoleUserList userList = null;
            ProjectKey projectId = RequestUtil.getProjectKey(request);
            // The project's parents, fetched with the false flag. The list decides the inherited
            // branch and the IS_ROOT_PROJECT flag.
            List parentProjects = getCoreService().getAllParents(projectId.getGuid(), false, new UserSessionKey[] {SessionManager.getUserSessionKey(request)});
            // Direct mode passes null as the parent list, so only assignments at projectPath are
            // returned.
            if (assignList.equals("direct")){	
            	userList =                	
            		rbac.getUsers(new RoleKey(roleId), projectPath, filter, null, new UserSessionKey[] {SessionManager.getUserSessionKey(request)});	
            	DataListUtil.prepareDataList(request, "rbac", LIST_NAME, userList);
            }	
		    else if (null!=parentProjects && !parentProjects.isEmpty()) {

		    	ProjectDO projectData = null;
		    	ArrayList parentProject = new ArrayList();
		    	for(int i=0;i<parentProjects.size();i++) {
		    		projectData = (ProjectDO)parentProjects.get(i);
		    		// Only each parent's path is passed to getUsers.
		    		parentProject.add(projectData.getPath());
		    	}	              
                userList = 
                    rbac.getUsers(new RoleKey(roleId), projectPath, filter, parentProject, new UserSessionKey[] {SessionManager.getUserSessionKey(request)});
                // Built before removeDuplicateEntry, because joining titles needs every row a user
                // has.
                Map projectNameMap = storeProjectNameAndProjectGroupMap(userList, request);


                // After this call the list holds one row per user guid, and the attribute below
                // refers to that shortened list.
                userList = removeDuplicateEntry(userList);

                DataListUtil.prepareDataList(request, "rbac", LIST_NAME, userList);
	            request.setAttribute("projectMemberList", userList);
	            request.setAttribute("projectNameMap",projectNameMap);
            } 
		    DataList projectMemberList = null;
		    // In direct mode, projectMemberList is replaced with the project's members, not the
		    // role users.
		    if (assignList.equals("direct")) {	
            	projectMemberList = (DataList) getCoreService().getProjectMembers(projectKey, false, new UserSessionKey[] {SessionManager.getUserSessionKey(request)});
            	request.setAttribute("projectMemberList", projectMemberList);
            }
		    // An empty parent list marks the current project as the root.
		    request.setAttribute("IS_ROOT_PROJECT", parentProjects.size() == 0?"true":"false"); 
        }catch (SearchQuerySyntaxException e) {
            throw new SfSystemException(e);
        }catch (NoSuchObjectException e) {
            throw new SfSystemException(e);
        } 
        
    }
    
    /**
     * Sorts rows by scope: a scope starting with the project groups branch path goes to the group
     * map, any other scope to the project map. Titles for the same user guid are joined with ", ".
     * Example: a user with project rows titled A and B and a group row titled G gets "A, B" in the
     * project map and "G" in the group map. The group map is set as a request attribute and the
     * project map is returned.
     */
    private Map storeProjectNameAndProjectGroupMap(RoleUserList userList, HttpServletRequest request){
        Iterator it = userList.iterator();
        Map projectNameMap = new HashMap();
        Map storeProjectNameMap = new HashMap();
        Map projectGroupMap = new HashMap();
        Map storePGMap = new HashMap();
        while (it.hasNext()) {
            RoleUserRow row = (RoleUserRow) it.next();        
            // projectNameMap and projectGroupMap only record which guids have been seen. The store
            // maps hold the joined text.
            if(projectNameMap.containsKey(row.getId().getGuid()) && !row.getScope().startsWith(ProjectPath.PROJECT_GROUPS_BRANCH.getPathString())){
                String title  = (String) storeProjectNameMap.get(row.getId().getGuid());
                storeProjectNameMap.remove(row.getId().getGuid());
                title+=", "+row.getTitle();
                storeProjectNameMap.put(row.getId().getGuid(),title);
            }           
            else if (projectGroupMap.containsKey(row.getId().getGuid()) && row.getScope().startsWith(ProjectPath.PROJECT_GROUPS_BRANCH.getPathString())){
                String title  = (String) storePGMap.get(row.getId().getGuid());
                storePGMap.remove(row.getId().getGuid());
                title+=", "+row.getTitle();
                storePGMap.put(row.getId().getGuid(),title);

            } else {
                if (!row.getScope().startsWith(ProjectPath.PROJECT_GROUPS_BRANCH.getPathString())) {
                    storeProjectNameMap.put(row.getId().getGuid(),row.getTitle());
                    projectNameMap.put(row.getId().getGuid(),row.getTitle());
                } else {
                    projectGroupMap.put(row.getId().getGuid(),row.getTitle());
                    storePGMap.put(row.getId().getGuid(),row.getTitle());
                }

            }    
        }
        request.setAttribute("projectGroupMap",storePGMap);
        return storeProjectNameMap;        
    }
    
    /**
     * Keeps the first row seen for each user guid and removes later ones through the iterator. The
     * same list is changed in place and returned.
     */
    private RoleUserList removeDuplicateEntry(RoleUserList userList) {
        Iterator it = userList.iterator();
        Map dataMap = new HashMap();
        while (it.hasNext()) {
            RoleUserRow row = (RoleUserRow) it.next();
            if (dataMap.containsKey(row.getId().getGuid())) {
                it.remove();
                continue;
            }
            dataMap.put(row.getId().getGuid(), row.getTitle());
        }
        return userList;
    }
    
    private CoreService getCoreService() {
        return ServiceUtil.getCoreService();
    }
}
