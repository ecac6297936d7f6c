/*
 * Opens the document-review item that the request parameter objid names. The review is loaded
 * first and its document version key is then used to load the document, so the two service calls
 * must run in that order. The document's path and the review id are stored on the request for the
 * view. getRequestedObjectType loads the same review a second time to report its object type, and
 * turns a missing id or a failed lookup into an InvalidUrlException.
 */
package com.jalvinex.sf.client.apps.docman;

import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.PermissionDeniedException;
import com.galroto.ctf.document.service.DocumentService;
import com.jalvinex.sf.client.struts.AbstractAction;
import com.jalvinex.sf.client.struts.RequestProcessor;
import com.jalvinex.sf.client.util.InvalidUrlException;
import com.jalvinex.sf.client.util.SessionMessages;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.docman.DocumentDO;
import com.jalvinex.sf.server.services.docman.DocumentReviewDO;
import com.jalvinex.sf.server.types.DocumentReviewKey;
import com.jalvinex.sf.server.types.ObjectType;
import com.jalvinex.sf.server.types.UserSessionKey;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class GoToDocumentReviewAction extends AbstractAction
{
    //
    // AbstractAction implementation
    //

    public ActionForward protectedExecute(ActionMapping mapping,
                                          ActionForm f,
                                          HttpServletRequest request,
                                          HttpServletResponse response)
            throws NoSuchObjectException, PermissionDeniedException
    {
        // If document reviews are disabled then send the user to the 404 page
        if (isDisableDocumentReview())
        {
            // When reviews are turned off the action stops here, before any service call or
            // parameter check.
            return findForward(mapping, "404");
        }

        DocumentService docMan = ServiceUtil.getDocumentService();

        String reviewId = request.getParameter("objid");
        if (StringUtil.isEmpty(reviewId))
        {
            // A missing or empty objid is reported as a bad URL rather than as a lookup failure.
            throw new InvalidUrlException(request.getRequestURI());
        }

        DocumentReviewKey key = new DocumentReviewKey(reviewId);
        DocumentReviewDO reviewData = null;
        DocumentDO documentData = null;
        try
        {
            // The document key is not in the request. It comes from the review's version key, so
            // this call must come before the document lookup.
            reviewData = docMan.getDocumentReviewData(key, new UserSessionKey[]{getSessionKey()});
            documentData = docMan.getDocumentData(reviewData.getDocumentVersionKey(), new UserSessionKey[]{getSessionKey()});
        }
        catch (Exception e)
        {
            // Any failure here is treated as the reviewed document having been deleted.
            SessionMessages.addSessionMessage(request, "ViewDocumentReviewAction.document_deleted.error");
            // Every exception from either lookup, including a permission denial, ends here. The
            // user gets the "document deleted" session message and the 404 forward.
            return findForward(mapping,"404");
        }
        
        // documentData is always set at this point, because any failure above has already
        // returned.
        RequestProcessor.setItemPath(request, documentData.getPath());
        RequestProcessor.setItemData(request, reviewId);

        return findForward(mapping, "success");
    }

    /**
     * Gets the objectType of a Document Review
     */
    protected ObjectType getRequestedObjectType(HttpServletRequest request)
    {
        // Repeats the objid check from protectedExecute, so a missing id fails the same way
        // whichever method runs first.
        String reviewId = request.getParameter("objid");
        if (StringUtil.isEmpty(reviewId))
        {
            throw new InvalidUrlException(request.getRequestURI());
        }
        DocumentService docman = ServiceUtil.getDocumentService();
        try {
            DocumentReviewDO doc = docman.getDocumentReviewData(new DocumentReviewKey(reviewId), new UserSessionKey[]{getSessionKey()});
            return doc.getType();
        } catch (NoSuchObjectException e) {
            // A missing review and a denied review both surface as the same invalid-URL error, so
            // the caller cannot tell them apart.
            throw new InvalidUrlException(request.getRequestURI());
        } catch (PermissionDeniedException e) {
            throw new InvalidUrlException(request.getRequestURI());
        }
    }
}
