package com.galroto.ctf.common.server.user.domain;

import java.util.Date;
import java.util.List;
import java.util.Set;

/**
 * A user account: login name, contact data, status, flags and the licence types the user holds.
 */
public interface User {

    /**
     * @return the numeric key of the user
     */
    int getSurrogateId();

    /**
     * @return the string id of the user, e.g. "user1234"
     */
    String getId();

    void setId(String id);

    String getUsername();

    /**
     * @return the encrypted password
     */
    String getPassword();

    String getEmail();

    String getAlternateEmail1();

    String getAlternateEmail2();

    String getAlternateEmail3();

    String getFullName();

    String getCompanyName();

    String getLocale();

    String getTimeZone();

    /**
     * @return the account status, e.g. Active, Disabled or Removed
     */
    String getStatus();

    void setStatus(String status);

    boolean isSuperUser();

    boolean isRestrictedUser();

    /**
     * @return whether this is one of the built-in accounts
     */
    boolean isSpecialUser();

    boolean isEulaAccepted();

    void setEulaAccepted(boolean eulaAccepted);

    /**
     * @return the names of the licence types the user holds, e.g. "ALM"
     */
    List<String> getUserLicenseList();

    /**
     * @return the licences the user holds
     */
    <T extends UserLicense> Set<T> getUserLicenses();

    void setUserLicenses(Set<? extends UserLicense> userLicenses);

    String getProfileFileId();

    String getProfileRawFileKey();

    String getProfileMimeType();

    Date getLastPasswordChange();

    Date getDateCreated();

    void setDateLastModified(Date dateLastModified);

    void setLastModifiedById(String lastModifiedById);

    int getVersion();
}
