/*
 * Input holder for ChangePassword: the target username, the current password and the new password
 * as strings. ChangePassword reads the current password only when confirmation is required, so
 * otherwise it may stay null.
 */
package com.galroto.ctf.saturn.client.apps.users;

public class ChangePasswordRequest
{
    private String mUsername;

    private String mCurrentPassword;

    private String mNewPassword;

    public String getUsername()
    {
        return mUsername;
    }

    public void setUsername(String username)
    {
        mUsername = username;
    }

    public void setCurrentPassword(String currentPassword)
    {
        mCurrentPassword = currentPassword;
    }

    public String getCurrentPassword()
    {
        return mCurrentPassword;
    }

    public void setNewPassword(String newPassword)
    {
        mNewPassword = newPassword;
    }

    public String getNewPassword()
    {
        return mNewPassword;
    }

}
