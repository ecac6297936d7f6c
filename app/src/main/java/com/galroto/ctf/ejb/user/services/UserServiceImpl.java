/*
 * Provides the local user service as a singleton session bean that hands almost every call to one
 * of two helper beans, the user-request helper or the user repository. At startup, start() creates
 * any missing built-in accounts and registers which user fields need change approval. Reads by
 * username or id go through two caches: one maps a username to its User object, the other maps a
 * user id to a username, so an id lookup first finds the name and then reads the object cache.
 * Calls that can change user totals (creation, approval, setUserData, setLicense, setStatus) then
 * mark the user count for refresh. The trailing session-key varargs are not used for the work
 * itself in this class.
 */
package com.galroto.ctf.ejb.user.services;

import com.galroto.ctf.base.SfApplicationException;
import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.cache.service.CacheService;
import com.galroto.ctf.change.service.ChangeApprovalService;
import com.galroto.ctf.common.configuration.Configuration;
import com.galroto.ctf.common.exceptions.ChangeApprovalException;
import com.galroto.ctf.common.exceptions.IllegalUserModificationException;
import com.galroto.ctf.common.exceptions.InvalidLicenseException;
import com.galroto.ctf.common.exceptions.InvalidOrganizationNameException;
import com.galroto.ctf.common.exceptions.InvalidPasswordException;
import com.galroto.ctf.common.exceptions.InvalidRequestStateException;
import com.galroto.ctf.common.exceptions.InvalidUserEmailException;
import com.galroto.ctf.common.exceptions.InvalidUserFullNameException;
import com.galroto.ctf.common.exceptions.InvalidUserHostEmailException;
import com.galroto.ctf.common.exceptions.InvalidUsernameException;
import com.galroto.ctf.common.exceptions.LastSuperUserException;
import com.galroto.ctf.common.exceptions.MessagingException;
import com.galroto.ctf.common.exceptions.NameAlreadyExistsException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.PermissionDeniedException;
import com.galroto.ctf.common.exceptions.UserLimitExceededException;
import com.galroto.ctf.common.exceptions.VersionMismatchException;
import com.galroto.ctf.common.pagination.PaginationDetail;
import com.galroto.ctf.common.server.requestapproval.domain.UserRequest;
import com.galroto.ctf.common.server.types.LicenseType;
import com.galroto.ctf.common.server.types.UserStatus;
import com.galroto.ctf.common.server.user.domain.MyUserAccountRequestInfo;
import com.galroto.ctf.common.server.user.domain.User;
import com.galroto.ctf.common.server.user.domain.UserLogin;
import com.galroto.ctf.common.services.configuration.ConfigurationService;
import com.galroto.ctf.common.services.user.UserService;
import com.galroto.ctf.common.services.user.UserServiceRemote;
import com.galroto.ctf.core.service.CoreService;
import com.galroto.ctf.ejb.SessionContextInterceptor;
import com.galroto.ctf.ejb.TransactionService;
import com.galroto.ctf.ejb.user.domain.UserRepository;
import com.galroto.ctf.messaging.service.MessagingService;
import com.galroto.ctf.user.ejb.impl.UserHelperBean;
import com.jalvinex.sf.common.util.PasswordUtil;
import com.jalvinex.sf.server.types.ObjectType;
import com.jalvinex.sf.server.types.UserSessionKey;
import com.jalvinex.sf.server.types.UserType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import javax.ejb.ConcurrencyManagement;
import javax.ejb.ConcurrencyManagementType;
import javax.ejb.Local;
import javax.ejb.Singleton;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.inject.Inject;
import javax.interceptor.ExcludeClassInterceptors;
import javax.interceptor.Interceptors;

/**
 * Bean-managed concurrency means the container adds no locking around this singleton. Each
 * business method runs in a transaction it joins or starts (REQUIRED). Each method except start()
 * also passes through SessionContextInterceptor.
 */
@Singleton(name = "UserServiceProxy")
@Local(UserService.class)
@TransactionAttribute(TransactionAttributeType.REQUIRED)
@Interceptors(SessionContextInterceptor.class)
@ConcurrencyManagement(ConcurrencyManagementType.BEAN)
public class UserServiceImpl implements UserServiceRemote, UserService {

