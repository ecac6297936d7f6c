/*
 * Serves the page that edits one existing user: a plain request fills the form from the stored
 * user, and a submitted form validates and saves the changes. protectedExecute loads
 * configuration, locale and pattern choices and the target user into request attributes and checks
 * permissions. It then either copies the user into the form or hands off to setUser. setUser
 * applies the form to the loaded UserDO, stores any profile picture and its avatar symlinks, and
 * sets the password before the main save so the stored version number is refreshed. Failures are
 * gathered as ActionErrors that send the browser back to the "edit" forward.
 */
package com.jalvinex.sf.client.apps.global;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.cache.UserDisplayPermissionCache;
import com.galroto.ctf.common.exceptions.IllegalUserModificationException;
import com.galroto.ctf.common.exceptions.InvalidLicenseException;
import com.galroto.ctf.common.exceptions.InvalidOrganizationNameException;
import com.galroto.ctf.common.exceptions.InvalidPasswordException;
import com.galroto.ctf.common.exceptions.InvalidUserEmailException;
import com.galroto.ctf.common.exceptions.InvalidUserFullNameException;
import com.galroto.ctf.common.exceptions.InvalidUserHostEmailException;
import com.galroto.ctf.common.exceptions.InvalidUsernameException;
import com.galroto.ctf.common.exceptions.LastSuperUserException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.UserLimitExceededException;
import com.galroto.ctf.common.exceptions.VersionMismatchException;
import com.galroto.ctf.common.server.access.ReadWriteStatus;
import com.jalvinex.sf.client.common.ClientCommonConstants;
import com.jalvinex.sf.client.struts.AbstractAction;
import com.jalvinex.sf.client.struts.SfActionServlet;
import com.jalvinex.sf.client.util.InvalidUrlException;
import com.jalvinex.sf.client.util.SessionManager;
import com.jalvinex.sf.client.util.SessionMessages;
import com.jalvinex.sf.common.Localizer;
import com.jalvinex.sf.common.configuration.SfConfiguration;
import com.jalvinex.sf.common.filestorage.ClientSideFileStorageFactory;
import com.jalvinex.sf.common.filestorage.RawFileStorage;
import com.jalvinex.sf.common.user.UserStatus;
import com.jalvinex.sf.common.util.DateUtil;
import com.jalvinex.sf.common.util.LicenseType;
import com.jalvinex.sf.common.util.LicenseUtil;
import com.jalvinex.sf.common.util.MessageUtil;
import com.jalvinex.sf.common.util.PasswordUtil;
import com.jalvinex.sf.common.util.RequestUtil;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.changeapproval.ChangeTransactionDO;
import com.jalvinex.sf.server.services.configuration.ConfigurationDO;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.GuidKey;
import com.jalvinex.sf.server.types.NamedValue;
import com.jalvinex.sf.server.types.TimeZoneHandler;
import com.jalvinex.sf.server.types.UserSessionKey;
import com.jalvinex.sf.server.types.UserType;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.upload.FormFile;

/**
 * Edits an existing user
 */
public class EditUserAction extends AbstractAction
{
    /**
     * Separator used by getEmailAddress to split a service error message; the address is expected
     * after the first separator.
     */
    private static final String FILTER_DELIMITER = ":";
    /**
     * Upper bound on an uploaded profile picture, in bytes (2,000,000, about 1.9 MiB); a larger
     * upload gets an error and its symlinks are left alone.
     */
    private static final int MAX_SIZE = 2000000;

    /**
     * Fills the form for the first, unsubmitted display. Locale and time zone are copied only when
     * set, so a user without them keeps whatever default the form already holds. Date and time
     * patterns come from DateUtil with the request, not straight from the stored user.
     */
    private void copyDataObjectToForm(EditUserForm form,
                                      UserDO userDO,
                                    HttpServletRequest request)
    {
        form.setUsername(userDO.getUsername());
        form.setFullName(userDO.getFullName());
        form.setCompanyName(userDO.getCompanyName());
        form.setEmail(userDO.getEmail());
        form.setSuperUser(userDO.getIsSuperUser());
        form.setRestrictedUser(userDO.getIsRestrictedUser());
        form.setStatus(userDO.getStatus().toString());
        form.setVersion(userDO.getVersion());
        if (userDO.getLocale() != null)
        {
            form.setLocaleString(userDO.getLocale().toString());
        }
        form.setUserDatePattern(DateUtil.getDatePattern(request, userDO));
        form.setUserTimePattern(DateUtil.getTimePattern(request, userDO));
        form.setAlternateEmail1(userDO.getAlternateEmail1());
        form.setAlternateEmail2(userDO.getAlternateEmail2());
        form.setAlternateEmail3(userDO.getAlternateEmail3());
        if (userDO.getTimeZone() != null) {
        	form.setTimeZone(userDO.getTimeZone().getID());
        }
    }

    /**
     * The value is a CSV of the user's license types, so a user holding several types shows all of
     * them as selected.
     */
    private void setLicenseTypeInRequest(HttpServletRequest request, String licenseType)
    {
        request.setAttribute("selectedLicenseType", licenseType);
    }

