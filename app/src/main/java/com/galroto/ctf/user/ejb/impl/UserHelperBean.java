package com.galroto.ctf.user.ejb.impl;

import com.galroto.ctf.access.service.AccessControlService;
import com.galroto.ctf.authentication.service.AuthenticationService;
import com.galroto.ctf.base.GuidGenerator;
import com.galroto.ctf.base.SfApplicationException;
import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.change.service.ChangeApprovalService;
import com.galroto.ctf.common.configuration.Configuration;
import com.galroto.ctf.common.exceptions.IllegalUserModificationException;
import com.galroto.ctf.common.exceptions.InvalidLicenseException;
import com.galroto.ctf.common.exceptions.InvalidOrganizationNameException;
import com.galroto.ctf.common.exceptions.InvalidPasswordException;
import com.galroto.ctf.common.exceptions.InvalidUserEmailException;
import com.galroto.ctf.common.exceptions.InvalidUserFullNameException;
import com.galroto.ctf.common.exceptions.InvalidUserHostEmailException;
import com.galroto.ctf.common.exceptions.InvalidUsernameException;
import com.galroto.ctf.common.exceptions.LastSuperUserException;
import com.galroto.ctf.common.exceptions.MessagingException;
import com.galroto.ctf.common.exceptions.NameAlreadyExistsException;
import com.galroto.ctf.common.exceptions.NoPendingChangesException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.TemplateDisabledException;
import com.galroto.ctf.common.exceptions.UserLimitExceededException;
import com.galroto.ctf.common.exceptions.VersionMismatchException;
import com.galroto.ctf.common.server.requestapproval.domain.UserRequest;
import com.galroto.ctf.common.server.types.LicenseType;
import com.galroto.ctf.common.server.types.UserStatus;
import com.galroto.ctf.common.server.user.domain.MyUserAccountRequestInfo;
import com.galroto.ctf.common.server.user.domain.PasswordHistory;
import com.galroto.ctf.common.server.user.domain.User;
import com.galroto.ctf.common.server.user.domain.UserLicense;
import com.galroto.ctf.common.server.user.domain.UserLogin;
import com.galroto.ctf.common.services.configuration.ConfigurationService;
import com.galroto.ctf.common.services.event.EventService;
import com.galroto.ctf.configuration.service.ConfigurationHelperBean;
import com.galroto.ctf.core.service.CoreService;
import com.galroto.ctf.dataobject.PaginatedData;
import com.galroto.ctf.dataobject.user.UserData;
import com.galroto.ctf.ejb.TransactionService;
import com.galroto.ctf.ejb.user.domain.PasswordHistoryRepository;
import com.galroto.ctf.ejb.user.domain.UserLicenseRepository;
import com.galroto.ctf.ejb.user.domain.UserLoginRepository;
import com.galroto.ctf.ejb.user.domain.UserRepository;
import com.galroto.ctf.messaging.service.MessagingService;
import com.galroto.ctf.query.ResultPreference;
import com.galroto.ctf.query.SortBy;
import com.galroto.ctf.query.filter.Filterable;
import com.galroto.ctf.request.service.RequestApprovalService;
import com.galroto.ctf.server.user.jpa.JPAUser;
import com.galroto.ctf.server.user.jpa.JPAUserLicense;
import com.galroto.ctf.server.user.jpa.JPAUserLogin;
import com.jalvinex.sf.common.access.LicenseControl;
import com.jalvinex.sf.common.access.rbac.Operation;
import com.jalvinex.sf.common.filter.Filter;
import com.jalvinex.sf.common.user.ActivationCodeExpiredException;
import com.jalvinex.sf.common.user.UserDataConverter;
import com.jalvinex.sf.common.util.NetworkUtil;
import com.jalvinex.sf.common.util.PasswordUtil;
import com.jalvinex.sf.server.apps.sfmain.user.UserListQuery;
import com.jalvinex.sf.server.common.querygenerator.Query;
import com.jalvinex.sf.server.services.changeapproval.ChangeTransactionDO;
import com.jalvinex.sf.server.services.configuration.ConfigurationDO;
import com.jalvinex.sf.server.services.requestapproval.RequestDO;
import com.jalvinex.sf.server.services.search.SearchQuerySyntaxException;
import com.jalvinex.sf.server.services.user.DetailedUserList;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.services.user.UserList;
import com.jalvinex.sf.server.types.NamedValues;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.RequestKey;
import com.jalvinex.sf.server.types.UserKey;
import com.jalvinex.sf.server.types.UserSessionKey;
import com.jalvinex.sf.server.types.UserType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import javax.annotation.Resource;
import javax.enterprise.context.Dependent;
import javax.inject.Inject;
import javax.transaction.TransactionSynchronizationRegistry;

/**
 * The user accounts: lookups, creation (directly or as a request for approval), changes, the
 * password and login records, and the licences of users checked against the limits of the site
 * licence.
 * <p>
 * The licence checks work on the numbers of users per licence type (users not removed, the
 * built-in accounts left out). ALM and SCM share one pool: SCM users may also take free ALM
 * seats. A check that fails after a change was already applied marks the transaction for
 * rollback, so the change is not stored.
 */
@Dependent
public class UserHelperBean {

    private static final Logger smLogger = Logger.getLogger(UserHelperBean.class);

    /** The built-in accounts. They count towards no licence and are not locked by failed logins. */
    private static final Set<String> BUILT_IN_USERS = new HashSet<String>(
            java.util.Arrays.asList("nobody", "guest", "system", "scmviewer", "scmadmin"));

    /** The licence types, in the order a licence is chosen for a new user. */
    private static final LicenseType[] LICENSE_ORDER = { LicenseType.ALM, LicenseType.SCM, LicenseType.COLLABORATION,
            LicenseType.DEVOPS, LicenseType.VC, LicenseType.TRACKERS, LicenseType.FORGEIQ };

    /** Password of a user whose password was expired hard; no password matches it. */
    private static final String DISABLED_PASSWORD = "Disabled";

    /** Expiry modes reported by {@link #checkUserPasswordExpiryMode(String)}. */
    private static final String EXPIRY_MODE_HARD = "Hard";

    /** Prefix of activation codes sent for account activation and password resets. */
    private static final String ACTIVATION_CODE_PREFIX = "actv";

    /** Separates the issue time from the random part of an activation code. */
    private static final char ACTIVATION_CODE_TIME_SEPARATOR = 't';

    /** Template of the mail with the link to reset a forgotten password. */
    private static final String FORGOT_PASSWORD_TEMPLATE = "forgot_password";

    /** Template of the mail with the link to confirm a new e-mail address. */
    private static final String EMAIL_CONFIRMATION_TEMPLATE = "user_email_confirmation";

    /** Template of the mail welcoming a new user, with the activation code. */
    private static final String WELCOME_TEMPLATE = "user_welcome";

    /** Names of the request data of a request for a user account. */
    private static final String REQUEST_USERNAME = "username";
    private static final String REQUEST_EMAIL = "email";
    private static final String REQUEST_FULLNAME = "fullName";
    private static final String REQUEST_COMPANY_NAME = "companyName";
    private static final String REQUEST_LOCALE = "locale";
    private static final String REQUEST_TIME_ZONE = "timeZone";
    private static final String REQUEST_IS_RESTRICTED_USER = "isRestrictedUser";
    private static final String REQUEST_PASSWORD = "password";

    /** Limits of the user data. */
    private static final int MAX_USERNAME_LENGTH = 31;
    private static final int MAX_LINUX_USERNAME_LENGTH = 32;
    private static final int MAX_FULL_NAME_LENGTH = 128;
    private static final int MAX_ORGANIZATION_NAME_LENGTH = 128;
    private static final int MAX_EMAIL_LENGTH = 255;

    /** Usernames: starting with a letter; in relaxed mode with any of the allowed characters. */
    private static final String USERNAME_PATTERN = "[A-Za-z][A-Za-z0-9_.\\-]*";
    private static final String RELAXED_USERNAME_PATTERN = "[A-Za-z0-9_][A-Za-z0-9_.@\\-]*";
    private static final String LINUX_USERNAME_PATTERN = "[a-z_][a-z0-9_\\-]*";
    private static final String EMAIL_PATTERN = "[^@\\s]+@[^@\\s]+\\.[A-Za-z]+";

    /** The numbers of users per licence type, until they are marked stale. */
    private static volatile Map<String, Integer> smUsersCount;

    @Inject
    private UserRepository userRepository;

    @Inject
    private UserLoginRepository userLoginRepository;

    @Inject
    private PasswordHistoryRepository passwordHistoryRepository;

    @Inject
    private UserLicenseRepository userLicenseRepository;

    @Inject
    private ConfigurationService configurationService;

    @Inject
    private ConfigurationHelperBean configurationHelperBean;

    @Inject
    private TransactionService transactionService;

    @Inject
    private EventService eventService;

    @Inject
    private AccessControlService accessControlService;

    @Inject
    private AuthenticationService authenticationService;

    @Inject
    private MessagingService messagingService;

    @Inject
    private RequestApprovalService requestApprovalService;

