/*
 * Applies one status change (active, disabled or removed) to every user picked in the list, chosen
 * by which submit button was pressed, then returns to the user list. Each request first puts the
 * pending user request count and the site configuration on the request for the list page. On
 * submit, the button value picks a permission check, a target status and a success message key.
 * Each selected username is then loaded, given the status and saved, with a session message for
 * each success and an error collected for each failed save.
 */
package com.jalvinex.sf.client.apps.sfmain;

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
import com.jalvinex.sf.client.common.ListSelectUtil;
import com.jalvinex.sf.client.struts.AbstractAction;
import com.jalvinex.sf.client.util.SessionManager;
import com.jalvinex.sf.client.util.SessionMessages;
import com.jalvinex.sf.common.configuration.SfConfiguration;
import com.jalvinex.sf.common.user.UserStatus;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.UserSessionKey;
import com.jalvinex.sf.server.types.UserType;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;

/**
 * Adjusts the status of the selected users.
 *
 */
public class EditUsersStatusAction extends AbstractAction {


    //
    // AbstractAction Interface
    //


    @Override
    public ActionForward protectedExecute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
        throws RBACPermissionDeniedException, InvalidUsernameException, NoSuchObjectException, VersionMismatchException {


        // Errors are gathered across all selected users, so one failed save does not stop the rest
        // from being processed.
        ActionErrors errors = new ActionErrors();
        UserSessionKey sessionKey = getSessionKey();

        // Add pending user requests count to form.
        String pendingRequestsCount = String.valueOf(getUserService().getPendingUserRequestsCount(
                new UserSessionKey[] { SessionManager.getUserSessionKey(request)} ));
        // The count is stored as a string, converted with String.valueOf from the service's
        // numeric result.
        request.setAttribute("pendingUsersCountString", pendingRequestsCount);

        request.setAttribute("config", SfConfiguration.getConfiguration());

        // On a plain display nothing is changed and control falls through to saving an empty error
        // set and showing the list.
        if (isSubmitted()) {

            String sfsubmit = getSubmittedValue();
            String[] usernames = ListSelectUtil.getSelectedItems(request);
            // The status stays null when the button value matches none of the four labels, which
            // skips the update loop entirely.
            UserStatus userStatus = null;
            String messageKey = null;

            if(sfsubmit.equals("Activate")){
                // The permission check runs before any user is touched, so a denial throws out of
                // the method with no status changed.
                checkGeneralSiteWidePermissionIgnoringLicense(UserType.CATEGORY_EDIT.ACTIVATE);
                userStatus = UserStatus.ACTIVE;
                messageKey = "edit_users_status.message.activated.success";
            }else
            if(sfsubmit.equals("Approve")){
                // Approve needs the same permission and sets the same ACTIVE status as Activate;
                // only the success message key differs.
                checkGeneralSiteWidePermissionIgnoringLicense(UserType.CATEGORY_EDIT.ACTIVATE);
                userStatus = UserStatus.ACTIVE;
                messageKey = "edit_users_status.message.approved.success";
            }else
            if(sfsubmit.equals("Deactivate")){
                checkGeneralSiteWidePermissionIgnoringLicense(UserType.CATEGORY_EDIT.DISABLE);
                userStatus = UserStatus.DISABLED;
                messageKey = "edit_users_status.message.deactivated.success";
            }else
            if(sfsubmit.equals("Remove")){
                checkGeneralSiteWidePermissionIgnoringLicense(UserType.CATEGORY_DELETE.DELETE);
                // Removal is a status change saved through setUserData like the others, not a
                // separate delete call.
                userStatus = UserStatus.REMOVED;
                messageKey = "edit_users_status.message.removed.success";
            }

            if(userStatus != null){
                for (int i = 0; i < usernames.length; i++) {
                    String username = usernames[i];
                    // A failed lookup here is not caught, so it leaves the method and the
                    // remaining selected users are not processed, unlike save failures, which are
                    // caught below.
                    UserDO userDO = getUserService().getViewableUserData(username, new UserSessionKey[] { sessionKey });
                    userDO.setStatus(userStatus);
                    try {

                        getUserService().setUserData(userDO, new UserSessionKey[] { getSessionKey() });
                        // The username is passed as the message argument, so each updated user
                        // gets its own success message.
                        SessionMessages.addSessionMessage(request, "sfmain", messageKey, username);

                    } catch (LastSuperUserException e) {
                        // The offending username is included so the message names the user whose
                        // change was refused.
                        errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionMessage("error.LAST_SUPER_USER", new Object[] { userDO.getUsername() }));
                    } catch (IllegalUserModificationException e) {
                        errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionMessage("error.illegal_user_modification"));
                    } catch (UserLimitExceededException e) {
                        // Unlike the other save failures, this one goes into the session messages
                        // in the "global" group rather than into the errors shown with the form.
                        SessionMessages.addSessionMessage(request, "global", "error.illegal.activatation.user.removed", userDO.getUsername());
                    } catch (InvalidUserEmailException e) {
                        errors.add("invalidEmail", new ActionMessage("error.invalid-email"));
                    } catch (InvalidUserHostEmailException e) {
                        // Both email exceptions map to the same property and message key, so the
                        // page cannot tell them apart.
                        errors.add("invalidEmail", new ActionMessage("error.invalid-email"));
                    } catch (InvalidUserFullNameException e) {
                        // The 128 passed here is only a message argument showing the length limit;
                        // no length is checked in this method.
                        errors.add("fullName", new ActionMessage("errors.maxlength", userDO.getFullName(), Integer.valueOf(128)));
                    } catch (InvalidOrganizationNameException e) {
                        errors.add("organizationName", new ActionMessage("errors.maxlength", userDO.getCompanyName(), Integer.valueOf(128)));
                    } catch (InvalidLicenseException e) {
                        errors.add("licenseType", new ActionMessage("error.invalid-licenseType", userDO.getLicenseType()));
                    }

                }
           }
        }
        // Struts' saveErrors removes the error attribute when the collection is empty, so a clean
        // run leaves no error on the request.
        saveErrors(request, errors);
        return findForward(mapping, "list");
    }
}