    @Inject
    private ConfigurationService configurationService;
    @Inject
    private ChangeApprovalService changeApproval;
    /**
     * Calls are split between this helper (userHelper) and userHelperBean below, method by method;
     * the two are separate injected types, so check which one a method uses before changing it.
     */
    @Inject
    private RestrictedUserHelperBean userHelper;
    @Inject
    private UserHelperBean userHelperBean;
    @Inject
    private UserRequestHelper userRequestHelper;
    @Inject
    private MessagingService messaging;
    @Inject
    private UserRepository userRepository;
    @Inject
    private TransactionService transactionService;
    @Inject
    private CoreService coreService;
    @Inject
    private CacheService cacheService;

    private static final Logger smLogger = Logger.getLogger(UserServiceImpl.class);
    /**
     * Hash given to a newly created admin account unless the configuration asks for a random one.
     * It goes to setPassword as is, in the same hashed form that the SCM account methods produce
     * with generatePasswordHash before their own setPassword calls.
     */
    private static final String DEFAULT_ADMIN_CRYPTED_PASSWORD = "<DEFAULT_ADMIN_PASSWORD_HASH>";

    /**
     * Seeds the built-in accounts and change-approval rules. It is excluded from the class
     * interceptors, so it runs without SessionContextInterceptor.
     */
    @ExcludeClassInterceptors
    public void start() throws SfApplicationException {
        try {
            // Monitoring stays bypassed for the whole seeding. The finally block turns it back on
            // and clears locks even when a creation step throws.
            transactionService.setBypassingMonitoring(true);

            //We only need to get these settings once
            Configuration configData = configurationService.getConfiguration();

            // Each account is created only when userExists reports it absent, so repeated starts
            // leave existing accounts alone. Admin goes through createUserReal for its licenses
            // and password handling.
            if(!userHelperBean.userExists("nobody")) {
                createSystemUser("nobody", "NoEmailShouldEverBeSentToNoBody",
                        "No user", false, true, configData);
            }

            if(!userHelperBean.userExists("system")) {
                createSystemUser("system", configData.getSystemEmail(),
                        "System user", true, false, configData);
            }

            if(!userHelperBean.userExists("admin")) {
                createUserReal(configData);
            }

            if(!userHelperBean.userExists("guest")) {
                createSystemUser("guest", "NoEmailShouldEverBeSentToGuest",
                        "Guest user", false, true, configData);
            }

            //Make sure the "scmviewer" user exists, as this should
            //be a built-in user
            createSCMUser(configData);

            //Make sure the "scmadmin" user exists, as this should
            //be a built-in user too
            createSCMAdminUser(configData);

            // ChangeApprovalException is checked, so it is wrapped in the unchecked
            // SfSystemException, which start() can throw without declaring.
            try {
                setChangeApprovalPreferences();
            } catch (ChangeApprovalException e) {
                throw new SfSystemException(e);
            }
        } finally {
            transactionService.setBypassingMonitoring(false);
            // Runs after monitoring is re-enabled. It uses the anonymous session key when no user
            // session is set, as it is during startup.
            coreService.clearLocks(transactionService.getUserSessionKeyAnonymousIfNull());
        }
    }

    /**
     * Both calls target the same object type, built from UserType's application and object type
     * names under "sfmain". Only "email" is marked as needing approval; the second call lists the
     * fields whose changes approval ignores.
     */
    private void setChangeApprovalPreferences() throws ChangeApprovalException {
        // email changes on users require approval
        this.changeApproval.setApprovalFields(
                        ObjectType.createObjectType(UserType.getType().getApplicationName(),
                        		UserType.getType().getObjectTypeName()),
                "sfmain", new String[] { "email" },
                transactionService.getUserSessionKeyAnonymousIfNull());
        // changes to these user fields are ignored by change approval
        this.changeApproval.setIgnoreFields(
                        ObjectType.createObjectType(UserType.getType().getApplicationName(),
                        		UserType.getType().getObjectTypeName()),
                "sfmain", new String[] { "username", "fullName", "locale",
                        "timeZone", "lastLogin", "isSuperUser", "status",
                        "alternateEmail1", "alternateEmail2", "alternateEmail3" },
                transactionService.getUserSessionKeyAnonymousIfNull());
    }