    @Inject
    private ChangeApprovalService changeApprovalService;

    @Inject
    private CoreService coreService;

    @Resource
    private TransactionSynchronizationRegistry transactionRegistry;

    /*
     * ************************ Lookups ************************
     */

    /**
     * @param username a username
     * @return true if a user of that name exists, whatever the status
     */
    public boolean userExists(String username) {
        return username != null && userRepository.findUserByUsername(username) != null;
    }

    /**
     * @param username a username
     * @return the user
     * @throws InvalidUsernameException if there is no user of that name
     */
    public User getUserData(String username) throws InvalidUsernameException {
        User user = (username == null) ? null : userRepository.findUserByUsername(username);
        if (user == null) {
            throw new InvalidUsernameException(username);
        }
        return user;
    }

    /**
     * @param username a username
     * @param ignoreCase whether the name is matched ignoring case
     * @return the user
     * @throws InvalidUsernameException if there is no user of that name
     */
    public User getUserData(String username, boolean ignoreCase) throws InvalidUsernameException {
        if (!ignoreCase || username == null) {
            return getUserData(username);
        }
        User user = first(userRepository.findUsersByUsernameLowerCase(username.toLowerCase()));
        if (user == null) {
            throw new InvalidUsernameException(username);
        }
        return user;
    }

    /**
     * @param username a username
     * @return the user with all its data
     * @throws InvalidUsernameException if there is no user of that name
     */
    public User getUserDetailedData(String username) throws InvalidUsernameException {
        return getUserData(username);
    }

    /**
     * @param userId a user id
     * @return the user
     * @throws NoSuchObjectException if there is no user of that id
     */
    public User getUserDataById(String userId) throws NoSuchObjectException {
        User user = (userId == null) ? null : userRepository.findUserById(userId);
        if (user == null) {
            throw new NoSuchObjectException(userId);
        }
        return user;
    }

    /**
     * @param email an e-mail address
     * @return the first active user with that address
     * @throws InvalidUserEmailException if there is none
     */
    public User getUserDataForEmail(String email) throws InvalidUserEmailException {
        User user = (email == null) ? null : first(userRepository.findActiveUsersByEmail(email));
        if (user == null) {
            throw new InvalidUserEmailException(email);
        }
        return user;
    }

    /**
     * @param fullName a full name
     * @return the first user with that full name
     * @throws InvalidUsernameException if there is none
     */
    public User getUserDataForFullname(String fullName) throws InvalidUsernameException {
        User user = (fullName == null) ? null : first(userRepository.findUsersByFullname(fullName));
        if (user == null) {
            throw new InvalidUsernameException(fullName);
        }
        return user;
    }

    /**
     * @param username a username, in any case
     * @return the username as stored
     * @throws InvalidUsernameException if there is no user of that name
     */
    public String getCanonicalUsernameFromUsernameIgnoreCase(String username) throws InvalidUsernameException {
        return getUserData(username, true).getUsername();
    }

    /**
     * @param username a username
     * @return the id of the user
     * @throws InvalidUsernameException if there is no user of that name
     */
    public String getUserKey(String username) throws InvalidUsernameException {
        return getUserData(username).getId();
    }

    /**
     * @param userId a user id
     * @return the username of the user
     * @throws NoSuchObjectException if there is no user of that id
     */
    public String getUsername(String userId) throws NoSuchObjectException {
        return getUserDataById(userId).getUsername();
    }

    /**
     * @param userIds user ids
     * @return the usernames of the users, in the order of the ids; ids of no user are left out
     */
    public List<String> getUsernames(List<String> userIds) {
        Map<String, String> usernames = getUserIdToUsernameMap(userIds);
        List<String> result = new ArrayList<String>();
        for (String userId : userIds) {
            if (usernames.containsKey(userId)) {
                result.add(usernames.get(userId));
            }
        }
        return result;
    }

    /**
     * @param userIds user ids
     * @return user id to full name
     */
    public Map<String, String> getUserIdToFullnameMap(List<String> userIds) {
        Map<String, String> fullNames = new HashMap<String, String>();
        for (User user : listUsersByIds(userIds)) {
            fullNames.put(user.getId(), user.getFullName());
        }
        return fullNames;
    }

    /**
     * @param userIds user ids
     * @return user id to username
     */
    public Map<String, String> getUserIdToUsernameMap(List<String> userIds) {
        Map<String, String> usernames = new HashMap<String, String>();
        for (User user : listUsersByIds(userIds)) {
            usernames.put(user.getId(), user.getUsername());
        }
        return usernames;
    }

    /**
     * @param userIds user ids
     * @return their keys
     * @throws NoSuchObjectException if an id is no user's
     */
    public UserKey[] assertAndConvertToUserKey(String[] userIds) throws NoSuchObjectException {
        UserKey[] keys = new UserKey[userIds.length];
        Map<String, String> usernames = getUserIdToUsernameMap(java.util.Arrays.asList(userIds));
        for (int i = 0; i < userIds.length; i++) {
            if (!usernames.containsKey(userIds[i])) {
                throw new NoSuchObjectException(userIds[i]);
            }
            keys[i] = new UserKey(userIds[i]);
        }
        return keys;
    }

    /**
     * @param email an e-mail address, in any case
     * @return the users not removed with that address
     */
    public Iterable<User> listUsersByEmail(String email) {
        if (email == null) {
            return new ArrayList<User>();
        }
        return userRepository.findNonRemovedUsersByEmail(email.toLowerCase());
    }

    /**
     * @param userIds user ids
     * @return the users of the ids
     */
    public Iterable<User> listUsersByIds(List<String> userIds) {
        Iterable<User> users = (userIds == null || userIds.isEmpty()) ? null : userRepository.findUsersByIds(userIds);
        return (users == null) ? new ArrayList<User>() : users;
    }

    /**
     * @param usernames usernames
     * @param getRemovedUsers whether removed users are included
     * @return the users of the names
     */
    public Iterable<User> listUsersByUsernames(List<String> usernames, boolean getRemovedUsers) {
        if (usernames == null || usernames.isEmpty()) {
            return new ArrayList<User>();
        }
        Iterable<User> users = getRemovedUsers ? userRepository.findUsersByUsernames(usernames)
                : userRepository.findNonRemovedUsersByUsernames(usernames);
        return (users == null) ? new ArrayList<User>() : users;
    }

    /**
     * @return the active site administrators
     */
    public User[] getSiteAdmins() {
        List<User> admins = new ArrayList<User>();
        for (User user : userRepository.findUsersByIsSuperUser(true)) {
            if (UserStatus.ACTIVE.toString().equals(user.getStatus()) && !user.isSpecialUser()) {
                admins.add(user);
            }
        }
        return admins.toArray(new User[admins.size()]);
    }

    /**
     * @param username a username
     * @return the user, if other users may see it (not a built-in or special account)
     * @throws InvalidUsernameException if there is no such user
     */
    public User getViewableUserData(String username) throws InvalidUsernameException {
        User user = (username == null) ? null : userRepository.findViewableUsersByUsername(username);
        if (user == null) {
            throw new InvalidUsernameException(username);
        }
        return user;
    }

    /**
     * @param username a username
     * @param ignoreCase whether the name is matched ignoring case
     * @return the user, if other users may see it
     * @throws InvalidUsernameException if there is no such user
     */
    public User getViewableUserData(String username, boolean ignoreCase) throws InvalidUsernameException {
        if (!ignoreCase || username == null) {
            return getViewableUserData(username);
        }
        User user = first(userRepository.findViewableUsersByUsernameLowerCase(username));
        if (user == null) {
            throw new InvalidUsernameException(username);
        }
        return user;
    }

    /**
     * @param userId a user id
     * @return the user, if other users may see it
     * @throws NoSuchObjectException if there is no such user
     */
    public User getViewableUserDataById(String userId) throws NoSuchObjectException {
        User user = (userId == null) ? null : userRepository.findViewableUserById(userId);
        if (user == null) {
            throw new NoSuchObjectException(userId);
        }
        return user;
    }

    /**
     * @return the current user
     */
    public User getCurrentUserData() {
        return authenticationService.getCurrentUserPOJO();
    }

    /**
     * @param operation a site-wide operation on users, e.g. creating users
     * @return true if the current user may perform it
     */
    public boolean hasSiteWideUserPermission(Operation operation) {
        return authenticationService.isActiveSession()
                && accessControlService.hasGeneralPermission(ProjectPath.ROOT_PROJECT_PATH, operation,
                        new UserSessionKey[0]);
    }

    /**
     * @param username a username
     * @return true if it is one of the built-in accounts
     */
    public boolean isUserInternal(String username) {
        return username != null && BUILT_IN_USERS.contains(username);
    }

    /**
     * @param username a username
     * @return true if the user is a special (integration) user
     */
    public boolean isSpecialUser(String username) {
        User user = (username == null) ? null : userRepository.findUserByUsername(username);
        return user != null && user.isSpecialUser();
    }

    /*
     * ************************ Lists (older service layer) ************************
     */

