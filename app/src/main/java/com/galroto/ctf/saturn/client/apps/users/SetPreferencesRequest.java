/*
 * Carries a user's preference changes, keyed by username: monitoring notification choice, a
 * monitoring cc-self flag, encoding, locale, and date and time patterns.
 */
package com.galroto.ctf.saturn.client.apps.users;

public class SetPreferencesRequest
{
    private String mUsername;
    private MonitoringNotificationPreference mMonitoringNotification;
    /**
     * A primitive, so it is false when never set, while the other fields default to null.
     */
    private boolean mMonitoringCcSelf;
    private String mEncoding;
    private String mLocale;
    private String mDatePattern;
    private String mTimePattern;

    public String getUsername()
    {
        return mUsername;
    }

    public void setUsername(String username)
    {
        mUsername = username;
    }

    public MonitoringNotificationPreference getMonitoringNotification()
    {
        return mMonitoringNotification;
    }

    public void setMonitoringNotification(MonitoringNotificationPreference monitoringNotification)
    {
        mMonitoringNotification = monitoringNotification;
    }

    public boolean getMonitoringCcSelf()
    {
        return mMonitoringCcSelf;
    }

    public void setMonitoringCcSelf(boolean monitoringCcSelf)
    {
        mMonitoringCcSelf = monitoringCcSelf;
    }

    public String getEncoding()
    {
        return mEncoding;
    }

    public void setEncoding(String encoding)
    {
        mEncoding = encoding;
    }

    public String getLocale()
    {
        return mLocale;
    }

    public void setLocale(String locale)
    {
        mLocale = locale;
    }

    public String getDatePattern()
    {
        return mDatePattern;
    }

    public void setDatePattern(String datePattern)
    {
        mDatePattern = datePattern;
    }

    public String getTimePattern()
    {
        return mTimePattern;
    }

    public void setTimePattern(String timePattern)
    {
        mTimePattern = timePattern;
    }
}
