/*
 * Prepares the page listing pending requests to add project members, fetched from the core service
 * for one project key. It resolves that key, puts the titles of the user's projects on the
 * request, reads any saved filter for this listing, then asks the core service for the pending add
 * requests and prepares them for the view. Neither a filter that cannot be read nor a permission
 * refusal stops the page from being shown; only a query syntax error fails the request.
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

public class ListAllMyProjectMembershipAddRequestsAction extends AbstractAction
{
    /**
     * Listing key shared by the filter lookup and the data-list preparation, which keeps both tied
     * to the same listing.
     */
    public static final String ADD_REQUEST_LIST = "MyAddRequestList";

    /**
     * Display all the user's incomming membership add request.
     */
    @Override
    public ActionForward protectedExecute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
        throws RBACPermissionDeniedException, NoSuchObjectException
    {
        // The user must be logged in
        requireUserLoggedIn();

        //	The session key for the current user
        UserSessionKey sessionKey = getSessionKey();

        // checking the projectPath
        ProjectPath projectPath = getProjectPath();
        // Key of the current project context; it is replaced below only when there is no project
        // path.
        ProjectKey projectId = getProjectKey();

        // Without a project path, the projects branch is used instead and its key is fetched from
        // the core service, so the query gets a key derived from that branch.
        if (projectPath == null)
        {
            projectPath = ProjectPath.PROJECTS_BRANCH;
            projectId = getCoreService().getProjectKey(projectPath, sessionKey);
        }

        // Only the project titles reach the view, in the order the user's project list iterates.
        ProjectList myProjects = RequestUtils.getUserProjectList();
        ArrayList projectTitleList = new ArrayList();
        for (Iterator projectIterator = myProjects.iterator(); projectIterator.hasNext();)
        {
            ProjectRow projectRow = (ProjectRow) projectIterator.next();
            projectTitleList.add(projectRow.getTitle());
        }
        request.setAttribute("projectTitleList", projectTitleList);

        // Left null when the filter cannot be read, in which case the core service query receives
        // null in place of a filter.
        Filter filter = null;
        ProjectMembershipRequestList list = null;
        try
        {
            FilterableCollection filterables = new ProjectMembershipRequestListFilter();
            filter = FilterManager.getFilter(request,
                "sfmain", ADD_REQUEST_LIST, filterables);
        }
        catch (FilterException f)
        {
            // Reports the unreadable filter through a session message instead of failing the page.
            SessionMessages.addSessionMessage(request, "common", "invalid.filter.error");
        }

        try
        {
            // If permission is denied, prepareDataList is skipped and the page is still forwarded
            // to, but without a prepared list.
            list = getCoreService().listPendingProjectMembershipAddRequests(projectId, filter, -1, sessionKey);
            DataListUtil.prepareDataList(request, "sfmain", ADD_REQUEST_LIST, (DataList) list);

        }
        catch (RBACPermissionDeniedException rbacException)
        {
            // really do nothing
        }
        catch (SearchQuerySyntaxException e)
        {
            // Query syntax errors are wrapped as an unchecked system error and end the request.
            throw new SfSystemException(e);
        }
        return findForward(mapping, "viewAllMyProjectMembershipAddRequest");
    }
}