    /**
     * Entry point for both the initial display and the submit. Request attributes the edit page
     * needs are set before any permission check, so every later "edit" forward, including error
     * returns from setUser, finds them. Permission failures surface as
     * RBACPermissionDeniedException rather than as form errors.
     */
    public ActionForward protectedExecute(ActionMapping actionMapping,
                                          ActionForm actionForm,
                                          HttpServletRequest request,
                                          HttpServletResponse response)
            throws RBACPermissionDeniedException, VersionMismatchException,
            InvalidUsernameException, NoSuchObjectException
    {
        EditUserForm form = (EditUserForm) actionForm;
        UserSessionKey sessionKey = getSessionKey();
        ActionErrors errors = new ActionErrors();
        ConfigurationDO configDO = SfConfiguration.getConfiguration();

        int maxPasswordLength = configDO.getMaxPasswordLength();
        // Stored as a string attribute so the page can use it directly, for example as a field
        // length.
        request.setAttribute("maxPasswordLength", Integer.toString(
                maxPasswordLength));

        request.setAttribute("pwdRules",
            getPasswordRules(request, "global"));

        request.setAttribute("includeOrganization", configDO
            .getIncludeOrganizationField());

        request.setAttribute("baseUrl", request.getContextPath() +
            "/" + RequestUtil.getBundle(request));

        request.setAttribute("disableProfileDetail",configDO
                .getDisableProfileDetail());

        request.setAttribute("disableProfilePicture",configDO
                .getDisableProfilePicture());

        //Add available locale and pattern collections to the request:
        List availableLocales = configDO.getSystemSupportedLocales();
        // The locale list is sorted in place by putAvailableLocalesIntoRequest before the two
        // pattern calls walk it; pattern results do not depend on that order because they go into
        // a sorted set.
        putAvailableLocalesIntoRequest(request, availableLocales);
        putAvailablePatternsIntoRequest(request, availableLocales, "Date");
        putAvailablePatternsIntoRequest(request, availableLocales, "Time");

        // get the current user
        UserDO currentUserDO = getUserData();
        // Set before the null check, so the attribute may be null when the request is then
        // refused.
        request.setAttribute("currentUser",currentUserDO);

        if (currentUserDO == null) {
            throw new  RBACPermissionDeniedException();
        }
        // Don't allow system, nobody, guest, scmviewer and scmadmin users to be edited.
        String username = getUserName(form, request);
        // These built-in account names can never be edited through this action, whatever the
        // caller's permissions; the check runs before the user is loaded.
        if ("system".equals(username) || "nobody".equals(username) || "guest".equals(username)
                || "scmviewer".equals(username) || "scmadmin".equals(username)) {
            throw new  RBACPermissionDeniedException();
        }


        UserDO userDO = null;

        // The service call applies the view check for the caller's session; an unknown name is
        // rethrown as NoSuchObjectException so it is reported as a missing object.
        try
        {
             //检查查看权限
            userDO = getUserService().getViewableUserData(username, new UserSessionKey[]{sessionKey});
        }
        catch (InvalidUsernameException e)
        {
            throw new NoSuchObjectException("<no key>", e);
        }
        //prepare license types data
        populateLicenseTypes(request, sessionKey, userDO);

        // Throws when editing someone else without permission; returns false only when users edit
        // themselves without the site-wide edit right.
        boolean hasUserEditPermission = hasUserEditPermission(currentUserDO, userDO);

        // Also stores the result under a request attribute for the page; the same value then
        // decides in setUser whether the organization field is saved.
        boolean isOrgEditable = populateOrgEdit(request, configDO
            .getIsOrganizationEditable(), currentUserDO, username,
            hasUserEditPermission);

        request.setAttribute("hasUserEditPermission", new Boolean(hasUserEditPermission));

        // Must run after the permission check because the password fields are shown only to users
        // who may edit.
        setShowPasswordFieldsInRequest(hasUserEditPermission, configDO,
                username, request);

        request.setAttribute("editUserData", userDO);
        request.setAttribute("availableTimeZones", TimeZoneHandler.getAvailableTimeZones());

        setLicenseTypeInRequest(request,LicenseUtil.getLicensesCSV(userDO.getLicenseType()));

        // isSubmitted chooses the branch; getUserName uses the same flag to take the name from the
        // form or from the URL.
        if (isSubmitted())
        {
            return setUser(actionMapping, request, form, sessionKey, errors,
				configDO, currentUserDO, username, userDO,
				hasUserEditPermission, isOrgEditable);
        }
        else
        {
            // Only the initial display reads stored values into the form and shows pending-change
            // notices; a submit keeps what the user typed.
            copyDataObjectToForm(form, userDO, request);
            request.setAttribute("userName", currentUserDO.getUsername());
            handlePendingChanges(userDO, errors);
            request.setAttribute("isSuperUser",currentUserDO.getIsSuperUser());
            return actionMapping.findForward("edit");
        }


    }

