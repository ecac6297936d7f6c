/*
 * Activates a new account when the user follows the link sent at sign-up, which carries username
 * and hashcode parameters. Removed or disabled accounts are refused before the code is checked.
 * When the hashcode equals the activation code held by the user service, the account is set to
 * ACTIVE and saved, and save failures become field or global messages. On success any current
 * session is logged off, and request attributes mark the hash as confirmed and set /do/myPage as
 * the login return URL before forwarding to confirm.
 */
package com.jalvinex.sf.client.apps.sfmain;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.common.exceptions.IllegalUserModificationException;
import com.galroto.ctf.common.exceptions.InvalidLicenseException;
import com.galroto.ctf.common.exceptions.InvalidOrganizationNameException;
import com.galroto.ctf.common.exceptions.InvalidUserEmailException;
import com.galroto.ctf.common.exceptions.InvalidUserFullNameException;
import com.galroto.ctf.common.exceptions.InvalidUserHostEmailException;
import com.galroto.ctf.common.exceptions.InvalidUsernameException;
import com.galroto.ctf.common.exceptions.LastSuperUserException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.UserLimitExceededException;
import com.galroto.ctf.common.exceptions.VersionMismatchException;
import com.jalvinex.sf.client.struts.AbstractAction;
import com.jalvinex.sf.client.util.SessionManager;
import com.jalvinex.sf.common.user.UserStatus;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.UserSessionKey;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;

/**
 * Action to confirm the activation hashcode generated during account creation.
 */
public class ConfirmUserAction extends AbstractAction
{
    /**
     * The hashcode is confirmed and OK
     */
    public static final String HASH_CONFIRMED = "hashConfirmed";

    /**
     * Implementation of the protected execute method.
     *
     * @param actionMapping    Structural elements of the application
     * @param actionForm       Dynamic wrapper for our forms
     * @param httpServletRequest    Existing or new request
     * @param httpServletResponse   Existing or new response
     * @return ActionForward to forward to
     * @throws InvalidUsernameException if invalid username
     * @throws NoSuchObjectException if no such object
     * @throws VersionMismatchException if version mismatch
     * @throws UserLimitExceededException if limit is exceeded
     */
    @Override
    public ActionForward protectedExecute(ActionMapping actionMapping, ActionForm actionForm,
            HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse)
            throws InvalidUsernameException, NoSuchObjectException, VersionMismatchException,
            UserLimitExceededException {
        // Collects messages from the save step; whether any are present decides between the fail
        // and confirm forwards.
        ActionErrors errors = new ActionErrors();

        String username = httpServletRequest.getParameter("username");
        String hashcode = httpServletRequest.getParameter("hashcode");
        if (username != null && hashcode != null) {

            UserDO userDO = getUserService().getUserData(username, new UserSessionKey[] { getSessionKey() });
            UserStatus currentStatus = userDO.getStatus();

            // This runs before the code comparison, so even a valid link cannot set a removed or
            // disabled account back to ACTIVE.
            if (UserStatus.REMOVED.equals(currentStatus) || UserStatus.DISABLED.equals(currentStatus)) {
                errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.create_user.status.changed"));
                saveErrors(httpServletRequest, errors);
                return findForward(actionMapping, "fail");
            }

            String currentActivationCode = getUserService().getActivationCode(userDO.getUsername(),
                    new UserSessionKey[] { getSessionKey() });
            if (hashcode.equals(currentActivationCode)) {

                // Only the status changes on the fetched record, but setUserData writes the whole
                // record back; the catches below turn its validation exceptions into messages
                // keyed by field.
                userDO.setStatus(UserStatus.ACTIVE);
                try {
                    getUserService().setUserData(userDO, new UserSessionKey[] { getSessionKey() });
                } catch (LastSuperUserException e) {
                    errors.add(ActionErrors.GLOBAL_MESSAGE,
                            new ActionMessage("error.LAST_SUPER_USER", new Object[] { userDO.getUsername() }));
                } catch (IllegalUserModificationException e) {
                    // Unlike the other save failures, this one is not shown as a form message; it
                    // is rethrown as a system exception.
                    throw new SfSystemException(e);
                } catch (InvalidUserEmailException e) {
                    errors.add("invalidEmail", new ActionMessage("error.invalid-email"));
                } catch (InvalidUserHostEmailException e) {
                    errors.add("invalidEmail", new ActionMessage("error.invalid-email"));
                } catch (InvalidUserFullNameException e) {
                    // The message arguments are the stored value and a limit of 128; for example,
                    // a 130-character full name yields errors.maxlength with that name and 128.
                    errors.add("fullName", new ActionMessage("errors.maxlength", userDO.getFullName(), Integer.valueOf(128)));
                } catch (InvalidOrganizationNameException e) {
                    errors.add("organizationName", new ActionMessage("errors.maxlength", userDO.getCompanyName(), 
                            Integer.valueOf(128)));
                } catch (InvalidLicenseException e) {
                    errors.add("LicenseType",new ActionMessage("error.invalid-licenseType", userDO.getLicenseType()));
                }

                // Any message from the save sends the user to fail with those messages, because
                // the ACTIVE status may not have been stored.
                if (!errors.isEmpty()) {
                    saveErrors(httpServletRequest, errors);
                    return findForward(actionMapping, "fail");
                } else {
                    // An existing session is ended before forwarding, so the confirm page is
                    // reached with no user signed in.
                    if (SessionManager.isLoggedIn(httpServletRequest.getSession())) {
                        SessionManager.logoff(httpServletRequest.getSession());
                    }

                    // Both values are set as request attributes for the confirm target, and the
                    // return URL names /do/myPage as where login should lead.
                    httpServletRequest.setAttribute(HASH_CONFIRMED, Boolean.TRUE);
                    httpServletRequest.setAttribute("globalLoginReturnToURL", "/do/myPage");
                    return findForward(actionMapping, "confirm");
                }
            } else {
                // On a code mismatch no message is added, so the fail page receives an empty error
                // set.
                saveErrors(httpServletRequest, errors);
                return findForward(actionMapping, "fail");
            }
        } else {
            return findForward(actionMapping, "fail");
        }

    }
}
