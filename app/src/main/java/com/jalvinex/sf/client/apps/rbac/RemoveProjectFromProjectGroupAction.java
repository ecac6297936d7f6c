/*
 * Removes the selected member projects from a project group, then refreshes what the page shows.
 * Before any work, the caller must hold project-group ADMIN on the current path. On a "remove"
 * submission it loads the group's data and administrators into request attributes and removes the
 * selected project ids. It then reloads the member list and prepares it for the data list. Any
 * other request skips straight to the "success" forward.
 */
package com.jalvinex.sf.client.apps.rbac;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.common.exceptions.InvalidUsernameException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.jalvinex.sf.client.common.ListSelectUtil;
import com.jalvinex.sf.client.common.listing.DataListUtil;
import com.jalvinex.sf.client.struts.AbstractAction;
import com.jalvinex.sf.client.util.SessionMessages;
import com.jalvinex.sf.common.InvalidProjectIdException;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.access.rbac.RoleUserList;
import com.jalvinex.sf.server.services.core.ProjectDO;
import com.jalvinex.sf.server.services.core.ProjectList;
import com.jalvinex.sf.server.services.search.SearchQuerySyntaxException;
import com.jalvinex.sf.server.types.ProjectGroupType;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.UserSessionKey;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Responsible for removing associated projects from PG.
 */
public class RemoveProjectFromProjectGroupAction extends AbstractAction
{
    /**
     * the list of Project Group administrators
     */
    public static final String PROJECT_GROUP_ADMINISTRATORS = "projectGroupAdmins";

    /**
     * the list of member projects
     */
    public static final String PROJECT_LIST_PROJECTGROUP = "memberProjects";

    /**
     * Every path that does not throw ends at "success". A request that is not submitted, or is
     * submitted with a value other than "remove", changes nothing.
     */
    public ActionForward protectedExecute(ActionMapping actionMapping, final ActionForm actionForm,
            final HttpServletRequest httpServletRequest, final HttpServletResponse httpServletResponse)
            throws SearchQuerySyntaxException, RBACPermissionDeniedException, InvalidUsernameException {
        try {
            // The permission check runs before the submit test, so even a plain display request is
            // refused without ADMIN.
            checkGeneralPermission(getProjectPath(), ProjectGroupType.CATEGORY_ADMIN.ADMIN);

            // The group key comes from a request attribute, not a request parameter.
            ProjectKey projectGroupKey = (ProjectKey) httpServletRequest.getAttribute("projectKey");

            // isSubmitted is tested first, so getSubmittedValue is only called on a submitted
            // request.
            if (isSubmitted() && getSubmittedValue().equals("remove")) // $NON-NLS-1$
            { // $NON-NLS-1$

                String[] selectArray = ListSelectUtil.getSelectedItems(httpServletRequest);

                // The group data and its administrators are loaded before the removal. The
                // forwarded page then has the title, data and admin list alongside the refreshed
                // members.
                ProjectDO projectGroupData = getCoreService().getProjectData(projectGroupKey,
                        new UserSessionKey[] { getSessionKey() });
                httpServletRequest.setAttribute("pGroupName", projectGroupData.getTitle());
                httpServletRequest.setAttribute("projectGroupData", projectGroupData);

                RoleUserList roleUserList = getAccessControlService().getProjectGroupAdmins(projectGroupData,
                        new UserSessionKey[] { getSessionKey() });
                // The attribute name is the same string as PROJECT_GROUP_ADMINISTRATORS.
                httpServletRequest.setAttribute("projectGroupAdmins", roleUserList);

                // The selected ids go to the core service as one array together with the group's
                // guid. The message below is added only after this call returns.
                getCoreService().removeProjectsFromProjectGroup(selectArray, projectGroupKey.getGuid(),
                        new UserSessionKey[] { getSessionKey() });

                SessionMessages.addSessionMessage(httpServletRequest, "rbac", "project.remove.projectgroup",
                        projectGroupKey.getGuid());

                // Re-display list after remove.
                ProjectList memberProjects = getCoreService().getMemberProjectsForProjectGroup(new ProjectKey(
                        projectGroupKey.getGuid()), null, new UserSessionKey[] { getSessionKey() });
                // The list is stored both as a plain attribute and through DataListUtil, under the
                // same PROJECT_LIST_PROJECTGROUP name.
                httpServletRequest.setAttribute(PROJECT_LIST_PROJECTGROUP, memberProjects);
                DataListUtil.prepareDataList(httpServletRequest, "rbac", PROJECT_LIST_PROJECTGROUP, memberProjects);
            }
        } catch (InvalidProjectIdException e) {
            // Both checked lookup failures are wrapped in SfSystemException rather than declared
            // by the method.
            throw new SfSystemException(e);
        } catch (NoSuchObjectException e) {
            throw new SfSystemException(e);
        }

        return findForward(actionMapping, "success"); // $NON-NLS-1$
    }
}
