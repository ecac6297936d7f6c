/*
 * Declares the user-account operations of the service layer. These look users up by username,
 * string id, int surrogate id or email, create users either at once or by approving a UserRequest,
 * change their data, status, licences and passwords, and count users against limits. Most methods
 * end with a String varargs session key, so callers may pass none. createSpecialUser takes
 * UserSessionKey values instead, and start and toList take no key. UserServiceRemote offers the
 * same methods.
 */
package com.galroto.ctf.common.services.user;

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
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Local business interface of the UserServiceImpl session bean.
 */
public interface UserService {

    /**
     * start is one of the two methods without a session key, and it declares the broad
     * SfApplicationException.
     */
    void start() throws SfApplicationException;

    String getCanonicalUsernameFromUsernameIgnoreCase(String username, String... userSessionKey)
            throws InvalidUsernameException;

    /**
     * Takes int surrogate ids, not string ids. Each returned UserLogin names its user through
     * getUserSurrogateId, so results can be matched back to the ids passed in.
     */
    List<UserLogin> findUserLogins(List<Integer> userSurrogateIds, String... userSessionKey);

    /**
     * Both email lookups return a list rather than one User and declare no checked exception.
     * getActiveUserDataForEmail instead returns a single User and throws
     * InvalidUserEmailException.
     */
    List<User> listUsersByEmail(String email, String... userSessionKey);

    List<User> listUsersByAnyEmail(String email, String... userSessionKey);

    /**
     * getUserKey returns a String key, while getUserData and getUserDetailedData return the User
     * itself. All three throw the checked InvalidUsernameException.
     */
    String getUserKey(String username, String... userSessionKey) throws InvalidUsernameException;

    User getUserData(String username, String... userSessionKey) throws InvalidUsernameException;

    User getUserDetailedData(String username, String... userSessionKey) throws InvalidUsernameException;

    User getActiveUserDataForEmail(String email, String... userSessionKey) throws InvalidUserEmailException;

    /**
     * Takes both a full name and an email, yet its only declared failure is
     * InvalidUserEmailException.
     */
    User getUserDataByFullnameAndEmail(String fullname, String email, String... userSessionKey)
            throws InvalidUserEmailException;

    /**
     * Takes a string id, such as the "user1234" form User.getId gives. getUsernames does the same
     * for a list and declares no NoSuchObjectException.
     */
    String getUsername(String userid, String... userSessionKey) throws NoSuchObjectException;

    /**
     * Takes the int key that User.getSurrogateId gives; getUserDataById below takes the string id
     * instead.
     */
    User getUserDataBySurrogateId(int userSurrogateid, String... userSessionKey) throws NoSuchObjectException;

    List<String> getUsernames(List<String> userids, String... userSessionKey);

    User getUserDataById(String userId, String... userSessionKey) throws NoSuchObjectException;

    /**
     * The user count is marked for refresh after every update, because status or license changes
     * can alter it.
     */
    void setUserData(User user, String... userSessionKey) throws VersionMismatchException, NoSuchObjectException,
            LastSuperUserException, IllegalUserModificationException, UserLimitExceededException,
            InvalidUserEmailException, InvalidUserHostEmailException, InvalidUserFullNameException,
            InvalidOrganizationNameException, InvalidLicenseException;

    void updateLoginTime(String username, String... userSessionKey);

    /**
     * The full overload, with suppressMessages given explicitly and the password as a char[]. The
     * result holds either a created User, with isUserCreated true and getUser set, or a filed
     * UserRequest, with isUserCreated false and getUserRequest set.
     */
    MyUserAccountRequestInfo createUser(String username, String email, String fullName, String companyName,
            Locale locale, TimeZone timezone, UserStatus status, List<LicenseType> licenseType, boolean isSuperUser,
            boolean isRestrictedUser, char[] password, boolean suppressMessages, String... userSessionKey)
            throws InvalidUsernameException, NameAlreadyExistsException, MessagingException, InvalidPasswordException,
            UserLimitExceededException, InvalidUserEmailException, InvalidUserHostEmailException,
            InvalidUserFullNameException, InvalidOrganizationNameException, InvalidLicenseException;

    /**
     * This overload has no company name and passes suppressMessages = true, so creating a user
     * through it never sends messages.
     */
    MyUserAccountRequestInfo createUser(String username, String email, String fullName, Locale locale,
            TimeZone timezone, UserStatus status, List<LicenseType> licenseType, boolean isSuperUser,
            boolean isRestrictedUser, char[] password, String... userSessionKey) throws InvalidUsernameException,
            NameAlreadyExistsException, MessagingException, InvalidPasswordException, UserLimitExceededException,
            InvalidUserEmailException, InvalidUserHostEmailException, InvalidUserFullNameException,
            InvalidOrganizationNameException, InvalidLicenseException;

