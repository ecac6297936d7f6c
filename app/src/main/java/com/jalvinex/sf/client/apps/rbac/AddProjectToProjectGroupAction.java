/*
 * Struts action that lists the projects a project group could take in and adds the chosen ones to
 * it. protectedExecute does nothing unless RequestUtil.processProjectGroupIdInURL returns true,
 * and then forwards to "success". Any request that is not an "add" submission needs view
 * permission; displayProjectList fills it and it forwards to "add". An "add" submission needs
 * admin permission. It hands the selected ids to the core service and reloads the group's data and
 * member projects for the result page. setRequestData is shared by both paths and puts the group's
 * title, data and administrators into request attributes.
 */
package com.jalvinex.sf.client.apps.rbac;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.common.exceptions.InvalidUsernameException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.jalvinex.sf.client.common.ListSelectUtil;
import com.jalvinex.sf.client.common.listing.DataListUtil;
import com.jalvinex.sf.client.common.listing.FilterException;
import com.jalvinex.sf.client.common.listing.FilterManager;
import com.jalvinex.sf.client.struts.AbstractAction;
import com.jalvinex.sf.client.util.SessionMessages;
import com.jalvinex.sf.common.InvalidProjectGroupMemberException;
import com.jalvinex.sf.common.InvalidProjectIdException;
import com.jalvinex.sf.common.filter.Filter;
import com.jalvinex.sf.common.filter.FilterCombiner;
import com.jalvinex.sf.common.filter.FilterableCollection;
import com.jalvinex.sf.common.util.RequestUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.access.rbac.RoleUserList;
import com.jalvinex.sf.server.services.core.ProjectDO;
import com.jalvinex.sf.server.services.core.ProjectList;
import com.jalvinex.sf.server.services.core.ProjectListFilter;
import com.jalvinex.sf.server.services.search.SearchQuerySyntaxException;
import com.jalvinex.sf.server.types.ProjectGroupType;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.UserSessionKey;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;

public class AddProjectToProjectGroupAction extends AbstractAction {

    /**
     * Serves as the request attribute, the data list name and the filter key for the candidate
     * projects, so the filter and the list stay linked.
     */
    public static final String PROJECT_LIST_PROJECTGROUP = "potentialProjects";
	/**
	 * Request attribute under which setRequestData stores the group's administrators as a
	 * RoleUserList.
	 */
	public static final String PROJECT_GROUP_ADMINISTRATORS = "projectGroupAdmins";
    

    @Override
    public ActionForward protectedExecute(
        ActionMapping actionMapping, ActionForm actionForm,
        HttpServletRequest request, HttpServletResponse response)
        throws SearchQuerySyntaxException, RBACPermissionDeniedException, InvalidUsernameException {
        try {
            if (RequestUtil.processProjectGroupIdInURL(request)) {
                ProjectKey projectGroupKey = RequestUtil.getProjectKey(request);
                // A first visit, or a submission with any value other than "add", only shows the
                // list. Short-circuit evaluation means getSubmittedValue is read only when
                // isSubmitted is true.
                if (!isSubmitted() || !getSubmittedValue().equals("add")) {
                    checkGeneralPermission(getProjectPath(), ProjectGroupType.CATEGORY_VIEW.VIEW);
                    displayProjectList(request, projectGroupKey.getGuid(), actionForm);
                    return findForward(actionMapping, "add");
                } else {
                    // Viewing needs only the view permission, but changing membership needs admin.
                    checkGeneralPermission(getProjectPath(), ProjectGroupType.CATEGORY_ADMIN.ADMIN);
                    ActionErrors errors = new ActionErrors();
                    String[] selectList = ListSelectUtil.getSelectedItems(request);
                    if (selectList == null || selectList.length == 0) {
                        errors.add("org.apache.struts.action.GLOBAL_MESSAGE", new ActionMessage("error.no_project_projectgroup_selected"));
                        // errors holds exactly one message at this point, so this branch always
                        // redisplays the list with the error and returns.
                        if (!errors.isEmpty()) {
                            //Clear the submit button so that it is not set if the add page is returned.
                            clearSubmitted();
                            saveErrors(request, errors);
                            displayProjectList(request, projectGroupKey.getGuid(), actionForm);
                            return findForward(actionMapping, "add");
                        }
                    }
                    UserSessionKey sessionKey = this.getSessionKey();
                    // The selected item values go to the core service unchanged as project ids,
                    // together with the group's guid.
                    getCoreService().addProjectToProjectGroup(selectList, projectGroupKey.getGuid(), new UserSessionKey[] {sessionKey});
                    SessionMessages.addSessionMessage(request, "rbac", "project.add.projectgroup", projectGroupKey.getGuid());
                    // Reloads the group title, data and admins so the success view shows them
                    // after the change.
                    setRequestData(request, projectGroupKey);
                    // Fetched with a null filter after the add, so the success view shows the full
                    // membership including the projects just added.
                    ProjectList memberProjects = getCoreService().getMemberProjectsForProjectGroup(new ProjectKey(projectGroupKey.getGuid()), null, new UserSessionKey[] {this.getSessionKey()});            
                    request.setAttribute("memberProjects", memberProjects);
                    DataListUtil.prepareDataList(request, "rbac", "memberProjects", memberProjects);
                }
            }
        } catch (InvalidProjectIdException e) {
            throw new SfSystemException(e);
        } catch (NoSuchObjectException e) {
            throw new SfSystemException(e);
        } catch (InvalidProjectGroupMemberException e) {
            throw new SfSystemException(e);
        }
        // Also reached when processProjectGroupIdInURL returns false, in which case no permission
        // check or service call happens.
        return findForward(actionMapping, "success");
    }

