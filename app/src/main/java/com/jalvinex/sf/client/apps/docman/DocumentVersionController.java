/*
 * Serves the document versions tile. On a submitted request it first makes the posted version the
 * document's current version; then, on every request, it lists all versions and the reviews
 * grouped by version. The edit permission map is populated first, so both paths have it. Update
 * failures are rethrown wrapped in SfSystemException, while an RBAC denial during listing is saved
 * as a global error message.
 */
package com.jalvinex.sf.client.apps.docman;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.common.exceptions.InvalidTagException;
import com.galroto.ctf.common.exceptions.InvalidUsernameException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.PermissionDeniedException;
import com.galroto.ctf.common.exceptions.VersionMismatchException;
import com.galroto.ctf.document.service.DocumentService;
import com.jalvinex.sf.client.common.access.AccessControl;
import com.jalvinex.sf.client.struts.RequestProcessor;
import com.jalvinex.sf.client.util.SessionManager;
import com.jalvinex.sf.common.util.RequestUtil;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.docman.DocumentDO;
import com.jalvinex.sf.server.services.docman.DocumentFieldRequiredException;
import com.jalvinex.sf.server.services.docman.DocumentList;
import com.jalvinex.sf.server.services.docman.DocumentReviewList;
import com.jalvinex.sf.server.services.docman.DocumentReviewRow;
import com.jalvinex.sf.server.services.docman.InvalidDocumentAssociationException;
import com.jalvinex.sf.server.services.docman.InvalidDocumentAssociationStatusException;
import com.jalvinex.sf.server.services.docman.InvalidDocumentContentException;
import com.jalvinex.sf.server.services.field.FieldException;
import com.jalvinex.sf.server.services.field.FieldValueLengthException;
import com.jalvinex.sf.server.services.field.InvalidFieldValueException;
import com.jalvinex.sf.server.services.field.TransitionViolationException;
import com.jalvinex.sf.server.services.search.SearchQuerySyntaxException;
import com.jalvinex.sf.server.types.DocumentType;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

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
 * Extends Action so that perform can use saveErrors for the permission message.
 */
public class DocumentVersionController extends Action implements Controller {

    public static final String REVIEW_LIST = "reviewList";

    @Override
    public void perform(ComponentContext tileContext, HttpServletRequest request, HttpServletResponse response,
            ServletContext servletContext) throws ServletException, IOException {

        DocumentService docMan = ServiceUtil.getDocumentService();

        ActionErrors errors = new ActionErrors();

        UserSessionKey userSessionKey = SessionManager.getUserSessionKey(request);

        AccessControl.populatePermissionMap(request, DocumentType.CATEGORY_EDIT.EDIT);

        // on submit, make the chosen version the current version of the document
        if (RequestProcessor.isSubmitted(request)) {
            // Reads the full document data, changes only the current version and writes it back,
            // so the other fields are saved as they were read.
            try {
                DocumentDO docData = docMan.getDocumentData(RequestUtil.getItemPath(request),
                        new UserSessionKey[] { userSessionKey });

                // versionNumber must be a decimal integer, so "3" becomes version 3. A missing or
                // non-numeric value makes parseInt throw NumberFormatException, which none of the
                // catches below handle.
                String currentVersionId = request.getParameter("versionNumber");

                int docVersionNumber = Integer.parseInt(currentVersionId);

                docData.setCurrentVersion(docVersionNumber);

                docMan.setDocumentData(docData, new UserSessionKey[] { userSessionKey });

            }
            catch (VersionMismatchException e) {
                // Each checked failure of the read or write is wrapped in SfSystemException, so a
                // failed update ends the request before any listing.
                throw new SfSystemException(e);
            }
            catch (NoSuchObjectException e) {
                throw new SfSystemException(e);
            }
            catch (InvalidUsernameException e) {
                throw new SfSystemException(e);
            }
            catch (FieldValueLengthException e) {
                throw new SfSystemException(e);
            }
            catch (InvalidDocumentContentException e) {
                throw new SfSystemException(e);
            }
            catch (InvalidDocumentAssociationException e) {
                throw new SfSystemException(e);
            }
            catch (InvalidDocumentAssociationStatusException e) {
                throw new SfSystemException(e);
            }
            catch (PermissionDeniedException e) {
                throw new SfSystemException(e);
            }
            catch (FieldException e) {
                throw new SfSystemException(e);
            }
            catch (InvalidFieldValueException e) {
				throw new SfSystemException(e);
			}
            catch (DocumentFieldRequiredException e) {
				throw new SfSystemException(e);
			}
            catch (TransitionViolationException e) {
				throw new SfSystemException(e);
			}
            catch ( InvalidTagException e )    {
            	throw new SfSystemException(e);
            }
        }

        try {

            // Listing runs after the optional update, so after a submit it reflects the new
            // current version.
            DocumentList documentVersionList = docMan.listDocumentVersions(RequestUtil.getItemPath(request), null,
                    new UserSessionKey[] { userSessionKey });
            request.setAttribute("documentVersionList", documentVersionList);

            DocumentReviewList reviewList = docMan.listReviews(RequestUtil.getItemPath(request),
                    new UserSessionKey[] { userSessionKey });

            // Groups reviews by getDocumentVersionKey into lists, in iteration order. For example,
            // rows r1 on v1, r2 on v2 and r3 on v1 give v1 to [r1, r3] and v2 to [r2]. Versions
            // without reviews get no entry, so a lookup for them returns null.
            Map versionReviews = new HashMap();
            Iterator iterator = reviewList.iterator();

            while (iterator.hasNext()) {
                DocumentReviewRow row = (DocumentReviewRow) iterator.next();

                // Relies on the version key's equals and hashCode to collect rows of the same
                // version into one list.
                if (versionReviews.containsKey(row.getDocumentVersionKey())) {
                    ArrayList reviewRowList = (ArrayList) versionReviews.get(row.getDocumentVersionKey());
                    reviewRowList.add(row);
                }
                else {
                    ArrayList reviewRowList = new ArrayList();
                    reviewRowList.add(row);
                    //add the new list to the map
                    versionReviews.put(row.getDocumentVersionKey(), reviewRowList);
                }
            }

            request.setAttribute("versionReviewsMap", versionReviews);

            request.setAttribute("openReview", "open");
            request.setAttribute("closedReview", "closed");

        }
        catch (RBACPermissionDeniedException e) {
            // If only the review listing is denied, documentVersionList is already set, but
            // versionReviewsMap and the open and closed strings are not.
            errors.add("org.apache.struts.action.GLOBAL_MESSAGE", new ActionMessage("error.permission-denied.title"));
            saveErrors(request, errors);
        }
        catch (SearchQuerySyntaxException e) {
            // Syntax and plain permission errors from listing are rethrown wrapped in
            // SfSystemException rather than shown as a message.
            throw new SfSystemException(e);
        }
        catch (PermissionDeniedException e) {
            throw new SfSystemException(e);
        }

    }

}
