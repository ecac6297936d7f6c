/*
 * Shows the roles of a viewed user in one of three views picked by the form's roleInheritedType:
 * roles granted directly in each project, roles inherited from the projects the user belongs to,
 * or site-wide roles. protectedExecute checks login and the canViewRoles request attribute, builds
 * a filter from the request, and calls one of the three loaders. The direct and inherited loaders
 * fill several maps keyed by project GUID and pass them to loadProjectRolesDataIntoDataList, which
 * turns each project into one row holding its roles sorted by title. Each loader then puts its
 * list on the request under its ROLE_LIST_* name for the "view" forward.
 */
package com.jalvinex.sf.client.apps.global;

import com.galroto.ctf.common.exceptions.InvalidUsernameException;
import com.galroto.ctf.rbac.service.RBACService;
import com.jalvinex.sf.client.common.listing.DataListUtil;
import com.jalvinex.sf.client.common.listing.FilterException;
import com.jalvinex.sf.client.common.listing.FilterManager;
import com.jalvinex.sf.client.struts.AbstractAction;
import com.jalvinex.sf.client.util.SessionManager;
import com.jalvinex.sf.client.util.SessionMessages;
import com.jalvinex.sf.common.filter.Filter;
import com.jalvinex.sf.common.filter.FilterableCollection;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.access.rbac.RoleList;
import com.jalvinex.sf.server.services.access.rbac.RoleListFilter;
import com.jalvinex.sf.server.services.access.rbac.RoleRow;
import com.jalvinex.sf.server.services.core.DataList;
import com.jalvinex.sf.server.services.core.GenericDataList;
import com.jalvinex.sf.server.services.core.GenericDataRow;
import com.jalvinex.sf.server.services.core.ProjectList;
import com.jalvinex.sf.server.services.core.ProjectListFilter;
import com.jalvinex.sf.server.services.core.ProjectRow;
import com.jalvinex.sf.server.services.search.SearchQuerySyntaxException;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.UserKey;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.axis.utils.StringUtils;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class ViewUserRolesAction extends AbstractAction {
    /**
     * Request attribute under which the set of view choices below is exposed to the page.
     */
    public static final String  ROLES_TYPES_CHOICE_LIST_ATTRIBUTE   = "roleInheritanceTypes";
    /**
     * A LinkedHashSet keeps insertion order, so the choices always come out as direct, inherited,
     * site.
     */
    private static final Set<String> smRolesInheritanceTypesChoiceList  = new LinkedHashSet<String>();
    
    // NOTE: Please ensure that this list of choices is always in sync with the methods
    // and listing routines that are responsive to the choice.
    static {
        smRolesInheritanceTypesChoiceList.add("direct");
        smRolesInheritanceTypesChoiceList.add("inherited");
        smRolesInheritanceTypesChoiceList.add("site");
    }    

    /**
     * Used both as the filter name and the data list name for the direct view, so the filter and
     * the list it shapes stay paired.
     */
    public static final String ROLE_LIST_DIRECT = "roleListDirect";

    public static final String ROLE_LIST_INHERITED = "roleListInherited";

    public static final String ROLE_LIST_SITE = "roleListSite";

    public static final String PROJECT_IDS = "projectIds";

    public static final String PROJECT_HEIRARCHY_PATHS = "projectHeirarchyPaths";

    
	 /**
	  * Always forwards to "view"; the role lists are only put on the request when the user may
	  * view roles.
	  */
	 @Override
    public ActionForward protectedExecute(ActionMapping actionMapping, ActionForm actionForm,
            HttpServletRequest request, HttpServletResponse response)
            throws RBACPermissionDeniedException, InvalidUsernameException {
        requireUserLoggedIn();
        ViewUserRolesForm form = (ViewUserRolesForm) actionForm;
        String userName = getViewedUsername(request);

        // check protection level
        Boolean canViewRoles = (Boolean) request.getAttribute("canViewRoles");
        // A missing canViewRoles attribute counts as no permission, so the page gets no lists and
        // no choice set.
        if (canViewRoles != null && canViewRoles.booleanValue()) {

            UserSessionKey sessionKey = SessionManager.getUserSessionKey(request);
            Filter filter = null;
            
            RBACService rbac = ServiceUtil.getRBACService();
            
            String roleTypeToView = form.getRoleInheritedType();
            // A null or empty choice falls back to the direct view.
            if(StringUtils.isEmpty(roleTypeToView) || roleTypeToView.equals("direct")) {
            	try {
            			// The direct view filters projects, so it builds the filter from
            			// ProjectListFilter; the other two views filter roles and use
            			// RoleListFilter.
            			FilterableCollection filterables = new ProjectListFilter();
            			filter = FilterManager.getFilter(request, "global", ROLE_LIST_DIRECT, filterables);
            	} catch (FilterException e) {
            	            // On a bad filter only a message is queued; filter stays null and the
            	            // listing still runs with that null filter.
            	            SessionMessages.addSessionMessage(request, "common", "invalid.filter.error");
            	}
            	getDirectRoles(rbac, sessionKey, userName, request, filter);
            	// Records the view actually shown, so a null or empty choice is reported to the
            	// page as "direct".
            	request.setAttribute("roleInheritedType", "direct");
            } else if(roleTypeToView.equals("inherited")) {
            	try {
        			FilterableCollection filterables = new RoleListFilter();
        			filter = FilterManager.getFilter(request, "global", ROLE_LIST_INHERITED, filterables);
        	 } catch (FilterException e) {
        	            SessionMessages.addSessionMessage(request, "common", "invalid.filter.error");
        	 }
            	getInheritedRoles(rbac, sessionKey, userName, request, filter);
            	request.setAttribute("roleInheritedType", "inherited");
            } else if(roleTypeToView.equals("site")) {
            	try {
        			FilterableCollection filterables = new RoleListFilter();
        			filter = FilterManager.getFilter(request, "global", ROLE_LIST_SITE, filterables);
        	 } catch (FilterException e) {
        	            SessionMessages.addSessionMessage(request, "common", "invalid.filter.error");
        	 }
            	getSiteWideRoles(rbac, sessionKey, userName, request, filter);
            	request.setAttribute("roleInheritedType", "site");
            }
            // Set whenever roles may be viewed, even for an unrecognised choice that loaded no
            // list.
            request.setAttribute(ROLES_TYPES_CHOICE_LIST_ATTRIBUTE, smRolesInheritanceTypesChoiceList); 
        }
        return findForward(actionMapping, "view");
    }

	/**
	 * Lists each project and project group the user belongs to, with the roles the user holds
	 * directly in it; the request filter narrows the project lists, not the roles.
	 */
	private void getDirectRoles(RBACService rbac, UserSessionKey sessionKey, String userName, 
																				 HttpServletRequest request, Filter filter) throws RBACPermissionDeniedException, InvalidUsernameException {
		 List<String> projectIds = new ArrayList<String>();
		 Map<String, String> projectIdTitleMap = new HashMap<String, String>();
		 Map<String, String> projectPathStringMap = new HashMap<String, String>();
		 Map<String, Set<RoleRow>> rolesMap = new TreeMap<String, Set<RoleRow>>();
		 Map projectHeirarchyPaths = new HashMap();
		 Map<String, String> projectDescriptionMap =  new HashMap<String, String>();
		 Map<String, Boolean> projectGroupAdminMap = new HashMap<String, Boolean>();
		 // Starts as an empty list rather than null, so a permission denial on the project list
		 // still leaves a list that project groups can be appended to.
		 ProjectList projectsList = new ProjectList();
		 ProjectList <ProjectRow>projectGroupsList = null;
		 try {
					 try {
								projectsList = getCoreService().getProjectListForUser(userName, userName,
																		   false, filter, true,  new UserSessionKey[]{sessionKey});
					 } catch (RBACPermissionDeniedException e) {
						// do nothing, continue
					 }
					 // Project groups are fetched with the same filter and merged into
					 // projectsList so the single loop below handles both.
					 projectGroupsList = getCoreService().getProjectGroupsListForUser(userName, userName,
																										false, filter, true, new UserSessionKey[]{sessionKey});
					 if(projectsList != null && projectGroupsList != null){
					 for (ProjectRow projectGroupRow : projectGroupsList) {
						 projectsList.add(projectGroupRow);
					}
					 }
		 }catch (SearchQuerySyntaxException e) {
			            // A filter syntax error from either lookup leaves whatever was fetched
			            // before it; for example, if the project list fails, project groups are
			            // never fetched and only the empty list is processed.
			            SessionMessages.addSessionMessage(request, "common", "invalid.filter.error");
		 }
		 if (projectsList != null) {
				  Iterator projectsListIterator = projectsList.iterator();
					while(projectsListIterator.hasNext()) {
				            ProjectRow projectRow = (ProjectRow) projectsListIterator.next();
							String projectId = projectRow.getId().getGuid();
                            projectIds.add(projectId);
							projectIdTitleMap.put(projectId, projectRow.getTitle());
							projectPathStringMap.put(projectId, projectRow.getProjectPathString());
							projectHeirarchyPaths.put(projectId, projectRow.getHierarchyPath());
							projectDescriptionMap.put(projectId, projectRow.getDescription());
							// One RBAC call per listed project, so the cost grows with the number
							// of projects.
							RoleList directRoles = rbac.listRolesByUser(userName, projectRow.getPath(), true, new UserSessionKey[]{sessionKey});
							for (Iterator iterator = directRoles.iterator(); iterator.hasNext();) {
					            RoleRow roleRow = (RoleRow) iterator.next();
					            
					            // In case our role is a global role, set its projectPathString, because we'll later need it in our html to generate 
					            // links to it.
					            if (roleRow.getType().equals("Global")) {
					            	roleRow.setProjectPathString(projectRow.getPath().getPathString());
					            }
					            // Roles are grouped per project in a title-ordered TreeSet, so a
					            // project's roles display alphabetically.
					            if (rolesMap.containsKey(projectId)) {
							                Set <RoleRow> roleRowSet = rolesMap.get(projectId);
					                        if(roleRow != null){
					                        	roleRowSet.add(roleRow);
					                        }
				                } else {
				                    	Set <RoleRow> roleRowSet =  new TreeSet <RoleRow> (new RoleRowComparator());
				                            roleRowSet.add(roleRow);
				                            rolesMap.put(projectId, roleRowSet);
				                }
							}
							// Only check for project group admin if this project container is in project groups. Else
                            // don't bother.
                            if ((projectRow.getProjectPathString()).startsWith(ProjectPath.PROJECT_GROUPS_BRANCH
                                    .getPathString() + ".")) {
							// The admin check is a service call per project, so it is limited to
							// paths under the project-groups branch; the trailing "." matches only
							// children of the branch, not the branch itself.
							projectGroupAdminMap.put(projectId, getAccessControlService().isUserProjectGroupAdmin(
                                    userName, projectRow.getId(), new UserSessionKey[] { sessionKey }));
							}
				        }
			}
	 GenericDataList dataList = loadProjectRolesDataIntoDataList(rolesMap, projectIdTitleMap, projectPathStringMap,
			                                     	projectHeirarchyPaths, projectDescriptionMap, projectGroupAdminMap);
	 // The maps become one row per project, including projects with no direct role, which get an
	 // empty role set.
	 DataListUtil.prepareDataList(request, "global", ROLE_LIST_DIRECT, (DataList) dataList);
       }


	/**
	 * Asks RBAC for roles the user inherits through the paths of every project and project group
	 * they belong to; here the filter is applied to the role query, while the project lists are
	 * fetched unfiltered.
	 */
	private void getInheritedRoles(RBACService rbac, UserSessionKey sessionKey, String userName,
								   HttpServletRequest request, Filter filter) throws RBACPermissionDeniedException, InvalidUsernameException {
		List<String> projectIds = new ArrayList<String>();
		Map<String, String> projectIdTitleMap = new HashMap<String, String>();
		Map<String, String> projectPathStringMap = new HashMap<String, String>();
		List<String> projectPaths = new ArrayList<String>();
		Map<String, String> projectDescriptionMap = new HashMap<String, String>();
		 Map<String, Set<RoleRow>> rolesMap = new TreeMap<String, Set<RoleRow>>();
		Map<String, Boolean> projectGroupAdminMap = new HashMap<String, Boolean>();
		ProjectList projectsList = null;
		ProjectList projectGroupsList = null;
		// A failed project or group lookup is ignored; the paths already collected are still
		// queried.
		try {
				try {
					projectsList = getCoreService().getProjectListForUser(userName, userName, false, null, true,
							new UserSessionKey[] { sessionKey });
				} catch (RBACPermissionDeniedException e) {
					// do nothing, continue
				}
				projectGroupsList = getCoreService().getProjectGroupsListForUser(userName, userName, false, null,
						true, new UserSessionKey[] { sessionKey });
		} catch (SearchQuerySyntaxException e) {
			// ignore
		}
		
	    if (projectsList != null) {
			    Iterator projectsListIterator = projectsList.iterator();
		        while (projectsListIterator.hasNext()) {
		          ProjectRow projectRow = (ProjectRow)projectsListIterator.next();
		          projectPaths.add(projectRow.getPath().getProjectPathString());
		        }
		}
	    
	    if (projectGroupsList != null) {
	        Iterator projectGroupsListIterator = projectGroupsList.iterator();
	        while (projectGroupsListIterator.hasNext()) {
	          ProjectRow projectRow = (ProjectRow)projectGroupsListIterator.next();
	          projectPaths.add(projectRow.getPath().getProjectPathString());
	        }
	     }
	    
		// The inherited-role query takes the user's GUID rather than the name.
		UserKey userKey = getUserService().getUserKey(userName,  new UserSessionKey[]{ sessionKey });

		RoleList inheritedRoles = null;
		try {
			inheritedRoles = rbac.listRolesInheritedFromProject(projectPaths, userKey.getGuid(), filter,
					new UserSessionKey[]{sessionKey});
		} catch(SearchQuerySyntaxException e) {
			SessionMessages.addSessionMessage(request, "common", "invalid.filter.error");
		}
		
		if (inheritedRoles != null) {
		for (Iterator iterator = inheritedRoles.iterator(); iterator.hasNext();) {
            RoleRow roleRow = (RoleRow) iterator.next();
            // Rows are keyed by the project each role row carries, so the listed projects come
            // from the roles found, not from the user's memberships.
            String projectId = roleRow.getProjectId().getGuid();
            projectIdTitleMap.put(projectId, roleRow.getProjectTitle());
            projectPathStringMap.put(projectId, roleRow.getProjectPathString());
            projectIds.add(projectId);
            // Only the first description seen for a project is kept, since each of its roles
            // carries one.
            if (!projectDescriptionMap.containsKey(projectId)) {
            	projectDescriptionMap.put(projectId, roleRow.getProjectDescription()); 
        	} 
            if (rolesMap.containsKey(projectId)) {
	                Set <RoleRow> roleRowSet = rolesMap.get(projectId);
	                if(roleRow != null){
	                	roleRowSet.add(roleRow);		
                   }
            } else {
            	    Set <RoleRow> roleRowSet =  new TreeSet <RoleRow> (new RoleRowComparator());
                    if(roleRow != null){
                            roleRowSet.add(roleRow);
                    }
                    rolesMap.put(projectId, roleRowSet);
            }		
		}
		}
		// Hierarchy paths come from one batched call for every project id collected, instead of
		// from the project rows as in the direct view.
		Map projectHeirarchyPaths = getCoreService().getProjectsHierarchy(projectIds, new UserSessionKey[]{sessionKey});
		GenericDataList dataList = loadProjectRolesDataIntoDataList(rolesMap,  projectIdTitleMap, projectPathStringMap,
				                    projectHeirarchyPaths, projectDescriptionMap, projectGroupAdminMap);
		DataListUtil.prepareDataList(request, "global", ROLE_LIST_INHERITED, (DataList) dataList);

	}
	/**
	 * Builds one row per key of projectIdTitleMap; the values added to each row must follow the
	 * column-name order set below, because the page reads them by position.
	 */
	private GenericDataList loadProjectRolesDataIntoDataList(Map<String, Set<RoleRow>> rolesMap, Map<String, String> projectIdTitleMap, Map<String, String> projectPathStringMap,
			                                         Map projectHeirarchyPaths, Map<String, String> projectDescriptionMap, Map<String, Boolean> projectGroupAdminMap){
		GenericDataList dataList = new  GenericDataList();
		dataList.setColumnNames(new String[] { "projectId", "projectTitle", "projectPathString", "projectHeirarchyPath",
                "roleRows", "projectDescription", "isProjectGroup", "isProjectGroupAdmin"});
		// Row order follows the key order of the HashMap, not the sorted rolesMap.
		for (Iterator iteartor = projectIdTitleMap.keySet().iterator(); iteartor.hasNext();) {
			String projectId = (String) iteartor.next();
			String projectTitle = projectIdTitleMap.get(projectId);
			String projectPathString = projectPathStringMap.get(projectId);
			// The hierarchy map is raw, so the value is cast to String.
			String projectHeirarchyPath = (String) projectHeirarchyPaths.get(projectId);
			String projectDescription = projectDescriptionMap.get(projectId);
			Set<RoleRow> roleRows = rolesMap.get(projectId);

			GenericDataRow projectRolesDataRow = new GenericDataRow();
			projectRolesDataRow.add(projectId);
			projectRolesDataRow.add(projectTitle);
			projectRolesDataRow.add(projectPathString);
			projectRolesDataRow.add(projectHeirarchyPath);
			if (roleRows != null) {
				projectRolesDataRow.add(roleRows);
			} else {
				// A project with no role entry gets an empty, title-ordered set, so the page never
				// sees a null role collection.
				projectRolesDataRow.add(new TreeSet <RoleRow> (new RoleRowComparator()));
			}
			projectRolesDataRow.add(projectDescription);
			// A project counts as a project group when its path lies under the project-groups
			// branch; for a branch path B, "B.x" matches but B alone does not.
			if ((projectPathString).startsWith(ProjectPath.PROJECT_GROUPS_BRANCH.getPathString() + ".")) {
				projectRolesDataRow.add(true);
			} else {
				projectRolesDataRow.add(false);
			}

			// Projects never checked for admin rights default to false.
			if (projectGroupAdminMap.containsKey(projectId)) {
				projectRolesDataRow.add(projectGroupAdminMap.get(projectId));
			} else {
				projectRolesDataRow.add(false);
			}
			dataList.add(projectRolesDataRow);
		}
		return dataList;
	}

	/**
	 * Site-wide roles are not tied to projects, so the returned role list is used directly as the
	 * data list with no grouping, and it is registered under the "rbac" category instead of
	 * "global".
	 */
	private void getSiteWideRoles(RBACService rbac, UserSessionKey sessionKey, String userName,
								  HttpServletRequest request, Filter filter) {
		RoleList siteWideRoles = null;
		try {
			siteWideRoles = rbac.listSitewideRolesByUser(userName, filter, new UserSessionKey[]{sessionKey});
		}catch (SearchQuerySyntaxException e) {
			SessionMessages.addSessionMessage(request, "common", "invalid.filter.error");
		}
		DataListUtil.prepareDataList(request, "rbac", ROLE_LIST_SITE, (DataList) siteWideRoles);
	}


    /**
     * Orders roles by title. A TreeSet treats a result of 0 as the same element, so two roles with
     * the same title in one project keep only the first one added. If either role is null, 0 is
     * returned.
     */
    private class RoleRowComparator implements Comparator <RoleRow> {
            @Override
            public int compare (RoleRow o1, RoleRow o2) {
                    if(o1 != null && o2 != null){
                         return o1.getTitle().compareTo(o2.getTitle());
                    }
                    return 0;
            }

    }
}