    /**
     * @param matchString text matched in username, full name, e-mail and organization; null for all
     * @param status the status of the users; null for any
     * @param projectPath the project the users are members of; null for any
     * @return the users
     */
    public UserList findUsers(String matchString, String status, ProjectPath projectPath) {
        UserListQuery query = new UserListQuery();
        if (!StringUtil.isEmpty(matchString)) {
            query.addMatchString(matchString);
        }
        if (status != null) {
            query.addStatus(status);
        }
        if (projectPath != null) {
            query.addProjectMember(coreService.getProjectKey(projectPath, new UserSessionKey[0]).getGuid());
        }
        return query.executeFindUsersQuery();
    }

    /**
     * @param filter conditions on the users; null for all
     * @param retrieveUserLoginInformation whether the last login is included
     * @return the users
     * @throws SearchQuerySyntaxException if the filter is not valid
     */
    public UserList listUsers(Filter filter, boolean retrieveUserLoginInformation) throws SearchQuerySyntaxException {
        return newListQuery(filter, retrieveUserLoginInformation).executeFindUsersQuery();
    }

    /**
     * @param filter conditions on the users; null for all
     * @param count the largest number of users returned
     * @param retrieveUserLoginInformation whether the last login is included
     * @return the users
     * @throws SearchQuerySyntaxException if the filter is not valid
     */
    public UserList listUsers(Filter filter, int count, boolean retrieveUserLoginInformation)
            throws SearchQuerySyntaxException {
        return newListQuery(filter, retrieveUserLoginInformation).executeFindUsersQuery(0, count);
    }

    /**
     * @param selectedColumns the columns wanted
     * @param filterables conditions on the users
     * @param sortColumns the sort order
     * @param resultPreference paging of the result
     * @return one page of users
     * @throws SearchQuerySyntaxException if a condition is not valid
     */
    public PaginatedData<UserData> listUsers(List<String> selectedColumns, List<Filterable> filterables,
            List<SortBy> sortColumns, ResultPreference resultPreference) throws SearchQuerySyntaxException {
        return userRepository.listUsers(selectedColumns, filterables, sortColumns, resultPreference);
    }

    /**
     * @param filter conditions on the users; null for all
     * @return the users who are not site administrators
     * @throws SearchQuerySyntaxException if the filter is not valid
     */
    public UserList listNonSuperUsers(Filter filter) throws SearchQuerySyntaxException {
        UserListQuery query = newListQuery(filter, false);
        query.addSuperUserCondition(com.jalvinex.sf.server.common.querygenerator.QueryConstants.BOOLEAN_FALSE);
        return query.executeFindUsersQuery();
    }

    /**
     * @param filter conditions on the users; null for all
     * @param count the largest number of users returned
     * @param projectId the project
     * @return the users who are not members of the project
     * @throws SearchQuerySyntaxException if the filter is not valid
     */
    public UserList listNonProjectMembers(Filter filter, int count, ProjectKey projectId)
            throws SearchQuerySyntaxException {
        UserListQuery query = newListQuery(filter, false);
        query.addNonProjectMember(projectId.getGuid());
        return query.executeFindUsersQuery(0, count);
    }

    /**
     * @param filter conditions on the users; null for all
     * @return the number of users
     * @throws SearchQuerySyntaxException if the filter is not valid
     */
    public long countUsers(Filter filter) throws SearchQuerySyntaxException {
        return new UserListQuery().executeUserCountQuery(filter);
    }

    /**
     * @param filter conditions on the users; null for all
     * @param projectId the project
     * @return the number of users who are not members of the project
     * @throws SearchQuerySyntaxException if the filter is not valid
     */
    public long countNonProjectMembers(Filter filter, ProjectKey projectId) throws SearchQuerySyntaxException {
        Query countQuery = new UserListQuery().generateNonProjectMemberCountQuery(projectId.getGuid());
        if (filter != null) {
            countQuery.addFilter(filter);
        }
        List result = countQuery.selectSingle(null);
        return (result == null || result.isEmpty() || result.get(0) == null) ? 0
                : ((Number) result.get(0)).longValue();
    }

    /**
     * @param filter conditions on the users; null for all
     * @return the users not removed
     * @throws SearchQuerySyntaxException if the filter is not valid
     */
    public UserList listNonRemovedUsers(Filter filter) throws SearchQuerySyntaxException {
        UserListQuery query = newListQuery(filter, false);
        query.addNotStatus(UserStatus.REMOVED.toString());
        return query.executeFindUsersQuery();
    }

    /**
     * @param filter conditions on the users; null for all
     * @param startWith the index of the first user returned
     * @param endAt the index after the last user returned
     * @return the users not removed
     * @throws SearchQuerySyntaxException if the filter is not valid
     */
    public UserList listNonRemovedUsers(Filter filter, int startWith, int endAt) throws SearchQuerySyntaxException {
        UserListQuery query = newListQuery(filter, false);
        query.addNotStatus(UserStatus.REMOVED.toString());
        return query.executeFindUsersQuery(startWith, endAt - startWith);
    }

    /**
     * @param filter conditions on the users; null for all
     * @return the active users
     * @throws SearchQuerySyntaxException if the filter is not valid
     */
    public UserList listActiveUsers(Filter filter) throws SearchQuerySyntaxException {
        UserListQuery query = newListQuery(filter, false);
        query.addStatus(UserStatus.ACTIVE.toString());
        return query.executeFindUsersQuery();
    }

    /**
     * @param filter conditions on the users; null for all
     * @param startWith the index of the first user returned
     * @param endAt the index after the last user returned
     * @return the active users
     * @throws SearchQuerySyntaxException if the filter is not valid
     */
    public UserList listActiveUsers(Filter filter, int startWith, int endAt) throws SearchQuerySyntaxException {
        UserListQuery query = newListQuery(filter, false);
        query.addStatus(UserStatus.ACTIVE.toString());
        return query.executeFindUsersQuery(startWith, endAt - startWith);
    }

    /**
     * @param filter conditions on the users; null for all
     * @return the users the current user may see, with their details
     * @throws SearchQuerySyntaxException if the filter is not valid
     */
    public DetailedUserList listViewableUsers(Filter filter) throws SearchQuerySyntaxException {
        UserListQuery query = new UserListQuery(true);
        if (filter != null) {
            query.addFilter(filter);
        }
        return query.executeViewableUsersQuery();
    }

    /**
     * @return the users holding the given roles, as the user repository selects them
     */
    public Iterable<User> listUsersByRoles(String folderPath, String projectPath, List<String> roleIds, String filter) {
        Collection users = userRepository.listUsersByRoles(folderPath, projectPath, roleIds, filter);
        List<User> result = new ArrayList<User>();
        if (users != null) {
            for (Object user : users) {
                result.add((User) user);
            }
        }
        return result;
    }

    /**
     * @param checkDate the date the password checks are made for
     * @param warnOrExpired whether the users to warn or expire are wanted
     * @param disabled whether the users to disable are wanted
     * @return the users
     */
    public List<User> listUsersForPasswordValidityCheck(Date checkDate, boolean warnOrExpired, boolean disabled) {
        return userRepository.findUsersForPasswordValidityCheck(checkDate, warnOrExpired, disabled);
    }

    private UserListQuery newListQuery(Filter filter, boolean retrieveUserLoginInformation)
            throws SearchQuerySyntaxException {
        UserListQuery query = new UserListQuery();
        if (filter != null) {
            query.addFilter(filter);
        }
        if (retrieveUserLoginInformation) {
            query.addUserLoginField();
        }
        return query;
    }

    /*
     * ************************ Creation ************************
     */

    /**
     * Creates a built-in account, active, with no licence.
     */
    public void createSystemUser(String username, String email, String fullName, boolean isSuperUser,
            boolean isRestrictedUser, String locale) {
        User user = userRepository.create(username, email, fullName, null, locale, TimeZone.getDefault().getID(),
                isSuperUser, isRestrictedUser, false, UserStatus.ACTIVE.toString(), new ArrayList<String>(), null,
                transactionService.getCurrentUserKey());
        user.setEulaAccepted(true);
    }

