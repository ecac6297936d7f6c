/*
 * Prepares the page listing pending requests to remove project members, fetched from the core
 * service for one project key. It works out the project key, publishes the titles of the user's
 * projects, reads any saved filter for this listing, and then asks the core service for the
 * pending removal requests and hands them to the data-list helper for the view. Both an unreadable
 * filter and a permission refusal still lead to the page; a query syntax error fails the request.
 */
package com.jalvinex.sf.client.apps.sfmain;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.jalvinex.sf.client.common.listing.DataListUtil;
import com.jalvinex.sf.client.common.listing.FilterException;
import com.jalvinex.sf.client.common.listing.FilterManager;
import com.jalvinex.sf.client.common.util.RequestUtils;
import com.jalvinex.sf.client.struts.AbstractAction;
import com.jalvinex.sf.client.util.SessionMessages;
import com.jalvinex.sf.common.filter.Filter;
import com.jalvinex.sf.common.filter.FilterableCollection;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.core.DataList;
import com.jalvinex.sf.server.services.core.ProjectList;
import com.jalvinex.sf.server.services.core.ProjectMembershipRequestList;
import com.jalvinex.sf.server.services.core.ProjectMembershipRequestListFilter;
import com.jalvinex.sf.server.services.core.ProjectRow;
import com.jalvinex.sf.server.services.search.SearchQuerySyntaxException;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.ArrayList;
import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Shows all the user's incomming removal request
 */
public class ListAllMyProjectMembershipRemoveRequestsAction extends AbstractAction
{
    /**
     * Listing key passed to both the filter lookup and the data-list preparation; changing it in
     * one place only would separate the saved filter from the list.
     */
    public static final String REMOVE_REQUEST_LIST = "removeRequestList";

    /**
     * This display all the user's incomming removal request.
     */
    @Override
    public ActionForward protectedExecute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
        throws RBACPermissionDeniedException, NoSuchObjectException
    {

        // first we have to make sure the user is logged in
        requireUserLoggedIn();

        //	The session key for the current user
        UserSessionKey sessionKey = getSessionKey();

        // checking the projectPath
        ProjectPath projectPath = getProjectPath();
        // Key from the current context, kept unless the project path is missing.
        ProjectKey projectId = getProjectKey();

        // When no project path is set, the projects branch stands in for it and the core service
        // supplies the matching key, so the removal query then runs against that branch.
        if (projectPath == null)
        {
            projectPath = ProjectPath.PROJECTS_BRANCH;
            projectId = getCoreService().getProjectKey(projectPath, sessionKey);
        }

        // The project list is reduced to its titles, kept in the order it iterates.
        ProjectList myProjects = RequestUtils.getUserProjectList();
        ArrayList projectTitleList = new ArrayList();
        for (Iterator projectIterator = myProjects.iterator(); projectIterator.hasNext();)
        {
            ProjectRow projectRow = (ProjectRow) projectIterator.next();
            projectTitleList.add(projectRow.getTitle());
        }
        request.setAttribute("projectTitleList", projectTitleList);

        // Stays null if the filter cannot be read, and the core service is then passed null as the
        // filter.
        Filter filter = null;
        ProjectMembershipRequestList list = null;
        try
        {
            FilterableCollection filterables = new ProjectMembershipRequestListFilter();
            filter = FilterManager.getFilter(request,
                "sfmain", REMOVE_REQUEST_LIST, filterables);
        }
        catch (FilterException f)
        {
            // Adds a session message about the invalid filter; the request goes on.
            SessionMessages.addSessionMessage(request, "common", "invalid.filter.error");
        }

        try
        {
            // A permission refusal from this call skips preparing the list, and the page is
            // forwarded to without it.
            list = getCoreService().listPendingProjectMembershipRemoveRequests(projectId, filter, -1, sessionKey);
            DataListUtil.prepareDataList(request, "sfmain", REMOVE_REQUEST_LIST, (DataList) list);
        }
        catch (RBACPermissionDeniedException rbacException)
        {
            // really do nothing
        }
        catch (SearchQuerySyntaxException e)
        {
            // A query syntax error is wrapped as an unchecked system error and the page is not
            // shown.
            throw new SfSystemException(e);
        }

        return findForward(mapping, "viewAllMyProjectMembershipRemoveRequest");
    }

}
