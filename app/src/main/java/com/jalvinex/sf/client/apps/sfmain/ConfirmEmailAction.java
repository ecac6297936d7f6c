/*
 * Confirms a pending email change from a link that carries username and hashcode parameters. The
 * hashcode is compared with the verification code the user service holds for that user. On a match
 * the service is asked to apply the pending email, a success message is stored in the session, and
 * control forwards to the confirm mapping with the username as a parameter. A missing parameter or
 * a mismatch forwards to the fail mapping without any message.
 */
package com.jalvinex.sf.client.apps.sfmain;

import com.galroto.ctf.common.exceptions.InvalidUsernameException;
import com.galroto.ctf.common.exceptions.NoPendingChangesException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.VersionMismatchException;
import com.jalvinex.sf.client.common.BundledActionMessage;
import com.jalvinex.sf.client.struts.AbstractAction;
import com.jalvinex.sf.client.util.SessionMessages;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Action to confirm that a user's email address is valid.
 */
public class ConfirmEmailAction extends AbstractAction
{

    @Override
    public ActionForward protectedExecute(ActionMapping actionMapping, ActionForm actionForm,
            HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse)
            throws InvalidUsernameException, NoSuchObjectException, VersionMismatchException,
            NoPendingChangesException {
        String username = httpServletRequest.getParameter("username");
        String hashcode = httpServletRequest.getParameter("hashcode");
        if (username != null && hashcode != null) {
            UserDO userDO = getUserService().getUserData(username, new UserSessionKey[] { getSessionKey() });
            // The code is looked up with the username stored in the fetched record, not with the
            // raw request parameter.
            String currentEmailVerificationCode = getUserService().getEmailVerificationCode(userDO.getUsername(),
                    new UserSessionKey[] { getSessionKey() });
            // This is an exact, case-sensitive comparison; a null stored code never matches,
            // because equals on a non-null hashcode returns false for null.
            if (hashcode.equals(currentEmailVerificationCode)) {
                getUserService().setPendingEmail(username, new UserSessionKey[] { getSessionKey() });
                SessionMessages.addSessionMessage(httpServletRequest, new BundledActionMessage(
                        "sfmain.confirm_email.success", "sfmain"));
                // The username travels as a forward parameter to the confirm target, alongside the
                // session message added above.
                Map forwardParameters = new HashMap();
                forwardParameters.put("username", username);
                return findForward(actionMapping, "confirm", forwardParameters);
            } else {
                return actionMapping.findForward("fail");
            }
        } else {
            // Both parameters are required; either one absent goes straight to fail without a
            // lookup.
            return actionMapping.findForward("fail");
        }
    }
}