    /**
     * Asks for a user account. A user who may create users gets the account at once; anyone else
     * files a request for approval when the site wants new accounts approved, and otherwise
     * registers the account (never as site administrator). The data, the password rules and the
     * licences are checked first.
     *
     * @param password the password in plain text, or null for none
     * @return the user created, or the request filed
     */
    public MyUserAccountRequestInfo createUser(String username, String email, String fullName, String companyName,
            String locale, String timeZone, UserStatus status, List<LicenseType> licenseTypes, boolean isSuperUser,
            boolean isRestrictedUser, char[] password) throws InvalidUsernameException, NameAlreadyExistsException,
            MessagingException, InvalidPasswordException, UserLimitExceededException, InvalidUserEmailException,
            InvalidUserHostEmailException, InvalidUserFullNameException, InvalidOrganizationNameException,
            InvalidLicenseException {
        Configuration configuration = configurationService.getConfiguration();
        boolean canCreateUsers = hasSiteWideUserPermission(UserType.CATEGORY_CREATE.CREATE);

        validateUsername(username, canCreateUsers);
        validateEmail(email, configuration);
        validateFullName(fullName, configuration);
        validateOrganizationName(companyName);
        String hashedPassword = null;
        if (password != null && password.length > 0) {
            if (!configuration.getIsUsingExternalUserAuthentication()
                    && !PasswordUtil.isValidPassword(new String(password), null)) {
                throw new InvalidPasswordException();
            }
            hashedPassword = PasswordUtil.generatePasswordHash(password);
        }
        if (locale == null) {
            locale = configuration.getSystemDefaultLocale().toString();
        }

        if (!canCreateUsers && configuration.getApproveNewUserAccounts()) {
            return new MyUserAccountRequestInfo(null, fileUserRequest(username, email, fullName, companyName, locale,
                    timeZone, isRestrictedUser, hashedPassword));
        }

        List<LicenseType> licenses = getVerifiedLicenseType(licenseTypes, false);
        User user = createUserReal(username, email, fullName, companyName, locale, timeZone,
                (status == null) ? UserStatus.PENDING : status, licenses, canCreateUsers && isSuperUser,
                isRestrictedUser, (hashedPassword == null) ? null : hashedPassword.toCharArray());
        if (hashedPassword != null && configuration.getRequireUserPasswordChange()) {
            expirePassword(username);
        }
        if (UserStatus.PENDING.toString().equals(user.getStatus())) {
            sendActivationCodeEmail(username);
        }
        return new MyUserAccountRequestInfo(user, null);
    }

    /**
     * Creates a user account as given, with no further checks.
     *
     * @param hashedPassword the password hash, or null for none
     * @return the user
     * @throws NameAlreadyExistsException if the username is taken
     */
    public User createUserReal(String username, String email, String fullName, String companyName, String locale,
            String timeZone, UserStatus status, List<LicenseType> licenseTypes, boolean isSuperUser,
            boolean isRestrictedUser, char[] hashedPassword) throws NameAlreadyExistsException {
        if (!usernameAvailableInUserTable(username)) {
            throw new NameAlreadyExistsException(username);
        }
        String activationCode = UserStatus.PENDING.equals(status) ? newActivationCode() : null;
        List<String> licenses = new ArrayList<String>();
        if (licenseTypes != null) {
            for (LicenseType licenseType : licenseTypes) {
                licenses.add(licenseType.getValue());
            }
        }
        User user = userRepository.create(username, email, fullName, companyName, locale,
                (timeZone == null) ? TimeZone.getDefault().getID() : timeZone, isSuperUser, isRestrictedUser, false,
                status.toString(), licenses, activationCode, transactionService.getCurrentUserKey());
        if (hashedPassword != null) {
            storePassword(user, new String(hashedPassword));
        }
        userCountNeedsRefresh();
        eventService.notifyUserEvent(user, user, "create");
        return user;
    }

    private UserRequest fileUserRequest(String username, String email, String fullName, String companyName,
            String locale, String timeZone, boolean isRestrictedUser, String hashedPassword) {
        NamedValues requestData = new NamedValues();
        requestData.put(REQUEST_USERNAME, username);
        requestData.put(REQUEST_EMAIL, email);
        requestData.put(REQUEST_FULLNAME, fullName);
        putIfNotNull(requestData, REQUEST_COMPANY_NAME, companyName);
        putIfNotNull(requestData, REQUEST_LOCALE, locale);
        putIfNotNull(requestData, REQUEST_TIME_ZONE, timeZone);
        requestData.put(REQUEST_IS_RESTRICTED_USER, String.valueOf(isRestrictedUser));
        putIfNotNull(requestData, REQUEST_PASSWORD, hashedPassword);
        RequestDO request = requestApprovalService.createRequest(UserType.getType().getTypeString(), requestData,
                new UserSessionKey[] { transactionService.getUserSessionKeyAnonymousIfNull() });
        return new RequestedAccount(request);
    }

    private static void putIfNotNull(NamedValues values, String name, String value) {
        if (value != null) {
            values.put(name, value);
        }
    }

    /**
     * @param requestId the id of a request for a user account
     * @return the request
     * @throws NoSuchObjectException if there is no such request
     */
    public UserRequest getUserRequestData(String requestId) throws NoSuchObjectException {
        RequestDO request = requestApprovalService.getRequestData(new RequestKey(requestId),
                new UserSessionKey[] { transactionService.getUserSessionKeyAnonymousIfNull() });
        return new RequestedAccount(request);
    }

    /**
     * @param username a username
     * @return true if no user has the name, in any case, and no pending request asks for it
     */
    public boolean usernameAvailable(String username) {
        if (!usernameAvailableInUserTable(username)) {
            return false;
        }
        int pendingRequests = requestApprovalService.getRequestsCountWithNameValue(UserType.getType().getTypeString(),
                "Pending", REQUEST_USERNAME, username,
                new UserSessionKey[] { transactionService.getUserSessionKeyAnonymousIfNull() });
        return pendingRequests == 0;
    }

    /**
     * @param username a username
     * @return true if no user has the name, in any case
     */
    public boolean usernameAvailableInUserTable(String username) {
        return username != null && first(userRepository.findUsersByUsernameLowerCase(username.toLowerCase())) == null;
    }

    /*
     * ************************ Validation ************************
     */

    /**
     * Checks a username for a new account: not empty, of the allowed length and characters (by the
     * username mode of the site), and free.
     *
     * @param username the username
     * @param currentUserCanCreateUsers whether the current user creates users (then only existing
     *        users block the name; otherwise pending requests do too)
     * @throws InvalidUsernameException if the name is not allowed
     * @throws NameAlreadyExistsException if the name is taken
     */
    public void validateUsername(String username, boolean currentUserCanCreateUsers)
            throws InvalidUsernameException, NameAlreadyExistsException {
        if (StringUtil.isEmpty(username)) {
            throw new InvalidUsernameException(username);
        }
        Configuration configuration = configurationService.getConfiguration();
        String pattern = USERNAME_PATTERN;
        int maxLength = MAX_USERNAME_LENGTH;
        if (configuration.getIsLinuxUsernameMode()) {
            pattern = LINUX_USERNAME_PATTERN;
            maxLength = MAX_LINUX_USERNAME_LENGTH;
        } else if (configuration.getIsRelaxedUsernameMode()) {
            pattern = RELAXED_USERNAME_PATTERN;
        }
        if (username.length() < configuration.getMinimumUsernameLength() || username.length() > maxLength
                || !username.matches(pattern) || isUserInternal(username.toLowerCase())) {
            throw new InvalidUsernameException(username);
        }
        boolean available = currentUserCanCreateUsers ? usernameAvailableInUserTable(username)
                : usernameAvailable(username);
        if (!available) {
            throw new NameAlreadyExistsException(username);
        }
    }

    /**
     * @param fullName a full name
     * @param configuration the site configuration
     * @throws InvalidUserFullNameException if the name is empty or too long
     */
    public void validateFullName(String fullName, Configuration configuration) throws InvalidUserFullNameException {
        if (StringUtil.isEmpty(fullName) || fullName.trim().isEmpty() || fullName.length() > MAX_FULL_NAME_LENGTH) {
            throw new InvalidUserFullNameException(fullName);
        }
    }

    private void validateOrganizationName(String companyName) throws InvalidOrganizationNameException {
        if (companyName != null && companyName.length() > MAX_ORGANIZATION_NAME_LENGTH) {
            throw new InvalidOrganizationNameException(companyName);
        }
    }

    /**
     * An address must look like one, and must not be one of the site's own host (mail to it would
     * come back to the site). The message is "email:<address>", from which the user pages take the address.
     */
    private void validateEmail(String email, Configuration configuration)
            throws InvalidUserEmailException, InvalidUserHostEmailException {
        if (StringUtil.isEmpty(email) || email.length() > MAX_EMAIL_LENGTH || !email.matches(EMAIL_PATTERN)) {
            throw new InvalidUserEmailException("email:" + email);
        }
        String host = email.substring(email.indexOf('@') + 1).toLowerCase();
        if (host.equalsIgnoreCase(configuration.getEmailFqdn())
                || host.equalsIgnoreCase(configuration.getApplicationHost())) {
            throw new InvalidUserHostEmailException("email:" + email);
        }
    }

    /*
     * ************************ Changes ************************
     */

