package com.jalvinex.sf.client.apps.sfmain;

import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.PermissionDeniedException;
import com.galroto.ctf.discussion.service.DiscussionService;
import com.jalvinex.sf.client.common.listing.DataListUtil;
import com.jalvinex.sf.client.struts.AbstractAction;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.core.DataList;
import com.jalvinex.sf.server.services.discussion.ForumSummaryList;
import com.jalvinex.sf.server.services.discussion.ForumSummaryRow;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Display all the discussion postings needing approval.
 * The task involves the following cases
 * <p/>
 * 1. Make sure the user is logged in.
 * <p/>
 * 2. Go to the discussion service and get the forums with pending posts.
 * <p/>
 * 3. Store the total pending post count in the request scope ( postApprovalCount) and prepare the forum list for the jsp.
 */

public class ListAllMyPostApprovalsAction extends AbstractAction
{
    /**
     * Fetch all the discussion postings needing approvals.
     *
     * @param mapping  The mapping used to select the included current instance
     * @param form     The optionally defined form bean for this action
     * @param request  The HttpServletRequest for this request
     * @param response The HttpServletResponse for this request
     * @return A correct forward to the page listing the posts awaiting approval.
     */
    @Override
    public ActionForward protectedExecute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
        throws RBACPermissionDeniedException, NoSuchObjectException
    {
        // first we need to make sure the the user is logged in
        requireUserLoggedIn();

        // discussion service instance
        DiscussionService discussion =
            ServiceUtil.getDiscussionService();

        //	The session key for the current user
        UserSessionKey sessionKey = getSessionKey();

        // Either permission exception is swallowed: the page is still forwarded, but without
        // postApprovalCount or the prepared list if the denial came before they were set.
        try
        {
            // Discussion forums with postings awaiting approval.
            ForumSummaryList mailApprovalList = discussion.countApprovalMailsAllProjects(getProjectPath(), sessionKey);
            // Count the total postings awaiting approval and
            // add this count to the request scope ( so that it is available for the jsp )

            int approvalMailCount = 0;

            // An empty forum list leaves the count at 0.
            for (Iterator iterator = mailApprovalList.iterator(); iterator.hasNext();)
            {
                ForumSummaryRow dataRow = (ForumSummaryRow) iterator.next();
                // Sums pending posts over all forums; for example, forums with 2, 0 and 5 pending
                // give 7. intValue() needs a non-null count on every row.
                approvalMailCount += dataRow.getPendingPostCount().intValue();

            }
            request.setAttribute("postApprovalCount", Integer.valueOf(approvalMailCount));

            // Exposed under the discussion application's mailApprovalList key, not under an sfmain
            // key.
            DataListUtil.prepareDataList(request, "discussion", "mailApprovalList", (DataList) mailApprovalList);

        }
        catch (RBACPermissionDeniedException rbacpde)
        {
            // Really do Nothing
        }
        catch (PermissionDeniedException pde)
        {
            // Really do Nothing
        }
        return findForward(mapping, "viewAllMyPostApprovals");
    }
}