    /**
     * Admin always gets the ALM license. DEVOPS is added only when a creation-time limit check for
     * DEVOPS alone passes.
     */
    private void createUserReal(Configuration configData)
    throws InvalidUsernameException, NameAlreadyExistsException,
           MessagingException, InvalidPasswordException, UserLimitExceededException, InvalidLicenseException {
        // ALM licenses:
        List<LicenseType> licenses = new ArrayList<LicenseType>();
        licenses.add(LicenseType.ALM);
        try {
            // A UserLimitExceededException here is swallowed on purpose, so a full DEVOPS quota
            // still lets admin be created, with ALM only.
            verifyUserLimit(true, Arrays.asList(LicenseType.DEVOPS));
            licenses.add(LicenseType.DEVOPS);
        } catch (UserLimitExceededException e) {
        	// do nothing, just don't add DevOps Lic
        }

        // Created active, as super user and not restricted, with the configured default locale and
        // the server's default time zone ID.
        userHelperBean.createUserReal("admin", configData.getAdminEmail(),
                "TeamForge Administrator", null,
                configData.getSystemDefaultLocale().toString(),
                TimeZone.getDefault().getID(),
                UserStatus.ACTIVE,
                licenses, //licenses
                true, // isSuperUser
                false, // isRestrictedUser
                null // noMessage
        );

        String adminCryptedPassword = DEFAULT_ADMIN_CRYPTED_PASSWORD;
        // With a random admin password required, a freshly generated hash replaces the fixed
        // constant, so no known hash is stored.
        if(configData.getRequireRandomAdminPassword()) {
            adminCryptedPassword = PasswordUtil.generateRandomHashedPassword(12);
        }
        userHelperBean.setPassword("admin", adminCryptedPassword.toCharArray());
        // Expiring the password forces admin to change it on first login when the configuration
        // requires that.
        if(configData.getRequireUserPasswordChange()) {
            userHelperBean.expirePassword("admin");
        }
        userHelperBean.userCountNeedsRefresh();
    }

    /**
     * Does no existence check of its own; start() checks userExists before each call.
     */
    private void createSystemUser (String username, String email,
            String fullName, boolean isSuperUser, boolean isRestrictedUser, Configuration configData)
    {
        userHelperBean.createSystemUser(username, email, fullName, isSuperUser, isRestrictedUser,
                configData.getSystemDefaultLocale().toString());
        // Each created account changes the totals, so the cached user count is marked stale.
        userHelperBean.userCountNeedsRefresh();
    }

    /**
     * Creates the SCM viewer account only on first run, so an existing scmviewer keeps whatever
     * password it already has.
     */
    private void createSCMUser(Configuration config) throws SfApplicationException {
        String username = "scmviewer";
        if (!userHelperBean.userExists(username)) {
            userHelperBean.createSystemUser(
                    username,
                    "NoEmailShouldEverBeSentToSCMViewer",
                    "SCM viewer",  // fullname
                    false,  // super user?
                    true,   // relaxed user?
                    config.getSystemDefaultLocale().toString() // default locale
                    );

            // The configured value is stored DES-encrypted. It is decrypted to plain text and then
            // hashed before storage.
            String password = PasswordUtil.decryptDESPassword(config.getScmUserEncryptedPassword());
            if (!StringUtil.isEmpty(password)) {
                String hashedPassword = PasswordUtil.generatePasswordHash(password.toCharArray());
                userHelperBean.setPassword(username, hashedPassword.toCharArray());
            } else {
                // An empty decrypted value leaves the new account without a password being set and
                // only logs an error.
                smLogger.error("Invalid password is set for " + username);
            }
        }
    }

