/*
 * Renders the pending project requests page. It checks a site-wide permission, loads the project
 * requests visible to the current session, and publishes them to the view with their count and an
 * approval flag. Which permission is checked depends on the raw query string. The approval flag is
 * true only for users holding the site-wide project admin permission. Filtering is switched off
 * before forwarding to listProjects.
 */
package com.jalvinex.sf.client.apps.sfmain;

import com.jalvinex.sf.client.common.listing.DataListUtil;
import com.jalvinex.sf.client.common.listing.FilterManager;
import com.jalvinex.sf.client.struts.AbstractAction;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.core.DataList;
import com.jalvinex.sf.server.services.core.ProjectRequestList;
import com.jalvinex.sf.server.types.ProjectType;
import com.jalvinex.sf.server.types.UserSessionKey;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Handles all requests for the project administration page.
 */
public class ListProjectsAdminAction extends AbstractAction {

    /**
     * Main entry point for the action. Lists the pending project requests and whether the user may approve them.
     * {@inheritDoc}
     * @throws RBACPermissionDeniedException if the user lacks the required site-wide permission
     */
    @Override
    public ActionForward protectedExecute(ActionMapping actionMapping, ActionForm actionForm, HttpServletRequest request,
            HttpServletResponse response) throws RBACPermissionDeniedException {
    		// The whole raw query string is searched, so "pendingProjects" anywhere in it, as a
    		// parameter name or a value, selects the stricter admin check. A request with no query
    		// string yields null and falls back to the list view check.
    		String pendingProject = request.getQueryString();
        	if(pendingProject!=null && pendingProject.contains("pendingProjects"))
        		checkGeneralSiteWidePermission(ProjectType.CATEGORY_ADMIN.SITE_WIDE_PROJECT_ADMIN);
        	else
        		checkGeneralSiteWidePermission(ProjectType.CATEGORY_VIEW.LIST);
            
            UserSessionKey userSessionKey = getSessionKey();
        	boolean hasApprovePerm = false;
            
            boolean isSiteAdmin = hasGeneralSiteWidePermission(
                    ProjectType.CATEGORY_ADMIN.SITE_WIDE_PROJECT_ADMIN);

            if (isSiteAdmin) {
                hasApprovePerm = true;
            } else {
                hasApprovePerm = false;
            }
            // The caller's own session key is passed as the only credential for the service call.
            ProjectRequestList pendingList = getCoreService().listProjectRequests(
                    new UserSessionKey[] {userSessionKey});

            // Prepare attributes for tiles
            request.setAttribute("pendingProjectsList",pendingList);
            // The same list is set as a plain attribute and also registered, cast to DataList, as
            // a data list under the sfmain listing key.
            DataListUtil.prepareDataList(request, "sfmain", "pendingProjectsList", (DataList) pendingList);
            
            // The count is the boxed int from size(), e.g. 4 for four pending requests.
            request.setAttribute("pendingProjectsCountString", pendingList.size());
            request.setAttribute("hasApprovePermission", hasApprovePerm);

            // Filtering is not used on this page
            FilterManager.disableFiltering(request);

            return findForward(actionMapping, "listProjects");
        }

    };
