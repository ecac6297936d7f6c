package com.jalvinex.sf.server.services.scm;

import com.jalvinex.sf.server.services.core.FolderRow;
import com.jalvinex.sf.server.types.ExternalSystemKey;

/**
 * Row of a {@link RepositoryList}: one SCM repository. The title of its system, whether the SCM
 * viewer shows it and its number of commits of the last week are filled in after the query.
 */
public class RepositoryRow extends FolderRow {

    private static final long serialVersionUID = 1462624892873230449L;

    private String mRepositoryPath;

    private ExternalSystemKey mSystemId;

    private String mSystemTitle;

    private boolean mIsSearchEnabled;

    private int mCommitsThisWeek;

    private boolean mScmViewerAvailable;

    private String mMonitoringUserId;

    /**
     * @return the path of the repository on the SCM server
     */
    public String getRepositoryPath() {
        return mRepositoryPath;
    }

    /**
     * @param repositoryPath the path of the repository on the SCM server
     */
    public void setRepositoryPath(String repositoryPath) {
        mRepositoryPath = repositoryPath;
    }

    /**
     * @return the external system holding the repository
     */
    public ExternalSystemKey getSystemId() {
        return mSystemId;
    }

    /**
     * @param systemId the external system holding the repository
     */
    public void setSystemId(ExternalSystemKey systemId) {
        mSystemId = systemId;
    }

    /**
     * @return the title of the external system
     */
    public String getSystemTitle() {
        return mSystemTitle;
    }

    /**
     * @param systemTitle the title of the external system
     */
    public void setSystemTitle(String systemTitle) {
        mSystemTitle = systemTitle;
    }

    /**
     * @return true if the code of the repository is indexed for code search
     */
    public boolean getIsSearchEnabled() {
        return mIsSearchEnabled;
    }

    /**
     * @param isSearchEnabled true if the code of the repository is indexed for code search
     */
    public void setIsSearchEnabled(boolean isSearchEnabled) {
        mIsSearchEnabled = isSearchEnabled;
    }

    /**
     * @return the number of commits of the last seven days
     */
    public int getCommitsThisWeek() {
        return mCommitsThisWeek;
    }

    /**
     * @param commitsThisWeek the number of commits of the last seven days
     */
    public void setCommitsThisWeek(int commitsThisWeek) {
        mCommitsThisWeek = commitsThisWeek;
    }

    /**
     * @return true if the repository can be shown in an SCM viewer
     */
    public boolean getScmViewerAvailable() {
        return mScmViewerAvailable;
    }

    /**
     * @param scmViewerAvailable true if the repository can be shown in an SCM viewer
     */
    public void setScmViewerAvailable(boolean scmViewerAvailable) {
        mScmViewerAvailable = scmViewerAvailable;
    }

    /**
     * @return the id of the current user if the user monitors the repository, else null
     */
    public String getMonitoringUserId() {
        return mMonitoringUserId;
    }

    /**
     * @param monitoringUserId the id of the current user if the user monitors the repository, else null
     */
    public void setMonitoringUserId(String monitoringUserId) {
        mMonitoringUserId = monitoringUserId;
    }
}
