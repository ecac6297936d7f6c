/*
 * Tiles controller that prepares the project group listing. It decides whether rows can be
 * selected, builds an optional filter, fetches the groups through the core service and hands them
 * to the shared data-list helper. The filter and the list are both keyed by "sfmain" and
 * "projectGroupList", which ties the stored filter state to this listing. It also marks admin
 * pages and publishes site-wide create permission to the view.
 */
package com.jalvinex.sf.client.apps.sfmain;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.core.service.CoreService;
import com.jalvinex.sf.client.common.access.AccessControl;
import com.jalvinex.sf.client.common.listing.DataListUtil;
import com.jalvinex.sf.client.common.listing.FilterException;
import com.jalvinex.sf.client.common.listing.FilterManager;
import com.jalvinex.sf.client.util.SessionManager;
import com.jalvinex.sf.client.util.SessionMessages;
import com.jalvinex.sf.common.filter.Filter;
import com.jalvinex.sf.common.filter.FilterableCollection;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.core.DataList;
import com.jalvinex.sf.server.services.core.DetailedProjectList;
import com.jalvinex.sf.server.services.core.ProjectListFilter;
import com.jalvinex.sf.server.services.search.SearchQuerySyntaxException;
import com.jalvinex.sf.server.types.ProjectGroupType;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.io.IOException;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.tiles.ComponentContext;
import org.apache.struts.tiles.Controller;

public class ProjectGroupsAdminController implements Controller {

    public void perform(ComponentContext tileContext, HttpServletRequest request, HttpServletResponse response, ServletContext servletContext) throws ServletException, IOException {
        UserSessionKey sessionKey = SessionManager.getUserSessionKey(request);
        FilterManager.enableFiltering(request);

        boolean hasDeletePermission = AccessControl.hasSiteWideGeneralPermission(request, ProjectGroupType.CATEGORY_DELETE.DELETE);
        // Rows are selectable only for a logged-in user who also holds site-wide project group
        // delete permission.
        request.setAttribute("isSelectable", SessionManager.isLoggedIn(request.getSession()) && hasDeletePermission);

        // retrieve the filter
        Filter filter = null;
        try {
            FilterableCollection filterables = new ProjectListFilter();
            filter = FilterManager.getFilter(request, "sfmain", "projectGroupList", filterables);
        } catch (FilterException fe) {
            SessionMessages.addSessionMessage(request, "common", "invalid.filter.error");
        }

        // retrieve the project group data
        try {
            DetailedProjectList projectGroupList =
                    getCoreService().listProjectGroups(filter,new UserSessionKey[]{sessionKey});
            DataListUtil.prepareDataList(request, "sfmain", "projectGroupList", (DataList) projectGroupList);
        } catch (SearchQuerySyntaxException ex) {
            // A query syntax error aborts the request as a system error rather than being shown as
            // a message.
            throw new SfSystemException(ex);
        }
        String pageType = (String) tileContext.getAttribute("pageType");
        // Any other pageType, or none at all, leaves adminPage unset.
        if ((pageType != null)&&(pageType.equals("AdminPage"))) {
            request.setAttribute("adminPage","true");
        }
        AccessControl.populateSiteWidePermissionMapGeneral(request, ProjectGroupType.CATEGORY_CREATE.CREATE);
    }

    /**
     * Protected, so a subclass can supply a different core service.
     */
    protected CoreService getCoreService() {
        return ServiceUtil.getCoreService();
    }
}
