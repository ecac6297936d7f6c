/*
 * Holds the fields a client submits to change a profile. SetPersonalProfile reads them and applies
 * each only when the matching permission passes. mPhoto carries text containing a base64 marker,
 * mPhotoType its MIME type, and mAlternateEmails addresses used in order.
 */
package com.galroto.ctf.saturn.client.apps.users;

import java.util.List;

public class SetPersonalProfileRequest
{
    private String mUsername;
    private String mFullName;
    private String mEmail;
    /**
     * Only the first three elements are used; null leaves every alternate address unchanged.
     */
    private List<String> mAlternateEmails;
    private String mOrganization;
    private String mDetail;
    /**
     * Null requests removal of the current picture when the photo permission passes.
     */
    private String mPhoto;
    private String mPhotoType;

    public String getUsername()
    {
        return mUsername;
    }

    public void setUsername(String username)
    {
        mUsername = username;
    }

    public String getFullName()
    {
        return mFullName;
    }

    public void setFullName(String fullName)
    {
        mFullName = fullName;
    }

    public String getEmail()
    {
        return mEmail;
    }

    public void setEmail(String email)
    {
        mEmail = email;
    }

    public List<String> getAlternateEmails()
    {
        return mAlternateEmails;
    }

    public void setAlternateEmails(List<String> alternateEmails)
    {
        mAlternateEmails = alternateEmails;
    }

    public String getOrganization()
    {
        return mOrganization;
    }

    public void setOrganization(String organization)
    {
        mOrganization = organization;
    }

    public String getDetail()
    {
        return mDetail;
    }

    public void setDetail(String detail)
    {
        mDetail = detail;
    }

    public String getPhoto()
    {
        return mPhoto;
    }

    public void setPhoto(String photo)
    {
        mPhoto = photo;
    }

    public String getPhotoType()
    {
        return mPhotoType;
    }

    public void setPhotoType(String photoType)
    {
        mPhotoType = photoType;
    }
}