    /**
     * Unlike createSCMUser, the password sync below runs on every start, even when scmadmin
     * already exists.
     */
    private void createSCMAdminUser(Configuration config) throws SfApplicationException {
        String username = "scmadmin";
        if (!userHelperBean.userExists(username)) {
            userHelperBean.createSystemUser(
                    username,
                    "NoEmailShouldEverBeSentToSCMAdmin",
                    "SCM Administrator",  // fullname
                    true,  // super user?
                    false,   // relaxed user?
                    config.getSystemDefaultLocale().toString() // default locale
                    );
}

        String password = config.getScmAdminPassword();
        // An empty configured password leaves the stored hash untouched.
        if (!StringUtil.isEmpty(password)) {
            String hashedDBPassword = userHelperBean.getUserData(username).getPassword();

            // Compare the password from config with the password hash
            // from DB
            boolean passwdMatched = false;
            // The configured plain password is checked against the stored hash. The account is
            // rehashed only on a mismatch, so an unchanged configuration causes no write on each
            // start.
            try {
                passwdMatched = PasswordUtil.passwordMatches(password.toCharArray(), hashedDBPassword);
            } catch (InvalidPasswordException e) {
                // This means that the hashed DB password does not look like a password hash.
                // Resetting the password should be fine as we cant do much with the existing one.
                passwdMatched = false;
            }
            if (!passwdMatched) {
                String hashedPassword = PasswordUtil.generatePasswordHash(password.toCharArray());
                userHelperBean.setPassword(username, hashedPassword.toCharArray());
            }
        } else {
            smLogger.error("Invalid password is set for " + username +
                    ":" + config.getScmAdminPassword());
        }
    }

    /**
     * The session key is not forwarded; the helper resolves the stored spelling of the name
     * regardless of case.
     */
    public String getCanonicalUsernameFromUsernameIgnoreCase(String username,
            String... userSessionKey) throws InvalidUsernameException {
        return userHelperBean.getCanonicalUsernameFromUsernameIgnoreCase(username);
    }

    /**
     * Helper results are Iterables; toList copies them into a new ArrayList for callers.
     */
    public List<UserLogin> findUserLogins (List<Integer> userSurrogateIds, String... userSessionKey) {
        return toList(userHelperBean.findUserLogins(userSurrogateIds));
    }

    public List<User> listUsersByEmail(String email,
            String... userSessionKey) {
        return toList(userHelperBean.listUsersByEmail(email));
    }

    @Override
    public List<User> listUsersByAnyEmail(String email, String... userSessionKey) {
        return toList(userHelper.listUsersByAllEmail(email));
    }

    /**
     * A cache hit returns the cached User's id. On a miss the key comes from the helper and is not
     * added to the cache.
     */
    @Override
    public String getUserKey(String username, String... userSessionKey)
            throws InvalidUsernameException {
        User user = this.getUserUsingNameFromCache(username, userSessionKey);
        return user != null ? user.getId() :
            this.userHelperBean.getUserKey(username);
    }

    /**
     * A null username returns null without touching the cache or the helper.
     */
    @Override
    public User getUserData(String username, String... userSessionKey)
            throws InvalidUsernameException {
        if (username == null) {
            return null;
        }
        // The cache is keyed by the stored username (see putUserInCache). For example, after
        // getUserData("Alice") loads a user stored as "alice", a later "alice" call hits the cache
        // but "Alice" misses and reloads.
        User user = this.getUserUsingNameFromCache(username, userSessionKey);
        if (user == null) {
            user = this.userHelperBean.getUserData(username);
            this.putUserInCache(user);
        }

        return user;
    }

    /**
     * Always goes to the helper; detailed data is never read from or written to the cache.
     */
    public User getUserDetailedData(String username,
            String... userSessionKey) throws InvalidUsernameException {
        return userHelperBean.getUserDetailedData(username);
    }

    public User getActiveUserDataForEmail(String email,
            String... userSessionKey) throws InvalidUserEmailException {
        return userHelper.getActiveUserDataForEmail(email);
    }

    public User getUserDataByFullnameAndEmail(String fullname, String email,
            String... userSessionKey) throws InvalidUserEmailException {
        return userHelper.getUserDataForFullnameAndEmail(fullname, email);
    }

    /**
     * Uses the id-to-username cache chain. A miss at either step falls back to the helper without
     * filling the cache.
     */
    @Override
    public String getUsername(String userid, String... userSessionKey)
            throws NoSuchObjectException {
        User user = this.getUserUsingIdFromCache(userid, userSessionKey);
        return user != null ? user.getUsername() : this.userHelperBean.getUsername(userid);
    }

    public User getUserDataBySurrogateId(int userSurrogateid, String... userSessionKey)
            throws NoSuchObjectException {
        return userHelper.getUserDataBySurrogateId(userSurrogateid);
    }

    public List<String> getUsernames(List<String> userids,
            String... userSessionKey) {
        return userHelperBean.getUsernames(userids);
    }

