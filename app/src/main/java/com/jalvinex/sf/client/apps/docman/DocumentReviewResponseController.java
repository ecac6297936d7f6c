/*
 * Loads the responses to one document review and stores them as the reviewResponses request
 * attribute for the tile. The review key is built from the request's item data, and the list is
 * fetched with the caller's session key. A permission denial is not shown on the page but rethrown
 * wrapped in SfSystemException.
 */
package com.jalvinex.sf.client.apps.docman;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.common.exceptions.PermissionDeniedException;
import com.galroto.ctf.document.service.DocumentService;
import com.jalvinex.sf.client.util.SessionManager;
import com.jalvinex.sf.common.util.RequestUtil;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.docman.ReviewResponseList;
import com.jalvinex.sf.server.types.DocumentReviewKey;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.io.IOException;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.tiles.ComponentContext;
import org.apache.struts.tiles.Controller;

public class DocumentReviewResponseController implements Controller {

    public static final String DOCUMENT_REVIEW_RESPONSE_LIST = "reviewResponses";

    @Override
    public void perform(ComponentContext tileContext, HttpServletRequest request, HttpServletResponse response,
            ServletContext servletContext) throws ServletException, IOException {
        // get document management service
        DocumentService docMan = ServiceUtil.getDocumentService();

        // build the document review key from the request item data
        DocumentReviewKey key = new DocumentReviewKey(RequestUtil.getItemData(request));
        try {
            ReviewResponseList reviewResponseList = docMan.listReviewResponses(key,
                    new UserSessionKey[] { SessionManager.getUserSessionKey(request.getSession()) });
            // Stored as a plain request attribute rather than through DataListUtil, so no list
            // filtering or navigation is set up for these responses.
            request.setAttribute(DOCUMENT_REVIEW_RESPONSE_LIST, reviewResponseList);
        }
        catch (PermissionDeniedException e) {
            throw new SfSystemException(e);
        }
    }
}