    /**
     * Loads the candidate projects for the group. The saved filter is applied only when it is a
     * FilterCombiner holding at least one filter. A filter of any other kind, or an empty
     * combiner, results in an unfiltered list.
     */
    private void displayProjectList(
        HttpServletRequest request, String projectGroupId, ActionForm form) 
        throws NoSuchObjectException, RBACPermissionDeniedException, SearchQuerySyntaxException, InvalidProjectIdException, InvalidUsernameException {
        setRequestData(request, new ProjectKey(projectGroupId));
        Filter filter = null;
        FilterCombiner filterCombiner = null;
        try {
            FilterableCollection filterables = new ProjectListFilter();
            filter = FilterManager.getFilter(request, "rbac", PROJECT_LIST_PROJECTGROUP, filterables);
            if (filter instanceof FilterCombiner) {
                filterCombiner = (FilterCombiner) filter;
            }
            ProjectList memberProjects = null;
            // Example: a combiner whose filter set has size 0 takes the else branch and passes
            // null.
            if (!(filter == null) && (!(filterCombiner == null)) && filterCombiner.getFilterSet().size() > 0) {
                memberProjects = getCoreService().getPotentialProjectsForProjectGroup(new ProjectKey(projectGroupId), filter, new UserSessionKey[] {this.getSessionKey()});            
            } else {
                memberProjects = getCoreService().getPotentialProjectsForProjectGroup(new ProjectKey(projectGroupId), null, new UserSessionKey[] {this.getSessionKey()});            
            }
            request.setAttribute(PROJECT_LIST_PROJECTGROUP, memberProjects);
            DataListUtil.prepareDataList(request, "rbac", PROJECT_LIST_PROJECTGROUP, memberProjects);
            FilterManager.enableFiltering(request);
        } catch (FilterException e) {
            SessionMessages.addSessionMessage(request, "common", "invalid.filter.error");
        }
        
    }

    /**
     * Looks up the group's ProjectDO and its administrators for the current session. It always
     * returns true, and its callers ignore the result.
     */
    private boolean setRequestData(HttpServletRequest request, ProjectKey projectGroupKey) throws NoSuchObjectException {
        ProjectDO projectGroupData = getCoreService().getProjectData(projectGroupKey, new UserSessionKey[] {this.getSessionKey()});
        request.setAttribute("pGroupName", projectGroupData.getTitle());
        request.setAttribute("projectGroupData", projectGroupData);
		RoleUserList roleUserList = 
		    getAccessControlService().getProjectGroupAdmins(projectGroupData, new UserSessionKey[] {this.getSessionKey()});
		request.setAttribute(PROJECT_GROUP_ADMINISTRATORS, roleUserList);
		return true;
    }
}
