package com.jalvinex.sf.common.user;

import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.server.requestapproval.domain.UserRequest;
import com.galroto.ctf.common.server.user.domain.MyUserAccountRequestInfo;
import com.galroto.ctf.common.server.user.domain.User;
import com.galroto.ctf.common.server.user.domain.UserLogin;
import com.galroto.ctf.common.services.user.UserService;
import com.jalvinex.sf.common.Localizer;
import com.jalvinex.sf.common.util.LicenseType;
import com.jalvinex.sf.common.util.LicenseUtil;
import com.jalvinex.sf.server.common.util.NewServiceLookupUtil;
import com.jalvinex.sf.server.services.core.UserRequestList;
import com.jalvinex.sf.server.services.core.UserRequestRow;
import com.jalvinex.sf.server.services.user.UserAccountRequestInfo;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.services.user.UserList;
import com.jalvinex.sf.server.services.user.UserRequestDO;
import com.jalvinex.sf.server.services.user.UserRow;
import com.jalvinex.sf.server.types.GuidKey;
import com.jalvinex.sf.server.types.RequestKey;
import com.jalvinex.sf.server.types.UserKey;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

/**
 * Converts the user domain objects of the user service into the data objects and list rows of the
 * older service layer.
 */
public class UserDataConverter {

    private UserDataConverter() {
    }

    /**
     * Converts a user with the names of the users who created and last changed it, but without its
     * last login.
     *
     * @param user the user, may be null
     * @return the data object, null for null
     */
    public static UserDO convertToUserDO(User user) {
        return convertToUserDO(user, false, true);
    }

    /**
     * Converts a user into its data object.
     *
     * @param user the user, may be null
     * @param populateLastLogin whether the time of the user's last login is read and set
     * @param includeLastCreatedByModifiedBy whether the names of the users who created and last
     *            changed the user are read and set
     * @return the data object, null for null
     */
    public static UserDO convertToUserDO(User user, boolean populateLastLogin, boolean includeLastCreatedByModifiedBy) {
        if (user == null) {
            return null;
        }
        UserDO userDO = new UserDO();
        userDO.setId(new UserKey(user.getId()));
        userDO.setVersion(user.getVersion());
        userDO.setUserSurrogateId(user.getSurrogateId());
        userDO.setUsername(user.getUsername());
        userDO.setEmail(user.getEmail());
        userDO.setAlternateEmail1(user.getAlternateEmail1());
        userDO.setAlternateEmail2(user.getAlternateEmail2());
        userDO.setAlternateEmail3(user.getAlternateEmail3());
        userDO.setFullName(user.getFullName());
        userDO.setCompanyName(user.getCompanyName());
        userDO.setDetail(user.getDetail());
        userDO.setIsSuperUser(user.isSuperUser());
        userDO.setIsRestrictedUser(user.isRestrictedUser());
        userDO.setIsSpecialUser(user.isSpecialUser());
        userDO.setIsEulaAccepted(user.isEulaAccepted());
        userDO.setStatus(user.getStatus() == null ? null : UserStatus.getInstance(user.getStatus()));
        userDO.setLocale(Localizer.getLocaleFromString(user.getLocale()));
        userDO.setTimeZone(user.getTimeZone() == null ? null : TimeZone.getTimeZone(user.getTimeZone()));
        userDO.setLicenseType(user.getUserLicenseList() == null ? null
                : LicenseType.getInstance(user.getUserLicenseList()));
        userDO.setLastPasswordChange(user.getLastPasswordChange());
        userDO.setProfileFileKey(user.getProfileRawFileKey() == null ? null : new GuidKey(user.getProfileRawFileKey()));
        userDO.setProfileMimeType(user.getProfileMimeType());
        userDO.setProfileFileSize(user.getProfileFileSize());
        userDO.setProfilePictureLink(user.getProfilePictureLink());
        userDO.setCreatedDate(user.getDateCreated());
        userDO.setLastModifiedDate(user.getDateLastModified());

        if (populateLastLogin || includeLastCreatedByModifiedBy) {
            UserService userService = NewServiceLookupUtil.getInstance().getNewUserService();
            if (populateLastLogin) {
                UserLogin userLogin = userService.getUserLogin(user.getSurrogateId(), new String[0]);
                userDO.setLastLogin(userLogin == null ? null : userLogin.getLastLogin());
            }
            if (includeLastCreatedByModifiedBy) {
                userDO.setCreatedBy(getUsername(userService, user.getCreatedById()));
                userDO.setLastModifiedBy(getUsername(userService, user.getLastModifiedById()));
            }
        }
        return userDO;
    }

    /**
     * @param users users, may be null
     * @return the data objects of the users (see {@link #convertToUserDO(User)}), null for null
     */
    public static UserDO[] convertToUserDOArray(User[] users) {
        if (users == null) {
            return null;
        }
        UserDO[] userDOs = new UserDO[users.length];
        for (int i = 0; i < users.length; i++) {
            userDOs[i] = convertToUserDO(users[i]);
        }
        return userDOs;
    }

