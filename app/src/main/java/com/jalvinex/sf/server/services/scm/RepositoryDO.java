package com.jalvinex.sf.server.services.scm;

import com.jalvinex.sf.server.services.core.FolderDO;
import com.jalvinex.sf.server.types.ExternalSystemKey;
import com.jalvinex.sf.server.types.ObjectKey;
import com.jalvinex.sf.server.types.RepositoryKey;

/**
 * Data object of an SCM repository: a folder of a project that stands for a repository of an SCM
 * system (an external system). Besides the folder data it holds the repository's path on the SCM
 * server, its settings and, when read through the SCM service, the data of its system and its
 * parameters.
 */
public class RepositoryDO extends FolderDO {

    private static final long serialVersionUID = -1448595625868786547L;

    private ExternalSystemKey mSystemId;

    private String mSystemTitle;

    private String mRepositoryPath;

    private String mScmViewerUrl;

    private String mScmAdapterName;

    private Boolean mIsOnManagedScmServer;

    private boolean mIdRequiredOnCommit;

    private boolean mHideMonitoringDetails;

    private boolean mSearchEnabled;

    private RepositoryParamDO[] mParams;

    /**
     * @return the external system (SCM server) holding the repository
     */
    public ExternalSystemKey getSystemId() {
        return mSystemId;
    }

    /**
     * @param systemId the external system (SCM server) holding the repository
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
     * @return the URL of the repository in the SCM viewer, or null
     */
    public String getScmViewerUrl() {
        return mScmViewerUrl;
    }

    /**
     * @param scmViewerUrl the URL of the repository in the SCM viewer, or null
     */
    public void setScmViewerUrl(String scmViewerUrl) {
        mScmViewerUrl = scmViewerUrl;
    }

    /**
     * @return the name of the adapter of the external system
     */
    public String getScmAdapterName() {
        return mScmAdapterName;
    }

    /**
     * @param scmAdapterName the name of the adapter of the external system
     */
    public void setScmAdapterName(String scmAdapterName) {
        mScmAdapterName = scmAdapterName;
    }

    /**
     * @return true if the external system is managed by its adapter
     */
    public Boolean getIsOnManagedScmServer() {
        return mIsOnManagedScmServer;
    }

    /**
     * @param isOnManagedScmServer true if the external system is managed by its adapter
     */
    public void setIsOnManagedScmServer(Boolean isOnManagedScmServer) {
        mIsOnManagedScmServer = isOnManagedScmServer;
    }

    /**
     * @return true if commits must name an object id in their message
     */
    public boolean getIdRequiredOnCommit() {
        return mIdRequiredOnCommit;
    }

    /**
     * @param idRequiredOnCommit true if commits must name an object id in their message
     */
    public void setIdRequiredOnCommit(boolean idRequiredOnCommit) {
        mIdRequiredOnCommit = idRequiredOnCommit;
    }

    /**
     * @return true if monitoring mails of commits leave out their details
     */
    public boolean getHideMonitoringDetails() {
        return mHideMonitoringDetails;
    }

    /**
     * @param hideMonitoringDetails true if monitoring mails of commits leave out their details
     */
    public void setHideMonitoringDetails(boolean hideMonitoringDetails) {
        mHideMonitoringDetails = hideMonitoringDetails;
    }

    /**
     * @return true if the code of the repository is indexed for code search
     */
    public boolean getSearchEnabled() {
        return mSearchEnabled;
    }

    /**
     * @param searchEnabled true if the code of the repository is indexed for code search
     */
    public void setSearchEnabled(boolean searchEnabled) {
        mSearchEnabled = searchEnabled;
    }

    /**
     * @return the parameters of the repository
     */
    public RepositoryParamDO[] getParams() {
        return mParams;
    }

    /**
     * @param params the parameters of the repository
     */
    public void setParams(RepositoryParamDO[] params) {
        mParams = params;
    }

    /**
     * @return the key of the repository
     */
    @Override
    public RepositoryKey key() {
        ObjectKey id = getId();
        return id == null || id instanceof RepositoryKey ? (RepositoryKey) id : new RepositoryKey(id.getGuid());
    }
}
