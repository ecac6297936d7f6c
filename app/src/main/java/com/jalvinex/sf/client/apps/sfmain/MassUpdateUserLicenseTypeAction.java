/*
 * Lets a site admin change the license types of many users at once, in two passes that both use
 * the "view" forward. When the form is not submitted, the first pass asks the user service what
 * each license type's user count would become, loads license limits and current counts, and puts
 * all three sets on the request. In that pass, if the ALM count would exceed its limit in
 * read-write mode, it flags a license error; otherwise it echoes the chosen users and license
 * types back. The submitted pass writes the new license list to each user in turn and collects a
 * message for each failure.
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
import com.galroto.ctf.common.server.access.ReadWriteStatus;
import com.jalvinex.sf.client.struts.AbstractAction;
import com.jalvinex.sf.client.util.UiUtil;
import com.jalvinex.sf.common.util.LicenseType;
import com.jalvinex.sf.server.common.util.NewServiceLookupUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.UserSessionKey;
import com.jalvinex.sf.server.types.UserType;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.DynaActionForm;

public class MassUpdateUserLicenseTypeAction extends AbstractAction {

    /**
     * Both names serve as DynaActionForm property names and, in the preview pass, as request
     * attribute names that echo the selection back to the page.
     */
    public static final String USER_LIST = "userList";
    public static final String LICENSE_TYPE = "licenseType";
    /**
     * Set true only by the preview pass when ALM users would exceed the ALM limit; every other
     * path sets it false.
     */
    public static final String SHOW_LICENSE_ERROR = "showLicenseError";
    /**
     * The *_LICENSES_AVAILABLE attributes hold the limits returned by getUserLimit as they are,
     * not limits minus users.
     */
    public static final String ALM_LICENSES_AVAILABLE = "almLicensesAvailable";
    public static final String SCM_LICENSES_AVAILABLE = "scmLicensesAvailable";
    public static final String VC_LICENSES_AVAILABLE = "vcLicensesAvailable";
    public static final String DEVOPS_LICENSES_AVAILABLE = "devopsLicensesAvailable";

    public static final String TRACKERS_LICENSES_AVAILABLE
            = "trackerLicensesAvailable";

    public static final String COLLABORATION_LICENSES_AVAILABLE = "collaborationLicensesAvailable";
    public static final String FORGEIQ_LICENSES_AVAILABLE = "forgeIQLicensesAvailable";
    /**
     * The *_USER_COUNT attributes hold current counts from getUsersCount. The NEW_* ones below
     * hold the counts getLicenseStatusAfterLicenseChange predicts after the change.
     */
    public static final String ALM_USER_COUNT = "almUserCount";
    public static final String SCM_USER_COUNT = "scmUserCount";
    public static final String VC_USER_COUNT = "vcUserCount";
    public static final String DEVOPS_USER_COUNT = "devopsUserCount";
    public static final String TRACKER_USER_COUNT = "trackerUserCount";
    public static final String COLLABORATION_USER_COUNT = "collaborationUserCount";
    public static final String FORGEIQ_USER_COUNT = "forgeIQUserCount";
    public static final String NEW_ALM_USER_COUNT = "newAlmUserCount";
    public static final String NEW_SCM_USER_COUNT = "newScmUserCount";
    public static final String NEW_DEVOPS_USER_COUNT = "newDevopsUserCount";
    public static final String NEW_TRACKER_USER_COUNT = "newTrackerUserCount";
    public static final String NEW_VC_USER_COUNT = "newVcUserCount";
    public static final String NEW_COLLABORATION_USER_COUNT = "newCollaborationUserCount";
    public static final String NEW_FORGEIQ_USER_COUNT = "newForgeIQUserCount";

    /**
     * True after a submit. The preview sets it false only when no license error is shown, so it
     * stays unset on the error path.
     */
    private static final String SHOW_UPDATE_RESULT = "showUpdateResult";
    private static final String USER_LICENSE_LIMIT = "userLicenseLimit";

    @Override
    public ActionForward protectedExecute(ActionMapping mapping,
                                             ActionForm form, HttpServletRequest request, HttpServletResponse response)
            throws RBACPermissionDeniedException {

        // Non-admins are rejected with RBACPermissionDeniedException before any form data is read
        // or any user is changed.
        checkGeneralSiteWidePermission(UserType.CATEGORY_ADMIN.ADMIN);

        ActionErrors errors = new ActionErrors();

        if (isSubmitted()) {
            DynaActionForm dynForm = (DynaActionForm)form;
            String[] userList = (String[]) dynForm.get(USER_LIST);
            String[] licenseType = (String[]) dynForm.get(LICENSE_TYPE);

            // One LicenseType list is built and the same list is set on every selected user.
            List<LicenseType> lt = LicenseType.getInstance(Arrays.asList(licenseType));

            // Users are updated one at a time with no rollback: a failure adds a message and the
            // loop moves on, and users already written stay changed. With 3 users where the second
            // fails, the first and third get the new licenses and one error is reported.
            for (String username : userList) {
                UserDO user = null;
                try {
                    // If the read throws, the setter and the write are both skipped for that user.
                    user = getUserService().getViewableUserData(username, new UserSessionKey[]{getSessionKey()});
                    user.setLicenseType(lt);
                    getUserService().setUserData(user, new UserSessionKey[]{getSessionKey()});
                } catch (InvalidUsernameException e) {
                    // These six failure types all yield the same global message naming the user,
                    // so the page cannot tell them apart.
                    errors.add(ActionErrors.GLOBAL_MESSAGE,
                            new ActionError("mass_update_user_license_type.unable_to_set_license",username));
                } catch (VersionMismatchException e) {
                    errors.add(ActionErrors.GLOBAL_MESSAGE,
                            new ActionError("mass_update_user_license_type.unable_to_set_license",username));
                } catch (NoSuchObjectException e) {
                    errors.add(ActionErrors.GLOBAL_MESSAGE,
                            new ActionError("mass_update_user_license_type.unable_to_set_license",username));
                } catch (LastSuperUserException e) {
                    errors.add(ActionErrors.GLOBAL_MESSAGE,
                            new ActionError("mass_update_user_license_type.unable_to_set_license",username));
                } catch (IllegalUserModificationException e) {
                    errors.add(ActionErrors.GLOBAL_MESSAGE,
                            new ActionError("mass_update_user_license_type.unable_to_set_license",username));
                } catch (UserLimitExceededException e) {
                    errors.add(ActionErrors.GLOBAL_MESSAGE,
                            new ActionError("mass_update_user_license_type.unable_to_set_license",username));
                } catch (InvalidUserEmailException e) {
                    // Email, full name and organization errors are keyed to form properties and
                    // carry no username, so they do not say which user failed.
                    errors.add("invalidEmail", new ActionMessage("error.invalid-email"));
                } catch (InvalidUserHostEmailException e) {
                    errors.add("invalidEmail", new ActionMessage("error.invalid-email"));
                } catch (InvalidUserFullNameException e) {
                    errors.add("fullName",
                            new ActionMessage("errors.maxlength", "Full Name",
                                    Integer.valueOf(128)));
                } catch (InvalidOrganizationNameException e) {
                    errors.add("organizationName",
                            new ActionMessage("errors.maxlength", "Organization Name",
                                    Integer.valueOf(128)));
                } catch (InvalidLicenseException e) {
                    // A rejected license combination is keyed to licenseType and names the user.
                    errors.add("licenseType", new ActionMessage("error.invalid-licenseType", username));
                }
            }

            // Errors are saved for the page and errorsPresent is set true. Only when every user
            // succeeded does the page also get parentURL, the admin user list under this context
            // path.
            if (!errors.isEmpty()) {
                saveErrors(request, errors);
                request.setAttribute("errorsPresent", true);
            } else {
                request.setAttribute("errorsPresent", false);
                String sfmain = "/sfmain";
                request.setAttribute("parentURL", UiUtil.generateUrl(request.getContextPath(),
                        sfmain, "/do/listUsersAdmin", null, null));
            }
            // After a submit the license error is always off and the update result is always
            // shown, whether or not errors occurred.
            request.setAttribute(SHOW_LICENSE_ERROR, false);
            request.setAttribute(SHOW_UPDATE_RESULT, true);
        } else {
            try {
                DynaActionForm dynForm = (DynaActionForm)form;
                String[] userList = (String[]) dynForm.get(USER_LIST);
                String[] licenseType = (String[]) dynForm.get(LICENSE_TYPE);
                // Nothing is written in this branch: the service only reports per-type counts as
                // they would be if the chosen users had the chosen license types.
                Map<String,Integer> newLicenseStatus = getUserService().getLicenseStatusAfterLicenseChange(Arrays.asList(userList),
                        LicenseType.getInstance(Arrays.asList(licenseType)), new UserSessionKey[]{getSessionKey()});
                Map<String, Integer> UserLicenseLimit = getAccessControlService().getUserLimit(new UserSessionKey[]{getSessionKey()});
                // Current counts come from a separate user service lookup, called with an empty
                // key array rather than the caller's session key.
                Map<String, Integer> licenseCountMap = NewServiceLookupUtil.getInstance().getNewUserService().getUsersCount(new String[0]);
                // Each of the seven license type names must be a key in all three maps; a missing
                // key makes the unboxing throw NullPointerException.
                int almLicenses = UserLicenseLimit.get(LicenseType.ALM.toString()).intValue();
                int scmLicenses = UserLicenseLimit.get(LicenseType.SCM.toString()).intValue();
                int vcLicenses = UserLicenseLimit.get(LicenseType.VC.toString()).intValue();
                int devopsLicenses = UserLicenseLimit.get(LicenseType.DEVOPS.toString()).intValue();
                int trackerLicenses = UserLicenseLimit.get(LicenseType.TRACKERS.toString()).intValue();
                int collaborationLicenses = UserLicenseLimit.get(LicenseType.COLLABORATION.toString()).intValue();
                int forgeIQLicenses = UserLicenseLimit.get(LicenseType.FORGEIQ.toString()).intValue();
                int almUserCount = licenseCountMap.get(LicenseType.ALM.toString()).intValue();
                int scmUserCount = licenseCountMap.get(LicenseType.SCM.toString()).intValue();
                int vcUserCount = licenseCountMap.get(LicenseType.VC.toString()).intValue();
                int trackerUserCount = licenseCountMap.get(LicenseType.TRACKERS.toString()).intValue();
                int devopsUserCount = licenseCountMap.get(LicenseType.DEVOPS.toString()).intValue();
                int collaborationUserCount = licenseCountMap.get(LicenseType.COLLABORATION.toString()).intValue();
                int forgeIQUserCount = licenseCountMap.get(LicenseType.FORGEIQ.toString()).intValue();
                int newAlmUserCount = newLicenseStatus.get(LicenseType.ALM.toString()).intValue();
                int newScmUserCount = newLicenseStatus.get(LicenseType.SCM.toString()).intValue();
                int newDevopsUserCount = newLicenseStatus.get(LicenseType.DEVOPS.toString()).intValue();
                int newVCUserCount = newLicenseStatus.get(LicenseType.VC.toString()).intValue();
                int newTrackerUserCount = newLicenseStatus.get(LicenseType.TRACKERS.toString()).intValue();
                int newCollaborationUserCount = newLicenseStatus.get(LicenseType.COLLABORATION.toString()).intValue();
                int newForgeIQUserCount = newLicenseStatus.get(LicenseType.FORGEIQ.toString()).intValue();
                request.setAttribute(ALM_LICENSES_AVAILABLE, Integer.valueOf(almLicenses));
                request.setAttribute(SCM_LICENSES_AVAILABLE, Integer.valueOf(scmLicenses));
                request.setAttribute(VC_LICENSES_AVAILABLE, Integer.valueOf(vcLicenses));
                request.setAttribute(DEVOPS_LICENSES_AVAILABLE, Integer.valueOf(devopsLicenses));
                request.setAttribute(TRACKERS_LICENSES_AVAILABLE, Integer.valueOf(trackerLicenses));
                request.setAttribute(COLLABORATION_LICENSES_AVAILABLE, Integer.valueOf(collaborationLicenses));
                request.setAttribute(FORGEIQ_LICENSES_AVAILABLE, Integer.valueOf(forgeIQLicenses));
                request.setAttribute(ALM_USER_COUNT, Integer.valueOf(almUserCount));
                request.setAttribute(SCM_USER_COUNT, Integer.valueOf(scmUserCount));
                request.setAttribute(VC_USER_COUNT, Integer.valueOf(vcUserCount));
                request.setAttribute(DEVOPS_USER_COUNT, Integer.valueOf(devopsUserCount));
                request.setAttribute(TRACKER_USER_COUNT, Integer.valueOf(trackerUserCount));
                request.setAttribute(COLLABORATION_USER_COUNT, Integer.valueOf(collaborationUserCount));
                request.setAttribute(FORGEIQ_USER_COUNT, Integer.valueOf(forgeIQUserCount));
                request.setAttribute(NEW_ALM_USER_COUNT, Integer.valueOf(newAlmUserCount));
                request.setAttribute(NEW_SCM_USER_COUNT, Integer.valueOf(newScmUserCount));
                request.setAttribute(NEW_VC_USER_COUNT, Integer.valueOf(newVCUserCount));
                request.setAttribute(NEW_DEVOPS_USER_COUNT, Integer.valueOf(newDevopsUserCount));
                request.setAttribute(NEW_COLLABORATION_USER_COUNT, Integer.valueOf(newCollaborationUserCount));
                request.setAttribute(NEW_TRACKER_USER_COUNT, Integer.valueOf(newTrackerUserCount));
                request.setAttribute(NEW_FORGEIQ_USER_COUNT, Integer.valueOf(newForgeIQUserCount));

                // Only ALM is checked, and only in ReadWriteAny status. With 50 ALM licenses and
                // 52 predicted ALM users, the error flag is set and the selection is not echoed.
                // With 48 predicted, the page gets the selection back.
                if (getReadWriteStatus() == ReadWriteStatus.ReadWriteAny && newAlmUserCount > almLicenses) {
                    request.setAttribute(SHOW_LICENSE_ERROR, true);
                } else {
                    request.setAttribute(SHOW_LICENSE_ERROR, false);
                    request.setAttribute(SHOW_UPDATE_RESULT, false);
                    request.setAttribute(LICENSE_TYPE, licenseType);
                    request.setAttribute(USER_LIST, userList);
                }
            } catch (InvalidUsernameException e) {
                // In the preview, InvalidUsernameException is rethrown unchecked as
                // SfSystemException instead of being reported per user.
                throw new SfSystemException(e);
            }
        }
        // Both passes use the same "view" forward and differ only in the request attributes set
        // above.
        return mapping.findForward("view");
    }
}
