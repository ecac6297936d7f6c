/*
 * Builds the logged-in user's dashboard of project summaries. It fetches the summary list from the
 * dashboard service, registers it as a paged data list, then asks the service to fill in details
 * for just the current page before forwarding to dashboard with the tracker and task application
 * folder names.
 */
package com.jalvinex.sf.client.apps.sfmain;

import com.galroto.ctf.dashboard.service.DashboardService;
import com.jalvinex.sf.client.common.listing.DataListUtil;
import com.jalvinex.sf.client.common.listing.ListInfo;
import com.jalvinex.sf.client.struts.AbstractAction;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.core.DataList;
import com.jalvinex.sf.server.services.dashboard.DashboardSummaryList;
import com.jalvinex.sf.server.types.TaskMgrApplication;
import com.jalvinex.sf.server.types.TrackerApplication;
import com.jalvinex.sf.server.types.UserSessionKey;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class DashboardAction extends AbstractAction 
{
    /**
     * Key shared by the data list registration and the ListInfo lookup, so both refer to the same
     * list state.
     */
    public static final String SUMMARY_LIST = "dashboardSummaryList";
    
    public ActionForward protectedExecute(ActionMapping actionMapping,
                                   ActionForm actionForm,
                                   HttpServletRequest request,
                                   HttpServletResponse response)
        throws RBACPermissionDeniedException
    {
        requireUserLoggedIn();
        
        DashboardService dashboard = ServiceUtil.getDashboardService();

        DashboardSummaryList summaryList;
        try
        {
            summaryList = dashboard.getProjectSummaryData(new UserSessionKey[]{getSessionKey()});
        }
        catch (RBACPermissionDeniedException e) 
        {
            // A permission denial yields an empty summary list, so the page still renders with no
            // projects instead of failing.
            summaryList = new DashboardSummaryList(); 
        }
        
        DataListUtil.prepareDataList(request, "sfmain", SUMMARY_LIST, (DataList) summaryList);
        // Page number and size come from the list info that prepareDataList set up, which is why
        // that call must come first.
        ListInfo info = DataListUtil.getListInfo(request, SUMMARY_LIST);
        // Skips the population call when there is nothing to show.
        if ( summaryList.size() > 0 )
        {
            dashboard.populateProjectSummaryData(summaryList, 
                                               info.getPageNumber(),
                                               info.getPageSize(),
                                               new UserSessionKey[]{getSessionKey()});
        }

        request.setAttribute("trackerFolderName", TrackerApplication.getApplicationFolderName());
        request.setAttribute("taskFolderName", TaskMgrApplication.getApplicationFolderName());

        return findForward(actionMapping, "dashboard");
    }
}
