/*
 * Shows a project group's detail page: its member projects, optionally filtered, the group's
 * administrators, and whether the current user may administer it. After a view permission check,
 * the group id must be found in the URL. A remove submit is then handed on to the remove forward;
 * otherwise the group data, the filtered member project list and the admin list are put on the
 * request. A bad filter only adds a session message, while an invalid or missing group becomes a
 * system error. Every non-forwarding path ends by filling the site-wide admin permission map and
 * showing the details view.
 */
package com.jalvinex.sf.client.apps.rbac;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.common.exceptions.InvalidUsernameException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.jalvinex.sf.client.common.access.AccessControl;
import com.jalvinex.sf.client.common.listing.DataListUtil;
import com.jalvinex.sf.client.common.listing.FilterException;
import com.jalvinex.sf.client.common.listing.FilterManager;
import com.jalvinex.sf.client.struts.AbstractAction;
import com.jalvinex.sf.client.util.SessionMessages;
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

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Struts Action to list Project Group details
 */
public class ViewProjectGroupDetailsAction extends AbstractAction {

    /**
     * PROJECT_LIST_PROJECTGROUP doubles as the request attribute and the list name given to
     * FilterManager and DataListUtil; PROJECT_GROUP_ADMINISTRATORS names the admin list attribute.
     */
    public static final String PROJECT_LIST_PROJECTGROUP = "memberProjects";
    public static final String PROJECT_GROUP_ADMINISTRATORS = "projectGroupAdmins";

    /**
     * Main method. Called by the Web container to process the request.
     */
    @Override
    public ActionForward protectedExecute(final ActionMapping actionMapping, final ActionForm actionForm,
                                          final HttpServletRequest request, final HttpServletResponse response) throws SearchQuerySyntaxException,
            RBACPermissionDeniedException, InvalidUsernameException {
        // View permission is checked before anything is read, so a denied user gets no group data.
        checkGeneralPermission(getProjectPath(), ProjectGroupType.CATEGORY_VIEW.VIEW);
        Filter filter = null;
        FilterCombiner filterCombiner = null;
        // try fetching projectgroup id from URL
        try {
            // When no group id is found in the URL, no group attributes are set and the request
            // goes straight to the details view.
            if (RequestUtil.processProjectGroupIdInURL(request)) {
                ProjectKey projectGroupKey = RequestUtil.getProjectKey(request);
                // The remove submit is forwarded before any group data is loaded.
                if (isSubmitted() && getSubmittedValue().equals("remove")) {
                    // forward to remove member Project action
                    return findForward(actionMapping, "removeProjectFromProjectGroup");
                } else {
                    FilterableCollection filterables = new ProjectListFilter();
                    filter = FilterManager.getFilter(request, "rbac", PROJECT_LIST_PROJECTGROUP, filterables);
                    // A filter that is not a FilterCombiner leaves filterCombiner null and is then
                    // not applied.
                    if (filter instanceof FilterCombiner) {
                        filterCombiner = (FilterCombiner) filter;
                    }
                    ProjectList memberProjects = null;

                    ProjectDO projectGroupData = getCoreService().getProjectData(projectGroupKey, new UserSessionKey[]{getSessionKey()});
                    request.setAttribute("pGroupName", projectGroupData.getTitle());
                    request.setAttribute("projectGroupData", projectGroupData);

                    // The filter is applied only when the combiner holds at least one filter; an
                    // empty combiner lists all member projects through a null filter.
                    if (filter != null && filterCombiner != null && filterCombiner.getFilterSet().size() > 0) {
                        memberProjects = getCoreService().getMemberProjectsForProjectGroup(projectGroupKey, filter, new UserSessionKey[]{getSessionKey()});
                    } else {
                        memberProjects = getCoreService().getMemberProjectsForProjectGroup(projectGroupKey, null, new UserSessionKey[]{getSessionKey()});
                    }
                    request.setAttribute(PROJECT_LIST_PROJECTGROUP, memberProjects);
                    DataListUtil.prepareDataList(request, "rbac", PROJECT_LIST_PROJECTGROUP, memberProjects);
                    FilterManager.enableFiltering(request);
                    // Fetch Project Group administrators
                    RoleUserList roleUserList = getAccessControlService().getProjectGroupAdmins(projectGroupData, new UserSessionKey[]{getSessionKey()});
                    request.setAttribute(PROJECT_GROUP_ADMINISTRATORS, roleUserList);
                    // check project group admin permission for the logged in user.
                    boolean hasProjectGroupAdminPermission = AccessControl.hasGeneralPermission(request, ProjectGroupType.CATEGORY_ADMIN.ADMIN);
                    request.setAttribute("hasProjectGroupAdminPermission", hasProjectGroupAdminPermission);
                }
            }
        } catch (FilterException e) {
            // The page is still rendered after a bad filter, with the message shown; attributes
            // set before the failure stay on the request.
            SessionMessages.addSessionMessage(request, "common", "invalid.filter.error");
        } catch (InvalidProjectIdException e) {
            // Both lookup failures are wrapped as unchecked system errors.
            throw new SfSystemException(e);
        } catch (NoSuchObjectException e) {
            throw new SfSystemException(e);
        }

        // Runs on every path that reaches the details view, including bad filters and URLs without
        // a group id.
        AccessControl.populateSiteWidePermissionMapGeneral(request, ProjectGroupType.CATEGORY_ADMIN.ADMIN);
        return findForward(actionMapping, "viewProjectGroupDetails");
    }

}
