/*
 * Declares the user-account operations a caller can invoke: lookups by username, key, id, email or
 * full name; account creation and approval or rejection of account requests; password,
 * activation-code and email-verification handling; filtered, ranged and paginated listing and
 * counting; and license-limit checks. Most methods end with a UserSessionKey varargs parameter, so
 * a caller may pass zero, one or several keys, and the declarations alone do not say how an empty
 * array is treated. Checked exceptions in each signature tell callers which failures to handle,
 * such as InvalidUsernameException for name lookups and NoSuchObjectException for key or id
 * lookups.
 */
package com.galroto.ctf.user.service;

import com.galroto.ctf.base.SfApplicationException;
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
import com.galroto.ctf.common.exceptions.NoPendingChangesException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.UserLimitExceededException;
import com.galroto.ctf.common.exceptions.VersionMismatchException;
import com.galroto.ctf.common.server.types.LicenseType;
import com.galroto.ctf.common.server.user.domain.User;
import com.galroto.ctf.dataobject.PaginatedData;
import com.galroto.ctf.dataobject.user.UserData;
import com.galroto.ctf.query.ResultPreference;
import com.galroto.ctf.query.SortBy;
import com.galroto.ctf.query.filter.Filterable;
import com.jalvinex.sf.common.filter.Filter;
import com.jalvinex.sf.server.services.ServiceMetaData;
import com.jalvinex.sf.server.services.core.UserRequestList;
import com.jalvinex.sf.server.services.search.SearchQuerySyntaxException;
import com.jalvinex.sf.server.services.user.DetailedUserList;
import com.jalvinex.sf.server.services.user.UserAccountRequestInfo;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.services.user.UserList;
import com.jalvinex.sf.server.services.user.UserPickerFilter;
import com.jalvinex.sf.server.services.user.UserRequestDO;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.RequestKey;
import com.jalvinex.sf.server.types.UserKey;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

/**
 * Local business interface of the UserServiceImpl session bean.
 */
public interface UserService {

    /**
     * One start overload takes a ServiceMetaData and the next takes none. Both may throw
     * SfApplicationException, so callers must handle a failed start.
     */
    void start(ServiceMetaData serviceInfo) throws SfApplicationException;

    void start() throws SfApplicationException;

    /**
     * Takes a username and returns a String, declaring InvalidUsernameException for a name it
     * cannot resolve. Unlike most methods here, it takes no session key.
     */
    String getCanonicalUsernameFromUsernameIgnoreCase(String username) throws InvalidUsernameException;

    /**
     * Returns a UserList rather than a single user, so the contract allows several matches, or
     * none, for one email address.
     */
    UserList listUsersByEmail(String email);

    UserKey getUserKey(String username, UserSessionKey... sessionKey) throws InvalidUsernameException;

    UserDO getUserData(String username, UserSessionKey... sessionKey) throws InvalidUsernameException;

    /**
     * The two booleans are positional and of the same type, so swapping populateLastLogin and
     * includeLastCreatedByModifiedBy still compiles.
     */
    UserDO getUserData(String username, boolean populateLastLogin, boolean includeLastCreatedByModifiedBy,
            UserSessionKey... sessionKey) throws InvalidUsernameException;

    /**
     * Adds an ignoreCase flag ahead of the two flags of the previous overload, for a total of
     * three adjacent booleans to keep in order.
     */
    UserDO getUserData(String username, boolean ignoreCase, boolean populateLastLogin,
            boolean includeLastCreatedByModifiedBy, UserSessionKey... sessionKey) throws InvalidUsernameException;

    /**
     * This function does not check whether the internal users are excluded or not.
     */
    User getUserPOJOUsingCache(String username, UserSessionKey... sessionKey) throws InvalidUsernameException;

    /**
     * Lookup by id string declares NoSuchObjectException, while the username variant above
     * declares InvalidUsernameException, so callers catch a different exception per key kind.
     */
    User getUserPOJOFromIdUsingCache(String userId, UserSessionKey... sessionKey) throws NoSuchObjectException;

    UserDO getUserDataForEmail(String email, UserSessionKey... sessionKey) throws InvalidUserEmailException;

    UserDO getUserDataForFullname(String fullname, UserSessionKey... sessionKey) throws InvalidUsernameException;

    String getUsername(String userid, UserSessionKey... sessionKey) throws NoSuchObjectException;

    /**
     * Unlike getUsername, this batch form declares no checked exception, so an unknown id in the
     * array is not reported through the signature.
     */
    String[] getUsernames(String[] userids, UserSessionKey... sessionKey);

    /**
     * The UserKey counterpart of the flagged username lookups. It takes no ignoreCase flag and
     * declares NoSuchObjectException.
     */
    UserDO getUserDataByUserKey(UserKey userId, boolean populateLastLogin, boolean includeLastCreatedByModifiedBy,
            UserSessionKey... sessionKey) throws NoSuchObjectException;

