/*
 * Handles SAML sign-in at /saml/callback. A posted identity-provider response is validated, mapped
 * to a local username, and turned into a logged-in session with cookies before a redirect to the
 * workspace. The username starts as the assertion's NameID. When the map-user-to-email setting is
 * true, the NameID is treated as an email and replaced by a matching user's username, or a user is
 * created for it. A configured username attribute present in the assertion overrides both. If
 * InvalidUsernameException escapes, the user is created from the NameID and the email and
 * display-name attributes, then logged in. Other failures forward to the login page with an error
 * flag.
 */
package com.galroto.ctf.oauth.idp;

import com.galroto.ctf.auth.util.CookieUtil;
import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.common.exceptions.InvalidUserFullNameException;
import com.galroto.ctf.common.exceptions.InvalidUsernameException;
import com.galroto.ctf.common.exceptions.NameAlreadyExistsException;
import com.galroto.ctf.common.exceptions.PermissionDeniedException;
import com.galroto.ctf.common.exceptions.UserLimitExceededException;
import com.galroto.ctf.common.server.common.domain.KeyValue;
import com.galroto.ctf.common.server.user.domain.User;
import com.galroto.ctf.common.services.user.UserService;
import com.galroto.ctf.idp.SamlAuthUtil;
import com.galroto.ctf.idp.configuration.SamlSPConfiguration;
import com.galroto.ctf.oauth.service.OAuthConfigService;
import com.onelogin.saml2.Auth;
import com.jalvinex.sf.client.struts.SfActionServlet;
import com.jalvinex.sf.client.util.SessionManager;
import com.jalvinex.sf.common.user.UserConstants;
import com.jalvinex.sf.server.common.util.NewServiceLookupUtil;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.Collection;
import java.util.List;

import javax.inject.Inject;
import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.RandomStringUtils;

@WebServlet("/saml/callback")
public class SamlCallbackServlet extends HttpServlet {
    private static final long serialVersionUID = 2540776725664887953L;

    private Logger smLogger = Logger.getLogger(SamlCallbackServlet.class);
    public static final String LOGIN_URI = "/sfmain/do/login";

    /**
     * %s is filled with the email that createUserWithEmail could not turn into a user.
     */
    public static final String ERROR_MESSAGE = "Invalid User: %s, Please contact TeamForge administrator.";

    @Inject
    OAuthConfigService oAuthConfigService;

    public void init() throws ServletException {
    }