    /**
     * A null locale or timezone is passed on as a null string. Otherwise the locale becomes its
     * toString form (e.g. "en_US") and the timezone its ID (e.g. "America/New_York").
     */
    MyUserAccountRequestInfo createUser(String username, String email, String fullName, String companyName,
            Locale locale, TimeZone timezone, UserStatus status, List<LicenseType> licenseType, boolean isSuperUser,
            boolean isRestrictedUser, char[] password, String... userSessionKey) throws InvalidUsernameException,
            NameAlreadyExistsException, MessagingException, InvalidPasswordException, UserLimitExceededException,
            InvalidUserEmailException, InvalidUserHostEmailException, InvalidUserFullNameException,
            InvalidOrganizationNameException, InvalidLicenseException;

    /**
     * Unlike the other creators, this takes licences as type names such as "ALM" and the session
     * key as UserSessionKey values. It returns the User directly rather than a
     * MyUserAccountRequestInfo.
     */
    User createSpecialUser(String username, String fullName, List<String> licenseTypes,
            UserSessionKey... userSessionKey) throws InvalidUsernameException, NameAlreadyExistsException,
            InvalidUserFullNameException, PermissionDeniedException, UserLimitExceededException, InvalidLicenseException;

    /**
     * Takes no password, status or licence list and returns the User directly; it does not declare
     * InvalidLicenseException.
     */
    User createSamlUser(String username, String email, String fullName, String... userSessionKey)
            throws InvalidUsernameException, NameAlreadyExistsException, InvalidUserFullNameException,
            PermissionDeniedException, UserLimitExceededException;

    /**
     * Approval creates a user, so the user count is marked for refresh.
     */
    User approveUserRequest(String requestKey, String comment, List<LicenseType> licenseType, String... userSessionKey)
            throws NoSuchObjectException, NameAlreadyExistsException, InvalidRequestStateException,
            UserLimitExceededException, InvalidLicenseException;

    /**
     * Takes the same requestKey as approveUserRequest, and both declare
     * InvalidRequestStateException.
     */
    void rejectUserRequest(String requestKey, String comment, String... userSessionKey) throws NoSuchObjectException,
            InvalidRequestStateException;

    /**
     * Works from the string user id, not the username, unlike the activation-code and password
     * methods below.
     */
    void forgotPasswordById(String userId, String... userSessionKey) throws NoSuchObjectException;

    /**
     * The activation-code methods take a username and throw InvalidUsernameException, and only
     * sendActivationCodeEmail adds MessagingException.
     */
    String getActivationCode(String username, String... userSessionKey) throws InvalidUsernameException;

    /**
     * Clearing stores null as the activation code.
     */
    void clearActivationCode(String username, String... userSessionKey) throws InvalidUsernameException;

    void sendActivationCodeEmail(String username, String... userSessionKey) throws InvalidUsernameException,
            MessagingException;

    /**
     * getPassword returns a String while setPassword accepts a char[]. User.getPassword documents
     * the stored password as encrypted.
     */
    String getPassword(String username, String... userSessionKey) throws InvalidUsernameException;

    void setPassword(String username, char[] password, String... userSessionKey) throws InvalidUsernameException;

    /**
     * listUsersByIds takes string ids. listUsersByUsernames takes names plus a getRemovedUsers
     * flag, which matches the REMOVED value of UserStatus.
     */
    List<User> listUsersByIds(List<String> userIds, String... userSessionKey);

    List<User> listUsersByUsernames(List<String> usernames, boolean getRemovedUsers, String... userSessionKey);

    /**
     * The two counts come back as plain ints; getUsersCount below returns counts keyed by a String
     * instead.
     */
    int getAlmUserCount(String... userSessionKey);

    int getScmUserCount(String... userSessionKey);

    /**
     * listUserRequests returns the UserRequest objects, while getPendingUserRequestsCount returns
     * only a number.
     */
    List<UserRequest> listUserRequests(String... userSessionKey);

    int getPendingUserRequestsCount(String... userSessionKey);

    /**
     * A missing admin user becomes an unchecked SfSystemException, so callers are not forced to
     * handle InvalidUsernameException.
     */
    User getAdminUserData(String... userSessionKey);

    User getSystemUserData(String... userSessionKey);

    /**
     * Cached under the literal key "nobody". A missing user yields null here instead of the
     * SfSystemException thrown for admin and system.
     */
    User getNobodyUserData(String... userSessionKey);