    UserDO getUserData(UserKey userId, UserSessionKey... sessionKey) throws NoSuchObjectException;

    /**
     * Declares ten checked exceptions, covering version conflicts, removal of the last super user,
     * user-limit, email, name, organization and license failures, each of which a caller must
     * handle or rethrow.
     */
    void setUserData(UserDO userDO, UserSessionKey... sessionKey) throws VersionMismatchException,
            NoSuchObjectException, LastSuperUserException, IllegalUserModificationException, UserLimitExceededException,
            InvalidUserEmailException, InvalidUserHostEmailException, InvalidUserFullNameException,
            InvalidOrganizationNameException, InvalidLicenseException;

    /**
     * Declares only VersionMismatchException and NoSuchObjectException, a narrower set than
     * setUserData.
     */
    void changeUsernameForTestUserOnly(UserDO userDO, UserSessionKey... sessionKey) throws VersionMismatchException,
            NoSuchObjectException;

    void updateLoginTime(String username, UserSessionKey... sessionKey);

    /**
     * Both the parameter and the result are raw List types, so the compiler does not check element
     * types and callers must cast.
     */
    List createUsers(List userDOs, UserSessionKey... sessionKey);

    /**
     * This overload and the third one share every parameter except the boolean supressMessages
     * before the varargs. A call that passes companyName but no such boolean therefore resolves to
     * the third overload.
     */
    UserAccountRequestInfo createUser(String username, String email, String fullName, String companyName, Locale locale,
            TimeZone timezone, com.jalvinex.sf.common.user.UserStatus statusSaturn,
            List<com.jalvinex.sf.common.util.LicenseType> licenseTypeSaturn, boolean isSuperUser,
            boolean isRestrictedUser, char[] password, boolean supressMessages, UserSessionKey... sessionKey)
            throws InvalidUsernameException, NameAlreadyExistsException, MessagingException, InvalidPasswordException,
            UserLimitExceededException, InvalidUserEmailException, InvalidUserHostEmailException,
            InvalidUserFullNameException, InvalidOrganizationNameException, InvalidLicenseException;

    /**
     * The same as the overload below but without companyName. The password is a char[], which lets
     * the caller overwrite it after the call.
     */
    UserAccountRequestInfo createUser(String username, String email, String fullName, Locale locale, TimeZone timezone,
            com.jalvinex.sf.common.user.UserStatus statusSaturn,
            List<com.jalvinex.sf.common.util.LicenseType> licenseTypeSaturn, boolean isSuperUser,
            boolean isRestrictedUser, char[] password, UserSessionKey... sessionKey) throws InvalidUsernameException,
            NameAlreadyExistsException, MessagingException, InvalidPasswordException, UserLimitExceededException,
            InvalidUserEmailException, InvalidUserHostEmailException, InvalidUserFullNameException,
            InvalidOrganizationNameException, InvalidLicenseException;

    UserAccountRequestInfo createUser(String username, String email, String fullName, String companyName, Locale locale,
            TimeZone timezone, com.jalvinex.sf.common.user.UserStatus statusSaturn,
            List<com.jalvinex.sf.common.util.LicenseType> saturnLicenseType, boolean isSuperUser,
            boolean isRestrictedUser, char[] password, UserSessionKey... sessionKey) throws InvalidUsernameException,
            NameAlreadyExistsException, MessagingException, InvalidPasswordException, UserLimitExceededException,
            InvalidUserEmailException, InvalidUserHostEmailException, InvalidUserFullNameException,
            InvalidOrganizationNameException, InvalidLicenseException;

    /**
     * Approval returns the resulting UserDO and may throw NameAlreadyExistsException or
     * UserLimitExceededException. Rejection below returns nothing, but both declare
     * InvalidRequestStateException for a request in the wrong state.
     */
    UserDO approveUserRequest(RequestKey requestKey, String comment,
            List<com.jalvinex.sf.common.util.LicenseType> licenseType, UserSessionKey... sessionKey)
            throws NoSuchObjectException, NameAlreadyExistsException, InvalidRequestStateException,
            UserLimitExceededException, InvalidLicenseException;

    void rejectUserRequest(RequestKey requestKey, String comment, UserSessionKey... sessionKey)
            throws NoSuchObjectException, InvalidRequestStateException;

    UserRequestDO getUserRequestData(RequestKey requestKey, UserSessionKey... sessionKey) throws NoSuchObjectException;

    void forgotPassword(String username, UserSessionKey... sessionKey) throws InvalidUsernameException;

    String getActivationCode(String username, UserSessionKey... sessionKey) throws InvalidUsernameException;

    String getEmailVerificationCode(String username, UserSessionKey... sessionKey) throws InvalidUsernameException;

