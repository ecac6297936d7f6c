/*
 * Holds the display values for one user session: its key, the user's name and full name, session
 * counts, idle time and the sizes of seven per-feature caches. Each value is a plain field with a
 * getter and setter. Nothing is computed or checked here, so the fields keep whatever was last
 * set. Unset numbers read as 0 and unset references read as null.
 */
package com.jalvinex.sf.client.apps.sfmain;

import com.jalvinex.sf.server.types.SessionKey;

/**
 * Mutable bean with no constructor logic and no validation. Every setter accepts any value,
 * including null keys or names and negative counts. It is not synchronized, so sharing one
 * instance between threads needs outside coordination.
 */
public class SessionDisplayData
{
    /**
     * Key of the session this row describes. It is the only field typed as a server key rather
     * than a display value.
     */
    private SessionKey mSessionId;
    private String mUsername;
    private String mFullName;
    private int mSessionCount;
    private int mActiveSessionCount;
    /**
     * Idle time as an int, in whatever unit the caller sets it in. This class does no conversion.
     */
    private int mIdleTime;
    /**
     * This field and the six after it each hold one cache size as an int. The getters return them
     * unchanged, so any totals or formatting must be done by the reader.
     */
    private int mAppSearchCacheSize;
    private int mListNavCacheSize;
    private int mExportCacheSize;
    private int mDownloadCacheSize;
    private int mUserPickerCacheSize;
    private int mReportingCacheSize;
    private int mSearchCacheSize;

    public SessionKey getSessionId()
    {
        return mSessionId;
    }

    public void setSessionId(SessionKey sessionId)
    {
        mSessionId = sessionId;
    }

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

    public int getSessionCount()
    {
        return mSessionCount;
    }

    public void setSessionCount(int sessionCount)
    {
        mSessionCount = sessionCount;
    }

    public int getActiveSessionCount()
    {
        return mActiveSessionCount;
    }

    public void setActiveSessionCount(int activeSessionCount)
    {
        mActiveSessionCount = activeSessionCount;
    }

    public int getIdleTime()
    {
        return mIdleTime;
    }

    public void setIdleTime(int idleTime)
    {
        mIdleTime = idleTime;
    }

    public int getAppSearchCacheSize()
    {
        return mAppSearchCacheSize;
    }

    public void setAppSearchCacheSize(int appSearchCacheSize)
    {
        mAppSearchCacheSize = appSearchCacheSize;
    }

    public int getListNavCacheSize()
    {
        return mListNavCacheSize;
    }

    public void setListNavCacheSize(int listNavCacheSize)
    {
        mListNavCacheSize = listNavCacheSize;
    }

    public int getExportCacheSize()
    {
        return mExportCacheSize;
    }

    public void setExportCacheSize(int exportCacheSize)
    {
        mExportCacheSize = exportCacheSize;
    }

    public int getDownloadCacheSize()
    {
        return mDownloadCacheSize;
    }

    public void setDownloadCacheSize(int downloadCacheSize)
    {
        mDownloadCacheSize = downloadCacheSize;
    }

    public int getUserPickerCacheSize()
    {
        return mUserPickerCacheSize;
    }

    public void setUserPickerCacheSize(int userPickerCacheSize)
    {
        mUserPickerCacheSize = userPickerCacheSize;
    }

    public int getReportingCacheSize()
    {
        return mReportingCacheSize;
    }

    public void setReportingCacheSize(int reportingCacheSize)
    {
        mReportingCacheSize = reportingCacheSize;
    }

    public int getSearchCacheSize()
    {
        return mSearchCacheSize;
    }

    public void setSearchCacheSize(int searchCacheSize)
    {
        mSearchCacheSize = searchCacheSize;
    }
}
