/*
 * Builds the Build and Test menu entry for a project: the path to open and how to open the window.
 * Everything is driven by preferences on the project's root folder. BuildAndTestAppType picks the
 * mode and defaults to "iframe". Only the "same" and "new" modes read a custom URL, from
 * BuildAndTestOverride, which is then encoded and extended with username, project id and, when
 * BuildAndTestSingleSignOn is "true", a one-time login token. An empty URL falls back to a
 * localized default, and the iframe mode instead points to an internal viewIframed path for the
 * project.
 */
package com.galroto.ctf.saturn.client.apps.main;

import com.galroto.ctf.base.text.HTMLEncoder;
import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.common.exceptions.InvalidUsernameException;
import com.galroto.ctf.configuration.service.ConfigurationHelperBean;
import com.galroto.ctf.core.service.CoreService;
import com.galroto.ctf.saturn.client.apps.common.Command;
import com.galroto.ctf.saturn.client.apps.common.Session;
import com.jalvinex.sf.common.util.MessageUtil;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.authentication.InvalidSessionKeyException;
import com.jalvinex.sf.server.services.authentication.InvalidUserSessionException;
import com.jalvinex.sf.server.services.configuration.ConfigurationDO;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.FolderKey;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.ProjectType;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.Locale;

import javax.enterprise.context.Dependent;
import javax.inject.Inject;

@Dependent
public class GetBuildAndTestMenuOptions implements  Command<ProjectData, SimpleProjectMenu> {

    /**
     * Only execute uses the injected services; the static helpers reach services through
     * ServiceUtil instead.
     */
    @Inject
    private ConfigurationHelperBean configurationHelperBean;
    @Inject
    private CoreService coreService;

    public Class<ProjectData> getInputClass() {
        return ProjectData.class;
    }

    public SimpleProjectMenu execute(UserSessionKey sessionKey, UserDO currentUserData,
            ProjectData projectData, Session session) {
        ProjectDataHandler projectDataHandler = new ProjectDataHandler(projectData, sessionKey);
        FolderKey projectRootFolderKey = null;
        String overrideAppType ="";
        String targetUrl = "";
        try {
            SimpleProjectMenu buildMenu = new SimpleProjectMenu();
            ConfigurationDO configDO = configurationHelperBean.getConfiguration();
            Locale locale = configDO.getSystemDefaultLocale();
            // Falls back to the JVM default locale when the configuration sets none.
            if (locale == null) {
                locale = Locale.getDefault();
            }
            projectRootFolderKey = coreService.getFolderKey(projectDataHandler.getProjectPath().getRootFolderPath(),
                    new UserSessionKey[]{sessionKey});
            overrideAppType = (String)coreService.getPreferenceValue(
                    ProjectType.getType(), null, projectRootFolderKey,
                    "BuildAndTestAppType", new UserSessionKey[] {sessionKey});
            // A missing preference means iframe mode, but an empty-string preference stays empty
            // and is handled below.
            overrideAppType = (null == overrideAppType) ? "iframe" :overrideAppType;
            // Any other value, including "iframe" or an unknown mode, skips the override URL, so
            // targetUrl stays empty and later takes the default.
            if ("same".equals(overrideAppType) || "new".equals(overrideAppType)) {
                targetUrl = (String) coreService.getPreferenceValue(
                            ProjectType.getType(), null, projectRootFolderKey,
                            "BuildAndTestOverride",
                            new UserSessionKey[] {sessionKey});
                if (!StringUtil.isEmpty(targetUrl)) {
                   // If the split yields a single element, the query string stays empty because of
                   // the length check below.
                   String urlArray[] = StringUtil.splitURLPathAndQueryString(targetUrl);
                   String encodedPath = HTMLEncoder.encode(urlArray[0]);
                   String encodedQueryString = "";
                   if (urlArray.length > 1) {
                       encodedQueryString = StringUtil.encodeUrlParams(urlArray[1]);
                   }
                   boolean singleSignOnEnabled = isBuildAndTestSingleSignOnEnabled(sessionKey, projectRootFolderKey);
                   StringBuffer targetUrlBuf = new StringBuffer(encodedPath + "?" + encodedQueryString);
                   // Needs a non-null currentUserData in this branch, because its username is read
                   // unconditionally. A null object id is passed, so no sfObjectId parameter is
                   // added.
                   addLinkedAppParams(sessionKey, targetUrlBuf, currentUserData.getUsername(),
                       projectDataHandler.getProjectKey(), null, singleSignOnEnabled);
                   targetUrl = targetUrlBuf.toString();
                }
            }
            // An empty or missing override is replaced by the localized
            // "configure_build_and_test.systemUrl.default" message in the locale chosen above.
            targetUrl = (StringUtil.isEmpty(targetUrl)) 
            ? MessageUtil.renderStringIfExists(locale, 
                    "sfmain", "configure_build_and_test.systemUrl.default")
                    : targetUrl;
            // Only the exact value "iframe" gives the internal viewIframed path; every other mode
            // uses targetUrl. For example, an empty-string preference skips the override, so the
            // path becomes the default URL while the window type below becomes "iframe".
            buildMenu.setPath(!StringUtil.isEmpty(overrideAppType)
                    && overrideAppType.equals("iframe")
                    ? "/sf/sfmain/do/viewIframed/"
                            + projectDataHandler.getProjectPath().getProjectPathString() : targetUrl);
            buildMenu.setBuildWindowOpenType(StringUtil.isEmpty(overrideAppType)
                    ? "iframe": overrideAppType);
            return buildMenu;
        } catch (InvalidUsernameException invalidUsernameException) {
            return null;
        }
    }