    @Override
    protected void doGet(final HttpServletRequest request, final HttpServletResponse response) throws ServletException,
            IOException {
        // Only POST carries the SAML response.
        response.setStatus(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
    }

    @Override
    protected void doPost(final HttpServletRequest request, final HttpServletResponse response) throws ServletException,
            IOException {
        // SAML authentication call back
        String nameIdUsername = null;
        String email = null;
        String fullname = null;
        Auth auth = null;
        try {

            // SAML call back to process assertion
            auth = SamlAuthUtil.getSamlAuth(request, response);
            // processResponse validates the posted assertion. Any collected error forwards to
            // login with the last error reason URL-encoded as error_description, before any
            // username is read.
            auth.processResponse();
            List<String> errors = auth.getErrors();
            if (!errors.isEmpty()) {
                request.getRequestDispatcher(LOGIN_URI + "?error_description="
                        + URLEncoder.encode(String.valueOf(auth.getLastErrorReason()), "UTF-8")).forward(
                        request,
                        response);
                return;
            }

            // get username attribute from SAML response :: In most of the cases,
            // put nameId would be email or we need to select right attribute
            // based on the need(email or other)
            nameIdUsername = auth.getNameId();
            // 1. Get username by email
            // Get user map configuration on saml, username should be matched by email
            if (Boolean.parseBoolean(getConfigValue(SamlSPConfiguration.ATTRIBUTE_MAP_USER_TO_EMAIL.getKey()))) {
                // Get user by email
                UserService us = getNewUserService();
                    // When several users share the email, only the first one listed supplies the
                    // username.
                    List<User> user = us.listUsersByEmail(nameIdUsername, new String[] {});
                    if (user != null && !user.isEmpty()) {
                        User userContext = user.get(0);
                        nameIdUsername = userContext.getUsername();
                    } else { // create user ie, jit(just in time) provisioning
                        nameIdUsername = createUserWithEmail(nameIdUsername);
                    }
            }
            // 2. Get username saml attribute key configured in Idp
            Collection<String> attributeValueList = auth.getAttribute(getConfigValue(SamlSPConfiguration.ATTRIBUTE_USERNAME_KEY.getKey()));
            // The first value of the configured username attribute replaces the name from step 1,
            // though a user created there still exists.
            if (attributeValueList != null && attributeValueList.size() > 0) {
                nameIdUsername = attributeValueList.iterator().next();
            }
            // samlLogin opens the session for the final name, and CookieUtil then writes cookies
            // for it after SfActionServlet is given the request.
            SessionManager.samlLogin(request, nameIdUsername);
            SfActionServlet.setRequest(request);

            CookieUtil.setCookies(request, response);
        }
        catch(InvalidUsernameException e) {
            // The account is created under nameIdUsername as it stood when the exception was
            // thrown. Email and full name come from the first values of their configured
            // attributes and stay null when those are absent.
            try {
                // Check user attribute to create a user without username attribute
                UserService userService = getNewUserService();
                Collection<String> attributeValueList = auth.getAttribute(getConfigValue(SamlSPConfiguration.ATTRIBUTE_EMAIL_KEY.getKey()));
                if (attributeValueList != null && attributeValueList.size() > 0) {
                    email = attributeValueList.iterator().next();
                }
                attributeValueList = auth.getAttribute(getConfigValue(SamlSPConfiguration.ATTRIBUTE_USER_DISPLAY_NAME_KEY.getKey()));
                if (attributeValueList != null && attributeValueList.size() > 0) {
                    fullname = attributeValueList.iterator().next();
                }

                userService.createSamlUser(
                        nameIdUsername, email, fullname, new String[] { UserConstants.SYSTEM_USERSESSION_KEY.getGuid() });
                SessionManager.samlLogin(request, nameIdUsername);
                SfActionServlet.setRequest(request);
                CookieUtil.setCookies(request, response);
            }
            catch(Exception e1) {
                // Any failure in this fallback forwards with invalid_saml_user=true.
                // String.valueOf turns a null message into the text null before encoding.
                request.getRequestDispatcher(LOGIN_URI + "?invalid_saml_user=true&error_description="
                        + URLEncoder.encode(String.valueOf(e1.getMessage()), "UTF-8")).forward(request, response);
                return;
            }
        }
        catch(Exception e) {
            // Other exceptions, including those from processResponse or the user lookup, forward
            // with invalid_saml_auth=true; the final redirect is reached only after a successful
            // login.
            request.getRequestDispatcher(LOGIN_URI + "?invalid_saml_auth=true&error_description="
                    + URLEncoder.encode(String.valueOf(e.getMessage()), "UTF-8")).forward(request, response);
            return;
        }
        // redirect the user
        response.sendRedirect("/ctf/workspace");
    }


    /**
     * Create user if user does not exist in TF OAuth Server
     *
     * @param email
     * @throws Exception
     */
    private String createUserWithEmail(String email) throws Exception {
        UserService userService = getNewUserService();
        User userContext = null;
        // Generate Username
        String generatedUsername = email.split("\\@")[0];
        // The username is the email's local part up to its first dot, so first.last@host gives
        // first. The next step cuts 31 or more characters down to the first 30.
        generatedUsername = generatedUsername.split("\\.")[0];

        // Generated username shouldn't be greater than 30
        if (generatedUsername.length() >= 31) {
            generatedUsername = generatedUsername.substring(0, 30);
        }

        // Generate a valid username
        generatedUsername = getValidUsername(generatedUsername);

        try {
            // The derived name doubles as the display name. Validation and permission failures
            // become an Exception built from ERROR_MESSAGE, and a user-limit failure keeps its own
            // message.
            userContext = userService.createSamlUser(
                    generatedUsername, email, generatedUsername,
                    new String[] { UserConstants.SYSTEM_USERSESSION_KEY.getGuid() });
        } catch (InvalidUsernameException | NameAlreadyExistsException | InvalidUserFullNameException
                | PermissionDeniedException e) {
            throw new Exception(String.format(ERROR_MESSAGE, new Object[] { email }));
        } catch (UserLimitExceededException e) {
            throw new Exception(e.getMessage());
        }
        return userContext.getUsername();
    }

    /**
     * Iterating to get a valid Username; If iteration limit exceeds a random username is generated
     *
     * @param userName
     * @return
     */
    private String getValidUsername(String userName) {
        // Tries userName as given, then userName1 through userName9, returning the first candidate
        // validateUsername accepts. For jsmith, the candidates run jsmith, jsmith1 and so on up to
        // jsmith9.
        UserService userService = getNewUserService();
        String finalUsername = userName;
        int counter = 0;
        boolean isUsernameFinalized = false;
        while (!isUsernameFinalized && counter < 10) {
            if (counter != 0) {
                finalUsername = userName + counter;
            }
            
            isUsernameFinalized = userService.validateUsername(finalUsername, new String[] { UserConstants.SYSTEM_USERSESSION_KEY.getGuid() });
            if (isUsernameFinalized) {
                return finalUsername.toString();
            }
            counter++;
        }
        // Generating a random username if iteration limit fails
        int randomStringCount = (31 - (userName.length()) <= 3) ? 31 - (userName.length()) : 3;
        // After ten rejections, three random letters are appended, or fewer so the total stays at
        // most 31 characters. For example, a 29-character name gets 31 - 29 = 2 letters.
        finalUsername = userName + RandomStringUtils.randomAlphabetic(randomStringCount);
        userService.validateUsername(finalUsername.toString(), new String[] { UserConstants.SYSTEM_USERSESSION_KEY.getGuid() });
        return finalUsername;
    }

    /**
     * Fetches every SAML config entry on each call and returns the value of the first exact key
     * match. It returns null when nothing matches or access is denied, which is logged.
     * Boolean.parseBoolean(null) is false, so a missing map-user-to-email setting leaves email
     * mapping off.
     */
    private String getConfigValue(String configKey) {
        try {
            Iterable<KeyValue> samlConfigs = oAuthConfigService.getAllSamlConfig(new String[] {UserConstants.SYSTEM_USERSESSION_KEY.getGuid()});
            for(KeyValue value:samlConfigs) {
                if(value.getConfigKey().equals(configKey)) {
                    return value.getConfigValue();
                }
            }
        } catch (PermissionDeniedException e) {
            smLogger.error("Error getting saml config", e);
            return null;
        }
        return null;
    }

    /**
     * Each caller looks the user service up again through NewServiceLookupUtil.
     */
    private UserService getNewUserService() {
        return NewServiceLookupUtil.getInstance().getNewUserService();
    }
}
