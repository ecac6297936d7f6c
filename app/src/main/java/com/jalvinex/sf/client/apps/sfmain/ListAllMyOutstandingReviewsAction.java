package com.jalvinex.sf.client.apps.sfmain;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.common.exceptions.InvalidUsernameException;
import com.galroto.ctf.common.exceptions.PermissionDeniedException;
import com.galroto.ctf.document.service.DocumentService;
import com.jalvinex.sf.client.common.listing.DataListUtil;
import com.jalvinex.sf.client.common.listing.FilterException;
import com.jalvinex.sf.client.common.listing.FilterManager;
import com.jalvinex.sf.client.common.util.RequestUtils;
import com.jalvinex.sf.client.struts.AbstractAction;
import com.jalvinex.sf.client.util.SessionMessages;
import com.jalvinex.sf.common.filter.Filter;
import com.jalvinex.sf.common.filter.FilterableCollection;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.docman.OutstandingReviewList;
import com.jalvinex.sf.server.services.docman.OutstandingReviewListFilter;
import com.jalvinex.sf.server.services.docman.OutstandingReviewRow;
import com.jalvinex.sf.server.services.search.SearchQuerySyntaxException;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * List all the outstanding document reviews of the current user.
 */
public class ListAllMyOutstandingReviewsAction extends AbstractAction
{

    /**
     * Listing key shared by FilterManager.getFilter and DataListUtil.prepareDataList, so the
     * filter and the prepared listing refer to the same list.
     */
    public static final String OUTSTANDING_REVIEW_LIST = "MyOutstandingReviews";

    /**
     * Fetches the outstanding reviews of the current user, first unfiltered to
     * collect the requesters for the filter choices, then with the current filter
     * applied for the listing.
     *
     * @param mapping  The mapping used to select the included current instance
     * @param form     The optionally defined form bean for this action
     * @param request  The HttpServletRequest for this request
     * @param response The HttpServletResponse for this request
     * @return A correct forward to the page listing the outstanding reviews.
     */
    @Override
    public ActionForward protectedExecute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
        throws RBACPermissionDeniedException, PermissionDeniedException
    {
        // First make sure the user is logged in
        requireUserLoggedIn();

        // Set docman instance.
        DocumentService docMan =
                ServiceUtil.getDocumentService();

        // The session key for the current user
        UserSessionKey sessionKey = getSessionKey();

        // checking the projectPath
        ProjectPath projectPath = getProjectPath();
        // Without a project in context, the lookup falls back to the PROJECTS_BRANCH path.
        if (projectPath == null)
            projectPath = ProjectPath.PROJECTS_BRANCH;

        // Left null on purpose until after the first listing, so the requester choices cover every
        // outstanding review, not only the filtered ones.
        Filter filter = null;

        OutstandingReviewList reviews = null;
        List submittedBy = new ArrayList();
        List submittedByFull = new ArrayList();

        try
        {
            // The filter is still null here; the filtered listing comes second.
            reviews = docMan.listOutstandingReviews(projectPath, getUserName(), filter, -1, sessionKey);

            populateUserList(reviews, submittedBy, submittedByFull);
            request.setAttribute("submittedByUserName", submittedBy);
            request.setAttribute("submittedByFullName", submittedByFull);
        }
        catch (SearchQuerySyntaxException e)
        {
            // Both checked exceptions are rethrown wrapped as SfSystemException.
            throw new SfSystemException(e);
        } catch (InvalidUsernameException e) {
            throw new SfSystemException(e);
        }

        // The filter is read only after the requester lists are built, so it cannot narrow them.
        // On FilterException it stays null and the listing below gets the same null filter as the
        // first call.
        try
        {
            FilterableCollection filterables = new OutstandingReviewListFilter();
            filter = FilterManager.getFilter(request, "sfmain", OUTSTANDING_REVIEW_LIST, filterables);
        }
        catch (FilterException f)
        {
            SessionMessages.addSessionMessage(request, "common", "invalid.filter.error");
        }

        RequestUtils.getUserProjectList();

        try
        {
            OutstandingReviewList outstandingReviews = docMan.listOutstandingReviews( projectPath, getUserName(), filter, -1, sessionKey);
            DataListUtil.prepareDataList(request, "sfmain", OUTSTANDING_REVIEW_LIST, outstandingReviews);
        }
        catch (SearchQuerySyntaxException e)
        {
            throw new SfSystemException(e);
        } catch (InvalidUsernameException e) {
            throw new SfSystemException(e);
        }

        return mapping.findForward("viewMyOutstandingReviews");
    }

    /**
     * Populates the submittedByUserName and submittedByFullName lists.
     *
     * @param reviews         the outstanding reviews
     * @param submittedBy     receives the requester usernames
     * @param submittedByFull receives the requester full names
     */
    private void populateUserList(OutstandingReviewList reviews, List submittedBy, List submittedByFull)
    {

        // Keyed by requester username, so each requester appears once; a later row for the same
        // username replaces the earlier full name. Iteration order is unspecified. Unlike the task
        // listing, no nobody entry is added.
        HashMap submittedNames = new HashMap();
        for (Iterator reviewIterator = reviews.iterator(); reviewIterator.hasNext();)
        {
            OutstandingReviewRow reviewRow = (OutstandingReviewRow) reviewIterator.next();
            submittedNames.put(reviewRow.getRequestedBy(), reviewRow.getRequestedByFullName());
        }

        String key = null;
        // Both lists get one entry per key in the same step, so index i of the usernames matches
        // index i of the full names.
        for (Iterator keyIterator = submittedNames.keySet().iterator(); keyIterator.hasNext();)
        {
            key = (String) keyIterator.next();
            submittedBy.add(key);
            submittedByFull.add(submittedNames.get(key));
        }
    }


}