    /**
     * Adds params required by a linked application if one is so configured.
     *
     * @param userSessionKey
     *            the UserSessionKey for the current session if any
     * @param applicationUrl
     *            the application URL
     * @param username
     *            the username of the currently logged in user
     * @param projectKey
     *            the key of the project selected if any
     * @param objectIdStr
     *            the String equivalent of the SFObject identifier selected if
     *            any
     * @param enableSingleSignOn
     *            true if single sign-on is enabled
     */
    private static void addLinkedAppParams(UserSessionKey userSessionKey, StringBuffer applicationUrl, String username,
            ProjectKey projectKey, String objectIdStr, boolean enableSingleSignOn) {
        // Picks the separator by whether the buffer already holds a query mark. For example,
        // "host/app?a=1" becomes "host/app?a=1&sfUsername=bob".
        if (applicationUrl.indexOf("?") < 0) {
            applicationUrl.append("?");
        } else {
            applicationUrl.append("&");
        }

        // Add in sfUsername
        applicationUrl.append("sfUsername=");
        applicationUrl.append(username);

        // If the project id is known, add in sfProjectId
        if (projectKey != null) {
            applicationUrl.append("&sfProjectId=");
            // Adds the project's GUID as sfProjectId.
            applicationUrl.append(projectKey.getGuid());
        }

        // If an object id is known, add in sfObjectId
        if (!StringUtil.isEmpty(objectIdStr)) {
            applicationUrl.append("&sfObjectId=");
            applicationUrl.append(objectIdStr);
        }

        // Enable or disable single sign-on by adding the one-time sfLoginToken
        // if enabled
        if (enableSingleSignOn) {
            String oneTimeToken = null;
            // Requests the token with the current session key; each call requests a new token, so
            // each built URL carries its own.
            try {
                oneTimeToken = ServiceUtil.getAuthenticationService().getOneTimeToken(
                        new UserSessionKey[] {userSessionKey});
            } catch (InvalidSessionKeyException invalidSessionKeyException) {
                // A rejected session key becomes an InvalidUserSessionException, which the caller
                // does not catch.
                throw new InvalidUserSessionException();
            }
            applicationUrl.append("&sfLoginToken=");
            applicationUrl.append(oneTimeToken);
        }
    }

    /**
     * Determines whether single sign-on is enabled for the Get Build and Test
     * menu option.
     *
     * @param sessionKey
     *            the SessionKey for the current session if any
     * @param projectRootFolderKey
     *            the root folder key of the project
     */
    private static boolean isBuildAndTestSingleSignOnEnabled(UserSessionKey sessionKey,
            FolderKey projectRootFolderKey) {
        boolean singleSignonEnabled = false;

        try {
            // Uses the static core service because this method is static and cannot reach the
            // injected field.
            String singleSignonEnabledStr = (String) ServiceUtil.getCoreService().getPreferenceValue(
                    ProjectType.getType(), null, projectRootFolderKey,
                    "BuildAndTestSingleSignOn", new UserSessionKey[] {sessionKey});
            if (singleSignonEnabledStr != null) {
                // The match is exact and case-sensitive, so only "true" enables single sign-on and
                // values such as "TRUE" or "yes" leave it off.
                singleSignonEnabled = Boolean.TRUE.toString().equals(singleSignonEnabledStr);
            }
        } catch (InvalidUsernameException e) {
            // Do nothing
        }

        return singleSignonEnabled;
    }
}
