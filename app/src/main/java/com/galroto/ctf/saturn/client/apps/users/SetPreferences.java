/*
 * Applies a user's preference changes after a permission check. Five values go through CoreService
 * as named preferences, and the locale goes onto the user record through UserService. execute
 * returns null when permission is denied or the username is invalid. It returns
 * PreferencesChangeFail when a required value is missing or one of the caught checked exceptions
 * is thrown. It returns PreferencesChangeOk only after every write has returned. The writes run in
 * a fixed order with the locale last, handled by the one private helper saveLocale.
 */
package com.galroto.ctf.saturn.client.apps.users;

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
import com.galroto.ctf.common.services.user.UserService;
import com.galroto.ctf.core.service.CoreService;
import com.galroto.ctf.saturn.client.apps.common.Command;
import com.galroto.ctf.saturn.client.apps.common.Session;
import com.galroto.ctf.saturn.client.apps.permission.users.SetPreferencesPermission;
import com.jalvinex.sf.common.Localizer;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.MonitoringSubscriptionType;
import com.jalvinex.sf.server.types.UserSessionKey;
import com.jalvinex.sf.server.types.UserType;

import java.util.Locale;

import javax.enterprise.context.Dependent;
import javax.inject.Inject;

/**
 * Saves a user's notification, export encoding, date/time pattern and locale preferences.
 */
@Dependent
public class SetPreferences implements Command<SetPreferencesRequest, SetPreferencesResponse>
{
    /**
     * Decides, from the session and the caller's own user data, whether the caller may change the
     * preferences of the username named in the request.
     */
    @Inject
    private SetPreferencesPermission mSetPreferencesPermission;

    /**
     * Stores each preference keyed by an object type, the username, a name such as DatePattern,
     * and a text value.
     */
    @Inject
    private CoreService coreService;

    /**
     * Loads and saves the whole user record. Here it is used only for the locale.
     */
    @Inject
    private UserService userService;

    /**
     * Tells the Command caller which request type execute expects as input.
     */
    @Override
    public Class<SetPreferencesRequest> getInputClass()
    {
        return SetPreferencesRequest.class;
    }

    @Override
    public SetPreferencesResponse execute(final UserSessionKey sessionKey, final UserDO currentUserData, final SetPreferencesRequest input,
                                          final Session session)
    {
        try
        {
            // The check runs before anything is read or written, so a denied caller gets null with
            // no side effects. Null is distinct from PreferencesChangeFail.
            if(!mSetPreferencesPermission.get(sessionKey, currentUserData, input.getUsername()))
            {
                return null;
            }

            SetPreferencesResponse result;
            // All four values are required. If any is null, the result is PreferencesChangeFail
            // and nothing is written. The locale is not checked here.
            if(input.getMonitoringNotification() == null || input.getEncoding() == null ||
                    input.getDatePattern() == null || input.getTimePattern() == null)
            {
                result = SetPreferencesResponse.PreferencesChangeFail;
            }
            else
            {
                // Each call writes on its own, so an exception in a later call leaves the earlier
                // preferences already set.
                coreService.setPreference(MonitoringSubscriptionType.getType(), input.getUsername(), null,
                                          "monitorNotification",
                                          input.getMonitoringNotification().getNotificationPreference(),
                                          sessionKey);
                // Stored as the text "true" or "false".
                coreService.setPreference(MonitoringSubscriptionType.getType(), input.getUsername(), null,
                                          "monitoringCcSelf",
                                          Boolean.toString(input.getMonitoringCcSelf()),
                                          sessionKey);
                // The encoding and the two patterns are stored under UserType rather than
                // MonitoringSubscriptionType. Reads must use the same type and name to find them.
                // The third argument is null in all five calls.
                coreService.setPreference(UserType.getType(), input.getUsername(), null,
                                          "EncodingInExport",
                                          input.getEncoding(), sessionKey);
                coreService.setPreference(UserType.getType(), input.getUsername(), null,
                                          "DatePattern",
                                          input.getDatePattern(), sessionKey);
                coreService.setPreference(UserType.getType(), input.getUsername(), null,
                                          "TimePattern",
                                          input.getTimePattern(), sessionKey);

                // The locale is saved last, on the user record rather than as a preference.
                saveLocale(sessionKey, input);

                // This point is reached only when all five setPreference calls and saveLocale
                // return without throwing.
                result = SetPreferencesResponse.PreferencesChangeOk;
            }

            return result;
        }
        catch(InvalidUsernameException e)
        {
            // An invalid username gives null, the same as a denied permission.
            return null;
        }
        catch(VersionMismatchException e)
        {
            // Each remaining checked exception maps to the same PreferencesChangeFail, so the
            // caller cannot tell which one occurred.
            return SetPreferencesResponse.PreferencesChangeFail;
        }
        catch(NoSuchObjectException e)
        {
            return SetPreferencesResponse.PreferencesChangeFail;
        }
        catch(LastSuperUserException e)
        {
            return SetPreferencesResponse.PreferencesChangeFail;
        }
        catch(IllegalUserModificationException e)
        {
            return SetPreferencesResponse.PreferencesChangeFail;
        }
        catch(UserLimitExceededException e)
        {
            return SetPreferencesResponse.PreferencesChangeFail;
        }
        catch(InvalidUserEmailException e)
        {
            return SetPreferencesResponse.PreferencesChangeFail;
        }
        catch(InvalidUserHostEmailException e)
        {
            return SetPreferencesResponse.PreferencesChangeFail;
        }
        catch(InvalidUserFullNameException e)
        {
            return SetPreferencesResponse.PreferencesChangeFail;
        }
        catch(InvalidOrganizationNameException e)
        {
            return SetPreferencesResponse.PreferencesChangeFail;
        }
        catch(InvalidLicenseException e)
        {
            return SetPreferencesResponse.PreferencesChangeFail;
        }
    }

    /**
     * Reloads the user and writes only when the locale differs, so an unchanged locale costs no
     * user write.
     */
    private void saveLocale(UserSessionKey sessionKey, SetPreferencesRequest input) throws VersionMismatchException,
        NoSuchObjectException, LastSuperUserException,
        IllegalUserModificationException, UserLimitExceededException, InvalidUsernameException, InvalidUserEmailException,
        InvalidUserHostEmailException, InvalidOrganizationNameException, InvalidUserFullNameException, InvalidLicenseException
    {
        // The user is fetched fresh for the requested username, not taken from currentUserData, so
        // the comparison below uses the stored locale of the target user.
        com.galroto.ctf.common.server.user.domain.User user =
                userService.getUserData(input.getUsername(), sessionKey.getGuid());
        // The request's text is turned into a Locale and then compared in its toString form. For
        // example, a stored en_US and a request resolving to en_US give equal strings, so no write
        // happens.
        Locale locale = Localizer.getLocaleFromString(input.getLocale());
        // Compared by Locale.toString form. A null stored locale always counts as changed.
        if(user.getLocale() == null || !user.getLocale().toString().equals(locale.toString()))
        {
            // The toString form is what gets stored, so a later call with the same locale compares
            // equal and skips the write.
            user.setLocale(locale.toString());
            // The entire user object is written back, which is why the user-level exceptions
            // listed on this method can surface from a locale change.
            userService.setUserData(user, sessionKey.getGuid());
        }
    }
}
