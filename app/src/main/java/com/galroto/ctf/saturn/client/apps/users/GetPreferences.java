/*
 * Builds the preference set of one named user: locale, time zone, date and time patterns,
 * monitoring notification channel, monitoring copy-to-self flag and export encoding. execute first
 * asks the permission bean whether the session may read the named user. It then loads that user
 * once and calls one private helper per preference. Each helper reads a stored preference through
 * the core service and falls back to a default (from the user's locale, a literal or system
 * configuration) when nothing usable is stored. An unknown username makes the whole call return
 * null.
 */
package com.galroto.ctf.saturn.client.apps.users;

import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.common.exceptions.InvalidUsernameException;
import com.galroto.ctf.common.services.user.UserService;
import com.galroto.ctf.configuration.service.ConfigurationHelperBean;
import com.galroto.ctf.core.service.CoreService;
import com.galroto.ctf.saturn.client.apps.common.Command;
import com.galroto.ctf.saturn.client.apps.common.Session;
import com.galroto.ctf.saturn.client.apps.permission.users.GetPreferencesPermission;
import com.jalvinex.sf.common.Localizer;
import com.jalvinex.sf.common.configuration.SfConfiguration;
import com.jalvinex.sf.server.services.configuration.ConfigurationDO;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.MonitoringSubscriptionType;
import com.jalvinex.sf.server.types.UserSessionKey;
import com.jalvinex.sf.server.types.UserType;

import java.nio.charset.Charset;

import javax.enterprise.context.Dependent;
import javax.inject.Inject;

import org.apache.commons.lang.LocaleUtils;

/**
 * Dependent scope gives each injection point its own instance. The four injected services at the
 * end are its only state, and nothing is kept between calls.
 */
@Dependent
public class GetPreferences implements Command<String, GetPreferencesResponse> {

    @Override
    public Class<String> getInputClass() {
        return String.class;
    }

    @Override
    public GetPreferencesResponse execute(UserSessionKey sessionKey,
                                          UserDO currentUserData,
                                          String input,
                                          Session session) {
        try {
            // A denied read yields null, the same result as an unknown user, so callers cannot
            // tell the two cases apart.
            if (!mGetPreferencesPermission.get(sessionKey, currentUserData, input)) {
                return null;
            }

            GetPreferencesResponse result = new GetPreferencesResponse();
            // Loads the user named by input, which need not be the caller; the session GUID goes
            // along in a one-element array.
            com.galroto.ctf.common.server.user.domain.User user = mUserService.getUserData(input,
                    new String[] { sessionKey.getGuid() });
            // A user with no stored locale reports the string form of the system default locale
            // instead.
            if (user.getLocale() != null) {
                result.setLocale(user.getLocale());
            } else {
                result.setLocale(configurationHelperBean.getConfiguration().getSystemDefaultLocale().toString());
            }
            // The time zone is passed through with no fallback, so it may be null.
            result.setTimeZone(user.getTimeZone());
            result.setDatePattern(datePatternPreference(sessionKey, user));
            result.setTimePattern(timePatternPreference(sessionKey, user));
            // These three helpers key on the input username, while the two pattern helpers use the
            // username of the loaded user.
            result.setMonitoringNotification(monitoringNotificationPreference(sessionKey, input));
            result.setMonitoringCcSelf(monitoringCcSelfPreference(sessionKey, input));
            result.setEncoding(encodingPreference(sessionKey, input));

            return result;
        } catch (InvalidUsernameException e) {
            // Ignore the exception, return null
            return null;
        }
    }

    private String datePatternPreference(UserSessionKey sessionKey,
            com.galroto.ctf.common.server.user.domain.User userData) throws InvalidUsernameException {
        // DatePattern is stored under the user type. This call form takes no extra boolean, unlike
        // the monitoring and encoding lookups.
        String datePreference = (String) coreService.getPreferenceValue(
                UserType.getType(),
                userData.getUsername(),
                null,
                "DatePattern",
                sessionKey);
        // A null or empty stored value falls back to the localized pattern for the user's stored
        // locale, not the system default that execute may have put on the response.
        if (!StringUtil.isEmpty(datePreference)) {
            return datePreference;
        }
        return Localizer.getLocalizedCommonString("date.datePattern", LocaleUtils.toLocale(userData.getLocale()));
    }

    private String timePatternPreference(UserSessionKey sessionKey,
            com.galroto.ctf.common.server.user.domain.User userData) throws InvalidUsernameException {
        String timePreference = (String) coreService.getPreferenceValue(
                UserType.getType(),
                userData.getUsername(),
                null,
                "TimePattern",
                sessionKey);
        if (!StringUtil.isEmpty(timePreference)) {
            return timePreference;
        }
        return Localizer.getLocalizedCommonString("date.timePattern", LocaleUtils.toLocale(userData.getLocale()));
    }

    private MonitoringNotificationPreference monitoringNotificationPreference(UserSessionKey sessionKey, String username) throws InvalidUsernameException {
        String monitoringPreference = (String) coreService.getPreferenceValue(
                MonitoringSubscriptionType.getType(),
                username,
                null,
                "monitorNotification",
                true,
                sessionKey);
        // Nothing stored means email; for example, an empty string becomes email before it is
        // mapped to the enum preference.
        if (StringUtil.isEmpty(monitoringPreference)) {
            monitoringPreference = "email";
        }
        return MonitoringNotificationPreference.getPreference(monitoringPreference);
    }

    private boolean monitoringCcSelfPreference(UserSessionKey sessionKey, String username) throws InvalidUsernameException{
        String monitoringCcSelfPreference = (String) coreService.getPreferenceValue(
                MonitoringSubscriptionType.getType(),
                username,
                null,
                "monitoringCcSelf",
                true,
                sessionKey);
        boolean monitoringCcSelf;
        // Only null falls back to the configured default. Any stored string goes through
        // Boolean.parseBoolean, so "TRUE" gives true while "", "yes" or "1" give false.
        if (monitoringCcSelfPreference == null) {
            ConfigurationDO sfConfig = SfConfiguration.getConfiguration();
            monitoringCcSelf = sfConfig.getMonitoringEmailCcSelfDefault();
        } else {
            monitoringCcSelf = Boolean.parseBoolean(monitoringCcSelfPreference);
        }
        return monitoringCcSelf;
    }

    private String encodingPreference(UserSessionKey sessionKey, String username) throws InvalidUsernameException {
        String encodingPreference = (String) coreService.getPreferenceValue(
                UserType.getType(),
                username,
                null,
                "EncodingInExport",
                true,
                sessionKey);
        // An empty or missing preference takes the system default export encoding from
        // configuration.
        if (StringUtil.isEmpty(encodingPreference)) {
            encodingPreference = configurationHelperBean.getConfiguration().getSystemDefaultExportEncoding();
        }
        // Charset.forName yields the canonical name, so a stored alias such as utf8 comes back as
        // UTF-8. An unknown or malformed name throws an unchecked charset exception, which the
        // InvalidUsernameException handler in execute does not catch.
        return Charset.forName(encodingPreference).name();
    }

    /**
     * These fields are filled by the container after construction, so none of them is usable from
     * a constructor.
     */
    @Inject private GetPreferencesPermission mGetPreferencesPermission;
    @Inject private UserService mUserService;
    @Inject private ConfigurationHelperBean configurationHelperBean;
    @Inject private CoreService coreService;
}
