/*
 * Lists the reviews of the document named by the request's item path and registers them with
 * DataListUtil under reviewList for the tile. The edit permission map is populated before the
 * service call, so it is on the request even when the listing fails. Both kinds of permission
 * denial end the same way: a global error message is saved and no review list is prepared.
 */
package com.jalvinex.sf.client.apps.docman;

import com.galroto.ctf.common.exceptions.PermissionDeniedException;
import com.galroto.ctf.document.service.DocumentService;
import com.jalvinex.sf.client.common.access.AccessControl;
import com.jalvinex.sf.client.common.listing.DataListUtil;
import com.jalvinex.sf.client.util.SessionManager;
import com.jalvinex.sf.common.util.RequestUtil;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.core.DataList;
import com.jalvinex.sf.server.services.docman.DocumentReviewList;
import com.jalvinex.sf.server.types.DocumentType;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.io.IOException;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.tiles.ComponentContext;
import org.apache.struts.tiles.Controller;

/**
 * Extends Action so that perform can call saveErrors, which stores the errors on the request for
 * the page to display.
 */
public class DocumentReviewController extends Action implements Controller {

    public static final String REVIEW_LIST = "reviewList";

    @Override
    public void perform(ComponentContext tileContext, HttpServletRequest request, HttpServletResponse response,
            ServletContext servletContext) throws ServletException, IOException {
        ActionErrors errors = new ActionErrors();

        DocumentService docMan = ServiceUtil.getDocumentService();
        AccessControl.populatePermissionMap(request, DocumentType.CATEGORY_EDIT.EDIT);
        try {
            DocumentReviewList reviewList = docMan.listReviews(RequestUtil.getItemPath(request),
                    new UserSessionKey[] { SessionManager.getUserSessionKey(request) });
            DataListUtil.prepareDataList(request, "docman", REVIEW_LIST, reviewList);
        }
        catch (RBACPermissionDeniedException e) {
            // The global-message key attaches the error to the page as a whole rather than to a
            // form field.
            errors.add("org.apache.struts.action.GLOBAL_MESSAGE", new ActionMessage("error.permission-denied.title"));
            saveErrors(request, errors);
        }
        catch (PermissionDeniedException e) {
            // As in the RBAC case, the message is the fixed resource key; the exception's text
            // is not a key.
            errors.add("org.apache.struts.action.GLOBAL_MESSAGE", new ActionMessage("error.permission-denied.title"));
            saveErrors(request, errors);
        }
    }

}