    /**
     * Declares NoPendingChangesException besides InvalidUsernameException, so a user with nothing
     * pending is reported as an error.
     */
    void setPendingEmail(String username, UserSessionKey... sessionKey) throws InvalidUsernameException,
            NoPendingChangesException;

    void sendActivationCodeEmail(String username, UserSessionKey... sessionKey) throws InvalidUsernameException,
            MessagingException;

    /**
     * The password getter and setter take no session key. The setter takes the new value as a
     * char[].
     */
    String getPassword(String username) throws InvalidUsernameException;

    void setPassword(String username, char[] password) throws InvalidUsernameException;

    void setIsEulaAccepted(String username, boolean isEulaAccepted, UserSessionKey... sessionKey)
            throws InvalidUsernameException;

    UserList findUsers(String matchString, String status, ProjectPath projectPath, UserSessionKey... sessionKey);

    /**
     * The boolean selects whether login information is retrieved. Filter parsing can raise
     * SearchQuerySyntaxException.
     */
    UserList listUsers(Filter filter, boolean retrieveUserLoginInformation, UserSessionKey... sessionKey)
            throws SearchQuerySyntaxException;

    /**
     * The paginated variant takes selected columns, filterables, sort columns and a
     * ResultPreference. It returns PaginatedData of UserData instead of a UserList.
     */
    PaginatedData<UserData> listUsers(List<String> selectedColumns, List<Filterable> filterables,
            List<SortBy> sortColumns, ResultPreference resultPreference, UserSessionKey... sessionKey)
            throws SearchQuerySyntaxException;

    UserList listNonSuperUsers(Filter filter, UserSessionKey... sessionKey) throws SearchQuerySyntaxException;

    /**
     * Adds an int count between the filter and the login-information flag.
     */
    UserList listUsers(Filter filter, int count, boolean retrieveUserLoginInformation, UserSessionKey... sessionKey)
            throws SearchQuerySyntaxException;

    UserList listNonProjectMembers(Filter filter, int count, ProjectKey projectId, UserSessionKey... sessionKey)
            throws SearchQuerySyntaxException;

    UserList listUsersByIds(String[] userIds, UserSessionKey... sessionKey);

    /**
     * Both map methods return a raw Map, so key and value types are not checked at compile time.
     */
    Map getUserIdToFullnameMap(String[] userIds, UserSessionKey... sessionKey);

    Map getUserIdToUsernameMap(String[] userIds, UserSessionKey... sessionKey);

    /**
     * Returns an array of UserKey converted from id strings and declares NoSuchObjectException for
     * ids it cannot accept.
     */
    UserKey[] assertAndConvertToUserKey(String[] userIdStrings, UserSessionKey... sessionKey)
            throws NoSuchObjectException;

    UserList listUsersByUsernames(String[] usernames, boolean getRemovedUsers, UserSessionKey... sessionKey);

    /**
     * These two counts return int, while countUsers and countNonProjectMembers return long.
     */
    int getAlmUserCount(UserSessionKey... sessionKey);

    int getScmUserCount(UserSessionKey... sessionKey);

    UserList listNonRemovedUsers(Filter filter, UserSessionKey... sessionKey) throws SearchQuerySyntaxException;

    /**
     * Bounds the result with startWith and endAt. Whether endAt is inclusive is not stated by the
     * signature.
     */
    UserList listNonRemovedUsers(Filter filter, int startWith, int endAt, UserSessionKey... sessionKey)
            throws SearchQuerySyntaxException;

    /**
     * Increments by username and returns an int, but resets by the int surrogate id, so a caller
     * needs both identifiers.
     */
    int incrementLoginCounter(String username, UserSessionKey... sessionKey);

    void resetLoginCounter(int userSurrogateId, UserSessionKey... sessionKey);

    /**
     * These three boolean checks declare no checked exception, so an unknown username is not
     * reported through the signature.
     */
    boolean isUserLocked(String username, UserSessionKey... sessionKey);

    boolean isUserInternal(String username, UserSessionKey... sessionKey);

    boolean isSpecialUser(String username, UserSessionKey... sessionKey);

    UserList listActiveUsers(Filter filter, UserSessionKey... sessionKey) throws SearchQuerySyntaxException;

    UserList listActiveUsers(Filter filter, int startWith, int endAt, UserSessionKey... sessionKey)
            throws SearchQuerySyntaxException;

    long countUsers(Filter filter, UserSessionKey... sessionKey) throws SearchQuerySyntaxException;

    long countNonProjectMembers(Filter filter, ProjectKey projectId, UserSessionKey... sessionKey)
            throws SearchQuerySyntaxException;

    /**
     * Returns a DetailedUserList, a different list type from the other listing methods.
     */
    DetailedUserList listViewableUsers(Filter filter, UserSessionKey... sessionKey) throws SearchQuerySyntaxException;

