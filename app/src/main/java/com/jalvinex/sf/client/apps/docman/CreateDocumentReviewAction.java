/*
 * Serves the page for starting a review of the current document version, forwarding to "404" when
 * document reviews are disabled. On first display, required reviewers are prefilled from the
 * project's "Default_Document_Reviewers" preference. On submit it parses the comma-separated
 * reviewer id lists and rejects an id that appears in both. It then validates the due date,
 * converts the ids to usernames and creates the review. Validation failures go back to the input
 * form with field errors, and success forwards with the "review" tab selected.
 */
package com.jalvinex.sf.client.apps.docman;

import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.common.exceptions.InvalidUsernameException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.ObjectAlreadyExistsException;
import com.galroto.ctf.common.exceptions.PermissionDeniedException;
import com.galroto.ctf.document.service.DocumentService;
import com.jalvinex.sf.client.struts.AbstractAction;
import com.jalvinex.sf.client.util.SessionMessages;
import com.jalvinex.sf.common.util.DateUtil;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.docman.DocumentDO;
import com.jalvinex.sf.server.services.docman.DocumentReviewDO;
import com.jalvinex.sf.server.services.docman.InvalidDueDateException;
import com.jalvinex.sf.server.services.docman.InvalidOptionalReviewerException;
import com.jalvinex.sf.server.services.docman.ReviewerRequiredException;
import com.jalvinex.sf.server.types.DocumentFolderKey;
import com.jalvinex.sf.server.types.DocumentType;
import com.jalvinex.sf.server.types.ItemPath;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.text.ParseException;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;

public class CreateDocumentReviewAction extends AbstractAction {

