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

    void setEmail(String email);

    String getAlternateEmail1();

    void setAlternateEmail1(String alternateEmail1);

    String getAlternateEmail2();

    void setAlternateEmail2(String alternateEmail2);

    String getAlternateEmail3();

    void setAlternateEmail3(String alternateEmail3);

    String getFullName();

    void setFullName(String fullName);

    String getCompanyName();

    void setCompanyName(String companyName);

    /**
     * @return the description the user gives of himself
     */
    String getDetail();

    void setDetail(String detail);

    String getLocale();

    void setLocale(String locale);

    String getTimeZone();

    /**
     * @return the account status, e.g. Active, Disabled or Removed
     */
    String getStatus();

    void setStatus(String status);

    boolean isSuperUser();

    void setSuperUser(boolean superUser);

    boolean isRestrictedUser();

    void setRestrictedUser(boolean restrictedUser);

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

    void setProfileRawFileKey(String profileRawFileKey);

    String getProfileMimeType();

    void setProfileMimeType(String profileMimeType);

    long getProfileFileSize();

    void setProfileFileSize(long profileFileSize);

    /**
     * @param removePicture whether saving the user removes the profile picture
     */
    void setRemovePicture(boolean removePicture);

    /**
     * @return the link to the user's profile picture
     */
    String getProfilePictureLink();

    Date getLastPasswordChange();

    Date getDateCreated();

    /**
     * @return the id of the user who created this user
     */
    String getCreatedById();

    Date getDateLastModified();

    void setDateLastModified(Date dateLastModified);

    /**
     * @return the id of the user who changed this user last
     */
    String getLastModifiedById();

    void setLastModifiedById(String lastModifiedById);

    int getVersion();
}