    /**
     * Changes a user from the data of the older service layer: the data is set on a copy of the
     * stored user and applied with {@link #setUserData(User, User, boolean)}.
     */
    public void setUserData(String userId, String username, String email, String fullName, String companyName,
            String locale, String timeZone, String status, List<String> licenseTypes, boolean isSuperUser,
            boolean isRestrictedUser, Date lastPasswordChange, String alternateEmail1, String alternateEmail2,
            String alternateEmail3, boolean isEulaAccepted, String detail, boolean removePicture,
            String profileFileKey, String profileMimeType, String profilePictureLink, long profileFileSize,
            int version) throws VersionMismatchException, NoSuchObjectException, LastSuperUserException,
            IllegalUserModificationException, UserLimitExceededException, InvalidUserEmailException,
            InvalidUserHostEmailException, InvalidUserFullNameException, InvalidOrganizationNameException,
            InvalidLicenseException {
        User original = userRepository.findUserByIdDetached(userId);
        JPAUser updated = (JPAUser) userRepository.findUserByIdDetached(userId);
        if (original == null || updated == null) {
            throw new NoSuchObjectException(userId);
        }
        updated.setUsername(username);
        updated.setEmail(email);
        updated.setFullName(fullName);
        updated.setCompanyName(companyName);
        updated.setLocale(locale);
        updated.setTimeZone(timeZone);
        updated.setStatus(status);
        updated.setSuperUser(isSuperUser);
        updated.setRestrictedUser(isRestrictedUser);
        updated.setLastPasswordChange(lastPasswordChange);
        updated.setAlternateEmail1(alternateEmail1);
        updated.setAlternateEmail2(alternateEmail2);
        updated.setAlternateEmail3(alternateEmail3);
        updated.setEulaAccepted(isEulaAccepted);
        updated.setDetail(detail);
        updated.setRemovePicture(removePicture);
        updated.setProfileRawFileKey(profileFileKey);
        updated.setProfileMimeType(profileMimeType);
        updated.setProfilePictureLink(profilePictureLink);
        updated.setProfileFileSize(profileFileSize);
        updated.setVersion(version);
        if (licenseTypes != null) {
            Set<JPAUserLicense> licenses = new HashSet<JPAUserLicense>();
            for (String licenseType : licenseTypes) {
                JPAUserLicense license = new JPAUserLicense();
                license.setUser(updated);
                license.setLicenseType(licenseType);
                licenses.add(license);
            }
            updated.setUserLicenses(licenses);
        }
        setUserData(original, updated, true);
    }

    /**
     * Stores a change of a user. A built-in account keeps its name, status and flags, the last
     * active site administrator stays one, and the licences and the status of the changed user
     * must stay within the licence.
     *
     * @param originalUser the user as stored before the change
     * @param user the changed user
     * @param checkData whether the version and the contact data of the change are checked
     */
    public void setUserData(User originalUser, User user, boolean checkData) throws VersionMismatchException,
            NoSuchObjectException, LastSuperUserException, IllegalUserModificationException,
            UserLimitExceededException, InvalidUserEmailException, InvalidUserHostEmailException,
            InvalidUserFullNameException, InvalidOrganizationNameException, InvalidLicenseException {
        if (originalUser == null) {
            throw new NoSuchObjectException(user.getId());
        }
        if (checkData) {
            if (originalUser.getVersion() != user.getVersion()) {
                throw new VersionMismatchException(user.getId());
            }
            Configuration configuration = configurationService.getConfiguration();
            if (!StringUtil.isEqual(originalUser.getEmail(), user.getEmail())) {
                validateEmail(user.getEmail(), configuration);
                if (!hasSiteWideUserPermission(UserType.CATEGORY_EDIT.EDIT)) {
                    holdEmailChange(originalUser, (JPAUser) user);
                }
            }
            validateFullName(user.getFullName(), configuration);
            validateOrganizationName(user.getCompanyName());
        }
        assertModificationAllowed(originalUser, user);
        assertNotLastSuperUser(originalUser, user);

        List<LicenseType> originalLicenses = countedLicenses(originalUser);
        List<LicenseType> updatedLicenses = countedLicenses(user);
        boolean licensesChanged = !new HashSet<LicenseType>(originalLicenses).containsAll(updatedLicenses);

        userRepository.setUser(user);
        User storedUser = userRepository.findUserById(user.getId());
        userRepository.touch(storedUser, currentUserOrStored(storedUser));
        if (licensesChanged) {
            verifyUserLicenseChange(originalLicenses, updatedLicenses);
            verifyUserLimit(false, updatedLicenses);
        }
        userCountNeedsRefresh();
        eventService.notifyUserEvent(originalUser, storedUser, "update");
        eventService.notifyWhenUserLicenseTypeOrSiteAdminPropertyValueChanges(storedUser, originalUser);
    }

    /**
     * Holds a change of the e-mail address made without the right to edit users (a user changing his own) until it
     * is confirmed: the new address waits as the user's pending change of "email" (the change approval of the
     * user service, applied by {@link #setPendingEmail(String)}), and the link to confirm it with a new code goes to it.
     */
    private void holdEmailChange(User originalUser, JPAUser user) {
        String code = newActivationCode();
        UserDO updated = UserDataConverter.convertToUserDO(originalUser);
        updated.setEmail(user.getEmail());
        Map<String, Object> context = new HashMap<String, Object>();
        context.put("user", updated);
        context.put("url", NetworkUtil.getMainSfUrl() + "/sfmain/do/confirmEmail?username=" + user.getUsername()
                + "&hashcode=" + code);
        sendSystemEmail(updated, EMAIL_CONFIRMATION_TEMPLATE, context);
        try {
            changeApprovalService.removeChangeTransactionByTarget(user.getId());
            changeApprovalService.setPendingChanges("sfmain", UserDataConverter.convertToUserDO(originalUser), updated,
                    new UserSessionKey[0]);
        } catch (SfApplicationException e) {
            throw new SfSystemException(e);
        }
        user.setEmail(originalUser.getEmail());
        user.setEmailVerificationCode(code);
    }

    /**
     * The licences a user takes from the licence: none while removed.
     */
    private static List<LicenseType> countedLicenses(User user) {
        List<LicenseType> licenses = new ArrayList<LicenseType>();
        if (UserStatus.REMOVED.toString().equals(user.getStatus())) {
            return licenses;
        }
        if (user.getUserLicenses() != null) {
            for (UserLicense license : user.<UserLicense>getUserLicenses()) {
                licenses.add(LicenseType.fromSaturn(license.getLicenseType()));
            }
        } else if (user.getUserLicenseList() != null) {
            licenses.addAll(LicenseType.fromSaturn(user.getUserLicenseList()));
        }
        return licenses;
    }

    private void assertModificationAllowed(User originalUser, User user) throws IllegalUserModificationException {
        if (!StringUtil.isEqual(originalUser.getUsername(), user.getUsername())) {
            throw new IllegalUserModificationException(originalUser.getUsername());
        }
        if (isUserInternal(originalUser.getUsername())
                && (!StringUtil.isEqual(originalUser.getStatus(), user.getStatus())
                        || originalUser.isSuperUser() != user.isSuperUser()
                        || originalUser.isRestrictedUser() != user.isRestrictedUser())) {
            throw new IllegalUserModificationException(originalUser.getUsername());
        }
    }

    private void assertNotLastSuperUser(User originalUser, User user) throws LastSuperUserException {
        boolean wasActiveSuperUser = originalUser.isSuperUser()
                && UserStatus.ACTIVE.toString().equals(originalUser.getStatus());
        boolean isActiveSuperUser = user.isSuperUser() && UserStatus.ACTIVE.toString().equals(user.getStatus());
        if (wasActiveSuperUser && !isActiveSuperUser) {
            for (User admin : getSiteAdmins()) {
                if (!admin.getId().equals(originalUser.getId())) {
                    return;
                }
            }
            throw new LastSuperUserException(originalUser.getUsername());
        }
    }

    /**
     * For test data only: gives a user another name.
     *
     * @throws NoSuchObjectException if there is no user of that id
     */
    public void changeUsernameForTestUserOnly(String userId, String newUsername)
            throws VersionMismatchException, NoSuchObjectException {
        JPAUser user = (JPAUser) getUserDataById(userId);
        user.setUsername(newUsername);
        userRepository.touch(user, currentUserOrStored(user));
    }

    /**
     * Stores the change as an update of the user, whose event refreshes the cached user (and its
     * version, which the next change of the user is checked against).
     *
     * @param username a username
     * @param isEulaAccepted whether the user accepted the licence agreement
     * @throws InvalidUsernameException if there is no user of that name
     */
    public void setIsEulaAccepted(String username, boolean isEulaAccepted) throws InvalidUsernameException {
        User user = getUserData(username);
        user.setEulaAccepted(isEulaAccepted);
        userRepository.touch(user, currentUserOrStored(user));
        eventService.notifyUserEvent(user, user, "update");
    }

    /**
     * Expires a user whose password is too old. A hard expiry disables the password, so only an
     * administrator can give the user a new one; a soft expiry makes the user change the password
     * at the next login.
     *
     * @throws InvalidUsernameException if there is no user of that name
     */
    public void expireUser(String username, boolean hardExpire) throws InvalidUsernameException {
        User user = getUserData(username);
        if (hardExpire) {
            ((JPAUser) user).setPassword(DISABLED_PASSWORD);
        } else {
            ((JPAUser) user).setLastPasswordChange(null);
        }
        userRepository.touch(user, currentUserOrStored(user));
    }

    /**
     * Sets the status of a user, with the checks of {@link #setUserData(User, User, boolean)}.
     */
    public void flipUserStatus(String username, String userStatus) throws InvalidUsernameException,
            NoSuchObjectException, VersionMismatchException, LastSuperUserException, IllegalUserModificationException,
            UserLimitExceededException, InvalidUserEmailException, InvalidUserHostEmailException,
            InvalidUserFullNameException, InvalidOrganizationNameException, InvalidLicenseException {
        User originalUser = userRepository.findUserByNameDetached(username);
        if (originalUser == null) {
            throw new InvalidUsernameException(username);
        }
        User user = getUserData(username);
        user.setStatus(userStatus);
        setUserData(originalUser, user, false);
    }

