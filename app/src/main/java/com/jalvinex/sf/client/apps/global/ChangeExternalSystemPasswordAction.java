/*
 * Handles a logged-in user's request to set their password for the external source-control
 * service. A submitted form must carry the user's current login password: it is re-verified with
 * the authentication service and only then sent, with a hash from PasswordUtil, to the SCM service
 * under the session's own username. A failed check returns to "edit" with an error, and an
 * unsubmitted request just shows "edit".
 */
package com.jalvinex.sf.client.apps.global;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.common.exceptions.InvalidPasswordException;
import com.galroto.ctf.common.exceptions.InvalidUsernameException;
import com.jalvinex.sf.client.struts.AbstractAction;
import com.jalvinex.sf.client.util.SessionMessages;
import com.jalvinex.sf.common.util.PasswordUtil;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.types.UserSessionKey;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;

public class ChangeExternalSystemPasswordAction extends AbstractAction {
    @Override
    public ActionForward protectedExecute(ActionMapping actionMapping, ActionForm actionForm, HttpServletRequest request,
            HttpServletResponse response) throws RBACPermissionDeniedException, InvalidPasswordException {
        // Only used on the failed-verification path, where it carries the single INVALID_PASSWORD
        // message to the page.
        ActionErrors errors = new ActionErrors();

        // Require that the user be logged in.
        if (!isLoggedIn()) {
            // Thrown before the form is read, so anonymous requests never reach either service.
            throw new RBACPermissionDeniedException();
        }

        if (isSubmitted()) {
            ChangeExternalSystemPasswordForm form = (ChangeExternalSystemPasswordForm) actionForm;
            // Username and session key both come from the session, never from the form, so a user
            // can only change their own external password.
            UserSessionKey key = getSessionKey();
            String username = getUserName();
            String password = form.getPassword();

            // Validate the password first.
            if (getAuthenticationService().verifyUserPassword(username.toCharArray(),
                    password.toCharArray(), new UserSessionKey[] {key})) {
                // Reached only when the typed password matches the user's login password, so the
                // external password is set to that same value.
                try {
                    ServiceUtil.getScmService().setPassword(username, password,
                            PasswordUtil.generatePasswordHash(password.toCharArray()),
                            new UserSessionKey[] {key});
                } catch (InvalidUsernameException e) {
                    // The username comes from the session, so an unknown-username failure is
                    // treated as a system error, not a user error.
                    throw new SfSystemException(e);
                }
                // Stored in the session rather than the request so the message survives the
                // forward to "success".
                SessionMessages.addSessionMessage(request, "set_password.message.success");

                clearSubmitted();
                return findForward(actionMapping, "success");
            }

            // Invalid password so send back to user.
            errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionMessage("error.INVALID_PASSWORD"));
            saveErrors(request, errors);
            // The submitted flag is cleared on both outcomes before forwarding.
            clearSubmitted();
            return findForward(actionMapping, "edit");
        } else {
            return findForward(actionMapping, "edit");
        }
    }
}