    /**
     * Each validation step saves its errors and returns at once, so later steps see only input
     * that passed the earlier ones.
     */
    public ActionForward protectedExecute (ActionMapping mapping, ActionForm form,
                                           HttpServletRequest req, HttpServletResponse res)
            throws ObjectAlreadyExistsException, InvalidUsernameException, ReviewerRequiredException,
            PermissionDeniedException, NoSuchObjectException {
        if (isDisableDocumentReview()) {
            return findForward(mapping, "404");
        }
        CreateDocumentReviewForm formBean = (CreateDocumentReviewForm) form;
        ItemPath docPath = getItemPath();
        DocumentService docMan = ServiceUtil.getDocumentService();
        DocumentDO documentData = docMan.getDocumentData(docPath, new UserSessionKey[] {getSessionKey()});
        // The document is loaded before the submit check so both branches can use its current
        // version and file URL.
        req.setAttribute("reviewOperation" , DocumentType.CATEGORY_VIEW.VIEW);

        // A document with a file URL gets the attach checkbox hidden on the page.
        if (!StringUtil.isEmpty(documentData.getFileUrl())) {
            req.setAttribute("hideAttachCheckbox", Boolean.TRUE);
        }

        ActionErrors errors = new ActionErrors();
        if (isSubmitted()) {
            // Ids are split on commas, trimmed, and blanks are dropped; the HashSet removes
            // duplicates. Example: " u1, u2,,u1" gives {u1, u2}. The raw string is echoed back so
            // the page can redisplay it.
            String[] reqReviewerUserIds = formBean.getRequiredReviewers().split(",");
            req.setAttribute("requiredReviewers", formBean.getRequiredReviewers());
            HashSet requiredReviewers = new HashSet();
            for (int i = 0; i < reqReviewerUserIds.length; i++) {
                String reqReviewerUserId = reqReviewerUserIds[i];
                if (!StringUtil.isEmpty(reqReviewerUserId)) {
                    requiredReviewers.add(reqReviewerUserId.trim());
                }
            }

            String[] optionalReviewerUserIds = formBean.getOptionalReviewers().split(",");
            req.setAttribute("optionalReviewers", formBean.getOptionalReviewers());
            HashSet optionalReviewers = new HashSet();
            for (int i = 0; i < optionalReviewerUserIds.length; i++) {
                String optionalReviewerUserId = optionalReviewerUserIds[i];
                if (!StringUtil.isEmpty(optionalReviewerUserId)) {
                    optionalReviewerUserId = optionalReviewerUserId.trim();
                    // The first optional id that is also required stops processing with an error
                    // on the optional field, before the due date is even parsed.
                    if (requiredReviewers.contains(optionalReviewerUserId)) {
                        errors.add("optionalReviewers", new ActionMessage("error.user.optional.and.required"));
                        saveErrors(req, errors);
                        return (findInputForward(mapping));
                    }
                    optionalReviewers.add(optionalReviewerUserId);
                }
            }

            Date dueDate;
            try {
                // A due date that cannot be parsed becomes a field error rather than an exception.
                dueDate = DateUtil.convertStringToRoundedDate(formBean.getDueDate(), true, req, false);
            } catch (ParseException pe) {
                errors.add("dueDate", new ActionMessage("error.invalid-date-format"));
                saveErrors(req, errors);
                return (findInputForward(mapping));
            }
            Date today = new Date();
            // Compared with the current moment; a parsed date earlier than now is rejected as
            // past.
            if (dueDate.before(today)) {
                errors.add("dueDate", new ActionMessage("error.due-date-past"));
                saveErrors(req, errors);
                return (findInputForward(mapping));
            }

            try {
                boolean attachDocument = true;
                // The attach flag is true for any non-empty form value (for example "on") and
                // false only when the value is empty.
                if (StringUtil.isEmpty(formBean.getAttachDocument())) {
                    attachDocument = false;
                }
                // Reviewers are entered as user ids, but createReview is given usernames, so both
                // sets are converted here.
                String[] requiredReviewerUsernames = getUserService().getUsernames(
                                (String[]) requiredReviewers.toArray(new String[requiredReviewers.size()]),
                                new UserSessionKey[]{getSessionKey()});
                String[] optionalReviewerUsernames = getUserService().getUsernames(
                                (String[]) optionalReviewers.toArray(new String[optionalReviewers.size()]),
                                new UserSessionKey[]{getSessionKey()});
                try {
                    // The due date is parsed a second time with parseDisplayDate; a ParseException
                    // from that call is caught by the outer catch below.
                    DocumentReviewDO reviewData =
                            ServiceUtil.getDocumentService().createReview(docPath, documentData.getCurrentVersion(),
                            formBean.getTitle(), formBean.getDescription(),
                            DateUtil.parseDisplayDate(formBean.getDueDate(), req),
                            requiredReviewerUsernames, optionalReviewerUsernames,
                            attachDocument,
                            new UserSessionKey[]{getSessionKey()});
                    SessionMessages.addSessionMessage(req, "message.documentReview.created.success");
                    // The new review's id is stored as the session result alongside the success
                    // message.
                    SessionMessages.addSessionResult(req, reviewData.getId());
                } catch (InvalidOptionalReviewerException oe) {
                    errors.add("optionalReviewers", new ActionMessage("error.user.optional.and.required"));
                } catch (InvalidDueDateException dde) {
                    errors.add("dueDate", new ActionMessage("error.due-date-past"));
                }
                if (!errors.isEmpty()) {
                    saveErrors(req, errors);
                    return (findInputForward(mapping));
                }
                // The success forward carries selectedTab=review so the next page opens on the
                // review tab.
                Map reqAttr = new HashMap();
                reqAttr.put("selectedTab", "review");
                return (findForward(mapping, "success", reqAttr));
            } catch (ParseException pe) {
                ActionMessage error = new ActionMessage("errors.dateformat");
                errors.add("errors.dateformat", error);
                saveErrors(req, errors);
            }
        } else {
            // The preference is read on the document root folder key, which is cast to
            // DocumentFolderKey so its object type can be passed.
            DocumentFolderKey dfKey = (DocumentFolderKey) getDocumentRootFolderKey(docPath.getProjectPathString());
            String requsers =
                    (String) ServiceUtil.getCoreService().getPreferenceValue(dfKey.getObjectType(), null, dfKey,
                            "Default_Document_Reviewers", new UserSessionKey[] {getSessionKey()});
            formBean.setRequiredReviewers(requsers);
            req.setAttribute("requiredReviewers", requsers);
        }
        // Reached on first display and after the date-format failure above.
        return findForward(mapping, "create");
    }
}