    /**
     * Applies a pending change of the e-mail address of a user, which the user confirmed.
     *
     * @throws InvalidUsernameException if there is no user of that name
     * @throws NoPendingChangesException if no change of the address is pending
     */
    public void setPendingEmail(String username) throws InvalidUsernameException, NoPendingChangesException {
        JPAUser user = (JPAUser) getUserData(username);
        Map<ChangeTransactionDO, Map<String, String>> pendingChanges = changeApprovalService
                .getPendingChanges(user.getId(), new UserSessionKey[0]);
        String pendingEmail = null;
        if (pendingChanges != null) {
            for (Map<String, String> changes : pendingChanges.values()) {
                if (changes != null && changes.containsKey(REQUEST_EMAIL)) {
                    pendingEmail = changes.get(REQUEST_EMAIL);
                }
            }
        }
        if (pendingEmail == null) {
            throw new NoPendingChangesException(username);
        }
        user.setEmail(pendingEmail);
        user.setEmailVerificationCode(null);
        changeApprovalService.removeChangeTransactionByTarget(user.getId());
        userRepository.touch(user, currentUserOrStored(user));
    }

    /**
     * @param username a username
     * @return the code sent to the user to verify a new e-mail address
     * @throws InvalidUsernameException if there is no user of that name
     */
    public String getEmailVerificationCode(String username) throws InvalidUsernameException {
        return ((JPAUser) getUserData(username)).getEmailVerificationCode();
    }

    /*
     * ************************ Passwords and logins ************************
     */

    /**
     * @param username a username
     * @return the password hash of the user
     * @throws InvalidUsernameException if there is no user of that name
     */
    public String getPassword(String username) throws InvalidUsernameException {
        return getUserData(username).getPassword();
    }

    /**
     * Sets the password of a user and records it in the password history.
     *
     * @param username a username
     * @param hashedPassword the password hash
     * @throws InvalidUsernameException if there is no user of that name
     */
    public void setPassword(String username, char[] hashedPassword) throws InvalidUsernameException {
        User user = getUserData(username);
        storePassword(user, new String(hashedPassword));
        userRepository.touch(user, currentUserOrStored(user));
    }

    private void storePassword(User user, String hashedPassword) {
        JPAUser jpaUser = (JPAUser) user;
        jpaUser.setPassword(hashedPassword);
        jpaUser.setLastPasswordChange(new Date());
        passwordHistoryRepository.create(user.getSurrogateId(), hashedPassword);
        int historyAge = configurationHelperBean.getConfiguration().getPasswordHistoryAge();
        if (historyAge > 0) {
            List<PasswordHistory> history = new ArrayList<PasswordHistory>();
            for (PasswordHistory entry : passwordHistoryRepository.findByUserSurrogateId(user.getSurrogateId())) {
                history.add(entry);
            }
            history.sort((first, second) -> second.getDateChanged().compareTo(first.getDateChanged()));
            for (int i = historyAge; i < history.size(); i++) {
                passwordHistoryRepository.deletePasswordHistory(history.get(i));
            }
        }
    }

    /**
     * Makes the user choose a new password at the next login.
     *
     * @throws InvalidUsernameException if there is no user of that name
     */
    public void expirePassword(String username) throws InvalidUsernameException {
        User user = getUserData(username);
        ((JPAUser) user).setLastPasswordChange(null);
        userRepository.touch(user, currentUserOrStored(user));
    }

    /**
     * @param username a username
     * @return "Hard" if the password of the user is disabled, "Removed" if the user is removed,
     *         else null
     */
    public String checkUserPasswordExpiryMode(String username) {
        User user = (username == null) ? null : userRepository.findUserByUsername(username);
        if (user == null) {
            return null;
        }
        if (UserStatus.REMOVED.toString().equals(user.getStatus())) {
            return UserStatus.REMOVED.toString();
        }
        if (DISABLED_PASSWORD.equals(user.getPassword())) {
            return EXPIRY_MODE_HARD;
        }
        return null;
    }

    /**
     * Warns the users whose passwords will be expired once the password control takes effect.
     *
     * @param pckDueDays the days until the password control takes effect
     * @param warnDate passwords changed before this date get a warning
     * @param expireDate passwords changed before this date will be expired at once
     */
    public void sendWarningMailsPriorToPckEffectiveDate(int pckDueDays, Date warnDate, Date expireDate) {
        long dayMillis = 24L * 60 * 60 * 1000;
        for (User user : listUsersForPasswordValidityCheck(warnDate, true, false)) {
            Date lastChange = user.getLastPasswordChange();
            int daysLeft = pckDueDays;
            if (lastChange != null && lastChange.after(expireDate)) {
                daysLeft += (int) ((lastChange.getTime() - expireDate.getTime()) / dayMillis);
            }
            messagingService.sendWarningMessage(UserDataConverter.convertToUserDO(user), daysLeft,
                    new UserSessionKey[0]);
        }
    }

    /**
     * Records a login of the user now.
     */
    public void updateLoginTime(String username) {
        UserLogin userLogin = userLoginRepository.findByUsername(username);
        Date now = new Date();
        if (userLogin == null) {
            User user = userRepository.findUserByUsername(username);
            if (user != null) {
                userLoginRepository.create(user.getSurrogateId(), now, null, 0);
            }
            return;
        }
        JPAUserLogin login = (JPAUserLogin) userLogin;
        login.setPreviousLastLogin(login.getLastLogin());
        login.setLastLogin(now);
        userLoginRepository.setUserLogin(login);
    }

    /**
     * Counts a failed login of the user; the user is told once the attempts exceed the lock limit.
     *
     * @return the number of failed logins since the last successful one
     */
    public int incrementLoginCounter(String username) {
        UserLogin userLogin = userLoginRepository.findByUsername(username);
        if (userLogin == null) {
            User user = userRepository.findUserByUsername(username);
            if (user == null) {
                return 0;
            }
            userLoginRepository.create(user.getSurrogateId(), null, null, 1);
            return 1;
        }
        JPAUserLogin login = (JPAUserLogin) userLogin;
        login.setFailedLoginCount(login.getFailedLoginCount() + 1);
        userLoginRepository.setUserLogin(login);
        int lockLimit = configurationService.getConfiguration().getLoginAttemptLock();
        if (login.getFailedLoginCount() == lockLimit + 1) {
            try {
                messagingService.sendLockedMessage(UserDataConverter.convertToUserDO(getUserData(username)),
                        new UserSessionKey[0]);
            } catch (InvalidUsernameException e) {
                throw new SfSystemException(e);
            }
        }
        return login.getFailedLoginCount();
    }

    /**
     * Clears the failed logins of a user.
     */
    public void resetFailedLoginCount(int userSurrogateId) {
        UserLogin userLogin = userLoginRepository.findByUserSurrogateId(userSurrogateId);
        if (userLogin != null && ((JPAUserLogin) userLogin).getFailedLoginCount() != 0) {
            ((JPAUserLogin) userLogin).setFailedLoginCount(0);
            userLoginRepository.setUserLogin(userLogin);
        }
    }

    /**
     * @param username a username
     * @return true if the password control is on and the user failed to log in more often than it
     *         allows
     */
    public boolean isUserLocked(String username) {
        if (isUserInternal(username)) {
            return false;
        }
        Configuration configuration = configurationService.getConfiguration();
        if (!configuration.getRequirePasswordSecurity()) {
            return false;
        }
        UserLogin userLogin = userLoginRepository.findByUsername(username);
        return userLogin != null
                && ((JPAUserLogin) userLogin).getFailedLoginCount() > configuration.getLoginAttemptLock();
    }

    /**
     * @param userSurrogateIds users
     * @return their login records
     */
    public Iterable<UserLogin> findUserLogins(List<Integer> userSurrogateIds) {
        return userLoginRepository.findUserLoginsByUserSurrogateIds(userSurrogateIds);
    }

    /*
     * ************************ Activation and reset codes ************************
     */

    /**
     * @param username a username
     * @return the activation or reset code of the user, null if none
     * @throws InvalidUsernameException if there is no user of that name
     * @throws ActivationCodeExpiredException if the code is older than the site allows
     */
    public String getActivationCode(String username) throws InvalidUsernameException {
        String activationCode = ((JPAUser) getUserData(username)).getActivationCode();
        if (activationCode != null && isActivationCodeExpired(activationCode)) {
            throw new ActivationCodeExpiredException(username);
        }
        return activationCode;
    }

    /**
     * @param username a username
     * @param activationCode the new code, null to clear it
     * @throws InvalidUsernameException if there is no user of that name
     */
    public void setActivationCode(String username, String activationCode) throws InvalidUsernameException {
        User user = getUserData(username);
        ((JPAUser) user).setActivationCode(activationCode);
        userRepository.touch(user, currentUserOrStored(user));
    }

