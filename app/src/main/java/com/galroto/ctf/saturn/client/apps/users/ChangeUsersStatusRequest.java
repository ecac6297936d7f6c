/*
 * Input holder for ChangeUsersStatus. It carries the user selection, which is either the users to
 * change or, with select-all, the users to exclude from the filtered set, plus the single status
 * to apply.
 */
package com.galroto.ctf.saturn.client.apps.users;

public class ChangeUsersStatusRequest
{
    private SelectedUsersInfo mSelectedUsersInfo;

    private Status mStatus;

    public SelectedUsersInfo getSelectedUsersInfo()
    {
        return mSelectedUsersInfo;
    }

    public void setSelectedUsersInfo(SelectedUsersInfo selectedUsersInfo)
    {
        mSelectedUsersInfo = selectedUsersInfo;
    }

    public void setStatus(Status status)
    {
        mStatus = status;
    }

    public Status getStatus()
    {
        return mStatus;
    }
}