	/**
	 * Applies a submitted form to userDO and saves it. Three flags track the work: userDOUpdate
	 * for the user record, datePatternUpdate for the date and time preferences, and userInfoUpdate
	 * for either. The order is validate, return on errors, set the password, refresh the version,
	 * then save the record and preferences. Service exceptions from the save become form errors,
	 * and on success the browser goes to the "success" forward for this user.
	 */
	private ActionForward setUser(ActionMapping actionMapping,
		HttpServletRequest request, EditUserForm form,
		UserSessionKey sessionKey, ActionErrors errors,
		ConfigurationDO configDO, UserDO currentUserDO, String username,
		UserDO userDO, boolean hasUserEditPermission, boolean orgEditable)
		throws InvalidUsernameException, VersionMismatchException {

		boolean userInfoUpdate = false;
		boolean userDOUpdate = false;
		boolean datePatternUpdate = false;
		// Kept to compare after saving: a changed email by a user without edit rights gets its own
		// session message at the end.
		String originalEmail = userDO.getEmail();

		// Hashes must be taken before setUserDO overwrites the emails; otherwise the old avatar
		// symlinks could not be found and deleted.
		List<String> originalHexMails = getEmailHashList(userDO);
		if (hasUserDOChange(userDO, form)) {
		    userInfoUpdate = true;
		    userDOUpdate = true;
		    setUserDO(form, userDO);
                    // Runs only when the form differs from the stored user, which includes a new
                    // upload or the remove box, so a submit with no picture change never touches
                    // the avatar store.
                    setProfilePicture(form, errors, userDO, configDO, originalHexMails);
		}

		// Grouped as (organization field shown and editable) or super user; a super user always
		// writes the organization, even when the field is not shown.
		if(configDO.getIncludeOrganizationField() && orgEditable || currentUserDO.getIsSuperUser()) {
		    userInfoUpdate = true;
		    userDOUpdate = true;

		    userDO.setCompanyName(form.getCompanyName());
		}


        // Patterns are compared null-safely with what DateUtil currently gives for the user; a
        // difference is saved as preferences, not on the user record.
        if (!areStringsEqual(form.getUserDatePattern(),
            DateUtil.getDatePattern(request, userDO))
            || !areStringsEqual(form.getUserTimePattern(),
            DateUtil.getTimePattern(request, userDO)))
        {
            userInfoUpdate = true;
            datePatternUpdate = true;
        }

        boolean setPassword = false;
        if (hasUserEditPermission)
        {
            // The admin account keeps its super-user, restricted and status values whatever the
            // form says; only its other fields are applied.
            if (!"admin".equals(userDO.getUsername()))
            {
                userDO.setIsSuperUser(form.isSuperUser());
                userDO.setIsRestrictedUser(form.isRestrictedUser());
                setUserStatus(form, userDO);
            }
            // Cleared because super-user, restricted or license changes may alter what other users
            // see of this user.
            UserDisplayPermissionCache.clear();
            List<LicenseType> licenseType = null;
            // The multi-select parameter wins; the single form value is the fallback, and neither
            // being present is an error. In that case licenseType stays null, but the error forces
            // a return before anything is saved.
            String[] licenseTypes = request.getParameterValues("ngLicenseTypes");
            if (licenseTypes != null)
            {
                licenseType = LicenseType.getInstance(Arrays.asList(licenseTypes));

            } else if (form.getLicenseType() != null)
            {
                licenseType = LicenseType.getInstance(Arrays.asList(form.getLicenseType()));
            } else {
                errors.add("licenseType", new ActionMessage("error.empty.licenseType"));
            }

			userDO.setLicenseType(licenseType);

            // An empty password field means "leave the password unchanged".
            if (form.getPassword() != null && form.getPassword().length() > 0)
            {
                // With external authentication only the admin account can have a password set
                // here, matching setShowPasswordFieldsInRequest which hides the fields for
                // everyone else.
                if (configDO.getIsUsingExternalUserAuthentication() && !"admin".equals(username))
                {
                    //  We should never get here via normal means, since the
                    //  password field is only shown for admin when using
                    //  external authentication.
                    throw new SfSystemException("Attempt to set password for user " +
                        username + " when using external authentication.  " +
                        "Password field should not have been visible for " +
                        "user other than admin - this is either a bug or a hack attempt.");
                }
                if (!form.getPassword().equals(form.getConfirmPassword()))
                {
                    errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionMessage(
                        "edit_user.error.password_mismatch"));
                }
                else
                {
                    setPassword = true;
                }
            }

            // Emails are checked only when the editor has edit rights and the record changed;
            // self-edits without that right skip this check.
            if (userDOUpdate) {
		        validateEmails(userDO, errors);
            }
        }

        // Returns to the form before any save, and clearSubmitted blanks the password fields so
        // they are not sent back to the page.
        if (!errors.isEmpty())
        {
            saveErrors(request, errors);
            clearSubmitted(form);
            request.setAttribute("isSuperUser",currentUserDO.getIsSuperUser());
            return actionMapping.findForward("edit");
        }

        //password change handling:
        if (setPassword)
        {
            // On failure doSetPassword has already placed an HTML error list in the "errorMessage"
            // request attribute, so nothing is added to errors here.
            if (!doSetPassword(form, request, errors))
            {
                clearSubmitted(form);
                request.setAttribute("isSuperUser",currentUserDO.getIsSuperUser());
                return actionMapping.findForward("edit");
            }
            SessionMessages.addSessionMessage(request,
                "edit_user.password.message.success");

            //Prepare a user data object that represents the data sent from
            //an HTML form:
            stripLockedAndExpiredString(userDO);

            //Load that data object with the new password date and version from
            //an up-to-date data object retrieved from the DB:
            UserDO updatedUserDO = getUserService().getUserData(username,
                new UserSessionKey[]{sessionKey});
            // Setting the password changes the stored record, so the version and password date are
            // copied from a fresh read; without this, setUserData would send the older version and
            // fail with a version mismatch.
            userDO.setVersion(updatedUserDO.getVersion());
            userDO.setLastPasswordChange(updatedUserDO.getLastPasswordChange());
        }