    /**
     * Sends the welcome mail with the activation code to a new user.
     *
     * @throws InvalidUsernameException if there is no user of that name
     * @throws MessagingException if the mail cannot be sent
     */
    public void sendActivationCodeEmail(String username) throws InvalidUsernameException, MessagingException {
        messagingService.sendWelcomeEmail(username, new UserSessionKey[0]);
    }

    /**
     * Sends the welcome mail with the activation code to a user whose account request was
     * approved.
     *
     * @throws InvalidUsernameException if there is no user of that name
     */
    public void sendActivationCodeEmail(String username, String approvalComment, String activationCode)
            throws InvalidUsernameException {
        Map<String, Object> context = new HashMap<String, Object>();
        context.put("user", UserDataConverter.convertToUserDO(getUserData(username)));
        context.put("activationCode", activationCode);
        context.put("approvalComment", approvalComment);
        sendSystemEmail(UserDataConverter.convertToUserDO(getUserData(username)), WELCOME_TEMPLATE, context);
    }

    /**
     * Sends a user the link to choose a new password.
     *
     * @throws InvalidUsernameException if there is no user of that name
     */
    public void forgotPassword(String username) throws InvalidUsernameException {
        forgotPassword(getUserData(username));
    }

    /**
     * Sends a user the link to choose a new password, with a new reset code.
     */
    public void forgotPassword(User user) {
        String activationCode = newActivationCode();
        ((JPAUser) user).setActivationCode(activationCode);
        userRepository.touch(user, currentUserOrStored(user));
        Map<String, Object> context = new HashMap<String, Object>();
        context.put("user", UserDataConverter.convertToUserDO(user));
        context.put("activationCode", activationCode);
        sendSystemEmail(UserDataConverter.convertToUserDO(user), FORGOT_PASSWORD_TEMPLATE, context);
    }

    /**
     * Sends the user the system mail of the template; a disabled template sends nothing.
     */
    private void sendSystemEmail(UserDO user, String template, Map<String, Object> context) {
        try {
            messagingService.sendTemplatedSystemEmail(user, template, context, new UserSessionKey[0]);
        } catch (TemplateDisabledException e) {
            smLogger.info("Template '" + template + "' is disabled, no mail sent to " + user.getUsername());
        }
    }

    /**
     * @return a new activation code, carrying the time it was issued
     */
    private static String newActivationCode() {
        return ACTIVATION_CODE_PREFIX + Long.toHexString(System.currentTimeMillis()) + ACTIVATION_CODE_TIME_SEPARATOR
                + GuidGenerator.newGuid("");
    }

