/*
 * Shows and submits the reminder form for a document review. Each request first returns a 404
 * forward when document review is disabled, then builds the review key from the current item, runs
 * checkCanClose with the project path, and flags the page to hide the attach option when the
 * document has a file URL. On submit it sends the reminder email with the form's message and
 * attach choice and forwards to success; otherwise it puts the outstanding required and optional
 * reviewers on the request and shows the input page.
 */
package com.jalvinex.sf.client.apps.docman;

import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.common.exceptions.InvalidUsernameException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.PermissionDeniedException;
import com.galroto.ctf.document.service.DocumentService;
import com.jalvinex.sf.client.struts.AbstractAction;
import com.jalvinex.sf.client.util.SessionMessages;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.docman.DocumentDO;
import com.jalvinex.sf.server.services.user.UserList;
import com.jalvinex.sf.server.types.DocumentReviewKey;
import com.jalvinex.sf.server.types.ItemPath;
import com.jalvinex.sf.server.types.UserSessionKey;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * SendReviewReminderEmailAction manages sending an email to all users who are required or
 * optional reviewers of current document still needing to review.
 *
 */
public class SendReviewReminderEmailAction extends AbstractAction {

    public ActionForward protectedExecute(ActionMapping mapping, ActionForm form, HttpServletRequest request,
                                             HttpServletResponse httpServletResponse) throws NoSuchObjectException, PermissionDeniedException,
            InvalidUsernameException, RBACPermissionDeniedException {
        ActionForward forward;
        // The disabled test comes first, so no review or document data is read when review is off.
        if (isDisableDocumentReview()) {
            return findForward(mapping, "404");
        }
        // form is of type ReviewMessageForm
        ReviewMessageForm reviewForm = (ReviewMessageForm) form;
        ItemPath path = getItemPath();
        DocumentReviewKey reviewKey = new DocumentReviewKey(getItemData());
        // Runs before the document is read or any email is sent; if it throws, the request goes no
        // further.
        ViewDocumentReviewAction.checkCanClose(reviewKey, getProjectPath());
        DocumentService docMan = ServiceUtil.getDocumentService();
        DocumentDO documentData = docMan.getDocumentData(path,
                new UserSessionKey[] { getSessionKey() });
        // A document with a file URL sets hideAttachCheckbox to TRUE for the page; a null
        // document, or one without a file URL, leaves the attribute unset.
        if (documentData != null) {
            if (!StringUtil.isEmpty(documentData.getFileUrl())) {
                request.setAttribute("hideAttachCheckbox", Boolean.TRUE);
            }
        }
        if (isSubmitted()) {
            // Attaching is turned off only when attachDocument is empty by StringUtil's test; the
            // value is not read beyond that.
            boolean isAttachingDocument = true;
            if (StringUtil.isEmpty(reviewForm.getAttachDocument())) {
                isAttachingDocument = false;
            }
            docMan.sendReviewReminderEmail(path, reviewKey, reviewForm.getDescription(), isAttachingDocument,
                    new UserSessionKey[] { getSessionKey() });
            SessionMessages.addSessionMessage(request, "message.documentReview.reminderEmail.success");
            forward = findForward(mapping, "success");
        } else {
            // Only reviewers still outstanding are listed, stored as requiredReviewers and
            // optionalReviewers for the input page.
            UserList requiredReviewers = docMan.getOutstandingRequiredReviewers(reviewKey,
                    new UserSessionKey[] { getSessionKey() });
            request.setAttribute("requiredReviewers", requiredReviewers);
            UserList optionalReviewers = docMan.getOutstandingOptionalReviewers(reviewKey,
                    new UserSessionKey[] { getSessionKey() });
            request.setAttribute("optionalReviewers", optionalReviewers);
            forward = findInputForward(mapping);
        }
        return forward;
    }

}