    /**
     * A miss in either cache loads from the helper and refreshes both caches. A null id skips the
     * cache and goes straight to the helper.
     */
    public User getUserDataById(String userId,
            String... userSessionKey) throws NoSuchObjectException {
    	User user = this.getUserUsingIdFromCache(userId, userSessionKey);
    	if(user == null) {
    		user = this.userHelperBean.getUserDataById(userId);
            this.putUserInCache(user);
    	}

        return user;
    }

    /**
     * The helper does the validation and the update. The count refresh follows because a change in
     * license or status can alter the totals.
     */
    public void setUserData(User user, String... userSessionKey) throws VersionMismatchException,
            NoSuchObjectException, LastSuperUserException, IllegalUserModificationException,
            UserLimitExceededException
    		,InvalidUserEmailException, InvalidUserHostEmailException, InvalidUserFullNameException,
    		InvalidOrganizationNameException, InvalidLicenseException
	{
        userHelper.setUserData(user);
        userHelperBean.userCountNeedsRefresh();
    }

    public void updateLoginTime(String username,
            String... userSessionKey) {
        userHelperBean.updateLoginTime(username);
    }

    /**
     * Messages are suppressed only when asked. The finally block unsuppresses them in every case,
     * even when suppression was never turned on.
     */
    public MyUserAccountRequestInfo createUser(String username, String email,
            String fullName, String companyName, Locale locale, TimeZone timezone, UserStatus status,
            List<LicenseType> licenseType, boolean isSuperUser, boolean isRestrictedUser, char[] password,
            boolean suppressMessages, String... userSessionKey)
            throws InvalidUsernameException, NameAlreadyExistsException,
            MessagingException, InvalidPasswordException, UserLimitExceededException
            ,InvalidUserEmailException, InvalidUserHostEmailException, InvalidUserFullNameException
            ,InvalidOrganizationNameException, InvalidLicenseException {
        if (suppressMessages) {
            messaging.suppressMessages(transactionService.getUserSessionKeyAnonymousIfNull());
        }
        try {
            // These eleven arguments match the overload that takes companyName, with empty
            // varargs, so this does not call itself again.
            return createUser(username, email, fullName, companyName,
                    locale, timezone, status, licenseType, isSuperUser, isRestrictedUser, password);
        }
        finally {
            messaging.unsuppressMessages(transactionService.getUserSessionKeyAnonymousIfNull());
        }
    }

    /**
     * The twelve arguments below, ending in a boolean, resolve to the suppressMessages overload.
     * So this variant always creates the user with no company name and with messages suppressed.
     */
    public MyUserAccountRequestInfo createUser(String username, String email,
            String fullName, Locale locale, TimeZone timezone, UserStatus status,
            List<LicenseType> licenseType, boolean isSuperUser, boolean isRestrictedUser,
            char[] password, String... userSessionKey) throws InvalidUsernameException,
            NameAlreadyExistsException, MessagingException, InvalidPasswordException
            ,UserLimitExceededException, InvalidUserEmailException, InvalidUserHostEmailException
            ,InvalidUserFullNameException, InvalidOrganizationNameException, InvalidLicenseException {
        return createUser(username,email,fullName,null,locale, timezone,status,licenseType,
                		isSuperUser,isRestrictedUser,password,true);
    }

    /**
     * A null locale or time zone reaches the helper as null. Otherwise the locale is sent as its
     * toString form (en_US for Locale.US) and the time zone as its ID.
     */
    public MyUserAccountRequestInfo createUser(String username, String email,
            String fullName, String companyName, Locale locale, TimeZone timezone, UserStatus status,
            List<LicenseType> licenseType, boolean isSuperUser, boolean isRestrictedUser, char[] password,
            String... userSessionKey)
            throws InvalidUsernameException, NameAlreadyExistsException,
            MessagingException, InvalidPasswordException, UserLimitExceededException
            ,InvalidUserEmailException, InvalidUserHostEmailException, InvalidUserFullNameException
            ,InvalidOrganizationNameException, InvalidLicenseException {

        String localeStr = null;
        String timezoneStr = null;
        if (locale != null) {
            localeStr = locale.toString();
        }
        if (timezone != null) {
            timezoneStr = timezone.getID();
        }
        MyUserAccountRequestInfo result = userHelperBean.createUser(username, email, fullName, companyName,
                localeStr, timezoneStr, status, licenseType,
                isSuperUser, isRestrictedUser, password);

        userHelperBean.userCountNeedsRefresh();
        return result;
    }