    /**
     * Receives the licences in question and whether a user is being created, and reports an
     * exceeded limit only through UserLimitExceededException.
     */
    void verifyUserLimit(boolean forUserCreation, List<LicenseType> licenses, String... userSessionKey)
            throws UserLimitExceededException;

    /**
     * Returns an array, not a List like the other lookups that yield several users.
     */
    User[] getSiteAdmins(String... userSessionKey);

    void expirePassword(String username, String... userSessionKey) throws InvalidUsernameException;

    /**
     * Arrays.asList on a null licenseType gives a one-element list holding null. verifyCreateUser
     * below instead passes a null list for a null licenseType.
     */
    boolean canCreateUser(LicenseType licenseType, String... userSessionKey);

    /**
     * The throwing counterpart of canCreateUser: instead of returning false, it raises
     * UserLimitExceededException or InvalidLicenseException.
     */
    void verifyCreateUser(LicenseType licenseType, String... userSessionKey) throws UserLimitExceededException,
            InvalidLicenseException;

    void userCountNeedsRefresh(String... userSessionKey);

    /**
     * Returns one UserLogin for an int surrogate id; findUserLogins does the same for many ids.
     */
    UserLogin getUserLogin(int userSurrogateId, String... userSessionKey);

    /**
     * Returns false both for an invalid name and for a name already taken. Any other exception
     * propagates.
     */
    boolean validateUsername(String username, String... userSessionKey);

    /**
     * loadNextBatch and count take the same PaginationDetail, so a batch of users and a count can
     * be requested under one set of paging settings.
     */
    Iterable<User> loadNextBatch(PaginationDetail paginationDetail, String... userSessionKey);

    int count(PaginationDetail paginationDetail, String... userSessionKey);

    /**
     * Copies into a new ArrayList that the caller may modify. A null iterable throws
     * NullPointerException.
     */
    <E> List<E> toList(Iterable<E> iterable);

    /**
     * The user count is marked for refresh because a license change can alter it.
     */
    void setLicense(String username, List<String> license, String... userSessionKey) throws InvalidUsernameException,
            VersionMismatchException, NoSuchObjectException, LastSuperUserException, IllegalUserModificationException,
            UserLimitExceededException, InvalidUserEmailException, InvalidUserHostEmailException,
            InvalidUserFullNameException, InvalidOrganizationNameException, InvalidLicenseException;

    /**
     * The user count is marked for refresh because a status change can alter it.
     */
    void setStatus(String username, String status, String... userSessionKey) throws InvalidUsernameException,
            VersionMismatchException, NoSuchObjectException, LastSuperUserException, IllegalUserModificationException,
            UserLimitExceededException, InvalidUserEmailException, InvalidUserHostEmailException,
            InvalidUserFullNameException, InvalidOrganizationNameException, InvalidLicenseException;

    boolean isRelaxedUsernameExists(String... userSessionKey);

    /**
     * The counts come back as a Map from String to Integer, so Map.get on an absent key gives null
     * rather than zero.
     */
    Map<String, Integer> getUsersCount(String... sessionKey);

    /**
     * verifyUserLicense only throws InvalidLicenseException. getVerifiedLicenseType returns one
     * LicenseType and can throw UserLimitExceededException.
     */
    void verifyUserLicense(List<LicenseType> licenses, String... sessionKey) throws InvalidLicenseException;

    LicenseType getVerifiedLicenseType(String... sessionKey) throws UserLimitExceededException;

    /**
     * Takes int surrogate ids, like findUserLogins, and returns User objects.
     */
    List<User> listUsersBasicDataBySurrogateIds(List<Integer> userSurrogateIds, String... userSessionKey);

    /**
     * Checks by username, whereas User.isSpecialUser answers the same question for a User already
     * loaded.
     */
    boolean isSpecialUser(String username, String... userSessionKey);

    /**
     * A null licenses list throws NullPointerException before anything is updated.
     */
    void setLicensesForSpecialUser(String username, List<String> licenses, String... userSessionKey)
            throws InvalidUsernameException, UserLimitExceededException, InvalidLicenseException;

    /**
     * Declares only InvalidUsernameException, unlike setLicensesForSpecialUser, which also
     * declares limit and licence exceptions.
     */
    void removeSpecialUser(String username, String... userSessionKey) throws InvalidUsernameException;

    /**
     * The special-account lookup by username; like the other username-keyed lookups, it throws
     * InvalidUsernameException.
     */
    User getSpecialUserByUsername(String username, String... userSessionKey) throws InvalidUsernameException;
}