        //normal attribute change handling:
        if (userInfoUpdate)
        {
            try
            {
                if (userDOUpdate && errors.isEmpty())
                {
                    getUserService()
                            .setUserData(userDO, new UserSessionKey[]{sessionKey});
                }
                if (datePatternUpdate)
                {
                    // Both patterns are saved together whenever either changed, keyed
                    // "DatePattern" and "TimePattern" under the edited user's name.
                    getCoreService().setPreference(UserType.getType(),
                        userDO.getUsername(), null, "DatePattern", form.getUserDatePattern(),
                        new UserSessionKey[]{RequestUtil.getUserSessionKey(request)});
                    getCoreService().setPreference(UserType.getType(),
                        userDO.getUsername(), null, "TimePattern", form.getUserTimePattern(),
                        new UserSessionKey[]{RequestUtil.getUserSessionKey(request)});
                }

                //We need to refresh the current user's session
                //data if they are now editing their own profile:
                if (currentUserDO.getUsername().equals(userDO.getUsername()))
                {
                    // Editing one's own profile reloads the session's user, and currentUserDO is
                    // switched to the saved object so the later isSuperUser attribute reflects the
                    // saved value.
                    SessionManager.refreshCurrentUser(request, sessionKey);

                    //Keep the current user in sync with the updated data so an
                    //older version number is not reused.
                    currentUserDO = userDO;
                }
                // Queued before any error can appear below; if errors follow,
                // clearAllSessionMessages removes it again.
                SessionMessages.addSessionMessage(request, "global",
                    "edit_user.message.success", username);
            }
            catch (NoSuchObjectException e)
            {
                // A user that vanished between load and save is reported as an invalid username,
                // which protectedExecute declares.
                throw new InvalidUsernameException(username, e);
            }

            catch (LastSuperUserException e)
            {
                errors.add(ActionErrors.GLOBAL_MESSAGE,
                    new ActionError("error.LAST_SUPER_USER",
                        new Object[]{userDO.getUsername()}));

            }
            catch (IllegalUserModificationException e)
            {
                errors.add(ActionErrors.GLOBAL_MESSAGE,
                    new ActionError("error.illegal_user_modification"));
            }
            catch (UserLimitExceededException e)
            {
                errors.add(ActionErrors.GLOBAL_MESSAGE,
                    new ActionMessage("error.license-limit-reached"));
            }
            catch ( InvalidUserEmailException e) {
                errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionMessage("error.invalid-useremail",
			       getEmailAddress(e.getErrorMessage())));
            }
            catch ( InvalidUserHostEmailException e) {
                errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionMessage("error.invalid-userhostemail",
			       getEmailAddress(e.getErrorMessage()) ));
            }
            catch (InvalidUserFullNameException e) {
                // The 128 passed to the message is the length limit shown to the user; the same
                // value is used for full name and organization.
                errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionMessage("errors.maxlength",
                    userDO.getFullName(), Integer.valueOf(128)));
            }
            catch (InvalidOrganizationNameException e) {
                errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionMessage("errors.maxlength",
                    userDO.getCompanyName(), Integer.valueOf(128)));
            }
            catch(InvalidLicenseException e) {
                errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionMessage("error.invalid-licenseType",
                    userDO.getLicenseType()));

            }
        }

        // Session messages are cleared so the success notices queued above do not show next to the
        // errors.
        if (!errors.isEmpty())
        {
            SessionMessages.clearAllSessionMessages(request);
            saveErrors(request, errors);
            clearSubmitted(form);
            request.setAttribute("isSuperUser",currentUserDO.getIsSuperUser());
            return actionMapping.findForward("edit");
        }

        // Only a user without edit rights changing an email gets this extra message; editors see
        // just the general success message.
        if (!originalEmail.equals(userDO.getEmail()) && !hasUserEditPermission) {
            SessionMessages.addSessionMessage(request, "edit_user.email.message.success");
        }
        clearSubmitted(form);
        // Uses the inherited findForward with the username, so the success page is for the edited
        // user.
        return findForward(actionMapping, username, "success");
    }

    /**
     * Rules: editing someone else throws unless the caller has the site-wide edit right, and a
     * non-super user may never edit a super user. Editing oneself never throws and returns the
     * edit right as found, which then limits the fields setUser applies.
     */
    private boolean hasUserEditPermission(UserDO currentUserDO,
            UserDO userDO) throws RBACPermissionDeniedException
    {
        boolean hasUserEditPermission = false;
        //Since we already examined that currentUser == null -> Permission Denied
        if (!currentUserDO.getUsername().equals(userDO.getUsername()))
        {
            if (!currentUserDO.getIsSuperUser() && userDO.getIsSuperUser() )
            {
                throw new RBACPermissionDeniedException();
            } else {
                hasUserEditPermission = hasGeneralSiteWidePermission(
                    UserType.CATEGORY_EDIT.EDIT);
            }

            if (!hasUserEditPermission)
            {
                throw new RBACPermissionDeniedException();
            }
        }
        else
        {
            //Case where user edits himself or herself:
            hasUserEditPermission = hasGeneralSiteWidePermission(
                UserType.CATEGORY_EDIT.EDIT);
        }
        return hasUserEditPermission;
    }

    /**
     * A null status in the form keeps the stored status, so a form without the field cannot reset
     * it.
     */
    private void setUserStatus(EditUserForm form, UserDO userDO)
    {
        if (form.getStatus() != null)
        {
            UserStatus status = new UserStatus();
            status.setValue(form.getStatus());
            userDO.setStatus(status);
        }
    }

    /**
     * Copies the editable profile fields onto userDO, including the form's version, so the save is
     * checked against the version the user saw. A blank detail is stored as null, matching
     * hasUserDOChange, which treats null and empty detail as equal. With no time zone in the form,
     * the display time zone from DateUtil is used.
     */
    private void setUserDO(EditUserForm form, UserDO userDO)
    {
        userDO.setFullName(form.getFullName());
        userDO.setEmail(form.getEmail());
        userDO.setVersion(form.getVersion());
        userDO.setLocale(Localizer.getLocaleFromString(form.getLocaleString()));
        userDO.setDetail(StringUtil.isEmpty(form.getDetail()) ? null : form.getDetail());
        userDO.setAlternateEmail1(form.getAlternateEmail1());
        userDO.setAlternateEmail2(form.getAlternateEmail2());
        userDO.setAlternateEmail3(form.getAlternateEmail3());
        String userTimeZone = form.getTimeZone();
        if (userTimeZone == null) {
        	userTimeZone = DateUtil.getDisplayTimezone().getID();
        }
        userDO.setTimeZone(TimeZoneHandler.getTimeZone(userTimeZone));
    }

    /**
     * Builds the license choices shown on the page as name to display text, sorted by name. A
     * removed user is offered only ALM and SCM, both marked uncounted. Otherwise the service lists
     * the valid types, and ALM or SCM are then relabelled invalid when the read/write status does
     * not allow them: ALM needs ReadOnlyAny or ReadWriteAny, SCM needs ReadWriteAny or
     * ReadWriteSCM. For example, with ReadWriteSCM a valid ALM entry shows as invalid while SCM
     * stays valid.
     */
    private void populateLicenseTypes(HttpServletRequest request, UserSessionKey sessionKey, UserDO editedUserDO) {
        //Maps the license type name to its display text.
        TreeMap<String, String> validLicenseToDisplayMap = new TreeMap<String, String>();

        // if the user is removed, we just show uncounted licensetype, as it's disabled
        if (UserStatus.REMOVED.equals(editedUserDO.getStatus())) {
            validLicenseToDisplayMap.put(LicenseType.ALM.toString(),
                    generateUncountedLicenseTypeDisplay(request, LicenseType.ALM));
            validLicenseToDisplayMap.put(LicenseType.SCM.toString(),
                    generateUncountedLicenseTypeDisplay(request, LicenseType.SCM));

        } else {

            Set<LicenseType> validLicenseTypes = getUserService()
                    .getValidUserLicenseTypes(editedUserDO.getLicenseType(),
                    new UserSessionKey[]{sessionKey});
            for(LicenseType licensetype: validLicenseTypes) {
                validLicenseToDisplayMap.put(licensetype.toString(), generateValidLicenseTypeDisplay(request, licensetype));
            }

            // mark valid licenses as invalid when the read/write status does not allow them
            boolean isAlmValid = validLicenseToDisplayMap.containsKey(LicenseType.ALM.toString());
            boolean isScmValid = validLicenseToDisplayMap.containsKey(LicenseType.SCM.toString());
            ReadWriteStatus rwStatus = getReadWriteStatus();
            if (isAlmValid) {
                if (rwStatus != ReadWriteStatus.ReadOnlyAny && rwStatus != ReadWriteStatus.ReadWriteAny) {
                    validLicenseToDisplayMap.put(LicenseType.ALM.toString(),
                            generateInvalidLicenseTypeDisplay(request, LicenseType.ALM));
                }
            }
            if (isScmValid) {
                if (rwStatus != ReadWriteStatus.ReadWriteAny && rwStatus != ReadWriteStatus.ReadWriteSCM) {
                    validLicenseToDisplayMap.put(LicenseType.SCM.toString(),
                            generateInvalidLicenseTypeDisplay(request, LicenseType.SCM));
                }
            }
        }
        request.setAttribute("validLicenseTypesMap", validLicenseToDisplayMap);
    }

    /**
     * Wraps the plain display text in the "licenseType.invalid" message, so the label reads as
     * that type marked invalid.
     */
    private String generateInvalidLicenseTypeDisplay(HttpServletRequest request, LicenseType licenseType) {
        return MessageUtil.renderString(request, "sfmain", "licenseType.invalid",
                new Object[]{generateValidLicenseTypeDisplay(request, licenseType)});
    }

    /**
     * Same wrapping with the "licenseType.uncounted" message, used for removed users.
     */
    private String generateUncountedLicenseTypeDisplay(HttpServletRequest request, LicenseType licenseType) {
        return  MessageUtil.renderString(request, "sfmain", "licenseType.uncounted",
                new Object[]{generateValidLicenseTypeDisplay(request, licenseType)});
    }

    /**
     * Message key is "licenseType." plus the type's toString, e.g. "licenseType.ALM", from the
     * "sfmain" bundle.
     */
    private String generateValidLicenseTypeDisplay(HttpServletRequest request, LicenseType licenseType) {
        return MessageUtil.renderString(request, "sfmain", "licenseType." 
                                        + licenseType.toString());
    }

    /**
     * Handles the picture part of a submit, adding errors instead of throwing. Branches in order:
     * oversized upload, remove request, new upload. Afterwards, unless a branch cleared the flag,
     * any profile key on userDO gets fresh symlinks. That also covers a submit with no new picture
     * but changed emails: old links are deleted and new ones made under the new email hashes.
     */
    private void setProfilePicture(EditUserForm form, ActionErrors errors, UserDO userDO, ConfigurationDO configDO,List<String> originalEmailsHex) {
        try {
            FormFile picture = form.getPicture();
            // Avatar links are named by the MD5 hex of the trimmed, lower-cased username and of
            // each email, so lookups ignore case and surrounding spaces.
            String userNameHex = DigestUtils.md5Hex(userDO.getUsername().trim().toLowerCase());
            List<String> newEmailsHex = getEmailHashList(userDO);

            RawFileStorage fileStorage = ClientSideFileStorageFactory.getFileStorage(getSessionKey());
            String avatarsRootLocation = configDO.getAvatarsLocation();
            boolean deleteAndCreateSymLink = true;
            // The size check comes first, so an oversized file is rejected even when the remove
            // box is also ticked.
            if (picture != null && picture.getFileSize() > MAX_SIZE) {
                errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.profile_pic_max_size_exceed"));
                deleteAndCreateSymLink = false;
            } else if (form.isRemovePicture()) {
                // Removal deletes the links at once; the stored picture itself is only flagged on
                // userDO for the save.
                userDO.setIsRemovePicture(true);                
                deleteSymLinks(fileStorage, avatarsRootLocation, userNameHex, originalEmailsHex);
                deleteAndCreateSymLink = false;
            } else if (picture != null && !StringUtil.isEmpty(picture.getFileName())) {
                // A named file of zero bytes is treated as an invalid upload.
                if (picture.getFileSize() == 0) {
                    errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("errors.invalid-file"));
                } else {
                    InputStream in = null;
                    try {
                        in = picture.getInputStream();

                        // save to the file storage and use the fileKey if the image type is supported
                        GuidKey contentKey = fileStorage.storeInputStream(in);
                        if (ClientCommonConstants.SUPPORTED_IMAGE_MIME_TYPE_MAP.containsKey(picture.getContentType())) {
                            userDO.setProfileFileKey(contentKey);
                            userDO.setProfileMimeType(picture.getContentType());
                            userDO.setProfileFileSize(fileStorage.getFileSize(contentKey));
                        } else {
                            errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.invalid_image_format"));
                            deleteAndCreateSymLink = false;
                        }
                    } finally {
                        // Closing in finally releases the upload stream on every path; an
                        // IOException from reading or closing ends in the catch below as an
                        // image-format error.
                        if (in != null) {
                                in.close();
                        }
                    }
                }
            }

            //if userDO has fileKey and all previous step ok then we can create symlink
            if (deleteAndCreateSymLink && userDO.getProfileFileKey() != null && !StringUtil.isEmpty(userDO.getProfileFileKey().getGuid())) {
                deleteSymLinks(fileStorage, avatarsRootLocation, userNameHex, originalEmailsHex);
                createSymLinks(fileStorage, avatarsRootLocation, userNameHex, newEmailsHex, userDO.getProfileFileKey());
            }
        } catch (IOException e) {
            errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.invalid_image_format"));
        }
    }

    /**
     * Deletes the username link and one link per email hash given, which should be the hashes from
     * before the edit.
     */
    private void deleteSymLinks(RawFileStorage fileStorage, String avatarsRootLocation, String userNameHex, List<String> emails) {
        deleteSymLink(fileStorage, avatarsRootLocation, userNameHex);
        for (String email : emails) {
            deleteSymLink(fileStorage, avatarsRootLocation, email);
        }
    }

    /**
     * Points the username link and each new email hash link at the same stored picture.
     */
    private void createSymLinks(RawFileStorage fileStorage, String avatarsRootLocation, String userNameHex, List<String> emails, GuidKey targetKey) {
        createSymLink(fileStorage, avatarsRootLocation, userNameHex, targetKey);
        for (String email : emails) {
            createSymLink(fileStorage, avatarsRootLocation, email, targetKey);
        }
    }

    /**
     * Returns MD5 hex strings in fixed order: primary email first, then each non-empty alternate.
     * The primary email is hashed without a check, so it has to be non-null.
     */
    private List<String> getEmailHashList(UserDO userDO) {
        List<String> userEmails = new ArrayList<String>();        
        userEmails.add(DigestUtils.md5Hex(userDO.getEmail().trim().toLowerCase()));
        if (!StringUtil.isEmpty(userDO.getAlternateEmail1()))
            userEmails.add(DigestUtils.md5Hex(userDO.getAlternateEmail1().trim().toLowerCase()));
        if (!StringUtil.isEmpty(userDO.getAlternateEmail2()))
            userEmails.add(DigestUtils.md5Hex(userDO.getAlternateEmail2().trim().toLowerCase()));
        if (!StringUtil.isEmpty(userDO.getAlternateEmail3())) 
            userEmails.add(DigestUtils.md5Hex(userDO.getAlternateEmail3().trim().toLowerCase()));
        return userEmails;
    }

    private void deleteSymLink(RawFileStorage fileStorage, String avatarsRootLocation, String key) {
        // Links live in "<avatars root>/original/<first two hex chars>/<hash>"; a hash starting
        // "3f" goes under the "3f" folder. Keys shorter than two characters would fail in
        // substring.
        fileStorage.deleteSymLink(Paths.get(avatarsRootLocation, "original", key.substring(0, 2), key)
                .toAbsolutePath().toString());
    }

    private void createSymLink(RawFileStorage fileStorage, String avatarsRootLocation, String key, GuidKey targetKey) {
        // The key is passed as the link name and the two-character folder as its directory,
        // matching the path deleteSymLink removes.
        fileStorage.storeSymLink(key,
                Paths.get(avatarsRootLocation, "original", key.substring(0, 2))
                        .toAbsolutePath().toString(), targetKey);
    }

    /**
     * A submit reads the name from the form; the initial GET takes the first component of the
     * global URL context, and a URL without one is rejected with InvalidUrlException.
     */
    private String getUserName(EditUserForm form, HttpServletRequest request) {
        String username;
        if (isSubmitted())
        {
            username = form.getUsername();
        }
        else
        {
            String[] urlComponents = getGlobalContext();
            if (urlComponents.length < 1)
            {
                throw new InvalidUrlException(RequestUtil.getRequestUrl(request));
            }
            username = urlComponents[0];
        }
        return username;
    }

    /**
     * True when any compared field differs from the stored user, when a new file was chosen, or
     * when removal was requested. Nullable detail and alternate emails count a stored null against
     * an empty form value as unchanged. Date and time patterns are not checked here; setUser
     * compares them separately.
     */
    private boolean hasUserDOChange(UserDO userDO, EditUserForm form)
    {
        return (
                !userDO.getFullName().equals(form.getFullName()) ||
                !userDO.getEmail().equals(form.getEmail()) ||
                userDO.getIsSuperUser() != form.isSuperUser() ||
                userDO.getIsRestrictedUser() != form.isRestrictedUser() ||
                !userDO.getStatus().toString().equals(form.getStatus()) ||
                !userDO.getLicenseType().toString().equals(form.getLicenseType()) ||
                !areStringsEqual(userDO.getLocale().toString(),
                form.getLocaleString()) ||
                !areStringsEqual(userDO.getTimeZone().getID(),
                        form.getTimeZone()) ||
                (userDO.getDetail() == null && !StringUtil.isEmpty(form.getDetail())) ||
                (userDO.getDetail() != null && !userDO.getDetail().equals(form.getDetail())) ||
                (form.getPicture() != null && !StringUtil.isEmpty(form.getPicture().getFileName())) ||
                form.isRemovePicture() ||
                (userDO.getAlternateEmail1() == null && !StringUtil.isEmpty(form.getAlternateEmail1())) ||
                (userDO.getAlternateEmail1() != null && !userDO.getAlternateEmail1().equals(form.getAlternateEmail1())) ||
                (userDO.getAlternateEmail2() == null && !StringUtil.isEmpty(form.getAlternateEmail2())) ||
                (userDO.getAlternateEmail2() != null && !userDO.getAlternateEmail2().equals(form.getAlternateEmail2())) ||
                (userDO.getAlternateEmail3() == null && !StringUtil.isEmpty(form.getAlternateEmail3())) ||
                (userDO.getAlternateEmail3() != null && !userDO.getAlternateEmail3().equals(form.getAlternateEmail3()))
        );
    }

    /**
     * Decides whether the organization field may be edited and stores the answer on the request.
     * Having the view right counts as permission here. With permission, the field becomes editable
     * even when configuration says otherwise. It is forced off only when configuration allows
     * editing but the caller is not super user, has no permission and is editing someone else. For
     * example, configuration off plus edit right gives true.
     */
    private boolean populateOrgEdit(HttpServletRequest request,
        boolean isConfigOrganizationEditable, UserDO currentUserDO,
        String username, boolean hasUserEditPermission) {

		boolean hasUserPermission = hasUserEditPermission;
		boolean isOrganizationEditable = isConfigOrganizationEditable;
        if (!hasUserPermission && hasGeneralSiteWidePermission(
            UserType.CATEGORY_VIEW.VIEW)) {
        	hasUserPermission = true;
        }

        if (hasUserPermission && !isConfigOrganizationEditable) {
        	isOrganizationEditable = true;
        }

        if (isConfigOrganizationEditable && !currentUserDO.getIsSuperUser() &&
		        !hasUserPermission && !currentUserDO.getUsername().equals(username)) {
               isOrganizationEditable = false;
        }

        request.setAttribute("isOrgainzationEditable", isOrganizationEditable);
		return isOrganizationEditable;
	}

    /**
     * Password fields show only with edit rights, and under external authentication only when the
     * edited user is "admin"; setUser rejects a password sent in any other case.
     */
    private void setShowPasswordFieldsInRequest(boolean hasUserEditPermission,
        ConfigurationDO configDO, String username, HttpServletRequest request) {
        Boolean showPasswordFields;
        if (hasUserEditPermission && (!configDO.getIsUsingExternalUserAuthentication() ||
                //Hack for external user authentication admin-only password changes:
                "admin".equals(username)))
        {
            showPasswordFields = Boolean.TRUE;
        }
        else
        {
            showPasswordFields = Boolean.FALSE;
        }

        request.setAttribute("showPasswordFields", showPasswordFields);
    }

    /**
     * Asks the authentication service to set the password and returns true on success. When the
     * service rejects it, each configured rule is checked again locally to explain why, and the
     * reasons are set as an HTML list in the "errorMessage" request attribute. False is then
     * returned so the caller redisplays the form.
     */
    private boolean doSetPassword(EditUserForm form, HttpServletRequest request, ActionErrors errors) throws InvalidUsernameException
    {
        ConfigurationDO configDO = SfConfiguration.getConfiguration();

        try {
          getAuthenticationService().setPassword(form.getUsername(),
                form.getPassword().toCharArray(),
                new UserSessionKey[]{getSessionKey()});
            return true;
        } catch (InvalidPasswordException e) {
            ArrayList errDetail = new ArrayList();

            Locale userLocale = RequestUtil.getUserLocale(request);
            String pwdErrors = Localizer.getLocalizedApplicationString("error.new-password-is-invalid", "global", userLocale);

            // Each rule below adds a localized reason only when that rule is switched on in
            // configuration and the password breaks it.
            boolean requiresMixedCase = configDO.getPasswordRequiresMixedCase();
            if (requiresMixedCase) {
                if (!PasswordUtil.isPasswordMixedCase(form.getPassword())) {
                    errDetail.add(Localizer.getLocalizedApplicationString(
                        "error.password_validation.requiresMixedCase", "global", userLocale));
                }
            }

            boolean requiresNonAlphaNum = configDO.getPasswordRequiresNonAlphaNum();
            if (requiresNonAlphaNum) {
                if (!PasswordUtil.doesPasswordHaveNonAlphnum(form.getPassword())) {
                    errDetail.add(Localizer.getLocalizedApplicationString(
                        "error.password_validation.requiresNonAlphaNum", "global", userLocale));
                }
            }

            boolean requiresRequiresNumber = configDO.getPasswordRequiresNumber();
            if (requiresRequiresNumber) {
                if (!PasswordUtil.doesPasswordHaveNumbers(form.getPassword())) {
                    errDetail.add(Localizer.getLocalizedApplicationString(
                    "error.password_validation.requiresRequiresNumber", "global", userLocale));
                }
            }

            // you don't have to have any length restriction, but if you do we will check
            if (configDO.getMinimumPasswordLength() > 0) {
                if (!PasswordUtil.isPasswordMinimumLength(form.getPassword(), RequestUtil.getUserSessionKey(request))) {
                    errDetail.add(Localizer.getLocalizedApplicationString("error.password_validation.requiredLength",  new Object[] {Integer.valueOf(configDO.getMinimumPasswordLength())}, "global", userLocale));
                }
            }

            // you don't have to put a max password length, but if you do, we will check
            if (configDO.getMaxPasswordLength() > 0) {
                if (!PasswordUtil.isPasswordWithinMaxLength(form.getPassword(), RequestUtil.getUserSessionKey(request))) {
                    errDetail.add(Localizer.getLocalizedApplicationString(
                    "error.password_validation.maxPasswordLength",
                     new Object[] {Integer.valueOf(configDO.getMaxPasswordLength())}, "global", userLocale));
                }
            }

            // configurable to allow or disallow the username in userPassword
            if (!configDO.getAllowUsernameInPassword()) {
                if (PasswordUtil.isUserNameInPassword(form.getPassword(), form.getUsername(), RequestUtil.getUserSessionKey(request))) {
                    errDetail.add(Localizer.getLocalizedApplicationString(
                    "error.password_validation.noUsername", "global", userLocale));
                }
            }

            // forbidden passwords may be configured for the entire system
            if (!StringUtil.isEmpty(configDO.getForbiddenPassword())) {
                if (PasswordUtil.isForbiddenString(form.getPassword(), RequestUtil.getUserSessionKey(request))) {
                    errDetail.add(Localizer.getLocalizedApplicationString(
                    "error.password_validation.noForbiddenPassword",
                    new Object[] {PasswordUtil.getForbiddenMatchWord(form.getPassword(),
                    RequestUtil.getUserSessionKey(request))}, "global", userLocale));
                }
            }

            // if password security is required, check that the new password is not a
            // dictionary word and does not match an old password
            if (configDO.getRequirePasswordSecurity()) {
                // Dictionary and history checks run only when password security is required;
                // exceptions thrown by them are swallowed, so only the reasons found before the
                // exception are listed.
                try {
                    if (PasswordUtil.isDictionaryWord(form.getPassword(), RequestUtil.getUserSessionKey(request))) {
                        errDetail.add(Localizer.getLocalizedApplicationString(
                            "error.password_validation.noDictionary", "global", userLocale));
                    }

                    // see if the new password matches an old password
                    if(!getAuthenticationService().isValidHistoryPassword(form.getUsername(),
                    form.getPassword().toCharArray(),
                    new UserSessionKey[]{getSessionKey()})) {
                        errDetail.add(Localizer.getLocalizedApplicationString(
                        "error.password_validation.noHistory", new Object[] {Integer.valueOf(
                        configDO.getPasswordHistoryAge())}, "global", userLocale));
                    }
                }catch (InvalidPasswordException e1) {
                } catch (InvalidUsernameException e1) {
            	}
            }

            // Produces e.g. the base message followed by "<ul><li>reason A</li><li>reason
            // B</li></ul>"; with no reasons only the service's rejection leads to the form being
            // shown again, without a list.
            if (!errDetail.isEmpty() ) {
                pwdErrors += "<ul>";
                for(int i=0; i<errDetail.size(); i++) {
                    pwdErrors += "<li>" + errDetail.get(i) +"</li>";
                }
                pwdErrors += "</ul>";
                String errorMessage = "errorMessage";
                request.setAttribute(errorMessage,pwdErrors);

            }


            return false;

        }
    }

	/**
	 * Looks up pending change-approval transactions for the user; each maps property names to new
	 * values. For a pending email it exposes the new and current address to the page and adds the
	 * same notice both globally and under "emailNotices". The errors are saved again after each
	 * transaction, so every notice found is on the request.
	 */
	private void handlePendingChanges(UserDO userDO, ActionErrors errors)
	{
		HttpServletRequest request = SfActionServlet.getRequest();
		Map pendingMap = ServiceUtil.getChangeApprovalService().getPendingChanges(userDO.getId(), new UserSessionKey[]{getSessionKey()});
		if (pendingMap != null)
		{
			Iterator iter = pendingMap.keySet().iterator();
			while (iter.hasNext())
			{
				ChangeTransactionDO pendingData = (ChangeTransactionDO) iter.next();
				Map changeMap = (Map) pendingMap.get(pendingData);
				Iterator changeIter = changeMap.keySet().iterator();
				while (changeIter.hasNext())
				{
					String propertyName = (String) changeIter.next();
					if ("email".equals(propertyName))
					{
						String pendingEmail = (String) changeMap.get(propertyName);
						request.setAttribute("pendingEmail", pendingEmail);
						request.setAttribute("originalEmail", userDO.getEmail());
						errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionMessage("notice.pending_change"));
						errors.add(propertyName + "Notices", new ActionMessage("notice.pending_change"));
					}
				}
				saveErrors(request, errors);
			}
		}
	}

    /**
     * Password values are blanked on every return to the form so a typed password is never echoed
     * back into the page.
     */
    protected void clearSubmitted(EditUserForm form)
    {
        super.clearSubmitted();
        //The form.set()'s below are there since these fields are meant to be
        //write only:
        form.setPassword(null);
        form.setConfirmPassword(null);
    }


    /**
     * Null-safe equality: two nulls are equal, null against any string is not.
     */
    private boolean areStringsEqual(String s1, String s2)
    {
        if (s1 == null)
        {
            return s2 == null;
        }
        else
        {
            return s1.equals(s2);
        }
    }

    /**
     * Helper for use by edit/create user actions.
     *
     * @param request          request object in which data collections are placed for use by subsequent jsp rendering.
     * @param availableLocales the list of available locales.
     */
    public static void putAvailableLocalesIntoRequest(HttpServletRequest request, List availableLocales)
    {
        //Collect external representations of the locales:
        Comparator localeComparator = new Comparator()
        {
            // Compares display names in the JVM default locale, so the order is alphabetical by
            // that language's names.
            public int compare(Object o1, Object o2)
            {
                return ((Locale) o1).getDisplayName().compareTo(((Locale) o2).getDisplayName());
            }
        };
        //Sort the collection by the output of the locale's getDisplayName() function.
        Collections.sort(availableLocales, localeComparator);

        // Each bean pairs the display name from MessageUtil with the locale's toString, which is
        // what the form sends back as localeString.
        List<NamedValue> localeBeans = new ArrayList<NamedValue>();
        Iterator iterator = availableLocales.iterator();
        while (iterator.hasNext())
        {
            Locale locale = (Locale) iterator.next();
            localeBeans.add(new NamedValue(MessageUtil.getLocaleDisplayName(locale), locale.toString()));
        }
        request.setAttribute("availableLocales", localeBeans);
    }

    /**
     * Helper for use by Create/Edit User Actions.
     *
     * @param request         The request object into which available date or time patterns are placed
     *                        for use by the jsp rendering system.
     * @param availableLocals The list of all locales to check for date/time patterns
     * @param dateOrTime      The string 'Date' or 'Time' as appropriate.
     */
    public static void putAvailablePatternsIntoRequest(HttpServletRequest request, List availableLocals, String dateOrTime)
    {
        // Key is "date.datePattern" or "date.timePattern"; for "Time" the numbered keys tried are
        // date.timePattern0 to date.timePattern9.
        String key = "date." + dateOrTime.toLowerCase() + "Pattern";
        Set<String> availablePatterns = new TreeSet<String>();
        //Collect the numbered patterns 0 to 9 from pattern.properties:
        for (int i = 0; i < 10; i++)
        {
            // Numbered patterns come from the "pattern" bundle in the default locale; missing
            // numbers are skipped, so gaps are allowed.
            String pattern = MessageUtil.renderStringIfExists(Locale.getDefault(), "pattern", key + i);
            if (pattern != null)
            {
                availablePatterns.add(pattern);
            }
        }

        for (Object availableLocal : availableLocals)
        {
            Locale locale = (Locale) availableLocal;
            // Each supported locale adds its own pattern from the "common" bundle under the
            // unnumbered key.
            String pattern = MessageUtil.renderStringIfExists(locale, "common", key);
            if (pattern != null)
            {
                availablePatterns.add(pattern);
            }
        }
        // The TreeSet removes duplicates and sorts the strings; the attribute is
        // "availableDatePatterns" or "availableTimePatterns".
        request.setAttribute("available" + dateOrTime + "Patterns", availablePatterns.toArray());
    }

    /**
     *  Validate that the email addresses don't have hostname (no domain). Simple heuristic
     *  check for now.
     */
    private void validateEmails(UserDO userDO, ActionErrors errors) {
		// One error is added if any of the four addresses is flagged by isHostAddress; the message
		// does not say which one.
		if (isHostAddress(userDO.getEmail()) ||
		    isHostAddress(userDO.getAlternateEmail1()) ||
		    isHostAddress(userDO.getAlternateEmail2()) ||
		    isHostAddress(userDO.getAlternateEmail3())) {
			errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionMessage("error.invalid-email"));
		}
    }

    /**
     * Returns an empty string for an empty message; otherwise the second token after splitting on
     * FILTER_DELIMITER, e.g. "reason:value" gives "value".
     */
    private String getEmailAddress(String errorMessage) {
		String emailAddress = "";
		if (!StringUtil.isEmpty(errorMessage)) {
			String[] errorDetails = StringUtils.split(errorMessage, FILTER_DELIMITER);
			emailAddress = errorDetails[1]; // index 1 holds the actual email address
		}
		return emailAddress;
    }
}