    /**
     * The new user's locale is always the configured system default; the caller cannot choose one.
     */
    public User createSpecialUser(String username, String fullName, List<String> licenseTypes, UserSessionKey... userSessionKey)
            throws InvalidUsernameException, NameAlreadyExistsException
            ,InvalidUserFullNameException, PermissionDeniedException, UserLimitExceededException
			,InvalidLicenseException {
        Configuration configData = configurationService.getConfiguration();
        return userHelper.createSpecialUser(username, fullName, configData.getSystemDefaultLocale().toString(), licenseTypes);
    }

    /**
     * Like createSpecialUser, it takes the locale from the configuration and has no license
     * argument.
     */
    public User createSamlUser(String username, String email, String fullName,
            String... userSessionKey) throws InvalidUsernameException,
            NameAlreadyExistsException, InvalidUserFullNameException,
            PermissionDeniedException, UserLimitExceededException {

        Configuration configData = configurationService.getConfiguration();
        return userHelper.createSamlUser(username, email, fullName,
                        configData.getSystemDefaultLocale().toString());
    }

    public User approveUserRequest(String requestKey, String comment,
            List<LicenseType> licenseType, String... userSessionKey) throws NoSuchObjectException,
            NameAlreadyExistsException, InvalidRequestStateException
            , UserLimitExceededException, InvalidLicenseException {
        // Approving a request creates a user, so the user count is marked stale after it.
        User result = userRequestHelper.approveUserRequest(requestKey, comment, licenseType);

        userHelperBean.userCountNeedsRefresh();
        return result;
    }

    public void rejectUserRequest(String requestKey, String comment,
            String... userSessionKey) throws NoSuchObjectException,
            InvalidRequestStateException {
        userRequestHelper.rejectUserRequest(requestKey, comment);
    }

    @Override
    public void forgotPasswordById(String userId,
            String... userSessionKey) throws NoSuchObjectException {
        userHelper.forgotPasswordById(userId);
    }

    @Override
    public String getActivationCode(String username, String... userSessionKey)
            throws InvalidUsernameException {
        return userHelperBean.getActivationCode(username);
    }

    /**
     * Clears the code by storing null through the same setter used to set it.
     */
    @Override
    public void clearActivationCode(String username,
            String... userSessionKey) throws InvalidUsernameException {
        userHelperBean.setActivationCode(username, null);
    }

    public void sendActivationCodeEmail(String username, String... userSessionKey)
            throws InvalidUsernameException, MessagingException {
        userHelperBean.sendActivationCodeEmail(username);
    }

    @Override
    public String getPassword(String username, String... userSessionKey)
            throws InvalidUsernameException {
        return userHelperBean.getPassword(username);
    }

    public void setPassword(String username, char[] password,
            String... userSessionKey) throws InvalidUsernameException {
        userHelperBean.setPassword(username, password);
    }

    /**
     * A null or empty id list returns an immutable empty list without querying. Otherwise callers
     * get a new ArrayList.
     */
    @Override
    public List<User> listUsersByIds(List<String> userIds, String... userSessionKey) {
        if((userIds == null) || (userIds.size() == 0)) {
            return Collections.emptyList();
        }
        return toList(userHelperBean.listUsersByIds(userIds));
    }

    @Override
    public List<User> listUsersByUsernames(List<String> usernames, boolean getRemovedUsers, String... userSessionKey) {
        return toList(userHelperBean.listUsersByUsernames(usernames, getRemovedUsers));
    }

    /**
     * The two boolean flags passed to getUserCount select which total is returned; this ALM count
     * uses the pair opposite to getScmUserCount.
     */
    @Override
    public int getAlmUserCount(String... userSessionKey) {
        return userHelperBean.getUserCount(true, false);
    }

    @Override
    public int getScmUserCount(String... userSessionKey) {
        return userHelperBean.getUserCount(false, true);
    }

    public List<UserRequest> listUserRequests(String... userSessionKey) {
        return userRequestHelper.listUserRequests();
    }

    public int getPendingUserRequestsCount(String... userSessionKey) {
        return userRequestHelper.getPendingUserRequestsCount();
    }

