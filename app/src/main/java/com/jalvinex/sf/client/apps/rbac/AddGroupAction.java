/*
 * Searches groups by full name and passes one chosen group on to the role-assignment step of
 * adding a group to the current project. protectedExecute first checks permission, then picks an
 * action: the submitted button value if there is one, otherwise "search" when a search string or
 * page number is present, otherwise the initial prompt. For result pages,
 * putGroupSearchResultsIntoRequest stores the matching group list, and a map of the project's
 * existing groups, as request attributes for the "list" view. getParamValue supplies request
 * values and falls back to the form's search string.
 */
package com.jalvinex.sf.client.apps.rbac;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.group.service.GroupService;
import com.jalvinex.sf.client.common.ListSelectUtil;
import com.jalvinex.sf.client.common.WidgetParams;
import com.jalvinex.sf.client.common.listing.DataListUtil;
import com.jalvinex.sf.client.struts.AbstractAction;
import com.jalvinex.sf.client.util.SessionMessages;
import com.jalvinex.sf.common.filter.FilterAndCombiner;
import com.jalvinex.sf.common.filter.StringFilter;
import com.jalvinex.sf.common.util.RequestUtil;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.group.GroupList;
import com.jalvinex.sf.server.services.group.GroupListFilter;
import com.jalvinex.sf.server.services.group.GroupRow;
import com.jalvinex.sf.server.services.search.OverlyVagueSearchQueryException;
import com.jalvinex.sf.server.services.search.SearchQuerySyntaxException;
import com.jalvinex.sf.server.types.ProjectGroupType;
import com.jalvinex.sf.server.types.ProjectType;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Action for searching groups and selecting one to add to the project.
 */
public class AddGroupAction extends AbstractAction {
    //~ Methods ////////////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public ActionForward protectedExecute(ActionMapping actionMapping, ActionForm actionForm,
                                             HttpServletRequest request, HttpServletResponse response)
            throws OverlyVagueSearchQueryException, SearchQuerySyntaxException,
            RBACPermissionDeniedException {
        boolean isProjectGroup = RequestUtil.isProjectGroup(request);
        // Runs before any lookup or forward, so a denied user gets RBACPermissionDeniedException
        // and nothing is put into the request.
        checkPermission(request);
        Map smSystemGroupMap = new HashMap();
        smSystemGroupMap.put("All Users", "All Users");
        request.setAttribute("isProjectGroup", isProjectGroup);
        AddGroupForm form = (AddGroupForm) actionForm;

        String searchString = getParamValue(request, form, "searchString");
        // A null value becomes "" and any other value is trimmed, for example "  dev " becomes
        // "dev", so the emptiness test and the contains filter never see null or stray spaces.
        searchString = (searchString == null ? "" : searchString.trim());
        String pageNum = getParamValue(request, form, "_pagenum");
        pageNum = (pageNum == null ? "" : pageNum.trim());

        WidgetParams.registerParameter(request, "searchString");

        String action = "";
        // A submitted button wins over everything else. Without one, a non-empty search string or
        // page number selects "search", so paging links with only _pagenum="2" still rerun the
        // search. With neither, action stays "" and the final branch shows the prompt.
        if (isSubmitted()) {
            action = getSubmittedValue();
        } else if (!StringUtil.isEmpty(searchString) || !StringUtil.isEmpty(pageNum)) {
            action = "search";
        }

        try {
            if ("search".equals(action)) {
                // Go to the search results page
                putGroupSearchResultsIntoRequest(request, searchString);
                request.setAttribute("systemCreatedGroups", smSystemGroupMap);
                return actionMapping.findForward("list");
            } else if ("roles".equals(action)) {
                // Check that the user selected at least one group
                String groupIDs[] = ListSelectUtil.getSelectedItems(request);
                // An empty selection re-renders the same result list with an error message instead
                // of moving to the roles step.
                if (groupIDs.length == 0) {
                    SessionMessages.addSessionMessage(request, "add_group_list.message.noneSelected.error");
                    putGroupSearchResultsIntoRequest(request, searchString);
                    return actionMapping.findForward("list");
                } else {
                    clearSubmitted();
                    // Only the first selected group is passed on
                    Map params = new HashMap();
                    params.put("selectedGroupId", groupIDs[0]);
                    return findForward(actionMapping, "roles", params);
                }
            } else {
                // Render the initial prompt
                return actionMapping.findForward("search");
            }
        } catch (NoSuchObjectException e) {
            // The wrapped exception is not in the method's throws clause, so the lookup failure
            // leaves this method unchecked.
            throw new SfSystemException(e);
        }
    }

    /**
     * Returns the request parameter when StringUtil.isEmpty says it has content. Otherwise it
     * returns the form's search string, whatever paramName was asked for.
     */
    private String getParamValue(HttpServletRequest request, AddGroupForm form, String paramName) {
        String searchString = request.getParameter(paramName);

        if (StringUtil.isEmpty(searchString)) {
            return form.getSearchString();
        } else {
            return searchString;
        }
    }

    /**
     * Search all groups based on the search string entered by the user
     *
     * @param httpServletRequest <code>HttpServletRequest</code> object
     * @param searchString       The string entered by the user for searching groups
     */
    private void putGroupSearchResultsIntoRequest(HttpServletRequest httpServletRequest, String searchString)
            throws SearchQuerySyntaxException, NoSuchObjectException {

        GroupService groupService = ServiceUtil.getGroupService();

        FilterAndCombiner filter = new FilterAndCombiner();
        // Only groups whose full name contains searchString are listed. An empty string is passed
        // through unchanged.
        filter.add(StringFilter.newContainsFilter(GroupListFilter.FULL_NAME, searchString));

        GroupList groupList = groupService.listGroups(filter, new UserSessionKey[]{getSessionKey()});
        DataListUtil.prepareDataList(httpServletRequest, "sfmain", "groupList", groupList);

        // Lists the groups already tied to the current project, for the same session, separately
        // from the search results.
        GroupList groupRoleProjectList = getCoreService().getProjectGroups(getProjectKey(), true,
                new UserSessionKey[]{getSessionKey()});


        HashMap groupRoleProjectMap = new HashMap();
        Iterator it = groupRoleProjectList.iterator();
        while (it.hasNext()) {
            GroupRow groupRow = (GroupRow) it.next();
            // Keyed by group id, so the view can look up the membership type of any listed group
            // that is already in the project. A repeated id keeps the last row's type.
            groupRoleProjectMap.put(groupRow.getId(), groupRow.getMembershipType());

        }
        httpServletRequest.setAttribute("groupRoleProjectMap", groupRoleProjectMap);

    }

    /**
     * This checks general permission on the project, to determine whether the user
     * is allowed to add a group
     *
     * @param request
     * @throws RBACPermissionDeniedException
     */
    private void checkPermission(HttpServletRequest request)
            throws RBACPermissionDeniedException {
        // Which permission is needed depends on the request. A project-group request needs the
        // project-group ADMIN permission, and any other request needs the project's
        // MANAGE_MEMBERSHIP permission.
        if (RequestUtil.isProjectGroup(request)) {
            checkGeneralPermission(getProjectPath(), ProjectGroupType.CATEGORY_ADMIN.ADMIN);
        } else {
            checkGeneralPermission(getProjectPath(), ProjectType.CATEGORY_ADMIN.MANAGE_MEMBERSHIP);
        }
        // in hosted mode, the user also needs global edit permission
        if (isHostedMode() && (!hasGlobalEditPermission())) {
            throw new RBACPermissionDeniedException();
        }
    }

}
