/*
 * Lets a user with global view permission email every user returned for the project admin
 * permission. A request that is not submitted shows the form. A submission checks the body length,
 * sends one message to the whole recipient list, and returns to the list page with a success
 * message.
 */
package com.jalvinex.sf.client.apps.sfmain;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.text.StringUtil;
import com.jalvinex.sf.client.struts.AbstractAction;
import com.jalvinex.sf.client.util.SessionManager;
import com.jalvinex.sf.client.util.SessionMessages;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.search.SearchQuerySyntaxException;
import com.jalvinex.sf.server.services.user.UserList;
import com.jalvinex.sf.server.types.ProjectType;
import com.jalvinex.sf.server.types.UserSessionKey;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;

/**
 * Action for sending mail to project administrators.
 *
 */
public class SendMailAction extends AbstractAction {
    // limit the length of email message content
    private static final int EMAIL_CONTENT_SIZE = 5000;

    /*
     * (non-Javadoc)
     * @see com.jalvinex.sf.client.struts.AbstractAction#protectedExecute(org.apache.struts.action.ActionMapping,
     *      org.apache.struts.action.ActionForm,
     *      javax.servlet.http.HttpServletRequest,
     *      javax.servlet.http.HttpServletResponse)
     */
    public ActionForward protectedExecute(
        ActionMapping mapping,
        ActionForm form,
        HttpServletRequest request,
        HttpServletResponse response) throws RBACPermissionDeniedException {

        // Checked before anything else, for both showing and submitting the form.
        requireGlobalViewPerm();
        UserSessionKey sessionKey = SessionManager.getUserSessionKey(request);
        ActionErrors errors = new ActionErrors();

        if (isSubmitted()) {
            SendMailForm mailForm = (SendMailForm) form;

            // set local variables to the input to avoid retrieving it
            // again from mailForm
            String subject = mailForm.getSubject().trim();
            String mailContent = mailForm.getMailContent().trim();

            // check for the size of email content
            if (!StringUtil.isEmptyContents(mailContent)
                && (mailContent.length() > EMAIL_CONTENT_SIZE)) {
                // The limit applies to the trimmed body, so 5000 characters pass and 5001 fail. A
                // failure returns to the input page with the error instead of sending anything.
                errors.add(
                    "emailContentSizeExceeds",
                    new ActionMessage("error.emailContent.sizeExceeds"));
                saveErrors(request, errors);
                return findInputForward(mapping);
            }

            // Recipients come from the access control service listing for
            // ProjectType.CATEGORY_ADMIN.ADMIN. The messaging service then sends the trimmed
            // subject and body to that whole list in one call.
            try {
                // get all users with project admin permission
                UserList recipients = getAccessControlService()
                    .listUsersWithGeneralPermissionNoDefaultAccess(
                        ProjectType.CATEGORY_ADMIN.ADMIN,
                        new UserSessionKey[] {sessionKey });
                ServiceUtil.getMessagingService().sendEmailToUsers(
                    subject,
                    mailContent,
                    recipients,
                    new UserSessionKey[] {sessionKey });
            }
            catch (SearchQuerySyntaxException e) {
                // A search syntax failure from either call is rethrown unchecked, so no success
                // message is added.
                throw new SfSystemException(e);
            }
            // Stored in the session under the sfmain group so it survives the forward to showList.
            SessionMessages.addSessionMessage(
                request,
                "sfmain",
                "send_mail.success");
            return findForward(mapping, "showList");
        }

        // A request that is not submitted just shows the mail form.
        return findForward(mapping, "sendMail");
    }
}
