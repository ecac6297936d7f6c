/*
 * Tiles controller that lists the projects that could become the parent of the project named in
 * the request. It marks the list as selectable with five columns, turns filtering on, and builds
 * the user's filter for "sfmain"/"potentialParentProjects" from a ProjectListFilter. A rejected
 * filter produces a session message and leaves the filter null, and that null is what the core
 * service receives. Lookup and query errors are not handled here; they are rethrown wrapped in
 * SfSystemException.
 */
package com.jalvinex.sf.client.apps.sfmain;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.core.service.CoreService;
import com.jalvinex.sf.client.common.listing.DataListUtil;
import com.jalvinex.sf.client.common.listing.FilterException;
import com.jalvinex.sf.client.common.listing.FilterManager;
import com.jalvinex.sf.client.util.SessionManager;
import com.jalvinex.sf.client.util.SessionMessages;
import com.jalvinex.sf.common.filter.Filter;
import com.jalvinex.sf.common.filter.FilterableCollection;
import com.jalvinex.sf.common.util.RequestUtil;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.core.DataList;
import com.jalvinex.sf.server.services.core.DetailedProjectList;
import com.jalvinex.sf.server.services.core.ProjectListFilter;
import com.jalvinex.sf.server.services.search.SearchQuerySyntaxException;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.io.IOException;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.tiles.ComponentContext;
import org.apache.struts.tiles.Controller;

/**
 * The controller listing the potential parent projects of a project.
 */
public class PotentialParentProjectsController implements Controller  {

    public void perform(ComponentContext tileContext,
                        HttpServletRequest request,
                        HttpServletResponse response,
                        ServletContext servletContext)
                        throws ServletException, IOException {
        // Unlike the other controllers here, the session key is read from the HttpSession rather
        // than from the request itself.
        UserSessionKey userSessionKey = SessionManager.getUserSessionKey(request.getSession());
        request.setAttribute("isSelectable", Boolean.TRUE);
        request.setAttribute("columnCount", new Integer(5));

        // Filtering is enabled for this page, unlike the pending users list, before the filter is
        // read.
        FilterManager.enableFiltering(request);
        // Stays null if FilterManager rejects the submitted filter.
        Filter filter = null;
        try {
            FilterableCollection filterables = new ProjectListFilter();
            filter = FilterManager.getFilter(request, "sfmain", "potentialParentProjects", filterables);

        } catch (FilterException e) {
            // An invalid filter is reported to the user and the page still loads, without a
            // filter.
            SessionMessages.addSessionMessage(request, "common", "invalid.filter.error");
        }

        try {
            // The child project whose potential parents are listed is taken from the request.
            ProjectKey projectKey = RequestUtil.getProjectKey(request);
            DetailedProjectList potentialParentProjects = getCoreService().getPotentialParentProjects(projectKey,
                                                                                                      filter,
                                                                                                      new UserSessionKey[] {userSessionKey});

            DataListUtil.prepareDataList(request, "sfmain", "potentialParentProjects", (DataList) potentialParentProjects);

        } catch (SearchQuerySyntaxException e) {
            // A search syntax error and a missing project both end the request as a
            // SfSystemException, so the user sees no list and no session message.
            throw new SfSystemException(e);
        } catch (NoSuchObjectException e) {
            throw new SfSystemException(e);
        }
    }

    /**
     * Each call fetches the core service from ServiceUtil; the controller keeps no reference to
     * it.
     */
    private CoreService getCoreService() {
        return ServiceUtil.getCoreService();
    }
}
