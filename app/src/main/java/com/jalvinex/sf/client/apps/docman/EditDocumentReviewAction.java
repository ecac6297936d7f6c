/*
 * Struts action that shows and saves the edit form of a document review. The review key comes from
 * the URL's item data. If document review is disabled, the action answers with the "404" forward.
 * On submit, it parses comma-separated reviewer ids, rejects overlaps between required and
 * optional reviewers and due dates in the past, converts the ids to usernames and calls the
 * document service to edit the review. Every submitted path returns early. Otherwise the form is
 * filled from the stored review and the "edit" forward is shown. The object-type hook resolves the
 * review's type from the same item data.
 */
package com.jalvinex.sf.client.apps.docman;

import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.common.exceptions.InvalidUsernameException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.PermissionDeniedException;
import com.galroto.ctf.common.exceptions.VersionMismatchException;
import com.galroto.ctf.document.service.DocumentService;
import com.jalvinex.sf.client.struts.AbstractAction;
import com.jalvinex.sf.client.util.InvalidUrlException;
import com.jalvinex.sf.client.util.SessionMessages;
import com.jalvinex.sf.common.util.DateUtil;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.docman.DocumentReviewDO;
import com.jalvinex.sf.server.services.docman.InvalidDueDateException;
import com.jalvinex.sf.server.services.docman.InvalidOptionalReviewerException;
import com.jalvinex.sf.server.services.docman.ReviewerRequiredException;
import com.jalvinex.sf.server.types.DocumentReviewKey;
import com.jalvinex.sf.server.types.DocumentType;
import com.jalvinex.sf.server.types.ItemPath;
import com.jalvinex.sf.server.types.ObjectType;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.text.ParseException;
import java.util.Date;
import java.util.HashSet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;

/**
 * Displays and saves the edit form of a document review.
 */
public class EditDocumentReviewAction extends AbstractAction {

