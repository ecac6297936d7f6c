/*
 * Holds a user name, a super-user flag, an integer object id and several string identifiers. Each
 * field is written and read through a paired setter and getter, with no checks, defaults or
 * conversion.
 */
package com.galroto.ctf.saturn.client.apps.main;

public class CurrentUserDataResponse
{
    private String  mSoap60SessionId;
    private String  mObjectId;
    private String  mProjectId;
    private String  mFolderId;
    private String  mUserName;
    /**
     * A primitive boolean, so it reads false until it is set.
     */
    private boolean mIsSuperUser;
    private String  mLinkId;
    /**
     * Unlike the string ids, this is a primitive int, so it reads 0 rather than null until it is
     * set.
     */
    private int     mCurrentUserObjectId;

    public String getObjectId()
    {
        return mObjectId;
    }

    public void setObjectId(String objectId)
    {
        mObjectId = objectId;
    }

    public String getProjectId()
    {
        return mProjectId;
    }

    public void setProjectId(String projectId)
    {
        mProjectId = projectId;
    }

    public String getUserName()
    {
        return mUserName;
    }

    public void setUserName(String userName)
    {
        mUserName = userName;
    }

    /**
     * The getter is named getIsSuperUser rather than isSuperUser, so anything that derives
     * property names from getters sees it as isSuperUser.
     */
    public boolean getIsSuperUser()
    {
        return mIsSuperUser;
    }

    public void setIsSuperUser(boolean isSuperUser)
    {
        mIsSuperUser = isSuperUser;
    }

    public String getFolderId()
    {
        return mFolderId;
    }

    public void setFolderId(String folderId)
    {
        mFolderId = folderId;
    }

    public String getSoap60SessionId()
    {
        return mSoap60SessionId;
    }

    public void setSoap60SessionId(String soap60SessionId)
    {
        mSoap60SessionId = soap60SessionId;
    }

    public String getLinkId()
    {
        return mLinkId;
    }

    public void setLinkId(String linkId)
    {
        mLinkId = linkId;
    }

    public int getCurrentUserObjectId()
    {
        return mCurrentUserObjectId;
    }

    public void setCurrentUserObjectId(int currentUserObjectId)
    {
        mCurrentUserObjectId = currentUserObjectId;
    }
}
