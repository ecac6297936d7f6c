/*
 * Handles a JSON login request and reports the result as one LoginResponseType in a LoginResponse.
 * If the HTTP session already holds user data, the result is AlreadyLogged. Otherwise, when both
 * username and password are present, it optionally sets the site mode, optionally changes the
 * password, logs in through SessionManager, writes the auth cookie parameters and records EULA
 * acceptance. Each checked failure on that path is mapped to an outcome, and a request missing
 * either credential gets LoginFail. An InvalidPassword outcome also carries a map of violated
 * password rules.
 */
package com.galroto.ctf.saturn.client.apps.main;

import com.galroto.ctf.access.service.AccessControlService;
import com.galroto.ctf.authentication.service.AuthenticationService;
import com.galroto.ctf.common.exceptions.InvalidPasswordException;
import com.galroto.ctf.common.exceptions.InvalidUsernameException;
import com.galroto.ctf.common.exceptions.SiteModeUnsetException;
import com.galroto.ctf.common.exceptions.UserLoginException;
import com.galroto.ctf.saturn.client.apps.common.JSONServlet;
import com.galroto.ctf.saturn.client.apps.common.Session;
import com.galroto.ctf.saturn.client.apps.main.validators.password.ViolatedPasswordRulesGenerator;
import com.galroto.ctf.user.service.UserService;
import com.jalvinex.sf.client.util.SessionManager;
import com.jalvinex.sf.common.AuthCookie;
import com.jalvinex.sf.common.InvalidSiteModeException;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.authentication.InvalidCurrentPasswordException;
import com.jalvinex.sf.server.services.authentication.PasswordExpiredException;
import com.jalvinex.sf.server.services.authentication.UserDisabledLoginException;
import com.jalvinex.sf.server.services.authentication.UserEulaLoginException;
import com.jalvinex.sf.server.services.authentication.UserPendingLoginException;
import com.jalvinex.sf.server.services.authentication.ValidCredentialsNoDBException;
import com.jalvinex.sf.server.services.authentication.ValidCredentialsUnknownUserException;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.UserSessionKey;

import javax.inject.Inject;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet("/ctf-api/main/login")
public class Login extends JSONServlet<LoginRequest, LoginResponse> {
            
    private static final long serialVersionUID = 4173107299530106925L;

    /**
     * Fills the extra information map with violated password rules; it is used only when an
     * InvalidPasswordException is caught.
     */
    @Inject
    private ViolatedPasswordRulesGenerator<?> mViolatedPasswordRulesGenerator;
    @Inject
    private AuthenticationService authenticationService;
    @Inject
    private UserService userService;
    @Inject
    private AccessControlService accessControlService;
    
    public Login() {
        // Passes the request class to the JSONServlet base, whose execute then receives a
        // LoginRequest.
        super(LoginRequest.class);
    }
    
    @Override
    protected LoginResponse execute(
            HttpServletRequest req, HttpServletResponse resp, LoginRequest loginRequest, Session session) {
        // Non-null user data in the session means someone is already logged in, which skips every
        // step below.
        UserDO currentUserData = SessionManager.getUserData(req);
        String username = loginRequest.getUsername();
        String password = loginRequest.getPassword();
        // Read before login, so the site mode, password change and EULA calls all run under this
        // pre-login key, even the EULA call made after login succeeds.
        UserSessionKey sessionKey = SessionManager.getUserSessionKey(req.getSession());

        LoginResponse result = new LoginResponse();
        if (currentUserData != null) {
            result.setType(LoginResponseType.AlreadyLogged);
        } else if (loginRequest.getUsername() != null && loginRequest.getPassword() != null) {
            try {
                // If we get a siteMode, then we should set the site mode
                if (loginRequest.getSiteMode() != null) {
                    // Runs before login; if it throws, login is skipped and the matching catch
                    // sets the outcome.
                    accessControlService.setSiteMode(loginRequest.getSiteMode().toString(), sessionKey);
                }
                
                // With a new password, the submitted password serves as the current one for the
                // change, and login then uses the new password because the old one no longer
                // matches.
                if (loginRequest.getNewPassword() != null) {
                    authenticationService.setPassword(
                            username, loginRequest.getNewPassword().toCharArray(), password.toCharArray(), true,
                                    sessionKey);
                    SessionManager.login(req, username,  loginRequest.getNewPassword(), loginRequest.getEULA(), false);
                } else {
                    SessionManager.login(req, username,
                            password, loginRequest.getEULA(), false);
                }
                // auth cookies
                String id = SessionManager.getSession(req).getId();
                // The key is read again after login, so the cookie gets the post-login guid rather
                // than the sessionKey captured above.
                String guid = SessionManager.getUserSessionKey(req).getGuid();
                AuthCookie.setAuthParams(guid, id, resp);
                // Reached only after login returned normally, so a failed login never records EULA
                // acceptance.
                if (loginRequest.getEULA())
                    userService.setIsEulaAccepted(username, true, sessionKey);
                result.setType(LoginResponseType.LoginOk);
            } catch (UserDisabledLoginException e) {
                result.setType(LoginResponseType.UserDisabled);
            } catch (UserPendingLoginException e) {
                result.setType(LoginResponseType.UserPendingApproval);
            } catch (SiteModeUnsetException e) {
                result.setType(LoginResponseType.SiteModeUnset);
            } catch (UserEulaLoginException e) {
                result.setType(LoginResponseType.EulaMissing);
            } catch (PasswordExpiredException e) {
                // An expired password is reported as ForcePasswordChange rather than a failure.
                result.setType(LoginResponseType.ForcePasswordChange);
            } catch (UserLoginException e) {
                // Several distinct failures here and below collapse to LoginFail, so the client
                // cannot tell unknown users, a wrong current password, a bad site mode or a denied
                // permission apart.
                result.setType(LoginResponseType.LoginFail);
            } catch (ValidCredentialsUnknownUserException e) {
                result.setType(LoginResponseType.LoginFail);
            } catch (ValidCredentialsNoDBException e) {
                result.setType(LoginResponseType.LoginFail);
            } catch (InvalidUsernameException e) {
                result.setType(LoginResponseType.InvalidUsername);
            } catch (InvalidPasswordException e) {
                result.setType(LoginResponseType.InvalidPassword);
                // getNewPassword() is null when no password change was requested, and it is passed
                // to the generator as is.
                result.setExtraInformation(mViolatedPasswordRulesGenerator.fillViolatedPasswordRules(
                        username, loginRequest.getNewPassword(), sessionKey));            
            } catch (InvalidCurrentPasswordException e) {
                result.setType(LoginResponseType.LoginFail);
            } catch (InvalidSiteModeException e) {
                result.setType(LoginResponseType.LoginFail);
            } catch (RBACPermissionDeniedException e) {
                result.setType(LoginResponseType.LoginFail);
            }
        } else {
            // Reached when either the username or the password is null.
            result.setType(LoginResponseType.LoginFail);
        }
        
        // Each branch above sets a type before reaching this return.
        return result;
    }

}