    @Override
    public ActionForward protectedExecute(ActionMapping actionMapping, ActionForm actionForm,
            HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse)
            throws InvalidUsernameException, ReviewerRequiredException, NoSuchObjectException,
            VersionMismatchException, PermissionDeniedException, RBACPermissionDeniedException {
        if (isDisableDocumentReview()) {
            // prevent users from guessing urls for this function
            return findForward(actionMapping, "404");
        }

        // The review data returned here is only used further down, to prefill the form when
        // nothing was submitted.
        CreateDocumentReviewForm reviewForm = (CreateDocumentReviewForm) actionForm;
        DocumentService docMan = ServiceUtil.getDocumentService();
        DocumentReviewKey key = new DocumentReviewKey(getItemData());
        DocumentReviewDO reviewData = ViewDocumentReviewAction.checkCanClose(key, getProjectPath());

        // Marks the page as a review view operation for the rendered form.
        httpServletRequest.setAttribute("reviewOperation", DocumentType.CATEGORY_VIEW.VIEW);

        ActionErrors errors = new ActionErrors();
        if (isSubmitted()) {
            // Parse the optional and required reviewers
            String[] reqReviewerUserIds = reviewForm.getRequiredReviewers().split(",");
            // The set drops duplicates and blank entries. For example, "u1, u2,,u1" gives {"u1",
            // "u2"}. Each id is trimmed after the emptiness check.
            HashSet requiredReviewers = new HashSet();
            for (int i = 0; i < reqReviewerUserIds.length; i++) {
                String reqReviewerUserId = reqReviewerUserIds[i];
                if (!StringUtil.isEmpty(reqReviewerUserId)) {
                    requiredReviewers.add(reqReviewerUserId.trim());
                }
            }
            String[] optionalReviewerUserIds = reviewForm.getOptionalReviewers().split(",");
            HashSet optionalReviewers = new HashSet();

            for (int i = 0; i < optionalReviewerUserIds.length; i++) {
                String optionalReviewerUserId = optionalReviewerUserIds[i];
                if (!StringUtil.isEmpty(optionalReviewerUserId)) {
                    optionalReviewerUserId = optionalReviewerUserId.trim();
                    // A user listed as both required and optional ends parsing at once. Unlike the
                    // later errors, this one returns to the mapping's input forward instead of
                    // "edit".
                    if (requiredReviewers.contains(optionalReviewerUserId)) {
                        errors.add("optionalReviewers", new ActionMessage("error.user.optional.and.required"));
                        saveErrors(httpServletRequest, errors);
                        return findInputForward(actionMapping);
                    }
                    optionalReviewers.add(optionalReviewerUserId);
                }
            }

            // Any due date before today should not be allowed.
            try {
                // The entered date is compared with the current moment after DateUtil's rounded
                // conversion. An unparseable value jumps to the ParseException handler below.
                Date dueDate = DateUtil.convertStringToRoundedDate(reviewForm.getDueDate(), true,
                        httpServletRequest, false);
                Date today = new Date();
                if (dueDate.before(today)) {
                    errors.add("dueDate", new ActionMessage("error.due-date-past"));
                    saveErrors(httpServletRequest, errors);
                    return findForward(actionMapping, "edit");
                }
                // Edit document review
                String[] requiredReviewerUsernames = getUserService().getUsernames(
                        (String[]) requiredReviewers.toArray(new String[requiredReviewers.size()]),
                        new UserSessionKey[] {getSessionKey()});
                String[] optionalReviewerUsernames = getUserService().getUsernames(
                        (String[]) optionalReviewers.toArray(new String[optionalReviewers.size()]),
                        new UserSessionKey[] {getSessionKey()});
                // The due date is parsed again here with parseDisplayDate, separately from the
                // rounded value used for the past-date check.
                docMan.editReview(key, reviewForm.getTitle(), requiredReviewerUsernames, optionalReviewerUsernames,
                        DateUtil.parseDisplayDate(reviewForm.getDueDate(), httpServletRequest),
                        new UserSessionKey[] {getSessionKey()});

                // Send a success message and redirect
                SessionMessages.addSessionMessage(httpServletRequest, "message.documentReview.edit.success");
                return findForward(actionMapping, "success");
            } catch (ParseException pe) {
                errors.add("dueDate", new ActionMessage("error.invalid-date-format"));
                saveErrors(httpServletRequest, errors);
                return findForward(actionMapping, "edit");
            } catch (InvalidOptionalReviewerException ie) {
                errors.add("optionalReviewers", new ActionMessage("error.user.optional.and.required"));
            } catch (InvalidDueDateException ie) {
                errors.add("dueDate", new ActionMessage("error.due-date-past"));
            }

            // This is reached only after one of the two service catches above, so it always saves
            // the errors and returns to the edit page.
            if (!errors.isEmpty()) {
                saveErrors(httpServletRequest, errors);
                return findForward(actionMapping, "edit");
            }
        }

        // Otherwise, just display the form and fill the fields
        reviewForm.setTitle(reviewData.getTitle());
        // The stored due date is formatted for the request's display settings so the form shows it
        // in the user's format.
        reviewForm.setDueDate(DateUtil.formatDisplayDate(reviewData.getDueDate(), httpServletRequest));

        return findForward(actionMapping, "edit");
    }

    /**
     * Returns the review's object type when both an item path and non-empty item data are present,
     * and null otherwise. A missing review or a denied lookup is reported as an invalid URL.
     */
    protected ObjectType getRequestedObjectType(HttpServletRequest request) {
        DocumentService docman = ServiceUtil.getDocumentService();
        ItemPath itemPath = getItemPath();
        String objectId = getItemData();
        DocumentReviewDO reviewData;
        if (itemPath != null && !StringUtil.isEmpty(objectId)) {
            try {
                reviewData = docman.getDocumentReviewData(new DocumentReviewKey(objectId),
                        new UserSessionKey[] {getSessionKey()});
                return reviewData.getType();
            } catch (NoSuchObjectException noe) {
                throw new InvalidUrlException(request.getRequestURI());
            } catch (PermissionDeniedException pe) {
                throw new InvalidUrlException(request.getRequestURI());
            }
        } else {
            return null;
        }
    }
}
