/*
 * Decides whether a username and password may log in, and returns the user record when they may.
 * getUser first refuses locked, special and password-expired accounts, then checks credentials.
 * admin and the two scm names are checked only against the local database, system, nobody and
 * guest are always refused, and every other name goes through a JAAS login configuration and may
 * have its stored password synchronized. A failed credential check bumps the failed-attempt
 * counter and a successful one resets it; account status, EULA acceptance, first-login password
 * change and, for admin, site mode are then checked in that order.
 */
package com.galroto.ctf.authentication.ejb.impl;

import com.galroto.ctf.access.service.AccessControlService;
import com.galroto.ctf.authentication.UserAuthenticationCallbackHandler;
import com.galroto.ctf.authentication.UsernamePasswordInDatabaseLoginModule;
import com.galroto.ctf.authentication.service.AuthenticationService;
import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.common.exceptions.InvalidPasswordException;
import com.galroto.ctf.common.exceptions.InvalidUsernameException;
import com.galroto.ctf.common.exceptions.SiteModeUnsetException;
import com.galroto.ctf.common.exceptions.UserLoginException;
import com.galroto.ctf.configuration.service.ConfigurationHelperBean;
import com.galroto.ctf.integration.service.IntegrationService;
import com.galroto.ctf.user.service.UserService;
import com.jalvinex.sf.common.filter.StringFilter;
import com.jalvinex.sf.common.user.UserConstants;
import com.jalvinex.sf.common.user.UserStatus;
import com.jalvinex.sf.common.util.PasswordUtil;
import com.jalvinex.sf.server.common.DataSource;
import com.jalvinex.sf.server.common.util.NewServiceLookupUtil;
import com.jalvinex.sf.server.services.authentication.PasswordExpiredException;
import com.jalvinex.sf.server.services.authentication.UserDisabledLoginException;
import com.jalvinex.sf.server.services.authentication.UserEulaLoginException;
import com.jalvinex.sf.server.services.authentication.UserPendingLoginException;
import com.jalvinex.sf.server.services.authentication.ValidCredentialsNoDBException;
import com.jalvinex.sf.server.services.authentication.ValidCredentialsUnknownUserException;
import com.jalvinex.sf.server.services.configuration.ConfigurationDO;
import com.jalvinex.sf.server.services.integration.ExternalSystemListFilter;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.UserSessionKey;

import javax.ejb.EJB;
import javax.enterprise.context.Dependent;
import javax.inject.Inject;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

@Dependent
public class AuthenticationHelperBean {

    @Inject
    Logger logger;

    @EJB
    AuthenticationService authenticationService;

    @EJB
    AccessControlService accessControlService;

    @Inject
    ConfigurationHelperBean configurationHelperBean;

    @EJB
    IntegrationService integrationService;
    
    @EJB
    UserService userService;


