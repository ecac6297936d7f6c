/*
 * Input holder for ChangeUsersLicense. It carries the user selection as a SelectedUsersInfo with a
 * select-all flag, a filter and a username list, plus the single license type to assign.
 */
package com.galroto.ctf.saturn.client.apps.users;

public class ChangeUsersLicenseRequest
{
    private SelectedUsersInfo mSelectedUsersInfo;

    private LicenseType mLicenseType;

    public LicenseType getLicenseType()
    {
        return mLicenseType;
    }

    public void setLicenseType(LicenseType licenseType)
    {
        mLicenseType = licenseType;
    }

    public SelectedUsersInfo getSelectedUsersInfo()
    {
        return mSelectedUsersInfo;
    }

    public void setSelectedUsersInfo(SelectedUsersInfo selectedUsersInfo)
    {
        mSelectedUsersInfo = selectedUsersInfo;
    }
}
