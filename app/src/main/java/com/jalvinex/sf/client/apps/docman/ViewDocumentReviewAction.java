/*
 * Prepares one document review for display. It loads the review named by the URL, the document
 * version under review and the review's creator. It also works out whether the current user is a
 * reviewer and which required and optional reviewers are still outstanding, putting each on the
 * request before forwarding to "view". If the review or its document cannot be loaded, the user
 * goes to the 404 forward with a message. The static helpers decide who may act on a review, and
 * checkCanClose throws instead of returning false.
 */
package com.jalvinex.sf.client.apps.docman;

import com.galroto.ctf.common.exceptions.InvalidUsernameException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.PermissionDeniedException;
import com.galroto.ctf.document.service.DocumentService;
import com.jalvinex.sf.client.common.access.AccessControl;
import com.jalvinex.sf.client.struts.AbstractAction;
import com.jalvinex.sf.client.util.SessionMessages;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.core.InvalidPathException;
import com.jalvinex.sf.server.services.docman.DocumentDO;
import com.jalvinex.sf.server.services.docman.DocumentReviewDO;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.services.user.UserList;
import com.jalvinex.sf.server.types.DocumentReviewKey;
import com.jalvinex.sf.server.types.DocumentType;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.ProjectType;
import com.jalvinex.sf.server.types.UserSessionKey;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * An action which prepares a Document Review for viewing on ViewDocumentReview.jsp.
 */
public class ViewDocumentReviewAction extends AbstractAction {

    public ViewDocumentReviewAction() {
        super();
    }

    @Override
    public ActionForward protectedExecute(ActionMapping actionMapping,
                                          ActionForm actionForm,
                                          HttpServletRequest httpServletRequest,
                                          HttpServletResponse httpServletResponse)
            throws NoSuchObjectException, PermissionDeniedException {
        // With document review turned off, every review page gives the 404 forward before any
        // lookup.
        if (isDisableDocumentReview()) {
            return findForward(actionMapping, "404");
        }
        DocumentService docMan = ServiceUtil.getDocumentService();
        DocumentReviewKey key = new DocumentReviewKey(getItemData());
        // The key is set as the audit object before the review is loaded, so it is present even
        // when loading fails.
        httpServletRequest.setAttribute("auditObject", key);
        DocumentReviewDO reviewData = null;
        try {
            reviewData = docMan.getDocumentReviewData(key,
                  new UserSessionKey[] {getSessionKey()});
        } catch (Exception e) {
            // Any failure to load the review, not just deletion, is reported as a deleted document
            // and sent to the 404 forward.
            SessionMessages.addSessionMessage(httpServletRequest, "ViewDocumentReviewAction.document_deleted.error");
            return findForward(actionMapping,"404");
        }
        httpServletRequest.setAttribute("review", reviewData);
        httpServletRequest.setAttribute("pageTitle", reviewData.getTitle());
        httpServletRequest.setAttribute("currentItemGuid", reviewData.getId().getGuid());

        UserDO creator = null;
        try {
            creator = getUserService().getUserData(
              reviewData.getCreatedBy(), new UserSessionKey[] { getSessionKey() });
        } catch (InvalidUsernameException e) {
            SessionMessages.addSessionMessage(httpServletRequest, "ViewDocumentReviewAction.invalid_createdBy_username");
            // An unknown creator username does not stop the page: a message is queued, and the
            // user record from getNobodyUserData is shown instead.
            creator = getUserService().getNobodyUserData(new UserSessionKey[] { getSessionKey() });
        }
        httpServletRequest.setAttribute("creatorFullname", creator.getFullName());

        DocumentDO documentData = null;
        try {
            // Loads the document at the version the review was created against, not its current
            // version, using the item path from the URL.
            documentData =  docMan.getDocumentData(this.getItemPath(), reviewData.getDocumentVersion(), new UserSessionKey[] {getSessionKey()});
        } catch (InvalidPathException e) {
            SessionMessages.addSessionMessage(httpServletRequest, "ViewDocumentReviewAction.document_deleted.error");
            return findForward(actionMapping,"404");
        }
        httpServletRequest.setAttribute("document", documentData);

        boolean isReviewer = docMan.isReviewer((DocumentReviewKey) reviewData.getId(),
                getUserName(), new UserSessionKey[] { getSessionKey() });
        httpServletRequest.setAttribute("isReviewer", isReviewer);

        UserList requiredReviewers = docMan.getOutstandingRequiredReviewers(key,
                new UserSessionKey[] { getSessionKey() });
        httpServletRequest.setAttribute("requiredReviewers", requiredReviewers);

        UserList optionalReviewers = docMan.getOutstandingOptionalReviewers(key,
                new UserSessionKey[] { getSessionKey() });
        httpServletRequest.setAttribute("optionalReviewers", optionalReviewers);


        // Search for creator and site admins of the project
        try {
            UserDO currentUser = getUserData();
            if (null != currentUser) {
                // "canClose" is set only when a user record is found; without one the attribute
                // stays unset.
                httpServletRequest.setAttribute("canClose", canClose(reviewData, getProjectPath()));
            }
        } catch (InvalidUsernameException e) {
            // getUserData() shouldn't throw InvalidUsernameException this time since
            // the user already logged in. Just ignore.
        }

        AccessControl.populatePermissionMap(httpServletRequest,
                DocumentType.CATEGORY_EDIT.EDIT);

        return findForward(actionMapping, "view");
    }

    /**
     * Whether the current user may edit, remind about or close the review: its creator, a super
     * user or a holder of the project's admin permission.
     */
    static boolean canClose(DocumentReviewDO reviewData, ProjectPath projectPath) throws InvalidUsernameException {
        UserDO currentUser = getUserData();
        // The checks run in order and stop at the first that passes, so the permission service is
        // queried only for a user who is neither the review's creator nor a super user.
        return currentUser.getUsername().equals(reviewData.getCreatedBy())
            || currentUser.getIsSuperUser()
            || getAccessControlService().hasPermission(currentUser.getUsername(),
            projectPath, ProjectType.CATEGORY_ADMIN.ADMIN,
            projectPath, new UserSessionKey[] { getSessionKey() });
    }

    /**
     * Loads the review and refuses it to a user who may not edit, remind about or close it.
     */
    static DocumentReviewDO checkCanClose(DocumentReviewKey key, ProjectPath projectPath)
            throws NoSuchObjectException, PermissionDeniedException, InvalidUsernameException, RBACPermissionDeniedException {
        // The review is loaded with the caller's session before the permission test, and the same
        // object is returned so callers need not fetch it again.
        DocumentReviewDO reviewData = ServiceUtil.getDocumentService().getDocumentReviewData(key,
                new UserSessionKey[] { getSessionKey() });
        if (!canClose(reviewData, projectPath)) {
            // A refusal surfaces as RBACPermissionDeniedException rather than as a false result.
            throw new RBACPermissionDeniedException();
        }
        return reviewData;
    }

    @Override
    protected boolean isTrackableAction() {
        return true;
    }
}
