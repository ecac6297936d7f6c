/*
 * Holds the preferences that GetPreferences fills in for one user, as a plain getter and setter
 * bean with no logic. Reference fields stay null until set.
 */
package com.galroto.ctf.saturn.client.apps.users;

public class GetPreferencesResponse {

    public MonitoringNotificationPreference getMonitoringNotification() {
        return mMonitoringNotification;
    }

    public void setMonitoringNotification(MonitoringNotificationPreference monitoringNotification) {
        mMonitoringNotification = monitoringNotification;
    }

    public boolean getMonitoringCcSelf() {
        return mMonitoringCcSelf;
    }

    public void setMonitoringCcSelf(boolean monitoringCcSelf) {
        mMonitoringCcSelf = monitoringCcSelf;
    }

    public String getEncoding() {
        return mEncoding;
    }

    public void setEncoding(String encoding) {
        mEncoding = encoding;
    }

    public String getLocale() {
        return mLocale;
    }

    public void setLocale(String locale) {
        mLocale = locale;
    }

    public String getDatePattern() {
        return mDatePattern;
    }

    public void setDatePattern(String datePattern) {
        mDatePattern = datePattern;
    }

    public String getTimePattern() {
        return mTimePattern;
    }

    public void setTimePattern(String timePattern) {
        mTimePattern = timePattern;
    }

    public String getTimeZone() {
        return mTimeZone;
    }

    public void setTimeZone(String timeZone) {
        this.mTimeZone = timeZone;
    }

    /**
     * Enum mapped from the stored monitorNotification string, which defaults to email when nothing
     * is stored.
     */
    private MonitoringNotificationPreference mMonitoringNotification;
    /**
     * Primitive, so it reads false until set rather than null.
     */
    private boolean mMonitoringCcSelf;
    /**
     * Canonical charset name as returned by Charset.forName, for example UTF-8.
     */
    private String mEncoding;
    private String mLocale;
    private String mDatePattern;
    private String mTimePattern;
    private String mTimeZone;
}