    /**
     * A missing admin account is treated as a system fault and rethrown unchecked instead of
     * returned as null.
     */
    @Override
    public User getAdminUserData(String... userSessionKey) {
        try {
            return getUserData("admin");
        } catch (InvalidUsernameException e) {
            //Hmm, if admin user doesn't exist, we won't be
            //able to log in at all, so this likely
            //indicates a very unusual situation
            throw new SfSystemException(e);
        }
    }

    @Override
    public User getSystemUserData(String... userSessionKey) {
        try {
            return getUserData("system");
        } catch (InvalidUsernameException e) {
            //A missing system user indicates a very unusual situation
            throw new SfSystemException(e);
        }
    }

    /**
     * Shares the cache with getUserData, but keys the object under the literal "nobody". A missing
     * account yields null instead of an exception.
     */
    public User getNobodyUserData(String... userSessionKey) {
        try {
            User user = this.getUserUsingNameFromCache("nobody");
            if(user == null) {
                user = this.userHelperBean.getUserData("nobody");
                this.putUserInCache("nobody", user);
            }
            return user;
        } catch (InvalidUsernameException e) {
            return null; //This should not occur unless db is in an inconsistent state
        }
    }

    public void verifyUserLimit(boolean forUserCreation, List<LicenseType> licenses, String... userSessionKey)
            throws UserLimitExceededException {
        userHelperBean.verifyUserLimit(forUserCreation, licenses);
    }

    @Override
    public User[] getSiteAdmins(String... userSessionKey) {
        return userHelperBean.getSiteAdmins();
    }

    @Override
    public void expirePassword(String username,
            String... userSessionKey) throws InvalidUsernameException {
        userHelperBean.expirePassword(username);
    }

    /**
     * A null license becomes a one-element list holding null, whereas verifyCreateUser below
     * passes null itself.
     */
    @Override
    public boolean canCreateUser(LicenseType licenseType,
            String... userSessionKey) {
        return userHelperBean.canCreateUser(Arrays.asList(licenseType));
    }

    public void verifyCreateUser(LicenseType licenseType,
            String... userSessionKey) throws UserLimitExceededException, InvalidLicenseException {
        userHelperBean.verifyCreateUser(licenseType == null ? null : Arrays.asList(licenseType));
    }

    @Override
    public void userCountNeedsRefresh(String... userSessionKey) {
        userHelperBean.userCountNeedsRefresh();
    }

    public UserLogin getUserLogin(int userSurrogateId, String... userSessionKey) {
        return this.userHelper.getUserLogin(userSurrogateId);
    }

    /**
     * A taken name and a malformed name both give false, so callers cannot tell the two apart from
     * the result.
     */
    @Override
    public boolean validateUsername(String username, String... userSessionKey) {
        try {
            this.userHelper.validateUsername(username);
            return true;
        } catch (InvalidUsernameException e) {
            return false;
        }
        catch (NameAlreadyExistsException e) {
            return false;
        }
    }

    /**
     * Paging state lives in the PaginationDetail passed by the caller; this bean keeps none
     * between batches.
     */
    public Iterable<User> loadNextBatch(PaginationDetail paginationDetail, String... userSessionKey) {
        return this.userRepository.loadNextBatch(paginationDetail);
    }

    public int count(PaginationDetail paginationDetail, String... userSessionKey) {
        return this.userRepository.count(paginationDetail);
    }

    /**
     * Copies any Iterable into a new mutable ArrayList in iteration order. A null iterable fails
     * with NullPointerException.
     */
    public <E> List<E> toList(Iterable<E> iterable) {
        List<E> elements = new ArrayList<E>();

        for (E element : iterable) {
            elements.add(element);
        }

        return elements;
    }

    /**
     * License changes can move a user between totals, hence the count refresh after the helper
     * call.
     */
    public void setLicense(String username, List<String> license, String... userSessionKey)
    		throws InvalidUsernameException,VersionMismatchException, NoSuchObjectException,
    		LastSuperUserException, IllegalUserModificationException, UserLimitExceededException,
    		InvalidUserEmailException, InvalidUserHostEmailException, InvalidUserFullNameException,
    		InvalidOrganizationNameException, InvalidLicenseException{

    	userHelper.setLicense(username, license);
    	userHelperBean.userCountNeedsRefresh();
    }