    /**
     * Returns the user only if every check passes, and each failed check ends in an exception. The
     * three ignore flags skip, in turn, the EULA check, the first-login password change and the
     * admin site-mode check.
     */
    public UserDO getUser(char[] username, char[] password, boolean ignoreEulaCheck, boolean ignorePasswordExpiry, boolean ignoreSitemodeUnset) throws UserLoginException, ValidCredentialsUnknownUserException, ValidCredentialsNoDBException {
        String usernameString = String.valueOf(username);
        UserDO userDO = null;
        // check if the user is locked
        if(userService.isUserLocked(usernameString, new UserSessionKey[]{})){
            throw new UserLoginException(usernameString);
        }
        if(userService.isSpecialUser(usernameString, new UserSessionKey[]{})){
            throw new UserLoginException(usernameString);
        }
        String expireCode = userService.checkUserPasswordExpiryMode(usernameString);
        // if expireCode is not null, temp disable this user
        if(expireCode!=null && ("Hard".equals(expireCode) || "Soft".equals(expireCode) || UserStatus.REMOVED.toString().equals(expireCode))){
            throw new UserLoginException(usernameString);
        }

        String canonicalUsername = null;
        try{
            // A failed check increments the attempt counter before the original exception is
            // rethrown. If that increment goes over the limit, updatePwdAttemptCount throws its
            // own UserLoginException first, and the original exception is not rethrown.
            checkUserCredentials(username, password);
        } catch (UserLoginException uex) {
            updatePwdAttemptCount(username);
            throw uex;
        }
        try {
            // Set before getUserData, so the InvalidUsernameException handler can tell whether any
            // stored name matched; it stays null if this call itself throws.
            canonicalUsername = userService.getCanonicalUsernameFromUsernameIgnoreCase(usernameString);
            // get UserDO Instance
            ConfigurationDO configData = configurationHelperBean.getConfiguration();
            userDO = userService.getUserData(usernameString, configData.getAllowCaseInsensitiveLogin(),false,true, new UserSessionKey[]{});
            //clear the password attempt count
            this.userService.resetLoginCounter(userDO.getUserSurrogateId(), new UserSessionKey[]{});
            boolean eulaAccepted = userDO.getIsEulaAccepted();
            // These two built-in accounts are never stopped by the EULA check.
            if ("scmviewer".equals(usernameString) || "scmadmin".equals(usernameString)) {
                // user must not be reminded to accept eula for scmviewer
                eulaAccepted = true;
            }
            // Status checks come before the EULA and password checks, so a pending, disabled or
            // removed user gets the status error.
            if(userDO.getStatus().equals(UserStatus.PENDING)){
                throw new UserPendingLoginException(usernameString);
            }
            if (userDO.getStatus().equals(UserStatus.DISABLED)) {
                throw new UserDisabledLoginException(username);
            }
            if (userDO.getStatus().equals(UserStatus.REMOVED)) {
                throw new ValidCredentialsUnknownUserException(usernameString);
            }
            if (configData.getIsRequireEula() && !ignoreEulaCheck && !eulaAccepted) {
                throw new UserEulaLoginException(usernameString);
            }

            // admin logging in for the first time?
            if (!ignorePasswordExpiry && "admin".equals(usernameString) && userDO.getLastPasswordChange()==null && configData.getRequireUserPasswordChange()) {
                throw new PasswordExpiredException(usernameString); // ask to change password
            }

            if (!ignorePasswordExpiry && configData.getRequireUserPasswordChange() &&
                    userDO.getLastPasswordChange() == null &&
                    !"admin".equals(usernameString) &&
                    !userDO.getCreatedBy().equals("nobody") && !userDO.getCreatedBy().equals("guest")) { // user passwords are expired and this is their first time logging in
                throw new PasswordExpiredException(usernameString); // ask to change password
            }
            // if “admin” is user then Site mode should be set
            if(!ignoreSitemodeUnset && "admin".equals(usernameString)){
                try {
                    accessControlService.getSiteMode(new UserSessionKey[] {});
                } catch (SiteModeUnsetException e) {
                    throw e;
                }
            }
            // Only an active status returns the user; any status not rejected above still ends in
            // a UserLoginException.
            if(userDO.getStatus().equals(UserStatus.ACTIVE)){
                return userDO;
            }
            // user is not active
            throw new UserLoginException(usernameString);
        } catch (InvalidUsernameException ex) {
            // A null canonical name means the credentials passed but no stored user has this name,
            // which is reported as ValidCredentialsNoDBException.
            if (canonicalUsername == null) {
                // no one with supplied username valid credentials
                throw new ValidCredentialsNoDBException(usernameString);
            } else {
            throw new UserLoginException(usernameString);
            }
        }
    }

    /**
     * Counts a failed attempt only when password security is on, and never for the three service
     * names or for internal users. With a limit of 3, a returned count of 4 exceeds it and throws,
     * while 3 does not; a limit of 0 throws on every counted failure.
     */
    private void updatePwdAttemptCount(char[] username) throws UserLoginException {
        String usernameString = String.valueOf(username);
        if(!"nobody".equals(usernameString) && !"guest".equals(usernameString) && !"system".equals(usernameString)){
            ConfigurationDO configData = this.configurationHelperBean.getConfiguration();
            if(configData.getRequirePasswordSecurity() && !this.userService.isUserInternal(usernameString, new UserSessionKey[]{})){
                int pwdcount = this.userService.incrementLoginCounter(usernameString, new UserSessionKey[]{});
                int maxcount = configData.getLoginAttemptLock();
                if(maxcount ==0 || (pwdcount >maxcount)){
                    //since the password count has been exceed user will get error while using soap login 
                    throw new UserLoginException(usernameString);
                }
            }
       }
    }