    /**
     * Converts users into list rows, in the order given.
     *
     * @param users the users, may be null
     * @return the rows, empty for null
     */
    public static UserList<UserRow> convertToUserList(Iterable<? extends User> users) {
        UserList<UserRow> userList = new UserList<UserRow>();
        if (users == null) {
            return userList;
        }
        for (User user : users) {
            UserRow userRow = new UserRow();
            userRow.setSurrogateId(user.getSurrogateId());
            userRow.setId(new UserKey(user.getId()));
            userRow.setUsername(user.getUsername());
            userRow.setEmail(user.getEmail());
            userRow.setAlternateEmail1(user.getAlternateEmail1());
            userRow.setAlternateEmail2(user.getAlternateEmail2());
            userRow.setAlternateEmail3(user.getAlternateEmail3());
            userRow.setDateCreated(user.getDateCreated());
            userRow.setFullName(user.getFullName());
            userRow.setCompanyName(user.getCompanyName());
            userRow.setIsSuperUser(user.isSuperUser());
            userRow.setIsRestrictedUser(user.isRestrictedUser());
            userRow.setIsSpecialUser(user.isSpecialUser());
            userRow.setStatus(user.getStatus());
            userRow.setIsEulaAccepted(user.isEulaAccepted());
            userRow.setVersion(user.getVersion());
            userRow.setLocale(user.getLocale());
            userRow.setTimeZone(user.getTimeZone());
            userRow.setPassword(user.getPassword());
            userRow.setLicenseType(user.getUserLicenses() == null ? null
                    : LicenseUtil.getLicenseList(user.getUserLicenses()));
            userList.add(userRow);
        }
        return userList;
    }

    /**
     * @param requestInfo the result of a user creation, may be null
     * @return whether the user was created, and the created user or the request for the account
     *         that is waiting for approval; null for null
     */
    public static UserAccountRequestInfo convertToUserAccountRequestInfo(MyUserAccountRequestInfo requestInfo) {
        if (requestInfo == null) {
            return null;
        }
        UserAccountRequestInfo result = new UserAccountRequestInfo();
        result.setUserCreated(requestInfo.isUserCreated());
        result.setUserDO(convertToUserDO(requestInfo.getUser()));
        result.setRequestDO(convertToUserRequestDO(requestInfo.getUserRequest()));
        return result;
    }

    /**
     * @param userRequest a request for a user account, may be null
     * @return its data object, null for null
     */
    public static UserRequestDO convertToUserRequestDO(UserRequest userRequest) {
        if (userRequest == null) {
            return null;
        }
        UserRequestDO requestDO = new UserRequestDO();
        requestDO.setId(new RequestKey(userRequest.getId()));
        requestDO.setUsername(userRequest.getUsername());
        requestDO.setEmail(userRequest.getEmail());
        requestDO.setFullName(userRequest.getFullName());
        requestDO.setIsSuperUser(userRequest.getIsSuperUser());
        requestDO.setIsRestrictedUser(userRequest.getIsRestrictedUser());
        requestDO.setRequestStatus(userRequest.getRequestStatus());
        requestDO.setCreatedDate(userRequest.getCreatedDate());
        requestDO.setLastModifiedBy(userRequest.getLastModifiedBy());
        requestDO.setLastModifiedDate(userRequest.getLastModifiedDate());
        return requestDO;
    }

    /**
     * @param userRequests requests for user accounts, may be null
     * @return their list rows (id, username, full name, email, date of the request), in the order
     *         given; empty for null
     */
    public static UserRequestList<UserRequestRow> convertToUserRequestList(List<UserRequest> userRequests) {
        UserRequestList<UserRequestRow> requestList = new UserRequestList<UserRequestRow>();
        if (userRequests == null) {
            return requestList;
        }
        for (UserRequest userRequest : userRequests) {
            UserRequestRow row = new UserRequestRow();
            row.setId(new RequestKey(userRequest.getId()));
            row.setUsername(userRequest.getUsername());
            row.setFullName(userRequest.getFullName());
            row.setEmail(userRequest.getEmail());
            row.setCreatedDate(userRequest.getCreatedDate());
            requestList.add(row);
        }
        return requestList;
    }

    /**
     * @param licenseTypes license types of the user service, may be null
     * @return the same license types, in the order given; null for null
     */
    public static Set<LicenseType> convertLicenseTypes(Set<com.galroto.ctf.common.server.types.LicenseType> licenseTypes) {
        if (licenseTypes == null) {
            return null;
        }
        Set<LicenseType> result = new LinkedHashSet<LicenseType>();
        for (com.galroto.ctf.common.server.types.LicenseType licenseType : licenseTypes) {
            result.add(LicenseType.getInstance(licenseType.getValue()));
        }
        return result;
    }

    /**
     * @return the name of the user with the id, null if there is no id or no such user
     */
    private static String getUsername(UserService userService, String userId) {
        if (userId == null) {
            return null;
        }
        try {
            return userService.getUsername(userId, new String[0]);
        } catch (NoSuchObjectException e) {
            return null;
        }
    }
}
