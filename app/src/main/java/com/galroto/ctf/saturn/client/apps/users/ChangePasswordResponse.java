/*
 * Result of ChangePassword: an outcome type and a map of extra information. ChangePassword fills
 * the map with violated password rules only for the two invalid-password outcomes and otherwise
 * leaves it null.
 */
package com.galroto.ctf.saturn.client.apps.users;

import java.util.Map;

public class ChangePasswordResponse
{
    private ChangePasswordResponseType mType;

    private Map<String, Object> mExtraInformation;

    public Map<String, Object> getExtraInformation()
    {
        return mExtraInformation;
    }

    public void setExtraInformation(Map<String, Object> extraInformation)
    {
        mExtraInformation = extraInformation;
    }

    public ChangePasswordResponseType getType()
    {
        return mType;
    }

    public void setType(ChangePasswordResponseType type)
    {
        mType = type;
    }

}