    /**
     * Chooses how the password is checked from the username alone. admin and the two scm names are
     * checked against the local database with exact case, system, nobody and guest are always
     * refused, and everyone else goes through JAAS after a length check.
     */
    private void checkUserCredentials(
            char[] username, char[] password
    ) throws UserLoginException {
        String usernameString = String.valueOf(username);
        if ("admin".equals(usernameString) || "scmviewer".equals(usernameString) || "scmadmin".equals(usernameString)) {
            // User login with "admin" user, we do not need to use the external source but
            // must use only the internal TeamForge DB
            try {
                // false forces exact username matching here, whatever the case-insensitive login
                // setting says.
                UsernamePasswordInDatabaseLoginModule.verifyUsernameAndPassword(DataSource.getDataSource(), new String(username), password, false);
            } catch (LoginException e) {
                logger.error("Fallback authentication failed");
                throw new UserLoginException(usernameString, e);
            }
        } else if ("system".equals(usernameString) || "nobody".equals(usernameString) || "guest".equals(usernameString)) {
            // Never allow logging in with these users
            throw new UserLoginException(usernameString);

        }
        else {
            // Prevent Long Password hack
            ConfigurationDO configDO = this.configurationHelperBean.getConfiguration();
            // The length limit is checked before JAAS, so an over-long password is refused without
            // running any login module.
            if (!PasswordUtil.isPasswordWithinMaxLength(new String(password), configDO.getMaxPasswordLength())) {
                logger.error("Failed to log in as user: " + usernameString + "; Password exceeded the maximum limit of " + configDO.getMaxPasswordLength() + " character(s) long.");
                throw new UserLoginException(usernameString);
            }
            // Check username and password against the "SourceForge" login configuration
            CallbackHandler callbackHandler = new UserAuthenticationCallbackHandler(username, password);
            LoginContext loginContext;
            try {
                // A LoginException from the constructor is reported as a configuration error in an
                // SfSystemException. One from login() is a credential failure and is wrapped in a
                // UserLoginException.
                loginContext = new LoginContext("SourceForge", callbackHandler);
                try {
                    loginContext.login();
                } catch (LoginException e) {
                    throw new UserLoginException(new String(username), e);
                }
            } catch (LoginException e2) {
                String s = "Authentication Configuration is not set up properly. Configuration should include a 'SourceForge' or 'other' entry.";
                logger.error(s);
                throw new SfSystemException(s, e2);
            }
            // Synchronize TF user password with the external system password if
            // the external system is up and running.
            synchronizeExternalPassword(username, password);
        }
    }

    /**
     * Stores the password just accepted when external authentication is on, at least one CVS
     * external system exists, and the stored hash does not match it. An unknown username skips the
     * sync, and a stored hash that cannot be checked counts as out of sync.
     */
    private void synchronizeExternalPassword(char[] username, char[] password) {
        // only synchronize passwords if external repository is active
        ConfigurationDO configData = configurationHelperBean.getConfiguration();
        if (configData.getIsUsingExternalUserAuthentication() && isCvsEnabled()) {
            String encryptedPassword;
            try {
                encryptedPassword = NewServiceLookupUtil.getInstance().getNewUserService().getPassword(new String(username), new String[0]);
            } catch (InvalidUsernameException e) {
                return;
            }
            boolean passwordOutOfSync;
            try {
                passwordOutOfSync = !PasswordUtil.passwordMatches(password, encryptedPassword);
            } catch (InvalidPasswordException e) {
                passwordOutOfSync = true;
            }
            if (passwordOutOfSync) {
                try {
                    // Replace the old value with the new value
                    authenticationService.setPassword
                            (new String(username), password, new UserSessionKey[]{ UserConstants.SYSTEM_USERSESSION_KEY });
                } catch (InvalidUsernameException e1) {
                    // Failures become SfSystemException, which must be unchecked since this method
                    // declares none; it propagates out of getUser and stops the login.
                    throw new SfSystemException(e1);
                } catch (InvalidPasswordException e2) {
                    throw new SfSystemException(e2);
                }
            }
        }
    }

    /**
     * True when the integration service lists at least one SCM external system whose adapter name
     * is CVS.
     */
    private boolean isCvsEnabled() {
        StringFilter filter =
                StringFilter.newInFilter(ExternalSystemListFilter.ADAPTER_NAME, new String[]{ "CVS" });
        return !integrationService.listExternalSystems("SCM", filter, new UserSessionKey[]{}).isEmpty();
    }

}