    public void setStatus(String username, String status, String... userSessionKey)
    		throws InvalidUsernameException,VersionMismatchException, NoSuchObjectException,
    		LastSuperUserException, IllegalUserModificationException, UserLimitExceededException,
    		InvalidUserEmailException, InvalidUserHostEmailException, InvalidUserFullNameException,
    		InvalidOrganizationNameException, InvalidLicenseException{
                userHelper.setStatus(username, status);
    		userHelperBean.userCountNeedsRefresh();
    }

    public boolean isRelaxedUsernameExists(String... userSessionKey) {
    	return this.userRepository.isRelaxedUsernameExists();
    }

    @Override
	public Map<String, Integer> getUsersCount(String... sessionKey) {
		return userHelperBean.getUsersCount();
	}
	@Override
	public void verifyUserLicense( List<LicenseType> licenses, String... sessionKey)
			throws InvalidLicenseException {
		userHelperBean.verifyUserLicense(licenses);
	}
	@Override
	public LicenseType getVerifiedLicenseType(String... sessionKey)
			throws UserLimitExceededException {
		return userHelperBean.getVerifiedLicenseType();
	}

	/**
	 * A null name returns null without a cache lookup. The cached entry is cast to User.
	 */
	private User getUserUsingNameFromCache(String username, String... sessionKey) {
		if(username == null) {
			return null;
		}

		return (User) this.cacheService.getCachedObject("UserNameToPojoCache", username);
	}

	/**
	 * Two-step lookup: the id gives a username, which then gives the object. An unknown id yields
	 * a null name, which ends in null at the first check.
	 */
	private User getUserUsingIdFromCache(String userId, String... sessionKey) {
		if(userId == null) {
			return null;
		}

		String username = (String) this.cacheService.getCachedObject("UserIdToUsernameCache", userId);
		return this.getUserUsingNameFromCache(username);
	}

	/**
	 * Keys the object cache by the given name instead of user.getUsername(), and maps the user's
	 * id to that same name.
	 */
	private void putUserInCache(String username, User user) {
		if(user != null) {
			this.cacheService.putCachedObject("UserNameToPojoCache", username, user);
			this.cacheService.putCachedObject("UserIdToUsernameCache", user.getId(), username);
		}
	}

	/**
	 * Null users are skipped. Both entries use the stored username, so later id lookups resolve
	 * through the same object entry.
	 */
	private void putUserInCache(User user) {
		if(user != null) {
			this.cacheService.putCachedObject("UserNameToPojoCache", user.getUsername(), user);
			this.cacheService.putCachedObject("UserIdToUsernameCache", user.getId(), user.getUsername());
		}
	}

	/**
	 * A null or empty id list returns an immutable empty list without calling the helper.
	 */
	public List<User> listUsersBasicDataBySurrogateIds(List<Integer> userSurrogateIds, String... userSessionKey) {
        if((userSurrogateIds == null) || (userSurrogateIds.size() == 0)) {
            return Collections.emptyList();
        }
        return toList(this.userHelper.listUsersBasicDataBySurrogateIds(userSurrogateIds));
    }

	public boolean isSpecialUser(String username, String... userSessionKey) {
	    return userHelperBean.isSpecialUser(username);
    }

    /**
     * Each name goes to getInstance only to check it, and the result is discarded. An exception
     * there stops the method before any license is changed. A null list throws before the helper
     * runs.
     */
    public void setLicensesForSpecialUser(String username, List<String> licenses, String... userSessionKey)
            throws InvalidUsernameException, UserLimitExceededException, InvalidLicenseException {
        // validates each license name
        licenses.forEach(s -> com.jalvinex.sf.common.util.LicenseType.getInstance(s));
        userHelper.setLicensesForSpecialUser(username, licenses);
        // Evicts both the given spelling and its lower-case form, so "Bob" removes the entries for
        // "Bob" and "bob" and the next read reloads the user.
        this.cacheService.removeCachedObject("UserNameToPojoCache", username);
        this.cacheService.removeCachedObject("UserNameToPojoCache", username.toLowerCase());
    }

    public void removeSpecialUser(String username, String... userSessionKey) throws InvalidUsernameException {
        userHelper.removeSpecialUser(username);
    }

    public User getSpecialUserByUsername(String username, String... userSessionKey) throws InvalidUsernameException {
        return userHelper.getSpecialUserByUsername(username);
    }
}