    UserDO getViewableUserData(String username, UserSessionKey... sessionKey) throws InvalidUsernameException;

    UserDO getViewableUserData(String username, boolean ignoreCase, UserSessionKey... sessionKey)
            throws InvalidUsernameException;

    UserDO getViewableUserData(UserKey userId, UserSessionKey... sessionKey) throws NoSuchObjectException;

    UserList getUserPickerList(UserPickerFilter userPickerFilter, Filter filter, UserSessionKey... sessionKey)
            throws SearchQuerySyntaxException;

    UserRequestList listUserRequests(UserSessionKey... sessionKey);

    int getPendingUserRequestsCount(UserSessionKey... sessionKey);

    /**
     * The admin and system lookups take no session key, while getNobodyUserData and
     * getNobodyUserPOJO below accept one.
     */
    UserDO getAdminUserData();

    UserDO getSystemUserData();

    UserDO getNobodyUserData(UserSessionKey... sessionKey);

    User getNobodyUserPOJO(UserSessionKey ...sessionKey);

    UserList listUsersByRoles(String folderPath, String projectPath, List<String> roleIds, String filter,
            UserSessionKey... sessionKey);

    /**
     * Uses the imported LicenseType from com.galroto, whereas the license methods below use
     * com.jalvinex.sf.common.util.LicenseType. These are distinct types and are not
     * interchangeable.
     */
    void verifyUserLimit(boolean forUserCreation, List<LicenseType> licenses, UserSessionKey... sessionKey)
            throws UserLimitExceededException;

    UserDO[] getSiteAdmins();

    /**
     * Returns a boolean and declares no exception, so an invalid name is not separated from a
     * taken one by the signature.
     */
    boolean usernameAvailable(String username, UserSessionKey... sessionKey);

    Map getUserPasswordHistory(int userSurrogateId) throws NoSuchObjectException;

    String checkUserPasswordExpiryMode(String userName);

    /**
     * Takes a raw List of users and returns a raw Map. InvalidUsernameException is declared for
     * names in that list.
     */
    Map getLicenseStatusAfterLicenseChange(List userList, List<com.jalvinex.sf.common.util.LicenseType> licenseType,
            UserSessionKey... sessionKey) throws InvalidUsernameException;

    Set getValidUserLicenseTypes(List<com.jalvinex.sf.common.util.LicenseType> currentUserLicense,
            UserSessionKey... sessionKey);

    Set<String> getLicenseTypes(UserSessionKey... sessionKey);

    /**
     * The single-license check declares InvalidLicenseException. The multiple-user form below
     * takes a list plus countOfUsers but declares only UserLimitExceededException.
     */
    void verifyCreateUser(com.jalvinex.sf.common.util.LicenseType licenseType, UserSessionKey... sessionKey)
            throws UserLimitExceededException, InvalidLicenseException;

    void verifyCreateMultipleUser(List<com.jalvinex.sf.common.util.LicenseType> licenseType, int countOfUsers,
            UserSessionKey... sessionKey) throws UserLimitExceededException;

    UserList addUserLoginInfo(UserList userList, UserSessionKey... sessionKey);

    /**
     * pckDueDays, warnDate and expireDate are passed separately, so the signature leaves it to
     * callers to keep them consistent.
     */
    void sendWarningMailsPriorToPckEffectiveDate(int pckDueDays, Date warnDate, Date expireDate,
            UserSessionKey ...sessionKey);

    /**
     * Two positional booleans, warnorexpired and disabled, select which users are returned as User
     * objects.
     */
    List<User> listUsersForPasswordValidityCheck(Date checkdate, boolean warnorexpired, boolean disabled,
            UserSessionKey ...sessionKey);

    /**
     * Declares the same checked exceptions as setUserData plus InvalidUsernameException.
     * hardExpire selects the kind of expiry.
     */
    void expireUser(String username, boolean hardExpire, UserSessionKey... sessionKey) throws InvalidUsernameException,
            NoSuchObjectException, VersionMismatchException, LastSuperUserException, IllegalUserModificationException,
            UserLimitExceededException, InvalidUserEmailException, InvalidUserHostEmailException,
            InvalidUserFullNameException, InvalidOrganizationNameException, InvalidLicenseException;

    /**
     * Takes the target status as a String rather than a typed value, and declares the same
     * exception set as expireUser.
     */
    void flipUserStatus(String username, String userStatus, UserSessionKey... sessionKey)
            throws InvalidUsernameException, NoSuchObjectException, VersionMismatchException, LastSuperUserException,
            IllegalUserModificationException, UserLimitExceededException, InvalidUserEmailException,
            InvalidUserHostEmailException, InvalidUserFullNameException, InvalidOrganizationNameException,
            InvalidLicenseException;
}
