/*
 * Carries the three raw-typed option maps that DiscussionSettingsPermission fills, one each for
 * email posting, email monitoring and web posting, with String keys and Integer codes.
 */
package com.galroto.ctf.saturn.client.apps.permission.discussion;

import java.util.Map;

public class DiscussionSettingsPermissionResponse
{
    /**
     * Each field stays null until its setter is called.
     */
    private Map mEmailPostingOptions;
    private Map mEmailMonitoringOptions;
    private Map mWebPostingOptions;

    public Map getEmailPostingOptions()
    {
        return mEmailPostingOptions;
    }

    /**
     * Stores the given map reference as-is, without copying it.
     */
    public void setEmailPostingOptions(Map emailPostingOptions)
    {
        mEmailPostingOptions = emailPostingOptions;
    }

    public Map getEmailMonitoringOptions()
    {
        return mEmailMonitoringOptions;
    }

    public void setEmailMonitoringOptions(Map emailMonitoringOptions)
    {
        mEmailMonitoringOptions = emailMonitoringOptions;
    }

    public Map getWebPostingOptions()
    {
        return mWebPostingOptions;
    }

    public void setWebPostingOptions(Map webPostingOptions)
    {
        mWebPostingOptions = webPostingOptions;
    }
}