    /**
     * A code carrying its issue time expires after the activation code timeout of the site, in
     * hours; codes without one, or a site without a timeout, do not expire.
     */
    private boolean isActivationCodeExpired(String activationCode) {
        int separator = activationCode.indexOf(ACTIVATION_CODE_TIME_SEPARATOR, ACTIVATION_CODE_PREFIX.length());
        if (!activationCode.startsWith(ACTIVATION_CODE_PREFIX) || separator < 0) {
            return false;
        }
        ConfigurationDO configuration = configurationHelperBean.getConfiguration();
        String timeout = configuration.getActivationCodeTimeout();
        try {
            long issued = Long.parseLong(activationCode.substring(ACTIVATION_CODE_PREFIX.length(), separator), 16);
            if (StringUtil.isEmpty(timeout) || Integer.parseInt(timeout.trim()) <= 0) {
                return false;
            }
            return System.currentTimeMillis() - issued > Integer.parseInt(timeout.trim()) * 60L * 60 * 1000;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /*
     * ************************ Licences ************************
     */

    /**
     * Marks the numbers of users per licence type stale, after users or their licences changed.
     */
    public void userCountNeedsRefresh() {
        smUsersCount = null;
        LicenseControl.getInstance().markNeedToCalculateUserLimit();
    }

    /**
     * Counts the users per licence type again if the numbers are stale.
     */
    public void refreshUserCountIfNeeded() {
        if (smUsersCount == null) {
            smUsersCount = countUsersNow();
        }
    }

    /**
     * @return licence type name to the number of users holding it, for every licence type
     */
    public Map<String, Integer> getUsersCount() {
        refreshUserCountIfNeeded();
        Map<String, Integer> usersCount = smUsersCount;
        return (usersCount == null) ? countUsersNow() : usersCount;
    }

    /**
     * @param alm true for the number of ALM users
     * @param scm true for the number of SCM users
     * @return the number of users of the licence type asked for
     */
    public int getUserCount(boolean alm, boolean scm) {
        Map<String, Integer> usersCount = getUsersCount();
        if (alm) {
            return usersCount.get(LicenseType.ALM.getValue());
        }
        if (scm) {
            return usersCount.get(LicenseType.SCM.getValue());
        }
        return 0;
    }

    /**
     * @return the names of the licence types the site licence has seats for
     */
    public Set<String> getLicenseTypes() {
        Set<String> licenseTypes = new LinkedHashSet<String>();
        Map<String, Integer> limits = LicenseControl.getInstance().getUserLimit();
        for (LicenseType licenseType : LICENSE_ORDER) {
            Integer limit = limits.get(licenseType.getValue());
            if (limit != null && limit > 0) {
                licenseTypes.add(licenseType.getValue());
            }
        }
        return licenseTypes;
    }

    /**
     * Checks that the licences of one more user, or of a change already made, fit the licence.
     *
     * @param forUserCreation true for a user about to be created; false for a change already
     *        applied, which is rolled back when it does not fit
     * @param licenses the licences
     * @throws UserLimitExceededException if they do not fit
     */
    public void verifyUserLimit(boolean forUserCreation, List<LicenseType> licenses)
            throws UserLimitExceededException {
        verifyLimit(licenses, forUserCreation ? 1 : 0, !forUserCreation);
    }

    /**
     * Checks that the licences of several new users fit the licence.
     *
     * @throws UserLimitExceededException if they do not fit
     */
    public void verifyCreateMultipleUser(List<LicenseType> licenses, int countOfUsers)
            throws UserLimitExceededException {
        verifyLimit(licenses, countOfUsers, false);
    }

    /**
     * Checks that a user can be created with the licences, or with the default licence if none is
     * given.
     *
     * @throws UserLimitExceededException if they do not fit
     * @throws InvalidLicenseException if a licence is not available on the site
     */
    public void verifyCreateUser(List<LicenseType> licenses) throws UserLimitExceededException,
            InvalidLicenseException {
        getVerifiedLicenseType(licenses, false);
    }

    /**
     * @param licenses the licences of a new user; null elements are left out
     * @return true if a user with them would fit the licence
     */
    public boolean canCreateUser(List<LicenseType> licenses) {
        List<LicenseType> given = new ArrayList<LicenseType>();
        if (licenses != null) {
            for (LicenseType license : licenses) {
                if (license != null) {
                    given.add(license);
                }
            }
        }
        try {
            if (given.isEmpty()) {
                getVerifiedLicenseType();
            } else {
                verifyUserLicense(given);
                verifyUserLimit(true, given);
            }
            return true;
        } catch (UserLimitExceededException e) {
            return false;
        } catch (InvalidLicenseException e) {
            return false;
        }
    }

    /**
     * @param licenses licences for a user
     * @throws InvalidLicenseException if none is given or one is not available on the site
     */
    public void verifyUserLicense(List<LicenseType> licenses) throws InvalidLicenseException {
        if (licenses == null || licenses.isEmpty()) {
            throw new InvalidLicenseException("No license type given");
        }
        Set<String> available = getLicenseTypes();
        for (LicenseType license : licenses) {
            if (license == null || !available.contains(license.getValue())) {
                throw new InvalidLicenseException("License type not available: " + license);
            }
        }
    }

    /**
     * Checks the licences a change gives a user, which is rolled back when they are not available.
     *
     * @throws InvalidLicenseException if a new licence is not available on the site
     */
    public void verifyUserLicenseChange(List<LicenseType> originalLicenses, List<LicenseType> updatedLicenses)
            throws InvalidLicenseException {
        List<LicenseType> added = new ArrayList<LicenseType>(updatedLicenses);
        added.removeAll(originalLicenses);
        if (added.isEmpty()) {
            return;
        }
        try {
            verifyUserLicense(added);
        } catch (InvalidLicenseException e) {
            markRollbackOnly();
            throw e;
        }
    }

    /**
     * @return the licence a new user gets by default: the first licence type, in the order ALM,
     *         SCM, COLLABORATION, DEVOPS, VC, TRACKERS, FORGEIQ, with a free seat
     * @throws UserLimitExceededException if no licence type has one
     */
    public LicenseType getVerifiedLicenseType() throws UserLimitExceededException {
        for (LicenseType licenseType : LICENSE_ORDER) {
            try {
                verifyLimit(java.util.Collections.singletonList(licenseType), 1, false);
                return licenseType;
            } catch (UserLimitExceededException e) {
                // try the next licence type
            }
        }
        throw new UserLimitExceededException();
    }

    /**
     * @param licenses the licences asked for a new user; null, empty or ANY for the default licence
     * @param limitCheckedByCaller true if the caller checks the user limit itself
     * @return the licences the user gets
     * @throws UserLimitExceededException if they do not fit the licence
     * @throws InvalidLicenseException if a licence is not available on the site
     */
    public List<LicenseType> getVerifiedLicenseType(List<LicenseType> licenses, boolean limitCheckedByCaller)
            throws UserLimitExceededException, InvalidLicenseException {
        if (licenses == null || licenses.isEmpty() || licenses.contains(LicenseType.ANY)) {
            return new ArrayList<LicenseType>(java.util.Collections.singletonList(getVerifiedLicenseType()));
        }
        verifyUserLicense(licenses);
        if (!limitCheckedByCaller) {
            verifyUserLimit(true, licenses);
        }
        return licenses;
    }

    /**
     * @param currentUserLicenses the licences a user holds; null for a new user
     * @return the licences the user may hold: those with a free seat, and the current ones if the
     *         new ones among them fit
     */
    public Set<LicenseType> getValidUserLicenseTypes(List<LicenseType> currentUserLicenses) {
        Set<LicenseType> valid = new LinkedHashSet<LicenseType>();
        List<LicenseType> free = new ArrayList<LicenseType>();
        for (LicenseType licenseType : LICENSE_ORDER) {
            try {
                verifyLimit(java.util.Collections.singletonList(licenseType), 1, false);
                free.add(licenseType);
            } catch (UserLimitExceededException e) {
                // no free seat of this type
            }
        }
        if (currentUserLicenses == null || currentUserLicenses.isEmpty()) {
            valid.addAll(free);
        } else {
            valid.addAll(currentUserLicenses);
            valid.addAll(free);
            if (currentUserLicenses.contains(LicenseType.ALM)) {
                valid.add(LicenseType.SCM);
            }
        }
        return valid;
    }

    /**
     * @param usernames users whose licences are to be replaced
     * @param licenseTypes the licences they would get
     * @return licence type name to the number of users holding it after the change, for every
     *         licence type
     * @throws InvalidUsernameException if a name is no user's
     */
    public Map<String, Integer> getLicenseStatusAfterLicenseChange(List usernames, List<LicenseType> licenseTypes)
            throws InvalidUsernameException {
        Map<String, Integer> counts = new LinkedHashMap<String, Integer>(countUsersNow());
        for (Object username : usernames) {
            User user = getUserData((String) username);
            for (LicenseType license : countedLicenses(user)) {
                counts.put(license.getValue(), counts.get(license.getValue()) - 1);
            }
            if (!UserStatus.REMOVED.toString().equals(user.getStatus()) && licenseTypes != null) {
                for (LicenseType license : licenseTypes) {
                    counts.put(license.getValue(), counts.get(license.getValue()) + 1);
                }
            }
        }
        return counts;
    }

    /**
     * Checks the numbers of users per licence type, with the given number of users more, against
     * the limits of the licence.
     *
     * @param rollbackOnFailure whether the transaction is marked for rollback when they do not fit
     */
    private void verifyLimit(List<LicenseType> licenses, int additionalUsers, boolean rollbackOnFailure)
            throws UserLimitExceededException {
        if (licenses == null || licenses.isEmpty()) {
            return;
        }
        Map<String, Integer> limits = LicenseControl.getInstance().getUserLimit();
        Map<String, Integer> counts = countUsersNow();
        int almLimit = limitOf(limits, LicenseType.ALM);
        int scmLimit = limitOf(limits, LicenseType.SCM);
        int almCount = counts.get(LicenseType.ALM.getValue());
        int scmCount = counts.get(LicenseType.SCM.getValue());
        for (LicenseType license : licenses) {
            boolean fits;
            if (license == LicenseType.SCM) {
                fits = almCount + scmCount + additionalUsers <= almLimit + scmLimit;
            } else if (license == LicenseType.ALM) {
                int scmBeyondLimit = Math.max(0, scmCount - scmLimit);
                fits = almCount + scmBeyondLimit + additionalUsers <= almLimit;
            } else {
                fits = counts.get(license.getValue()) + additionalUsers <= limitOf(limits, license);
            }
            if (!fits) {
                if (rollbackOnFailure) {
                    markRollbackOnly();
                }
                throw new UserLimitExceededException();
            }
        }
    }

    private static int limitOf(Map<String, Integer> limits, LicenseType license) {
        Integer limit = limits.get(license.getValue());
        return (limit == null) ? 0 : limit;
    }

    /**
     * @return licence type name to the number of users holding it now, every type included
     */
    private Map<String, Integer> countUsersNow() {
        Map<String, Integer> counts = new LinkedHashMap<String, Integer>();
        for (LicenseType licenseType : LICENSE_ORDER) {
            counts.put(licenseType.getValue(), 0);
        }
        Map<String, Integer> stored = userLicenseRepository.count();
        if (stored != null) {
            for (Map.Entry<String, Integer> entry : stored.entrySet()) {
                counts.put(entry.getKey(), (entry.getValue() == null) ? 0 : entry.getValue());
            }
        }
        return counts;
    }

    /**
     * Makes sure a change refused by a licence check is not stored.
     */
    private void markRollbackOnly() {
        try {
            transactionRegistry.setRollbackOnly();
        } catch (IllegalStateException e) {
            // no transaction: nothing was stored
        }
    }

    /*
     * ************************ Helpers ************************
     */

    /**
     * @return the current user, or the user itself when no user is logged in (e.g. at start-up or
     *         for a self-registration)
     */
    private User currentUserOrStored(User user) {
        if (authenticationService.isActiveSession()) {
            User currentUser = authenticationService.getCurrentUserPOJO();
            if (currentUser != null) {
                return currentUser;
            }
        }
        return user;
    }

    private static <T> T first(Iterable<T> items) {
        if (items == null) {
            return null;
        }
        Iterator<T> iterator = items.iterator();
        return iterator.hasNext() ? iterator.next() : null;
    }

    /**
     * A request for a user account, read from the data of its approval request.
     */
    private static final class RequestedAccount implements UserRequest, Serializable {

        private static final long serialVersionUID = 1L;

        private String mId;
        private String mUsername;
        private String mEmail;
        private String mFullName;
        private final String mCompanyName;
        private final String mLocale;
        private final String mTimeZone;
        private final String mPassword;
        private final boolean mIsRestrictedUser;
        private final String mRequestStatus;
        private Date mCreatedDate;
        private final String mLastModifiedBy;
        private final Date mLastModifiedDate;

        RequestedAccount(RequestDO request) {
            NamedValues data = (request.getRequestData() == null) ? new NamedValues() : request.getRequestData();
            mId = request.getId().getGuid();
            mUsername = data.get(REQUEST_USERNAME);
            mEmail = data.get(REQUEST_EMAIL);
            mFullName = data.get(REQUEST_FULLNAME);
            mCompanyName = data.get(REQUEST_COMPANY_NAME);
            mLocale = data.get(REQUEST_LOCALE);
            mTimeZone = data.get(REQUEST_TIME_ZONE);
            mPassword = data.get(REQUEST_PASSWORD);
            mIsRestrictedUser = Boolean.parseBoolean(data.get(REQUEST_IS_RESTRICTED_USER));
            mRequestStatus = request.getRequestStatus();
            mCreatedDate = request.getCreatedDate();
            mLastModifiedBy = request.getLastModifiedBy();
            mLastModifiedDate = request.getLastModifiedDate();
        }

        @Override
        public String getId() {
            return mId;
        }

        @Override
        public void setId(String id) {
            mId = id;
        }

        @Override
        public String getUsername() {
            return mUsername;
        }

        @Override
        public void setUsername(String username) {
            mUsername = username;
        }

        @Override
        public String getEmail() {
            return mEmail;
        }

        @Override
        public void setEmail(String email) {
            mEmail = email;
        }

        @Override
        public String getFullName() {
            return mFullName;
        }

        @Override
        public void setFullName(String fullName) {
            mFullName = fullName;
        }

        @Override
        public String getCompanyName() {
            return mCompanyName;
        }

        @Override
        public String getLocale() {
            return mLocale;
        }

        @Override
        public String getTimeZone() {
            return mTimeZone;
        }

        @Override
        public String getPassword() {
            return mPassword;
        }

        /** Requested accounts are never site administrators. */
        @Override
        public boolean getIsSuperUser() {
            return false;
        }

        @Override
        public boolean getIsRestrictedUser() {
            return mIsRestrictedUser;
        }

        @Override
        public String getRequestStatus() {
            return mRequestStatus;
        }

        @Override
        public Date getCreatedDate() {
            return mCreatedDate;
        }

        @Override
        public void setCreatedDate(Date createdDate) {
            mCreatedDate = createdDate;
        }

        @Override
        public long getApplyDate() {
            return (mCreatedDate == null) ? 0 : mCreatedDate.getTime();
        }

        @Override
        public String getLastModifiedBy() {
            return mLastModifiedBy;
        }

        @Override
        public Date getLastModifiedDate() {
            return mLastModifiedDate;
        }
    }
}
