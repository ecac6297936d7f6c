/*
 * Lists the document reviews created by the logged-in user. It returns the 404 forward when
 * document review is disabled. Otherwise it requires a login, resolves the saved filter, and asks
 * the document service for reviews under the current project path and user name. The result is
 * registered as a data list before forwarding to viewAllMyCreatedDocumentsReview.
 */
package com.jalvinex.sf.client.apps.sfmain;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.common.exceptions.PermissionDeniedException;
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
import com.jalvinex.sf.server.services.core.DataList;
import com.jalvinex.sf.server.services.docman.CreatedReviewList;
import com.jalvinex.sf.server.services.docman.CreatedReviewListFilter;
import com.jalvinex.sf.server.services.search.SearchQuerySyntaxException;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.UserSessionKey;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class ListAllMyCreatedDocumentsReviewAction extends AbstractAction {

    @Override
    public ActionForward protectedExecute(ActionMapping mapping, ActionForm form, HttpServletRequest request,
            HttpServletResponse response) throws RBACPermissionDeniedException, PermissionDeniedException {

        // This check runs before requireUserLoggedIn, so a disabled feature gives 404 even to
        // anonymous requests.
        if (isDisableDocumentReview()) {
            return findForward(mapping, "404");
        }

        requireUserLoggedIn();

        UserSessionKey sessionKey = getSessionKey();

        ProjectPath projectPath = getProjectPath();

        // Retrieve the filter if it is set.
        Filter filter = null;
        // On a FilterException the filter stays null and a message is queued, so the reviews are
        // listed unfiltered.
        try {
            FilterableCollection filterables = new CreatedReviewListFilter();
            filter = FilterManager.getFilter(request,
                    "sfmain", CREATED_REVIEW_LIST, filterables);
        } catch (FilterException e) {
            SessionMessages.addSessionMessage(request, "common", "invalid.filter.error");
        }
        RequestUtils.getUserProjectList();

        try {
            // The search is scoped by the current project path and the session user's name, not by
            // the projects branch.
            CreatedReviewList createdReviews = ServiceUtil.getDocumentService().listCreatedReviews(
                    projectPath, getUserName(), filter, -1, new UserSessionKey[] {sessionKey});
            DataListUtil.prepareDataList(request, "sfmain", CREATED_REVIEW_LIST,
                    (DataList)createdReviews);
        } catch (SearchQuerySyntaxException e) {
            // Wrapped in the unchecked SfSystemException because protectedExecute does not declare
            // the search exception.
            throw new SfSystemException(e); // should never happen
        }

        return mapping.findForward("viewAllMyCreatedDocumentsReview");
    }

    /**
     * The same key names both the saved filter and the data list for this view.
     */
    public static final String CREATED_REVIEW_LIST = "createdReviews";

}
